/*
 * Converts between a DataRecord and a CompanyRecord in both directions. fromData copies the FIELDS
 * values into a new DataMap, so the returned record is a snapshot: later changes to the DataRecord
 * don't show in it, and its two setters change only the snapshot. toData builds a fresh DataMap
 * from the getters.
 */
package unnamed;

// Converts the shop information record of the database to a CompanyRecord and back.
public final class CompanyRecords {

    /**
     * The names fromData reads from the record; each one is put into the map, as "" when it is
     * absent.
     */
    private static final String[] FIELDS = { "Name", "UlicaDomLokal", "MiastoPoczta", "ZIPCode", "City", "Nip", "BDO",
            "ShopNumber", "BankAccount", "BankName" };

    private CompanyRecords() {
    }

    public static CompanyRecord fromData(DataRecord data) {
        final DataMap map = new DataMap();
        // Every field is stored even when it is absent, so the map always holds all ten names.
        for (String f : FIELDS)
            map.put(f, text(data, f));
        return new CompanyRecord() {
            private String get(String f) {
                return map.getString(f);
            }
            public String getName() { return get("Name"); }
            public String getUlicaDomLokal() { return get("UlicaDomLokal"); }
            public String getMiastoPoczta() { return get("MiastoPoczta"); }
            public String getZIPCode() { return get("ZIPCode"); }
            public String getCity() { return get("City"); }
            public String getNip() { return get("Nip"); }
            public String getBDO() { return get("BDO"); }
            public String getShopNumber() { return get("ShopNumber"); }
            public String getBankAccount() { return get("BankAccount"); }
            public void setBankAccount(String account) { map.put("BankAccount", account); }
            public void setBankName(String name) { map.put("BankName", name); }
        };
    }

    public static DataRecord toData(CompanyRecord company) {
        DataMap map = new DataMap();
        map.put("Name", company.getName());
        map.put("UlicaDomLokal", company.getUlicaDomLokal());
        map.put("MiastoPoczta", company.getMiastoPoczta());
        map.put("ZIPCode", company.getZIPCode());
        map.put("City", company.getCity());
        map.put("Nip", company.getNip());
        map.put("BDO", company.getBDO());
        map.put("ShopNumber", company.getShopNumber());
        map.put("BankAccount", company.getBankAccount());
        return map;
    }

    // A text field of the record, "" when it is absent or empty.
    private static String text(DataRecord data, String name) {
        // A null record gives "" for every field; a value that is not text goes through toString,
        // so the number 12 becomes "12".
        if (data == null || !data.hasValue(name))
            return "";
        Object v = data.getValue(name);
        return v == null ? "" : v.toString();
    }
}
