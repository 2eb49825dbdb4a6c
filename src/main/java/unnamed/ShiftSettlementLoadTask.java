/*
 * call passes the shift key to readShiftClearingDoc and wraps the record in a ShiftSettlement;
 * ShiftSettlementDocTask reads by the document's own key instead.
 */
package unnamed;

// The settlement document of a shift (CashDeskService.getShiftSettlement).
class ShiftSettlementLoadTask extends CashDeskTask<ShiftSettlement> {

    private final ProductRef2 ref;

    ShiftSettlementLoadTask(CashDeskService service, Callback latch, ProductRef2 ref) {
        super(service, latch);
        this.ref = ref;
    }

    @Override
    ShiftSettlement call() throws Exception {
        return new ShiftSettlement(data.readShiftClearingDoc(ref));
    }
}
