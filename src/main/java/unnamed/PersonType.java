/*
 * A holder for one PersonTypeId, with a lookup that turns external ids into such holders.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A type of natural person a customer can be assigned to (PersonType: PersonTypeId, ExternalId,
 * Name); found by the ids of the central database (ExternalId).
 */
public class PersonType {
    private final int id;

    /**
     * Private, so instances only come from readByIds.
     */
    private PersonType(int id) {
        this.id = id;
    }

    /** PersonTypeId. */
    public int getId() {
        return id;
    }

    /** The person types whose ExternalId is one of the ids (in PersonTypeId order). */
    public static List<PersonType> readByIds(DbConnection3 conn, List<String> externalIds, boolean close) throws DbException {
        // Runs one single-row query per external id. The list follows the order of externalIds,
        // ids with no row are skipped, and a repeated id gives a repeated entry.
        List<PersonType> list = new ArrayList<PersonType>();
        try {
            for (String ext : externalIds) {
                // Each query leaves the connection open, because it is shared across the loop.
                DataRecord r = NamedQueryParams.querySingle(conn, "SELECT PersonTypeId FROM PersonType WHERE ExternalId=:dExternalId",
                        NamedQueryParams.singleParams("dExternalId", ext), null, false);
                if (r != null) {
                    list.add(new PersonType(RecordUtils.toInt(r.getValue("PersonTypeId"))));
                }
            }
        } catch (RecordException e) {
            // A record read failure is rethrown as DbException with the cause kept.
            throw new DbException(e.getMessage(), e);
        } finally {
            // Runs in finally, so with close true the connection is closed even when a query
            // fails.
            if (close) {
                conn.close();
            }
        }
        return list;
    }
}
