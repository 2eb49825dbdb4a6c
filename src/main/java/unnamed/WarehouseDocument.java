/*
 * Specializes SaleContext for stock documents, with two ways to create one. The first builds a
 * blank document from ids and services; the second rebuilds a document from a stored record. Both
 * constructors pass fixed literals to the base constructor for several options, so those options
 * are the same for every warehouse document. Only the stored-record form can carry a callback, and
 * finishDocument completes that callback after the base class has finished the document.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.Session;
import pl.com.galnolix.pos72db.Operator;

/**
 * A warehouse (stock) document. One opened from its record with a callback completes the callback
 * once the document is saved.
 */
public class WarehouseDocument extends SaleContext implements WarehouseEditor {

    /**
     * Null for a new document; only the record constructor sets it.
     */
    private final Callback callback;

    // a new warehouse document
    public WarehouseDocument(ProductRef2 documentId, ProductSource productSource, ProductViewModel productViewModel,
            DocumentSettings documentSettings, PriceList priceList, Logger logger, Operator operator,
            PricingPolicy pricingPolicy, PromotionSet promotionSet, DocumentNumbering numbering,
            DocumentType editedDocumentType, boolean registerItemRetValues, DataAccess dataAccess,
            ItemContext itemContext, ItemLine itemLine, SaleSettings saleSettings, Session session,
            boolean resetProductPrices, boolean isEditable, int docSubType, CompanyRecord company,
            boolean useOriginalData, PrintOptions printOptions, String[] viewSettings, DocumentView display,
            ItemSource itemSource) {
        // Several base-class options are passed here as literal false, null or true rather than
        // coming from the caller. Every new warehouse document therefore gets the same values for
        // them.
        super(documentId, productSource, productViewModel, documentSettings, priceList, logger, operator,
                pricingPolicy, promotionSet, numbering, editedDocumentType, registerItemRetValues, dataAccess,
                itemContext, itemLine, saleSettings, session, itemSource, false, false, false, docSubType, company,
                printOptions, viewSettings, false, display, false, isEditable, null, true);
        // A new document has nothing to report back, so finishDocument skips the callback.
        this.callback = null;
    }

    // a stored warehouse document
    public WarehouseDocument(DataRecord record, ProductRef2 documentId, ProductSource productSource,
            ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList, Logger logger,
            Operator operator, PricingPolicy pricingPolicy, PromotionSet promotionSet, DocumentNumbering numbering,
            DocumentType editedDocumentType, boolean registerItemRetValues, DataAccess dataAccess,
            ItemContext itemContext, ItemLine itemLine, SaleSettings saleSettings, CompanyRecord company,
            boolean useOriginalData, String[] viewSettings, Session session, Callback callback, DocumentView display)
            throws DiscountException {
        // The record form passes company, viewSettings and display through to the base class. It
        // fixes the remaining options as null or false.
        super(record, documentId, productSource, productViewModel, documentSettings, priceList, logger, operator,
                pricingPolicy, promotionSet, numbering, editedDocumentType, registerItemRetValues, dataAccess,
                itemContext, itemLine, saleSettings, company, viewSettings, null, display, false);
        this.callback = callback;
    }

    @Override
    public void finishDocument() throws DiscountException {
        // The base finish runs first. If it throws a DiscountException, the callback is never
        // completed.
        super.finishDocument();
        if (callback != null) {
            callback.complete();
        }
    }
}
