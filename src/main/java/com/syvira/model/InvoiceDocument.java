/*
 * Holds an invoice, correction or cancellation with its lines and lifecycle fields, and computes
 * its totals from the lines. finalizeWithHash() locks the document, moves a draft to FINALIZED,
 * stamps finalizedAt and stores a SHA-256 hash over the content fields. hasValidImmutableHash()
 * recomputes that hash to detect later edits. Status, sending, payment, reminder and stock fields
 * are outside the hash, so they can change after finalization without invalidating it.
 */
package com.syvira.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

public class InvoiceDocument {

    public String id = UUID.randomUUID().toString();
    public String type = "INVOICE";   // INVOICE / CORRECTION / CANCELLATION
    public String number = "";
    /** Origin quote number when the document was created from a quote. */
    public String quoteNumber = "";
    /** Customer order/reference number for the invoice recipient. */
    public String orderNumber = "";
    public String date = "";
    /** Delivery/service date. Distinct from invoice date. */
    public String serviceDate = "";
    /** Payment term in days. */
    public int paymentTermDays = 0;
    public String dueDate = "";
    /** Tax scheme, default STANDARD. */
    public String taxScheme = "STANDARD";
    /** Exemption reason for tax-free invoices. */
    public String taxExemptionReason = "";
    /** Editable invoice note. */
    public String note = "";
    public String originalDocumentNumber = "";
    public String correctionReason = "";
    public String businessProfileId = "";
    public String customerId = "";
    public List<InvoiceLine> lines = new ArrayList<>();
    /** Set by finalizeWithHash(). */
    public boolean locked = false;
    /**
     * Once set, this value is kept; finalizeWithHash() fills it only when it is blank.
     */
    public String finalizedAt = "";
    public String immutableHash = "";
    /** Lifecycle status, e.g. DRAFT, FINALIZED, PAID. */
    public String workflowStatus = "DRAFT";
    public String sentAt = "";
    public String paidAt = "";
    public String paymentReference = "";
    public int reminderLevel = 0;
    public String lastReminderAt = "";
    public BigDecimal lastReminderFee = BigDecimal.ZERO;
    public boolean stockPosted = false;

    /**
     * Each line net is already rounded to two places, so the document net is the exact sum of the
     * line nets as shown.
     */
    public BigDecimal totalNet() {
        return lines.stream().map(InvoiceLine::totalNet)
                .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
    }
    /**
     * Tax is rounded per line and then summed. For example, two lines of net 10.03 at 19% each
     * give 1.9057 → 1.91, for a total of 3.82, whereas 20.06 × 19% would give 3.8114 → 3.81.
     */
    public BigDecimal totalTax() {
        return lines.stream().map(InvoiceLine::totalTax)
                .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
    }
    /**
     * Gross is built from the two rounded totals, so it always equals the displayed net plus the
     * displayed tax.
     */
    public BigDecimal totalGross() {
        return totalNet().add(totalTax()).setScale(2, RoundingMode.HALF_UP);
    }
    @JsonIgnore public boolean isCorrection() { return "CORRECTION".equals(type); }
    @JsonIgnore public boolean isCancellation() { return "CANCELLATION".equals(type); }
    /**
     * Order matters: locked and finalizedAt are set before hashing because both are in the
     * payload. An existing finalizedAt or a non-draft status such as PAID is kept, so calling this
     * again only refreshes the hash.
     */
    public void finalizeWithHash() {
        locked = true;
        if (workflowStatus == null || workflowStatus.isBlank() || "DRAFT".equals(workflowStatus)) {
            workflowStatus = "FINALIZED";
        }
        if (finalizedAt == null || finalizedAt.isBlank()) {
            finalizedAt = LocalDateTime.now().toString();
        }
        immutableHash = computeImmutableHash();
    }
    @JsonIgnore public boolean isPaid() { return "PAID".equals(workflowStatus); }
    /**
     * Only INVOICE and CORRECTION count as open invoices; cancellations are excluded.
     */
    @JsonIgnore public boolean isOpenInvoice() { return "INVOICE".equals(type) || isCorrection(); }
    /**
     * This is false when no hash was stored, for example on a document that was never finalized.
     */
    @JsonIgnore public boolean hasValidImmutableHash() {
        return immutableHash != null && !immutableHash.isBlank() && immutableHash.equals(computeImmutableHash());
    }
    @JsonIgnore public String computeImmutableHash() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(
                    digest.digest(immutablePayload().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is not available", ex);
        }
    }
    /**
     * Line positions are part of the keys, so reordering lines changes the hash even when their
     * content is the same.
     */
    private String immutablePayload() {
        StringBuilder b = new StringBuilder();
        append(b, "id", id);
        append(b, "type", type);
        append(b, "number", number);
        append(b, "quoteNumber", quoteNumber);
        append(b, "orderNumber", orderNumber);
        append(b, "date", date);
        append(b, "serviceDate", serviceDate);
        append(b, "paymentTermDays", String.valueOf(paymentTermDays));
        append(b, "dueDate", dueDate);
        append(b, "taxScheme", taxScheme);
        append(b, "taxExemptionReason", taxExemptionReason);
        append(b, "note", note);
        append(b, "originalDocumentNumber", originalDocumentNumber);
        append(b, "correctionReason", correctionReason);
        append(b, "businessProfileId", businessProfileId);
        append(b, "customerId", customerId);
        append(b, "locked", String.valueOf(locked));
        append(b, "finalizedAt", finalizedAt);
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                InvoiceLine line = lines.get(i);
                append(b, "line." + i + ".text", line.text);
                append(b, "line." + i + ".quantity", decimal(line.quantity));
                append(b, "line." + i + ".unit", line.unit);
                append(b, "line." + i + ".unitPrice", decimal(line.unitPrice));
                append(b, "line." + i + ".discount", decimal(line.discount));
                append(b, "line." + i + ".taxRate", decimal(line.taxRate));
            }
        }
        return b.toString();
    }
    private static void append(StringBuilder b, String key, String value) {
        b.append(key).append('=').append(value == null ? "" : value).append('\n');
    }
    /**
     * stripTrailingZeros makes 19, 19.0 and 19.00 hash the same, so a change of scale after
     * loading does not invalidate the hash.
     */
    private static String decimal(BigDecimal value) {
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }
    @Override public String toString() {
        // Short tag for list display; any type other than the three known ones shows as DN.
        String tag = switch (type) {
            case "INVOICE" -> "INV";
            case "CORRECTION" -> "COR";
            case "CANCELLATION" -> "STO";
            default -> "DN ";
        };
        String lock = locked ? " 🔒" : "";
        return tag + "  " + (number.isBlank() ? "(no number)" : number) + "  " + date + lock;
    }
}
