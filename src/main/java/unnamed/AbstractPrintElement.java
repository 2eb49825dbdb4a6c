/*
 * Holds the bounds, colours and placement that print elements share. All of them are fixed at
 * construction and read back through the PrintElement getters, and concrete element types extend
 * this class with their own properties.
 */
package unnamed;

import java.awt.Color;
import java.awt.Rectangle;

abstract class AbstractPrintElement implements PrintElement
{
	private final Rectangle bounds ;
	private final Color foreground ;
	private final Color background ;
	private final Placement placement ;
	
	
	protected AbstractPrintElement(int x1, int y1, int x2, int y2, Color fg, Color bg, Placement placement)
	{
		// Turns two corner points into an origin plus a size. For example, (10,20) and (110,70)
		// give a rectangle at 10,20 sized 100 by 50, and corners given in reverse order give a
		// negative width or height.
		this.bounds = new Rectangle(x1, y1, x2 - x1, y2 - y1) ;
		this.foreground = fg ;
		this.background = bg ;
		this.placement = placement;
	}


	//.......................................................................//
	//							METHODS
	//.......................................................................//


	/* (non-Javadoc)
	 * @see unnamed.PrintElement#getBounds()
	 */
	@Override
	public Rectangle getBounds() {
		// Returns the stored mutable Rectangle itself, so a caller that changes it changes this
		// element's bounds.
		return this.bounds ;
	}


	/* (non-Javadoc)
	 * @see unnamed.PrintElement#getForeground()
	 */

	@Override
	public Color getForeground() {
		return this.foreground ;
	}

	/* (non-Javadoc)
	 * @see unnamed.PrintElement#getBackground()
	 */
	@Override
	public Color getBackground() {
		return this.background ;
	}
	
	@Override
	public Placement getPlacement()
	{
		return placement;
	}

} // --- end ---
