/*
 * Static conversions of stored receipt data. One delegates to PrintDataMapper; the other turns a
 * CustomerCardFormat DataRecord into a RuleMatch.
 */
package unnamed;

import java.util.Map;

// Conversions of stored (legacy) receipt data for the central export.
public final class LegacyFormat {

    private LegacyFormat() {
    }

    /** The tax payer's print data of the receipt descriptions by type (PrintDataMapper.taxPayerPrintData). */
    public static DataMap format(Map<Integer, String> descriptions, boolean allFields) {
        return PrintDataMapper.taxPayerPrintData(descriptions, allFields);
    }

    /**
     * The rule of a CustomerCardFormat row: Prefix and Mask, active by IsActive, never blocked;
     * a format with a CustomerCode keeps the scanned code. A row without a prefix is no rule.
     */
    public static RuleMatch toRuleMatch(DataRecord format) throws ReceiptStateException {
        // Prefix is required, and its absence throws before any other field is read.
        if (!format.hasValue("Prefix"))
            throw new ReceiptStateException("Format karty bez prefiksu");
        Object active = format.getValue("IsActive");
        // IsActive may be a Boolean or a number, and null counts as inactive. For example, 1 is
        // active and 0 is not.
        boolean isActive = active instanceof Boolean ? (Boolean) active : active != null && RecordUtils.toInt(active) != 0;
        String customerCode = format.hasField("CustomerCode") ? format.getString("CustomerCode") : null;
        // Mask is null when the record has no Mask field. The last argument is true only for a
        // non-empty CustomerCode.
        return new RuleMatch(format.getString("Prefix"), format.hasField("Mask") ? format.getString("Mask") : null,
                isActive, false, customerCode != null && customerCode.length() > 0);
    }
}
