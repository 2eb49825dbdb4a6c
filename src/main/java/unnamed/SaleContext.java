/*
 * Keeps one SaleDocument that a constructor either starts empty or fills from a stored record,
 * lets a host add links and payments, and on finishDocument (also reached through save and
 * finishEditing) dates and numbers it and stores it through saveStock, taking back the stored
 * DocId. Both shorter constructors delegate to the full one, so every document first gets the
 * given id and today's date before load or setRelatedId changes it. When a sync call is set,
 * finishDocument stops after dating and numbering, and that path reads the document through
 * buildDocument and buildLineItems instead.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.galnolix.pcpos7.application.main.Session;
import pl.com.galnolix.pos72db.InventoryCheckMode;
import pl.com.galnolix.pos72db.Operator;

/**
 * The editor of a stock document (delivery, warehouse, return, invoice): the edited SaleDocument,
 * its numbering and its saving through the data access (saveStock). A new document starts empty
 * with the given id; an opened one is read from its record (header fields and DocItems).
 */
public class SaleContext implements DocumentEditor {

    /**
     * The one document every method reads and changes; getDocument and getSale both return this
     * same object.
     */
    protected SaleDocument saleDocument;
    protected DataAccess dataAccess;
    /**
     * The document sub-type; 0 means none, and load and finishDocument pass it to the document
     * only when it is non-zero, so 0 leaves the document's own type in place.
     */
    protected int documentType;
    /**
     * Filled by load from the record's LastUpdate; a new document leaves it null.
     */
    protected DatePeriod lastUpdate;
    protected DiscountSource discountSource;

    protected final ProductSource productSource;
    protected final ItemLine itemLine;
    /**
     * May be null: finishDocument then skips numbering, while a direct generateDocNumber call
     * throws.
     */
    protected final DocumentNumbering numbering;
    protected final Logger logger;
    /**
     * Both delegating constructors pass true; only the full constructor lets a caller switch
     * numbering off.
     */
    protected final boolean useDocumentNumbering;

    // the state of an invoice editor (VatInvoiceDocument) that this base keeps
    protected final ProductViewModel viewContext;
    protected final DocumentSettings documentSettings;
    protected final CompanyRecord company;
    protected SaleViewBase viewFactory;
    protected ProductRef2 orderNumber; // the document the sale was taken over from
    protected ProductRef2 warehouseId;
    protected String saleDate;
    protected String cardCode;
    protected boolean notChangeStock;
    protected boolean importedFromDocument;
    protected boolean restoredFromDocument;
    protected boolean done;
    protected Printer printingMode;
    /**
     * A non-null value switches finishDocument to the sync path, where the document is dated and
     * numbered but never passed to saveStock.
     */
    protected InvoiceSync syncRunnable;
    protected final ItemLine context; // the customers (itemLine) as the invoice's party pickers take them
    protected final ItemContext settingsData; // the editor's session context
    protected final SaleSettings saleSettings; // the session's stored sale settings (the party pickers get them)
    protected final DocumentType saleType; // the kind of document edited (line views get it)
    protected SaleOptions saleOptions; // the sale options of the line views; none unless the host sets them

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
        this.viewContext = productViewModel;
        this.documentSettings = documentSettings;
        this.company = company;
        this.context = itemLine;
        this.settingsData = itemContext;
        this.saleSettings = saleSettings;
        this.saleType = editedDocumentType;
        // The record constructor passes 0 here, which leaves the stored DocumentType read by load
        // to decide the type.
        this.documentType = docSubType;
        // The new document carries docSubType and the two gross flags; the id and today's date set
        // next are defaults that load or the caller may replace.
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
        // Delegates with no session or item source, both gross flags false, sub-type 0, and the
        // interactive and numbering flags on.
        this(documentId, productSource, productViewModel, documentSettings, priceList, logger, operator,
                pricingPolicy, promotionSet, numbering, editedDocumentType, registerItemRetValues, dataAccess,
                itemContext, itemLine, saleSettings, null, null, false, false, false, 0, company, null, viewSettings,
                false, display, showPlanogram, true, null, true);
        // A null record leaves an empty new document with documentId that is not marked stored;
        // setStored is reached only when load returns without throwing.
        if (record != null) {
            load(record);
            saleDocument.setStored(true);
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
        // Builds a new document with editable passed as the interactive flag and numbering on; the
        // related id is attached once the document exists.
        this(documentId, productSource, productViewModel, documentSettings, priceList, logger, operator,
                pricingPolicy, promotionSet, numbering, editedDocumentType, false, dataAccess, itemContext, itemLine,
                saleSettings, session, itemSource, purchaseGross, retailGross, false, docSubType, company, null,
                viewSettings, false, display, showPlanogram, editable, null, true);
        this.saleDocument.setRelatedId(productRef);
    }

    // the header and lines of a stored document
    private void load(DataRecord record) throws DiscountException {
        // Each header field is applied only when the record has it; an absent one keeps the
        // constructor's value, e.g. no DocumentDate leaves today's date.
        try {
            if (record.hasValue("DocId")) {
                saleDocument.setId(record.getRef("DocId"));
            }
            if (record.hasValue("DocNumber")) {
                saleDocument.setDocNumber(record.getString("DocNumber"));
            }
            if (record.hasValue("DocumentType")) {
                documentType = record.getInteger("DocumentType").intValue();
                // A stored type of 0 is kept in documentType but not pushed to the document.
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
            // Without a customer source the stored customer is skipped silently.
            if (record.hasValue("CustomerId") && itemLine != null) {
                saleDocument.setCustomer(itemLine.getCustomer(record.getRef("CustomerId")));
            }
            // Each link keeps its DocId; a missing Type becomes kind 0 and a missing Reference
            // null, the same defaults getLinkedDocuments uses.
            if (record.hasValue("Links")) {
                RecordList links = record.getList("Links");
                for (int i = 0; i < links.size(); i++) {
                    DataRecord link = (DataRecord) links.get(i);
                    Integer kind = link.getInteger("Type");
                    saleDocument.addLink(link.getRef("DocId"), kind == null ? 0 : kind.intValue(),
                            link.hasValue("Reference") ? link.getString("Reference") : null);
                }
            }
            // A record without DocItems yields a header-only document.
            if (!record.hasValue("DocItems")) {
                return;
            }
            RecordList items = record.getList("DocItems");
            for (int i = 0; i < items.size(); i++) {
                DataRecord item = (DataRecord) items.get(i);
                DocumentLine line = saleDocument.createLine();
                // The loading mark brackets the setters below and is cleared before the line is
                // added to the document.
                line.setLoading(true);
                ProductRef2 productId = item.getRef("ProductId");
                // Without a product source the entry keeps the id with no product.
                line.setProduct(new ProductEntry(productId, productSource == null ? null : productSource.getProduct(productId), null));
                line.setOriginalQuantity(AmountFactory.of(item.getDecimal("OriginalDeliveryQuantity")));
                // The corrected quantity is set only when it is stored; otherwise the line keeps
                // what createLine gave it.
                if (item.hasValue("CorrectedDeliveryQuantity")) {
                    line.setCorrectedQuantity(AmountFactory.of(item.getDecimal("CorrectedDeliveryQuantity")));
                }
                line.setPurchasePriceNet(AmountFactory.of(item.getDecimal("PurchasePriceNetto")));
                line.setPurchasePriceGross(AmountFactory.of(item.getDecimal("PurchasePriceBrutto")));
                line.setRetailPriceNet(AmountFactory.of(item.getDecimal("RetailPriceNetto")));
                line.setRetailPriceGross(AmountFactory.of(item.getDecimal("RetailPriceBrutto")));
                // A missing IsActive means active; a present one means active only when it equals
                // 1, so 0 or 2 both make the line inactive.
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
        // finishDocument checks numbering first, so this exception reaches only direct callers.
        if (numbering == null) {
            throw new DiscountException("Brak numeracji dokumentów");
        }
        // The counter is keyed by documentType rather than by getNumberingKey, so a document of
        // sub-type 0 asks for the numbers of type 0.
        return numbering.nextNumber(documentType);
    }

    // a print parameter: its type and value
    protected DataRecord createParam(int type, String value) {
        // A fresh map per call, with Type boxed as an Integer and Value kept as given, even when
        // null.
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
        // Dating comes first, so both the saveStock path and the sync path see a date.
        prepareSave();
        // A document that already has a number keeps it, so saving twice draws no second number
        // from the counter.
        if (useDocumentNumbering && numbering != null && saleDocument.getDocNumber() == null) {
            saleDocument.setDocNumber(generateDocNumber());
        }
        if (syncRunnable != null) {
            return; // an invoice editor has stored its documents through its sync call
        }
        try {
            // A non-zero documentType overrides whatever type the document holds at save time.
            if (documentType != 0) {
                saleDocument.setDocumentType(documentType);
            }
            // The second argument is passed as null; the returned record may be null, and then the
            // document keeps its id.
            DataRecord saved = dataAccess.saveStock(saleDocument.toRecord(), null);
            // Only a returned DocId replaces the id, e.g. a new document keeps documentId until
            // the store gives one back.
            if (saved != null && saved.hasValue("DocId")) {
                saleDocument.setId(saved.getRef("DocId"));
            }
        } catch (ServiceException e) {
            // Only ServiceException is wrapped; the log line below is written only after saveStock
            // returns, never on the sync path.
            throw new DiscountException(e.getMessage(), e);
        }
        if (logger != null) {
            logger.info("Zapisano dokument " + saleDocument.getDocNumber());
        }
    }

    // the documents linked to this one (kind and number of each link)
    public List<LinkedDocument> getLinkedDocuments() {
        // A new list per call; a link whose record cannot be read becomes an
        // IllegalStateException, so one bad link fails the whole call, not just its entry.
        List<LinkedDocument> result = new ArrayList<>();
        for (DataRecord link : saleDocument.getLinks()) {
            try {
                Integer kind = link.getInteger("Type");
                result.add(new LinkedDocument(link.getRef("DocId"), kind == null ? 0 : kind.intValue(),
                        link.hasValue("Reference") ? link.getString("Reference") : null));
            } catch (RecordException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return result;
    }

    // the type of the numbering counter the document numbers come from
    protected Integer getNumberingKey() {
        // Null without document settings; otherwise the settings' counterType, boxed.
        return documentSettings == null ? null : Integer.valueOf(documentSettings.counterType);
    }

    // the payment form the document is printed and settled with
    public void setPrintingMode(Printer mode) {
        this.printingMode = mode;
    }

    public Printer getPrintingMode() {
        return printingMode;
    }

    // the form of the largest payment part of the document; null while nothing is paid with a form
    protected PaymentForm buildMainPayment() {
        // Keeps the first form with the strictly largest value: entries of 20 cash, 50 card and 50
        // voucher give card, since the later 50 is not greater. Entries without a form are skipped
        // even when larger.
        PaymentForm main = null;
        Amount largest = null;
        for (PaymentBlock block : saleDocument.getPaymentBlocks()) {
            for (PaymentBlock.Entry entry : block.getEntries()) {
                if (entry.getForm() != null && (largest == null || entry.getValue().compareTo(largest) > 0)) {
                    main = entry.getForm();
                    largest = entry.getValue();
                }
            }
        }
        return main;
    }

    // a payment of the document: the whole total paid in one currency with one payment form
    public void addPayment(PaymentForm form, CurrencyDefinition currency, Amount total, Amount change) {
        // Each call adds a further block with one entry holding the whole total; earlier blocks
        // stay, so buildMainPayment compares entries across all of them.
        PaymentBlock block = new PaymentBlock(currency, AmountFactory.ZERO, change);
        block.add(form, "", total);
        saleDocument.addPaymentBlock(block);
    }

    public CompanyRecord getCompanyRecord() {
        return company;
    }

    // the date the document is issued on
    public DatePeriod getDocumentDate() {
        return saleDocument.getDocumentDate();
    }

    public DatePeriod getIssueDate() {
        // Returns the document date, the same value as getDocumentDate.
        return saleDocument.getDocumentDate();
    }

    // the currency payment of the document; null when it has none
    public PaymentBlock getSettlement() {
        return saleDocument.getPaymentBlock();
    }

    // takes the lines of a stored document over; only an invoice editor can
    public void loadFromDocument(StoredDocument document, InventoryCheckMode inventoryCheckMode) throws Exception {
        // Always throws DiscountException here, as does reloadFromDocument; a subclass has to
        // override both to take lines over.
        throw new DiscountException("Ten dokument nie przejmuje pozycji innego dokumentu");
    }

    public void reloadFromDocument(StoredDocument document) throws Exception {
        throw new DiscountException("Ten dokument nie przejmuje pozycji innego dokumentu");
    }

    // the editor has no view of its own to bring up to date
    public void refresh(boolean offline) {
    }

    public void save() throws DiscountException {
        // Same effect as finishEditing: both run finishDocument.
        finishDocument();
    }

    // the line-view factory of the editor (an invoice editor makes its SaleViewFactory); null until made
    public SaleViewBase getSaleController() {
        // Nothing in this class sets viewFactory, so this stays null unless a subclass sets it.
        return viewFactory;
    }

    // the sync call the editor saves its documents through (set by the host that opens the editor)
    public void setSyncRunnable(InvoiceSync sync) {
        // Setting it before finishDocument diverts the save to the sync path; setting null
        // restores saveStock.
        this.syncRunnable = sync;
    }

    /**
     * The document as the sync call takes it: the header, the active lines (DocItems) with their quantity
     * and value, the retail totals, and, unless packagesAsItems, the returnable packages (tax-free PACKAGE
     * products) apart in DocPackageItems, priced per package in RetailPriceNetto.
     */
    protected DataMap buildDocument(boolean packagesAsItems) {
        // The header map comes from the document's print context; the line lists and retail totals
        // are added to it below.
        DataMap doc = RecordUtils.toMap(saleDocument.getPrintContext());
        DataList items = new DataList(ValueType.STRUCT);
        DataList packages = new DataList(ValueType.STRUCT);
        // Running gross and net over every active line, packages included, so the totals cover
        // both lists.
        Amount gross = AmountFactory.ZERO;
        Amount net = AmountFactory.ZERO;
        for (int i = 0; i < saleDocument.getItemCount(); i++) {
            DocumentLine line = saleDocument.getItem(i);
            if (!line.isActive()) {
                continue;
            }
            Amount value = lineValue(line);
            // A line without tax rates counts its whole value as net and adds nothing to VAT.
            Amount lineNet = line.getTaxRates() == null ? value : line.getTaxRates().toNet(value);
            DataMap item = RecordUtils.toMap(line.toRecord());
            // The map's corrected quantity is replaced by the line's current quantity.
            item.put("CorrectedDeliveryQuantity", line.getQuantity().toBigDecimal());
            item.put("Value", value.toBigDecimal());
            ItemView view = line.getItemView();
            // With packagesAsItems true, every active line goes to DocItems and DocPackageItems
            // stays empty.
            if (!packagesAsItems && view != null && view.getProductType() == ProductType.PACKAGE
                    && view.getTaxRates().isTaxFree()) {
                // In the package entry, the item view's per-package price replaces the line's net
                // retail price.
                item.put("RetailPriceNetto", view.getPrice().toBigDecimal());
                packages.add(item);
            } else {
                items.add(item);
            }
            gross = gross.add(value);
            net = net.add(lineNet);
        }
        doc.put("DocItems", items);
        doc.put("DocPackageItems", packages);
        doc.put("TotalRetailBrutto", gross.toBigDecimal());
        doc.put("TotalRetailNetto", net.toBigDecimal());
        // VAT is gross minus net, e.g. a line of 12.30 with net 10.00 and a line of 5.00 without
        // tax rates give 17.30 gross, 15.00 net and 2.30 VAT.
        doc.put("TotalRetailVat", gross.subtract(net).toBigDecimal());
        return doc;
    }

    // the value of a line: as set, or its quantity at the gross retail price
    private static Amount lineValue(DocumentLine line) {
        // A zero value falls back to quantity times gross retail price, e.g. 3 at 2.50 gives 7.50;
        // any non-zero value wins even when it differs from that product.
        return line.getValue().isZero() ? line.getQuantity().multiply(line.getRetailPriceGross()) : line.getValue();
    }

    // the stock lines the sync call issues from the warehouse (none when issueStock is false): product, quantity, value
    protected ArrayList<DataRecord> buildLineItems(boolean issueStock) {
        ArrayList<DataRecord> lines = new ArrayList<>();
        // issueStock is part of the loop condition, so false returns an empty list without reading
        // any line.
        for (int i = 0; issueStock && i < saleDocument.getItemCount(); i++) {
            DocumentLine line = saleDocument.getItem(i);
            if (!line.isActive()) {
                continue;
            }
            DataMap rec = new DataMap();
            // Uses the line's product id, or the item view's when the line has none and a view
            // exists; with both missing the id is null.
            rec.put("ProductId", line.getProductId() != null || line.getItemView() == null ? line.getProductId()
                    : line.getItemView().getProductId());
            rec.put("Quantity", line.getQuantity().toBigDecimal());
            rec.put("Value", lineValue(line).toBigDecimal());
            lines.add(rec);
        }
        return lines;
    }

    // ends the editing: the document is saved
    public void finishEditing() throws DiscountException {
        finishDocument();
    }
}
