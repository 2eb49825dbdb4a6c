/*
 * Declares lookups of promotion rules by key and type set, by priority, by types or by both, plus
 * a change callback and the switch and initial and later offsets of their polling.
 */
package unnamed;

import java.util.HashSet;
import java.util.List;

// Source of the cached promotion rules and control of their polling (RuleService).
public interface RuleProvider {

    void setCallback(Callback cb);

    List<Rule> getRulesByKey(String key, HashSet<RuleType> types);

    Rule[] getAllRules();

    Rule[] getRulesByPriority(Integer priority);

    Rule[] getRulesByTypes(RuleType[] types);

    Rule[] getRulesByPriorityAndTypes(Integer priority, RuleType[] types);

    void setPollingState(boolean enabled, int initialOffset, int subsequentOffset);

    void setPollingInterval(int initialOffset, int subsequentOffset);

    void setPollingStateFor(boolean enabled, int initialOffset, int subsequentOffset);
}
