/*
 * Builds the SQL text and parameter lists for the JM unit table: listing, lookup, insert or
 * update, deletion, and a check in TOWAR for products still using a unit. Each query builder is
 * paired with a parameter builder, and each pair must agree. saveUnitQuery and unitParams both
 * choose insert or update by whether UnitNameId is null. insertOrUpdateUnitQuery and
 * unitParamsWithId both follow the updateTable flag. Ids in the lookup and delete statements are
 * written into the text directly.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.logging.Level;

import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.RecordList;

class UnitSql {

    public static String listUnitsQuery() {


            return "SELECT JMID,NAZWA,PRECYZJA FROM JM";   


    }


    public static String unitByIdQuery(final Integer id) {


            return "SELECT JMID,NAZWA,PRECYZJA FROM JM" + " WHERE JMID="
                    + id.toString(); 



    }


    /**
     * Returns the insert when UnitNameId is null and the update otherwise. If the id cannot be
     * read, the failure is logged and the insert is returned.
     */
    public static String saveUnitQuery(final DataRecord unit) {


        String zapytanie = "";
        boolean isUnitNameId;
        ProductRef2 lAbstractRef;
            try {

                lAbstractRef = unit.getRef("UnitNameId");
                isUnitNameId = lAbstractRef.isNull();

            } catch (RecordException e) {
                PcmDbController.getLogger().log(Level.INFO, "[TPcmUnitName:saveObjectZapytanie] " +
                        "Błąd podczas odczytu identyfikatora jednostki miary", e);
                return  "INSERT INTO JM(NAZWA,PRECYZJA) VALUES(?,?)";
            }


                    // an empty id means the unit is new
                    if (isUnitNameId) {
                        zapytanie = "INSERT INTO JM(NAZWA,PRECYZJA) VALUES(?,?)";

                    } else {
                        zapytanie = "UPDATE JM SET NAZWA = ?," +
                                "PRECYZJA=? " +
                                "WHERE JMID=?";
                            }
                    return zapytanie;
        }


    /**
     * The insert form names JMID, so the caller's id is stored, while the update form matches rows
     * by JMID. A null updateTable throws on unboxing.
     */
    public static String insertOrUpdateUnitQuery(final Boolean updateTable) {


        if (!updateTable) {
                return "INSERT INTO JM(JMID,NAZWA,PRECYZJA) VALUES(?,?,?)";

        } else {
                return "UPDATE JM SET NAZWA = ?," +
                        "PRECYZJA=? " +
                        "WHERE JMID=?";
                    }

        }



    /**
     * Precision is stored negated, so a Precission of 2 is written as -2. A new unit gets name and
     * precision at indices 1 and 2. An existing one also gets its converted id, as text, at index
     * 3 for the WHERE clause.
     */
    public static ArrayList<SqlParam> unitParams(final DataRecord unit, final IdentifierFactory convertDataType) throws DatabaseException {

            ArrayList<SqlParam> result = new ArrayList<SqlParam>();
            String Name = "";
            Integer Prec = null;
            ProductRef2 lAbstractRef;
            boolean isUnitNameId;
            try {
                Name = unit.getString("Name");
                Prec = unit.getInteger("Precission") * -1;
                lAbstractRef = unit.getRef("UnitNameId");
                isUnitNameId = lAbstractRef.isNull();
                    if (isUnitNameId) {
                        result.add(new SqlParam(ParamType.STRING, Name, 1));
                        result.add(new SqlParam(ParamType.INTEGER, Prec, 2));

                    } else {

                        Integer Id_UnitName = new Integer(
                                convertDataType.toInt(lAbstractRef));


                        result.add(new SqlParam(ParamType.STRING, Name, 1));
                        result.add(new SqlParam(ParamType.INTEGER, Prec, 2));
                        result.add(new SqlParam(ParamType.STRING, Id_UnitName.toString(), 3));
                    }

                return result;
            } catch (RecordException e) {
                throw new DatabaseException("[TPcmUnitName:saveObjectLista] Błąd odczytu wartości jednostki miary");
            }
        }



    /**
     * The parameter order follows insertOrUpdateUnitQuery: an insert puts the id first, as in
     * JMID,NAZWA,PRECYZJA, and an update puts it last for WHERE JMID=?. Both branches convert
     * UnitNameId, so it must hold an id either way.
     */
    public static ArrayList<SqlParam> unitParamsWithId(final DataRecord unit, final Boolean updateTable, final IdentifierFactory convertDataType) throws DatabaseException {

            ArrayList<SqlParam> result = new ArrayList<SqlParam>();
            String Name = "";
            Integer Prec = null;
            ProductRef2 lAbstractRef;
            try {
                Name = unit.getString("Name");
                Prec = unit.getInteger("Precission") * -1;

                lAbstractRef = unit.getRef("UnitNameId");

                    if (!updateTable) {
                                    Integer Id_UnitName = new Integer(
                                            convertDataType.toInt(lAbstractRef));


                        result.add(new SqlParam(ParamType.INTEGER, Id_UnitName, 1));
                        result.add(new SqlParam(ParamType.STRING, Name, 2));
                        result.add(new SqlParam(ParamType.INTEGER, Prec, 3));

                    } else {

                            Integer Id_UnitName = new Integer(
                                    convertDataType.toInt(lAbstractRef));


                        result.add(new SqlParam(ParamType.STRING, Name, 1));
                        result.add(new SqlParam(ParamType.INTEGER, Prec, 2));
                        result.add(new SqlParam(ParamType.INTEGER, Id_UnitName, 3));
                    }

                return result;
            } catch (RecordException e) {
                throw new DatabaseException("[TPcmUnitName:saveObjectListaWithId] Błąd odczytu wartości jednostki miary");
            }
        }


    public static String deleteUnitQuery(final Integer masterId) {


        return "DELETE FROM JM WHERE JMID=" + masterId.toString();


    }



    /**
     * Any row returned means some product still refers to the unit.
     */
    public static String unitUsageQuery(final Integer masterId) {


        return "SELECT * FROM TOWAR WHERE JMID=" + masterId.toString();


    }



    public static String unitInUseMessage() {


        return "Jednostka miary jest przypisana do towaru";

    }


    public static String unitExistsQuery() {


        return "SELECT JMID FROM JM WHERE JMID=?";

    }


    /**
     * Ids 3 and 7 give DELETE FROM JM WHERE JMID IN (0,3,7). With deleteAll the same list becomes
     * NOT IN, which deletes every unit except those. An empty list gives IN (0) or NOT IN (0).
     * Each element is cast to ProductRef2.
     */
    public static String deleteUnitsQuery(final RecordList units, final Boolean deleteAll, final IdentifierFactory converter) {



        // the leading 0 keeps the IN list non-empty
        String sFtmp = "(0";
        String sContactId;
        ProductRef2 lAbstractRef;

        for (int i = 0; i < units.size(); i++) {

            lAbstractRef = (ProductRef2) units.get(i);
                Integer contactId = new Integer(converter.toInt(lAbstractRef));
                sContactId = contactId.toString();
            sFtmp += ",";
            sFtmp += sContactId;
        }
        sFtmp += ")";

        return String.format("%s%s%s", "DELETE FROM JM WHERE JMID ", deleteAll ? "NOT IN " : "IN ", sFtmp);

    }

}
