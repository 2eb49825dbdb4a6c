/*
 * InvoiceSettings reads these by exact name with valueOf, so the configured text must match a
 * constant name.
 */
package unnamed;

// Which invoices a rule applies to.
public enum InvoiceScope {
    ALWAYS, ONLY_OWN_INVOICE
}
