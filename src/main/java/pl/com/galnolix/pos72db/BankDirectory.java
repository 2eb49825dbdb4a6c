/*
 * Maps one BankDirectory row keyed by the generated BankId, with a lookup that turns a bank's
 * external id into its row.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One BankDirectory row: a bank of the bank list, known by its external id.
 */
class BankDirectory extends RowEntity {

    BankDirectory() {
        super("BankDirectory", "BankId", "BankId");
    }

    Integer getId() {
        return getInt("BankId");
    }

    /** The bank of that external id; DbException when there is none. */
    static BankDirectory readByExternalId(DbConnection3 conn, String externalId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dExternalId", externalId));
        ArrayList<BankDirectory> list = readAll(conn, "SELECT * FROM BankDirectory WHERE ExternalId=:dExternalId", p,
                BankDirectory::new, close);
        // A missing bank throws instead of giving null, so callers need not check the result.
        if (list.isEmpty()) {
            throw new DbException("Brak banku o identyfikatorze " + externalId);
        }
        // With several matches the first row returned is taken; the query sets no order.
        return list.get(0);
    }
}
