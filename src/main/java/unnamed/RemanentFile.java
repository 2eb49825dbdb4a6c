/*
 * Reads the whole file at once in the given charset, skips blank lines and splits every other line
 * on semicolons or tabs into an item, kept in file order. Fields stay text until RemanentFileItem
 * parses them. A read failure becomes RemanentFileException carrying the IOException.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of an inventory file from a data collector: one item a line, "barcode;quantity" with an
 * optional third field, the stock quantity (fields may also be tab-separated). Blank lines are skipped.
 */
public class RemanentFile {

    private final List<RemanentFileItem> items = new ArrayList<RemanentFileItem>();

    public RemanentFile(Path file, Charset charset) throws RemanentFileException {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, charset);
        } catch (IOException e) {
            throw new RemanentFileException("Błąd odczytu pliku " + file, e);
        }
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).trim().isEmpty()) {
                continue;
            }
            String[] fields = lines.get(i).split("[;\t]");
            items.add(new RemanentFileItem(i + 1, fields[0].trim(), fields.length > 1 ? fields[1] : null,
                    fields.length > 2 ? fields[2] : null));
        }
    }

    public int getItemCount() {
        return items.size();
    }

    public RemanentFileItem getItem(int index) {
        return items.get(index);
    }
}
