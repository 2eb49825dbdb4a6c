/*
 * Reads PosGroup rows through RowEntity, with PosGroupId as both the identity column and the key.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;

/** The register group (PosGroup row) new registers join: the first active one. */
public class RegisterGroup extends RowEntity {

    public RegisterGroup() {
        super("PosGroup", "PosGroupId", "PosGroupId");
    }

    /** Null when there is no active group. */
    public static RegisterGroup load(DbConnection3 conn, boolean close) throws DbException {
        // All active groups are read, each into its own entity; because they are ordered by
        // PosGroupId, the one returned has the lowest active id.
        ArrayList<RegisterGroup> list = readAll(conn, "SELECT * FROM PosGroup WHERE IsActive=1 ORDER BY PosGroupId",
                NamedQueryParams.newParams(), RegisterGroup::new, close);
        return list.isEmpty() ? null : list.get(0);
    }

    public Integer getId() {
        return getInt("PosGroupId");
    }
}
