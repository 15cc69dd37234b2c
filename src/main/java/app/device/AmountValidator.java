package app.device;

import kotlin.text.Regex;

import kotlin.text.StringsKt;

import java.math.BigDecimal;

import kotlin.jvm.internal.Intrinsics;

public abstract class AmountValidator {
    public static final Regex amountPattern;

    static {
        // Accepts digits with an optional dot and one or two decimals, so "5", "5.5" and "5.50"
        // pass, while "5." and "5.505" fail.
        amountPattern = new Regex("^\\d+(\\.\\d{1,2})?$");
    }

    /**
     * Returns the normalized string only when it has the strict decimal form and is above zero;
     * otherwise it returns null.
     */
    public static String validateAmount(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        String normalized = normalizeAmount(raw);
        if (normalized == null) {
            return null;
        } else if (!amountPattern.toPattern().matcher(normalized).matches()) {
            return null;
        } else {
            BigDecimal decimal = StringsKt.toBigDecimalOrNull(normalized);
            // A null here is treated as an invalid amount.
            if (decimal == null) {
                return null;
            } else if (decimal.signum() <= 0) {
                return null;
            } else {
                return normalized;
            }
        }
    }

    // Drops "$" and spaces and turns commas into decimal points
    public static String normalizeAmount(String raw) {
        String stripped = StringsKt.trim(raw).toString();
        stripped = StringsKt.replace(stripped, "$", "", false);
        stripped = StringsKt.replace(stripped, ",", ".", false);
        stripped = StringsKt.replace(stripped, " ", "", false);
        // An empty result gives null, so validateAmount rejects it before the pattern check.
        if (stripped.length() == 0) {
            return null;
        } else if (StringsKt.contains(stripped, "..", false)) {
            return null;
        } else {
            return stripped;
        }
    }
}
