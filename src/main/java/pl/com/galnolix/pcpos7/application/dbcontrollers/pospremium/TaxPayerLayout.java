/*
 * Reads the taxPayerId and taxPayerExternalId source columns by name and writes them to output
 * positions 0 and 1. The id passes through RecordUtils.toInt.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.ColumnDef;

/**
 * Query option that converts result rows to the taxPayerId and
 * taxPayerExternalId columns.
 */
class TaxPayerLayout implements QueryOptions {

   @Override
   public ColumnMap describeColumns(ColumnMap formats) {
      ColumnMap out = RecordUtils.newColumnMap();

      out.put("taxPayerId", new ColumnDef(0, ValueType.INTEGER));
      out.put("taxPayerExternalId", new ColumnDef(1, ValueType.STRING));

      return out;
   }

   @Override
   public Object[] mapRow(ColumnMap formats, Object[] db) {
      Object[] out = new Object[2];
      out[0] = RecordUtils.toInt(db[formats.get("taxPayerId").getIndex()]);
      // The cast needs a String or null from the driver; any other type throws a
      // ClassCastException while mapping.
      out[1] = (String) db[formats.get("taxPayerExternalId").getIndex()];
      return out;
   }

}
