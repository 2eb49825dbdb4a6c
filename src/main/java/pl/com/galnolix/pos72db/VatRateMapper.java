/*
 * Turns a VatRate row into the eight-value record that VatRateDao returns. describeColumns fixes
 * the output names, types and positions, and mapRow fills them in that order from source columns
 * found by name. Besides copying values, it derives IsTaxFree from the stored Value and IsDeleted
 * as the inverse of IsActive, matching how VatRateDao.buildParams writes them back.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.sql.Date;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;

class VatRateMapper implements QueryOptions {

    private IdentifierFactory idConverter = null;
    

    VatRateMapper(IdentifierFactory converter) {

        this.idConverter = converter;
    }    

    @Override
    public ColumnMap describeColumns(ColumnMap fromLayout) {
        ColumnMap toLayout = RecordUtils.newColumnMap();
        toLayout.put("VatRateId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        toLayout.put("Value", DbConnectionFactory.column(1, ValueType.BIGDECIMAL));
        toLayout.put("IsTaxFree", DbConnectionFactory.column(2, ValueType.BOOLEAN));
        toLayout.put("IsDeleted", DbConnectionFactory.column(3, ValueType.BOOLEAN));
        toLayout.put("IsReadOnly", DbConnectionFactory.column(4, ValueType.BOOLEAN));
        toLayout.put("Creation", DbConnectionFactory.column(5, ValueType.DATE));
        toLayout.put("LastUpdate", DbConnectionFactory.column(6, ValueType.DATE));
        toLayout.put("ExternalId", DbConnectionFactory.column(7, ValueType.STRING));
 
        return toLayout;
    }

    @Override
    public Object[] mapRow(ColumnMap fromLayout, Object fromRow[]) {
        Object toRow[] = new Object[8];

        String identifier = RecordUtils.toIdentifierString(fromRow[fromLayout.get("VatRateId").getIndex()]);
        toRow[0] = this.idConverter.parse(identifier);

        // Value passes through toString, so any numeric column type becomes a BigDecimal, but a
        // null Value throws NullPointerException here.
        toRow[1] = new BigDecimal(fromRow[fromLayout.get("Value").getIndex()].toString());

        // a stored value of -1 marks a tax-free rate
        Amount amount = AmountFactory.parse(fromRow[fromLayout.get("Value").getIndex()].toString());
        toRow[2] = (amount.intValue()==-1 ? new Boolean(true) : new Boolean(false));
        Amount defaultAmount = AmountFactory.DEFAULT;

        // IsActive 1 gives IsDeleted false; any other integer, such as the 0 left by a soft
        // delete, gives true.
        toRow[3] = ((Integer)fromRow[fromLayout.get("IsActive").getIndex()]).intValue()==1? new Boolean(false): new Boolean(true);

        toRow[4] = new Boolean(false);

        toRow[5]= (Date) fromRow[fromLayout.get("CREATION").getIndex()];

        toRow[6]= (Date) fromRow[fromLayout.get("LASTUPDATE").getIndex()];

        toRow[7]= (String) fromRow[fromLayout.get("ExternalId").getIndex()];
        // A null ExternalId becomes an empty string, which the trim() call in VatRateDao.saveList
        // depends on.
        if (toRow[7] == null) {
            
            toRow[7]= "";
        }
        
        return toRow;
    }

}
