/*
 * Builds the SQL text and the ordered SqlParam lists used to read and save PARAMETR rows
 * (categories), their PARWARTOSC values and the matching TOWWARTOSC rows. The save methods come in
 * pairs that must agree. buildParameterSaveQuery picks INSERT or UPDATE from whether CategoryId is
 * empty, and buildParameterSaveList makes the same choice, so its list fits that query's
 * placeholders. The WithId pair does the same but branches on the generatePdx flag. Value rows are
 * rebuilt through buildValueSaveList and insertParameterValueQuery. The IN-list builders turn a
 * RecordList of ids into one bulk DELETE.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.logging.Level;

import unnamed.DatabaseException;
import unnamed.IdentifierFactory;
import unnamed.DataRecord;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.RecordList;

class PcmCategoryQueries {

    /**
     * Zapytanie obejmujące wszystkie kategorie i ich wartości
     *
     * @return zapytanie
     */
    public static String selectAllParameters() {
        // The LEFT OUTER JOIN keeps a parameter that has no values as one row with null W columns.
        // Ordering by ParID and then KolejnoscListy keeps each parameter's values together, in
        // list order.
        return "SELECT P.PARID as PPARID,P.NAZWA as PNAZWA,W.WARTOSC as WWARTOSC,"
                + "W.KOLEJNOSCLISTY AS WKOLEJNOSCLISTY, W.TEKST as WTEKST FROM PARAMETR P "
                + "LEFT OUTER JOIN PARWARTOSC W ON P.PARID=W.PARID ORDER By P.ParID, W.KolejnoscListy";
    }

    /**
     * Zapytanie obejmujące wskazaną kategorię i jej wartości
     *
     * @param id - Id parametru
     *
     * @return zapytanie
     */
    public static String selectParameterById(Integer id) {
        // Same text as selectAllParameters, narrowed by a WHERE clause. The id is joined into the
        // text directly, so a null id throws NullPointerException at toString.
        return "SELECT P.PARID as PPARID,P.NAZWA as PNAZWA,W.WARTOSC as WWARTOSC,"
                + "W.KOLEJNOSCLISTY AS WKOLEJNOSCLISTY, W.TEKST as WTEKST FROM PARAMETR P "
                + "LEFT OUTER JOIN PARWARTOSC W ON P.PARID=W.PARID "
                + "Where P.ParId=" + id.toString()
                + " ORDER By P.ParID, W.KolejnoscListy";
    }

    /**
     * Returns only the SQL text; its placeholders are filled by the list from
     * buildParameterSaveList, which branches on the same CategoryId test.
     */
    public static String buildParameterSaveQuery(DataRecord dr) throws DatabaseException {
        String query = null;
        // odczytaj żądaną akcję
        ProductRef2 categoryId = null;
        try {
            categoryId = dr.getRef("CategoryId");
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmCategory::saveCatObjectZapytanie] Błąd podczas pobierania Id kategorii", ex);
        }
        // An empty CategoryId means a new category. The INSERT leaves ParId to the database and
        // takes four parameters; the UPDATE takes the name and then the id.
        if (categoryId.isEmpty()) {
            // wstaw rekord
            query = "INSERT INTO PARAMETR(Nazwa,TypPar,WartMin,WartMax)VALUES(?,?,?,?)";
        } else {
            // zmień wartośc rekordu
            query = "UPDATE PARAMETR SET NAZWA=? WHERE PARID=?";
        }
        return query;
    }
    
    /**
     * Branches on the flag, not on the record. False inserts with an explicit ParId (five
     * placeholders); true renames an existing row by PARID.
     */
    public static String buildParameterSaveQueryWithId(Boolean generatePdx) {
        String query = null;
        if (!generatePdx) {
            // wstaw rekord
            query = "INSERT INTO PARAMETR(ParId,Nazwa,TypPar,WartMin,WartMax)VALUES(?,?,?,?,?)";
        } else {
            // zmień wartośc rekordu
            query = "UPDATE PARAMETR SET NAZWA=? WHERE PARID=?";
        }
        return query;
    }
    
    /**
     * Builds parameters in placeholder order, numbered from 1, for the query chosen by
     * buildParameterSaveQuery on the same record. The lists must stay the same length and order as
     * those placeholders.
     */
    public static ArrayList<SqlParam> buildParameterSaveList(DataRecord dr, IdentifierFactory pdxIdConverter) throws DatabaseException {
        ArrayList<SqlParam> lista = new ArrayList<>();
        String query = "";
        Integer typPar = new Integer(0);
        Integer wartMin = new Integer(0);
        Integer wartMax = new Integer(0);

        // odczytaj żądaną akcję
        int licznik = 1;
        try {
            ProductRef2 categoryId = dr.getRef("CategoryId");
            String categoryName = dr.getString("Name");

            if (categoryId.isEmpty()) {
                // wstaw nowy parametr 
                lista.add(new SqlParam(ParamType.STRING, categoryName, licznik++)); // Name 
                // TypPar, WartMin and WartMax are always bound as 0 for a new category.
                lista.add(new SqlParam(ParamType.INTEGER, typPar, licznik++)); // Type
                lista.add(new SqlParam(ParamType.INTEGER, wartMin, licznik++)); // Min
                lista.add(new SqlParam(ParamType.INTEGER, wartMax, licznik++)); // Max
            } else {
                // zmień nazwę parametru o podanym ID 
                Integer parId = new Integer(pdxIdConverter.toInt(categoryId)); // mamy tu zakodowany ID parametru 
                lista.add(new SqlParam(ParamType.STRING, categoryName, licznik++)); // Name 
                // For the update, the id is bound as the STRING text of the integer that toInt
                // returns, matching the PARID placeholder that follows NAZWA.
                lista.add(new SqlParam(ParamType.STRING, parId.toString(), licznik++)); // ID
            }
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmCategory:saveCatObjectLista] Błąd odczytu wartości kategorii", ex);
        }
        return lista;
    }
      
    /**
     * The counterpart of buildParameterSaveQueryWithId: pass the same generatePdx value to both,
     * or the parameter count (5 or 2) will not match the placeholders.
     */
    public static ArrayList<SqlParam> buildParameterSaveListWithId(DataRecord dr, Boolean generatePdx, IdentifierFactory pdxIdConverter) throws DatabaseException {
        ArrayList<SqlParam> lista = new ArrayList<>();
        String query = "";
        Integer typPar = new Integer(0);
        Integer wartMin = new Integer(0);
        Integer wartMax = new Integer(0);

        // odczytaj żądaną akcję
        int licznik = 1;
        try {
            ProductRef2 categoryId = dr.getRef("CategoryId");
            String categoryName = dr.getString("Name");

            if (!generatePdx) {
                // wstaw nowy parametr 
                Integer parId = new Integer(pdxIdConverter.toInt(categoryId)); // mamy tu zakodowany ID parametru
                // On insert, ParId comes first, converted with toInt. The update branch below
                // converts with getIntValue instead and puts the id last.
                lista.add(new SqlParam(ParamType.INTEGER, parId, licznik++)); // ID
                lista.add(new SqlParam(ParamType.STRING, categoryName, licznik++)); // Name 
                lista.add(new SqlParam(ParamType.INTEGER, typPar, licznik++)); // Type
                lista.add(new SqlParam(ParamType.INTEGER, wartMin, licznik++)); // Min
                lista.add(new SqlParam(ParamType.INTEGER, wartMax, licznik++)); // Max
            } else {
                // zmień nazwę parametru o podanym ID 
                lista.add(new SqlParam(ParamType.STRING, categoryName, licznik++)); // Name 
                // The id is bound last and as INTEGER here, while buildParameterSaveList binds it
                // as text.
                lista.add(new SqlParam(ParamType.INTEGER, pdxIdConverter.getIntValue(categoryId), licznik++)); // ID - oryginalny
            }
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmCategory:saveCatObjectListaWithId] Błąd odczytu wartości kategorii", ex);
        }
        return lista;
    }

    /**
     * Makes one STRING SqlParam per entry in CategoryValues, carrying that entry's Name, a
     * zero-based position and the entry record itself. For three values the positions are 0, 1 and
     * 2. An empty list gives an empty result.
     */
    public static ArrayList<SqlParam> buildValueSaveList(DataRecord dr) throws DatabaseException {
        ArrayList<SqlParam> lista = new ArrayList<>();

        // przejdź do listy wartości kategorii
        try {
            RecordList cenaList = dr.getList("CategoryValues");
            String cenaValue = "";
            int kolejnoscWartosci = 0;
            for (int i = 0; i < cenaList.size(); i++) {
                DataRecord cenaDr = (DataRecord) cenaList.get(i);
                // A failed Name read on one entry stops the whole build. No partial list is
                // returned.
                try {
                    cenaValue = cenaDr.getString("Name");
                } catch (RecordException ex) {
                    throw new DatabaseException("[TPcmCategory:saveValObjectList] Błąd przy przeglądaniu listy wartości kategorii", ex);
                }
                // dodaj wartość do listy parametrów
                lista.add(new SqlParam(ParamType.STRING, cenaValue, kolejnoscWartosci,cenaDr));
                // The position grows only after a value is added, so it matches the entry's index
                // in CategoryValues.
                kolejnoscWartosci++;
            }
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmCategory:saveValObjectList] Błąd odczytu wartości kategorii", ex);
        }
        return lista;
    }
       
    /**
     * Four placeholders, bound in the order PARID, WARTOSC, KOLEJNOSCLISTY, TEKST.
     */
    public static String insertParameterValueQuery(DataRecord dr) {
        return "INSERT INTO PARWARTOSC(PARID,WARTOSC,KOLEJNOSCLISTY,TEKST)VALUES(?,?,?,?)";
    }
    
    /**
     * Gives the DELETE that clears a category's old values. A new category (empty id) has none, so
     * an empty string is returned.
     */
    public static String buildDeleteValueQuery(DataRecord dr, IdentifierFactory pdxIdConverter) {
        String query = null;
        try {
            ProductRef2 categoryId = dr.getRef("CategoryId");
            if (categoryId.isEmpty()) {
                query = new String("");
            } else {
                Integer parId = new Integer(pdxIdConverter.toInt(categoryId)); // mamy tu zakodowany ID parametru
                query = deleteParameterValuesQuery(parId);
            }
        } catch (RecordException ex) {
            // A failure to read the id is logged at INFO and also returns an empty string rather
            // than throwing, so callers see it the same way as an empty id.
            PcmDbController.getLogger().log(Level.INFO,"[TPcmCategory:deleteValObject] Błąd odczytu identyfikatora ketagorii",ex);
            query = new String("");
        }        
        return query;
    }

    /**
     * Package-private helper shared with buildDeleteValueQuery. The id is concatenated into the
     * text.
     */
    static String deleteParameterValuesQuery(Integer id) {
        return "DELETE FROM PARWARTOSC WHERE PARID= " + id.toString();
    }

    public static String deleteParameterQuery(Integer id) {
        return "DELETE FROM PARAMETR WHERE PARID= " + id.toString();
    }
    
    /**
     * Selects PARID for one bound id, so a non-empty result shows that the row is present.
     */
    public static String selectParameterIdQuery() {
        return "SELECT PARID FROM PARAMETR WHERE PARID=?";
    }

    public static String buildDeleteParameterInQuery(RecordList categoryIDs, Boolean allExcept, IdentifierFactory pdxIdConverter) {
        // utwórz wyrażenie z listy parametrów
        String EVexpression = "(0";
        // The list starts as "(0" so it is never empty. With no ids the result is "(0)", which is
        // still valid SQL. With ids 5 and 7 it becomes "(0,5,7)".
        for (int i = 0; i < categoryIDs.size(); i++) {
            ProductRef2 id = (ProductRef2) categoryIDs.get(i);
            EVexpression = EVexpression + ",";
            EVexpression = EVexpression + (new Integer(pdxIdConverter.toInt(id))).toString();
        }
        EVexpression = EVexpression + ")";
        // If allExcept is true the condition becomes NOT IN. For example, "DELETE FROM PARAMETR
        // WHERE PARID NOT IN (0,5)" removes every parameter except 5 and 0.
        return String.format("%s%s%s", "DELETE FROM PARAMETR WHERE PARID ", (allExcept ? "NOT IN " : "IN "), EVexpression);
    }
    
    /**
     * Builds the same list as buildDeleteParameterInQuery, aimed at PARWARTOSC. Both should
     * receive the same ids and allExcept value so that values and parameters are removed together.
     */
    public static String buildDeleteParameterValuesInQuery(RecordList categoryIDs, Boolean allExcept, IdentifierFactory pdxIdConverter) {
        // utwórz wyrażenie z listy parametrów
        String EVexpression = "(0";
        for (int i = 0; i < categoryIDs.size(); i++) {
            ProductRef2 id = (ProductRef2) categoryIDs.get(i);
            EVexpression = EVexpression + ",";
            EVexpression = EVexpression + (new Integer(pdxIdConverter.toInt(id))).toString();
        }
        EVexpression = EVexpression + ")";
        return String.format("%s%s%s", "DELETE FROM PARWARTOSC WHERE PARID ", (allExcept ? "NOT IN " : "IN "), EVexpression);
    }
    
    /**
     * Builds the same IN or NOT IN list against TOWWARTOSC, selecting rows by their PARID.
     */
    public static String buildDeleteTowarValuesInQuery(RecordList categoryIDs, Boolean allExcept, IdentifierFactory pdxIdConverter) {
        // utwórz wyrażenie z listy parametrów
        String EVexpression = "(0";
        for (int i = 0; i < categoryIDs.size(); i++) {
            ProductRef2 id = (ProductRef2) categoryIDs.get(i);
            EVexpression = EVexpression + ",";
            EVexpression = EVexpression + (new Integer(pdxIdConverter.toInt(id))).toString();
        }
        EVexpression = EVexpression + ")";
        return String.format("%s%s%s", "DELETE FROM TOWWARTOSC WHERE PARID ", (allExcept ? "NOT IN " : "IN "), EVexpression);
    }
 }
