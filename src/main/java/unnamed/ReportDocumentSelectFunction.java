/*
 * Multi-select list action that stays open after a choice and copies the chosen entries into a
 * list owned by the caller, for use in a report.
 */
package unnamed;

import java.util.List;

class ReportDocumentSelectFunction extends ListAction {

  final List selected;

  public ReportDocumentSelectFunction(ListOwner owner, List selected) {
    super(owner);
    this.selected = selected;

  }

  @Override
  public String getButtonCaption() {
    return "Otwórz";
  }

  @Override
  public String getTitle() {
    return "Wybierz dokument do raportu ";
  }

  @Override
  public String getDescription() {
    return "";
  }

  @Override
  public void openDocumentAt(int i) {

  }

  @Override
  public boolean onDocumentsChosen(DocumentEntry[] refs) {
    // The list is cleared first so it holds only the latest choice; false is the value reported
    // back after copying.
    selected.clear();

    for (DocumentEntry ref : refs) {
      selected.add(ref);
    }
    return false;
  }

  @Override
  public boolean isMultiSelect() {
    return true;
  }

  @Override
  public boolean isCloseOnSelect() {
    return false;
  }

}
