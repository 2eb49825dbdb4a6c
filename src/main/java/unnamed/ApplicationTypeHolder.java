/*
 * Lets an implementer expose and replace its array of application types.
 */
package unnamed;

public interface ApplicationTypeHolder
{
	public TypeDescriptor[] getApplTypes();
	public void setApplTypes( TypeDescriptor[] applTypes );
}
