/*
 * List action for returns to internal deliveries. Opening a row passes its DocId reference to
 * DocumentActions.openInternalDeliveryReturn together with the list window. Failures are printed
 * and shown as an error.
 */
package unnamed;

class InternalDeliveryReturnListFunction extends ListAction {

  final BaseSynchronizer listWindow;

  public InternalDeliveryReturnListFunction(ListOwner owner, BaseSynchronizer listWindow) {
    super(owner);
    this.listWindow = listWindow;
  }

  @Override
  public String getTitle() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz_dokument_zwrot_do_dostawy_wewnetrznej");
  }

  @Override
  public String getDescription() {
    return "Lista dokumentów: zwroty do dostaw wewnętrznych";
  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref = this.owner.getRefAt(i, "DocId");

      // The list window is both the parent of whatever opens and the target of the error message
      // below.
      DocumentActions.openInternalDeliveryReturn(ref, listWindow);
    } catch (Exception e) {
      e.printStackTrace();
      this.listWindow.showError(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), e.getMessage());
    }
  }
}
