/*
 * Gives SettingsSource access to the document's print settings, passing each getter and setter
 * straight to getPrintSettings(). It also handles lazy creation of the invoice's two cached name
 * lists: dokument as an ItemNameList and platnosc as an ItemNameListLearning. Each is built on
 * first request and reused until other code sets the field back to null, as NormalSaleController
 * does after a buyer change.
 */
package unnamed;

class SettingsAdapter implements SettingsSource {

    SettingsAdapter(VatInvoiceDocument invoice) {
        this.invoice = invoice;
    }
    final VatInvoiceDocument invoice;
    
    @Override
    public ItemNames getDictionaryItems() {
        // Building on demand means the list reflects the buyer at the first request after a reset.
        // An ItemNameList reads the buyer's names in its constructor and again only when new text
        // is entered.
        if (invoice.dokument == null) {
            invoice.dokument = new ItemNameList(invoice);
        }
        return invoice.dokument;
    }

    @Override
    public ItemNames getPriceItems() {
        if (invoice.platnosc == null) {
            // The learning list also reads the learning switch from AppSettings when constructed,
            // so a changed setting takes effect only after the cache is cleared.
            invoice.platnosc = new ItemNameListLearning(invoice);
        }
        return invoice.platnosc;
    }

    @Override
    public String getHeader() {
        return invoice.saleDocument.getPrintSettings().getHeader();
    }

    @Override
    public String getFooter() {
        return invoice.saleDocument.getPrintSettings().getFooter();
    }

    @Override
    public String getComment() {
        return invoice.saleDocument.getPrintSettings().getComment();
    }

    @Override
    public String getItemName() {
        return invoice.saleDocument.getPrintSettings().getItemName();
    }

    @Override
    public String getPriceName() {
        return invoice.saleDocument.getPrintSettings().getPriceName();
    }

    @Override
    public boolean isActive() {
        return invoice.saleDocument.getPrintSettings().isActive();
    }

    @Override
    public boolean isDefault() {
        return invoice.saleDocument.getPrintSettings().isDefault();
    }

    @Override
    public boolean isPrintable() {
        return invoice.saleDocument.getPrintSettings().isPrintable();
    }

    @Override
    public boolean isVisible() {
        return invoice.saleDocument.getPrintSettings().isVisible();
    }

    @Override
    public boolean isEditable() {
        return invoice.saleDocument.getPrintSettings().isEditable();
    }

    @Override
    public void setHeader(String value) {
        invoice.saleDocument.getPrintSettings().setHeader(value);
    }

    @Override
    public void setFooter(String value) {
        invoice.saleDocument.getPrintSettings().setFooter(value);
    }

    @Override
    public void setComment(String value) {
        invoice.saleDocument.getPrintSettings().setComment(value);
    }

    @Override
    public void setItemName(String value) {
        invoice.saleDocument.getPrintSettings().setItemName(value);
    }

    @Override
    public void setPriceName(String value) {
        invoice.saleDocument.getPrintSettings().setPriceName(value);
    }
}
