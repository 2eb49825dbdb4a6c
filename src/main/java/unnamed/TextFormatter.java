/*
 * Expands backslash tokens in template text with values from FormatSettings, and provides helpers
 * that detect, append or rewrite such tokens. The tokens are handled in a fixed order: \B, the
 * date tokens, \N, \C, \L, \K, \k, \S, \P and finally \Z. Only the first occurrence of each token
 * is processed. A token may carry a decimal level between the backslash and the letter; \K accepts
 * levels up to 20 and the others up to 9. The level sets the zero-padded width of the inserted
 * value.
 */
package unnamed;

/**
 * Obsługa formatowania tekstu w szablonach dokumentu.
 *
 */
public class TextFormatter {

    /**
     * Formatuje tekst z użyciem ustawień formatowania.
     */
    public static String format(String text, FormatSettings settings) {
        return applyTokens(text, settings);
    }

    /**
     * Tworzy ustawienia domyślne formatowania.
     */
    public static FormatSettings createOptions() {
        return new FormatSettingsImpl();
    }

    /**
     * Interpretuje znaczniki formatu w tekście.
     */
    private static String applyTokens(String string, FormatSettings options) {
        // Every step below edits this buffer in place, so indices found later reflect the
        // replacements made earlier. A token written twice is replaced only once.
        StringBuffer buffer = new StringBuffer(string);
        /*
         * \B --> Prefiks napisu
         */
        int index = buffer.indexOf("\\B");
        // \B is always removed, and it becomes the prefix when one is set.
        if (index > -1) {
            if (options.getPrefix() != null) {
                buffer.replace(index, index + "\\B".length(), options.getPrefix());
            } else {
                buffer.replace(index, index + "\\B".length(), "");
            }
        }
        /*
         * \R --> Rok
         */
        index = buffer.indexOf("\\R");
        // Date tokens are case-sensitive and are left untouched when no source is set. \R takes
        // four year digits and \r takes two.
        if (index > -1 && options.getSource() != null) {
            buffer.replace(index, index + "\\R".length(), options.getSource().format("yyyy"));
        }
        /*
         * \r --> Rok (dwie ostatnie cyfry)
         */
        index = buffer.indexOf("\\r");
        if (index > -1 && options.getSource() != null) {
            buffer.replace(index, index + "\\r".length(), options.getSource().format("yy"));
        }
        /*
         * \M --> Miesiąc
         */
        index = buffer.indexOf("\\M");
        if (index > -1 && options.getSource() != null) {
            buffer.replace(index, index + "\\M".length(), options.getSource().format("MM"));
        }
        /*
         * \D --> Dzień
         */
        index = buffer.indexOf("\\D");
        if (index > -1 && options.getSource() != null) {
            buffer.replace(index, index + "\\D".length(), options.getSource().format("dd"));
        }
        /*
         * \N --> liczba dopełniona zerami
         */
        int position[] = findToken(buffer, "N", true);
        // findToken returns {index, length, level}. For example, text "A\3n" with width 7 matches
        // case-insensitively at index 1 with length 3 and level 3, giving "A007". A plain "\N" has
        // level 0 and is printed without padding.
        if (position[0] > -1 && options.getWidth() != null) {
            buffer.replace(position[0], position[0] + position[1], formatNumber(position[2], options.getWidth()));
        }
        /*
         * \C --> liczba dopełniona zerami
         */
        position = findToken(buffer, "C", true);
        if (position[0] > -1) {
            // \C prefers lineWidth and falls back to width. If both are null, the token stays in
            // the text.
            if (options.getLineWidth() != null) {
                buffer.replace(position[0], position[0] + position[1], formatNumber(position[2], options.getLineWidth()));
            } else if (options.getWidth() != null) {
                buffer.replace(position[0], position[0] + position[1], formatNumber(position[2], options.getWidth()));
            }
        }
        /*
         * \L --> Licznik
         */
        position = findToken(buffer, "L", true);
        if (position[0] > -1 && options.getCount() != null) {
            buffer.replace(position[0], position[0] + position[1], formatNumber(position[2], options.getCount()));
        }
        // flagi wystąpienia znaczników K i k
        boolean labels = false, keys = false;
        /*
         * K --> Etykieta dopełniona zerami
         */
        position = findTokenIndexed(buffer, "K", false, 20);
        // The search here is case-sensitive and accepts levels up to 20. labels is set even when
        // no label exists. For example, "\5K" with label "42" becomes "00042".
        if (position[0] > -1) {
            labels = true;
            if (options.getLabel() != null) {
                buffer.replace(position[0], position[0] + position[1], padLeft(position[2], options.getLabel()));
            }
        }
        /*
         * k --> liczba dopełniona zerami (wielkość liter rozróżniana)
         */
        position = findToken(buffer, "k", false);
        // A case-sensitive \k becomes limit, or is deleted when limit is null.
        if (position[0] > -1) {
            keys = true;
            if (options.getLimit() != null) {
                buffer.replace(position[0], position[0] + position[1], formatNumber(position[2], options.getLimit()));
            } else {
                buffer.replace(position[0], position[0] + position[1], "");
            }
        }
        /*
         * Brak znaczników K i k: znacznik k bez rozróżniania wielkości liter
         */
        if (!labels && !keys) {
            position = findToken(buffer, "k", true);
            if (position[0] > -1 && options.getLimit() != null) {
                buffer.replace(position[0], position[0] + position[1], formatNumber(position[2], options.getLimit()));
            }
        }
        /*
         * \S --> liczba dopełniona zerami
         */
        position = findToken(buffer, "S", true);
        // \S matches either case, while \P below matches only uppercase.
        if (position[0] > -1 && options.getOffset() != null) {
            buffer.replace(position[0], position[0] + position[1], formatNumber(position[2], options.getOffset()));
        }
        /*
         * \P --> liczba dopełniona zerami
         */
        position = findToken(buffer, "P", false);
        if (position[0] > -1 && options.getSpacing() != null) {
            buffer.replace(position[0], position[0] + position[1], formatNumber(position[2], options.getSpacing()));
        }
        /*
         * \Z --> zastąpienie całego tekstu
         */
        index = buffer.indexOf("\\Z");
        // With a non-empty suffix, the whole result is discarded, including every earlier
        // replacement, and only the suffix is returned.
        if (index > -1) {
            if (options.getSuffix() != null && !options.getSuffix().equals("")) {
                buffer.delete(0, buffer.length());
                buffer.append(options.getSuffix());
            } else {
                buffer.replace(index, index + "\\Z".length(), "");
            }
        }
        return buffer.toString();
    }

    /**
     * Wyszukuje znacznik formatu.
     */
    private static int[] findToken(StringBuffer buffer, String token, boolean ignoreCase) {
        return findTokenIndexed(buffer, token, ignoreCase, 9);
    }

    /**
     * Wyszukuje znacznik
     */
    private static int[] findTokenIndexed(StringBuffer buffer, String token, boolean ignoreCase, int count) {
        /*
         * Wynik operacji
         */
        int result[] = new int[3];
        /*
         * Tekst wejściowy
         */
        StringBuffer sourceText = buffer;
        // When case is ignored, the search runs on a lowercased copy, and the indices found are
        // applied to the original buffer.
        if (ignoreCase) {
            String text = buffer.toString().toLowerCase();
            sourceText = new StringBuffer(text);
        }
        /*
         * Wynik operacji
         */
        int index = -1, length = 0, level = 0;
        /*
         * Wybranie początkowej pozycji na napisie
         */
        for (int i = 0; i <= count; i++) {
            // The candidates are tried in order: "\" + token first, then "\1" + token up to
            // "\count" + token. An unnumbered token therefore wins over a numbered one when both
            // occur.
            String strToCheck = "\\";
            if (i > 0) {
                strToCheck += Integer.toString(i);
            }
            strToCheck += token;
            if (ignoreCase) {
                index = sourceText.indexOf(strToCheck.toLowerCase());
            } else {
                index = sourceText.indexOf(strToCheck);
            }
            if (index != -1) {
                length = strToCheck.length();
                level = i;
                break;
            }
        }
        /*
         * Wyniki operacji
         */
        result[0] = index;
        result[1] = length;
        result[2] = level;
        return result;
    }

    /**
     * Formatuje liczbę.
     */
    private static String formatNumber(int length, int number) {
        // Length 0 gives plain "%d". The width is a minimum and never truncates: formatNumber(4,
        // 37) gives "0037", while formatNumber(2, 1234) gives "1234".
        String format = "%d";
        if (length > 0) {
            format = "%0" + Integer.toString(length) + "d";
        }
        return String.format(format, number);
    }

    /**
     * Dopełnia tekst zerami z lewej strony.
     */
    private static String padLeft(int length, String text) {
        // Longer text is returned unchanged. The 20-zero prefix covers any K level from the search
        // above, which is at most 20. For example, padLeft(5, "42") takes the last 5 characters,
        // giving "00042".
        if (length <= text.length()) {
            return text;
        }
        String paddedText = "00000000000000000000" + text;
        paddedText = paddedText.substring(paddedText.length() - length, paddedText.length());
        return paddedText;
    }

    /**
     * Sprawdza użycie znacznika klucza w napisie.
     */
    public static boolean hasKeyToken(String string) {
        // Only the lowercase form is detected, unlike hasSectionToken, which uppercases the string
        // first.
        if (string.indexOf("\\k") > -1) {
            return true;
        }
        return false;
    }

    /**
     * Sprawdza czy w napisie jest znacznik sekcji.
     */
    public static boolean hasSectionToken(String string) {
        if (string.toUpperCase().indexOf("\\S") > -1) {
            return true;
        }
        return false;
    }

    /**
     * Dopisuje do podanego napisu znaczek zmian sekcji.
     */
    public static String appendSectionToken(String string) {
        // The appended lowercase "\s" is still found, because the \S step in applyTokens ignores
        // case.
        return string + "/\\s";
    }

    /**
     * Dopisuje do podanego napisu znacznik klucza.
     */
    public static String appendKeyToken(String string) {
        // The lowercase "\k" is caught by the case-sensitive k step in applyTokens.
        return string + "/\\k";
    }

    /**
     * Zamienia znaczniki \L na \N (lub usuwa je, gdy odpowiedni znacznik \N już występuje).
     */
    public static String normalizeLetterTokens(String formatString) {
        // Only the first "/\L" is rewritten. For example, "a/\L" becomes "a/\N", and "/\N/\L"
        // becomes "/\N", because a "/\N" is already present.
        if (formatString.contains("/\\L")) {
            StringBuffer sb = new StringBuffer(formatString);
            int position = formatString.indexOf("/\\L");
            if (position > -1) {
                sb.replace(position, position + "/\\L".length(), (formatString.contains("/\\N") ? "" : "/\\N"));
            }
            formatString = sb.toString();
        }
        for (int i = 1; i < 10; i++) {
            if (formatString.contains("/\\" + i + "L")) {
                StringBuffer sb = new StringBuffer(formatString);
                int position = formatString.indexOf("/\\" + i + "L");
                if (position > -1) {
                    // The span removed is "/\L".length() + 1, which is 4 characters, matching
                    // "/\3L". For example, "x/\3L" becomes "x/\3N".
                    sb.replace(position, position + "/\\L".length() + 1, (formatString.contains("/\\" + i + "N") ? "" : "/\\" + i + "N"));
                }
                formatString = sb.toString();
            }
        }
        return formatString;
    }
}
