/*
 * Marks currency rows for PaymentRowMapper mapping and adds no behaviour.
 */
package unnamed;

/** Currency rows of a document (ReceiptCurrency with its Currency and payment), as they come. */
class CurrencyRowMapper extends PaymentRowMapper {

    CurrencyRowMapper(IdentifierFactory ids) {
    }
}
