/*
 * Reads company, store and station values from the shared Settings store on every call, without
 * caching them. Each getter passes a fixed default with its key: 0 for ids and empty text for
 * names. The private constructor leaves only static use.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.Settings;

// The company, store and station data of this installation, kept in the station's settings store.
public class CompanyProfile {

    private CompanyProfile() {
    }

    public static int getCompanyId() {
        return Settings.getInstance().get("Company.Id", 0);
    }

    public static int getStoreId() {
        return Settings.getInstance().get("Company.StoreId", 0);
    }

    public static String getShop() {
        return Settings.getInstance().get("Company.Shop", "");
    }

    public static String getWorkstation() {
        return Settings.getInstance().get("Company.Workstation", "");
    }

    public static String getOperator() {
        return Settings.getInstance().get("Company.Operator", "");
    }

    public static String getCurrency() {
        // The currency default is PLN rather than empty.
        return Settings.getInstance().get("Company.Currency", "PLN");
    }

    public static String getInvoiceHeader() {
        return Settings.getInstance().get("Company.InvoiceHeader", "");
    }

    public static String getInvoiceFooter() {
        return Settings.getInstance().get("Company.InvoiceFooter", "");
    }
}
