/*
 * A TableRecord for a row keyed by RWPId, whose integer, date and text columns are read in
 * loadFrom before afterLoad runs. A static ready flag, shared by all instances, records whether
 * the "RapWartPocz" procedure exists. run sets this flag and isReady reads it.
 */
package unnamed;

import java.util.HashMap;

public class ReportStart
    extends TableRecord implements Cloneable {
  private static boolean ready = false;
  private String[] keyColumns = {
      "RWPId"};
  private String[] changeColumns = {
      "Zmiana"};
  private static String startProcedure = "RapWartPocz";

  public static boolean isReady() {
    return ready;
  }

  public static void run(DbConnection3 con, boolean disconnectAfter) {
    // Each call overwrites ready, and until run has been called isReady returns false.
    ready = NamedQueryParams.exists(startProcedure, con, disconnectAfter);
  }

  public ReportStart() {
    super();
    loadFrom(new DataMap());
  }

  private void loadFrom(DataRecord dr) {
    fieldValues = new HashMap();
    this.loadInteger("RWPId", dr);
    this.loadInteger("TypRap", dr);
    loadDate("Data", dr);
    loadInteger("Aktywny", dr);
    loadInteger("Param1", dr);
    loadInteger("Param2", dr);
    loadInteger("Param3", dr);
    loadString("ParamTxt", dr);
    loadDate("Wykonano", dr);
    loadDate("Zmiana", dr);
    loadInteger("Wersja", dr);
    super.afterLoad();
  }

  @Override
  public Object clone() {
    ReportStart rv = new ReportStart();
    // The clone is a fresh record from the no-arg constructor with this record's values copied
    // into its fieldValues.
    super.copyValuesTo(rv.fieldValues);
    return rv;
  }

}
