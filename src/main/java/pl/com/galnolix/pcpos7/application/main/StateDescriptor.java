package pl.com.galnolix.pcpos7.application.main;

/** <b>StateDescriptor</b> zawiera definicję klucza tabelki i nazwy libelki dla
 * prezentacji.
 *
 */
public class StateDescriptor implements StateColumn {

	private ShiftColumn key = null;
	private String label = null;

	/**
	 * Pairs a column key with its display label. Neither changes after construction.
	 */
	public StateDescriptor(ShiftColumn a, String b) {
		key = a;
		label = b;
	}

	@Override
	public ShiftColumn getKey() {
		return key;
	}

	@Override
	public String getLabel() {
		return label;
	}
}
