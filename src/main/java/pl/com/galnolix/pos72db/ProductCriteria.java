package pl.com.galnolix.pos72db;

// What a single product is looked up by (MiniMarketDatabase.getProductByCriteria).
public interface ProductCriteria {
}
