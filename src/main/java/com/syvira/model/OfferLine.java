/*
 * Computes one quote line's net, tax and gross with the same rounding rules as an invoice line.
 */
package com.syvira.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class OfferLine {

    public String articleNumber = "";
    public String text = "";             // line description
    public BigDecimal quantity = BigDecimal.ONE;
    public String unit = "pcs";
    public BigDecimal unitPrice = BigDecimal.ZERO;   // net
    public BigDecimal discount = BigDecimal.ZERO;    // %
    public BigDecimal taxRate = new BigDecimal("19");

    /**
     * Quantity × price is kept at four places before the discount, and only the final net is
     * rounded to cents; a 100% discount gives 0.00.
     */
    public BigDecimal totalNet() {
        BigDecimal t = quantity.multiply(unitPrice).setScale(4, RoundingMode.HALF_UP);
        if (discount != null && discount.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal f = BigDecimal.ONE.subtract(
                    discount.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP));
            t = t.multiply(f);
        }
        return t.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Tax is rounded to cents from the already rounded net, and gross adds the two rounded values.
     */
    public BigDecimal totalTax() {
        return totalNet().multiply(taxRate)
                .divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
    }

    public BigDecimal totalGross() {
        return totalNet().add(totalTax()).setScale(2, RoundingMode.HALF_UP);
    }
}
