/*
 * Builds SQL text, Konfig names and ordered value lists for writing POS documents, and never runs
 * a query itself. Every method is static, and the only shared state is HEADER_FIELDS, filled once
 * by the static initializer and read by fieldId. ListItem lists pair a column with its field
 * number. SqlParam lists number their values from 1 in the order they are added, so each list must
 * be built in the same order as the placeholders of its statement. Every timestamp is split the
 * same way: its midnight goes to Data (and DataDod) and the seconds since midnight to Param3.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ContractorDocuments;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbType;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordList;
import unnamed.TaxRates;
import unnamed.TaxRatesFactory;

/**
 * SQL, parameters and numbered fields of the documents (Dok, PozDok, RozbicieDok, TekstDok,
 * Zaleznosc) for DbQueries. A parameter or field value DOC_ID stands for the id of the document
 * being written. Numbering lives in Konfig: group NUMBERING_GROUP (per register: + "_" + number),
 * name = the document kind; the counter under the name, its format under name + FORMAT_SUFFIX.
 */
class DocumentQueries {

    /**
     * A fresh Object that equals only itself, so a placeholder can never be mistaken for a real id
     * or for null in the same lists.
     */
    static final Object DOC_ID = new Object();

    static final int SHIFT_DOC_TYPE = 54;
    static final int DAILY_DOC_TYPE = 53;
    static final int RECEIPT_DOC_TYPE = 21;
    // a return to a receipt (the receipt's RefundInfo reads type 8 linked in Zaleznosc)
    static final int REFUND_DOC_TYPE = 8;
    static final int DEFAULT_LIST_DOC_TYPE = RECEIPT_DOC_TYPE;
    static final int SHIFT_OPEN = 2;
    static final int SHIFT_CLOSED = 70;
    // Opcja2 of a shift while its cashier is logged in at the register (applyShiftClose closes only such a
    // shift); closing it writes the closing code instead (2 logged out, the shift still open; 1, 0 closed)
    static final int LOGGED_IN = 70;
    static final int CONFIRMATION_DOC_TYPE = 80;
    // TekstDok kinds
    static final int CLOSING_NUMBER_KIND = 71;
    static final int BEGIN_INFO_KIND = 74;
    static final int ITEM_TEXT_KIND = 75;
    static final int EXTERNAL_ID_KIND = 76;
    static final int ITEM_SOURCE_KIND = 77;

    static final String NUMBERING_GROUP = "PosNumeracja";
    static final String TEMPORARY_GROUP = "PosNumeracjaTymczasowa";
    static final String FORMAT_SUFFIX = "_Format";
    static final String DEFAULT_MASK = "\\N";

    // Numbered fields of a Dok row (index = field number) and of a PozDok row.
    static final String[] HEADER_FIELDS = new String[48];
    /**
     * Index 0 is null so that each column's index is its field number. itemFields uses the same
     * numbers literally: TowId 1, NrPozycji 2, IloscPlus 4, CenaPrzedRab 6, Wartosc 9.
     */
    static final String[] ITEM_FIELDS = {null, "TowId", "NrPozycji", "Kolejnosc", "IloscPlus", "IloscMinus",
        "CenaPrzedRab", "CenaPoRab", "RabatProc", "Wartosc", "Stawka", "TypPoz", "CenaDet", "CenaMag", "Netto", "Podatek"};

    static {
        // Slots 1 to 30 take these names in order. Slot 0 and slots 31 to 45 stay null, and
        // fieldId can never match them.
        String[] h = {null, "TypDok", "NrDok", "Data", "UzId", "MagId", "Aktywny", "Opcja1", "Opcja2", "Opcja3", "Opcja4",
            "Razem", "Netto", "Podatek", "DoZaplaty", "Zaplacono", "NettoDet", "PodatekDet", "NettoMag", "PodatekMag",
            "Brutto", "FormaPlat", "TerminPlat", "DataDod", "DataPom", "Kwota1", "Kwota2", "Kwota3", "Kwota6",
            "KolejnyWDniu", "Zmiana"};
        // The names are copied into the fixed 48-slot array so that slots 46 and 47 can be set
        // beyond the listed names.
        System.arraycopy(h, 0, HEADER_FIELDS, 0, h.length);
        HEADER_FIELDS[46] = "Param4";
        HEADER_FIELDS[47] = "Param3";
    }

    /**
     * A case-insensitive linear search that returns the slot of the column, e.g. razem gives 11
     * and Param3 gives 47. A name not in the table gives -1.
     */
    static int fieldId(String column) {
        for (int i = 0; i < HEADER_FIELDS.length; i++) {
            if (column.equalsIgnoreCase(HEADER_FIELDS[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The number always comes from the Dok table, so a column that is not listed there is added
     * with -1.
     */
    private static void field(ArrayList<ListItem> list, String column, Object value) {
        list.add(new ListItem(fieldId(column), column, value));
    }

    private static void param(ArrayList<SqlParam> list, ParamType type, Object value) {
        // Positions are 1-based and follow the call order: the third call on a list gets position
        // 3.
        list.add(new SqlParam(type, value, list.size() + 1));
    }

    /**
     * A missing record or value reads as null here. decimal reads it as BigDecimal.ZERO instead,
     * so amounts and quantities are never null.
     */
    private static Object value(DataRecord rec, String name) {
        return rec != null && rec.hasValue(name) ? rec.getValue(name) : null;
    }

    private static BigDecimal decimal(DataRecord rec, String name) {
        return rec != null && rec.hasValue(name) ? rec.getDecimal(name) : BigDecimal.ZERO;
    }

    private static Integer refId(DataRecord rec, String name, IdentifierFactory ids) {
        if (rec == null || !rec.hasValue(name) || rec.getRef(name).isNull()) {
            return null;
        }
        // without ids only the column list is wanted (headerQuery)
        return ids == null ? null : Integer.valueOf(ids.getIntValue(rec.getRef(name)));
    }

    /**
     * Counts from midnight by the clock fields, e.g. 14:05:30 gives 14*3600 + 5*60 + 30 = 50730.
     */
    private static int seconds(DatePeriod t) {
        return t.getHour() * 3600 + t.getMinute() * 60 + t.getSecond();
    }

    private static DatePeriod day(DatePeriod t) {
        // Subtracts the seconds since midnight and the leftover milliseconds, e.g. 14:05:30.250
        // loses 50730 s and 250 ms and becomes 00:00:00.000 of the same day.
        return DateUtils.fromMillis(t.getTime() - seconds(t) * 1000L - t.getTime() % 1000L);
    }

    // ---------------------------------------------------------------------------------------------
    // Kinds and numbering

    static int typeCode(DataRequest request) {
        // Kinds with no case get 100 plus their enum ordinal, e.g. ordinal 7 gives 107, which
        // keeps them apart from every explicit code, all of which are below 100.
        switch (request) {
            case RECEIPT:
            case INACTIVE_RECEIPT:
                return RECEIPT_DOC_TYPE;
            case DELETED_RECEIPT:
                return 59;
            case RECEIPT_REFUND:
                return REFUND_DOC_TYPE;
            case EXTERNAL_RELEASE:
                return 5;
            case RECEIPT_EXTERNAL_RELEASE:
                return 28;
            case DOMESTIC_RELEASE:
                return 10;
            case RECEIPT_REFUND_INVOICE:
                return 37;
            case PRZYJECIE_ZUZYTYCH_OPAKOWAN:
                return 77;
            case WYDANIE_PREZENTU:
                return 55;
            case DAILY:
                return DAILY_DOC_TYPE;
            case PAY_IN:
            case SHIFT_START:
                return SHIFT_DOC_TYPE;
            case SHIFT_CLOSE:
                return SHIFT_CLOSED;
            default:
                return 100 + request.ordinal();
        }
    }

    private static String group(boolean perRegister) {
        // Gives PosNumeracjaKasy when perRegister is set, and PosNumeracja otherwise.
        return perRegister ? NUMBERING_GROUP + "Kasy" : NUMBERING_GROUP;
    }

    // A held receipt is numbered with the receipts.
    private static String key(DataRequest request) {
        return request == DataRequest.INACTIVE_RECEIPT ? DataRequest.RECEIPT.name() : request.name();
    }

    private static String key(DataRequest request, int register) {
        // Joins the kind and the register with an underscore, e.g. RECEIPT on register 3 gives
        // RECEIPT_3. INACTIVE_RECEIPT yields the same name.
        return key(request) + "_" + register;
    }

    private static final String KONFIG_SQL = "SELECT ParWartosc FROM Konfig WHERE ParGrupa = ? AND ParNazwa = ?";

    /**
     * The numbering accessors from here to counterParam all ignore the kind. The query ones return
     * the same two-parameter lookup, which is bound with the group and then the name.
     */
    static String formatQuery(DataRequest r, boolean perRegister) {
        return KONFIG_SQL;
    }

    static String counterQuery(DataRequest r, boolean perRegister) {
        return KONFIG_SQL;
    }

    static String counterSql(DataRequest r, boolean perRegister) {
        return KONFIG_SQL;
    }

    static String maskSql(DataRequest r, boolean perRegister) {
        return KONFIG_SQL;
    }

    // The Konfig group of the numbering.
    static String counterTable(DataRequest r, boolean perRegister) {
        return group(perRegister);
    }

    static String numberingTable(DataRequest r, boolean perRegister) {
        return group(perRegister);
    }

    static String tableName(DataRequest r, boolean perRegister) {
        return group(perRegister);
    }

    static String formatKey(DataRequest r, boolean perRegister) {
        return group(perRegister);
    }

    static String counterKey(DataRequest r, boolean perRegister) {
        return group(perRegister);
    }

    /**
     * whereClause passes its perRegister flag in as temporary, so per-register lookups read
     * TEMPORARY_GROUP, not the group that group() returns.
     */
    static String counterSource(DataRequest r, boolean temporary) {
        return temporary ? TEMPORARY_GROUP : NUMBERING_GROUP;
    }

    static String numberSource(DataRequest r, boolean temporary) {
        return counterSource(r, temporary);
    }

    // The suffix of the format entry (the counter entry has none).
    static String formatColumn(DataRequest r) {
        return FORMAT_SUFFIX;
    }

    static String counterColumn(DataRequest r) {
        return "";
    }

    static String numberingColumn(DataRequest r, boolean perRegister) {
        return FORMAT_SUFFIX;
    }

    static String formatSection(DataRequest r, boolean perRegister) {
        return FORMAT_SUFFIX;
    }

    static String sourceTable(DataRequest r, boolean temporary) {
        return FORMAT_SUFFIX;
    }

    static String counterKey(DataRequest r) {
        return "";
    }

    static String counterOrder(DataRequest r) {
        return "";
    }

    // The Konfig name of the numbering of a kind (per register: with its number).
    static String documentKey(DataRequest r) {
        return key(r);
    }

    static String numberingKey(DataRequest r) {
        return key(r);
    }

    static String keyColumn(DataRequest r) {
        return key(r);
    }

    static String defaultFormat(DataRequest r) {
        return key(r);
    }

    static String docFilter(DataRequest r) {
        return key(r);
    }

    static String registerKey(DataRequest r, int register) {
        return key(r, register);
    }

    static String posNumberingKey(DataRequest r, int register) {
        return key(r, register);
    }

    static String registerKeyColumn(DataRequest r, int register) {
        return key(r, register);
    }

    static String stationFormat(DataRequest r, int register) {
        return key(r, register);
    }

    static String docFilter(DataRequest r, int register) {
        return key(r, register);
    }

    // The format used when none is stored.
    static String defaultNumbering(DataRequest r) {
        return DEFAULT_MASK;
    }

    static String defaultMask(DataRequest r) {
        return DEFAULT_MASK;
    }

    static String formatParam(DataRequest r) {
        return DEFAULT_MASK;
    }

    static String numberOrder(DataRequest r) {
        return DEFAULT_MASK;
    }

    static String counterParam(DataRequest r) {
        return "";
    }

    // ---------------------------------------------------------------------------------------------
    // The number format of a kind, where writeDocument reads it: Konfig group NUMBERING_GROUP, name = kind +
    // FORMAT_SUFFIX; per register TEMPORARY_GROUP, kind_number + FORMAT_SUFFIX

    static String fromClause(DataRequest r, boolean perRegister) {
        return "SELECT ParWartosc FROM Konfig";
    }

    static String countSelect(DataRequest r, boolean perRegister) {
        return "SELECT COUNT(*) FROM Konfig";
    }

    static String whereClause(DataRequest r, boolean perRegister) {
        // e.g. RECEIPT without a register gives WHERE ParGrupa = 'PosNumeracja' AND ParNazwa LIKE
        // 'RECEIPT_Format'. With a register it gives the temporary group and LIKE 'RECEIPT_%',
        // which matches the entries of every register.
        return " WHERE ParGrupa = '" + numberSource(r, perRegister) + "' AND ParNazwa LIKE '" + key(r) + (perRegister ? "_%'" : FORMAT_SUFFIX + "'");
    }

    static String limitClause(DataRequest r, int register) {
        // Appended to whereClause to narrow it to one register, e.g. RECEIPT and register 3 give
        // AND ParNazwa = 'RECEIPT_3_Format'.
        return " AND ParNazwa = '" + key(r, register) + FORMAT_SUFFIX + "'";
    }

    static String orderClause(DataRequest r) {
        return " ORDER BY ParNazwa";
    }

    static String groupClause(DataRequest r) {
        return "";
    }

    // ---------------------------------------------------------------------------------------------
    // Tables and plain queries

    static String documentTable() {
        return "Dok";
    }

    static String documentTables() {
        return "Dok";
    }

    // The texts of a document record (valueTables), beside its lines in detailTable.
    static String headerTable() {
        return "TekstDok";
    }

    static String tableOf(DataRecord doc) {
        return "Dok";
    }

    static String documentTablesFor(DataRecord doc) {
        return "Dok";
    }

    static String detailTable() {
        return "PozDok";
    }

    static String itemTables() {
        return "PozDok";
    }

    static String extraTables() {
        return "TekstDok";
    }

    static String headerColumns() {
        return "SELECT * FROM Dok WHERE DokId = ?";
    }

    static String itemColumns() {
        return "SELECT * FROM PozDok WHERE DokId = ? ORDER BY NrPozycji";
    }

    static String cashItemsQuery() {
        return headerColumns();
    }

    static String cashLinksQuery() {
        return itemColumns();
    }

    static String flagQuery() {
        return "SELECT DokId FROM Dok WHERE DokId = ?";
    }

    /**
     * The LEFT JOINs keep a document that has no DokKasa row, in which case Kasa.Numer comes back
     * null.
     */
    static String receiptQuery(Integer docId) {
        return "SELECT Dok.DokId, Dok.TypDok, Dok.Razem, Dok.NrDok, Dok.Data, Dok.Param3, Kasa.Numer FROM Dok"
                + " LEFT JOIN DokKasa ON DokKasa.DokId = Dok.DokId LEFT JOIN Kasa ON Kasa.KasaId = DokKasa.KasaId"
                + " WHERE Dok.DokId = " + docId;
    }

    static String receiptQuery(DbType type, Integer docId) {
        return "SELECT * FROM Dok WHERE DokId = " + docId;
    }

    static String transactionDocumentQuery(DbType type, Integer docId) {
        return receiptQuery(type, docId);
    }

    static String dailyReportQuery(DbType type, Integer docId) {
        // The condition is appended after the id filter, so a row of another type with that id
        // gives no result.
        return receiptQuery(type, docId) + " AND TypDok = " + DAILY_DOC_TYPE;
    }

    static String transferDocQuery(DbType type, Integer docId) {
        return receiptQuery(type, docId);
    }

    static String confirmationQuery(Integer docId) {
        // Passes null as the DbType, which receiptQuery ignores, and then keeps only rows of
        // CONFIRMATION_DOC_TYPE.
        return receiptQuery(null, docId) + " AND TypDok = " + CONFIRMATION_DOC_TYPE;
    }

    // Active documents: count and total.
    static String summaryQuery() {
        // Over no active rows, COUNT gives 0 while SUM gives NULL.
        return "SELECT COUNT(*) AS DocCount, SUM(Razem) AS Total FROM Dok WHERE Aktywny = 1";
    }

    // Marks a shift document's state (parameter: DokId).
    static String shiftQuery(int state) {
        return "UPDATE Dok SET Opcja3 = " + state + " WHERE DokId = ?";
    }

    // Activates a document (parameter: DokId).
    static String cashierSql() {
        return "UPDATE Dok SET Aktywny = 1 WHERE DokId = ?";
    }

    // Settlement link: DokId, kind, settled document.
    static String documentLinkSql() {
        return "INSERT INTO Rozlicza (DokId, Kolejnosc, RozliczanyDokId) VALUES (?, ?, ?)";
    }

    // ---------------------------------------------------------------------------------------------
    // Field lists (ListItem)

    // The header of a shift opening / pay-in.
    static ArrayList<ListItem> payInFields(String number, int openingType, int printState, DatePeriod time) {
        // e.g. 14:05:30 is stored as that day's midnight in Data and 50730 in Param3. Opcja2
        // starts at SHIFT_OPEN and Opcja1 takes the caller's opening type.
        ArrayList<ListItem> f = new ArrayList<ListItem>();
        field(f, "TypDok", Integer.valueOf(SHIFT_DOC_TYPE));
        field(f, "NrDok", number);
        field(f, "Data", new Timestamp(day(time).getTime()));
        field(f, "Param3", Integer.valueOf(seconds(time)));
        field(f, "Aktywny", Integer.valueOf(1));
        field(f, "Opcja1", Integer.valueOf(openingType));
        field(f, "Opcja2", Integer.valueOf(SHIFT_OPEN));
        field(f, "Opcja4", Integer.valueOf(printState));
        return f;
    }

    static ArrayList<ListItem> payInItems(String number, int shiftNo, int printState, DatePeriod time) {
        // Fixes the opening type to 1, then appends the shift number as Param4 (field 46) after
        // the other fields.
        ArrayList<ListItem> f = payInFields(number, 1, printState, time);
        field(f, "Param4", Integer.valueOf(shiftNo));
        return f;
    }

    // The closing values of a shift: worked time (as amount) and closing time.
    static ArrayList<ListItem> closingFields(Amount workedSeconds, DatePeriod time) {
        ArrayList<ListItem> f = new ArrayList<ListItem>();
        field(f, "Kwota1", workedSeconds);
        // DataPom keeps the full closing instant, not split into day and seconds as Data and
        // Param3 are.
        field(f, "DataPom", new Timestamp(time.getTime()));
        field(f, "Opcja2", Integer.valueOf(LOGGED_IN));
        return f;
    }

    // The opening amount of a shift.
    static ArrayList<ListItem> transferItems(BigDecimal amount, DatePeriod time) {
        ArrayList<ListItem> f = new ArrayList<ListItem>();
        // Razem takes the plain amount, and Zmiana the full instant.
        field(f, "Razem", AmountFactory.of(amount));
        field(f, "Zmiana", new Timestamp(time.getTime()));
        return f;
    }

    static ArrayList<ListItem> transferFields(Amount value, DatePeriod day, Integer seconds, String register, int active,
            int printState, ProductRef2 operator, DatePeriod time, IdentifierFactory ids) {
        // Unlike headerFields, Data and DataDod take the day as given, without cutting it to
        // midnight, and Param3 takes the given seconds, which may be null. ids must be non-null,
        // because UzId is resolved from operator directly.
        ArrayList<ListItem> f = new ArrayList<ListItem>();
        field(f, "TypDok", Integer.valueOf(SHIFT_DOC_TYPE));
        field(f, "Data", new Timestamp(day.getTime()));
        // the day the shift lists read (ShiftHelper, with Param3)
        field(f, "DataDod", new Timestamp(day.getTime()));
        field(f, "Param3", seconds);
        field(f, "Razem", value);
        field(f, "Aktywny", Integer.valueOf(active));
        field(f, "Opcja2", Integer.valueOf(LOGGED_IN));
        field(f, "Opcja4", Integer.valueOf(printState));
        field(f, "UzId", Integer.valueOf(ids.getIntValue(operator)));
        field(f, "Zmiana", new Timestamp(time.getTime()));
        // the worked time, 0 at the opening (as headerFields)
        field(f, "Kwota1", AmountFactory.ZERO);
        return f;
    }

    // The header of a document record (DocType, DocFormattedNumber/DocNumber, OperatorId, Total...).
    static ArrayList<ListItem> headerFields(DataRecord doc, String register, int active, int printState, DatePeriod time,
            IdentifierFactory ids) {
        ArrayList<ListItem> f = new ArrayList<ListItem>();
        // doc must not be null: value and decimal accept null, but the Razem step calls
        // doc.hasValue directly.
        Object type = value(doc, "DocType");
        if (type instanceof String) {
            // a cash transfer: "PayIn" (any case) is a pay-in, anything else a pay-out
            type = Integer.valueOf(typeCode(((String) type).equalsIgnoreCase("PayIn") ? DataRequest.PAY_IN : DataRequest.PAY_OUT));
        }
        // A DocType that is not a String is stored as given, and a missing one becomes
        // SHIFT_DOC_TYPE. PAY_OUT has no case in typeCode, so it gets 100 plus its ordinal.
        field(f, "TypDok", type == null ? Integer.valueOf(SHIFT_DOC_TYPE) : type);
        Object number = value(doc, "DocFormattedNumber");
        // DocFormattedNumber wins over DocNumber. If both are missing, NrDok is null.
        field(f, "NrDok", number != null ? number : value(doc, "DocNumber"));
        // Data and DataDod both get the midnight of time and Param3 its seconds, so the two day
        // columns always match.
        field(f, "Data", new Timestamp(day(time).getTime()));
        // the day the document lists filter on, with Param3
        field(f, "DataDod", new Timestamp(day(time).getTime()));
        field(f, "Param3", Integer.valueOf(seconds(time)));
        // Null when OperatorId is missing or a null reference, or when ids is null.
        field(f, "UzId", refId(doc, "OperatorId", ids));
        // a cash transfer carries its amount as TransferValue
        field(f, "Razem", AmountFactory.of(decimal(doc, doc.hasValue("TransferValue") ? "TransferValue" : "Total")));
        field(f, "Aktywny", Integer.valueOf(active));
        field(f, "Opcja4", Integer.valueOf(printState));
        field(f, "Zmiana", new Timestamp(time.getTime()));
        // the worked time a shift document carries, 0 at the opening (prepareOpenShift adds to it)
        field(f, "Kwota1", AmountFactory.ZERO);
        return f;
    }

    static ArrayList<ListItem> headerValues(DataRecord doc, String register, int active, int printState, DatePeriod time,
            IdentifierFactory ids) {
        return headerFields(doc, register, 1, printState, time, ids);
    }

    // The insert of headerValues.
    static String headerQuery(DataRecord doc) {
        // Calls headerFields with dummy values (register "0", print state 0, the current time, no
        // ids) only to collect its columns. The order therefore matches the list from
        // headerValues: TypDok, NrDok, Data, DataDod, Param3, UzId, Razem, Aktywny, Opcja4,
        // Zmiana, Kwota1, eleven in all. doc still must be non-null.
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (ListItem f : headerFields(doc, "0", 1, 0, DateUtils.now(), null)) {
            cols.append(cols.length() == 0 ? "" : ", ").append(f.getColumn());
            // The first mark is "?" and each later one ", ?", giving exactly one mark per column.
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        return "INSERT INTO Dok (" + cols + ") VALUES (" + marks + ")";
    }

    // The lines of a document record (DocItems: ProductId, Quantity, BasePrice, TotalBrutto).
    static ArrayList<ArrayList<ListItem>> itemFields(DataRecord doc, IdentifierFactory ids) {
        ArrayList<ArrayList<ListItem>> lines = new ArrayList<ArrayList<ListItem>>();
        // A record without DocItems yields an empty list. NrPozycji is the 1-based index in
        // DocItems, and Kolejnosc and the other PozDok fields are not set here.
        RecordList items = doc.hasValue("DocItems") ? doc.getList("DocItems") : null;
        for (int i = 0; items != null && i < items.size(); i++) {
            DataRecord it = (DataRecord) items.get(i);
            ArrayList<ListItem> l = new ArrayList<ListItem>();
            l.add(new ListItem(1, "TowId", refId(it, "ProductId", ids)));
            l.add(new ListItem(2, "NrPozycji", Integer.valueOf(i + 1)));
            l.add(new ListItem(4, "IloscPlus", decimal(it, "Quantity")));
            l.add(new ListItem(6, "CenaPrzedRab", decimal(it, "BasePrice")));
            l.add(new ListItem(9, "Wartosc", decimal(it, "TotalBrutto")));
            lines.add(l);
        }
        return lines;
    }

    static ArrayList<ArrayList<ListItem>> itemValues(DataRecord doc, int mode, IdentifierFactory ids) {
        return itemFields(doc, ids);
    }

    // Text rows (TekstDok) of a document record: its Description.
    static ArrayList<ArrayList<ListItem>> valueTables(DataRecord doc, int mode) {
        ArrayList<ArrayList<ListItem>> rows = new ArrayList<ArrayList<ListItem>>();
        // Only a present Description makes a row. Its DokId is the DOC_ID placeholder, and the 0
        // field numbers mark columns that are not in HEADER_FIELDS.
        Object text = value(doc, "Description");
        if (text != null) {
            ArrayList<ListItem> r = new ArrayList<ListItem>();
            r.add(new ListItem(0, "DokId", DOC_ID));
            r.add(new ListItem(0, "Znaczenie", Integer.valueOf(ITEM_TEXT_KIND)));
            r.add(new ListItem(0, "Tekst", text.toString()));
            rows.add(r);
        }
        return rows;
    }

    static ArrayList<ArrayList<ListItem>> extraValues(DataRecord doc, IdentifierFactory ids) {
        return valueTables(doc, 0);
    }

    // ---------------------------------------------------------------------------------------------
    // Sales documents (statements and SqlParam lists)

    // DataDod: the day the document lists filter on, with Param3
    private static final String HEADER_COLUMNS = "TypDok, NrDok, Data, DataDod, Param3, UzId, Razem, Netto, Podatek, DoZaplaty,"
            + " KolejnyWDniu, Aktywny, Opcja1, Opcja2, Zmiana";

    static String headerStatement(Boolean isNew) {
        // The UPDATE turns each comma into " = ?," and adds a final " = ?", e.g. "TypDok, NrDok"
        // becomes "TypDok = ?, NrDok = ?". That gives fifteen set values plus the DokId of the
        // WHERE.
        return isNew ? "INSERT INTO Dok (" + HEADER_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                : "UPDATE Dok SET " + HEADER_COLUMNS.replace(",", " = ?,") + " = ? WHERE DokId = ?";
    }

    static String headerStatement(DataRecord doc) {
        // A record with no DocId, or with a null one, counts as new and gets the INSERT.
        return headerStatement(Boolean.valueOf(!doc.hasValue("DocId") || doc.getRef("DocId").isNull()));
    }

    static ArrayList<SqlParam> headerParams(DataRecord doc, String register, int direction, int docType, Boolean invoice,
            int status, DatePeriod time, DatePeriod changed, IdentifierFactory ids) {
        ArrayList<SqlParam> p = new ArrayList<SqlParam>();
        // The record's DateTime, when present, overrides time for Data, DataDod and Param3.
        // changed alone feeds Zmiana.
        DatePeriod when = doc.hasValue("DateTime") ? DateUtils.fromDate(doc.getDate("DateTime")) : time;
        // The fifteen values below follow HEADER_COLUMNS one for one, so a column added there
        // needs a value at the same point here.
        param(p, ParamType.INTEGER, Integer.valueOf(docType));
        param(p, ParamType.STRING, value(doc, "DocNumber"));
        param(p, ParamType.DATE_TIME, new Timestamp(day(when).getTime()));
        param(p, ParamType.DATE_TIME, new Timestamp(day(when).getTime()));
        param(p, ParamType.INTEGER, Integer.valueOf(seconds(when)));
        param(p, ParamType.INTEGER, refId(doc, "OperatorId", ids));
        param(p, ParamType.NUMBER, decimal(doc, "TotalBrutto"));
        param(p, ParamType.NUMBER, decimal(doc, "TotalNetto"));
        param(p, ParamType.NUMBER, decimal(doc, "TotalVat"));
        param(p, ParamType.NUMBER, decimal(doc, "TotalToPay"));
        param(p, ParamType.INTEGER, value(doc, "DocCounter"));
        // Status 0 makes the document inactive. Any other status gives Aktywny 1, e.g. 2 gives 1,
        // while Opcja2 keeps the status itself.
        param(p, ParamType.INTEGER, Integer.valueOf(status == 0 ? 0 : 1));
        param(p, ParamType.INTEGER, Integer.valueOf(direction));
        param(p, ParamType.INTEGER, Integer.valueOf(status));
        param(p, ParamType.DATE_TIME, new Timestamp(changed.getTime()));
        // A stored DocId adds a sixteenth value for the WHERE of the UPDATE. The caller replaces
        // DOC_ID with the id.
        if (doc.hasValue("DocId") && !doc.getRef("DocId").isNull()) {
            param(p, ParamType.INTEGER, DOC_ID);
        }
        return p;
    }

    static ArrayList<SqlParam> headerParams(DataRecord doc, String register, int direction, Boolean isNew, DatePeriod time,
            DatePeriod changed, IdentifierFactory ids) {
        Object type = value(doc, "DocType");
        // A missing DocType defaults to RECEIPT_DOC_TYPE. A present one must be a Number, or the
        // cast throws. The status is always 1.
        ArrayList<SqlParam> p = headerParams(doc, register, direction, type == null ? RECEIPT_DOC_TYPE : ((Number) type).intValue(),
                Boolean.FALSE, 1, time, changed, ids);
        // Only a record without a DocId has 15 values here, so an UPDATE gets its WHERE value
        // added once and never twice.
        if (!isNew && p.size() == 15) {
            param(p, ParamType.INTEGER, DOC_ID);
        }
        return p;
    }

    static String itemInsertStatement() {
        // Twelve columns, which itemParams fills in this order.
        return "INSERT INTO PozDok (DokId, NrPozycji, Kolejnosc, TowId, IloscPlus, IloscMinus, CenaPrzedRab, CenaPoRab,"
                + " Wartosc, Stawka, TypPoz, RabatProc) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    static String itemUpdateStatement() {
        return "UPDATE PozDok SET IloscPlus = ?, Wartosc = ? WHERE DokId = ? AND NrPozycji = ?";
    }

    // One parameter list per DocItems line; a return (IsReturn 1) goes to IloscMinus.
    static ArrayList<ArrayList<SqlParam>> itemParams(DataRecord doc, String register, boolean rewrite, IdentifierFactory ids,
            Boolean invoice, int docType) {
        ArrayList<ArrayList<SqlParam>> lines = new ArrayList<ArrayList<SqlParam>>();
        RecordList items = doc.hasValue("DocItems") ? doc.getList("DocItems") : null;
        for (int i = 0; items != null && i < items.size(); i++) {
            DataRecord it = (DataRecord) items.get(i);
            // Only IsReturn exactly 1 marks a return. Any other value, or none, makes a sale line.
            boolean ret = it.hasValue("IsReturn") && it.getInteger("IsReturn").intValue() == 1;
            BigDecimal qty = decimal(it, "Quantity");
            BigDecimal vat = decimal(it, "VatRateValue");
            ArrayList<SqlParam> p = new ArrayList<SqlParam>();
            param(p, ParamType.INTEGER, DOC_ID);
            param(p, ParamType.INTEGER, Integer.valueOf(i + 1));
            param(p, ParamType.INTEGER, Integer.valueOf(i + 1));
            param(p, ParamType.INTEGER, refId(it, "ProductId", ids));
            // A return puts the quantity in IloscMinus and 0 in IloscPlus, and a sale the other
            // way round, e.g. 3 returned gives 0 and 3.
            param(p, ParamType.NUMBER, ret ? BigDecimal.ZERO : qty);
            param(p, ParamType.NUMBER, ret ? qty : BigDecimal.ZERO);
            // net prices, as DocumentItemDao.createItem writes them and the line reader (ItemRowConverter) takes them
            TaxRates rates = TaxRatesFactory.of(null, AmountFactory.of(vat), false);
            param(p, ParamType.NUMBER, rates.toNet(AmountFactory.of(decimal(it, "BasePrice"))).toBigDecimal());
            // The discount is taken off before the net conversion, e.g. a BasePrice of 10.00 with
            // 2.00 discount stores the net of 8.00.
            param(p, ParamType.NUMBER, rates.toNet(AmountFactory.of(decimal(it, "BasePrice").subtract(decimal(it, "TotalDiscount")))).toBigDecimal());
            param(p, ParamType.NUMBER, decimal(it, "TotalBrutto"));
            // The rate is multiplied by 100 and cut to an integer, e.g. 0.23 gives 23 and 0.085
            // gives 8.
            param(p, ParamType.INTEGER, Integer.valueOf(vat.multiply(BigDecimal.valueOf(100)).intValue()));
            // TypPoz is 2 for a return and 1 for a sale.
            param(p, ParamType.INTEGER, Integer.valueOf(ret ? 2 : 1));
            // the discount as a fraction of the price before it, as the line reader (ItemRowConverter) takes it
            BigDecimal base = decimal(it, "BasePrice");
            // A zero price gives 0, which keeps divide from throwing. Otherwise the result has
            // four decimals, rounded half up, e.g. 1.00 off 3.00 gives 0.3333.
            param(p, ParamType.NUMBER, base.signum() == 0 ? BigDecimal.ZERO : decimal(it, "TotalDiscount").divide(base, 4, java.math.RoundingMode.HALF_UP));
            lines.add(p);
        }
        return lines;
    }

    static ArrayList<ArrayList<SqlParam>> itemParams(DataRecord doc, String register, boolean rewrite, IdentifierFactory ids,
            boolean invoice, int docType) {
        // Boxing invoice makes this call resolve to the Boolean overload instead of to itself.
        return itemParams(doc, register, rewrite, ids, Boolean.valueOf(invoice), docType);
    }

    // Texts of the lines (Description), TekstDok kind ITEM_TEXT_KIND; the receipt line a line comes from
    // (SourceDocId, SourcePosition), kind ITEM_SOURCE_KIND: "line;document;position".
    static String itemDetailStatement() {
        // Shares the TekstDok insert, so each row from itemDetailParams must be DokId, kind and
        // text.
        return attributeStatement();
    }

    static ArrayList<ArrayList<SqlParam>> itemDetailParams(DataRecord doc, String register, boolean rewrite,
            IdentifierFactory ids) {
        ArrayList<ArrayList<SqlParam>> rows = new ArrayList<ArrayList<SqlParam>>();
        RecordList items = doc.hasValue("DocItems") ? doc.getList("DocItems") : null;
        for (int i = 0; items != null && i < items.size(); i++) {
            Object text = value((DataRecord) items.get(i), "Description");
            if (text != null && !text.toString().isEmpty()) {
                rows.add(text(ITEM_TEXT_KIND, (i + 1) + ";" + text));
            }
            Integer source = refId((DataRecord) items.get(i), "SourceDocId", ids);
            if (source != null) {
                rows.add(text(ITEM_SOURCE_KIND, (i + 1) + ";" + source + ";" + value((DataRecord) items.get(i), "SourcePosition")));
            }
        }
        return rows;
    }

    // VAT breakdown (RozbicieDok) from VatRateInfo (VatRateValue, TotalNetto, TotalVat).
    static String summaryStatement(DataRecord doc) {
        return "INSERT INTO RozbicieDok (DokId, Stawka, Netto, Podatek) VALUES (?, ?, ?, ?)";
    }

    static ArrayList<ArrayList<SqlParam>> summaryParams(DataRecord doc, String register, IdentifierFactory ids) {
        ArrayList<ArrayList<SqlParam>> rows = new ArrayList<ArrayList<SqlParam>>();
        RecordList vat = doc.hasValue("VatRateInfo") ? doc.getList("VatRateInfo") : null;
        for (int i = 0; vat != null && i < vat.size(); i++) {
            DataRecord v = (DataRecord) vat.get(i);
            ArrayList<SqlParam> p = new ArrayList<SqlParam>();
            param(p, ParamType.INTEGER, DOC_ID);
            // Stored multiplied by 100 and cut to an integer, as Stawka is in itemParams.
            param(p, ParamType.INTEGER, Integer.valueOf(decimal(v, "VatRateValue").multiply(BigDecimal.valueOf(100)).intValue()));
            param(p, ParamType.NUMBER, decimal(v, "TotalNetto"));
            param(p, ParamType.NUMBER, decimal(v, "TotalVat"));
            rows.add(p);
        }
        return rows;
    }

    static String attributeStatement() {
        return "INSERT INTO TekstDok (DokId, Znaczenie, Tekst) VALUES (?, ?, ?)";
    }

    /**
     * Builds the three values in the order of the TekstDok insert.
     */
    private static ArrayList<SqlParam> text(int kind, String text) {
        ArrayList<SqlParam> p = new ArrayList<SqlParam>();
        param(p, ParamType.INTEGER, DOC_ID);
        param(p, ParamType.INTEGER, Integer.valueOf(kind));
        param(p, ParamType.STRING, text);
        return p;
    }

    // The customer line (CustomerCode).
    static ArrayList<ArrayList<SqlParam>> attributeParams(DataRecord doc) {
        ArrayList<ArrayList<SqlParam>> rows = new ArrayList<ArrayList<SqlParam>>();
        Object code = value(doc, "CustomerCode");
        // A missing or empty CustomerCode adds no row.
        if (code != null && !code.toString().isEmpty()) {
            rows.add(text(ContractorDocuments.CUSTOMER_KIND, code.toString()));
        }
        return rows;
    }

    // One payment line per payment form of CurrencyInfo (format of ContractorDocuments).
    static ArrayList<ArrayList<SqlParam>> attributeParams(DataRecord doc, IdentifierFactory ids, DbConnection3 conn) {
        ArrayList<ArrayList<SqlParam>> rows = new ArrayList<ArrayList<SqlParam>>();
        RecordList currencies = doc.hasValue("CurrencyInfo") ? doc.getList("CurrencyInfo") : null;
        for (int i = 0; currencies != null && i < currencies.size(); i++) {
            DataRecord cur = (DataRecord) currencies.get(i);
            // Each CurrencyInfo entry needs a Currency and PaymentForms, and every form adds a row
            // of its own. e.g. code PLN, form 3, currency 1, rate 1, default, 50.00 paid and 0.00
            // change give PLN;3;1;1;1;50.00;0.00.
            DataRecord currency = cur.getRecord("Currency");
            RecordList forms = cur.getList("PaymentForms");
            for (int j = 0; j < forms.size(); j++) {
                DataRecord pay = (DataRecord) forms.get(j);
                rows.add(text(ContractorDocuments.PAYMENT_KIND, currency.getString("Code") + ";"
                        + refId(pay.getRecord("PaymentForm"), "PaymentFormId", ids) + ";" + refId(currency, "CurrencyId", ids)
                        + ";" + decimal(cur, "CurrencyRate") + ";"
                        + (Boolean.TRUE.equals(value(currency, "IsDefaultCurrency")) ? "1" : "0") + ";"
                        + decimal(pay, "valueInCurrency") + ";" + decimal(pay, "changeInCurrency")));
            }
        }
        return rows;
    }

    // The external id of the document (ExternalId), when asked for.
    static ArrayList<ArrayList<SqlParam>> attributeParams(DataRecord doc, Boolean externalId) {
        ArrayList<ArrayList<SqlParam>> rows = new ArrayList<ArrayList<SqlParam>>();
        Object ext = value(doc, "ExternalId");
        // Written only when externalId is TRUE and ExternalId is present. A null flag counts as
        // not asked.
        if (Boolean.TRUE.equals(externalId) && ext != null) {
            rows.add(text(EXTERNAL_ID_KIND, ext.toString()));
        }
        return rows;
    }

    // The loyalty coupons (AdditionalLoyaltyCoupon), joined with ';'.
    static ArrayList<ArrayList<SqlParam>> attributeParams(DataRecord doc, IdentifierFactory ids) {
        ArrayList<ArrayList<SqlParam>> rows = new ArrayList<ArrayList<SqlParam>>();
        RecordList coupons = doc.hasValue("AdditionalLoyaltyCoupon") ? doc.getList("AdditionalLoyaltyCoupon") : null;
        StringBuilder t = new StringBuilder();
        for (int i = 0; coupons != null && i < coupons.size(); i++) {
            // Each coupon is added through its toString, e.g. A1 and B2 give A1;B2. An empty or
            // missing list adds no row.
            t.append(i == 0 ? "" : ";").append(coupons.get(i));
        }
        if (t.length() > 0) {
            rows.add(text(ContractorDocuments.COUPON_KIND, t.toString()));
        }
        return rows;
    }

    static String linkStatement() {
        return "INSERT INTO Zaleznosc (DokId, PoprzedniDokId) VALUES (?, ?)";
    }

    // The link to the original receipt (OriginalReceiptId).
    static ArrayList<ArrayList<SqlParam>> linkParams(DataRecord doc, IdentifierFactory ids) {
        ArrayList<ArrayList<SqlParam>> rows = new ArrayList<ArrayList<SqlParam>>();
        // Without an OriginalReceiptId the list stays empty, and no Zaleznosc row is written.
        Integer original = refId(doc, "OriginalReceiptId", ids);
        if (original != null) {
            ArrayList<SqlParam> p = new ArrayList<SqlParam>();
            param(p, ParamType.INTEGER, DOC_ID);
            param(p, ParamType.INTEGER, original);
            rows.add(p);
        }
        return rows;
    }

    // ---------------------------------------------------------------------------------------------
    // Cash transfers, fiscal reports and print confirmations

    // The amount line of a cash transfer (Amount).
    static String positionQuery() {
        return "INSERT INTO PozDok (DokId, NrPozycji, Wartosc, TypPoz) VALUES (?, ?, ?, ?)";
    }

    static ArrayList<SqlParam> positionValues(DataRecord rec, int type) {
        ArrayList<SqlParam> p = new ArrayList<SqlParam>();
        param(p, ParamType.INTEGER, DOC_ID);
        // A transfer always has a single line at NrPozycji 1, with the caller's type as TypPoz.
        param(p, ParamType.INTEGER, Integer.valueOf(1));
        param(p, ParamType.NUMBER, decimal(rec, "Amount"));
        param(p, ParamType.INTEGER, Integer.valueOf(type));
        return p;
    }

    // The payment form of a cash transfer (PaymentFormId) as its payment line.
    static String paymentQuery() {
        return attributeStatement();
    }

    static ArrayList<SqlParam> paymentValues(DataRecord rec, IdentifierFactory ids) {
        // Fills the seven parts of the payment text used by attributeParams with an empty code and
        // currency id, rate 1, default flag 1 and no change. e.g. form 3 and amount 100.00 give
        // ;3;;1;1;100.00;0.
        return text(ContractorDocuments.PAYMENT_KIND, ";" + refId(rec, "PaymentFormId", ids) + ";;1;1;"
                + decimal(rec, "Amount") + ";0");
    }

    static String reportQuery() {
        // Aktywny is fixed to 1 in the SQL, leaving ten placeholders for reportValues to fill in
        // order.
        return "INSERT INTO Dok (TypDok, NrDok, Data, Param3, UzId, Razem, Netto, Podatek, Aktywny, Opcja4, Zmiana)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)";
    }

    // The daily report (TotalBrutto, TotalNetto, TotalVat) numbered posts.
    static ArrayList<SqlParam> reportValues(DataRecord rec, String register, String number, int replicated,
            ProductRef2 operator, DatePeriod time, IdentifierFactory ids) {
        ArrayList<SqlParam> p = new ArrayList<SqlParam>();
        param(p, ParamType.INTEGER, Integer.valueOf(DAILY_DOC_TYPE));
        param(p, ParamType.STRING, number);
        param(p, ParamType.DATE_TIME, new Timestamp(day(time).getTime()));
        param(p, ParamType.INTEGER, Integer.valueOf(seconds(time)));
        // A null operator, or a null reference, writes a null UzId. Otherwise ids must be
        // non-null.
        param(p, ParamType.INTEGER, operator == null || operator.isNull() ? null : Integer.valueOf(ids.getIntValue(operator)));
        param(p, ParamType.NUMBER, decimal(rec, "TotalBrutto"));
        param(p, ParamType.NUMBER, decimal(rec, "TotalNetto"));
        param(p, ParamType.NUMBER, decimal(rec, "TotalVat"));
        // replicated goes to Opcja4, the column the other inserts fill from printState.
        param(p, ParamType.INTEGER, Integer.valueOf(replicated));
        param(p, ParamType.DATE_TIME, new Timestamp(time.getTime()));
        return p;
    }

    static String reportDetailQuery() {
        // summaryStatement ignores its record, so null is passed.
        return summaryStatement(null);
    }

    static ArrayList<ArrayList<SqlParam>> reportDetailValues(DataRecord rec, String register) {
        return summaryParams(rec, register, null);
    }

    static String confirmationInsertSql(boolean active) {
        // Aktywny is written into the SQL text from active, leaving seven placeholders for
        // confirmation to fill in order.
        return "INSERT INTO Dok (TypDok, NrDok, Data, Param3, UzId, Opcja4, Param4, Aktywny) VALUES (?, ?, ?, ?, ?, ?, ?, "
                + (active ? 1 : 0) + ")";
    }

    private static ArrayList<SqlParam> confirmation(Integer docId, String number, int printState, ProductRef2 operator,
            DatePeriod time, IdentifierFactory ids) {
        ArrayList<SqlParam> p = new ArrayList<SqlParam>();
        param(p, ParamType.INTEGER, Integer.valueOf(CONFIRMATION_DOC_TYPE));
        param(p, ParamType.STRING, number);
        param(p, ParamType.DATE_TIME, new Timestamp(day(time).getTime()));
        param(p, ParamType.INTEGER, Integer.valueOf(seconds(time)));
        param(p, ParamType.INTEGER, operator == null || operator.isNull() ? null : Integer.valueOf(ids.getIntValue(operator)));
        param(p, ParamType.INTEGER, Integer.valueOf(printState));
        // Param4 carries the id of the confirmed document.
        param(p, ParamType.INTEGER, docId);
        return p;
    }

    // Confirms the print of a receipt (DocId, DocNumber) on a printer.
    static ArrayList<SqlParam> receiptConfirmationValues(ProductRef2 printer, DataRecord doc, String register,
            int printState, ProductRef2 operator, DatePeriod time, IdentifierFactory ids) {
        Object number = value(doc, "DocNumber");
        // A missing DocNumber becomes an empty number, and a missing DocId gives a null Param4.
        return confirmation(refId(doc, "DocId", ids), number == null ? "" : number.toString(), printState, operator, time, ids);
    }

    static ArrayList<SqlParam> fiscalConfirmationValues(ProductRef2 docId, String register, int printState,
            ProductRef2 operator, DatePeriod time, IdentifierFactory ids) {
        // The fiscal variant stores no number, and ids must resolve docId.
        return confirmation(Integer.valueOf(ids.getIntValue(docId)), "", printState, operator, time, ids);
    }

    // The fiscal print data of a document (FiscalNumber, PrinterNumber, LastUpdate).
    static String headerSql(boolean extended) {
        // Four placeholders, which updateValues fills in this order, with DokId last.
        return "UPDATE Dok SET Opcja4 = ?, Param4 = ?, Zmiana = ? WHERE DokId = ?";
    }

    static ArrayList<SqlParam> updateValues(Integer docId, DataRecord info, DatePeriod time, DatePeriod current) {
        ArrayList<SqlParam> p = new ArrayList<SqlParam>();
        // Opcja4 is always set to 1 here. A missing info record or PrinterNumber gives a null
        // Param4.
        param(p, ParamType.INTEGER, Integer.valueOf(1));
        param(p, ParamType.INTEGER, value(info, "PrinterNumber"));
        param(p, ParamType.DATE_TIME, new Timestamp(time.getTime()));
        param(p, ParamType.INTEGER, docId);
        return p;
    }
}
