/*
 * Package-private single-method interface. The caller passes the copy count, collation and
 * auto-size choice alongside the settings.
 */
package unnamed;

/**
 * A document (graphic) printer that prints a template document.
 */
interface PrintEngine {

    void print(Document document, PrintSettings settings, int copies, boolean collate, boolean autoSize) throws PrintException;
}
