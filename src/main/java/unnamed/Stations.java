package unnamed;

// The stations of the shop.
public interface Stations {

    // all stations, or only the active ones
    Station[] list(boolean all) throws StationListException;

    // the Pos records
    DataRecordCursorHolder query(boolean all) throws StationListException;
}
