package unnamed;

// The promotions a document editor applies.
public interface PromotionSet {
}
