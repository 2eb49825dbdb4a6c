package unnamed;

// A price given with an imported line (ImportLine x()/y()); FixedPrice holds one amount.
public interface PriceInfo {
}
