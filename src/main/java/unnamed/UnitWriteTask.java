/*
 * Saves one unit record through the engine on a worker thread. result holds the record the engine
 * returns and error holds any failure, with runtime and configuration exceptions wrapped as
 * DatabaseException. done is completed in finally so the waiting caller resumes.
 */
package unnamed;

class UnitWriteTask implements Runnable {
	DataRecord result;
	DatabaseException error;
	final UnitOfMeasureRepository owner;
	private DataRecord unit;
	private Callback done = null;

	UnitWriteTask(UnitOfMeasureRepository owner, DataRecord unit, Callback done) {
		this.owner = owner;
		this.result = null;
		this.error = null;
		this.unit = unit;
		this.done = done;
	}
	
	@Override
	public void run() {
		try {
			result = owner.engine.saveUnit(unit);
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
