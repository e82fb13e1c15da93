/*
 * Pins MoneyUtil's contract: parse trims and accepts a comma or point decimal, format rounds
 * half-up to two places, and safe truncates text, turning null into an empty string.
 */
package com.syvira.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class MoneyUtilTest {
    @Test
    void parseTakesCommaOrPointAndRefusesText() {
        assertEquals(new BigDecimal("12.5"), MoneyUtil.parse(" 12,5 "));
        assertEquals(new BigDecimal("5.00"), MoneyUtil.parse("5.00"));
        // With both separators present the input is refused rather than guessed at.
        assertThrows(NumberFormatException.class, () -> MoneyUtil.parse("1.234,5"));
        assertThrows(NumberFormatException.class, () -> MoneyUtil.parse("five"));
    }

    @Test
    void formatPrintsTwoDecimalsRoundedHalfUp() {
        assertEquals("1234.50", MoneyUtil.format(new BigDecimal("1234.5")));
        // 0.125 lies exactly halfway, so half-up gives 0.13 where half-even rounding would give
        // 0.12.
        assertEquals("0.13", MoneyUtil.format(new BigDecimal("0.125")));
        assertEquals("-3.00", MoneyUtil.format(new BigDecimal("-3")));
        assertEquals("abc", MoneyUtil.safe("abcdef", 3));
        assertEquals("", MoneyUtil.safe(null, 3));
    }
}
