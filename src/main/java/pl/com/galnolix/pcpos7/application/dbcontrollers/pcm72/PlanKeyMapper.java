/*
 * Turns a HarmWpis header row into a six-slot array for loadValidHeaders: HarmId, WaznyOd,
 * WaznyDo, an Aktywny flag, Zmiana and a promotion flag. describeColumns declares slot positions 0
 * to 5 and ignores its argument. mapRow reads source columns by name through the column map and
 * must write each value into the slot with the same index.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.Date;

import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.IdentifierFactory;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ColumnDef;

      class PlanKeyMapper implements QueryOptions {
        IdentifierFactory converter;

        PlanKeyMapper(IdentifierFactory converter) {
            this.converter = converter;
        }

        @Override
        public ColumnMap describeColumns(ColumnMap structure) {
            final ColumnMap result = RecordUtils.newColumnMap();
            result.put("PlanId",
                                                      new ColumnDef(0, ValueType.IDENTIFIER));
            result.put("DateFrom",
                                                      new ColumnDef(1, ValueType.DATE));
            result.put("DateTo",
                                                      new ColumnDef(2, ValueType.DATE));
            result.put("Aktywny",
                                                      new ColumnDef(3, ValueType.BOOLEAN));
            result.put("Zmiana",
                                                      new ColumnDef(4, ValueType.DATE));
            result.put("IsPromotion",
                                                      new ColumnDef(5, ValueType.BOOLEAN));
            return result;
        }

        @Override
        public Object[] mapRow(ColumnMap data, Object[] row) {
            final Object[] result = new Object[6];
            // HarmId is read as an int and wrapped as an identifier by the factory.
            result[0] = converter.createIntIdentifier(RecordUtils.toInt(row[data.get("HarmId").getIndex()]));
            result[1] = (Date)row[data.get("WaznyOd").getIndex()];
            result[2] = (Date)row[data.get("WaznyDo").getIndex()];
            // Defaults to zero so that a null Aktywny column yields false below.
            Amount value =
                AmountFactory.of(0);

            if (row[data.get("Aktywny").getIndex()] != null) {
                value =
                        AmountFactory.parse(row[data.get("Aktywny").getIndex()].toString());
            } else {
                AmountFactory.parse("0");
            }
            // Any non-zero integer counts as active: Aktywny 1 or 2 gives true, while 0 or null
            // gives false.
            result[3] =
                    (value.intValue() == 0) ? new Boolean(false) : new Boolean(true);
            result[4] = (Date)row[data.get("Zmiana").getIndex()];
            // only schedule type 1 is a promotion
            value =
                    AmountFactory.parse(row[data.get("HarmTyp").getIndex()].toString());
            // HarmTyp 1 is kept as is and every other value becomes zero, so slot 5 is true only
            // for type 1; for example HarmTyp 0 gives false.
            value =
                    value.intValue() == 1 ? value : AmountFactory.ZERO;
            result[5] =
                    (value.intValue() == 0) ? new Boolean(false) : new Boolean(true);
            return result;
        }
    }
