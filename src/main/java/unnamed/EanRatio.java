package unnamed;

/**
 * Wartość współczynnika szerokości kresek do odstępów. 
 * Szerokość zewnętrzna kodu EAN zapewnia dostateczną ilość białego miejsca po 
 * dowym bokuc kodu kreskowego, co zaporuje prawidłowemu odczytowi kodu, nawet, gdy kod drukowany jest na krotce.
 * Zakres regulujemy współczynnikiem skali od SC0 do SC10. 
 * Nominalnie zewnętrzna szerokość kodu = 100% a Dx = 0,33 mm. 
 *
 */
public enum EanRatio
{
	/**
	 * SC0 = 80%
	 */
	eanRat_SC0_080,
	
	/**
	 * SC1 = 90%*/
	eanRat_SC1_090,
	
	/**SC2 = 100%*/
	eanRat_SC2_100,	
	
	/**SC3 = 110%*/
	eanRat_SC3_110,	
	
	/**SC4 = 120%*/
	eanRat_SC4_120,	
	
	/**SC5 = 140%*/
	eanRat_SC5_140,	
	
	/** SC6 = 150%*/
	eanRat_SC6_150,	
	
	/**SC7 = 170%*/
	eanRat_SC7_170,	
	
	/**SC8 = 185%*/
	eanRat_SC8_185,	
	
	/**SC9 = 200%*/
	eanRat_SC9_200,
	
	/**SC10 = 212%*/
	eanRat_SC10_212;
	
} // --- end ---
