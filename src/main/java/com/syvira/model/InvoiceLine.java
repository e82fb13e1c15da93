/*
 * Computes one invoice line's net, tax and gross from quantity, unit price, percent discount and
 * tax rate, rounding half-up to cents at each stage.
 */
package com.syvira.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class InvoiceLine {

    public String text = "";           // item description
    public String catalogItemId = "";
    public BigDecimal quantity = BigDecimal.ONE;
    public String unit = "pcs";
    public BigDecimal unitPrice = BigDecimal.ZERO;          // net
    public BigDecimal discount = BigDecimal.ZERO;           // percent, optional
    public BigDecimal taxRate = new BigDecimal("19");       // Steuersatz, z. B. 19

    /**
     * Example: 3 × 9.99 = 29.97; a 10% discount gives factor 0.9000, and 26.973 → 26.97. A zero,
     * negative or null discount skips the factor.
     */
    public BigDecimal totalNet() {
        BigDecimal t = quantity.multiply(unitPrice).setScale(4, RoundingMode.HALF_UP);
        if (discount != null && discount.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal factor = BigDecimal.ONE.subtract(
                    discount.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP));
            t = t.multiply(factor);
        }
        return t.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Tax is computed from the rounded net, for example 26.97 × 19 / 100 = 5.1243 → 5.12.
     */
    public BigDecimal totalTax() {
        return totalNet().multiply(taxRate)
                .divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
    }

    public BigDecimal totalGross() {
        return totalNet().add(totalTax()).setScale(2, RoundingMode.HALF_UP);
    }
}
