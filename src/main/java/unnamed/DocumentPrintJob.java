package unnamed;

/**
 * Operacja wydruku dokumentu.
 *
 */
class DocumentPrintJob implements Runnable {

    // błąd jaki wystąpił podczas druku

    PrintException error;
    // ustawienia drukowania
    private final PrintSettings settings;
    // flaga sortowania kopii
    private final boolean collate;
    // obsługa zdarzenia zakończenia zadania wydruku
    private final Callback completion;
    // dokument do druku
    private final Document document;
    // drukarka bazowa
    final FilePrinter owner;
    // flaga pobrana z dokumentu przy tworzeniu zadania
    private final boolean autoSize;

    /**
     * Tworzy operację wydruku dokumentu.
     */
    DocumentPrintJob(FilePrinter owner, Document document, PrintSettings settings, boolean collate, Callback completion) {
        this.owner = owner;
        this.error = null;
        this.settings = settings;
        this.completion = completion;
        this.collate = collate;
        this.document = document;
        // Read once when the job is created on the caller's thread, so later changes to the
        // document do not affect this print.
        this.autoSize = this.document.isAutoSize();
    }

    /**
     * Metoda wykonująca zdeklarowane zadanie.
     */
    @Override
    public void run() {
        try {
            // Prints a single copy; copies passed to PageLayout are counted separately.
            owner.engine.print(document, settings, 1, collate, autoSize);
        } catch (PrintException ex) {
            this.error = ex;
        } catch (RuntimeException e) {
            // Runtime failures are wrapped so the waiting caller only ever sees a PrintException.
            this.error = new PrintException(e.getMessage(), e);
        } finally {
            // Runs on every exit path so the caller waiting in printDocument always wakes up.
            this.completion.complete();
        }
    }
}
