/*
 * Registered with the engine for unit-name data, it passes each cursor straight to the unit store,
 * and the synchronous flag is not used.
 */
package unnamed;

class UnitLoadHandler implements DataListener2 {

	final UnitOfMeasureRepository owner;
	
	UnitLoadHandler(UnitOfMeasureRepository owner) {
		this.owner = owner;
	}
	
	@Override
	public DataType getType() {
		return DataType.UNIT_NAME;
	}
	
	@Override
	public void load(RecordCursor records, boolean synchronous) {
		owner.store.load(records);
	}
}
