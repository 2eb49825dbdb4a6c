/*
 * Holds one parameter row of a loyalty rule as immutable values, all read once in the constructor.
 * Absent columns get defaults: 0 for the integers, a zero Amount for Param2 and empty text for
 * Param3.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataRecord;

/**
 * One ReceiptPointsParam row of a loyalty rule: ParamType, Param1, Param2 and Param3.
 */
public class LoyaltyRuleItem {

    private final int paramType;
    private final int param1;
    private final Amount param2;
    private final String param3;

    public LoyaltyRuleItem(DataRecord row) {
        paramType = intOf(row, "ParamType");
        param1 = intOf(row, "Param1");
        // hasValue is checked before getDecimal, and a null decimal also falls back to zero, so a
        // row without Param2 gives zero.
        BigDecimal p2 = row.hasValue("Param2") ? row.getDecimal("Param2") : null;
        param2 = p2 == null ? AmountFactory.ZERO : AmountFactory.of(p2);
        param3 = row.hasValue("Param3") ? row.getString("Param3") : "";
    }

    private static int intOf(DataRecord row, String name) {
        return row.hasValue(name) ? row.getInteger(name).intValue() : 0;
    }

    public int getParamType() {
        return paramType;
    }

    public int getParam1() {
        return param1;
    }

    public Amount getParam2() {
        return param2;
    }

    public String getParam3() {
        return param3;
    }
}
