/*
 * The four kinds of document event a change-log entry can record.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// What a document event posted to the change log (Zmiana) stands for.
enum PositionFlag {
    ONE_POSITION, OPEN_SHIFT, CLOSE_SHIFT, SHIFT_REFRESH
}
