/*
 * Has no identifier factory and no identifier columns, so every column passes through unchanged.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of a clearing id lookup: the columns as they are.
 */
class ClearingIdMapper extends PassThroughMapper {

    ClearingIdMapper() {
        super(null);
    }
}
