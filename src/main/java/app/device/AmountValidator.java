package app.device;

import Q1.l_2;

import W1.n_2;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

public abstract class AmountValidator {
    public static final l_2 amountPattern;

    static {
        Pattern dollarPattern = Pattern.compile("\\$(\\d+(?:\\.\\d+)?)");
        Intrinsics.checkNotNullExpressionValue(dollarPattern, "compile(...)");
        // Accepts digits with an optional dot and one or two decimals, so "5", "5.5" and "5.50"
        // pass, while "5." and "5.505" fail.
        amountPattern = new l_2("^\\d+(\\.\\d{1,2})?$");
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
        } else if (!((Pattern) amountPattern.d).matcher(normalized).matches()) {
            return null;
        } else {
            BigDecimal decimal = W1.l_2.g0(normalized);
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
        String stripped = W1.f_2.G0(raw).toString();
        stripped = n_2.o0(stripped, "$", "");
        stripped = n_2.o0(stripped, ",", ".");
        stripped = n_2.o0(stripped, " ", "");
        // An empty result gives null, so validateAmount rejects it before the pattern check.
        if (stripped.length() == 0) {
            return null;
        } else if (W1.f_2.q0(stripped, "..", false)) {
            return null;
        } else {
            return stripped;
        }
    }
}
