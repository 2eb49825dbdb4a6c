/*
 * Declares the operations a back-office store must offer for products, their stock, barcodes and
 * inventory lines. Most methods report failure as ServiceException. Locking stock throws
 * StorageException, and the product summary throws its own ProductSummaryException, so callers
 * must catch per method. findDiscounts is the only method with a body, and that body throws
 * UnsupportedOperationException. Only implementations that override it therefore support discount
 * price lists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import pl.com.galnolix.pos72db.VatRateKey;

// The back-office data port: products, stock, inventory lines (implemented by ProductStockAdapter).
public interface DataAccess {

    DataRecord saveProduct(DataRecord rec) throws ServiceException;

    DataRecord saveProductWithStock(DataRecord rec, ArrayList<StockEntry> stockSurrogate) throws ServiceException;

    int getStockId() throws ServiceException;

    void saveBarcodeField(Integer componentRefId, Integer fieldId, Integer bcId, String bcValue) throws ServiceException;

    void lockProductStock(ProductRef2 prodId, Amount qty) throws StorageException;

    int getInventoryCount(int invTypeId, DatePeriod day) throws ServiceException;

    String getInventoryTypeName(int invTypeId) throws ServiceException;

    DataRecord saveStock(DataRecord stockRec, Callback result) throws ServiceException;

    DataRecord createLine(DataRecord rec) throws ServiceException;

    DataRecord updateLine(DataRecord line) throws ServiceException;

    RecordCursor getStockHistory(ProductRef2 prodId, DatePeriod day) throws ServiceException;

    void deleteProduct(ProductRef2 prodId) throws ServiceException;

    DataRecord saveProductFull(DataRecord baseRec, ArrayList<StockEntry> stockSurrogate, DataRecord line, DataRecord bc, DataRecord productCode, ProductRef2 barcodeId, ProductRef2 productCodeId, List<VatRateKey> prices) throws ServiceException;

    DatePeriod getLastUpdate(ProductRef2 prodId) throws ServiceException;

    ProductSummary getProductSummary(ProductRef2 prodId) throws ProductSummaryException;

    void setProductPeriod(ProductRef2 prodId, DatePeriod startDate, DatePeriod endDate) throws ServiceException;

    void setTrackingCode(ProductRef2 prodId, String trackCode) throws ServiceException;

    TransferDocument createTransferDocument(ProductRef2 barcode, ProductRef2 productCode, ProductRef2 printId, RecordList productList, int tplId) throws ServiceException;

    // the discount price lists of the query valid on the day: Priority and Products (ProductId, Price,
    // PercentDiscount); kept only by a data port that overrides it
    default RecordCursor findDiscounts(ProductRef2 query, DatePeriod day) throws ServiceException {
        // Throwing here, rather than returning an empty cursor, keeps a port without price lists
        // from looking like one that simply has no valid discounts that day.
        throw new UnsupportedOperationException("discount price lists");
    }
}
