/*
 * print takes a PrintRequest and fails with PrintException2, and getDocument returns the handle of
 * the document.
 */
package unnamed;

// A document that can be stored and printed in one step (the refund invoice of a receipt).
public interface PrintableDocument {

    void print(PrintRequest request) throws PrintException2;

    PrintableDocumentHandle getDocument();
}
