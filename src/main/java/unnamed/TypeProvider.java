/*
 * Supplies the array of type descriptors an implementer knows about.
 */
package unnamed;

public interface TypeProvider
{
    public  TypeDescriptor[]	getTypes();
}
