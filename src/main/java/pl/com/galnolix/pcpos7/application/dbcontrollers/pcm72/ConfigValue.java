/*
 * An immutable triple of strings. The owner argument is accepted but not stored, so an instance
 * holds no reference to it.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// One Konfig setting (section = ParGrupa, param = ParNazwa, value = ParWartosc) compared on config reload.
class ConfigValue {

    final String section;
    final String param;
    final String value;

    ConfigValue(Object owner, String section, String param, String value) {
        this.section = section;
        this.param = param;
        this.value = value;
    }
}
