/*
 * Maps ReceiptPoints rows, the loyalty rules applied on a receipt, as RowEntity objects keyed by
 * PosId, ReceiptId and Ordinal. The typed getters read null integers as 0. load and
 * readLoyaltyData both read a receipt's rules in Ordinal order: load as entities, readLoyaltyData
 * as plain records with alias columns. save replaces a receipt's rules wholesale. It deletes the
 * receipt's ReceiptPoints and ReceiptItemRule rows, then inserts one rule row per input record and
 * one link row per item with a known id.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.Map;

import unnamed.Amount;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.ValueType;

/**
 * One ReceiptPoints row: a loyalty rule applied on a receipt (RuleId, Type, value Number_1), in
 * Ordinal order; the receipt items it touched are ReceiptItemRule rows.
 */
public class LoyaltyRules extends RowEntity {

    public LoyaltyRules() {
        // The key has three columns; save fills all three and uses the list index as Ordinal.
        super("ReceiptPoints", null, "PosId", "ReceiptId", "Ordinal");
    }

    public int getRuleId() {
        Integer v = getInt("RuleId");
        return v == null ? 0 : v.intValue();
    }

    public int getRuleType() {
        Integer v = getInt("Type");
        return v == null ? 0 : v.intValue();
    }

    /** The rule id (RuleId), as the loyalty rule builders read it. */
    public int getId() {
        return getRuleId();
    }

    /** The database rule type (Type): 2 emission, 3 consumption. */
    public int getType() {
        return getRuleType();
    }

    /** The coupon code the rule was applied with (CouponCode), or null. */
    public String getCouponCode() {
        return getStr("CouponCode");
    }

    public Amount getValue() {
        return getAmount("Number_1");
    }

    /** The rules of the receipt in Ordinal order. */
    public static ArrayList<LoyaltyRules> load(DbConnection3 conn, int receiptId, int posId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        return readAll(conn, "SELECT * FROM ReceiptPoints WHERE PosId=:dPosId AND ReceiptId=:dReceiptId ORDER BY Ordinal", p,
                LoyaltyRules::new, close);
    }

    /**
     * The loyalty data of the receipt: LoyaltyPointsTable, its ReceiptPoints rows with RuleType
     * (Type) and Discount (Number_1) beside the columns.
     */
    public static DataRecord readLoyaltyData(int posId, int receiptId, DbConnection3 conn, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        DataList rows = new DataList(ValueType.STRUCT);
        // RuleType and Discount are aliases added beside the original columns, so each record
        // carries Type and Number_1 twice under two names.
        RecordCursor c = NamedQueryParams.query(conn, "SELECT ReceiptPoints.*, Type AS RuleType, Number_1 AS Discount FROM ReceiptPoints"
                + " WHERE PosId=:dPosId AND ReceiptId=:dReceiptId ORDER BY Ordinal", p, null, close);
        try {
            while (c.next()) {
                rows.add(c.getRecord());
            }
        } finally {
            c.close();
        }
        DataMap data = new DataMap();
        data.put("LoyaltyPointsTable", rows);
        return data;
    }

    /**
     * Replaces the rules of the receipt by the records of rules (RuleId, RuleType, DiscountedValue,
     * and in ReceiptItemRuleTbl the items by UUIDReceiptItem, mapped to item ids by itemIds).
     */
    public static void save(DbConnection3 conn, int posId, int receiptId, RecordList rules, IdentifierFactory ids,
            Map<?, ?> itemIds) throws DbException {
        ArrayList<QueryParam2> key = NamedQueryParams.newParams();
        key.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        key.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        // Deleting first makes save a full replacement: rules missing from the new list disappear,
        // and saving the same list again gives the same rows. No statement here closes the
        // connection.
        NamedQueryParams.execute(conn, "DELETE FROM ReceiptPoints WHERE PosId=:dPosId AND ReceiptId=:dReceiptId", key, "", false);
        NamedQueryParams.execute(conn, "DELETE FROM ReceiptItemRule WHERE PosId=:dPosId AND ReceiptId=:dReceiptId", key, "", false);
        try {
            for (int i = 0; i < rules.size(); i++) {
                DataRecord r = (DataRecord) rules.get(i);
                // RuleId is a ref decoded to an int. A bad ref raises a RecordException, which
                // becomes a DbException after the deletes and any earlier inserts have already
                // run.
                int ruleId = ids.getIntValue(r.getRef("RuleId"));
                Integer type = r.hasValue("RuleType") ? r.getInteger("RuleType") : null;
                LoyaltyRules row = new LoyaltyRules();
                row.set("PosId", Integer.valueOf(posId));
                row.set("ReceiptId", Integer.valueOf(receiptId));
                // Ordinal is the position in the input list, so three records get ordinals 0, 1
                // and 2, the order load reads them back in.
                row.set("Ordinal", Integer.valueOf(i));
                row.set("RuleId", Integer.valueOf(ruleId));
                row.set("Type", type);
                // A missing DiscountedValue leaves Number_1 null. A missing RuleType leaves Type
                // null, and this rule's link rows get a null Type too.
                row.set("Number_1", r.hasValue("DiscountedValue") ? r.getDecimal("DiscountedValue") : null);
                row.insertRow(conn, false);
                if (r.hasValue("ReceiptItemRuleTbl")) {
                    RecordList items = r.getList("ReceiptItemRuleTbl");
                    for (int j = 0; j < items.size(); j++) {
                        // itemIds is keyed by the item's UUID text. An item whose UUID is not in
                        // the map is skipped with no link row, so links only point at items the
                        // caller has ids for.
                        Object itemId = itemIds.get(((DataRecord) items.get(j)).getString("UUIDReceiptItem"));
                        if (itemId == null) {
                            continue;
                        }
                        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
                        // Each link gets a fresh parameter list copied from key, so the previous
                        // item's parameters do not pile up.
                        p.addAll(key);
                        p.add(NamedQueryParams.param("dReceiptItemId", itemId));
                        p.add(NamedQueryParams.param("dRuleId", Integer.valueOf(ruleId)));
                        p.add(NamedQueryParams.param("dType", type));
                        NamedQueryParams.execute(conn, "INSERT INTO ReceiptItemRule (PosId, ReceiptId, ReceiptItemId, RuleId, Type)"
                                + " VALUES (:dPosId, :dReceiptId, :dReceiptItemId, :dRuleId, :dType)", p, "", false);
                    }
                }
            }
        } catch (RecordException e) {
            throw new DbException("Błąd zapisu reguł lojalnościowych paragonu: " + e.getMessage(), e);
        }
    }

    @Override
    boolean hasLastUpdate() {
        return true;
    }
}
