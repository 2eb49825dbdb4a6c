/*
 * Builds the printed text of a refund invoice from a RefundDocument, the seller's company record
 * and a totals map supplied by the caller, and answers the print settings itself. getText reads
 * the document as it stands at the moment it is called, so the correction's own number appears
 * only once the document has a save result.
 */
package unnamed;

import java.util.Map;

// What a refund invoice prints: seller, buyer and payer, the lines, the totals by VAT symbol and the clerk; printed once, as the original.
public class RefundInvoiceTemplateData implements Report, PrintSettings {

    private final RefundDocument document;
    private final CompanyRecord seller;
    /**
     * The totals are printed as given and not checked against the lines, while the final sum comes
     * from document.getTotal().
     */
    private final Map<String, Amount> totals;
    private final String clerkName;
    private final String clerkCode;

    public RefundInvoiceTemplateData(RefundDocument document, CompanyRecord seller, Map<String, Amount> totals, String clerkName, String clerkCode) {
        this.document = document;
        this.seller = seller;
        this.totals = totals;
        this.clerkName = clerkName;
        this.clerkCode = clerkCode;
    }

    @Override
    public String getText() {
        StringBuilder sb = new StringBuilder();
        // Before the document is stored, the correction number is empty. The invoice number falls
        // back to the text of the invoice ref when the invoice info lacks DocNumber.
        sb.append("Faktura korygujaca ").append(number(document.getSaveResult(), "")).append(" do faktury ")
                .append(number(document.getInvoiceInfo(), String.valueOf(document.getInvoiceRef()))).append('\n');
        // Without a seller, both the seller line and the bank account line are left out.
        if (seller != null) {
            sb.append("Sprzedawca: ").append(seller.getName()).append(", ").append(seller.getUlicaDomLokal()).append(", ")
                    .append(seller.getZIPCode()).append(' ').append(seller.getCity()).append(", NIP ").append(seller.getNip()).append('\n');
            sb.append("Konto: ").append(seller.getBankAccount()).append('\n');
        }
        appendParty(sb, "Nabywca", document.getBuyer());
        appendParty(sb, "Platnik", document.getPayer());
        // The customer numbers line appears only when that text is not empty.
        if (document.getCustomerNrNumbers().length() > 0) {
            sb.append("Numery klienta: ").append(document.getCustomerNrNumbers()).append('\n');
        }
        for (RefundLine line : document.getLines()) {
            // Lines are numbered from 1 as index + 1, with amounts printed in the form Amount
            // gives them. Index 0, 2 x 3.50 = 7.00 with symbol A prints "1. <product> 2 x 3.50 =
            // 7.00 A".
            sb.append(line.getIndex() + 1).append(". ").append(line.getProduct()).append(' ').append(line.getRefundAmount())
                    .append(" x ").append(line.getPrice()).append(" = ").append(line.getCashValue()).append(' ')
                    .append(line.getTaxSymbol()).append('\n');
        }
        for (Map.Entry<String, Amount> total : totals.entrySet()) {
            sb.append("VAT ").append(total.getKey()).append(": ").append(total.getValue()).append('\n');
        }
        sb.append("Razem: ").append(document.getTotal()).append('\n');
        sb.append("Wystawil: ").append(clerkName).append(" (").append(clerkCode).append(")\n");
        return sb.toString();
    }

    // the DocNumber of the stored document, else the text given
    private static String number(DataRecord stored, String otherwise) {
        return stored != null && stored.hasValue("DocNumber") ? stored.getString("DocNumber") : otherwise;
    }

    private static void appendParty(StringBuilder sb, String label, InvoiceParty party) {
        // A null party prints no line at all.
        if (party != null) {
            sb.append(label).append(": ").append(party.getName()).append(", NIP ").append(party.getTaxId()).append('\n');
        }
    }

    @Override
    public boolean isOriginal() {
        return true;
    }

    @Override
    public boolean isCopy() {
        return false;
    }

    @Override
    public int getCopies() {
        return 1;
    }

    // the table section "lines" prints once per line
    @Override
    public int getCount(String key) {
        return "lines".equals(key) ? document.getLines().size() : 1;
    }
}
