package unnamed;

// The stock side of an invoice editor (StockHelper); its callers use only its identity so far.
public interface StockAccess {
}
