/*
 * Single-select list action for VAT invoices. Opening a row reads its docId reference through
 * getOwner and opens it with DocumentHelper.openDocument in the dialog.
 */
package unnamed;

class InvoiceListFunction extends ListAction {

  final DocumentDialog dialog;

  public InvoiceListFunction(ListOwner owner, DocumentDialog dialog) {
    super(owner);
    this.dialog = dialog;
  }

  @Override
  public ListOwner getOwner() {
    return owner;
  }

  @Override
  public String getButtonCaption() {
    return "Wybierz";
  }

  @Override
  public String getTitle() {
    return "Lista faktur VAT ";
  }

  @Override
  public String getDescription() {
    return "Lista faktur VAT ";
  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref = getOwner().getRefAt(i, "docId");

      DocumentHelper.openDocument(ref, dialog);

    } catch (Exception e) {
      // Failures are only printed; no error is shown to the user.
      e.printStackTrace();
    }
  }

  @Override
  public boolean isMultiSelect() {
    return false;
  }
}
