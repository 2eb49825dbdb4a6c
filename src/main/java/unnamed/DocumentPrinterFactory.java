/*
 * Wraps a print-job factory for documents. It loads text or graphic templates, builds the text to
 * print, and sends text pages or graphic documents with print settings that come from the data
 * itself when it offers them. isAvailable has to be checked first: every template and print method
 * calls the job factory directly, and it is null when no printer is configured.
 */
package unnamed;

// The printer that documents go to (text = dot-matrix, else graphic) with its templates; prints block until done.
public class DocumentPrinterFactory {

    // original, one copy: for data that brings no print options of its own
    private static final PrintSettings SINGLE = new PrintSettings() {
        public boolean isOriginal() {
            return true;
        }

        public boolean isCopy() {
            return false;
        }

        public int getCopies() {
            return 1;
        }
    };

    private final PrintJobFactory jobs;
    private final boolean textMode;

    // jobs: null when no printer is configured
    DocumentPrinterFactory(PrintJobFactory jobs, boolean textMode) {
        this.jobs = jobs;
        this.textMode = textMode;
    }

    public boolean isTextMode() {
        return textMode;
    }

    public boolean isAvailable() {
        return jobs != null;
    }

    public Template getTextTemplate(String name) {
        return jobs.loadLayoutTemplate(name);
    }

    // the variant's own file (e.g. TxtFOdb_38), made from the base template when missing
    public Template getTextTemplateVariant(String name, String variant) {
        // The job factory takes the variant first and the base name second.
        return jobs.loadLayoutTemplateNamed(variant, name);
    }

    // A4 uses the template's own file; other paper the file <name>_<paper>
    public Document getGraphicTemplate(String name, PaperSize paper) {
        if (paper == PaperSize.a4()) {
            return jobs.loadTemplate(name);
        }
        // Example: template Faktura on a paper whose getName gives A5 is read from Faktura_A5.
        return jobs.loadTemplateNamed(name, name + "_" + paper.getName());
    }

    // the template's fixed lines, then the data's text
    public void printText(Template template, Report data, Callback completion) throws PrintException {
        StringBuilder sb = new StringBuilder();
        for (String line : template.getLines()) {
            // Every template line ends in a newline, so the data's text always starts on a line of
            // its own.
            sb.append(line).append('\n');
        }
        final String text = sb.append(data.getText()).toString();
        // The text is finished before the job starts, and the job receives it through a supplier
        // that only returns it.
        jobs.printPages(() -> text, settingsOf(data), completion);
    }

    public void printGraphic(Document document, Report data, boolean collate, Callback completion) throws PrintException {
        jobs.printDocument(document, settingsOf(data), collate, completion);
    }

    private static PrintSettings settingsOf(Report data) {
        // Data that also implements PrintSettings sets its own original, copy and copy count; any
        // other data prints as one original.
        return data instanceof PrintSettings ? (PrintSettings) data : SINGLE;
    }
}
