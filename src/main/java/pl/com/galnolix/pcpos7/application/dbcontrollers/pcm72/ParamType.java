/*
 * Lists the four kinds that a positional parameter can be tagged with.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// Type tag of a positional query parameter (SqlParam).
enum ParamType {
    INTEGER, STRING, NUMBER, DATE_TIME
}
