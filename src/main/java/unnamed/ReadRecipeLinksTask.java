/*
 * Builds product-to-ingredient links: for each requested product it loads its recipe tree entries
 * from the owner's storage and records one map per entry.
 */
package unnamed;

import java.util.ArrayList;

// Reads the recipe links (product -> ingredient rows) of the given products (ProductManager.findRecipeLinks).
class ReadRecipeLinksTask extends ProductManagerTask<Void> {
    private final ArrayList<StockKey> products;
    private final boolean strict;
    RecipeLinkList links;

    ReadRecipeLinksTask(ProductManager owner, ArrayList<StockKey> products, Callback done, boolean strict) {
        super(owner, done);
        this.products = products;
        this.strict = strict;
    }

    @Override
    Void call() throws Exception {
        RecipeLinkList found = new RecipeLinkList();
        for (StockKey key : products) {
            // Each entry becomes a map with ProductId and IngredientId; a product with no entries
            // adds nothing, and one ingredient under two products gives two links.
            for (RecipeTemplateList entry : owner.storage.loadDocumentTree(key.product, false)) {
                DataMap link = new DataMap();
                link.put("ProductId", key.product);
                link.put("IngredientId", entry.getTemplate().getId());
                found.add(link);
            }
        }
        // links is set only after every product is read, and call returns null, so this field
        // carries the output; a failure midway leaves links unset.
        links = found;
        return null;
    }
}
