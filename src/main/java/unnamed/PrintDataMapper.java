/*
 * Maps the buyer and payer fields of a print record to numbered receipt descriptions and back.
 * Both directions share FIELDS and a base number, so one pair of helpers serves both the customer
 * and the tax payer. toDescriptions drops fields that are absent or empty. toPrintData rebuilds a
 * DataMap and, when asked, fills the gaps with empty strings.
 */
package unnamed;

import java.util.HashMap;

/**
 * The buyer (customer) and payer (tax payer) data printed on a document, kept as receipt
 * descriptions: each field of the print data record has its description type. Customer fields use
 * the types 200-212, tax payer fields 220-232; the related-party flag is 135 and 136.
 */
public final class PrintDataMapper {
    /**
     * The order fixes the description types: field i maps to base+i. Nip, at index 8, is therefore
     * 208 for the customer and 228 for the tax payer. Reordering or inserting entries shifts every
     * type after that point.
     */
    private static final String[] FIELDS = {"Name", "Name2", "Street", "HouseNumber", "FlatNumber", "PostCode", "City",
        "Country", "Nip", "Regon", "Pesel", "Phone", "Email"};
    private static final int CUSTOMER = 200;
    private static final int TAX_PAYER = 220;
    private static final String RELATED = "IsPodmiotPowiazany";

    private PrintDataMapper() {
    }

    /** The descriptions of the customer print data (fields without a value are left out). */
    public static HashMap<Integer, String> forCustomer(DataRecord printData) throws RecordException {
        return toDescriptions(printData, CUSTOMER, 135);
    }

    public static HashMap<Integer, String> forTaxPayer(DataRecord printData) throws RecordException {
        return toDescriptions(printData, TAX_PAYER, 136);
    }

    /** The customer print data from the descriptions of a receipt; with allFields absent fields are "". */
    public static DataMap customerPrintData(java.util.Map<Integer, String> descriptions, boolean allFields) {
        return toPrintData(descriptions, CUSTOMER, 135, allFields);
    }

    public static DataMap taxPayerPrintData(java.util.Map<Integer, String> descriptions, boolean allFields) {
        return toPrintData(descriptions, TAX_PAYER, 136, allFields);
    }

    private static HashMap<Integer, String> toDescriptions(DataRecord printData, int base, int related) throws RecordException {
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        for (int i = 0; i < FIELDS.length; i++) {
            // Empty strings are dropped here. A later read with allFields false therefore lacks
            // that key, and with allFields true it returns "".
            if (printData.hasValue(FIELDS[i]) && printData.getString(FIELDS[i]).length() > 0) {
                map.put(Integer.valueOf(base + i), printData.getString(FIELDS[i]));
            }
        }
        // Unlike the other fields, the related flag is copied whenever it has a value, even an
        // empty one.
        if (printData.hasValue(RELATED)) {
            map.put(Integer.valueOf(related), printData.getString(RELATED));
        }
        return map;
    }

    private static DataMap toPrintData(java.util.Map<Integer, String> descriptions, int base, int related, boolean allFields) {
        DataMap data = new DataMap();
        for (int i = 0; i < FIELDS.length; i++) {
            String v = descriptions.get(Integer.valueOf(base + i));
            // Without allFields, only the types that are present become keys. With allFields, all
            // thirteen fields become keys and the missing ones hold "".
            if (v != null || allFields) {
                data.put(FIELDS[i], v == null ? "" : v);
            }
        }
        // Uses containsKey, so a present key is copied even if it maps to null.
        if (descriptions.containsKey(Integer.valueOf(related))) {
            data.put(RELATED, descriptions.get(Integer.valueOf(related)));
        }
        return data;
    }
}
