/*
 * Adapts a market database controller to the DatabaseApi interface for a local store database.
 * Most operations build a task around the shared controller, run it on a newly started thread, and
 * block the caller on a Callback until completion is signalled. The caller then reads the task's
 * error, interruption and result fields. Failures are logged and rethrown as ServiceException or
 * ProductLookupException with localized messages. Lookups of units, VAT rates and assortment items
 * check the in-memory dataCache before starting a task. setProviders must run before create, and
 * create must be followed by initialize and, at the end, shutdown.
 */
package unnamed;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.PosApplication;
import pl.com.galnolix.pos72db.CustomerCard;
import pl.com.galnolix.pos72db.ExternalReceipt;
import pl.com.galnolix.pos72db.ProductCriteria;
import pl.com.galnolix.pos72db.VatRateKey;

/**
 * Inherits dataCache, baseDb, cacheFactory and the shift, settings and customer accessors from
 * AppContext. The rest of the class reads these shared objects but never assigns them, except
 * cacheFactory in initialize.
 */
public class MiniMarketDatabase extends AppContext implements DatabaseApi {

	/**
	 * Stays null until initialize builds it on the shared executor. getCategoryView passes
	 * whatever this holds, so a call made before initialize hands null to the view factory.
	 */
	CategoryCache categoryCache = null;
	/**
	 * Built in initialize with the same single-thread executor as categoryCache, so background
	 * work for both caches runs one job at a time.
	 */
	LookupCache lookupCache = null;

	/**
	 * Assigned in the constructor only after the controller has been created. Every error handler
	 * below writes through it before rethrowing.
	 */
	private Logger logger = null;

	/**
	 * The controller passed into nearly every task. It is created once in the constructor, wired
	 * to baseDb there, given listeners in initialize, and closed in shutdown.
	 */
	private MarketPremiumDbController premiumDb = null;
	/**
	 * A single worker thread shared by the two caches. The task methods below do not submit to it;
	 * each one starts its own Thread. shutdown stops this executor after the controller has been
	 * closed.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * These static providers are shared by all instances. The constructor passes all three to
	 * MarketPremiumDbController.create, and findRefByBarcode opens sessions on connectionProvider.
	 * setProviders must therefore run before create.
	 */
	static DbConnection connectionProvider;
	static DbConnection settingsProvider;
	static DbConnection configProvider;

	// For the start (PosApplication): the primary (connection), secondary (settings) and auxiliary (config) databases.
	public static void setProviders(DbConnection connection, DbConnection settings, DbConnection config) {
		// No null checks are made here. A null provider passes straight through to controller
		// creation in the constructor.
		connectionProvider = connection;
		settingsProvider = settings;
		configProvider = config;
	}

	/**
	 * Deletes a category by reference. The task runs on its own thread, and this thread waits on a
	 * fresh Callback until the task signals completion. An error the task recorded is then
	 * rethrown here, caught below and rewrapped, so callers only ever receive a ServiceException.
	 */
	@Override
	public void deleteCategory(ProductRef2 ref) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			DeleteCategoryTask task = new DeleteCategoryTask(premiumDb, ref, callback);
			// The task was built with this callback, and waitForCompletion blocks until that
			// callback is signalled. task.error is read only after the wait, so it reflects the
			// finished task rather than a half-run one.
			new Thread(task).start();
			callback.waitForCompletion();
			// A null error means the delete succeeded. There is no result to return.
			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			// Both handlers log the same localized message at SEVERE and throw a new
			// ServiceException with that message. The original exception is kept as the cause for
			// diagnosis.
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_kategorii"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_kategorii"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_kategorii"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_kategorii"), e);
		}
	}

	/**
	 * Served synchronously by the shift controller. No task or thread is involved.
	 */
	@Override
	public CategoryList getCategoryList() {
		return getShiftController().getCategoryList();
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	/**
	 * A StorageException is converted to ServiceException and keeps its message. A
	 * ProductLookupException from the shift controller passes through unchanged.
	 */
	@Override
	public Category getCategory(ProductRef2 ref) throws ServiceException, ProductLookupException {
		try {
			return getShiftController().getCategory(ref);
		} catch (StorageException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Saves a category record and then stores the id the task produced back into the caller's
	 * Category object. A caller holding that object sees the stored id once this returns.
	 */
	@Override
	public void saveCategory(Category category) throws ServiceException {
		Callback callback = null;
		try {
			// The condition is constant false, so this throw never runs. Its only effect is to
			// give the try block a RecordException throw site that matches the handler below. The
			// same construct appears in many methods of this class.
			if (false) {
				throw (RecordException) null;
			}

			callback = getConnection();
			// category.getRecord() is called on the caller's thread, before the task starts. A
			// RecordException it raises is caught by the handler below.
			SaveCategoryTask task = new SaveCategoryTask(premiumDb, category.getRecord(), callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}

			// This line is reached only when the task recorded no error. On any failure the
			// category keeps its previous id.
			category.setId(task.result);
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_kategorii"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_kategorii"), e);
		} catch (RecordException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_kategorii"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_kategorii"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_kategorii"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_kategorii"), e);
		}
	}

	/**
	 * Same save-and-write-back sequence as saveCategory, applied to an assortment item's record.
	 */
	@Override
	public void saveAssortment(AssortmentItem item) throws ServiceException {

		Callback callback = null;
		try {

			if (false) {
				throw (RecordException) null;
			}

			callback = getConnection();
			SaveAssortmentTask task = new SaveAssortmentTask(premiumDb, item.getRecord(), callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}

			// On success the item receives the id from the task. Any exception above skips this
			// line, and the item's id is left as it was.
			item.setId(task.result);
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_asortymentu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_asortymentu"), e);
		} catch (RecordException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_asortymentu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_asortymentu"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_asortymentu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_zapisu_asortymentu"), e);
		}

	}

	/**
	 * Deletes an assortment entry by reference using the thread-and-callback sequence. Nothing is
	 * removed from dataCache here, so a cached copy may still be found by getAssortment
	 * afterwards.
	 */
	@Override
	public void deleteAssortment(ProductRef2 ref) throws ServiceException {

		Callback callback = null;
		try {
			callback = getConnection();
			DeleteAssortmentTask task = new DeleteAssortmentTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_asortymentu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_asortymentu"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_asortymentu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_asortymentu"), e);
		}

	}

	/**
	 * Loads every assortment record through a cursor held by the task and converts each record
	 * into an AssortmentItem on the caller's thread.
	 */
	@Override
	public AssortmentItem[] getAssortmentList() throws ServiceException, ProductLookupException {
		Callback callback = null;
		try {
			if (false) {
				throw (RecordException) null;
			}

			callback = getConnection();
			LoadAssortmentListTask task = new LoadAssortmentListTask(premiumDb, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
			// The cursor is drained fully into a list before any conversion, so it can be closed
			// before the factory runs.
			List<DataRecord> list = new ArrayList<DataRecord>();
			while (task.cursor.next()) {
				list.add(task.cursor.getRecord());
			}
			// This method owns the cursor and closes it after the last next() call. An empty
			// cursor still gets closed and yields a zero-length array.
			task.cursor.close();
			// The array is sized from the list and filled in cursor order. For example, four
			// records produce an array of length 4, with element 0 built from the first record.
			AssortmentItem[] result = new AssortmentItem[list.size()];
			for (int i = 0; i < list.size(); i++) {
				result[i] = AssortmentViewFactory.createItem(list.get(i));
			}
			return result;
		} catch (LotQueryException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_formy_asortymentu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
		} catch (RecordException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
			throw new ProductLookupException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
		}

	}

	/**
	 * Looks up one assortment item, trying dataCache first and going to the database only on a
	 * miss.
	 */
	@Override
	public AssortmentItem getAssortment(ProductRef2 ref) throws ServiceException, ProductLookupException {
		Callback callback = null;
		try {
			if (false) {
				throw (RecordException) null;
			}

			AssortmentItem res = null;

			// This is a linear scan that matches on compareTo equal to 0. For example, if the
			// cache holds ids A, B and C and ref equals B, the loop returns the cached instance at
			// i = 1 and no thread is started. A ref matching none of the ids falls through to the
			// load.
			for (int i = 0; i < dataCache.getAssortmentCount(); i++) {
				AssortmentItem rep = dataCache.getAssortment(i);
				if (rep.getId().compareTo(ref) == 0) {
					return rep;
				}
			}

			// On a cache miss, one record is loaded by reference. The resulting item is returned
			// but is not added to dataCache by this method, so each later miss for the same ref
			// loads it again.
			callback = getConnection();
			LoadAssortmentTask task = new LoadAssortmentTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
			return AssortmentViewFactory.createItem(task.result);
		} catch (LotQueryException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_formy_asortymentu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
		} catch (RecordException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
			throw new ProductLookupException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_odczytu_asortymentu"), e);
		}
	}

	/**
	 * Assumes dataCache is also an AssortmentFormBase. If it is not, the cast throws
	 * ClassCastException.
	 */
	@Override
	public AssortmentViewModel getAssortmentForm() {
		return AssortmentViewFactory.createViewModel((AssortmentFormBase) dataCache);
	}

	/**
	 * Casts dataCache to AssortmentFormatBase in the same way as getAssortmentForm, with the same
	 * ClassCastException if the cache is not that type.
	 */
	@Override
	public AssortmentFormat getAssortmentFormat() {
		return AssortmentViewFactory.createFormat((AssortmentFormatBase) dataCache);
	}

	/**
	 * Builds a fresh filter model on each call. It combines the cache, the store, terminal and
	 * price settings read from this context, the current category list and the logger. The two
	 * boolean flags are passed exactly as written.
	 */
	@Override
	public ProductViewModel getAssortmentFilter() {
		return AssortmentViewFactory.createFilter(dataCache, DatabaseParams.storeSettings(this), DatabaseParams.terminalSettings(this),
				getCategoryList(), DatabaseParams.priceSettings(this), logger, false, false);
	}

	/**
	 * Loads a product record. The task can report either an error or an interruption, and both are
	 * examined after the wait.
	 */
	@Override
	public DataRecord getProduct(ProductRef2 ref) throws ServiceException, ProductLookupException {

		Callback callback = null;
		try {
			callback = getConnection();
			LoadProductTask task = new LoadProductTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			// The error is checked before the interruption. If the task set both, the error is
			// what reaches the handlers.
			if (task.error != null) {
				throw task.error;
			}
			// A recorded interruption is rethrown here. The matching handler below turns it into a
			// ServiceException.
			if (task.interrupted != null) {
				throw task.interrupted;
			}
			return task.result;
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_przy_odczycie_produktu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_towaru"), e);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_przy_odczycie_produktu"), e);
			throw new ProductLookupException(e.getMessage(), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_przy_odczycie_produktu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_towaru"), e);
		}

	}

	/**
	 * Answered synchronously from dataCache by name. A query failure becomes a ServiceException
	 * and is not logged.
	 */
	@Override
	public ProductRef2[] findIdsByName(String name) throws ServiceException {
		try {
			return dataCache.findIds(name);
		} catch (LotQueryException e) {
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_id_towaru"), e);
		}
	}

	/**
	 * Deletes a unit of measure by reference using the thread-and-callback sequence.
	 */
	@Override
	public void deleteUnit(ProductRef2 ref) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			DeleteUnitTask task = new DeleteUnitTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwnia_jednostki_miary"), e);
			// The thrown message is the localized prefix with the cause's message appended
			// directly, with no separator. For example, prefix "P" and cause message "M" give
			// "PM". A null cause message is appended as the text "null" by StringBuilder.
			throw new ServiceException(
					(new StringBuilder())
							.append(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_jednostki_miary"))
							.append(e.getMessage()).toString(), e);
		} catch (InterruptedOperationException e) {
			// The interruption path composes its message the same way, so the caller sees the same
			// format whichever failure occurred.
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwnia_jednostki_miary"), e);
			throw new ServiceException(
					(new StringBuilder())
							.append(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_jednostki_miary"))
							.append(e.getMessage()).toString(), e);
		}

	}

	/**
	 * Deletes a VAT rate by reference. The logged text and the thrown text come from two different
	 * localized keys.
	 */
	@Override
	public void deleteVatRate(ProductRef2 ref) throws ServiceException {

		Callback callback = null;
		try {
			callback = getConnection();
			DeleteVatRateTask task = new DeleteVatRateTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_usuwnia_stawki_vat"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_stawki_vat"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_usuwnia_stawki_vat"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_stawki_vat"), e);
		}

	}

	/**
	 * Builds a fresh list holding the record of each unit currently in dataCache. The list is
	 * complete when it is returned, so units added to the cache later do not appear in it. An
	 * empty cache gives an empty iterator.
	 */
	@Override
	public Iterator<DataRecord> getUnitIterator() {
		DataListBuilder data = new DataListBuilder();
		for (int i = 0; i < dataCache.getUnitCount(); i++) {
			data.add(dataCache.getUnit(i).getRecord());
		}
		return data;
	}

	/**
	 * Builds the VAT-rate records the same way as getUnitIterator: a list filled once at call
	 * time, and empty when the cache holds no rates.
	 */
	@Override
	public Iterator<DataRecord> getVatRateIterator() {
		DataListBuilder data = new DataListBuilder();
		for (int i = 0; i < dataCache.getVatRateCount(); i++) {
			data.add(dataCache.getVatRate(i).getRecord());
		}
		return data;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	/**
	 * Looks up a unit with the cache first and a database load on a miss.
	 */
	@Override
	public UnitOfMeasure getUnit(ProductRef2 ref) throws ServiceException {
		Callback callback = null;
		try {
			if (false) {
				throw (RecordException) null;
			}

			UnitOfMeasure res = null;

			// Units are matched by getProductRef(), while assortment items and VAT rates are
			// matched by getId(). The first entry that compares equal is returned.
			for (int i = 0; i < dataCache.getUnitCount(); i++) {
				UnitOfMeasure rep = dataCache.getUnit(i);
				if (rep.getProductRef().compareTo(ref) == 0) {
					return rep;
				}
			}

			// On a miss, the record is loaded and turned into a UnitOfMeasure. The new unit is
			// returned without being stored in dataCache.
			callback = getConnection();
			LoadUnitTask task = new LoadUnitTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
			UnitOfMeasure rep = UnitFactory.create(task.result);
			return rep;
		} catch (RecordException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_jednostki_miary"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_jednostki_miary"), e);
		} catch (ServiceException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_jednostki_miary"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_jednostki_miary"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_jednostki_miary"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_jednostki_miary"), e);
		}

	}

	/**
	 * Looks up a VAT rate with the same cache-first sequence as getUnit.
	 */
	@Override
	public TaxRates getVatRate(ProductRef2 ref) throws ServiceException {
		Callback callback = null;
		try {
			if (false) {
				throw (RecordException) null;
			}

			TaxRates res = null;

			// The scan compares rate ids with compareTo and returns the first entry equal to ref.
			// A match means no thread is started.
			for (int i = 0; i < dataCache.getVatRateCount(); i++) {
				TaxRates rep = dataCache.getVatRate(i);
				if (rep.getId().compareTo(ref) == 0) {
					return rep;
				}
			}

			callback = getConnection();
			LoadVatRateTask task = new LoadVatRateTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
			return TaxRatesFactory.create(task.result);
		} catch (RecordException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_stawki_vat"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_stawki_vat"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_stawki_vat"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_stawki_vat"), e);
		}

	}

	/**
	 * Saves a unit's record and then writes the returned id back into the UnitOfMeasure. The
	 * unit's id changes only if the task reports no error.
	 */
	@Override
	public void saveUnit(UnitOfMeasure unit) throws ServiceException {
		Callback callback = null;
		try {
			if (false) {
				throw (RecordException) null;
			}

			callback = getConnection();
			SaveUnitTask task = new SaveUnitTask(premiumDb, unit.getRecord(), callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}

			unit.setId(task.result);
		} catch (ServiceException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_zapisu_jednostki_miary"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_zapisu_jednostki_miary"), e);
		} catch (RecordException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_zapisu_jednostki_miary"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_zapisu_jednostki_miary"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_zapisu_jednostki_miary"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_zapisu_jednostki_miary"), e);
		}

	}

	/**
	 * Saves a VAT rate and writes back its id. As in getVatRate, there is no ServiceException
	 * handler, so such an exception reaches the caller unchanged.
	 */
	@Override
	public void saveVatRate(TaxRates rate) throws ServiceException {
		Callback callback = null;
		try {
			if (false) {
				throw (RecordException) null;
			}

			callback = getConnection();
			SaveVatRateTask task = new SaveVatRateTask(premiumDb, rate.getRecord(), callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}

			rate.setId(task.result);
		} catch (RecordException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_zapisu_stawki_vat"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_zapisu_stawki_vat"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_zapisu_stawki_vat"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_zapisu_stawki_vat"), e);
		}

	}

	/**
	 * Read synchronously from the settings provider. No task is used.
	 */
	@Override
	public BarcodeFormat[] getBarcodeFormats() {
		return getSettingsProvider().getFormats();
	}

	/**
	 * Saves a barcode format record and writes the id from the task back into the format object
	 * when the save succeeds.
	 */
	@Override
	public void saveBarcodeFormat(BarcodeFormat format) throws ServiceException {
		Callback callback = null;
		try {
			if (false) {
				throw (RecordException) null;
			}

			callback = getConnection();
			SaveBarcodeFormatTask task = new SaveBarcodeFormatTask(premiumDb, format.getRecord(), callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}

			format.setId(task.result);
		} catch (ServiceException e) {
			logger.log(
					Level.SEVERE,
					Messages.getBundle()
							.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zapisu_formatu_kodu_kreskowego"), e);
			throw new ServiceException(
					Messages.getBundle().getString("TMiniMarketDatabase.Blad_zapisu_formatu_kodu_kreskowego"), e);
		} catch (RecordException e) {
			logger.log(
					Level.SEVERE,
					Messages.getBundle()
							.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zapisu_formatu_kodu_kreskowego"), e);
			throw new ServiceException(
					Messages.getBundle().getString("TMiniMarketDatabase.Blad_zapisu_formatu_kodu_kreskowego"), e);
		} catch (InterruptedOperationException e) {
			logger.log(
					Level.SEVERE,
					Messages.getBundle()
							.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zapisu_formatu_kodu_kreskowego"), e);
			throw new ServiceException(
					Messages.getBundle().getString("TMiniMarketDatabase.Blad_zapisu_formatu_kodu_kreskowego"), e);
		}

	}

	/**
	 * Resolved by prefix through the settings provider. A CustomerCardException from that lookup
	 * becomes a ServiceException with the same message.
	 */
	@Override
	public BarcodeFormat getBarcodeFormat(String prefix) throws ServiceException {
		try {
			return getSettingsProvider().getFormat(prefix);
		} catch (CustomerCardException e) {
			throw new ServiceException(e.getMessage(), e);
		}

	}

	@Override
	public CustomerCard getCustomerCard(String prefix) throws ServiceException {
		try {
			// This constant-false branch never throws. It only provides the CustomerCardException
			// throw site that the handler below matches.
			if (false) {
				throw (CustomerCardException) null;
			}
			return getSettingsProvider().getCustomerCard(prefix);

		} catch (CustomerCardException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Deletes a barcode format. Unchecked exceptions are caught alongside interruption, and both
	 * are logged and rethrown as ServiceException with the same localized message.
	 */
	@Override
	public void deleteBarcodeFormat(ProductRef2 ref) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			DeleteBarcodeFormatTask task = new DeleteBarcodeFormatTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, Messages.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_usuwaniaformatu_kodu_kreskowego"), e);
			throw new ServiceException(Messages.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_usuwaniaformatu_kodu_kreskowego"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_usuwaniaformatu_kodu_kreskowego"), e);
			throw new ServiceException(Messages.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_usuwaniaformatu_kodu_kreskowego"), e);
		}
	}

	/**
	 * Runs synchronously on the caller's thread, with no task or callback. The id that
	 * savePriceDocument returns is stored straight into the format object.
	 */
	@Override
	public void saveCustomerCardFormat(CustomerCardFormat format) throws ServiceException {
		try {
			if (false) {
				throw (RecordException) null;
			}

			format.setId(premiumDb.savePriceDocument(format.getRecord()));
		} catch (RecordException e) {
			// This handler logs at INFO with an empty message, while the thrown ServiceException
			// carries the localized save-error text.
			logger.log(Level.INFO, "", e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_zapisu_formatu_karty_dla_klienta"),
					e);
		}

	}

	/**
	 * Read from the customer-card settings. A CustomerCardException from the lookup propagates to
	 * the caller unchanged.
	 */
	@Override
	public CustomerCardFormat getCustomerCardFormat(String prefix) throws CustomerCardException {
		return getCustomerCardSettings().getFormat(prefix);
	}

	@Override
	public void closeDocument(ProductRef2 ref) throws ServiceException {
		// Delegated synchronously to the controller on the caller's thread.
		premiumDb.closeDocumentSession(ref);
	}

	@Override
	public boolean isReadOnlyMode() {
		return false;
	}

	@Override
	public CustomerCardFormat[] getCustomerCardFormats() {
		return getCustomerCardSettings().getFormats();
	}

	// discount level
	@Override
	public DiscountLevel getDiscountLevel(ProductRef2 ref) throws ProductLookupException {
		// Loads a discount level. All three failure kinds are reported as ProductLookupException,
		// never as ServiceException.
		Callback callback = null;
		try {
			if (false) {
				throw (RecordException) null;
			}

			callback = getConnection();
			LoadDiscountLevelTask task = new LoadDiscountLevelTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}

			// The level is built from the loaded record only when the task recorded no error.
			return DiscountLevelFactory.createLevel(task.result);
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_odczytu_rabatowego"),
					e);
			throw new ProductLookupException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_poziomu_rabatowego"),
					e);
		} catch (RecordException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_odczytu_rabatowego"),
					e);
			throw new ProductLookupException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_poziomu_rabatowego"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_odczytu_rabatowego"),
					e);
			throw new ProductLookupException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_poziomu_rabatowego"),
					e);
		}
	}

	/**
	 * Deletes a discount level by reference using the thread-and-callback sequence. It has no
	 * result.
	 */
	@Override
	public void deleteDiscountLevel(ProductRef2 ref) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			DeleteDiscountLevelTask task = new DeleteDiscountLevelTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_usuwania_poziomu_rabatowego"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_usuwania_poziomu_rabatowego"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_usuwania_poziomu_rabatowego"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_usuwania_poziomu_rabatowego"),
					e);
		}
	}

	/**
	 * Saves a discount level and writes the new id back into the level object once the task
	 * succeeds.
	 */
	@Override
	public void saveDiscountLevel(DiscountLevel level) throws ServiceException {
		Callback callback = null;
		try {
			if (false) {
				throw (RecordException) null;
			}

			callback = getConnection();
			SaveDiscountLevelTask task = new SaveDiscountLevelTask(premiumDb, level.getRecord(), callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}

			level.setId(task.result);
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_zapisu_poziomu_rabatowego"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_zapisu_poziomu_rabatowego"),
					e);
		} catch (RecordException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_zapisu_poziomu_rabatowego"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_zapisu_poziomu_rabatowego"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_zapisu_poziomu_rabatowego"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_zapisu_poziomu_rabatowego"),
					e);
		}
	}

	@Override
	public boolean hasCustomer(String code, boolean strict) {
		return getCustomerSettings().hasCustomer(code);
	}

	/**
	 * The customer is resolved by the whole search object through customer settings. A
	 * StorageException becomes a ServiceException with the same message.
	 */
	@Override
	public CustomerParty findCustomer(CustomerSearch search, boolean getLastCard)
			throws ServiceException, ValidationException {
		String code = search.getCode();
		if (getLastCard) {
			try {
				new BigInteger(code).toString();
			} catch (NumberFormatException e) {
			}
		}
		try {
			return getCustomerSettings().find(search);
		} catch (StorageException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * A free-text search answered by customer settings. It returns whatever array the settings
	 * produce, and a storage failure is rewrapped with its message.
	 */
	@Override
	public CustomerParty[] findCustomers(String text) throws ServiceException, ValidationException {
		try {
			return getCustomerSettings().findByText(text);
		} catch (StorageException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Searches customers by name using the same delegation and StorageException rewrapping as
	 * findCustomers.
	 */
	@Override
	public CustomerParty[] findCustomersByName(String text) throws ServiceException, ValidationException {
		try {
			return getCustomerSettings().findByName(text);
		} catch (StorageException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Looks up a single customer by code through customer settings, with the same StorageException
	 * rewrapping.
	 */
	@Override
	public CustomerParty findCustomerByCode(String code) throws ServiceException {
		try {
			return getCustomerSettings().findByCode(code);
		} catch (StorageException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	@Override
	public CustomerParty getCustomer(ProductRef2 customerRef) throws ServiceException, ProductLookupException {
		try {
			// Constant-false branch that never runs. It only gives the StorageException handler a
			// throw site.
			if (false) {
				throw (StorageException) null;
			}
			return getCustomerSettings().get(customerRef);

		} catch (StorageException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Deletes a customer through the controller using the thread-and-callback sequence.
	 */
	@Override
	public void deleteCustomer(ProductRef2 ref) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			DeleteCustomerTask task = new DeleteCustomerTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Blad_podczas_usuwania_klienta"),
					e);
			throw new ServiceException(
                    Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_usuwania_klienta"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE,
                    Messages
                    .getBundle()
                    .getString("TMiniMarketDatabase.Blad_podczas_usuwania_klienta"),
					e);
			throw new ServiceException(
					Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_usuwania_klienta"),
					e);
		}
	}

	/**
	 * Saves a customer record and writes the id from the task back into the CustomerParty once the
	 * save succeeds.
	 */
	@Override
	public void saveCustomer(CustomerParty customer) throws ServiceException {
		Callback callback = null;
		try {
			if (false) {
				throw (RecordException) null;
			}

			callback = getConnection();
			// Unlike the other writes, this task is given baseDb rather than premiumDb. baseDb is
			// the database the constructor attaches to the controller's primary database.
			SaveCustomerTask task = new SaveCustomerTask(baseDb, customer.getRecord(), callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}

			customer.setId(task.result);
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zapisu_usuwania_klienta"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zapisu_usuwania_klienta"),
					e);
		} catch (RecordException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zapisu_usuwania_klienta"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zapisu_usuwania_klienta"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zapisu_usuwania_klienta"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zapisu_usuwania_klienta"),
					e);
		}
	}

	/**
	 * Saves a document using a progress callback instead of the plain Callback from getConnection.
	 * A single catch-all handler turns any failure into a ServiceException.
	 */
	@Override
	public DataRecord saveDocument(DataRecord doc) throws ServiceException {
		try {
			// The callback comes from ProgressFactory, and its title is set again as the message.
			// The meaning of the numeric and boolean arguments lies with the factory.
			Callback callback = ProgressFactory.getInstance().create("Zapis dokumentu do bazy lokalnej", 0, true);
			callback.setMessage("Zapis dokumentu do bazy lokalnej");

			SaveMarketDocumentTask task = new SaveMarketDocumentTask(premiumDb, doc, callback);

			new Thread(task).start();
			callback.waitForCompletion();

			// Here the interruption is checked before the error, which is the reverse of
			// getProduct. If the task recorded both, the interruption is what gets thrown.
			if (task.interrupted != null) {
				throw task.interrupted;
			}
			if (task.error != null) {
				throw task.error;
			}

			return task.result;
		} catch (Exception e) {
			// Every exception, checked or unchecked, ends up here. The new message is the fixed
			// prefix followed directly by the cause's message.
			logger.log(Level.SEVERE, "Wystąpił błąd podczas zapisu dokumentu ", e);
			throw new ServiceException("Wystąpił błąd podczas zapisu dokumentu " + e.getMessage(), e);
		}
	}

	/**
	 * Saves a document together with its external items on a progress callback. The error is
	 * checked before the interruption.
	 */
	@Override
	public DataRecord saveDocumentWithItems(final DataRecord newDocument, ArrayList<ExternalItem> gs1Items)
			throws ServiceException {
		try {
			Callback callback = ProgressFactory.getInstance().create("Zapis dokumentu do bazy lokalnej", 0, true);
			callback.setMessage("Zapis dokumentu do bazy lokalnej");
			SaveDocumentItemsTask task = new SaveDocumentItemsTask(premiumDb, newDocument, gs1Items, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
			if (task.interrupted != null) {
				throw task.interrupted;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_przy_zapisie_produktu"),
					e);
			// The localized prefix is joined directly to the cause's message. On the interruption
			// path below, only the interruption's own message is used.
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_zapisu_produktu") + e.getMessage(), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_przy_zapisie_produktu"),
					e);
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Passes the invoice record, items, VAT document, customer records, the min/max discount refs
	 * and the discounted VAT rates to a single task. The argument order must match the
	 * SaveInvoiceTask constructor.
	 */
	@Override
	public DataRecord saveInvoice(DataRecord record, ArrayList<ExternalItem> gs1Items, DataRecord vatDocument,
			DataRecord customerRecord, DataRecord customerPayRecord, ProductRef2 customerMinDiscountRef,
			ProductRef2 customerMaxDiscountRef, List<VatRateKey> discountedVatRates) throws ServiceException {

		Callback callback = null;
		try {
			// If ProgressFactory has no instance, a ProgressWindowFactory window is used instead.
			// Either way, the callback the task signals is the one waited on below.
			if (ProgressFactory.getInstance() != null) {
				callback = ProgressFactory.getInstance()
						.create("Zapis faktury VAT do bazy lokalnej", 0, true);
			} else {
				callback = ProgressWindowFactory.getInstance().create("Zapis faktury VAT do bazy lokalnej",
						100, true, false, false, true);
			}
			callback.setMessage("Zapis faktury VAT do bazy lokalnej");

			SaveInvoiceTask task = new SaveInvoiceTask(premiumDb, record,
					gs1Items, vatDocument, customerRecord, customerPayRecord,
					customerMinDiscountRef, customerMaxDiscountRef,
					discountedVatRates, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			// Only task.error is consulted here. When it is null, task.result is returned, and
			// that result may itself be null.
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_przy_zapisie_produktu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_zapisu_produktu") + e.getMessage(), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_przy_zapisie_produktu"),
					e);
			throw new ServiceException(e.getMessage(), e);
		}

	}

	/**
	 * Reads the document counter for the given key and period. The task's result is returned as an
	 * int only when no error was recorded.
	 */
	@Override
	public int getDocumentCounter(int key, DatePeriod period) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetDocumentCounterTask task = new GetDocumentCounterTask(premiumDb, key, period, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_produktu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_licznika_dokumentow"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_licznika_dokumentow"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_licznika_dokumentow"),
					e);
		}
	}

	/**
	 * Reads the text associated with a counter key using the thread-and-callback sequence.
	 */
	@Override
	public String getDocNumberText(int key) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetDocumentCounterNameTask task = new GetDocumentCounterNameTask(premiumDb, key, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_licznika_dokumentow"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_licznika_dokumentow"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_licznika_dokumentow"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_licznika_dokumentow"),
					e);
		}
	}

	/**
	 * Reads the last document number. Both failure paths reuse the original exception's message
	 * rather than a localized text.
	 */
	@Override
	public int getLastDocNumber() throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetLastDocNumberTask task = new GetLastDocNumberTask(premiumDb, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new ServiceException(e.getMessage(), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new ServiceException(e.getMessage(), e);
		}
	}

	@Override
	public void updateStock(Integer ref, Integer docNumberCounter, Integer docNumber, String docName)
			throws ServiceException {
		// Runs synchronously on the controller with the four values passed as given. No task or
		// callback is involved.
		premiumDb.printReceiptDescription(ref, docNumberCounter, docNumber, docName);
	}

	/**
	 * Loads a delivery document. If the caller supplies a callback, the task reports to that one
	 * and this method waits on it. Otherwise the fresh Callback is used.
	 */
	@Override
	public DataRecord getDeliveryDocument(ProductRef2 ref, Callback callback) throws ServiceException {
		try {
			Callback c = getConnection();
			// The override comes after the task's callback is chosen but before the task is built,
			// so the task and the wait always use the same callback.
			if (callback != null) {
				c = callback;
			}
			GetDeliveryDocumentTask task = new GetDeliveryDocumentTask(premiumDb, ref, c);
			new Thread(task).start();
			c.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_dokumentu_dostawy"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_dokumentu_dostawy"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_dokumentu_dostawy"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_dokumentu_dostawy"),
					e);
		}
	}

	/**
	 * Resolves a barcode to a product reference through a short-lived session on the static
	 * connectionProvider.
	 */
	@Override
	public ProductRef2 findRefByBarcode(String barcode) {
		DbConnection3 session = null;
		try {
			// Each call opens its own session. The finally block closes it on both the return path
			// and the failure path.
			session = connectionProvider.openSession();
			return ExternalReceipt.findRef(session, barcode, false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Same callback-selection rule as getDeliveryDocument, but it uses the progress-reporting task
	 * variant.
	 */
	@Override
	public DataRecord getDeliveryDocumentWithProgress(ProductRef2 ref, Callback callback) throws ServiceException {
		try {
			Callback c = getConnection();
			if (callback != null) {
				c = callback;
			}
			GetDeliveryDocumentWithProgressTask task = new GetDeliveryDocumentWithProgressTask(premiumDb, ref, c);
			new Thread(task).start();
			c.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_dokumentu_dostawy"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_dokumentu_dostawy"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_dokumentu_dostawy"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_dokumentu_dostawy"),
					e);
		}
	}

	/**
	 * Returns the list the task produced for the filter. Failures are reported with the
	 * delivery-document message keys.
	 */
	@Override
	public List<DataRecord> getDocuments(ReceiptFilter2 filter) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetDocumentsTask task = new GetDocumentsTask(premiumDb, filter, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_dokumentu_dostawy"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_dokumentu_dostawy"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_dokumentu_dostawy"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_dokumentu_dostawy"),
					e);
		}
	}

	/**
	 * Loads a contract document. Both failure paths log and throw a fixed literal message instead
	 * of a bundle key.
	 */
	@Override
	public DataRecord getContractDocument(ProductRef2 ref) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetContractDocumentTask task = new GetContractDocumentTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, "Wystąpił błąd podczas odczytu dokumentu kontraktu", e);
			throw new ServiceException("Wystąpił błąd podczas odczytu dokumentu kontraktu", e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, "Wystąpił błąd podczas odczytu dokumentu kontraktu", e);
			throw new ServiceException("Wystąpił błąd podczas odczytu dokumentu kontraktu", e);
		}
	}

	/**
	 * Forwards all filter arguments to the task. The callback sits in the middle of the task's
	 * parameter list. The returned cursor is not closed here, unlike the one in getAssortmentList.
	 */
	@Override
	public RecordCursor getDocumentList(int[] filtersId, DatePeriod period3,
			DatePeriod executionPeriod, boolean forImport, RecordAction action,
			ProductRef2 documentRef, Integer paramsNumber, ReceiptFilter filter)
			throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetDocumentListTask task = new GetDocumentListTask(premiumDb,
					filtersId, period3, executionPeriod, forImport, callback,
					action, documentRef, paramsNumber, filter);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow"),
					e);
		}
	}

	/**
	 * Builds the document list for an agent and two periods. A single catch of Exception turns
	 * every failure, unchecked ones included, into a ServiceException with the list-read message.
	 */
	@Override
	public RecordCursor getDocumentListByPeriod(int agent, DatePeriod period1,
			DatePeriod period2, RecordAction action,
			ProductRef2 executionRef, ReceiptFilter filter)
			throws ServiceException {

		Callback callback = null;
		try {
			callback = getConnection();
			GetDocumentListByPeriodTask task = new GetDocumentListByPeriodTask(premiumDb, agent,
					period1, period2, callback, action, executionRef, filter);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow"),
					e);
		}
	}

	/**
	 * Returns a cursor over documents selected by the given id array, using the
	 * thread-and-callback sequence.
	 */
	@Override
	public RecordCursor getDocumentListByIds(int[] filtersId) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetDocumentListByIdsTask task = new GetDocumentListByIdsTask(premiumDb, callback,
					filtersId);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow"),
					e);
		}
	}

	@Override
	public CustomerCatalog getCustomerCatalog() {
		// Read synchronously from customer settings.
		return getCustomerSettings().getCatalog();
	}

	@Override
	public CategoryView getCategoryView() {
		// Uses the categoryCache built in initialize. Before initialize it passes null to the
		// factory.
		return DiscountLevelFactory.createView(categoryCache);
	}

	@Override
	public boolean isDiscountEnabled() {
		return false;
	}
	
	@Override
	public boolean isSyncEnabled() {		
		return false;		
	}
	
	@Override
	public boolean isLocal() {
		return true;
	}	

	private void registerListeners() {
		// The adapter wraps this instance, so controller events reach this object. It is called
		// from initialize only after both caches exist.
		premiumDb.addListener(new ListenerAdapter(this));
	}

	private void registerExtraListeners() {
		// Registered after the first adapter in initialize. Whether the order of delivery between
		// the two adapters matters is up to the controller.
		premiumDb.addListener(new ExtraListenerAdapter(this));
	}

	/**
	 * Private constructor reached only through create. It builds the controller from the static
	 * providers and wires it to baseDb.
	 */
	private MiniMarketDatabase(ServiceLocator service, Config config, Logger logger, CacheMode mode,
			boolean isCentralEnabled, boolean isSyncEnabled, String paramTermNumer,
			DatePeriod period, DatePeriodHolder holder) throws StorageException {

		super(service, config, logger, mode, isCentralEnabled, isSyncEnabled, paramTermNumer,
                period, holder);

		// Host and port come from the superclass, so they reflect the configuration it received in
		// the super call above.
		String paramIpAddress = super.getIpAddress();
		int paramPort = super.getPort();
		try {
			// The two boolean flags and the address and port are passed to the controller exactly
			// as written.
			premiumDb =
                    MarketPremiumDbController.create(settingsProvider, connectionProvider,
							configProvider, config, holder, false, paramIpAddress, true, paramPort);
		} catch (ServiceException e) {
			// Only the ServiceException's cause is kept, not the exception itself. A
			// ServiceException with no cause yields a StorageException with a null cause.
			throw new StorageException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_przy_inicjalizowaniu_bazy"),
					e.getCause());
		}

		this.logger = logger;

		// The wiring runs in both directions: baseDb attaches the controller's primary database,
		// and the controller then receives baseDb's shared database as its premium handler.
		baseDb.attachDatabase(premiumDb.getPrimaryDb());
		premiumDb.setPremiumHandler(baseDb.getSharedDatabase());

	}

    @Override
    public void setReadOnly(boolean isReadOnly) {
        // The superclass flag is set first, and stock updates in the controller are then
        // suppressed exactly while the database is read-only. Passing false re-enables them.
        super.setReadOnly(isReadOnly);
        premiumDb.setSuppressStockUpdate(isReadOnly);
    }
	
	@Override
	public void initialize() {
		// The factory is assigned before super.initialize(), so anything the superclass
		// initialization reads from cacheFactory sees this instance.
		cacheFactory = new CacheFactory(this);
		super.initialize();
		// Both caches are created only after the superclass has initialized, and both share the
		// single-thread executor.
		lookupCache = new LookupCache(logger, executor);
		categoryCache = DiscountLevelFactory.createCache(logger, executor);
		// Listeners are registered last, after the caches they may affect are in place.
		registerListeners();
		registerExtraListeners();
	}

	/**
	 * Returns a new Callback on each call. No connection or state is shared between calls.
	 */
	static Callback getConnection() {
		return new Callback();
	}

	public static MiniMarketDatabase create(Config config,
			Logger logger, CacheMode mode, boolean isCentralEnabled, boolean isSyncEnabled,
			String paramTermNumer, DatePeriod period, DatePeriodHolder holder)
			throws StorageException {

		// Each instance gets its own ServiceLocatorImpl. setProviders must already have run,
		// because the constructor reads the static providers.
		return new MiniMarketDatabase(new ServiceLocatorImpl(), config, logger, mode, isCentralEnabled,
                isSyncEnabled, paramTermNumer, period, holder);

	}

	@Override
	public void shutdown() {
		// The controller is closed before the executor is shut down. executor.shutdown() stops new
		// cache jobs but lets queued ones finish. Threads started by the task methods are not
		// tracked here.
		premiumDb.close();
		executor.shutdown();
	}

	/**
	 * Loads one document by reference using the thread-and-callback sequence, and returns
	 * task.result when no error was recorded.
	 */
	@Override
    public DataRecord getDocument(ProductRef2 document) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();

			GetDocumentTask task = new GetDocumentTask(premiumDb, document, callback);

			new Thread(task).start();
			callback.waitForCompletion();

			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_dokumentu"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_dokumentu"), e);
		}
	}

	/**
	 * Updates the document's period and execution period together with the changed flag. It
	 * returns nothing, and a recorded error is rewrapped with the state-change message.
	 */
	@Override
	public void updateDocumentDates(ProductRef2 ref, DatePeriod paramPeriod, DatePeriod executionPeriod, boolean isChanged)
			throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();

			UpdateDocumentDatesTask task = new UpdateDocumentDatesTask(premiumDb, ref,
                    paramPeriod, executionPeriod, isChanged, callback);

			new Thread(task).start();
			callback.waitForCompletion();

			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zmiany_stanu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zmiany_stanu_dokumentu"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zmiany_stanu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zmiany_stanu_dokumentu"), e);
		}
	}

	@Override
	public void updateDocumentText(ProductRef2 ref, String param) throws ServiceException {
		// Delegated synchronously to the controller on the caller's thread.
		premiumDb.updateReceiptText(ref, param);
	}

	/**
	 * Updates a document's references and items. It returns the record the task produced and
	 * reports failures with the state-change message keys.
	 */
	@Override
	public DataRecord updateProductDocument(ProductRef2 documentRef, ProductRef2 executionRef, ProductRef2 customerRef,
			RecordList documentItems, int changedBy) throws ServiceException {
		Callback callback = null;

		try {
			callback = getConnection();
            UpdateProductDocumentTask task = new UpdateProductDocumentTask(premiumDb, documentRef,
                    executionRef, customerRef, callback, documentItems, changedBy);

			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}

			return task.result;
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zmiany_stanu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zmiany_stanu_dokumentu"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zmiany_stanu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zmiany_stanu_dokumentu"), e);
		}
	}

	/**
	 * Updates a document note with status and number. It returns the task's string result when no
	 * error was recorded.
	 */
	@Override
	public String updateDocumentNote(ProductRef2 documentRef, ProductRef2 executionRef, DocumentStatus status,
			RecordList document, String number) throws ServiceException {
		Callback callback = null;

		try {
			callback = getConnection();
            UpdateDocumentNoteTask task = new UpdateDocumentNoteTask(premiumDb, documentRef,
                    executionRef, status, callback, document, number);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}

			return task.result;
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zmiany_stanu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zmiany_stanu_dokumentu"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zmiany_stanu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zmiany_stanu_dokumentu"), e);
		}
	}

	/**
	 * Marks a document as changed through a task. There is no result, and failures use the
	 * state-change messages.
	 */
	@Override
	public void markDocumentChanged(ProductRef2 ref) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();

			MarkDocumentChangedTask task = new MarkDocumentChangedTask(premiumDb, ref, callback);

			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zmiany_stanu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zmiany_stanu_dokumentu"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zmiany_stanu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zmiany_stanu_dokumentu"), e);
		}
	}

	/**
	 * Passes the numeric status to the task as given. The meaning of each value lies with the
	 * task.
	 */
	@Override
	public void updateDocumentStatus(ProductRef2 documentRef, int status) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();

			UpdateDocumentStatusTask task = new UpdateDocumentStatusTask(premiumDb, documentRef,
                    status, callback);

			new Thread(task).start();
			callback.waitForCompletion();

			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zmiany_stanu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zmiany_stanu_dokumentu"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zmiany_stanu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zmiany_stanu_dokumentu"), e);
		}
	}

	@Override
	public ReceiptDocument getDocumentSeries() {
		// Builds a new object on each call from this instance, the controller, the application
		// context and the logger. Nothing is cached here.
		return ProductFactory.create(this, premiumDb, PosApplication.getContext(), logger);
	}

	/**
	 * Returns a cursor of the agent's last imported documents. The import-related message is used
	 * for both logging and the thrown exception.
	 */
	@Override
	public RecordCursor getLastImportedDocuments(int agent)
			throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetLastImportedDocumentTask task = new GetLastImportedDocumentTask(premiumDb, agent,
					callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_ostatniego_importu_dokumnetow_do_minimarketa"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_ostatniego_importu_dokumnetow_do_minimarketa"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_ostatniego_importu_dokumnetow_do_minimarketa"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_ostatniego_importu_dokumnetow_do_minimarketa"),
					e);
		}
	}

	/**
	 * Collects the references of imported documents for the warehouse, with the id-only flag and
	 * the parameter count forwarded to the task.
	 */
	@Override
	public ProductRef2[] getImportedDocuments(ProductRef2 wharehouse,
			boolean isProductsIdOnly, int paramsNumber) throws ServiceException {

		Callback callback = null;
		try {
			callback = getConnection();
			GetImportedDocumentsTask task = new GetImportedDocumentsTask(premiumDb,
					wharehouse, isProductsIdOnly, paramsNumber, callback);

			new Thread(task).start();
			callback.waitForCompletion();

			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_ostatniego_importu_dokumnetow_do_minimarketa"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_ostatniego_importu_dokumnetow_do_minimarketa"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_ostatniego_importu_dokumnetow_do_minimarketa"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_ostatniego_importu_dokumnetow_do_minimarketa"),
					e);
		}
	}

	/**
	 * Loads a document by its number. Failures reuse the delivery-document message keys.
	 */
	@Override
	public DataRecord getDocumentByNumber(String documentNumber)
            throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetDocumentByNumberTask task = new GetDocumentByNumberTask(premiumDb, documentNumber,
					callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_dokumentu_dostawy"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_dokumentu_dostawy"),
					e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE,
					Messages.getBundle().getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_dokumentu_dostawy"),
					e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_dokumentu_dostawy"),
					e);
		}
	}

	/**
	 * Accepts an inventory record and forwards progress to the given listener. The error is
	 * checked before the interruption, as in getProduct.
	 */
	@Override
	public DataRecord acceptInventory(DataRecord record,
			ProgressListener acceptInventoryListener) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			AcceptInventoryTask task = new AcceptInventoryTask(premiumDb, record, callback,
					acceptInventoryListener);

			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
			if (task.interrupted != null) {
				throw task.interrupted;
			}

			return task.result;
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_przy_akceptacji_remanentu"), e);
			// This path joins the localized prefix and the cause's message directly. The
			// DataAccessException and interruption paths below keep only the original message.
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_podczas_zapisu_produku") + e.getMessage(), e);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_przy_akceptacji_remanentu"), e);
			throw new ServiceException(e.getMessage(), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_przy_akceptacji_remanentu"), e);
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Stores number as the counter value for the key and period. It has no result, and failures
	 * use the counter message keys.
	 */
	@Override
	public void updateDocumentCounter(int key, DatePeriod period, int number) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			UpdateDocumentCounterTask task = new UpdateDocumentCounterTask(premiumDb, key, period,
					number, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_licznika_dokumentow"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_licznika_dokumentow"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_licznika_dokumentow"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_licznika_dokumentow"), e);
		}
	}

	@Override
	public FormulaDefinition[] getFormulas() throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetFormulasTask task = new GetFormulasTask(premiumDb, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				List<FormulaDefinition> list = task.result;
				// The task must leave a non-null list on success. An empty list becomes an empty
				// array, and the elements keep the list's order.
				return list.toArray(new FormulaDefinition[list.size()]);
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_formul"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_formul"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_formul"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_formul"), e);
		}

	}

	/**
	 * Loads the formulas for one product and returns them as an array in the task's list order. An
	 * empty list gives an empty array.
	 */
	@Override
	public FormulaItem[] getFormulasForProduct(ProductRef2 ref) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetFormulasForProductTask task = new GetFormulasForProductTask(premiumDb, ref, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				List<FormulaItem> list = task.result;
				return list.toArray(new FormulaItem[list.size()]);
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_formul"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_formul"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_formul"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_formul"), e);
		}
	}

	/**
	 * Saves a record to the local database through a task, returning the stored record when no
	 * error was recorded.
	 */
	@Override
	public DataRecord saveDocumentToLocal(DataRecord record) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			SaveDocumentToLocalTask task = new SaveDocumentToLocalTask(premiumDb, record, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zapisu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zapisu_dokumentu"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_podczas_zapisu_dokumentu"),
					e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_zapisu_dokumentu"), e);
		}
	}

	@Override
	public DataRecord getRecipeDocument(ProductRef2 documentRef) throws ServiceException {
		// Loads a recipe document. The log entry uses a fixed literal, while the thrown message
		// comes from the bundle.
		Callback callback = null;
		try {
			callback = getConnection();
			GetRecipeDocumentTask task = new GetRecipeDocumentTask(premiumDb, documentRef, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, "Wystąpił błąd podczas odczytu dokumentu receptury", e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_dokumentu_receptury"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, "Wystąpił błąd podczas odczytu dokumentu receptury", e);
			throw new ServiceException(Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Blad_odczytu_dokumentu_receptury"), e);
		}
	}

	/**
	 * zatwierdź dokument
	 */
	@Override
	public DataRecord acceptDocument(DataRecord document)
			throws ServiceException {
		// Accepts a document. The interruption is checked before the error, and any exception is
		// caught by a single handler.
		Callback callback = null;
		try {
			callback = getConnection();
			AcceptDocumentTask task = new AcceptDocumentTask(premiumDb, document, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.interrupted != null) {
				throw task.interrupted;
			} else if (task.error != null) {
				throw task.error;
			}
			return task.result;
		} catch (Exception e) {
			// Every exception is rewrapped. The new message is the fixed text followed by the
			// cause's message with no separator.
			logger.log(Level.SEVERE, "Błąd podczas akceptacji dokumentu", e);
			throw new ServiceException("Błąd podczas akceptacji dokumentu" + e.getMessage(), e);
		}
	}

	/**
	 * pobierz listę kontraktów
	 */
	@Override
	public RecordCursor getContractList() throws ServiceException {
		// Returns a cursor over all contracts. The cursor is not closed here, and failures use a
		// fixed literal message.
		Callback callback = null;
		try {
			callback = getConnection();
			GetContractListTask task = new GetContractListTask(premiumDb, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
			return task.result;
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, "Błąd podczas odczytu listy kontraktów", e);
			throw new ServiceException("Błąd podczas odczytu listy kontraktów", e);
		}

		catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, "Błąd podczas odczytu listy kontraktów", e);
			throw new ServiceException("Błąd podczas odczytu listy kontraktów", e);

		}
	}

	/**
	 * pobierz listę kontraktów
	 */
	@Override
	public RecordCursor getContractListByType(ProductRef2 ref, DatePeriod d) throws ServiceException {
		// Same as getContractList, but restricted by the given reference and period, which are
		// passed to the task as given.
		Callback callback = null;
		try {
			callback = getConnection();
			GetContractListByTypeTask task = new GetContractListByTypeTask(premiumDb, ref, d, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
			return task.result;
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, "Błąd podczas odczytu listy kontraktów", e);
			throw new ServiceException("Błąd podczas odczytu listy kontraktów", e);
		}

		catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, "Błąd podczas odczytu listy kontraktów", e);
			throw new ServiceException("Błąd podczas odczytu listy kontraktów", e);

		}
	}

	/**
	 * The caller must supply the callback, because waitForCompletion is called on it directly. A
	 * null callback fails when that call is made.
	 */
	public void repairStockLevels(Callback callback) throws ServiceException {
		try {
			RepairStockLevelsTask task = new RepairStockLevelsTask(premiumDb, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, "Błąd podczas naprawy stanów magazynowych", e);
			throw new ServiceException("Błąd podczas naprawy stanów magazynowych", e);
		}

		catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, "Błąd podczas naprawy stanów magazynowych", e);
			throw new ServiceException("Błąd podczas naprawy stanów magazynowych", e);

		}
	}

	/**
	 * Resolves the VAT rate for a tax type at a date. The error is checked first, then the
	 * interruption.
	 */
	@Override
	public TaxRates getVatRateByType(DatePeriod currentdate, ProductRef2 taxType) throws ServiceException {
		Callback callback = null;
		try {
			callback = getConnection();
			GetVatRateByTypeTask task = new GetVatRateByTypeTask(premiumDb, callback, currentdate, taxType);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
			if (task.interrupted != null) {
				throw task.interrupted;
			} else if (task.result != null) {
				return TaxRatesFactory.create(task.result);
			}
			// Reached when the task finished without error or interruption but produced no record.
			// Callers must handle a null rate.
			return null;
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, "Błąd podczas odczytu stawki vat", e);
			throw new ServiceException("Błąd podczas odczytu stawki vat", e);
		}

		catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, "Błąd podczas odczytu stawki vat", e);
			throw new ServiceException("Błąd podczas odczytu stawki vat", e);

		}
	}

	/**
	 * szczegóły produktu
	 */
	@Override
	public DataRecord getProductByCriteria(ProductCriteria systemOption) throws ServiceException {
		// Loads a product record matching the criteria object using the thread-and-callback
		// sequence.
		Callback callback = null;
		try {
			callback = getConnection();
			GetProductByRecordTask task = new GetProductByRecordTask(premiumDb, systemOption, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			} else {
				return task.result;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_przy_odczycie_produktu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_towaru"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_przy_odczycie_produktu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_towaru"), e);
		}

	}

	@Override
	public void updateProduct(DataRecord oldProductRecord, DataRecord productRecord,
				  final DataRecord[] barcodeRecordList, int isBarcodeArrayModified, final DataList items)
			throws ServiceException {
		// Forwards the old and new product records, the barcode array, the modification flag and
		// the item list to one task. It returns nothing when the task reports no error.
		Callback callback = null;
		try {
			callback = getConnection();
			UpdateProductTask task = new UpdateProductTask(premiumDb, oldProductRecord, productRecord,
                    barcodeRecordList, isBarcodeArrayModified, items, callback);
			new Thread(task).start();
			callback.waitForCompletion();
			if (task.error != null) {
				throw task.error;
			}
		} catch (ServiceException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_przy_odczycie_produktu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_towaru"), e);
		} catch (InterruptedOperationException e) {
			logger.log(Level.SEVERE, Messages
					.getBundle()
					.getString("TMiniMarketDatabase.Wystapil_blad_przy_odczycie_produktu"), e);
			throw new ServiceException(Messages.getBundle().getString("TMiniMarketDatabase.Blad_odczytu_towaru"), e);
		}
	}

}
