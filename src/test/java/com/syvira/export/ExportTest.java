/*
 * Writes each export into a JUnit temporary folder and reads it back: XML as text with substring
 * and regex checks, PDFs through PDFBox page counts and text extraction, XLSX through POI. Each
 * test starts from TestData documents and changes a few fields to reach a case, such as a missing
 * due date, a line discount, a page break or an unprintable character. One test installs a fake
 * validator jar under data/validator, relative to the process working directory, and deletes it
 * again afterwards.
 */
package com.syvira.export;

import static org.junit.jupiter.api.Assertions.*;

import com.syvira.TestData;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InboxItem;
import com.syvira.model.InvoiceDocument;
import com.syvira.model.InvoiceLine;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PDF, XRechnung XML, reminder PDF, sales reports and the CII importer. */
class ExportTest {
    /**
     * JUnit injects a new folder for each test method.
     */
    @TempDir Path dir;
    /**
     * Under JUnit's default per-method lifecycle each test gets new profile and customer objects,
     * so changes such as logoPath or customer.name do not reach other tests.
     */
    private final BusinessProfile profile = TestData.profile();
    private final Customer customer = TestData.customer();

    /**
     * Text of all pages; the document is closed before returning.
     */
    private static String text(Path pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) { return new PDFTextStripper().getText(doc); }
    }

    @Test
    void invoiceXmlIsWrittenAndACancellationReferencesTheOriginal() throws Exception {
        Path file = dir.resolve("INV-1-einvoice.xml");
        InvoiceDocument invoice = TestData.invoice("INV-1", profile, customer);
        // Three different dates let the regexes tell delivery and due date from the issue date;
        // format 102 shows 2026-03-12 as 20260312.
        invoice.date = "2026-12-17"; invoice.serviceDate = "2026-03-12"; invoice.dueDate = "2027-01-16";
        EInvoiceXmlExporter.export(invoice, profile, customer, file);
        String xml = Files.readString(file);
        assertTrue(xml.contains("CrossIndustryInvoice"));
        assertTrue(xml.contains(">380<"), "invoice type code");
        assertTrue(xml.contains("INV-1"));
        // Delivery and due date are the document's own, and the term text states 30 days.
        assertTrue(xml.matches("(?s).*<ram:ActualDeliverySupplyChainEvent>\\s*<ram:OccurrenceDateTime>\\s*<udt:DateTimeString format=\"102\">20260312<.*"), xml);
        assertTrue(xml.matches("(?s).*<ram:DueDateDateTime>\\s*<udt:DateTimeString format=\"102\">20270116<.*"), xml);
        assertTrue(xml.contains("Payment due within 30 days without deduction."));

        InvoiceDocument cancellation = TestData.invoice("STO-1", profile, customer);
        cancellation.type = "CANCELLATION";
        cancellation.originalDocumentNumber = "INV-1";
        // The negative quantity mirrors the original's line, as a cancellation reverses it.
        cancellation.lines.get(0).quantity = new BigDecimal("-2");
        // The empty due date drives the fallback checked below: 17 December plus 14 days is
        // 20261231.
        cancellation.date = "2026-12-17"; cancellation.dueDate = "";
        Path sto = dir.resolve("STO-1-einvoice.xml");
        EInvoiceXmlExporter.export(cancellation, profile, customer, sto);
        String stoXml = Files.readString(sto);
        assertTrue(stoXml.contains(">381<"), "credit note type code");
        assertTrue(stoXml.contains("INV-1"), "original number referenced");
        // Without a due date, 14 days after the issue date stand in.
        assertTrue(stoXml.matches("(?s).*<ram:DueDateDateTime>\\s*<udt:DateTimeString format=\"102\">20261231<.*"), stoXml);

        // A plain tax number is no VAT ID, and a line discount is in the totals: 2 × 50.00 at 10 %.
        BusinessProfile taxNumberOnly = TestData.profile();
        // Only a tax number is set, so the seller ID must appear with scheme FC and no VA entry
        // may appear.
        taxNumberOnly.vatId = ""; taxNumberOnly.taxId = "12/345/67890";
        InvoiceDocument discounted = TestData.invoice("INV-2", taxNumberOnly, customer);
        discounted.lines.getFirst().discount = new BigDecimal("10");
        Path discountedFile = dir.resolve("INV-2-einvoice.xml");
        EInvoiceXmlExporter.export(discounted, taxNumberOnly, customer, discountedFile);
        String discountedXml = Files.readString(discountedFile);
        assertTrue(discountedXml.contains("<ram:ID schemeID=\"FC\">12/345/67890</ram:ID>"), discountedXml);
        assertFalse(discountedXml.contains("schemeID=\"VA\""), discountedXml);
        // 2 × 50.00 = 100.00, less 10 % gives 90.00, plus 19 % VAT of 17.10 gives 107.10.
        assertTrue(discountedXml.contains("<ram:GrandTotalAmount>107.10</ram:GrandTotalAmount>"), discountedXml);
    }

    /** A validator that writes far more than a pipe holds before its report. */
    public static class ChattyValidator {
        /**
         * Prints 5000 lines before writing its report into the folder given as args[3], so it only
         * finishes if its output is read while it runs.
         */
        public static void main(String[] args) throws Exception {
            for (int i = 0; i < 5000; i++) System.out.println("Checking rule " + i + " of the scenario");
            Files.writeString(Path.of(args[3], "chatty-report.xml"), "<report valid=\"true\"/>");
        }
    }

    @Test
    void xmlExportWaitsForAnInstalledValidatorThatWritesMuchOutput() throws Exception {
        // A relative path, resolved against the working directory in which the test expects the
        // exporter to look for a validator.
        Path install = Files.createDirectories(Path.of("data", "validator"));
        Files.writeString(install.resolve("scenarios.xml"), "<scenarios/>");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, ChattyValidator.class.getName());
        // The nested class has its own class file, ExportTest$ChattyValidator.class; it uses only
        // JDK classes, so the jar needs nothing else and its Main-Class manifest makes it
        // runnable.
        String entry = ChattyValidator.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(install.resolve("validator-9-standalone.jar")), manifest);
             InputStream in = ChattyValidator.class.getClassLoader().getResourceAsStream(entry)) {
            jar.putNextEntry(new JarEntry(entry));
            in.transferTo(jar);
        }
        try {
            Path file = dir.resolve("INV-5-einvoice.xml");
            long start = System.currentTimeMillis();
            EInvoiceXmlExporter.export(TestData.invoice("INV-5", profile, customer), profile, customer, file);
            // A run under 30 seconds shows the export neither blocked on a full pipe nor sat out a
            // wait.
            assertTrue(System.currentTimeMillis() - start < 30_000, "no wait for the timeout");
            assertTrue(Files.isRegularFile(file));
            try (var walk = Files.walk(install)) {
                // The report folder is chosen by the exporter, so the whole install tree is
                // searched for the file.
                assertTrue(walk.anyMatch(p -> p.getFileName().toString().equals("chatty-report.xml")), "validator ran to its end");
            }
        } finally {
            try (var walk = Files.walk(install)) {
                // Reverse order deletes files before their folders; data/ itself stays.
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
    }

    @Test
    void preflightFindingsBlockTheXmlBeforeAnyFileIsWritten() throws Exception {
        InvoiceDocument delivery = TestData.invoice("DN-1", profile, customer);
        delivery.type = "DELIVERY_NOTE";
        InvoiceDocument noServiceDate = TestData.invoice("INV-2", profile, customer);
        noServiceDate.serviceDate = "";
        InvoiceDocument correction = TestData.invoice("COR-1", profile, customer);
        correction.type = "CORRECTION";
        // A delivery note, an empty service date and a correction each give exactly one finding,
        // and export refuses each before the file exists.
        for (InvoiceDocument doc : List.of(delivery, noServiceDate, correction)) {
            Path file = dir.resolve(doc.number + ".xml");
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                    () -> EInvoiceXmlExporter.export(doc, profile, customer, file));
            // The exception message is the assertion message, so a wrong count shows what the
            // export reported.
            assertEquals(1, XRechnungPreflightValidator.validate(doc, profile, customer).size(), ex.getMessage());
            assertFalse(Files.exists(file));
        }
        // What the editor hands over on a keystroke never makes the check throw.
        InvoiceDocument raw = new InvoiceDocument();
        // A line with a null quantity and no seller or customer stand for a half-filled form.
        raw.lines.add(new InvoiceLine());
        raw.lines.getFirst().quantity = null;
        List<String> findings = XRechnungPreflightValidator.validate(raw, null, null);
        assertTrue(findings.contains("Seller/business profile is missing."));
        assertTrue(findings.contains("Line 1 quantity must be greater than zero."));
        // TestData sets no taxId, so clearing vatId leaves exactly the tax finding.
        BusinessProfile noTax = TestData.profile();
        noTax.vatId = "";
        assertEquals(List.of("Seller tax number or VAT ID is required for XRechnung."),
                XRechnungPreflightValidator.validate(TestData.invoice("INV-3", noTax, customer), noTax, customer));
    }

    @Test
    void reminderPdfNamesLevelInvoiceAndAmountPlusFee() throws Exception {
        // Created for its side effects only; the instance is not kept.
        new I18n();
        InvoiceDocument doc = TestData.invoice("INV-7", profile, customer);
        // Level 1 prints as "Payment reminder 2", the level the reminder raises to, matching the
        // file name.
        doc.reminderLevel = 1;
        // The sub folder does not exist yet, so the export must create it.
        Path file = dir.resolve("sub/INV-7-reminder-2.pdf");
        ReminderPdfExporter.export(doc, profile, customer, new BigDecimal("5.00"), file);
        String text = text(file);
        assertTrue(text.contains("Payment reminder 2"), text);
        assertTrue(text.contains("INV-7"));
        // 119.00 invoice gross plus a 5.00 fee gives 124.00.
        assertTrue(text.contains("119.00 EUR") && text.contains("5.00 EUR") && text.contains("124.00 EUR"), text);
        assertTrue(text.contains(profile.iban));
    }

    @Test
    void invoicePdfSplitsLinesOverPagesAndCarriesTheLogo() throws Exception {
        Path logo = dir.resolve("logo.png");
        // A 60 × 20 all-black PNG; only page 0 is checked for an image resource.
        ImageIO.write(new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB), "png", logo.toFile());
        profile.logoPath = logo.toString();
        // Pairs of line count and page count: 15 lines fit one page, 16 to 47 take two, 48 needs a
        // third, so page one holds 15 lines and page two 32.
        int[][] cases = {{15, 1}, {16, 2}, {47, 2}, {48, 3}};
        for (int[] c : cases) {
            InvoiceDocument doc = TestData.invoice("INV-" + c[0], profile, customer);
            // The same line object is added again and again, so every position shows the same text
            // and amounts.
            for (int i = 1; i < c[0]; i++) doc.lines.add(doc.lines.getFirst());
            Path file = dir.resolve(doc.number + ".pdf");
            PdfExporter.export(doc, profile, customer, file);
            try (PDDocument pdf = Loader.loadPDF(file.toFile())) {
                assertEquals(c[1], pdf.getNumberOfPages(), c[0] + " lines");
                assertTrue(pdf.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "logo");
            }
        }
        assertTrue(text(dir.resolve("INV-48.pdf")).contains("Page 3 / 3"));
        // Positions go on across pages: page 3 starts at 48.
        try (PDDocument pdf = Loader.loadPDF(dir.resolve("INV-48.pdf").toFile())) {
            PDFTextStripper lastPage = new PDFTextStripper();
            lastPage.setStartPage(3);
            // Position number and text are printed together, so "48 Consulting" shows the
            // numbering went on past page two.
            assertTrue(lastPage.getText(pdf).contains("48 Consulting"), lastPage.getText(pdf));
        }

        // A full second page with two VAT rates, a tax note, a note and an IBAN leaves no room
        // above the footer: totals and payment note move to a third page.
        InvoiceDocument full = TestData.invoice("INV-F", profile, customer);
        // 47 lines fill page two exactly, as the 47-line case above shows; index 46, the last, is
        // then replaced by a 7 % line to get two VAT rates.
        for (int i = 1; i < 47; i++) full.lines.add(full.lines.getFirst());
        InvoiceLine reduced = new InvoiceLine();
        // Quantity and unit price stay at InvoiceLine's own values.
        reduced.text = "Book"; reduced.taxRate = new BigDecimal("7");
        full.lines.set(46, reduced);
        full.taxExemptionReason = "Books at the reduced rate.";
        full.note = "Thank you for your order.";
        Path fullFile = dir.resolve("INV-F.pdf");
        PdfExporter.export(full, profile, customer, fullFile);
        try (PDDocument pdf = Loader.loadPDF(fullFile.toFile())) {
            assertEquals(3, pdf.getNumberOfPages());
            PDFTextStripper lastPage = new PDFTextStripper();
            lastPage.setStartPage(3);
            String last = lastPage.getText(pdf);
            assertTrue(last.contains("TOTAL GROSS") && last.contains("Please transfer the total"), last);
        }

        // A name outside the font's character set is drawn with "?" instead of failing the export.
        customer.name = "Łukasz Wróbel";
        PdfExporter.export(TestData.invoice("INV-PL", profile, customer), profile, customer, dir.resolve("INV-PL.pdf"));
        assertTrue(text(dir.resolve("INV-PL.pdf")).contains("?ukasz Wróbel"));
    }

    @Test
    void salesReportsHoldOneRowPerDocumentInCsvAndXlsx() throws Exception {
        InvoiceDocument a = TestData.invoice("INV-1", profile, customer);
        // A number with a semicolon and quotes tests CSV quoting: the field is wrapped in quotes
        // and each inner quote doubled.
        InvoiceDocument b = TestData.invoice("INV-2; \"B\"", profile, customer);
        b.workflowStatus = "PAID";
        Path csv = dir.resolve("r/sales-report.csv");
        Reports.exportCsv(List.of(a, b), csv);
        List<String> rows = Files.readAllLines(csv);
        // One header row plus one row per document.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).startsWith("INV-1;INVOICE;"));
        // Net, tax, gross and status close the row; DRAFT is the status a new document carries.
        assertTrue(rows.get(1).endsWith(";100.00;19.00;119.00;DRAFT"), rows.get(1));
        assertTrue(rows.get(2).startsWith("\"INV-2; \"\"B\"\"\";"), rows.get(2));

        Path xlsx = dir.resolve("sales-report.xlsx");
        Reports.exportExcel(List.of(a, b), xlsx);
        try (InputStream in = Files.newInputStream(xlsx); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero-based, so 2 means header plus two rows.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("INV-1", sheet.getRow(1).getCell(0).getStringCellValue());
            // Column 6 holds the gross as a number and column 7 the status text.
            assertEquals(119.0, sheet.getRow(2).getCell(6).getNumericCellValue());
            assertEquals("PAID", sheet.getRow(2).getCell(7).getStringCellValue());
        }
    }

    @Test
    void importerReadsTheFieldsOfACiiXml() throws Exception {
        Path xml = dir.resolve("in.xml");
        // The exporter's own output serves as input, so this is a round trip through the CII
        // format.
        EInvoiceXmlExporter.export(TestData.invoice("INV-42", profile, customer), profile, customer, xml);
        InboxItem item = ZUGFeRDInvoiceImporter.createInboxItem(xml);
        assertEquals("INV-42", item.invoiceNumber);
        assertEquals("Acme GmbH", item.sender);
        assertEquals(java.time.LocalDate.now().toString(), item.invoiceDate);
        // compareTo ignores scale, so "119" and "119.00" both pass.
        assertEquals(0, new BigDecimal("119.00").compareTo(new BigDecimal(item.totalAmount)));
        InvoiceDocument doc = ZUGFeRDInvoiceImporter.importFile(xml);
        assertEquals("Consulting", doc.lines.getFirst().text);
        assertEquals(0, new BigDecimal("2").compareTo(doc.lines.getFirst().quantity));

        // A CII XML without payment terms is read by the importer's own parser; its line keeps
        // the tax rate and takes the net price, not the gross price before it.
        String plain = Files.readString(xml)
                .replaceAll("(?s)<ram:SpecifiedTradePaymentTerms>.*</ram:SpecifiedTradePaymentTerms>", "")
                .replace("<ram:NetPriceProductTradePrice>", "<ram:GrossPriceProductTradePrice><ram:ChargeAmount>55.00</ram:ChargeAmount>"
                        + "</ram:GrossPriceProductTradePrice><ram:NetPriceProductTradePrice>");
        // Files.writeString returns the written path, which goes straight to the importer.
        InboxItem plainItem = ZUGFeRDInvoiceImporter.createInboxItem(Files.writeString(dir.resolve("plain.xml"), plain));
        InvoiceLine line = plainItem.parsedDoc.lines.getFirst();
        assertEquals(0, new BigDecimal("19").compareTo(line.taxRate), "tax rate " + line.taxRate);
        assertEquals(0, new BigDecimal("50").compareTo(line.unitPrice), "unit price " + line.unitPrice);
    }
}
