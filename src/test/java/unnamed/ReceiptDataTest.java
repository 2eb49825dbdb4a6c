/*
 * Holds three separate checks: a receipt header read from a row of an in-memory database, the
 * field lists of the summary dialogs read from an ini file, and the edit locks of two adapters
 * that follow the global settings. The last test changes the AppSettings singleton and sets both
 * lock flags back to false at its end.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class ReceiptDataTest {

    @Test
    void readsAStoredReceiptHeader() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptData", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // This is the table's first row, which is why getReceiptId reads back as 1. The stored
        // Type 8 is expected to read as RECEIPT_REFUND.
        con.createStatement().executeUpdate("INSERT INTO Receipt (PosId, Type, OperatorId, DocNr, TotalToPay, TotalBrutto,"
                + " IsActive, Creation, LastUpdate) VALUES (3, 8, 5, 'PA/1', 12.50, 12.50, 1, getdate(), getdate())");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptData", 30, ids).openSession();
        DataRecord row = NamedQueryParams.querySingle(db, "SELECT * FROM Receipt", NamedQueryParams.newParams(), null, false);

        ReceiptData receipt = new ReceiptData(row, ids);
        // The POS id is an array identifier whose first element is 3.
        assertEquals(3, ids.getIntArrayValue(receipt.getPosId())[0]);
        assertEquals(1, ids.getIntValue(receipt.getReceiptId()));
        assertEquals(5, ids.getIntValue(receipt.getOperatorId()));
        assertEquals(DataRequest.RECEIPT_REFUND, receipt.getDocType());
        assertEquals("PA/1", receipt.getDocNr());
        assertEquals(0, AmountFactory.of("12.50").compareTo(receipt.getTotalToPay()));
        assertTrue(receipt.isActive());
    }

    @Test
    void summaryDialogsSumTheReceiptTotals(@TempDir Path dir) throws Exception {
        File ini = dir.resolve("pcm.ini").toFile();
        // Fields lists name:label pairs separated by commas. The test expects two fields, from
        // DocNr and TotalToPay, and nothing more from the text after the semicolon.
        Files.writeString(ini.toPath(), "[Receipts]\nFields=DocNr:Numer, TotalToPay:Do zaplaty; DepositSold\n");
        Config config = new Config(ini, null);
        ReceiptSummaryDialog one = new ReceiptSummaryDialog(new ButtonFactory(null), config, AppContext2.getLogger(),
                "Receipts", new Dimension(1, 1));
        assertEquals(2, one.getFields().list().size());
        MultiReceiptSummaryDialog many = new MultiReceiptSummaryDialog(new ButtonFactory(null), config,
                AppContext2.getLogger(), "Receipts", new Dimension(1, 1));
        // DocNr is not a summary field, while TotalNetto is one even though Fields does not name
        // it.
        assertFalse(many.isSummaryField("DocNr"));
        assertTrue(many.isSummaryField("TotalNetto"));
    }

    @Test
    void adaptersLockWhenTheServiceOrTheSettingsSaySo() throws Exception {
        DataService service = (DataService) Proxy.newProxyInstance(DataService.class.getClassLoader(),
                new Class<?>[] {DataService.class}, (p, m, a) -> InvocationHandler.invokeDefault(p, m, a));
        ReceiptServiceAdapter entries = new ReceiptServiceAdapter(service);
        ReceiptSessionAdapter categories = new ReceiptSessionAdapter(service, null);
        AppSettings.getInstance().setReceiptEditLocked(false);
        assertFalse(entries.isEditLocked());
        AppSettings.getInstance().setReceiptEditLocked(true);
        // The category adapter follows the category flag, and the entry adapter follows the
        // receipt flag.
        AppSettings.getInstance().setCategoryEditLocked(true);
        assertTrue(entries.isEditLocked());
        assertTrue(categories.isEditLocked());
        AppSettings.getInstance().setReceiptEditLocked(false);
        AppSettings.getInstance().setCategoryEditLocked(false);
        assertTrue(entries.getCurrentDate() != null);
    }
}
