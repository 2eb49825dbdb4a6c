package unnamed;

// The document line whose lot batches a backend reads (DataAccess2.readLotBatches): the receipt line
// of ReceiptEntry under the name the controllers take it by.
public interface ProductQuery extends ReceiptEntry {
}
