/*
 * List action for customer order documents, with its title and description chosen by the
 * internetOrders flag. Opening a row fetches the record for its DocId and passes it to
 * DocumentActions.openRecord with the false flag. Errors are printed and reported through the
 * dialog's showMessage.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class CustomerOrderListFunction extends ListAction {

  /**
   * True selects the internet-order title and description texts; false selects the plain
   * customer-order ones.
   */
  final boolean internetOrders;
  final DocumentDialog listWindow;

  public CustomerOrderListFunction(ListOwner owner, boolean internetOrders, DocumentDialog listWindow) {
    super(owner);
    this.internetOrders = internetOrders;
    this.listWindow = listWindow;
  }

  @Override
  public String getTitle() {
    if (this.internetOrders) {
      return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz_dokument_zamowienia_internetowego");
    } else {
      return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz_dokument_zamowienia");
    }
  }

  @Override
  public String getDescription() {
    if (this.internetOrders) {
      return "Lista dokumentów: zamówienia internetowe od odbiorców";
    } else {
      return "Lista dokumentów: zamówienia od odbiorców";
    }
  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref = this.owner.getRefAt(i, "DocId");

      DataRecord rec = ((DocumentRepository) AppSettings.getDataSource()).findRecord(ref, null);
      DocumentActions.openRecord(rec, listWindow, false);
    } catch (Exception e) {
      e.printStackTrace();
      this.listWindow.showMessage(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), e.getMessage());
    }
  }
}
