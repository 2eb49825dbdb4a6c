/*
 * Registered with the data engine for rule data, it hands each record cursor to the service's rule
 * cache and passes on the synchronous flag, which picks in-thread or executor loading.
 */
package unnamed;

class RuleLoadHandler implements DataListener2 {

	final RuleService owner;
	
	RuleLoadHandler(RuleService owner) {
		this.owner = owner;
	}
	
	@Override
	public DataType getType() {
		return DataType.RULE;
	}
	
	@Override
	public void load(RecordCursor records, boolean synchronous) {
		owner.cache.loadRules(records, synchronous);
	}
}
