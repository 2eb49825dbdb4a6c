/*
 * Offers getters and setters for five printout texts (header, footer, comment, item name and price
 * name), plus five read-only flags and two ItemNames lists; the static getSettings lets callers
 * reach the program-wide Settings without an instance.
 */
package unnamed;

// Print settings of an invoice and its name lists (SettingsAdapter).
public interface SettingsSource {

    ItemNames getDictionaryItems();

    ItemNames getPriceItems();

    String getHeader();

    String getFooter();

    String getComment();

    String getItemName();

    String getPriceName();

    boolean isActive();

    boolean isDefault();

    boolean isPrintable();

    boolean isVisible();

    boolean isEditable();

    void setHeader(String value);

    void setFooter(String value);

    void setComment(String value);

    void setItemName(String value);

    void setPriceName(String value);

    // the program's settings (a second name of Settings.getInstance())
    static Settings getSettings() {
        return Settings.getInstance();
    }
}
