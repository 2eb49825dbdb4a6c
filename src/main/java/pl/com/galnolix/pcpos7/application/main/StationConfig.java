/*
 * Reads the station's switches and texts from the Application section of a Config, and each getter
 * reads again on every call. A null config is allowed: switches then read false, texts read null
 * and the POS number falls back to AppSettings.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.Config;

/**
 * Options of this cash station read from the program's config file ([Application] section), as the
 * POS database controller asks for them through AppSettings and PosApplication.
 */
public class StationConfig {

    private final Config config;

    StationConfig(Config config) {
        this.config = config;
    }

    /**
     * False both when config is null and when the key is missing, so an absent option always means
     * off.
     */
    private boolean flag(String key) {
        return config != null && config.getBoolean("Application", key, false);
    }

    /**
     * Null when config is null or the key is missing, so callers get null rather than a default
     * list.
     */
    private String text(String key) {
        return config == null ? null : config.getValue("Application", key, null);
    }

    /** AllowSuspendedCustomers: suspended customers are still read and written. */
    public boolean isSuspendedAllowed() {
        return flag("AllowSuspendedCustomers");
    }

    /** SkipCardValidation: customer cards are taken without the expiry and pending checks. */
    public boolean isCardValidationSkipped() {
        return flag("SkipCardValidation");
    }

    /** EnableReleaseGroups: card transfers release the product groups. */
    public boolean getEnableReleaseGroups() {
        return flag("EnableReleaseGroups");
    }

    /** AvoidPrintingDeposit: deposit items are left off the opening/closing documents' printouts. */
    public boolean isAvoidPrintingDeposit() {
        return flag("AvoidPrintingDeposit");
    }

    /** HidePriceOutVat: prices are calculated without the VAT of items sold outside VAT. */
    public boolean isHidePriceOutVat() {
        return flag("HidePriceOutVat");
    }

    /** SendPreviousCardCode: a VAT invoice carries the loyalty card code its order did not hold yet. */
    public boolean isPreviousCardCodeSent() {
        return flag("SendPreviousCardCode");
    }

    /** KitchenOrderShow / KitchenOrderConfirm / KitchenOrderSend: a saved invoice's order goes to the kitchen,
     * after asking the operator, and is sent (not only shown). */
    public boolean isKitchenOrderShown() {
        return flag("KitchenOrderShow");
    }

    public boolean isKitchenOrderConfirmed() {
        return flag("KitchenOrderConfirm");
    }

    public boolean isKitchenOrderSent() {
        return flag("KitchenOrderSend");
    }

    /** Features: comma-separated feature names of this station. */
    public String getFeatureList() {
        return text("Features");
    }

    /** ExtraFeatures: further feature names of this station. */
    public String getExtraFeatureList() {
        return text("ExtraFeatures");
    }

    /** The options of the full product read (ProductDbAccess.readProductsByIds/readProductFull). */
    public AppProperties getProductReadMode() {
        // Returns a fresh AppProperties on every call; nothing here is read from config.
        return new AppProperties();
    }

    /** PosNumber: the number of this POS (the POS id of the program when missing). */
    public int getPosNumber() {
        // With a config the stored PosNumber wins; when the key is missing, or config is null, the
        // program's POS id from AppSettings is used. That default is fetched even when the key is
        // present.
        return config == null ? AppSettings.getInstance().getPosId()
                : config.getInt("Application", "PosNumber", AppSettings.getInstance().getPosId());
    }

    /** LotModule: the lot (batch) module is on. */
    public Feature getLotModule() {
        // Wraps the LotModule switch in a new Feature on each call, so two results are never the
        // same object.
        return new Feature(flag("LotModule"));
    }

    /** One switched feature. */
    public static class Feature {
        /**
         * Set at construction and never changed afterwards.
         */
        private final boolean enabled;

        public Feature(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
