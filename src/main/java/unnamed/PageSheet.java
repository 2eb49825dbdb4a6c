/*
 * Tracks what fits on one printed sheet: each added section is recorded with its repetition
 * number, and its height, converted by the layout to intermediate units, is added to the used
 * height. Sheets of the same page are chained through next, and addSection passes every section
 * down the chain. As a result, all linked sheets carry the same sections and the same used height.
 * hasRoom compares the used height plus a candidate height with the sheet height converted to the
 * same units.
 */
package unnamed;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * One printed page of a PageLayout: the sections placed on it, top to bottom. Sheets made for
 * the same page (one per row a wide section splits into) are linked and get the same sections.
 */
class PageSheet {

    final Dimension dimension;
    final PageLayout layout;
    final PrintSettings settings;
    // numer strony
    final int index;
    // numer arkusza w obrębie strony
    final int subIndex;
    // wiersz danych dokumentu drukowany na stronie
    final String text;
    final boolean keepRows;
    private final List<PageSection> sections = new ArrayList<PageSection>();
    private final List<Integer> lines = new ArrayList<Integer>();
    /**
     * Sum of the added sections' heights in layout units; hasRoom checks against it.
     */
    private int used = 0;
    private PageSheet next = null;

    PageSheet(Dimension dimension, PageLayout layout, PrintSettings settings, int index, int subIndex, String text, boolean keepRows) {
        this.dimension = dimension;
        this.layout = layout;
        this.settings = settings;
        this.index = index;
        this.subIndex = subIndex;
        this.text = text;
        this.keepRows = keepRows;
    }

    // dołącza kolejny arkusz tej samej strony
    void link(PageSheet sheet) {
        // Recurses to the end of the chain, so sheets stay in the order they were linked.
        if (next == null) {
            next = sheet;
        } else {
            next.link(sheet);
        }
    }

    PageSheet getNext() {
        return next;
    }

    // czy zmieści się sekcja o podanej wysokości (w jednostkach pośrednich)
    boolean hasRoom(int height) {
        return used + height <= layout.toUnits(dimension.height);
    }

    /**
     * The settings argument is not used here; it is only passed on to the linked sheets.
     */
    void addSection(PageSection section, int line, PrintSettings settings) {
        sections.add(section);
        lines.add(line);
        used += layout.toUnits(section.getHeight());
        if (next != null) {
            next.addSection(section, line, settings);
        }
    }

    List<PageSection> getSections() {
        return sections;
    }

    // numer powtórzenia sekcji o podanej pozycji na stronie
    int getLine(int position) {
        return lines.get(position);
    }

    int getUsedHeight() {
        return used;
    }
}
