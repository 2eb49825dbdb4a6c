package unnamed;

// The document store behind the document list windows.
public interface DocumentRepository {

    DataRecord getRecord(ProductRef2 ref);

    // The document record; the options may be null.
    DataRecord findRecord(ProductRef2 ref, DataRecord options);

    // The ids of the documents linked to a document (of the given link kind).
    ProductRef2[] getRefs(ProductRef2 ref, boolean activeOnly, int kind);
}
