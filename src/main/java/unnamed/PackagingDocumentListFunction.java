/*
 * List action for the packaging document list. Opening a row loads its record and overlays the
 * current shift's operator and shift ids. It then builds an inactive receipt from the merged
 * record, shows it in a document view, and selects the last row.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.Session;

class PackagingDocumentListFunction extends ListAction {

  final BaseSynchronizer listWindow;

  public PackagingDocumentListFunction(ListOwner owner, BaseSynchronizer listWindow) {
    super(owner);
    this.listWindow = listWindow;
  }

  @Override
  public String getTitle() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz_dokument_obrotu_opakowaniami");
  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref;

      ref = this.owner.getRefAt(i, "DocId");
      DataRecord rec = ((DocumentRepository) AppSettings.getDataSource()).findRecord(ref, null);

      Session session = AppSettings.getApplication().getSession();

      // The current shift supplies OperatorId and ShiftId, which RecordUtils.merge combines with
      // the stored record before the receipt is built, so the receipt carries the session's
      // operator and shift.
      DataMap values = new DataMap();

      values.put("OperatorId", session.getCurrentShift().getOperatorId());
      values.put("ShiftId", session.getCurrentShift().getShiftId());

      Receipt r = ReceiptBuilder.build(RecordUtils.merge(rec, values),
              (DocumentRepository) AppSettings.getDataSource(),
              AppSettings.getPriceSource(), AppSettings.getStockSource(), DataRequest.INACTIVE_RECEIPT);

      View view = DocumentViews.createView(listWindow, r, false, null, true);

      listWindow.show(view, true);

      if (listWindow.getCount() > 0) {
        listWindow.selectRow(listWindow.getCount() - 1);
      }
    } catch (Exception e) {
      // Failures are shown as an error; no stack trace is printed.
      this.listWindow.showError(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), e.getMessage());
    }
  }

  @Override
  public String getDescription() {
    return "Lista dokumentów obrotu opakowaniami do akceptacji";
  }
}
