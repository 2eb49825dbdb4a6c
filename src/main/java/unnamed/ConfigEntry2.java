/*
 * Immutable holder of one row's group, name and value, together with the ConfigCache it belongs
 * to.
 */
package unnamed;

// One cached Config row of ConfigCache.
class ConfigEntry2 {

    final ConfigCache owner;
    final String group;
    final String name;
    final String value;

    ConfigEntry2(ConfigCache owner, String group, String name, String value) {
        this.owner = owner;
        this.group = group;
        this.name = name;
        this.value = value;
    }
}
