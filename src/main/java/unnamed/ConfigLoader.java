/*
 * Builds a Config from a main file and, when the main file names one, a user file layered over it;
 * also reads a list of column definitions out of a Config.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Loads the program's configuration file.
 */
public final class ConfigLoader {

    private ConfigLoader() {
    }

    /**
     * Loads the INI file at path. When its [section] key names an existing file (relative paths
     * from the first file's folder), that file is loaded over it: its values come first, the rest
     * from the first file, and setValue writes to it.
     */
    public static Config load(String path, String section, String key) {
        File mainFile = new File(path);
        try {
            // The main file is read first, with no defaults; a failure to read it or the user file
            // becomes an UncheckedIOException.
            Config main = new Config(mainFile, null);
            String userPath = main.getValue(section, key, "");
            if (userPath.isEmpty()) {
                return main;
            }
            File userFile = new File(userPath);
            if (!userFile.isAbsolute()) {
                // A relative path resolves from the main file's folder, not from the working
                // directory: pos.ini in /opt/app naming user.ini gives /opt/app/user.ini.
                userFile = new File(mainFile.getAbsoluteFile().getParentFile(), userPath);
            }
            // A file that is named but absent leaves the main file alone in use, so setValue then
            // writes to the main file.
            return userFile.isFile() ? new Config(userFile, main) : main;
        } catch (IOException e) {
            throw new UncheckedIOException("Błąd odczytu pliku konfiguracyjnego " + path, e);
        }
    }

    /**
     * The list columns configured under [section] key, as "Field:Caption" items separated by ','
     * or ';' (a caption left out is the field name); an empty list when the key is missing.
     */
    public static ListDefinition load(Config config, String section, String key) {
        ListDefinition definition = new ListDefinition();
        for (String item : config.getStringArray(section, key, new String[0])) {
            int colon = item.indexOf(':');
            // Only the first colon splits: "Price:Cena:x" gives field Price and caption "Cena:x",
            // and "Name" gives Name for both.
            String field = colon < 0 ? item : item.substring(0, colon).trim();
            definition.add(new ListEntry(field, colon < 0 ? field : item.substring(colon + 1).trim()));
        }
        return definition;
    }
}
