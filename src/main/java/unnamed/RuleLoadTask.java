/*
 * Applies one batch of rule records to the cache under its write lock. A record whose isactive is
 * 0 removes that rule from the rule map and the index; any other record replaces or adds the rule.
 * If the cache uses an index, the rules added in the batch are then indexed by the code of each of
 * their product refs. Whatever happens, the cursor is closed, the callback completed and the cache
 * marked loaded before the lock is released.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;

class RuleLoadTask implements Runnable {

	final RuleCache cache;
	
	private RecordCursor source;

	public RuleLoadTask(RuleCache ref, RecordCursor source) {
		cache = ref;
		
		this.source = source;
	}
	
	@Override
	public void run() {
		final Lock locked = cache.writeLock;
		locked.lock();
		try {
			ArrayList<Rule> dst = new ArrayList<Rule>();
			
			int counter = 0;
			try {
				Stopwatch chrono = DateUtils.createStopwatch();
				
				chrono.start();
				while (source.hasNext()) {
					// Reports progress before every tenth record, so the counts 0, 10, 20 and so
					// on are sent against the cached total.
					if (cache.callback != null && counter % 10 == 0) {
						cache.callback.setProgress(ProgressType.COUNT, counter, "/ " + cache.total);
					}

					counter++;
					
					DataRecord rec = source.nextRecord();
					
					// Any non-zero isactive value counts as active.
					Boolean isActive = rec.getInteger("isactive") != 0;
					if (!isActive) {
						ProductRef2 ruleId = rec.getRef("RuleID");
						Rule rule = cache.rules.get(ruleId.toString());
						
						if (rule != null) {
							
							//usun z indeksu
							if (RuleBase.isIndexed(rule.getType())) {
								for (ProductRef pref: rule.getProductRefs()) { //indeks po polach z ProductRefs
									String key = pref.getCode();
									
									if (cache.index.containsKey(key)) {
										HashSet<ProductRef2> keys = cache.index.get(key);
										
										ProductRef2 delItem = null;
										for (ProductRef2 lpref: keys) {
											if (lpref.compareTo(rule.getKey()) == 0) {
												delItem = lpref;
												break;
											}
										}
										
										//usun reguly
										if (delItem != null) {
											keys.remove(delItem);
										}
										
										//usun main entries
										if (keys.size() == 0) {
											cache.index.remove(key);
										}
									} 
								}		
							}
							
							//usun glowny obiekt
							cache.rules.remove(ruleId.toString());
						}
						
						continue;
					}
					
					Rule rule = PromoRule.fromRecord(rec);
					// A replaced rule is dropped from this batch's list and from the index, so its
					// old product codes stop pointing at it. The new version is indexed after the
					// loop.
					Rule old = cache.rules.get(rule.getKey().toString());
					if (old != null) {
						dst.remove(old);
						if (RuleBase.isIndexed(old.getType())) {
							for (ProductRef pref: old.getProductRefs()) {
								HashSet<ProductRef2> keys = cache.index.get(pref.getCode());
								if (keys == null) {
									continue;
								}
								ProductRef2 delItem = null;
								for (ProductRef2 lpref: keys) {
									if (lpref.compareTo(old.getKey()) == 0) {
										delItem = lpref;
										break;
									}
								}
								if (delItem != null) {
									keys.remove(delItem);
								}
								if (keys.size() == 0) {
									cache.index.remove(pref.getCode());
								}
							}
						}
					}
					cache.rules.put(rule.getKey().toString(), rule);
					
					dst.add(rule);
				}
				
				//ustaw indeksy
				if (cache.useIndex) {
					HashSet<RuleType> rts = RuleBase.getIndexedTypes();
					
					for (Rule rule: dst) {
						if (rts.contains(rule.getType())) {
							for (ProductRef pref: rule.getProductRefs()) { //indeks po polach z ProductRefs
								String key = pref.getCode();
								
								// Builds a fresh set from the existing entry plus this key and
								// puts it back, so each code maps to a new set after this step.
								HashSet<ProductRef2> keys = new HashSet<ProductRef2>();
								
								if (cache.index.containsKey(key)) {
									keys.addAll(cache.index.get(key));
								} 
								
								boolean found = false;
								for (ProductRef2 lpref: keys) {
									if (lpref.compareTo(rule.getKey()) == 0) {
										found = true;
										break;
									}
								}
								
								if (!found) {
									keys.add(rule.getKey());
								}

								cache.index.put(key, keys);
							}							
						}
					}
				}
				
				chrono.stop();
				
				if (counter > 0) {
					String msg = "Wczytanie regu\u0142: " + counter + ", czas: " + chrono.getElapsedMillis() + " ms";
					cache.logger.log(Level.INFO, msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				cache.logger.log(Level.INFO, "B\u0142\u0105d podczas odczytu regu\u0142y do bufora", e);
			} finally {
				source.close();
			}

			// complete() runs while the write lock is still held and before loaded is set.
			// setCallback cannot interleave here because it takes the same write lock.
			if (cache.callback != null) {
				cache.callback.complete();
			}
			
			cache.loaded = true;
		} finally {
			locked.unlock();
		}
	}
	
}
