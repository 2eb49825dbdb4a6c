/*
 * A print element for a barcode: its rotation, narrow bar width, Code 39 and EAN ratios, and the
 * text positions above and below it.
 */
package unnamed;

/**
 * Interfejs elementu kodu kresowego.
 * 
 *
 */
public interface BarcodeElement extends PrintElement
{
	public Rotation getRotation() ;
	
	public int getNarrowBarWidth();
	
	public Code39Ratio getCode39Ratio() ;
	
	
	public EanRatio getEanRatio() ;
	
	public TextPosition getTopTextPosition() ;
	
	public TextPosition getBottomTextPosition() ;
	
} // --- end ---
