/*
 * Passes remaining-quantity rows through, with no factory and no identifier columns.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of the remaining quantities of lots: the columns as they are.
 */
class LotRemainingMapper extends PassThroughMapper {

    LotRemainingMapper() {
        super(null);
    }
}
