/*
 * When run, hands the record to the data layer's cashier clearing save and returns the reference
 * that save yields.
 */
package unnamed;

// Saves a partial pickup (cashier clearing) document; its key (CashDeskService.savePartialPickupDocument).
class PartialPickupSaveTask extends CashDeskTask<ProductRef2> {

    private final DataRecord document;

    PartialPickupSaveTask(CashDeskService service, Callback latch, DataRecord document) {
        super(service, latch);
        this.document = document;
    }

    @Override
    ProductRef2 call() throws Exception {
        return data.saveCashierClearing(document);
    }
}
