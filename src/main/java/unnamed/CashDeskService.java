/*
 * Exposes the cash-desk data operations of DataService over a single ConnectionSource, running
 * nearly every query or save as a task object on a freshly started thread. For each call the
 * service creates a Callback latch, passes the task itself, the latch and the call's arguments,
 * starts the thread, blocks until the latch is released, then checks the task's error or cause
 * field before returning its result. Failures either come back wrapped in StorageException after
 * logging, or are rethrown as the task's own DatabaseException. getShiftStatus instead logs and
 * returns null. The connection and both DAOs are created once in the constructor and released by
 * close, while the DAO and editor getters run directly on the caller's thread.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PremiumRegistry;
import pl.com.galnolix.pcpos7.application.main.AppSettings;

/**
 * Every task constructor takes this service as its first argument, so tasks reach shared state
 * such as the connection through it, not through separate parameters.
 */
public class CashDeskService implements DataService {

    /**
     * Package-visible and set once by the constructor. close() closes it, and the three editor
     * getters read from it on the calling thread.
     */
    ConnectionSource connection = null;
    /**
     * Created with each service instance. close() shuts it down and then sets it to null.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Built in the constructor over the shared connection and returned as-is by getCashierDao.
     */
    private CashierDao cashierDao = null;
    /**
     * Built in the constructor over the shared connection. Its init receives this service, and
     * getShiftDao returns it unchanged.
     */
    private ShiftDao shiftDao = null;
    private DocumentCache documentCache = null;
    /**
     * When non-null, saveDocument returns statusCache.getCached() at once and starts no task.
     */
    private StatusCache statusCache = null;

    /**
     * Opens the connection and passes it to the protected constructor, so callers get a service
     * whose DAOs are already initialised. Any StorageException from opening or from DAO setup
     * reaches the caller unchanged.
     */
    public static DataService createService(String wdName) throws StorageException {
        // The SQL dialect comes from PremiumRegistry and the settings from AppSettings. wdName is
        // passed through unchanged as the third argument of ConnectionSource.open.
        return new CashDeskService(ConnectionSource.open(PremiumRegistry.getDialect(), AppSettings.getSettings(), wdName));
    }

    /**
     * Protected, so code outside the package that is not a subclass goes through createService.
     * The connection is expected to be open already, because both DAOs are initialised here.
     */
    protected CashDeskService(ConnectionSource connection) throws StorageException {
        this.connection = connection;

        // Both DAOs share the same ConnectionSource instance held in the connection field.
        cashierDao = new CashierDao(this.connection);
        shiftDao = new ShiftDao(this.connection);
        // Only cashierDao.init reports ConnectionException. It is turned into a StorageException
        // that keeps the original message and cause, so the constructor exposes a single checked
        // exception type.
        try {
            cashierDao.init();
        } catch (ConnectionException ex) {
            throw new StorageException(ex.getMessage(), ex);
        }
        // Runs after cashierDao.init has succeeded and receives this service. At that point
        // connection, cashierDao and shiftDao are already assigned, although construction has not
        // yet returned.
        shiftDao.init(this);
    }



    @Override
    public void close() {
        // The executor is stopped before the connection is closed. close() itself does not wait
        // for any running task thread to finish.
        executor.shutdown();
        executor = null;
        connection.close();
    }

    @Override
    public CashierRepository getCashierDao() {
        // Returns the same instance on every call. No task thread is involved.
        return cashierDao;
    }

    @Override
    public ShiftRepository getShiftDao() {
        // Returns the same instance on every call. No task thread is involved.
        return shiftDao;
    }

    // Each query runs on its own thread; the caller blocks on this latch until the task signals completion.
    private static Callback newLatch() {
        // Each call gets its own Callback, so concurrent callers never release or wait on one
        // another's latch.
        return new Callback();
    }

    @Override
    public ShiftData getCashierShiftData(ProductRef2 cashier, DatePeriod displayDate) throws StorageException {
        try {

            Callback latch = newLatch();

            ShiftDataTask task = new ShiftDataTask(this, cashier, displayDate, latch);
            // A new, unpooled thread is started for each call, and the caller does no work until
            // the task signals the latch.
            new Thread(task).start();

            // If the wait is interrupted, InterruptedOperationException is thrown here and handled
            // by the second catch below.
            latch.await();

            // The task cannot throw across threads, so it stores its failure in the error field.
            // Rethrowing that failure inside the try sends it to the DatabaseException catch,
            // where it is logged and wrapped just like a failure on this thread.
            if (task.error != null)
                throw task.error;

            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o zmianie kasjera", ex);
            // This three-argument StorageException form passes an empty string as its middle
            // argument. Only the first message and the cause carry information.
            throw new StorageException("Błąd podczas pobierania danych o zmianie kasjera", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o zmianie kasjera", ex);
            throw new StorageException("Błąd podczas pobierania danych o zmianie kasjera", "", ex);
        }
    }

    @Override
    public RecordList getTillState() throws StorageException {
        try {

            Callback latch = newLatch();

            ShiftTillStateTask task = new ShiftTillStateTask(this, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", ex);
            throw new StorageException("Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", ex);
            throw new StorageException("Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", "", ex);
        }
    }

    @Override
    public Cashier getCashier(ProductRef2 cashierRef) throws StorageException {
        try {

            Callback latch = newLatch();

            CashierTask task = new CashierTask(this, cashierRef, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            return DeviceManager.createCashier(task.result);

        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu operatora", ex);
            // Uses the two-argument StorageException form, so unlike the shift-data methods no
            // empty middle argument is passed.
            throw new StorageException("Błąd odczytu operatora", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu operatora", ex);
            throw new StorageException("Błąd odczytu operatora", ex);
        }
    }

    @Override
    public PaymentForm getPaymentForm(ProductRef2 formRef) throws StorageException {
        try {

            Callback latch = newLatch();

            PaymentFormTask task = new PaymentFormTask(this, formRef, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            return AppContext2.toPaymentForm(task.result);

        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas idczytu formy płatności", ex);
            throw new StorageException("Błąd odczytu formy płatności", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas idczytu formy płatności", ex);
            throw new StorageException("Błąd odczytu formy płatności", ex);
        }
    }

    @Override
    public PaymentFormEntry[] getPaymentFormsOf(ProductRef2 cashierRef) throws  StorageException {
        try {

            Callback latch = newLatch();

            PaymentFormsTask task = new PaymentFormsTask(this, cashierRef, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            return task.result;

        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas idczytu formy płatności", ex);
            throw new StorageException("Błąd odczytu formy płatności", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas idczytu formy płatności", ex);
            throw new StorageException("Błąd odczytu formy płatności", ex);
        }
    }

    @Override
    public Currency getCurrency(ProductRef2 currency) throws StorageException {
        try {

            Callback latch = newLatch();

            CurrencyTask task = new CurrencyTask(this, currency, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            // Conversion runs only after a successful task, so a failed read never reaches
            // toCurrency.
            return AppContext2.toCurrency(task.result);

        } catch (CurrencyException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu waluty", ex);
            throw new StorageException("Błąd odczytu waluty", ex);
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu waluty", ex);
            throw new StorageException("Błąd odczytu waluty", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu waluty", ex);
            throw new StorageException("Błąd odczytu waluty", ex);
        }
    }

    @Override
    public CashierProfile getShiftStatus(ProductRef2 ref) {
        try {
            Callback latch = newLatch();

            ShiftStatusTask task = new ShiftStatusTask(this, ref, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            return task.result;

        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu statusu zmiany", ex);
        } catch (Exception ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu statusu zmiany", ex);
        }

        return null;
    }

    @Override
    public RecordList getCashierShiftStatus(ProductRef2 cashier, CashierProfile profile) throws StorageException {
        try {

            Callback latch = newLatch();

            CashierShiftStatusTask task = new CashierShiftStatusTask(this, cashier, profile, latch);
            new Thread(task).start();

            latch.await();

            if (task.cause != null)
                throw task.cause;

            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o statusie zmian kasjera", ex);
            throw new StorageException("Błąd podczas pobierania danych o statusie zmian kasjera", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o statusie zmian kasjera", ex);
            throw new StorageException("Błąd podczas pobierania danych o statusie zmian kasjera", "", ex);
        }
    }

    @Override
    public CompanyRecord saveDocument() throws StorageException {

        // This short-circuit skips the thread, the latch and all logging. The cached record is
        // returned without checking how old it is.
        if (statusCache != null)
            return statusCache.getCached();

        try {

            Callback latch = newLatch();

            DatabaseInfoTask task = new DatabaseInfoTask(this, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            // Reads the outcome through getResult() rather than a result field, then converts it
            // on the calling thread.
            return CompanyRecords.fromData(task.getResult());

        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas zapisu dokumentu", ex);
            throw new StorageException("Błąd podczas zapisu dokumentu", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas zapisu dokumentu", ex);
            throw new StorageException("Błąd podczas zapisu dokumentu", "", ex);
        }
    }

    @Override
    public Currency[] getCurrencies() throws StorageException {
        try {

            Callback latch = newLatch();

            CurrenciesTask task = new CurrenciesTask(this, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu walut ", ex);
            throw new StorageException("Błąd podczas odczytu walut", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu walut ", ex);
            throw new StorageException("Błąd podczas odczytu walut", "", ex);
        }
    }

    @Override
    public PaymentForm[] getPaymentForms() throws StorageException {
        try {

            Callback latch = newLatch();

            PaymentFormsListTask task = new PaymentFormsListTask(this, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            return task.result;

        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu form płatności ", ex);
            throw new StorageException("Błąd podczas odczytu form płatności ", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu form płatności ", ex);
            throw new StorageException("Błąd podczas odczytu form płatności ", "", ex);
        }
    }

    @Override
    public ProductRef2 savePartialPickupDocument(DataRecord document) throws StorageException {
        // Gets its latch from AppContext.createLatch with a descriptive label, not from newLatch.
        // This is one of only two save methods that do so.
        Callback latch = AppContext.createLatch("Zapis dokumentu odbioru częściowego");

        PartialPickupSaveTask task = new PartialPickupSaveTask(this, latch, document);
        new Thread(task).start();
        // The thread is started before the try, so only the wait is guarded. Interruption becomes
        // a StorageException with the save message.
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new StorageException("Błąd podczas zapisu dokumentu odbioru częściowego", ex);
        }

        // The stored cause is wrapped instead of rethrown, so its exact type does not matter to
        // callers, who always receive a StorageException.
        if (task.cause != null)
            throw new StorageException("Błąd podczas zapisu dokumentu odbioru częściowego", task.cause);

        return task.result;
    }

    @Override
    public DataRecord getShiftTimes(ProductRef2 cashier) throws StorageException {
        try {

            Callback latch = newLatch();

            ShiftTimesTask task = new ShiftTimesTask(this, cashier, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o czasach zmiany", ex);
            throw new StorageException("Błąd podczas pobierania danych o czasach zmiany", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o czasach zmiany", ex);
            throw new StorageException("Błąd podczas pobierania danych o czasach zmiany", "", ex);
        }
    }

    @Override
    public ProductRef2 saveShiftSettlement(ShiftSettlement settlement) throws StorageException {
        Callback latch = AppContext.createLatch("Zapis rozliczenia zmiany kasjera");

        ShiftSettlementSaveTask task = new ShiftSettlementSaveTask(this, latch, settlement);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            // Interruption while saving is reported with the generic data-read message, not the
            // settlement-save message used for task failures.
            throw new StorageException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw new StorageException("Błąd podczas zapisu rozliczenia zmiany kasjera", task.cause);

        return task.result;
    }

    @Override
    public ShiftSettlement getShiftSettlement(ProductRef2 ref) throws StorageException {
        Callback latch = newLatch();

        ShiftSettlementLoadTask task = new ShiftSettlementLoadTask(this, latch, ref);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new StorageException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw new StorageException("Błąd podczas odczytu dokumentu rozliczenia zmiany kasjera", task.cause);

        return task.result;
    }

    @Override
    public ShiftSettlement getShiftSettlementDocument(ProductRef2 ref) throws StorageException {
        Callback latch = newLatch();

        ShiftSettlementDocTask task = new ShiftSettlementDocTask(this, latch, ref);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new StorageException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw new StorageException("Błąd podczas odczytu dokumentu rozliczenia zmiany kasjera", task.cause);

        return task.result;
    }

    @Override
    public RecordList getClosedShifts(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws StorageException {
        Callback latch = newLatch();

        ClosedShiftsTask task = new ClosedShiftsTask(this, latch, cashier, from, to);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new StorageException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw new StorageException("Błąd pobierania informacji o rozliczonych zmianach", task.cause);

        return task.result;
    }

    @Override
    public RecordList getClosedShiftsFiltered(ProductRef2 cashier, DatePeriod from, DatePeriod to, List<ProductRef2> series) throws StorageException {
        Callback latch = newLatch();

        ClosedShiftsTask task = new ClosedShiftsTask(this, latch, cashier, from, to, series);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new StorageException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw new StorageException("Błąd pobierania informacji o rozliczonych zmianach", task.cause);

        return task.result;
    }

    @Override
    public RecordList getFiscalReport(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws StorageException {
        Callback latch = newLatch();

        FiscalReportTask task = new FiscalReportTask(this, latch, cashier, from, to);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new StorageException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw new StorageException("Błąd podczas odczytu raportu fisklaneho", task.cause);

        return task.result;
    }

    @Override
    public ShiftRecord getShiftRecord(ProductRef2 cashier) throws DatabaseException {
        Callback latch = newLatch();

        ShiftRecordTask task = new ShiftRecordTask(this, latch, cashier);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordList getCancelledPickupList(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws StorageException {
        Callback latch = newLatch();

        PartialPickupListTask task = new PartialPickupListTask(this, latch, cashier, from, to);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new StorageException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw new StorageException("Błąd podczas odczytu listy dokumentów częściowego odbioru", task.cause);

        return task.result;
    }

    @Override
    public PartialPickupDocument getPartialPickupDocument(ProductRef2 ref) throws StorageException {
        Callback latch = newLatch();

        PartialPickupDocTask task = new PartialPickupDocTask(this, latch, ref);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new StorageException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw new StorageException("Błąd podczas odczytu dokumentu odbioru częściowego", task.cause);

        return task.result;
    }

    @Override
    public RecordList findDocuments(ProductRef2 cashier, DatePeriod from, DatePeriod to, String docNr, boolean cancellations) throws DatabaseException {
        Callback latch = newLatch();

        DocumentsTask task = new DocumentsTask(this, latch, cashier, from, to, docNr, cancellations);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getSalesCursor(DatePeriod from, DatePeriod to, List<ProductRef2> series) throws DatabaseException {
        Callback latch = newLatch();

        SalesCursorTask task = new SalesCursorTask(this, latch, from, to, series);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getReturnsCursor(DatePeriod from, DatePeriod to, List<ProductRef2> series) throws DatabaseException {
        Callback latch = newLatch();

        ReturnsCursorTask task = new ReturnsCursorTask(this, latch, from, to, series);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getCancelsCursor(DatePeriod from, DatePeriod to, List<ProductRef2> series) throws DatabaseException {
        Callback latch = newLatch();

        CancelsCursorTask task = new CancelsCursorTask(this, latch, from, to, series);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getAdjustmentsCursor(DatePeriod from, DatePeriod to, ProductRef2 cashier) throws DatabaseException {
        Callback latch = newLatch();

        AdjustmentsCursorTask task = new AdjustmentsCursorTask(this, latch, from, to, cashier);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getByCashierCursor(DatePeriod from, DatePeriod to, ProductRef2 cashier) throws DatabaseException {
        Callback latch = newLatch();

        ByCashierCursorTask task = new ByCashierCursorTask(this, latch, from, to, cashier);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getOpenCursor() throws DatabaseException {
        Callback latch = newLatch();

        OpenCursorTask task = new OpenCursorTask(this, latch);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getClosedCursor() throws DatabaseException {
        Callback latch = newLatch();

        ClosedCursorTask task = new ClosedCursorTask(this, latch);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException {
        Callback latch = newLatch();

        DetailCursorTask task = new DetailCursorTask(this, latch, cashier, filter, from, to);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getItemCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException {
        Callback latch = newLatch();

        ItemCursorTask task = new ItemCursorTask(this, latch, cashier, filter, from, to);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getSummaryCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException {
        Callback latch = newLatch();

        SummaryCursorTask task = new SummaryCursorTask(this, latch, cashier, filter, from, to);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.error != null)
            throw task.error;

        return task.result;
    }

    @Override
    public RecordCursor getTotalsCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException {
        Callback latch = newLatch();

        TotalsCursorTask task = new TotalsCursorTask(this, latch, cashier, filter, from, to);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getPendingCursor(ProductRef2 cashier) throws DatabaseException {
        Callback latch = newLatch();

        PendingCursorTask task = new PendingCursorTask(this, latch, cashier);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public RecordCursor getUnpaidCursor(ProductRef2 ref) throws DatabaseException {
        Callback latch = newLatch();

        UnpaidCursorTask task = new UnpaidCursorTask(this, latch, ref);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public DataResult getRequested(ProductRef2 cashier, DataRequest request) throws DatabaseException {
        Callback latch = newLatch();

        RequestTask task = new RequestTask(this, latch, cashier, request);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public TillStatus getTillStateDetails(ProductRef2 cashierRef) throws DatabaseException {
        try {

            Callback latch = newLatch();

            TillStatusTask task = new TillStatusTask(this, cashierRef, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", ex);
            throw new DatabaseException("Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", ex);
            throw new DatabaseException("Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", "", ex);
        }
    }

    @Override
    public TillCounters getTillCounters() throws DatabaseException {
        try {

            Callback latch = newLatch();

            TillCountersTask task = new TillCountersTask(this, latch);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            return task.result;
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", ex);
            throw new DatabaseException("Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", "", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", ex);
            throw new DatabaseException("Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", "", ex);
        }
    }

    @Override
    public PaymentFormCounter[] getPaymentFormCountersOf(ProductRef2 cashierRef) throws StorageException {
        try {

            Callback latch = newLatch();

            PaymentFormCountersTask task = new PaymentFormCountersTask(this, latch, cashierRef);
            new Thread(task).start();

            latch.await();

            if (task.error != null)
                throw task.error;

            return task.result;

        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu liczników form płatności", ex);
            throw new StorageException("Błąd odczytu liczników form płatności", ex);
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu liczników form płatności", ex);
            throw new StorageException("Błąd odczytu liczników form płatności", ex);
        }
    }

    @Override
    public ReceiptEditor getReceiptEditor() {
        return connection.getReceiptEditor();
    }

    @Override
    public ReceiptEditor getInvoiceEditor() {
        return connection.getInvoiceEditor();
    }

    @Override
    public ReceiptEditor getOrderEditor() {
        return connection.getOrderEditor();
    }

    @Override
    public RecordCursor getPaymentFormCounters() throws DatabaseException {
        Callback latch = newLatch();

        PaymentFormCountersAllTask task = new PaymentFormCountersAllTask(this, latch);
        new Thread(task).start();
        try {
            latch.await();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.cause != null)
            throw task.cause;

        return task.result;
    }

    @Override
    public SalesReport getSalesReport(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws DatabaseException {
        Callback latch = newLatch();

        SalesReportTask task = new SalesReportTask(this, latch, cashier, from, to);
        new Thread(task).start();
        try {
            latch.waitForCompletion();
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Błąd podczas odczytu danych", ex);
        }

        if (task.error != null)
            throw task.error;

        return task.salesReport;
    }
}
