/*
 * Wraps a java.util.logging logger. It prefixes every message and fills in the source class and
 * method of the code that called the wrapper. Tagged copies share the same target and only extend
 * the prefix, so they all write through one handler setup.
 */
package unnamed;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Application logger over a java.util.logging logger. A logger made for a part of the program
 * (LoggerFactory.create(tag, parent)) writes through its parent and tags each message with [tag].
 */
public class Logger {

    private final java.util.logging.Logger target;
    private final String prefix;

    public Logger(java.util.logging.Logger target) {
        this(target, "");
    }

    /**
     * The prefix is prepended verbatim and holds its own trailing space; the public constructor
     * passes an empty one.
     */
    Logger(java.util.logging.Logger target, String prefix) {
        this.target = target;
        this.prefix = prefix;
    }

    public void log(Level level, String message) {
        write(level, message, null);
    }

    public void log(Level level, String message, Throwable thrown) {
        write(level, message, thrown);
    }

    public void info(String message) {
        write(Level.INFO, message, null);
    }

    public void warning(String message) {
        write(Level.WARNING, message, null);
    }

    Logger withTag(String tag) {
        // Tags nest: tagging a logger whose prefix is "[a] " with b gives "[a] [b] ".
        return new Logger(target, prefix + "[" + tag + "] ");
    }

    private void write(Level level, String message, Throwable thrown) {
        // The level is checked first, so messages that would be dropped skip building the record
        // and walking the stack.
        if (!target.isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, prefix + message);
        record.setThrown(thrown);
        record.setLoggerName(target.getName());
        // The source is the caller of this class, not this wrapper.
        StackWalker.getInstance().walk(frames -> frames
                .filter(f -> !f.getClassName().equals(Logger.class.getName())).findFirst())
                .ifPresent(f -> {
                    // The first frame outside this class is the code that called log, info or
                    // warning, since those methods and write all belong to Logger.
                    record.setSourceClassName(f.getClassName());
                    record.setSourceMethodName(f.getMethodName());
                });
        // The source fields were set explicitly, so java.util.logging does not infer them, which
        // would point at this wrapper.
        target.log(record);
    }
}
