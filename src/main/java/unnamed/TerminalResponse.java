/*
 * Wraps one parsed terminal message and answers lookups on it: the message type from field 0, text
 * fields by index, and TLV values by tag across all records in order. It keeps the field array and
 * record list it is given, not copies of them.
 */
package unnamed;

import java.util.ArrayList;

/**
 * One message from the card terminal: its text fields (field 0 is the message id, e.g. 2810000)
 * and its TLV records. A TLV value is looked up by tag number in all records.
 */
public class TerminalResponse {

    private final String[] fields;
    private final ArrayList<TlvEntry[]> tlvRecords;

    public TerminalResponse(String[] fields, ArrayList<TlvEntry[]> tlvRecords) {
        this.fields = fields;
        this.tlvRecords = tlvRecords;
    }

    public int getMessageType() {
        // Integer.parseInt throws NumberFormatException when field 0 is not a plain integer, for
        // example an empty message id.
        return Integer.parseInt(fields[0]);
    }

    // A text field; group 0 is the message's only field group. Missing fields read as "".
    public String getText(int group, int field) {
        // Any group other than 0 gives "", and so does a field index past the end of the array.
        return group == 0 && field < fields.length ? fields[field] : "";
    }

    // The TLV records, or null when the message has none.
    public ArrayList<TlvEntry[]> getTlvList() {
        return tlvRecords.isEmpty() ? null : tlvRecords;
    }

    // The text of the first TLV with this tag number, or null.
    public String getTag(int tagNumber) {
        TlvEntry e = find(tagNumber);
        return e == null ? null : e.getValueText();
    }

    // The numeric value of the first TLV with this tag number, or -1 when there is none.
    public int getTagInt(int tagNumber) {
        TlvEntry e = find(tagNumber);
        return e == null ? -1 : e.getValueInt();
    }

    private TlvEntry find(int tagNumber) {
        // Records are searched in arrival order, and each record from front to back, so when a tag
        // repeats, the earliest occurrence wins.
        for (TlvEntry[] record : tlvRecords) {
            for (TlvEntry e : record) {
                if (e.getTagNumber() == tagNumber) {
                    return e;
                }
            }
        }
        return null;
    }
}
