/*
 * Maps one CustomerCard row and derives the card's states from its columns: cancelled from
 * Invalidated, blocked from IsActive, suspended from IsSuspended and pending from ValidFrom
 * against the current time. Writes go through saveOrInsert and reads by id through selectRow. One
 * static query lists the cards of the customers found by an ExternalId, together with the active
 * flags of card and account.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordCursor;

/**
 * One CustomerCard row: a loyalty card of a customer, on an account. CustomerCardId is generated
 * on insert unless set.
 */
public class CustomerCard extends RowEntity {

    public CustomerCard() {
        super("CustomerCard", "CustomerCardId", "CustomerCardId");
    }

    public void setCustomerCardId(Integer value) {
        set("CustomerCardId", value);
    }

    public Integer getCustomerCardId() {
        return getInt("CustomerCardId");
    }

    public void setAccountId(Integer value) {
        set("AccountId", value);
    }

    public Integer getAccountId() {
        return getInt("AccountId");
    }

    public void setCustomerId(Integer value) {
        set("CustomerId", value);
    }

    public Integer getCustomerId() {
        return getInt("CustomerId");
    }

    public void setCardType(Integer value) {
        set("CardType", value);
    }

    public Integer getCardType() {
        return getInt("CardType");
    }

    public void setIsActive(Integer value) {
        set("IsActive", value);
    }

    public Integer getIsActive() {
        return getInt("IsActive");
    }

    public void setIsSuspended(Integer value) {
        set("IsSuspended", value);
    }

    public Integer getIsSuspended() {
        return getInt("IsSuspended");
    }

    public void setCardCode(String value) {
        set("CardCode", value);
    }

    public String getCardCode() {
        return getStr("CardCode");
    }

    public void setOwner(String value) {
        set("Owner", value);
    }

    public String getOwner() {
        return getStr("Owner");
    }

    public void setDesc1(String value) {
        set("Desc1", value);
    }

    public String getDesc1() {
        return getStr("Desc1");
    }

    public void setDesc2(String value) {
        set("Desc2", value);
    }

    public String getDesc2() {
        return getStr("Desc2");
    }

    public void setExternalId(String value) {
        set("ExternalId", value);
    }

    public String getExternalId() {
        return getStr("ExternalId");
    }

    public void setValidFrom(DatePeriod value) {
        set("ValidFrom", value);
    }

    public DatePeriod getValidFrom() {
        return getPeriod("ValidFrom");
    }

    public void setValidUntil(DatePeriod value) {
        set("ValidUntil", value);
    }

    public DatePeriod getValidUntil() {
        return getPeriod("ValidUntil");
    }

    public void setInvalidated(DatePeriod value) {
        set("Invalidated", value);
    }

    public DatePeriod getInvalidated() {
        return getPeriod("Invalidated");
    }

    /** The card number (CardCode), "" when none. */
    public String getNumber() {
        String code = getCardCode();
        // Never null, so callers can print or compare the number without a check.
        return code == null ? "" : code;
    }

    public ProductRef2 getRef() {
        Integer id = getCustomerCardId();
        // A card that has no id yet gets the factory's null identifier rather than null.
        return id == null ? IdentifierFactories.create().createNullIdentifier() : IdentifierFactories.create().createIntIdentifier(id);
    }

    public boolean hasExpiryDate() {
        return getValidUntil() != null;
    }

    public DatePeriod getExpiryDate() {
        return getValidUntil();
    }

    /** Invalidated (a date is set). */
    public boolean isCancelled() {
        return getInvalidated() != null;
    }

    /** Not active (IsActive = 0). */
    public boolean isBlocked() {
        Integer active = getIsActive();
        // Only an explicit 0 blocks: a missing IsActive, 1 or 2 all count as not blocked.
        return active != null && active.intValue() == 0;
    }

    public boolean isSuspended() {
        Integer suspended = getIsSuspended();
        // Null and 0 mean not suspended and any other value, e.g. 1 or -1, means suspended; this
        // is the opposite test to isBlocked, which looks for 0.
        return suspended != null && suspended.intValue() != 0;
    }

    /** Not valid yet: ValidFrom lies ahead. */
    public boolean isPending() {
        DatePeriod from = getValidFrom();
        // Compared with DateUtils.now() on every call, so the answer changes as time passes; a
        // ValidFrom equal to now already counts as valid, because the test is strictly greater.
        return from != null && from.compareTo(DateUtils.now()) > 0;
    }

    /**
     * With checkExisting a stored card of the same id is updated, otherwise the card is inserted.
     * The balance flag concerns the account, not the card row, and changes nothing here.
     */
    public void write(boolean checkExisting, boolean synchronizeBalance, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    public void update(DbConnection3 conn, boolean close) throws DbException {
        // Unlike write, this never falls back to an insert.
        updateRow(conn, close);
    }

    /** The card of that id, or null. */
    public static CustomerCard read(DbConnection3 conn, int customerCardId, boolean forUpdate, boolean close) throws DbException {
        CustomerCard card = new CustomerCard();
        card.setCustomerCardId(Integer.valueOf(customerCardId));
        // Null when no row has that id.
        return card.selectRow(conn, close) ? card : null;
    }

    /**
     * The cards of the customers with that external id: CardCode, IsActiveCustomerCard and
     * IsActiveCustomerAccount (0 without an account).
     */
    public static ArrayList<DataRecord> readByCustomerExternalId(DbConnection3 conn, String externalId, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dExternalId", externalId));
        ArrayList<DataRecord> list = new ArrayList<DataRecord>();
        // The inner join on Customer drops cards whose customer row is missing, and the left join
        // keeps cards without an account. Several customers sharing the ExternalId give all of
        // their cards, ordered by card id.
        RecordCursor c = NamedQueryParams.query(conn, "SELECT CustomerCard.CardCode AS CardCode,"
                + " CustomerCard.IsActive AS IsActiveCustomerCard, COALESCE(CustomerAccount.IsActive, 0) AS IsActiveCustomerAccount"
                + " FROM CustomerCard JOIN Customer ON (Customer.CustomerId=CustomerCard.CustomerId)"
                + " LEFT JOIN CustomerAccount ON (CustomerAccount.AccountId=CustomerCard.AccountId)"
                + " WHERE Customer.ExternalId=:dExternalId ORDER BY CustomerCard.CustomerCardId", p, null, close);
        try {
            while (c.next()) {
                list.add(c.getRecord());
            }
        } finally {
            // The cursor is closed even when reading a record throws.
            c.close();
        }
        // An empty list, never null, when no card matches.
        return list;
    }
}
