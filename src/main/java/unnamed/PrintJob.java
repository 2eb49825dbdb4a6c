package unnamed;

/**
 * Operacja wydruku na drukarce igłowej.
 *
 */
class PrintJob implements Runnable {

    // błąd jaki wystąpił podczas druku

    PrintException error;
    // manager wydruków 
    final FilePrinter owner;
    // ustawienia wydruku
    private final PrintSettings settings;
    // obsługa zdarzenia zakończenia
    private final Callback completion;
    // wydruki do wykonania
    private final Report source;

    /**
     * Tworzy operację wydruku.
     */
    PrintJob(FilePrinter owner, Report source, PrintSettings settings, Callback completion) {
        this.owner = owner;
        this.error = null;
        this.settings = settings;
        this.completion = completion;
        this.source = source;
    }

    /**
     * Metoda wykonująca zdeklarowane zadanie.
     */
    @Override
    public void run() {
        try {
            // Runs on the thread started by FilePrinter.printPages, which waits for complete().
            owner.printer.print(source, settings);
        } catch (PrintException ex) {
            this.error = ex;
        } catch (RuntimeException e) {
            // Runtime failures are wrapped so the waiting caller only ever sees a PrintException.
            this.error = new PrintException(e.getMessage(), e);
        } finally {
            // Runs on every exit path; without it the caller would block in await() forever.
            this.completion.complete();
        }
    }
}
