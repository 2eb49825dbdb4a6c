/*
 * Turns each row of the PosProductGroup select into a two-slot row of identifiers, with slot 0 for
 * the POS and slot 1 for the group. describeColumns declares that output layout. mapRow fills it,
 * finding the source columns by name in the passed column map and converting each int through the
 * converter shared with PosProductGroupDao.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

class PosGroupParamMapper implements QueryOptions {

	@Override
	public ColumnMap describeColumns( ColumnMap dbColumns ) {
		ColumnMap result = RecordUtils.newColumnMap();
		result.put( "PosId", new ColumnDef( 0, ValueType.IDENTIFIER ) );
		result.put( "GroupId", new ColumnDef( 1, ValueType.IDENTIFIER ) );
		return result;
	}

	@Override
	public Object[] mapRow( ColumnMap columns, Object[] dbRow ) {
		Object[] resultRow = new Object[2];
		// Convert pos
		int id = RecordUtils.toInt( dbRow[columns.get( "PosId" ).getIndex()] );
		resultRow[0] = PosProductGroupDao.converter.createIntIdentifier( id );
		// get group
		id = RecordUtils.toInt( dbRow[columns.get( "GroupId" ).getIndex()] );
		resultRow[1] = PosProductGroupDao.converter.createIntIdentifier( id );
		return resultRow;
	}

}
