package unnamed;

/**
 * Format formatki drukarski na jakiej ma zostać wydrukowana 
 * 
 */
public enum PageFormat
{
	/**
	 * A4	210	297
	 */
	P0_A4,

	/**
	 * A5	148	210
	 */
	P1_A5,

	/**
	 * B4	250	353
	 */
	P2_B4,

	/**
	 * B5	176	250
	 */
	P3_B5,

	/**
	 * DL	99	210
	 */
	P4_DL,	

	/**
	 * C5	162	229
	 */
	P5_C5,

	/**
	 * The number after P matches ordinal(), so new constants belong at the end.
	 */
	P6_B5,

	/**
	 * Rozmiar uzytkownika
	 */
	P7_UserDefined ;

	
}
