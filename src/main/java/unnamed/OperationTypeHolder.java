/*
 * Lets an implementer expose its operation types and add further types.
 */
package unnamed;

public interface OperationTypeHolder
{
	public TypeDescriptor[] getOperationTypes();
	public void addOperationTypes( TypeDescriptor[] types );
}
