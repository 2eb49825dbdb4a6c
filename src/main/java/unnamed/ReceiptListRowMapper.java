/*
 * Hands DocumentRowMapper a new identifier factory and null as its second argument.
 */
package unnamed;

/** Rows of a document list, as document records with DocId. */
class ReceiptListRowMapper extends DocumentRowMapper {

    ReceiptListRowMapper() {
        super(IdentifierFactories.create(), null);
    }
}
