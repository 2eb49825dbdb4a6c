/*
 * Builds the field list of FiscalSummaryDialog from the PaFiscalDialog ini section, whose entries
 * are split on commas or semicolons, with an optional label after a colon. Two of three entries
 * survive: TotalVat labelled VAT, and TotalBrutto. A section absent from the file loads as an
 * empty list.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FiscalSummaryDialogTest {

    @Test
    void keepsOnlySummaryFields(@TempDir Path dir) throws Exception {
        File ini = dir.resolve("pcm.ini").toFile();
        Files.writeString(ini.toPath(), "[PaFiscalDialog]\nFields=DocNo:Numer, TotalVat:VAT; TotalBrutto\n");
        FiscalSummaryDialog dialog = new FiscalSummaryDialog(new ButtonFactory(null), new Config(ini, null),
                AppContext2.getLogger(), "PaFiscalDialog", new Dimension(1, 1));
        assertEquals(2, dialog.getFields().list().size());
        assertEquals("VAT", dialog.getFields().list().get(0).getLabel());
        assertEquals("TotalBrutto", dialog.getFields().list().get(1).getData());
        assertEquals(0, ConfigLoader.load(new Config(ini, null), "PosAdminDocumentList", "FrLi").list().size());
    }
}
