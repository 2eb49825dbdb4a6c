/*
 * Handles printing and template files for documents kept in one directory. The constructor adds a
 * trailing separator to the directory path and creates the directory. printDocument and printPages
 * each start a job on a new thread and then block on the Callback until the job signals
 * completion. After that they rethrow any error the job stored. Each template loader first reads
 * the directory's file for that name. If that read fails, it logs the failure, tries to write a
 * file for next time, and returns a default built in memory. The engine and printer fields are
 * shared with the job classes, which read them through their owner reference.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.logging.Level;

/**
 * Obsługa wydruku dokumentów i szablonów wydruku zapisywanych w plikach.
 *
 */
class FilePrinter implements PrintJobFactory {
    // katalog plików z szablonami wydruków

    private String directory;
    // logger zdarzeń
    private final Logger logger;
    // flaga zachowania szablonów
    private final boolean keepTemplates;
    // drukarka dokumentów

    final PrintEngine engine;
    // drukarka igłowa

    PrinterDevice printer;

    /**
     * Tworzy nową drukarkę.
     * <p>
     * Tworzy katalog we wskazanej ścieżce.
     */
    FilePrinter(PrintEngine engine, PrinterDevice printer, String directory, Logger logger, boolean keepTemplates) {
        // engine is final and is reached by DocumentPrintJob through owner.engine. printer can be
        // replaced by setPrinter and is read by PrintJob through owner.printer.
        this.engine = engine;
        this.printer = printer;
        this.keepTemplates = keepTemplates;
        this.logger = logger;
        // The trailing separator lets templatePath join the name directly. For example, "/tmp/tpl"
        // on Unix becomes "/tmp/tpl/", so templatePath("a") gives "/tmp/tpl/a.xml". A path that
        // already ends with the separator is left unchanged.
        this.directory = new String(directory);
        String separator = System.getProperty("file.separator");
        if (!this.directory.endsWith(separator)) {
            this.directory += separator;
        }
        File fileDirectory = new File(this.directory);
        // The boolean result of mkdirs is not checked, so construction also succeeds when the
        // directory already exists.
        fileDirectory.mkdirs();
    }

    /**
     * Zmiana drukarki używanej do wydruku.
     */
    @Override
    public void setPrinter(PrinterDevice printer) {
        // PrintJob reads owner.printer only when its thread runs, so a job uses the device set at
        // that moment. Setting null makes later printPages calls throw before any thread starts.
        this.printer = printer;
    }

    /**
     * Drukuje dokument w osobnym wątku i czeka na zakończenie wydruku.
     */
    @Override
    public void printDocument(Document document, PrintSettings settings, boolean collate, Callback completion) throws PrintException {
        try {
            // The job receives this FilePrinter so its thread can reach engine. It must also get
            // the same Callback that is awaited below, because await returns only once the job's
            // finally block calls complete.
            DocumentPrintJob job = new DocumentPrintJob(this, document, settings, collate, completion);
            new Thread(job).start();
            completion.await();
            // The job catches PrintException and RuntimeException on its own thread and stores
            // them in error. Rethrowing here moves the failure to the caller, and the catch below
            // logs it and wraps it, so the caller sees the job's exception as the cause.
            if (job.error != null) {
                throw job.error;
            }
        } catch (PrintException e) {
            logger.log(Level.SEVERE, "Błąd podczas wydruku dokumentu", e);
            throw new PrintException("Błąd podczas wydruku dokumentu", e);
        } catch (InterruptedOperationException e) {
            logger.log(Level.SEVERE, "Błąd podczas wydruku dokumentu", e);
            throw new PrintException("Błąd podczas wydruku dokumentu", e);
        }
    }

    /**
     * Drukuje na drukarce igłowej w osobnym wątku i czeka na zakończenie wydruku.
     */
    @Override
    public void printPages(Report report, PrintSettings settings, Callback completion) throws PrintException {
        // This check runs before any thread is created, so a missing device fails at once. In that
        // case nothing is logged and completion is neither awaited nor signalled.
        if (printer == null) {
            throw new PrintException("Niezdefiniowana drukarka igłowa");
        }
        try {
            PrintJob job = new PrintJob(this, report, settings, completion);
            new Thread(job).start();
            completion.await();
            if (job.error != null) {
                throw job.error;
            }
        } catch (PrintException e) {
            logger.log(Level.SEVERE, "Błąd podczas wydruku dokumentu", e);
            throw new PrintException("Błąd podczas wydruku dokumentu", e);
        } catch (InterruptedOperationException e) {
            logger.log(Level.SEVERE, "Błąd podczas wydruku dokumentu", e);
            throw new PrintException("Błąd podczas wydruku dokumentu", e);
        }
    }

    /**
     * Pobiera szablon dokumentu; przy braku pliku zapisuje i zwraca szablon domyślny.
     */
    @Override
    public Document loadTemplateOrDefault(String name, Document defaultValue) {
        // On a failed load, the default is written to the template file so later calls load it
        // from disk. saveTemplate only logs its own errors, so defaultValue is returned and the
        // "created" message is logged even when the save fails.
        Document template = null;
        try {
            template = DocumentStore.load(templatePath(name));
        } catch (PrintException e) {
            logger.log(Level.INFO, "Brak szablonu: " + templatePath(name));
            this.saveTemplate(defaultValue, name);
            template = defaultValue;
            logger.log(Level.INFO, "Utworzono plik z szablonem wydruku: " + name + ".xml");
        }
        return template;
    }

    /**
     * Pobiera szablon dokumentu.
     */
    @Override
    public Document loadTemplateNamed(String resourceName, String name) {
        // The file name comes from name and the bundled resource from resourceName. If either the
        // load or the copy fails, the result is still built from resourceName.
        Document template = null;
        try {
            template = DocumentStore.load(templatePath(name));
        } catch (PrintException e) {
            logger.log(Level.INFO, "Brak szablonu: " + templatePath(name));
            try {
                // A missing resource makes getResourceAsStream return null, and the
                // NullPointerException at available() is absorbed by the Throwable catch below, so
                // the method still returns a default.
                InputStream is = this.getClass().getResourceAsStream("/pl/com/galnolix/notfiscalsprinter/formats/" + resourceName + ".xml");
                FileOutputStream fos = new FileOutputStream(templatePath(name));
                // kopiowanie pliku
                if (is.available() != 0) {
                    // Copies in reads with a buffer sized by available(). An empty resource leaves an
                    // empty file, because the output file is created before this check.
                    byte[] data = new byte[is.available()];
                    int count;
                    while ((count = is.read(data)) != -1) {
                        fos.write(data, 0, count);
                    }
                }
                logger.log(Level.INFO, "Utworzono plik z szablonem wydruku: " + name + ".xml");
            } catch (Throwable e1) {
                logger.log(Level.WARNING, "Błąd utworzenia pliku " + name + ".xml");
            }
            // The returned template is built in memory whatever happened to the copy. The copied
            // file matters only to later calls, which find it on disk.
            template = PaperSize.createDocument(resourceName);
        }
        return template;
    }

    /**
     * Pobiera szablon dokumentu.
     */
    @Override
    public Document loadTemplate(String name) {
        // This follows the same fallback as loadTemplateNamed, with name used for the file, the
        // resource and the default.
        Document template = null;
        try {
            template = DocumentStore.load(templatePath(name));
        } catch (PrintException e) {
            logger.log(Level.INFO, "Brak szablonu: " + templatePath(name));
            try {
                InputStream is = this.getClass().getResourceAsStream("/pl/com/galnolix/notfiscalsprinter/formats/" + name + ".xml");
                FileOutputStream fos = new FileOutputStream(templatePath(name));
                // kopiowanie pliku
                if (is.available() != 0) {
                    byte[] data = new byte[is.available()];
                    is.read(data);
                    fos.write(data);
                }
                logger.log(Level.INFO, "Utworzono plik z szablonem wydruku: " + name + ".xml");
            } catch (Throwable e1) {
                logger.log(Level.WARNING, "Błąd utworzenia pliku " + name + ".xml");
            }
            template = PaperSize.createDocument(name);
        }
        return template;
    }

    /**
     * Pobiera szablon dokumentu.
     */
    @Override
    public Template loadLayoutTemplate(String name) {
        // Layout templates are parsed by TemplateReader rather than DocumentStore, and the
        // in-memory default comes from PaperSize.createTemplate.
        Template template = null;
        try {
            template = TemplateReader.read(templatePath(name));
        } catch (PrintException e) {
            logger.log(Level.INFO, "Brak szablonu: " + templatePath(name));
            try {
                InputStream is = this.getClass().getResourceAsStream("/pl/com/galnolix/notfiscalsprinter/formats/" + name + ".xml");
                FileOutputStream fos = new FileOutputStream(templatePath(name));
                // kopiowanie pliku
                if (is.available() != 0) {
                    byte[] data = new byte[is.available()];
                    is.read(data);
                    fos.write(data);
                }
                logger.log(Level.INFO, "Utworzono plik z szablonem wydruku: " + name + ".xml");
            } catch (Throwable e1) {
                logger.log(Level.WARNING, "Błąd utworzenia pliku " + name + ".xml");
            }
            template = PaperSize.createTemplate(name);
        }
        return template;
    }

    /**
     * Pobiera szablon dokumentu.
     */
    @Override
    public Template loadLayoutTemplateNamed(String fileName, String resourceName) {
        // The parameter order is the reverse of loadTemplateNamed: the file name comes first and
        // the resource name second.
        Template template = null;
        try {
            template = TemplateReader.read(templatePath(fileName));
        } catch (PrintException e) {
            logger.log(Level.INFO, "Brak szablonu: " + templatePath(fileName));
            try {
                InputStream is = this.getClass().getResourceAsStream("/pl/com/galnolix/notfiscalsprinter/formats/" + resourceName + ".xml");
                FileOutputStream fos = new FileOutputStream(templatePath(fileName));
                // kopiowanie pliku
                if (is.available() != 0) {
                    byte[] data = new byte[is.available()];
                    is.read(data);
                    fos.write(data);
                }
                logger.log(Level.INFO, "Utworzono plik z szablonem wydruku: " + fileName + ".xml");
            } catch (Throwable e1) {
                logger.log(Level.WARNING, "Błąd utworzenia pliku " + fileName + ".xml");
            }
            template = PaperSize.createTemplate(resourceName);
        }
        return template;
    }

    /**
     * Zapisuje szablon dokumentu.
     */
    public void saveTemplate(Document document, String formatName) {
        // Errors are logged as warnings and not passed on, so callers cannot tell whether the file
        // was written.
        try {
            DocumentStore.save(document, templatePath(formatName));
        } catch (PrintException e) {
            logger.log(Level.WARNING, "Błąd podczas zapisu szablonu dokumentu do pliku", e);
        }
    }

    /**
     * Zwraca flagę zachowania szablonów.
     */
    @Override
    public boolean isKeepTemplates() {
        // The flag is only stored and reported. Nothing in this class reads it.
        return keepTemplates;
    }

    /**
     * Pełna ścieżka pliku szablonu.
     */
    private String templatePath(String name) {
        // The name gets no checks. For example, with directory "/tmp/tpl/" and name "x", this
        // returns "/tmp/tpl/x.xml".
        return directory + name + ".xml";
    }
}
