/*
 * Fetches one unit record from the engine on a worker thread. It stores the record in result or a
 * DatabaseException in error, with runtime failures wrapped, and completes done in every case so
 * the blocked caller resumes.
 */
package unnamed;

class UnitReadTask implements Runnable {
	DataRecord result;
	DatabaseException error;
	final UnitOfMeasureRepository owner;
	private ProductRef2 id;
	private Callback done = null;
	
	UnitReadTask(UnitOfMeasureRepository owner, ProductRef2 id, Callback done) {
		this.owner = owner;
		this.result = null;
		this.error = null;
		this.id = id;
		this.done = done;
	}
	
	@Override
	public void run() {
		try {
			result = owner.engine.getUnit(id);
		} catch (DatabaseException e) {
			this.error = e;
		} catch (RuntimeException e) {
			this.error = new DatabaseException(e.getMessage(), e);
		} finally {		
			done.complete();
		}
	}

}
