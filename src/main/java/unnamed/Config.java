/*
 * Reads the file once into a list of its lines and into a map from section to key to value, where
 * both levels compare names without regard to case. Getters look only at the map, falling back
 * through find to the defaults Config, and they either throw ConfigException2, return a default,
 * or convert the text. setValue edits the stored lines in place, updates the map and rewrites the
 * whole file, so comments, blank lines and other sections survive a change. find and setValue lock
 * the object, so a getter never sees the map partway through an update.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * INI configuration file: [Section] lines followed by Key=Value lines; ';' and '#' start comments.
 * Section and key names match without regard to case. A value missing here is taken from the
 * defaults, if there are any. setValue writes the file back, keeping its other lines.
 */
public class Config {

    /**
     * The file setValue writes; the defaults' own file is never written from here.
     */
    private final File file;
    /**
     * Read only for keys missing here; null ends the chain of lookups.
     */
    private final Config defaults;
    /**
     * The file's lines as read; setValue edits them and writes them back joined by the system line
     * separator, so the line endings may change when the file is written.
     */
    private final List<String> lines;
    /**
     * Section name to its key-value map; lines that come before any header go under an empty
     * section name.
     */
    private final Map<String, Map<String, String>> sections = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    Config(File file, Config defaults) throws IOException {
        this.file = file;
        this.defaults = defaults;
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The -1 limit keeps trailing empty strings, so a final newline survives the rewrite in
        // setValue.
        this.lines = new ArrayList<>(Arrays.asList(text.split("\r?\n", -1)));
        String section = "";
        for (String line : lines) {
            String s = line.trim();
            // A header sets the section for the lines that follow it; a header that repeats adds
            // to the same map.
            if (s.startsWith("[") && s.endsWith("]")) {
                section = s.substring(1, s.length() - 1).trim();
            } else if (!s.startsWith(";") && !s.startsWith("#") && s.indexOf('=') > 0) {
                int eq = s.indexOf('=');
                values(section).put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
            }
        }
    }

    /** The value; ConfigException2 when the key is missing. */
    public String getValue(String section, String key) throws ConfigException2 {
        String value = find(section, key);
        if (value == null) {
            throw new ConfigException2("Brak parametru konfiguracyjnego [" + section + "] " + key);
        }
        return value;
    }

    public String getValue(String section, String key, String defaultValue) {
        String value = find(section, key);
        // An empty value counts as present, so it is returned in place of defaultValue.
        return value != null ? value : defaultValue;
    }

    /** The value; ConfigException2 when the key is missing or empty. */
    public String getRequiredString(String section, String key) throws ConfigException2 {
        String value = getValue(section, key);
        if (value.isEmpty()) {
            throw new ConfigException2("Pusty parametr konfiguracyjny [" + section + "] " + key);
        }
        return value;
    }

    // [Application] NetPrice: documents are priced net (off when missing).
    public boolean isNetPrice() {
        return getBoolean("Application", "NetPrice", false);
    }

    // [Application] ProductActivation: receipts are activated item by item (off when missing).
    public boolean isProductActivation() {
        return getBoolean("Application", "ProductActivation", false);
    }

    // [Application] ExtendedPricing: documents are priced with the extended price calculation (off when missing).
    public boolean isExtendedPricing() {
        return getBoolean("Application", "ExtendedPricing", false);
    }

    // [Documents] ShowPlanogram: the document editors show the planogram (off when missing).
    public boolean getDocumentDefaults() {
        return getBoolean("Documents", "ShowPlanogram", false);
    }

    /** The value as a number; ConfigException2 when the key is missing or not a number. */
    public int getRequiredInt(String section, String key) throws ConfigException2 {
        String value = getValue(section, key);
        try {
            // Values were trimmed when loaded, but parseInt still rejects decimals, so "1.5"
            // throws here.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ConfigException2("Nieprawidłowa wartość liczbowa parametru [" + section + "] " + key + ": " + value, e);
        }
    }

    /** The value as a number; defaultValue when the key is missing or not a number. */
    public int getInt(String section, String key, int defaultValue) {
        String value = find(section, key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Y/T/TRUE/1/TAK or N/F/FALSE/0/NIE in any case; defaultValue when missing or other. */
    public boolean getBoolean(String section, String key, boolean defaultValue) {
        Boolean value = toBoolean(find(section, key));
        return value != null ? value : defaultValue;
    }

    /** Whether the value is a true value (see getBoolean); ConfigException2 when the key is missing. */
    public boolean isEnabled(String section, String key) throws ConfigException2 {
        // A value such as "maybe" gives false here instead of an exception; only a missing key
        // throws.
        return Boolean.TRUE.equals(toBoolean(getValue(section, key)));
    }

    /** The items of a list separated by ',' or ';'; defaultValue when the key is missing. */
    public String[] getStringArray(String section, String key, String[] defaultValue) {
        String value = find(section, key);
        if (value == null) {
            return defaultValue;
        }
        List<String> items = new ArrayList<>();
        // "a; b,,c" gives [a, b, c]; empty items are dropped, so a value that is present but empty
        // gives an empty array, not defaultValue.
        for (String item : value.split("[,;]")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items.toArray(new String[0]);
    }

    /** Sets the value and writes the file; ConfigException2 when the file cannot be written. */
    public synchronized void setValue(String section, String key, String value) throws ConfigException2 {
        // start becomes the header line of the first matching section, and end the next header
        // after it or the end of the file.
        int start = -1;
        int end = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i).trim();
            if (s.startsWith("[") && s.endsWith("]")) {
                if (start >= 0) {
                    end = i;
                    // The search stops at the first header after the match, so when a section
                    // appears twice in the file only its first block is edited.
                    break;
                }
                if (s.substring(1, s.length() - 1).trim().equalsIgnoreCase(section)) {
                    start = i;
                }
            }
        }
        String entry = key + "=" + value;
        // A section not in the file is appended at its end, together with the entry.
        if (start < 0) {
            lines.add("[" + section + "]");
            lines.add(entry);
        } else {
            int insertAt = start + 1;
            boolean replaced = false;
            // Every matching key line in the block is replaced, so duplicate keys all get the new
            // value.
            for (int i = start + 1; i < end; i++) {
                String s = lines.get(i).trim();
                int eq = s.indexOf('=');
                if (eq > 0 && !s.startsWith(";") && !s.startsWith("#") && s.substring(0, eq).trim().equalsIgnoreCase(key)) {
                    lines.set(i, entry);
                    replaced = true;
                } else if (!s.isEmpty()) {
                    // insertAt follows the last non-empty line, so a new key goes before the blank
                    // lines that separate sections: [Db], Host=a, a blank line and [Ui], with key
                    // Port, puts Port=5 at index 2, ahead of the blank line.
                    insertAt = i + 1;
                }
            }
            if (!replaced) {
                lines.add(insertAt, entry);
            }
        }
        // The map changes before the write, so after a failed write the getters still return the
        // new value even though the file lacks it.
        values(section).put(key, value);
        try {
            Files.write(file.toPath(), String.join(System.lineSeparator(), lines).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ConfigException2("Błąd zapisu pliku konfiguracyjnego " + file, e);
        }
    }

    private synchronized String find(String section, String key) {
        Map<String, String> values = sections.get(section);
        String value = values != null ? values.get(key) : null;
        // The fallback works key by key, so a user file may override one key of a section and
        // still inherit the others.
        if (value == null && defaults != null) {
            return defaults.find(section, key);
        }
        return value;
    }

    private Map<String, String> values(String section) {
        // Each new section map also ignores the case of keys.
        return sections.computeIfAbsent(section, s -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Anything not listed gives null, so callers can tell an unrecognised value from false; YES
     * and NO are accepted as well.
     */
    private static Boolean toBoolean(String value) {
        if (value == null) {
            return null;
        }
        switch (value.trim().toUpperCase(Locale.ROOT)) {
            case "Y": case "T": case "TRUE": case "1": case "YES": case "TAK":
                return Boolean.TRUE;
            case "N": case "F": case "FALSE": case "0": case "NO": case "NIE":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
