/*
 * List action for recipe documents. Opening a row reads the record with getRecord, builds a
 * receipt model for the FORMULA request, shows it in a recipe view, and then selects the window's
 * last row.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class RecipeListFunction extends ListAction {

  final BaseSynchronizer listWindow;

  public RecipeListFunction(ListOwner owner, BaseSynchronizer listWindow) {
    super(owner);
    this.listWindow = listWindow;
  }

  @Override
  public String getButtonCaption() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz");
  }

  @Override
  public String getTitle() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz_dokument_formuly");
  }

  @Override
  public String getDescription() {
    return "Lista dokumentów: receptury";
  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref;

      ref = this.owner.getRefAt(i, "DocId");

      DataRecord rec = ((DocumentRepository) AppSettings.getDataSource()).getRecord(ref);

      // buildModel yields a ReceiptModel rather than a Receipt, and that model is what
      // createRecipeView receives here.
      ReceiptModel r = ReceiptBuilder.buildModel(rec, (DocumentRepository) AppSettings.getDataSource(),
              AppSettings.getPriceSource(), AppSettings.getStockSource(), DataRequest.FORMULA);

      View view = DocumentViews.createRecipeView(null, listWindow, r, false, new String[]{}, false);

      listWindow.show(view, true);

      // Selection is skipped when the window is empty, since the last index would then be -1.
      if (listWindow.getCount() > 0) {
        listWindow.selectRow(listWindow.getCount() - 1);
      }
    } catch (Exception e) {
      e.printStackTrace();
      this.listWindow.showError(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), e.getMessage());
    }
  }

}
