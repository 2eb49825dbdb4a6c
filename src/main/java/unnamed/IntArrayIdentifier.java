/*
 * Identifier made of a sequence of ints, held in its own array. Its text form joins the numbers
 * with ':', and hashCode is taken from that text, so it agrees with equals, which compares whole
 * arrays. compareTo orders first by length, then element by element, and rejects other identifier
 * kinds by throwing a RecordException that is not declared.
 */
package unnamed;

class IntArrayIdentifier implements ProductRef2 {
    private int[] values = null;

    // ---------------------------------------------------------------------------------------------
    //  Konstruktor
    // ---------------------------------------------------------------------------------------------
    public IntArrayIdentifier(int[] _values) {
        // Copying each element means later changes to the caller's array do not reach this
        // identifier; a null argument fails here on _values.length.
        values= new int[_values.length];
        for (int i=0; i<_values.length; i++)
            values[i]= _values[i];
    }

    // ---------------------------------------------------------------------------------------------
    //  Zwraca identyfikator w postaci tekstowej (liczby rozdzielone znakiem ":").
    // ---------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        String sResult= "";
        for (int i=0; i<values.length; i++) {
            // The separator goes only between numbers, so {1, 23} gives "1:23" and an empty array
            // gives "".
            if (i > 0) sResult += ":";
            sResult += (new Integer(values[i])).toString();
        }
        return sResult;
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
        // The constructor copies the array, so the copy shares no storage with this object.
        return new IntArrayIdentifier(values);
    }

    // ---------------------------------------------------------------------------------------------
    //  Porównuje dwa identyfikatory.
    // ---------------------------------------------------------------------------------------------
    @Override
    public int compareTo(ProductRef2 toI) {
        // A null argument fails the instanceof test and then throws NullPointerException from
        // toI.getClass().
        if (toI instanceof IntArrayIdentifier) {
            IntArrayIdentifier oID = (IntArrayIdentifier)toI;

            // Length decides first: {5} sorts before {1, 2} even though 5 > 1.
            if (values.length > oID.values.length)
                return 1;
            else if (values.length < oID.values.length)
                return -1;

            // Arrays of the same length are compared position by position, and the first differing
            // element decides, so {1, 3} > {1, 2}.
            for (int i=0; i<values.length; i++) {
                if (values[i] < oID.values[i])
                    return -1;
                else if (values[i] > oID.values[i])
                    return 1;
            }

            return 0;
        } else
            throw sneakyThrow(new RecordException("Nieprawid\u0142owa klasa identyfikatora: " + toI.getClass() + ", oczekiwana: " + this.getClass()));
    }

    // ---------------------------------------------------------------------------------------------
    //  Zwraca identyfikator w postaci ciągu.
    // ---------------------------------------------------------------------------------------------
    @Override
    public String asString() {
        return toString();
    }

    // ---------------------------------------------------------------------------------------------
    //  Zwraca kod mieszający identyfikatora.
    // ---------------------------------------------------------------------------------------------
    @Override
    public int hashCode() {
        // Equal arrays produce equal "a:b:c" text, so equal identifiers hash alike; an empty array
        // hashes to 0.
        return asString().hashCode();
    }

    // ---------------------------------------------------------------------------------------------
    //  Identyfikatory tej samej klasy i zawartości są równe (zgodnie z hashCode).
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean equals(Object o) {
        return (o instanceof IntArrayIdentifier) && java.util.Arrays.equals(((IntArrayIdentifier)o).values, values);
    }

    // ---------------------------------------------------------------------------------------------
    //  Getter wartości tablicy liczb całkowitych.
    // ---------------------------------------------------------------------------------------------
    int[] getValues() {
        // Returns the internal array itself, not a copy, so writes through it change this
        // identifier and its hash.
        return values;
    }

    // ---------------------------------------------------------------------------------------------
    //  Rzuca wyjątek kontrolowany bez deklarowania go w sygnaturze metody
    // ---------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the checked RecordException
        // passes the compiler; the method always throws, and its RuntimeException return type lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
