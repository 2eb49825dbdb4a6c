/*
 * Parses a CorrectPoints reply's "points" element into two int counters: the balance before the
 * transaction and the corrected points. Each counter fails on its own terms, with different
 * LoyaltyException messages for a missing element and for a value that is not an integer, and both
 * keep the original exception as the cause.
 */
package unnamed;

class CorrectPointsResult {
    final LoyaltyClient client;
    final int pointsBefore;
    final int pointsCorrected;

    CorrectPointsResult(LoyaltyClient client, XmlNode data) throws LoyaltyException {
        this.client = client;
        try {
            pointsBefore = Integer.valueOf(data.getChild("points", "points_before_trx").getText());
        } catch (NumberFormatException e) {
            throw new LoyaltyException("Serwer Polskie ePłatności przysłał nieprawidłową wartość w polu \"points_before_trx\"", e);
        } catch (NoSuchFieldException e) {
            throw new LoyaltyException("Serwer Polskie ePłatności nie przysłał pola \"points_before_trx\"", e);
        }
        try {
            // This step runs only after points_before_trx has parsed, so a failure here reports
            // only this field.
            pointsCorrected = Integer.valueOf(data.getChild("points", "points_corrected").getText());
        } catch (NumberFormatException e) {
            throw new LoyaltyException("Serwer Polskie ePłatności przysłał nieprawidłową wartość w polu \"points_corrected\"", e);
        } catch (NoSuchFieldException e) {
            throw new LoyaltyException("Serwer Polskie ePłatności nie przysłał pola \"points_corrected\"", e);
        }
    }
}
