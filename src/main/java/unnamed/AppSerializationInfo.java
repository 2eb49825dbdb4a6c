/*
 * Immutable name and value pair: both strings are fixed by the constructor and only read back
 * through the getters, so no caller can change an instance once it is built.
 */
package unnamed;

// Serialization state of the application saved in the database: one named value (not supported on
// the pcm72 database).
public class AppSerializationInfo {

    private final String name;
    private final String value;

    public AppSerializationInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
