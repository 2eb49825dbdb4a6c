/*
 * Reads a card's state from the "card_details" child of a GetCardDetails reply. Numeric fields
 * fall back to 0 when Paths.parseInt cannot use the text. A validity date that does not parse as
 * yyyy-MM-dd is replaced by a fixed far-future date. A missing child element becomes a single
 * LoyaltyException.
 */
package unnamed;

class CardDetails {
    final LoyaltyClient client;
    final String cardNumber;
    final int balance;
    final int initialBalance;
    final DatePeriod validityDate;
    final int group;
    final String clientName;
    final boolean blocked;

    CardDetails(LoyaltyClient client, XmlNode data) throws LoyaltyException {
        this.client = client;
        try {
            XmlNode n = data.getChild("card_details");
            cardNumber = n.getChildText("card_nb");
            balance = Paths.parseInt(n.getChildText("balance"), 0);
            initialBalance = Paths.parseInt(n.getChildText("initial_balance"), 0);
            DatePeriod vd;
            try {
                // The inner catch handles only ConfigException3, so a missing validity_date
                // element still reaches the outer NoSuchFieldException handler.
                vd = DateUtils.parse("yyyy-MM-dd", n.getChildText("validity_date"));
            } catch (ConfigException3 e) {
                try {
                    // special case, give an expiry date far away in the future
                    vd = DateUtils.of(2050, 12, 31);
                } catch (ConfigException3 e2) {
                    // second time try it's trouble ... just use current date
                    vd = DateUtils.now();
                }
            }
            validityDate = vd;
            group = Paths.parseInt(n.getChildText("group"), 0);
            clientName = n.getChildText("client_name");
            // Only the exact text Y marks the card as blocked; any other value, including a
            // lowercase y, leaves it unblocked.
            blocked = n.getChildText("blocked").equals("Y");
        } catch (NoSuchFieldException e) {
            throw new LoyaltyException("Błędne dane klienta przysłane przez serwer Polskie ePłatności", e);
        }
    }
}
