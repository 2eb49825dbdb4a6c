/*
 * Writes lot movements for a receipt to the database through LotQueries and LotStore. applyLots
 * handles one ReceiptLotBatch: each listed lot is written as a return with its quantity negated,
 * then the main lot is written as a normal movement. An item without a lot reference gets a new
 * lot created first. applyExistingLots instead matches the receipt's stored items against each
 * batch's main lot and books the quantity reported by LotPropagator against that lot. Every
 * database error propagates to the caller.
 */
package unnamed;

import java.util.ArrayList;
import pl.com.galnolix.pos72db.ItemInfoWriter;
import pl.com.galnolix.pos72db.LotPropagator;
import pl.com.galnolix.pos72db.LotQueries;
import pl.com.galnolix.pos72db.LotStore;

public class ReceiptLotWriter {

    public static boolean applyLots(DbConnection3 connection, ReceiptLotBatch lotBatch, IdentifierFactory idResolver, Integer cashierId) throws Exception {

        ProductRef2 receipt = lotBatch.getReceipt();
        String receiptName = lotBatch.getReceiptName();
        ReceiptLot mainLot = lotBatch.getMainLot();
        ArrayList<ReceiptLot> lots = lotBatch.getLots();

        // True when at least one lot was written, whether from the list or the main lot; an empty
        // batch with no main lot gives false.
        boolean anyApplied = false;

        for(ReceiptLot receiptLot : lots) {  
            writeLot(connection, idResolver, receipt, receiptName, receiptLot, cashierId, true);
            anyApplied = true;
        }

        if (mainLot != null) {
            writeLot(connection, idResolver, receipt, receiptName, mainLot, cashierId, false);
            anyApplied = true;
        }

        return anyApplied;
    }

    private static void writeLot(DbConnection3 connection, IdentifierFactory idResolver, ProductRef2 receipt, String receiptName, ReceiptLot receiptLot, Integer cashierId, boolean isReturn) throws Exception {

        Integer item = receiptLot.getItemId();
        LotItem lotItem = receiptLot.getLotItem();
        // The receipt-item id joins the receipt's first two integer parts with the item id; for
        // example, receipt [3, 17] and item 5 give [3, 17, 5]. The receipt id therefore needs at
        // least two parts.
        ProductRef2 lotItemNo = idResolver.createIntArrayIdentifier(new int[]{
            idResolver.getIntArrayValue(receipt)[0], 
            idResolver.getIntArrayValue(receipt)[1], 
            item.intValue()
        });

        // bez przypisanej partii: utworz nowa
        if (lotItem.getLotRef().isEmpty()) {

            // A return negates the quantity, so 2 becomes -2. The movement written below negates
            // it again, giving +2 for a return and -2 for a sale.
            Amount lotAmount = lotItem.getQuantity();
            if (isReturn) {
                lotAmount = lotAmount.negate();
            }

            Amount lotRemain = lotItem.getLotQuantity();

            // Looks up or creates the lot for this item's product and lot name, passing the
            // remaining lot quantity, the signed amount, the receipt name, the receipt-item id,
            // the current store and the cashier.
            DataRecord lotRecord = LotQueries.getOrCreateLot(connection, 
                    idResolver.toId(lotItem.getProductRef()),
                    null,
                    lotRemain,
                    null,
                    DateUtils.now(),
                    lotItem.getLotName(),
                    lotAmount,
                    receiptName,
                    lotItemNo,
                    true,
                    false,
                    true,
                    idResolver,
                    LotQueries.getCurrentStoreId(),
                    cashierId,
                    null,
                    null);
            
            // The new lot's LotId is stored back on the item, so the movement below refers to the
            // lot just obtained.
            lotItem.setLotRef(idResolver.createIntIdentifier(lotRecord.getInteger("LotId").intValue()));
            
            LotQueries.addLotClear(connection, 
                    lotItem.getLotRef(),
                    lotItemNo,
                    lotAmount.negate(),
                    DateUtils.now(),
                    idResolver, 
                    false,
                    false);

            
        } else {

            Amount lotAmount = lotItem.getQuantity();
            if (isReturn) {
                lotAmount = lotAmount.negate();
            }

            LotQueries.addLotClear(connection, 
                    lotItem.getLotRef(),
                    lotItemNo,
                    lotAmount.negate(),
                    DateUtils.now(),
                    idResolver,
                    false,
                    false);

            // The lot's quantity is adjusted by lotAmount itself, the opposite sign of the
            // movement just recorded: for a sale of 2 the movement is -2 and the adjustment is +2.
            LotStore.updateQuantity(connection, idResolver.getIntValue(lotItem.getLotRef()), lotAmount, false);
        }

    }

    public static void applyExistingLots(ReceiptSource receipt, ArrayList<ReceiptLotBatch> lotBatches, DbConnection3 connection, IdentifierFactory idResolver) throws Exception {

        // Each stored item of the receipt is read once and compared with every batch's main lot.
        for (DataRecord readLot : ItemInfoWriter.readReceiptItems(connection, receipt.getReceiptRef(), idResolver, false)) {

            Integer item = readLot.getInteger("receiptitemid");

            // Matching uses the item index stored with the row; receiptitemid only builds the ids
            // below.
            ItemIndex itemIndex = ItemIndexFactory.parse(readLot.getValue("itemindex"));
            for (ReceiptLotBatch batch : lotBatches) {
                ReceiptLot mainLot = batch.getMainLot();
                
                if (mainLot != null) {

                    if (mainLot.getItemId().intValue() == itemIndex.getItemIndex().intValue()) {

                        // The propagator for this receipt item supplies the quantity that is
                        // booked against the main lot.
                        LotPropagator lotPropagator = LotPropagator.load(
                                connection,
                                idResolver.getIntArrayValue(receipt.getReceiptRef())[0],
                                idResolver.getIntArrayValue(receipt.getReceiptRef())[1],
                                item.intValue(), false);

                        ProductRef2 newItemNo = idResolver.createIntArrayIdentifier(new int[]{
                            idResolver.getIntArrayValue(receipt.getReceiptRef())[0],
                            idResolver.getIntArrayValue(receipt.getReceiptRef())[1],
                            item.intValue()});

                        Amount consumedTotal = lotPropagator.getQuantity();
                        LotItem mainLotItem = mainLot.getLotItem();

                        // The movement records consumedTotal and the lot is adjusted by its
                        // negation; for example, 3 gives a movement of +3 and an adjustment of -3.
                        LotQueries.addLotClear(connection, 
                                mainLotItem.getLotRef(),
                                newItemNo,
                                consumedTotal, 
                                DateUtils.now(),
                                idResolver, 
                                false,
                                false);

                        LotStore.updateQuantity(
                                connection,
                                idResolver.toId(mainLotItem.getLotRef()),
                                consumedTotal.negate(),
                                false);

                    }

                }
               
            }

        }

    }

}
