/*
 * Two support states of the installation, with no further data attached.
 */
package unnamed;

/**
 * Support status of the installation.
 */
public enum ConnectionInfo {
    NONE, SUPPORT
}
