package unnamed;

/** A card service that identifies customers by the numbers of their cards. */
public interface CardNumberService extends CardService {
}
