/*
 * Checks the two rule filters against proxy-built rules: one valid now on every count, one whose
 * period has ended, one not yet begun, one limited to the other week days, and one whose time
 * window ends at midnight. Getters not passed to rule() answer null. The expected results show
 * that both filters read such a null as no limit.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PointsRuleFilterTest {

    // a rule answering only the date/time getters the filter reads
    private static Rule rule(Object... getterValues) {
        // Arguments come in name/value pairs. The proxy answers a getter by its method name,
        // toString with a fixed text, and any other call with null.
        final Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < getterValues.length; i += 2) {
            values.put((String) getterValues[i], getterValues[i + 1]);
        }
        return (Rule) Proxy.newProxyInstance(Rule.class.getClassLoader(), new Class<?>[] {Rule.class},
                (proxy, m, args) -> m.getName().equals("toString") ? "rule" : values.get(m.getName()));
    }

    @Test
    void keepsRulesValidNowByDateDayAndTime() throws Exception {
        Set<Integer> allDays = new HashSet<Integer>();
        for (int d = 1; d <= 7; d++) {
            allDays.add(Integer.valueOf(d));
        }
        Set<Integer> otherDays = new HashSet<Integer>(allDays);
        // Removing today's day number leaves six days, so otherDay fails only the week-day check.
        otherDays.remove(Integer.valueOf(DateUtils.now().getDayOfWeek()));
        DatePeriod past = DateUtils.of(2000, 1, 1);
        DatePeriod future = DateUtils.of(2100, 1, 1);

        Rule valid = rule("getValidFrom", past, "getValidTo", future, "getDaysOfWeek", allDays,
                "getTimeFrom", DateUtils.of(2000, 1, 1, 0, 0, 0), "getTimeTo", DateUtils.of(2000, 1, 1, 23, 59, 59));
        Rule expired = rule("getValidFrom", past, "getValidTo", past, "getDaysOfWeek", allDays);
        Rule notYet = rule("getValidFrom", future, "getDaysOfWeek", allDays);
        Rule otherDay = rule("getDaysOfWeek", otherDays);
        // A time-to of 00:00:00 lies before the current time on any run after midnight, so this
        // rule fails only the time-of-day check.
        Rule endedToday = rule("getDaysOfWeek", allDays, "getTimeTo", DateUtils.of(2000, 1, 1, 0, 0, 0));

        assertArrayEquals(new Rule[] {valid},
                PointsRuleFilter.filterActiveRules(new Rule[] {valid, expired, notYet, otherDay, endedToday}));
        assertArrayEquals(new Rule[] {valid, notYet, otherDay},
                PointsRuleFilter.filterNotExpiredRules(new Rule[] {valid, expired, notYet, otherDay}));
    }
}
