/*
 * Builds a read-only Swing view for each document kind: each factory picks a Polish title and
 * hands the receipt to ReceiptView. ReceiptView assembles its panel once, in its constructor, from
 * the receipt's number, lines and total. The table is filled only at that moment, so later changes
 * to the receipt do not show until a new view is made.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The views a document list window opens for a document: its kind and number over a table of its
 * lines. A document opened from a list is shown as it is stored; the numbering counter, columns and
 * modes given for editing it do not change what is shown.
 */
public class DocumentViews {

    public static View createOrderView(DocumentDialog owner, Receipt receipt, ProductRef2 counterId, int counterType,
            DocumentColumnStore columns, boolean editable, boolean newMode) {
        return new ReceiptView("Zamówienie od odbiorcy", receipt);
    }

    public static View createTransferView(DocumentDialog owner, Receipt receipt, boolean editable, ProductRef2 counterId,
            int counterType) {
        return new ReceiptView("Przesunięcie towaru", receipt);
    }

    public static View createRecipeView(Component parent, DocumentDialog owner, ReceiptModel receipt, boolean editable,
            String[] columns, boolean newMode) {
        return new ReceiptView("Receptura", receipt);
    }

    public static View createView(DocumentDialog owner, Receipt receipt, boolean editable, ProductRef2 counterId,
            boolean accept) {
        return new ReceiptView("Obrót opakowaniami", receipt);
    }

    // discount: the complaint is settled by a refund
    public static View createComplaintView(DocumentDialog owner, Receipt receipt, boolean editable, boolean newMode,
            boolean print, boolean discount, ProductRef2 counterId, int counterType) {
        // discount only switches the title between the refund and the plain complaint wording.
        return new ReceiptView(discount ? "Reklamacja (zwrot)" : "Reklamacja", receipt);
    }

    /**
     * A fixed panel: a header label above a scrolling table, with the title kept for getTitle.
     */
    private static final class ReceiptView implements View {

        private final String title;
        private final JPanel panel = new JPanel(new BorderLayout());

        ReceiptView(String kind, Receipt receipt) {
            String number;
            try {
                number = receipt.getDocumentNumber();
            } catch (ReceiptAccessException e) {
                number = "";
            }
            // trim drops the space left by an empty number, so "Receptura" with no number gives
            // just "Receptura".
            title = (kind + " " + number).trim();
            // The model starts with zero rows and gets one row per receipt line, in getLines
            // order.
            DefaultTableModel lines = new DefaultTableModel(new Object[] {"Lp", "Typ", "Ilość", "Cena", "Wartość"}, 0);
            for (ReceiptLine line : receipt.getLines()) {
                lines.addRow(new Object[] {line.getPosition(), line.getType(), line.getQuantity().getValue(),
                    line.getUnitPrice(), line.getValue()});
            }
            // The header is the title, two spaces, and the string form of the receipt total.
            panel.add(new JLabel(title + "  " + receipt.getTotal()), BorderLayout.NORTH);
            panel.add(new JScrollPane(new JTable(lines)), BorderLayout.CENTER);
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
