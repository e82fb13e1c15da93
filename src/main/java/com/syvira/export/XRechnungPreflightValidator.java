/*
 * Runs the checks for the XRechnung XML in a fixed order: document type, number and dates, the
 * reference of corrections, line quantities, then seller and customer data. validate returns one
 * message per failed rule in that order, or an empty list when all rules pass. requireValid turns
 * a non-empty list into one exception for paths that must stop. The helpers add their message only
 * when a value is blank or not an ISO date.
 */
package com.syvira.export;

import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InvoiceDocument;
import com.syvira.model.InvoiceLine;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks what the XRechnung XML export needs before MustangMapper runs. Like InvoiceLegalValidator
 * it collects every finding and never throws from validate, so it can run on every keystroke.
 */
public final class XRechnungPreflightValidator {
    private XRechnungPreflightValidator() {}

    public static List<String> validate(InvoiceDocument doc, BusinessProfile profile, Customer customer) {
        ArrayList<String> errors = new ArrayList<>();
        // Without a document no other rule can be checked, so this single message is returned.
        if (doc == null) { errors.add("Document is missing."); return errors; }
        // Cancellations follow the same rules as corrections everywhere below.
        boolean correctionLike = doc.isCorrection() || doc.isCancellation();
        // Delivery notes and unknown types get no XML.
        if (!"INVOICE".equals(doc.type) && !correctionLike) {
            errors.add("XRechnung XML is only available for invoices, corrections and cancellations.");
        }
        requireText(errors, doc.number, "Document number is required for XRechnung.");
        requireDate(errors, doc.date, "Invoice date must be set in YYYY-MM-DD format for XRechnung.");
        requireDate(errors, doc.serviceDate, "Service/delivery date is required in YYYY-MM-DD format for XRechnung.");
        if (correctionLike) {
            requireText(errors, doc.originalDocumentNumber, "Corrections and cancellations must reference the original invoice number.");
        }
        if (doc.lines == null || doc.lines.isEmpty()) {
            errors.add("At least one line item is required for XRechnung.");
        } else {
            for (int i = 0; i < doc.lines.size(); i++) {
                InvoiceLine line = doc.lines.get(i);
                // A null line is treated like a missing quantity and is reported at its position.
                BigDecimal qty = line == null ? null : line.quantity;
                // Regular invoices need positive quantities; corrections and cancellations any
                // quantity but zero. Line numbers are 1-based.
                if (qty == null || (correctionLike ? qty.signum() == 0 : qty.signum() <= 0)) {
                    errors.add("Line " + (i + 1) + (correctionLike ? " quantity must not be zero." : " quantity must be greater than zero."));
                }
            }
        }
        if (profile == null) {
            errors.add("Seller/business profile is missing.");
        } else {
            requireText(errors, profile.name, "Seller name is required for XRechnung.");
            requireText(errors, profile.street, "Seller street is required for XRechnung.");
            requireText(errors, profile.zip, "Seller ZIP code is required for XRechnung.");
            requireText(errors, profile.city, "Seller city is required for XRechnung.");
            // Either identifier is enough; this message appears only when both are blank.
            if (isBlank(profile.taxId) && isBlank(profile.vatId)) errors.add("Seller tax number or VAT ID is required for XRechnung.");
        }
        if (customer == null) {
            errors.add("Customer is missing.");
        } else {
            requireText(errors, customer.name, "Customer name is required for XRechnung.");
            // The structured parts or the legacy address, as MustangMapper reads fullAddress().
            if (isBlank(customer.street) && isBlank(customer.zip) && isBlank(customer.city) && isBlank(customer.address)) {
                errors.add("Customer address is required for XRechnung.");
            }
        }
        return errors;
    }

    public static void requireValid(InvoiceDocument doc, BusinessProfile profile, Customer customer) {
        List<String> errors = validate(doc, profile, customer);
        if (!errors.isEmpty()) {
            // The findings are joined into a dashed list under one header line, e.g. two findings
            // give the header followed by two lines that start with "- ".
            throw new IllegalArgumentException("XRechnung export not possible:\n- " + String.join("\n- ", errors));
        }
    }

    private static void requireText(List<String> errors, String value, String message) { if (isBlank(value)) errors.add(message); }

    /**
     * Blank and unparseable values give the same message. LocalDate.parse accepts only yyyy-MM-dd
     * and rejects impossible days. Surrounding spaces also fail, because the value is not trimmed.
     */
    private static void requireDate(List<String> errors, String value, String message) {
        if (isBlank(value)) { errors.add(message); return; }
        try { LocalDate.parse(value); } catch (Exception ex) { errors.add(message); }
    }

    /**
     * Whitespace-only text counts as blank.
     */
    private static boolean isBlank(String value) { return value == null || value.isBlank(); }
}
