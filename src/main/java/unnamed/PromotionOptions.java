/*
 * Reads one boolean from Config, with false as the value when PromotionOption is not set.
 */
package unnamed;

/**
 * Promotion options of the [DefaultLoyaltyService] config section.
 */
public class PromotionOptions {

    /** PromotionOption: promotions exclude other discounts; off by default. */
    public static boolean readPromotionOption(Config config) {
        return config.getBoolean("DefaultLoyaltyService", "PromotionOption", false);
    }
}
