package unnamed;

// Prints a stored document (a delivery and its source document).
public interface DocumentPrinter {

    // readies the print of the document: its header data and date
    void prepare(ProductRef2 documentId, DataRecord header, DatePeriod documentDate) throws PrintException;

    // prints the lines with the totals; returns the number the document is printed under
    String print(ProductRef2 documentId, RecordList lines, PrintSettings options, DataList params, DataRecord totals) throws PrintException;
}
