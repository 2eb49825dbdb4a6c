/*
 * Implements DataAccess by forwarding product, stock, barcode, inventory and line operations to
 * one DataService, mostly passing ServiceException through unchanged. A few methods add work.
 * lockProductStock goes through the stock service and logs to standard output, and getLastUpdate
 * converts an optional field. getProductSummary converts a product record, and
 * createTransferDocument wraps the returned record in an ItemMappingReceipt that keeps this
 * adapter as its outer reference.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.pos72db.VatRateKey;

class ProductStockAdapter implements DataAccess {

    public ProductStockAdapter(DataService service) {
        this.service = service;
    }

    @Override
    public DataRecord saveProduct(DataRecord rec)
    throws ServiceException {
        return service.saveProduct(rec);
    }

    @Override
    public DataRecord saveProductWithStock(DataRecord rec,
        ArrayList<StockEntry> stockSurrogate)
    throws ServiceException {
        return service.saveProductWithStock(rec, stockSurrogate);
    }

    @Override
    public int getStockId()
    throws ServiceException {
        return service.getStockId();
    }

    @Override
    public void saveBarcodeField(Integer componentRefId, Integer fieldId,
        Integer bcId, String bcValue)
    throws ServiceException {
        service.saveBarcodeField(componentRefId, fieldId, bcId, bcValue);
    }

    @Override
    public void lockProductStock(ProductRef2 prodId, Amount qty) throws StorageException {
        // Tristate.YES is passed on every call; the console line below is written only after
        // lockStock returns without throwing.
        service.getStockService().lockStock(prodId, qty, Tristate.YES);
        System.out.println("[lockProductStock] prodId=" + prodId.toString() + ", quantity=" + qty.toString());
    }

    @Override
    public int getInventoryCount(int invTypeId, DatePeriod day)
    throws ServiceException {
        return service.getInventoryCount(invTypeId, day);
    }

    @Override
    public String getInventoryTypeName(int invTypeId)
    throws ServiceException {
        return service.getInventoryTypeName(invTypeId);
    }

    @Override
    public DataRecord saveStock(DataRecord stockRec, Callback result)
    throws ServiceException {
        return service.saveStock(stockRec, result);
    }

    @Override
    public DataRecord createLine(final DataRecord rec)
    throws ServiceException {
        return service.createLine(rec);
    }

    @Override
    public DataRecord updateLine(DataRecord line)
    throws ServiceException {
        return service.updateLine(line);
    }

    @Override
    public RecordCursor getStockHistory(ProductRef2 prodId, DatePeriod day)
    throws ServiceException {
        return service.getStockHistory(prodId, day);
    }

    @Override
    public void deleteProduct(ProductRef2 prodId)
    throws ServiceException {
        service.deleteProduct(prodId);
    }

    /**
     * Hands all eight arguments to a single service call in the same order.
     */
    @Override
    public DataRecord saveProductFull(DataRecord baseRec,
        ArrayList<StockEntry> stockSurrogate,
        DataRecord line,
        DataRecord bc,
        DataRecord productCode,
        ProductRef2 barcodeId,
        ProductRef2 productCodeId,
        List<VatRateKey> prices)
    throws ServiceException {
        return service.saveProductFull(baseRec, stockSurrogate,
            line, bc, productCode, barcodeId, productCodeId, prices);
    }

    @Override
    public DatePeriod getLastUpdate(ProductRef2 prodId)
    throws ServiceException {
        // Stays null when the record has no LastUpdate field or holds null there; otherwise the
        // stored date is converted through DateUtils.fromDate. hasField is checked first, so
        // getValue is never asked for an absent field.
        DatePeriod day = null;
        DataRecord rec = service.getProductRecord(prodId);
        if (rec.hasField("LastUpdate") &&
            rec.getValue("LastUpdate") != null) {
            day = DateUtils.fromDate(rec.getDate("LastUpdate"));
        }

        return day;
    }

    @Override
    public ProductSummary getProductSummary(ProductRef2 prodId) throws ProductSummaryException {
        try {
            return ProductSummaries.fromRecord(service.getProductRecord(prodId));
        }
        catch (ServiceException ex) {
            ex.printStackTrace();
            throw new ProductSummaryException(ex.getMessage(), ex);
        }
    }

    @Override
    public void setProductPeriod(ProductRef2 prodId, DatePeriod startDate, DatePeriod endDate) throws ServiceException {
        // The service always receives false as its fourth argument.
        service.setProductPeriod(prodId, startDate, endDate, false);
    }

    @Override
    public void setTrackingCode(ProductRef2 prodId, String trackCode) throws ServiceException {
        service.setTrackingCode(prodId, trackCode);
    }

    @Override
    public TransferDocument createTransferDocument(ProductRef2 barcode, ProductRef2 productCode, ProductRef2 printId, RecordList productList, int tplId) throws ServiceException {
        DataRecord rec = service.createTransferDocument(barcode, productCode, printId, productList, tplId);

        try {
            return new ItemMappingReceipt(this, rec);
        } catch (RecordException ex) {
            throw new ServiceException();
        }
    }

    private DataService service;

}
