/*
 * Checks that RecipeIngredientDao.saveRecipe writes a recipe given as an exchange map, and that
 * queryIngredients reads the same line back. External product ids in the recipe are turned into
 * product identifiers through a map of products that were already written. Two products are
 * inserted first, so they get ids 1 and 2. The recipe names external id 10 as its packet and
 * external id 11 as its single ingredient line, with quantity 2.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;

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
import unnamed.RecordCursor;
import unnamed.RecordList;
import unnamed.SchemaLoader;
import unnamed.ValueType;

class RecipeIngredientDaoTest {

    @Test
    void savesARecipeFromTheExchangeAndReadsItsLines() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:recipes", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        PremiumRegistry.setDialect(IdentifierFactories.create());
        IdentifierFactory ids = PremiumRegistry.getDialect();
        // One session serves both the save and the query, so the query sees what the save wrote.
        DbConnection3 s = DbConnectionFactory.create(con, 10, "test", 1, null).openSession();
        Statement st = con.createStatement();
        st.executeUpdate("INSERT INTO Product (Name, ExternalId, IsActive) VALUES ('Kanapka', '10', 1)");
        st.executeUpdate("INSERT INTO Product (Name, ExternalId, IsActive) VALUES ('Chleb', '11', 1)");
        // the exchange's product buffer: external id -> product written
        HashMap<String, RecordChangeSet> products = new HashMap<String, RecordChangeSet>();
        // The identifiers follow the insert order above (10 to 1, 11 to 2), so ingredient 11 must
        // come back as product 2.
        products.put("10", new RecordChangeSet(ids.createIntIdentifier(1)));
        products.put("11", new RecordChangeSet(ids.createIntIdentifier(2)));

        DataMap line = new DataMap();
        line.put("IngredientExtId", Integer.valueOf(11));
        line.put("Quantity", new BigDecimal("2"));
        line.put("value", new BigDecimal("1.50"));
        // Ingredient lines go in as a list of struct maps under IngredientItems, and they come
        // back under the same key as a RecordList.
        DataList lines = new DataList(ValueType.STRUCT);
        lines.add(line);
        DataMap recipe = new DataMap();
        recipe.put("PacketExtId", Integer.valueOf(10));
        recipe.put("IsAuto", Integer.valueOf(1));
        recipe.put("IngredientName", "Kanapka");
        recipe.put("IngredientItems", lines);
        // saveRecipe adds each saved recipe's id to this set; the packet resolves to product 1, so
        // 1 is expected.
        HashSet<Integer> saved = new HashSet<Integer>();
        RecipeIngredientDao.saveRecipe(recipe, products, new SyncLogger(AppContext.getLogger()), saved, s, false);
        assertTrue(saved.contains(Integer.valueOf(1)));

        RecordCursor rs = RecipeIngredientDao.queryIngredients(ids.createIntIdentifier(1), s, false);
        assertTrue(rs.next());
        RecordList items = rs.getRecord().getList("IngredientItems");
        assertEquals(1, items.size());
        DataRecord item = (DataRecord) items.get(0);
        // Identifier 2 shows that the line's external id 11 was resolved through the products map
        // and not stored as given.
        assertEquals(ids.createIntIdentifier(2), item.getRef("IngredientId"));
        // compareTo is used so that a different decimal scale on the stored quantity still counts
        // as equal to 2.
        assertEquals(0, new BigDecimal("2").compareTo(item.getDecimal("Quantity")));
        con.close();
    }
}
