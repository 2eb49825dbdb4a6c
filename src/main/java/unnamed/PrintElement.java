package unnamed;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Common contract for printable controls. AbstractPrintElement stores these values once and
 * returns them unchanged.
 */
public interface PrintElement 
{

	/**
	 * Zwraca współrzędne prostokata w obrębie którego umieszczona jest kontrolka po wcześniejszym zrzutowaniu kontrolki
	 * na formatke.
	 * @return
	 */
	public Rectangle getBounds() ;
	
	/**
	 * Zwraca kolor czcionki jezeli obiekt reprezentuja tekst
	 * @return
	 */
	public Color getForeground() ;

	/**
	 * Zwraca kolor tła kontrolki.
	 * @return
	 */	
	public Color getBackground() ;

	public Placement getPlacement();
} // --- end ---
