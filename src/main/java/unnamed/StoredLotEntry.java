/*
 * Pairs a lot booking record with the service that read it; both references are final.
 */
package unnamed;

// A lot booking read from the database.
class StoredLotEntry implements LotEntry {

    final LotDataService owner;
    final DataRecord record;

    StoredLotEntry(LotDataService owner, DataRecord record) {
        this.owner = owner;
        this.record = record;
    }
}
