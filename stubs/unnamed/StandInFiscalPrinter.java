// Stand-in for the fiscal printer as invoices use it (Printers/VATInvoice = FiscalPrinter), which
// can't be had here: each invoice sent to it is written to a new text file in a folder, so it can be read back.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Renders each invoice as plain text and writes it to its own UTF-8 file in the folder, named from
 * the current time and the counter. printVatInvoice numbers its result from that same counter, and
 * write then increments the counter again. So a first call returns FV/1 and writes
 * fiscal-<time>-2.txt. The other three methods return fixed values or do nothing.
 */
public class StandInFiscalPrinter implements FiscalInvoicePrinter {

    private final File folder;
    private int count = 0;

    public StandInFiscalPrinter(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    // folder named by the setting StandInPrinter.DIR_SETTING (default: <tmp>/pcpos7-prints)
    public static StandInFiscalPrinter fromSettings() {
        String dir = Settings.getInstance().get(StandInPrinter.DIR_SETTING, new File(System.getProperty("java.io.tmpdir"), "pcpos7-prints").getPath());
        return new StandInFiscalPrinter(new File(dir));
    }

    @Override
    public synchronized void printInvoice(InvoiceDocument invoice, CustomerRecord customer, CustomerRecord payer, String number,
            CompanyRecord seller, boolean salesTransaction, boolean copy) throws PrintException {
        StringBuilder sb = new StringBuilder(copy ? "KOPIA\n" : "");
        sb.append("faktura ").append(number).append(salesTransaction ? " (sprzedaz)" : "").append('\n');
        if (customer != null) {
            sb.append("nabywca ").append(customer.getName()).append(" NIP ").append(customer.getTaxId()).append('\n');
        }
        for (int i = 0; i < invoice.getItemCount(); i++) {
            ReceiptItem line = invoice.getItem(i);
            sb.append(line.getProductId()).append(' ').append(line.getQuantity()).append(' ').append(line.getValue()).append(' ')
                    .append(line.getTaxSymbol()).append('\n');
        }
        sb.append("razem ").append(invoice.getTotalGross()).append(" VAT ").append(invoice.getTotalTax()).append('\n');
        write(sb);
    }

    @Override
    public synchronized FiscalPrintResult printVatInvoice(SaleModule job, PrintMessage[] messages, boolean copy, boolean fiscal,
            CompanyRecord seller, PrinterConfig config) throws PrintException {
        StringBuilder sb = new StringBuilder(copy ? "KOPIA\n" : "");
        sb.append("faktura ").append(job.sale.getDocNumber()).append(fiscal ? " (sprzedaz)" : "").append(" drukarka ").append(job.printerName)
                .append(config == null ? "" : " stanowisko " + config.getStationName()).append('\n');
        if (job.buyer != null) {
            sb.append("nabywca ").append(job.buyer.getName()).append(" NIP ").append(job.buyer.getTaxId()).append('\n');
        }
        for (Object item : job.lines) {
            DocumentLine line = (DocumentLine) item;
            sb.append(line.getProductId()).append(' ').append(line.getCorrectedQuantity()).append(' ').append(line.getValue()).append('\n');
        }
        for (PrintMessage message : messages) {
            sb.append(message.getText()).append('\n');
        }
        int number = ++count;
        write(sb);
        return new FiscalPrintResult(true, true, number, 0, "FV/" + number);
    }

    @Override
    public Integer getDefaultPaymentForm() {
        return Integer.valueOf(0);
    }

    @Override
    public void finishPrintout() {
    }

    @Override
    public FiscalPrinterStatus getStatus() {
        return new FiscalPrinterStatus(true);
    }

    private void write(StringBuilder sb) throws PrintException {
        File file = new File(folder, "fiscal-" + System.currentTimeMillis() + "-" + (++count) + ".txt");
        try {
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new PrintException("B\u0142\u0105d zapisu wydruku " + file, e);
        }
    }
}
