/*
 * Maps a HarmWpis row to a two-slot array of HarmId and Zmiana, the shape saveSchedule reads when
 * it compares an existing header's Zmiana with an incoming one. describeColumns names the output
 * slots, and mapRow fills them by looking up each source column's index in the given column map.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.Date;

import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.IdentifierFactory;
import unnamed.ColumnDef;

     class HarmonogramKeyMapper implements QueryOptions {
        IdentifierFactory converter;

        HarmonogramKeyMapper(IdentifierFactory converter) {
            this.converter = converter;
        }

        @Override
        public ColumnMap describeColumns(ColumnMap structure) {
            final ColumnMap result = RecordUtils.newColumnMap();
            result.put("HarmId",
                                                      new ColumnDef(0,
                                                                           ValueType.IDENTIFIER));
            result.put("Zmiana",
                                                      new ColumnDef(1,
                                                                           ValueType.DATE));
            return result;
        }

        @Override
        public Object[] mapRow(ColumnMap data, Object[] row) {
            final Object[] result = new Object[2];
            // The raw HarmId value is converted to int by RecordUtils.toInt and then wrapped as an
            // identifier by the factory.
            result[0] = converter.createIntIdentifier(RecordUtils.toInt(row[data.get("HarmId").getIndex()]));
            result[1] = (Date)row[data.get("Zmiana").getIndex()];
            return result;
        }
    }
