/*
 * Turns raw CustomerCardFormat result rows into client-facing card format records. describeColumns
 * declares the output names and positions, and mapRow fills an array in that same order. mapRow
 * reads the source values by their database column names (CardFormatId, IsActive, CustomerCode,
 * ExpireDate, ControlDigit), but the output uses client names (CustomerCardFormatId, IsDeleted,
 * Code, Date, Control). Each output position i must match the ColumnDef index i declared in
 * describeColumns.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Date;

import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.IdentifierFactory;
import unnamed.AmountFactory;
import unnamed.ColumnDef;

class CardFormatLayout implements QueryOptions {

  /**
   * When false, describeColumns declares only thirteen columns (0–12), and mapRow never reads an
   * ExternalId column, so the source query need not return one.
   */
  boolean includeExternalId;
  private IdentifierFactory idMapper =  null;

  CardFormatLayout(boolean includeExternalId, IdentifierFactory idmap) {
    this.includeExternalId = includeExternalId;
    this.idMapper = idmap;
  }

  @Override
  public ColumnMap describeColumns(ColumnMap formats) {
    ColumnMap out = RecordUtils.newColumnMap();

    out.put("CustomerCardFormatId", new ColumnDef(0, ValueType.IDENTIFIER));
    out.put("IsDeleted", new ColumnDef(1, ValueType.BOOLEAN));
    out.put("IsReadOnly", new ColumnDef(2, ValueType.BOOLEAN));
    out.put("Name", new ColumnDef(3, ValueType.STRING));
    out.put("Mask", new ColumnDef(4, ValueType.STRING));
    out.put("Code", new ColumnDef(5, ValueType.STRING));
    out.put("Discount", new ColumnDef(6, ValueType.STRING));
    out.put("Prefix", new ColumnDef(7, ValueType.STRING));
    out.put("Date", new ColumnDef(8, ValueType.STRING));
    out.put("CodeType", new ColumnDef(9, ValueType.INTEGER));
    out.put("Control", new ColumnDef(10, ValueType.STRING));
    out.put("Creation", new ColumnDef(11, ValueType.DATE));
    out.put("LastUpdate", new ColumnDef(12, ValueType.DATE));
    if (includeExternalId) {
      out.put("ExternalId", new ColumnDef(13, ValueType.STRING));
    }

    return out;
  }

  @Override
  public Object[] mapRow(ColumnMap formats, Object[] db) {
    // The array always has fourteen slots; slot 13 stays null when includeExternalId is false, and
    // since no column maps to it then, it is never read.
    Object[] out = new Object[14];
    
    out[0] = idMapper.createIntIdentifier(RecordUtils.toInt(db[formats.get("CardFormatId").getIndex()]));
    // Inverts the active flag into a deletion flag: IsActive 1 gives IsDeleted false, and any
    // other integer, such as 0, gives IsDeleted true.
    out[1] = ((Integer) db[formats.get("IsActive").getIndex()]).intValue() == 1 ? new Boolean(false) : new Boolean(true);
    out[2] = new Boolean(false);
    out[3] = db[formats.get("Name").getIndex()] != null ? db[formats.get("Name").getIndex()].toString() : "";
    out[4] = db[formats.get("Mask").getIndex()] != null ? db[formats.get("Mask").getIndex()].toString() : "";
    out[5] = db[formats.get("CustomerCode").getIndex()] != null ? db[formats.get("CustomerCode").getIndex()].toString() : "";
    out[6] = db[formats.get("Discount").getIndex()] != null ? db[formats.get("Discount").getIndex()].toString() : "";
    out[7] = db[formats.get("Prefix").getIndex()] != null ? db[formats.get("Prefix").getIndex()].toString() : "";
    out[8] = db[formats.get("ExpireDate").getIndex()] != null ? db[formats.get("ExpireDate").getIndex()].toString() : "";
    // A null CodeType becomes 0; otherwise its text form is parsed through AmountFactory and
    // converted to an Integer, so the column may hold any type whose toString parses.
    out[9] = (db[formats.get("CodeType").getIndex()] != null ? AmountFactory.parse(db[formats.get("CodeType").getIndex()].toString()).toInteger() : new Integer(0));
    out[10] = db[formats.get("ControlDigit").getIndex()] != null ? db[formats.get("ControlDigit").getIndex()].toString() : "";
    // Both timestamps are cast to java.sql.Date, so the driver must deliver these columns as that
    // type or a subclass.
    out[11] = (Date) db[formats.get("Creation").getIndex()];
    out[12] = (Date) db[formats.get("LastUpdate").getIndex()];

    if (includeExternalId) {
      out[13] = db[formats.get("ExternalId").getIndex()];
    }
    return out;
  }

}
