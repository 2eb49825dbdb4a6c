/*
 * Marks contract rows for PaymentRowMapper mapping and adds no behaviour.
 */
package unnamed;

/** Contract rows (ContractId, Name, ContractType, dates, IsActive), as they come. */
class ContractRowMapper extends PaymentRowMapper {

    ContractRowMapper(IdentifierFactory ids) {
    }
}
