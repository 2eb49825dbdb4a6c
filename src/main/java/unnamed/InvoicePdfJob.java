/*
 * Holds everything needed for one VAT invoice printout and renders it as plain text through
 * Report.getText. The text is built top to bottom in a fixed order, skipping each optional part
 * whose value is null. The total is summed from the printed lines rather than read from the sale.
 * Only the number and the fiscal number have getters; every other value is read by getText alone.
 */
package unnamed;

import java.util.List;

import pl.com.galnolix.pos72db.VatRecord;

/**
 * One VAT invoice as printed on a text or graphic printer or queued for a PDF: the sale, its printed
 * lines, both parties, the seller, the issuer, the number, the payment form, the duplicate label,
 * the fiscal printout's number and the package rotation document.
 */
public class InvoicePdfJob implements Report {

    private final SaleDocument sale;
    private final List<?> lines;
    private final CustomerRecord recipient;
    private final CustomerRecord buyer;
    private final PrinterVatNumbers vatNumbers;
    private final CompanyRecord seller;
    private final String issuer;
    private final String number;
    private final Integer paymentForm;
    private final String duplicateLabel;
    private final String fiscalNumber;
    private final VatRecord vatRecord;
    private final String saleDate;
    private final DataMap packageInfo;

    public InvoicePdfJob(SaleDocument sale, List<?> lines, CustomerRecord recipient, CustomerRecord buyer,
            PrinterVatNumbers vatNumbers, CompanyRecord seller, String issuer, String number, Integer paymentForm,
            String duplicateLabel, String fiscalNumber, VatRecord vatRecord, String saleDate, DataMap packageInfo) {
        this.sale = sale;
        this.lines = lines;
        this.recipient = recipient;
        this.buyer = buyer;
        this.vatNumbers = vatNumbers;
        this.seller = seller;
        this.issuer = issuer;
        this.number = number;
        this.paymentForm = paymentForm;
        this.duplicateLabel = duplicateLabel;
        this.fiscalNumber = fiscalNumber;
        this.vatRecord = vatRecord;
        this.saleDate = saleDate;
        this.packageInfo = packageInfo;
    }

    public String getNumber() {
        return number;
    }

    public String getFiscalNumber() {
        return fiscalNumber;
    }

    // the invoice as text: header, parties, one line per printed item, total, payment and package rotation
    @Override
    public String getText() {
        StringBuilder sb = new StringBuilder();
        // A null number leaves the header as just "Faktura VAT ", and this line is always printed.
        sb.append("Faktura VAT ").append(number == null ? "" : number).append('\n');
        if (duplicateLabel != null) {
            sb.append(duplicateLabel).append('\n');
        }
        if (saleDate != null) {
            sb.append("Data sprzedazy ").append(saleDate).append('\n');
        }
        if (seller != null) {
            sb.append("Sprzedawca ").append(seller.getName()).append(", NIP ").append(seller.getNip()).append('\n');
        }
        // The buyer comes before the recipient, and appendParty writes nothing for a null party.
        appendParty(sb, "Nabywca", buyer);
        appendParty(sb, "Odbiorca", recipient);
        // This is a running total, so lines worth 10.00 and 5.50 print "Razem 15.50".
        Amount total = AmountFactory.ZERO;
        int ordinal = 0;
        for (Object item : lines) {
            // Every element must be a DocumentLine or the cast throws ClassCastException, and a
            // null list fails at the loop.
            DocumentLine line = (DocumentLine) item;
            Amount value = line.getValue();
            total = total.add(value);
            // The pre-increment numbers lines from 1, and the VAT symbol is looked up in
            // vatNumbers, which must be set whenever there are lines.
            sb.append(++ordinal).append(". ").append(line.getProductId()).append(' ').append(line.getCorrectedQuantity())
                    .append(" x ").append(line.getRetailPriceGross()).append(" = ").append(value).append(' ')
                    .append(vatNumbers.getSymbol(line.getTaxRates())).append('\n');
        }
        sb.append("Razem ").append(total).append('\n');
        if (paymentForm != null) {
            sb.append("Forma platnosci ").append(paymentForm).append('\n');
        }
        // An empty fiscal number is skipped just like a null one.
        if (fiscalNumber != null && !fiscalNumber.isEmpty()) {
            sb.append("Wydruk fiskalny ").append(fiscalNumber).append('\n');
        }
        // The package rotation line appears only when packageInfo holds an OONumber value.
        if (packageInfo != null && packageInfo.hasValue("OONumber")) {
            sb.append("Obrot opakowaniami ").append(packageInfo.getString("OONumber")).append('\n');
        }
        if (issuer != null) {
            sb.append("Wystawil ").append(issuer).append('\n');
        }
        return sb.toString();
    }

    /**
     * Writes one "role name, NIP taxId" line, or nothing for a null party.
     */
    private static void appendParty(StringBuilder sb, String role, CustomerRecord party) {
        if (party != null) {
            sb.append(role).append(' ').append(party.getName()).append(", NIP ").append(party.getTaxId()).append('\n');
        }
    }
}
