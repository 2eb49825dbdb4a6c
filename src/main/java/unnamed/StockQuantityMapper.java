package unnamed;

/**
 * Reads the single Quantity column and returns it as a BigDecimal parsed from its text.
 */
class StockQuantityMapper implements QueryOptions {

	@Override
	public RecordStructure getStructure(RecordStructure struct) {
		RecordStructure sct = RecordUtils.newStructure();
		
		sct.addField("Quantity", new ColumnMapping(0, ValueType.BIGDECIMAL) ) ;
		return sct;
	}

	@Override
	public Object[] mapRow(RecordStructure struct, Object[] data) {
		Object[] qnt = new Object[1];
		qnt[0] = AmountFactory.parse( data[ struct.getField( "Quantity" ).getIndex() ].toString() ).toBigDecimal() ; 
		return qnt;
	}

}
