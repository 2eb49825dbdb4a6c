/*
 * Lets an implementer expose and replace its array of module types.
 */
package unnamed;

public interface ModuleTypeHolder
{
	public TypeDescriptor[] getModuleTypes();
	public void setModuleTypes( TypeDescriptor[] moduleTypes );
}
