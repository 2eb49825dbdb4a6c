/*
 * Orders Station objects by ascending getOrder. compare casts both arguments, so a non-Station
 * argument throws ClassCastException.
 */
package unnamed;

import java.util.Comparator;

class PosComparator implements Comparator {

    public int comparePosition(Station leftPos, Station rightPos) {
        return leftPos.getOrder() < rightPos.getOrder() ? -1 : leftPos.getOrder() == rightPos.getOrder() ? 0 : 1;
    }

    @Override 
    public int compare(Object o1, Object o2) {
        return comparePosition((Station)o1, (Station)o2);
    }
}
