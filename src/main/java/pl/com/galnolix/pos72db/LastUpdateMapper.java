/*
 * PassThroughMapper built with a single null argument and no column names.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of a LastUpdate read: the column as it is.
 */
class LastUpdateMapper extends PassThroughMapper {

    LastUpdateMapper() {
        super(null);
    }
}
