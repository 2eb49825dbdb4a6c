/*
 * Builds the stock select for one product and warehouse. Both ids are written into the SQL text,
 * the product id converted to int through RecordUtils.toInt.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ProductRef2;
import unnamed.RecordUtils;

// The stock of a product in this register's warehouse (cashRegisterId: Kasa.MagId).
class DataRecordQueries {

    private DataRecordQueries() {
    }

    static String stockQuery(ProductRef2 id, Integer cashRegisterId) {
        return "SELECT StanMag FROM IsTw WHERE TowId = " + RecordUtils.toInt(id.asString()) + " AND MagId = " + cashRegisterId;
    }
}
