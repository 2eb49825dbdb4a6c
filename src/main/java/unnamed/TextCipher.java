/*
 * Turns text into Base64 of its UTF-8 bytes and back again, passing null through unchanged so an
 * unset value stays unset.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible encoding of the exchange credentials kept in the Settings table (Base64 of the UTF-8
 * text). It keeps the values from being read at a glance; it is not encryption.
 */
public class TextCipher {

    public static String encode(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String encoded) {
        // Base64.getDecoder rejects text that is not valid Base64 with an
        // IllegalArgumentException, which reaches the caller.
        return encoded == null ? null : new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
