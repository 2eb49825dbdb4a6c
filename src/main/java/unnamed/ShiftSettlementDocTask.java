/*
 * call reads the clearing document by the document's own key through the inherited data and wraps
 * it; ShiftSettlementLoadTask reads by shift key instead.
 */
package unnamed;

// A settlement document by its own key (CashDeskService.getShiftSettlementDocument).
class ShiftSettlementDocTask extends CashDeskTask<ShiftSettlement> {

    private final ProductRef2 ref;

    ShiftSettlementDocTask(CashDeskService service, Callback latch, ProductRef2 ref) {
        super(service, latch);
        this.ref = ref;
    }

    @Override
    ShiftSettlement call() throws Exception {
        return new ShiftSettlement(data.readShiftClearingDocById(ref));
    }
}
