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
    ColumnMap map = RecordUtils.create();
    map.put("Order", new ColumnDef(0, ValueType.INTEGER));
    map.put("ConnectedDok", new ColumnDef(1, ValueType.INTEGER));
    map.put("Value", new ColumnDef(2, ValueType.BIGDECIMAL));

    return map;
  }

  @Override
  public Object[] mapRow(ColumnMap mapping, Object[] os) {
    Object[] row = new Object[3];
    row[0] = os[mapping.get("Kolejnosc").index()];
    row[1] = RecordUtils.toIdentifier(os[mapping.get("RozliczanyDokId").index()]);
    row[2] = os[mapping.get("Rozliczenie").index()];
    return row;
  }

}
