/*
 * Holds a total, an amount and a list of indices; the constructor's zero and empty starting values
 * are overwritten at once by its arguments.
 */
package unnamed;

import java.util.ArrayList;

public class PriceSlice {

	private Amount amount;
	private Amount total;
	private ArrayList<Integer> indices;
	
	public PriceSlice(Amount total, Amount amount, ArrayList<Integer> indices) {
		this.amount = AmountFactory.ZERO;
		this.total = AmountFactory.ZERO;
		this.indices = new ArrayList();
		this.total = total;
		this.amount = amount;
		this.indices = indices;
	}
}
