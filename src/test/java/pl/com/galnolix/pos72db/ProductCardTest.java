/*
 * Writes product-side data through ProductDbLib, ProductGroupDao, CategoryGroup and
 * CategoryDbFactory and reads it back through the same classes. Each test opens its own in-memory
 * database by name and loads the schema. Where the class needs one, the test sets its static id
 * converter or mapper before the first call. Records go in as DataMap with null identifiers for
 * new rows. The ids the writers return are then used for every later lookup, update, import and
 * delete, so each step depends on the one before it.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.junit.jupiter.api.Test;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.SchemaLoader;
import unnamed.ValueType;

// A product card with two barcodes written, found by barcode and deleted; product groups written and imported;
// a category with its values written in NORMAL mode; a named category group saved and counted.
class ProductCardTest {

    @Test
    void writesFindsAndDeletesProductCard() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:productCard", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "productCard", 30, ids).openSession();
        // ProductDbLib keeps the converter statically; it is set before writeProductFull and the
        // barcode lookups use it.
        ProductDbLib.setIdConverter(ids);

        DataList barcodes = new DataList(ValueType.STRUCT);
        // Two barcodes for one product, so finding the product by the second one shows every
        // barcode row was written, not only the DefaultBarcode.
        for (String code : new String[] {"5901234", "5907777"}) {
            DataMap b = new DataMap();
            b.put("Code", code);
            b.put("NormalizedCode", code);
            b.put("Multiplier", BigDecimal.ONE);
            b.put("PriceLevel", Integer.valueOf(1));
            b.put("ProductName", "Kawa");
            barcodes.add(b);
        }
        DataMap product = new DataMap();
        // A null identifier marks a new product; the id the write assigns comes back in the
        // returned record and drives the find and delete below.
        product.put("ProductId", ids.createNullIdentifier());
        product.put("Name", "Kawa");
        for (int i = 1; i <= 4; i++) {
            // Price1Brutto through Price4Brutto all get 12.50.
            product.put("Price" + i + "Brutto", new BigDecimal("12.50"));
        }
        product.put("VatRateId", ids.createIntIdentifier(1));
        product.put("UnitNameId", ids.createIntIdentifier(1));
        product.put("ProductGroupId", ids.createIntIdentifier(1));
        product.put("Type", Integer.valueOf(0));
        product.put("PriceModifyLevel", Integer.valueOf(0));
        product.put("IsExisable", Integer.valueOf(0));
        product.put("PKWIU", "");
        product.put("Creation", new Date());
        product.put("LastUpdate", new Date());
        product.put("Barcodes", barcodes);
        product.put("DefaultBarcode", "5901234");
        product.put("PackageId", ids.createNullIdentifier());
        DataRecord written = ProductDbLib.writeProductFull(product, db, "", CurrencyWriteMode.NORMAL, false, ids, false, true, true);
        ProductRef2 id = written.getRef("ProductId");

        ProductRef2[] found = ProductDbLib.findProductIdsByBarcode("5907777", db, ids, false, false);
        assertEquals(1, found.length);
        // Compared through getIntValue, so the check is on the numeric id rather than on the
        // identifier objects.
        assertEquals(ids.getIntValue(id), ids.getIntValue(found[0]));
        ProductDbLib.deleteById(id, db);
        // After deleteById the barcode finds nothing, so the barcode rows go with the product.
        assertEquals(0, ProductDbLib.findProductIdsByBarcode("5907777", db, ids, false, false).length);
    }

    @Test
    void writesAndImportsProductGroups() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:productGroups", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "productGroups", 30, ids).openSession();
        // ProductGroupDao keeps its own static mapper, separate from ProductDbLib's converter.
        ProductGroupDao.setIdMapper(ids);

        DataMap group = new DataMap();
        group.put("ProductGroupId", ids.createNullIdentifier());
        group.put("IsDeleted", Boolean.FALSE);
        group.put("Name", "Napoje");
        group.put("ExternalId", "G1");
        DataRecord written = ProductGroupDao.writeProductGroup(group, db, false, CurrencyWriteMode.NORMAL, false);
        // The generated id is kept as an int and rebuilt into an identifier for each read below.
        int id = ids.getIntValue(written.getRef("ProductGroupId"));
        assertEquals("Napoje", ProductGroupDao.readProductGroupById(ids, ids.createIntIdentifier(id), db, false).getString("Name"));

        DataMap imported = new DataMap();
        imported.put("ProductGroupExtId", "G1");
        imported.put("Name", "Napoje zimne");
        // The import carries no id, only ProductGroupExtId G1; it must match the group written
        // above by its ExternalId and return that id rather than add a second group.
        assertEquals(id, ProductGroupDao.importProductGroup(imported, db, "", false));
        assertEquals("Napoje zimne", ProductGroupDao.readProductGroupById(ids, ids.createIntIdentifier(id), db, false).getString("Name"));
        // the back office drops the group: it and its products are deactivated
        con.createStatement().executeUpdate("INSERT INTO Product (Name, GroupId, IsActive) VALUES ('Woda', " + id + ", 1)");
        ProductGroupDao.deactivateProductGroupsByExternalId("G1", db, false);
        // The group itself still reads back by id, now with IsActive 0.
        assertEquals(0, ProductGroupDao.readProductGroupById(ids, ids.createIntIdentifier(id), db, false).getInteger("IsActive").intValue());
        assertEquals(0, DbConnectionFactory.querySingle(db, "SELECT IsActive FROM Product", DbConnectionFactory.newParams(), null, false)
                .getInteger("IsActive").intValue());
    }

    @Test
    void savesANamedCategoryGroupAndCountsItAsChanged() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:categoryGroups", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "categoryGroups", 30, IdentifierFactories.create()).openSession();
        // before is one day back from now, so anything saved during this test falls after it.
        DatePeriod before = DateUtils.now();
        before.subtractDays(1);
        CategoryGroup group = new CategoryGroup();
        group.setName("Owoce");
        group.setExternalId("CG1");
        group.setIsActive(1);
        // save(false, ...) for a group that is new; the later save(true, ...) is for one loaded
        // from the database.
        group.save(false, db, false);
        // One group saved since before.
        assertEquals(1, CategoryGroup.countSinceLastUpdate(db, before, false));
        // saved again under its id: an update, still counted once
        CategoryGroup stored = CategoryGroup.findByExternalId(db, "CG1", true, false);
        assertEquals("Owoce", stored.getName());
        stored.setName("Owoce cytrusowe");
        stored.save(true, db, false);
        assertEquals("Owoce cytrusowe", CategoryGroup.findByExternalId(db, "CG1", true, false).getName());
        // Still 1: the second save changed the stored group instead of adding another.
        assertEquals(1, CategoryGroup.countSinceLastUpdate(db, before, false));
    }

    @Test
    void writesACategoryAndReconcilesItsValues() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:categories", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "categories", 30, ids).openSession();
        DataMap category = new DataMap();
        category.put("CategoryId", ids.createNullIdentifier());
        category.put("Name", "Kolor");
        category.put("IsDeleted", Boolean.FALSE);
        DataList values = new DataList(ValueType.STRUCT);
        for (String name : new String[] {"czerwony", "zielony"}) {
            DataMap value = new DataMap();
            // Each value carries a null id, so both are written as new values with the category.
            value.put("CategoryValueId", ids.createNullIdentifier());
            value.put("Name", name);
            values.add(value);
        }
        category.put("CategoryValues", values);
        ProductRef2 id = CategoryDbFactory.writeCategory(category, db, "", CurrencyWriteMode.NORMAL, false, ids, false).getRef("CategoryId");
        DataRecord read = CategoryDbFactory.readCategoryById(id, db, ids, false);
        // Both values were stored and come back in CategoryValues.
        assertEquals(2, read.getList("CategoryValues").size());
        // written again with the first value renamed and the second left out: the second is deleted
        DataMap kept = RecordUtils.toMap((DataRecord) read.getList("CategoryValues").get(0));
        kept.put("Name", "bordowy");
        DataList keptValues = new DataList(ValueType.STRUCT);
        keptValues.add(kept);
        // The read record is copied whole, keeping its CategoryId, so the second write goes to the
        // same category.
        DataMap again = RecordUtils.toMap(read);
        again.put("CategoryValues", keptValues);
        CategoryDbFactory.writeCategory(again, db, "", CurrencyWriteMode.NORMAL, false, ids, false);
        RecordList stored = CategoryDbFactory.readCategoryById(id, db, ids, false).getList("CategoryValues");
        // The value left out of the list is deleted: one remains, under its new name.
        assertEquals(1, stored.size());
        assertEquals("bordowy", ((DataRecord) stored.get(0)).getString("Name"));
    }
}
