/*
 * ALL_PARAMS is the enum's only value, stored under its name.
 */
package unnamed;

/**
 * What a POS reloads when marked; stored by name under the KasPar group "Reload".
 */
public enum ReloadParam {
    ALL_PARAMS
}
