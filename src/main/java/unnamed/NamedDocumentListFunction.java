/*
 * List action titled from a caller-given label. Opening a row goes through
 * DocumentActions.showList. Printing looks up the record's DocumentType and picks one of three
 * printDocument overloads on the Settings singleton.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class NamedDocumentListFunction extends ListAction {

  final BaseSynchronizer listWindow;
  private String label;

  public NamedDocumentListFunction(ListOwner owner, String label, BaseSynchronizer listWindow) {
    super(owner);
    this.listWindow = listWindow;
    this.label = label;
  }

  @Override
  public String getButtonCaption() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz");
  }

  @Override
  public String getTitle() {
    // A label of "x" produces the title "Wybierz x".
    return "Wybierz " + this.label;
  }

  @Override
  public String getDescription() {
    return "Lista dokumentów";
  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref = this.owner.getRefAt(i, "DocId");

      DocumentActions.showList(ref, listWindow);
    } catch (Exception e) {
      e.printStackTrace();
      this.listWindow.showError(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), e.getMessage());
    }
  }

  @Override
  public String getPrintLabel() {
    return "<HTML>Wydrukuj<br/>dokument";
  }

  @Override
  public void printDocumentAt(int i) {
    try {

      ProductRef2 ref = getOwner().getRefAt(i, "docId");
      DataRecord rec = ((DocumentRepository) AppSettings.getDataSource()).findRecord(ref, null);
      int type = rec.getInt("DocumentType");

      // Types 1, 13, 14 and 15 pass the type along, type 8 uses the reference alone, and types 9
      // and 12 pass two false flags. Any other type prints nothing.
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
        default:
          break;
      }
    } catch (Exception e) {
      // Print failures are only printed to the log; no error dialog appears.
      e.printStackTrace();
    }
  }
}
