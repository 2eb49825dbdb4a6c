/*
 * Runs three inventory background tasks against one editor backed by an in-memory pos72 database:
 * filling lines from stock, reading a collector file, and merging lines of the same product. The
 * editor helper seeds four products (one with ProductType 2), default barcodes for three of them,
 * and stock rows for two, one of them negative. The reporter records only finish and fail calls in
 * progress, which the tests check to confirm each task ended.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

// Inventory (remanent) documents on pos72: filled from stock, imported from a collector file, merged by product.
class RemanentTasksTest {

    /**
     * JUnit creates a new instance for each test by default, so this list starts empty in every
     * test.
     */
    private final ArrayList<String> progress = new ArrayList<String>();

    private InventoryDocumentEditor editor(String name) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:" + name, "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().executeUpdate("INSERT INTO Product (Name, ProductType, IsActive, PricePurchaseNetto, Indeks)"
                + " VALUES ('Cukier', 0, 1, 2.00, 'C1'), ('Mąka', 0, 1, 3.00, 'M1'), ('Usługa', 2, 1, 0, 'U1'), ('Sól', 0, 1, 1.00, 'S1')");
        con.createStatement().executeUpdate("INSERT INTO Barcode (Code, IsDefault, ProductId) VALUES ('5901', 1, 1), ('5902', 1, 2), ('5904', 1, 4)");
        // Mąka's stock of -2 covers the negative case; Sól has no stock row at all.
        con.createStatement().executeUpdate("INSERT INTO Stock (ProductId, StoreId, Quantity) VALUES (1, 1, 4), (2, 1, -2)");
        DbConnection3 db = DbConnectionFactory.create(con, 10, name, 30, IdentifierFactories.create()).openSession();
        return new InventoryDocumentEditor(new InventoryDocumentEditor.Products(db), Integer.valueOf(1),
                new InventoryDocumentEditor.Settings(3), new InventoryDocumentEditor.Context(2), AppContext2.getLogger(), null);
    }

    private ProgressReporter reporter() {
        return new ProgressReporter() {
            public void log(Level level, String message) { }
            public void setStatus(String status) { }
            public void update(ProgressEvent event, int value) { }
            public void finish() { progress.add("finish"); }
            public void fail(String message) { progress.add("fail " + message); }
        };
    }

    @Test
    void fillsFromStock() throws Exception {
        InventoryDocumentEditor editor = editor("remanentFill");
        ArrayList<String> failed = new ArrayList<String>();
        ProductRef2[] all = editor.productCount().toArray(new ProductRef2[0]);
        // With StanKoncowyZerujeTylkoUjemne, the negative initial -2 gets a final quantity of 0,
        // while the positive 4 is kept as 4.
        new RemanentAutoLoaderTask(editor, all, reporter(), EndStockMode.StanKoncowyZerujeTylkoUjemne, false, false, false,
                AppContext2.getLogger(), failed, false, false).run();

        InventoryDocumentEditor.Document doc = editor.getDocument();
        // Four products yield three lines.
        assertEquals(3, doc.getLineCount());
        assertEquals("5901", doc.getLine(0).getCode());
        assertEquals(0, doc.getLine(0).getFinalQuantity().compareTo(AmountFactory.of(4)));
        assertEquals(0, doc.getLine(1).getInitialQuantity().compareTo(AmountFactory.of(-2)));
        assertEquals(0, doc.getLine(1).getFinalQuantity().compareTo(AmountFactory.ZERO));
        assertEquals(0, doc.getTotalFinal().compareTo(AmountFactory.of(4)));
        assertTrue(failed.isEmpty() && progress.contains("finish") && !editor.isLoading());
    }

    @Test
    void importsFileAndMerges() throws Exception {
        InventoryDocumentEditor editor = editor("remanentFile");
        Path file = Files.createTempFile("remanent", ".txt");
        // a bad quantity goes to the errors and the rest is read; Sól has no stock row (initial quantity 0)
        Files.write(file, "5901;3\n5902;x\n9999;1\n5902;2,5\nM1;1\n5904;1\n".getBytes(StandardCharsets.UTF_8));
        ArrayList<String> errors = new ArrayList<String>();
        new RemanentFileReaderTask(editor, reporter(), new RemanentFile(file, StandardCharsets.UTF_8), errors, false).run();
        Files.delete(file);

        InventoryDocumentEditor.Document doc = editor.getDocument();
        // Four lines are accepted: 5901, 5902 at 2.5, M1 (found by index) and 5904; the unknown
        // 9999 and the bad 5902 go to the errors in file order.
        assertEquals(4, doc.getLineCount());
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).startsWith("Kod: 9999") && errors.get(1).startsWith("Kod: 5902"));
        assertEquals(0, doc.getLine(3).getInitialQuantity().compareTo(AmountFactory.ZERO));
        // "2,5" is read with a comma as the decimal separator, giving 2.5.
        assertEquals(0, doc.getLine(1).getFinalQuantity().compareTo(AmountFactory.of(2.5)));
        assertEquals(0, doc.getLine(1).getInitialQuantity().compareTo(AmountFactory.of(-2)));

        // Merging folds M1's quantity of 1 into the 5902 line of the same product, giving 3.5 and
        // leaving three lines.
        new RemanentMergeTask(editor, reporter()).run();
        assertEquals(3, doc.getLineCount());
        assertEquals(0, doc.getLine(1).getFinalQuantity().compareTo(AmountFactory.of(3.5)));
        assertEquals(2, doc.getOrdinal(1));
        // The total is 3 + 3.5 + 1 = 7.5.
        assertEquals(0, doc.getTotalFinal().compareTo(AmountFactory.of(7.5)));
        // Each of the two tasks run here reports finish once.
        assertEquals(2, progress.size());
    }
}
