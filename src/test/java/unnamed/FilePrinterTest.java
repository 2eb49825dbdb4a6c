/*
 * Prints raw page text and a section document through FilePrinter, reads back the templates it
 * keeps on disk, and checks how PageLayout splits a document into pages. StandInPrinter writes
 * each print as a file in the given folder, so the tests count and read those files. printPages
 * throws PrintException until setPrinter supplies a device, even though one was passed to the
 * constructor. COPY supplies the copy flag and the per-key repeat count that both printing and
 * layout read.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePrinterTest {

    /**
     * Settings for one copy that is not the original. getCount answers 5 for the "lines" key and 1
     * for every other key, so a TableLine section keyed "lines" repeats five times.
     */
    private static final PrintSettings COPY = new PrintSettings() {
        public boolean isOriginal() { return false; }
        public boolean isCopy() { return true; }
        public int getCopies() { return 1; }
        public int getCount(String key) { return "lines".equals(key) ? 5 : 1; }
    };

    @Test
    void printsThroughThreadsAndKeepsTemplates(@TempDir Path dir) throws Exception {
        File out = dir.resolve("prints").toFile();
        StandInPrinter device = new StandInPrinter(out);
        FilePrinter printer = new FilePrinter(device, null, dir.resolve("tpl").toString(), new Logger(java.util.logging.Logger.getLogger("print")), true);
        // no dot-matrix printer yet
        assertThrows(PrintException.class, () -> printer.printPages(() -> "x", COPY, new Callback()));
        printer.setPrinter(device);
        // The copy flag puts the KOPIA line before the page text, which the later assertion looks
        // for.
        printer.printPages(() -> "Faktura 1/2026", COPY, new Callback());
        Document doc = new Document("FOdb");
        doc.setSections(new PageSection[] {new PageSection(SectionType.TableLine, "lines", -1, 10)});
        printer.printDocument(doc, COPY, false, new Callback());
        File[] prints = out.listFiles();
        assertEquals(2, prints.length);
        // listFiles gives no fixed order, so the two texts are joined before searching.
        String all = Files.readString(prints[0].toPath()) + Files.readString(prints[1].toPath());
        assertTrue(all.contains("KOPIA\nFaktura 1/2026") && all.contains("TableLine lines"));
        // a missing template is written from the default and read back from its file
        assertEquals("FOdb", printer.loadTemplateOrDefault("FOdb", doc).getName());
        Document read = printer.loadTemplate("FOdb");
        // Height 10 read back shows the template file holds the default document's section.
        assertEquals(10, read.getSections()[0].getHeight());
        // A name with no saved template still comes back as a document carrying that name.
        assertEquals("Pusty", printer.loadTemplate("Pusty").getName());
    }

    @Test
    void paginatesTableLines() {
        Document doc = new Document("FVAT");
        doc.setMargin(100);
        doc.setSections(new PageSection[] {
            new PageSection(SectionType.TableHeader, "head", -1, 10),
            new PageSection(SectionType.TableLine, "lines", -1, 20),
            new PageSection(SectionType.PageFooter, "foot", -1, 10)});
        // page 100 high at scale 1: header 10 + 4 lines of 20 + footer 10 fit, the fifth line goes on page 2
        PageLayout layout = new PageLayout(doc, COPY, new Dimension(100, 100), 1, false, true);
        assertEquals(2, layout.getPageCount());
        assertEquals(2, layout.getLastIndex());
        // With the scale argument 1, toUnits maps 100 to 100.
        assertEquals(100, layout.toUnits(100));
    }

    @Test
    void keepsNarrowChildColumnsOnOneSheet() {
        Document doc = new Document("FVAT");
        doc.setMargin(100);
        PageSection row = new PageSection(SectionType.Body, "row", -1, 10);
        row.setChildren(new PageSection[] {
            new PageSection(SectionType.Body, "a", 30, 10),
            new PageSection(SectionType.Body, "b", 30, 10)});
        doc.setSections(new PageSection[] {row});
        // two columns of 30 fit in one row of a page 100 wide, so no linked sheet is added
        PageLayout layout = new PageLayout(doc, COPY, new Dimension(100, 100), 1, false, true);
        assertEquals(1, layout.getPageCount());
    }
}
