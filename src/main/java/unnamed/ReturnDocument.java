/*
 * Adds one rule to the sale editing context for return documents: saving needs access to the
 * document. A new document always has access, and a stored one gets the flag from its caller.
 * prepareSave checks the flag before any of the base's save preparation runs.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.Session;
import pl.com.galnolix.pos72db.Operator;

/**
 * A return document. A new one may replace another editor's document (replaceMe); a stored one
 * opened without access to the document cannot be saved.
 */
public class ReturnDocument extends SaleContext implements ReturnEditor {

    /**
     * Fixed at construction: true for every new document, and for a stored one whatever the caller
     * passed.
     */
    private final boolean hasAccessToDocument;

    // a new return document
    public ReturnDocument(ProductRef2 documentId, ProductSource productSource, ProductViewModel productViewModel,
            DocumentSettings documentSettings, PriceList priceList, Logger logger, Operator operator,
            PricingPolicy pricingPolicy, PromotionSet promotionSet, DocumentNumbering numbering,
            DocumentType editedDocumentType, boolean registerItemRetValues, DataAccess dataAccess,
            ItemContext itemContext, ItemLine itemLine, SaleSettings saleSettings, Session session,
            boolean purchaseGross, boolean retailGross, int docSubType, CompanyRecord company, boolean strictMode,
            PrintOptions printOptions, SaleOptions saleOptions, String[] viewSettings, DocumentEditor replaceMe,
            DocumentView display) {
        // Forwards its arguments to the base and fills the base's other positions with fixed null,
        // false and true values; replaceMe is passed on so that the new document can take that
        // editor's place.
        super(documentId, productSource, productViewModel, documentSettings, priceList, logger, operator,
                pricingPolicy, promotionSet, numbering, editedDocumentType, registerItemRetValues, dataAccess,
                itemContext, itemLine, saleSettings, session, null, purchaseGross, retailGross, false, docSubType,
                company, printOptions, viewSettings, false, display, false, true, replaceMe, true);
        this.hasAccessToDocument = true;
    }

    // a stored return document
    public ReturnDocument(DataRecord record, ProductRef2 documentId, ProductSource productSource,
            ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList, Logger logger,
            Operator operator, PricingPolicy pricingPolicy, PromotionSet promotionSet, DocumentNumbering numbering,
            DocumentType editedDocumentType, boolean registerItemRetValues, DataAccess dataAccess,
            ItemContext itemContext, ItemLine itemLine, SaleSettings saleSettings, CompanyRecord company,
            boolean strictMode, String[] viewSettings, SourceDocument sourceDocument, Session session,
            DocumentView display, boolean showPlanogram, boolean hasAccessToDocument) throws DiscountException {
        // The base constructor loads from the stored record and the source document, and it may
        // fail with DiscountException, which reaches the caller unchanged.
        super(record, documentId, productSource, productViewModel, documentSettings, priceList, logger, operator,
                pricingPolicy, promotionSet, numbering, editedDocumentType, registerItemRetValues, dataAccess,
                itemContext, itemLine, saleSettings, company, viewSettings, sourceDocument, display, showPlanogram);
        this.hasAccessToDocument = hasAccessToDocument;
    }

    @Override
    protected void prepareSave() throws DiscountException {
        // The flag is checked first, so a document without access fails with a DiscountException
        // and the base preparation is never reached.
        if (!hasAccessToDocument) {
            throw new DiscountException("Brak dostępu do dokumentu");
        }
        super.prepareSave();
    }
}
