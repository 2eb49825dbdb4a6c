/*
 * Fixed set of three paper widths in points, reachable only through the static accessors since the
 * constructor is private, plus helpers that make named empty documents and templates.
 */
package unnamed;

/**
 * Paper of a graphic print and the built-in (empty) templates made when no template file exists.
 */
public final class PaperSize {

    /**
     * Shared single instances, so the same paper can be compared by reference.
     */
    private static final PaperSize A4 = new PaperSize("A4", 595);
    private static final PaperSize ROLL_80MM = new PaperSize("80mm", 227);
    private static final PaperSize NARROW = new PaperSize("57mm", 162);

    private final String name;
    // width in points
    private final int width;

    private PaperSize(String name, int width) {
        this.name = name;
        this.width = width;
    }

    public static PaperSize a4() {
        return A4;
    }

    public static PaperSize roll80mm() {
        return ROLL_80MM;
    }

    public static PaperSize narrow() {
        return NARROW;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    static Document createDocument(String name) {
        Document document = new Document(name);
        document.setMargin(A4.width);
        return document;
    }

    static Template createTemplate(String name) {
        return new Template(name);
    }
}
