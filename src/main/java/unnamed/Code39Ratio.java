package unnamed;

/**
 * The suffix is the ratio times ten; for example, c39Rat_25 is 2.5. Ordinals 0–10 map to 2.0–3.0
 * in steps of 0.1.
 */
public enum Code39Ratio
{
	/**
	 * Współczynnik = 2.0
	 */
	c39Rat_20,	
	/**
	 * Współczynnik = 2.1
	 */
	c39Rat_21,	
	
	/**
	 * Współczynnik = 2.2
	 */	
	c39Rat_22,	
	/**
	 * Współczynnik = 2.3
	 */
	c39Rat_23,	
	/**
	 * Współczynnik = 2.4
	 */
	c39Rat_24,	
	/**
	 * Współczynnik = 2.5
	 */
	c39Rat_25,	
	/**
	 * Współczynnik = 2.6
	 */
	c39Rat_26,	
	/**
	 * Współczynnik = 2.7
	 */
	c39Rat_27,	
	/**
	 * Współczynnik = 2.8
	 */	
	c39Rat_28,	
	/**
	 * Współczynnik = 2.9
	 */
	c39Rat_29,
	/**
	 * Współczynnik = 3.0
	 */
	c39Rat_30 ;
	
} // --- end ---
