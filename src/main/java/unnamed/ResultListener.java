/*
 * Called with a cursor of saved records of the type getType names.
 */
package unnamed;

// Receives the records of one data type that MarketPremiumDbController saved.
public interface ResultListener {

    DataType getType();

    void onResult(RecordCursor records);
}
