/*
 * Holds a parameter name and returns it unchanged from toString.
 */
package unnamed;

// A configuration parameter whose reload can be requested remotely; stored under "PcPos7_<name>".
public class ConfigParam {

    private final String name;

    public ConfigParam(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
