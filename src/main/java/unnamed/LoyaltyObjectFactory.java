/*
 * Static factories that return the connection and screen implementations behind their interfaces,
 * so callers need not name the concrete classes. Arguments are passed through unchanged.
 */
package unnamed;

public class LoyaltyObjectFactory {
    public static LoyaltyConnection createLoyaltyConnection(String baseUrl, Logger logger,
                                                            ConnectionParams connectionParams, String tid) throws RuleException {
        return new LoyaltyConnectionImpl(baseUrl, logger, connectionParams, tid);
    }
    public static LoyaltyScreen createLoyaltyScreen(String nameInConfig,
                                                    Config config) {
        return new LoyaltyScreenImpl(nameInConfig, config);
    }
}
