/*
 * Most members are static. open reads a document by reference through
 * AppSettings.getDataSource().findRecord, throws RecordException when nothing is found, and shows
 * a modal RecordView titled by titleOf. Each print helper hands the reference and one fixed type
 * code to Settings.getInstance().printDocument. openRecord and prepareRecord work on a record the
 * caller already holds, and getSettings turns a configuration entry into a DocumentSettings.
 * RecordView lays the record out as Swing tables once, at construction.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

/**
 * Opens and prints the documents chosen in the back-office lists. A document is read from the
 * document store (AppSettings.getDataSource) and shown read-only in the list window; printing goes
 * through Settings.printDocument with the document's type. An instance keeps the document selected
 * in a document list window.
 */
public class DocumentActions extends SelectedItemActions {

    // document types of the summary list
    static final int CUSTOMER_ORDER = 33;
    /**
     * Each code is passed by exactly one print helper; CUSTOMER_ORDER goes with printRecord and
     * EXTERNAL_RELEASE with printCashDocument, so helper names do not always match constant names.
     */
    static final int RECEIPT_VIEW = 1001;
    static final int CARD_VIEW = 1002;
    static final int FISCAL_VIEW = 1003;
    static final int WAYBILL = 1004;
    static final int CORRECTION = 1005;
    static final int ORDER = 1007;
    static final int TRANSFER = 1008;
    static final int STOCK_COUNT = 1009;
    static final int INVENTORY = 1012;
    static final int EXTERNAL_RELEASE = 1015;

    private final DocumentLoader loader;

    /**
     * Only the loader is stored here; the button factory and the receipt context go to
     * SelectedItemActions.
     */
    public DocumentActions(DocumentLoader loader, ButtonFactory buttonFactory, ReceiptContext context) {
        super(buttonFactory, context);
        this.loader = loader;
    }

    // a receipt-kind document (types 1, 13, 14, 15)
    public static void openByType(DocumentDialog dialog, ProductRef2 ref, int type) {
        // Type 1 is titled as a receipt, and any other type shows its number, so type 13 with
        // DocNr A-7 ends up titled "Dokument (typ 13) A-7" after titleOf.
        open(ref, dialog, type == 1 ? "Paragon" : "Dokument (typ " + type + ")");
    }

    // a document with its lines (refunds, invoices to receipts, the named lists)
    public static void showList(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Dokument");
    }

    /**
     * Does the same as showList with the arguments swapped; both use the generic kind title.
     */
    public static void showDocument(DocumentDialog dialog, ProductRef2 ref) {
        open(ref, dialog, "Dokument");
    }

    // shows an already read document; a missing one (null) is a RecordException
    public static void openRecord(DataRecord rec, DocumentDialog dialog, boolean modal) {
        if (rec == null) {
            throw new RecordException("Nie znaleziono dokumentu w bazie");
        }
        // Unlike open, the caller picks modality here; DocumentHelper passes false.
        dialog.show(new RecordView(titleOf("Dokument", rec), rec), modal);
    }

    /**
     * This and the openX helpers below differ only in the kind word of the title; each reads by
     * reference, fails with RecordException when the record is missing, and shows the view
     * modally.
     */
    public static void openReceiptView(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Paragon");
    }

    public static void openCardView(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Karta");
    }

    public static void openFiscalView(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Dokument fiskalny");
    }

    public static void openWaybill(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "List przewozowy");
    }

    public static void openCorrection(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Korekta");
    }

    public static void openOrder(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Zamówienie");
    }

    public static void openTransfer(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Przesunięcie towaru");
    }

    public static void openStockCount(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Spis z natury");
    }

    public static void openInventory(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Inwentaryzacja");
    }

    public static void openExternalRelease(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Wydanie zewnętrzne");
    }

    public static void openInternalDeliveryReturn(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Zwrot do dostawy wewnętrznej");
    }

    public static void openSupplierReturn(ProductRef2 ref, DocumentDialog dialog) {
        open(ref, dialog, "Zwrot do dostawcy");
    }

    public static void printRecord(ProductRef2 ref) {
        Settings.getInstance().printDocument(ref, CUSTOMER_ORDER);
    }

    /**
     * The print helpers other than printCorrection let any exception from printDocument reach
     * their caller.
     */
    public static void printReceiptView(ProductRef2 ref) {
        Settings.getInstance().printDocument(ref, RECEIPT_VIEW);
    }

    public static void printCardView(ProductRef2 ref) {
        Settings.getInstance().printDocument(ref, CARD_VIEW);
    }

    public static void printFiscalView(ProductRef2 ref) {
        Settings.getInstance().printDocument(ref, FISCAL_VIEW);
    }

    public static void printWaybill(ProductRef2 ref) {
        Settings.getInstance().printDocument(ref, WAYBILL);
    }

    // a failed print of a correction is shown in the dialog
    public static void printCorrection(ProductRef2 ref, DocumentDialog dialog) {
        try {
            Settings.getInstance().printDocument(ref, CORRECTION);
        } catch (RuntimeException e) {
            // Only a RuntimeException is caught; its message becomes the dialog text and can be
            // null when the exception carries none.
            dialog.showMessage("Błąd wydruku", e.getMessage());
        }
    }

    public static void printOrder(ProductRef2 ref) {
        Settings.getInstance().printDocument(ref, ORDER);
    }

    public static void printTransfer(ProductRef2 ref) {
        Settings.getInstance().printDocument(ref, TRANSFER);
    }

    public static void printStockCount(ProductRef2 ref) {
        Settings.getInstance().printDocument(ref, STOCK_COUNT);
    }

    public static void printInventory(ProductRef2 ref) {
        Settings.getInstance().printDocument(ref, INVENTORY);
    }

    // the cash document of an external release
    public static void printCashDocument(ProductRef2 ref) {
        Settings.getInstance().printDocument(ref, EXTERNAL_RELEASE);
    }

    // the numbering counter of a document kind: [DocumentCounters] <kind>=<counter id>,<counter type>
    // of the configuration; a kind without one has no counter (null id, type 0)
    public static DocumentSettings getSettings(DataRequest kind) {
        Config config = AppSettings.getConfig();
        // A missing configuration is handled like a missing entry, giving the no-counter result
        // instead of failing.
        String value = config == null ? null : config.getValue("DocumentCounters", kind.name(), null);
        // An entry without a comma, such as "5", means no counter; "5,2" yields counter id 5 and
        // counter type 2, and each part is trimmed, so " 5 , 2 " gives the same.
        if (value == null || value.indexOf(',') < 0) {
            return new DocumentSettings(null, 0);
        }
        // Only the first two parts are read, so "5,2,9" gives the same result as "5,2".
        String[] parts = value.split(",");
        return new DocumentSettings(IdentifierFactories.create().createIntIdentifier(Integer.parseInt(parts[0].trim())),
                Integer.parseInt(parts[1].trim()));
    }

    // readies a record read from the store for building its document: the lines and descriptions
    // it has no list of get an empty one
    public static void prepareRecord(DataRecord rec) {
        if (rec == null) {
            throw new RecordException("Nie znaleziono dokumentu w bazie");
        }
        // Lists already present are left untouched; each of the two names for which hasValue is
        // false gets its own new empty STRUCT list.
        for (String list : new String[] {"DocItems", "Descriptions"}) {
            if (!rec.hasValue(list)) {
                rec.put(list, new DataList(ValueType.STRUCT));
            }
        }
    }

    private static void open(ProductRef2 ref, DocumentDialog dialog, String kind) {
        DataRecord rec = AppSettings.getDataSource().findRecord(ref, null);
        if (rec == null) {
            throw new RecordException("Nie znaleziono dokumentu " + ref + " w bazie");
        }
        // Always modal; openRecord is the only path that shows a document non-modally.
        dialog.show(new RecordView(titleOf(kind, rec), rec), true);
    }

    private static String titleOf(String kind, DataRecord rec) {
        // With DocNr "A-7", the kind "Korekta" becomes "Korekta A-7"; a record whose DocNr has no
        // value keeps the bare kind.
        return rec.hasValue("DocNr") ? kind + " " + rec.getString("DocNr") : kind;
    }

    // read-only view of a document: its fields, then each of its lists as a table
    private static class RecordView implements View {

        private final String title;
        private final JPanel panel = new JPanel(new BorderLayout());

        /**
         * Fields are taken in the record's iteration order: each list value becomes a label plus a
         * table, nested records are left out, and all other values become rows of the two-column
         * fields table.
         */
        RecordView(String title, DataRecord rec) {
            this.title = title;
            JPanel tables = new JPanel();
            tables.setLayout(new BoxLayout(tables, BoxLayout.Y_AXIS));
            DefaultTableModel fields = new DefaultTableModel(new Object[] {"Pole", "Wartość"}, 0);
            for (Iterator<DocumentField> it = rec.fieldIterator(); it.hasNext(); ) {
                DocumentField field = it.next();
                if (field.getValue() instanceof RecordList) {
                    tables.add(new JLabel(field.getName()));
                    tables.add(new JScrollPane(new JTable(listModel((RecordList) field.getValue()))));
                } else if (!(field.getValue() instanceof DataRecord)) {
                    fields.addRow(new Object[] {field.getName(), field.getValue()});
                }
            }
            // Inserted at index 0, so the fields table sits above the list tables even though it
            // is added last.
            tables.add(new JScrollPane(new JTable(fields)), 0);
            panel.add(new JLabel(title), BorderLayout.NORTH);
            panel.add(tables, BorderLayout.CENTER);
        }

        // the columns are the fields of the first record
        private static DefaultTableModel listModel(RecordList list) {
            // Entries that are not a DataRecord are skipped, so the columns come from the first
            // DataRecord entry rather than the first entry, and later lines fill only those
            // columns.
            DefaultTableModel model = new DefaultTableModel();
            for (int i = 0; i < list.size(); i++) {
                if (!(list.get(i) instanceof DataRecord)) {
                    continue;
                }
                DataRecord line = (DataRecord) list.get(i);
                // A first record with no fields leaves the column count at zero, so the next
                // record defines the columns; any rows added before that are empty.
                if (model.getColumnCount() == 0) {
                    for (Iterator<DocumentField> it = line.fieldIterator(); it.hasNext(); ) {
                        model.addColumn(it.next().getName());
                    }
                }
                Object[] row = new Object[model.getColumnCount()];
                for (int c = 0; c < row.length; c++) {
                    String name = model.getColumnName(c);
                    // With columns Code and Qty, a line holding only Code gives the row [its Code,
                    // null]; fields beyond the columns are dropped.
                    row[c] = line.hasField(name) ? line.getValue(name) : null;
                }
                model.addRow(row);
            }
            return model;
        }

        @Override
        public Component getComponent() {
            return panel;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
}
