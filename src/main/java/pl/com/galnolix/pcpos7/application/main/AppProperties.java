package pl.com.galnolix.pcpos7.application.main;

// The application's product-read options (PosApplication.getAppConfig().getProductReadMode()), handed to the full product read.
public class AppProperties {
}
