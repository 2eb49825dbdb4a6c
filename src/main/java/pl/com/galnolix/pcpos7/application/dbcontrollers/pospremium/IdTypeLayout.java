package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ItemConverter;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.DataKind;

/**
 * Reads id and type into a two-slot row. Indices 0 and 1 in createLayout match the convertRow
 * positions.
 */
class IdTypeLayout implements QueryOptions {

   
   @Override
   public ColumnMap createLayout(ColumnMap formats) {
      ColumnMap out = ItemConverter.newColumnMap();

      out.put("id", new ColumnDef(0, DataKind.INTEGER));
      out.put("type", new ColumnDef(1, DataKind.INTEGER));
      

      return out;
   }

   @Override
   public Object[] convertRow(ColumnMap formats, Object[] db) {
      Object[] out = new Object[2];

      
      out[0] = ItemConverter.convertId(db[formats.get("id").getIndex()]);
      // type is passed on as read, without conversion to the declared integer kind.
      out[1] = db[formats.get("type").getIndex()];
      

      return out;
   }
}
