/*
 * Builds the POS data controller over an in-memory database and seeds one receipt of type 1001
 * with two open lots of product 1: L1 with six units and L2 with four, a day apart. LotDataService
 * is then driven through lookups by product, lot id and document line, and through a taking from
 * lot 1. The remaining helper reads LotStore on its own connection to see what the service wrote.
 * A second, identical taking after setReadOnly(true) shows that the stock stays unchanged.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PosPremiumControllerFactory;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.PosApplication;

// Lots over the POS controller: a product's open lots, a lot by its id (none: null) and a document line's lots, each in its
// "Lots" list; a taking from a lot.
class LotDataServiceTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes.
     * Without it, the seed connection, the controller and remaining would each see an empty
     * database.
     */
    static String url(String db) {
        return "jdbc:mssql-h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
    }

    // The POS controller as the start makes it (PosPremiumControllerFactory over [LocalDatabase], this POS selected) on
    // pos72 with an active POS group and the rows.
    static DataAccess2 controller(Path dir, String db, String more, String... rows) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        // The seeding connection is closed before the controller opens its own; the data survives
        // because of the URL setting above.
        try (Connection con = DriverManager.getConnection(url(db), "sa", "pos")) {
            SchemaLoader.load(con, "pos72.sql");
            con.createStatement().executeUpdate("INSERT INTO PosGroup (Name, IsActive) VALUES ('Kasy', 1)");
            for (String row : rows) {
                con.createStatement().executeUpdate(row);
            }
        }
        // The ini points LocalDatabase at the same URL as the seeding. Lines in more fall into the
        // Application section unless they open their own.
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, ("[Application]\nPosName=POS1\n" + more + "[LocalDatabase]\nDrivers=h2bridge.BridgeDriver\nConnectString="
                + url(db) + "\nUserName=sa\nSerialNo=pos\nMaxCursors=10\n").getBytes("UTF-8"));
        // One loaded Config is given to AppSettings both as config and as settings.
        Config config = ConfigLoader.load(ini.toString(), "Application", "UserConfig");
        AppSettings.setConfig(config);
        AppSettings.setSettings(config);
        // handOnIds is invoked with a null receiver, so it is static; setAccessible lets the call
        // through whatever its access. It runs before the controller is created.
        Method handOn = PosApplication.class.getDeclaredMethod("handOnIds", IdentifierFactory.class, Logger.class);
        handOn.setAccessible(true);
        handOn.invoke(null, IdentifierFactories.create(), AppContext.getLogger());
        DataAccess2 access = PosPremiumControllerFactory.create(config, false, "POS1", new Callback());
        // POS1 is selected with id 1, the PosId every seeded row carries.
        access.selectPos("POS1", "POS1", 1);
        return access;
    }

    /**
     * stripTrailingZeros matters because BigDecimal.equals compares scale too, so a stored 4.0000
     * would not equal new BigDecimal("4").
     */
    static java.math.BigDecimal remaining(String db, int lot) throws Exception {
        try (Connection con = DriverManager.getConnection(url(db), "sa", "pos")) {
            java.sql.ResultSet rs = con.createStatement().executeQuery("SELECT Remaining FROM LotStore WHERE LotId = " + lot);
            rs.next();
            return rs.getBigDecimal(1).stripTrailingZeros();
        }
    }

    @Test
    void findsLotsInTheirListsAndTakesFromALot(@TempDir Path dir) throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        // Rows get ids in insert order: the receipt is ReceiptId 1, L1 is LotId 1 (ReceiptItemId
        // 1) and L2 is LotId 2 (ReceiptItemId 2). Both lots start with Remaining equal to
        // Quantity.
        DataAccess2 access = controller(dir, "lotData", "",
                "INSERT INTO Receipt (PosId, DocNr, Type, IsActive, IsPending) VALUES (1, 'PZ/1', 1001, 1, 0)",
                "INSERT INTO LotStore (ProductId, PosId, ReceiptId, ReceiptItemId, LotNr, Quantity, Remaining, Reserved, Status, Date)"
                        + " VALUES (1, 1, 1, 1, 'L1', 6, 6, 0, 1, '2026-03-01 08:00:00')",
                "INSERT INTO LotStore (ProductId, PosId, ReceiptId, ReceiptItemId, LotNr, Quantity, Remaining, Reserved, Status, Date)"
                        + " VALUES (1, 1, 1, 2, 'L2', 4, 4, 0, 1, '2026-03-02 08:00:00')");
        LotDataService service = new LotDataService(access);
        ProductRef2 milk = ids.createIntIdentifier(1);

        // all the product's open lots, oldest first, whatever stock quantity is given
        Lot[] lots = service.loadLots(milk, AmountFactory.of(10), false);
        // L1 is dated 1 March and L2 2 March, so lot 1 comes first.
        assertEquals(2, lots.length);
        assertEquals(0, lots[0].getKey().compareTo(ids.createIntIdentifier(1)));
        // findFirstLot looks up by lot id: lot 2 exists, and lot 9 gives null.
        assertEquals(0, service.findFirstLot(ids.createIntIdentifier(2), false, true).getKey().compareTo(ids.createIntIdentifier(2)));
        assertNull(service.findFirstLot(ids.createIntIdentifier(9), false, true));
        // Only one lot carries ReceiptItemId 2, so exactly one matches this document key and line.
        assertEquals(1, service.findLotsByDocAndItem(ids.createIntArrayIdentifier(1, 1), ids.createIntIdentifier(2)).length);
        // A product with no lots gives an empty array, even with a null quantity.
        assertEquals(0, service.loadLots(ids.createIntIdentifier(9), null, false).length);

        // Taking 2 from lot 1 leaves 6 - 2 = 4 in LotStore.
        service.reserveLots(ids.createIntIdentifier(1), AmountFactory.of(2), true);
        assertEquals(new java.math.BigDecimal("4"), remaining("lotData", 1));
        // In read-only mode the same taking leaves Remaining at 4, so nothing is written.
        service.setReadOnly(true);
        service.reserveLots(ids.createIntIdentifier(1), AmountFactory.of(2), true);
        assertEquals(new java.math.BigDecimal("4"), remaining("lotData", 1));
        access.close();
    }
}
