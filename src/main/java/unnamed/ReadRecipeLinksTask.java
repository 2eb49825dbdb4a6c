package unnamed;

import java.util.ArrayList;

// Reads the recipe links (product -> ingredient rows) of the given products (ProductManager.findRecipeLinks). Runs on its own thread and always signals done.
class ReadRecipeLinksTask implements Runnable {
    final ProductManager owner;
    private final ArrayList<StockKey> products;
    private final Callback done;
    private final boolean strict;
    RecipeLinkList links;
    DatabaseException error;

    ReadRecipeLinksTask(ProductManager owner, ArrayList<StockKey> products, Callback done, boolean strict) {
        this.owner = owner;
        this.products = products;
        this.done = done;
        this.strict = strict;
    }

    @Override
    public void run() {
        try {
            RecipeLinkList result = new RecipeLinkList();
            for (StockKey key : products) {
                for (RecipeTemplateList entry : owner.storage.loadDocumentTree(key.product, false)) {
                    DataMap link = new DataMap();
                    link.put("ProductId", key.product);
                    link.put("IngredientId", entry.getTemplate().getId());
                    result.add(link);
                }
            }
            links = result;
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
