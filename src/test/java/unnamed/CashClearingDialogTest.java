/*
 * Writes a one-section ini into a temporary directory, builds the dialog over it, and checks the
 * field list parsed from the Fields entry.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// The cash-clearing summary dialog keeps only the cash-in and cash-out totals of its configured fields.
class CashClearingDialogTest {

    @Test
    void keepsCashInAndOutTotals() throws Exception {
        File ini = Files.createTempDirectory("clr").resolve("pcm.ini").toFile();
        // Entries are split on both comma and semicolon, and a colon separates a field's data from
        // its label.
        Files.writeString(ini.toPath(), "[PaCaClrDialog]\nFields=CashierName:Kasjer, TotalCashIn:Wpłaty; TotalCashOut\n");
        CashClearingDialog dialog = new CashClearingDialog(new ButtonFactory(null), new Config(ini, null),
                AppContext2.getLogger(), "PaCaClrDialog", new Dimension(1, 1));
        // Of the three entries, CashierName is not kept. get(0) is the labelled cash-in field, and
        // get(1) is the bare TotalCashOut, whose data is its name.
        assertEquals(2, dialog.getFields().list().size());
        assertEquals("Wpłaty", dialog.getFields().list().get(0).getLabel());
        assertEquals("TotalCashOut", dialog.getFields().list().get(1).getData());
    }
}
