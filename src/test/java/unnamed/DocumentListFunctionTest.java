/*
 * Opens documents through several list functions over one BaseSynchronizer window and checks the
 * header text the window shows. A DocumentRepository set through AppSettings.setDataSource reads
 * Receipt and ReceiptItem rows straight from an H2 memory database, so every list function loads
 * through the same store. The six receipts are read once into the window, and openDocumentAt takes
 * an index into that row list. shown then reads the label in the north slot of the last
 * component's BorderLayout.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.PosApplication;

class DocumentListFunctionTest {

    /**
     * One factory is used for every ref, so the ids stored in records and the ones read back by
     * getIntValue agree.
     */
    private final IdentifierFactory ids = IdentifierFactories.create();
    /**
     * Set by the test before the repository or read is used; both of them query through it.
     */
    private Connection con;

    // a Receipt row as a document record, with its ReceiptItem rows as DocItems
    private DataRecord read(ProductRef2 ref) throws Exception {
        // The ref's int value is used as ReceiptId, and a missing receipt makes read return null
        // instead of failing.
        PreparedStatement ps = con.prepareStatement("SELECT Type, DocNr, State FROM Receipt WHERE ReceiptId = ?");
        ps.setInt(1, ids.getIntValue(ref));
        ResultSet rs = ps.executeQuery();
        if (!rs.next()) {
            return null;
        }
        DataMap doc = new DataMap();
        doc.put("DocId", ref);
        doc.put("DocumentType", Integer.valueOf(rs.getInt(1)));
        doc.put("DocNumber", rs.getString(2));
        doc.put("State", Integer.valueOf(rs.getInt(3)));
        // Items are ordered by Ordinal, so DocItems keep their line order.
        ps = con.prepareStatement("SELECT ItemType, ProductId, Quantity FROM ReceiptItem WHERE ReceiptId = ? ORDER BY Ordinal");
        ps.setInt(1, ids.getIntValue(ref));
        rs = ps.executeQuery();
        DataList items = new DataList(ValueType.STRUCT);
        while (rs.next()) {
            DataMap item = new DataMap();
            item.put("ItemType", Integer.valueOf(rs.getInt(1)));
            item.put("ProductId", ids.createIntIdentifier(rs.getInt(2)));
            item.put("Quantity", rs.getBigDecimal(3));
            items.add(item);
        }
        doc.put("DocItems", items);
        return doc;
    }

    private static String shown(BaseSynchronizer window) {
        // Relies on the last child being a JPanel with a BorderLayout whose NORTH slot holds a
        // JLabel; any other layout fails the casts.
        JPanel view = (JPanel) window.getComponent(window.getComponentCount() - 1);
        return ((JLabel) ((BorderLayout) view.getLayout()).getLayoutComponent(BorderLayout.NORTH)).getText();
    }

    @Test
    void opensTheSelectedDocumentFromTheStore() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        con = DriverManager.getConnection("jdbc:mssql-h2:mem:documentLists", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // The six receipts take ReceiptId 1 to 6 in insertion order, so row index i holds
        // ReceiptId i + 1, matching the loop below.
        con.createStatement().executeUpdate("INSERT INTO Receipt (Type, DocNr, State, PosId) VALUES (1008, 'MM/1', 1, 1),"
                + " (1012, 'R/1', 1, 1), (30, 'OP/1', 1, 1), (40, 'K/1', 4, 1), (8, 'ZW/1', 1, 1), (33, 'Z/1', 1, 1)");
        // Receipt 1 gets two product lines and receipt 4, the complaint, gets a single line of
        // item type 6.
        con.createStatement().executeUpdate("INSERT INTO ReceiptItem (ReceiptId, Ordinal, ItemType, ProductId, Quantity, PosId) VALUES"
                + " (1, 1, 1, 101, 2, 1), (1, 2, 1, 102, 3, 1), (4, 1, 6, 5, 1, 1)");
        // The only link row points receipt 5 at itself with type 2, and getRefs looks links up by
        // ReceiptId and Type.
        con.createStatement().executeUpdate("INSERT INTO ReceiptToReceipt (ReceiptId, ReceiptId2, Type) VALUES (5, 5, 2)");
        AppSettings.setDataSource(new DocumentRepository() {
            public DataRecord getRecord(ProductRef2 ref) { return findRecord(ref, null); }
            public DataRecord findRecord(ProductRef2 ref, DataRecord options) {
                try {
                    return read(ref);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            public ProductRef2[] getRefs(ProductRef2 ref, boolean activeOnly, int kind) {
                try {
                    // activeOnly is ignored here; kind is matched against the link Type.
                    PreparedStatement ps = con.prepareStatement("SELECT ReceiptId2 FROM ReceiptToReceipt WHERE ReceiptId = ? AND Type = ?");
                    ps.setInt(1, ids.getIntValue(ref));
                    ps.setInt(2, kind);
                    ResultSet rs = ps.executeQuery();
                    List<ProductRef2> refs = new ArrayList<ProductRef2>();
                    while (rs.next()) {
                        refs.add(ids.createIntIdentifier(rs.getInt(1)));
                    }
                    return refs.toArray(new ProductRef2[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            public RecordList findDocuments(EditorRequest request, Map<String, String> filters, int limit) { return null; }
            public ColumnSettings getColumnSettings() { return null; }
        });
        ListDefinition columns = new ListDefinition();
        columns.add(new ListEntry("DocNumber", "Numer"));
        // The window lists a single DocNumber column, captioned Numer.
        BaseSynchronizer window = new BaseSynchronizer(columns);
        List<DataRecord> rows = new ArrayList<DataRecord>();
        for (int i = 1; i <= 6; i++) {
            rows.add(read(ids.createIntIdentifier(i)));
        }
        window.setRows(rows);

        new StockMovementListFunction(window, window).openDocumentAt(0);
        // The expected header is the type name, then the document number, then two spaces and 0.
        assertEquals("Przesunięcie towaru MM/1  0", shown(window));
        new RecipeListFunction(window, window).openDocumentAt(1);
        assertEquals("Receptura R/1  0", shown(window));
        // the summary list opens each row by its type; the release and return lists open their own kind
        new SummaryDocumentListFunction(window, window).openDocumentAt(0);
        // Opened from the summary list, the same row shows only its type name.
        assertEquals("Przesunięcie towaru", shown(window));
        // Row 1 is R/1, yet each of these lists shows its own document kind.
        new ExternalReleaseListFunction(window, window).openDocumentAt(1);
        assertEquals("Wydanie zewnętrzne", shown(window));
        new SupplierReturnListFunction(window, window).openDocumentAt(1);
        assertEquals("Zwrot do dostawcy", shown(window));
        new InternalDeliveryReturnListFunction(window, window).openDocumentAt(1);
        assertEquals("Zwrot do dostawy wewnętrznej", shown(window));

        // the packaging document takes the operator and shift of the open shift
        PosApplication.instance = new PosApplication(null);
        // PosApplication.instance is a static, and the open shift is set on its session before the
        // packaging document is opened.
        PosApplication.instance.getSession().setCurrentShift(new ShiftData.Shift(ids.createIntIdentifier(3), ids.createIntIdentifier(9)));
        new PackagingDocumentListFunction(window, window).openDocumentAt(2);
        assertEquals("Obrót opakowaniami OP/1  0", shown(window));

        // a complaint of one linked line keeps its linked refund (type 8) as its source; to refund: a refund
        new ComplaintListFunction(window, ComplaintMode.TO_COMPLAINT, window).openDocumentAt(3);
        assertEquals("Reklamacja K/1  0", shown(window));
        new ComplaintListFunction(window, ComplaintMode.TO_REFUND, window).openDocumentAt(3);
        assertEquals("Reklamacja (zwrot) K/1  0", shown(window));
        // In TO_REFUND mode askDocumentNumber answers false.
        assertFalse(new ComplaintListFunction(window, ComplaintMode.TO_REFUND, window).askDocumentNumber());

        // a customer order opens as a plain record view
        new CustomerOrderListFunction(window, false, window).openDocumentAt(5);
        // Row 5, Z/1, opens under the plain title Dokument from the customer order list.
        assertEquals("Dokument", shown(window));
        InternetOrderListFunction orders = new InternetOrderListFunction(window, window);
        assertEquals("Wybierz dokument zamówienia internetowego od odbiorcy", orders.getTitle());
        orders.openDocumentAt(5);
        // The internet order list opens the same row as an order from a customer, with its number.
        assertEquals("Zamówienie od odbiorcy Z/1  0", shown(window));
        con.close();
    }
}
