/*
 * Holds the connection description text given at construction and returns it unchanged from
 * toString, its only content.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import pl.com.galnolix.pcpos7.application.main.DbInfo;

// The connection description of the pcm72 database (database product, URL, cash desk settings).
class PcmDbInfo implements DbInfo {

    private final String info;

    PcmDbInfo(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return info;
    }
}
