/*
 * Loads the product's recipe tree once and filters its entries in memory before wrapping them.
 * Entries that pass become children of a root built from the product's record and quantity.
 * templates is set only when something passes, and failures go to error wrapped as
 * DatabaseException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// Reads the recipe of one product limited to the ingredients among the given products (all when none are given); null when nothing is left. Runs on its own thread and always signals done.
class ReadRecipeTemplatesTask implements Runnable {
    final ProductManager owner;
    private final StockKey product;
    private final ArrayList<StockKey> products;
    private final Callback done;
    private final boolean surparts;
    RecipeTemplateList templates;
    DatabaseException error;

    ReadRecipeTemplatesTask(ProductManager owner, StockKey product, ArrayList<StockKey> products, Callback done, boolean surparts) {
        this.owner = owner;
        this.product = product;
        this.products = products;
        this.done = done;
        this.surparts = surparts;
    }

    @Override
    public void run() {
        try {
            List<RecipeTemplateList> kept = new ArrayList<RecipeTemplateList>();
            // surparts is passed as the second argument of loadDocumentTree.
            for (RecipeTemplateList entry : owner.storage.loadDocumentTree(product.product, surparts)) {
                // A null or empty products list turns the filter off. Example: with products A and
                // B and tree entries A and C, only the A entry is kept.
                if (products == null || products.isEmpty() || contains(entry.getTemplate().getId())) {
                    kept.add(entry);
                }
            }
            // The product record is read only when an entry was kept, so an empty result costs one
            // storage call.
            if (!kept.isEmpty()) {
                RecipeIngredient root = new RecipeIngredient(product.quantity, new RecipeProduct(owner.storage.readRecord(product.product)));
                root.setChildren(kept);
                templates = root;
            }
        } catch (DatabaseException e) {
            error = e;
        } catch (DataAccessException | RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }

    /**
     * Reached only when products is non-null and non-empty, which the short-circuit condition at
     * the call site guarantees.
     */
    private boolean contains(ProductRef2 id) {
        for (StockKey key : products) {
            // Ids are matched with compareTo rather than equals, so ProductRef2's ordering decides
            // what counts as the same product; each entry scans the list linearly.
            if (key.product.compareTo(id) == 0) {
                return true;
            }
        }
        return false;
    }
}
