/*
 * Leaves every column as read except OperatorId, which becomes an identifier of the default
 * factory.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of operator rows: OperatorId as identifier.
 */
class OperatorListMapper extends PassThroughMapper {

    OperatorListMapper() {
        super(null, "OperatorId");
    }
}
