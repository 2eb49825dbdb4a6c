/*
 * Maps a one-column Stock query row to its Quantity as a BigDecimal, parsing the raw value's text
 * through AmountFactory; that value must be non-null.
 */
package unnamed;

class StockQuantityMapper implements QueryOptions {

	@Override
	public ColumnMap describeColumns(ColumnMap struct) {
		ColumnMap sct = RecordUtils.newColumnMap();
		
		sct.put("Quantity", new ColumnDef(0, ValueType.BIGDECIMAL) ) ;
		return sct;
	}

	@Override
	public Object[] mapRow(ColumnMap struct, Object[] data) {
		Object[] qnt = new Object[1];
		qnt[0] = AmountFactory.parse( data[ struct.get( "Quantity" ).getIndex() ].toString() ).toBigDecimal() ; 
		return qnt;
	}

}
