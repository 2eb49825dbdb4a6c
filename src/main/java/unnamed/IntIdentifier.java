/*
 * Identifier wrapping one int. Its text form is the decimal number, its hash is the value itself
 * and equals compares values, so equal identifiers always hash alike. compareTo orders numerically
 * and throws an undeclared RecordException when given another identifier kind.
 */
package unnamed;

class IntIdentifier implements ProductRef2 {
    private int value = 0;

    // ---------------------------------------------------------------------------------------------
    //  Konstruktor
    // ---------------------------------------------------------------------------------------------
    IntIdentifier(int n) {
        value = n;
    }

    // ---------------------------------------------------------------------------------------------
    //  Zwraca identyfikator w postaci tekstowej.
    // ---------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Decimal text, so -42 gives "-42"; asString gives the same text.
        return (new Integer(value)).toString();
    }

    // ---------------------------------------------------------------------------------------------
    //  Pytanie o to, czy identyfikator jest pusty:
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean isNull() {
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    //  Kopiuje i zwraca obiekt
    // ---------------------------------------------------------------------------------------------
    @Override
    public ProductRef2 copy() {
        // A new instance with the same value; an int field carries no shared state.
        return new IntIdentifier(this.value);
    }

    // ---------------------------------------------------------------------------------------------
    //  Porównuje dwa identyfikatory.
    // ---------------------------------------------------------------------------------------------
    @Override
    public int compareTo(ProductRef2 toI) {
        // A null argument fails instanceof and then throws NullPointerException from
        // toI.getClass().
        if (toI instanceof IntIdentifier) {
            IntIdentifier oID = (IntIdentifier)toI;
            // Explicit comparisons instead of subtraction keep the sign right at the ends of the
            // int range: for Integer.MIN_VALUE against 1, value - oID.value would wrap to a
            // positive number.
            return (value < oID.value) ? -1 : ((value > oID.value) ? 1 : 0);
        } else
            throw sneakyThrow(new RecordException("Nieprawid\u0142owa klasa identyfikatora: " + toI.getClass() + ", oczekiwana: " + this.getClass()));
    }

    // ---------------------------------------------------------------------------------------------
    //  Getter wartości liczby całkowitej.
    // ---------------------------------------------------------------------------------------------
    int getValue() {
        return value;
    }

    // ---------------------------------------------------------------------------------------------
    //  Zwraca identyfikator w postaci ciągu.
    // ---------------------------------------------------------------------------------------------
    @Override
    public String asString() {
        return (new Integer(value)).toString();
    }

    // ---------------------------------------------------------------------------------------------
    //  Zwraca kod mieszający identyfikatora.
    // ---------------------------------------------------------------------------------------------
    @Override
    public int hashCode() {
        // The value is its own hash, so 7 hashes to 7, matching equals.
        return value;
    }

    // ---------------------------------------------------------------------------------------------
    //  Identyfikatory tej samej klasy i wartości są równe (zgodnie z hashCode).
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean equals(Object o) {
        // An IntArrayIdentifier holding {7} is not equal to an IntIdentifier of 7, since the class
        // test comes first.
        return (o instanceof IntIdentifier) && ((IntIdentifier)o).value == value;
    }

    // ---------------------------------------------------------------------------------------------
    //  Rzuca wyjątek kontrolowany bez deklarowania go w sygnaturze metody
    // ---------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type where it is called, so the checked exception escapes
        // without a throws clause; the method never returns normally.
        throw (T) thrown;
    }
}
