/*
 * Panel contract that reads the selected row through Selection, selects a row by index and sets a
 * line of text above the rows.
 */
package unnamed;

/** A list panel of the customer window with one selected row (row 0: nothing chosen). */
public interface SelectionPanel {

    Selection getSelection();

    void select(int index);

    /** A line of text shown above the rows (e.g. the licence plate the customer was found by). */
    void setText(String text);

    /** The selected row. */
    interface Selection {
        int getIndex();
    }
}
