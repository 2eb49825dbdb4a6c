/*
 * Reads the record defensively: a missing Name becomes "", a missing Number gives order 0, and a
 * missing or out-of-range Type gives a null kind, while PrinterId is always read.
 */
package unnamed;

// Builds a station from its POS record (PrinterId, Name, Number, Type), as the station lists give it.
public class StationFactory {

    public static Station create(DataRecord rec) {
        Integer number = rec.hasValue("Number") ? rec.getInteger("Number") : null;
        Integer type = rec.hasValue("Type") ? rec.getInteger("Type") : null;
        return new Station(rec.getRef("PrinterId"), rec.hasValue("Name") ? rec.getString("Name") : "",
                number == null ? 0 : number.intValue(), StationType.of(type));
    }
}
