/*
 * Writes a small semicolon-separated file, reads it back through InventoryImporter and checks the
 * parsed fields of each ImportLine. It then checks that malformed input raises ImportException,
 * both from the InventoryImportLine constructor directly and from readLines over a whole file.
 */
package pl.com.galnolix.pcpos7.application.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.ImportException;
import unnamed.ImportLine;
import unnamed.ImportLineType;

// Inventory import lines read from a file.
class InventoryImportLineTest {

    @Test
    void parsesInwAndParLines(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("inw.txt");
        // The blank middle line must be skipped, so only two lines come back: an INW line with
        // code and quantity, and a PAR line with a fourth field.
        Files.write(file, "INW;5900001;2.5\n\nPAR;5900002;1;3.456\n".getBytes(StandardCharsets.UTF_8));
        List<ImportLine> lines = new InventoryImporter(file, StandardCharsets.UTF_8).readLines();
        assertEquals(2, lines.size());
        assertEquals("5900001", lines.get(0).b());
        // The quantity 2.5 is expected back with three decimal places, as 2.500.
        assertEquals("2.500", lines.get(0).d().toString());
        assertEquals(ImportLineType.BarcodeQuantity, lines.get(0).z());
        // An INW line carries no price, so y() is null; the PAR line below must have one.
        assertNull(lines.get(0).y());
        assertEquals(ImportLineType.BarcodeQuantityPrice, lines.get(1).z());
        assertTrue(lines.get(1).y() != null);
        // Two fields are too few, and an unknown prefix is rejected even with three fields.
        assertThrows(ImportException.class, () -> new InventoryImportLine(null, "INW;1"));
        assertThrows(ImportException.class, () -> new InventoryImportLine(null, "XXX;1;2"));
        // A PAR line with only three fields lacks its price, so reading the file fails instead of
        // returning lines.
        Files.write(file, "PAR;1;2\n".getBytes(StandardCharsets.UTF_8));
        assertThrows(ImportException.class, () -> new InventoryImporter(file, StandardCharsets.UTF_8).readLines());
    }
}
