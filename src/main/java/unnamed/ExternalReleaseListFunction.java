/*
 * List action for external release documents. Opening a row passes its DocId reference and the
 * list window to DocumentActions.openExternalRelease. Any exception is shown as an error before
 * its stack trace is printed.
 */
package unnamed;

class ExternalReleaseListFunction extends ListAction {

  final BaseSynchronizer listWindow;

  public ExternalReleaseListFunction(ListOwner owner, BaseSynchronizer listWindow) {
    super(owner);
    this.listWindow = listWindow;
  }

  @Override
  public String getTitle() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz_dokument_wydania_zewnetrznego");
  }

  @Override
  public String getDescription() {
    return "Lista dokumentów: wydania zewnętrznego";
  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref = this.owner.getRefAt(i, "DocId");

      DocumentActions.openExternalRelease(ref, listWindow);
    } catch (Exception e) {
      this.listWindow.showError(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), e.getMessage());
      e.printStackTrace();
    }
  }
}
