/*
 * Encodes each identifier kind through toIdentifierString and parses it back, checking equality
 * with compareTo: int, two-int array, string and null. The int form starts with its type's class
 * name. A parsed null ref still reports isNull. Comparing refs of different kinds throws
 * RecordException.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// Identifiers stored as "<type>|<value>".
class IdentifierFactoriesTest {

    @Test
    void encodesAndParsesEachKind() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        ProductRef2[] refs = {ids.createIntIdentifier(12), ids.createIntArrayIdentifier(3, 45),
                ids.createStringIdentifier("abc"), ids.createNullIdentifier()};
        for (ProductRef2 ref : refs) {
            String text = ids.toIdentifierString(ref);
            assertEquals(0, ids.parse(text).compareTo(ref), text);
        }
        assertEquals("pl.com.galnolix.udridfactory.TUdrIdForInt|12", ids.toIdentifierString(refs[0]));
        assertTrue(ids.parse(ids.toIdentifierString(refs[3])).isNull());
        assertThrows(RecordException.class, () -> refs[0].compareTo(refs[2]));
    }
}
