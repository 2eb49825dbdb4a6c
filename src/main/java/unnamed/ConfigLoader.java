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
            Config main = new Config(mainFile, null);
            String userPath = main.getValue(section, key, "");
            if (userPath.isEmpty()) {
                return main;
            }
            File userFile = new File(userPath);
            if (!userFile.isAbsolute()) {
                userFile = new File(mainFile.getAbsoluteFile().getParentFile(), userPath);
            }
            return userFile.isFile() ? new Config(userFile, main) : main;
        } catch (IOException e) {
            throw new UncheckedIOException("Błąd odczytu pliku konfiguracyjnego " + path, e);
        }
    }
}
