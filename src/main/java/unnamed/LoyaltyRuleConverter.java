/*
 * Flattens a loyalty rule into one record built from the fields of its definition record.
 */
package unnamed;

// A loyalty rule of a sale as saved with its document (LoyaltyWebRules): its definition and its state.
public final class LoyaltyRuleConverter {

    private LoyaltyRuleConverter() {
    }

    // null for a rule without a definition record
    public static DataMap toRecord(LoyaltyRule rule) {
        if (rule.getDefinition() == null) {
            return null;
        }
        DataMap rec = RecordUtils.toMap(rule.getDefinition());
        // The state is stored by its enum constant name, so the record holds text such as
        // "NOTIFY_READ".
        rec.put("State", rule.getState().name());
        return rec;
    }
}
