/*
 * Writes an XRechnung XML file for an invoice. It checks the data with XRechnungPreflightValidator
 * and maps it with MustangMapper. It then generates XML with Mustang's ZUGFeRD2 provider under the
 * XRECHNUNG profile and runs the optional KoSIT check before writing.
 */
package com.syvira.export;

import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InvoiceDocument;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.mustangproject.Invoice;
import org.mustangproject.ZUGFeRD.Profiles;
import org.mustangproject.ZUGFeRD.ZUGFeRD2PullProvider;

public final class EInvoiceXmlExporter {
    private EInvoiceXmlExporter() {}

    public static void export(InvoiceDocument invoice, BusinessProfile profile, Customer customer, Path file) throws IOException {

        Files.createDirectories(file.getParent());
        XRechnungPreflightValidator.requireValid(invoice, profile, customer);
        Invoice mustangInvoice = MustangMapper.toInvoice(invoice, profile, customer);
        ZUGFeRD2PullProvider provider = new ZUGFeRD2PullProvider();
        provider.setProfile(Profiles.getByName("XRECHNUNG"));
        provider.generateXML(mustangInvoice);

        byte[] xml = provider.getXML();
        // A nonzero validator exit throws IOException, so no file is written. A skipped check does
        // not block the write.
        KositValidator.validateIfAvailable(xml, invoice.number);
        Files.write(file, xml);
    }
}
