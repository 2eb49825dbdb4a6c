/*
 * Static helpers with no shared state: string splitting, cutting and padding; lenient number and
 * flag parsing; slash-path handling; date-period copies; hex and byte conversions; encoding
 * changes; and a key store check. Byte data travels as ISO-8859-1 strings with one character per
 * byte. That makes bytesToString and stringToBytes exact inverses, and convertEncoding works on
 * such strings.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// String, byte and path helpers shared by the database, terminal and web-service code.
public final class Paths {

    private Paths() {
    }

    // Splits on a regular expression and keeps empty parts, so positions stay stable; null gives none.
    public static String[] split(String s, String regex) {
        if (s == null) {
            return new String[0];
        }
        // The limit -1 keeps trailing empty parts: splitting "a;;" on ";" gives three parts, the
        // last two empty.
        return s.split(regex, -1);
    }

    // Cuts s to at most max characters; null stays null.
    public static String truncate(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        // max must not be negative for a non-null s, because substring throws for it.
        return s.substring(0, max);
    }

    // Splits s into pieces of at most len characters; an empty or null value gives one empty piece.
    public static String[] splitByLength(String s, int len) {
        if (s == null || s.isEmpty()) {
            return new String[] { "" };
        }
        List<String> parts = new ArrayList<>();
        // The last piece holds the remainder: "abcde" with len 2 gives "ab", "cd", "e". len must
        // be positive.
        for (int i = 0; i < s.length(); i += len) {
            parts.add(s.substring(i, Math.min(s.length(), i + len)));
        }
        return parts.toArray(new String[0]);
    }

    /**
     * Prepends c until the length reaches len, so "7" with len 3 and '0' gives "007"; a longer s
     * is returned unchanged, and a null s throws.
     */
    public static String padLeft(String s, int len, char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++) {
            sb.append(c);
        }
        return sb.append(s).toString();
    }

    // Trims the text; null stays null.
    public static String normalize(String s) {
        return s == null ? null : s.trim();
    }

    // Parses a decimal integer, ignoring surrounding blanks; null or bad text gives def.
    public static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int toInt(String s, int def) {
        return parseInt(s, def);
    }

    // "T", "TRUE", "Y", "YES" and "1" (any case) are true; anything else, null included, is false.
    public static boolean toBoolean(String s) {
        if (s == null) {
            return false;
        }
        // Blanks are trimmed first, so " yes " counts as true.
        String v = s.trim().toUpperCase();
        return v.equals("T") || v.equals("TRUE") || v.equals("Y") || v.equals("YES") || v.equals("1");
    }

    // Parent of a '/'-separated path, keeping the trailing separator: "a/b/c/" and "a/b/c" give "a/b/".
    public static String parentPath(String path) {
        // Only one trailing slash is dropped, and a path with no slash gives an empty string, e.g.
        // "file" gives "".
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int i = p.lastIndexOf('/');
        return i < 0 ? "" : p.substring(0, i + 1);
    }

    // Directory for data files: the given one, or the working directory when none is given.
    public static String getDirectory(String dir) {
        if (dir == null || dir.trim().isEmpty()) {
            return System.getProperty("user.dir");
        }
        // A given directory is returned with its separators normalized by File, not made absolute.
        return new File(dir).getPath();
    }

    /**
     * copyOf and createPeriod both return d.copy() and give the same result.
     */
    public static DatePeriod copyOf(DatePeriod d) {
        return d.copy();
    }

    public static DatePeriod createPeriod(DatePeriod d) {
        return d.copy();
    }

    // Start of the day of d, as a new value.
    public static DatePeriod normalize(DatePeriod d) {
        try {
            return d.dateOnly();
        } catch (DateException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Each byte is masked to 0..255 and written as two uppercase hex digits, so {10, -1}
            // gives "0AFF".
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // Two hex digits make one byte; an odd trailing digit is ignored and a non-hex pair throws
        // NumberFormatException. For example, "0AFF" gives {10, -1}.
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    // Unsigned big-endian value of the bytes; empty gives 0.
    public static int bytesToInt(byte[] b) {
        int v = 0;
        for (byte x : b) {
            // Shifts each byte in from the right, so {1, 0} gives 256. With more than four bytes
            // only the last four remain, as earlier ones shift out of the int.
            v = (v << 8) | (x & 0xFF);
        }
        return v;
    }

    // One character per byte (ISO-8859-1), so the bytes can be recovered with stringToBytes.
    public static String bytesToString(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    public static byte[] stringToBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] subArray(byte[] data, int offset, int length) {
        // Copies length bytes from offset; a range past the end is padded with zeros by
        // copyOfRange, while an offset beyond the array or a negative one throws.
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public static byte[] concat(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    // s holds one character per byte in encoding from; the result is that text in encoding to,
    // again one character per byte, except for UTF8, which gives the decoded text itself.
    public static String convertEncoding(String s, Encoding from, Encoding to) {
        // The bytes of s are decoded with the source charset; from WINDOWS to UTF8 they are read
        // as windows-1250 and that text is returned as it is.
        String text = new String(stringToBytes(s), charsetOf(from));
        if (to == Encoding.UTF8) {
            return text;
        }
        return bytesToString(text.getBytes(charsetOf(to)));
    }

    private static Charset charsetOf(Encoding e) {
        // Only WINDOWS maps to windows-1250; every other encoding value, null included, is treated
        // as UTF-8.
        if (e == Encoding.WINDOWS) {
            return Charset.forName("windows-1250");
        }
        return StandardCharsets.UTF_8;
    }

    // Loads the JKS key store and checks that each named entry (all when none are named) holds a
    // certificate that is currently valid; throws otherwise.
    public static void verifyCertificates(String keyStorePath, String password, String[] keyNames) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // Try-with-resources closes the stream even when loading fails, for example on a wrong
        // password.
        try (InputStream in = new FileInputStream(keyStorePath)) {
            ks.load(in, password.toCharArray());
        }
        List<String> names = keyNames == null || keyNames.length == 0
                ? Collections.list(ks.aliases()) : Arrays.asList(keyNames);
        for (String name : names) {
            // The first missing alias or alias without a certificate stops the check with an
            // exception; the names before it have already passed.
            if (!ks.containsAlias(name)) {
                throw new Exception("Brak klucza/certyfikatu: " + name);
            }
            Certificate cert = ks.getCertificate(name);
            if (cert == null) {
                throw new Exception("Brak certyfikatu dla klucza: " + name);
            }
            // Only X.509 certificates get a validity check against the current time; other
            // certificate types pass once present.
            if (cert instanceof X509Certificate) {
                ((X509Certificate) cert).checkValidity();
            }
        }
    }
}
