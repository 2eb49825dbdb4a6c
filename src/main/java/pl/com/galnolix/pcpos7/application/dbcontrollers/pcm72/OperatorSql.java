/*
 * Builds the SQL text and positional parameter lists used to read, save, deactivate and check
 * operators in the UZYTKOWNIK table, and their rights in UPRAWNIENIE. Query builders and parameter
 * builders come in matching pairs: getSaveOperatorQuery with buildOperatorSaveList,
 * getWriteOperatorQuery with buildOperatorSaveListWithId, and insertOperatorRightsQuery with
 * buildOperatorRightsList. Each pair must agree on placeholder count and order. Field values are
 * read by name from a DataRecord, and operator references become integer UzId values through the
 * IdentifierFactory the caller passes in. The last two methods run queries directly on a
 * connection, and findOperatorByIdentifier shapes its result with OperatorRowMapper.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.PrivilegeController;

import unnamed.DatabaseException;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.AppContext;

class OperatorSql {

    /**
     * Lists active operators (Aktywny non-zero) in UzId order. The outer join yields one row per
     * right in UPRAWNIENIE, so an operator with several rights appears several times, and one with
     * none appears once with a null Rodzaj. The two subqueries pull Konfig values whose ParNazwa
     * equals the operator's identifier, giving null when no such entry exists.
     */
    public static String selectActiveOperators(String c_rola_1, String c_rola_2)
    {
        return "SELECT Uz.UzId,Uz.Identyfikator,Uz.Haslo,Uz.Nazwisko,Uz.Aktywny,Uz.NrKasjera,"
                + "Uz.Rola,Uz.KodKasjera,Up.Rodzaj,"
                + "(Select ParWartosc From Konfig K Where K.ParGrupa='PcPos7PrepaidUser' And K.ParNazwa=UZ.Identyfikator ) as PrepaidUser,"
                + "(Select ParWartosc From Konfig K Where K.ParGrupa ='PcPos7PrepaidPwd' And K.ParNazwa=UZ.Identyfikator ) as PrepaidPwd "
                + "FROM UZYTKOWNIK UZ LEFT OUTER JOIN UPRAWNIENIE UP ON UZ.Uzid=UP.Uzid WHERE UZ.AKTYWNY<>0"
                + " Order By Uz.UzId";
    }

    /**
     * Same columns and joins as selectActiveOperators, but keeps only operators whose Aktywny
     * equals 0 and applies no ordering.
     */
    public static String selectInactiveOperators(String c_rola_1, String c_rola_2)
    {
        return "SELECT Uz.UzId,Uz.Identyfikator,Uz.Haslo,Uz.Nazwisko,Uz.Aktywny,Uz.NrKasjera,"
                + "Uz.Rola,Uz.KodKasjera,Up.Rodzaj,"
                + "(Select ParWartosc From Konfig K Where K.ParGrupa ='PcPos7PrepaidUser' And K.ParNazwa=UZ.Identyfikator ) as PrepaidUser,"
                + "(Select ParWartosc From Konfig K Where K.ParGrupa ='PcPos7PrepaidPwd' And K.ParNazwa=UZ.Identyfikator ) as PrepaidPwd "
                + "FROM UZYTKOWNIK UZ LEFT OUTER JOIN UPRAWNIENIE UP ON UZ.Uzid=UP.Uzid WHERE UZ.AKTYWNY=0";
    }

    /**
     * Same columns and joins, restricted to one UzId concatenated into the text; a null objectId
     * throws NullPointerException at toString.
     */
    public static String selectOperatorById(Integer objectId, String c_rola_1, String c_rola_2)
    {
        return "SELECT Uz.UzId,Uz.Identyfikator,Uz.Haslo,Uz.Nazwisko,Uz.Aktywny,Uz.NrKasjera,"
                + "Uz.Rola,Uz.KodKasjera,Up.Rodzaj,"
                + "(Select ParWartosc From Konfig K Where K.ParGrupa ='PcPos7PrepaidUser' And K.ParNazwa=UZ.Identyfikator ) as PrepaidUser,"
                + "(Select ParWartosc From Konfig K Where K.ParGrupa ='PcPos7PrepaidPwd' And K.ParNazwa=UZ.Identyfikator ) as PrepaidPwd "
                + "FROM UZYTKOWNIK UZ LEFT OUTER JOIN UPRAWNIENIE UP ON UZ.Uzid=UP.Uzid WHERE Uz.Uzid=" + objectId.toString();
    }

    /**
     * Chooses the insert when the record's OperatorId reference is null and the update otherwise.
     * The insert has six placeholders with Rola written as NULL; the update has seven with UzId
     * last, matching the lists from buildOperatorSaveList. If the reference cannot be read, the
     * error is logged and the insert text is returned.
     */
    public static String getSaveOperatorQuery(DataRecord obj)
    {
        String zapytanie = "";
        try {
            ProductRef2 operator = obj.getRef("OperatorId");
            if (operator.isNull()) {
                zapytanie = "INSERT INTO UZYTKOWNIK(Identyfikator,Haslo,Nazwisko,Aktywny,NrKasjera,Rola,KodKasjera)"
                        + "VALUES(?,?,?,?,?,NULL,?)";
            } else {
                zapytanie = "UPDATE UZYTKOWNIK SET Identyfikator=? ,Haslo=? ,Nazwisko=? ,Aktywny=?,NrKasjera=?,KodKasjera=? WHERE UzId=?";
            }
        } catch (RecordException ex) {
            AppContext.getLogger().log(Level.INFO, "[TPcmOperator:saveObjectZapytanie] B\u0142\u0105d odczytu operatora", ex);
            zapytanie = "INSERT INTO UZYTKOWNIK(Identyfikator,Haslo,Nazwisko,Aktywny,NrKasjera,Rola,KodKasjera)"
                    + "VALUES(?,?,?,?,?,NULL,?)";
        }
        return zapytanie;
    }

    /**
     * Caller-chosen variant whose insert also supplies Uzid, so its placeholders run from UzId at
     * 1 to KodKasjera at 7. It pairs with buildOperatorSaveListWithId when both get the same
     * isUpdate flag.
     */
    public static String getWriteOperatorQuery(Boolean isUpdate)
    {
        String zapytanie = "";
        if (isUpdate) {
            zapytanie = "UPDATE UZYTKOWNIK SET Identyfikator=? ,Haslo=? ,Nazwisko=? ,Aktywny=?,NrKasjera=?,KodKasjera=? WHERE UzId=?";
        } else {
            zapytanie = "INSERT INTO UZYTKOWNIK(Uzid,Identyfikator,Haslo,Nazwisko,Aktywny,NrKasjera,Rola,KodKasjera)"
                    + "VALUES(?,?,?,?,?,?,NULL,?)";
        }
        return zapytanie;
    }

    public static ArrayList<SqlParam> buildOperatorSaveList(DataRecord obj, IdentifierFactory idEncoder) throws DatabaseException
    {
        ArrayList<SqlParam> lista = new ArrayList();
        Integer objectId = 1;
        Integer numerKasjera = 0;
        String kodKasjera = "";
        try {
            ProductRef2 operator = obj.getRef("OperatorId");
            String identyfikator = obj.getString("Identifier");
            String haslo = obj.getString("EncodedPassword");
            String nazwisko = obj.getString("FamilyName");
            // Aktywny stores the inverse of IsDeleted: a deleted record writes 0, any other record
            // writes 1.
            Integer isDeleted = obj.getBoolean("IsDeleted") ? 0 : 1;
            // A missing cashier number falls back to 0 and a missing card code to an empty string.
            if (obj.hasValue("CashierNumber")) {
                numerKasjera = obj.getInteger("CashierNumber");
            }
            if (obj.hasValue("IdCardCode")) {
                kodKasjera = obj.getString("IdCardCode");
            }

            // This null-reference test must match the one in getSaveOperatorQuery, so that six
            // values go with the insert and seven with the update.
            if (operator.isNull()) {
                lista.add(new SqlParam(ParamType.STRING, identyfikator, 1));
                lista.add(new SqlParam(ParamType.STRING, haslo, 2));
                lista.add(new SqlParam(ParamType.STRING, nazwisko, 3));
                lista.add(new SqlParam(ParamType.INTEGER, isDeleted, 4));
                lista.add(new SqlParam(ParamType.INTEGER, numerKasjera, 5));
                lista.add(new SqlParam(ParamType.STRING, kodKasjera, 6));
            } else {
                lista.add(new SqlParam(ParamType.STRING, identyfikator, 1));
                lista.add(new SqlParam(ParamType.STRING, haslo, 2));
                lista.add(new SqlParam(ParamType.STRING, nazwisko, 3));
                lista.add(new SqlParam(ParamType.INTEGER, isDeleted, 4));
                lista.add(new SqlParam(ParamType.INTEGER, numerKasjera, 5));
                lista.add(new SqlParam(ParamType.STRING, kodKasjera, 6));
                // The update's WHERE value is the encoder's integer for the reference, sent as a
                // string parameter. A read failure anywhere above is rethrown as
                // DatabaseException.
                lista.add(new SqlParam(ParamType.STRING, new Integer(idEncoder.getIntValue(operator)).toString(), 7));
            }
            return lista;
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmOperator:saveObjectLista] B\u0142\u0105d odczytu warto\u015bci operatora", ex);
        }
    }

    public static ArrayList<SqlParam> buildOperatorSaveListWithId(DataRecord obj, Boolean isUpdate, IdentifierFactory idEncoder) throws DatabaseException
    {
        ArrayList<SqlParam> lista = new ArrayList();
        Integer objectId = 1;
        Integer numerKasjera = 0;
        String kodKasjera = "";
        try {
            ProductRef2 operator = obj.getRef("OperatorId");
            String identyfikator = obj.getString("Identifier");
            String haslo = obj.getString("EncodedPassword");
            String nazwisko = obj.getString("FamilyName");
            Integer isDeleted = obj.getBoolean("IsDeleted") ? 0 : 1;
            if (obj.hasValue("CashierNumber")) {
                numerKasjera = obj.getInteger("CashierNumber");
            }
            if (obj.hasValue("IdCardCode")) {
                kodKasjera = obj.getString("IdCardCode");
            }

            // The insert order puts the reference's integer id first, then the same six fields
            // shifted one position. The update order keeps the fields at 1 to 6 and the id at 7,
            // matching the UPDATE from getWriteOperatorQuery.
            if (!isUpdate) {
                lista.add(new SqlParam(ParamType.INTEGER, new Integer(idEncoder.getIntValue(operator)), 1));
                lista.add(new SqlParam(ParamType.STRING, identyfikator, 2));
                lista.add(new SqlParam(ParamType.STRING, haslo, 3));
                lista.add(new SqlParam(ParamType.STRING, nazwisko, 4));
                lista.add(new SqlParam(ParamType.INTEGER, isDeleted, 5));
                lista.add(new SqlParam(ParamType.INTEGER, numerKasjera, 6));
                lista.add(new SqlParam(ParamType.STRING, kodKasjera, 7));
            } else {
                lista.add(new SqlParam(ParamType.STRING, identyfikator, 1));
                lista.add(new SqlParam(ParamType.STRING, haslo, 2));
                lista.add(new SqlParam(ParamType.STRING, nazwisko, 3));
                lista.add(new SqlParam(ParamType.INTEGER, isDeleted, 4));
                lista.add(new SqlParam(ParamType.INTEGER, numerKasjera, 5));
                lista.add(new SqlParam(ParamType.STRING, kodKasjera, 6));
                lista.add(new SqlParam(ParamType.INTEGER, new Integer(idEncoder.getIntValue(operator)), 7));
            }
            return lista;
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmOperator:saveObjectListaWithId] B\u0142\u0105d odczytu warto\u015bci operatora", ex);
        }
    }

    /**
     * Besides clearing Aktywny, blanks the card code. checkOperatorIdentQuery compares only a
     * trimmed non-empty code, so it no longer finds this operator by card code.
     */
    public static String deactivateOperatorQuery(Integer operatorId)
    {
        return "Update UZYTKOWNIK Set Aktywny=0, KodKasjera='' Where "
                + "UzId=" + operatorId.toString();
    }

    /**
     * Each execution needs UzId at position 1 and Rodzaj at position 2; the inner lists from
     * buildOperatorRightsList fill only position 2, so position 1 has to be bound separately.
     */
    public static String insertOperatorRightsQuery()
    {
        return "INSERT INTO UPRAWNIENIE(UzId,Rodzaj) VALUES(?,?)";
    }

    /**
     * Compares the record's RoleKey case-insensitively with the PrivilegeController keys and
     * returns one single-parameter list per right kind to insert. Service gives 57, 58 and 59;
     * manager gives 57 and 59; supervisor gives 57 and 58; cashier gives 57 alone. Any other role
     * yields an empty outer list, and so does a failure reading RoleKey, which is only logged.
     */
    public static ArrayList<ArrayList<SqlParam>> buildOperatorRightsList(DataRecord obj)
    {
        ArrayList<ArrayList<SqlParam>> listaParamaetrow = null;
        listaParamaetrow = new ArrayList<ArrayList<SqlParam>>();
        try {
            String rola = obj.getString("RoleKey");
            if (rola.equalsIgnoreCase(PrivilegeController.servicePrivilege.getKey())) {
                ArrayList<SqlParam> parametry = new ArrayList();
                parametry.add(new SqlParam(ParamType.INTEGER, new Integer(57), 2));
                listaParamaetrow.add(parametry);
                parametry = new ArrayList<SqlParam>();
                parametry.add(new SqlParam(ParamType.INTEGER, new Integer(58), 2));
                listaParamaetrow.add(parametry);
                parametry = new ArrayList<SqlParam>();
                parametry.add(new SqlParam(ParamType.INTEGER, new Integer(59), 2));
                listaParamaetrow.add(parametry);
            } else if (rola.equalsIgnoreCase(PrivilegeController.managerPrivilege.getKey())) {
                ArrayList<SqlParam> parametry = new ArrayList<SqlParam>();
                parametry.add(new SqlParam(ParamType.INTEGER, new Integer(57), 2));
                listaParamaetrow.add(parametry);
                parametry = new ArrayList<SqlParam>();
                parametry.add(new SqlParam(ParamType.INTEGER, new Integer(59), 2));
                listaParamaetrow.add(parametry);
            } else if (rola.equalsIgnoreCase(PrivilegeController.supervisorPrivilege.getKey())) {
                ArrayList<SqlParam> parametry = new ArrayList<SqlParam>();
                parametry.add(new SqlParam(ParamType.INTEGER, new Integer(57), 2));
                listaParamaetrow.add(parametry);
                parametry = new ArrayList<SqlParam>();
                parametry.add(new SqlParam(ParamType.INTEGER, new Integer(58), 2));
                listaParamaetrow.add(parametry);

            } else if (rola.equalsIgnoreCase(PrivilegeController.cashierPrivilege.getKey())) {
                ArrayList<SqlParam> parametry = new ArrayList<SqlParam>();
                parametry.add(new SqlParam(ParamType.INTEGER, new Integer(57), 2));
                listaParamaetrow.add(parametry);
            }
        } catch (RecordException ex) {
            AppContext.getLogger().log(Level.INFO, "[TPcmOperator:saveUprLista] B\u0142\u0105d odczytu danych do zapisu", ex);
        }
        return listaParamaetrow;
    }

    /**
     * Builds a lookup for operators that already use the record's identifier or, when one is
     * given, its trimmed card code; for an existing operator its own UzId is excluded, so it does
     * not clash with itself. Example: identifier O'Neil, code ' 12 ' and id 5 give Select UzId
     * from Uzytkownik Where (Identyfikator='O''Neil' or KodKasjera='12') And UzId<>5. A non-empty
     * result means another operator holds the identifier or code. Read errors are logged and
     * rethrown.
     */
    public static String checkOperatorIdentQuery(DataRecord obj, IdentifierFactory idEncoder) throws DatabaseException
    {
        String zapytanie = "";
        String kodKasjera = "";
        try {
            ProductRef2 operator = obj.getRef("OperatorId");
            String identyfikator = obj.getString("Identifier");
            if (obj.hasValue("IdCardCode")) {
                kodKasjera = obj.getString("IdCardCode").trim();
            }

            if (operator.isNull()) {
                // A blank code is left out of the match, so operators without a card never collide
                // on an empty KodKasjera.
                if (kodKasjera.length() > 0) {
                    zapytanie = String.format("%s'%s'%s'%s'", "Select UzId from Uzytkownik Where "
                            + "Identyfikator=", escapeSqlLiteral(identyfikator), " or KodKasjera=",
                            escapeSqlLiteral(kodKasjera));
                } else {
                    zapytanie = String.format("%s'%s'", "Select UzId from Uzytkownik Where "
                            + "Identyfikator=", escapeSqlLiteral(identyfikator));
                }
            } else {
                if (kodKasjera.length() > 0) {
                    zapytanie = String.format("%s'%s'%s'%s'%s%s",
                            "Select UzId from Uzytkownik Where (Identyfikator=", escapeSqlLiteral(identyfikator),
                            " or KodKasjera=", escapeSqlLiteral(kodKasjera), ") And UzId<>",
                            new Integer(idEncoder.getIntValue(operator)).toString());
                } else {
                    zapytanie = String.format("%s'%s'%s%s",
                            "Select UzId from Uzytkownik Where Identyfikator=", escapeSqlLiteral(identyfikator),
                            " And UzId<>", new Integer(idEncoder.getIntValue(operator)).toString());
                }
            }
            return zapytanie;
        } catch (RecordException ex) {
            AppContext.getLogger().log(Level.INFO, "[TPcmOperator:checkOperatorIdent] B\u0142\u0105d odczytu operatora", ex);
            throw new DatabaseException("[TPcmOperator:checkOperatorIdent] B\u0142\u0105d odczytu operatora", ex);
        }
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal.
    private static String escapeSqlLiteral(String value)
    {
        // A null passes through unchanged, and the callers' String.format then writes the text
        // null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds the message saying that the identifier already exists or the card code is not unique.
     * If the identifier cannot be read, the failure is logged and the message carries an empty
     * identifier.
     */
    public static String checkOperatorIdentMessage(DataRecord obj)
    {

        String identyfikator = "";
        try {
            identyfikator = obj.getString("Identifier");
        } catch (RecordException ex) {
            AppContext.getLogger().log(Level.INFO, "[TPcmOperator:checkOperatorIdentMessage] B\u0142\u0105d odczytu identyfikatora", ex);
        }

        return String.format("%s%s%s",
                "W bazie istnieje ju\u017c operator o identyfikatorze: ",
                identyfikator, " lub podany kod karty nie jest unikalny");

    }

    /**
     * Parameterised existence check: a row comes back only if the UzId bound at position 1 exists.
     */
    public static String selectOperatorByIdQuery()
    {
        return "Select UzId from Uzytkownik Where UzId=?";
    }

    /**
     * Builds one statement that deactivates operators whose UzId is in the list, or, with inverse
     * set, all operators not in it. The list is seeded with 0, so it is never empty: ids 4 and 9
     * give UPDATE UZYTKOWNIK SET AKTYWNY=0 WHERE UZID IN (0,4,9), and an empty list with inverse
     * deactivates every operator except UzId 0. Each element must be a ProductRef2, or the cast
     * throws.
     */
    public static String deactivateOperatorsQuery(RecordList lista, Boolean inverse, IdentifierFactory idEncoder)
    {
        String listaIdentyfikatorow = "(0";
        for (int i = 0; i < lista.size(); i++) {
            ProductRef2 id = (ProductRef2) lista.get(i);
            listaIdentyfikatorow = listaIdentyfikatorow + ",";
            listaIdentyfikatorow = listaIdentyfikatorow + new Integer(idEncoder.getIntValue(id)).toString();
        }
        listaIdentyfikatorow = listaIdentyfikatorow + ")";

        return String.format("%s%s%s", "UPDATE UZYTKOWNIK SET AKTYWNY=0 WHERE UZID ",
                (inverse) ? "NOT IN " : "IN ", listaIdentyfikatorow);
    }

    // Checks whether the operator has the right of kind 60.
    static boolean hasOperatorPermission(DbConnection3 _con, ProductRef2 operatorId, IdentifierFactory idEncoder) throws DbException
    {
        // No row mapper is passed and throwWhenNull is false; the method answers true exactly when
        // the query result is not null.
        return DbConnectionFactory.querySingle(_con,
                "select uzid from Uprawnienie where Rodzaj=60 and UzId=?",
                DbConnectionFactory.idParams(operatorId, idEncoder),
                (QueryOptions) null, false) != null;
    }

    /**
     * The selected column names are the ones OperatorRowMapper looks up, so the returned record
     * has UzId wrapped as an identifier. throwWhenNull is handed on to querySingle.
     */
    static DataRecord findOperatorByIdentifier(String identifier, DbConnection3 _con, boolean throwWhenNull) throws DbException
    {
        return DbConnectionFactory.querySingle(_con,
                "SELECT UzId,Identyfikator,Nazwisko,Aktywny,NrKasjera from uzytkownik where Identyfikator=?",
                DbConnectionFactory.stringParams(identifier), new OperatorRowMapper(), throwWhenNull);
    }
}
