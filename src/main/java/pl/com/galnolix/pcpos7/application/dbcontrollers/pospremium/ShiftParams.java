/*
 * Builds and runs the SQL for the PointsRule table and for the product and product-group change
 * reads. Every rule query goes through the private rows helper. That helper reads a cursor into an
 * array, can stop after a row limit, and turns DbException into DatabaseException. toInt reads
 * numeric columns such as RuleId and Type. Some callers pass their close flag on unchanged;
 * findIdByCode and findIds always pass false, and findSince, count, findLatest, findByName and
 * findFiltered always pass true.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.pos72db.RuleStatus;
import unnamed.DataListener;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ItemKind;
import unnamed.LoyaltyMode;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RuleBase;
import unnamed.RuleType;

/**
 * The promotion rules of the POS database (PointsRule: RuleId, Code, Name, Type = the RuleBase
 * code, IsActive, ValidFrom, ValidTo, LastUpdate) and its price-label reads, as
 * PosPremiumController reads them. Failures come as DatabaseException.
 */
final class ShiftParams {

    /**
     * Shared base of the rule queries; each caller appends its own WHERE clause and ordering.
     */
    private static final String RULES = "SELECT * FROM PointsRule";

    private ShiftParams() {
    }

    /** The products (without the ones blocked for labels when labels is set) or product groups changed since the date. */
    static RecordCursor readFiltered(DbConnection3 conn, DatePeriod since, ItemKind kind, boolean labels, boolean close)
            throws DatabaseException {
        ArrayList<QueryParam2> p = DbConnectionFactory.singleParams("dSince", since);
        // Product groups ignore the labels flag. For products, labels adds the ProductDescription
        // subquery. Both forms sort by their id column.
        String sql = kind == ItemKind.PRODUCT_GROUP ? "SELECT * FROM ProductGroup WHERE LastUpdate >= :dSince ORDER BY ProductGroupId"
                : "SELECT * FROM Product WHERE LastUpdate >= :dSince" + (labels
                        ? " AND ProductId NOT IN (SELECT ProductId FROM ProductDescription WHERE DescType=17)" : "")
                        + " ORDER BY ProductId";
        try {
            // The cursor is returned open, so closing it is left to the caller.
            return NamedQueryParams.query(conn, sql, p, null, close);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /** The rules with the code. */
    static DataRecord[] findByCode(String code, IdentifierFactory ids, DbConnection3 conn, boolean close) throws DatabaseException {
        // A row limit of zero returns every matching rule, in RuleId order.
        return rows(conn, RULES + " WHERE Code = :dCode ORDER BY RuleId", DbConnectionFactory.singleParams("dCode", code), 0, close);
    }

    /** The rules with the code from the id on; with last only the newest of them. */
    static DataRecord[] findByCodeAndId(String code, Integer id, boolean last, IdentifierFactory ids, DbConnection3 conn,
            boolean close) throws DatabaseException {
        ArrayList<QueryParam2> p = DbConnectionFactory.singleParams("dCode", code);
        // A null id becomes 0, so every rule with the code is taken. Example: rules 3, 5 and 9
        // have the code and id is 4; the result is [5, 9], or [9] with last, because DESC with a
        // limit of 1 keeps only the highest RuleId.
        p.add(NamedQueryParams.param("dId", id == null ? Integer.valueOf(0) : id));
        return rows(conn, RULES + " WHERE Code = :dCode AND RuleId >= :dId ORDER BY RuleId" + (last ? " DESC" : ""), p,
                last ? 1 : 0, close);
    }

    /** The first rule id after startId whose code starts with the text; null when there is none. */
    static Integer findIdByCode(String codePart, Integer startId, IdentifierFactory ids, DbConnection3 conn) throws DatabaseException {
        // The appended % makes this a prefix match; a % or _ inside codePart also acts as a LIKE
        // wildcard.
        ArrayList<QueryParam2> p = DbConnectionFactory.singleParams("dCode", codePart + "%");
        p.add(NamedQueryParams.param("dId", startId == null ? Integer.valueOf(0) : startId));
        // RuleId is compared with >, so passing the previous answer as startId walks the matching
        // ids one at a time. With ids 2 and 7, startId null gives 2, then 2 gives 7, then 7 gives
        // null.
        DataRecord[] r = rows(conn, "SELECT RuleId FROM PointsRule WHERE Code LIKE :dCode AND RuleId > :dId ORDER BY RuleId", p, 1, false);
        return r.length == 0 ? null : toInt(r[0], "RuleId");
    }

    /** The ids of the rules whose code starts with the text. */
    static ArrayList<Integer> findIds(String codePart, IdentifierFactory ids, DbConnection3 conn) throws DatabaseException {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (DataRecord r : rows(conn, "SELECT RuleId FROM PointsRule WHERE Code LIKE :dCode ORDER BY RuleId",
                DbConnectionFactory.singleParams("dCode", codePart + "%"), 0, false)) {
            list.add(toInt(r, "RuleId"));
        }
        return list;
    }

    /**
     * Every rule, ordered by RuleId, with no parameters.
     */
    static DataRecord[] findAll(DbConnection3 conn, boolean close) throws DatabaseException {
        return rows(conn, RULES + " ORDER BY RuleId", NamedQueryParams.newParams(), 0, close);
    }

    /** The rules changed since the date. */
    static DataRecord[] findSince(DbConnection3 conn, DatePeriod since) throws DatabaseException {
        return rows(conn, RULES + " WHERE LastUpdate >= :dSince ORDER BY RuleId", DbConnectionFactory.singleParams("dSince", since), 0, true);
    }

    /**
     * The number of active rules: of the promotion types (RuleType) only for ALL_WITHOUT_LOYALTY_POINT,
     * of the product-indexed types only with indexedOnly.
     */
    static int count(LoyaltyMode mode, boolean indexedOnly, DbConnection3 conn) throws DatabaseException {
        int n = 0;
        // Only the Type column of the active rules is read; the filtering is done here in Java.
        for (DataRecord r : rows(conn, "SELECT Type FROM PointsRule WHERE IsActive = 1", NamedQueryParams.newParams(), 0, true)) {
            Integer code = toInt(r, "Type");
            // A null Type column leaves type null without calling RuleBase.typeOf.
            RuleType type = code == null ? null : RuleBase.typeOf(code.intValue());
            // In ALL_WITHOUT_LOYALTY_POINT mode a rule counts only when its code yields a
            // RuleType; other modes keep untyped rules. Example: three active rules whose Types
            // give a type, a type and null count 2 in that mode and 3 otherwise, before the
            // indexed filter.
            if (mode == LoyaltyMode.ALL_WITHOUT_LOYALTY_POINT && type == null) {
                continue;
            }
            if (indexedOnly && !RuleBase.isIndexed(type)) {
                continue;
            }
            n++;
        }
        return n;
    }

    /** The rule of the id; null when there is none. */
    static DataRecord findLatest(DbConnection3 conn, ProductRef2 rule) throws DatabaseException {
        int id;
        // The RuleId is looked up in the settings by the ProductRef2 rather than taken from it. A
        // RuntimeException from that lookup is wrapped, so callers see only DatabaseException.
        try {
            id = PosPremiumSupport.getSettings().getIntValue(rule);
        } catch (RuntimeException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        DataRecord[] r = rows(conn, RULES + " WHERE RuleId = :dId", DbConnectionFactory.singleParams("dId", Integer.valueOf(id)), 1, true);
        return r.length == 0 ? null : r[0];
    }

    /** The newest rule of the name; null when there is none. */
    static DataRecord findByName(DbConnection3 conn, String name) throws DatabaseException {
        // Newest means the highest RuleId: descending order with a limit of 1.
        DataRecord[] r = rows(conn, RULES + " WHERE Name = :dName ORDER BY RuleId DESC", DbConnectionFactory.singleParams("dName", name), 1, true);
        return r.length == 0 ? null : r[0];
    }

    /**
     * The rules of the types (any type when none is given) and status that are valid at some time of
     * the period (a missing ValidFrom or ValidTo is open); at most limit of them when limit is positive.
     */
    static DataRecord[] findFiltered(int limit, RuleType[] types, RuleStatus status, DatePeriod from, DatePeriod to,
            DbConnection3 conn) throws DatabaseException {
        // 1=1 lets every optional filter below begin with AND.
        StringBuilder sql = new StringBuilder(RULES + " WHERE 1=1");
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        if (types != null && types.length > 0) {
            sql.append(" AND Type IN (");
            for (int i = 0; i < types.length; i++) {
                // Each type gets a numbered parameter. Types [A, B] give Type IN
                // (:dType0,:dType1), bound to their RuleBase codes.
                sql.append(i == 0 ? ":dType" : ",:dType").append(i);
                p.add(NamedQueryParams.param("dType" + i, Integer.valueOf(RuleBase.toCode(types[i]))));
            }
            sql.append(")");
        }
        // Any other status, null included, adds no IsActive condition. INACTIVE also matches rows
        // whose IsActive is null.
        if (status == RuleStatus.ACTIVE) {
            sql.append(" AND IsActive = 1");
        } else if (status == RuleStatus.INACTIVE) {
            sql.append(" AND (IsActive IS NULL OR IsActive <> 1)");
        }
        // Together the two tests form an overlap check. With from 10 and to 20, a rule valid from
        // 15 to 30 passes, and so does one valid from 5 with no end. A rule valid from 21 to 30
        // fails ValidFrom <= dTo. A null period bound leaves that side open.
        if (to != null) {
            sql.append(" AND (ValidFrom IS NULL OR ValidFrom <= :dTo)");
            p.add(NamedQueryParams.param("dTo", to));
        }
        if (from != null) {
            sql.append(" AND (ValidTo IS NULL OR ValidTo >= :dFrom)");
            p.add(NamedQueryParams.param("dFrom", from));
        }
        // limit reaches rows as max, so a limit of zero or below returns all rules.
        return rows(conn, sql.append(" ORDER BY RuleId").toString(), p, limit, true);
    }

    /** Deactivates every rule (the discount rules are taken off the station); the stock manager is not touched. */
    static void refresh(IdentifierFactory ids, DataListener stock, DbConnection3 conn, boolean close) throws DatabaseException {
        try {
            // Only active rows are touched, and their LastUpdate becomes now, so a later findSince
            // with an earlier date returns them as changed.
            NamedQueryParams.execute(conn, "UPDATE PointsRule SET IsActive = 0, LastUpdate = :dNow WHERE IsActive = 1",
                    DbConnectionFactory.singleParams("dNow", DateUtils.now()), "", close);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    // The rows (at most max when max is positive).
    private static DataRecord[] rows(DbConnection3 conn, String sql, List<QueryParam2> p, int max, boolean close)
            throws DatabaseException {
        ArrayList<DataRecord> list = new ArrayList<DataRecord>();
        try {
            RecordCursor c = NamedQueryParams.query(conn, sql, p, null, close);
            try {
                // The row limit is checked in the loop condition; a max of 0 or below never stops
                // the loop.
                while (c.next() && (max <= 0 || list.size() < max)) {
                    list.add(c.getRecord());
                }
            } finally {
                // The cursor is closed in finally even when reading a record fails.
                c.close();
            }
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return list.toArray(new DataRecord[0]);
    }

    private static Integer toInt(DataRecord r, String field) throws DatabaseException {
        try {
            Object v = r.getValue(field);
            // The column value must be a Number; a null column gives a null Integer.
            return v == null ? null : Integer.valueOf(((Number) v).intValue());
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }
}
