/*
 * Holds one ReceiptVat row keyed by PosId, ReceiptId, Type and VatRate, so a receipt has one row
 * per summary index and rate. Because VatRate is a key, an update never changes it; saving a
 * different rate produces another row.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One ReceiptVat row: the net, VAT and gross totals of a receipt at one VAT rate; Type is the
 * index of the summary.
 */
class ReceiptVatRecord extends RowEntity {

    ReceiptVatRecord() {
        super("ReceiptVat", null, "PosId", "ReceiptId", "Type", "VatRate");
    }

    void setPosId(int value) {
        set("PosId", Integer.valueOf(value));
    }

    void setReceiptId(int value) {
        set("ReceiptId", Integer.valueOf(value));
    }

    /** Type. */
    void setIndex(int value) {
        set("Type", Integer.valueOf(value));
    }

    void setVatRate(Amount value) {
        set("VatRate", value);
    }

    void setNetto(Amount value) {
        set("Netto", value);
    }

    void setVat(Amount value) {
        set("Vat", value);
    }

    void setBrutto(Amount value) {
        set("Brutto", value);
    }

    /** With checkExisting the row of the same receipt, type and rate is updated; otherwise it is inserted. */
    void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // Existence is tested with the current key values, including the Amount bound for VatRate.
        saveOrInsert(checkExisting, conn, close);
    }
}
