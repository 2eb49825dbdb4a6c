/*
 * Holds one DocExt row keyed by PosId and ReceiptId, with no identity column. Each setter stores
 * its value as given, so IssueDateTime is kept as a DatePeriod and DeliveryDateTime as a Date.
 * save writes them through RowEntity.
 */
package pl.com.galnolix.pos72db;

import java.util.Date;

import unnamed.Amount;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One DocExt row: the summary of an imported document (its dates, retail VAT total, extra values
 * and status), keyed by PosId and ReceiptId.
 */
public class ReceiptSummaryRecord extends RowEntity {

    public ReceiptSummaryRecord() {
        super("DocExt", null, "PosId", "ReceiptId");
    }

    public void setPosId(Integer value) {
        set("PosId", value);
    }

    public void setReceiptId(Integer value) {
        set("ReceiptId", value);
    }

    public void setIssueDateTime(DatePeriod value) {
        set("IssueDateTime", value);
    }

    public void setDeliveryDateTime(Date value) {
        set("DeliveryDateTime", value);
    }

    public void setTotalRetailVat(Amount value) {
        set("TotalRetailVat", value);
    }

    public void setValue1(Amount value) {
        set("Value1", value);
    }

    public void setValue2(Amount value) {
        set("Value2", value);
    }

    public void setValue3(Amount value) {
        set("Value3", value);
    }

    public void setStatus(Integer value) {
        set("Status", value);
    }

    /** With checkExisting the summary of the same document is updated; otherwise it is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // With checkExisting, the row with the same PosId and ReceiptId is updated with only the
        // columns set since the last write; without it, an insert of all set columns is issued.
        saveOrInsert(checkExisting, conn, close);
    }
}
