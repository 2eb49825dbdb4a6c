/*
 * Enumerates sale buttons, pairing each with a fixed string key and a display caption looked up
 * from the Messages bundle.
 */
package unnamed;

public enum SaleButton {
    /**
     * Each caption is fetched once while the enum class initializes and kept in the field, so
     * getCaption never rereads the bundle.
     */
    SaleBtn_SellPosition("SellPosition", Messages.getBundle().getString("TSaleDocumentOperation.Sprzedaz")),
    SaleBtn_ReturnPackage("ReturnPackage", Messages.getBundle().getString("TSaleDocumentOperation.Zwrot_opakowania")),
    SaleBtn_info("Info", Messages.getBundle().getString("TSaleDocumentOperation.Info")),
    SaleBtn_SaveReceipt("SaveReceipt", Messages.getBundle().getString("TSaleDocumentOperation.Suma")),
    SaleBtn_SavePetrolExternalRelease("SavePetrolExternalRelease", Messages.getBundle().getString("TSaleDocumentOperation.WZ_paliw")),
    /**
     * Keys do not always match constant names: this key is PrintLabel.
     */
    SaleBtn_PrintLabels("PrintLabel", Messages.getBundle().getString("TSaleDocumentOperation.Drukuj_etykietki")),
    SaleBtn_Value("Value", Messages.getBundle().getString("TSaleDocumentOperation.Wartosc")),
    SaleBtn_ShowLots("ShowLots", Messages.getBundle().getString("TSaleDocumentOperation.Pokaz_partie"));

    private String key;
    private String caption;

    SaleButton(String key, String caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

}
