/*
 * Keeps a unit's fields as a map and reads and writes them by column name. setId and updateFrom
 * change the unit after a save. getRecord returns the held map itself, so changes made through it
 * affect the unit, while toRecord builds its result through RecordUtils, with or without the id.
 */
package unnamed;

// A unit of measure (UnitName row): UnitNameId, Name, Precission, ExternalId, IsActive.
public class UnitOfMeasure {

    private DataMap record;

    UnitOfMeasure(DataRecord record) {
        // The record is turned into a DataMap here so that setId can later put fields into it.
        this.record = RecordUtils.toMap(record);
    }

    public ProductRef2 getProductRef() {
        return record.getRef("UnitNameId");
    }

    // The id the database gave the unit on a save.
    public void setId(ProductRef2 id) {
        record.put("UnitNameId", id);
    }

    public String getName() {
        return record.getString("Name");
    }

    // The unit's fields, as saved.
    public DataRecord getRecord() {
        return record;
    }

    // A copy of the fields; withId false leaves UnitNameId out.
    public DataRecord toRecord(boolean withId) {
        return withId ? RecordUtils.toMap(record) : RecordUtils.without(record, new String[] {"UnitNameId"});
    }

    public DataRecord toRecord() {
        return toRecord(true);
    }

    // Takes over the fields of the record the database returned after a save.
    public void updateFrom(DataRecord saved) {
        // Replaces the whole map, so fields set earlier, including an id from setId, remain only
        // if the saved record contains them.
        this.record = RecordUtils.toMap(saved);
    }
}
