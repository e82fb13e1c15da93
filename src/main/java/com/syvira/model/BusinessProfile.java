package com.syvira.model;

import java.util.UUID;

/**
 * <h2>Business profile</h2>
 * <p>A profile = a complete set of your company master data
 * (seller data, bank details, etc.).
 *
 * <p>Each <code>InvoiceDocument</code> references the ID of its profile.
 */
public class BusinessProfile {

    /** Stable UUID — does not change when the name is edited. */
    public String id = UUID.randomUUID().toString();

    public String name = "";
    public String legalForm = "";
    // Structured address.
    public String street = "", zip = "", city = "";
    public String address = "";   // legacy field; fullAddress() is preferred

    /** The formatted address as "street, zip city". Falls back to old data. */
    public String fullAddress() {
        // If all structured parts are blank, the legacy address is returned unchanged, possibly
        // blank.
        if (street.isBlank() && zip.isBlank() && city.isBlank()) return address;
        // trim() only strips the outer spaces. With only city "X" set, the result is ",  X".
        return (street + ", " + zip + " " + city).trim();
    }
    public String taxId = "";
    public String vatId = "";
    public String email = "";
    public String phone = "";
    public String website = "";
    public String iban = "";
    public String bic = "";
    public String bankName = "";

    /** Payment term in days. */
    public int paymentTermDays = 14;
    public String logoPath = "";
    /** Brand/accent color, for example #4361EE. */
    public String brandColor = "#4361EE";
    /**
     * A blank name is shown as "New profile".
     */
    @Override public String toString() { return name.isBlank() ? "New profile" : name; }
}
