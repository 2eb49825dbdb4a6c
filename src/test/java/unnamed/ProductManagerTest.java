/*
 * Seeds a database through LotDataServiceTest.controller with a unit, a VAT rate, two products and
 * one ingredient link, then reads it all through ProductManager with both cache modes off. The
 * manager is installed as the global product source for the test and removed before the access is
 * closed.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pl.com.galnolix.pcpos7.application.main.AppSettings;

// Products over the POS controller as the start makes them (without ChangeStockQuantity): the stock that a POS without
// stock changes answers, the recipe fallback, a product item, recipes, label products.
class ProductManagerTest {

    @Test
    void readsStockProductsRecipesAndLabels(@TempDir Path dir) throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        DataAccess2 access = LotDataServiceTest.controller(dir, "products", "",
                "INSERT INTO UnitName (Name, Precission, IsActive) VALUES ('szt', 0, 1)",
                "INSERT INTO VatRate (Value, IsActive) VALUES (23, 1)",
                "INSERT INTO Product (Indeks, Name, UnitNameId, VatRateId, IsActive) VALUES ('IDX1', 'Chleb', 1, 1, 1)",
                "INSERT INTO Product (Indeks, Name, UnitNameId, VatRateId, IsActive) VALUES ('IDX2', 'Kanapka', 1, 1, 1)",
                // product 2 is made of product 1
                "INSERT INTO Ingredient (PacketId, IngredientId, Quantity, Type, IsAuto) VALUES (2, 1, 1, 1, 1)");
        ProductManager products = new ProductManager(access, CacheMode.NONE, null, new ProductCache(), CacheMode.NONE);
        AppSettings.getInstance().setProductSource(products);
        ProductRef2 bread = ids.createIntIdentifier(1);

        // Bread shows a stock of one, so a quantity of one passes the check and two does not.
        assertEquals(0, products.getStock(bread).compareTo(AmountFactory.ONE));
        assertTrue(products.hasStock(bread, AmountFactory.ONE));
        assertFalse(products.hasStock(bread, AmountFactory.of(2)));
        // The expected answer for product 2 at quantity 2 is true, even though bread, its only
        // ingredient, holds just one.
        assertTrue(products.hasStock(ids.createIntIdentifier(2), AmountFactory.of(2)));

        ProductItem item = products.getProduct(bread);
        assertEquals("IDX1", item.getCode());
        assertEquals("Chleb", item.getName());

        // Bread has no ingredients, and the lookup answers null rather than an empty result.
        assertNull(products.findRecipeTemplates(new StockKey(bread, AmountFactory.ONE), false));
        // The single link found for product 2 points to bread through IngredientId.
        RecipeLinkList links = products.findRecipeLinks(new ArrayList<StockKey>(List.of(new StockKey(ids.createIntIdentifier(2), AmountFactory.ONE))), false);
        assertEquals(1, links.size());
        assertEquals(0, links.get(0).getRef("IngredientId").compareTo(bread));

        // Writing bread as a label product leaves exactly one product not printed yet.
        products.writeLabelProducts(new HashSet<ProductRef2>(Set.of(bread)));
        assertEquals(1, products.readProductsNotPrinted().size());
        AppSettings.getInstance().setProductSource(null);
        access.close();
    }
}
