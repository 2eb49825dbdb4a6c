/*
 * Registered with the engine for VAT rate data, it passes each cursor to the rate store without
 * using the synchronous flag.
 */
package unnamed;

class VatRateLoadHandler implements DataListener2 {

	final VatRateRepository owner;
	
	VatRateLoadHandler(VatRateRepository owner) {
		this.owner = owner;
	}
	
	@Override
	public DataType getType() {
		return DataType.VAT_RATE;
	}
	
	@Override
	public void load(RecordCursor records, boolean synchronous) {
		owner.store.load(records);
	}
}
