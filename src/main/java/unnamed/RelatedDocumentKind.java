/*
 * NONE stands for no related document; RECEIPT and INVOICE name its type.
 */
package unnamed;

// The kind of the document a cancelled document relates to.
public enum RelatedDocumentKind {
    NONE, RECEIPT, INVOICE
}
