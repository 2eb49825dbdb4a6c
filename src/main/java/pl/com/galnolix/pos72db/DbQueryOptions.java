/*
 * Sets up a PassThroughMapper with CustomerDataExchange's id mapper, adds Date as a second name
 * for ValidUntil, and adds IsDeleted.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of customer card rows: the card and customer ids as identifiers, ValidUntil also as
 * Date and IsDeleted (IsActive inverted).
 */
class DbQueryOptions extends PassThroughMapper {

    DbQueryOptions() {
        super(CustomerDataExchange.getIdMapper(), "CustomerCardId", "CustomerId");
        alias("Date", "ValidUntil");
        deletedFlag();
    }
}
