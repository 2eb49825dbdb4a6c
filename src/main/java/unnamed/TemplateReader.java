/*
 * Loads a template file as UTF-8 text, one template line per file line, and names the template
 * after the file with a trailing .xml removed; any read failure becomes a PrintException.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads a text print template file, one template line a file line.
 */
final class TemplateReader {

    private TemplateReader() {
    }

    static Template read(String path) throws PrintException {
        Path file = Paths.get(path);
        try {
            // Only a final ".xml" is stripped, so "receipt.xml" gives "receipt" while
            // "receipt.txt" keeps its full name.
            String name = file.getFileName().toString().replaceFirst("\\.xml$", "");
            Template template = new Template(name);
            template.getLines().addAll(Files.readAllLines(file, StandardCharsets.UTF_8));
            return template;
        } catch (IOException e) {
            throw new PrintException("Błąd odczytu szablonu " + path, e);
        }
    }
}
