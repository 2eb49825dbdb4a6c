package unnamed;

import java.awt.Dimension;

/**
 * The page size is the printed area and the sheet size is the paper. The four margins are the
 * sheet space left around the page.
 */
public interface PageLayout2 
{

	/**
	 * Zwraca elementy definiujące układ strony.
	 * @return
	 */
	public PrintElement[] getElements() ;
	
	/**
	 * Zwraca rozmar rzeczywisty wydruku.
	 * @return
	 */
	public Dimension getPageSize() ;
	
	/**
	 * Zwraca rozmiar formatki (płacha papieru) wykorzystywanej podczas drukowania.
	 * @return
	 */
	public Dimension getSheetSize() ;	
	
	/**
	 * Zwraca orientacje strony wydruku.
	 * @return
	 */
	public PageOrientation getOrientation() ;
	
	/**
	 * Zwraca margines górny strony pozostawiony dla formatki.
 	 * @return
	 */
	public int getMarginTop() ;
	
	
	/**
	 * Zwraca margines lewy strony pozostawiony dla formatki.
	 * @return
	 */
	public int getMarginLeft() ;	
	
	/**
	 * Zwraca margines prawy strony pozostawiony dla formatki.
	 * @return
	 */
	public int getMarginRight() ;
	

	/**
	 * Zwraca margines dolny strony pozostawiony dla formatki.
	 * @return
	 */
	public int getMarginBottom() ;
	
	/**
	 * Zwraca liczbę kolumn na stronie.
	 * @return
	 */
	public int getColumnCount() ;
	
	/**
	 * Zwraca liczbę rztów na stronie.
	 * @return
	 */
	public int getRowCount() ;

	
} // --- end ---
