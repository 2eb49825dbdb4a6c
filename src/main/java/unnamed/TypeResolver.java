/*
 * Looks up a monitoring type descriptor by its numeric type id.
 */
package unnamed;

// Finds a monitoring type by its id; null when unknown.
public interface TypeResolver {

    TypeDescriptor resolve(int typeId);
}
