/*
 * Holds one card format rule: a Pattern built from prefix and mask, fixed active, blocked and
 * keeps-code flags, and a code callers set. match signals a mismatch by throwing
 * ReceiptStateException, so a normal return means the code fits.
 */
package unnamed;

/**
 * A customer card format rule matched against a scanned code (PosPremiumReceiptReader
 * .findMatchingCode): its code pattern (prefix and mask, one mask character per code character),
 * whether it is active or blocked, and the code it matched when the format keeps it.
 */
public class RuleMatch {

    private final Pattern pattern;
    private final boolean active;
    private final boolean blocked;
    private final boolean keepsCode;
    /**
     * Starts null; only setCode changes it, and match never stores the code it checks.
     */
    private String code;

    public RuleMatch(String prefix, String mask, boolean active, boolean blocked, boolean keepsCode) {
        this.pattern = new Pattern(prefix, mask);
        this.active = active;
        this.blocked = blocked;
        this.keepsCode = keepsCode;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean keepsCode() {
        return keepsCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /** Checks the code against the pattern: its prefix, and with a mask its length. */
    public void match(String code) throws ReceiptStateException {
        // The prefix is compared ignoring case over its full length, e.g. prefix AB accepts
        // ab1234; an empty prefix accepts every code, and a code shorter than the prefix fails.
        if (!code.regionMatches(true, 0, pattern.getPrefix(), 0, pattern.getPrefix().length())) {
            throw new ReceiptStateException("Kod " + code + " nie ma prefiksu " + pattern.getPrefix());
        }
        String mask = pattern.getMask();
        // A null or empty mask skips the length check; otherwise the code must be exactly as long
        // as the mask, e.g. an eight-character mask rejects a seven-character code.
        if (mask != null && mask.length() > 0 && mask.length() != code.length()) {
            throw new ReceiptStateException("Kod " + code + " nie pasuje do maski " + mask);
        }
    }

    public static class Pattern {
        private final String prefix;
        private final String mask;

        Pattern(String prefix, String mask) {
            // A null prefix becomes empty so match can read its length; the mask may stay null.
            this.prefix = prefix == null ? "" : prefix;
            this.mask = mask;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getMask() {
            return mask;
        }
    }
}
