/*
 * Shows a modal, read-only preview of one stored invoice or delivery document and lets the user
 * export a marked copy of it as a PDF. The constructor builds three parts: a header of label/value
 * rows with totals, a table of the document lines that cannot be edited, and a footer with export
 * and close buttons. The header and the export both find the business profile and customer by
 * matching the document's ids against the lists in the store. The export builds a separate
 * unlocked document with a suffixed number and today's date, writes it to a temporary file through
 * the PDF exporter, and then opens that file or shows its path.
 */
package com.syvira.ui;

import com.syvira.export.PdfExporter;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InvoiceDocument;
import com.syvira.model.InvoiceLine;
import com.syvira.store.AppStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Nur-Lese-Vorschau eines Belegs mit Export-Kopie-Funktion.
 * Exportierte Kopie erhält eine "KOPIE"-Kennzeichnung und keine Schreibsperre.
 */
public class DocumentPreviewDialog extends JDialog {

    /**
     * Holds the business profiles and customers that are looked up by id, both for the header and
     * for the export.
     */
    private final AppStore store;
    private final I18n i18n;
    private final InvoiceDocument doc;

    public DocumentPreviewDialog(Frame parent, AppStore store, I18n i18n, InvoiceDocument doc) {
        // The title is built in a static method because it has to be passed to super before the
        // fields are set; the true argument makes the dialog modal.
        super(parent, buildTitle(doc, i18n), true);
        this.store = store;
        this.i18n = i18n;
        this.doc = doc;
        // The content is built before pack so that pack sizes the window to it; the minimum size
        // is set afterwards and enlarges the packed window if it came out smaller than 820x600.
        build();
        pack();
        setMinimumSize(new Dimension(820, 600));
        setLocationRelativeTo(parent);
    }

    private static String buildTitle(InvoiceDocument doc, I18n i18n) {
        // For example, number "RE-7" gives the title text, then ": RE-7", two spaces and the
        // read-only text in brackets.
        return i18n.t("preview.title") + ": " + doc.number + "  [" + i18n.t("preview.readonly") + "]";
    }

    private void build() {
        JPanel root = new JPanel(new BorderLayout(12, 12));
        root.setBackground(Theme.COLOR_PAGE_BG);
        root.setBorder(new EmptyBorder(16, 20, 12, 20));
        setContentPane(root);

        root.add(buildHeader(), BorderLayout.NORTH);
        root.add(buildLineTable(), BorderLayout.CENTER);
        root.add(buildFooter(), BorderLayout.SOUTH);
    }

    private JPanel buildHeader() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        GridBagConstraints g = new GridBagConstraints();
        g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(3, 6, 3, 16);

        // Falls back to "–" when no profile id matches; equals is called on each profile's id, so
        // those ids must not be null.
        String profileName = store.businessProfiles.stream()
                .filter(bp -> bp.id.equals(doc.businessProfileId))
                .map(bp -> bp.name).findFirst().orElse("–");
        String customerName = store.customers.stream()
                .filter(c -> c.id.equals(doc.customerId))
                .map(c -> c.name).findFirst().orElse("–");
        // Both "INVOICE" and "INV" count as an invoice; any other type, including null, is
        // labelled as a delivery document.
        String type = "INVOICE".equals(doc.type) || "INV".equals(doc.type)
                ? i18n.t("preview.type.invoice") : i18n.t("preview.type.delivery");

        // KOPIE-Badge
        JLabel badge = new JLabel("  " + i18n.t("preview.kopie.badge") + "  ");
        badge.setOpaque(true);
        badge.setBackground(new Color(0xFF6D00));
        badge.setForeground(Color.WHITE);
        badge.setFont(badge.getFont().deriveFont(Font.BOLD, 11f));
        badge.setBorder(new EmptyBorder(3, 8, 3, 8));
        // The badge spans both columns of row 0, and gridwidth is reset so each following row uses
        // one column for the label and one for the value.
        g.gridx = 0; g.gridy = 0; g.gridwidth = 2;
        p.add(badge, g);
        g.gridwidth = 1;

        // Row indices start below the badge; the note row is added only when the note is not
        // blank, so the rows after it move up.
        int row = 1;
        addRow(p, g, row++, i18n.t("preview.number"), doc.number);
        addRow(p, g, row++, i18n.t("preview.type"), type);
        addRow(p, g, row++, i18n.t("preview.date"), doc.date);
        addRow(p, g, row++, i18n.t("preview.due"), doc.dueDate);
        addRow(p, g, row++, i18n.t("preview.profile"), profileName);
        addRow(p, g, row++, i18n.t("preview.customer"), customerName);
        if (!doc.note.isBlank()) {
            addRow(p, g, row++, i18n.t("preview.note"), doc.note);
        }

        // Trennlinie
        g.gridx = 0; g.gridy = row; g.gridwidth = 2;
        // The separator gets wider top spacing and spans the row, since its preferred width is zero.
        // The default insets and fill are restored afterwards for the following rows.
        g.insets = new Insets(10, 6, 2, 16);
        g.fill = GridBagConstraints.HORIZONTAL;
        JSeparator sep = new JSeparator();
        sep.setForeground(Theme.COLOR_BORDER);
        p.add(sep, g);
        g.fill = GridBagConstraints.NONE;
        g.gridwidth = 1;
        g.insets = new Insets(3, 6, 3, 16);
        // Moves past the separator row so the totals start below it.
        row++;

        // Totals are converted to double and formatted with two decimals in the JVM's default
        // locale; the last row takes row without incrementing because nothing follows it.
        addRow(p, g, row++, i18n.t("preview.net"), String.format("%.2f €", doc.totalNet().doubleValue()));
        addRow(p, g, row++, i18n.t("preview.tax"), String.format("%.2f €", doc.totalTax().doubleValue()));
        addRow(p, g, row, i18n.t("preview.gross"), String.format("%.2f €", doc.totalGross().doubleValue()));
        return p;
    }

    private JScrollPane buildLineTable() {
        // Zero rows at the start, filled by the loop below; overriding isCellEditable keeps every
        // cell read-only.
        DefaultTableModel model = new DefaultTableModel(
            new String[]{"Pos.", i18n.t("preview.col.desc"), i18n.t("preview.col.qty"),
                         i18n.t("preview.col.unit"), i18n.t("preview.col.price"),
                         i18n.t("preview.col.tax"), i18n.t("preview.col.total")}, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };

        int pos = 1;
        for (InvoiceLine line : doc.lines) {
            // The line total is unit price times quantity, without tax, and is only rounded when
            // formatted: 2.5 × 12.00 shows as "30.00".
            BigDecimal lineTotal = line.unitPrice.multiply(line.quantity);
            model.addRow(new Object[]{
                pos++,
                line.text,
                line.quantity.stripTrailingZeros().toPlainString(),
                line.unit,
                String.format("%.2f", line.unitPrice.doubleValue()),
                line.taxRate + "%",
                String.format("%.2f", lineTotal.doubleValue())
            });
        }

        JTable table = new JTable(model);
        table.setRowHeight(26);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 1));
        table.setBackground(Theme.COLOR_SURFACE);
        table.setForeground(Theme.COLOR_ON_DARK);
        table.getTableHeader().setBackground(Theme.COLOR_HEADER_BG);
        table.getTableHeader().setForeground(Theme.COLOR_ON_DARK_MUTED);

        // A new label is built for every cell. Odd rows get the surface colour shifted by delta
        // and clamped to 0..255: a channel of 30 becomes 36 in dark mode, and 250 becomes 242 in
        // light mode.
        table.setDefaultRenderer(Object.class, (t, val, sel, foc, r, c) -> {
            JLabel lbl = new JLabel(val == null ? "" : val.toString());
            lbl.setOpaque(true);
            lbl.setBorder(new EmptyBorder(0, 6, 0, 6));
            int delta = Theme.isDark ? 6 : -8;
            Color alt = new Color(
                Math.max(0, Math.min(255, Theme.COLOR_SURFACE.getRed() + delta)),
                Math.max(0, Math.min(255, Theme.COLOR_SURFACE.getGreen() + delta)),
                Math.max(0, Math.min(255, Theme.COLOR_SURFACE.getBlue() + delta)));
            lbl.setBackground(sel ? Theme.COLOR_ACCENT : (r % 2 == 0 ? Theme.COLOR_SURFACE : alt));
            lbl.setForeground(sel ? Color.WHITE : Theme.COLOR_ON_DARK);
            // Only column 6, the line total, is right-aligned; the price column stays
            // left-aligned.
            if (c == 6) lbl.setHorizontalAlignment(SwingConstants.RIGHT);
            return lbl;
        });

        JScrollPane sp = new JScrollPane(table);
        // The inner border is null, so only a top and bottom line are drawn around the table.
        sp.setBorder(new CompoundBorder(
            new MatteBorder(1, 0, 1, 0, Theme.COLOR_BORDER), null));
        sp.getViewport().setBackground(Theme.COLOR_SURFACE);
        return sp;
    }

    private JPanel buildFooter() {
        JLabel hint = new JLabel(i18n.t("preview.hint"));
        hint.setForeground(Theme.COLOR_ON_DARK_MUTED);
        hint.setFont(hint.getFont().deriveFont(11f));

        JButton exportBtn = new JButton(i18n.t("preview.btn.export"));
        // This client property only changes the look under look and feels that read it.
        exportBtn.putClientProperty("JButton.buttonType", "primary");
        exportBtn.addActionListener(e -> exportCopy());

        JButton closeBtn = new JButton(i18n.t("preview.btn.close"));
        // Closing only disposes the dialog; nothing is written back to the store.
        closeBtn.addActionListener(e -> dispose());

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        right.add(hint);
        right.add(exportBtn);
        right.add(closeBtn);

        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(6, 0, 0, 0));
        p.add(right, BorderLayout.EAST);
        return p;
    }

    /** Exportiert eine unverriegelte KOPIE-Kopie in das Temp-Verzeichnis und öffnet sie. */
    private void exportCopy() {
        // Kopie-Dokument erzeugen (ohne Sperre)
        InvoiceDocument copy = buildCopyDocument();

        // If the document's profile id matches no profile but profiles exist, the user picks one
        // from a list; cancelling returns null, and an empty profile list goes straight to the
        // warning.
        BusinessProfile prof = store.businessProfiles.stream()
                .filter(bp -> bp.id.equals(doc.businessProfileId))
                .findFirst().orElse(null);
        if (prof == null && !store.businessProfiles.isEmpty()) {
            Object[] arr = store.businessProfiles.toArray();
            prof = (BusinessProfile) JOptionPane.showInputDialog(this,
                    i18n.t("dn.profile.missing.pick"),
                    "Invoice Forge", JOptionPane.QUESTION_MESSAGE, null, arr, arr[0]);
        }
        if (prof == null) {
            JOptionPane.showMessageDialog(this, i18n.t("missing.profile"),
                    "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The customer may stay null and is passed to the exporter that way.
        Customer cust = store.customers.stream()
                .filter(c -> c.id.equals(doc.customerId))
                .findFirst().orElse(null);
        try {
            // createTempFile inserts a unique part between prefix and suffix, so repeated exports
            // never overwrite each other. The number's characters other than letters, digits, "_"
            // and "-" become "_", as in every export file name, so "RE/7" cannot fail the prefix.
            Path tmp = Files.createTempFile("SyviRa-KOPIE-" + copy.number.replaceAll("[^A-Za-z0-9_\\-]", "_") + "-", ".pdf");
            // The temporary file is deleted when the JVM exits normally, so an opened copy
            // disappears after the application closes.
            tmp.toFile().deleteOnExit();
            PdfExporter.export(copy, prof, cust, tmp);

            // When opening files is not supported, the user is shown the path instead.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(tmp.toFile());
            } else {
                JOptionPane.showMessageDialog(this,
                        i18n.t("preview.exported.to") + "\n" + tmp.toAbsolutePath());
            }
        } catch (Exception e) {
            // Any failure while creating, exporting or opening the file is reported here, and the
            // preview dialog stays open.
            JOptionPane.showMessageDialog(this,
                    i18n.t("preview.export.error") + "\n"
                    + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds a new document, so the preview's document and its line list are not changed by the
     * export.
     */
    private InvoiceDocument buildCopyDocument() {
        InvoiceDocument copy = new InvoiceDocument();
        copy.type = doc.type;
        copy.businessProfileId = doc.businessProfileId;
        copy.customerId = doc.customerId;
        // LocalDate.toString gives the ISO form yyyy-MM-dd, so the copy is dated on the day of
        // export, not on the original date.
        copy.date = LocalDate.now().toString();
        copy.dueDate = doc.dueDate;
        copy.quoteNumber = doc.quoteNumber;
        copy.orderNumber = doc.orderNumber;
        copy.serviceDate = doc.serviceDate;
        copy.paymentTermDays = doc.paymentTermDays;
        // For example, "RE-7" becomes "RE-7-KOPIE".
        copy.number = doc.number + "-KOPIE";
        // The note starts with the localized copy text and the original number; an original note
        // that is not blank follows on a new line.
        copy.note = i18n.t("preview.copy.note") + " " + doc.number + (doc.note.isBlank() ? "" : "\n" + doc.note);
        copy.locked = false;
        // Each line becomes a new InvoiceLine with the same values, so adding to the copy's list
        // never touches doc.lines.
        for (InvoiceLine line : doc.lines) {
            InvoiceLine l = new InvoiceLine();
            l.text = line.text; l.quantity = line.quantity; l.unit = line.unit;
            l.unitPrice = line.unitPrice; l.taxRate = line.taxRate;
            copy.lines.add(l);
        }
        return copy;
    }

    /**
     * The label column has weight 0 and the value column weight 1, so the values take up any extra
     * width; a null or blank value shows as "–". The shared constraints are left at gridx 1 and
     * weight 1, which the next call resets.
     */
    private void addRow(JPanel p, GridBagConstraints g, int row, String label, String value) {
        g.gridx = 0; g.gridy = row; g.weightx = 0;
        JLabel lbl = new JLabel(label + ":");
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        lbl.setForeground(Theme.COLOR_ON_DARK_MUTED);
        p.add(lbl, g);
        g.gridx = 1; g.weightx = 1;
        JLabel val = new JLabel(value != null && !value.isBlank() ? value : "–");
        val.setForeground(Theme.COLOR_ON_DARK);
        p.add(val, g);
    }
}
