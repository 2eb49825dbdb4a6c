/*
 * Operator account contract. Implementations convert between the account and its operator record:
 * toRecord builds the record for saving and update takes back what was saved.
 */
package unnamed;

// An operator account (cashier) as the operator service hands it out.
public interface Cashier {

    ProductRef2 getId();

    // The account's key: its id.
    default ProductRef2 getKey() {
        return getId();
    }

    String getCardCode();

    String getName();

    PrivilegeLevel getPrivilege();

    // A copy of the account; deep copies its nested data when asked.
    Cashier copy(boolean deep);

    // The account as an operator record for saving.
    DataRecord toRecord() throws RecordException;

    // Takes over the saved state returned by the database.
    void update(DataRecord saved) throws RecordException;
}
