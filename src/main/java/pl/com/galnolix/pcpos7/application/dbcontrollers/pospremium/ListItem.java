/*
 * Two reads for the controller: readAll loads the whole TableInfo table into memory, and read
 * passes the product lookup on to ProductDbAccess.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DataList;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordList;
import unnamed.ValueType;

// The table change times (TableInfo rows) and the product record, as PosPremiumController reads them.
final class ListItem {

    private ListItem() {
    }

    /** Every TableInfo row (TableName, LastUpdate). */
    static RecordList readAll(DbConnection3 conn, boolean close) throws DatabaseException {
        DataList list = new DataList(ValueType.STRUCT);
        try {
            // Sorted by TableName so the list has a stable order.
            RecordCursor c = NamedQueryParams.query(conn, "SELECT TableName, LastUpdate FROM TableInfo ORDER BY TableName",
                    NamedQueryParams.newParams(), null, close);
            try {
                while (c.next()) {
                    list.add(c.getRecord());
                }
            } finally {
                // The cursor is closed even when reading a record fails, before the DbException is
                // wrapped.
                c.close();
            }
        } catch (DbException e) {
            // DbException becomes DatabaseException with the same message and the original as
            // cause.
            throw new DatabaseException(e.getMessage(), e);
        }
        return list;
    }

    /** The product record of the id. */
    static DataRecord read(DbConnection3 conn, ProductRef2 product, IdentifierFactory ids, boolean close)
            throws DatabaseException {
        // The argument order differs from this method's: the ids come first and the connection
        // comes after the product.
        return ProductDbAccess.readProductsMapById(ids, product, conn, close);
    }
}
