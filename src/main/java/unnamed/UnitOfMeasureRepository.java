/*
 * Serves units of measure from an in-memory list that the engine fills through UnitLoadHandler,
 * and asks the engine for units not in the list. Each engine call runs as a task on a new thread
 * while the caller blocks on a connection callback, which the task completes in its finally block.
 * The caller then rethrows the task's error or uses its result. Errors are logged as severe and
 * wrapped in the interface's lookup or storage exception.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

public class UnitOfMeasureRepository implements UnitStore {
	DataAccess2 engine = null;
	
	private ExecutorService executor = null;
	UnitList store = null;
	
	int counter = 0;
	
	public UnitOfMeasureRepository(DataAccess2 dataEngine, ExecutorService executor, UnitList storage) {
		this.engine = dataEngine;
		this.store = storage;
		this.executor = executor;
	}
	
	/**
	 * Only registers another load handler; it neither clears nor reads the store.
	 */
	public void reload() {
		registerListener();
	}
	
	private void registerListener() {
		engine.addListener(new UnitLoadHandler(this));
	}
	
	@Override
	public UnitOfMeasure getUnit(ProductRef2 id) throws ProductLookupException {
		Callback dbc;
		try {
			// Scans the list in order and returns the first unit whose product ref compares equal,
			// so a later duplicate is never returned.
			for (int i = 0; i < store.size(); i++) {
				UnitOfMeasure model = store.get(i);
				if (model.getProductRef().compareTo(id) == 0) {
					return model;
				}
			}
			//brak w buforze - odczyt z bazy w osobnym watku
			dbc = AppContext.getConnection();
			// The read task completes dbc even on failure, so waitForCompletion returns and error
			// is checked before the result is used.
			UnitReadTask task = new UnitReadTask(this, id, dbc);
			new Thread(task).start();
			dbc.waitForCompletion();
			if(task.error != null)
				throw task.error;
			// A unit read this way is built fresh and is not added to the store here, so the next
			// lookup of the same id goes to the engine again.
			return UnitFactory.create(task.result);
		} catch (RecordException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas odczytu jednostki miary", e);
			throw new ProductLookupException("B\u0142\u0105d odczytu jednostki miary", e);
		} catch (DatabaseException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas odczytu jednostki miary", e);
			throw new ProductLookupException("B\u0142\u0105d odczytu jednostki miary", e);
		} catch (InterruptedOperationException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas odczytu jednostki miary", e);
			throw new ProductLookupException("B\u0142\u0105d odczytu jednostki miary", e);
		}
	}

	@Override
	public void saveUnit(UnitOfMeasure unit) throws StorageException {
		try {
			Callback dbc = AppContext.getConnection();
			// unit is then updated from the record the engine returns. The store is not touched
			// here.
			UnitWriteTask task = new UnitWriteTask(this, unit.getRecord(), dbc );
			new Thread(task).start();
			dbc.waitForCompletion();
			if(task.error != null) 
				throw task.error;
			unit.updateFrom(task.result);				
		} catch (DatabaseException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas zapisu jednostki miary", e);
			throw new StorageException("B\u0142\u0105d podczas zapisu jednostki miary", "", e);
		} catch (RecordException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas zapisu jednostki miary", e);
			throw new StorageException("B\u0142\u0105d podczas zapisu jednostki miary", "", e);
		} catch (InterruptedOperationException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas zapisu jednostki miary", e);
			throw new StorageException("B\u0142\u0105d podczas zapisu jednostki miary", "", e);
		}
	}
	
	@Override
	public void deleteUnit(ProductRef2 vatRateID) throws StorageException {
		try {
			Callback dbc = AppContext.getConnection();
			// Deleting does not remove the unit from the store here, and the error text appends
			// the engine's message.
			UnitDeleteTask task = new UnitDeleteTask(this, vatRateID, dbc);
			new Thread(task).start();
			dbc.waitForCompletion();
			if(task.error != null) 
				throw task.error;
		} catch (DatabaseException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas usuwania jednostki miary", e);
			throw new StorageException("B\u0142\u0105d podczas usuwania jednostki miary." + e.getMessage(), e);
		} catch (InterruptedOperationException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas usuwania jednostki miary", e);
			throw new StorageException("B\u0142\u0105d podczas usuwania jednostki miary." + e.getMessage(), e);
		}
	}
	

	@Override
	public boolean isEditable() {
		return engine.acceptsType(DataType.UNIT_NAME);
	}

	@Override
	public CashierChangeListener iterator() {
		return new UnitIterator(this);
	}

	@Override
	public boolean isReadOnly() {
		return engine.isReadOnly();
	}
	
}
