/*
 * Offers the buyer's price names for selection and records the chosen name in the document's print
 * settings, reading a parallel array of price tables alongside the names. When the invoice
 * settings enable learning, a new name is stored through LearnedItemNames under a key built from
 * the text, and only when that key is new. Otherwise the name goes straight into the buyer's price
 * names. After either kind of addition, names and tables are reread from the buyer.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class ItemNameListLearning implements ItemNames {

    private ItemNameArray items;
    /**
     * Entry i belongs to name i in items. Null when there is no buyer, and partly filled if
     * reading stops midway.
     */
    private ItemPriceTable[] prices;
    private boolean learning;

    public ItemNameListLearning(VatInvoiceDocument invoice) {

        this.invoice = invoice;
        items = new StringItemNames();
        prices = null;
        learning = false;

        if (invoice.saleDocument.getBuyer() == null) {
            return;
        }

        try {

            int countElements = invoice.saleDocument.getBuyer().getPriceNameCount();
            
            String[] tmpItemNames = new String[countElements];
            prices = new ItemPriceTable[countElements];
            for (int i = 0; i < tmpItemNames.length; i++) {
                tmpItemNames[i] = invoice.saleDocument.getBuyer().getPriceName(i);
                prices[i] = invoice.saleDocument.getBuyer().getPriceTable(i);
            }

            items = new StringItemNames(tmpItemNames);

        } catch (ReceiptException2 ex) {

            ex.printStackTrace();
        }
        
        // Read only when a buyer exists; the early return above leaves learning false, and without
        // a buyer enterText never reaches the learning branch anyway.
        learning = AppSettings.getInstance().getInvoiceSettings().isLearningEnabled();
        
    }

    @Override
    public ItemNameArray getItems() {
        return items;
    }

    @Override
    public void selectItem(int index) {
        if (index >= 0 && index < items.getCount()) {
            invoice.saleDocument.getPrintSettings().setPriceName(items.getItem(index));
        }
    }

    @Override
    public void enterText(String itemText) {

        invoice.saleDocument.getPrintSettings().setPriceName(itemText);

        for (int i = 0; i < items.getCount(); i++) {
            if (itemText.compareToIgnoreCase(items.getItem(i)) == 0) {
                return;
            }
        }

        if (invoice.saleDocument.getBuyer() != null
                && itemText.trim().length() > 0) {

            // Without learning, every new non-blank name is added to the buyer and the invoice is
            // marked for sync.
            if (!learning) {

                invoice.pendingSync = true;

                invoice.saleDocument.getBuyer().addPriceName(itemText);
                
            } else {

                LearnedItemNames learnedItems = new LearnedItemNames(invoice.saleDocument.getBuyer());
                String key = learnedItems.createKey(itemText);
                // A key already present means the name is neither added nor flagged for sync,
                // though the list is still reread below.
                if (!learnedItems.exists(key, -1)) {

                    learnedItems.addEntry(itemText, key);
                    invoice.pendingSync = true;
                }

            }

            // odswiez liste nazw
            try {
                
                // Rebuilds both arrays together so positions keep matching after the buyer's list
                // grows.
                int countElements = invoice.saleDocument.getBuyer().getPriceNameCount();
            
                String[] tmpItemNames = new String[countElements];
                prices = new ItemPriceTable[countElements];
                for (int i = 0; i < tmpItemNames.length; i++) {
                    tmpItemNames[i] = invoice.saleDocument.getBuyer().getPriceName(i);
                    prices[i] = invoice.saleDocument.getBuyer().getPriceTable(i);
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
        return invoice.saleDocument.getPrintSettings().getPriceName();
    }
    final VatInvoiceDocument invoice;
}
