/*
 * Runs findClearedLots on a worker thread with an array of product references, a document id and
 * an item id, for LotDataService.findLotEntries. The result or error is stored, then the callback
 * is signalled.
 */
package unnamed;

class LotsForItemsTask implements Runnable {

    RecordList result = null;
    DatabaseException error = null;
    private Callback callback = null;

    private ProductRef2[] products = null;
    private ProductRef2 docId = null;
    private ProductRef2 itemId = null;

    final LotDataService service;

    public LotsForItemsTask(LotDataService service, ProductRef2[] _products, ProductRef2 _docId, ProductRef2 _itemId, Callback _callback) { 
        this.service = service;
        products = _products;
        // findLotEntries passes its excludeDocId here, and productId ends up as itemId.
        docId    = _docId;
        itemId   = _itemId;
        callback = _callback;
    }

    @Override
    public void run() {
        try {
            // The three values are passed on in the order products, docId, itemId.
            result = service.dataAccess.findClearedLots(products,docId,itemId);

        } catch (DatabaseException ex) {
            error = ex;

        } catch (RuntimeException ex) {
            error = new DatabaseException(ex.getMessage(), ex);

        } finally {
            callback.complete();

        }
    }

}
