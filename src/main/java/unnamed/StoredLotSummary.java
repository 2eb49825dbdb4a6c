/*
 * Wraps a lot summary record; LotClear is read once at construction, and a missing or null column
 * gives 0.
 */
package unnamed;

// A lot summary read from the database; lotClear is its LotClear state (LotClear.CLEARED when settled).
class StoredLotSummary implements LotSummary {

    final LotDataService owner;
    final DataRecord record;
    final int lotClear;

    StoredLotSummary(LotDataService owner, DataRecord record) {
        this.owner = owner;
        this.record = record;
        this.lotClear = record.hasValue("LotClear") ? record.getInteger("LotClear").intValue() : 0;
    }
}
