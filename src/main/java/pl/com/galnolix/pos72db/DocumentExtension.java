/*
 * Holds one DocExt row as column values on the RowEntity base, keyed by PosId and ReceiptId. The
 * setters only store values under column names, and the two getters read them back as a period and
 * an amount. Nothing reaches the database until save, which hands the collected values to
 * saveOrInsert. setIssueDate and setIssueDateTime both write the IssueDateTime column, so
 * whichever of them is called last wins.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One DocExt row: the extension of a document header (PosId, ReceiptId) with issue and delivery
 * dates, the external number, a status and five values.
 */
public class DocumentExtension extends RowEntity {

    public DocumentExtension() {
        // Table DocExt with PosId and ReceiptId as key columns; the second argument is passed as
        // null.
        super("DocExt", null, "PosId", "ReceiptId");
    }

    public void setPosId(Integer value) {
        set("PosId", value);
    }

    public void setReceiptId(Integer value) {
        set("ReceiptId", value);
    }

    public void setIssueDate(DatePeriod value) {
        set("IssueDateTime", value);
    }

    public void setIssueDateTime(DatePeriod value) {
        set("IssueDateTime", value);
    }

    public DatePeriod getIssueDateTime() {
        return getPeriod("IssueDateTime");
    }

    public void setDeliveryDate(DatePeriod value) {
        set("DeliveryDateTime", value);
    }

    public void setTotalRetailVat(Amount value) {
        set("TotalRetailVat", value);
    }

    public void setStatus(Integer value) {
        set("Status", value);
    }

    public void setExternalDocNumber(String value) {
        set("ExternalDocNumber", value);
    }

    public void setValue1(Amount value) {
        set("Value1", value);
    }

    public Amount getValue1() {
        return getAmount("Value1");
    }

    public void setValue2(Amount value) {
        set("Value2", value);
    }

    public void setValue3(Amount value) {
        set("Value3", value);
    }

    public void setValue4(Amount value) {
        set("Value4", value);
    }

    public void setValue5(Amount value) {
        set("Value5", value);
    }

    /** With checkExisting the row of the document is updated when it exists; otherwise it is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // Passes checkExisting, the connection and close unchanged to the RowEntity base and adds
        // no logic of its own.
        saveOrInsert(checkExisting, conn, close);
    }
}
