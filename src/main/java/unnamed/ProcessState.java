/*
 * Process states, each tied to a label string. fromLabel scans all values for an equal label and
 * returns ERROR for any unknown or null label.
 */
package unnamed;

public enum ProcessState
{
	IDLE("IDLE"),
	ACTIVE("ACTIVE"),
	FINISHED("FINISHED"),
	DISPOSING("DISPOSING"),
	ERROR("ERROR");
	
	private final String label;
	
	private ProcessState(String label)
	{
		this.label = label;
	}
	
	public static ProcessState fromLabel(String label)
	{
		ProcessState[] states = ProcessState.values();
		
		for (ProcessState state : states) {
			if (state.label.equals(label))
				return state;
		}
		
		return ERROR;
	}
}
