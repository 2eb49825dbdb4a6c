/*
 * Value store that reads and writes one column setting belonging to the document that was current
 * when the store was built, through the data source's column settings.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.SettingType;

public class DocumentColumnStore implements ValueStore {

  private ProductRef2 documentId = null;
  private String columnValue = null;
  private SettingType column = SettingType.documentListColumn;

  public DocumentColumnStore(String columnValue) {

    // Captured once here; if no document is current, getValues returns null and setValue does
    // nothing.
    this.documentId = DocumentHelper.getCurrentRef();
    this.columnValue = columnValue;
  }

  @Override
  public String[] getValues() {

    if (this.documentId == null) {
      return null;
    }

    String[] result = null;

    try {
      String text = AppSettings.getDataSource().getColumnSettings().getColumnValue(this.documentId, column, this.columnValue);

      if (text != null) {
        // The stored text is pipe-separated, so "a|b" yields {"a", "b"}; a null text or any
        // exception leaves the result null.
        result = text.split("[|]");
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  @Override
  public void setValue(String value) {

    if (this.documentId == null) {
      return;
    }

    try {
      AppSettings.getDataSource().getColumnSettings().setColumnValue(this.documentId, column, this.columnValue, value);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
