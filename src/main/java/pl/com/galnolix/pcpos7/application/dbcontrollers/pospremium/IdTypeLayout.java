/*
 * Maps query rows to a two-column record: id and type, both declared INTEGER. id is converted
 * through RecordUtils.toInt, while type is copied from the source row as it is, with no
 * conversion.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.ColumnDef;

class IdTypeLayout implements QueryOptions {

   
   @Override
   public ColumnMap describeColumns(ColumnMap formats) {
      ColumnMap out = RecordUtils.newColumnMap();

      out.put("id", new ColumnDef(0, ValueType.INTEGER));
      out.put("type", new ColumnDef(1, ValueType.INTEGER));
      

      return out;
   }

   @Override
   public Object[] mapRow(ColumnMap formats, Object[] db) {
      Object[] out = new Object[2];

      
      out[0] = RecordUtils.toInt(db[formats.get("id").getIndex()]);
      out[1] = db[formats.get("type").getIndex()];
      

      return out;
   }
}
