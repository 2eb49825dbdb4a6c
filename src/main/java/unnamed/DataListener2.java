package unnamed;

/**
 * Receives the records of one data type loaded or changed in the database.
 */
public interface DataListener2 {

    DataType getType();

    void load(RecordCursor records, boolean synchronous);
}
