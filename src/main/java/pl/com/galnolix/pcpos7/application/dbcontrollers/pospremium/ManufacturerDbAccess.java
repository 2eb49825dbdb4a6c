/*
 * Reads one manufacturer row from Customer by id through querySingle. It uses a row mapper that
 * copies three fields and a not-found message that names the id.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.ValueType;

/**
 * Manufacturers of products: the Customer rows marked IsManufacturer.
 */
class ManufacturerDbAccess {

    /**
     * The manufacturer's ManufacturerId, Name and ExternalId; with onlyActive an inactive one is not
     * found. A missing manufacturer is a DbException.
     */
    static DataRecord readById(ProductRef2 id, boolean onlyActive, DbConnection3 connection, boolean close)
            throws DbException {
        ArrayList<QueryParam2> params = DbConnectionFactory.idParams(id, PremiumRegistry.getDialect());
        String sql = "SELECT CustomerId AS ManufacturerId, Name, ExternalId FROM Customer WHERE CustomerId = ?"
                + " AND IsManufacturer = 1" + (onlyActive ? " AND IsActive = 1" : "");
        // The message text plus the id is what the not-found error carries.
        return DbConnectionFactory.querySingle(connection, sql, params,
                new RowCopyMapper(null, new String[] {"ManufacturerId", "Name", "ExternalId"}, new ValueType[] {
                        ValueType.IDENTIFIER, ValueType.STRING, ValueType.STRING}) {
                }, "Brak producenta " + id, close);
    }
}
