package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ColumnMapping;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Konwersja wiersza z bazy do rekordu rozliczenia dokumentu.
 *
 */
class SettlementRowConverter implements QueryOptions{

  @Override
  public ColumnMapping columns(ColumnMapping input) {
    ColumnMapping map = RecordUtils.create();
    map.put("Order", new ColumnSpec(0, ValueType.INTEGER));
    map.put("ConnectedDok", new ColumnSpec(1, ValueType.INTEGER));
    map.put("Value", new ColumnSpec(2, ValueType.BIGDECIMAL));

    return map;
  }

  @Override
  public Object[] convert(ColumnMapping mapping, Object[] os) {
    Object[] row = new Object[3];
    row[0] = os[mapping.get("Kolejnosc").index()];
    row[1] = RecordUtils.toIdentifier(os[mapping.get("RozliczanyDokId").index()]);
    row[2] = os[mapping.get("Rozliczenie").index()];
    return row;
  }

}
