/*
 * Sorts rules in ascending getOrder() for the cache's query methods, and shifts rules flagged by
 * attribute 85 later in the order.
 */
package unnamed;

import java.util.Comparator;

class RuleComparator implements Comparator {
	final RuleCache cache;

	RuleComparator(RuleCache ref) {
		this.cache = ref;
	}

	public int compareRules(Rule arg0, Rule arg1) {
		if (arg0.getAttribute(85) == null && arg1.getAttribute(85) == null) {
			return Integer.valueOf(arg0.getOrder()).compareTo(
				Integer.valueOf(arg1.getOrder()));
		} else {
			// Example: order 5 with attribute 85 equal to 1 becomes 10005 and sorts after an
			// unflagged order 200. Summing in long keeps a large order from overflowing.
			long arg0v = arg0.getOrder();
			long arg1v = arg1.getOrder();

			// atrybut 85 rowny 1 przesuwa regule o 10000 w kolejnosci
			if (arg0.getAttribute(85) != null
				&& arg0.getAttribute(85).getValue() == 1)
				arg0v += 10000;

			if (arg1.getAttribute(85) != null
				&& arg1.getAttribute(85).getValue() == 1)
				arg1v += 10000;

			return Long.valueOf(arg0v).compareTo(Long.valueOf(arg1v));
		}
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareRules((Rule) arg0, (Rule) arg1);
	}

}
