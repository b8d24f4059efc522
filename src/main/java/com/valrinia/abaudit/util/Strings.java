package com.valrinia.abaudit.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javafx.application.Platform;
import javafx.util.StringConverter;

/**
 * KIT for all {@link String} needed operations.
 *
 */
public class Strings {

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances are used only on the FX
     * thread. Other threads get a fresh one per call.
     */
    private static final SimpleDateFormat YMD_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat FULL_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static final StringConverter<LocalDate> DATE_CONVERTER = new StringConverter<LocalDate>() {
        final DateTimeFormatter DT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        @Override
        public String toString(LocalDate ld) {
            // null maps to an empty string, and blank text maps back to null. Any other text must
            // match yyyy-MM-dd or parse throws.
            return ld == null ? "" : DT_FORMATTER.format(ld);
        }

        @Override
        public LocalDate fromString(String str) {
            if (str != null && !str.isBlank()) {
                return LocalDate.parse(str, DT_FORMATTER);
            }
            return null;
        }

    };

    /**
     * Capitalize the first character of <b>each</b> word and lower-case the
     * rest. The text is first cut to the given length.
     *
     * @param orig the text to capitalize
     * @param length how long of the text to convert
     * @return capitalized text
     *
     */
    public static String capitalizeFully(String orig, int length) {
        if (orig == null
                || orig.trim().length() == 0) {
            return "";
        }
        final String[] tokens;
        if (orig.length() > length) {
            // The cut happens before splitting, e.g. ("hello WORLD", 8) gives "hello wo", then
            // "Hello Wo".
            tokens = orig.substring(0, length).toLowerCase().split("\\s+");
        } else {
            tokens = orig.toLowerCase().split("\\s+");
        }
        final StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            // Leading whitespace yields an empty first token, which is skipped here.
            if (token.isEmpty()) {
                continue;
            }
            sb.append(Character.toUpperCase(token.charAt(0)));
            if (token.length() > 1) {
                sb.append(token.substring(1));
            }
            sb.append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Provide format date on the currant thread to avoid format error.
     *
     * @param input
     * @return a valid data
     */
    public static String formatYMD(Long input) {
        if (Platform.isFxApplicationThread()) {
            return YMD_FORMAT.format(input);
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(input);
    }

    public static String formatFULL(Long input) {
        if (Platform.isFxApplicationThread()) {
            return FULL_FORMAT.format(input);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(input);
    }

    /**
     * provide localized date format.
     *
     * @return localized <b>FULL</b> {@link java.util.Locale} aware format.
     */
    public static String getFullDate() {
        // Uses the default locale and the current time.
        return DateFormat.getDateInstance(DateFormat.FULL).format(new Date());
    }
}
