package unnamed;

import java.util.ArrayList;
import java.util.List;
import pl.com.galnolix.pos72db.LotPairKey;
import pl.com.galnolix.pos72db.VatRateKey;

// Saves an invoice: the sale, its security document and pay-ins in one transaction. Runs on its own thread and always signals the callback.
class SaveInvoiceTask implements Runnable {
    final MarketPremiumDbController owner;
    private final DataRecord record;
    private final ArrayList<ExternalItem> items;
    private final DataRecord vatDocument;
    private final DataRecord customerRecord;
    private final DataRecord customerPayRecord;
    private final ProductRef2 minDiscountRef;
    private final ProductRef2 maxDiscountRef;
    private final List<VatRateKey> stockKeys;
    private final Callback callback;
    DataRecord result;
    ServiceException error;

    SaveInvoiceTask(MarketPremiumDbController owner, DataRecord record, ArrayList<ExternalItem> items, DataRecord vatDocument, DataRecord customerRecord, DataRecord customerPayRecord, ProductRef2 minDiscountRef, ProductRef2 maxDiscountRef, List<VatRateKey> stockKeys, Callback callback) {
        this.owner = owner;
        this.record = record;
        this.items = items;
        this.vatDocument = vatDocument;
        this.customerRecord = customerRecord;
        this.customerPayRecord = customerPayRecord;
        this.minDiscountRef = minDiscountRef;
        this.maxDiscountRef = maxDiscountRef;
        this.stockKeys = stockKeys;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.saveDocumentWithReasons(record, new ArrayList<ReceiptEntry>(items), vatDocument, customerRecord, customerPayRecord, minDiscountRef, maxDiscountRef, lotPairKeys(), callback);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }

    // The (item, quantity) keys of the stock lines as the lot pairs of the sale.
    private List<LotPairKey> lotPairKeys() {
        List<LotPairKey> keys = new ArrayList<LotPairKey>();
        if (stockKeys != null) {
            for (VatRateKey key : stockKeys) {
                keys.add(new LotPairKey(key.getVatRateId(), key.getDecimalHelper()));
            }
        }
        return keys;
    }
}
