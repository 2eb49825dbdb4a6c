/*
 * Builds the SQL text and ordered SqlParam lists for the WALUTA table, and loads single currencies
 * through DbConnectionFactory with CurrencyRowMapper. Saving uses a query method and a list method
 * that must take the same branch: either an empty CurrencyId or the generatePdx flag. The record's
 * IsDefaultCurrency and IsPayoutAllowed become bits 0 and 1 of Znaczenie, and IsDeleted is
 * inverted into AKTYWNY. These are the same encodings that CurrencyRowMapper decodes on read.
 * Currencies are removed only by setting AKTYWNY to 0, never by DELETE.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DatabaseException;
import unnamed.IdentifierFactory;
import unnamed.DataRecord;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.RecordList;

class PcmCurrencyQueries {

    /**
     * Zapytanie obejmujące wszystkie waluty
     *
     * @return zapytanie
     */
    public static String selectAllCurrencies() {
        // These columns are the ones CurrencyRowMapper looks up (WALID, Nazwa, Kurs, Kod,
        // Znaczenie, AKTYWNY), so they must stay in the select if that mapper is used on the
        // result.
        return "SELECT WALID,Nazwa,Kod,Kurs,Znaczenie,AKTYWNY FROM WALUTA";
    }

    /**
     * Zapytanie obejmujące wskazaną walutę
     *
     * @param id - Id waluty
     *
     * @return zapytanie
     */
    public static String selectCurrencyById(Integer id) {
        // The id is concatenated into the text, so a null id throws NullPointerException at
        // toString.
        return "SELECT WALID,Nazwa,Kod,Kurs,Znaczenie,AKTYWNY FROM WALUTA "
                + "WHERE WALID=" + id.toString();
    }

    /**
     * Only chooses the SQL. Its five or six placeholders are filled by buildCurrencySaveList,
     * which makes the same empty-CurrencyId test.
     */
    public static String buildCurrencySaveQuery(DataRecord dr) throws DatabaseException {
        String query = "";
        // odczytaj żądaną akcję
        ProductRef2 currencyId = null;
        try {
            currencyId = dr.getRef("CurrencyId");
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmCurrency:saveObjectZapytanie] Błąd przy pobieraniu Id waluty", ex);
        }
        if (currencyId.isEmpty()) {
            // wstaw rekord
            query = "INSERT INTO WALUTA(Kod,Nazwa,Kurs,Znaczenie,Aktywny)VALUES(?,?,?,?,?)";
        } else {
            // zmień wartośc rekordu
            query = "UPDATE WALUTA SET KOD = ?,NAZWA=?,KURS=?,ZNACZENIE=?,AKTYWNY=?  WHERE WALID=?";
        }
        return query;
    }
    
    /**
     * False inserts with an explicit WALID as the first column; true updates by WALID, which comes
     * last. Pair it with buildCurrencySaveListWithId using the same flag.
     */
    public static String buildCurrencySaveQueryWithId(Boolean generatePdx) {
        String query = "";
        if (!generatePdx) {
            // wstaw rekord
            query = "INSERT INTO WALUTA(WALID,Kod,Nazwa,Kurs,Znaczenie,Aktywny)VALUES(?,?,?,?,?,?)";
        } else {
            // zmień wartośc rekordu
            query = "UPDATE WALUTA SET KOD = ?,NAZWA=?,KURS=?,ZNACZENIE=?, AKTYWNY=?  WHERE WALID=?";
        }
        return query;
    }

    /**
     * Reads every field before branching, so a RecordException from any field stops the build,
     * even one that the chosen branch would not use.
     */
    public static ArrayList<SqlParam> buildCurrencySaveListWithId(DataRecord dr, boolean generatePdx, IdentifierFactory pdxIdConverter) throws DatabaseException {
        ArrayList<SqlParam> lista = new ArrayList<>();
        String query = "";
        // odczytaj żądaną akcję
        ProductRef2 currencyId = null;
        String currencyName = "";
        String currencyCode = "";
        BigDecimal currencyRate = null;
        Boolean currencyDefault = false;
        Boolean currencyForBestRate = false;
        int currencyActive = 1;

        int licznik = 1;
        try {
            currencyId = dr.getRef("CurrencyId");
            currencyName = dr.getString("Name");
            currencyCode = dr.getString("Code");
            currencyRate = dr.getBigDecimal("Rate");
            currencyDefault = dr.getBoolean("IsDefaultCurrency");
            currencyForBestRate = dr.getBoolean("IsPayoutAllowed");
            // Packs the two flags into Znaczenie: default only gives 1, payout only gives 2, and
            // both give 3.
            BigInteger znaczenie = new BigInteger("0");
            if (currencyDefault) {
                znaczenie = znaczenie.setBit(0);
            } else {
                znaczenie = znaczenie.clearBit(0);
            }
            if (currencyForBestRate) {
                znaczenie = znaczenie.setBit(1);
            } else {
                znaczenie = znaczenie.clearBit(1);
            }
            // IsDeleted true is stored as AKTYWNY 0, otherwise 1. CurrencyRowMapper reads AKTYWNY
            // 1 back as IsDeleted false.
            Boolean activeFlag = dr.getBoolean("IsDeleted");
            if (activeFlag) {
                currencyActive = 0;
            } else {
                currencyActive = 1;
            }
            // The insert list binds WALID first, as the INSERT in buildCurrencySaveQueryWithId
            // lists it. The update list binds it last, for WHERE WALID=?.
            if (!generatePdx) {
                // wstaw rekord
                lista.add(new SqlParam(ParamType.INTEGER, new Integer(pdxIdConverter.getIntValue(currencyId)), licznik++));
                lista.add(new SqlParam(ParamType.STRING, currencyCode, licznik++));
                lista.add(new SqlParam(ParamType.STRING, currencyName, licznik++));
                lista.add(new SqlParam(ParamType.NUMBER, currencyRate, licznik++));
                lista.add(new SqlParam(ParamType.INTEGER, znaczenie.intValue(), licznik++));
                lista.add(new SqlParam(ParamType.INTEGER, currencyActive, licznik++));
            } else {
                // zmień wartośc rekordu
                lista.add(new SqlParam(ParamType.STRING, currencyCode, licznik++));
                lista.add(new SqlParam(ParamType.STRING, currencyName, licznik++));
                lista.add(new SqlParam(ParamType.NUMBER, currencyRate, licznik++));
                lista.add(new SqlParam(ParamType.INTEGER, znaczenie.intValue(), licznik++));
                lista.add(new SqlParam(ParamType.INTEGER, currencyActive, licznik++));
                // Here the id is bound as INTEGER, while buildCurrencySaveList binds the same
                // value as text.
                lista.add(new SqlParam(ParamType.INTEGER, pdxIdConverter.getIntValue(currencyId), licznik++));
            }
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmCurrency:saveObjectListWithId] Błąd odczytu wartości waluty", ex);
        }
        return lista;
    }
    
    /**
     * Same field reading and Znaczenie and AKTYWNY encoding as buildCurrencySaveListWithId, but it
     * branches on an empty CurrencyId to match buildCurrencySaveQuery.
     */
    public static ArrayList<SqlParam> buildCurrencySaveList(DataRecord dr, IdentifierFactory pdxIdConverter) throws DatabaseException {
        ArrayList<SqlParam> lista = new ArrayList<>();
        String query = "";
        // odczytaj żądaną akcję
        ProductRef2 currencyId = null;
        String currencyName = "";
        String currencyCode = "";
        BigDecimal currencyRate = null;
        Boolean currencyDefault = false;
        Boolean currencyForBestRate = false;
        int currencyActive = 1;

        int licznik = 1;
        try {
            currencyId = dr.getRef("CurrencyId");
            currencyName = dr.getString("Name");
            currencyCode = dr.getString("Code");
            currencyRate = dr.getBigDecimal("Rate");
            currencyDefault = dr.getBoolean("IsDefaultCurrency");
            currencyForBestRate = dr.getBoolean("IsPayoutAllowed");
            BigInteger znaczenie = new BigInteger("0");
            if (currencyDefault) {
                znaczenie = znaczenie.setBit(0);
            } else {
                znaczenie = znaczenie.clearBit(0);
            }
            if (currencyForBestRate) {
                znaczenie = znaczenie.setBit(1);
            } else {
                znaczenie = znaczenie.clearBit(1);
            }
            Boolean activeFlag = dr.getBoolean("IsDeleted");
            if (activeFlag) {
                currencyActive = 0;
            } else {
                currencyActive = 1;
            }
            // On insert, no id is bound and WALID is left to the database, giving five parameters.
            // The update adds the id as the sixth.
            if (currencyId.isEmpty()) {
                // wstaw rekord
                lista.add(new SqlParam(ParamType.STRING, currencyCode, licznik++));
                lista.add(new SqlParam(ParamType.STRING, currencyName, licznik++));
                lista.add(new SqlParam(ParamType.NUMBER, currencyRate, licznik++));
                lista.add(new SqlParam(ParamType.INTEGER, znaczenie.intValue(), licznik++));
                lista.add(new SqlParam(ParamType.INTEGER, currencyActive, licznik++));
            } else {
                // zmień wartośc rekordu
                lista.add(new SqlParam(ParamType.STRING, currencyCode, licznik++));
                lista.add(new SqlParam(ParamType.STRING, currencyName, licznik++));
                lista.add(new SqlParam(ParamType.NUMBER, currencyRate, licznik++));
                lista.add(new SqlParam(ParamType.INTEGER, znaczenie.intValue(), licznik++));
                lista.add(new SqlParam(ParamType.INTEGER, currencyActive, licznik++));
                // The id is converted with getIntValue and bound as STRING text for WHERE WALID=?.
                lista.add(new SqlParam(ParamType.STRING, (new Integer(pdxIdConverter.getIntValue(currencyId))).toString(), licznik++));
            }
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmCurrency:saveObjectList] Błąd odczytu wartości waluty", ex);
        }
        return lista;
    }
    
    /**
     * A soft delete: the row stays in place, and CurrencyRowMapper then reports it as IsDeleted
     * true.
     */
    public static String deactivateCurrencyQuery(Integer id) {
        return "UPDATE WALUTA SET AKTYWNY=0 WHERE WALID=" + id.toString();
    }

    /**
     * Selects WALID for one bound id, so a non-empty result shows that the currency is present.
     */
    public static String selectCurrencyIdQuery() {
        return "SELECT WALID FROM WALUTA WHERE WALID=?";
    }

    /**
     * Starts the list with "(0" so it is never empty. With ids 2 and 4 the list is "(0,2,4)".
     */
    public static String buildDeactivateCurrencyInQuery(RecordList currencyIDs, Boolean allExcept, IdentifierFactory pdxIdConverter) {
        // utwórz wyrażenie z listy walut
        String currExpression = "(0";
        for (int i = 0; i < currencyIDs.size(); i++) {
            ProductRef2 id = (ProductRef2) currencyIDs.get(i);
            currExpression = currExpression + ",";
            currExpression = currExpression + (new Integer(pdxIdConverter.toInt(id))).toString();
        }
        currExpression = currExpression + ")";
        // With allExcept true, every currency outside the list is deactivated. For example, "...
        // WHERE WALID NOT IN (0,2)" leaves only 2 and 0 untouched.
        return String.format("%s%s%s", "UPDATE WALUTA SET AKTYWNY=0 WHERE WALID ", (allExcept ? "NOT IN " : "IN "), currExpression);
    }
    
    /**
     * Binds currId to the single placeholder at position 1 and maps the row with a new
     * CurrencyRowMapper. silentMode is passed on to querySingle unchanged.
     */
    static DataRecord loadCurrencyById(Integer currId, DbConnection3 connection, boolean silentMode) throws DbException {
        ArrayList lista = DbConnectionFactory.newParams();
        lista.add(DbConnectionFactory.param(1, currId));
        return DbConnectionFactory.querySingle(connection, "SELECT WALID,Nazwa,Kod,Kurs,Znaczenie,AKTYWNY FROM WALUTA WHERE WALID=?", lista, new CurrencyRowMapper(), silentMode);
    }

    /**
     * Matches only the exact values 1 and 3, so a Znaczenie with higher bits set is not found.
     * AKTYWNY is not filtered, so a deactivated default currency can still be returned.
     */
    static DataRecord loadCurrencyByMeaning(DbConnection3 connection, boolean silentMode) throws DbException {
        // Bit 0 of Znaczenie marks the default currency (1, or 3 with payout allowed).
        return DbConnectionFactory.querySingle(connection, "SELECT WALID,Nazwa,Kod,Kurs,Znaczenie,AKTYWNY FROM WALUTA WHERE Znaczenie IN (1, 3)", DbConnectionFactory.newParams(), new CurrencyRowMapper(), silentMode);
    }
    
}
