/*
 * Keeps its own copy of the VAT numbers: the array is cloned on the way in and on the way out, and
 * null becomes an empty array, so getVatNumbers never returns null.
 */
package unnamed;

// The settings an invoice editor was opened with: the editor and the VAT numbers (vni) it was given.
class InvoiceHelper implements InvoiceConfig {

    final InvoiceEditorImpl editor;
    private final String[] vatNumbers;

    InvoiceHelper(InvoiceEditorImpl editor, String[] vatNumbers) {
        this.editor = editor;
        this.vatNumbers = vatNumbers == null ? new String[0] : vatNumbers.clone();
    }

    String[] getVatNumbers() {
        return vatNumbers.clone();
    }
}
