/*
 * Walks the VAT rate store by position and returns each rate as a record, or null for an empty
 * slot. index advances in finally, so a slot that throws is passed over on the next call, and
 * reset() starts again from zero.
 */
package unnamed;

class VatRateIterator implements CashierChangeListener {

	final VatRateRepository owner;
	
	int index;
	
	VatRateIterator(VatRateRepository owner) {
		this.owner = owner;
		this.index = 0;
	}
	
	@Override
	public Object next() {
		try {
			if (owner.store.isNullAt(index)) {
				return null;
			} else {
				TaxRates vatRate = owner.store.get(index);
				return vatRate.toRecord(true);
			}
		} finally {
			index++;
		}
	}

	@Override
	public boolean hasNext() {
		if (index < owner.store.size()) {
			return true;
		}
		
		return false;
	}

	@Override
	public void reset() {
		index = 0;
	}
	
}
