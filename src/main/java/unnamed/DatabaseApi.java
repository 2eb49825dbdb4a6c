/*
 * Declares the back-office database by entity: categories, assortment, units and VAT rates,
 * barcode and customer-card formats, discount levels, customers, and documents with their counters
 * and lists. Writes and most reads declare the checked ServiceException. Single-record lookups add
 * ProductLookupException, customer searches add ValidationException, and card-format lookup uses
 * CustomerCardException alone. State flags such as isLocked, isEditable and isReadOnlyMode, plus
 * initialize, shutdown and setReadOnly, declare no checked exception. Units and VAT rates are
 * listed through Iterator<DataRecord> rather than arrays.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import pl.com.galnolix.pos72db.CustomerCard;
import pl.com.galnolix.pos72db.ProductCriteria;
import pl.com.galnolix.pos72db.VatRateKey;

// The back-office database as the MiniMarket windows use it (MiniMarketDatabase).
public interface DatabaseApi {

    void deleteCategory(ProductRef2 ref) throws ServiceException;

    /**
     * The list accessor throws nothing checked, while getCategory below may fail with either
     * exception.
     */
    CategoryList getCategoryList();

    boolean isLocked();

    boolean isEditable();

    Category getCategory(ProductRef2 ref) throws ServiceException, ProductLookupException;

    void saveCategory(Category category) throws ServiceException;

    void saveAssortment(AssortmentItem item) throws ServiceException;

    void deleteAssortment(ProductRef2 ref) throws ServiceException;

    AssortmentItem[] getAssortmentList() throws ServiceException, ProductLookupException;

    AssortmentItem getAssortment(ProductRef2 ref) throws ServiceException, ProductLookupException;

    /**
     * The assortment form, format and filter accessors take no argument and declare no checked
     * exception.
     */
    AssortmentViewModel getAssortmentForm();

    AssortmentFormat getAssortmentFormat();

    ProductViewModel getAssortmentFilter();

    DataRecord getProduct(ProductRef2 ref) throws ServiceException, ProductLookupException;

    /**
     * The refs returned here are the type getProduct takes.
     */
    ProductRef2[] findIdsByName(String name) throws ServiceException;

    void deleteUnit(ProductRef2 ref) throws ServiceException;

    void deleteVatRate(ProductRef2 ref) throws ServiceException;

    /**
     * Returns iterators, unlike the array-returning format lists below.
     */
    Iterator<DataRecord> getUnitIterator();

    Iterator<DataRecord> getVatRateIterator();

    boolean isEnabled();

    UnitOfMeasure getUnit(ProductRef2 ref) throws ServiceException;

    TaxRates getVatRate(ProductRef2 ref) throws ServiceException;

    void saveUnit(UnitOfMeasure unit) throws ServiceException;

    void saveVatRate(TaxRates rate) throws ServiceException;

    BarcodeFormat[] getBarcodeFormats();

    void saveBarcodeFormat(BarcodeFormat format) throws ServiceException;

    /**
     * Barcode and card formats are looked up by a prefix string but deleted by ProductRef2.
     */
    BarcodeFormat getBarcodeFormat(String prefix) throws ServiceException;

    CustomerCard getCustomerCard(String prefix) throws ServiceException;

    void deleteBarcodeFormat(ProductRef2 ref) throws ServiceException;

    void saveCustomerCardFormat(CustomerCardFormat format) throws ServiceException;

    /**
     * The only method declaring CustomerCardException instead of ServiceException.
     */
    CustomerCardFormat getCustomerCardFormat(String prefix) throws CustomerCardException;

    void closeDocument(ProductRef2 ref) throws ServiceException;

    boolean isReadOnlyMode();

    CustomerCardFormat[] getCustomerCardFormats();

    DiscountLevel getDiscountLevel(ProductRef2 ref) throws ProductLookupException;

    void deleteDiscountLevel(ProductRef2 ref) throws ServiceException;

    void saveDiscountLevel(DiscountLevel level) throws ServiceException;

    /**
     * A plain boolean with no checked exception; strict is passed through as given.
     */
    boolean hasCustomer(String code, boolean strict);

    /**
     * getLastCard is passed through to the implementation as given.
     */
    CustomerParty findCustomer(CustomerSearch search, boolean getLastCard) throws ServiceException, ValidationException;

    CustomerParty[] findCustomers(String text) throws ServiceException, ValidationException;

    CustomerParty[] findCustomersByName(String text) throws ServiceException, ValidationException;

    CustomerParty findCustomerByCode(String code) throws ServiceException;

    CustomerParty getCustomer(ProductRef2 customerRef) throws ServiceException, ProductLookupException;

    void deleteCustomer(ProductRef2 ref) throws ServiceException;

    void saveCustomer(CustomerParty customer) throws ServiceException;

    DataRecord saveDocument(DataRecord doc) throws ServiceException;

    /**
     * Takes an ArrayList of ExternalItem besides the document record.
     */
    DataRecord saveDocumentWithItems(DataRecord newDocument, ArrayList<ExternalItem> gs1Items) throws ServiceException;

    /**
     * Eight arguments: the invoice record, external items, the VAT document, two customer records,
     * two discount references and a list of VAT rate keys.
     */
    DataRecord saveInvoice(DataRecord record, ArrayList<ExternalItem> gs1Items, DataRecord vatDocument, DataRecord customerRecord, DataRecord customerPayRecord, ProductRef2 customerMinDiscountRef, ProductRef2 customerMaxDiscountRef, List<VatRateKey> discountedVatRates) throws ServiceException;

    /**
     * Counters are addressed by an int key and a period; updateDocumentCounter takes the same pair
     * plus the new number.
     */
    int getDocumentCounter(int key, DatePeriod period) throws ServiceException;

    String getDocNumberText(int key) throws ServiceException;

    int getLastDocNumber() throws ServiceException;

    void updateStock(Integer ref, Integer docNumberCounter, Integer docNumber, String docName) throws ServiceException;

    /**
     * Same signature as getDeliveryDocumentWithProgress below: both take a reference and a
     * Callback.
     */
    DataRecord getDeliveryDocument(ProductRef2 ref, Callback callback) throws ServiceException;

    ProductRef2 findRefByBarcode(String barcode);

    DataRecord getDeliveryDocumentWithProgress(ProductRef2 ref, Callback callback) throws ServiceException;

    List<DataRecord> getDocuments(ReceiptFilter2 filter) throws ServiceException;

    DataRecord getContractDocument(ProductRef2 ref) throws ServiceException;

    /**
     * Filters by an array of filter ids, two periods, a forImport flag, an action, a document
     * reference, a boxed parameter count and a ReceiptFilter.
     */
    RecordCursor getDocumentList(int[] filtersId, DatePeriod period3, DatePeriod executionPeriod, boolean forImport, RecordAction action, ProductRef2 documentRef, Integer paramsNumber, ReceiptFilter filter) throws ServiceException;

    RecordCursor getDocumentListByPeriod(int agent, DatePeriod period1, DatePeriod period2, RecordAction action, ProductRef2 executionRef, ReceiptFilter filter) throws ServiceException;

    RecordCursor getDocumentListByIds(int[] filtersId) throws ServiceException;

    CustomerCatalog getCustomerCatalog();

    CategoryView getCategoryView();

    boolean isDiscountEnabled();

    boolean isSyncEnabled();

    boolean isLocal();

    void setReadOnly(boolean isReadOnly);

    void initialize();

    void shutdown();

    DataRecord getDocument(ProductRef2 document) throws ServiceException;

    void updateDocumentDates(ProductRef2 ref, DatePeriod paramPeriod, DatePeriod executionPeriod, boolean isChanged) throws ServiceException;

    void updateDocumentText(ProductRef2 ref, String param) throws ServiceException;

    /**
     * changedBy is a plain int passed with the items list.
     */
    DataRecord updateProductDocument(ProductRef2 documentRef, ProductRef2 executionRef, ProductRef2 customerRef, RecordList documentItems, int changedBy) throws ServiceException;

    String updateDocumentNote(ProductRef2 documentRef, ProductRef2 executionRef, DocumentStatus status, RecordList document, String number) throws ServiceException;

    void markDocumentChanged(ProductRef2 ref) throws ServiceException;

    /**
     * Takes the status as an int, while updateDocumentNote above takes a DocumentStatus.
     */
    void updateDocumentStatus(ProductRef2 documentRef, int status) throws ServiceException;

    ReceiptDocument getDocumentSeries();

    RecordCursor getLastImportedDocuments(int agent) throws ServiceException;

    ProductRef2[] getImportedDocuments(ProductRef2 wharehouse, boolean isProductsIdOnly, int paramsNumber) throws ServiceException;

    DataRecord getDocumentByNumber(String documentNumber) throws ServiceException;

    /**
     * Takes a ProgressListener alongside the inventory record.
     */
    DataRecord acceptInventory(DataRecord record, ProgressListener acceptInventoryListener) throws ServiceException;

    void updateDocumentCounter(int key, DatePeriod period, int number) throws ServiceException;

    FormulaDefinition[] getFormulas() throws ServiceException;

    FormulaItem[] getFormulasForProduct(ProductRef2 ref) throws ServiceException;

    /**
     * Same shape as saveDocument: a record in, a record out.
     */
    DataRecord saveDocumentToLocal(DataRecord record) throws ServiceException;

    DataRecord getRecipeDocument(ProductRef2 documentRef) throws ServiceException;

    DataRecord acceptDocument(DataRecord document) throws ServiceException;

    RecordCursor getContractList() throws ServiceException;

    RecordCursor getContractListByType(ProductRef2 ref, DatePeriod d) throws ServiceException;

    TaxRates getVatRateByType(DatePeriod currentdate, ProductRef2 taxType) throws ServiceException;

    DataRecord getProductByCriteria(ProductCriteria systemOption) throws ServiceException;

    /**
     * Takes both the old and the new product record; isBarcodeArrayModified is an int, not a
     * boolean.
     */
    void updateProduct(DataRecord oldProductRecord, DataRecord productRecord, DataRecord[] barcodeRecordList, int isBarcodeArrayModified, DataList items) throws ServiceException;

}
