/*
 * Enumerates three panel kinds, each carrying a fixed string key returned by getKey.
 */
package unnamed;

public enum PanelType {
    PRODUCT_IMAGE("ProductImage"),
    INFORMATION_FOR_CUSTOMER("InformationForCustomer"),
    CARD_PANEL("CardPanel");

    private String key;

    PanelType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
