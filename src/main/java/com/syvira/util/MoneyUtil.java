package com.syvira.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Amounts as the forms read them and as the PDFs print them. */
public final class MoneyUtil {
    private MoneyUtil() {}

    /**
     * A comma counts as the decimal point, so "12,5" gives 12.5. Text that is no number, such as
     * "1.234,5" or "", throws NumberFormatException.
     */
    public static BigDecimal parse(String text) {
        if (text == null) throw new NumberFormatException("No amount given.");
        return new BigDecimal(text.replace(',', '.').trim());
    }

    /** Two decimals, rounded half up, without grouping: 1234.5 gives "1234.50"; null gives "0.00". */
    public static String format(BigDecimal amount) {
        return (amount == null ? BigDecimal.ZERO : amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Null-safe text cut to at most max characters. */
    public static String safe(String text, int max) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, max);
    }
}
