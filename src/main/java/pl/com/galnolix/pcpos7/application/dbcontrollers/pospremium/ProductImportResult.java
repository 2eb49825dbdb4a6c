/*
 * Collects the outcome of importing one product record. The importer sets the ids and marks each
 * event as it happens. The flags only ever go from false to true, so a result reflects everything
 * that happened in one import. toString joins it all into a single line for the log.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ImportResult;
import unnamed.ProductRef2;

/**
 * The outcome of ProductDbAccess.importProductRecord: the product written, whether it was new, what
 * changed on an existing card, and whether the import went through.
 */
class ProductImportResult implements ImportResult {

    /**
     * The written product, null until setProductId is called.
     */
    private ProductRef2 productId;
    private String externalId;
    private boolean isNew;
    private boolean added;
    private boolean nameChanged;
    private boolean priceChanged;
    private boolean taxChanged;
    private boolean unitChanged;
    private boolean packageMissing;
    /**
     * failed and succeeded are separate flags, so a result can report a failed part alongside a
     * successful import.
     */
    private boolean failed;
    private boolean succeeded;

    void setProductId(ProductRef2 productId) {
        this.productId = productId;
    }

    void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    // The card was written (a new product, or an existing one that differed).
    void markAdded() {
        added = true;
    }

    void markNameChanged() {
        nameChanged = true;
    }

    void markPriceChanged() {
        priceChanged = true;
    }

    void markTaxChanged() {
        taxChanged = true;
    }

    void markUnitChanged() {
        unitChanged = true;
    }

    // The package product named by the record is not known yet.
    void markPackageMissing() {
        packageMissing = true;
    }

    // A part of the record (a set element) could not be written.
    void markFailed() {
        failed = true;
    }

    void markSucceeded() {
        succeeded = true;
    }

    @Override
    public String toString() {
        // Only flags that are set appear in the text. For example, a new product with id 5 and
        // external id A1 that was written prints as "ProductImportResult[A1 -> 5, new, written,
        // ok]", using the ids' own toString.
        return "ProductImportResult[" + externalId + " -> " + productId + (isNew ? ", new" : "")
                + (added ? ", written" : "") + (nameChanged ? ", name" : "") + (priceChanged ? ", price" : "")
                + (taxChanged ? ", tax" : "") + (unitChanged ? ", unit" : "")
                + (packageMissing ? ", package missing" : "") + (failed ? ", failed" : "")
                + (succeeded ? ", ok" : "") + "]";
    }
}
