/*
 * A TableRecord for a value row keyed by RWPId, MagId, Typ and Numer, with a decimal Wartosc
 * column. A static ready flag, shared by all instances, is set by run to whether the
 * "RapWartPoczDane" procedure exists.
 */
package unnamed;

import java.util.HashMap;

public class ValuationData
    extends TableRecord implements Cloneable {
  private static boolean ready = false;
  private String[] keyColumns = {
      "RWPId", "MagId", "Typ", "Numer"};
  private String[] extraColumns = {
  };
  private static String dataProcedure = "RapWartPoczDane";

  public static void run(DbConnection3 con, boolean disconnect) {
    ready = NamedQueryParams.exists(dataProcedure, con, disconnect);
  }

  public ValuationData() {
    super();
    loadFrom(new DataMap());
  }

  private void loadFrom(DataRecord dr) {
    fieldValues = new HashMap();
    loadInteger("RWPId", dr);
    loadInteger("MagId", dr);
    loadInteger("Typ", dr);
    loadInteger("Numer", dr);
    // Wartosc is loaded as a decimal, while the four key columns are integers.
    loadDecimal("Wartosc", dr);
    super.afterLoad();
  }

  @Override
  public Object clone() {
    ValuationData rv = new ValuationData();
    // The clone copies this record's values into a fresh instance.
    super.copyValuesTo(rv.fieldValues);
    return rv;
  }

}
