/*
 * Pairs PosId with an id column into DocId; the no-argument form uses ReceiptId, and the other
 * takes the name of a different id column.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper giving the field DocId: the composite identifier of PosId and the id column
 * (ReceiptId unless named), beside the columns themselves.
 */
class DocIdReader extends PassThroughMapper {

    DocIdReader() {
        this("ReceiptId");
    }

    DocIdReader(String idColumn) {
        super(null);
        pair("DocId", "PosId", idColumn);
    }
}
