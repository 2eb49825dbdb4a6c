package unnamed;

// The loyalty screen of the sale (LoyaltyObjectFactory.createLoyaltyScreen).
public interface LoyaltyScreen {
}
