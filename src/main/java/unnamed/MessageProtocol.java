/*
 * Serialises DataRecord fields to a length-prefixed text frame and parses such a frame back into a
 * DataMap. encode writes the field lines, escapes values and prefixes the byte count; decode reads
 * exactly that count, splits lines and tabs, and restores the value type from the kind column.
 * escape and unescape are inverses for the three escaped characters.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Turns a record into a message and back: a 4-byte big-endian length and UTF-8 text of one line
 * a field, "name TAB kind TAB value" (kind STRING, INTEGER, DECIMAL or BOOLEAN; a null value is
 * left out); tab, newline and backslash in a value are escaped with a backslash.
 */
public class MessageProtocol {

    public byte[] encode(DataRecord record) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<DocumentField> it = record.fieldIterator(); it.hasNext();) {
            DocumentField f = it.next();
            Object v = f.getValue();
            if (v == null) {
                continue;
            }
            // The kind is chosen by runtime class; anything else, such as a Long or a date, falls
            // to STRING via String.valueOf and decodes back as a String.
            String kind = v instanceof Integer ? "INTEGER" : v instanceof BigDecimal ? "DECIMAL"
                    : v instanceof Boolean ? "BOOLEAN" : "STRING";
            sb.append(f.getName()).append('\t').append(kind).append('\t').append(escape(String.valueOf(v))).append('\n');
        }
        byte[] text = sb.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // out.write keeps only the low 8 bits of each int, so these four calls emit the length
        // big-endian; for example 300 gives 00 00 01 2C.
        out.write(text.length >> 24);
        out.write(text.length >> 16);
        out.write(text.length >> 8);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    public DataRecord decode(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        // readInt reads the same four big-endian bytes; readFully blocks until the whole body
        // arrives or throws EOFException.
        byte[] text = new byte[din.readInt()];
        din.readFully(text);
        DataMap rec = new DataMap();
        for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            // Limit 3 leaves any further text in the value part.
            String[] p = line.split("\t", 3);
            String value = unescape(p[2]);
            switch (p[1]) {
            case "INTEGER":
                rec.put(p[0], Integer.valueOf(value));
                break;
            case "DECIMAL":
                rec.put(p[0], new BigDecimal(value));
                break;
            case "BOOLEAN":
                rec.put(p[0], Boolean.valueOf(value));
                break;
            default:
                // STRING and any unknown kind are stored as plain text.
                rec.put(p[0], value);
            }
        }
        return rec;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // \t and \n map back to tab and newline, any other escaped character, including a
            // second backslash, is copied as is, and a lone trailing backslash is kept.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
