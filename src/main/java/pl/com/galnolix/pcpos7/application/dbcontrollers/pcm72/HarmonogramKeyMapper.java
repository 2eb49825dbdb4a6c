package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.Date;

import unnamed.RowMappings;
import unnamed.RowMapper;
import unnamed.ColumnMap;
import unnamed.DataType;
import unnamed.IdConverter;

     /**
      * Maps a HarmWpis row to just HarmId (as an identifier) and Zmiana. saveSchedule needs only
      * these to decide whether the stored header is older. Indexes 0 and 1 must match mapRow's
      * array.
      */
     class HarmonogramKeyMapper implements RowMapper {
        IdConverter converter;

        HarmonogramKeyMapper(IdConverter converter) {
            this.converter = converter;
        }

        @Override
        public ColumnMap mapColumns(ColumnMap structure) {
            final ColumnMap result = RowMappings.newMapping();
            result.put("HarmId",
                                                      new ColumnDef(0,
                                                                           DataType.IDENTIFIER));
            result.put("Zmiana",
                                                      new ColumnDef(1,
                                                                           DataType.DATE));
            return result;
        }

        @Override
        public Object[] mapRow(ColumnMap data, Object[] row) {
            final Object[] result = new Object[2];
            result[0] = converter.toIdentifier(RowMappings.asInt(row[data.get("HarmId").getIndex()]));
            result[1] = (Date)row[data.get("Zmiana").getIndex()];
            return result;
        }
    }
