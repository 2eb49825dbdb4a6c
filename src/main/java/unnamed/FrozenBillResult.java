/*
 * Immutable wrapper around one frozen editor; getEditor returns exactly the object given, null
 * included.
 */
package unnamed;

// The bill frozen in the database by ReceiptDbProxy.freezeBill.
public class FrozenBillResult {

    private final FrozenReceiptEditor editor;

    public FrozenBillResult(FrozenReceiptEditor editor) {
        this.editor = editor;
    }

    public FrozenReceiptEditor getEditor() {
        return editor;
    }
}
