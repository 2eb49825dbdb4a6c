/*
 * Sets up a PassThroughMapper for customer rows: five id columns become identifiers and IsDeleted
 * is added.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.IdentifierFactory;

/**
 * Row mapper of customer rows: the customer, country, account and card ids as identifiers, and
 * IsDeleted (IsActive inverted). The
 * flags tell which columns the caller's query selects (cards, accounts, exchange fields); the row
 * is mapped the same way for all of them.
 */
class CustomerRowMapper extends PassThroughMapper {

    CustomerRowMapper(IdentifierFactory ids, boolean withCards, boolean withAccounts, boolean withDescriptions,
            boolean byId, boolean forExchange, DbConnection3 conn) {
        // CustomerCardAccountId is listed apart from AccountId so that the account id of a card in
        // a joined row also becomes an identifier.
        super(ids, "CustomerId", "CountryId", "AccountId", "CustomerCardId", "CustomerCardAccountId");
        deletedFlag();
    }
}
