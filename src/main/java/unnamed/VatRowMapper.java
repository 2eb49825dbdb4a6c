/*
 * Adds nothing to PaymentRowMapper; it declares only a package-private no-argument constructor.
 */
package unnamed;

/** VAT rows of a document, as they come. */
class VatRowMapper extends PaymentRowMapper {

    VatRowMapper() {
    }
}
