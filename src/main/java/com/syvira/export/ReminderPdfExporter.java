/*
 * Builds a single-page reminder PDF for one invoice and writes it to the given path, creating its
 * folder first. export derives the brand colour, the open amount, the fee and the next reminder
 * level. It then draws from top to bottom on one content stream, keeping a running y coordinate
 * that each block lowers after it draws. All drawing goes through the shared context and the
 * PdfExporter helpers, so the layout matches the invoice PDFs. The title text comes from title,
 * which reads the active translator.
 */
package com.syvira.export;

import static com.syvira.export.PdfExporter.*;

import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InvoiceDocument;
import com.syvira.util.MoneyUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * One-page A4 payment reminder for an overdue invoice, drawn with PdfExporter's helpers, layout
 * and brand colour: seller, recipient, the reminder level being written, the open amount, the fee
 * and the total due.
 */
public final class ReminderPdfExporter {
    /**
     * Only static methods; the class is never instantiated.
     */
    private ReminderPdfExporter() {}

    public static void export(InvoiceDocument doc, BusinessProfile profile, Customer customer,
                              BigDecimal fee, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // When the nz check on the profile's colour fails, the fixed hex value is parsed instead,
        // so a colour is always derived.
        float[] brandColor = parseBrandColor(nz(profile.brandColor) ? profile.brandColor : "#4361EE");
        // The open amount is the invoice's gross total as it stands.
        BigDecimal open = doc.totalGross();
        // A null fee counts as zero, so the total equals the open amount, e.g. an open 100.00 with
        // a null fee gives a total due of 100.00.
        BigDecimal reminderFee = fee == null ? BigDecimal.ZERO : fee;
        // The level this letter raises the invoice to; the caller stores it after the export.
        int level = doc.reminderLevel + 1;
        // Try-with-resources closes the document even when drawing or saving throws.
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            pdf.addPage(page);
            // The content stream sits in its own inner try so it is closed before pdf.save runs;
            // PDFBox needs open content streams closed before the document is saved.
            try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                Ctx c = new Ctx(cs, pdf,
                        new PDType1Font(Standard14Fonts.FontName.HELVETICA),
                        new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD),
                        new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE), brandColor);

                // ── Seller block with logo, as on the invoice ───────────────────────
                float y = PH - 48f;
                // The 130 by 80 logo box ends exactly at MR, because its x is MR minus its width,
                // and it starts on the seller name's line.
                drawLogo(c, profile.logoPath, MR - 130f, y, 130f, 80f);
                text(c, ML, y, c.bold(), 13f, s(profile.name));
                y -= 14f;
                // Each address part gets its own line, 12 points below the previous one.
                for (String part : addrParts(profile.fullAddress())) {
                    text(c, ML, y, c.reg(), 9f, part);
                    y -= 12f;
                }
                // The rule sits at the fixed RULE_Y and the title restarts from it, so the title's
                // position does not depend on how many seller address lines were drawn.
                fillRect(c, ML, RULE_Y, UW, 2.5f, c.accent());

                // ── Title and recipient ─────────────────────────────────────────────
                y = RULE_Y - 16f;
                colorFg(c, C_DARK);
                // With reminderLevel 0 the title is built for level 1, e.g. "Payment reminder 1"
                // when no translator is active.
                text(c, ML, y, c.bold(), 22f, title(level));
                colorFg(c, C_BLACK);
                y -= 34f;
                colorFg(c, C_MUTED);
                text(c, ML, y, c.bold(), 7.5f, "TO");
                colorFg(c, C_BLACK);
                y -= 10f;
                // The recipient box is 58 points high and 0.47 times UW wide, and its text is
                // indented 8 points.
                fillRect(c, ML, y - 58f, UW * 0.47f, 58f, C_PAGE_BG);
                text(c, ML + 8f, y - 11f, c.bold(), 10f, s(customer.name));
                float ay = y - 23f;
                for (String part : addrParts(customer.fullAddress())) {
                    text(c, ML + 8f, ay, c.reg(), 9f, part);
                    ay -= 12f;
                }
                // Steps past the box height plus a 28-point gap, regardless of how many customer
                // address lines were drawn.
                y -= 58f + 28f;

                // ── Letter text ─────────────────────────────────────────────────────
                text(c, ML, y, c.reg(), 10f, "Invoice " + s(doc.number) + " of " + s(doc.date)
                        + " was due on " + s(doc.dueDate) + ".");
                y -= 14f;
                text(c, ML, y, c.reg(), 10f, "According to our records the amount below is still open. Please settle it promptly.");
                y -= 30f;

                // ── Amounts ─────────────────────────────────────────────────────────
                float lx = MR - 198f;
                text(c, lx, y, c.reg(), 10f, "Open amount:");
                textR(c, MR, y, c.reg(), 10f, MoneyUtil.format(open) + " EUR");
                y -= 15f;
                text(c, lx, y, c.reg(), 10f, "Reminder fee:");
                textR(c, MR, y, c.reg(), 10f, MoneyUtil.format(reminderFee) + " EUR");
                // Only 4 points are stepped, because the total bar spans from 18 points below to 4
                // points above this y, directly under the fee line.
                y -= 4f;
                fillRect(c, lx - 8f, y - 18f, MR - lx + 18f, 22f, c.accent());
                // The total is white on the accent bar, and black is restored right after for the
                // text that follows.
                colorFg(c, C_WHITE);
                text(c, lx, y - 13f, c.bold(), 11f, "TOTAL DUE:");
                // Open amount plus fee, e.g. 120.00 and 5.00 give 125.00.
                textR(c, MR, y - 13f, c.bold(), 11f, MoneyUtil.format(open.add(reminderFee)) + " EUR");
                colorFg(c, C_BLACK);
                y -= 48f;

                // ── Payment line, only with an IBAN as on the invoice ───────────────
                if (nz(profile.iban)) {
                    String payNote = "Please transfer the total due to IBAN: " + s(profile.iban);
                    if (nz(profile.bic)) payNote += "  |  BIC: " + s(profile.bic);
                    colorFg(c, C_MUTED);
                    text(c, ML, y, c.ital(), 8.5f, payNote + "  |  Reference: " + s(doc.number));
                    colorFg(c, C_BLACK);
                }
                // The footer is drawn while the content stream is still open.
                drawFooter(c, profile, 1, 1);
            }
            pdf.save(file.toFile());
        }
    }

    /** The title in the active language, like PdfExporter's document titles. */
    private static String title(int level) {
        // With no active translator the English text is used.
        if (I18n.current == null) return "Payment reminder " + level;
        // Replaces the {0} placeholder in the translated text with the level number.
        return I18n.current.t("reminder.pdf.title").replace("{0}", String.valueOf(level));
    }
}
