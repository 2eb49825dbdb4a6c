/*
 * A print element drawn as a line with a style and width.
 */
package unnamed;

public interface LineElement extends PrintElement
{
	
	public LineStyle getLineStyle() ;
	
	public int getLineWidth() ;
	
	
} // --- end ---
