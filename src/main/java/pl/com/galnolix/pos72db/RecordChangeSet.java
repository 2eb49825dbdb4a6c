/*
 * Pairs a record id with the names of its changed fields, which are kept without duplicates and
 * compared ignoring case.
 */
package pl.com.galnolix.pos72db;

import unnamed.ProductRef2;

/**
 * Rekord z listą zmienionych pól
 */
public class RecordChangeSet {

    private ProductRef2 recordId;
    private String[] fieldNames;

    public RecordChangeSet(ProductRef2 identifier) {

        this.recordId = identifier;
        this.fieldNames = new String[0];
    }

    /**
     * Only the field list is reset; the record id stays.
     */
    public void clear() {

        this.fieldNames = new String[0];
    }

    public boolean contains(String fieldName) {

        for (int idx = 0; idx < this.fieldNames.length; idx++) {

            if (this.fieldNames[idx].equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    public ProductRef2 getRecordId() {
        return this.recordId;
    }

    /**
     * Copies the names into an array one slot longer. A name that matches one already present
     * ignoring case is dropped, so add("PRICE") after add("Price") changes nothing.
     */
    public void add(String fieldName) {

        if (contains(fieldName) == false) {

            String[] values = new String[(fieldNames.length + 1)];
            
            for (int idx = 0; idx < fieldNames.length; idx++) {

                values[idx] = fieldNames[idx];
            }

            values[fieldNames.length] = fieldName;
            fieldNames = values;
        }
    }
}
