/*
 * Choices for a BarcodeElement's top and bottom text positions.
 */
package unnamed;

public enum TextPosition
{
	None,
	Above,
	Under;
	
	
}
