/*
 * A mutable bean with a no-argument constructor plus a getter and setter for each property. The
 * defaults give a fresh template an empty name, margin 1, auto size off, no sections and a single
 * empty row, so no array starts as null.
 */
package unnamed;

/**
 * A graphic print template: its sections, the data rows it is printed for and the design width
 * (margin) its sizes are given in. A bean, stored as XML by DocumentStore.
 */
public class Document {

    private String name = "";
    private int margin = 1;
    private boolean autoSize;
    private PageSection[] sections = new PageSection[0];
    private String[] rows = new String[] {""};

    public Document() {
    }

    public Document(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public PageSection[] getSections() {
        return sections;
    }

    /**
     * The array is stored as passed, not copied, so later changes made by the caller show through,
     * and null is accepted too.
     */
    public void setSections(PageSection[] sections) {
        this.sections = sections;
    }

    public String[] getRows() {
        return rows;
    }

    public void setRows(String[] rows) {
        this.rows = rows;
    }
}
