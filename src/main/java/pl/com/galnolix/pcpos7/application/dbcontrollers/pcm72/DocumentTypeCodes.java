/*
 * Lists the change-log table codes; a constant's position is its stored code, so the order must
 * not change.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// Table codes of the change log (Zmiana.Tabela holds the ordinal).
enum DocumentTypeCodes {
    pcmtabBrak, pcmtabTowar, pcmtabKontrahent, pcmtabDok, pcmtabKasa, pcmtabUzytkownik
}
