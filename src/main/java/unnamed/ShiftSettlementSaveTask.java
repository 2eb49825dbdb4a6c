/*
 * call hands only the settlement's record to saveShiftClearing through the inherited data, and the
 * key that comes back becomes the task's result.
 */
package unnamed;

// Saves a shift settlement (shift clearing); its key (CashDeskService.saveShiftSettlement).
class ShiftSettlementSaveTask extends CashDeskTask<ProductRef2> {

    private final ShiftSettlement settlement;

    ShiftSettlementSaveTask(CashDeskService service, Callback latch, ShiftSettlement settlement) {
        super(service, latch);
        this.settlement = settlement;
    }

    @Override
    ProductRef2 call() throws Exception {
        return data.saveShiftClearing(settlement.getRecord());
    }
}
