/*
 * Runs the document list functions against an in-memory database opened through the h2bridge
 * driver with the pos72 schema. A repository and a recording printer are installed through
 * AppSettings and Settings before any function is built. Five receipts are read into a list
 * window; each row is printed, a report selection is made, and an invoice is opened from row 3.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class ListFunctionTest {

    @Test
    void printsTheSelectedDocumentByItsType() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:listFunctions", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // ReceiptId follows insert order, so ids 1 to 5 carry types 1, 8, 9, 31 and 14; the
        // printed strings below rely on that.
        con.createStatement().executeUpdate("INSERT INTO Receipt (Type, PosId) VALUES (1, 1), (8, 1), (9, 1), (31, 1), (14, 1)");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "listFunctions", 30, ids).openSession();
        String select = "SELECT ReceiptId AS docId, Type AS DocumentType FROM Receipt";
        // Lookups go by ReceiptId through the named :id parameter, and a DbException is wrapped in
        // an unchecked exception. getRefs gives an empty array and findDocuments gives null.
        AppSettings.setDataSource(new DocumentRepository() {
            public DataRecord getRecord(ProductRef2 ref) { return findRecord(ref, null); }
            public DataRecord findRecord(ProductRef2 ref, DataRecord options) {
                try {
                    return NamedQueryParams.querySingle(db, select + " WHERE ReceiptId = :id",
                            NamedQueryParams.singleParams("id", Integer.valueOf(ids.getIntValue(ref))), (QueryOptions) null, false);
                } catch (DbException e) {
                    throw new IllegalStateException(e);
                }
            }
            public ProductRef2[] getRefs(ProductRef2 ref, boolean activeOnly, int kind) { return new ProductRef2[0]; }
            public RecordList findDocuments(EditorRequest request, Map<String, String> filters, int limit) { return null; }
            public ColumnSettings getColumnSettings() { return new ColumnSettings(db); }
        });
        final List<String> printed = new ArrayList<String>();
        // Each overload records its own tag, so the list shows which one was used for each row.
        // Receipts use the ref and type, refunds the ref alone, and invoices the copy and
        // duplicate form.
        Settings.getInstance().setDocumentPrinting(new DocumentPrinting() {
            public void printDocument(ProductRef2 ref, int type) { printed.add("receipt " + ref + " " + type); }
            public void printDocument(ProductRef2 ref) { printed.add("refund " + ref); }
            public void printDocument(ProductRef2 ref, boolean copy, boolean duplicate) { printed.add("invoice " + ref); }
        });
        ListDefinition columns = new ListDefinition();
        columns.add(new ListEntry("DocumentType", "Typ"));
        BaseSynchronizer window = new BaseSynchronizer(columns);
        List<DataRecord> rows = new ArrayList<DataRecord>();
        // Ordering by ReceiptId makes list index i hold receipt i + 1.
        RecordCursor c = NamedQueryParams.query(db, select + " ORDER BY ReceiptId", NamedQueryParams.newParams(), (QueryOptions) null, false);
        while (c.next()) {
            rows.add(c.getRecord());
        }
        window.setRows(rows);

        NamedDocumentListFunction named = new NamedDocumentListFunction(window, "paragon", window);
        assertEquals("Wybierz paragon", named.getTitle());
        // Rows 0 to 4 carry refs 1 to 5, which is why the fifth entry reads "receipt 5 14".
        for (int i = 0; i < window.getCount(); i++) {
            named.printDocumentAt(i);
        }
        // type 31 prints nothing from the list
        assertEquals(List.of("receipt 1 1", "refund 2", "invoice 3", "receipt 5 14"), printed);

        // chosen starts with "old", so the assertion shows that the chosen entry replaces earlier
        // content instead of being appended.
        List<Object> chosen = new ArrayList<Object>(List.of("old"));
        ReportDocumentSelectFunction select2 = new ReportDocumentSelectFunction(window, chosen);
        DocumentEntry entry = new DocumentEntry(new SaleDocument(), ids.createIntIdentifier(2), 1, "");
        // onDocumentsChosen returns false for this choice, and the function also reports that it
        // does not close on select.
        assertFalse(select2.onDocumentsChosen(new DocumentEntry[] {entry}));
        assertEquals(List.of(entry), chosen);
        assertFalse(select2.isCloseOnSelect());

        // an invoice opened from its list keeps its own list columns
        new InvoiceListFunction(window, window).openDocumentAt(3);
        // Row 3 is the fourth receipt, ReceiptId 4, so opening it makes ref 4 current.
        assertEquals("4", DocumentHelper.getCurrentRef().toString());
        // A store named "OrderColumns" has no values until one is set; the stored string is split
        // on "|" into column names.
        DocumentColumnStore columnStore = new DocumentColumnStore("OrderColumns");
        assertEquals(null, columnStore.getValues());
        columnStore.setValue("Nazwa|Ilosc");
        assertEquals(List.of("Nazwa", "Ilosc"), List.of(columnStore.getValues()));
    }
}
