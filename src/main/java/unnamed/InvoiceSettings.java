/*
 * Reads invoice options, mostly from the Invoice section of a Config, and turns their text into
 * enums, booleans, printer records and a date. A null config yields defaults: NO for the VAT payer
 * check, YES for the package warning, null for the package mode, the scopes and the closed period,
 * false for learning, and no printers. Enum options go through valueOf, so a configured value that
 * is not an exact constant name throws IllegalArgumentException.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

// Invoice options of the program's configuration.
public class InvoiceSettings {

    private final Config config;

    public InvoiceSettings(Config config) {
        this.config = config;
    }

    // a system option of a section ("_pcm": the back office's options)
    public String getOption(String section, String key) throws ConfigException2 {
        return config.getValue(section, key);
    }

    // what a buyer that is no active or exempt VAT payer gets (Invoice/VatPayerCheckMode: YES, NO, WARNING)
    public WarningMode getVatPayerCheckMode() {
        return config == null ? WarningMode.NO
                : WarningMode.valueOf(config.getValue("Invoice", "VatPayerCheckMode", WarningMode.NO.name()));
    }

    // the lines of an invoice carry their lots (the station's lot module)
    public boolean isLotsEnabled() {
        // Comes from the global application settings rather than from config, so it does not
        // depend on a config being present.
        return AppSettings.getInstance().getLotSettings().isEnabled();
    }

    // whether package amounts stay in the invoice totals (Invoice/PackageWarningMode: NO takes them out)
    public WarningMode getPackageWarningMode() {
        return WarningMode.valueOf(value("PackageWarningMode", WarningMode.YES.name()));
    }

    // whether returnable packages are settled on the invoice (Invoice/PackageMode: YES or ASK; none: null)
    public PackageMode getPackageMode() {
        String mode = value("PackageMode", null);
        // An absent key means no package settlement mode, and it is returned as null rather than
        // as a default.
        return mode == null ? null : PackageMode.valueOf(mode);
    }

    // the invoices the package settlement applies to when paid in cash / by card or credit
    public InvoiceScope getCashInvoiceScope() {
        return scope("CashInvoiceScope");
    }

    public InvoiceScope getCardInvoiceScope() {
        return scope("CardInvoiceScope");
    }

    private InvoiceScope scope(String key) {
        String scope = value(key, null);
        return scope == null ? null : InvoiceScope.valueOf(scope);
    }

    private String value(String key, String absent) {
        // Shared fallback: absent is returned both for a null config and, through getValue's
        // default, for a missing key.
        return config == null ? absent : config.getValue("Invoice", key, absent);
    }

    // new price names of a buyer are learned under a key (Invoice/LearnPriceNames)
    public boolean isLearningEnabled() {
        return config != null && config.getBoolean("Invoice", "LearnPriceNames", false);
    }

    // the shop's fiscal printers as records (printerid, name), from Invoice/FiscalPrinters ("id:name" entries,
    // the printers in use); active: the caller wants the printers in use
    public RecordCursor getFiscalPrinters(boolean active) {
        java.util.List<DataRecord> printers = new java.util.ArrayList<DataRecord>();
        String[] entries = config == null ? new String[0] : config.getStringArray("Invoice", "FiscalPrinters", new String[0]);
        for (String entry : entries) {
            // An entry such as "3: Front" gives printerid 3 and name "Front". An entry without a
            // colon makes substring throw, and a non-numeric id throws NumberFormatException.
            int sep = entry.indexOf(':');
            DataMap printer = new DataMap();
            printer.put("printerid", IdentifierFactories.create().createIntIdentifier(Integer.parseInt(entry.substring(0, sep).trim())));
            printer.put("name", entry.substring(sep + 1).trim());
            printers.add(printer);
        }
        return RecordUtils.toCursor(printers);
    }

    // the end of the closed invoicing period (Invoice/ClosedPeriod, yyyy-MM-dd); null when none is set
    public DatePeriod getClosedPeriod() throws DateException {
        String date = config == null ? "" : config.getValue("Invoice", "ClosedPeriod", "");
        // An empty or missing value means no closed period; any other value must parse with the
        // yyyy-MM-dd pattern, or parsing fails.
        return date.isEmpty() ? null : DateUtils.parse("yyyy-MM-dd", date);
    }
}
