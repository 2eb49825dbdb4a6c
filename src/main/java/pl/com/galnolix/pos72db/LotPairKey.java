package pl.com.galnolix.pos72db;

// Key of a lot booking paired with a receipt line, carried with a receipt being saved (ReceiptSource).
public interface LotPairKey {
}
