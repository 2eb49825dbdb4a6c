/*
 * Walks the unit store by position and returns each unit as a record, or null for an empty slot.
 * index advances in finally, so a slot that throws is passed over on the next call, and reset()
 * starts again from zero.
 */
package unnamed;

class UnitIterator implements CashierChangeListener {

	final UnitOfMeasureRepository owner;
	
	int index;
	
	UnitIterator(UnitOfMeasureRepository owner) {
		this.owner = owner;
		this.index = 0;
	}
	
	@Override
	public Object next() {
		try {
			if (owner.store.isNullAt(index)) {
				return null;
			} else {
				UnitOfMeasure unit = owner.store.get(index);
				return unit.toRecord(true);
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
