/*
 * Holds application-wide services in static volatile fields that are set at start-up and read
 * anywhere. It also has helpers that wrap database records in the program's domain types. The
 * instance getters read the same statics as the static ones, so getInstance only offers a second
 * way to reach them. The to... helpers check a record for null and required fields before wrapping
 * it, and throw the matching checked exception. Product lookups always go to the current product
 * source of AppSettings.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.Session;

/**
 * Static locator of application services.
 */
public final class AppContext2 {

    private AppContext2() {
    }

    /**
     * INSTANCE holds no state of its own; every field is static.
     */
    private static final AppContext2 INSTANCE = new AppContext2();
    /**
     * volatile so a value set at start-up on one thread is seen by readers on others; each getter
     * returns null until its setter has run.
     */
    private static volatile ItemLine customers;
    private static volatile DocumentPrinterFactory documentPrinters;

    public static AppContext2 getInstance() {
        return INSTANCE;
    }

    // the customer (invoice party) repository, set at start-up
    public ItemLine getCustomers() {
        return customers;
    }

    public static void setCustomers(ItemLine repository) {
        customers = repository;
    }

    // the id converter of the program's database
    public IdentifierFactory getIdentifierFactory() {
        // Goes through IdentifierFactories.create on every call rather than a held field.
        return IdentifierFactories.create();
    }

    // a new, empty cash document of that kind (PAY_IN: a pay-in)
    public static CashDocument createCashDocument(DataRequest kind) {
        // Nothing is stored; each call returns a new CashDocument.
        return new CashDocument(kind);
    }

    // the printer that invoices and refund invoices go to, set at start-up
    public static DocumentPrinterFactory getDocumentPrinterFactory() {
        return documentPrinters;
    }

    public static void setDocumentPrinterFactory(DocumentPrinterFactory factory) {
        documentPrinters = factory;
    }

    private static volatile DocumentPrinterFactory textPrinters;
    private static volatile DocumentPrinterFactory graphicPrinters;
    private static volatile DocumentPrinterFactory secondaryGraphicPrinters;
    private static volatile Session session;

    // the dot-matrix printer and the two graphic document printers (Printers/VATInvoice: MatrixPrinter, DocumentPrinter1/2)
    public static DocumentPrinterFactory getTextPrinters() {
        return textPrinters;
    }

    public static DocumentPrinterFactory getGraphicPrinters() {
        return graphicPrinters;
    }

    public static DocumentPrinterFactory getSecondaryGraphicPrinters() {
        return secondaryGraphicPrinters;
    }

    /**
     * All three printers are replaced together; a null argument clears that one.
     */
    public static void setPrinters(DocumentPrinterFactory text, DocumentPrinterFactory graphic, DocumentPrinterFactory secondaryGraphic) {
        textPrinters = text;
        graphicPrinters = graphic;
        secondaryGraphicPrinters = secondaryGraphic;
    }

    /**
     * Starts as an empty array, so getTaxRates does not return null before setup.
     */
    private static volatile TaxRate[] taxRates = new TaxRate[0];

    // the shop's VAT rates, set at start-up
    public static TaxRate[] getTaxRates() {
        // Returns a copy of the array so callers cannot change the held one; the TaxRate objects
        // themselves are shared.
        return taxRates.clone();
    }

    public static void setTaxRates(TaxRate[] rates) {
        // Copies the caller's array so later changes to it do not reach the held rates; a null
        // array throws NullPointerException.
        taxRates = rates.clone();
    }

    // the signed-in session, set at start-up
    public Session getSession() {
        return session;
    }

    public static void setSession(Session value) {
        session = value;
    }

    // The product record of the program's product source; StorageException while there is none.
    public static DataRecord lookup(ProductRef2 product) throws StorageException, ProductLookupException {
        // The source is read anew on each call, so a product source replaced in AppSettings takes
        // effect at once.
        ProductSource source = AppSettings.getInstance().getProductSource();
        if (source == null)
            throw new StorageException("Brak \u017ar\u00f3d\u0142a produkt\u00f3w");
        return source.getProductRecord(product);
    }

    // the program's product source (stock, products and recipes)
    public ProductSource getProductSource() {
        return AppSettings.getInstance().getProductSource();
    }

    // products of the program's product source
    public ProductCatalog getProductCatalog() {
        return new ProductCatalog(AppSettings.getInstance().getProductSource());
    }

    // A product record (ProductId, Name, ProductType, VatRate) as the product of a document line; null for null.
    public static ProductInfo toProductInfo(final DataRecord product) {
        if (product == null) {
            return null;
        }
        // The VAT rate is read once, here. Name, id and type are read from the record on every
        // call, so later changes to the record show through.
        final Amount rate = product.hasValue("VatRate") ? product.getAmount("VatRate") : null;
        return new ProductInfo() {
            public String getName() {
                return product.hasValue("Name") ? product.getString("Name") : "";
            }

            public UnitOfMeasure getUnit() {
                return null;
            }

            public TaxRate getTaxRate() {
                // Written as a lambda, so TaxRate must have exactly one abstract method, the one
                // returning the rate.
                return rate == null ? null : () -> rate;
            }

            public ProductRef2 getId() {
                return product.getRef("ProductId");
            }

            public ProductType getProductType() {
                // A record without ProductType gives null, not a default type.
                return product.hasValue("ProductType") ? ProductViewFactory.fromCode(product.getInteger("ProductType")) : null;
            }
        };
    }

    public static Logger getLogger() {
        return AppContext.getLogger();
    }

    public static RefundableSale toRefundableSale(DataRecord saleRecord) throws ReceiptAccessException {
        // A null record throws instead of producing an empty sale.
        if (saleRecord == null)
            throw new ReceiptAccessException("Brak dokumentu sprzeda\u017cy");
        return new RefundableSale(saleRecord);
    }

    public static PayInDocument toPayInDocument(DataRecord payInRecord)
            throws ReceiptFormatException, ReceiptAccessException, SaleLoadException {
        // Only the null check is done here; all other checks of the record are left to
        // PayInDocument.fromRecord.
        if (payInRecord == null)
            throw new ReceiptAccessException("Brak dokumentu wp\u0142aty");
        return PayInDocument.fromRecord(payInRecord);
    }

    // A receipt read from the database; no record: ReceiptAccessException, a record without its id (ReceiptId; on
    // pcm72 DocId): SaleLoadException.
    public static Receipt toReceipt(DataRecord receiptRecord) throws ReceiptAccessException, SaleLoadException {
        if (receiptRecord == null)
            throw new ReceiptAccessException("Brak paragonu");
        if (!receiptRecord.hasValue("ReceiptId") && !receiptRecord.hasValue("DocId"))
            throw new SaleLoadException("Paragon bez identyfikatora");
        return new StoredReceipt(receiptRecord);
    }

    // The document sub-kind stored under that ExtType code, or null when there is none.
    public static DocumentKind fromCode(int code) {
        // A linear search over all kinds; if two kinds shared a code, the first declared would
        // win.
        for (DocumentKind kind : DocumentKind.values()) {
            if (kind.getCode() == code) {
                return kind;
            }
        }
        return null;
    }

    // The payment form of a PaymentForm row; null for no row (a code that matched nothing).
    public static PaymentForm toPaymentForm(DataRecord paymentFormRow) {
        return paymentFormRow == null ? null : new PaymentFormRecord(paymentFormRow);
    }

    // invoice: the InvoiceDocument of the returned sale, or null
    public static ReturnDocumentHandle toReturnDocument(ProductRef2 ref, DataMap document, RefundableSale sale, Object invoice) {
        return new ReturnDocumentHandle(ref, document, sale, invoice);
    }

    // A currency of a Currency row (CurrencyId, Code, Name, Rate, IsDefault); a row without CurrencyId or Code cannot be one.
    public static CurrencyDefinition toCurrency(DataRecord currencyRow) throws CurrencyException {
        // The null and field checks run first, so fromRecord only ever sees a row that has
        // CurrencyId and Code.
        if (currencyRow == null || !currencyRow.hasValue("CurrencyId") || !currencyRow.hasValue("Code"))
            throw new CurrencyException("Niepe\u0142ny rekord waluty");
        Currency c = Currency.fromRecord(currencyRow);
        // Key, name and default flag come from the parsed Currency, while the code and the
        // optional Rate come straight from the row; a missing Rate gives null.
        return new CurrencyDefinition(c.getKey(), currencyRow.getString("Code"), c.getName(),
            currencyRow.hasValue("Rate") ? currencyRow.getDecimal("Rate") : null, c.isDefault());
    }
}
