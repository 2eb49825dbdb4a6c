/*
 * Builds the text of a packaging rotation document from a stored record and sends it to the
 * graphic document printer. createDocument reads DocNr, DocItems and TotalBrutto from the record,
 * filling absent values with an empty string or zero, and wraps the finished text in a Report
 * lambda. printTo calls createDocument and hands the report to the printer with the
 * PackageRotation template on A4. It then moves the progress window to its end and closes it.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.Session;

// A package rotation document (returnable packaging given and taken back) printed with an invoice.
public class PackageDocument {

    private final DataRecord record;
    private final DataRequest kind;
    private final Session session;

    public PackageDocument(DataRecord record, DataRequest kind, Session session) {
        this.record = record;
        this.kind = kind;
        this.session = session;
    }

    public DataRequest getKind() {
        return kind;
    }

    // the document's text: number, shop, packaging lines and total
    public Report createDocument(DocumentDataSource source, CompanyRecord shop, boolean original) {
        StringBuilder sb = new StringBuilder();
        sb.append("Obrot opakowaniami ").append(record.hasValue("DocNr") ? record.getString("DocNr") : "").append('\n');
        // A copy (original false) gets a KOPIA line straight after the number line.
        if (!original) {
            sb.append("KOPIA\n");
        }
        if (shop != null) {
            sb.append(shop.getName()).append(", NIP ").append(shop.getNip()).append('\n');
        }
        if (record.hasValue("DocItems")) {
            RecordList items = record.getList("DocItems");
            // Items are numbered from 1, so the item at index 2 starts with "3. ".
            for (int i = 0; i < items.size(); i++) {
                DataRecord item = (DataRecord) items.get(i);
                // An item without Name shows its ProductId value instead, and a missing Quantity
                // prints as zero.
                sb.append(i + 1).append(". ").append(item.hasValue("Name") ? item.getString("Name") : String.valueOf(item.getValue("ProductId")))
                        .append(' ').append(item.hasValue("Quantity") ? item.getAmount("Quantity") : AmountFactory.ZERO).append('\n');
            }
        }
        sb.append("Razem: ").append(record.hasValue("TotalBrutto") ? record.getAmount("TotalBrutto") : AmountFactory.ZERO).append('\n');
        // The text is fixed here, so the returned report always yields the same string even if the
        // record changes later.
        final String text = sb.toString();
        return () -> text;
    }

    // prints on the graphic document printer (used when no text printer is available)
    public void printTo(DocumentDataSource source, ProgressWindow progress, CompanyRecord shop, boolean original) throws PrintException {
        DocumentPrinterFactory printers = AppContext2.getGraphicPrinters();
        // With no printer or an unavailable one, this throws before printing, and the progress
        // window is left open.
        if (printers == null || !printers.isAvailable()) {
            throw new PrintException("Brak drukarki dokument\u00f3w");
        }
        printers.printGraphic(printers.getGraphicTemplate("PackageRotation", PaperSize.a4()), createDocument(source, shop, original), false,
                new Callback());
        // The progress is moved to its maximum only after printGraphic has returned.
        progress.setPosition(progress.getMaximum());
        progress.close();
    }
}
