package unnamed;

// A product being saved: its fields as a record, and the id the database gave it.
public interface ProductWriter {

    DataRecord toRecord();

    void setId(ProductRef2 id);
}
