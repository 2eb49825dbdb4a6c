/*
 * Keeps visibility per shift name in name order, so the cashier view can restore which shifts were
 * shown. CashierShiftsState registers names from settings and new shifts, updates them by array
 * index, and stores getVisibleNames back to settings. allVisible overrides lookups by name.
 */
package pl.com.galnolix.pcpos7.application.main;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

class VisibilityMap {

	/**
	 * Sorted by name, so iteration and saved names follow ascending key order.
	 */
	private TreeMap<String, VisibilityEntry> entries = new TreeMap();
	boolean allVisible = false;

	/**
	 * When allVisible is false, an unknown name counts as hidden.
	 */
	boolean isVisible(String name) {
		if (allVisible) {
			return true;
		}

		VisibilityEntry entry = (VisibilityEntry) entries.get(name);
		return entry != null ? entry.isVisible() : false;
	}

	/**
	 * Linear scan in name order. Several entries can share an index, since names restored from
	 * settings all get 0, and the first one found is returned.
	 */
	VisibilityEntry findByIndex(int index) {
		Collection values = entries.values();
		Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			VisibilityEntry entry = (VisibilityEntry) iterator.next();
			if (entry.getIndex() == index) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * An entry already stored under the same name is replaced.
	 */
	void register(String name, int index, boolean visible) {
		VisibilityEntry entry = new VisibilityEntry();
		entry.setName(name);
		entry.setIndex(index);
		entry.setVisible(visible);
		entries.put(name, entry);
	}

	/**
	 * Ignores allVisible. Example: a visible and b hidden gives ["a"].
	 */
	String[] getVisibleNames() {
		ArrayList names = new ArrayList();

		Collection values = entries.values();
		Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			VisibilityEntry entry = (VisibilityEntry) iterator.next();
			if (entry.isVisible()) {
				names.add(entry.getName());
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}
}
