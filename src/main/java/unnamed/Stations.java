/*
 * Source of the shop's stations, either as Station objects or as raw records; getPrinterConfig is
 * built on list(true) alone, so an implementation only supplies the two reads.
 */
package unnamed;

// The stations of the shop.
public interface Stations {

    // all stations, or only the active ones
    Station[] list(boolean all) throws StationListException;

    // the Pos records
    DataRecordCursorHolder query(boolean all) throws StationListException;

    // the printer settings of a station (its id and name); null when the station is not found
    default PrinterConfig getPrinterConfig(ProductRef2 stationId) throws StationListException {
        // Scans the full list on every call; a null id matches nothing, so the result is then
        // null.
        for (Station station : list(true)) {
            if (stationId != null && station.getId() != null && station.getId().compareTo(stationId) == 0) {
                return new PrinterConfig(station.getId(), station.getName());
            }
        }
        return null;
    }
}
