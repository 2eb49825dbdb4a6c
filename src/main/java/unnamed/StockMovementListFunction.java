/*
 * List action for stock transfer documents. Opening a row finds the record for its DocId and
 * builds a receipt with the FORMULA request. It then reads counter settings for the
 * PRZESUNIECIE_TOAWRU_PRZECENIONEGO request, shows a transfer view, and selects the last row.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class StockMovementListFunction extends ListAction {

  final BaseSynchronizer listWindow;

  public StockMovementListFunction(ListOwner owner, BaseSynchronizer listWindow) {
    super(owner);
    this.listWindow = listWindow;
  }

  @Override
  public String getButtonCaption() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz");
  }

  @Override
  public String getTitle() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz_dokument_przesuniecia_towaru");
  }

  @Override
  public String getDescription() {
    return "Lista dokumentów: przesunięcia towaru";
  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref;

      ref = this.owner.getRefAt(i, "DocId");

      DataRecord rec = ((DocumentRepository) AppSettings.getDataSource()).findRecord(ref, null);

      Receipt r = ReceiptBuilder.build(rec, (DocumentRepository) AppSettings.getDataSource(), AppSettings.getPriceSource(), AppSettings.getStockSource(), DataRequest.FORMULA);
      // Only counterId and counterType from these settings are passed on to createTransferView.
      DocumentSettings settings = DocumentActions.getSettings(DataRequest.PRZESUNIECIE_TOAWRU_PRZECENIONEGO);

      View view = DocumentViews.createTransferView(listWindow, r, false, settings.counterId, settings.counterType);

      listWindow.show(view, true);

      if (listWindow.getCount() > 0) {
        listWindow.selectRow(listWindow.getCount() - 1);
      }
    } catch (Exception e) {
      // Errors are printed and then shown in the list window with the same bundle message the
      // other list actions use.
      e.printStackTrace();
      this.listWindow.showError(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), e.getMessage());
    }
  }

}
