/*
 * Turns the data node of an AwardPoints reply into a read-only result: the card number as text and
 * two counters parsed as int, all read from inside the node's "points" child. A missing element or
 * a counter that is not an integer becomes a LoyaltyException that keeps the original exception as
 * its cause, so a constructed result has all three fields set.
 */
package unnamed;

class AwardPointsResult {
    final LoyaltyClient client;
    final String cardNumber;
    final int pointsBefore;
    final int pointsAwarded;

    AwardPointsResult(LoyaltyClient client, XmlNode data) throws LoyaltyException {
        this.client = client;
        try {
            // The two names given to getChild form a path: first "points", then "card_nb" inside
            // it.
            cardNumber = data.getChild("points", "card_nb").getText();
        } catch (NoSuchFieldException e) {
            throw new LoyaltyException("Serwer Polskie ePłatności nie przysłał pola \"card_nb\"", e);
        }
        try {
            pointsBefore = Integer.valueOf(data.getChild("points", "points_before_trx").getText());
        } catch (NumberFormatException e) {
            throw new LoyaltyException("Serwer Polskie ePłatności przysłał nieprawidłową wartość w polu \"points_before_trx\"", e);
        } catch (NoSuchFieldException e) {
            throw new LoyaltyException("Serwer Polskie ePłatności nie przysłał pola \"points_before_trx\"", e);
        }
        try {
            pointsAwarded = Integer.valueOf(data.getChild("points", "points_awarded").getText());
        } catch (NumberFormatException e) {
            throw new LoyaltyException("Serwer Polskie ePłatności przysłał nieprawidłową wartość w polu \"points_awarded\"", e);
        } catch (NoSuchFieldException e) {
            throw new LoyaltyException("Serwer Polskie ePłatności nie przysłał pola \"points_awarded\"", e);
        }
    }
}
