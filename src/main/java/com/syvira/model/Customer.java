package com.syvira.model;

import java.util.UUID;

/**
 * <h2>Customer</h2>
 * <p>A stored customer with all master data.
 */
public class Customer {

    /**
     * Every new instance gets its own random UUID.
     */
    public String id = UUID.randomUUID().toString();
    public String name = "";
    public String company = "";
    public String contactPerson = "";
    public String customerNumber = "";
    // Structured address.
    public String street = "", zip = "", city = "";
    public String address = "";   // legacy field; fullAddress() is preferred

    /** The formatted address as "street, zip city". Falls back to old data. */
    public String fullAddress() {
        if (street.isBlank() && zip.isBlank() && city.isBlank()) return address;
        // Same format as in BusinessProfile. With only zip "1" and city "X" set, the result is ",
        // 1 X".
        return (street + ", " + zip + " " + city).trim();
    }
    public String email = "";
    public String phone = "";
    public String vatId = "";
    /** Default payment term in days (0 = none). */
    public int paymentTermDays = 0;
    /**
     * A blank name is shown as "New customer".
     */
    @Override public String toString() { return name.isBlank() ? "New customer" : name; }
}
