/*
 * Parses one semicolon-separated inventory import line into a code, a quantity and an optional
 * price, and exposes them through the ImportLine getters. The constructor does all the parsing and
 * throws ImportException for an unknown prefix or a wrong segment count, so every instance holds a
 * parsed line. The code, quantity, price and line type come from the parsed line; the remaining
 * getters return fixed values such as null, "", 0, -1, an empty list or a null identifier.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.Discount;
import unnamed.DataList;
import unnamed.FixedPrice;
import unnamed.ImportException;
import unnamed.ImportLine;
import unnamed.ImportLineType;
import unnamed.PriceInfo;
import unnamed.ProductRef2;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.TaxRates;
import unnamed.ValueType;

class InventoryImportLine implements ImportLine {
	
	final InventoryImporter owner;
	//dane pobrane z linii
	private String code;
	private Amount quantity;
	private Amount price;
	private ImportLineType lineType;
	
	
	public InventoryImportLine( InventoryImporter owner, String line ) throws ImportException {
		super();
		this.owner = owner;
		this.code = "";
		this.quantity = AmountFactory.ZERO;
		this.price = null;
		this.lineType = ImportLineType.None;
		
		// String.split drops trailing empty segments, so "INW;5901234;" yields two segments and
		// fails the count check. An empty line yields one empty segment and reaches the
		// missing-prefix error.
		String segment[] = line.split( ";" );
		// The prefix is matched ignoring case, so "inw" and "Par" are accepted too.
		if( segment[ 0 ].compareToIgnoreCase( "INW" ) == 0 ) {
			// linia z kodem kreskowym i iloscia
			if( segment.length != 3 )
				throw new ImportException( 
						Messages.getBundle().getString( "TPcmInwentDocFileImporter.Format_linii_importu_nieprawidlowy_wymagane_3_segmenty_rozdzielone_znakiem" ) );
			code = segment[ 1 ];
			// The quantity is scaled to three decimals in both branches, so "1.5" is held as
			// 1.500; only the PAR branch sets a price, scaled to two decimals.
			quantity = AmountFactory.parse( segment[ 2 ] ).setScale( 3 );
			lineType = ImportLineType.BarcodeQuantity;
			
		} 
		else if( segment[ 0 ].compareToIgnoreCase( "PAR" ) == 0 ) {
			// linia z kodem kreskowym, iloscia i cena
			if( segment.length != 4 )
				throw new ImportException( 
						Messages.getBundle().getString( "TPcmInwentDocFileImporter.Format_linii_importu_nieprawidlowy_wymagane_4_segmenty_rozdzielone_znakiem" ) );
			code = segment[ 1 ];
			quantity = AmountFactory.parse( segment[ 2 ] ).setScale( 3 );
			price = AmountFactory.parse( segment[ 3 ] ).setScale( 2 );
			lineType = ImportLineType.BarcodeQuantityPrice;
			
		} else 
			throw new ImportException( 
					Messages.getBundle().getString( "TPcmInwentDocFileImporter.Format_linii_importu_nieprawidlowy_brak_rozpoczynajacego_INW" ) );
	}

	/**
	 * b() and o() both return the parsed code.
	 */
	@Override
	public String b() {
		return code;
	}

	@Override
	public String c() {
		return "";
	}

	@Override
	public Discount k() {
		return null;
	}

	@Override
	public Amount d() {
		return quantity;
	}

	@Override
	public String w() {
		return null;
	}

	@Override
	public String v() {
		return null;
	}

	@Override
	public String o() {
		return code;
	}

	@Override
	public Integer p() {
		return null;
	}

	@Override
	public String l() {
		return null;
	}

	/**
	 * y() and x() each build a new FixedPrice from the parsed price on every call; for INW lines,
	 * which carry no price, they return null.
	 */
	@Override
	public PriceInfo y() {
		if( price == null ) return null;
		return new FixedPrice( price );
	}

	@Override
	public String n() {
		return null;
	}

	@Override
	public TaxRates m() {
		return null;
	}

	@Override
	public Amount e() {
		return null;
	}

	@Override
	public PriceInfo x() {
		if( price == null ) return null;
		return new FixedPrice( price );
	}

	@Override
	public ProductRef2 t() {
		return RecordUtils.getNullIdentifier();
	}

	/**
	 * A new empty DataList of STRUCT values is created on every call, so callers never share one
	 * list.
	 */
	@Override
	public RecordList a() {
		return new DataList( ValueType.STRUCT );
	}

	@Override
	public String u() {
		return "";
	}

	@Override
	public Amount f() {
		return null;
	}

	@Override
	public Amount i() {
		return null;
	}

	@Override
	public Amount g() {
		return null;
	}

	@Override
	public Amount j() {
		return null;
	}

	@Override
	public Amount h() {
		return null;
	}

	@Override
	public int q() {
		return 0;
	}

	@Override
	public Amount r() {
		return null;
	}

	@Override
	public Amount s() {
		return null;
	}

	/**
	 * After construction this is BarcodeQuantity for INW lines and BarcodeQuantityPrice for PAR
	 * lines; a null type is reported as None.
	 */
	@Override
	public ImportLineType z() {
		return lineType == null ? ImportLineType.None : lineType;
	}

	@Override
	public Integer A() {
		return -1;
	}

	@Override
	public ProductRef2[] B() {
		return new ProductRef2[ 0 ];
	}

}
