/*
 * Builds the SQL text and parameter lists for the VAT table, where the single STAWKA column is
 * both the rate and its key. As in the unit builders, each pair must agree: saveVatRateQuery with
 * vatRateParams, chosen by whether VatRateId is null, and insertOrUpdateVatRateQuery with
 * vatRateParamsWithId, chosen by updateTable. An update therefore binds the new rate first and the
 * old rate, taken from the id, second.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.RecordList;

class VatRateSql {

    public static String listVatRatesQuery() {


            return "SELECT STAWKA FROM VAT";   


    }


    public static String vatRateByIdQuery(final Integer id) {


            // The rate value itself is the key being matched.
            return "SELECT STAWKA FROM VAT" + " WHERE STAWKA=" + id.toString();



    }


    /**
     * Returns the insert when VatRateId is null or cannot be read, and the update otherwise.
     */
    public static String saveVatRateQuery(final DataRecord vat) {


        String zapytanie = "";
        ProductRef2 lAbstractRef;
        boolean isVatRate = false;

            try {

                lAbstractRef = vat.getRef("VatRateId");
                isVatRate = lAbstractRef.isNull();

            } catch (RecordException e) {
                return "INSERT INTO VAT(STAWKA)VALUES(?)";
            }


                        // an empty id means the rate is new
                        if (isVatRate) {
                            zapytanie = "INSERT INTO VAT(STAWKA)VALUES(?)";

                        } else {
                            zapytanie = "UPDATE VAT SET STAWKA = ? WHERE STAWKA=?";
                        }

                    return zapytanie;
        }

    

    public static String insertOrUpdateVatRateQuery(final Boolean updateTable) {


        if (!updateTable) {
                return "INSERT INTO VAT(STAWKA)VALUES(?)";

        } else {
                return "UPDATE VAT SET STAWKA = ? WHERE STAWKA=?";
        }


        }



    /**
     * The rate comes from Value, converted to an int with intValue. A new rate binds only index 1.
     * An existing one also binds the converted id, as text, at index 2 for WHERE STAWKA=?.
     * Changing rate 8 to 5, for example, binds 5 and then 8.
     */
    public static ArrayList<SqlParam> vatRateParams(final DataRecord vat, final IdentifierFactory convertDataType) throws DatabaseException {

            ArrayList<SqlParam> result = new ArrayList<SqlParam>();
            Integer Value = 0;
            ProductRef2 lAbstractRef;
            boolean isVatRate;
            try {
                Value = vat.getDecimal("Value").intValue();

                lAbstractRef = vat.getRef("VatRateId");
                isVatRate = lAbstractRef.isNull();


                        if (isVatRate) {
                            result.add(new SqlParam(ParamType.INTEGER, Value, 1));

                        } else {

                            Integer Id_VatRate = new Integer(
                                    convertDataType.toInt(lAbstractRef));


                            result.add(new SqlParam(ParamType.INTEGER, Value, 1));
                            result.add(new SqlParam(ParamType.STRING, Id_VatRate.toString(), 2));
                        }

                    return result;
            } catch (RecordException e) {
                throw new DatabaseException("[TPcmVatRate:saveObjectLista] Błąd odczytu stawki vatu", e);
            }
        }



    /**
     * Unlike vatRateParams, this binds the id as INTEGER and converts it only in the update
     * branch, so an insert never converts VatRateId.
     */
    public static ArrayList<SqlParam> vatRateParamsWithId(final DataRecord vat, final Boolean updateTable, final IdentifierFactory convertDataType) throws DatabaseException {

        ArrayList<SqlParam> result = new ArrayList<SqlParam>();
        Integer Value = 0;
        ProductRef2 lAbstractRef;
        try {
            Value = vat.getDecimal("Value").intValue();

            lAbstractRef = vat.getRef("VatRateId");
                    if (!updateTable) {
                        result.add(new SqlParam(ParamType.INTEGER, Value, 1));


                    } else {

                        result.add(new SqlParam(ParamType.INTEGER, Value, 1));
                        Integer Id_VatRate = new Integer(
                                convertDataType.toInt(lAbstractRef));
                        result.add(new SqlParam(ParamType.INTEGER,
                                Id_VatRate, 2));
                    }

                return result;
        } catch (RecordException e) {
            throw new DatabaseException("[TPcmVatRate:saveObjectListaWithId] Błąd odczytu stawki vatu", e);
        }
        }
    

    public static String deleteVatRateQuery(final Integer MasterId) {


        String zapytanie = "DELETE FROM VAT WHERE STAWKA=" + MasterId.toString();

        return zapytanie;
    }


    /**
     * Any row returned means a product still uses the rate.
     */
    public static String vatRateUsageQuery(final Integer MasterId) {


        return "SELECT * FROM TOWAR WHERE STAWKA=" + MasterId.toString();


    }



    public static String vatRateInUseMessage() {


        return "Stawka vat jest przypisana do towaru";

    }


    public static String vatRateExistsQuery() {


        return "SELECT STAWKA FROM VAT WHERE STAWKA=?";

    }


    /**
     * Same shape as the unit delete. Keys 8 and 23 give "DELETE FROM VAT WHERE STAWKA IN
     * (8,23)", and deleteAll switches IN to NOT IN.
     */
    public static String deleteVatRatesQuery(final RecordList vats, final Boolean deleteAll, final IdentifierFactory converter) {



        // an empty list deletes nothing, or everything when deleteAll is set
        if (vats.size() == 0) {
            return deleteAll ? "DELETE FROM VAT" : "DELETE FROM VAT WHERE 1=0";
        }
        // This list has no leading 0 like the unit delete, so a comma goes only between keys.
        String sFtmp = "(";
        String sContactId;
        ProductRef2 lAbstractRef;

        for (int i = 0; i < vats.size(); i++) {

            lAbstractRef = (ProductRef2) vats.get(i);
                Integer contactId = new Integer(converter.toInt(lAbstractRef));
                sContactId = contactId.toString();
            if (i > 0) {
                sFtmp += ",";
            }
            sFtmp += sContactId;
        }
        sFtmp += ")";

        return String.format("%s%s%s", "DELETE FROM VAT WHERE STAWKA ", deleteAll ? "NOT IN " : "IN ", sFtmp);

    }

}
