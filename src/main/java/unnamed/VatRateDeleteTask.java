/*
 * Deletes one VAT rate through the repository's engine on a worker thread and wraps runtime and
 * configuration failures as DatabaseException in error. complete() in finally wakes the waiting
 * caller, which then checks error.
 */
package unnamed;

class VatRateDeleteTask implements Runnable {
	DatabaseException error;
	final VatRateRepository owner;
	private ProductRef2 id;
	private Callback done = null;

	VatRateDeleteTask(VatRateRepository owner, ProductRef2 id, Callback done) {
		this.owner = owner;
		this.error = null;
		this.id = id;
		this.done = done;
	}
	
	@Override
	public void run() {
		try {
			owner.engine.deleteVatRate(id);
		} catch (DatabaseException e) {
			this.error = e;
		} catch (RuntimeException e) {
			this.error = new DatabaseException(e.getMessage(), e);
		} catch (ConfigException e) {
			this.error = new DatabaseException(e.getMessage(), e);
		} finally {		
			done.complete();
		}
	}

}
