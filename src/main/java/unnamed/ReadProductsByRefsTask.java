/*
 * Fills result from the owner's loadProductSummaries for a list of references.
 */
package unnamed;

import java.util.List;

// Reads the summaries (id, name, barcode) of the given products (ProductManager.getProductItems). Always signals done.
class ReadProductsByRefsTask implements Runnable {
    final ProductManager owner;
    private final List<ProductRef2> refs;
    private final Callback done;
    List<ProductItem> result;

    ReadProductsByRefsTask(ProductManager owner, List<ProductRef2> refs, Callback done) {
        this.owner = owner;
        this.refs = refs;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.loadProductSummaries(refs);
        } finally {
            done.complete();
        }
    }
}
