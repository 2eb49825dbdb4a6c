package unnamed;

// The services the back-office database is created with (MiniMarketDatabase.create).
public interface ServiceLocator {
}
