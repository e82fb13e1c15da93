/*
 * Holds a quote with project, payment, delivery and text fields, and sums its lines plus a
 * shipping charge into net, tax and gross totals.
 */
package com.syvira.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Offer {

    public String id = UUID.randomUUID().toString();
    public String number = "";
    public String date = "";
    public String validUntil = "";
    /** Offer status, default DRAFT. */
    public String status = "DRAFT";
    public String businessProfileId = "";
    public String customerId = "";
    // Project
    public String projectName = "";
    public String projectNumber = "";
    // Customer
    public String customerReference = "";
    public String contactPerson = "";
    // Payment
    public int paymentTermDays = 14;
    public String paymentMethod = "";
    public String cashDiscount = "";
    // Delivery
    public String deliveryTime = "";
    public String deliveryDate = "";
    public String deliveryAddress = "";
    // Articles
    public BigDecimal shipping = BigDecimal.ZERO; // shipping cost, added to the net total
    // Texts
    public String introText = "";
    public String closingText = "";
    public List<OfferLine> lines = new ArrayList<>();

    /**
     * A null shipping value counts as zero, and shipping is added only after the line nets are
     * summed.
     */
    public BigDecimal totalNet() {
        BigDecimal sum = lines.stream().map(OfferLine::totalNet)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal ship = shipping == null ? BigDecimal.ZERO : shipping;
        return sum.add(ship).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Only line taxes are summed, so shipping adds to net and gross but carries no tax. For
     * example, lines with net 100.00 and tax 19.00 plus shipping 5 give net 105.00 and gross
     * 124.00.
     */
    public BigDecimal totalTax() {
        return lines.stream().map(OfferLine::totalTax)
                .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal totalGross() {
        return totalNet().add(totalTax()).setScale(2, RoundingMode.HALF_UP);
    }
}
