/*
 * A print element that supplies an image and a transparency flag.
 */
package unnamed;

import java.awt.Image;

public interface ImageElement extends PrintElement 
{
	
	public boolean isTransparent() ;

	
	public Image getImage() ;
	
} // --- end ---
