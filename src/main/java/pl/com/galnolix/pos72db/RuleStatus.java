/*
 * Three-valued filter that picks promotion rules by their IsActive flag.
 */
package pl.com.galnolix.pos72db;

// Which promotion rules a filtered read returns: active (IsActive=1), inactive, or all.
public enum RuleStatus {
    ACTIVE, INACTIVE, ALL
}
