package unnamed;

import java.util.Date;

import pl.com.galnolix.pcpos7.application.main.Session;
import pl.com.galnolix.pos72db.Operator;

/**
 * The editor of a stock document (delivery, warehouse, return, invoice): the edited SaleDocument,
 * its numbering and its saving through the data access (saveStock). A new document starts empty
 * with the given id; an opened one is read from its record (header fields and DocItems).
 */
public class SaleContext implements DocumentEditor {

    protected SaleDocument saleDocument;
    protected DataAccess dataAccess;
    protected int documentType;
    protected DatePeriod lastUpdate;
    protected DiscountSource discountSource;

    protected final ProductSource productSource;
    protected final ItemLine itemLine;
    protected final DocumentNumbering numbering;
    protected final Logger logger;
    protected final boolean useDocumentNumbering;

    // a new document
    public SaleContext(ProductRef2 documentId, ProductSource productSource, ProductViewModel productViewModel,
            DocumentSettings documentSettings, PriceList priceList, Logger logger, Operator operator,
            PricingPolicy pricingPolicy, PromotionSet promotionSet, DocumentNumbering numbering,
            DocumentType editedDocumentType, boolean registerItemRetValues, DataAccess dataAccess,
            ItemContext itemContext, ItemLine itemLine, SaleSettings saleSettings, Session session,
            ItemSource itemSource, boolean purchaseGross, boolean retailGross, boolean showSellDate, int docSubType,
            CompanyRecord company, PrintOptions printOptions, String[] viewSettings, boolean differenceMode,
            DocumentView display, boolean showPlanogram, boolean interactive, DocumentEditor replaceMe,
            boolean useDocumentNumbering) {
        this.productSource = productSource;
        this.logger = logger;
        this.numbering = numbering;
        this.dataAccess = dataAccess;
        this.itemLine = itemLine;
        this.useDocumentNumbering = useDocumentNumbering;
        this.saleDocument = new SaleDocument(purchaseGross, retailGross, false, docSubType, session, 0, false);
        this.saleDocument.setId(documentId);
        this.saleDocument.setDocumentDate(DateUtils.now());
    }

    // a stored document read from its record
    public SaleContext(DataRecord record, ProductRef2 documentId, ProductSource productSource,
            ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList, Logger logger,
            Operator operator, PricingPolicy pricingPolicy, PromotionSet promotionSet, DocumentNumbering numbering,
            DocumentType editedDocumentType, boolean registerItemRetValues, DataAccess dataAccess,
            ItemContext itemContext, ItemLine itemLine, SaleSettings saleSettings, CompanyRecord company,
            String[] viewSettings, SourceDocument sourceDocument, DocumentView display, boolean showPlanogram)
            throws DiscountException {
        this(documentId, productSource, productViewModel, documentSettings, priceList, logger, operator,
                pricingPolicy, promotionSet, numbering, editedDocumentType, registerItemRetValues, dataAccess,
                itemContext, itemLine, saleSettings, null, null, false, false, false, 0, company, null, viewSettings,
                false, display, showPlanogram, true, null, true);
        if (record != null) {
            load(record);
        }
    }

    // a new document returning the document productRef (its related document)
    public SaleContext(ProductRef2 productRef, ProductSource productSource, ProductRef2 documentId, Session session,
            ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList, Logger logger,
            Operator operator, PricingPolicy pricingPolicy, PromotionSet promotionSet, DocumentNumbering numbering,
            DocumentType editedDocumentType, boolean editable, DataAccess dataAccess, ItemContext itemContext,
            ItemLine itemLine, SaleSettings saleSettings, int docSubType, CompanyRecord company, String[] viewSettings,
            DocumentView display, boolean showPlanogram, boolean purchaseGross, boolean retailGross,
            ItemSource itemSource) {
        this(documentId, productSource, productViewModel, documentSettings, priceList, logger, operator,
                pricingPolicy, promotionSet, numbering, editedDocumentType, false, dataAccess, itemContext, itemLine,
                saleSettings, session, itemSource, purchaseGross, retailGross, false, docSubType, company, null,
                viewSettings, false, display, showPlanogram, editable, null, true);
        this.saleDocument.setRelatedId(productRef);
    }

    // the header and lines of a stored document
    private void load(DataRecord record) throws DiscountException {
        try {
            if (record.hasValue("DocId")) {
                saleDocument.setId(record.getRef("DocId"));
            }
            if (record.hasValue("DocNumber")) {
                saleDocument.setDocNumber(record.getString("DocNumber"));
            }
            if (record.hasValue("DocumentType")) {
                documentType = record.getInteger("DocumentType").intValue();
                if (documentType != 0) {
                saleDocument.setDocumentType(documentType);
            }
            }
            if (record.hasValue("LastUpdate")) {
                lastUpdate = DateUtils.fromDate(record.getDate("LastUpdate"));
            }
            if (record.hasValue("DocumentDate")) {
                saleDocument.setDocumentDate(DateUtils.fromDate(record.getDate("DocumentDate")));
            }
            if (record.hasValue("DeliveryDateTime")) {
                Date delivery = record.getDate("DeliveryDateTime");
                saleDocument.setDeliveryDate(DateUtils.fromDate(delivery));
            }
            if (record.hasValue("CustomerId") && itemLine != null) {
                saleDocument.setCustomer(itemLine.getCustomer(record.getRef("CustomerId")));
            }
            if (!record.hasValue("DocItems")) {
                return;
            }
            RecordList items = record.getList("DocItems");
            for (int i = 0; i < items.size(); i++) {
                DataRecord item = (DataRecord) items.get(i);
                DocumentLine line = saleDocument.createLine();
                line.setLoading(true);
                ProductRef2 productId = item.getRef("ProductId");
                line.setProduct(new ProductEntry(productId, productSource == null ? null : productSource.getProduct(productId), null));
                line.setOriginalQuantity(AmountFactory.of(item.getDecimal("OriginalDeliveryQuantity")));
                if (item.hasValue("CorrectedDeliveryQuantity")) {
                    line.setCorrectedQuantity(AmountFactory.of(item.getDecimal("CorrectedDeliveryQuantity")));
                }
                line.setPurchasePriceNet(AmountFactory.of(item.getDecimal("PurchasePriceNetto")));
                line.setPurchasePriceGross(AmountFactory.of(item.getDecimal("PurchasePriceBrutto")));
                line.setRetailPriceNet(AmountFactory.of(item.getDecimal("RetailPriceNetto")));
                line.setRetailPriceGross(AmountFactory.of(item.getDecimal("RetailPriceBrutto")));
                line.setActive(!item.hasValue("IsActive") || item.getInteger("IsActive").intValue() == 1);
                line.setLoading(false);
                saleDocument.addLine(line, true);
            }
        } catch (Exception e) {
            throw new DiscountException(e.getMessage(), e);
        }
    }

    public SaleDocument getDocument() {
        return saleDocument;
    }

    // the edited document as the discount price list sees it
    public SaleDocument getSale() {
        return saleDocument;
    }

    // the product records of the editor's product source
    final ProductStore productStore = this::readProductRecord;

    private DataRecord readProductRecord(ProductRef2 product) throws ProductLookupException {
        return productSource.getProductRecord(product);
    }

    // checks the document before it is saved; a document without a date gets today's
    protected void prepareSave() throws DiscountException {
        if (saleDocument.getDocumentDate() == null) {
            saleDocument.setDocumentDate(DateUtils.now());
        }
    }

    // links the document to another one (kind 1: the document it was accepted against)
    protected void linkDocument(ProductRef2 documentId, int kind, String reference) {
        saleDocument.addLink(documentId, kind, reference);
    }

    // the next number of the document's type
    protected String generateDocNumber() throws DiscountException {
        if (numbering == null) {
            throw new DiscountException("Brak numeracji dokumentów");
        }
        return numbering.nextNumber(documentType);
    }

    // a print parameter: its type and value
    protected DataRecord createParam(int type, String value) {
        DataMap param = new DataMap();
        param.put("Type", Integer.valueOf(type));
        param.put("Value", value);
        return param;
    }

    protected String getDescription(int type) {
        return saleDocument.getDescription(type);
    }

    /**
     * Saves the document through the data access; a document without a number first takes the next
     * one (when numbering is on). The stored document's DocId becomes the document's id.
     */
    @Override
    public void finishDocument() throws DiscountException {
        prepareSave();
        if (useDocumentNumbering && numbering != null && saleDocument.getDocNumber() == null) {
            saleDocument.setDocNumber(generateDocNumber());
        }
        try {
            if (documentType != 0) {
                saleDocument.setDocumentType(documentType);
            }
            DataRecord saved = dataAccess.saveStock(saleDocument.toRecord(), null);
            if (saved != null && saved.hasValue("DocId")) {
                saleDocument.setId(saved.getRef("DocId"));
            }
        } catch (ServiceException e) {
            throw new DiscountException(e.getMessage(), e);
        }
        if (logger != null) {
            logger.info("Zapisano dokument " + saleDocument.getDocNumber());
        }
    }

    // ends the editing: the document is saved
    public void finishEditing() throws DiscountException {
        finishDocument();
    }
}
