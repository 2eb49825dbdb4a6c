/*
 * Runnable that writes one record through the engine of the owning repository. It keeps the
 * written record in result, or the failure in error. Runtime and configuration exceptions are
 * wrapped into DatabaseException, so callers check only one error type. The completion callback
 * runs from finally, so it fires after either outcome, and result stays null on failure.
 */
package unnamed;

class ReceiptSaveTask implements Runnable {
    private DataRecord document;
    private Callback completion;
    DataRecord result;
    DatabaseException error;

    final VatRateRepository owner;

    ReceiptSaveTask(VatRateRepository owner, DataRecord document, Callback completion) {
        this.owner = owner;
        this.result = null;
        this.error = null;
        this.completion = null;
        this.document = document;
        this.completion = completion;
    }

    @Override
    public void run() {
        try {
            this.result = this.owner.engine.writeVatRate(this.document);
        } catch (DatabaseException e) {
            this.error = e;
        } catch (RuntimeException e) {
            this.error = new DatabaseException(e.getMessage(), e);
            return;
        } catch (ConfigException e) {
            this.error = new DatabaseException(e.getMessage(), e);
            return;
        } finally {
            this.completion.complete();
        }
    }
}
