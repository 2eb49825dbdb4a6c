/*
 * Formats and parses the six-part airline text stored in receipt descriptions of type 16. It also
 * queries stored rows for the distinct airline codes found in those texts and for the cashiers
 * with closed shifts.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.TreeSet;

import unnamed.DataMap;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordUtils;

/**
 * The airline data of a receipt (description type 16): airline code, flight number, target
 * airport, customer status, a reserved part and boarding card number, joined by ';'.
 */
public final class AirlineInfo {
    private static final int PARTS = 6;
    /** The description type of the airline text of a receipt. */
    static final int DESC_TYPE = 16;
    // the ShiftStatus of a closed shift
    private static final int CLOSED_SHIFT = 4;

    private AirlineInfo() {
    }

    public static String format(String airlineCode, String flightNumber, String targetAirport, String customerStatus,
            String reserved, String boardingCardNumber) {
        // Null parts become empty, so format("LO", "12", null, "1", null, "B7") gives
        // "LO;12;;1;;B7". A part holding ';' would shift the later parts when parsed.
        return text(airlineCode) + ";" + text(flightNumber) + ";" + text(targetAirport) + ";" + text(customerStatus) + ";"
                + text(reserved) + ";" + text(boardingCardNumber);
    }

    /** The six parts of a stored text; missing parts are "" (the status "0"). */
    public static String[] parse(String text) {
        String[] parts = new String[PARTS];
        // The -1 limit keeps trailing empty fields. "LO;12" yields LO, 12, "", "0", "", "", and
        // fields past the sixth are dropped. text must not be null.
        String[] found = text.split(";", -1);
        for (int i = 0; i < PARTS; i++) {
            parts[i] = i < found.length ? found[i] : "";
        }
        if (parts[3].trim().isEmpty()) {
            parts[3] = "0";
        }
        return parts;
    }

    /**
     * The airlines met on the stored receipts: one record (AirlineCode) per distinct airline code
     * of the airline texts (descriptions of type 16), in code order.
     */
    public static RecordCursor listAirlines(DbConnection3 conn, IdentifierFactory ids) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dDescType", Integer.valueOf(DESC_TYPE)));
        RecordCursor c = NamedQueryParams.query(conn, "SELECT Description FROM ReceiptDescription WHERE DescType=:dDescType",
                p, null, false);
        // The TreeSet both removes repeated codes and keeps them sorted, which gives the promised
        // code order.
        TreeSet<String> codes = new TreeSet<String>();
        try {
            while (c.next()) {
                Object v = RowEntity.valueOf(c.getRecord(), "Description");
                // Rows with a null or blank code are skipped; codes are trimmed, so " LO" and "LO"
                // count once.
                String code = v == null ? "" : parse(v.toString())[0].trim();
                if (!code.isEmpty()) {
                    codes.add(code);
                }
            }
        } finally {
            // The cursor is closed even when reading fails; the connection is left to the caller,
            // as the query was opened with close false.
            c.close();
        }
        ArrayList<DataMap> list = new ArrayList<DataMap>();
        for (String code : codes) {
            DataMap m = new DataMap();
            m.put("AirlineCode", code);
            list.add(m);
        }
        return RecordUtils.toCursor(list);
    }

    /**
     * The cashiers with a closed shift (ShiftStatus 4): OperatorId (an identifier of ids),
     * LoginName, FirstName and FamilyName, one record each, by OperatorId.
     */
    public static RecordCursor listClosedCashiers(DbConnection3 conn, IdentifierFactory ids) throws DbException {
        // DISTINCT keeps one row per operator, since an operator may have several closed shifts;
        // the PassThroughMapper turns OperatorId into an identifier from ids.
        return NamedQueryParams.query(conn, "SELECT DISTINCT o.OperatorId, o.LoginName, o.FirstName, o.FamilyName"
                + " FROM Operator o JOIN OperatorShift s ON s.OperatorId=o.OperatorId WHERE s.ShiftStatus=" + CLOSED_SHIFT
                + " ORDER BY o.OperatorId", NamedQueryParams.newParams(), new PassThroughMapper(ids, "OperatorId"), false);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
