/*
 * Keeps a list of units of measure with at most one unit per UnitNameId, and merges each loaded
 * batch into it. All public methods are synchronized on the list object, so a load and reads from
 * other threads do not interleave.
 */
package unnamed;

import java.util.ArrayList;

// The cached units of measure, filled from the UnitName records the engine loads.
public class UnitList {

    private final ArrayList<UnitOfMeasure> units = new ArrayList<UnitOfMeasure>();

    // Adds each record as a unit, or replaces the unit with the same UnitNameId.
    public synchronized void load(RecordCursor records) {
        try {
            while (records.hasNext()) {
                UnitOfMeasure unit = UnitFactory.create(records.nextRecord());
                // A linear search by id: a unit already held is replaced at the same index, while
                // a new id is added at the end.
                int at = indexOf(unit.getProductRef());
                if (at < 0) {
                    units.add(unit);
                } else {
                    units.set(at, unit);
                }
            }
        } finally {
            // The cursor is closed even when reading a record or building a unit throws; units
            // added before the failure stay in the list.
            records.close();
        }
    }

    private int indexOf(ProductRef2 id) {
        for (int i = 0; i < units.size(); i++) {
            // Null slots are skipped, and two ids match when compareTo returns 0.
            if (units.get(i) != null && units.get(i).getProductRef().compareTo(id) == 0) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int size() {
        return units.size();
    }

    public synchronized UnitOfMeasure get(int index) {
        return units.get(index);
    }

    public synchronized boolean isNullAt(int index) {
        return units.get(index) == null;
    }
}
