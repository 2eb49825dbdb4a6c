package unnamed;

/**
 * The application logger and the latches of background database operations (each call gives a
 * new Callback that the task completes and the caller waits on). Also the base class of
 * MiniMarketDatabase.
 */
public class AppContext {

    private static volatile Logger logger;

    /** The application logger; until one is set, a java.util.logging logger named "pcpos7". */
    public static Logger getLogger() {
        Logger current = logger;
        if (current == null) {
            current = new Logger(java.util.logging.Logger.getLogger("pcpos7"));
            logger = current;
        }
        return current;
    }

    public static void setLogger(Logger applicationLogger) {
        logger = applicationLogger;
    }

    public static Callback createConnection() {
        return new Callback();
    }

    public static Callback createConnection(String label) {
        return new Callback(label);
    }

    public static Callback newConnection() {
        return new Callback();
    }

    // Package-private: MiniMarketDatabase hides it with its own static getConnection().
    static Callback getConnection() {
        return new Callback();
    }

    public static Callback createLatch(String label) {
        return new Callback(label);
    }

    private CurrencyService currencyService;
    private PaymentFormService paymentFormService;

    // The currencies and payment forms of this application; null until set.
    public CurrencyService getCurrencyService() {
        return currencyService;
    }

    public void setCurrencyService(CurrencyService service) {
        currencyService = service;
    }

    public PaymentFormService getPaymentFormService() {
        return paymentFormService;
    }

    public void setPaymentFormService(PaymentFormService service) {
        paymentFormService = service;
    }
}
