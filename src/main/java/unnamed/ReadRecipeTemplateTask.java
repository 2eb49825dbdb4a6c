/*
 * Loads a product's recipe tree from the owner's storage and wraps it under a root ingredient
 * built from the product's own record and quantity. The root is left in templates and any failure
 * in error.
 */
package unnamed;

import java.util.List;

// Reads the recipe tree of one product (ProductManager.findRecipeTemplates); null when the product has no recipe, an error then when strict. Runs on its own thread and always signals done.
class ReadRecipeTemplateTask implements Runnable {
    final ProductManager owner;
    private final StockKey product;
    private final Callback done;
    private final boolean strict;
    RecipeTemplateList templates;
    DatabaseException error;

    ReadRecipeTemplateTask(ProductManager owner, StockKey product, Callback done, boolean strict) {
        this.owner = owner;
        this.product = product;
        this.done = done;
        this.strict = strict;
    }

    @Override
    public void run() {
        try {
            List<RecipeTemplateList> tree = owner.storage.loadDocumentTree(product.product, true);
            // An empty tree leaves templates null; in strict mode the thrown DatabaseException is
            // caught just below, so the caller finds it in error.
            if (tree.isEmpty()) {
                if (strict) {
                    throw new DatabaseException("Brak receptury dla towaru " + product.product);
                }
            } else {
                // The product record is read by a separate call, so a failure here leaves
                // templates null even though the tree was found.
                RecipeIngredient root = new RecipeIngredient(product.quantity, new RecipeProduct(owner.storage.readRecord(product.product)));
                root.setChildren(tree);
                templates = root;
            }
        } catch (DatabaseException e) {
            error = e;
        } catch (DataAccessException | RuntimeException e) {
            // DataAccessException and runtime failures are wrapped with their message and cause,
            // so callers check one field of one type.
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            // done is completed on every path, including the strict empty case, so a waiter is not
            // left blocked after a failed read.
            done.complete();
        }
    }
}
