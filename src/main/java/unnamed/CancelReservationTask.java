/*
 * Runs one reserveBatch call on a worker thread for a product and quantity, for
 * LotDataService.cancelReservation. Any failure is recorded in error, and the callback is always
 * signalled so the waiting caller can resume.
 */
package unnamed;

class CancelReservationTask implements Runnable {

    DatabaseException error = null;
    private ProductRef2 product;
    private Amount amount = null;
    private Callback callback = null;

    final LotDataService service;

    CancelReservationTask( LotDataService service, ProductRef2 productId, Amount quantity, Callback callback ) {
        this.service = service;

        product = productId;
        this.callback = callback;
        this.amount = quantity;
    }

    public void run() {
        try {
            service.dataAccess.reserveBatch(product,amount);

        } catch (DatabaseException ex) {
            error = ex;

        } catch (RuntimeException ex) {
            // Wrapping runtime failures as DatabaseException means the caller only has to check
            // the single error field.
            error = new DatabaseException(ex.getMessage(), ex);

        } finally {
            callback.complete();

        }
    }

}
