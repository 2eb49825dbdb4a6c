package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ItemConverter;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.DataKind;

/**
 * Query option that converts result rows to the taxPayerId and
 * taxPayerExternalId columns.
 */
class TaxPayerLayout implements QueryOptions {

   @Override
   public ColumnMap createLayout(ColumnMap formats) {
      ColumnMap out = ItemConverter.newColumnMap();

      out.put("taxPayerId", new ColumnDef(0, DataKind.INTEGER));
      out.put("taxPayerExternalId", new ColumnDef(1, DataKind.STRING));

      return out;
   }

   @Override
   public Object[] convertRow(ColumnMap formats, Object[] db) {
      Object[] out = new Object[2];
      // Slots 0 and 1 must match the indices declared in createLayout.
      out[0] = ItemConverter.convertId(db[formats.get("taxPayerId").getIndex()]);
      // A non-string taxPayerExternalId throws ClassCastException; null passes through.
      out[1] = (String) db[formats.get("taxPayerExternalId").getIndex()];
      return out;
   }

}
