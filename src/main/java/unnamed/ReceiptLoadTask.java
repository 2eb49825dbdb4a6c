/*
 * Runnable that loads one record through the engine of the owning repository and reports back
 * through a callback. On success, result holds the record. On failure, error holds a
 * DatabaseException, and runtime exceptions are wrapped into one. The callback runs from finally,
 * so it fires in both cases.
 */
package unnamed;

class ReceiptLoadTask implements Runnable {
    private ProductRef2 id;
    private Callback completion;
    DataRecord result;
    DatabaseException error;

    final VatRateRepository owner;

    ReceiptLoadTask(VatRateRepository owner, ProductRef2 id, Callback completion) {
        this.owner = owner;
        this.result = null;
        this.error = null;
        this.completion = null;
        this.id = id;
        this.completion = completion;
    }

    @Override
    public void run() {
        try {
            this.result = this.owner.engine.getVatRate(this.id);
        } catch (DatabaseException e) {
            this.error = e;
        } catch (RuntimeException e) {
            this.error = new DatabaseException(e.getMessage(), e);
            return;
        } finally {
            this.completion.complete();
        }
    }
}
