package unnamed;

/** A card service of an external loyalty program; while one is registered, cards are not assigned from the customer list. */
public interface LoyaltyProgramService extends CardService {
}
