/*
 * A functional interface, so a method reference or a lambda can implement it.
 */
package unnamed;

// Turns a stored int id into an identifier (e.g. IdentifierFactory::createIntIdentifier).
@FunctionalInterface
public interface ProductRefResolver {
    ProductRef2 resolve(int id);
}
