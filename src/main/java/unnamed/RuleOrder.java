/*
 * A comparator that sorts loyalty rules by ascending priority, then by ascending id.
 */
package unnamed;

import java.util.Comparator;

// The order loyalty rules are applied in: by priority, then by id.
class RuleOrder implements Comparator<LoyaltyRule> {

    final LoyaltyTransaction context;

    RuleOrder(LoyaltyTransaction context) {
        this.context = context;
    }

    @Override
    public int compare(LoyaltyRule a, LoyaltyRule b) {
        // Lower priority comes first, e.g. 1 before 3; equal priorities fall back to id, so rules
        // with distinct ids never compare equal.
        if (a.getPriority() != b.getPriority()) {
            return a.getPriority() < b.getPriority() ? -1 : 1;
        }
        return Long.compare(a.getId(), b.getId());
    }
}
