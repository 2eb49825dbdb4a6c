/*
 * Holds the loaded rules in memory, keyed by the string form of each rule key, with an optional
 * index from a product code to the keys of the rules that refer to it. RuleLoadTask fills both
 * maps while holding the write lock. The query methods filter and sort under the read lock, so a
 * reader never sees a load half done. A callback registered before a load finishes is completed by
 * the load task; one registered after that is completed at once by setCallback.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import pl.com.galnolix.pcpos7.application.main.AppSettings;

class RuleCache extends BaseCache {
	/**
	 * RuleLoadTask takes writeLock directly. Because this is a read-write lock, many queries can
	 * run together, but none of them overlaps a load.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    final Lock writeLock = lock.writeLock();
    
	private ExecutorService executor = null;
	
    HashMap<String, Rule> rules = new HashMap<String, Rule>();
    boolean loaded = false;
    Callback callback = null;
    
    //key, rulekey
    HashMap<String, HashSet<ProductRef2>> index = new HashMap<String, HashSet<ProductRef2>>(); 
    
    /**
     * When this is false, the load path in this document never fills index, so getRulesByKey
     * returns empty lists.
     */
    boolean useIndex = false;
    
    int total = 0;
    
    RuleCache(Logger logger, ExecutorService executor, boolean useIndex) {
		super(logger);
		
		this.executor = executor;
		this.useIndex = useIndex;
		
		this.total = AppSettings.getInstance().getRuleCounter().countRules(useIndex, LoyaltyMode.ALL_WITHOUT_LOYALTY_POINT);
	}

    /**
     * Returns true while no load has finished. Once a load has finished, a non-null callback is
     * not stored but completed at once, after the lock is released, so it never runs while the
     * write lock is held. A null callback is stored instead.
     */
    public boolean setCallback(Callback callback) {
    	boolean fire;
    	boolean waiting;
    	writeLock.lock();
    	try {
    		fire = loaded && callback != null;
    		if (!fire) {
    			this.callback = callback;
    		}
    		waiting = !loaded;
    	} finally {
    		writeLock.unlock();
    	}
    	
    	if (fire) {
    		callback.complete();
    	}
    	
    	return waiting;
    }
    
    /**
     * With sync the task runs on the calling thread and holds the write lock until it is done.
     * Otherwise the task is queued on the executor, and if there is no executor the records are
     * not loaded.
     */
    public void loadRules(RecordCursor records, boolean sync) {
    	try {
    		if (sync) {
    			new RuleLoadTask(this, records).run();
    		} else if (executor != null) {
    			executor.submit(new RuleLoadTask(this, records));
    		}
		} catch (RuntimeException e) {
		}
    }

    /**
     * Looks the code up in the index and keeps rules of the given types that are active, whose
     * validFrom is not after now and whose validTo is not before now. A rule valid to exactly now
     * is kept. An unknown code gives a new empty list.
     */
    public List<Rule> getRulesByKey(String key, HashSet<RuleType> types) {
    	final Lock locked = readLock;
    	locked.lock();
		try {
			if (!index.containsKey(key)) {
				return new ArrayList<Rule>();
			}
			
			HashSet<ProductRef2> keys = index.get(key);
			ArrayList<Rule> result = new ArrayList<Rule>();
			
			for (ProductRef2 pr: keys) {
				Rule rule = rules.get(pr.toString());
				
				if (types.contains(rule.getType())) {
					//sprawdz daty obowiazywania, itp
					if (rule.isActive()) {
						DatePeriod this_now = DateUtils.now();

						if (!(rule.getValidFrom() != null && rule.getValidFrom().compareTo(this_now) > 0) 
							&& 	!(rule.getValidTo() != null && rule.getValidTo().compareTo(this_now) < 0)) {
							result.add(rule);
						}
					}
				}
			}
			
			return result;
		} finally {
			locked.unlock();
		}
    }
    
    /**
     * Keeps rules of an active type with no priority that are valid now. Unlike getRulesByKey, a
     * validTo equal to now excludes the rule here. The result is ordered by RuleComparator.
     */
    public Rule[] getAllRules() {
    	final Lock locked = readLock;
		locked.lock();
		try {
			ArrayList<Rule> rlst = new ArrayList<Rule>();
			
			DatePeriod now = DateUtils.now();
			for (Rule rule: rules.values()) {
				if (RuleBase.isActiveType(rule.getType()) 
						&& rule.getPriority() == null) {

					if (!(rule.getValidFrom() != null && rule.getValidFrom().compareTo(now) > 0)
							&&	!(rule.getValidTo() != null && rule.getValidTo().compareTo(now) <= 0))
						rlst.add(rule);
				}
			}
			
			Collections.sort(rlst, new RuleComparator(this));
			
			return rlst.toArray(new Rule[rlst.size()]);
		} finally {
			locked.unlock();
		}
    }

    /**
     * Keeps active-type rules whose priority is null, is -1 or equals the argument, with no date
     * check. For example, priority 2 keeps rules with null, -1 and 2 but drops a rule with 3.
     */
    public Rule[] getRulesByPriority(Integer priority) {
    	final Lock locked = readLock;
		locked.lock();
		try {
			ArrayList<Rule> rlst = new ArrayList<Rule>();
			
			for (Rule rule: rules.values()) {
				if (RuleBase.isActiveType(rule.getType())
					&& (rule.getPriority() == null ||
					    (rule.getPriority() != null &&
					     (rule.getPriority() == -1 || rule.getPriority().compareTo(priority) == 0)))) {
					
					rlst.add(rule);
				}
			}
			
			Collections.sort(rlst, new RuleComparator(this));
			
			return rlst.toArray(new Rule[rlst.size()]);
		} finally {
			locked.unlock();
		}
	}

    /**
     * Selects by the listed types rather than by active types, otherwise as getRulesByPriority. A
     * null priority argument admits only rules whose own priority is null.
     */
    public Rule[] getRulesByPriorityAndTypes(Integer priority, RuleType[] types) {
    	final Lock locked = readLock;
		locked.lock();
		try {
			HashSet<RuleType> ft = new HashSet<RuleType>();
			for (RuleType type: types) {
				ft.add(type);
			}
			
			ArrayList<Rule> rlst = new ArrayList<Rule>();
			
			for (Rule rule: rules.values()) {
				if (ft.contains(rule.getType())
					&& (rule.getPriority() == null ||
					    (priority != null &&
					     (rule.getPriority() == -1 || rule.getPriority().compareTo(priority) == 0)))) {
					
					rlst.add(rule);
				}
			}
			
			Collections.sort(rlst, new RuleComparator(this));
			
			return rlst.toArray(new Rule[rlst.size()]);
		} finally {
			locked.unlock();
		}
	}

    public Rule[] getRulesByTypes(RuleType[] types) {
    	final Lock locked = readLock;
		locked.lock();
		try {
			HashSet<RuleType> ft = new HashSet<RuleType>();
			for (RuleType type: types) {
				ft.add(type);
			}
			
			ArrayList<Rule> rlst = new ArrayList<Rule>();
			
			for (Rule rule: rules.values()) {
				if (ft.contains(rule.getType()))
					rlst.add(rule);
			}
			
			Collections.sort(rlst, new RuleComparator(this));
			
			return rlst.toArray(new Rule[rlst.size()]);
		} finally {
			locked.unlock();
		}
	}
    
}
