/*
 * Reads the parameter rows of one rule id and type on one receipt and turns each into a
 * LoyaltyRuleItem. A subquery picks the ReceiptPoints ordinals of that rule and type. Parameter
 * rows are kept only when their ReceiptPointsOrdinal is among those ordinals.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.RecordCursor;

/**
 * Loader of the parameters of a loyalty rule applied on a receipt: the ReceiptPointsParam rows of
 * the receipt that belong to the ReceiptPoints rows of the rule id and rule type.
 */
public final class LoyaltyRuleItems {

    private LoyaltyRuleItems() {
    }

    /** The parameter rows of the rule, one LoyaltyRuleItem each; the session stays open. */
    public static ArrayList<LoyaltyRuleItem> load(DbConnection3 conn, int receiptId, int posId, int ruleId,
            int ruleType) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        p.add(NamedQueryParams.param("dRuleId", Integer.valueOf(ruleId)));
        p.add(NamedQueryParams.param("dType", Integer.valueOf(ruleType)));
        ArrayList<LoyaltyRuleItem> items = new ArrayList<LoyaltyRuleItem>();
        // Matching RuleId at both levels keeps out parameter rows of other rules that share an
        // ordinal. The named parameters dPosId and dReceiptId are bound once and used at both
        // levels.
        RecordCursor c = NamedQueryParams.query(conn, "SELECT ReceiptPointsParam.* FROM ReceiptPointsParam"
                + " WHERE PosId=:dPosId AND ReceiptId=:dReceiptId AND RuleId=:dRuleId"
                + " AND ReceiptPointsOrdinal IN (SELECT Ordinal FROM ReceiptPoints WHERE PosId=:dPosId"
                + " AND ReceiptId=:dReceiptId AND RuleId=:dRuleId AND Type=:dType)"
                + " ORDER BY ReceiptPointsOrdinal", p, (QueryOptions) null, false);
        try {
            while (c.next()) {
                items.add(new LoyaltyRuleItem(c.getRecord()));
            }
        } finally {
            // Closing in finally releases the cursor even when building an item throws.
            c.close();
        }
        return items;
    }
}
