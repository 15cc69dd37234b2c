package app.activation;

import kotlin.text.Regex;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Formatting and parsing helpers for automation log rows.
 */
public abstract class LogFormats {
    /**
     * Timestamp format for log rows.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT =
            new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

    /**
     * Finds an "attempts=N" entry in a log detail, ignoring case.
     */
    public static final Regex ATTEMPTS_PATTERN;

    static {
        // Matches "attempts" in any case, with optional spaces around '=', and captures the digits
        // as group 1. "Attempts = 12" gives "12".
        Pattern pattern = Pattern.compile("attempts\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        ATTEMPTS_PATTERN = new Regex(pattern);
    }
}
