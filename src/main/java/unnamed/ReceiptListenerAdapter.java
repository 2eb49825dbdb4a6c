/*
 * Turns every record-set event from the category selection (refresh, add, remove, change or clear)
 * into one categoriesChanged call on the wrapped listener. Event messages and change details are
 * ignored.
 */
package unnamed;

class ReceiptListenerAdapter implements RecordSetListener {

    final CategoryListener listener;
    final ReceiptSessionAdapter owner;

    ReceiptListenerAdapter(ReceiptSessionAdapter owner, CategoryListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onRefresh() {
        listener.categoriesChanged();
    }

    @Override
    public void onAdded(String msg) {
        listener.categoriesChanged();
    }

    @Override
    public void onRemoved(String msg) {
        listener.categoriesChanged();
    }

    @Override
    public void onChanged(String s, RecordChange _i) {
        listener.categoriesChanged();
    }

    @Override
    public void onCleared() {
        listener.categoriesChanged();
    }

}
