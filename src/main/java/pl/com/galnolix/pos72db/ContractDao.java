/*
 * Reads one Contract row by the int value of a contract ref and returns the six selected columns
 * as a DataMap, with ContractId wrapped back into an identifier by the same factory.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;

/** Reads contracts (Contract rows). */
public class ContractDao {

    /** The contract of the id, ContractId as a ref; DbException when there is none. */
    public static DataRecord loadContract(DbConnection3 conn, IdentifierFactory ids, ProductRef2 contractRef, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dContractId", Integer.valueOf(ids.getIntValue(contractRef))));
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT ContractId, Name, ContractStart, ContractEnd, ContractType,"
                + " IsActive FROM Contract WHERE ContractId=:dContractId", p, null, "Brak umowy", close);
        DataMap m = new DataMap();
        // The id comes back as some Number subtype, so it is unboxed through Number before it is
        // wrapped.
        m.put("ContractId", ids.createIntIdentifier(((Number) r.getValue("ContractId")).intValue()));
        m.put("Name", r.getString("Name"));
        // Dates and ints use the typed getters, so the map holds the record's typed values rather
        // than raw objects.
        m.put("ContractStart", r.getDate("ContractStart"));
        m.put("ContractEnd", r.getDate("ContractEnd"));
        m.put("ContractType", r.getInteger("ContractType"));
        m.put("IsActive", r.getInteger("IsActive"));
        return m;
    }
}
