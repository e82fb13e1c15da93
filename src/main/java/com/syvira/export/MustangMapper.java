/*
 * Turns the application's invoice, business profile and customer into a Mustang library Invoice
 * for e-invoice XML export, throwing IllegalArgumentException with a user-facing message on the
 * first broken rule. toInvoice checks the document type and required fields, derives delivery
 * date, due date and payment term, and builds seller and buyer TradeParty objects from free-text
 * addresses. It adds notes for correction reasons and tax schemes and maps each line with a unit
 * code and an optional percent discount. The helpers are static and share no state; the address
 * parser falls back to placeholder street, ZIP, city and country "DE" when it finds no match.
 */
package com.syvira.export;

import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InvoiceDocument;
import com.syvira.model.InvoiceLine;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mustangproject.Allowance;
import org.mustangproject.BankDetails;
import org.mustangproject.Invoice;
import org.mustangproject.Item;
import org.mustangproject.Product;
import org.mustangproject.TradeParty;

public final class MustangMapper {
    /**
     * Matches a part made of 4 to 10 digits, whitespace, then the city: "12345 Sampletown" gives
     * zip 12345 and city Sampletown.
     */
    private static final Pattern ZIP_CITY = Pattern.compile("^(\\d{4,10})\\s+(.+)$");

    private MustangMapper() {
    }

    /**
     * Checks run in order and the first failing one throws, so only one message is reported; a
     * date that is not ISO fails in LocalDate.parse with DateTimeParseException rather than
     * IllegalArgumentException.
     */
    public static Invoice toInvoice(InvoiceDocument document, BusinessProfile profile, Customer customer) {
        require(isInvoiceLike(document.type), "E-invoice XML export is only available for invoices, corrections, and cancellations.");
        if (document.isCorrection() || document.isCancellation()) {
            require(document.originalDocumentNumber != null && !document.originalDocumentNumber.isBlank(),
                    "Corrections and cancellations must reference the original invoice number.");
        }
        require(!document.number.isBlank(), "Invoice number is required for e-invoice export.");
        require(!document.lines.isEmpty(), "At least one invoice line is required for e-invoice export.");

        // Dates must be ISO yyyy-MM-dd. Delivery is the document's service date and the due date
        // its own; without them the issue date and 14 days later stand in, so 2025-03-01 is then
        // due 2025-03-15. The term text states the days from issue to due date.
        String deliveryDate = document.serviceDate == null || document.serviceDate.isBlank() ? document.date : document.serviceDate;
        String dueDate = document.dueDate == null || document.dueDate.isBlank()
                ? LocalDate.parse(document.date).plusDays(14).toString() : document.dueDate;
        // An issue date with a due date 30 days later gives 30, and the term text reads "Payment
        // due within 30 days without deduction."
        long termDays = ChronoUnit.DAYS.between(LocalDate.parse(document.date), LocalDate.parse(dueDate));
        Invoice invoice = new Invoice()
                .setNumber(document.number)
                .setIssueDate(toDate(document.date))
                .setDeliveryDate(toDate(deliveryDate))
                .setDueDate(toDate(dueDate))
                .setPaymentTermDescription("Payment due within " + termDays + " days without deduction.")
                .setPaymentReference(document.number)
                .setSender(tradePartyFrom(profile))
                .setRecipient(tradePartyFrom(customer));
        // A correction is marked as a corrected invoice and a cancellation as a credit note, each
        // carrying the original invoice number.
        if (document.isCorrection()) {
            invoice.setCorrection(document.originalDocumentNumber);
        } else if (document.isCancellation()) {
            invoice.setCreditNote(document.originalDocumentNumber);
        }
        // The reason becomes a free-text note for any document type, not only corrections.
        if (document.correctionReason != null && !document.correctionReason.isBlank()) {
            invoice.addGeneralNote(document.correctionReason);
        }

        String taxNote = taxSchemeNote(document);
        if (!taxNote.isBlank()) {
            invoice.addGeneralNote(taxNote);
        }

        // Regular invoices need positive quantities; corrections and cancellations also accept
        // negative ones, such as -1 to reverse a line, but never zero.
        for (InvoiceLine line : document.lines) {
            if (!document.isCorrection() && !document.isCancellation()) {
                require(line.quantity.compareTo(BigDecimal.ZERO) > 0, "Invoice line quantity must be greater than zero.");
            } else {
                require(line.quantity.compareTo(BigDecimal.ZERO) != 0, "Correction and cancellation line quantity must not be zero.");
            }
            // The product name is the text shortened to 80 characters, while the description keeps
            // the full text; the unit price is per unit before any discount.
            Product product = new Product(safeName(line.text), line.text, unitCode(line.unit), line.taxRate);
            Item item = new Item(product, line.unitPrice, line.quantity);
            // A line discount in percent goes with the line as an allowance, so the line total is
            // the document's own: 2 × 50.00 at 10 % gives 90.00.
            if (line.discount != null && line.discount.compareTo(BigDecimal.ZERO) > 0) {
                item.addAllowance(new Allowance().setPercent(line.discount).setReason("Discount"));
            }
            invoice.addItem(item);
        }
        return invoice;
    }

    /**
     * The seller needs a name, an address and at least one of tax number or VAT ID.
     */
    private static TradeParty tradePartyFrom(BusinessProfile profile) {
        require(!profile.name.isBlank(), "Business profile name is required for e-invoice export.");
        require(!profile.fullAddress().isBlank(), "Business profile address is required for e-invoice export.");
        require(!profile.taxId.isBlank() || !profile.vatId.isBlank(), "Business tax number or VAT ID is required for e-invoice export.");

        AddressParts addr = AddressParts.parse(profile.fullAddress());
        TradeParty party = new TradeParty(profile.name, addr.street(), addr.zip(), addr.city(), addr.country())
                .setEmail(profile.email);
        // A VAT ID wins over the tax number when both are filled. A value shaped like a VAT ID is
        // set as both VAT ID and tax ID; a plain tax number only as tax ID.
        String taxOrVat = !profile.vatId.isBlank() ? profile.vatId : profile.taxId;
        if (looksLikeVatId(taxOrVat)) {
            party.setVATID(taxOrVat);
            party.setTaxID(taxOrVat);
        } else {
            party.setTaxID(taxOrVat);
        }
        if (!profile.iban.isBlank()) {
            // Spaces are removed so an IBAN written in groups is passed as one string.
            party.addBankDetails(new BankDetails(profile.iban.replace(" ", "")));
        }
        return party;
    }

    /**
     * For the buyer a VAT ID is optional; a value not shaped like a VAT ID is passed as tax ID.
     */
    private static TradeParty tradePartyFrom(Customer customer) {
        require(!customer.name.isBlank(), "Customer name is required for e-invoice export.");
        require(!customer.fullAddress().isBlank(), "Customer address is required for e-invoice export.");

        AddressParts addr = AddressParts.parse(customer.fullAddress());
        TradeParty party = new TradeParty(customer.name, addr.street(), addr.zip(), addr.city(), addr.country())
                .setEmail(customer.email);
        if (!customer.vatId.isBlank()) {
            if (looksLikeVatId(customer.vatId)) {
                party.setVATID(customer.vatId);
            } else {
                party.setTaxID(customer.vatId);
            }
        }
        return party;
    }

    /**
     * Midnight in the JVM default time zone, so the resulting instant depends on that zone.
     */
    private static Date toDate(String value) {
        return Date.from(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * After trimming, it needs two uppercase letters followed by at least two uppercase letters or
     * digits; "DE123456789" matches, while lower-case letters, inner spaces or slashes fail.
     */
    private static boolean looksLikeVatId(String value) {
        return value != null && value.trim().matches("[A-Z]{2}[A-Z0-9]{2,}");
    }

    /**
     * Maps common English and German unit words to UN/ECE Recommendation 20 codes; blank or
     * unknown units fall back to C62, meaning "one".
     */
    private static String unitCode(String unit) {
        if (unit == null || unit.isBlank()) {
            return "C62";
        }
        return switch (unit.trim().toLowerCase(Locale.ROOT)) {
            case "hour", "hours", "h", "std", "stunde", "stunden" -> "HUR";
            case "day", "days", "tag", "tage" -> "DAY";
            case "kg", "kilogram" -> "KGM";
            case "m", "meter" -> "MTR";
            default -> "C62";
        };
    }

    private static String safeName(String text) {
        if (text == null) {
            return "";
        }
        // 77 characters plus "..." keep the result at exactly 80, so a 100-character text becomes
        // its first 77 characters and three dots.
        return text.length() <= 80 ? text : text.substring(0, 77) + "...";
    }

    /**
     * An explicit exemption reason wins for every scheme; STANDARD, also assumed when the scheme
     * is null, yields only that reason, other known schemes fall back to fixed text, and an
     * unknown scheme without a reason yields no note.
     */
    private static String taxSchemeNote(InvoiceDocument document) {
        String reason = document.taxExemptionReason == null ? "" : document.taxExemptionReason.strip();
        String scheme = document.taxScheme == null ? "STANDARD" : document.taxScheme.trim().toUpperCase(Locale.ROOT);
        if ("STANDARD".equals(scheme)) {
            return reason;
        }
        if (!reason.isBlank()) {
            return reason;
        }
        return switch (scheme) {
            case "SMALL_BUSINESS" -> "No VAT is charged under the small-business regulation.";
            case "REVERSE_CHARGE" -> "Reverse Charge: VAT liability shifts to the recipient.";
            case "TAX_EXEMPT" -> "Tax-exempt supply.";
            case "INTRA_COMMUNITY" -> "Tax-exempt intra-community supply.";
            default -> "";
        };
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    private static boolean isInvoiceLike(String type) {
        return "INVOICE".equals(type) || "CORRECTION".equals(type) || "CANCELLATION".equals(type);
    }

    private record AddressParts(String street, String zip, String city, String country) {
        static AddressParts parse(String address) {
            // Commas and carriage returns become line breaks, so one-line and multi-line addresses
            // split the same way; the empty pieces a CRLF leaves are dropped by the blank filter.
            String normalised = address.replace("\r", "\n").replace(",", "\n");
            List<String> parts = normalised.lines()
                    .map(String::trim)
                    .filter(s -> !s.isBlank())
                    .toList();
            // The first non-blank part is always taken as the street.
            String street = parts.isEmpty() ? "Unknown street" : parts.get(0);
            String zip = "00000";
            String city = "Unknown city";
            String country = "DE";

            // The first later part matching ZIP_CITY supplies zip and city and the next part, if
            // any, the country: "Main Street 1, 12345 Sampletown, AT" gives zip 12345, city
            // Sampletown, country AT.
            for (int i = 1; i < parts.size(); i++) {
                Matcher matcher = ZIP_CITY.matcher(parts.get(i));
                if (matcher.matches()) {
                    zip = matcher.group(1);
                    city = matcher.group(2);
                    if (i + 1 < parts.size()) {
                        country = toCountryCode(parts.get(i + 1));
                    }
                    return new AddressParts(street, zip, city, country);
                }
            }
            // With no ZIP line found, zip stays "00000", the second part becomes the city and the
            // third the country.
            if (parts.size() > 1) {
                city = parts.get(1);
            }
            if (parts.size() > 2) {
                country = toCountryCode(parts.get(2));
            }
            return new AddressParts(street, zip, city, country);
        }

        /**
         * Only the English and German names of Germany and two-letter values are recognised; any
         * other text gives DE.
         */
        private static String toCountryCode(String value) {
            String upper = value.trim().toUpperCase(Locale.ROOT);
            if (upper.equals("GERMANY") || upper.equals("DEUTSCHLAND")) {
                return "DE";
            }
            if (upper.length() == 2) {
                return upper;
            }
            return "DE";
        }
    }
}
