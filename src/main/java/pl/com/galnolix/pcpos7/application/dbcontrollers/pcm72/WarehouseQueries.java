/*
 * The existsQuery result picks UPDATE or INSERT in writeQuery; both statements put MagId last, so
 * writeValues binds the same five positions for either.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import unnamed.DataRecord;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactory;
import unnamed.QueryParam2;

// Warehouses (Magazyn): the device list and the write of one of them.
class WarehouseQueries {

    private WarehouseQueries() {
    }

    static String listQuery() {
        return "SELECT MagId, Nazwa, Kod, Numer, Aktywny FROM Magazyn ORDER BY Numer";
    }

    static String existsQuery() {
        return "SELECT MagId FROM Magazyn WHERE MagId = ?";
    }

    /**
     * exists must not be null, since booleanValue on a null Boolean throws NullPointerException.
     */
    static String writeQuery(Boolean exists) {
        return exists.booleanValue()
                ? "UPDATE Magazyn SET Nazwa = ?, Kod = ?, Numer = ?, Aktywny = ? WHERE MagId = ?"
                : "INSERT INTO Magazyn (Nazwa, Kod, Numer, Aktywny, MagId) VALUES (?, ?, ?, ?, ?)";
    }

    static ArrayList<QueryParam2> writeValues(DataRecord device, Boolean exists, IdentifierFactory ids) {
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        params.add(DbConnectionFactory.param(1, device.getString("Name")));
        params.add(DbConnectionFactory.param(2, device.getString("Code")));
        params.add(DbConnectionFactory.param(3, device.getValue("Number")));
        // Aktywny is stored inverted: only a true IsDeleted gives 0; a missing or false one gives
        // 1.
        params.add(DbConnectionFactory.param(4, Integer.valueOf(device.hasValue("IsDeleted")
                && device.getBoolean("IsDeleted").booleanValue() ? 0 : 1)));
        // The identifier factory turns the StockId ref into the integer bound as MagId.
        params.add(DbConnectionFactory.param(5, Integer.valueOf(ids.getIntValue(device.getRef("StockId")))));
        return params;
    }
}
