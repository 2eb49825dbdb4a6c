/*
 * When run, reads the clearing document of the given key through the inherited data layer and
 * wraps the record in a PartialPickupDocument.
 */
package unnamed;

// One partial pickup document (CashDeskService.getPartialPickupDocument).
class PartialPickupDocTask extends CashDeskTask<PartialPickupDocument> {

    private final ProductRef2 ref;

    PartialPickupDocTask(CashDeskService service, Callback latch, ProductRef2 ref) {
        super(service, latch);
        this.ref = ref;
    }

    @Override
    PartialPickupDocument call() throws Exception {
        return new PartialPickupDocument(data.readPartClearingDoc(ref));
    }
}
