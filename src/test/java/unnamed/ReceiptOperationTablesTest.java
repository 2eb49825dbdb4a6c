/*
 * Checks that the receipt operation tables stay in step: each operation type appears exactly once
 * beside its name, and each menu key is unique and has a label.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class ReceiptOperationTablesTest {

    @Test
    void pairsEveryOperationWithOneKeyAndEveryMenuKeyWithALabel() {
        assertEquals(ReceiptOperationTables.operationNames.length, ReceiptOperationTables.operationTypes.length);
        // Comparing as sets proves only that the same members are present, so the length check
        // below is what catches a type listed twice.
        assertEquals(new HashSet<>(Arrays.asList(ReceiptOperType.values())),
                new HashSet<>(Arrays.asList(ReceiptOperationTables.operationTypes)));
        assertEquals(ReceiptOperType.values().length, ReceiptOperationTables.operationTypes.length);
        // The name is found by the type's position, so this fails if one array is reordered
        // without the other.
        int i = Arrays.asList(ReceiptOperationTables.operationTypes).indexOf(ReceiptOperType.RcptOperType_LoyaltyCheck);
        assertEquals("CustomerCheck", ReceiptOperationTables.operationNames[i]);
        assertEquals(ReceiptOperationTables.menuKeys.length, ReceiptOperationTables.menuLabels.length);
        // A set drops duplicates, so a repeated menu key makes the set smaller than the array.
        assertEquals(ReceiptOperationTables.menuKeys.length, new HashSet<>(Arrays.asList(ReceiptOperationTables.menuKeys)).size());
        assertTrue(Arrays.asList(ReceiptOperationTables.menuLabels).contains("Fiskaltrust wydruk ostatniego paragonu"));
    }
}
