/*
 * List action whose title and description are supplied by the caller. Opening a row hands its
 * DocId reference to DocumentActions.showDocument; any failure is printed and then shown as an
 * error in the list window.
 */
package unnamed;

class ConfigurableDocumentListFunction extends ListAction {

  final BaseSynchronizer listWindow;
  /**
   * The empty-string defaults are always overwritten by the constructor, so both fields hold
   * whatever the caller passed, including null.
   */
  private String description = "";
  private String caption = "";

  public ConfigurableDocumentListFunction(ListOwner owner, String description, String caption, BaseSynchronizer listWindow) {
    super(owner);
    this.listWindow = listWindow;
    this.description = description;
    this.caption = caption;
  }

  @Override
  public String getButtonCaption() {
    return Messages.getBundle().getString("TMiniMarketFunctions.Wybierz");
  }

  @Override
  public String getDescription() {
    return this.description;
  }

  @Override
  public String getTitle() {
    return this.caption;
  }

  @Override
  public void openDocumentAt(int i) {
    try {

      ProductRef2 ref = this.owner.getRefAt(i, "DocId");

      DocumentActions.showDocument(listWindow, ref);

    } catch (Exception e) {
      e.printStackTrace();
      this.listWindow.showError(Messages.getBundle().getString("TMiniMarketFunctions.Blad_podczas_odczytu_dokumentu_z_bazy"), e.getMessage());
    }
  }
}
