/*
 * Declares the whole product service a sale or an editor works with: stock checks and locking,
 * product records and items looked up by id, code, range or serial, saving and deleting products,
 * label printing lists, recipes, batches and attributes. Lookups signal failure with
 * ProductLookupException, while stock, write and recipe methods use StorageException. A few
 * methods declare no checked exception at all.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

// Products, stock and recipes for sale (implemented by ProductManager).
public interface ProductSource {

    AccessLevel getAccessLevel();

    boolean isStockEnabled();

    Amount getStock(ProductRef2 product) throws StorageException;

    boolean hasStock(ProductRef2 product, Amount amount) throws StorageException;

    /**
     * The recipe argument is a Tristate, so it carries three states rather than a plain yes or no.
     */
    boolean lockStock(ProductRef2 product, Amount quantity, Tristate recipe) throws StorageException;

    DataRecord getProductRecord(ProductRef2 product) throws ProductLookupException;

    void activateProduct(ProductRef2 product, boolean active) throws StorageException;

    String getKitDescription(ProductRef2 product) throws StorageException;

    List<ProductItem> getProductItems(List<ProductRef> products) throws ProductLookupException;

    ProductItem getProduct(ProductRef2 product) throws ProductLookupException;

    ProductItem getProductByCode(String code) throws ProductLookupException;

    void saveProduct(ProductWriter product) throws StorageException;

    /**
     * A HashSet, so each product is listed at most once, and the order in which products are
     * written is not defined.
     */
    void writeLabelProducts(HashSet<ProductRef2> listToWrite) throws StorageException;

    HashSet<ProductRef2> readProductsNotPrinted() throws StorageException;

    /**
     * Unlike the other lookups, it declares no checked exception, so callers need no try block.
     */
    ProductRef2[] getProductsByArticleId(int articleId);

    ProductRef2[] getProductsByCode(String code) throws ProductLookupException;

    ProductRef2[] findProductsInRange(String codeFrom, String codeTo, boolean exactMatch) throws ProductLookupException;

    HashMap<String, Amount> findStockBySerials(String[] serialNos) throws ProductLookupException;

    DataRecord[] findProductsBySerial(String serialNo) throws ProductLookupException;

    HashMap<String, RecordList> findBatches(ProductRef2[] products) throws ProductLookupException;

    void deleteProduct(ProductRef2 product) throws StorageException;

    ProductViewModel getViewModel();

    ProductViewModel getViewModel(boolean asPromotion);

    boolean isStorageAvailable();

    /**
     * Same lookup as getProductRecord, but it declares no checked exception, so it can be called
     * where a ProductLookupException cannot be handled.
     */
    DataRecord getProductRecordSafe(ProductRef2 product);

    /**
     * This overload, limited to a period, throws StorageException rather than
     * ProductLookupException.
     */
    DataRecord getProductRecord(ProductRef2 product, DatePeriod period) throws StorageException;

    DataRecord getFirstProductRecord(ProductRef2 product) throws StorageException;

    void setCallback(Callback callback);

    boolean isAvailable();

    RecipeLinkList findRecipeLinks(ArrayList<StockKey> products, boolean strict) throws StorageException;

    RecipeTemplateList findRecipeTemplates(StockKey product, boolean strict) throws StorageException;

    RecipeTemplateList findRecipeTemplates(StockKey product, ArrayList<StockKey> products, boolean surparts) throws StorageException;

    ProductRef2 findProductIdByExternalId(String externalId) throws StorageException;

    void setLocked(boolean status);

    DataRecord[] getProductRecords(ProductRef2[] products) throws StorageException;

    /**
     * Keyed by Integer, so each key maps to a single record, and a second record for the same key
     * would replace the first.
     */
    HashMap<Integer, DataRecord> getProductRecordsById(ProductRef2[] products) throws StorageException;

    DataRecord getBatchProfile(int id) throws ProductLookupException;

    ArrayList<DataRecord> findProductsWithFlags(ProductRef2[] products, boolean isTurnover, boolean isAmountChanged) throws StorageException;

    HashMap<String, String> getProductAttributes(int productId) throws StorageException;

    void setProductAttributes(int productId, HashMap<String, String> map) throws StorageException;
}
