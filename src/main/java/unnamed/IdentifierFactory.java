/*
 * Declares how ProductRef2 identifiers are built from ints, int arrays and strings, and how they
 * are read back as ints, int arrays or text. Callers create or parse an identifier, then convert
 * it with the matching getter. The three int aliases are defaults that call getIntValue, so an
 * implementation that defines getIntValue gets all of them.
 */
package unnamed;

import java.util.List;

/**
 * Builds identifiers and converts them to and from database values and the stored text form
 * "<type name>|<value>". Implemented by DefaultIdentifierFactory (IdentifierFactories.create()).
 */
public interface IdentifierFactory {

    ProductRef2 createIntIdentifier(int n);

    ProductRef2 createIntArrayIdentifier(int[] values);

    ProductRef2 createIntArrayIdentifier(int n1, int n2);

    ProductRef2 createStringIdentifier(String s);

    int getIntValue(ProductRef2 identifier);

    // Aliases of getIntValue kept for their many callers.
    default int toId(ProductRef2 identifier) {
        return getIntValue(identifier);
    }

    default int toInt(ProductRef2 identifier) {
        return getIntValue(identifier);
    }

    default int toLocalId(ProductRef2 identifier) {
        return getIntValue(identifier);
    }

    int[] getIntArrayValue(ProductRef2 identifier) throws RecordException;

    /**
     * InvoiceDocument.toDataRecord stores the result of this as the DocId of an invoice it writes.
     */
    ProductRef2 createNullIdentifier();

    ProductRef2 parse(String text) throws RecordException;

    String toIdentifierString(ProductRef2 identifier) throws RecordException;

    // The identifiers' values joined with commas, for an SQL IN list.
    String joinIdentifiers(List<ProductRef2> identifiers);

    // Drops what the factory caches between conversions; a factory that keeps no state has nothing to do.
    default void refresh() {
    }
}
