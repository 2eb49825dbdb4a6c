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

/**
 * Maps VatRate rows to the eight-column layout from getLayout; the array positions in mapRow must
 * match those indices.
 */
class VatRateMapper implements QueryOptions {

    private IdentifierFactory idConverter = null;
    

    VatRateMapper(IdentifierFactory converter) {

        this.idConverter = converter;
    }    

    @Override
    public ColumnMap describeColumns(ColumnMap fromLayout) {
        ColumnMap toLayout = RecordUtils.newLayout();
        toLayout.addField("VatRateId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        toLayout.addField("Value", DbConnectionFactory.column(1, ValueType.BIGDECIMAL));
        toLayout.addField("IsTaxFree", DbConnectionFactory.column(2, ValueType.BOOLEAN));
        toLayout.addField("IsDeleted", DbConnectionFactory.column(3, ValueType.BOOLEAN));
        toLayout.addField("IsReadOnly", DbConnectionFactory.column(4, ValueType.BOOLEAN));
        toLayout.addField("Creation", DbConnectionFactory.column(5, ValueType.DATE));
        toLayout.addField("LastUpdate", DbConnectionFactory.column(6, ValueType.DATE));
        toLayout.addField("ExternalId", DbConnectionFactory.column(7, ValueType.STRING));
 
        return toLayout;
    }

    @Override
    public Object[] mapRow(ColumnMap fromLayout, Object fromRow[]) {
        Object toRow[] = new Object[8];

        String identifier = RecordUtils.toIdentifierString(fromRow[fromLayout.getField("VatRateId").getIndex()]);
        toRow[0] = this.idConverter.fromString(identifier);

        // Value must be non-null, since the call to toString would throw otherwise.
        toRow[1] = new BigDecimal(fromRow[fromLayout.getField("Value").getIndex()].toString());

        // a stored value of -1 marks a tax-free rate
        Amount amount = AmountFactory.parse(fromRow[fromLayout.getField("Value").getIndex()].toString());
        // -1 is the marker that VatRateDao.buildParams writes for tax-free rates. Only the integer
        // part is compared.
        toRow[2] = (amount.intValue()==-1 ? new Boolean(true) : new Boolean(false));
        Amount defaultAmount = AmountFactory.DEFAULT;

        // IsActive is stored inverted: 1 becomes IsDeleted=false, and any other value becomes
        // true.
        toRow[3] = ((Integer)fromRow[fromLayout.getField("IsActive").getIndex()]).intValue()==1? new Boolean(false): new Boolean(true);

        // Rates are never reported as read-only.
        toRow[4] = new Boolean(false);

        toRow[5]= (Date) fromRow[fromLayout.getField("CREATION").getIndex()];

        toRow[6]= (Date) fromRow[fromLayout.getField("LASTUPDATE").getIndex()];

        toRow[7]= (String) fromRow[fromLayout.getField("ExternalId").getIndex()];
        // A null ExternalId becomes "", so VatRateDao.saveList can call trim on it.
        if (toRow[7] == null) {
            
            toRow[7]= "";
        }
        
        return toRow;
    }

}
