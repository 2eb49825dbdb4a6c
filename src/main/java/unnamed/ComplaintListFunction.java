/*
 * List action for choosing a complaint document. Opening a row looks up the record for its DocId,
 * builds a refund receipt from it, decides whether discounts apply, and shows a complaint view in
 * the list window. The discount flag comes from the complaint mode. For a receipt with status 4
 * whose single line is of type 6, it instead depends on what that line's reference leads to.
 * askDocumentNumber prompts for a document number and returns whether the prompt was confirmed.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class ComplaintListFunction extends ListAction {

  final ComplaintMode refundType;
  final BaseSynchronizer listWindow;

  public ComplaintListFunction(ListOwner owner, ComplaintMode refundType, BaseSynchronizer listWindow) {
    super(owner);
    this.refundType = refundType;
    this.listWindow = listWindow;
  }

  @Override
  public String getButtonCaption() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz");
  }

  @Override
  public String getTitle() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz_dokument_reklamacji");
  }

  @Override
  public String getDescription() {
    return "Lista dokumentów: reklamacji";
  }

  /**
   * A DiscountException from building or viewing is shown as an error. A ServiceException from the
   * linked-document lookup is only printed, leaving the discount flag and source unchanged.
   */
  private void processReceipt(DataRecord rec) {

    try {
      Receipt r = ReceiptBuilder.build(rec, (DocumentRepository) AppSettings.getDataSource(),
              AppSettings.getPriceSource(), AppSettings.getStockSource(), DataRequest.RECEIPT_REFUND);

      DocumentSettings settings = DocumentActions.getSettings(DataRequest.RECLAMATION);

      boolean discount = false;

      // TO_REFUND mode always enables discounts; other modes reach the linked-document check below
      // only when the status is 4.
      if (refundType == ComplaintMode.TO_REFUND) {
        discount = true;
      } else if (r.getStatus() == 4) {
        try {
          ReceiptLine[] lines = r.getLines();

          if (lines.length == 1 && lines[0].getType() == 6) {
            ProductRef2 cref = lines[0].getRef();

            if (cref != null && !cref.isEmpty()) {
              // Only the first returned reference is used; when it is null or empty, discounts are
              // enabled instead of a source being linked.
              ProductRef2[] refs = ((DocumentRepository) AppSettings.getDataSource()).getRefs(cref, true, 2);

              cref = refs[0];

              if (cref != null && !cref.isEmpty()) {
                DataRecord c_rec = ((DocumentRepository) AppSettings.getDataSource()).findRecord(cref, null);

                Receipt cr = ReceiptBuilder.build(c_rec, (DocumentRepository) AppSettings.getDataSource(),
                        AppSettings.getPriceSource(), AppSettings.getStockSource(), DataRequest.RECEIPT_REFUND);

                // The source is set only when the linked document's type is 8; otherwise the
                // receipt gets no source and discount stays false.
                if (cr.getDocType() == 8) {
                  r.setSource(cr.getRef());
                }
              } else {
                discount = true;
              }
            }
          }
        } catch (ServiceException ex) {
          ex.printStackTrace();
        }
      }
      View view = DocumentViews.createComplaintView(listWindow, r, false, false, false, discount, settings.counterId, settings.counterType);
      listWindow.show(view, true);

      // Moves the selection to the last row after the view is shown; skipped when the window has
      // no rows.
      if (listWindow.getCount() > 0) {
        listWindow.selectRow(listWindow.getCount() - 1);
      }
    } catch (DiscountException ex) {
      this.listWindow.showError(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), ex.getMessage());
      ex.printStackTrace();
    }
  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref = this.owner.getRefAt(i, "DocId");

      DataRecord rec = ((DocumentRepository) AppSettings.getDataSource()).findRecord(ref, null);

      this.processReceipt(rec);

    } catch (Exception e) {
      e.printStackTrace();
      this.listWindow.showError(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), e.getMessage());
    }
  }

  @Override
  public boolean askDocumentNumber() {

    final DocumentNumberPrompt variant = new DocumentNumberPrompt(this);

    InputDialog input = DialogFactory.createInput(listWindow,
            variant, Messages.getBundle().getString("TMiniMarketFunctions.Podaj_numer_dokumentu"),
            false);
    listWindow.showInput(input, true);

    // Returns the prompt's confirmed flag as it stands once showInput returns.
    return variant.confirmed;
  }
}
