package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.Date;

import unnamed.RowMappings;
import unnamed.RowMapper;
import unnamed.ColumnMap;
import unnamed.DataType;
import unnamed.IdConverter;
import unnamed.Decimal;
import unnamed.Decimals;

      /**
       * Renames HarmWpis columns: HarmId becomes PlanId, WaznyOd becomes DateFrom and WaznyDo
       * becomes DateTo. Aktywny becomes a boolean. IsPromotion is derived from HarmTyp. The
       * indexes in mapColumns must match the positions filled in mapRow.
       */
      class PlanKeyMapper implements RowMapper {
        IdConverter converter;

        PlanKeyMapper(IdConverter converter) {
            this.converter = converter;
        }

        @Override
        public ColumnMap mapColumns(ColumnMap structure) {
            final ColumnMap result = RowMappings.newMapping();
            result.put("PlanId",
                                                      new ColumnDef(0, DataType.IDENTIFIER));
            result.put("DateFrom",
                                                      new ColumnDef(1, DataType.DATE));
            result.put("DateTo",
                                                      new ColumnDef(2, DataType.DATE));
            result.put("Aktywny",
                                                      new ColumnDef(3, DataType.BOOLEAN));
            result.put("Zmiana",
                                                      new ColumnDef(4, DataType.DATE));
            result.put("IsPromotion",
                                                      new ColumnDef(5, DataType.BOOLEAN));
            return result;
        }

        @Override
        public Object[] mapRow(ColumnMap data, Object[] row) {
            final Object[] result = new Object[6];
            result[0] = converter.toIdentifier(RowMappings.asInt(row[data.get("HarmId").getIndex()]));
            result[1] = (Date)row[data.get("WaznyOd").getIndex()];
            result[2] = (Date)row[data.get("WaznyDo").getIndex()];
            Decimal value =
                Decimals.ofInt(0);

            // Aktywny is parsed from its string form. A null keeps value at 0, which means
            // inactive.
            if (row[data.get("Aktywny").getIndex()] != null) {
                value =
                        Decimals.parse(row[data.get("Aktywny").getIndex()].toString());
            } else {
                Decimals.parse("0");
            }
            result[3] =
                    (value.intValue() == 0) ? new Boolean(false) : new Boolean(true);
            result[4] = (Date)row[data.get("Zmiana").getIndex()];
            // only schedule type 1 is a promotion
            value =
                    Decimals.parse(row[data.get("HarmTyp").getIndex()].toString());
            // Example: HarmTyp 1 gives true, while HarmTyp 0 or 2 gives false. HarmTyp must not be
            // null.
            value =
                    value.intValue() == 1 ? value : Decimals.ZERO;
            result[5] =
                    (value.intValue() == 0) ? new Boolean(false) : new Boolean(true);
            return result;
        }
    }
