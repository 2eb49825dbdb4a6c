/*
 * Builds a refund invoice from a returned sale and checks what is stored and what is printed, with
 * every collaborator faked. A dynamic proxy stands in for ReceiptProcessor, stubs stand in for the
 * company and the buyer, and a printer writes text files into a temp directory. The test swaps the
 * global AppSettings config for one with an A4 text template and restores it in finally.
 * refundInvoice is a shared helper that runs the same printer against a live ReceiptDbProxy and
 * returns the single new printout.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.InvoiceEditorImplTest.stub;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;

// A refund invoice for a returned sale: lines matched to the invoice, refund capped at the invoiced quantity, stored, then printed.
class RefundInvoicePrinterTest {

    /**
     * Arguments alternate name then value and are read two at a time, so their count must be even.
     */
    static DataMap row(Object... nameValue) {
        DataMap row = new DataMap();
        for (int i = 0; i < nameValue.length; i += 2) {
            row.put((String) nameValue[i], nameValue[i + 1]);
        }
        return row;
    }

    /**
     * Wraps maps as a STRUCT list, the shape expected for fields such as DocItems.
     */
    static DataList rows(DataMap... rows) {
        DataList list = new DataList(ValueType.STRUCT);
        for (DataMap r : rows) {
            list.add(r);
        }
        return list;
    }

    @Test
    void refundInvoiceStoredAndPrinted(@TempDir Path dir) throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        // Both ids are pos 1 pairs: receipt 7 is the sale and receipt 9 is its invoice.
        ProductRef2 receipt = ids.createIntArrayIdentifier(1, 7), invoiceId = ids.createIntArrayIdentifier(1, 9);
        // invoice lines: 3 x product 10 for 30.00 at A, 1 x product 11 for 10.80 at B, from receipt 7 lines 1 and 2
        DataMap invoice = row("customerid", ids.createIntIdentifier(3), "taxPayerId", ids.createIntIdentifier(3), "DocItems", rows(
                row("ProductId", ids.createIntIdentifier(10), "Quantity", 3, "VatRate", 23, "VatSymbol", "A", "TotalBrutto", 30,
                        "SourceDocId", receipt, "SourcePosition", 1),
                row("ProductId", ids.createIntIdentifier(11), "Quantity", 1, "VatRate", 8, "VatSymbol", "B", "TotalBrutto", 10.8,
                        "SourceDocId", receipt, "SourcePosition", 2)));
        // 5 of product 10 returned, 1 kept: capped at the 3 invoiced, 30.00 - 10.00 refunded
        RefundableSale sale = new RefundableSale(row("DocId", receipt, "InvoiceId", invoiceId, "DocItems", rows(row("ProductId", ids.createIntIdentifier(10),
                "Price", 10, "Quantity", 5, "OriginalPrice", 1, "SourceDocId", receipt, "SourcePosition", 1, "CustomerNrNumber", "K-9"))));

        List<DataRecord> stored = new ArrayList<DataRecord>();
        // stub takes method name and return value pairs; the two setters return null.
        CompanyRecord company = stub(CompanyRecord.class, "getName", "Sklep", "getUlicaDomLokal", "Prosta 1", "getZIPCode", "00-001",
                "getCity", "Warszawa", "getNip", "1111111111", "getBankAccount", "PL01", "setBankAccount", null, "setBankName", null);
        Pos72ReceiptDescription bank = new Pos72ReceiptDescription();
        bank.setValue("Bank");
        // The proxy answers only the four calls the printer makes here and passes any other method
        // to the interface's default implementation.
        ReceiptProcessor processor = (ReceiptProcessor) Proxy.newProxyInstance(ReceiptProcessor.class.getClassLoader(),
                new Class<?>[] {ReceiptProcessor.class}, (p, m, a) -> {
                    switch (m.getName()) {
                    case "readInvoiceInfo":
                        // The printer must ask for the invoice named by the sale's InvoiceId;
                        // compareTo returning 0 means it is the same id.
                        assertEquals(0, invoiceId.compareTo((ProductRef2) a[0]));
                        return invoice;
                    case "saveRefundInvoice":
                        // The stored record is captured so its lines can be examined after
                        // printing.
                        stored.add(((PrintableDocumentHandle) a[0]).getRecord());
                        return null;
                    case "readCompanyInfo":
                        return company;
                    case "readInvoiceDescription":
                        return bank;
                    default:
                        return java.lang.reflect.InvocationHandler.invokeDefault(p, m, a);
                    }
                });
        InvoiceParty buyer = stub(InvoiceParty.class, "getId", ids.createIntIdentifier(3), "getName", "Firma", "getTaxId", "5260250274");
        // Customers are looked up through the global context, so the buyer stub is installed
        // there.
        AppContext2.setCustomers(stub(ItemLine.class, "getCustomer", buyer));
        // The ini file selects an A4 text template for the document printer.
        Files.write(dir.resolve("pos.ini"), "[DocumentPrinter]\nTxtTemplateSize=A4\n".getBytes());
        Config before = AppSettings.getConfig();
        AppSettings.setConfig(new Config(dir.resolve("pos.ini").toFile(), null));
        File prints = dir.resolve("prints").toFile();
        StandInPrinter device = new StandInPrinter(prints);
        AppContext2.setDocumentPrinterFactory(new DocumentPrinterFactory(new FilePrinter(device, device, dir.resolve("tpl").toString(),
                new Logger(java.util.logging.Logger.getLogger("print")), false), true));
        try {
            RefundInvoicePrinter printer = new RefundInvoicePrinter(sale, null, processor, null, "Kasjer", "K1");
            printer.print(new PrintRequest());

            RecordList lines = stored.get(0).getList("DocItems");
            // Only product 10 was returned, so the product 11 line of the invoice does not appear.
            assertEquals(1, lines.size());
            DataRecord line = (DataRecord) lines.get(0);
            assertEquals(AmountFactory.of(3), line.getAmount("Quantity"));
            // The same 20.00 shows up as the VAT A total on the printout checked below.
            assertEquals(AmountFactory.parse("20.00"), line.getAmount("CashValue"));
            String text = Files.readString(prints.listFiles()[0].toPath());
            // Passing the text as the message shows the whole printout when the check fails.
            assertTrue(text.contains("Nabywca: Firma") && text.contains("Numery klienta: K-9") && text.contains("VAT A: 20.00"), text);
        } finally {
            // Restoring the previous config keeps the swapped settings from reaching other tests.
            AppSettings.setConfig(before);
        }
    }

    // the refund invoice for the sale of that receipt, made over the started program's ReceiptDbProxy, stored and printed; its printout
    static String refundInvoice(ReceiptDbProxy db, ProductRef2 receipt, Path prints) throws Exception {
        // Files present before printing are remembered, so the new printout can be picked out and
        // exactly one new file is required.
        List<String> before = java.util.Arrays.asList(prints.toFile().list());
        RefundableSale sale = db.readReturn(receipt);
        // The same ReceiptDbProxy serves as the processor that reads the invoice and stores the
        // refund.
        RefundInvoicePrinter printer = new RefundInvoicePrinter(sale, null, db, null, "Kasjer", "K1");
        printer.print(new PrintRequest());
        File[] made = prints.toFile().listFiles((d, name) -> !before.contains(name));
        assertEquals(1, made.length);
        return Files.readString(made[0].toPath());
    }
}
