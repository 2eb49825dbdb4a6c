/*
 * Has no identifier factory and no identifier columns, so each column passes through unchanged.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of PosDocCounter reads: the Counter column as it is.
 */
class CounterMapper extends PassThroughMapper {

    CounterMapper() {
        super(null);
    }
}
