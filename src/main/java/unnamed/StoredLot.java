/*
 * Lot backed by a LotStore record; getKey reads LotId from the record on every call, and the
 * owning service is kept alongside it.
 */
package unnamed;

// A lot read from the LotStore table; its key is the LotId column.
class StoredLot implements Lot {

    final LotDataService owner;
    final DataRecord record;

    StoredLot(LotDataService owner, DataRecord record) {
        this.owner = owner;
        this.record = record;
    }

    @Override
    public ProductRef2 getKey() {
        return record.getRef("LotId");
    }
}
