/*
 * A SaleContext built from a stored record and document id whose save preparation always fails, so
 * the document can be shown but never saved.
 */
package unnamed;

import pl.com.galnolix.pos72db.Operator;

// A stored delivery document opened for viewing only: it cannot be saved.
public class DeliveryBrowserImpl extends SaleContext implements DeliveryBrowser {

    public DeliveryBrowserImpl(DataRecord record, ProductRef2 documentId, ProductSource productSource,
            ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList, Logger logger,
            Operator operator, PricingPolicy pricingPolicy, PromotionSet promotionSet, DocumentNumbering numbering,
            DocumentType editedDocumentType, boolean registerItemRetValues, DataAccess dataAccess,
            ItemContext itemContext, ItemLine itemLine, SaleSettings saleSettings, CompanyRecord company,
            boolean strictMode, String[] viewSettings, DocumentView display) throws DiscountException {
        // Arguments go straight to SaleContext in its order. The null and the final false fill
        // parameters that this constructor has no value for.
        super(record, documentId, productSource, productViewModel, documentSettings, priceList, logger, operator,
                pricingPolicy, promotionSet, numbering, editedDocumentType, registerItemRetValues, dataAccess,
                itemContext, itemLine, saleSettings, company, viewSettings, null, display, false);
    }

    @Override
    protected void prepareSave() throws DiscountException {
        // Throwing here, before any save work starts, keeps the view read-only. The message tells
        // the user that the document is for preview only.
        throw new DiscountException("Dokument jest tylko do podglądu");
    }
}
