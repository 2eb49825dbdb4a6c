/*
 * Immutable pair of a station id and a station name, both set in the constructor. Only the name
 * has a getter.
 */
package unnamed;

// The fiscal printer settings of the station a sale was made on.
public class PrinterConfig {

    private final ProductRef2 stationId;
    private final String stationName;

    public PrinterConfig(ProductRef2 stationId, String stationName) {
        this.stationId = stationId;
        this.stationName = stationName;
    }

    public String getStationName() {
        return stationName;
    }
}
