package com.syvira.export;

import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InvoiceDocument;
import com.syvira.model.InvoiceLine;
import com.syvira.util.MoneyUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * PDF exporter for invoice documents.
 *
 * Coordinate system: PDFBox uses bottom-left origin.
 *   Y = PH  (top of page)
 *   Y = 0   (bottom of page)
 *
 * Layout (A4 = 595 × 842 pt):
 *   ML/MR   = 56/539 pt  — symmetric left/right margin
 *   UW      = 483 pt     — usable content width
 *   HEADER  = 88 pt      — company block height above the brand-colour rule
 *   Table   = 15 rows on the first page; subsequent pages 32 rows
 *   Totals  = 14 pt per VAT line, 22 pt gross total box
 */
public final class PdfExporter {
    private PdfExporter() {}

    // ── Page constants ────────────────────────────────────────────────────────
    static final float PH   = PDRectangle.A4.getHeight();  // 841.89
    static final float ML   = 56f;                          // left margin
    static final float MR   = 539f;                         // right margin (right EDGE)
    static final float UW   = MR - ML;                      // useable width = 483

    // ── Table column positions ───────────────────────────────────────────────
    // Columns: POS | DESCRIPTION | QTY | UNIT | DISC% | UNIT PRICE | TOTAL
    private static final float C_POS     = ML;           // POS column left edge
    private static final float C_DESC    = ML + 20f;     // DESCRIPTION column left edge
    private static final float C_QTY_R   = 306f;         // QTY column right edge
    private static final float C_UNIT    = 314f;         // UNIT column left edge
    private static final float C_DISC_R  = 386f;         // DISC% column right edge
    private static final float C_PRC_R   = 486f;         // UNIT PRICE column right edge
    private static final float C_TOT_R   = MR;           // TOTAL (gross) column right edge

    // ── Row heights ───────────────────────────────────────────────────────────
    private static final float ROW_H    = 16f;           // regular table row height
    private static final float TH_H     = 20f;           // table-header row height

    // ── Footer ────────────────────────────────────────────────────────────────
    private static final float FOOT_Y   = 46f;           // footer text baseline (from bottom)
    private static final float FOOT_RESERVE = 72f;       // pts reserved at page bottom for footer

    // ── Brand-colour rule below company header ───────────────────────────────
    private static final float HEADER_H = 88f;           // company header block height
    /**
     * Equals PH − 136 ≈ 705.89. The rule is fixed at this position and does not follow the company
     * block's height.
     */
    static final float RULE_Y   = PH - 48f - HEADER_H;  // y of brand-colour rule

    // ── Page-break logic ─────────────────────────────────────────────────────
    private static final int ROWS_PAGE_1 = 15;           // item rows on first page (after full header)
    /**
     * Continuation rows start near y ≈ 753, and 32 × 16 = 512 pt of rows ends near y ≈ 241. Totals
     * and notes that do not fit below that move to a page of their own (closingFits).
     */
    private static final int ROWS_PAGE_N = 32;           // item rows on continuation pages

    // ── Colours ──────────────────────────────────────────────────────────────
    // Brand colour is loaded from profile settings (default #4361EE)
    private static final float[] C_ACCENT   = rgb(67,  97,  238);   // overridden per-profile
    static final float[] C_DARK     = rgb(22,  30,  46);
    static final float[] C_PAGE_BG  = rgb(245, 247, 252);
    static final float[] C_MUTED    = rgb(107, 116, 139);
    private static final float[] C_ROW_ALT  = rgb(240, 242, 250);
    static final float[] C_WHITE    = {1f, 1f, 1f};
    static final float[] C_BLACK    = {0f, 0f, 0f};

    // ─────────────────────────────────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────────────────────────────────

    public static void export(InvoiceDocument invoice, BusinessProfile profile,
                               Customer customer, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // A null or blank brand colour falls back to the default hex. parseBrandColor also falls
        // back if the text is not valid hex.
        float[] brandColor = parseBrandColor(profile.brandColor != null && !profile.brandColor.isBlank()
                ? profile.brandColor : "#4361EE");
        try (PDDocument doc = new PDDocument()) {
            List<InvoiceLine> lines = invoice.lines;
            int totalPages = computePageCount(lines.size());
            // Totals and notes that would run into the footer of the last page get a page of
            // their own.
            if (!closingFits(invoice, totalPages)) totalPages++;

            for (int p = 0; p < totalPages; p++) {
                int rowsThis = (p == 0) ? ROWS_PAGE_1 : ROWS_PAGE_N;
                // Start index of page p's slice: page 0 starts at 0 and page p starts at 15 + (p −
                // 1) × 32, so page 2 starts at item 47. Both indexes are clamped to the list size,
                // so the last page may be short, or empty when it holds only the totals.
                int from     = Math.min((p == 0) ? 0 : ROWS_PAGE_1 + (p - 1) * ROWS_PAGE_N, lines.size());
                int to       = Math.min(from + rowsThis, lines.size());
                boolean isLast = (p == totalPages - 1);

                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);

                // Each page's content stream is closed at the end of its iteration, before
                // doc.save writes the file.
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    PDType1Font reg   = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
                    PDType1Font bold  = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
                    PDType1Font ital  = new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);
                    // The per-page context carries the parsed brand colour as accent. C_ACCENT is
                    // drawn only when the profile's colour is not valid hex.
                    Ctx ctx = new Ctx(cs, doc, reg, bold, ital, brandColor);

                    renderPage(ctx, invoice, profile, customer,
                               lines.subList(from, to), from,
                               p == 0, isLast, p + 1, totalPages);
                }
            }
            doc.save(file.toFile());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Page renderer
    // ─────────────────────────────────────────────────────────────────────────

    private static void renderPage(Ctx c, InvoiceDocument invoice, BusinessProfile profile,
                                    Customer customer, List<InvoiceLine> rows, int firstRow,
                                    boolean firstPage, boolean lastPage,
                                    int pageNum, int totalPages) throws IOException {
        float y;

        if (firstPage) {
            y = drawFirstPageHeader(c, doc(c), invoice, profile, customer);
        } else {
            y = drawContinuationHeader(c, invoice, profile);
        }

        // ── Table (left out on a continuation page that holds only the totals) ──
        if (firstPage || !rows.isEmpty()) {
            y = drawTableHeader(c, y);
            y = drawTableRows(c, rows, firstRow, y);
        }

        // ── Totals + footer note on last page ──────────────────────────────
        if (lastPage) {
            y = drawTotals(c, invoice, y);
            drawPaymentNote(c, profile, customer, invoice, y);
        }

        // ── Footer ─────────────────────────────────────────────────────────
        drawFooter(c, profile, pageNum, totalPages);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Header blocks
    // ─────────────────────────────────────────────────────────────────────────

    private static float drawFirstPageHeader(Ctx c, PDDocument doc, InvoiceDocument invoice,
                                              BusinessProfile profile, Customer customer) throws IOException {
        float headerTop = PH - 48f;   // start drawing header 48 pt below the page top

        // ── Company block (left column) ────────────────────────────────────
        float logoMaxH = 80f;
        float logoMaxW = 130f;
        drawLogo(c, profile.logoPath, MR - logoMaxW, headerTop, logoMaxW, logoMaxH);

        float y = headerTop;
        text(c, ML, y, c.bold, 13f, s(profile.name));
        y -= 14f;
        // addrParts yields at most 3 lines. The company block then ends near y ≈ 730 (name at
        // 793.89, minus 14, three 12-pt lines and a 14-pt e-mail step), still above RULE_Y ≈
        // 705.89.
        for (String part : addrParts(profile.fullAddress())) {
            text(c, ML, y, c.reg, 9f, part);
            y -= 12f;
        }
        if (nz(profile.email)) {
            colorFg(c, C_MUTED);
            text(c, ML, y, c.reg, 8.5f, s(profile.email));
            colorFg(c, C_BLACK);
            y -= 14f;
        }

        // ── Brand-colour accent rule ────────────────────────────────────────
        fillRect(c, ML, RULE_Y, UW, 2.5f, c.accent);

        // ── Invoice title + metadata ────────────────────────────────────────
        y = RULE_Y - 16f;

        String typeLabel = resolveTypeLabel(invoice.type);
        colorFg(c, C_DARK);
        text(c, ML, y, c.bold, 22f, typeLabel);
        colorFg(c, C_BLACK);
        y -= 30f;

        // ── Metadata key-value block ───────────────────────────────────────
        float metaX = MR - 213f;       // label left edge
        float metaV = MR - 113f;       // value left edge

        colorFg(c, C_MUTED);
        text(c, metaX, y, c.bold, 8.5f, "NUMBER");
        text(c, metaX, y - 14f, c.bold, 8.5f, "DATE");
        float metaY = y - 28f;
        if (nz(invoice.quoteNumber)) {
            text(c, metaX, metaY, c.bold, 8.5f, "QUOTE NO.");
            metaY -= 14f;
        }
        if (nz(invoice.orderNumber)) {
            text(c, metaX, metaY, c.bold, 8.5f, "ORDER NO.");
            metaY -= 14f;
        }
        if (nz(invoice.serviceDate)) {
            text(c, metaX, metaY, c.bold, 8.5f, "SERVICE DATE");
            metaY -= 14f;
        }
        if (nz(invoice.dueDate)) {
            text(c, metaX, metaY, c.bold, 8.5f, "DUE DATE");
            metaY -= 14f;
        }
        colorFg(c, C_BLACK);
        // The value pass must test the same fields in the same order as the label pass above, or
        // values drift off their labels.
        metaY = y;
        text(c, metaV, metaY, c.reg, 9f, s(invoice.number));
        metaY -= 14f;
        text(c, metaV, metaY, c.reg, 9f, s(invoice.date));
        metaY -= 14f;
        if (nz(invoice.quoteNumber)) {
            text(c, metaV, metaY, c.reg, 9f, s(invoice.quoteNumber));
            metaY -= 14f;
        }
        if (nz(invoice.orderNumber)) {
            text(c, metaV, metaY, c.reg, 9f, s(invoice.orderNumber));
            metaY -= 14f;
        }
        if (nz(invoice.serviceDate)) {
            text(c, metaV, metaY, c.reg, 9f, s(invoice.serviceDate));
            metaY -= 14f;
        }
        if (nz(invoice.dueDate)) {
            text(c, metaV, metaY, c.reg, 9f, s(invoice.dueDate));
            metaY -= 14f;
        }

        // ── Recipient block ─────────────────────────────────────────────────
        y -= 38f;                       // below header metadata block
        colorFg(c, C_MUTED);
        text(c, ML, y, c.bold, 7.5f, "BILL TO");
        colorFg(c, C_BLACK);
        y -= 10f;

        float boxH = 58f;
        // 0.47 × 483 ≈ 227 pt, so the box ends near x = 283. That is left of the metadata labels
        // at MR − 213 = 326, so both blocks can share rows.
        float boxW = UW * 0.47f;
        fillRect(c, ML, y - boxH, boxW, boxH, C_PAGE_BG);
        text(c, ML + 8f, y - 11f, c.bold, 10f, s(customer.name));
        float ay = y - 23f;
        for (String part : addrParts(customer.fullAddress())) {
            text(c, ML + 8f, ay, c.reg, 9f, part);
            ay -= 12f;
        }
        if (nz(customer.vatId)) {
            colorFg(c, C_MUTED);
            text(c, ML + 8f, ay, c.reg, 8.5f, "VAT: " + s(customer.vatId));
            colorFg(c, C_BLACK);
        }
        y -= boxH + 16f;
        return y;
    }

    private static float drawContinuationHeader(Ctx c, InvoiceDocument invoice,
                                                BusinessProfile profile) throws IOException {
        float y = PH - 48f;
        colorFg(c, C_DARK);
        text(c, ML, y, c.bold, 10f,
             s(profile.name) + "  –  " + resolveTypeLabel(invoice.type) + "  " + s(invoice.number) + "  (continued)");
        colorFg(c, C_BLACK);
        y -= 6f;
        hline(c, y, c.accent, 1.5f);
        return y - 14f;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Table
    // ─────────────────────────────────────────────────────────────────────────

    private static float drawTableHeader(Ctx c, float y) throws IOException {
        fillRect(c, ML, y - TH_H, UW, TH_H, C_DARK);
        colorFg(c, C_WHITE);
        float yt = y - 13f;
        text(c, C_POS,  yt, c.bold, 8f, "#");
        text(c, C_DESC, yt, c.bold, 8f, "DESCRIPTION");
        textR(c, C_QTY_R, yt, c.bold, 8f, "QTY");
        text(c, C_UNIT, yt, c.bold, 8f, "UNIT");
        textR(c, C_DISC_R, yt, c.bold, 8f, "DISC%");
        textR(c, C_PRC_R, yt, c.bold, 8f, "UNIT PRICE");
        textR(c, C_TOT_R, yt, c.bold, 8f, "TOTAL");
        colorFg(c, C_BLACK);
        // The extra 1 pt leaves a gap between the dark header bar and the first row.
        return y - TH_H - 1f;
    }

    private static float drawTableRows(Ctx c, List<InvoiceLine> rows, int firstRow, float y) throws IOException {
        for (int i = 0; i < rows.size(); i++) {
            InvoiceLine line = rows.get(i);

            fillRect(c, ML, y - ROW_H, UW, ROW_H, (i % 2 == 0) ? C_WHITE : C_ROW_ALT);

            float yt = y - 11f;
            colorFg(c, C_MUTED);
            // Numbering goes on from the previous page, so the first row of page 2 is 16; the row
            // shading restarts on every page because rows is that page's slice.
            text(c, C_POS, yt, c.reg, 8.5f, String.valueOf(firstRow + i + 1));
            colorFg(c, C_BLACK);
            // Description passed through MoneyUtil.safe with a 38-char limit
            text(c, C_DESC, yt, c.reg, 9f, MoneyUtil.safe(line.text, 38));
            // toPlainString avoids exponent notation, so a quantity of 1E+1 prints as "10".
            textR(c, C_QTY_R, yt, c.reg, 9f, line.quantity.toPlainString());
            colorFg(c, C_MUTED);
            text(c, C_UNIT, yt, c.reg, 8.5f, s(line.unit));
            // Discount — only show if > 0
            boolean hasDisc = line.discount != null
                    && line.discount.compareTo(BigDecimal.ZERO) > 0;
            if (hasDisc) {
                colorFg(c, C_MUTED);
                textR(c, C_DISC_R, yt, c.reg, 8.5f,
                      line.discount.stripTrailingZeros().toPlainString() + "%");
            }
            colorFg(c, C_BLACK);
            textR(c, C_PRC_R, yt, c.reg, 9f, MoneyUtil.format(line.unitPrice));
            // TOTAL column always shows gross (net + VAT)
            textR(c, C_TOT_R, yt, c.bold, 9f, MoneyUtil.format(line.totalGross()));

            y -= ROW_H;
        }
        y -= 3f;
        hline(c, y, C_MUTED, 0.5f);
        return y - 10f;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Totals summary (right-aligned)
    // ─────────────────────────────────────────────────────────────────────────

    private static float drawTotals(Ctx c, InvoiceDocument invoice, float y) throws IOException {
        float lx = MR - 198f;   // label left edge
        float vx = MR;          // value right edge

        // Net subtotal
        colorFg(c, C_BLACK);
        text(c, lx, y, c.reg, 10f, "Net total:");
        textR(c, vx, y, c.reg, 10f, MoneyUtil.format(invoice.totalNet()) + " EUR");
        y -= 15f;

        // VAT per rate
        LinkedHashMap<String, BigDecimal> taxByRate = new LinkedHashMap<>();
        // VAT is summed over all invoice lines, not just the rows on this page.
        for (InvoiceLine line : invoice.lines) {
            // stripTrailingZeros makes 19.00 and 19 share the key "VAT 19 %". The LinkedHashMap
            // keeps rates in the order they first appear in the lines.
            String k = "VAT " + line.taxRate.stripTrailingZeros().toPlainString()
                       + "\u00a0%:";
            taxByRate.merge(k, line.totalTax(), BigDecimal::add);
        }
        for (Map.Entry<String, BigDecimal> e : taxByRate.entrySet()) {
            colorFg(c, C_MUTED);
            text(c, lx, y, c.reg, 9.5f, e.getKey());
            textR(c, vx, y, c.reg, 9.5f, MoneyUtil.format(e.getValue()) + " EUR");
            colorFg(c, C_BLACK);
            y -= 14f;
        }

        // Gross total — bold text in a brand-colour box
        y -= 4f;
        float bh = 22f;
        // The box starts 8 pt left of the labels and is 198 + 18 = 216 pt wide, so it reaches 10
        // pt past MR. It spans from 18 pt below y to 4 pt above it.
        fillRect(c, lx - 8f, y - bh + 4f, vx - lx + 18f, bh, c.accent);
        colorFg(c, C_WHITE);
        text(c, lx, y - 13f, c.bold, 11f, "TOTAL GROSS:");
        textR(c, vx, y - 13f, c.bold, 11f, MoneyUtil.format(invoice.totalGross()) + " EUR");
        colorFg(c, C_BLACK);
        y -= bh + 6f;
        return y;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Payment note (above footer, below totals)
    // ─────────────────────────────────────────────────────────────────────────

    private static void drawPaymentNote(Ctx c, BusinessProfile profile,
                                         Customer customer, InvoiceDocument invoice,
                                         float y) throws IOException {
        // Each optional block takes 41 pt: 12 pt above its hairline, 13 pt to the baseline and 16
        // pt after.
        String taxNote = taxSchemeNote(invoice);
        if (nz(taxNote)) {
            y -= 12f;
            hline(c, y, C_PAGE_BG, 1f);
            y -= 13f;
            colorFg(c, C_MUTED);
            text(c, ML, y, c.ital, 8.5f, MoneyUtil.safe(taxNote, 110));
            colorFg(c, C_BLACK);
            y -= 16f;
        }

        if (nz(invoice.note)) {
            y -= 12f;
            hline(c, y, C_PAGE_BG, 1f);
            y -= 13f;
            colorFg(c, C_BLACK);
            text(c, ML, y, c.reg, 9f, clean(invoice.note));
            y -= 16f;
        }

        y -= 12f;
        hline(c, y, C_PAGE_BG, 1f);
        y -= 13f;
        // Term precedence is customer, then invoice, then profile. A value of zero or less counts
        // as unset, except the profile's, which is used as it is.
        int termDays = customer.paymentTermDays > 0
                ? customer.paymentTermDays
                : (invoice.paymentTermDays > 0 ? invoice.paymentTermDays : profile.paymentTermDays);
        // The transfer sentence is drawn only when the profile has an IBAN. Otherwise termDays is
        // computed but never shown.
        if (nz(profile.iban)) {
            colorFg(c, C_MUTED);
            String payNote = "Please transfer the total within " + termDays + " days to IBAN: "
                    + s(profile.iban);
            if (nz(profile.bic))        payNote += "  |  BIC: " + s(profile.bic);
            if (nz(invoice.dueDate))    payNote += "  |  Due: " + s(invoice.dueDate);
            text(c, ML, y, c.ital, 8.5f, payNote);
            colorFg(c, C_BLACK);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Footer (constant across all pages)
    // ─────────────────────────────────────────────────────────────────────────

    static void drawFooter(Ctx c, BusinessProfile profile, int page, int total)
            throws IOException {
        // The rule sits at 72 pt, above both footer text rows at 46 and 35 pt. Table and totals
        // must end above it.
        fillRect(c, ML, FOOT_RESERVE, UW, 2f, c.accent);

        colorFg(c, C_MUTED);

        // Row 1 — company name (bold left)  +  page number (right)
        float yr1 = FOOT_Y;
        String line1Left = s(profile.name);
        if (nz(profile.legalForm)) line1Left += " " + s(profile.legalForm);
        text(c, ML, yr1, c.bold, 7.5f, line1Left);
        textR(c, MR, yr1, c.reg, 7.5f, "Page " + page + " / " + total);

        // Row 2 — tax/VAT IDs  +  website or e-mail (centred)  +  IBAN
        float yr2 = 35f;
        String line2Left = "";
        if (nz(profile.taxId))  line2Left += "Tax ID: " + s(profile.taxId);
        if (nz(profile.vatId))  line2Left += (line2Left.isEmpty() ? "" : "  ·  ") + "VAT: " + s(profile.vatId);
        if (!line2Left.isEmpty()) text(c, ML, yr2, c.reg, 7.5f, line2Left);

        String centre = nz(profile.website) ? s(profile.website) : (nz(profile.email) ? s(profile.email) : "");
        if (!centre.isBlank()) {
            float cw = strW(c.reg, 7.5f, centre);
            // 297.5 is half the A4 width of 595 pt, so the website or e-mail is centred on the
            // page, not between the margins.
            text(c, 297.5f - cw / 2f, yr2, c.reg, 7.5f, centre);
        }
        if (nz(profile.iban)) {
            textR(c, MR, yr2, c.reg, 7.5f, "IBAN: " + s(profile.iban));
        }
        colorFg(c, C_BLACK);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PDFBox primitive helpers
    // ─────────────────────────────────────────────────────────────────────────

    /** Left-aligned text at (x, y) baseline. */
    static void text(Ctx c, float x, float y,
                              PDType1Font f, float sz, String v) throws IOException {
        c.cs.beginText();
        c.cs.setFont(f, sz);
        c.cs.newLineAtOffset(x, y);
        // Line breaks are removed because showText draws a single line and cannot encode them.
        c.cs.showText(encodable(f, clean(v)));
        c.cs.endText();
    }

    /** Right-aligned text with right edge at xRight. */
    static void textR(Ctx c, float xRight, float y,
                               PDType1Font f, float sz, String v) throws IOException {
        // Width is measured on the cleaned string, so alignment matches what text() actually
        // draws.
        String s = encodable(f, clean(v));
        text(c, xRight - strW(f, sz, s), y, f, sz, s);
    }

    static void fillRect(Ctx c, float x, float y,
                                  float w, float h, float[] rgb) throws IOException {
        c.cs.setNonStrokingColor(rgb[0], rgb[1], rgb[2]);
        c.cs.addRect(x, y, w, h);
        c.cs.fill();
        // The fill colour is reset to black afterwards, so any text colour set before fillRect is
        // lost. Callers re-apply colorFg after each fill.
        c.cs.setNonStrokingColor(0f, 0f, 0f);
    }

    /**
     * Always spans the full content width from ML to MR, and restores black stroke and a 1 pt
     * width afterwards.
     */
    private static void hline(Ctx c, float y, float[] rgb, float lw) throws IOException {
        c.cs.setLineWidth(lw);
        c.cs.setStrokingColor(rgb[0], rgb[1], rgb[2]);
        c.cs.moveTo(ML, y);
        c.cs.lineTo(MR, y);
        c.cs.stroke();
        c.cs.setStrokingColor(0f, 0f, 0f);
        c.cs.setLineWidth(1f);
    }

    static void colorFg(Ctx c, float[] rgb) throws IOException {
        c.cs.setNonStrokingColor(rgb[0], rgb[1], rgb[2]);
    }

    static void drawLogo(Ctx c, String path, float x, float yTop, float maxW, float maxH) {
        if (path == null || path.isBlank()) return;
        // A missing file or any load or draw failure leaves the page without a logo instead of
        // failing the export.
        if (!Files.exists(Path.of(path))) return;
        try {
            PDImageXObject img = PDImageXObject.createFromFile(path, c.doc);
            float iw = img.getWidth(), ih = img.getHeight();
            // The image is scaled to fit both bounds and keeps its aspect ratio. For example,
            // 260×80 gives min(0.5, 1.0) = 0.5, so it draws at 130×40. Images smaller than the
            // bounds are scaled up.
            float sc = Math.min(maxW / iw, maxH / ih);
            float dw = iw * sc, dh = ih * sc;
            // Position right-edge at maxW from x, top at yTop
            c.cs.drawImage(img, x + (maxW - dw), yTop - dh, dw, dh);
        } catch (Exception ignored) {}
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Misc helpers
    // ─────────────────────────────────────────────────────────────────────────

    private static float strW(PDType1Font f, float sz, String s) {
        // Glyph widths are in 1/1000 of the font size, so 500 units at 10 pt is 5 pt. On failure
        // the width is 0, and right-aligned text then starts at its right edge.
        try { return f.getStringWidth(s) / 1000f * sz; } catch (Exception e) { return 0; }
    }

    static String[] addrParts(String addr) {
        if (addr == null || addr.isBlank()) return new String[0];
        // A limit of 3 means the third part keeps the rest of the string, so "A, B, C, D" gives
        // "A", "B" and "C, D". A blank or null address gives no lines.
        return addr.split(",\\s*|\\n", 3);
    }

    static boolean nz(String s) { return s != null && !s.isBlank(); }
    static String  s(String v)  { return v == null ? "" : v.strip(); }

    private static String taxSchemeNote(InvoiceDocument invoice) {
        String reason = s(invoice.taxExemptionReason);
        // A null scheme is treated as STANDARD.
        String scheme = invoice.taxScheme == null ? "STANDARD" : invoice.taxScheme.trim().toUpperCase();
        // Under the standard scheme only an explicit exemption reason is shown. An empty reason
        // means the note is skipped.
        if ("STANDARD".equals(scheme)) return reason;
        // For non-standard schemes an explicit reason overrides the built-in text. Unknown schemes
        // give no note.
        if (!reason.isBlank()) return reason;
        return switch (scheme) {
            case "SMALL_BUSINESS" -> "No VAT is charged under the small-business regulation.";
            case "REVERSE_CHARGE" -> "Reverse Charge: VAT liability shifts to the recipient.";
            case "TAX_EXEMPT" -> "Tax-exempt supply.";
            case "INTRA_COMMUNITY" -> "Tax-exempt intra-community supply.";
            default -> "";
        };
    }

    private static String clean(String v) {
        if (v == null) return "";
        return v.replace("\n", " ").replace("\r", "").strip();
    }

    /**
     * Characters the font cannot encode, such as "Ł" outside Helvetica's WinAnsi set, are drawn as
     * "?", so a name like "Łódź" never makes showText fail the export.
     */
    private static String encodable(PDType1Font f, String v) {
        StringBuilder b = new StringBuilder();
        v.codePoints().mapToObj(Character::toString).forEach(ch -> {
            try { f.encode(ch); b.append(ch); } catch (Exception e) { b.append('?'); }
        });
        return b.toString();
    }

    private static String resolveTypeLabel(String type) {
        if (I18n.current != null) {
            // With a translator active the type maps to a message key. Any unrecognised type falls
            // to the delivery-note label in both branches.
            return I18n.current.t(switch (type) {
                case "INVOICE"      -> "document.type.invoice";
                case "CORRECTION"   -> "document.type.correction";
                case "CANCELLATION" -> "document.type.cancellation";
                default             -> "document.type.delivery";
            });
        }
        return switch (type) {
            case "INVOICE"      -> "Invoice";
            case "CORRECTION"   -> "Correction Invoice";
            case "CANCELLATION" -> "Cancellation Invoice";
            default             -> "Delivery Note";
        };
    }

    /**
     * Whether the totals and payment note fit between the last page's rows and the footer rule,
     * stepping down as drawTableRows, drawTotals and drawPaymentNote do: 47 pt plus 14 per VAT rate
     * for the totals, 41 per note and 25 to the payment line, which needs 4 pt above the rule.
     */
    private static boolean closingFits(InvoiceDocument invoice, int pages) {
        int rowsOnLast = invoice.lines.size() - (pages == 1 ? 0 : ROWS_PAGE_1 + (pages - 2) * ROWS_PAGE_N);
        // The table starts where drawFirstPageHeader or drawContinuationHeader leave off.
        float y = (pages == 1 ? RULE_Y - 168f : PH - 68f) - TH_H - 1f - rowsOnLast * ROW_H - 13f;
        long rates = invoice.lines.stream().map(l -> l.taxRate.stripTrailingZeros()).distinct().count();
        y -= 47f + 14f * rates + (nz(taxSchemeNote(invoice)) ? 41f : 0f) + (nz(invoice.note) ? 41f : 0f) + 25f;
        return y >= FOOT_RESERVE + 4f;
    }

    /** Compute how many PDF pages are needed for the given item count. */
    private static int computePageCount(int rows) {
        if (rows <= ROWS_PAGE_1) return 1;
        int remaining = rows - ROWS_PAGE_1;
        // Every page but the first holds ROWS_PAGE_N rows, and zero items still gives one page.
        // For example, 15 items give 1 page, 47 give 2 (15 + 32) and 48 give 3.
        return 1 + (int) Math.ceil(remaining / (double) ROWS_PAGE_N);
    }

    private static PDDocument doc(Ctx c) { return c.doc; }

    static float[] parseBrandColor(String hex) {
        try {
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            int val = Integer.parseInt(h, 16);
            // Takes the low 24 bits as RRGGBB, so "#4361EE" becomes 0x43, 0x61, 0xEE, which is 67,
            // 97, 238.
            return rgb((val >> 16) & 0xFF, (val >> 8) & 0xFF, val & 0xFF);
        } catch (NumberFormatException e) {
            return C_ACCENT;
        }
    }

    private static float[] rgb(int r, int g, int b) { return new float[]{r / 255f, g / 255f, b / 255f}; }

    // ── Render context ────────────────────────────────────────────────────────

    record Ctx(
            PDPageContentStream cs,
            PDDocument doc,
            PDType1Font reg, PDType1Font bold, PDType1Font ital,
            float[] accent) {}
}
