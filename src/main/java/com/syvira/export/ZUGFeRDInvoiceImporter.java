/*
 * Turns ZUGFeRD/XRechnung PDFs and plain CII XML files into pre-filled invoice drafts and inbox
 * entries. createInboxItem records the file details first, then reads header fields through
 * Mustangproject's importer and builds the full InvoiceDocument through importFile. When the
 * importer finds no embedded data, or any step fails, a file that parseDate-independent isCiiXml
 * accepts is read directly with XPath in fillFromCiiXml. Both paths normalise dates through
 * parseDate, derive payment-term days from the issue and due dates, and add a placeholder line
 * when no line items are found. The only shared state is the two immutable formatters.
 */
package com.syvira.export;

import com.syvira.model.InboxItem;
import com.syvira.model.InboxStatus;
import com.syvira.model.InvoiceDocument;
import com.syvira.model.InvoiceLine;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.mustangproject.Invoice;
import org.mustangproject.Item;
import org.mustangproject.Product;
import org.mustangproject.ZUGFeRD.ZUGFeRDImporter;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports an existing ZUGFeRD/XRechnung PDF or CII-XML by reading its embedded
 * structured data (via Mustangproject) and pre-filling an {@link InvoiceDocument}.
 */
public final class ZUGFeRDInvoiceImporter {
    /**
     * Parses eight-digit yyyyMMdd values, the compact form used in CII DateTimeString elements.
     */
    private static final DateTimeFormatter FMT_COMPACT = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Serves both as the output format of parseDate and as the parser for dash-separated input.
     */
    private static final DateTimeFormatter FMT_ISO = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * All members are static, so the class is never instantiated.
     */
    private ZUGFeRDInvoiceImporter() {}

    /**
     * Parses {@code file} and returns a pre-filled {@link InvoiceDocument}.
     *
     * @throws Exception if the file cannot be parsed or contains no ZUGFeRD data
     */
    public static InvoiceDocument importFile(Path file) throws Exception {
        // Mustang opens the file by its absolute path; a constructor failure propagates to the
        // caller, and createInboxItem turns it into the CII XML retry.
        ZUGFeRDImporter importer = new ZUGFeRDImporter(file.toAbsolutePath().toString());

        // An IllegalArgumentException here is caught in createInboxItem, which then attempts the
        // plain CII XML path.
        if (!importer.containsMeta()) {
            throw new IllegalArgumentException("No ZUGFeRD / XRechnung data found in: "
                    + file.getFileName());
        }

        InvoiceDocument doc = new InvoiceDocument();
        // Every import starts as an unlocked invoice draft of type INV.
        doc.type = "INV";
        doc.locked = false;
        String number = importer.getInvoiceID();
        // A missing ID becomes an empty string, so the number is never null on this path.
        doc.number = (number != null ? number : "");
        // Null when the issue date is missing or in neither accepted format.
        doc.date = parseDate(importer.getIssueDate());
        // Term days are set only when a due date parses: a due date 30 days after the issue date
        // gives 30, and an earlier due date gives a negative count. A null issue date makes
        // LocalDate.parse throw, which is swallowed and leaves paymentTermDays at its default.
        String dueParsed = parseDate(importer.getDueDate());
        if (dueParsed != null) {
            doc.dueDate = dueParsed;
            try {
                LocalDate issued = LocalDate.parse(doc.date);
                LocalDate due = LocalDate.parse(dueParsed);
                doc.paymentTermDays = (int) ChronoUnit.DAYS.between(issued, due);
            } catch (Exception ignored) {}
        }
        String ref = importer.getReference();
        // The reference becomes the order number only when it is non-blank and differs from the
        // invoice number, so the same value is not repeated in both fields.
        if (ref != null && !ref.isBlank() && !ref.equals(doc.number)) {
            doc.orderNumber = ref;
        }
        String buyer = importer.getBuyerTradePartyName();
        // The buyer name is only recorded in the note, behind a German label.
        if (buyer != null && !buyer.isBlank()) {
            doc.note = "Importiert von: " + buyer;
        }

        // A null list skips the loop, and the placeholder below then supplies the single line.
        List<Item> items = importer.getLineItemList();
        if (items != null) {
            for (Item item : items) {
                InvoiceLine line = new InvoiceLine();
                // If a getter throws, fields assigned before the throw are kept, the rest keep
                // InvoiceLine defaults, and the line is still added.
                try {
                    if (item.getProduct() != null) {
                        Product p = item.getProduct();
                        line.text      = p.getName() != null ? p.getName() : "";
                        // Stk is the fallback unit on both import paths.
                        line.unit      = p.getUnit() != null ? p.getUnit() : "Stk";
                        if (p.getVATPercent() != null) line.taxRate = p.getVATPercent();
                    }
                    if (item.getQuantity() != null) line.quantity  = item.getQuantity();
                    if (item.getPrice()    != null) line.unitPrice = item.getPrice();
                } catch (Exception ignored) {
                    // keep defaults
                }
                doc.lines.add(line);
            }
        }

        // Guarantee at least one line so the document is immediately usable
        if (doc.lines.isEmpty()) {
            // Placeholder text asks the user to check the imported document.
            InvoiceLine placeholder = new InvoiceLine();
            placeholder.text = "(importiert – bitte prüfen)";
            doc.lines.add(placeholder);
        }

        return doc;
    }

    /**
     * Returns true when {@code file} looks like an importable ZUGFeRD/XRechnung
     * document (PDF or .xml), judged by its file extension only.
     */
    public static boolean looksLikeZUGFeRD(Path file) {
        // Only the lower-cased extension is checked, so REPORT.PDF passes even without invoice
        // data; importFile can still throw on such a file.
        String name = file.getFileName().toString().toLowerCase();
        return name.endsWith(".pdf") || name.endsWith(".xml");
    }

    /**
     * Parses {@code file} as a ZUGFeRD / XRechnung document and returns an
     * {@link InboxItem} with all available header fields pre-filled.
     *
     * <p>Never throws – on error the returned item has status {@code NEW}
     * and empty fields so it still appears in the inbox.</p>
     */
    public static InboxItem createInboxItem(Path file) {
        // The file details and NEW status are set before any parsing, so the item can be returned
        // even when every parse attempt fails.
        InboxItem item = new InboxItem();
        item.filePath   = file.toAbsolutePath().toString();
        item.fileName   = file.getFileName().toString();
        // The local time is stored without a zone.
        item.detectedAt = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        item.status     = InboxStatus.NEW;

        try {
            ZUGFeRDImporter importer = new ZUGFeRDImporter(item.filePath);
            if (importer.containsMeta()) {
                // coalesce maps a null or blank value to an empty string, so these fields are
                // never null on this path.
                item.invoiceNumber  = coalesce(importer.getInvoiceID());
                item.invoiceDate    = coalesce(parseDate(importer.getIssueDate()));
                item.dueDate        = coalesce(parseDate(importer.getDueDate()));
                // prefer the gross amount, fall back to the tax-basis total
                String basis = importer.getTaxBasisTotalAmount();
                String gross = importer.getAmount();
                // Uses the gross amount if it is non-blank, otherwise the tax basis, otherwise an
                // empty string; the payable amount simply mirrors the result.
                item.totalAmount    = coalesce(gross, basis);
                item.payableAmount  = item.totalAmount;
                // Try to read sender from Invoice object
                try {
                    // Runs in its own try, so a failure to extract the sender does not abort the
                    // rest of the import.
                    Invoice inv = importer.extractInvoice();
                    if (inv != null && inv.getSender() != null) {
                        item.sender = coalesce(inv.getSender().getName());
                    }
                } catch (Exception ignored) {}
                // Also parse a full InvoiceDocument
                item.parsedDoc = importFile(file);
            } else if (isCiiXml(file)) {
                // Covers XML files that Mustang reports as having no metadata but whose text names
                // the CrossIndustryInvoice root.
                fillFromCiiXml(file, item);
            }
        } catch (Exception ex) {
            // Any failure, including one thrown by importFile after the header fields were set,
            // triggers a direct CII read that may overwrite those fields. Its own errors are
            // ignored, the first error is logged, and the status stays NEW.
            try {
                if (isCiiXml(file)) fillFromCiiXml(file, item);
            } catch (Exception ignored) {}
            System.err.println("[ZUGFeRDInvoiceImporter] Could not parse "
                    + item.fileName + ": " + ex.getMessage());
        }
        return item;
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    /** Returns true if the file is a plain CII XML (not wrapped in a PDF). */
    private static boolean isCiiXml(Path file) {
        // Only .xml names qualify; PDFs are never treated as plain CII.
        String name = file.getFileName().toString().toLowerCase();
        if (!name.endsWith(".xml")) return false;
        try {
            // The whole file is read as UTF-8 and searched anywhere for the root name; a read
            // error, such as invalid UTF-8, yields false.
            String head = Files.readString(file).strip();
            return head.contains("CrossIndustryInvoice");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fills {@code item} fields by reading the CII XML directly using
     * {@link javax.xml.xpath.XPath} — namespace-agnostic via local-name().
     */
    private static void fillFromCiiXml(Path file, InboxItem item) throws Exception {
        Document dom;
        try (InputStream in = Files.newInputStream(file)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps element names split from their prefixes, which the
            // local-name() queries below rely on.
            dbf.setNamespaceAware(true);
            // reject DTDs and external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            dom = dbf.newDocumentBuilder().parse(in);
        }
        // One XPath instance serves every query in this method, including those run against
        // line-item nodes.
        XPath xp = XPathFactory.newInstance().newXPath();

        // Invoice number
        String id = xpText(xp, dom, "//*[local-name()='ExchangedDocument']/*[local-name()='ID']");
        // Fields are overwritten only by non-blank values, so values set earlier on the Mustang
        // path survive.
        if (!id.isBlank()) item.invoiceNumber = id;

        // Issue date
        String dateRaw = xpText(xp, dom,
                "//*[local-name()='ExchangedDocument']//*[local-name()='DateTimeString']");
        if (!dateRaw.isBlank()) {
            String parsed = parseDate(dateRaw);
            if (parsed != null) item.invoiceDate = parsed;
        }

        // Seller name
        String seller = xpText(xp, dom,
                "//*[local-name()='SellerTradeParty']/*[local-name()='Name']");
        if (!seller.isBlank()) item.sender = seller;

        // Grand total — try several paths
        String grand = xpText(xp, dom,
                "//*[local-name()='GrandTotalAmount']");
        // The fallback order is GrandTotalAmount, then TaxBasisTotalAmount, then a sum. Each
        // string query returns the text of the first match in document order.
        if (grand.isBlank()) {
            // fall back to the tax-basis total
            grand = xpText(xp, dom,
                    "//*[local-name()='TaxBasisTotalAmount']");
        }
        if (grand.isBlank()) {
            // sum all ChargeAmounts
            NodeList nodes = (NodeList)
                    xp.evaluate("//*[local-name()='ChargeAmount']", dom,
                            XPathConstants.NODESET);
            // The sum covers every ChargeAmount in the document and skips unparseable text. For
            // example, 10.00 and 5.50 give 15.50; a sum of zero or less is discarded.
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < nodes.getLength(); i++) {
                try {
                    sum = sum.add(new BigDecimal(nodes.item(i).getTextContent().trim()));
                } catch (Exception ignored) {}
            }
            if (sum.compareTo(BigDecimal.ZERO) > 0) grand = sum.toPlainString();
        }
        if (!grand.isBlank()) item.totalAmount = grand;
        // Assigned even when no total was found, so the payable amount always matches the total.
        item.payableAmount = item.totalAmount;

        // Due date from PaymentTerms / DueDateDateTime
        String dueRaw = xpText(xp, dom,
                "//*[local-name()='DueDateDateTime']//*[local-name()='DateTimeString']");
        // The DueDateDateTime element is tried first, then any DateTimeString under the payment
        // terms.
        if (dueRaw.isBlank()) {
            dueRaw = xpText(xp, dom,
                    "//*[local-name()='SpecifiedTradePaymentTerms']//*[local-name()='DateTimeString']");
        }
        if (!dueRaw.isBlank()) {
            String parsed = parseDate(dueRaw);
            if (parsed != null) item.dueDate = parsed;
        }

        // Payment terms description
        String terms = xpText(xp, dom,
                "//*[local-name()='SpecifiedTradePaymentTerms']/*[local-name()='Description']");
        // The free-text terms description is stored as the cash-discount note.
        if (!terms.isBlank()) item.cashDiscountNote = terms;

        // Build InvoiceDocument for the pre-filled dialog
        InvoiceDocument doc = new InvoiceDocument();
        doc.type   = "INV";
        doc.locked = false;
        doc.number = item.invoiceNumber;
        doc.date   = item.invoiceDate != null ? item.invoiceDate : "";
        doc.dueDate = item.dueDate != null ? item.dueDate : "";
        try {
            // Term days are computed only when both dates are present; parse errors keep the
            // default, as in importFile.
            if (!doc.date.isBlank() && !doc.dueDate.isBlank()) {
                LocalDate issued = LocalDate.parse(doc.date);
                LocalDate due    = LocalDate.parse(doc.dueDate);
                doc.paymentTermDays = (int) ChronoUnit.DAYS.between(issued, due);
            }
        } catch (Exception ignored) {}
        String buyer = xpText(xp, dom,
                "//*[local-name()='BuyerTradeParty']/*[local-name()='Name']");
        if (!buyer.isBlank()) doc.note = "Importiert von: " + buyer;

        // Line items
        NodeList lineNodes = (NodeList)
                xp.evaluate("//*[local-name()='IncludedSupplyChainTradeLineItem']",
                        dom, XPathConstants.NODESET);
        // The ".//" queries stay inside the current line item, and each takes its first match
        // within that item.
        for (int i = 0; i < lineNodes.getLength(); i++) {
            Node ln = lineNodes.item(i);
            InvoiceLine line = new InvoiceLine();
            line.text = xpText(xp, ln, ".//*[local-name()='Name']");
            // The third unnamed item becomes "(Pos 3)".
            if (line.text.isBlank()) line.text = "(Pos " + (i + 1) + ")";
            String qty   = xpText(xp, ln, ".//*[local-name()='BilledQuantity']");
            // The net price is the unit price; a gross price before it is skipped. Without a net
            // price the first ChargeAmount under the line item stands in.
            String price = coalesce(xpText(xp, ln, ".//*[local-name()='NetPriceProductTradePrice']/*[local-name()='ChargeAmount']"),
                    xpText(xp, ln, ".//*[local-name()='ChargeAmount']"));
            // CII names the line rate RateApplicablePercent; ApplicablePercent is the older name.
            String vat   = xpText(xp, ln, ".//*[local-name()='RateApplicablePercent' or local-name()='ApplicablePercent']");
            // unit
            String unit = "";
            // The query is re-run as a node set, because the string queries above return only text
            // and not the unitCode or unit attribute.
            NodeList qtyNodes = (NodeList)
                    xp.evaluate(".//*[local-name()='BilledQuantity']", ln,
                            XPathConstants.NODESET);
            if (qtyNodes.getLength() > 0) {
                NamedNodeMap attr = qtyNodes.item(0).getAttributes();
                if (attr != null) {
                    Node ua = attr.getNamedItem("unitCode");
                    if (ua == null) ua = attr.getNamedItem("unit");
                    if (ua != null) unit = ua.getNodeValue();
                }
            }
            // Blank text gives a quantity of 1 and a price and rate of 0; unparseable text leaves
            // the InvoiceLine default.
            try { line.quantity  = qty.isBlank()   ? BigDecimal.ONE  : new BigDecimal(qty.trim()); }  catch (Exception ignored) {}
            try { line.unitPrice = price.isBlank() ? BigDecimal.ZERO : new BigDecimal(price.trim()); } catch (Exception ignored) {}
            try { line.taxRate   = vat.isBlank()   ? BigDecimal.ZERO : new BigDecimal(vat.trim()); }   catch (Exception ignored) {}
            line.unit = unit.isBlank() ? "Stk" : unit;
            doc.lines.add(line);
        }
        // Mirrors importFile, so a parsed document always has at least one line.
        if (doc.lines.isEmpty()) {
            InvoiceLine placeholder = new InvoiceLine();
            placeholder.text = "(importiert – bitte prüfen)";
            doc.lines.add(placeholder);
        }
        item.parsedDoc = doc;
    }

    /**
     * Returns the trimmed string value of the first node matching expr under ctx. No match or an
     * evaluation error gives an empty string, never null.
     */
    private static String xpText(XPath xp, Object ctx, String expr) {
        try {
            String v = xp.evaluate(expr, ctx);
            return v == null ? "" : v.trim();
        } catch (Exception e) { return ""; }
    }

    /**
     * Returns the first non-null, non-blank argument untrimmed, otherwise an empty string,
     * including when no arguments are given.
     */
    private static String coalesce(String... values) {
        for (String v : values) if (v != null && !v.isBlank()) return v;
        return "";
    }

    /**
     * Eight characters without a dash are read as yyyyMMdd. Ten or more characters are cut to
     * their first ten, so a timestamp such as yyyy-MM-ddTHH:mm keeps its date part. Any other
     * length, or a failed parse, gives null.
     */
    private static String parseDate(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            if (raw.length() == 8 && !raw.contains("-"))
                return LocalDate.parse(raw, FMT_COMPACT).format(FMT_ISO);
            if (raw.length() >= 10)
                return LocalDate.parse(raw.substring(0, 10), FMT_ISO).format(FMT_ISO);
        } catch (DateTimeParseException ignored) {}
        return null;
    }
}
