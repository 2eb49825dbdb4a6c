package unnamed;

/**
 * The constant names are spelled Portait and Lanscape, and valueOf needs exactly those spellings.
 */
public enum PageOrientation
{
	/**
	 * Orientacja pionowa.
	 */
	Portait,

	/**
	 * Orientacja pozioma.
	 */
	Lanscape ;
	
} // --- end ---
