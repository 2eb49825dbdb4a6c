/*
 * Deletes one unit through the repository's engine on a worker thread and turns any failure into a
 * DatabaseException in error. complete() in finally wakes the waiting caller, which then checks
 * error.
 */
package unnamed;

class UnitDeleteTask implements Runnable {
	DatabaseException error;
	final UnitOfMeasureRepository owner;
	private ProductRef2 id;
	private Callback done = null;

	UnitDeleteTask(UnitOfMeasureRepository owner, ProductRef2 id, Callback done) {
		this.owner = owner;
		this.error = null;
		this.id = id;
		this.done = done;
	}
	
	@Override
	public void run() {
		try {
			owner.engine.deleteUnit(id);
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
