package unnamed;

import java.awt.Dimension;
import java.awt.Point;
import java.util.LinkedList;

/**
 * Układ strony dokumentu
 *
 */
final class PageLayout {
    // strony

    private final LinkedList<PageSheet> pages;
    // skala przeliczania jednostek
    private final Amount measure;
    // liczba stron tworzonych jednocześnie dla jednej pozycji
    private final int rowsPerPage;
    // indeks ostatniej strony
    private int lastIndex = 0;
    // nagłówek drugiej i kolejnych stron
    private PageSection notFirstHeader = null;
    // stopka strony
    private PageSection pageFooter = null;
    // sekcja nagłówka tabeli
    private PageSection tableHeader = null;
    // flaga przekazywana do tworzonych stron
    private final boolean keepRows;

    /**
     * Tworzy układ strony.
     * <p>
     * Strony tworzone są na podstawie szablonu
     */
    PageLayout(Document document, PrintSettings settings, Dimension page, int copies, boolean keepRows, boolean precise) {
        this.pages = new LinkedList<PageSheet>();
        // precyzja operacji
        Amount point = AmountFactory.of(page.width);
        Amount coins = AmountFactory.of(document.getMargin());
        // The scale is page width over margin at 4 decimal places: width 800 and margin 200 give
        // 4.0000. Without precise, the default scale is used.
        this.measure = precise ? point.divide(coins, 4) : AmountFactory.DEFAULT;
        this.keepRows = keepRows;
        // Computed before any pages are made, because createPages needs the number of linked
        // sheets per page.
        rowsPerPage = countRows(document, settings, page);
        // znalezienie nagłówka kolejnych stron i stopki
        for (PageSection section : document.getSections()) {
            // If a type occurs more than once, the last section of that type is used.
            if (section.getType() == SectionType.NotFirstPageHeader) {
                this.notFirstHeader = section;
            } else if (section.getType() == SectionType.PageFooter) {
                this.pageFooter = section;
            }
        }
        for (int n = 0; n < copies; n++) {
            for (int d = 0; d < document.getRows().length; d++) {
                // Each copy and each document row starts on a fresh chain of sheets.
                PageSheet sheet = createPages(page, settings, 1, document.getRows()[d], keepRows, rowsPerPage);
                for (PageSection section : document.getSections()) {
                    if (section.getType() != SectionType.NotFirstPageHeader
                            && section.getType() != SectionType.PageFooter) {
                        // The current table header is remembered so appendLine can repeat it on
                        // following pages. A table footer ends it.
                        if (section.getType() == SectionType.TableHeader) {
                            tableHeader = section;
                        }
                        if (section.getType() == SectionType.TableFooter) {
                            tableHeader = null;
                        }
                        int count = 0;
                        if (section.getType() == SectionType.TableLine) {
                            // Table lines repeat once per count. Other sections appear once, or
                            // are skipped when their count is 0.
                            count = settings.getCount(section.getKey());
                        } else {
                            count = (settings.getCount(section.getKey()) == 0 ? 0 : 1);
                        }
                        for (int p = 0; p < count; p++) {
                            sheet = appendLine(sheet, section, p, settings);
                        }
                    }
                }
                // dopisanie stopki
                addPageFooter(sheet, settings);
                // index ostatniej strony
                this.lastIndex = sheet.index;
            }
        }
    }

    /**
     * Tworzy nowe, połączone ze sobą strony.
     */
    private PageSheet createPages(Dimension dimension, PrintSettings settings, int index, String text, boolean keepRows, int rowsPerPage) {
        // Creates rowsPerPage sheets sharing one index, with sub-indexes 0 to rowsPerPage-1, and
        // returns the first. For example, 3 rows give 3 linked sheets.
        PageSheet first = new PageSheet(dimension, this, settings, index, 0, text, keepRows);
        pages.add(first);
        for (int k = 0; k < rowsPerPage - 1; k++) {
            PageSheet second = new PageSheet(dimension, this, settings, index, k + 1, text, keepRows);
            first.link(second);
            pages.add(second);
        }
        return first;
    }

    /**
     * Dodaje linię do strony.
     */
    private PageSheet appendLine(PageSheet current, PageSection section, int index, PrintSettings settings) {
        // wysokość sekcji
        int sectionHeight = toUnits(section.getHeight());
        // czy sekcja zmieści się?
        if (current.hasRoom(sectionHeight + (pageFooter == null ? 0 : toUnits(pageFooter.getHeight())))) {
            // linia mieści się
            current.addSection(section, index, settings);
        } else {
            // nie ma miejsca
            // dopisanie stopki
            this.addPageFooter(current, settings);
            // nowa strona
            current = createPages(current.dimension, settings, current.index + 1, current.text, keepRows, rowsPerPage);
            this.addNotFirstHeader(current, settings);
            this.addTableHeader(current, settings);
            // On the fresh page no footer room is reserved. A section taller than an empty page is
            // not added at all.
            if (current.hasRoom(sectionHeight)) {
                current.addSection(section, index, settings);
            }
        }
        return current;
    }

    /**
     * Dodaje nagłówek kolejnych stron do podanej strony, jeżeli taki istnieje.
     */
    private void addNotFirstHeader(PageSheet current, PrintSettings settings) {
        if (notFirstHeader != null) {
            current.addSection(notFirstHeader, 0, settings);
        }
    }

    /**
     * Dodaje nagłówek tabeli, jeżeli taki istnieje.
     */
    private void addTableHeader(PageSheet current, PrintSettings settings) {
        if (tableHeader != null) {
            current.addSection(tableHeader, 0, settings);
        }
    }

    /**
     * Dodaje stopkę na bieżącą stronę, jeżeli taka istnieje w szablonie.
     */
    private void addPageFooter(PageSheet current, PrintSettings settings) {
        if (pageFooter != null) {
            current.addSection(pageFooter, 0, settings);
        }
    }

    /**
     * Zlicza największą liczbę wierszy, na które dzielą się kolumny sekcji.
     */
    private int countRows(Document document, PrintSettings settings, Dimension pageSize) {
        // Returns the largest number of rows any section needs, and at least 1.
        int visibleColumnRows = 1;
        for (PageSection column : document.getSections()) {
            int rowsPerColumn = 1;
            // początkowa szerokość nowego wiersza
            int wordWidth = 0;
            // kolumna stała, powtarzana w każdym wierszu
            PageSection stillColumn = null;
            // bieżąca szerokość wiersza
            int width = wordWidth;
            if (column.getChildren().length > 0) {
                int cellNumber = settings.getRowCount(column.getKey());
                for (int c = 0; c < cellNumber; c++) {
                    for (PageSection cl : column.getChildren()) {
                        // A fixed child is not counted itself; its width is added at the start of
                        // each new row. Hidden children are skipped.
                        if (cl.isFixed()) {
                            stillColumn = cl;
                        } else {
                            if (!settings.isVisible(cl.getKey())) {
                                continue;
                            }
                            if (width + toUnits(cl.getWidth()) < pageSize.width) {
                                width += toUnits(cl.getWidth());
                            } else {
                                // dodanie wiersza
                                rowsPerColumn++;
                                // A new row starts with the fixed column plus this child. For
                                // example, with a page of 100 and width 90, a child of 30 starts
                                // row 2 at width 30.
                                width = wordWidth + (stillColumn == null ? 0 : toUnits(stillColumn.getWidth()))
                                        + toUnits(cl.getWidth());
                            }
                        }
                    }
                }
            }
            visibleColumnRows = rowsPerColumn > visibleColumnRows ? rowsPerColumn : visibleColumnRows;
        }
        return visibleColumnRows;
    }

    /**
     * Konwertuje wielkość do jednostek pośrednich.
     */
    int toUnits(int size) {
        return AmountFactory.of(size).multiply(measure).intValue();
    }

    /**
     * Konwertuje punkt do jednostek pośrednich.
     */
    Point convertPoint(Point point) {
        return new Point(toUnits(point.x), toUnits(point.y));
    }

    /**
     * Konwertuje wymiary do postaci pośredniej.
     */
    Dimension convertDimension(Dimension dimension) {
        return new Dimension(toUnits(dimension.width), toUnits(dimension.height));
    }

    /**
     * Zwraca ilość stron.
     */
    int getPageCount() {
        return pages.size();
    }

    /**
     * Indeks ostatniej strony.
     */
    int getLastIndex() {
        return lastIndex;
    }

    /**
     * Zwraca stronę o zadanym indeksie.
     */
    PageSheet getPage(int index) throws NoSuchFieldException {
        // Indexes at or past the end give NoSuchFieldException. A negative index fails inside
        // LinkedList.get with IndexOutOfBoundsException.
        if (pages.size() <= index) {
            throw new NoSuchFieldException("Brak strony o podanym numerze");
        }
        return pages.get(index);
    }
}
