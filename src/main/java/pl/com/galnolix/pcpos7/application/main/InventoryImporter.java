/*
 * Turns an inventory import file into a list of ImportLine objects, one per non-blank line.
 * readLines reads the whole file at once in the charset given at construction. Each trimmed line,
 * with this importer, goes to InventoryImportLine, and the first line that fails stops the read.
 */
package pl.com.galnolix.pcpos7.application.main;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import unnamed.ImportException;
import unnamed.ImportLine;

/**
 * Reads an inventory import file: one INW;code;qty or PAR;code;qty;price line each, blank lines
 * skipped.
 */
class InventoryImporter {

    private final Path file;
    private final Charset charset;

    InventoryImporter(Path file, Charset charset) {
        this.file = file;
        this.charset = charset;
    }

    // ImportException names the line number of the first bad line.
    List<ImportLine> readLines() throws IOException, ImportException {
        List<ImportLine> result = new ArrayList<>();
        // Counts every physical line from 1, blank ones included, so the number in an error is the
        // file's own line number; a bad third line after a blank second line reports 3.
        int number = 0;
        for (String line : Files.readAllLines(file, charset)) {
            number++;
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                result.add(new InventoryImportLine(this, line.trim()));
            } catch (ImportException | NumberFormatException ex) {
                // A NumberFormatException from a quantity or price is wrapped as ImportException
                // too, so callers handle a single exception type.
                throw new ImportException(number + ": " + ex.getMessage(), ex);
            }
        }
        return result;
    }
}
