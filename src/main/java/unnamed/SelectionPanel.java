package unnamed;

/** A list panel of the customer window with one selected row (row 0: nothing chosen). */
public interface SelectionPanel {

    Selection getSelection();

    void select(int index);

    /** The selected row. */
    interface Selection {
        int getIndex();
    }
}
