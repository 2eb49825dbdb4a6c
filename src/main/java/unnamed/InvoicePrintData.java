/*
 * Renders an invoice to receipts as plain text and also answers the print settings for it. getText
 * walks the invoice's items, then its per-rate VAT summary, its totals and its payment type; the
 * packaging line and the party lines are optional. Copy state comes only from copyLabel: null
 * means an original and anything else means a copy. Exactly one printout is requested either way.
 */
package unnamed;

import java.util.Map;

// What an invoice to receipts prints: number, parties, lines, VAT totals by rate, total and payment.
class InvoicePrintData implements Report, PrintSettings {

    private final InvoiceDocument invoice;
    private final CustomerRecord customer;
    private final CustomerRecord seller;
    private final CompanyRecord shop;
    private final String number;
    private final String series;
    private final String operatorName;
    private final String copyLabel;
    private final boolean printMargin;
    private final boolean withoutPackaging;
    private final DataMap packagingInfo;

    // copyLabel: the duplicate label of a copy, null for the original; printMargin: print each line's discount
    InvoicePrintData(InvoiceDocument invoice, CustomerRecord customer, CustomerRecord seller, CompanyRecord shop, String number,
            String series, String operatorName, String copyLabel, boolean printMargin, boolean withoutPackaging, DataMap packagingInfo) {
        this.invoice = invoice;
        this.customer = customer;
        this.seller = seller;
        this.shop = shop;
        this.number = number;
        this.series = series;
        this.operatorName = operatorName;
        this.copyLabel = copyLabel;
        this.printMargin = printMargin;
        this.withoutPackaging = withoutPackaging;
        this.packagingInfo = packagingInfo;
    }

    @Override
    public String getText() {
        StringBuilder sb = new StringBuilder();
        // Number and series are appended as they are, so a null shows as the text "null".
        sb.append("Faktura VAT ").append(number).append(" seria ").append(series).append('\n');
        if (copyLabel != null) {
            sb.append(copyLabel).append('\n');
        }
        if (invoice.getSaleDate() != null) {
            sb.append("Data sprzedazy: ").append(invoice.getSaleDate().format("dd.MM.yyyy")).append('\n');
        }
        // The bank account line is written only together with the shop line.
        if (shop != null) {
            sb.append("Sprzedawca: ").append(shop.getName()).append(", NIP ").append(shop.getNip()).append('\n');
            sb.append("Konto: ").append(shop.getBankAccount()).append('\n');
        }
        // The customer prints as Nabywca and the seller record as Platnik, and either line is
        // skipped when its record is null.
        party(sb, "Nabywca", customer);
        party(sb, "Platnik", seller);
        for (int i = 0; i < invoice.getItemCount(); i++) {
            ReceiptItem line = invoice.getItem(i);
            // Falls back to the product id when the line has no product object.
            String name = line.getProduct() != null ? line.getProduct().getName() : String.valueOf(line.getProductId());
            sb.append(i + 1).append(". ").append(name).append(' ').append(line.getQuantity()).append(" x ").append(line.getUnitPrice())
                    .append(" = ").append(line.getValue()).append(' ').append(line.getTaxSymbol()).append('\n');
            // The discount line appears only when printMargin is set and the discount is non-zero.
            if (printMargin && line.getDiscount().isNonZero()) {
                sb.append("   rabat ").append(line.getDiscount()).append('\n');
            }
        }
        // The rates come from the gross map, and each rate needs a matching entry in the tax map.
        // Net is derived per rate, so gross 123.00 with VAT 23.00 prints netto 100.00.
        Map<Amount, Amount> tax = invoice.getTaxByRate();
        for (Map.Entry<Amount, Amount> gross : invoice.getGrossByRate().entrySet()) {
            Amount vat = tax.get(gross.getKey());
            sb.append("VAT ").append(gross.getKey()).append("%: netto ").append(gross.getValue().subtract(vat)).append(" VAT ")
                    .append(vat).append(" brutto ").append(gross.getValue()).append('\n');
        }
        sb.append("Razem netto ").append(invoice.getTotalNet()).append(" VAT ").append(invoice.getTotalTax()).append('\n');
        sb.append("Do zaplaty: ").append(invoice.getTotalGross()).append(" (").append(invoice.getPaymentType()).append(")\n");
        // withoutPackaging suppresses the package rotation line even when packagingInfo holds an
        // OONumber.
        if (!withoutPackaging && packagingInfo != null && packagingInfo.hasValue("OONumber")) {
            sb.append("Obrot opakowaniami: ").append(packagingInfo.getString("OONumber")).append('\n');
        }
        sb.append("Wystawil: ").append(operatorName).append('\n');
        return sb.toString();
    }

    private static void party(StringBuilder sb, String label, CustomerRecord party) {
        if (party != null) {
            sb.append(label).append(": ").append(party.getName()).append(", ").append(party.getAddress()).append(", NIP ")
                    .append(party.getTaxId()).append('\n');
        }
    }

    @Override
    public boolean isOriginal() {
        return copyLabel == null;
    }

    @Override
    public boolean isCopy() {
        return copyLabel != null;
    }

    @Override
    public int getCopies() {
        // Always one copy, whether original or duplicate.
        return 1;
    }

    @Override
    public int getCount(String key) {
        // Only the key "lines" is counted, as the invoice's item count; every other key gives 1.
        return "lines".equals(key) ? invoice.getItemCount() : 1;
    }
}
