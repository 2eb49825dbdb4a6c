/*
 * Stores point-of-sale payment forms as Konfig rows in group PosPaymentForm, with ParNazwa holding
 * the form's integer id and ParWartosc a packed text value. buildPaymentFormValue packs a record's
 * name, change flag, type and payment service name into that text, and parsePaymentFormValue
 * splits it back. The remaining methods produce SQL text and positional parameter lists:
 * getSavePaymentFormQuery pairs with buildPaymentFormSaveList, and getWritePaymentFormQuery with
 * buildPaymentFormSaveListWithId.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.logging.Level;

import unnamed.DatabaseException;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.AppContext;

class PaymentFormSql {

    // Stored value: change flag ("1"/"0"), type, name, "|", payment service name.
    static String buildPaymentFormValue(String Name, Boolean IsChangeAllowed, Integer Type,
            String PaymentServiceName)
    {
        String idfForma = "";
        // Example: Name Cash, change allowed, Type 2 and service Terminal give 12Cash|Terminal; an
        // empty service leaves a trailing bar, as in 12Cash|.
        String wartosc = (IsChangeAllowed) ? "1" : "0";
        wartosc = wartosc + Type.toString();
        wartosc = wartosc + Name;
        wartosc = wartosc + "|";
        wartosc = wartosc + PaymentServiceName;
        return wartosc;

    }

    /**
     * Returns the change flag, type, name and service name in slots 0 to 3. The type is read as
     * exactly one character, so a packed value round-trips only when Type is a single digit. A
     * name containing a bar shifts the split, and text shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    static String[] parsePaymentFormValue(String txt)
    {
        String[] wynik = new String[4];
        wynik[0] = "";
        wynik[1] = "";
        wynik[2] = "";
        wynik[3] = "";
        wynik[0] = txt.substring(0, 1);
        wynik[1] = txt.substring(1, 2);
        // split drops trailing empty parts, so 12Cash| yields just Cash and slot 3 stays empty;
        // any third or later part is ignored.
        String[] wartosci = txt.substring(2).split("[|]");
        if (wartosci.length == 1) {
            wynik[2] = wartosci[0];
        } else if (wartosci.length == 2) {
            wynik[2] = wartosci[0];
            wynik[3] = wartosci[1];
        } else {
            wynik[2] = wartosci[0];
            wynik[3] = wartosci[1];
        }

        return wynik;
    }

    public static String selectPaymentFormsQuery()
    {
        return "Select ParNazwa,ParWartosc From Konfig Where ParGrupa='PosPaymentForm'";
    }

    public static String selectPaymentFormQuery(Integer idfForma)
    {
        return "Select ParNazwa,ParWartosc From Konfig Where ParGrupa='PosPaymentForm' AND ParNazwa=" + idfForma.toString();
    }

    /**
     * An empty reference selects the three-placeholder insert. Otherwise the update binds only the
     * new value, with the id concatenated into the WHERE clause. Read failures are logged and
     * rethrown with the record error's description.
     */
    public static String getSavePaymentFormQuery(DataRecord rekord, IdentifierFactory idEncoder) throws DatabaseException
    {
        String zapytanie = "";
        try {
            ProductRef2 paymentFormId = rekord.getRef("PaymentFormId");
            if (paymentFormId.isEmpty()) {
                zapytanie = "INSERT INTO Konfig(ParGrupa,ParNazwa,ParWartosc)"
                        + "VALUES(?,?,?)";
            } else {
                zapytanie = ("UPDATE Konfig SET ParWartosc=? WHERE ParGrupa='PosPaymentForm' And ParNazwa=" + Integer.valueOf(idEncoder.getIntValue(paymentFormId)).toString());
            }
            return zapytanie;
        } catch (RecordException ex) {
            AppContext.getLogger().log(Level.INFO, "[TPcmPaymentForm:saveObjectZapytanie] B\u0142\u0105d odczytu identyfikatora", ex);
            throw new DatabaseException(ex.getDescription(), ex);
        }
    }

    /**
     * The update here binds ParNazwa as a second placeholder instead of embedding it, matching
     * buildPaymentFormSaveListWithId.
     */
    public static String getWritePaymentFormQuery(Boolean isUpdate)
    {
        String zapytanie = "";
        if (!isUpdate) {
            zapytanie = "INSERT INTO Konfig(ParGrupa,ParNazwa,ParWartosc)"
                    + "VALUES(?,?,?)";
        } else {
            zapytanie = ("UPDATE Konfig SET ParWartosc=? WHERE ParGrupa='PosPaymentForm' And ParNazwa=?");
        }
        return zapytanie;
    }

    public static ArrayList<SqlParam> buildPaymentFormSaveList(DataRecord rekord) throws DatabaseException
    {
        ArrayList<SqlParam> lista = new ArrayList();
        String wartosc = "";
        try {
            ProductRef2 paymentFormId = rekord.getRef("PaymentFormId");
            Boolean IsChangeAllowed = rekord.getBoolean("IsChangeAllowed");
            Integer Type = rekord.getInteger("Type");
            String Name = rekord.getString("Name");
            String PaymentServiceName = "";
            if (rekord.hasValue("PaymentServiceName")) {
                PaymentServiceName = rekord.getString("PaymentServiceName");
            }
            wartosc = buildPaymentFormValue(Name, IsChangeAllowed, Type, PaymentServiceName);

            // The insert supplies the group name at position 1 and the packed value at position 3.
            // The update needs only the value at 1, since getSavePaymentFormQuery embeds the id in
            // the text.
            if (paymentFormId.isNull()) {
                lista.add(new SqlParam(ParamType.STRING, "PosPaymentForm", 1));
                lista.add(new SqlParam(ParamType.STRING, wartosc, 3));
            } else {
                lista.add(new SqlParam(ParamType.STRING, wartosc, 1));
            }
            return lista;
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmPaymentForm:saveObjectLista] B\u0142\u0105d odczytu warto\u015bci formy p\u0142atno\u015bci", ex);
        }
    }

    public static ArrayList<SqlParam> buildPaymentFormSaveListWithId(DataRecord rekord, Boolean isUpdate, IdentifierFactory idEncoder) throws DatabaseException
    {
        ArrayList<SqlParam> lista = new ArrayList();
        String wartosc = "";
        try {
            ProductRef2 paymentFormId = rekord.getRef("PaymentFormId");
            Boolean IsChangeAllowed = rekord.getBoolean("IsChangeAllowed");
            Integer Type = rekord.getInteger("Type");
            String Name = rekord.getString("Name");
            String PaymentServiceName = "";
            if (rekord.hasValue("PaymentServiceName")) {
                PaymentServiceName = rekord.getString("PaymentServiceName");
            }

            wartosc = buildPaymentFormValue(Name, IsChangeAllowed, Type, PaymentServiceName);
            // The form's integer id, bound as text, fills ParNazwa on insert and the WHERE
            // placeholder on update.
            Integer idfForma = new Integer(idEncoder.getIntValue(paymentFormId));
            if (!isUpdate) {
                lista.add(new SqlParam(ParamType.STRING, "PosPaymentForm", 1));
                lista.add(new SqlParam(ParamType.STRING, idfForma.toString(), 2));
                lista.add(new SqlParam(ParamType.STRING, wartosc, 3));
            } else {
                lista.add(new SqlParam(ParamType.STRING, wartosc, 1));
                lista.add(new SqlParam(ParamType.STRING, idfForma.toString(), 2));
            }
            return lista;
        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmPaymentForm:saveObjectListaWithId] B\u0142\u0105d odczytu warto\u015bci formy p\u0142atno\u015bci", ex);
        }
    }

    /**
     * Deletes a single form, quoting the id so it is compared as text.
     */
    public static String deletePaymentFormQuery(Integer idfForma)
    {
        return "DELETE FROM Konfig WHERE ParGrupa='PosPaymentForm' AND ParNazwa='" + idfForma.toString() + "'";
    }

    public static String checkPaymentFormExistsQuery()
    {
        return "SELECT ParNazwa FROM Konfig WHERE ParGrupa='PosPaymentForm' AND ParNazwa=?";
    }

    /**
     * Deletes the listed forms, or, with inverse set, every other form in the group. Ids are
     * quoted, and the list is seeded with '0' so it is never empty: ids 3 and 7 give ParNazwa IN
     * ('0','3','7'), while an empty list with inverse removes every form except one named 0.
     */
    public static String deletePaymentFormsQuery(RecordList lista, Boolean inverse, IdentifierFactory idEncoder)
    {
        String kody = "('0'";
        for (int i = 0; i < lista.size(); i++) {
            ProductRef2 id = (ProductRef2) lista.get(i);
            kody = kody + ",'";
            kody = kody + new Integer(idEncoder.getIntValue(id)).toString();
            kody = kody + "'";
        }
        kody = kody + ")";

        return String.format("%s%s%s%s%s", "DELETE FROM Konfig WHERE ParGrupa=", "'PosPaymentForm'", " AND ParNazwa ",
                (inverse) ? "NOT IN " : "IN ", kody);
    }

}
