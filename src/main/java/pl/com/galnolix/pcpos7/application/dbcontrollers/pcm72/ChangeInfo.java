/*
 * Only two kinds of change are distinguished: saved or deleted.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// What happened to a record reported to the change listeners.
public enum ChangeInfo {
    SAVE, DELETE
}
