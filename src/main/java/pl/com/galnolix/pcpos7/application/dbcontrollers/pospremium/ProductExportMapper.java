/*
 * Maps export query rows into four slots: the PLU as a BigDecimal, the export flag as a Boolean,
 * the product as an identifier made by the injected factory, and the barcode as a string.
 * describeColumns fixes that output order. mapRow reads the source columns by name, so their
 * position in the result set does not matter.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.AmountFactory;
import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

class ProductExportMapper implements QueryOptions {

	private IdentifierFactory converter;
	
	ProductExportMapper( IdentifierFactory converter ) {
		this.converter = converter;
	}
	
	@Override
	public ColumnMap describeColumns( ColumnMap dbColumns ) {
		ColumnMap result = RecordUtils.newColumnMap();
		result.put( "Plu", new ColumnDef( 0, ValueType.INTEGER ) );
		result.put( "ExportStatus", new ColumnDef( 1, ValueType.BOOLEAN ) );
		result.put( "ProductId", new ColumnDef( 2, ValueType.IDENTIFIER ) );
		result.put( "Barcode", new ColumnDef( 3, ValueType.STRING ) );
		return result;
	}

	@Override
	public Object[] mapRow( ColumnMap columns, Object[] dbRow ) {
		Object[] resultRow = new Object[4];
		// The PLU is read through its string form and AmountFactory.parse, so the column need not
		// already hold a decimal type.
		resultRow[0] = AmountFactory.parse( dbRow[columns.get( "Plu" ).getIndex()].toString() ).toBigDecimal();
		// The value must be an Integer for the cast to succeed; only 1 gives true, so 0 or 2 both
		// give false.
		resultRow[1] = ((int) (Integer) dbRow[columns.get( "ExportStatus" ).getIndex()] == 1) ? new Boolean( true ) : new Boolean( false );
		int id = RecordUtils.toInt( dbRow[columns.get( "ProductId" ).getIndex()] );
		resultRow[2] = converter.createIntIdentifier( id );
		String barcode = "";
		// A null barcode becomes an empty string, so slot 3 is never null.
		resultRow[3] = (dbRow[columns.get( "Barcode" ).getIndex()] == null) ? "" : dbRow[columns.get( "Barcode" ).getIndex()].toString();
		return resultRow;
	}

}
