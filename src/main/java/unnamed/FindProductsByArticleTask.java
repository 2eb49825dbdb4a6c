/*
 * A Runnable that fills items from the owner's storage for one article id, then signals the
 * callback.
 */
package unnamed;

import java.util.logging.Level;

// Finds the products of one article (ProductManager.getProductsByArticleId); on a failure items is empty. Always signals done.
class FindProductsByArticleTask implements Runnable {
    final ProductManager owner;
    private final Integer articleId;
    private final Callback done;
    /**
     * Starts as an empty array, so a reader after a failed read sees no products rather than null.
     */
    ProductRef2[] items = new ProductRef2[0];

    FindProductsByArticleTask(ProductManager owner, Integer articleId, Callback done) {
        this.owner = owner;
        this.articleId = articleId;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            items = owner.storage.getProductsByArticleId(articleId);
        } catch (Exception e) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd odczytu towarów artykułu " + articleId, e);
        } finally {
            done.complete();
        }
    }
}
