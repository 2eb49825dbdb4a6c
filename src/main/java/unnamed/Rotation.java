package unnamed;

/**
 * Degrees equal ordinal() × 90; for example, rot180 is 2 × 90.
 */
public enum Rotation
{
	/**
	 * Brak obrotu
	 */
	rot0,
	
	/**
	 * Obrót o 90 stopni
	 */
	rot90,
	
	/**
	 * Obrót o 180
	 */
	rot180,
	
	/**
	 * Obrót o 270
	 */
	rot270;
	
	
} // --- end ---
