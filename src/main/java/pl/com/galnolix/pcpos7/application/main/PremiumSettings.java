package pl.com.galnolix.pcpos7.application.main;

import unnamed.Config;

// Switches of the MarketPremium back office read from the program's configuration ([PosPremium]).
public final class PremiumSettings {

    private PremiumSettings() {
    }

    // Whether stock is kept in the local stock cache.
    public static boolean isStockCacheEnabled(Config settings) {
        return settings.getBoolean("PosPremium", "StockCache", false);
    }

    // Whether discounts are granted on back-office documents.
    public static boolean isDiscountEnabled(Config settings) {
        return settings.getBoolean("PosPremium", "Discounts", false);
    }
}
