package unnamed;

import java.util.List;

// =================================================================================================
// Fabryka identyfikatorów: liczbowych, tablicowych, tekstowych i pustych. Identyfikatory zapisywane
// są w postaci tekstowej jako "<nazwa typu>|<wartość>".
// =================================================================================================
class DefaultIdentifierFactory implements IdentifierFactory {
    // ---------------------------------------------------------------------------------------------
    //  Typy formatowe identyfikatorów
    // ---------------------------------------------------------------------------------------------
    private String stringTypeName  = "pl.com.galnolix.udridfactory.TUdrIdForString";  // Typ identyfikatora tworzonego na podstawie ciągu liter
    /**
     * These four names are written verbatim by toIdentifierString and matched case-insensitively
     * by parse, so changing one stops previously saved identifier strings from parsing.
     */
    private String intTypeName     = "pl.com.galnolix.udridfactory.TUdrIdForInt";     // Typ identyfikatora tworzonego na podstawie liczby całkowitej
    private String intArrayTypeName= "pl.com.galnolix.udridfactory.TUdrIdForIntTab";  // Typ identyfikatora tworzonego na podstawie tablicy identyfikatorów całkowitych
    private String nullTypeName    = "pl.com.galnolix.udr.TNullIdentifier";           // Typ identyfikatora pustego

    // ---------------------------------------------------------------------------------------------
    //  Tworzenie identyfikatora na podstawie liczby całkowitej:
    // ---------------------------------------------------------------------------------------------
    @Override
    public ProductRef2 createIntIdentifier(int n) {
        return new IntIdentifier(n);
    }

    // ---------------------------------------------------------------------------------------------
    //  Tworzenie identyfikatora na podstawie tablicy liczb całkowitych:
    // ---------------------------------------------------------------------------------------------
    @Override
    public ProductRef2 createIntArrayIdentifier(int[] iID) {
        return new IntArrayIdentifier(iID);
    }

    // ---------------------------------------------------------------------------------------------
    //  Tworzenie identyfikatora na podstawie dwóch liczb całkowitych:
    // ---------------------------------------------------------------------------------------------
    @Override
    public ProductRef2 createIntArrayIdentifier(int n1, int n2) {
        // The order is kept: n1 goes to index 0 and n2 to index 1, and
        // IntArrayIdentifier.compareTo compares element by element in that order.
        int [] iID= new int[2];
        iID[0]= n1;
        iID[1]= n2;
        return new IntArrayIdentifier(iID);
    }

    // ---------------------------------------------------------------------------------------------
    //  Tworzenie identyfikatora na podstawie ciągu liter:
    // ---------------------------------------------------------------------------------------------
    @Override
    public ProductRef2 createStringIdentifier(String s) {
        return new StringIdentifier(s);
    }

    // ---------------------------------------------------------------------------------------------
    //  Getter wartości liczby całkowitej:
    // ---------------------------------------------------------------------------------------------
    @Override
    public int getIntValue(ProductRef2 identifier) {
        // The signature declares no checked exception, so ConfigException is thrown through
        // sneakyThrow. A null identifier ends in NullPointerException from getClass() instead.
        if (identifier instanceof IntIdentifier)
            return ((IntIdentifier)identifier).getValue();
        else
            throw sneakyThrow(new RecordException("Nieprawid\u0142owa klasa identyfikatora: " + identifier.getClass() + ", oczekiwana: " + this.getClass()));
    }

    // ---------------------------------------------------------------------------------------------
    //  Getter wartości tablicy liczb całkowitych:
    // ---------------------------------------------------------------------------------------------
    @Override
    public int[] getIntArrayValue(ProductRef2 identifier) throws RecordException {
        if (identifier instanceof IntArrayIdentifier)
            return ((IntArrayIdentifier)identifier).getValues();
        else
            throw new RecordException("Nieprawid\u0142owa klasa identyfikatora: " + identifier.getClass() + ", oczekiwana: " + this.getClass());
    }

    // ---------------------------------------------------------------------------------------------
    //  Getter wartości ciągu tekstowego:
    // ---------------------------------------------------------------------------------------------
    public String toStringValue(ProductRef2 identifier) throws RecordException {
        if (identifier instanceof StringIdentifier)
            return ((StringIdentifier)identifier).getValue();
        else
            throw new RecordException("Nieprawid\u0142owa klasa identyfikatora: " + identifier.getClass() + ", oczekiwana: " + this.getClass());
    }

    // ---------------------------------------------------------------------------------------------
    //  Tworzenie identyfikatora pustego:
    // ---------------------------------------------------------------------------------------------
    @Override
    public ProductRef2 createNullIdentifier() {
        return RecordUtils.getNullIdentifier();
    }

    // ---------------------------------------------------------------------------------------------
    //  Parsuje podany ciąg i na jego podstawie tworzy odpowiedni identyfikator.
    // ---------------------------------------------------------------------------------------------
    @Override
    public ProductRef2 parse(String sId) throws RecordException {
        // String.split drops trailing empty fields, so "T|" gives one field, not two. For example,
        // "T|" and "T|a|b" both take the fallback below. The text before the first '|' is the
        // type, and everything after it becomes the value.
        String[] asFields= sId.split("\\|");
        if (asFields.length != 2) {
            int i= sId.indexOf("|");
            // Text with no '|' at all cannot be parsed.
            if (i == -1)
                throw new RecordException("Nieprawid\u0142owy format identyfikatora: " + sId);
            asFields= new String[2];
            asFields[0]= sId.substring(0, i);
            asFields[1]= sId.substring(i + 1);
        }

        String sType= asFields[0];
        String sValue= asFields[1];

        if (sType.compareToIgnoreCase(intTypeName) == 0) {
            // A non-numeric or empty value throws NumberFormatException (unchecked), not
            // ConfigException.
            return createIntIdentifier(new Integer(sValue).intValue());

        } else if (sType.compareToIgnoreCase(intArrayTypeName) == 0) {
            // toIdentifierString writes a trailing ':' ("1:2:"), and split drops it again, giving
            // {1, 2}. An empty value splits to [""], which fails in new Integer with
            // NumberFormatException.
            String[] asIDs= sValue.split(":");
            int[] iID= new int[asIDs.length];
            for (int i=0; i<asIDs.length; i++)
                iID[i]= new Integer(asIDs[i]).intValue();
            return createIntArrayIdentifier(iID);

        } else if (sType.compareToIgnoreCase(stringTypeName) == 0) {
            return createStringIdentifier(sValue);

        } else if (sType.compareToIgnoreCase(nullTypeName) == 0) {
            // The text after '|' ("<null>" when written here) is ignored for the empty type.
            return createNullIdentifier();

        } else
            throw new RecordException("Nieprawid\u0142owa nazwa klasy: " + sType);
    }

    // ---------------------------------------------------------------------------------------------
    //  Przekształca identyfikator na ciąg tekstowy "<nazwa typu>|<wartość>", przy czym wartość
    //  tablicy liczb to kolejne liczby zakończone znakiem ":", a wartość identyfikatora pustego
    //  to "<null>".
    // ---------------------------------------------------------------------------------------------
    @Override
    public String toIdentifierString(ProductRef2 identifier) throws RecordException {
        // sValue starts empty because the array branch builds it by appending.
        String sClass, sValue= "";

        if (identifier instanceof StringIdentifier) {
            sClass= stringTypeName;
            sValue= toStringValue(identifier);

        } else if (identifier instanceof IntIdentifier) {
            sClass= intTypeName;
            sValue= new Integer(getIntValue(identifier)).toString();

        } else if (identifier instanceof IntArrayIdentifier) {
            sClass= intArrayTypeName;
            int[] iIdValue= getIntArrayValue(identifier);
            // Every number is followed by ':'. For example, {1, 2} gives "1:2:" and an empty array
            // gives "".
            for (int i=0; i<iIdValue.length; i++) {
                sValue += iIdValue[i];
                sValue += ":";
            }
        } else if (identifier == null || identifier.isNull()) {
            sClass= nullTypeName;
            sValue= "<null>";
        } else
            throw new RecordException("Nieprawid\u0142owa klasa identyfikatora: " + identifier.getClass());

        // Result example: an int identifier 42 becomes "<intTypeName>|42".
        return new String(sClass + "|" + sValue);
    }

    // ---------------------------------------------------------------------------------------------
    //  Łączy identyfikatory w jeden ciąg rozdzielany przecinkami
    // ---------------------------------------------------------------------------------------------
    @Override
    public String joinIdentifiers(List<ProductRef2> oIdentifiers) {
        // This uses toString(), not toIdentifierString, so the type names are omitted and the
        // result cannot be parsed back. For example, int 5 and array {1, 2} give "5,1:2". An empty
        // list gives "".
        String sResult= "";
        for (ProductRef2 o: oIdentifiers) {
            if (sResult != "")
                sResult += ",";
            sResult += o.toString();
        }
        return sResult;
    }

    // ---------------------------------------------------------------------------------------------
    //  Rzuca wyjątek kontrolowany bez deklarowania go w sygnaturze metody
    // ---------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked, so a checked exception leaves without being
        // declared. The RuntimeException return type lets callers write "throw sneakyThrow(...)".
        // This method never returns normally.
        throw (T) thrown;
    }
}
