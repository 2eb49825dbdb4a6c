/*
 * toRecord hands the product's fields out, and setId and setRecord take the save's results back
 * in, so an implementation carries data both ways.
 */
package unnamed;

// A product being saved: its fields as a record, and the id the database gave it.
public interface ProductWriter {

    DataRecord toRecord();

    void setId(ProductRef2 id);

    // takes over the record the database returned after the save
    void setRecord(DataRecord record);
}
