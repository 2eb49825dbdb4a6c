/*
 * Serves VAT rates from an in-memory list filled by VatRateLoadHandler and calls the engine for
 * misses, saves and deletes. Those calls run as ReceiptLoadTask, ReceiptSaveTask or
 * VatRateDeleteTask on a new thread while the caller waits on a connection callback, and then
 * rethrow the task's error. Lookup by external id instead calls the engine directly on the
 * caller's thread. publishTaxRates links the store to AppContext2 so its tax rates follow each
 * load.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

public class VatRateRepository implements VatRateStore {
	DataAccess2 engine = null;
	
	private ExecutorService executor;
	VatRateList store = null;
	
	public VatRateRepository(DataAccess2 dataEngine, ExecutorService executor, VatRateList storage) {
		this.engine = dataEngine;
		this.store = storage;
		this.executor = executor;
	}	
	
	@Override
	public void setListener(Callback listener) {
		// The same store hook is used by publishTaxRates.
		store.setListener(listener);
	}
	
	public void reload() {
		registerListener();
	}
	
	private void registerListener() {		
		this.engine.addListener(new VatRateLoadHandler(this));
	}
	
	@Override
	public TaxRates getVatRate(ProductRef2 id) throws ProductLookupException {
		Callback dbc;
		try {
			// Null slots are skipped here, unlike in the unit lookup, and the first rate whose id
			// compares equal is returned.
			for (int i = 0; i < store.size(); i++) {
				TaxRates model = store.get(i);
				if (model != null && model.getId().compareTo(id) == 0) {
					return model;
				}
			}
			//brak w buforze - odczyt z bazy w osobnym watku
			dbc = AppContext.getConnection();
			// On a miss the rate is read on a worker thread and built by TaxRatesFactory without
			// being added to the store.
			ReceiptLoadTask task = new ReceiptLoadTask(this, id, dbc);
			new Thread(task).start();
			dbc.waitForCompletion();
			if(task.error != null)
				throw task.error;
			return TaxRatesFactory.create(task.result);
		} catch (RecordException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas odczytu staki vat", e);
			throw new ProductLookupException("B\u0142\u0105d odczytu stawki vat", e);
		} catch (DatabaseException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas odczytu staki vat", e);
			throw new ProductLookupException("B\u0142\u0105d odczytu stawki vat", e);
		} catch (InterruptedOperationException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas odczytu staki vat", e);
			throw new ProductLookupException("B\u0142\u0105d odczytu stawki vat", e);
		}
	}
	
	@Override
	public DataRecord getVatRateByExternalId(String id) throws StorageException {
		try {
			return engine.getVatRateByExternalId(id);
		} catch (Throwable e) {
			AppContext.getLogger().log(Level.SEVERE, "[readVatRateReadByExtId] " + e.getMessage(), e);
			throw new StorageException("B\u0142\u0105d przy odczycie stawki vat dla podanego ExternalId", "", e);
		} finally {
		}
	}
	
	@Override
	public void saveVatRate(TaxRates vatRate) throws StorageException {
		try {
			Callback dbc = AppContext.getConnection();
			// After the save, vatRate is updated from the record the engine returns. The store is
			// not changed here.
			ReceiptSaveTask task = new ReceiptSaveTask(this, vatRate.getRecord(), dbc );
			new Thread(task).start();
			dbc.waitForCompletion();
			if(task.error != null) 
				throw task.error;
			vatRate.updateFrom(task.result);				
		} catch (DatabaseException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas zapisu staki vat", e);
			throw new StorageException("B\u0142\u0105d podczas zapisu stawki vat", "", e);
		} catch (RecordException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas zapisu staki vat", e);
			throw new StorageException("B\u0142\u0105d podczas zapisu stawki vat", "", e);
		} catch (InterruptedOperationException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas zapisu staki vat", e);
			throw new StorageException("B\u0142\u0105d podczas zapisu stawki vat", "", e);
		}
	}
	
	@Override
	public void deleteVatRate(ProductRef2 vatRateID) throws StorageException {
		try {
			Callback dbc = AppContext.getConnection();
			// The error text here does not include the engine's message, unlike the unit delete.
			VatRateDeleteTask task = new VatRateDeleteTask(this, vatRateID, dbc);
			new Thread(task).start();
			dbc.waitForCompletion();
			if(task.error != null) 
				throw task.error;
		} catch (DatabaseException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas stawki vat", e);
			throw new StorageException("B\u0142\u0105d podczas usuwania stawki vat", "", e);
		} catch (InterruptedOperationException e) {
			AppContext.getLogger().log(Level.SEVERE, "Wyst\u0105pi\u0142 b\u0142\u0105d podczas stawki vat", e);
			throw new StorageException("B\u0142\u0105d podczas usuwania stawki vat", "", e);
		}
	}

	// AppContext2's tax rates (what the invoice editors take): the loaded ones, now and after each load
	public void publishTaxRates() {
		// The listener is registered before the first publish, so a load that finishes in between
		// still triggers a publish.
		store.setListener(new Callback() {
			@Override
			public void complete() {
				AppContext2.setTaxRates(store.toArray());
			}
		});
		AppContext2.setTaxRates(store.toArray());
	}

	@Override
	public boolean isEditable() {
		return engine.acceptsType(DataType.VAT_RATE);
	}

	@Override
	public CashierChangeListener iterator() {
		return new VatRateIterator(this);
	}

	@Override
	public boolean isReadOnly() {
		return engine.isReadOnly();
	}

	
}
