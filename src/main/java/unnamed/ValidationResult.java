/*
 * Ok is the only passing outcome; Duplicate and InvalidNip each name a refusal.
 */
package unnamed;

// Whether a receipt (or a payer's NIP) may go on an invoice, and if not, why.
public enum ValidationResult {
    Ok, Duplicate, InvalidNip
}
