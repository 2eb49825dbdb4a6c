package unnamed;

/** A loyalty response given for the buyer of a VAT invoice. */
public interface InvoiceRuleSet extends LoyaltyRuleSet {
}
