/*
 * Adapts record-set events to an AssortmentListener. Each of the five event kinds, whatever
 * message or change it carries, ends in the same assortmentChanged() call. The listener therefore
 * learns only that something changed, never what, and must read the barcodes again itself.
 */
package unnamed;

// Turns every barcode record-set event into one assortmentChanged call.
class AssortmentListenerAdapter implements RecordSetListener {

    final ProductQueryAdapter owner;
    final AssortmentListener listener;

    AssortmentListenerAdapter(ProductQueryAdapter owner, AssortmentListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onRefresh() {
        listener.assortmentChanged();
    }

    @Override
    public void onAdded(String msg) {
        listener.assortmentChanged();
    }

    @Override
    public void onRemoved(String msg) {
        listener.assortmentChanged();
    }

    @Override
    public void onChanged(String s, RecordChange change) {
        listener.assortmentChanged();
    }

    @Override
    public void onCleared() {
        listener.assortmentChanged();
    }
}
