/*
 * Connects a product catalogue held in a DataAccess2 storage with a local ProductCache and serves
 * it through ProductSource. Most reads and writes follow one sequence: build a task object that
 * holds this manager, the arguments and a Callback from AppContext.createConnection, run it on a
 * new Thread, wait on the Callback, then rethrow any error the task stored as StorageException or
 * ProductLookupException. When cacheMode is ALL, lookups by code and by article id go to the cache
 * first. cacheMode also decides how setCallback behaves and, together with eventMode, whether
 * storage listeners get registered. The locked flag short-circuits lockStock, and setListener must
 * run before either getViewModel overload, because both read settings from the listener.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.CompanyProfile;

/**
 * Klasa zarządzająca abstrakcyjnym połączeniem bazy danych towarów oraz jej cache lokalnym
 */
public class ProductManager implements ProductSource {

    /**
     * Storage backend. The access-level, stock-flag, availability, external-id and attribute
     * methods call it directly, as do buildProductItem, loadProductSummaries and
     * registerListeners; the tasks are also handed this manager.
     */
    DataAccess2 storage = null;
    /**
     * While true, lockStock returns true at once and starts no write task. Only setLocked changes
     * it, and it starts as false.
     */
    private boolean locked = false;
    /**
     * Null until setListener runs. Both getViewModel overloads call getSettings on it, so they
     * need a non-null listener set first or they fail with NullPointerException.
     */
    private CacheListener listener = null;
    ExecutorService executor;
    /**
     * Buffer read by getProductsByCode and getProductsByArticleId when cacheMode is ALL. It is
     * passed to the view model factory and receives the callback in setCallback whenever cacheMode
     * is not NONE.
     */
    ProductCache cache = null;
    /**
     * Tryb obsługi zdarzeń;
     * NONE - nie rejestruj słuchaczy magazynu
     */
    private CacheMode eventMode = CacheMode.ALL;
    /**
     * ALL sends code and article lookups to cache first. NONE stops registerListeners from adding
     * anything and makes setCallback run the callback immediately. Any other value sends those
     * lookups straight to the database.
     */
    private CacheMode cacheMode = CacheMode.ALL;

    /**
     * Konstruktor menadżera towarów
     *
     * @param storage    magazyn towarów
     * @param eventMode  tryb obsługi zdarzeń
     * @param executor   wykonawca zadań
     * @param cache      bufor magazynu towarów
     * @param cacheMode  tryb buforowania
     */
    public ProductManager(DataAccess2 storage, CacheMode eventMode,
                   ExecutorService executor, ProductCache cache, CacheMode cacheMode) {
        // The constructor only stores its arguments. No storage listener exists until setListener
        // is called, and the eventMode passed here decides whether that call registers any.
        this.storage = storage;
        this.eventMode = eventMode;
        this.executor = executor;
        this.cache = cache;
        this.cacheMode = cacheMode;
    }

    /**
     * Stores the listener, then registers storage listeners unless eventMode is NONE. Each call
     * made while eventMode and cacheMode are both not NONE adds two new listener objects, so
     * calling it twice registers both kinds twice.
     */
    public void setListener(CacheListener listener) {
        this.listener = listener;
        if (eventMode != CacheMode.NONE) {
            registerListeners();
        }
    }

    /**
     * Adds the product and stock cache listeners, each built around this manager, but only when
     * cacheMode is not NONE. For example, with eventMode ALL and cacheMode NONE, setListener
     * stores the listener and adds nothing to storage.
     */
    private void registerListeners() {
        if (cacheMode != CacheMode.NONE) {
            storage.addListener(new ProductCacheListener(this));
            storage.addListener(new StockCacheListener(this));
        }
    }

    /**
     * Taken straight from storage. buildProductItem reads it to decide whether stock is shown:
     * only YES and INFO show it.
     */
    @Override
    public AccessLevel getAccessLevel() {
        return storage.getAccessLevel();
    }


    @Override
    public boolean isStockEnabled() {
        return storage.isStockEnabled();
    }

    /**
     * Runs a ReadStateTask on a fresh thread and waits on its Callback. The task's result and
     * error fields are read only after await returns, so the task must have set them by then. The
     * raw result becomes an Amount through AmountFactory.of. Any Exception, including the task's
     * own error, is logged as SEVERE and replaced by a StorageException built from a fixed message
     * alone, so the log is where the original detail appears.
     */
    @Override
    public Amount getStock(final ProductRef2 product) throws StorageException {
        try {
            Callback connection = AppContext.createConnection();
            ReadStateTask task = new ReadStateTask(this, product, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            Amount amount = AmountFactory.of(task.result);
            return amount;
        } catch (Exception ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd przy odczycie stanu z magazynu", ex);
            throw new StorageException("Wystąpił błąd przy odczycie stanu magazynu");
        }
    }

    /**
     * Returns true when stock covers the request: stock 5 and amount 3 give compareTo >= 0. With
     * stock 2 and amount 3 it looks up recipe templates, using a zero-amount key with strict set
     * to false, and returns true whenever that lookup gives a non-null list, however large the
     * shortfall. StorageException from either call propagates.
     */
    @Override
    public boolean hasStock(final ProductRef2 product, Amount amount) throws StorageException {
        Amount avail = getStock(product);
        if (avail.compareTo(amount) >= 0) {
            return true;
        } else {
            // sprawdź, czy receptura
            RecipeTemplateList templates = findRecipeTemplates(new StockKey(product, AmountFactory.ZERO), false);
            if (templates != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns true with no storage write while locked is set. Otherwise the Tristate decides
     * recipe handling: YES turns it on, NO or null turns it off, and any other value turns it on
     * only when the template lookup returns non-null. The task's Boolean result is unboxed, so it
     * must be non-null whenever error is null. Only DatabaseException and
     * InterruptedOperationException are mapped here, both logged as SEVERE with the same message;
     * a StorageException from the template lookup passes through unchanged.
     */
    @Override
    public boolean lockStock(final ProductRef2 product, final Amount quantity, final Tristate recipe)
            throws StorageException {
        if (locked) {
            return true;
        }
        final boolean enableRecipe;
        if (recipe == Tristate.YES) {
            enableRecipe = true;
        } else if (recipe != null && recipe != Tristate.NO) {
            // An undetermined value enables recipe handling when the product has recipe templates,
            // with the same null test as hasStock.
            RecipeTemplateList templates = findRecipeTemplates(new StockKey(product, AmountFactory.ZERO), false);
            enableRecipe = (templates != null);
        } else {
            // NO, and null, disable recipe handling.
            enableRecipe = false;
        }

        try {
            Callback connection = AppContext.createConnection();
            WriteLockTask task = new WriteLockTask(this, product, quantity, enableRecipe, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            // The unboxed result is wrapped in a new Boolean and unboxed again for the boolean
            // return, so true or false passes through unchanged.
            return new Boolean(task.result.booleanValue());
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Wystąpił błąd przy zapisie blokady ilości towaru", ex);
            throw new StorageException("Wystąpił błąd przy zapisie blokady ilości towaru");
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Wystąpił błąd przy zapisie blokady ilości towaru", ex);
            throw new StorageException("Wystąpił błąd przy zapisie blokady ilości towaru");
        }
    }

    /**
     * Tasks of this kind carry two error fields, checked in order. error, caught as
     * DatabaseException, is logged and replaced by a generic ProductLookupException. error2,
     * caught as DataAccessException, keeps its own message and is not logged. An interrupted wait
     * is handled the same way as error2.
     */
    @Override
    public DataRecord getProductRecord(final ProductRef2 product) throws ProductLookupException {
        try {
            Callback connection = AppContext.createConnection();
            ReadProductRecordTask task = new ReadProductRecordTask(this, product, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            if (task.error2 != null) {
                throw task.error2;
            }
            // Returned only after both error fields are found null.
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Wystąpił błąd przy odczycie produktu", ex);
            throw new ProductLookupException("Błąd odczytu towaru", ex);
        } catch (DataAccessException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        }
    }

    /**
     * Sets the product's active flag through an ActivateProductTask. Nothing is returned, so
     * success shows only as the absence of an exception. Database errors are logged before
     * wrapping; an interruption is wrapped without logging.
     */
    @Override
    public void activateProduct(final ProductRef2 product, final boolean active) throws StorageException {
        try {
            Callback connection = AppContext.createConnection();
            ActivateProductTask task = new ActivateProductTask(this, product, active, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            return;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Wystąpił błąd przy aktywacji produktu", ex);
            throw new StorageException("Błąd aktywacji towaru", ex);
        } catch (InterruptedOperationException ex) {
            throw new StorageException(ex.getMessage(), ex);
        }
    }

    /**
     * Same run-and-wait sequence as the other reads. It returns the task's string once the single
     * error field is found null, and maps errors as activateProduct does.
     */
    @Override
    public String getKitDescription(final ProductRef2 product) throws StorageException {
        try {
            Callback connection = AppContext.createConnection();
            ReadKitTask task = new ReadKitTask(this, product, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Wystąpił błąd przy odczycie kompletu dla produktu", ex);
            throw new StorageException("Błąd odczytu kompletu dla produktu", ex);
        } catch (InterruptedOperationException ex) {
            throw new StorageException(ex.getMessage(), ex);
        }
    }

    /**
     * Pobiera zdefiniowane przez listę towarów
     *
     * @param products lista towarów do pobrania
     * @return
     * @throws ProductLookupException
     */
    @Override
    public List<ProductItem> getProductItems(List<ProductRef> products) throws ProductLookupException {
        // Each ProductRef is reduced to its ProductRef2 through getRef before the task sees it. An
        // empty list gives an empty refs2, while a null list throws NullPointerException in the
        // loop.
        List<ProductRef2> refs2 = new ArrayList<ProductRef2>();
        for (ProductRef that : products) {
            refs2.add(that.getRef());
        }
        try {
            Callback connection = AppContext.createConnection();
            ReadProductsByRefsTask task = new ReadProductsByRefsTask(this, refs2, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            // The task's result is returned with no error-field check; an interrupted wait is the
            // only failure this method turns into ProductLookupException.
            return task.result;
        } catch (InterruptedOperationException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads a single item by id. Error mapping matches getProductRecord: two error fields, with
     * only the DatabaseException path logged.
     */
    @Override
    public ProductItem getProduct(final ProductRef2 product) throws ProductLookupException {
        try {
            Callback connection = AppContext.createConnection();
            ReadProductByIdTask task = new ReadProductByIdTask(this, product, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            if (task.error2 != null) {
                throw task.error2;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Wystąpił błąd przy odczycie produktu", ex);
            throw new ProductLookupException("Błąd odczytu towaru", ex);
        } catch (DataAccessException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads a single item by code. This method does not consult cache, unlike getProductsByCode,
     * and its errors map as in getProduct.
     */
    @Override
    public ProductItem getProductByCode(String code) throws ProductLookupException {
        try {
            Callback connection = AppContext.createConnection();
            ReadProductByCodeTask task = new ReadProductByCodeTask(this, code, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            if (task.error2 != null) {
                throw task.error2;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Wystąpił błąd przy odczycie produktu", ex);
            throw new ProductLookupException("Błąd odczytu towaru", ex);
        } catch (DataAccessException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        }
    }

    /**
     * Zapisuje nowy lub modyfikuje istniejący towar
     *
     * @param product towar
     * @throws StorageException
     */
    @Override
    public void saveProduct(ProductWriter product) throws StorageException {

        try {
            if (false) {
                throw (RecordException) null;
            }
            DataRecord record;
            Callback connection = AppContext.createConnection();
            // A RecordException thrown anywhere in this try block, including by toRecord, is
            // logged and wrapped in a StorageException whose message ends with the original one.
            record = product.toRecord();

            // dla obsługi kodów floty dodaj ustawienie
            if (AppSettings.isFleetEnabled() && !Settings.getInstance().isFleetCodeSkipped()) {
                DataMap update = new DataMap();
                update.put("SaveFleetCode", true);
                record = RecordUtils.merge(record, update);
            }

            SaveProductTask task = new SaveProductTask(this, record, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            // jeżeli zapis produktu się udał, bezwzględnie ustaw
            // jego identyfikator, nawet jeśli wystąpi błąd
            DataRecord result = task.result;
            // setId is skipped when the result is null, lacks a ProductId field, or holds a null
            // or empty ref, so the product keeps whatever id it already had.
            if (result != null && result.hasField("ProductId")) {
                ProductRef2 refId = result.getRef("ProductId");
                if (refId != null && !refId.isEmpty()) {
                    product.setId(refId);
                }
            }
            if (task.error != null) {
                throw task.error;
            }
            if (task.error2 != null) {
                throw task.error2;
            }
            // Runs only when neither error field is set. After a failed save the product's record
            // is unchanged, although its id may already have been updated above.
            product.setRecord(task.result);
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Wystąpił błąd przy zapisie produktu", ex);
            throw new StorageException("Błąd podczas zapisu produktu: " + ex.getMessage(), ex);
        } catch (RecordException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Wystąpił błąd przy zapisie produktu", ex);
            throw new StorageException("Błąd podczas zapisu produktu: " + ex.getMessage(), ex);
        } catch (DataAccessException ex) {
            throw new StorageException(ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            throw new StorageException(ex.getMessage(), ex);
        }
    }

    /**
     * Zapisuje informację o produktach do wydruku etykiety, które wymagają wydruku
     *
     * @throws StorageException
     */
    @Override
    public void writeLabelProducts(HashSet<ProductRef2> listToWrite) throws StorageException {
        // Passes the whole set of refs to one write task. A database error is logged with a
        // bracketed method tag and rewrapped with the original message appended; an interruption
        // keeps its own message.
        try {
            Callback connection = AppContext.createConnection();
            WriteLabelProductsTask task = new WriteLabelProductsTask(this, listToWrite, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "[writeProductsPrintLabel] Wystąpił błąd przy zapisie produktu", ex);
            throw new StorageException("[writeProductsPrintLabel] Błąd podczas zapisu produktu: " + ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            throw new StorageException(ex.getMessage(), ex);
        }
    }

    /**
     * Pobiera produkty, które muszą zostać wydrukowane
     *
     * @return
     * @throws StorageException
     */
    @Override
    public HashSet<ProductRef2> readProductsNotPrinted() throws StorageException {
        // Returns the set built by the task once error is null, with the same tagged error mapping
        // as writeLabelProducts.
        try {
            Callback connection = AppContext.createConnection();
            ReadProductsNotPrintedTask task = new ReadProductsNotPrintedTask(this, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "[readProductsNotPrintLabel] Wystąpił błąd przy zapisie produktu", ex);
            throw new StorageException("[readProductsNotPrintLabel] Błąd podczas zapisu produktu: " + ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            throw new StorageException(ex.getMessage(), ex);
        }
    }

    /**
     * Odczytuje listę products
     *
     * @param code
     * @return
     */
    private ProductRef2[] findProductsByCode(String code) throws ProductLookupException {
        // Database lookup behind getProductsByCode. Either the array is filled or an exception
        // leaves the method, so a normal return is non-null provided the task set a non-null
        // result. Both error fields are checked, as in the single-item reads.
        ProductRef2[] result = null;
        try {
            Callback connection = AppContext.createConnection();
            FindProductsByCodeTask task = new FindProductsByCodeTask(this, code, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            if (task.error2 != null) {
                throw task.error2;
            }
            // The loop builds a new array of the same length holding each ref's copy() result;
            // three refs from the task give three copies.
            ProductRef2[] rows = task.result;
            result = new ProductRef2[rows.length];
            for (int i = 0; i < rows.length; i++) {
                result[i] = rows[i].copy();
            }
        } catch (DatabaseException ex) {
            // The message is the bundle text, then ": ", then the code; for code ABC it ends in ":
            // ABC". It is logged only at FINE. With simple errors enabled, a fixed sentence
            // replaces it before the exception is built.
            String message = Messages.getBundle().getString("TProductManager.Nie_ma_towaru_o_kodzie") + ": " + code;
            AppContext.getLogger().log(Level.FINE, message);
            if (Settings.getInstance().isSimpleErrors()) {
                message = "Nie znaleziono towaru! Odłóż towar lub poproś o pomoc kogoś z obsługi.";
            }
            throw new ProductLookupException(message, ex);
        } catch (DataAccessException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            // An interrupted wait is reported as a missing product with the code appended, and the
            // interruption is not passed to the new exception.
            AppContext.getLogger().log(Level.FINE, "Nie ma w bazie produktu o kodzie: " + code);
            throw new ProductLookupException(Messages.getBundle().getString("TProductManager.Nie_ma_towaru_o_kodzie")
                    + ": " + code);
        }
        return result;
    }

    /**
     * Odczytuje listę produktów z zakresu
     *
     * @param codeFrom kod początkowy
     * @param codeTo   kod końcowy
     * @return
     */
    private ProductRef2[] readProductsInRange(String codeFrom, String codeTo, boolean isExactly) throws ProductLookupException {
        // Same flow as findProductsByCode, but with a code range and an exact-match flag. Its
        // messages name no code, so the database-error text is the bundle entry alone.
        ProductRef2[] result = null;
        try {
            Callback connection = AppContext.createConnection();
            FindProductsInRangeTask task = new FindProductsInRangeTask(this, codeFrom, codeTo, isExactly, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            if (task.error2 != null) {
                throw task.error2;
            }
            ProductRef2[] rows = task.result;
            result = new ProductRef2[rows.length];
            for (int i = 0; i < rows.length; i++) {
                result[i] = rows[i].copy();
            }
        } catch (DatabaseException ex) {
            String message = Messages.getBundle().getString("TProductManager.Nie_ma_towaru_o_kodzie");
            AppContext.getLogger().log(Level.FINE, message);
            if (Settings.getInstance().isSimpleErrors()) {
                message = "Nie znaleziono towaru! Odłóż towar lub poproś o pomoc kogoś z obsługi.";
            }
            throw new ProductLookupException(message, ex);
        } catch (DataAccessException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.FINE, "Nie ma w bazie produktu o kodzie: ");
            throw new ProductLookupException(Messages.getBundle().getString("TProductManager.Nie_ma_towaru_o_kodzie")
                    + ": ");
        }
        return result;
    }


    /**
     * Pobiera listę towarów połączonych z produktem o wskazanym id
     *
     * @param articleId identyfikator produktu
     * @return tabela towarów
     */
    private ProductRef2[] findProductsByArticleId(Integer articleId) {
        // Returns the task's items with no error-field check. An interrupted wait is logged at
        // FINE and yields an empty array, so no exception leaves this method through that path.
        try {
            Callback connection = AppContext.createConnection();
            FindProductsByArticleTask task = new FindProductsByArticleTask(this, articleId, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            return task.items;
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.FINE,
                    "Błąd listenera przy odczycie produktów w oparciu o articleId  :" + articleId);
            return new ProductRef2[0];
        }
    }

    /**
     * Pobiera listę towarów połączonych z danym towarem
     *
     * @param articleId id produktu
     * @return lista towarów połączonych z produktem o wskazanym Id
     */
    @Override
    public ProductRef2[] getProductsByArticleId(int articleId) {
        // In mode ALL a cache miss is only logged, and the starting empty array is returned
        // without querying the database: article 7 missing from the buffer gives length 0. Every
        // other mode reads the database directly.
        ProductRef2[] products = {};
        if (cacheMode == CacheMode.ALL) {
            try {
                // czytaj z bufora
                products = cache.findByArticleId(articleId);
            } catch (CacheMissException ex) {
                AppContext.getLogger().log(Level.FINE, "Nie ma w buforze produktów o artykule: " + articleId);
            }
        } else {
            // czytaj bezpośrednio z bazy
            products = findProductsByArticleId(articleId);
        }
        return products;
    }

    /**
     * Odczytuje listę produktów o podanym kodzie
     *
     * @param code kod towaru
     * @return tablica identyfikatorów towarów
     */
    @Override
    public ProductRef2[] getProductsByCode(String code) throws ProductLookupException {
        ProductRef2[] products;
        // In mode ALL a CacheMissException falls back to a database lookup, so a product absent
        // from the buffer can still be found. Other modes go to the database every time. Errors
        // from the database path arrive as ProductLookupException.
        if (cacheMode == CacheMode.ALL) {
            try {
                // czytaj z bufora
                products = cache.findByCode(code);
            } catch (CacheMissException ex) {
                AppContext.getLogger().log(Level.FINE, "Nie ma w buforze produktu o kodzie: " + code);
                products = findProductsByCode(code);
            }
        } else {
            products = findProductsByCode(code);
        }
        return products;
    }

    /**
     * Odczytuje listę produktów w zakresie
     *
     * @param codeFrom kod początkowy
     * @param codeTo   kod końcowy
     * @return tablica identyfikatorów towarów
     */
    @Override
    public ProductRef2[] findProductsInRange(String codeFrom, String codeTo, boolean exactMatch) throws ProductLookupException {
        // Range queries always go to the database, whatever cacheMode holds.
        return readProductsInRange(codeFrom, codeTo, exactMatch);
    }

    /**
     * Odczytuje towar o numerze seryjnym
     *
     * @param serialNos numery seryjne
     * @return mapę serial -> ilość
     */
    @Override
    public HashMap<String, Amount> findStockBySerials(String[] serialNos) throws ProductLookupException {
        // Returns the task's serial-to-amount map. Error messages list the serials through
        // Arrays.toString, so {"A1","B2"} appears as "[A1, B2]". The database error is passed to
        // the exception, but the interruption is not.
        try {
            Callback connection = AppContext.createConnection();
            FindQuantitiesBySerialTask task = new FindQuantitiesBySerialTask(this, serialNos, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            if (task.error2 != null) {
                throw task.error2;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.FINE, "Nie ma w bazie towaru o numerze seryjnym: " + Arrays.toString(serialNos));
            throw new ProductLookupException("Nie ma towaru o numerze seryjnym: " + Arrays.toString(serialNos), ex);
        } catch (DataAccessException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.FINE, "Nie ma w bazie produktu o numerze seryjnym: " + Arrays.toString(serialNos));
            throw new ProductLookupException("Nie ma towaru o numerze seryjnym: " + Arrays.toString(serialNos));
        }
    }

    /**
     * Odczytuje listę produktów zawierającą <tt>serialNo</tt>
     *
     * @param serialNo numer seryjny
     * @return tablica rekordów towarów
     */
    @Override
    public DataRecord[] findProductsBySerial(String serialNo) throws ProductLookupException {
        // Returns the records that match one serial number. Errors are mapped as in
        // findStockBySerials, with the single serial in the message.
        try {
            Callback connection = AppContext.createConnection();
            FindProductsBySerialTask task = new FindProductsBySerialTask(this, serialNo, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            if (task.error2 != null) {
                throw task.error2;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.FINE, "Nie ma w bazie towaru o numerze seryjnym: " + serialNo);
            throw new ProductLookupException("Nie ma towaru o numerze seryjnym: " + serialNo, ex);
        } catch (DataAccessException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.FINE, "Nie ma w bazie produktu o numerze seryjnym: " + serialNo);
            throw new ProductLookupException("Nie ma towaru o numerze seryjnym: " + serialNo);
        }
    }

    /**
     * Odczytuje listę partii dla produktów o zadanych identyfikatorach
     *
     * @param products identyfikatory towarów
     * @return mapa: identyfikator -> lista partii
     */
    @Override
    public HashMap<String, RecordList> findBatches(ProductRef2[] products) throws ProductLookupException {
        // Returns batch lists keyed by string for the given refs. It uses the two-error pattern,
        // and database errors and interruptions are both logged at FINE.
        try {
            Callback connection = AppContext.createConnection();
            FindBatchesTask task = new FindBatchesTask(this, products, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            if (task.error2 != null) {
                throw task.error2;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.FINE, "Nie ma partii dla towaru: ");
            throw new ProductLookupException("Nie ma partii dla towaru: ", ex);
        } catch (DataAccessException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.FINE, "Nie ma partii dla towaru: ");
            throw new ProductLookupException("Nie ma partii dla towaru: ");
        }
    }

    /**
     * Usuwa wskazany produkt
     *
     * @param product identyfikator towaru
     */
    @Override
    public void deleteProduct(final ProductRef2 product) throws StorageException {

        // Database errors and interruptions are both logged as SEVERE and wrapped in a
        // three-argument StorageException whose middle argument is empty.
        try {
            Callback connection = AppContext.createConnection();
            DeleteProductTask task = new DeleteProductTask(this, product, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas usuwania produktu", ex);
            throw new StorageException("Błąd podczas usuwania produktu", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas usuwania produktu", ex);
            throw new StorageException("Błąd podczas usuwania produktu", "", ex);
        }
    }

    /**
     * Zwraca model wszystkich produktów (do przeglądania w formularzu)
     *
     * @return
     */
    @Override
    public ProductViewModel getViewModel() {
        // Builds the browse model over cache, using the shop, workstation and operator from
        // CompanyProfile and the application logger, with both boolean flags false. listener must
        // already be set.
        return ProductViewFactory.create(cache, CompanyProfile.getShop(),
                CompanyProfile.getWorkstation(), listener.getSettings(),
                CompanyProfile.getOperator(),
                AppContext.getLogger(), false, false);
    }

    /**
     * Zwraca model wszystkich produktów
     *
     * @return
     */
    @Override
    public ProductViewModel getViewModel(boolean asPromotion) {
        // Arguments match the no-argument overload except the last, which is asPromotion, so
        // getViewModel() gives the same call as getViewModel(false).
        return ProductViewFactory.create(cache, CompanyProfile.getShop(),
                CompanyProfile.getWorkstation(), listener.getSettings(),
                CompanyProfile.getOperator(),
                AppContext.getLogger(), false, asPromotion);
    }

    /**
     * Informuje, czy magazyn towarów w odpowiednim trybie
     */
    @Override
    public boolean isStorageAvailable() {
        // Answers only whether storage accepts DataType.PRODUCT; whether storage is ready is
        // reported separately by isAvailable.
        return storage.acceptsType(DataType.PRODUCT);
    }

    /**
     * Odczytuje rekord towaru przechowywany w magazynie
     *
     * @param product identyfikator produktu
     * @return rekord towaru
     */
    private DataRecord readProductRecord(final ProductRef2 product) {
        // Reads one product through a one-element array task. The inner catches map database
        // errors and interruptions to StorageException. The outer catch passes that, or any other
        // Throwable, through sneakyThrow, so this method declares no checked exception yet can
        // still throw StorageException.
        try {
            try {
                Callback connection = AppContext.createConnection();
                ProductRef2[] products = {product};
                ReadSingleProductTask task = new ReadSingleProductTask(this, products, connection);
                Thread thread = new Thread(task);
                thread.start();
                connection.await();
                if (task.error != null) {
                    throw task.error;
                }
                return task.result;
            } catch (DatabaseException ex) {
                AppContext.getLogger().log(Level.SEVERE, "Brak produktu w bazie", ex);
                throw new StorageException("Brak produktu w bazie", "", ex);
            } catch (InterruptedOperationException ex) {
                AppContext.getLogger().log(Level.SEVERE, "Brak produktu w bazie", ex);
                throw new StorageException("Brak produktu w bazie", "", ex);
            }
        } catch (Throwable thrown) {
            // wyjątek kontrolowany przekazywany bez deklaracji w sygnaturze
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Odczytuje rekord towaru przechowywany w magazynie
     *
     * @param product identyfikator produktu
     * @param period  okres, z którego obliczany jest stan
     * @return rekord towaru
     */
    private DataRecord readProductWithOptions(final ProductRef2 product, DatePeriod period) throws StorageException {
        // Like a single-product read, except the task also receives the period over which stock is
        // computed. It declares StorageException in the normal way.
        try {
            Callback connection = AppContext.createConnection();
            ReadProductWithOptionsTask task = new ReadProductWithOptionsTask(this, product, connection, period);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Brak produktu w bazie", ex);
            throw new StorageException("Brak produktu w bazie", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Brak produktu w bazie", ex);
            throw new StorageException("Brak produktu w bazie", "", ex);
        }
    }

    /**
     * Pobiera rekord produktu
     *
     * @param product identyfikator produktu
     * @return rekord towaru
     */
    @Override
    public DataRecord getProductRecordSafe(final ProductRef2 product) {
        // Callers are not made to catch StorageException, yet it can still reach them through
        // readProductRecord.
        return readProductRecord(product);
    }

    /**
     * Pobiera rekord produktu z danymi z okresu
     *
     * @param product identyfikator produktu
     * @param period  okres, z którego obliczany jest stan
     * @return rekord produktu
     * @throws StorageException
     */
    @Override
    public DataRecord getProductRecord(final ProductRef2 product, DatePeriod period) throws StorageException {
        return readProductWithOptions(product, period);
    }

    /**
     * Pobiera pierwszy rekord produktu z listy
     *
     * @param product identyfikator produktu
     * @return rekord towaru
     */
    @Override
    public DataRecord getFirstProductRecord(final ProductRef2 product) throws StorageException {
        ProductRef2[] products = {product};
        // Index 0 assumes readProducts returns at least one record for the single ref; an empty
        // array would raise ArrayIndexOutOfBoundsException.
        return readProducts(products)[0];
    }

    /**
     * Odczytuje rekordy towarów przechowywane w magazynie
     *
     * @param products tablica identyfikatorów produktu
     * @return tablica rekordów produktów
     */
    private DataRecord[] readProducts(final ProductRef2[] products) throws StorageException {
        // Shared by getFirstProductRecord and getProductRecords. It returns the task's array once
        // error is null.
        try {
            Callback connection = AppContext.createConnection();
            ReadProductsTask task = new ReadProductsTask(this, products, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Brak produktu w bazie", ex);
            throw new StorageException("Brak produktu w bazie", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Brak produktu w bazie", ex);
            throw new StorageException("Brak produktu w bazie", "", ex);
        }
    }

    /**
     * Ustawia zadanie wykonywane przez bufor; bez bufora wykonuje je od razu
     *
     * @param callback zadanie do wykonania
     */
    @Override
    public void setCallback(Callback callback) {
        // In any mode other than NONE the callback goes to the cache, including a null one. In
        // NONE it runs at once on the calling thread, and a null callback is ignored.
        if (cacheMode != CacheMode.NONE) {
            cache.setCallback(callback);
        } else {
            if (callback != null) callback.run();
        }
    }

    /**
     * Informuje, czy magazyn jest gotowy
     *
     * @return true, jeżeli magazyn jest gotowy
     */
    @Override
    public boolean isAvailable() {
        return storage.isAvailable();
    }

    /**
     * Odczytuje listę zworów receptur dla podanych towarów
     *
     * @param products towary
     * @return lista zworów receptur
     * @throws StorageException w przypadku błędu połączenia z bazą
     */
    @Override
    public RecipeLinkList findRecipeLinks(ArrayList<StockKey> products, boolean strict)
            throws StorageException {
        // Reads recipe links for the given stock keys. Database errors and interruptions are both
        // logged as SEVERE and wrapped in a StorageException whose middle argument is empty.
        try {
            Callback connection = AppContext.createConnection();
            ReadRecipeLinksTask task = new ReadRecipeLinksTask(this, products, connection, false);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            return task.links;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd przy odczycie listy zworców receptur do drukfiska", ex);
            throw new StorageException("Błąd przy odczycie listy zworców receptur do drukfiska", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Brak produktu w bazie", ex);
            throw new StorageException("Brak produktu w bazie", "", ex);
        }
    }

    /**
     * Odczytuje listę wzorców receptur dla podanego towaru docelowego
     *
     * @param product towar, do którego należą wzorce
     * @return lista wzorców receptur
     * @throws StorageException w przypadku błędu połączenia z bazą
     */
    @Override
    public RecipeTemplateList findRecipeTemplates(StockKey product, boolean strict)
            throws StorageException {
        // hasStock and lockStock call this with a zero-amount key and strict set to false, and
        // treat any non-null return as a sign of recipe templates. Whether this task returns null
        // or an empty list when there are none therefore changes what both methods report.
        try {
            Callback connection = AppContext.createConnection();
            ReadRecipeTemplateTask task = new ReadRecipeTemplateTask(this, product, connection, strict);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            return task.templates;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd przy odczycie listy wzorców receptur do drukfiska", ex);
            throw new StorageException("Błąd przy odczycie listy wzorców receptur do drukfiska", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Brak produktu w bazie", ex);
            throw new StorageException("Brak produktu w bazie", "", ex);
        }
    }

    /**
     * Odczytuje listę wzorców receptur dla podanego towaru docelowego
     *
     * @param product  towar, do którego należą wzorce
     * @return lista wzorców receptur
     * @throws StorageException w przypadku błędu połączenia z bazą
     */
    @Override
    public RecipeTemplateList findRecipeTemplates(StockKey product, ArrayList<StockKey> products, boolean surparts)
            throws StorageException {
        // Looks up templates for a target product against a list of stock keys, with the same
        // run-and-wait sequence and error mapping as the single-key overload.
        try {
            Callback connection = AppContext.createConnection();
            ReadRecipeTemplatesTask task =
                    new ReadRecipeTemplatesTask(this, product, products, connection, false);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            return task.templates;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd przy odczycie listy wzorców receptur do drukfiska", ex);
            throw new StorageException("Błąd przy odczycie listy wzorców receptur do drukfiska", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Brak produktu w bazie", ex);
            throw new StorageException("Brak produktu w bazie", "", ex);
        }
    }

    /**
     * Pobiera ProductRef na podstawie ExtId
     *
     * @param externalId ExtId
     * @return prodykt refa
     */
    @Override
    public ProductRef2 findProductIdByExternalId(String externalId) throws StorageException {
        // Calls storage directly on the calling thread, with no task. Any Throwable, runtime
        // exceptions and errors included, is logged as SEVERE with a bracketed tag and wrapped in
        // StorageException.
        try {
            return storage.findIdByExternalId(externalId);
        } catch (Throwable e) {
            AppContext.getLogger().log(Level.SEVERE, "[readProductIdByExtId] " + e.getMessage(), e);
            throw new StorageException("Błąd przy odczycie id towaru dla podanego ExternalId", "", e);
        }
    }

    /**
     * Modyfikuje status blokady produktu
     *
     * @param status true - zapis blokady ilości towaru jest pomijany
     */
    @Override
    public void setLocked(boolean status) {
        // The only writer of locked. While it is true, every lockStock call reports success
        // without touching storage.
        this.locked = status;
    }

    /**
     * Odczytuje rekordy przechowywane w magazynie dla produktów o wskazanych identyfikatorach
     *
     * @param products tabela identyfikatorów towarów
     * @return tablica rekordów towarów
     * @throws StorageException
     */
    @Override
    public DataRecord[] getProductRecords(ProductRef2[] products) throws StorageException {
        return readProducts(products);
    }

    /**
     * Odczytuje rekordy przechowywane w magazynie dla produktów o wskazanych identyfikatorach
     *
     * @param products tabela identyfikatorów towarów
     * @return mapa towarów, gdzie kluczem jest identyfikator towaru
     * @throws StorageException
     */
    @Override
    public HashMap<Integer, DataRecord> getProductRecordsById(ProductRef2[] products) throws StorageException {
        // Returns records keyed by Integer instead of an array, with the same error mapping as
        // readProducts.
        try {
            Callback connection = AppContext.createConnection();
            ReadProductsMapTask task = new ReadProductsMapTask(this, products, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Brak produktu w bazie", ex);
            throw new StorageException("Brak produktu w bazie", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Brak produktu w bazie", ex);
            throw new StorageException("Brak produktu w bazie", "", ex);
        }
    }

    /**
     * Pobiera profil parti o wskazanym identyfikatorze
     *
     * @param id identyfikator profilu
     * @return profil jako rekord
     */
    @Override
    public DataRecord getBatchProfile(int id) throws ProductLookupException {
        // Reads one batch profile by id using the two-error pattern. Database errors and
        // interruptions are logged at FINE, with the id in the message.
        try {
            Callback connection = AppContext.createConnection();
            ReadBatchProfileTask task = new ReadBatchProfileTask(this, id, connection);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            if (task.error2 != null) {
                throw task.error2;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.FINE, "Nie ma profilów parti dla id: " + id);
            throw new ProductLookupException("Nie ma profilów parti dla id: " + id, ex);
        } catch (DataAccessException ex) {
            throw new ProductLookupException(ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.FINE, "Nie ma profilów parti dla id: " + id);
            throw new ProductLookupException("Nie ma profilów parti dla id: " + id);
        }
    }

    /**
     * Odczytuje produkty z uwzględnieniem flag
     *
     * @param products Towary do pobrania
     * @param isTurnover
     * @param isAmountChanged
     * @return lista rekordów towarów
     * @throws StorageException
     */
    @Override
    public ArrayList<DataRecord> findProductsWithFlags(ProductRef2[] products,
                                                       boolean isTurnover, boolean isAmountChanged)
            throws StorageException {
        // Both flags go to the task unchanged. A database error is logged as SEVERE and replaced
        // by a generic message; error2 and interruptions keep their own messages.
        try {
            Callback connection = AppContext.createConnection();
            ReadProductsWithFlagsTask task = new ReadProductsWithFlagsTask(this, products, connection,
                    isTurnover, isAmountChanged);
            Thread thread = new Thread(task);
            thread.start();
            connection.await();
            if (task.error != null) {
                throw task.error;
            }
            if (task.error2 != null) {
                throw task.error2;
            }
            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Wystąpił błąd przy odczycie produktu", ex);
            throw new StorageException("Błąd odczytu towaru", ex);
        } catch (DataAccessException ex) {
            throw new StorageException(ex.getMessage(), ex);
        } catch (InterruptedOperationException ex) {
            throw new StorageException(ex.getMessage(), ex);
        }
    }

    /**
     * Pobiera dodatkowe parametry towaru
     *
     * @param productId
     * @return mapa parametrów
     */
    @Override
    public HashMap<String, String> getProductAttributes(final int productId) throws StorageException {
        // Reads attributes straight from storage on the calling thread, with no task, rewrapping a
        // DatabaseException with its own message.
        try {
            return storage.readAttributes(productId);
        } catch (DatabaseException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    /**
     * Zapisuje wszystkie dodatkowe parametry należące do towaru o podanym id
     *
     * @param productId id towaru
     * @param map       parametry towaru
     */
    @Override
    public void setProductAttributes(final int productId, final HashMap<String, String> map) throws StorageException {
        // Writes the whole map through storage on the calling thread; a DatabaseException is
        // rewrapped with its own message.
        try {
            storage.writeAttributes(productId, map);
        } catch (DatabaseException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    /**
     * Assembles the product view model.
     */
    final ProductItem buildProductItem(final ProductRef2 ref) throws Exception {
        // Builds one view item on the calling thread from the product record, its unit found
        // through UnitNameId, optional stock, category rows, the company currency and the current
        // time in the application date-time format. Any exception propagates under the declared
        // Exception.
        DataRecord product = storage.readRecord(ref);
        DataRecord unitRecord = storage.getUnit(product.getRef("UnitNameId"));
        UnitOfMeasure unit = UnitFactory.create(unitRecord);
        // Stock is shown only for YES and INFO. In other cases avail stays ZERO, and getStock,
        // which starts its own task thread, is skipped.
        boolean showStock = getAccessLevel() == AccessLevel.YES || getAccessLevel() == AccessLevel.INFO;
        Amount avail = AmountFactory.ZERO;
        if (showStock) {
            avail = getStock(ref);
        }
        RecordList list = product.getList("Categories");
        ArrayList<String[]> cats = new ArrayList<String[]>();
        // Each Categories entry holds a category ref and a chosen value ref. The category is read
        // and its values are scanned for a ref that compares equal to the chosen one.
        for (int p = 0; p < list.size(); p++) {
            ProductRef2 valId = ((DataRecord) list.get(p)).getRef("CatVal");
            ProductRef2 catId = ((DataRecord) list.get(p)).getRef("Cat");
            DataRecord record = storage.readCategory(catId);
            CategoryList lst = CategoryFactory.create(record);
            for (int q = 0; q < lst.size(); q++) {
                // Each match adds one row of {value name, category name}. Two entries that each
                // match one value give two rows; an entry whose value is not found adds none.
                if (lst.get(q).getRef().compareTo(valId) == 0) {
                    String[] row = {lst.get(q).getName(), lst.getName()};
                    cats.add(row);
                }
            }
        }

        return ProductViewFactory.create(product, showStock, avail,
                unit, cats, CompanyProfile.getCurrency(), AppSettings.dateTimeFormat().format(DateUtils.now().toDate()));
    }

    /**
     * Pobiera listę produktów na podstawie tablicy productRef
     *
     * @param ref - tablica productRef
     * @return prosta lista produktów
     */
    List<ProductItem> loadProductSummaries(List<ProductRef2> ref) {
        // Builds light ProductSummary items from one storage query, taking ProductId as an int
        // identifier plus Name and Barcode. Any exception is printed and ends the loop, so the
        // returned list holds the rows read so far, for example two of five if the third fails. It
        // is never null.
        RecordCursor cursor = null;
        List<ProductItem> list = new ArrayList<ProductItem>();
        try {
            cursor = storage.query(ref);
            DataRecord record;
            while (cursor.hasNext()) {
                record = cursor.nextRecord();
                ProductSummary ps = new ProductSummary();
                ProductRef2 itemId = IdentifierFactories.create().createIntIdentifier(record.getInteger("ProductId"));
                ps.setId(itemId);
                ps.setName(record.getString("Name"));
                ps.setBarcode(record.getString("Barcode"));
                list.add(ps);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed whenever query returned one, including after a failure partway
            // through the rows.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * At call sites T is inferred as RuntimeException, so the unchecked cast lets a checked
     * Throwable leave a method that does not declare it. The cast is erased and the original
     * object is thrown unchanged. The RuntimeException return type lets callers write throw
     * sneakyThrow(...), so that path visibly ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
