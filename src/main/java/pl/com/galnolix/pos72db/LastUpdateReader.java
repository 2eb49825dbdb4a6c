/*
 * Also calls PassThroughMapper with only null, as LastUpdateMapper does.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of a LastUpdate read: the column as it is.
 */
class LastUpdateReader extends PassThroughMapper {

    LastUpdateReader() {
        super(null);
    }
}
