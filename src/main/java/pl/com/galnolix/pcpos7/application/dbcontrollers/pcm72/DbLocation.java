/*
 * Plain enum of three constants, with no fields or methods of its own.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// Which database a PcmDbController serves.
enum DbLocation {
    REMOTE_DB, LOCAL_DB, BACKUP_DB
}
