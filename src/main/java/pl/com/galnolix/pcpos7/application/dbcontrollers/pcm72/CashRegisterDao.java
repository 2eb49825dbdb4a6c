/*
 * Supplies the SQL text and positional parameters for reading and writing rows of the Kasa table.
 * saveSql and buildSaveParams must be called with the same withId flag. false pairs the
 * eight-column INSERT with parameters whose first value is the KasaID. true pairs the UPDATE with
 * the same values shifted, so the KasaId comes last for its WHERE clause. Failures reading the
 * record surface as DatabaseException.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordException;

class CashRegisterDao {

    public static String selectIdByIdSql(){
        return "SELECT KASAId FROM Kasa WHERE KasaId=? ";
    }

    public static String selectAllSql(){
        return "Select KasaID,MagID,Numer,Nazwa,Rodzaj,Typ,AKtywny,Stanowisko From Kasa";
    }

    /**
     * Unlike selectAllSql, returns only rows with the fixed Typ and Rodzaj values and an Aktywny
     * above zero, in the same column order.
     */
    public static String selectActiveSql(){
        return "Select KasaID,MagID,Numer,Nazwa,Rodzaj,Typ,AKtywny,Stanowisko From Kasa Where Typ='DF_PC_POS_7' And Rodzaj = 3 And Aktywny>0 ";
    }

    public static String saveSql(Boolean withId) {

        if (!withId) {
            return "Insert Into Kasa(KasaID,MagID,Numer,Nazwa,Rodzaj,Typ,AKtywny,Stanowisko) "
                    + " Values (?,?,?,?,?,?,?,?)";
        } else {
            return "Update Kasa set MagId=?,Numer=?,Nazwa=?,ROdzaj=?,Typ=?,Aktywny=?,Stanowisko=? Where KasaId=?";
        }

    }

    /**
     * Reads every record field once, then emits the values in the placeholder order of
     * saveSql(withId). The KasaID value comes from the PrinterId reference through
     * idMapper.getIntValue, while MagID comes from StockId through idMapper.toId. Any
     * RecordException from a missing or mistyped field becomes a DatabaseException that keeps the
     * cause.
     */
    public static ArrayList<SqlParam> buildSaveParams(DataRecord record, Boolean withId, IdentifierFactory idMapper) throws DatabaseException{

        ArrayList<SqlParam> params = new ArrayList<>();
        try {
            ProductRef2 printerRef = record.getRef("PrinterId");
            String name = record.getString("Name");
            ProductRef2 stockRef = record.getRef("StockId");
            Integer stockId = new Integer(idMapper.toId(stockRef));
            String type = record.getString("Type");
            String stationName = record.getString("StationName");
            Integer axsType = record.getInt("Kind");
            Integer number = record.getInt("Number");
            // Aktywny is the inverse of IsDeleted: a deleted record is written as 0 and any other
            // record as 1.
            Integer isActive = record.getBoolean("IsDeleted") ? 0 : 1;
            if (!withId) {
                params.add(new SqlParam(ParamType.INTEGER, new Integer(idMapper.getIntValue(printerRef)), 1));
                params.add(new SqlParam(ParamType.INTEGER, stockId, 2));
                params.add(new SqlParam(ParamType.INTEGER, number, 3));
                params.add(new SqlParam(ParamType.STRING, name, 4));
                params.add(new SqlParam(ParamType.INTEGER, axsType, 5));
                params.add(new SqlParam(ParamType.STRING, type, 6));
                params.add(new SqlParam(ParamType.INTEGER, isActive, 7));
                params.add(new SqlParam(ParamType.STRING, stationName, 8));
            } else {
                params.add(new SqlParam(ParamType.INTEGER, stockId, 1));
                params.add(new SqlParam(ParamType.INTEGER, number, 2));
                params.add(new SqlParam(ParamType.STRING, name, 3));
                params.add(new SqlParam(ParamType.INTEGER, axsType, 4));
                params.add(new SqlParam(ParamType.STRING, type, 5));
                params.add(new SqlParam(ParamType.INTEGER, isActive, 6));
                params.add(new SqlParam(ParamType.STRING, stationName, 7));
                // Bound last because it fills the WHERE KasaId placeholder of the UPDATE.
                params.add(new SqlParam(ParamType.INTEGER, new Integer(new Integer(idMapper.getIntValue(printerRef))), 8));
            }
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmPrinter:savePrinterListaWithId] Błąd odczytu kasy", ex);
        }

        return params;
    }
}
