/*
 * Mutable bag of five texts and five flags for a sale document. The texts have getters and
 * setters; the flags only have getters.
 */
package unnamed;

// The texts printed with a sale document (header, footer, comment, the item and price names) and its print flags.
public class PrintTexts {

    /**
     * The texts start as "", so the getters return non-null values until a setter is called. The
     * setters store whatever they receive, null included.
     */
    private String header = "";
    private String footer = "";
    private String comment = "";
    private String itemName = "";
    private String priceName = "";
    /**
     * Nothing in this class changes the flags, so active and isDefault stay false.
     */
    private boolean active;
    private boolean isDefault;
    /**
     * printable, visible and editable start, and stay, true.
     */
    private boolean printable = true;
    private boolean visible = true;
    private boolean editable = true;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getPriceName() {
        return priceName;
    }

    public void setPriceName(String priceName) {
        this.priceName = priceName;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isPrintable() {
        return printable;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEditable() {
        return editable;
    }
}
