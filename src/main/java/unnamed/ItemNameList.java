/*
 * Keeps the list of item names stored on the buyer, together with the item name chosen for
 * printing. The constructor copies the buyer's names into a StringItemNames array. Selecting or
 * typing a name writes it to the document's print settings. A typed, non-blank name not already in
 * the list (compared without case) is added to the buyer, the invoice is flagged pendingSync, and
 * the copy is rebuilt.
 */
package unnamed;

class ItemNameList implements ItemNames {

    private ItemNameArray items;

    public ItemNameList(VatInvoiceDocument invoice) {

        this.invoice = invoice;
        // Starts empty, so a document without a buyer, or a failed read, still yields a usable
        // empty list.
        items = new StringItemNames();

        if (invoice.saleDocument.getBuyer() == null) {
            return;
        }

        try {

            String[] tmpItemNames = new String[invoice.saleDocument.getBuyer().getItemNameCount()];
            for (int i = 0; i < tmpItemNames.length; i++) {
                tmpItemNames[i] = invoice.saleDocument.getBuyer().getItemName(i);
            }

            items = new StringItemNames(tmpItemNames);

        } catch (ReceiptException2 ex) {

            ex.printStackTrace();
        }

    }

    @Override
    public ItemNameArray getItems() {
        return items;
    }

    @Override
    public void selectItem(int index) {
        // Out-of-range indexes are ignored, leaving the current print name as it is.
        if (index >= 0 && index < items.getCount()) {
            invoice.saleDocument.getPrintSettings().setItemName(items.getItem(index));
        }
    }

    @Override
    public void enterText(String itemText) {

        // The print setting is updated even for blank or already known text; only the buyer's list
        // is guarded against those.
        invoice.saleDocument.getPrintSettings().setItemName(itemText);

        for (int i = 0; i < items.getCount(); i++) {
            if (itemText.compareToIgnoreCase(items.getItem(i)) == 0) {
                return;
            }
        }

        if (invoice.saleDocument.getBuyer() != null
                && itemText.trim().length() > 0) {

            invoice.pendingSync = true;

            invoice.saleDocument.getBuyer().addItemName(itemText);

            // odswiez liste nazw
            try {
                String[] tmpItemNames = new String[invoice.saleDocument.getBuyer().getItemNameCount()];
                for (int i = 0; i < tmpItemNames.length; i++) {
                    tmpItemNames[i] = invoice.saleDocument.getBuyer().getItemName(i);
                }

                items = new StringItemNames(tmpItemNames);

            } catch (ReceiptException2 ex) {

                ex.printStackTrace();

                // ignoruj
            }

        }
    }

    @Override
    public String getText() {
        return invoice.saleDocument.getPrintSettings().getItemName();
    }
    final VatInvoiceDocument invoice;
}
