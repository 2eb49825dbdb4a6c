/*
 * List action for customer orders, with a title that depends on the application mode. Opening a
 * row loads and prepares the record, builds an inactive receipt marked fiscal, and derives a
 * new-mode flag from the receipt's type, subtype, configuration and attributes. It then shows an
 * order view backed by a DocumentColumnStore for the order columns and selects the last row.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppMode;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.ColumnNames;

class InternetOrderListFunction extends ListAction {

  final BaseSynchronizer listWindow;

  public InternetOrderListFunction(ListOwner owner, BaseSynchronizer listWindow) {
    super(owner);
    this.listWindow = listWindow;
  }

  @Override
  public String getTitle() {

    // MiniMarket and PcPos7GastronomNet modes get the shorter title; every other mode gets the
    // longer one.
    if (AppSettings.getAppMode() == AppMode.MiniMarket || AppSettings.getAppMode() == AppMode.PcPos7GastronomNet) {
      return "Wybierz dokument zamówienia od odbiorcy";
    } else {
      return "Wybierz dokument zamówienia internetowego od odbiorcy";
    }

  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref;

      ref = this.owner.getRefAt(i, "DocId");

      DataRecord rec = ((DocumentRepository) AppSettings.getDataSource()).findRecord(ref, null);
      DocumentActions.prepareRecord(rec);

      Receipt r = ReceiptBuilder.build(rec, (DocumentRepository) AppSettings.getDataSource(), AppSettings.getPriceSource(), AppSettings.getStockSource(), DataRequest.INACTIVE_RECEIPT);
      r.setFiscal(true);
      boolean newMode = false;

      try {
        // newMode is true for document type 33 with subtype 1. It is also true for subtype 0 when
        // the configuration is enabled and attributes 126 and 139 are both unset. An exception
        // during this check is printed and leaves the flag false.
        if ((r != null && r.getDocType() == 33 && r.getSubType() == 1)
                || (r.getSubType() == 0 && AppSettings.getDataSource().getConfig().isEnabled() && r.getAttribute(126) == null && r.getAttribute(139) == null)) {
          newMode = true;
        }

      } catch (Exception e) {
        e.printStackTrace();
      }

      DocumentSettings settings = DocumentActions.getSettings(DataRequest.INTERNAL_ORDER);

      // The order view receives the counter settings read for the INTERNAL_ORDER request, a column
      // store keyed by ORDER_COLUMNS, and the computed newMode flag.
      View view = DocumentViews.createOrderView(listWindow, r, settings.counterId, settings.counterType, new DocumentColumnStore(ColumnNames.ORDER_COLUMNS), false, newMode);
      listWindow.show(view, true);

      if (listWindow.getCount() > 0) {
        listWindow.selectRow(listWindow.getCount() - 1);
      }
    } catch (Exception e) {
      e.printStackTrace();
      this.listWindow.showError(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), e.getMessage());
    }
  }

  @Override
  public String getDescription() {

    return "Lista zamówień od odbiorcy";

  }
}
