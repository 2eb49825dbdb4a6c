/*
 * Maps Operator rows through RowEntity and finds a cashier for a POS type by joining Operator to
 * Pos on PosId. The caller chooses whether the lookup closes the connection.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One Operator row (a cashier), looked up by the type of the POS it belongs to.
 */
public class Operator extends RowEntity {

    public Operator() {
        super("Operator", "OperatorId", "OperatorId");
    }

    /** OperatorId. */
    public int getId() {
        // Unboxes the column, so an unset OperatorId throws NullPointerException here.
        return getInt("OperatorId").intValue();
    }

    /** The first active operator (by OperatorId) of a POS of that type, or null. */
    public static Operator findByPosType(DbConnection3 conn, int posType, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dType", Integer.valueOf(posType)));
        // Every matching row is read and only the first is kept. Ordering by OperatorId makes the
        // lowest id win: active operators 7 and 3 on POSes of type 2 give 3.
        ArrayList<Operator> list = readAll(conn, "SELECT Operator.* FROM Operator JOIN Pos ON (Pos.PosId=Operator.PosId)"
                + " WHERE Pos.Type=:dType AND Operator.IsActive=1 ORDER BY Operator.OperatorId", p, Operator::new, close);
        return list.isEmpty() ? null : list.get(0);
    }
}
