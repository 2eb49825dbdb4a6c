/*
 * List action for returns to a supplier. Opening a row passes its DocId reference and the list
 * window to DocumentActions.openSupplierReturn. Any failure is printed and then shown as an error.
 */
package unnamed;

class SupplierReturnListFunction extends ListAction {

  /**
   * Serves both as the parent of the opened return and as the window that displays errors.
   */
  final BaseSynchronizer listWindow;

  public SupplierReturnListFunction(ListOwner owner, BaseSynchronizer listWindow) {
    super(owner);
    this.listWindow = listWindow;
  }

  @Override
  public String getTitle() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz_dokument_zwrot_do_dostawcy");
  }

  @Override
  public String getDescription() {
    return "Lista dokumentów: zwrot do dostawcy";
  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref = this.owner.getRefAt(i, "DocId");

      DocumentActions.openSupplierReturn(ref, listWindow);
    } catch (Exception e) {
      e.printStackTrace();
      this.listWindow.showError(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), e.getMessage());
    }
  }
}
