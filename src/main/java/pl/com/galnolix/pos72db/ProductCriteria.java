package pl.com.galnolix.pos72db;

// What a single product is looked up by (MiniMarketDatabase.getProductByCriteria).
public interface ProductCriteria {

    // The system option (Config entry of section _pcm) the lookup reads.
    SystemOption getOption();
}
