package unnamed;

// Invoice options of the program's configuration.
public class InvoiceSettings {

    private final Config config;

    public InvoiceSettings(Config config) {
        this.config = config;
    }

    // new price names of a buyer are learned under a key (Invoice/LearnPriceNames)
    public boolean isLearningEnabled() {
        return config != null && config.getBoolean("Invoice", "LearnPriceNames", false);
    }
}
