package unnamed;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

/**
 * Creates the program's loggers: file-backed ones, and tagged loggers for parts of the program.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    /**
     * A logger named name that writes only to the rotating files path0.log .. path(count-1).log,
     * each at most size bytes, appending to what is there. A logger of the same name made before
     * stops writing to its old files.
     */
    public static Logger create(String name, String path, int size, int count, Level level) throws LoggerException {
        java.util.logging.Logger target = java.util.logging.Logger.getLogger(name);
        try {
            synchronized (target) {
                // the old files are given up first, so that the new handler can lock the same ones
                for (Handler old : target.getHandlers()) {
                    if (old instanceof FileHandler) {
                        target.removeHandler(old);
                        old.close();
                    }
                }
                FileHandler handler = new FileHandler(path.replace("%", "%%") + "%g.log", size, count, true);
                handler.setFormatter(new SimpleFormatter());
                handler.setLevel(level);
                target.addHandler(handler);
            }
            target.setLevel(level);
            target.setUseParentHandlers(false);
            return new Logger(target);
        } catch (IOException | SecurityException e) {
            throw new LoggerException("Nie można utworzyć pliku logu " + path, e);
        }
    }

    /**
     * A logger that writes through parent (the application logger when null), each message
     * tagged with [tag].
     */
    public static Logger create(String tag, Logger parent) {
        return (parent != null ? parent : AppContext.getLogger()).withTag(tag);
    }
}
