package unnamed;

/**
 * Every PrintElement reports exactly one of these through getPlacement.
 */
public enum Placement
{
	/**
	 * Umieszczenie wydrukowanych elementów po zewnętrznej stronie broszur.
	 */
	Upper,
	/**
	 * Umieszczenie wydrukowanych elementów po wewnetrznej stronie broszur.
	 */
	Lower
}
