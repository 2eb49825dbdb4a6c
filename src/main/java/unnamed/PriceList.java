package unnamed;

// The price list a document editor prices its lines from.
public interface PriceList {
}
