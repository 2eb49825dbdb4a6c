/*
 * Collects lot data for one receipt: the receipt id and name, an optional main lot, a list of
 * further lots and an enabled flag. ReceiptLotWriter reads these to write lot movements. The batch
 * can also carry a single store lot with its product id. All state is plain mutable fields with no
 * checks.
 */
package unnamed;

import java.util.ArrayList;

public class ReceiptLotBatch {

    private ProductRef2    receipt;
    private String         receiptName;
    private ReceiptLot     mainLot;
    private ArrayList<ReceiptLot> lots;
    private boolean enabled;

    public ReceiptLotBatch(ProductRef2 receipt, String receiptName) {
        // The fields are nulled first and then overwritten, so the net result is receipt and name
        // from the arguments, an empty lot list and enabled set to true.
        this.receipt = null;
        this.receiptName = null;
        this.mainLot = null;
        this.lots = new ArrayList<ReceiptLot>();
        enabled = true;
        
        this.receipt = receipt;
        this.receiptName = receiptName;
    }

    public void setMainLot(ReceiptLot mainLot) {
        this.mainLot = mainLot;
    }

    public ReceiptLot getMainLot() {
        return mainLot;
    }

    /**
     * Returns the live list, so changes made by callers show up in the batch.
     */
    public ArrayList<ReceiptLot> getLots() {
        return lots;
    }
    
    public void addLot(ReceiptLot lot) {
        lots.add(lot);
    }

    private pl.com.galnolix.pos72db.LotStore lot;
    private ProductRef2 productId;

    // The lot of the batch and its product, when the batch stands for one lot (MarketPremiumDbController).
    public void setLot(pl.com.galnolix.pos72db.LotStore lot, ProductRef2 productId) {
        this.lot = lot;
        this.productId = productId;
    }

    public pl.com.galnolix.pos72db.LotStore getLot() {
        return lot;
    }

    public ProductRef2 getProductId() {
        return productId;
    }

    // The number of the document that took the lot in (the batch name).
    public String getDocNumber() {
        return receiptName;
    }

    public ProductRef2 getReceipt() {
        return receipt;
    }

    public String getReceiptName() {
        return receiptName;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
}
