/*
 * Each call returns a new DefaultIdentifierFactory behind the IdentifierFactory interface.
 */
package unnamed;

public class IdentifierFactories {

    public static IdentifierFactory create() {
        return new DefaultIdentifierFactory();
    }
}
