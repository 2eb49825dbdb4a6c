/*
 * Reads customers of the database as invoice parties through a DataAccess2, one at a time by id.
 * Every look-up comes down to getCustomer: findByRef passes its ref on, and findByKey first turns
 * a numeric string into an int identifier. A found record is wrapped in a StoredCustomer, and a
 * database failure is rethrown as ReceiptException2. All other look-ups and saving throw
 * UnsupportedOperationException, so callers must reach customers only by id.
 */
package unnamed;

import pl.com.galnolix.pos72db.CustomerCard;

// The customers (invoice parties) of the program's database, read through its controller; AppContext2's
// customer repository, set at start-up. Only the look-ups by id are kept: the refund invoice and the
// invoice documents find their parties by id.
public class CustomerRepository implements ItemLine {

    /**
     * The controller every look-up reads through, set once in the constructor.
     */
    private final DataAccess2 data;

    public CustomerRepository(DataAccess2 data) {
        this.data = data;
    }

    // the customer of that id (DataAccess2.readCustomer); null when there is none
    @Override
    public InvoiceParty getCustomer(ProductRef2 customerId) throws ReceiptException2 {
        try {
            DataRecord record = data.readCustomer(customerId, false);
            return record == null ? null : new StoredCustomer(record);
        } catch (DatabaseException e) {
            // The message names the id that failed, and the database error stays attached as the
            // cause.
            throw new ReceiptException2("B\u0142\u0105d odczytu kontrahenta " + customerId, e);
        }
    }

    @Override
    public InvoiceParty findByRef(ProductRef2 ref) throws ReceiptException2 {
        return getCustomer(ref);
    }

    // key: the customer's id as a number (the customer and payer ids of a sale)
    @Override
    public InvoiceParty findByKey(String key) throws ReceiptException2 {
        // The key is trimmed before parsing, so " 42 " finds customer 42. A non-numeric key makes
        // Integer.parseInt throw NumberFormatException, which is not wrapped in ReceiptException2.
        return getCustomer(IdentifierFactories.create().createIntIdentifier(Integer.parseInt(key.trim())));
    }

    @Override
    public boolean isCardSelectionEnabled() {
        // Even this flag query throws, so a caller cannot ask it first to learn whether card
        // look-ups work.
        throw notKept();
    }

    @Override
    public InvoiceParty findByCard(CustomerCard card) throws ReceiptException2 {
        throw notKept();
    }

    @Override
    public InvoiceParty[] findByName(String pattern) throws ReceiptException2 {
        throw notKept();
    }

    @Override
    public InvoiceParty[] findByCode(String code) throws ReceiptException2 {
        throw notKept();
    }

    @Override
    public InvoiceParty[] findByNip(String nip) throws ReceiptException2 {
        throw notKept();
    }

    @Override
    public InvoiceParty[] findByLicensePlate(String plate) throws ReceiptException2 {
        throw notKept();
    }

    @Override
    public void saveCustomer(InvoiceParty party) throws ReceiptException2 {
        throw notKept();
    }

    /**
     * One shared builder for the exception every unsupported method throws, so all of them carry
     * the same message.
     */
    private static UnsupportedOperationException notKept() {
        return new UnsupportedOperationException("Kontrahenci s\u0105 tu wyszukiwani tylko po identyfikatorze");
    }
}
