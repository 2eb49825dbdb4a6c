/*
 * Imports a product card, shaped as exchange data with one barcode, through
 * ProductDbAccess.importProductRecord. It then imports the card again under a new name and reads
 * the product back with readProductById. The returned change description tells a new product from
 * an existing one whose name changed, and the map passed in collects the record id under the
 * product's external id. Reading back checks that the second import updated the name in place,
 * kept a single barcode, and resolved the VAT rate from its id.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.RecordChangeSet;
import pl.com.galnolix.pos72db.SyncLogger;
import unnamed.AppContext;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.SchemaLoader;
import unnamed.ValueType;

class ProductDbAccessTest {

    /**
     * Only the name varies between calls. The external id, barcode, price, rate id and unit id
     * stay the same, so the second import meets the product stored by the first.
     */
    private static DataMap card(String name) {
        DataMap bc = new DataMap();
        bc.put("Code", "5900001");
        bc.put("Multiplier", BigDecimal.ONE);
        DataList barcodes = new DataList(ValueType.STRUCT);
        barcodes.add(bc);
        DataMap dr = new DataMap();
        dr.put("ProductExtId", "EXT-1");
        dr.put("Type", Integer.valueOf(1));
        dr.put("Name", name);
        dr.put("Price1", new BigDecimal("4.99"));
        dr.put("VatRateId", Integer.valueOf(1));
        dr.put("UnitNameId", Integer.valueOf(1));
        dr.put("Barcodes", barcodes);
        dr.put("DefaultBarcode", "5900001");
        return dr;
    }

    @Test
    void importsAndReadsProductCards() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:productCards", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        PremiumRegistry.setDialect(IdentifierFactories.create());
        IdentifierFactory ids = PremiumRegistry.getDialect();
        DbConnection3 s = DbConnectionFactory.create(con, 10, "test", 1, null).openSession();
        Statement st = con.createStatement();
        // These rows get id 1, which the card's VatRateId and UnitNameId refer to.
        st.executeUpdate("INSERT INTO VatRate ([Value], IsActive) VALUES (23, 1)");
        st.executeUpdate("INSERT INTO UnitName (Name, IsActive, Precission) VALUES ('szt', 1, 0)");

        HashMap<String, RecordChangeSet> imported = new HashMap<String, RecordChangeSet>();
        SyncLogger log = new SyncLogger(AppContext.getLogger());
        String first = ProductDbAccess.importProductRecord(card("Mleko"), s, "", imported, ids.createIntIdentifier(1),
                ids.createIntIdentifier(1), ids.createIntIdentifier(1), ids, false, log, new HashMap<String, Integer>()).toString();
        assertTrue(first.contains(", new"), first);
        // the same card again with another name: an existing product whose name changed
        String second = ProductDbAccess.importProductRecord(card("Mleko 2%"), s, "", new HashMap<String, RecordChangeSet>(),
                ids.createIntIdentifier(1), ids.createIntIdentifier(1), ids.createIntIdentifier(1), ids, false, log,
                new HashMap<String, Integer>()).toString();
        assertTrue(second.contains(", name") && !second.contains(", new"), second);

        // The id comes from the entry the first import stored in imported under EXT-1. The second
        // import was given a fresh map, so this entry is still the one from the first import.
        DataRecord product = ProductDbAccess.readProductById(ids, imported.get("EXT-1").getRecordId(), s, false, null, null,
                true, false, null, false);
        assertEquals("Mleko 2%", product.getString("Name"));
        // One barcode after two imports of the same code shows that the second import did not add
        // it again.
        assertEquals(1, product.getList("Barcodes").size());
        assertEquals("5900001", ((DataRecord) product.getList("Barcodes").get(0)).getString("Code"));
        assertEquals(0, new BigDecimal("23").compareTo(product.getRecord("VatRate").getDecimal("Value")));
        con.close();
    }
}
