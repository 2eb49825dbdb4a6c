package unnamed;

// Prints a stored document again from the back-office lists (set on Settings by the program).
public interface DocumentPrinting {

    // a receipt-kind document (types 1, 13, 14, 15)
    void printDocument(ProductRef2 ref, int type);

    // a refund (type 8)
    void printDocument(ProductRef2 ref);

    // an invoice to a receipt or its correction (types 9, 12)
    void printDocument(ProductRef2 ref, boolean copy, boolean duplicate);
}
