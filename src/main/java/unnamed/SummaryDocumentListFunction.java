/*
 * Single-select list action over a mixed list of documents. Opening or printing a row looks up its
 * record, reads DocumentType, and dispatches to a type-specific open or print helper. The dialog
 * is the parent of everything opened. An optional parent window, set through setParentWindow, is
 * deactivated after types 8, 9 and 12 are shown. Types not listed are ignored by both open and
 * print, and failures are only printed.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class SummaryDocumentListFunction extends ListAction {

  final DocumentDialog dialog;
  /**
   * Stays null until setParentWindow is called; while null, nothing is deactivated.
   */
  ParentWindow parentWindow = null;

  public SummaryDocumentListFunction(ListOwner owner, DocumentDialog dialog) {
    super(owner);
    this.dialog = dialog;
  }

  @Override
  public String getButtonCaption() {
    return "Otwórz";
  }

  @Override
  public String getTitle() {
    return "Zbiorcza lista dokumentów ";
  }

  @Override
  public String getDescription() {
    return "Zbiorcza lista dokumentów ";
  }

  @Override
  public void openDocumentAt(int i) {

    try {

      ProductRef2 ref = getOwner().getRefAt(i, "docId");

      DataRecord rec = ((DocumentRepository) AppSettings.getDataSource()).findRecord(ref, null);

      int type = rec.getInt("DocumentType");

      switch (type) {
        case 1:
        case 13:
        case 14:
        case 15:
          // Types 1, 13, 14 and 15 open through openByType with the type itself. Their own try
          // block keeps a failure from reaching the outer handler, though both handlers only print
          // it.
          try {
            DocumentActions.openByType(dialog, ref, type);

          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case 8:
        case 9:
        case 12:
          DocumentActions.showList(ref, dialog);
          // Deactivates the parent window once the list is shown; skipped when no parent window
          // was set.
          if (parentWindow != null) {
            parentWindow.setActive(false);
          }
          break;
        case 31:
          DocumentHelper.openDocument(ref, dialog);
          break;
        case 33:
          // Type 33 fetches the record a second time rather than reusing rec, then opens it with
          // the false flag.
          DocumentActions.openRecord(((DocumentRepository) AppSettings.getDataSource()).findRecord(ref, null), dialog, false);
          break;
        case 1001:
          DocumentActions.openReceiptView(ref, dialog);
          break;
        case 1002:
          DocumentActions.openCardView(ref, dialog);
          break;
        case 1003:
          DocumentActions.openFiscalView(ref, dialog);
          break;
        case 1004:
          DocumentActions.openWaybill(ref, dialog);
          break;
        case 1005:
          DocumentActions.openCorrection(ref, dialog);
          break;
        case 1007:
          DocumentActions.openOrder(ref, dialog);
          break;
        case 1008:
          DocumentActions.openTransfer(ref, dialog);
          break;
        case 1009:
          DocumentActions.openStockCount(ref, dialog);
          break;
        case 1012:
          DocumentActions.openInventory(ref, dialog);
          break;
        case 1015:
          DocumentActions.openExternalRelease(ref, dialog);
          break;
        // Any other type, for example 2, leaves the dialog unchanged.
        default:
          break;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean isMultiSelect() {
    return false;
  }

  @Override
  public void printDocumentAt(int i) {
    try {

      ProductRef2 ref = getOwner().getRefAt(i, "docId");

      DataRecord rec = ((DocumentRepository) AppSettings.getDataSource()).findRecord(ref, null);

      int type = rec.getInt("DocumentType");

      // Printing handles types 1, 13 to 15, 8, 9 and 12 the same way as the print switch in the
      // named-document list, through the Settings singleton. The 1000-range types use
      // DocumentActions print helpers.
      switch (type) {
        case 1:
        case 13:
        case 14:
        case 15:
          Settings.getInstance().printDocument(ref, type);
          break;
        case 8:
          Settings.getInstance().printDocument(ref);
          break;
        case 9:
        case 12:
          Settings.getInstance().printDocument(ref, false, false);
          break;
        case 31:
          // Type 31 is not printed from the list; a notice is shown in the dialog instead.
          dialog.showMessage("Uwaga", "Wydruk faktury VAT możliwy jest z poziomu dokumentu.");
          break;
        case 33:
          DocumentActions.printRecord(ref);
          break;
        case 1001:
          DocumentActions.printReceiptView(ref);
          break;
        case 1002:
          DocumentActions.printCardView(ref);
          break;
        case 1003:
          DocumentActions.printFiscalView(ref);
          break;
        case 1004:
          DocumentActions.printWaybill(ref);
          break;
        case 1005:
          // Type 1005 is the only print helper that also receives the dialog.
          DocumentActions.printCorrection(ref, dialog);
          break;
        case 1007:
          DocumentActions.printOrder(ref);
          break;
        case 1008:
          DocumentActions.printTransfer(ref);
          break;
        case 1009:
          DocumentActions.printStockCount(ref);
          break;
        case 1012:
          DocumentActions.printInventory(ref);
          break;
        case 1015:
          DocumentActions.printCashDocument(ref);
          break;
        default:
          break;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public String getPrintLabel() {
    return "<HTML>Wydrukuj<br/>dokument";
  }

  public void setParentWindow(ParentWindow parentWindow) {
    this.parentWindow = parentWindow;
  }
}
