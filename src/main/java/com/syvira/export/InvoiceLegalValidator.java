/*
 * Checks an invoice, its seller profile and its customer for required data, and returns every
 * problem as a readable message, or an empty list when there are none. validate gathers messages
 * from the document fields, each line, the profile, the customer and the tax case, in that order.
 * It returns early only when the document itself is null. requireValid turns the same list into
 * one IllegalArgumentException with one bullet per message.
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

public final class InvoiceLegalValidator {
    private InvoiceLegalValidator() {}

    public static List<String> validate(InvoiceDocument doc, BusinessProfile profile, Customer customer) {
        ArrayList<String> errors = new ArrayList<>();
        if (doc == null) { errors.add("Document is missing."); return errors; }
        // A missing profile or customer is reported once here. Its field checks are then skipped,
        // but the tax-case checks still run and handle null themselves.
        if (profile == null) errors.add("Seller/business profile is missing.");
        if (customer == null) errors.add("Customer is missing.");

        requireText(errors, doc.number, "Document number is required.");
        requireDate(errors, doc.date, "Document date must be set in YYYY-MM-DD format.");
        requireDate(errors, doc.serviceDate, "Service/delivery date is required in YYYY-MM-DD format.");
        requireText(errors, doc.businessProfileId, "Document must reference a seller profile.");
        requireText(errors, doc.customerId, "Document must reference a customer.");

        if (doc.isCorrection() || doc.isCancellation()) {
            requireText(errors, doc.originalDocumentNumber, "Correction/cancellation must reference the original invoice number.");
            requireText(errors, doc.correctionReason, "Correction/cancellation should include a reason.");
        }

        if (doc.lines == null || doc.lines.isEmpty()) {
            errors.add("At least one line item is required.");
        } else {
            // Correction-like documents relax the quantity rule in validateLine so that negative
            // quantities are allowed.
            boolean correctionLike = doc.isCorrection() || doc.isCancellation();
            for (int i = 0; i < doc.lines.size(); i++) validateLine(errors, doc.lines.get(i), i + 1, correctionLike);
        }

        if (profile != null) validateProfile(errors, profile);
        if (customer != null) validateCustomer(errors, customer);
        validateTaxScheme(errors, doc, profile, customer);
        return errors;
    }

    /**
     * For callers that must stop on any problem. The message starts with a fixed heading and lists
     * each error on its own line.
     */
    public static void requireValid(InvoiceDocument doc, BusinessProfile profile, Customer customer) {
        List<String> errors = validate(doc, profile, customer);
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invoice mandatory data missing:\n- " + String.join("\n- ", errors));
        }
    }

    private static void validateProfile(List<String> errors, BusinessProfile profile) {
        requireText(errors, profile.name, "Seller name is required.");
        requireText(errors, profile.street, "Seller street is required.");
        requireText(errors, profile.zip, "Seller ZIP code is required.");
        requireText(errors, profile.city, "Seller city is required.");
        // Either identifier meets the seller tax requirement. The email checks here and for
        // customers only look for an @ sign, and only when an address is given.
        if (isBlank(profile.taxId) && isBlank(profile.vatId)) errors.add("Seller tax number or VAT ID is required.");
        if (!isBlank(profile.email) && !profile.email.contains("@")) errors.add("Seller email address looks invalid.");
    }

    private static void validateCustomer(List<String> errors, Customer customer) {
        requireText(errors, customer.name, "Customer name is required.");
        requireText(errors, customer.street, "Customer street is required.");
        requireText(errors, customer.zip, "Customer ZIP code is required.");
        requireText(errors, customer.city, "Customer city is required.");
        if (!isBlank(customer.email) && !customer.email.contains("@")) errors.add("Customer email address looks invalid.");
    }

    /**
     * number is 1-based and is used only in messages. A normal invoice needs quantity > 0; a
     * correction or cancellation accepts any nonzero quantity. Example: quantity -2 is rejected on
     * a normal invoice but passes on a cancellation, while 0 fails on both. A null unit price or
     * VAT rate is reported with the "negative" message. Discount is optional and must lie between
     * 0 and 100 inclusive.
     */
    private static void validateLine(List<String> errors, InvoiceLine line, int number, boolean correctionLike) {
        if (line == null) { errors.add("Line " + number + " is missing."); return; }
        requireText(errors, line.text, "Line " + number + " needs a description.");
        if (line.quantity == null) {
            errors.add("Line " + number + " quantity is required.");
        } else if (!correctionLike && line.quantity.compareTo(BigDecimal.ZERO) <= 0) {
            errors.add("Line " + number + " quantity must be greater than zero.");
        } else if (correctionLike && line.quantity.compareTo(BigDecimal.ZERO) == 0) {
            errors.add("Line " + number + " quantity must not be zero.");
        }

        if (line.unitPrice == null || line.unitPrice.compareTo(BigDecimal.ZERO) < 0) errors.add("Line " + number + " unit price must not be negative.");
        if (line.taxRate == null || line.taxRate.compareTo(BigDecimal.ZERO) < 0) errors.add("Line " + number + " VAT rate must not be negative.");
        if (line.discount != null && (line.discount.compareTo(BigDecimal.ZERO) < 0 || line.discount.compareTo(new BigDecimal("100")) > 0)) {
            errors.add("Line " + number + " discount must be between 0 and 100 percent.");
        }
    }

    /**
     * Any scheme other than STANDARD, including an unknown one, counts as a special case: it needs
     * an exemption reason and 0% VAT on every line. The switch then adds scheme-specific needs. So
     * a blank reason on REVERSE_CHARGE yields two messages, and an unknown scheme also gets an
     * unknown-tax-case message. A STANDARD invoice may have 0% lines only when it has a reason.
     */
    private static void validateTaxScheme(List<String> errors, InvoiceDocument doc, BusinessProfile profile, Customer customer) {
        String scheme = normalizeTaxScheme(doc.taxScheme);
        boolean zeroTaxScheme = !"STANDARD".equals(scheme);
        if (zeroTaxScheme) {
            requireText(errors, doc.taxExemptionReason, "Special tax cases need a legal note/reason on the invoice.");
            requireAllZeroTax(errors, doc);
        } else if (hasZeroTaxLine(doc) && isBlank(doc.taxExemptionReason)) {
            errors.add("Standard invoices with 0% VAT need a tax exemption reason or a special tax case.");
        }
        switch (scheme) {
            case "SMALL_BUSINESS":
                requireText(errors, doc.taxExemptionReason, "Small-business invoices need the small-business VAT note.");
                break;
            case "REVERSE_CHARGE":
                requireSellerVat(errors, profile, "Reverse Charge requires the seller VAT ID.");
                requireBuyerVat(errors, customer, "Reverse Charge requires the buyer VAT ID.");
                requireText(errors, doc.taxExemptionReason, "Reverse Charge requires a note that VAT liability shifts to the recipient.");
                break;
            case "TAX_EXEMPT":
                requireText(errors, doc.taxExemptionReason, "Tax-exempt invoices need the legal exemption reason.");
                break;
            case "INTRA_COMMUNITY":
                requireSellerVat(errors, profile, "Intra-community supply requires the seller VAT ID.");
                requireBuyerVat(errors, customer, "Intra-community supply requires the buyer VAT ID.");
                requireText(errors, doc.taxExemptionReason, "Intra-community supply requires the tax exemption note.");
                break;
            case "STANDARD": break;
            default: errors.add("Unknown tax case: " + scheme); break;
        }
    }

    /**
     * Null lines and null rates are skipped here because validateLine already reports them.
     */
    private static void requireAllZeroTax(List<String> errors, InvoiceDocument doc) {
        if (doc.lines == null) return;
        for (int i = 0; i < doc.lines.size(); i++) {
            InvoiceLine line = doc.lines.get(i);
            if (line == null || line.taxRate == null) continue;
            if (line.taxRate.compareTo(BigDecimal.ZERO) != 0) errors.add("Line " + (i + 1) + " must use 0% VAT for the selected special tax case.");
        }
    }

    private static boolean hasZeroTaxLine(InvoiceDocument doc) {
        if (doc.lines == null) return false;
        return doc.lines.stream().anyMatch(line -> line != null && line.taxRate != null && line.taxRate.compareTo(BigDecimal.ZERO) == 0);
    }

    private static void requireSellerVat(List<String> errors, BusinessProfile profile, String message) {
        if (profile == null || isBlank(profile.vatId)) errors.add(message);
    }

    private static void requireBuyerVat(List<String> errors, Customer customer, String message) {
        if (customer == null || isBlank(customer.vatId)) errors.add(message);
    }

    /**
     * Null or blank means STANDARD. Otherwise the value is trimmed and upper-cased, so "
     * reverse_charge " matches REVERSE_CHARGE.
     */
    private static String normalizeTaxScheme(String scheme) { return isBlank(scheme) ? "STANDARD" : scheme.trim().toUpperCase(); }
    private static void requireText(List<String> errors, String value, String message) { if (isBlank(value)) errors.add(message); }

    /**
     * LocalDate.parse accepts only ISO yyyy-MM-dd with two-digit month and day, so a single-digit
     * month gets the same message as a blank value.
     */
    private static void requireDate(List<String> errors, String value, String message) {
        if (isBlank(value)) { errors.add(message); return; }
        try { LocalDate.parse(value); } catch (Exception ex) { errors.add(message); }
    }

    private static boolean isBlank(String value) { return value == null || value.isBlank(); }
}
