package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.List;

import org.junit.jupiter.api.Test;

// Products: stock, stock with the recipe fallback, a product item with its category values, recipes; failures.
class ProductManagerTest {

    private final IdentifierFactory ids = IdentifierFactories.create();

    private DataMap product(int id, String name) {
        DataMap rec = new DataMap();
        rec.put("ProductId", ids.createIntIdentifier(id));
        rec.put("Indeks", "IDX" + id);
        rec.put("Name", name);
        rec.put("Price1", new BigDecimal("2.50"));
        rec.put("UnitNameId", ids.createIntIdentifier(1));
        DataList cats = new DataList(ValueType.STRUCT);
        DataMap link = new DataMap();
        link.put("Cat", ids.createIntIdentifier(5));
        link.put("CatVal", ids.createIntIdentifier(51));
        cats.add(link);
        rec.put("Categories", cats);
        return rec;
    }

    @Test
    void readsStockProductsAndRecipes() throws Exception {
        HashMap<String, LotDataServiceTest.Call> calls = new HashMap<String, LotDataServiceTest.Call>();
        calls.put("getAvailability", a -> AmountFactory.of(3));
        calls.put("getAccessLevel", a -> AccessLevel.YES);
        calls.put("readRecord", a -> product(((ProductRef2) a[0]).compareTo(ids.createIntIdentifier(1)) == 0 ? 1 : 2, "Chleb"));
        calls.put("getUnit", a -> {
            DataMap unit = new DataMap();
            unit.put("UnitNameId", ids.createIntIdentifier(1));
            unit.put("Name", "szt");
            return unit;
        });
        calls.put("readCategory", a -> {
            DataMap cat = new DataMap();
            cat.put("Name", "Kolor");
            DataList values = new DataList(ValueType.STRUCT);
            for (int v : new int[] {50, 51}) {
                DataMap value = new DataMap();
                value.put("CategoryValueId", ids.createIntIdentifier(v));
                value.put("Name", v == 51 ? "czerwony" : "zielony");
                values.add(value);
            }
            cat.put("CategoryValues", values);
            return cat;
        });
        // product 2 is made of product 1; product 1 has no recipe
        calls.put("loadDocumentTree", a -> {
            List<RecipeTemplateList> tree = new ArrayList<RecipeTemplateList>();
            if (((ProductRef2) a[0]).compareTo(ids.createIntIdentifier(2)) == 0) {
                tree.add(new RecipeIngredient(AmountFactory.ONE, new RecipeProduct(product(1, "Mąka"))));
            }
            return tree;
        });
        ProductManager products = new ProductManager(LotDataServiceTest.engine(calls), CacheMode.NONE, null, new ProductCache(), CacheMode.NONE);

        assertEquals(0, products.getStock(ids.createIntIdentifier(1)).compareTo(AmountFactory.of(3)));
        assertTrue(products.hasStock(ids.createIntIdentifier(1), AmountFactory.of(3)));
        assertFalse(products.hasStock(ids.createIntIdentifier(1), AmountFactory.of(4)));
        assertTrue(products.hasStock(ids.createIntIdentifier(2), AmountFactory.of(4)));

        ProductItem item = products.getProduct(ids.createIntIdentifier(1));
        assertEquals("IDX1", item.getCode());
        assertEquals("Chleb", item.getName());
        assertEquals(0, item.getPrice().compareTo(AmountFactory.of(2.5)));

        assertNull(products.findRecipeTemplates(new StockKey(ids.createIntIdentifier(1), AmountFactory.ONE), false));
        assertThrows(StorageException.class, () -> products.findRecipeTemplates(new StockKey(ids.createIntIdentifier(1), AmountFactory.ONE), true));
        RecipeLinkList links = products.findRecipeLinks(new ArrayList<StockKey>(List.of(new StockKey(ids.createIntIdentifier(2), AmountFactory.ONE))), false);
        assertEquals(1, links.size());
        assertEquals(0, links.get(0).getRef("IngredientId").compareTo(ids.createIntIdentifier(1)));

        calls.put("getAvailability", a -> {
            throw new DatabaseException("no connection");
        });
        assertThrows(StorageException.class, () -> products.getStock(ids.createIntIdentifier(1)));
    }

    // A stock lock (none while locked), label products, attributes; a serial lookup failure names the serials.
    @Test
    @SuppressWarnings("unchecked")
    void locksStockKeepsLabelsAndAttributes() throws Exception {
        HashMap<String, LotDataServiceTest.Call> calls = new HashMap<String, LotDataServiceTest.Call>();
        List<Object[]> locks = new ArrayList<Object[]>();
        HashSet<ProductRef2> labels = new HashSet<ProductRef2>();
        HashMap<String, String> attributes = new HashMap<String, String>();
        calls.put("checkAvailability", a -> locks.add(a));
        calls.put("saveBlockedProducts", a -> labels.addAll((HashSet<ProductRef2>) a[0]));
        calls.put("loadBlockedProducts", a -> labels);
        calls.put("writeAttributes", a -> { attributes.putAll((Map<String, String>) a[1]); return null; });
        calls.put("readAttributes", a -> attributes);
        calls.put("readProductIdsBySerialNumbers", a -> { throw new DatabaseException("none"); });
        ProductManager products = new ProductManager(LotDataServiceTest.engine(calls), CacheMode.NONE, null, new ProductCache(), CacheMode.NONE);
        ProductRef2 bread = ids.createIntIdentifier(1);

        assertTrue(products.lockStock(bread, AmountFactory.of(2), Tristate.YES));
        assertEquals(Boolean.TRUE, locks.get(0)[2]);
        products.setLocked(true);
        assertTrue(products.lockStock(bread, AmountFactory.of(5), Tristate.YES));
        assertEquals(1, locks.size());

        products.writeLabelProducts(new HashSet<ProductRef2>(Set.of(bread)));
        assertEquals(Set.of(bread), products.readProductsNotPrinted());
        products.setProductAttributes(1, new HashMap<String, String>(Map.of("kolor", "czerwony")));
        assertEquals("czerwony", products.getProductAttributes(1).get("kolor"));
        assertEquals("Nie ma towaru o numerze seryjnym: [SN1]",
                assertThrows(ProductLookupException.class, () -> products.findStockBySerials(new String[] {"SN1"})).getMessage());
    }
}
