/*
 * Builds one complete seller profile, one customer and a one-line invoice that the tests share and
 * then change field by field to reach a case. The invoice links to both parties only by their ids
 * and takes its dates from the clock, so tests that check fixed dates overwrite them first.
 */
package com.syvira;

import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InvoiceDocument;
import com.syvira.model.InvoiceLine;

import java.math.BigDecimal;
import java.time.LocalDate;

/** Complete master data and invoices as the tests need them. */
public final class TestData {
    private TestData() {}

    /**
     * The profile carries both a VAT ID and an IBAN, so a test that needs a tax-number-only seller
     * or no tax data clears vatId on its own copy.
     */
    public static BusinessProfile profile() {
        BusinessProfile p = new BusinessProfile();
        p.name = "Acme GmbH"; p.street = "Main St 1"; p.zip = "10115"; p.city = "Berlin";
        p.vatId = "DE123456789"; p.iban = "DE02120300000000202051"; p.bic = "BYLADEM1001";
        p.email = "billing@acme.example";
        return p;
    }

    public static Customer customer() {
        Customer c = new Customer();
        c.name = "Kunde AG"; c.street = "Ring 2"; c.zip = "20095"; c.city = "Hamburg";
        c.customerNumber = "KD-0001";
        return c;
    }

    /** An invoice of 2 × 50.00 at 19 % (gross 119.00) for the given profile and customer. */
    public static InvoiceDocument invoice(String number, BusinessProfile p, Customer c) {
        InvoiceDocument d = new InvoiceDocument();
        // Issue and service date are today and the due date is 14 days later; assertions on exact
        // dates must set their own or compare with LocalDate.now().
        d.number = number; d.date = LocalDate.now().toString(); d.serviceDate = d.date;
        d.dueDate = LocalDate.now().plusDays(14).toString();
        // Only the ids are copied, so the document holds no reference to the profile or customer
        // objects.
        d.businessProfileId = p.id; d.customerId = c.id;
        InvoiceLine l = new InvoiceLine();
        // 2 × 50.00 gives the 100.00 net that the report and PDF tests expect; tax rate and
        // discount are left as InvoiceLine sets them.
        l.text = "Consulting"; l.quantity = new BigDecimal("2"); l.unitPrice = new BigDecimal("50.00");
        d.lines.add(l);
        return d;
    }
}
