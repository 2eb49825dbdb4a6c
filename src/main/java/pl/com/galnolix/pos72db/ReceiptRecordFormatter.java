/*
 * Builds fixed-width text fragments for receipt records, writing numbers as base-60 digits and
 * text as space-padded fields. Each public method clamps its inputs, shifts signed values by an
 * offset so they become non-negative, and joins encodeBase60 and padString output in a fixed
 * order, so each field's position depends only on the widths used. formatTotalizer yields 23
 * characters and formatDocumentRecord 34.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataRecord;

public class ReceiptRecordFormatter {

    /**
     * Packs seven boolean fields into a bit mask: step i adds 2^i when the field is present and
     * true, and a missing field counts as false. For example, IsTemperature and IsFuelQuantity set
     * give 1 + 4 = 5, encoded as "05"; the maximum of 127 becomes "27".
     */
    private static String encodeFlags(DataRecord source) {
        String result = "";
        int value = 0;
        int digit = 1;
        for (int i = 0; i <= 6; i++) {
            switch (i) {
                case 0:
                    if (source.hasField("IsTemperature") && source.getBoolean("IsTemperature")) {
                        value += digit;
                    }
                    break;
                case 1:
                    if (source.hasField("IsFuelLevelMm") && source.getBoolean("IsFuelLevelMm")) {
                        value += digit;
                    }
                    break;
                case 2:
                    if (source.hasField("IsFuelQuantity") && source.getBoolean("IsFuelQuantity")) {
                        value += digit;
                    }
                    break;
                case 3:
                    if (source.hasField("IsWaterLevelMm") && source.getBoolean("IsWaterLevelMm")) {
                        value += digit;
                    }
                    break;
                case 4:
                    if (source.hasField("IsWaterQuantity") && source.getBoolean("IsWaterQuantity")) {
                        value += digit;
                    }
                    break;
                case 5:
                    if (source.hasField("IsFuelQuantity15") && source.getBoolean("IsFuelQuantity15")) {
                        value += digit;
                    }
                    break;
                case 6:
                    if (source.hasField("IsQuantityTotalizer") && source.getBoolean("IsQuantityTotalizer")) {
                        value += digit;
                    }
                    break;
                default:
            }
            digit *= 2;
        }
        result += encodeBase60(2, value);
        return result;
    }

    public static String buildHeader(int readingType, String probeNumber, DataRecord source) {
        String result = "";
        int formatVersion = 2;

        result += encodeBase60(1, formatVersion);

        // Reading types 0 and 1 each add one digit; any other type adds nothing, so the header is
        // seven characters instead of eight and the later fields shift left.
        switch (readingType) {
            case 0:
                result += encodeBase60(1, 0);
                break;
            case 1:
                result += encodeBase60(1, 1);
                break;
            default:
                break;
        }

        result += padString(4, probeNumber);

        result += encodeFlags(source);

        return result;
    }

    // each field is clamped and shifted to a non-negative value before encoding
    public static String formatTotalizer(int totalStanding, int totalSelling, int productId, int priceWholesale, int priceComparisonFactor, int quantityDensityCode, int dateTimeChange) {

        String result = "";

        // Each ±1,000,000 field is clamped and then offset by 1,000,000, giving 0..2,000,000,
        // which fits in four base-60 digits (capacity 12,960,000); for example, -5 becomes
        // 999,995.
        if (totalStanding < -1000000) {
            totalStanding = -1000000;
        } else if (totalStanding > 1000000) {
            totalStanding = 1000000;
        }
        result += encodeBase60(4, totalStanding + 1000000);

        if (totalSelling < -1000000) {
            totalSelling = -1000000;
        } else if (totalSelling > 1000000) {
            totalSelling = 1000000;
        }
        result += encodeBase60(4, totalSelling + 1000000);

        // productId and priceWholesale are limited to 0..4000, within the 216,000 that three
        // digits hold.
        if (productId < 0) {
            productId = 0;
        } else if (productId > 4000) {
            productId = 4000;
        }
        result += encodeBase60(3, productId);

        if (priceWholesale < 0) {
            priceWholesale = 0;
        } else if (priceWholesale > 4000) {
            priceWholesale = 4000;
        }
        result += encodeBase60(3, priceWholesale);

        // The factor is scaled by 100 and nudged by 0.1 before truncation, so 3 becomes 300.1 and
        // then 300; after clamping to -10000..20000 it is stored with a 10000 offset as 0..30000.
        int priceComparison = (int) (priceComparisonFactor * 100.0 + 0.1);

        if (priceComparison < -10000) {
            priceComparison = -10000;
        } else if (priceComparison > 20000) {
            priceComparison = 20000;
        }

        result += encodeBase60(3, priceComparison + 10000);

        if (quantityDensityCode < 0) {
            quantityDensityCode = 0;
        } else if (quantityDensityCode > 20000) {
            quantityDensityCode = 20000;
        }
        result += encodeBase60(2, quantityDensityCode);

        if (dateTimeChange < -1000000) {
            dateTimeChange = -1000000;
        } else if (dateTimeChange > 1000000) {
            dateTimeChange = 1000000;
        }
        result += encodeBase60(4, dateTimeChange + 1000000);

        return result;
    }

    public static String formatDocumentRecord(String readingTypeCode, String readingTypeName, int licenseNumber, int certificateNumber) {
        String result = "";

        result += padString(8, readingTypeCode);
        result += padString(16, readingTypeName);

        // Both numbers are clamped to ±250,000,000 and offset by 250,000,000, giving
        // 0..500,000,000, within the 777,600,000 that five digits hold.
        if (licenseNumber < -250000000) {
            licenseNumber = -250000000;
        } else if (licenseNumber > 250000000) {
            licenseNumber = 250000000;
        }
        result += encodeBase60(5, licenseNumber + 250000000);

        if (certificateNumber < -250000000) {
            certificateNumber = -250000000;
        } else if (certificateNumber > 250000000) {
            certificateNumber = 250000000;
        }
        result += encodeBase60(5, certificateNumber + 250000000);

        return result;
    }

    /**
     * Trims the value, copies characters up to the width and fills the rest with spaces, so the
     * result is exactly width characters; for example, width 4 and " 12 " give "12  ". Width is
     * capped at 40, a width below 1 returns null, and a null value throws at trim.
     */
    private static String padString(int width, String value) {
        String result = "";
        if (width < 1) {
            return null;
        }
        if (width > 40) {
            width = 40;
        }
        String s = value.trim();
        int txtLength = s.length();
        for (int i = 0; i < width; i++) {
            char c;
            if (i >= txtLength) {
                c = ' ';
            } else {
                c = s.charAt(i);
            }
            result += c;
        }
        return result;
    }

    // fixed-width base-60 encoding, most significant digit first
    private static String encodeBase60(int width, int value) {
        String result = "";
        String tmp = "";

        // Negative values are encoded as zero, and widths are capped at 5, so a result has one to
        // five characters.
        if (value < 0) {
            value = 0;
        }

        if (width < 1) {
            return null;
        }
        if (width > 5) {
            width = 5;
        }

        int i = value;

        // Runs exactly width times, collecting digits least significant first, so a value needing
        // more digits loses its high part. For example, width 2 and 127 give remainders 7 then 2,
        // tmp "72", and the reversal below yields "27".
        for (int j = width - 1; j >= 0; j--) {
            int remainder = i % 60;
            i = i / 60;
            tmp += toBase60Digit(remainder);
        }

        for (int j = tmp.length() - 1; j >= 0; j--) {
            result += tmp.charAt(j);
        }

        return result;
    }

    private static char toBase60Digit(int digit) {
        char result;
        // ciag 60 znakow 36 cyfr plus 24 znaki
        if (digit < 0) {
            int fallback = 94;
        }
        // 0..9 map to '0'..'9', 10..35 to 'A'..'Z' and 36..59 to the punctuation table below, with
        // '^' above 59; encodeBase60 only passes remainders 0..59.
        if (digit < 10) {
            result = (char) ('0' + digit);
        } else if (digit < 36) {
            result = (char) ('A' + (digit - 10));
        } else {
            switch (digit) {
                case 36:
                    result = '/';
                    break;
                case 37:
                    result = '?';
                    break;
                case 38:
                    result = '!';
                    break;
                case 39:
                    result = '@';
                    break;
                case 40:
                    result = '#';
                    break;
                case 41:
                    result = '$';
                    break;
                case 42:
                    result = '%';
                    break;
                case 43:
                    result = '&';
                    break;
                case 44:
                    result = '*';
                    break;
                case 45:
                    result = '(';
                    break;
                case 46:
                    result = ')';
                    break;
                case 47:
                    result = '_';
                    break;
                case 48:
                    result = '+';
                    break;
                case 49:
                    result = '=';
                    break;
                case 50:
                    result = '[';
                    break;
                case 51:
                    result = ']';
                    break;
                case 52:
                    result = '{';
                    break;
                case 53:
                    result = '}';
                    break;
                case 54:
                    result = ';';
                    break;
                case 55:
                    result = ':';
                    break;
                case 56:
                    result = ',';
                    break;
                case 57:
                    result = '.';
                    break;
                case 58:
                    result = '<';
                    break;
                case 59:
                    result = '>';
                    break;
                default:
                    result = '^';
            }
        }
        return result;
    }
}
