/*
 * Adds no members; the private constructor stops instances, leaving only the inherited statics.
 */
package unnamed;

/**
 * The SQL helper for statements with `:Name` markers: build the parameters with param(name, v)
 * and the typed makers taking a name; all members are those of DbConnectionFactory.
 */
public final class NamedQueryParams extends DbConnectionFactory {

    private NamedQueryParams() {
    }
}
