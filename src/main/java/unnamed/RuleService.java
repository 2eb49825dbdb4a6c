/*
 * Exposes the rule cache through RuleProvider and passes polling settings on to the data engine.
 * loadConfig must run first: it creates the cache and registers the listener through which the
 * engine delivers rule records. Until then every rule method finds cache null.
 */
package unnamed;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class RuleService implements RuleProvider {
	
	private DataAccess2 engine = null;

	private ExecutorService executor;
	
	RuleCache cache = null;
	
	public RuleService(DataAccess2 dataEngine, ExecutorService executor) {
		this.engine = dataEngine;
		this.executor = executor;
	}
	
	@Override
	public void setCallback(Callback cb) {
		cache.setCallback(cb);
	}
	
	public void loadConfig(Config config) {
		String[] lp = config.getStringArray("Application", "LoyaltyService", new String[0]);
		
		// Indexing is switched on only when the LoyaltyService list has an exact, case-sensitive
		// match for the single entry checked below.
		boolean useIndex = false;
		for (String service: lp) {
			if (service.equals("MPlatform")) {
				useIndex = true;
				break;
			}
		}
		
		// Calling loadConfig again builds a new cache and registers one more handler.
		cache = new RuleCache(AppContext.getLogger(), executor, useIndex);
		
		registerListener();
	}
	
	private void registerListener() {
		engine.addListener(new RuleLoadHandler(this));
	}

	@Override
	public List<Rule> getRulesByKey(String key, HashSet<RuleType> types) {
		return cache.getRulesByKey(key, types);
	}
	
	@Override
	public Rule[] getAllRules() {
		return cache.getAllRules();
	}

	@Override
	public Rule[] getRulesByPriority(Integer priority) {
		return cache.getRulesByPriority(priority);
	}

	@Override
	public Rule[] getRulesByTypes(RuleType[] types) {
		return cache.getRulesByTypes(types);
	}
	
	@Override
	public Rule[] getRulesByPriorityAndTypes(Integer priority, RuleType[] types) {
		return cache.getRulesByPriorityAndTypes(priority, types);
	}

	@Override
	public void setPollingState(boolean enabled, int initialOffset, int subsequentOffset) {
		engine.setPollingState(enabled, initialOffset, subsequentOffset);
	}

	@Override
	public void setPollingInterval(int initialOffset, int subsequentOffset) {
		engine.setPollingInterval(initialOffset, subsequentOffset);
	}
	
	@Override
	public void setPollingStateFor(boolean enabled, int initialOffset, int subsequentOffset) {
		engine.setPollingStateFor(enabled, initialOffset, subsequentOffset);
	}
}
