package unnamed;

// A customer card type.
public interface CardType {
}
