package pl.com.galnolix.pcpos7.application.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72.MainDbController;
import unnamed.AppContext2;
import unnamed.DataRecord;
import unnamed.IdentifierFactories;
import unnamed.SchemaLoader;
import unnamed.StandInFiscalPrinter;

// The program's start on an empty in-memory pcm72 database, without a window.
class PosApplicationTest {

    private static String section(String name, String url) {
        return "[" + name + "]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url
                + "\nUserName=sa\nSerialNo=\nMaxCursors=10\nRefresh=1\n";
    }

    @Test
    void startsAndReadsAProductThroughTheContext(@TempDir Path dir) throws Exception {
        // the back-office database with this cash desk (POS1, warehouse 1) and a product in stock;
        // the local database is left empty for the start to create
        String remote = "jdbc:mssql-h2:mem:posAppRemote;DB_CLOSE_DELAY=-1";
        Class.forName("h2bridge.BridgeDriver");
        try (Connection con = DriverManager.getConnection(remote, "sa", "")) {
            SchemaLoader.load(con, "pcm72.sql");
            con.createStatement().executeUpdate("INSERT INTO Kasa (KasaId, MagId, Numer, Nazwa, Aktywny) VALUES (1, 1, 3, 'POS1', 1)");
            con.createStatement().executeUpdate("INSERT INTO Towar (Nazwa, CenaDet, Aktywny) VALUES ('Mleko', 3.20, 1)");
            con.createStatement().executeUpdate("INSERT INTO IsTw (MagId, StanMag, TowId) VALUES (1, 10, 1)");
            con.createStatement().executeUpdate("INSERT INTO Vat (Stawka) VALUES (23), (8)");
        }
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, ("[Application]\nDatabaseKind=pcm72\nPosName=POS1\nIsHarmonogramOnPcm72ON=N\n"
                + section("Database", remote) + section("LocalDatabase", "jdbc:mssql-h2:mem:posAppLocal;DB_CLOSE_DELAY=-1"))
                .getBytes("UTF-8"));
        System.setProperty("java.awt.headless", "true");
        // the pcm72 controller's closing flag is static: earlier tests' close() set it, which stops the new monitor
        Method writing = MainDbController.class.getDeclaredMethod("setWriting", boolean.class);
        writing.setAccessible(true);
        writing.invoke(null, false);
        PosApplication.main(new String[] {ini.toString()});
        DataRecord product = PosApplication.instance.getContext().readRecord(IdentifierFactories.create().createIntIdentifier(1));
        assertEquals("Mleko", product.getString("TNAZWA"));
        // what the start sets for the editors and prints: its session, the printers over the stand-in, the VAT rates
        assertSame(PosApplication.instance.getSession(), AppContext2.getInstance().getSession());
        assertTrue(AppContext2.getTextPrinters().isTextMode() && AppContext2.getDocumentPrinterFactory().isAvailable());
        assertTrue(AppSettings.getFiscalPrinter() instanceof StandInFiscalPrinter);
        for (int i = 0; i < 50 && AppContext2.getTaxRates().length < 2; i++) {
            Thread.sleep(100); // the rates come through the controller's listeners
        }
        assertEquals(2, AppContext2.getTaxRates().length);
        PosApplication.instance.close();
    }
}
