package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import unnamed.AccessLevel;
import unnamed.Amount;
import unnamed.Config;
import unnamed.ConfigException;
import unnamed.ConnectionException;
import unnamed.DataAccess2;
import unnamed.DataAccessException;
import unnamed.DataListener2;
import unnamed.ChangeNotifier;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DataType;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.ItemKind;
import unnamed.ProductRef2;
import unnamed.ReadException;
import unnamed.RecordCursor;
import unnamed.RecordUtils;
import unnamed.TextFormatOptions;
import unnamed.TextFormatter;
import unnamed.DbConnection;

/**
 * Every read goes through getMainConnection(). Writes and deletes go to the local database when
 * isLocal() is true, and are refused with DatabaseException while OperatorShiftDb.getShiftFlag()
 * is set. After a write or delete returns, listeners get the returned record through
 * dispatchToListeners with its DataType.
 */
class PosPremiumController implements DataAccess2 {

    // String cache
    ConcurrentHashMap<String, String> stringCache = null;
    /**
     * Null until the first stock-aware read with the feature enabled, then reloaded on each later
     * read.
     */
    StockCache helper;
    private Config settings;
    private boolean stateFlag = false;
    private ProductRef2 currentRet;
    /**
     * Passed to the warehouse item reads.
     */
    private ProductRef2 currentReceipt = null;
    private int posNumber = 0;
    private DbConnection localDbPrimary = null;
    private DbConnection localDbSecondary = null;
    private DbConnection localDbTertiary = null;
    private ArrayList<DataListener2> listeners = new ArrayList<>();
    private ChangeNotifier notifier = null;
    private pl.com.galnolix.pos72db.DbVersion quantity = pl.com.galnolix.pos72db.DbVersion.ZERO;
    PospremiumDbController controller = null;
    /**
     * Starts as true and is passed through to the stock-aware reads.
     */
    private boolean autoCommit = true;
    private boolean modeFlag;
    private String message = "";
    private Thread pendingThread = null;
    private String databaseName = "Database";
    /**
     * When non-null, used as the document id in formatDocument.
     */
    private Integer cachedId = null;

    @Override
    public String formatDocument(DataRequest type, DatePeriod period, int startNumber, int endNumber) throws DatabaseException {
        // Any request type not listed in the switch keeps NON_CANCEL_RECEIPT, so a value added to
        // DataRequest falls back to that formula.
        pl.com.galnolix.pos72db.DocumentFormulaType formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.NON_CANCEL_RECEIPT;
        switch (type) {
            case INVOICE_FOR_CUSTUMER:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.INVOICEFORRECEIPT;
                break;
            case RECEIPT_REFUND:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.RECEIPTREFUND;
                break;
            case PAY_IN:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.PAY_IN;
                break;
            case PAY_OUT:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.PAY_OUT;
                break;
            case FORMULA:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.FORMULA;
                break;
            case FORMULA_CORRECTION:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.FORMULA_CORRECTION;
                break;
            case RECEIPT_REFUND_INVOICE:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.RECEIPTREFUNDINVOICE;
                break;
            case DOMESTIC_RELEASE:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.DOMESTIC_RELEASE;
                break;
            case WYDANIE_PREZENTU:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.WYDANIE_PREZENTU;
                break;
            case PRZYJECIE_ZUZYTYCH_OPAKOWAN:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN;
                break;
            case STAN_STACJI:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.STAN_STACJI;
                break;
            case Faktura_Fiskalna:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.Faktura_Fiskalna;
                break;
            case Faktura_Fiskalna_Korekta:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.Faktura_Fiskalna_Korekta;
                break;
        }
        String pattern = "";
        try {
            // The formula is read from the main connection, also in local mode. Both connection
            // and database failures become DatabaseException.
            pattern = pl.com.galnolix.pos72db.DbLibDocument.readFormula(getMainConnection(), formulaType, true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        String ret = "";
        // An empty formula gives an empty string and the formatter is not called.
        if (pattern.length() != 0) {
            TextFormatOptions options = TextFormatter.createOptions();
            // Both the current number and the start number come from startNumber. Example:
            // startNumber 5 and endNumber 9 give number 5, start 5 and end 9.
            options.setNumber(startNumber);
            options.setStartNumber(startNumber);
            options.setDate(DateUtils.now());
            options.setPosNumber(Integer.valueOf(getPosNumber()));
            options.setEndNumber(endNumber);
            // The id is set only when cachedId holds a value; otherwise no id is given to the
            // formatter.
            if (cachedId != null) {
                options.setId(cachedId.intValue());
            }
            ret = TextFormatter.format(pattern, options);
        }
        return ret;
    }

    // Returns the last message
    // ************************************************************************
    @Override
    public String getMessage() {
        return message;
    }

    // Returns the position number
    // ************************************************************************
    @Override
    public int getPosNumber() {
        return posNumber;
    }

    // Always returns false.
    // ************************************************************************
    @Override
    public boolean isReadOnly() {
        return false;
    }

    // Always returns false.
    // ************************************************************************
    @Override
    public boolean acceptsType(DataType type) {
        return false;
    }

    // Always returns true.
    // ************************************************************************
    @Override
    public boolean isAvailable() {
        return true;
    }

    // Returns the controller's access level
    //*************************************************************************
    @Override
    public AccessLevel getPricing() {
        // Requires controller to be assigned; the field starts as null.
        return controller.getAccessLevel();
    }
    
    // Always returns true.
    // ************************************************************************
    @Override
    public boolean supportsEdit() {
        return true;
    }
    
    // Returns true when working on the local database.
    // ************************************************************************
    @Override
    public boolean isOffline() {
        // Offline mode is exactly local mode.
        if (isLocal()) {
            return true;
        }
        return false;
    }
    
    // ************************************************************************
    //                          Operator handling
    // ************************************************************************

    /**
     * Deletes an operator and notifies listeners.
     */
    @Override
    public DataRecord deleteOperator(ProductRef2 operator) throws DatabaseException, ConfigException {
        DataRecord record;
        // In local mode the delete is refused while the shift flag is set; otherwise the local
        // database is used. In both branches listeners are notified with the returned record.
        if (isLocal()) {
            if (OperatorShiftDb.getShiftFlag()) {
                throw new DatabaseException("Nie można usunąć operatora gdy praca w trybie offline");
            } else {
                record = PosPremiumOperatorDb.deactivateAndReadOperator(getLocalDb().getConnection(), operator);
                dispatchToListeners(RecordUtils.toDetail(record), DataType.OPERATOR, false);
            }
        } else {
            record = PosPremiumOperatorDb.deactivateAndReadOperator(getMainConnection(), operator);
            dispatchToListeners(RecordUtils.toDetail(record), DataType.OPERATOR, false);
        }
        return record;
    }

    /**
     * Reads an operator from database and returns
     * resulting record.
     */
    @Override
    public DataRecord loadOperator(ProductRef2 operator) throws DatabaseException {
        DataRecord ret;
        // Reads use the main connection even in local mode.
        ret = PosPremiumOperatorDb.readOperator(getMainConnection(), operator, true);
        return ret;
    }

    /**
     * Returns all operators from database.
     */
    @Override
    public RecordCursor loadOperators() throws DatabaseException {
        RecordCursor gdc = null;
        gdc = PosPremiumOperatorDb.readOperatorsList(getMainConnection(), isSupported(), true);
        return gdc;
    }

    /**
     * Returns operators for the given period.
     */
    RecordCursor loadOperatorsFiltered(DatePeriod sinceDate) throws DatabaseException {
        RecordCursor gdc = null;
        gdc = PosPremiumOperatorDb.readOperatorsSince(getMainConnection(), false, sinceDate);
        return gdc;
    }

    // Saves an operator.
    // ************************************************************************
    @Override
    public DataRecord saveOperator(DataRecord sourceRec) throws DatabaseException, ConfigException {
        DataRecord gr = null;
        if (isLocal()) {
            if (OperatorShiftDb.getShiftFlag()) {
                throw new DatabaseException("Nie można zapisać operatora gdy praca w trybie offline");
            } else {
                try {
                    // ConnectionException becomes ConfigException and DbException becomes
                    // DatabaseException, in both branches.
                    gr = PosPremiumOperatorDb.writeOperator(getLocalDb().getConnection(), sourceRec, getStationName(), pl.com.galnolix.pos72db.CurrencyWriteMode.NORMAL, false, true);
                    dispatchToListeners(RecordUtils.toDetail(gr), DataType.OPERATOR, false);
                } catch (DbException e) {
                    throw new DatabaseException(e.getMessage(), e);
                } catch (ConnectionException e) {
                    throw new ConfigException(e.getMessage(), e);
                }
            }
        } else {
            try {
                gr = PosPremiumOperatorDb.writeOperator(getMainConnection(), sourceRec, getStationName(), pl.com.galnolix.pos72db.CurrencyWriteMode.NORMAL, false, true);
                dispatchToListeners(RecordUtils.toDetail(gr), DataType.OPERATOR, false);
            } catch (DbException e) {
                throw new DatabaseException(e.getMessage(), e);
            } catch (ConnectionException e) {
                throw new ConfigException(e.getMessage(), e);
            }
        }
        return gr;
    }

    // ************************************************************************
    //                          Payment form handling
    // ************************************************************************

    @Override
    public DataRecord deletePaymentForm(ProductRef2 paymentForm) throws DatabaseException {
        DataRecord record = null;
        try {
            if (isLocal()) {
                if (OperatorShiftDb.getShiftFlag()) {
                    throw new DatabaseException("Nie można usunąć formy płatności gdy praca w trybie offline");
                } else {
                    record = pl.com.galnolix.pos72db.PaymentFormDao.deactivatePaymentForm(PremiumRegistry.getDialect(), paymentForm, getLocalDb().getConnection(), true);
                }
            } else {
                record = pl.com.galnolix.pos72db.PaymentFormDao.deactivatePaymentForm(PremiumRegistry.getDialect(), paymentForm, getMainConnection(), true);
            }
            // Listeners are notified only when the delete returned without an exception.
            dispatchToListeners(RecordUtils.toDetail(record), DataType.PAYMENT_FORM, false);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return record;
    }

    @Override
    public DataRecord loadPaymentForm(ProductRef2 paymentForm) throws DatabaseException {
        DataRecord record = null;
        try {
            record = pl.com.galnolix.pos72db.PaymentFormDao.readPaymentFormById(PremiumRegistry.getDialect(), paymentForm, getMainConnection());
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return record;
    }

    @Override
    public DataRecord findPaymentForm(String externalId) throws DatabaseException {
        DataRecord record = null;
        try {
            record = pl.com.galnolix.pos72db.PaymentFormDao.readPaymentFormByExtId(PremiumRegistry.getDialect(), externalId, getMainConnection());
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return record;
    }

    public RecordCursor loadPaymentForms() throws DatabaseException {
        RecordCursor rc = null;
        try {
            rc = pl.com.galnolix.pos72db.PaymentFormDao.readAllPaymentForms(PremiumRegistry.getDialect(), getMainConnection(), true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return rc;
    }

    @Override
    public DataRecord savePaymentForm(DataRecord rec) throws DatabaseException {
        DataRecord ret = null;
        try {
            if (isLocal()) {
                if (OperatorShiftDb.getShiftFlag()) {
                    throw new DatabaseException("Nie można zapisać formy płatności gdy praca w trybie offline");
                } else {
                    ret = pl.com.galnolix.pos72db.PaymentFormDao.writePaymentForm(PremiumRegistry.getDialect(), rec, getLocalDb().getConnection(), getStationName(), getPrintMode(), false, true);
                }
            } else {
                ret = pl.com.galnolix.pos72db.PaymentFormDao.writePaymentForm(PremiumRegistry.getDialect(), rec, getMainConnection(), getStationName(), getPrintMode(), false, true);
            }
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        // Outside the try: listeners are notified only after the write returned without an
        // exception.
        dispatchToListeners(RecordUtils.toDetail(ret), DataType.PAYMENT_FORM, false);
        return ret;
    }

    // ************************************************************************
    //                          Product group handling
    // ************************************************************************

    // Deletes a product
    // ************************************************************************
    @Override
    public DataRecord deleteProduct(ProductRef2 ref) throws DatabaseException, ConfigException {
        DataRecord record = null;
        try {
            if (isLocal()) {
                if (OperatorShiftDb.getShiftFlag()) {
                    throw new DatabaseException("Nie można usunąć produktu gdy praca w trybie offline");
                } else {
                    record = ProductDbAccess.deleteProduct(ref, getLocalDb().getConnection());
                }
            } else {
                record = ProductDbAccess.deleteProduct(ref, getMainConnection());
            }
            dispatchToListeners(RecordUtils.toDetail(record), DataType.PRODUCT, false);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new ConfigException(e.getMessage(), e);
        }
        return record;
    }

    // Deletes a product group
    // ************************************************************************
    @Override
    public DataRecord deleteProductGroup(ProductRef2 ref) throws DatabaseException, ConfigException {
        DataRecord record = null;
        try {
            if (isLocal()) {
                if (OperatorShiftDb.getShiftFlag()) {
                    throw new DatabaseException("Nie można usunąć grupy produktu gdy praca w trybie offline");
                } else {
                    try {
                        record = pl.com.galnolix.pos72db.ProductGroupDao.deleteProductGroup(ref, getLocalDb().getConnection(), true);
                    } catch (ConnectionException e) {
                        throw new ConfigException(e.getMessage(), e);
                    }
                }
            } else {
                try {
                    record = pl.com.galnolix.pos72db.ProductGroupDao.deleteProductGroup(ref, getMainConnection(), true);
                } catch (ConnectionException e) {
                    throw new ConfigException(e.getMessage(), e);
                }
            }
            dispatchToListeners(RecordUtils.toDetail(record), DataType.PRODUCT_GROUP, false);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return record;
    }

    // Reads a single product group from database
    // ************************************************************************
    @Override
    public DataRecord loadProductGroup(ProductRef2 seqID) throws DatabaseException {
        DataRecord received = null;
        try {
            received = pl.com.galnolix.pos72db.ProductGroupDao.readProductGroup(PremiumRegistry.getDialect(), seqID, getMainConnection(), true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return received;
    }

    // Reads all product groups from database
    // ************************************************************************
    @Override
    public RecordCursor loadProductGroups() throws DatabaseException {
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.ProductGroupDao.readProductGroups(PremiumRegistry.getDialect(), getMainConnection(), true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    // Reads all product groups from database
    // ************************************************************************
    @Override
    public RecordCursor loadAllProductGroups() throws DatabaseException {
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.ProductGroupDao.readAllProductGroups(PremiumRegistry.getDialect(), getMainConnection());
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    /**
     * Loads product groups for the given period.
     */
    RecordCursor loadProductGroupsFiltered(DatePeriod sinceDate) throws DatabaseException {
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.ProductGroupDao.readProductGroupsSince(PremiumRegistry.getDialect(), getMainConnection(), false, sinceDate);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    // Saves the product group
    // ************************************************************************
    @Override
    public DataRecord saveProductGroup(DataRecord rec) throws DatabaseException, ConfigException {
        DataRecord received = null;
        if (isLocal()) {
            if (OperatorShiftDb.getShiftFlag()) {
                throw new DatabaseException("Nie można zapisać grupy produktu gdy praca w trybie offline");
            } else {
                try {
                    received = pl.com.galnolix.pos72db.ProductGroupDao.writeProductGroup(rec, getLocalDb().getConnection(), true, getPrintMode(), true);
                } catch (DbException e) {
                    throw new DatabaseException(e.getMessage(), e);
                } catch (ConnectionException e) {
                    throw new ConfigException(e.getMessage(), e);
                }
            }
        } else {
            try {
                received = pl.com.galnolix.pos72db.ProductGroupDao.writeProductGroup(rec, getMainConnection(), true, getPrintMode(), true);
            } catch (DbException e) {
                throw new DatabaseException(e.getMessage(), e);
            } catch (ConnectionException e) {
                throw new ConfigException(e.getMessage(), e);
            }
        }
        dispatchToListeners(RecordUtils.toDetail(received), DataType.PRODUCT_GROUP, false);
        return received;
    }

    // Marks the given product groups as displayed and all others as not
    // displayed, saves the changed ones and notifies listeners.
    // ************************************************************************
    @Override
    public DataRecord setDisplayedProductGroups(Set<ProductRef2> displayed) throws DatabaseException {
        // record is never assigned, so the method returns null; the updated groups reach callers
        // only through the listeners.
        DataRecord record = null;
        DbConnection3 writeCon = null;
        try {
            // Transform the set of product refs into a set of ids
            Set<Integer> filter = new HashSet<Integer>();
            // Refs are turned into integer ids so they can be matched against the keys of the map
            // from ProductGroupRecord.readAll.
            IdentifierFactory factory = IdentifierFactories.create();
            for (ProductRef2 current : displayed) {
                filter.add(factory.toId(current));
            }
            // Reads product groups from database, adding the ones
            // that are requested but not yet read.
            writeCon = getMainConnection();
            HashMap<Integer, pl.com.galnolix.pos72db.ProductGroupRecord> groups = pl.com.galnolix.pos72db.ProductGroupRecord.readAll(writeCon);
            // Example: displayed {3, 5} and readAll gives {1, 3}. Group 5 is read on its own,
            // group 1 is set to 0, and groups 3 and 5 are set to 1 unless they already hold 1.
            for (Integer seq : filter) {
                if (!groups.containsKey(seq)) {
                    groups.put(seq, pl.com.galnolix.pos72db.ProductGroupRecord.read(writeCon, seq.intValue(), false));
                }
            }
            List<pl.com.galnolix.pos72db.ProductGroupRecord> changed = new ArrayList<pl.com.galnolix.pos72db.ProductGroupRecord>();
            // Every group outside the set is set to 0 and saved, even if it already held 0; only
            // groups inside the set are skipped when unchanged.
            for (Map.Entry<Integer, pl.com.galnolix.pos72db.ProductGroupRecord> entry : groups.entrySet()) {
                if (!filter.contains(entry.getKey())) {
                    pl.com.galnolix.pos72db.ProductGroupRecord group = entry.getValue();
                    group.setDisplayed(0);
                    changed.add(group);
                }
            }
            for (Integer i : filter) {
                pl.com.galnolix.pos72db.ProductGroupRecord group = groups.get(i);
                // A null displayed value counts as not displayed, so such a group is always
                // written with 1.
                if (group.getDisplayed() == null || group.getDisplayed().intValue() != 1) {
                    group.setDisplayed(1);
                    changed.add(group);
                }
            }
            try {
                // Saves the changed groups and notifies listeners
                writeCon.begin();
                for (pl.com.galnolix.pos72db.ProductGroupRecord group : changed) {
                    group.save(true, false, writeCon, false);
                }
                writeCon.commit();
                // Listeners are notified only after commit, each with the group re-read from the
                // database instead of the in-memory record.
                for (pl.com.galnolix.pos72db.ProductGroupRecord group : changed) {
                    // The id of each saved group is turned back into a ref to read the stored
                    // record.
                    DataRecord rec = pl.com.galnolix.pos72db.ProductGroupDao.readProductGroup(factory, factory.toRef(group.getId().intValue()), writeCon, false);
                    dispatchToListeners(RecordUtils.toDetail(rec), DataType.PRODUCT_GROUP, false);
                }
            } catch (Exception e) {
                writeCon.rollback();
                throw new DatabaseException(e.getMessage(), e);
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            // writeCon stays null if getMainConnection() fails, so release is only called on a
            // connection that was obtained.
            if (writeCon != null) {
                writeCon.release();
            }
        }
        return record;
    }

    // Loads print items
    // ************************************************************************
    public RecordCursor loadPrintItems() throws DatabaseException {
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.PrintItemDao.readAll(PremiumRegistry.getDialect(), getMainConnection());
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    // Loads filtered print items.
    // ************************************************************************
    public RecordCursor loadFilteredItems(DatePeriod since, boolean labels, ItemKind kind) throws DatabaseException {
        RecordCursor cur = null;
        cur = ShiftParams.readFiltered(
                getMainConnection(), since, kind, labels, true);
        return cur;
    }

    // Receives filtered set of print items.
    // ************************************************************************
    RecordCursor loadFilteredDocuments(DatePeriod since) throws DatabaseException {
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.PrintItemDao.readSince(PremiumRegistry.getDialect(), getMainConnection(), false, since);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    // ************************************************************************
    //                        Price tag handling
    // ************************************************************************
    // Gets price from product reference.
    // ************************************************************************
    @Override
    public DataRecord getPrice(ProductRef2 ref) throws DatabaseException, DataAccessException {
        // With the feature enabled, the stock cache is built on the first call and reloaded on
        // every later one, so each lookup sees fresh stock data. With it disabled, the cache is
        // neither built nor passed.
        if (isFeatureEnabled()) {
            if (helper == null) {
                helper = StockCache.create(getMainConnection(), getSettings(), true);
            } else {
                StockCache.reload(getMainConnection(), helper, getSettings(), true);
            }
        }
        // isFeatureEnabled() is checked again here; helper is passed only when it returns true,
        // otherwise null.
        DataRecord rec = controller.getPrice(ref, (isFeatureEnabled() ? helper : null), autoCommit, isCachedLegacyFlag());
        return rec;
    }

    // ************************************************************************
    //                      Warehouse item handling
    // ************************************************************************

    // Loads a list of products
    // ************************************************************************
    @Override
    public RecordCursor loadProductsList(List<ProductRef2> list) throws DatabaseException {
        RecordCursor rc = ProductDbAccess.readProducts(PremiumRegistry.getDialect(),
                list, getMainConnection(), true);
        return rc;
    }

    // Loads warehouse items
    // ************************************************************************
    public RecordCursor loadWarehouseItems() throws DatabaseException {
        // initStockUpdater runs before the cache is touched. Its failure is printed and replaced
        // by a fixed user-facing message that does not keep the original cause.
        try {
            initStockUpdater(this.settings);
        } catch (DatabaseException e) {
            e.printStackTrace();
            throw new DatabaseException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. Spróbuj wyłączyć obsługę magazynów.");
        }
        // Any failure while refreshing the cache or reading products is wrapped into
        // DatabaseException with its cause kept.
        try {
            if (isFeatureEnabled()) {
                if (helper == null) {
                    helper = StockCache.create(getMainConnection(), getSettings(), true);
                } else {
                    StockCache.reload(getMainConnection(), helper, getSettings(), true);
                }
            }
            // Loads product list
            RecordCursor products = ProductDbAccess.readWarehouseItems(
                    PremiumRegistry.getDialect(), getMainConnection(), this.currentReceipt, true,
                    (isFeatureEnabled() ? helper : null), autoCommit, isCachedLegacyFlag(), hasLotStoreCount());
            return products;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    // Loads warehouse items for the given period.
    // ************************************************************************
    RecordCursor loadWarehouseItemsFiltered(DatePeriod sinceDate) throws DatabaseException {
        try {
            initStockUpdater(settings);
        } catch (DatabaseException e1) {
            e1.printStackTrace();
            throw new DatabaseException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. Spróbuj wyłączyć obsługę magazynów.");
        }
        // Unlike loadWarehouseItems, failures from the cache refresh and the read are not caught
        // in this method.
        if (isFeatureEnabled()) {
            if (helper == null) {
                helper = StockCache.create(getMainConnection(), getSettings(), true);
            } else {
                StockCache.reload(getMainConnection(), helper, getSettings(), true);
            }
        }
        RecordCursor products = ProductDbAccess.readWarehouseItemsSince(PremiumRegistry.getDialect(),
                getMainConnection(), false, sinceDate, this.currentReceipt, true,
                (isFeatureEnabled() ? helper : null), autoCommit, controller, isCachedLegacyFlag(), true, hasLotStoreCount());
        return products;
    }

    // ************************************************************************
    //                         Product handling
    // ************************************************************************

    // Saves the product
    // ************************************************************************
    @Override
    public DataRecord saveProduct(DataRecord rec) throws DatabaseException, ConfigException, ReadException {
        DataRecord received = null;
        if (isLocal()) {
            if (OperatorShiftDb.getShiftFlag()) {
                throw new DatabaseException("Nie można zapisać produktu gdy praca w trybie offline");
            } else {
                try {
                    received = ProductDbAccess.writeProduct(rec,
                            getLocalDb().getConnection(), getStationName(), getPrintMode(), false,
                            PremiumRegistry.getDialect(), true);
                } catch (ConnectionException e) {
                    throw new ConfigException(e.getMessage(), e);
                } catch (DbException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            }
        } else {
            try {
                received = ProductDbAccess.writeProduct(rec,
                        getMainConnection(), getStationName(), getPrintMode(), false,
                        PremiumRegistry.getDialect(), true);
            } catch (ConnectionException e) {
                throw new ConfigException(e.getMessage(), e);
            } catch (DbException e) {
                throw new DatabaseException(e.getMessage(), e);
            }
        }
        dispatchToListeners(RecordUtils.toDetail(received),
                DataType.PRODUCT, false);
        return received;
    }

    // Stores the given products as type 17 entries: adds entries for
    // new products and resets the value of entries no longer in the set.
    // ************************************************************************
    @Override
    public void saveBlockedProducts(HashSet<ProductRef2> products)
            throws DatabaseException {
        // Always works on the main connection, even in local mode. An empty set creates nothing
        // and resets the value of every stored type 17 entry. The connection is released in
        // finally, also on failure.
        DbConnection3 writeCon = null;
        try {
            // Transform the product set into a set of ids
            HashSet<Integer> filter = new HashSet<Integer>();
            for (ProductRef2 ref : products) {
                // Ids come from IdentifierFactories, the same conversion loadBlockedProducts uses
                // to turn them back into refs.
                filter.add(IdentifierFactories.create().toId(ref));
            }
            writeCon = getMainConnection();
            HashMap<Integer, pl.com.galnolix.pos72db.ProductFlagRecord> existing =
                    pl.com.galnolix.pos72db.ProductFlagRecord.readByType(writeCon, 17, false);
            // The stored type 17 entries are read before begin(), so only the inserts and value
            // updates below run inside the transaction.
            writeCon.begin();
            HashSet<Integer> remove = new HashSet<Integer>();
            // Example: products {2, 4} and stored entries {4, 7}. 4 is dropped from filter and
            // left untouched, 7 goes into remove and gets value 0, and 2 gets a new entry with
            // value 0. Removing from filter inside this loop is allowed because the loop walks
            // existing, not filter.
            for (Map.Entry<Integer, pl.com.galnolix.pos72db.ProductFlagRecord> entry : existing.entrySet()) {
                if (filter.contains(entry.getKey())) {
                    // Entry exists in the set and in the database,
                    // so nothing has to be created for it.
                    filter.remove(entry.getKey());
                } else {
                    remove.add(entry.getKey());
                }
            }
            // Here we create missing records.
            for (Integer seq : filter) {
                pl.com.galnolix.pos72db.ProductFlagRecord item = new pl.com.galnolix.pos72db.ProductFlagRecord();
                item.setId(seq);
                item.setType(17);
                item.setValue(0);
                item.setDescription("");
                item.save(false, writeCon, false);
                // Every created id is passed to ProductChangeMarker.mark, and so is every reset id
                // below, so each touched product is marked in the same transaction.
                pl.com.galnolix.pos72db.ProductChangeMarker.mark(writeCon, seq.intValue(), false);
            }
            // Reset the value on items which are no longer in the set.
            for (Integer seq : remove) {
                pl.com.galnolix.pos72db.ProductFlagRecord.updateValue(writeCon, seq.intValue(), 17, 0, false);
                pl.com.galnolix.pos72db.ProductChangeMarker.mark(writeCon, seq.intValue(), false);
            }
            writeCon.commit();
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (writeCon != null) {
                writeCon.release();
            }
        }
    }

    @Override
    public HashSet<ProductRef2> loadBlockedProducts() throws DatabaseException {
        DbConnection3 readCon = null;
        try {
            readCon = getMainConnection();
            HashSet<ProductRef2> set = new HashSet<ProductRef2>();
            for (pl.com.galnolix.pos72db.ProductFlagRecord item
                    : pl.com.galnolix.pos72db.ProductFlagRecord.readByType(readCon, 17, false).values()) {
                // Every stored type 17 entry is returned whatever its value, including entries
                // that saveBlockedProducts set to 0.
                set.add(IdentifierFactories.create().toRef(item.getId().intValue()));
            }
            return set;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (readCon != null) {
                readCon.release();
            }
        }
    }

    @Override
    public HashSet<ProductRef2> loadPriceIds() throws DatabaseException {
        DbConnection3 readCon = null;
        try {
            readCon = getMainConnection();
            HashSet<ProductRef2> set = new HashSet<ProductRef2>();
            // The returned refs are built from product group ids, not from products.
            for (Integer key : pl.com.galnolix.pos72db.ProductGroupRecord.readAll(readCon).keySet()) {
                set.add(IdentifierFactories.create().toRef(key.intValue()));
            }
            return set;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (readCon != null) {
                readCon.release();
            }
        }
    }

    // Checks product availability
    // ************************************************************************
    @Override
    public boolean checkAvailability(ProductRef2 ref, Amount quantity, boolean count) throws DatabaseException {
        return controller.checkAvailability(ref, quantity, count);
    }

    @Override
    public Amount getAvailability(ProductRef2 ref) throws DatabaseException {
        return controller.getAvailability(ref);
    }

    // Reads stock items
    // ************************************************************************
    @Override
    public RecordCursor loadStockItems() throws DatabaseException {
        RecordCursor records = null;
        try {
            // The second argument is true here and false in loadStockItemsAll; nothing else
            // differs.
            records = pl.com.galnolix.pos72db.StockItemDao.readItems(getMainConnection(), true, isSupported(),
                    true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    @Override
    public RecordCursor loadStockItemsAll() throws DatabaseException {
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.StockItemDao.readItems(getMainConnection(), false, isSupported(),
                    true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    // **************************************************************
    // Finds products matching the given text.
    @Override
    public ProductRef2[] findProducts(String value, boolean all) throws DatabaseException {
        ProductRef2[] references = null;
        try {
            references = ProductDbAccess.findProducts(value, getMainConnection(), getSettings(), all, true);
        } catch (DbException e) {
            // Only the message is carried over; the DbException itself is not attached as cause.
            throw new DatabaseException(e.getMessage());
        }
        return references;
    }
    
    // Finds products matching the two given texts.
    @Override
    public ProductRef2[] findProductsByRange(String group, String family, boolean all, boolean use) throws DatabaseException {
        ProductRef2[] references = null;
        try {
            references = ProductDbAccess.findProductsByRange(group, family, all, getMainConnection(), getSettings(), use, true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage());
        }
        return references;
    }
}
