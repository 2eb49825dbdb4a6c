// Stand-in for the printers (dot-matrix text printer and graphic document printer), which
// can't be had here: each print is written to a new text file in a folder, so it can be read back.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StandInPrinter implements PrinterDevice, PrintEngine {

    // setting naming the folder prints are written to
    public static final String DIR_SETTING = "StandInPrinterDir";

    private final File folder;
    private int count = 0;

    public StandInPrinter(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    // folder named by the setting DIR_SETTING (default: <tmp>/pcpos7-prints)
    public static StandInPrinter fromSettings() {
        String dir = Settings.getInstance().get(DIR_SETTING, new File(System.getProperty("java.io.tmpdir"), "pcpos7-prints").getPath());
        return new StandInPrinter(new File(dir));
    }

    // the program's printers over this stand-in (text: the dot-matrix one), their templates in <folder>-templates
    public DocumentPrinterFactory printers(boolean text) {
        return new DocumentPrinterFactory(new FilePrinter(this, this, folder.getPath() + "-templates", AppContext2.getLogger(), false), text);
    }

    @Override
    public void print(Report report, PrintSettings settings) throws PrintException {
        write("text", report.getText(), settings);
    }

    @Override
    public void print(Document document, PrintSettings settings, int copies, boolean collate, boolean autoSize) throws PrintException {
        StringBuilder sb = new StringBuilder("document " + document.getName() + " copies=" + copies + "\n");
        for (PageSection section : document.getSections()) {
            sb.append(section.getType()).append(' ').append(section.getKey()).append('\n');
        }
        write("graphic", sb.toString(), settings);
    }

    private synchronized void write(String kind, String text, PrintSettings settings) throws PrintException {
        String head = (settings != null && settings.isCopy() ? "KOPIA\n" : "") + (settings != null && settings.isOriginal() ? "ORYGINAŁ\n" : "");
        File file = new File(folder, kind + "-" + System.currentTimeMillis() + "-" + (++count) + ".txt");
        try {
            Files.write(file.toPath(), (head + text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new PrintException("Błąd zapisu wydruku " + file, e);
        }
    }
}
