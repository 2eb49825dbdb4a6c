/*
 * Adapts an Operator record to the Cashier interface by keeping its own field-by-field copy and
 * reading values by field name. The getters read that copy, toRecord hands out another copy, and
 * update replaces it with a copy of the saved record.
 */
package unnamed;

import java.util.Iterator;

// A cashier account over its Operator record (OperatorId, IdCardCode, FirstName, FamilyName, RoleKey ...).
class OperatorAccount implements Cashier {

    private DataMap rec;

    OperatorAccount(DataRecord rec) {
        // The account keeps its own DataMap, built field by field from the given record.
        this.rec = copyOf(rec);
    }

    private static DataMap copyOf(DataRecord rec) {
        DataMap m = new DataMap();
        for (Iterator<DocumentField> it = rec.fieldIterator(); it.hasNext();) {
            m.add(it.next());
        }
        return m;
    }

    @Override
    public ProductRef2 getId() {
        return rec.getRef("OperatorId");
    }

    @Override
    public String getCardCode() {
        if (!rec.hasValue("IdCardCode")) {
            // A missing card code throws CardCodeException instead of returning null, with the
            // operator id in the message.
            throw new CardCodeException("Brak kodu karty operatora " + rec.getValue("OperatorId"));
        }
        return rec.getString("IdCardCode");
    }

    @Override
    public String getName() {
        String first = rec.hasValue("FirstName") ? rec.getString("FirstName") : "";
        String family = rec.hasValue("FamilyName") ? rec.getString("FamilyName") : "";
        // Missing parts become empty and trim drops the extra space: with only FamilyName "B" set,
        // " B" trims to "B"; with neither set, the result is empty.
        return (first + " " + family).trim();
    }

    @Override
    public PrivilegeLevel getPrivilege() {
        // the level of the profile's type (RoleKey: CASHIER, SUPERVISOR, MANAGER, SERVICE); NONE without a profile
        String role = rec.hasValue("RoleKey") ? rec.getString("RoleKey") : "NONE";
        // The same string is passed as both constructor arguments.
        return new PrivilegeLevel(role, role);
    }

    @Override
    public Cashier copy(boolean deep) {
        // deep is ignored; every copy is a new account over a fresh copy of the fields.
        return new OperatorAccount(rec);
    }

    @Override
    public DataRecord toRecord() throws RecordException {
        return copyOf(rec);
    }

    @Override
    public void update(DataRecord saved) throws RecordException {
        rec = copyOf(saved);
    }
}
