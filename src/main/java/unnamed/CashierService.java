/*
 * Contract for what the POS does with operators: accounts, permissions, shifts, cash box state,
 * log-in and log-out. Storage failures come as StorageException or DatabaseException, and an
 * operator that cannot be resolved comes as ProductLookupException. Callers handle each method's
 * declared exceptions separately.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.CashierTotals;
import pl.com.galnolix.pos72db.OperatorField;

// Operator accounts, rights, shifts and log-in (implemented by CashierOperatorService).
public interface CashierService {

    Cashier readOperator(ProductRef2 cashierId) throws ProductLookupException;

    void writeOperator(Cashier cashier) throws StorageException;

    void applyChanges(Callback callback);

    void deleteOperator(ProductRef2 cashierId) throws StorageException;

    CashierCollection getCashiers();

    boolean hasOperatorPermission();

    /**
     * Each call can hand out a separate cursor; CashierChangeListenerImpl keeps its own position,
     * starting at the first cashier.
     */
    CashierChangeListener newChangeListener();

    CashierProfile readCashierProfile(ProductRef2 operatorId) throws DatabaseException, ConfigException;

    Cashier findCashierByCode(String cardCode) throws ProductLookupException;

    /**
     * Declares no checked exception, so a failure cannot reach the caller as one.
     */
    void saveAuthorisation(OperationRight operation, ProductRef2 cashierId, String password);

    void forceLogout(Cashier cashier) throws StorageException;

    boolean isLoggedIn(Cashier cashier) throws StorageException;

    ShiftData readShiftData(ProductRef2 ShiftId, DatePeriod SearchRange) throws StorageException;

    RecordList readCashBoxState(DatePeriod range, int groupByType) throws StorageException;

    /**
     * The document is read for the cashier or the whole desk depending on isCashier; document
     * problems and storage problems come as separate exceptions.
     */
    DataRecord readCloseShiftDocument(boolean isCashier) throws ShiftCloseDocumentException, StorageException;

    ProductRef2 readCashierId(ProductRef2 shiftId) throws DatabaseException;

    RecordList readCashBoxStatus() throws DatabaseException;

    /**
     * A failed log-in arrives as CashierLoginException, whose code gives the reason.
     */
    CashierSession logIn(ProductRef2 operatorId, LoginHandler loginMode, DataRecord params, boolean defferedLogin) throws CashierLoginException;

    /**
     * Returns the shift's ShiftData; ShiftLogOutException and StorageException are declared
     * separately, so callers can handle shift and storage failures apart.
     */
    ShiftData logOut(ProductRef2 cashier, boolean closure, DataRecord amounts, CashierTotals cashierTotals, boolean cashCheckingAction) throws ShiftLogOutException, StorageException;

    boolean isConnected();

    RecordCursor readShiftList(DatePeriod searchRange, DatePeriod shiftRange, ProductRef2 operatorRef) throws StorageException;

    void flushBuffers() throws StorageException;

    RecordCursor readOperatorProfiles() throws StorageException;

    ReceiptSaveResult saveRcpEvent(ProductRef2 operatorRef, boolean start) throws StorageException;

    DataRecord readLatestShiftAmounts(ProductRef2 cashierId) throws StorageException;

    /**
     * The OperatorField together with subType selects which operator field is read, and
     * setOperatorField writes through the same pair.
     */
    String readOperatorName(ProductRef2 operatorId, OperatorField of, String subType) throws ProductLookupException;

    void setOperatorField(ProductRef2 operatorId, OperatorField of, String value, String subType) throws ProductLookupException;
}
