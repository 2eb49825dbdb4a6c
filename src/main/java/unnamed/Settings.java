/*
 * One process-wide settings store over a user preferences node. Typed getters fall back to a
 * default the caller gives, every setter writes and flushes at once, and lists are joined with
 * '|'. It also holds the document printing the program installs and routes print requests to it.
 * It asks yes/no questions through a dialog.
 */
package unnamed;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import pl.com.galnolix.pcpos7.application.main.Modules;

/**
 * Settings store of the station: named values kept in the user preferences of the program, so
 * they outlive it. Lists are stored as one value with '|' between the items.
 */
public class Settings {

    /**
     * Created when the class loads; the package-private constructor lets other code work on a
     * different node.
     */
    private static final Settings INSTANCE = new Settings(Preferences.userRoot().node("pl/com/galnolix/pcpos7"));

    private final Preferences store;

    Settings(Preferences store) {
        this.store = store;
    }

    public static Settings getInstance() {
        return INSTANCE;
    }

    // asks the operator a yes/no question; without a display (no operator to answer) the answer is NO
    public Dbmode ask(String title, String question) {
        // Checked first because showing a dialog without a display throws HeadlessException.
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            return Dbmode.NO;
        }
        int answer = javax.swing.JOptionPane.showConfirmDialog(null, question, title, javax.swing.JOptionPane.YES_NO_OPTION);
        // Any answer other than YES counts as NO, including closing the dialog.
        return answer == javax.swing.JOptionPane.YES_OPTION ? Dbmode.YES : Dbmode.NO;
    }

    public String get(String key, String defaultValue) {
        return store.get(key, defaultValue);
    }

    /**
     * Preferences return the default both when the key is absent and when the stored text does not
     * parse as a number.
     */
    public int get(String key, int defaultValue) {
        return store.getInt(key, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return store.getBoolean(key, defaultValue);
    }

    /** The stored list; ConfigException2 when nothing is stored under key. */
    public String[] getArray(String key) throws ConfigException2 {
        // The null default lets a missing key be told apart from an empty stored value.
        String value = store.get(key, null);
        if (value == null) {
            throw new ConfigException2("Brak ustawienia " + key);
        }
        // The -1 limit keeps empty items, so "a||b|" gives four items, while an empty stored value
        // gives none.
        return value.isEmpty() ? new String[0] : value.split("\\|", -1);
    }

    public void set(String key, String value) throws ConfigException2 {
        store.put(key, value);
        flush(key);
    }

    public void set(String key, int value) throws ConfigException2 {
        store.putInt(key, value);
        flush(key);
    }

    public void set(String key, boolean value) throws ConfigException2 {
        store.putBoolean(key, value);
        flush(key);
    }

    /**
     * The values are joined with '|' into one string, so an item that itself contains '|' comes
     * back from getArray as two.
     */
    public void set(String key, String[] values) throws ConfigException2 {
        set(key, String.join("|", values));
    }

    /**
     * Called after every write so the value reaches the backing store at once. The new value stays
     * in the node even when the flush fails and ConfigException2 is thrown.
     */
    private void flush(String key) throws ConfigException2 {
        try {
            store.flush();
        } catch (BackingStoreException | IllegalStateException e) {
            throw new ConfigException2("Błąd zapisu ustawienia " + key, e);
        }
    }

    // the document printer (number, name) and the printer mode of the back-office buttons
    public int getDocPrinter() {
        return get("DocPrinter", 0);
    }

    public String getDocPrinterName() {
        return get("DocPrinterName", "");
    }

    public int getPrinterMode() {
        return get("PrinterMode", 0);
    }

    // plain messages for the customer instead of technical ones; fleet codes not saved with products
    public boolean isSimpleErrors() {
        return get("SimpleErrors", false);
    }

    public boolean isFleetCodeSkipped() {
        return get("SkipFleetCode", false);
    }

    // seller data on invoices from the central company service instead of the local database
    public boolean useCentralCompanyData() {
        return get("Company.CentralData", false);
    }

    /**
     * volatile, so a printing set on one thread is seen by print calls made from another.
     */
    private volatile DocumentPrinting documentPrinting;

    public void setDocumentPrinting(DocumentPrinting printing) {
        this.documentPrinting = printing;
    }

    // prints a stored document through the printing the program set; none set: IllegalStateException
    public void printDocument(ProductRef2 ref, int type) {
        printing().printDocument(ref, type);
    }

    public void printDocument(ProductRef2 ref) {
        printing().printDocument(ref);
    }

    public void printDocument(ProductRef2 ref, boolean copy, boolean duplicate) {
        printing().printDocument(ref, copy, duplicate);
    }

    private DocumentPrinting printing() {
        if (documentPrinting == null) {
            throw new IllegalStateException("No document printing set");
        }
        return documentPrinting;
    }

    // status of an optional licensed module: the licence verifier decides (its stand-in here refuses)
    public PrintoutPrintStatus getStatus(Modules module) {
        return LicenseStatus.isValid(null, false) ? PrintoutPrintStatus.AVAILABLE : PrintoutPrintStatus.NOT_LICENSED;
    }
}
