/*
 * Maps Rozlicza rows into three-field records, Order, ConnectedDok and Value at indexes 0 to 2,
 * reading the columns by name.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ColumnMap;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

/**
 * Konwersja wiersza z bazy do rekordu rozliczenia dokumentu.
 *
 */
class SettlementRowConverter implements QueryOptions{

  @Override
  public ColumnMap describeColumns(ColumnMap input) {
    ColumnMap map = RecordUtils.newColumnMap();
    map.put("Order", new ColumnDef(0, ValueType.INTEGER));
    map.put("ConnectedDok", new ColumnDef(1, ValueType.INTEGER));
    map.put("Value", new ColumnDef(2, ValueType.BIGDECIMAL));

    return map;
  }

  @Override
  public Object[] mapRow(ColumnMap mapping, Object[] os) {
    Object[] row = new Object[3];
    row[0] = os[mapping.get("Kolejnosc").getIndex()];
    // RecordUtils.toInt normalises the id so it fits ConnectedDok's declared INTEGER type; the
    // other two values are copied unchanged.
    row[1] = RecordUtils.toInt(os[mapping.get("RozliczanyDokId").getIndex()]);
    row[2] = os[mapping.get("Rozliczenie").getIndex()];
    return row;
  }

}
