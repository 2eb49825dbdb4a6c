/*
 * Maps a receipt header row to typed accessors, each naming one Receipt column. Several columns
 * sit under other names: Type, IsPending, CustomerCard, DocNr, Creation and LastUpdate. Money
 * columns accept BigDecimal or Amount and read back as Amount; date columns read back as
 * DatePeriod. The write methods hand off to the inherited insertRow, saveRow, saveOrInsert and
 * updateRow, and the ones that return ids read PosId and ReceiptId only after the write. Loading
 * needs both key ids set before selectRow runs.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.util.ArrayList;

import unnamed.Amount;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One Receipt row (the header of a POS document), keyed by PosId and ReceiptId; ReceiptId is
 * generated on insert. State is the export state, LockState the IsPending flag.
 */
public class Pos72Receipt extends ReceiptRow {

    public Pos72Receipt() {
        // ReceiptId is the generated column and the key is the pair PosId, ReceiptId; the PosId
        // and ReceiptId accessors used below are inherited.
        super("Receipt", "ReceiptId", "PosId", "ReceiptId");
    }

    public void setOperatorId(Integer value) {
        set("OperatorId", value);
    }

    public Integer getOperatorId() {
        return getInt("OperatorId");
    }

    public void setShiftId(Integer value) {
        set("ShiftId", value);
    }

    public Integer getShiftId() {
        return getInt("ShiftId");
    }

    public void setStoreId(Integer value) {
        set("StoreId", value);
    }

    public Integer getStoreId() {
        return getInt("StoreId");
    }

    public void setCustomerId(Integer value) {
        set("CustomerId", value);
    }

    public Integer getCustomerId() {
        return getInt("CustomerId");
    }

    public void setTaxPayerId(Integer value) {
        set("TaxPayerId", value);
    }

    public Integer getTaxPayerId() {
        return getInt("TaxPayerId");
    }

    /**
     * The document type is held in the column Type, so hand-written SQL must use that name.
     */
    public void setDocType(Integer value) {
        set("Type", value);
    }

    public Integer getDocType() {
        return getInt("Type");
    }

    public void setExtType(Integer value) {
        set("ExtType", value);
    }

    public Integer getExtType() {
        return getInt("ExtType");
    }

    public void setIsActive(Integer value) {
        set("IsActive", value);
    }

    public Integer getIsActive() {
        return getInt("IsActive");
    }

    public void setPriceLevel(Integer value) {
        set("PriceLevel", value);
    }

    public Integer getPriceLevel() {
        return getInt("PriceLevel");
    }

    public void setDiscountRoundupMethod(Integer value) {
        set("DiscountRoundupMethod", value);
    }

    public Integer getDiscountRoundupMethod() {
        return getInt("DiscountRoundupMethod");
    }

    public void setDocCounter(Integer value) {
        set("DocCounter", value);
    }

    public Integer getDocCounter() {
        return getInt("DocCounter");
    }

    public void setState(Integer value) {
        set("State", value);
    }

    public Integer getState() {
        return getInt("State");
    }

    /**
     * The lock state is the IsPending column; a value set here is what a query on IsPending sees.
     */
    public void setLockState(Integer value) {
        set("IsPending", value);
    }

    public Integer getLockState() {
        return getInt("IsPending");
    }

    public void setPrinterNumber(Integer value) {
        set("PrinterNumber", value);
    }

    public Integer getPrinterNumber() {
        return getInt("PrinterNumber");
    }

    /**
     * Printer status, printer report number and document source have setters only; this class
     * gives no getter for them.
     */
    public void setPrinterStatus(Integer value) {
        set("PrinterStatus", value);
    }

    public void setPrinterReportNumber(Integer value) {
        set("PrinterReportNumber", value);
    }

    public void setDocumentSource(Integer value) {
        set("DocumentSource", value);
    }

    /**
     * The card code is stored in the column CustomerCard.
     */
    public void setCustomerCardCode(String value) {
        set("CustomerCard", value);
    }

    public String getCustomerCardCode() {
        return getStr("CustomerCard");
    }

    public void setPostalCode(String value) {
        set("PostalCode", value);
    }

    public String getPostalCode() {
        return getStr("PostalCode");
    }

    /**
     * Stored in the column DocNr.
     */
    public void setDocNumber(String value) {
        set("DocNr", value);
    }

    public String getDocNumber() {
        return getStr("DocNr");
    }

    public void setExternalId(String value) {
        set("ExternalId", value);
    }

    public String getExternalId() {
        return getStr("ExternalId");
    }

    /**
     * Each money column has a BigDecimal and an Amount setter writing the same column; the getter
     * always returns an Amount.
     */
    public void setTotalDiscount(BigDecimal value) {
        set("TotalDiscount", value);
    }

    public void setTotalDiscount(Amount value) {
        set("TotalDiscount", value);
    }

    public Amount getTotalDiscount() {
        return getAmount("TotalDiscount");
    }

    public void setTotalBrutto(BigDecimal value) {
        set("TotalBrutto", value);
    }

    public void setTotalBrutto(Amount value) {
        set("TotalBrutto", value);
    }

    public Amount getTotalBrutto() {
        return getAmount("TotalBrutto");
    }

    public void setTotalNetto(BigDecimal value) {
        set("TotalNetto", value);
    }

    public void setTotalNetto(Amount value) {
        set("TotalNetto", value);
    }

    public Amount getTotalNetto() {
        return getAmount("TotalNetto");
    }

    public void setDepositSold(BigDecimal value) {
        set("DepositSold", value);
    }

    public void setDepositSold(Amount value) {
        set("DepositSold", value);
    }

    public Amount getDepositSold() {
        return getAmount("DepositSold");
    }

    public void setDepositReturned(BigDecimal value) {
        set("DepositReturned", value);
    }

    public void setDepositReturned(Amount value) {
        set("DepositReturned", value);
    }

    public Amount getDepositReturned() {
        return getAmount("DepositReturned");
    }

    public void setTotalToPay(BigDecimal value) {
        set("TotalToPay", value);
    }

    public void setTotalToPay(Amount value) {
        set("TotalToPay", value);
    }

    public Amount getTotalToPay() {
        return getAmount("TotalToPay");
    }

    public void setTotalBill(BigDecimal value) {
        set("TotalBill", value);
    }

    public void setTotalBill(Amount value) {
        set("TotalBill", value);
    }

    public Amount getTotalBill() {
        return getAmount("TotalBill");
    }

    /**
     * The column is spelled TotalPrePaid.
     */
    public void setTotalPrepaid(BigDecimal value) {
        set("TotalPrePaid", value);
    }

    public void setTotalPrepaid(Amount value) {
        set("TotalPrePaid", value);
    }

    public Amount getTotalPrepaid() {
        return getAmount("TotalPrePaid");
    }

    public void setValueDiscount(BigDecimal value) {
        set("ValueDiscount", value);
    }

    public void setValueDiscount(Amount value) {
        set("ValueDiscount", value);
    }

    public Amount getValueDiscount() {
        return getAmount("ValueDiscount");
    }

    /**
     * Dates go in and out as DatePeriod; the creation and modification dates use the columns
     * Creation and LastUpdate.
     */
    public void setOperationDate(DatePeriod value) {
        set("OperationDate", value);
    }

    public DatePeriod getOperationDate() {
        return getPeriod("OperationDate");
    }

    public void setCreationDate(DatePeriod value) {
        set("Creation", value);
    }

    public DatePeriod getCreationDate() {
        return getPeriod("Creation");
    }

    public void setModificationDate(DatePeriod value) {
        set("LastUpdate", value);
    }

    public DatePeriod getModificationDate() {
        return getPeriod("LastUpdate");
    }

    /** The receipt text as printed (ReceiptText). */
    public void setReceiptText(String value) {
        set("ReceiptText", value);
    }

    public String getReceiptText() {
        return getStr("ReceiptText");
    }

    /** The balance of a corrected document: the sum of its items' differences (Balance). */
    public void setBalance(Amount value) {
        set("Balance", value);
    }

    public Amount getBalance() {
        return getAmount("Balance");
    }

    /** The POS (workstation) that holds a frozen receipt (PendingOwner). */
    public void setPendingOwner(String value) {
        set("PendingOwner", value);
    }

    public String getPendingOwner() {
        return getStr("PendingOwner");
    }

    /** Inserts the receipt without the columns named in skip; returns {PosId, ReceiptId}. */
    public int[] insert(String user, DbConnection3 conn, boolean close, String[] skip) throws DbException {
        insertRow(conn, close, skip);
        return new int[] {getPosId().intValue(), getReceiptId().intValue()};
    }

    /** Updates the receipt when its ids name a stored one, else inserts it; returns {PosId, ReceiptId}. */
    public int[] save(String user, DbConnection3 conn, boolean close, String[] skip) throws DbException {
        saveRow(conn, close, skip);
        return new int[] {getPosId().intValue(), getReceiptId().intValue()};
    }

    /** With checkExisting a stored receipt of the same ids is updated; otherwise it is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    /** Writes the columns set since loading (and a new LastUpdate). */
    public void update(DbConnection3 conn, boolean close) throws DbException {
        updateRow(conn, close);
    }

    /**
     * checkExisting chooses saveRow, which honours skip and may insert; otherwise updateRow writes
     * the changed columns and skip is not passed to it.
     */
    public void update(boolean checkExisting, DbConnection3 conn, boolean close, String[] skip) throws DbException {
        if (checkExisting) {
            saveRow(conn, close, skip);
        } else {
            updateRow(conn, close);
        }
    }

    /** Reads the receipt (isFound tells whether it exists); with deactivate it is also made inactive. */
    public void load(DbConnection3 conn, boolean close, int posId, int receiptId, boolean deactivate) throws DbException {
        // The ids are set first because selectRow finds the row by them. Both steps get false, so
        // the connection stays open between them, and it is closed once in finally, even when
        // selectRow or updateRow throws.
        try {
            setPosId(Integer.valueOf(posId));
            setReceiptId(Integer.valueOf(receiptId));
            // IsActive is set to 0 only when the row was found. A missing receipt leaves nothing
            // written and nothing inserted.
            if (selectRow(conn, false) && deactivate) {
                setIsActive(Integer.valueOf(0));
                updateRow(conn, false);
            }
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /** The stored receipt, or null. */
    public static Pos72Receipt load(DbConnection3 conn, int posId, int receiptId, boolean close) throws DbException {
        // Example: load(conn, 3, 120, true) sets PosId 3 and ReceiptId 120, closes the connection
        // after the read, and returns null when no such receipt is stored.
        Pos72Receipt r = new Pos72Receipt();
        r.load(conn, close, posId, receiptId, false);
        return r.isFound() ? r : null;
    }

    @Override
    boolean hasLastUpdate() {
        return true;
    }
}
