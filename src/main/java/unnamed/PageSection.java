/*
 * Mutable bean for one template section: a type, key, size, fixed flag and nested child sections.
 * Each value has a paired getter and setter, so the section can be rebuilt from its stored form.
 */
package unnamed;

/**
 * One section of a print template (a bean, stored as XML by DocumentStore).
 */
public class PageSection {

    /**
     * Together with the defaults below, the no-argument constructor gives a Body section with an
     * empty key, width -1 (the page width) and an empty child array rather than null.
     */
    private SectionType type = SectionType.Body;
    private String key = "";
    private int width = -1;
    private int height;
    private boolean fixed;
    private PageSection[] children = new PageSection[0];

    public PageSection() {
    }

    public PageSection(SectionType type, String key, int width, int height) {
        this.type = type;
        this.key = key;
        this.width = width;
        this.height = height;
    }

    public SectionType getType() {
        return type;
    }

    public void setType(SectionType type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    // width in template units; negative means the page width
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    // a fixed column is repeated at the start of every row
    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public PageSection[] getChildren() {
        return children;
    }

    /**
     * The array is stored as given, so a null passed here replaces the empty default and code
     * walking the children must allow for it.
     */
    public void setChildren(PageSection[] children) {
        this.children = children;
    }
}
