/*
 * Identifier wrapping a piece of text. Equality, hash and ordering all use that text: equal text
 * gives equal hashes, and compareTo follows the case-sensitive String order. Passing another
 * identifier kind to compareTo causes an undeclared RecordException.
 */
package unnamed;

class StringIdentifier implements ProductRef2 {
    private String value= "";

    // ---------------------------------------------------------------------------------------------
    //  Konstruktor
    // ---------------------------------------------------------------------------------------------
    public StringIdentifier(String s) {
        // new String(s) throws NullPointerException for null, so a StringIdentifier never holds
        // null text.
        value= new String(s);
    }

    // ---------------------------------------------------------------------------------------------
    //  Zwraca identyfikator w postaci tekstowej.
    // ---------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Returns a fresh String with the same characters on each call.
        return new String(value);
    }

    // ---------------------------------------------------------------------------------------------
    //  Porównuje dwa identyfikatory.
    // ---------------------------------------------------------------------------------------------
    @Override
    public int compareTo(ProductRef2 toI) {
        // For a null argument, instanceof fails and toI.getClass() throws NullPointerException.
        if (toI instanceof StringIdentifier) {
            StringIdentifier oID = (StringIdentifier)toI;
            // Comparison is by UTF-16 code units and is case-sensitive, so "B" sorts before "a".
            return value.compareTo(oID.value);
        } else
            throw sneakyThrow(new RecordException("Nieprawid\u0142owa klasa identyfikatora: " + toI.getClass() + ", oczekiwana: " + this.getClass()));
    }

    // ---------------------------------------------------------------------------------------------
    //  Kopiuje i zwraca obiekt
    // ---------------------------------------------------------------------------------------------
    @Override
    public ProductRef2 copy() {
        // The constructor makes a new String from value, so the copy is a separate object with
        // equal text.
        return new StringIdentifier(value);
    }

    // ---------------------------------------------------------------------------------------------
    //  Pytanie o to, czy identyfikator jest pusty:
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean isNull() {
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    //  Zwraca identyfikator w postaci ciągu.
    // ---------------------------------------------------------------------------------------------
    @Override
    public String asString() {
        return this.toString();
    }

    // ---------------------------------------------------------------------------------------------
    //  Zwraca kod mieszający identyfikatora.
    // ---------------------------------------------------------------------------------------------
    @Override
    public int hashCode() {
        // asString returns the same text that equals compares, so equal identifiers hash alike; ""
        // hashes to 0.
        return this.asString().hashCode();
    }

    // ---------------------------------------------------------------------------------------------
    //  Identyfikatory tej samej klasy i tekstu są równe (zgodnie z hashCode).
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean equals(Object o) {
        // Text must match exactly, including case, so "Abc" and "abc" are different identifiers.
        return (o instanceof StringIdentifier) && ((StringIdentifier)o).value.equals(value);
    }

    // ---------------------------------------------------------------------------------------------
    //  Getter wartości ciągu tekstowego.
    // ---------------------------------------------------------------------------------------------
    String getValue() {
        // Returns a new String rather than the field itself.
        return new String(this.value);
    }

    // ---------------------------------------------------------------------------------------------
    //  Rzuca wyjątek kontrolowany bez deklarowania go w sygnaturze metody
    // ---------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the checked RecordException
        // passes without a throws clause; the method always throws.
        throw (T) thrown;
    }
}
