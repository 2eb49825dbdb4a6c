/*
 * Package-private interface. setPrinter picks the PrinterDevice, and printDocument and printPages
 * print a Document or a Report and signal the end through a Callback. Templates are loaded by name
 * or by resource name, or with a default value returned in their place.
 */
package unnamed;

/**
 * Prints documents and text reports and keeps their templates.
 */
interface PrintJobFactory {

    void setPrinter(PrinterDevice printer);

    void printDocument(Document document, PrintSettings settings, boolean collate, Callback completion) throws PrintException;

    void printPages(Report report, PrintSettings settings, Callback completion) throws PrintException;

    Document loadTemplateOrDefault(String name, Document defaultValue);

    Document loadTemplateNamed(String resourceName, String name);

    Document loadTemplate(String name);

    Template loadLayoutTemplate(String name);

    Template loadLayoutTemplateNamed(String fileName, String resourceName);

    boolean isKeepTemplates();
}
