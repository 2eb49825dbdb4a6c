package unnamed;

// The service locator MiniMarketDatabase.create gives each new instance.
public class ServiceLocatorImpl implements ServiceLocator {
}
