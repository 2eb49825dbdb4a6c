package unnamed;

/** Payment rows of several documents, with the PosId and ReceiptId of each, as they come. */
class GroupedPaymentRowMapper extends PaymentRowMapper {
}
