/*
 * Each instance copies a single change. run gets the record's id through ID_FIELDS and then either
 * deletes the row locally, or reads the current row from the remote controller and saves it
 * locally. The static idOf, read, save and delete methods dispatch on DataType to the matching
 * PcmDbController method and do not depend on a task instance. Every failure inside the try in run
 * is logged at INFO and swallowed, so the caller of run never sees it.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.logging.Level;

import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DataRecord;
import unnamed.DataType;
import unnamed.DatabaseException;
import unnamed.ProductRef2;
import unnamed.ReadException;
import unnamed.RecordException;

/**
 * Carries a change written on the remote database over to the local copy: a saved record is
 * read again from the remote database by its id and written locally, a deleted one is deleted
 * locally. Nothing is copied in local-only work or when the remote database is not in use.
 */
class NotifyTask implements Runnable {

    // id field of each data type's records
    private static final String[][] ID_FIELDS = {
        {"UNIT_NAME", "UnitNameId"}, {"VAT_RATE", "VatRateId"}, {"OPERATOR", "OperatorId"},
        {"PAYMENT_FORM", "PaymentFormId"}, {"CURRENCY", "CurrencyId"}, {"CUSTOMER", "CustomerId"},
        {"PRODUCT", "ProductId"}, {"PRODUCT_GROUP", "ProductGroupId"}, {"CATEGORY", "CategoryId"},
        {"DISCOUNT_LEVEL", "DiscountLevelId"}, {"BARCODE_FORMAT", "BarcodeFormatId"},
        {"CUSTOMER_CARD_FORMAT", "CustomerCardFormatId"}};

    /**
     * All four fields are set once in the constructor, so each task carries exactly one change.
     */
    private final MainDbController owner;
    private final DataRecord record;
    private final DataType dataType;
    private final ChangeInfo changeInfo;

    NotifyTask(MainDbController owner, DataRecord record, DataType dataType, ChangeInfo changeInfo) {
        this.owner = owner;
        this.record = record;
        this.dataType = dataType;
        this.changeInfo = changeInfo;
    }

    @Override
    public void run() {
        PcmDbController remote = owner.getRemoteController();
        PcmDbController local = (PcmDbController) owner.getLocalController();
        // Checks run in order: local-only work, then a null record, then remote.isValid. The
        // remote controller is therefore used only when the first two checks pass.
        if (owner.isLocalOnly() || record == null || !remote.isValid()) {
            return;
        }
        try {
            ProductRef2 id = idOf(record, dataType);
            // A type that has no ID_FIELDS entry, or a record without its id field, ends the task
            // without logging.
            if (id == null) {
                return;
            }
            // Only DELETE removes the row; every other ChangeInfo value reads and saves it again.
            if (changeInfo == ChangeInfo.DELETE) {
                delete(local, dataType, id);
            } else {
                // The record passed in is not written itself. The row is read fresh from the
                // remote controller by its id, so the local copy gets the remote state as it is
                // when the task runs.
                DataRecord current = read(remote, dataType, id);
                // A null result, from a type that has no case in read or from a controller
                // returning null, means nothing is saved. For OPERATOR, BARCODE_FORMAT and
                // CUSTOMER_CARD_FORMAT, run never reaches save.
                if (current != null) {
                    save(local, dataType, current);
                }
            }
        } catch (Exception e) {
            // The message carries the type and the change kind; the exception is not rethrown.
            MainDbController.getLogger().log(Level.INFO, "[TMainDbController:NotifyTask] " + dataType + " " + changeInfo, e);
        }
    }

    /**
     * Finds the id field by the constant's name, so CUSTOMER gives CustomerId. It returns null for
     * a type with no entry and for a record that lacks that field.
     */
    static ProductRef2 idOf(DataRecord rec, DataType type) throws RecordException {
        for (int i = 0; i < ID_FIELDS.length; i++) {
            if (ID_FIELDS[i][0].equals(type.name())) {
                // The first matching entry decides, and a record without the field gives null
                // instead of an exception.
                return rec.hasField(ID_FIELDS[i][1]) ? rec.getRef(ID_FIELDS[i][1]) : null;
            }
        }
        return null;
    }

    // The record of the type with that id, or null for a type that cannot be read by id.
    static DataRecord read(PcmDbController c, DataType type, ProductRef2 id) throws DatabaseException, DataAccessException {
        // OPERATOR, BARCODE_FORMAT, CUSTOMER_CARD_FORMAT and any other type without a case fall to
        // the default.
        switch (type) {
            case UNIT_NAME:
                return c.getUnitName(id);
            case VAT_RATE:
                return c.loadVatRate(id);
            case PAYMENT_FORM:
                return c.loadPaymentForm(id);
            case CURRENCY:
                return c.readCurrency(id);
            case CUSTOMER:
                return c.readCustomer(id, false);
            case PRODUCT:
                return c.findProduct(id, false);
            case PRODUCT_GROUP:
                return c.findProductGroup(id);
            case CATEGORY:
                return c.categoryRead(id);
            case DISCOUNT_LEVEL:
                return c.discountLevelRead(id);
            default:
                return null;
        }
    }

    static void save(PcmDbController c, DataType type, DataRecord rec)
            throws DatabaseException, ConfigException, DataAccessException, ReadException {
        // Writes the record through the method paired with its type; a type with no case is
        // ignored without error.
        switch (type) {
            case UNIT_NAME:
                c.writeUnitName(rec);
                break;
            case VAT_RATE:
                c.writeVatRate(rec);
                break;
            case OPERATOR:
                c.writeOperator(rec);
                break;
            case PAYMENT_FORM:
                c.writePaymentForm(rec);
                break;
            case CURRENCY:
                c.writeCurrency(rec);
                break;
            case CUSTOMER:
                c.saveCustomer(rec);
                break;
            case PRODUCT:
                c.storeProduct(rec);
                break;
            case PRODUCT_GROUP:
                c.productGroupWrite(rec);
                break;
            case CATEGORY:
                c.categoryWrite(rec);
                break;
            case DISCOUNT_LEVEL:
                c.discountLevelWrite(rec);
                break;
            case BARCODE_FORMAT:
                c.barcodeFormatWrite(rec);
                break;
            case CUSTOMER_CARD_FORMAT:
                c.customerCardFormatWrite(rec);
                break;
            default:
                break;
        }
    }

    static void delete(PcmDbController c, DataType type, ProductRef2 id) throws DatabaseException, ConfigException {
        // Works by id only. CUSTOMER has no case, so for a customer this call does nothing.
        switch (type) {
            case UNIT_NAME:
                c.updateUnitName(id);
                break;
            case VAT_RATE:
                c.updateVatRate(id);
                break;
            case OPERATOR:
                c.updateOperator(id);
                break;
            case PAYMENT_FORM:
                c.updatePaymentForm(id);
                break;
            case CURRENCY:
                c.removeCurrency(id);
                break;
            case PRODUCT:
                c.writeProductById(id);
                break;
            case PRODUCT_GROUP:
                c.productGroupDelete(id);
                break;
            case CATEGORY:
                c.categoryDelete(id);
                break;
            case DISCOUNT_LEVEL:
                c.discountLevelDelete(id);
                break;
            case BARCODE_FORMAT:
                c.barcodeFormatDelete(id);
                break;
            case CUSTOMER_CARD_FORMAT:
                c.customerCardFormatDelete(id);
                break;
            default:
                break;
        }
    }
}
