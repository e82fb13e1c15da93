/*
 * Shows delivery notes in a read-only table, with a detail form for the selected row and buttons
 * to export or open its PDF. reload() fills the table from two sources: delivery-note snapshots in
 * the export history, newest first, then current documents whose number has no snapshot. rowCache
 * is rebuilt in step with the table, and every handler reads it by the selected row index.
 * Exporting writes the PDF to the store's exports directory, copies it to the user export
 * directory, appends an ExportRecord holding the document as its snapshot, saves the store and
 * reloads. Opening uses a stored file if one still exists; otherwise it offers to regenerate the
 * PDF.
 */
package com.syvira.ui;

import com.syvira.export.PdfExporter;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.ExportRecord;
import com.syvira.model.InvoiceDocument;
import com.syvira.store.AppStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

/**
 * Lists all delivery notes from two sources:
 * <ol>
 *   <li>Export history snapshots (most recent first)</li>
 *   <li>Current documents not yet in the export history</li>
 * </ol>
 * Allows PDF export and re-opening a stored or reconstructed document.
 */
public class DeliveryNotesPanel extends BasePanel {

    // Row metadata – aligned 1:1 with tableModel rows
    private record Entry(InvoiceDocument doc, ExportRecord historyRecord, String source) {}

    /**
     * Entry i describes table row i, because addRow fills both lists and reload clears both. The
     * selected view index is used directly as the cache index, which holds only while no row
     * sorter is installed on the table.
     */
    private final java.util.List<Entry> rowCache = new ArrayList<>();

    /**
     * The six columns are icon, number, date, customer, profile and localized source label. The
     * table starts with zero rows, and isCellEditable returning false makes every cell read-only.
     */
    private final javax.swing.table.DefaultTableModel tableModel = new javax.swing.table.DefaultTableModel(
            new String[]{"■", "Nr.", "Datum", "Kunde", "Absender", "Quelle"}, 0) {
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private final JTable table = new JTable(tableModel);

    // Detail fields
    private final JLabel detailNr = detail();
    private final JLabel detailDate = detail();
    private final JLabel detailProfile = detail();
    private final JLabel detailCustomer = detail();
    private final JLabel detailLines = detail();
    private final JLabel detailNet = detail();
    private final JLabel detailSource = detail();

    /**
     * These are assigned in buildTablePanel, which runs after the field initializers, so they
     * cannot be final.
     */
    private JButton exportPdfBtn;
    private JButton openFileBtn;

    public DeliveryNotesPanel(AppStore store, I18n i18n) {
        super(store, i18n);
        // build() ends with reload(), so the table is already filled when construction returns.
        build();
    }

    private void build() {
        add(section("dn.title", "dn.intro"), BorderLayout.NORTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildTablePanel(), buildDetailPanel());
        // The divider starts at 600 pixels, and a resize weight of 0.7 gives seventy percent of
        // any extra width to the table side.
        split.setDividerLocation(600);
        split.setResizeWeight(0.7);
        split.setOpaque(false);
        split.setBorder(null);
        split.setDividerSize(6);
        add(split, BorderLayout.CENTER);

        reload();
    }

    private JPanel buildTablePanel() {
        table.setRowHeight(28);
        table.setShowGrid(false);
        table.setIntercellSpacing(new java.awt.Dimension(0, 1));
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.setBackground(Theme.COLOR_SURFACE);
        table.setForeground(Theme.COLOR_ON_DARK);
        table.getTableHeader().setBackground(Theme.COLOR_HEADER_BG);
        table.getTableHeader().setForeground(Theme.COLOR_ON_DARK_MUTED);

        var colModel = table.getColumnModel();
        colModel.getColumn(0).setPreferredWidth(28);
        colModel.getColumn(0).setMaxWidth(28);
        colModel.getColumn(1).setPreferredWidth(140);
        colModel.getColumn(2).setPreferredWidth(100);
        colModel.getColumn(3).setPreferredWidth(160);
        colModel.getColumn(4).setPreferredWidth(160);
        colModel.getColumn(5).setPreferredWidth(80);

        // Builds a new label for every cell. Selected rows use accent with white text. Other rows
        // alternate backgrounds: even rows use the surface colour, odd rows the page colour. In
        // the source column, HISTORY rows are drawn in accent and all others muted; a row beyond
        // the cache compares against an empty string and falls to muted.
        table.setDefaultRenderer(Object.class, (tbl, val, sel, foc, row, col) -> {
            JLabel lbl = new JLabel(val == null ? "" : val.toString());
            lbl.setOpaque(true);
            lbl.setBorder(new EmptyBorder(0, 6, 0, 6));
            if (sel) {
                lbl.setBackground(Theme.COLOR_ACCENT);
                lbl.setForeground(Color.WHITE);
            } else {
                lbl.setBackground(row % 2 == 0 ? Theme.COLOR_SURFACE : Theme.COLOR_PAGE_BG);
                if (col == 5) {
                    lbl.setForeground("HISTORY".equals(row < rowCache.size() ? rowCache.get(row).source() : "")
                            ? Theme.COLOR_ACCENT : Theme.COLOR_MUTED);
                } else {
                    lbl.setForeground(col == 2 ? Theme.COLOR_MUTED : Theme.COLOR_ON_DARK);
                }
            }
            if (col == 0) lbl.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            return lbl;
        });

        // Intermediate events during a drag are skipped, so the detail form refreshes once per
        // finished selection change.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) updateDetail();
        });

        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Theme.COLOR_SURFACE);

        exportPdfBtn = button("dn.export.pdf", "dn.export.pdf.help");
        exportPdfBtn.putClientProperty("JButton.buttonType", "primary");
        exportPdfBtn.addActionListener(e -> exportPdf());

        openFileBtn = button("dn.open.file", "dn.open.file.help");
        openFileBtn.addActionListener(e -> openFile());

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        btnRow.setOpaque(false);
        btnRow.add(exportPdfBtn);
        btnRow.add(openFileBtn);

        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setOpaque(false);
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(btnRow, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel buildDetailPanel() {
        JPanel form = new JPanel(new GridLayout(0, 2, 12, 10));
        form.setOpaque(false);
        form.setBorder(new EmptyBorder(8, 16, 8, 8));

        form.add(boldLabel("dn.detail.number")); form.add(detailNr);
        form.add(boldLabel("dn.detail.date")); form.add(detailDate);
        form.add(boldLabel("dn.detail.profile")); form.add(detailProfile);
        form.add(boldLabel("dn.detail.customer")); form.add(detailCustomer);
        form.add(boldLabel("dn.detail.lines")); form.add(detailLines);
        form.add(boldLabel("dn.detail.net")); form.add(detailNet);
        form.add(boldLabel("dn.detail.source")); form.add(detailSource);

        JLabel heading = new JLabel(i18n.t("dn.detail.title"));
        heading.setFont(Theme.bold(14f));
        heading.setBorder(new EmptyBorder(0, 16, 8, 0));

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(heading, BorderLayout.NORTH);
        wrapper.add(form, BorderLayout.CENTER);
        clearDetail();
        return wrapper;
    }

    @Override
    public void reload() {
        tableModel.setRowCount(0);
        rowCache.clear();

        // 1. Export history snapshots for DELIVERY_NOTE (most recent first)
        var histSorted = new ArrayList<>(store.exportRecords);
        // The list is copied before being reversed, so the store's own order is left unchanged.
        // Export appends records at the end, so reversing puts the newest first.
        java.util.Collections.reverse(histSorted);
        // Holds every document number that has at least one delivery-note snapshot. A number
        // exported twice yields two HISTORY rows, and records without a snapshot or of another
        // type add nothing.
        var fromHistory = new java.util.HashSet<String>();
        for (ExportRecord r : histSorted) {
            if (r.snapshot == null) continue;
            if (!"DELIVERY_NOTE".equals(r.snapshot.type)) continue;
            fromHistory.add(r.documentNumber);
            addRow(r.snapshot, r, "HISTORY");
        }

        // 2. Current documents not yet in history
        for (InvoiceDocument doc : store.documents) {
            if (!"DELIVERY_NOTE".equals(doc.type)) continue;
            // A document with any snapshot appears only through its history rows. For example,
            // LS-1 exported twice and LS-2 never exported give two LS-1 HISTORY rows, newest
            // first, followed by one LS-2 SAVED row.
            if (fromHistory.contains(doc.number)) continue;
            addRow(doc, null, "SAVED");
        }
    }

    private void addRow(InvoiceDocument doc, ExportRecord historyRecord, String source) {
        // The entry is cached before the model row is added, so the model's insert event never
        // sees a row without cache metadata.
        rowCache.add(new Entry(doc, historyRecord, source));
        String icon = "📋";
        String customer = customerName(doc.customerId);
        String profile = profileName(doc.businessProfileId);
        String sourceLabel = "HISTORY".equals(source) ? i18n.t("dn.source.history") : i18n.t("dn.source.saved");
        tableModel.addRow(new Object[]{icon, doc.number, doc.date, customer, profile, sourceLabel});
    }

    private void updateDetail() {
        int row = table.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected, which clears the form.
        if (row < 0 || row >= rowCache.size()) { clearDetail(); return; }
        Entry entry = rowCache.get(row);
        InvoiceDocument doc = entry.doc();
        detailNr.setText(doc.number);
        detailDate.setText(doc.date);
        detailProfile.setText(profileName(doc.businessProfileId));
        detailCustomer.setText(customerName(doc.customerId));
        detailLines.setText(doc.lines.size() + " " + i18n.t("dn.detail.positions"));
        detailNet.setText(doc.totalNet().toPlainString() + " €");
        // History rows append the export timestamp after a bullet, but only when a record is
        // attached. All other rows show only the saved label.
        detailSource.setText("HISTORY".equals(entry.source())
                ? i18n.t("dn.source.history") + (entry.historyRecord() != null ? "  •  " + entry.historyRecord().exportedAt : "")
                : i18n.t("dn.source.saved"));
        // The net total is highlighted in accent; clearDetail restores the normal colour.
        detailNet.setForeground(Theme.COLOR_ACCENT);
    }

    private void clearDetail() {
        String dash = "–";
        detailNr.setText(dash); detailDate.setText(dash);
        detailProfile.setText(dash); detailCustomer.setText(dash);
        detailLines.setText(dash); detailNet.setText(dash);
        detailSource.setText(dash);
        detailNet.setForeground(Theme.COLOR_ON_DARK);
    }

    private void exportPdf() {
        int row = table.getSelectedRow();
        if (row < 0 || row >= rowCache.size()) {
            JOptionPane.showMessageDialog(this, i18n.t("dn.none.selected"), "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Entry entry = rowCache.get(row);
        InvoiceDocument doc = entry.doc();

        // The profile is looked up by the document's id. If none matches and profiles exist, the
        // user chooses one, with the first preselected. Cancelling returns null and aborts the
        // export.
        var profileOpt = store.businessProfiles.stream().filter(p -> p.id.equals(doc.businessProfileId)).findFirst();
        BusinessProfile profile = profileOpt.orElse(null);
        if (profile == null) {
            if (store.businessProfiles.isEmpty()) {
                JOptionPane.showMessageDialog(this, i18n.t("dn.profile.missing.none"), "Invoice Forge", JOptionPane.WARNING_MESSAGE);
                return;
            }
            Object[] profiles = store.businessProfiles.toArray();
            profile = (BusinessProfile) JOptionPane.showInputDialog(this, i18n.t("dn.profile.missing.pick"),
                    "Invoice Forge", JOptionPane.QUESTION_MESSAGE, null, profiles, profiles[0]);
            if (profile == null) return;
        }
        // The customer may be null here and is passed to the exporter unchanged.
        Customer customer = store.customers.stream().filter(c -> c.id.equals(doc.customerId)).findFirst().orElse(null);
        try {
            Files.createDirectories(store.exports);
            // Replaces every character other than ASCII letters, digits, underscore and hyphen.
            // For example, "LS/7 A" becomes "LS_7_A", giving the file "LS_7_A-Lieferschein.pdf".
            String safe = doc.number.replaceAll("[^A-Za-z0-9_\\-]", "_");
            String fileName = safe + "-Lieferschein.pdf";
            Path archived = store.exports.resolve(fileName);
            PdfExporter.export(doc, profile, customer, archived);
            Path userDir = resolveExportDir();
            Path userTarget = userDir.resolve(fileName);
            // The copy is skipped when the user directory is the archive directory, since the file
            // would be copied onto itself. REPLACE_EXISTING overwrites an earlier export of the
            // same number.
            if (!archived.toAbsolutePath().equals(userTarget.toAbsolutePath())) {
                Files.copy(archived, userTarget, StandardCopyOption.REPLACE_EXISTING);
            }
            // The record's snapshot is the delivery-note document itself, so after reload this
            // number is listed only through HISTORY rows.
            ExportRecord r = new ExportRecord();
            r.documentNumber = doc.number;
            r.type = "PDF";
            r.filePath = userTarget.toAbsolutePath().toString();
            r.archivePath = archived.toAbsolutePath().toString();
            // The timestamp has minute resolution and is shown later in the detail form's source
            // field.
            r.exportedAt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(LocalDateTime.now());
            r.snapshot = doc;
            store.exportRecords.add(r);
            store.saveAll();
            reload();
            JOptionPane.showMessageDialog(this,
                    i18n.t("export.done") + "\n" + userTarget.toAbsolutePath(),
                    "Invoice Forge", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            // Failures in directory creation, export, copy or saving all end up in one error
            // dialog.
            showError(ex);
        }
    }

    private void openFile() {
        int row = table.getSelectedRow();
        if (row < 0 || row >= rowCache.size()) {
            JOptionPane.showMessageDialog(this, i18n.t("dn.none.selected"), "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Entry entry = rowCache.get(row);
        ExportRecord r = entry.historyRecord();
        File file = null;
        // The user copy is preferred over the archive copy, and each is used only if the file
        // still exists. SAVED rows have no record, so they go straight to regeneration.
        if (r != null) {
            if (r.filePath != null && new File(r.filePath).exists()) file = new File(r.filePath);
            else if (r.archivePath != null && new File(r.archivePath).exists()) file = new File(r.archivePath);
        }
        if (file != null) {
            // Errors from the desktop open call, such as an unsupported platform, are shown as
            // errors.
            try { Desktop.getDesktop().open(file); } catch (Exception ex) { showError(ex); }
            return;
        }
        // No stored file: re-generate
        InvoiceDocument doc = entry.doc();
        if (doc == null) {
            JOptionPane.showMessageDialog(this, i18n.t("export.log.file.missing"), "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Regeneration happens only after an explicit yes; closing the dialog counts as no.
        int answer = JOptionPane.showConfirmDialog(this, i18n.t("export.reexport.offer"),
                "Invoice Forge", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) return;
        try {
            var profileOpt = store.businessProfiles.stream().filter(p -> p.id.equals(doc.businessProfileId)).findFirst();
            BusinessProfile profile = profileOpt.orElse(null);
            // Unlike exportPdf, no profile picker is offered here. A missing profile throws with a
            // localized message, which the catch below displays.
            if (profile == null) throw new IllegalStateException(i18n.t("missing.profile"));
            Files.createDirectories(store.exports);
            String safe = doc.number.replaceAll("[^A-Za-z0-9_\\-]", "_");
            // The file goes only to the exports directory under the same sanitized name as
            // exportPdf, with no copy to the user directory.
            Path out = store.exports.resolve(safe + "-Lieferschein.pdf");
            Customer customer = store.customers.stream().filter(c -> c.id.equals(doc.customerId)).findFirst().orElse(null);
            PdfExporter.export(doc, profile, customer, out);
            // For history rows, both stored paths now point to the regenerated file, so the next
            // open finds it. Saving and reloading rebuilds the table rows.
            if (r != null) { r.filePath = out.toAbsolutePath().toString(); r.archivePath = out.toAbsolutePath().toString(); store.saveAll(); reload(); }
            Desktop.getDesktop().open(out.toFile());
        } catch (Exception ex) {
            showError(ex);
        }
    }

    private Path resolveExportDir() {
        Path d = store.resolveExportDir();
        // Failures here are ignored, and they surface later when the copy into the directory
        // fails.
        try { Files.createDirectories(d); } catch (Exception ignored) {}
        return d;
    }

    /**
     * Returns the company name when it is non-blank, otherwise the person's name. A dash is
     * returned for a blank id or no match.
     */
    private String customerName(String id) {
        if (id == null || id.isBlank()) return "–";
        return store.customers.stream().filter(c -> c.id.equals(id))
                .map(c -> (c.company != null && !c.company.isBlank()) ? c.company : c.name)
                .findFirst().orElse("–");
    }

    /**
     * Returns the unknown label for a blank id or when there are no profiles. For an unmatched id,
     * it shows the first profile's name with a warning sign and question mark, the same profile
     * exportPdf's picker preselects.
     */
    private String profileName(String id) {
        if (id == null || id.isBlank()) return i18n.t("dn.profile.unknown");
        return store.businessProfiles.stream().filter(p -> p.id.equals(id))
                .map(p -> p.name).findFirst().orElse(store.businessProfiles.isEmpty() ? i18n.t("dn.profile.unknown") : "⚠ " + store.businessProfiles.get(0).name + "?");
    }

    private JLabel detail() {
        JLabel l = new JLabel("–");
        l.setForeground(Theme.COLOR_ON_DARK);
        return l;
    }

    /**
     * Builds the localized field captions for the detail form, in bold and the muted colour.
     */
    private JLabel boldLabel(String key) {
        JLabel l = new JLabel(i18n.t(key));
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        l.setForeground(Theme.COLOR_ON_DARK_MUTED);
        return l;
    }
}
