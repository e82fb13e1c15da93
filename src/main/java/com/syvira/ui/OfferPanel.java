/*
 * Swing panel for managing offers, with a filterable list of stored offers on the left and an
 * editor on the right whose fields, line table and totals are read from and written back to the
 * shared AppStore. Selecting a list row loads that offer into the editor through offerCache, which
 * holds the listed offers in the same order as the visible rows. Saving builds a fresh Offer from
 * the form and replaces any stored offer with the same id. Edits in the line table trigger
 * recalcTotals through a model listener that is guarded against re-entry. Offers can be
 * duplicated, deleted, exported as PDF or turned into invoice documents; store changes are
 * persisted with saveAll, after which the onChange callback runs.
 */
package com.syvira.ui;

import com.syvira.export.PdfExporter;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.CatalogItem;
import com.syvira.model.Customer;
import com.syvira.model.ExportRecord;
import com.syvira.model.InvoiceDocument;
import com.syvira.model.InvoiceLine;
import com.syvira.model.Offer;
import com.syvira.model.OfferLine;
import com.syvira.store.AppStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Helpers such as field, mandatoryField, isoDateField, button, label, formGrid, requireValid and
 * showError, and the store and i18n fields, are not declared here and come from the BasePanel
 * hierarchy.
 */
public class OfferPanel extends BasePanel {

    /**
     * Callback run after the panel has changed the store, so other parts of the program can react;
     * it is run after the status edit even when saving failed.
     */
    private final Runnable onChange;
    /**
     * Set while recalcTotals runs, because that method writes into lineModel and stops cell
     * editing, and both fire model events that would call it again.
     */
    private boolean recalcInProgress = false;

    // ── Left panel ────────────────────────────────────────────────
    private static final String[] STATUS_VALUES = {"DRAFT", "SENT", "ACCEPTED", "REJECTED", "EXPIRED"};

    /**
     * Kept parallel to listModel: row i of the list table shows offerCache.get(i), and refreshList
     * rebuilds both together, so a selected row index can be used directly as a cache index; no
     * row sorter is set on listTable, so view and model rows coincide.
     */
    private final java.util.List<Offer> offerCache = new java.util.ArrayList<>();
    /**
     * Columns are badge, number, date, customer name and localized status label; only display
     * strings are stored, and the Offer behind each row comes from offerCache.
     */
    private final DefaultTableModel listModel = new DefaultTableModel(
            new String[]{"■", "Nr.", "Datum", "Kunde", "Status"}, 0) {
        // An edit in column 4 goes through the combo editor set in buildListPanel and reaches the
        // model listener there, which writes the chosen status back to the Offer.
        @Override public boolean isCellEditable(int r, int c) { return c == 4; } // status editable
    };
    /**
     * Selection changes load the offer into the editor; see the listener in buildListPanel.
     */
    private final JTable listTable = new JTable(listModel);
    private final JTextField searchField = new JTextField();
    private final JComboBox<String> statusFilter = new JComboBox<>(); // filled in buildListPanel()

    // ── Editor fields ─────────────────────────────────────────────
    private final ValidatedTextField numberField     = mandatoryField("offer.number.help");
    /**
     * Filled with LocalDate.toString output, an ISO yyyy-MM-dd text, by buildHeaderSection and
     * newOffer.
     */
    private final ValidatedTextField dateField        = isoDateField("offer.date.help");
    private final ValidatedTextField validUntilField  = isoDateField("offer.valid.until.help");
    private final JComboBox<String> statusCombo       = new JComboBox<>();
    private final JComboBox<BusinessProfile> profileCombo = new JComboBox<>();
    private final JComboBox<Customer> customerCombo   = new JComboBox<>();
    /**
     * Selected means the number field is disabled and shows nextOfferNumber; cleared means the
     * user types the number, as populateForm does for existing offers.
     */
    private final JCheckBox autoNumberCheck           = new JCheckBox();

    private final JTextField projectNameField         = field("offer.project.name.help");
    private final JTextField projectNumberField       = field("offer.project.number.help");
    private final JTextField customerRefField         = field("offer.customer.ref.help");
    private final JTextField contactField             = field("offer.contact.help");

    /**
     * Free text copied unchanged, without trimming, into Offer.introText and closingText on save.
     */
    private final JTextArea introTextArea             = new JTextArea(3, 20);
    private final JTextArea closingTextArea           = new JTextArea(3, 20);

    // ── Line items ────────────────────────────────────────────────
    private final DefaultTableModel lineModel = new DefaultTableModel();
    /**
     * Column indices 0 to 7 of this table are fixed by buildLineSection and read by recalcTotals
     * and saveOffer.
     */
    private final JTable lineTable            = new JTable(lineModel);

    // ── Totals ────────────────────────────────────────────────────
    private final JLabel netLabel             = new JLabel("0,00 €");
    /**
     * These three labels are rewritten only by recalcTotals, as plain BigDecimal text followed by
     * the euro sign.
     */
    private final JLabel taxLabel             = new JLabel("0,00 €");
    private final JLabel grossLabel           = new JLabel("0,00 €");
    /**
     * Read both by recalcTotals, where its value is added to the net total, and by saveOffer; a
     * comma is accepted as the decimal separator.
     */
    private final JTextField shippingField    = field("offer.shipping.help");

    // ── Payment & Delivery ────────────────────────────────────────
    private final JTextField deliveryTimeField  = field("offer.delivery.time.help");
    private final JTextField deliveryDateField  = field("offer.delivery.date.help");
    private final JTextField deliveryAddressField = field("offer.delivery.address.help");
    private final JTextField paymentTermField   = field("offer.payment.term.help");
    private final JTextField paymentMethodField = field("offer.payment.method.help");
    private final JTextField cashDiscountField  = field("offer.cash.discount.help");

    /**
     * Assigned in buildActionRow, which runs during build from the constructor.
     */
    private JButton saveBtn;
    private JButton toInvoiceBtn;

    /**
     * Field initializers run after super returns, so they and build can use store and i18n;
     * onChange is assigned before build, whose reload fills the list.
     */
    public OfferPanel(AppStore store, I18n i18n, Runnable onChange) {
        super(store, i18n);
        this.onChange = onChange;
        build();
    }

    /**
     * Builds the header, the split list/editor area and then calls reload so the combos and list
     * are filled once every component exists.
     */
    private void build() {
        add(section("offer.title", "offer.intro"), BorderLayout.NORTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                buildListPanel(),
                buildEditorScrollPane());
        // The list side starts 420 pixels wide; a resize weight of 0.35 gives it 35 percent of any
        // extra width when the window grows.
        split.setDividerLocation(420);
        split.setResizeWeight(0.35);
        split.setOpaque(false);
        split.setBorder(null);
        split.setDividerSize(6);
        add(split, BorderLayout.CENTER);

        reload();
    }

    // ── Left: list panel ─────────────────────────────────────────
    private JPanel buildListPanel() {
        // Table styling
        listTable.setRowHeight(28);
        // No grid lines; the 1-pixel vertical intercell spacing together with alternating row
        // colours separates the rows.
        listTable.setShowGrid(false);
        listTable.setIntercellSpacing(new Dimension(0, 1));
        listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listTable.getTableHeader().setReorderingAllowed(false);
        listTable.setBackground(Theme.COLOR_SURFACE);
        listTable.setForeground(Theme.COLOR_ON_DARK);
        listTable.getTableHeader().setBackground(Theme.COLOR_HEADER_BG);
        listTable.getTableHeader().setForeground(Theme.COLOR_ON_DARK_MUTED);

        // Indices match the listModel columns; column 0 holds the one-character status badge, so
        // its width is fixed at 28.
        var cm = listTable.getColumnModel();
        cm.getColumn(0).setPreferredWidth(28);
        cm.getColumn(0).setMaxWidth(28);
        cm.getColumn(1).setPreferredWidth(120);
        cm.getColumn(2).setPreferredWidth(90);
        cm.getColumn(3).setPreferredWidth(120);
        cm.getColumn(4).setPreferredWidth(80);

        // Alternating-row renderer
        listTable.setDefaultRenderer(Object.class, (tbl, val, sel, foc, row, col) -> {
            // A new label is built for every cell paint, so no state from one cell's colours leaks
            // into the next.
            var lbl = new JLabel(val == null ? "" : val.toString());
            lbl.setOpaque(true);
            lbl.setBorder(new EmptyBorder(0, 6, 0, 6));
            if (sel) {
                lbl.setBackground(Theme.COLOR_ACCENT);
                lbl.setForeground(Color.WHITE);
            } else {
                // Even rows use the surface colour and odd rows the page colour, giving
                // alternating stripes.
                lbl.setBackground(row % 2 == 0 ? Theme.COLOR_SURFACE : Theme.COLOR_PAGE_BG);
                if (col == 4 && val != null) {        // status column: colour-coded text
                    // The cell holds the localized label rather than the status code, so
                    // statusColor compares against translated texts.
                    lbl.setForeground(statusColor(val.toString()));
                } else {
                    lbl.setForeground(col == 2 ? Theme.COLOR_MUTED : Theme.COLOR_ON_DARK);
                }
            }
            if (col == 0) lbl.setHorizontalAlignment(SwingConstants.CENTER);
            return lbl;
        });

        // Load the selected offer into the editor
        listTable.getSelectionModel().addListSelectionListener(e -> {
            // Skips the intermediate events during a drag so the form loads only once per final
            // selection; when refreshList empties the table the row becomes -1 and
            // loadSelectedOffer returns early.
            if (e.getValueIsAdjusting()) return;
            loadSelectedOffer();
        });

        // Status editor on the Status column (index 4)
        var statusCellEditor = new javax.swing.DefaultCellEditor(new JComboBox<>(new String[]{
                statusLabel("DRAFT"), statusLabel("SENT"), statusLabel("ACCEPTED"),
                statusLabel("REJECTED"), statusLabel("EXPIRED")}));
        // The combo lists labels in STATUS_VALUES order, the same labels refreshList writes into
        // the column, so the committed value can be mapped back to a code.
        listTable.getColumnModel().getColumn(4).setCellEditor(statusCellEditor);
        // Row inserts and deletes from refreshList report column -1 and are skipped; only a
        // single-cell update of column 4 passes, and the bounds check keeps the row inside
        // offerCache.
        listModel.addTableModelListener(e -> {
            if (e.getColumn() != 4 || e.getFirstRow() < 0
                    || e.getFirstRow() >= offerCache.size()) return;
            int row = e.getFirstRow();
            String newLabel = String.valueOf(listModel.getValueAt(row, 4));
            Offer offer = offerCache.get(row);
            // Map label back to internal status code
            for (String sv : STATUS_VALUES) {
                // A label that matches no known status leaves offer.status unchanged, yet the
                // store is still saved.
                if (statusLabel(sv).equals(newLabel)) { offer.status = sv; break; }
            }
            // A failed save is shown as an error, and onChange still runs afterwards.
            try { store.saveAll(); } catch (Exception ex) { showError(ex); }
            onChange.run();
        });

        // Filter bar
        statusFilter.addItem(i18n.t("offer.filter.all.statuses"));
        // Items are added after the "all" entry in STATUS_VALUES order, so selected index i (i
        // greater than 0) means STATUS_VALUES[i - 1] in refreshList.
        for (String s : STATUS_VALUES) statusFilter.addItem(statusLabel(s));
        statusFilter.addActionListener(e -> refreshList());
        searchField.putClientProperty("JTextField.placeholderText", i18n.t("offer.search.placeholder"));
        // Every insert or removal in the search text rebuilds the whole list, so typing filters
        // immediately.
        searchField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { refreshList(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { refreshList(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { refreshList(); }
        });
        JPanel filterBar = new JPanel(new BorderLayout(4, 0));
        filterBar.setOpaque(false);
        filterBar.setBorder(new EmptyBorder(0, 0, 6, 0));
        filterBar.add(searchField, BorderLayout.CENTER);
        filterBar.add(statusFilter, BorderLayout.EAST);

        // Table
        JScrollPane scroll = new JScrollPane(listTable);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Theme.COLOR_SURFACE);

        var newBtn = button("offer.new", "offer.new.help");
        newBtn.addActionListener(e -> newOffer());

        var dupBtn = button("offer.duplicate", "offer.duplicate.help");
        dupBtn.addActionListener(e -> duplicateOffer());

        var delBtn = button("offer.delete", "offer.delete.help");
        delBtn.addActionListener(e -> deleteOffer());

        // Three equal-height rows stack the new, duplicate and delete buttons under the table.
        JPanel btnRow = new JPanel(new GridLayout(3, 1, 0, 4));
        btnRow.setOpaque(false);
        btnRow.add(newBtn);
        btnRow.add(dupBtn);
        btnRow.add(delBtn);

        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setOpaque(false);
        panel.setBorder(new EmptyBorder(0, 0, 0, 8));
        panel.add(filterBar, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(btnRow, BorderLayout.SOUTH);
        return panel;
    }

    // ── Right: editor (wrapped in JScrollPane) ────────────────────
    private JScrollPane buildEditorScrollPane() {
        // Sections are stacked vertically with 12-pixel gaps; BoxLayout honours each section's
        // maximum size, which titledSection and buildActionRow set.
        JPanel editorPanel = new JPanel();
        editorPanel.setLayout(new BoxLayout(editorPanel, BoxLayout.Y_AXIS));
        editorPanel.setOpaque(false);
        editorPanel.setBorder(new EmptyBorder(0, 8, 16, 0));

        editorPanel.add(buildHeaderSection());
        editorPanel.add(javax.swing.Box.createVerticalStrut(12));
        editorPanel.add(buildProjectSection());
        editorPanel.add(javax.swing.Box.createVerticalStrut(12));
        editorPanel.add(buildIntroSection());
        editorPanel.add(javax.swing.Box.createVerticalStrut(12));
        editorPanel.add(buildLineSection());
        editorPanel.add(javax.swing.Box.createVerticalStrut(12));
        editorPanel.add(buildTotalsSection());
        editorPanel.add(javax.swing.Box.createVerticalStrut(12));
        editorPanel.add(buildDeliveryPaymentSection());
        editorPanel.add(javax.swing.Box.createVerticalStrut(12));
        editorPanel.add(buildClosingSection());
        editorPanel.add(javax.swing.Box.createVerticalStrut(12));
        editorPanel.add(buildActionRow());
        editorPanel.add(javax.swing.Box.createVerticalStrut(8));

        JScrollPane scroll = new JScrollPane(editorPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setOpaque(false);
        scroll.setOpaque(false);
        // Scrolls 16 pixels per unit step instead of the small default, so the long editor moves
        // at a usable speed.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    // ── Section builders ──────────────────────────────────────────
    private JPanel buildHeaderSection() {
        JPanel form = formGrid();

        // Auto-number checkbox next to number field
        autoNumberCheck.setSelected(true);
        autoNumberCheck.setOpaque(false);
        autoNumberCheck.setToolTipText("Automatisch hochzählen (deaktivieren für manuelle Eingabe)");
        // nextOfferNumber scans store.offers, so this needs the store to be available already,
        // which the constructor order guarantees.
        numberField.setText(nextOfferNumber());
        numberField.setEnabled(false);          // disabled = auto mode by default

        // Turning auto mode back on discards any typed number and computes a new one; turning it
        // off keeps the current text for editing.
        autoNumberCheck.addActionListener(e -> {
            boolean auto = autoNumberCheck.isSelected();
            numberField.setEnabled(!auto);
            if (auto) numberField.setText(nextOfferNumber());
        });

        JPanel numberRow = new JPanel(new BorderLayout(6, 0));
        numberRow.setOpaque(false);
        numberRow.add(numberField, BorderLayout.CENTER);
        numberRow.add(autoNumberCheck, BorderLayout.EAST);

        // Status combo
        for (String s : STATUS_VALUES) statusCombo.addItem(statusLabel(s));

        // The validity date defaults to 30 days after today; both texts are plain ISO dates.
        dateField.setText(LocalDate.now().toString());
        validUntilField.setText(LocalDate.now().plusDays(30).toString());
        dateField.putClientProperty("JTextField.placeholderText", i18n.t("offer.date.placeholder"));
        validUntilField.putClientProperty("JTextField.placeholderText", i18n.t("offer.valid.until.placeholder"));

        form.add(label("offer.number")); form.add(numberRow);
        form.add(label("offer.date")); form.add(dateField);
        form.add(label("offer.valid.until")); form.add(validUntilField);
        form.add(label("offer.status")); form.add(statusCombo);
        form.add(label("offer.profile")); form.add(profileCombo);
        form.add(label("offer.customer")); form.add(customerCombo);

        return titledSection("offer.title", form);
    }

    private JPanel buildProjectSection() {
        JPanel form = formGrid();
        projectNameField.putClientProperty("JTextField.placeholderText", i18n.t("offer.project.name.placeholder"));
        projectNumberField.putClientProperty("JTextField.placeholderText", i18n.t("offer.project.number.placeholder"));
        customerRefField.putClientProperty("JTextField.placeholderText", i18n.t("offer.customer.ref.placeholder"));
        contactField.putClientProperty("JTextField.placeholderText", i18n.t("offer.contact.placeholder"));
        form.add(label("offer.project.name")); form.add(projectNameField);
        form.add(label("offer.project.number")); form.add(projectNumberField);
        form.add(label("offer.customer.ref")); form.add(customerRefField);
        form.add(label("offer.contact")); form.add(contactField);
        return titledSection("offer.project.name", form);
    }

    private JPanel buildIntroSection() {
        introTextArea.setLineWrap(true);
        introTextArea.setWrapStyleWord(true);
        introTextArea.setRows(3);
        introTextArea.setToolTipText(i18n.t("offer.intro.text.help"));
        styleTextArea(introTextArea);

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(new JScrollPane(introTextArea), BorderLayout.CENTER);
        return titledSection("offer.intro.text", wrapper);
    }

    private JPanel buildLineSection() {
        // Column order here defines the indices used elsewhere: 2 quantity, 4 unit price, 5
        // discount, 6 tax rate and 7 the computed net amount.
        lineModel.setColumnIdentifiers(new Object[]{
                i18n.t("offer.line.articlenr"), i18n.t("line.text"), i18n.t("line.qty"),
                i18n.t("line.unit"), i18n.t("line.price"), i18n.t("line.discount"),
                i18n.t("line.tax"), "Netto €"
        });

        lineTable.setRowHeight(Theme.TABLE_ROW_HEIGHT);
        lineTable.setShowGrid(false);
        lineTable.setIntercellSpacing(new Dimension(0, 1));
        lineTable.setBackground(Theme.COLOR_SURFACE);
        lineTable.setForeground(Theme.COLOR_ON_DARK);
        lineTable.getTableHeader().setBackground(Theme.COLOR_HEADER_BG);
        lineTable.getTableHeader().setForeground(Theme.COLOR_ON_DARK_MUTED);
        // Recalculate totals whenever a cell in the line table changes
        lineModel.addTableModelListener(e -> {
            // addRow, removeRow and setRowCount report column -1, so adding and removing lines
            // also recalculates; the writes recalcTotals makes into column 7 are skipped here.
            if (e.getColumn() != 7) recalcTotals(); // 7 = auto-calculated Netto column
        });

        // Numeric editor for Qty, Price, Discount, Tax columns (cols 2, 4, 5, 6)
        var numEditor = new NumericCellEditor();
        // One editor instance serves four columns; DefaultCellEditor edits only one cell at a
        // time, so sharing it is enough.
        lineTable.getColumnModel().getColumn(2).setCellEditor(numEditor);
        lineTable.getColumnModel().getColumn(4).setCellEditor(numEditor);
        lineTable.getColumnModel().getColumn(5).setCellEditor(numEditor);
        lineTable.getColumnModel().getColumn(6).setCellEditor(numEditor);

        var cm = lineTable.getColumnModel();
        cm.getColumn(0).setPreferredWidth(80);   // Art-Nr
        cm.getColumn(1).setPreferredWidth(200);  // Text
        cm.getColumn(2).setPreferredWidth(55);   // Qty
        cm.getColumn(3).setPreferredWidth(50);   // Unit
        cm.getColumn(4).setPreferredWidth(80);   // Einzelpreis
        cm.getColumn(5).setPreferredWidth(55);   // Rabatt %
        cm.getColumn(6).setPreferredWidth(55);   // MwSt %
        cm.getColumn(7).setPreferredWidth(90);   // Netto €

        // Col 7 (Netto €) is auto-calculated; no column-specific editor
        lineTable.getColumnModel().getColumn(7).setCellEditor(null);

        JScrollPane scroll = new JScrollPane(lineTable);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Theme.COLOR_SURFACE);
        // Gives the line table a fixed preferred height of 160 pixels inside the vertically
        // stacked editor.
        scroll.setPreferredSize(new Dimension(600, 160));

        var addCatalogBtn = button("add.catalog", "add.catalog.help");
        addCatalogBtn.addActionListener(e -> addFromCatalog());

        var addCustomBtn = button("add.custom", "add.custom.help");
        // A new line has quantity 1, unit price 0, discount 0 and tax rate 19; the net cell "0.00"
        // is recomputed by the listener as soon as the row is added.
        addCustomBtn.addActionListener(e ->
                lineModel.addRow(new Object[]{"", "Custom item", "1", "pcs", "0.00", "0", "19", "0.00"}));

        // Remove Line button
        JButton removeBtn = new JButton("- Remove line");
        removeBtn.setFocusPainted(false);
        removeBtn.setToolTipText("Remove selected line");
        removeBtn.addActionListener(e -> {
            int row = lineTable.getSelectedRow();
            // Does nothing when no line is selected; a removal fires a model event, which
            // recalculates the totals.
            if (row >= 0) lineModel.removeRow(row);
        });

        JPanel linesBtnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        linesBtnRow.setOpaque(false);
        linesBtnRow.add(addCatalogBtn);
        linesBtnRow.add(addCustomBtn);
        linesBtnRow.add(removeBtn);

        JPanel wrapper = new JPanel(new BorderLayout(0, 4));
        wrapper.setOpaque(false);
        wrapper.add(scroll, BorderLayout.CENTER);
        wrapper.add(linesBtnRow, BorderLayout.SOUTH);

        return titledSection("line.text", wrapper);
    }

    private JPanel buildTotalsSection() {
        shippingField.putClientProperty("JTextField.placeholderText", i18n.t("offer.shipping.placeholder"));
        // Zero rows with two columns means the grid grows one row per label and value pair.
        JPanel form = new JPanel(new GridLayout(0, 2, 12, 10));
        form.setOpaque(false);

        styleAmountLabel(netLabel);
        styleAmountLabel(taxLabel);
        // Only the gross amount is drawn bold at 14 points in the accent colour.
        styleAmountLabel(grossLabel, true);

        form.add(label("offer.shipping")); form.add(shippingField);
        form.add(new JLabel("Netto")); form.add(netLabel);
        form.add(new JLabel("MwSt.")); form.add(taxLabel);
        form.add(new JLabel("Brutto")); form.add(grossLabel);

        return titledSection("preview.col.total", form);
    }

    private JPanel buildDeliveryPaymentSection() {
        paymentTermField.putClientProperty("JTextField.placeholderText", i18n.t("offer.payment.term.placeholder"));
        paymentMethodField.putClientProperty("JTextField.placeholderText", i18n.t("offer.payment.method.placeholder"));
        cashDiscountField.putClientProperty("JTextField.placeholderText", i18n.t("offer.cash.discount.placeholder"));
        deliveryTimeField.putClientProperty("JTextField.placeholderText", i18n.t("offer.delivery.time.placeholder"));
        deliveryDateField.putClientProperty("JTextField.placeholderText", i18n.t("offer.delivery.date.placeholder"));
        JPanel form = formGrid();
        form.add(label("offer.payment.term")); form.add(paymentTermField);
        form.add(label("offer.payment.method")); form.add(paymentMethodField);
        form.add(label("offer.cash.discount")); form.add(cashDiscountField);
        form.add(label("offer.delivery.time")); form.add(deliveryTimeField);
        form.add(label("offer.delivery.date")); form.add(deliveryDateField);
        form.add(label("offer.delivery.address")); form.add(deliveryAddressField);
        return titledSection("offer.payment.term", form);
    }

    private JPanel buildClosingSection() {
        closingTextArea.setLineWrap(true);
        closingTextArea.setWrapStyleWord(true);
        closingTextArea.setRows(3);
        closingTextArea.setToolTipText(i18n.t("offer.closing.text.help"));
        styleTextArea(closingTextArea);

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(new JScrollPane(closingTextArea), BorderLayout.CENTER);
        return titledSection("offer.closing.text", wrapper);
    }

    private JPanel buildActionRow() {
        // Kept in fields, whereas the PDF and create-invoice buttons are local to this method.
        saveBtn = button("offer.save", "offer.save.help");
        saveBtn.putClientProperty("JButton.buttonType", "primary");
        saveBtn.addActionListener(e -> saveOffer());

        toInvoiceBtn = button("offer.to.invoice", "offer.to.invoice.help");
        toInvoiceBtn.addActionListener(e -> convertToInvoice());

        var pdfBtn = button("offer.export.pdf", "offer.export.pdf.help");
        pdfBtn.addActionListener(e -> exportPdf());

        var createInvBtn = button("offer.create.invoice", "offer.create.invoice.help");
        createInvBtn.addActionListener(e -> createInvoiceFromOffer());

        var row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        row.setOpaque(false);
        row.add(saveBtn); row.add(pdfBtn); row.add(toInvoiceBtn); row.add(createInvBtn);
        // Limits the row's height to its preferred height so the vertical BoxLayout does not
        // stretch the buttons.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        return row;
    }

    // ── Reload ────────────────────────────────────────────────────
    @Override
    public void reload() {
        // Rebuilds the profile and customer combos from the store and then the list; a subclass
        // override that any caller of BasePanel.reload reaches.
        refreshProfileCombo();
        refreshCustomerCombo();
        refreshList();
    }

    private void refreshProfileCombo() {
        // The previous selection is put back after refilling; setSelectedItem only takes effect
        // when the combo holds an item equal to it.
        BusinessProfile sel = (BusinessProfile) profileCombo.getSelectedItem();
        profileCombo.removeAllItems();
        for (BusinessProfile p : store.businessProfiles) profileCombo.addItem(p);
        if (sel != null) profileCombo.setSelectedItem(sel);
    }

    private void refreshCustomerCombo() {
        Customer sel = (Customer) customerCombo.getSelectedItem();
        customerCombo.removeAllItems();
        for (Customer c : store.customers) customerCombo.addItem(c);
        if (sel != null) customerCombo.setSelectedItem(sel);
    }

    private void refreshList() {
        // Clearing the rows also clears the table selection, which fires the selection listener
        // with row -1.
        listModel.setRowCount(0);
        offerCache.clear();
        String query = searchField.getText().trim().toLowerCase();
        int filterIdx = statusFilter.getSelectedIndex(); // 0 = all
        // With the items "all", then STATUS_VALUES in order, index 3 maps to STATUS_VALUES[2],
        // which is ACCEPTED.
        String filterStatus = filterIdx > 0 ? STATUS_VALUES[filterIdx - 1] : null;

        for (Offer o : store.offers) {
            if (filterStatus != null && !filterStatus.equals(o.status)) continue;
            String customerName = customerName(o.customerId);
            // A non-empty query matches case-insensitively against offer number, customer display
            // name or project name; for example "mül" finds any offer whose customer name contains
            // it.
            if (!query.isEmpty()
                    && !o.number.toLowerCase().contains(query)
                    && !customerName.toLowerCase().contains(query)
                    && !o.projectName.toLowerCase().contains(query)) continue;

            String badge = statusBadge(o.status);
            // The row and the cache entry are added in the same step, which keeps the row index
            // equal to the cache index.
            listModel.addRow(new Object[]{badge, o.number, o.date, customerName, statusLabel(o.status)});
            offerCache.add(o);
        }
    }

    private void loadSelectedOffer() {
        int row = listTable.getSelectedRow();
        // The bounds check covers an empty selection and a row that no longer has a cache entry.
        if (row < 0 || row >= offerCache.size()) return;
        populateForm(offerCache.get(row));
    }

    /**
     * Copies every field of the offer into the editor and rebuilds the line table from its lines.
     */
    private void populateForm(Offer o) {
        // Disable auto-number and show the real number from the offer
        autoNumberCheck.setSelected(false);
        numberField.setEnabled(true);
        numberField.setText(o.number);
        dateField.setText(o.date);
        validUntilField.setText(o.validUntil);
        // When the status is not one of STATUS_VALUES, the status combo keeps its previous
        // selection; the same holds for a profile or customer id not found in the combos.
        for (int i = 0; i < STATUS_VALUES.length; i++) {
            if (STATUS_VALUES[i].equals(o.status)) { statusCombo.setSelectedIndex(i); break; }
        }
        for (int i = 0; i < profileCombo.getItemCount(); i++) {
            if (profileCombo.getItemAt(i).id.equals(o.businessProfileId)) { profileCombo.setSelectedIndex(i); break; }
        }
        for (int i = 0; i < customerCombo.getItemCount(); i++) {
            if (customerCombo.getItemAt(i).id.equals(o.customerId)) { customerCombo.setSelectedIndex(i); break; }
        }
        projectNameField.setText(o.projectName);
        projectNumberField.setText(o.projectNumber);
        customerRefField.setText(o.customerReference);
        contactField.setText(o.contactPerson);
        introTextArea.setText(o.introText);
        closingTextArea.setText(o.closingText);
        // A missing shipping value is shown as 0.00, which saveOffer and recalcTotals parse back
        // as zero.
        shippingField.setText(o.shipping != null ? o.shipping.toPlainString() : "0.00");
        paymentTermField.setText(String.valueOf(o.paymentTermDays));
        paymentMethodField.setText(o.paymentMethod);
        cashDiscountField.setText(o.cashDiscount);
        deliveryTimeField.setText(o.deliveryTime);
        deliveryDateField.setText(o.deliveryDate);
        deliveryAddressField.setText(o.deliveryAddress);
        // Each addRow below triggers a recalculation through the model listener; the final
        // recalcTotals call reflects the complete set of lines.
        lineModel.setRowCount(0);
        for (OfferLine l : o.lines) {
            lineModel.addRow(new Object[]{
                    l.articleNumber, l.text, l.quantity.toPlainString(), l.unit,
                    l.unitPrice.toPlainString(), l.discount.toPlainString(),
                    l.taxRate.toPlainString(), l.totalNet().toPlainString()
            });
        }
        recalcTotals();
    }

    // ── CRUD actions ──────────────────────────────────────────────
    private void newOffer() {
        listTable.clearSelection();
        lineModel.setRowCount(0);
        // Reset number to auto mode
        autoNumberCheck.setSelected(true);
        numberField.setEnabled(false);
        numberField.setText(nextOfferNumber());
        dateField.setText(LocalDate.now().toString());
        validUntilField.setText(LocalDate.now().plusDays(30).toString());
        statusCombo.setSelectedIndex(0);
        projectNameField.setText(""); projectNumberField.setText("");
        customerRefField.setText(""); contactField.setText("");
        introTextArea.setText(""); closingTextArea.setText("");
        // These defaults, 0.00 shipping and a 14-day payment term, are the same values saveOffer
        // uses when the fields cannot be parsed.
        shippingField.setText("0.00"); paymentTermField.setText("14");
        paymentMethodField.setText(""); cashDiscountField.setText("");
        deliveryTimeField.setText(""); deliveryDateField.setText("");
        deliveryAddressField.setText("");
        recalcTotals();
    }

    private void saveOffer() {
        // Stops with no change when the number or either date fails its field validation.
        if (!requireValid(numberField, dateField, validUntilField)) return;

        String num = numberField.getText().trim();

        Offer o = new Offer();
        // When a list row is selected, the new Offer takes that offer's id, so the store entry
        // with that id is replaced rather than a second one added.
        int selRow = listTable.getSelectedRow();
        if (selRow >= 0 && selRow < offerCache.size()) {
            o.id = offerCache.get(selRow).id;
        }
        o.number           = num;
        o.date             = dateField.getText().trim();
        o.validUntil       = validUntilField.getText().trim();
        // Combo index i maps to STATUS_VALUES[i] because the combo was filled in that order.
        o.status           = STATUS_VALUES[statusCombo.getSelectedIndex()];
        BusinessProfile selProfile = (BusinessProfile) profileCombo.getSelectedItem();
        Customer selCustomer       = (Customer) customerCombo.getSelectedItem();
        // Without a selected profile or customer the id is stored as an empty string, which
        // exportPdf treats as a missing profile.
        o.businessProfileId = selProfile != null ? selProfile.id : "";
        o.customerId        = selCustomer != null ? selCustomer.id : "";
        o.projectName      = projectNameField.getText().trim();
        o.projectNumber    = projectNumberField.getText().trim();
        o.customerReference= customerRefField.getText().trim();
        o.contactPerson    = contactField.getText().trim();
        o.introText        = introTextArea.getText();
        o.closingText      = closingTextArea.getText();
        // A comma is turned into a dot, so "4,95" becomes 4.95; anything still unparsable such as
        // "abc" becomes zero, and an unparsable term becomes 14 days.
        try { o.shipping = new BigDecimal(shippingField.getText().replace(',', '.').trim()); }
        catch (NumberFormatException ex) { o.shipping = BigDecimal.ZERO; }
        try { o.paymentTermDays = Integer.parseInt(paymentTermField.getText().trim()); }
        catch (NumberFormatException ex) { o.paymentTermDays = 14; }
        o.paymentMethod    = paymentMethodField.getText().trim();
        o.cashDiscount     = cashDiscountField.getText().trim();
        o.deliveryTime     = deliveryTimeField.getText().trim();
        o.deliveryDate     = deliveryDateField.getText().trim();
        o.deliveryAddress  = deliveryAddressField.getText().trim();

        // Commits a cell still being edited so its value is in the model before the rows are read;
        // NumericCellEditor may refuse, leaving the model's previous value.
        if (lineTable.isEditing()) lineTable.getCellEditor().stopCellEditing();
        o.lines = new java.util.ArrayList<>();
        for (int r = 0; r < lineModel.getRowCount(); r++) {
            OfferLine l = new OfferLine();
            l.articleNumber = str(lineModel, r, 0);
            l.text          = str(lineModel, r, 1);
            // Defaults per unparsable cell: quantity 1, price and discount 0, tax rate 19.
            l.quantity      = parseBD(str(lineModel, r, 2), BigDecimal.ONE);
            l.unit          = str(lineModel, r, 3);
            l.unitPrice     = parseBD(str(lineModel, r, 4), BigDecimal.ZERO);
            l.discount      = parseBD(str(lineModel, r, 5), BigDecimal.ZERO);
            l.taxRate       = parseBD(str(lineModel, r, 6), new BigDecimal("19"));
            o.lines.add(l);
        }

        // Removing by id and adding again also moves the offer to the end of store.offers, and
        // therefore to the end of the list.
        store.offers.removeIf(x -> x.id.equals(o.id));
        store.offers.add(o);
        // When saving fails, the error is shown and the list and selection are not refreshed.
        try { store.saveAll(); } catch (Exception ex) { showError(ex); return; }
        refreshList();
        onChange.run();
        // The saved offer's row is selected again, so saving the still-shown form once more
        // replaces it instead of adding a copy.
        int savedRow = offerCache.indexOf(o);
        if (savedRow >= 0) listTable.setRowSelectionInterval(savedRow, savedRow);
        JOptionPane.showMessageDialog(this, i18n.t("offer.saved"), "Invoice Forge", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Creates a new stored offer from the selected one and shows the copy in the editor.
     */
    private void duplicateOffer() {
        int row = listTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, i18n.t("offer.none.selected"), "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Uses the selected row as the cache index, relying on the parallel order kept by
        // refreshList.
        Offer src = offerCache.get(row);
        Offer copy = new Offer();
        // The copy gets a fresh number, today's date and draft status
        copy.status = "DRAFT";
        // The number is computed before the copy is added, so it is one above the highest of
        // today's existing offer numbers.
        copy.number = nextOfferNumber();
        copy.date = LocalDate.now().toString();
        copy.validUntil = LocalDate.now().plusDays(30).toString();
        copy.businessProfileId = src.businessProfileId;
        copy.customerId = src.customerId;
        copy.projectName = src.projectName;
        copy.projectNumber = src.projectNumber;
        copy.customerReference = src.customerReference;
        copy.contactPerson = src.contactPerson;
        copy.introText = src.introText;
        copy.closingText = src.closingText;
        copy.shipping = src.shipping;
        copy.paymentTermDays = src.paymentTermDays;
        copy.paymentMethod = src.paymentMethod;
        copy.cashDiscount = src.cashDiscount;
        copy.deliveryTime = src.deliveryTime;
        copy.deliveryDate = src.deliveryDate;
        copy.deliveryAddress = src.deliveryAddress;
        // Each line is a new OfferLine; BigDecimal values are immutable, so sharing them does not
        // link the two offers' lines.
        for (OfferLine l : src.lines) {
            OfferLine cl = new OfferLine();
            cl.articleNumber = l.articleNumber; cl.text = l.text;
            cl.quantity = l.quantity; cl.unit = l.unit;
            cl.unitPrice = l.unitPrice; cl.discount = l.discount; cl.taxRate = l.taxRate;
            copy.lines.add(cl);
        }
        store.offers.add(copy);
        try { store.saveAll(); } catch (Exception ex) { showError(ex); return; }
        refreshList(); onChange.run();
        // The list has been rebuilt, so no row is selected while the copy is shown in the editor.
        populateForm(copy);
    }

    private void deleteOffer() {
        int row = listTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, i18n.t("offer.none.selected"), "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Offer o = offerCache.get(row);
        // The localized confirmation text receives the offer number as its first MessageFormat
        // argument.
        String msg = java.text.MessageFormat.format(i18n.t("offer.delete.confirm"), o.number);
        int ans = JOptionPane.showConfirmDialog(this, msg, "Invoice Forge", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ans != JOptionPane.YES_OPTION) return;
        // Removal is by id, so every stored offer with that id is removed.
        store.offers.removeIf(x -> x.id.equals(o.id));
        try { store.saveAll(); } catch (Exception ex) { showError(ex); return; }
        // Resets the editor to a new-offer state before rebuilding the list, so the deleted offer
        // no longer stays in the form.
        newOffer(); refreshList(); onChange.run();
    }

    /**
     * After confirmation, stores a new INVOICE document built from the selected offer and marks
     * the offer as accepted; no PDF is written here.
     */
    private void convertToInvoice() {
        int row = listTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, i18n.t("offer.none.selected"), "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Offer o = offerCache.get(row);
        String msg = java.text.MessageFormat.format(i18n.t("offer.convert.confirm"), o.number);
        int ans = JOptionPane.showConfirmDialog(this, msg, "Invoice Forge", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (ans != JOptionPane.YES_OPTION) return;

        // The invoice date is today, the offer number goes into quoteNumber and only the closing
        // text becomes the note.
        InvoiceDocument doc = new InvoiceDocument();
        doc.type                = "INVOICE";
        doc.quoteNumber         = o.number;
        doc.businessProfileId  = o.businessProfileId;
        doc.customerId          = o.customerId;
        doc.date                = LocalDate.now().toString();
        doc.paymentTermDays    = o.paymentTermDays;
        doc.note                = o.closingText;
        // Auto-invoice number: the highest numeric suffix among today's INV- numbers plus one, as
        // "create invoice with PDF" counts, so no existing number comes back.
        String base = "INV-" + LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd")) + "-";
        long cnt = store.documents.stream().filter(d -> d.number.startsWith(base)).mapToLong(d -> {
            try { return Long.parseLong(d.number.substring(base.length())); } catch (NumberFormatException ex) { return 0; }
        }).max().orElse(0) + 1;
        doc.number = base + String.format("%03d", cnt);

        // Copies text, quantity, unit, price, discount and tax rate of each line; the article
        // number is not carried over.
        for (OfferLine ol : o.lines) {
            InvoiceLine il = new InvoiceLine();
            il.text      = ol.text; il.quantity = ol.quantity; il.unit = ol.unit;
            il.unitPrice = ol.unitPrice; il.discount = ol.discount; il.taxRate = ol.taxRate;
            doc.lines.add(il);
        }
        store.documents.add(doc);
        // The status is set in memory before saveAll, so a failed save leaves it changed in the
        // store object without refreshing the list.
        o.status = "ACCEPTED";
        try { store.saveAll(); } catch (Exception ex) { showError(ex); return; }
        refreshList(); onChange.run();
        JOptionPane.showMessageDialog(this,
                "Invoice " + doc.number + " created from offer " + o.number + ".",
                "Invoice Forge", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Creates a new INVOICE document from the selected offer, marks the offer as
     * accepted and exports the invoice as PDF:
     *   1) PDF into the store's exports folder as &lt;number&gt;.pdf
     *   2) PDF additionally copied into the configured export directory
     * The document and an ExportRecord are added to the store and saved.
     */
    private void createInvoiceFromOffer() {
        // Without a selected row, a warning is shown and nothing is created.
        int row = listTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, i18n.t("offer.none.selected"),
                    "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Offer o = offerCache.get(row);

        // If the offer's profile id matches no stored profile, the user picks one from all
        // profiles, with the first preselected.
        BusinessProfile profile = store.businessProfiles.stream()
                .filter(p -> p.id.equals(o.businessProfileId)).findFirst().orElse(null);
        if (profile == null && !store.businessProfiles.isEmpty()) {
            Object[] profiles = store.businessProfiles.toArray();
            profile = (BusinessProfile) JOptionPane.showInputDialog(this,
                    i18n.t("dn.profile.missing.pick"), "Invoice Forge",
                    JOptionPane.QUESTION_MESSAGE, null, profiles, profiles[0]);
        }
        // The profile is still null when the picker was cancelled or no profiles exist, and the
        // method stops with a warning.
        if (profile == null) {
            JOptionPane.showMessageDialog(this, i18n.t("missing.profile"),
                    "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The customer may be null when the id matches none; it is passed on to PdfExporter
        // unchanged.
        Customer customer = store.customers.stream()
                .filter(c -> c.id.equals(o.customerId)).findFirst().orElse(null);

        InvoiceDocument doc = new InvoiceDocument();
        doc.type             = "INVOICE";
        doc.quoteNumber      = o.number;
        doc.businessProfileId = profile.id;
        doc.customerId       = o.customerId;
        doc.date             = LocalDate.now().toString();
        doc.paymentTermDays  = o.paymentTermDays;
        // The note joins both texts; intro "A" and closing "B" give "A\nB", while a blank intro
        // gives just "B".
        doc.note             = (o.introText.isBlank() ? "" : o.introText + "\n") + o.closingText;

        String today = LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd"));
        String base = "INV-" + today + "-";
        // Same numbering rule as convertToInvoice: the highest numeric suffix of today's INV-
        // numbers plus one, padded to three digits.
        long max = store.documents.stream()
                .filter(d -> d.number.startsWith(base))
                .mapToLong(d -> {
                    try { return Long.parseLong(d.number.substring(base.length())); }
                    catch (NumberFormatException ex) { return 0; }
                })
                .max().orElse(0);
        doc.number = base + String.format("%03d", max + 1);

        for (OfferLine ol : o.lines) {
            InvoiceLine il = new InvoiceLine();
            il.text      = ol.text; il.quantity = ol.quantity; il.unit = ol.unit;
            il.unitPrice = ol.unitPrice; il.discount = ol.discount; il.taxRate = ol.taxRate;
            doc.lines.add(il);
        }

        try {
            // The archive copy always goes to store.exports, named after the invoice number.
            java.nio.file.Files.createDirectories(store.exports);
            java.nio.file.Path archFile = store.exports.resolve(doc.number + ".pdf");
            PdfExporter.export(doc, profile, customer, archFile);

            java.nio.file.Path userDir = store.resolveExportDir();
            java.nio.file.Files.createDirectories(userDir);
            java.nio.file.Path userFile = userDir.resolve(doc.number + ".pdf");
            // Skips the copy when the user export folder resolves to the same file as the archive
            // copy.
            if (!archFile.toAbsolutePath().equals(userFile.toAbsolutePath())) {
                java.nio.file.Files.copy(archFile, userFile,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }

            // The document and its export record are added only after both file steps succeed; an
            // exception before this leaves the store without them.
            store.documents.add(doc);
            ExportRecord rec = new ExportRecord();
            rec.documentNumber = doc.number;
            rec.type           = "PDF";
            // filePath is the user-facing copy and archivePath the file in store.exports; both are
            // absolute.
            rec.filePath       = userFile.toAbsolutePath().toString();
            rec.archivePath    = archFile.toAbsolutePath().toString();
            // Export time as local date and minutes, for example a value shaped like yyyy-MM-dd
            // HH:mm.
            rec.exportedAt     = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                    .format(java.time.LocalDateTime.now());
            // The record holds the same document object that was added to store.documents, not a
            // separate copy.
            rec.snapshot       = doc;
            store.exportRecords.add(rec);
            o.status = "ACCEPTED";
            store.saveAll();

            refreshList(); onChange.run();
            JOptionPane.showMessageDialog(this,
                    i18n.t("offer.invoice.created") + "\n" + doc.number + "\n\n"
                            + i18n.t("export.done") + "\n" + userFile.toAbsolutePath(),
                    "Invoice Forge", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            showError(ex);
        }
    }

    /**
     * Exports the selected offer directly as PDF into the configured export
     * directory, using a temporary in-memory document that is not stored.
     */
    private void exportPdf() {
        // Writes a PDF for the selected offer without adding any document or export record to the
        // store.
        int row = listTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, i18n.t("offer.none.selected"),
                    "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Offer o = offerCache.get(row);
        // A blank id is caught here; an id that matches no stored profile is caught below after
        // the lookup.
        if (o.businessProfileId.isBlank()) {
            JOptionPane.showMessageDialog(this, i18n.t("missing.profile"),
                    "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }
        BusinessProfile profile = store.businessProfiles.stream()
                .filter(p -> p.id.equals(o.businessProfileId)).findFirst().orElse(null);
        Customer customer = store.customers.stream()
                .filter(c -> c.id.equals(o.customerId)).findFirst().orElse(null);
        if (profile == null) {
            JOptionPane.showMessageDialog(this, i18n.t("missing.profile"),
                    "Invoice Forge", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Temporary in-memory document for the exporter (not persisted)
        InvoiceDocument doc = new InvoiceDocument();
        doc.type = "INVOICE";
        doc.number = o.number;
        doc.date = o.date;
        doc.quoteNumber = o.number;
        doc.paymentTermDays = o.paymentTermDays;
        // The note puts the closing text first and the intro second, each blank part left out.
        doc.note = (!o.closingText.isBlank() ? o.closingText + "\n" : "")
                + (!o.introText.isBlank() ? o.introText : "");
        doc.businessProfileId = o.businessProfileId;
        doc.customerId = o.customerId;
        for (OfferLine ol : o.lines) {
            InvoiceLine il = new InvoiceLine();
            il.text = ol.text; il.quantity = ol.quantity; il.unit = ol.unit;
            il.unitPrice = ol.unitPrice; il.discount = ol.discount; il.taxRate = ol.taxRate;
            doc.lines.add(il);
        }

        try {
            java.nio.file.Path dir = store.resolveExportDir();
            // Every character other than letters, digits, underscore and hyphen becomes an
            // underscore, so "A/B 1" gives "A_B_1.pdf"; an existing file of that name is written
            // by the exporter.
            java.nio.file.Path path = dir.resolve(
                    o.number.replaceAll("[^A-Za-z0-9_\\-]", "_") + ".pdf");
            PdfExporter.export(doc, profile, customer, path);
            JOptionPane.showMessageDialog(this, i18n.t("export.done") + " " + path,
                    "Invoice Forge", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            showError(ex);
        }
    }

    /**
     * Appends one line taken from a catalog item chosen in a dialog.
     */
    private void addFromCatalog() {
        if (store.catalogItems.isEmpty()) {
            JOptionPane.showMessageDialog(this, i18n.t("choose.catalog"), "Invoice Forge", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Object[] items = store.catalogItems.toArray();
        // An array of choices makes the dialog show a selection list; the result is null when the
        // user cancels.
        CatalogItem chosen = (CatalogItem) JOptionPane.showInputDialog(this,
                i18n.t("choose.catalog"), "Invoice Forge", JOptionPane.PLAIN_MESSAGE, null, items, items[0]);
        if (chosen == null) return;
        // The description is appended after a dash only when it is not blank; quantity 1 and
        // discount 0 make the initial net equal to the unit price until the listener recomputes
        // it.
        lineModel.addRow(new Object[]{
                chosen.articleNumber, chosen.name + (chosen.description.isBlank() ? "" : " – " + chosen.description),
                "1", chosen.unit, chosen.unitPrice.toPlainString(), "0", chosen.taxRate.toPlainString(),
                chosen.unitPrice.toPlainString()
        });
    }

    /**
     * Sums the lines' net and tax amounts from the table text, writes each line's net into column
     * 7 and updates the three total labels.
     */
    private void recalcTotals() {
        if (recalcInProgress) return; // guard against re-entrant calls from TableModelListener
        recalcInProgress = true;
        try {
            // Committing the open edit fires a model event; the recalcInProgress flag keeps that
            // event from starting a nested run.
            if (lineTable.isEditing()) {
                lineTable.getCellEditor().stopCellEditing();
            }
            BigDecimal net = BigDecimal.ZERO, tax = BigDecimal.ZERO;
            // Each row is parsed into a temporary OfferLine with the same defaults as saveOffer,
            // so the totals match what would be saved.
            for (int r = 0; r < lineModel.getRowCount(); r++) {
                OfferLine l = new OfferLine();
                l.quantity  = parseBD(str(lineModel, r, 2), BigDecimal.ONE);
                l.unitPrice = parseBD(str(lineModel, r, 4), BigDecimal.ZERO);
                l.discount  = parseBD(str(lineModel, r, 5), BigDecimal.ZERO);
                l.taxRate   = parseBD(str(lineModel, r, 6), new BigDecimal("19"));
                net = net.add(l.totalNet());
                tax = tax.add(l.totalTax());
                // Writing column 7 fires an update for that column, which the line-table listener
                // ignores.
                lineModel.setValueAt(l.totalNet().toPlainString(), r, 7);
            }
            // Shipping is added to net only and adds no tax: lines with net 100 and tax 19 plus
            // shipping 5 show net 105, tax 19 and gross 124.
            BigDecimal ship = parseBD(shippingField.getText(), BigDecimal.ZERO);
            net = net.add(ship);
            BigDecimal gross = net.add(tax);
            netLabel.setText(net.toPlainString() + " €");
            taxLabel.setText(tax.toPlainString() + " €");
            grossLabel.setText(gross.toPlainString() + " €");
        } finally {
            recalcInProgress = false;
        }
    }

    /**
     * Builds "ANG-" plus today's date in yyyyMMdd form plus a dash, then the highest numeric
     * suffix among matching offer numbers plus one, padded to three digits: with suffixes 002 and
     * 007 the result ends in 008.
     */
    private String nextOfferNumber() {
        String prefix = "ANG-";
        String today = LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd"));
        String base = prefix + today + "-";
        long max = store.offers.stream()
                .filter(o -> o.number.startsWith(base))
                .mapToLong(o -> {
                    try { return Long.parseLong(o.number.substring(base.length())); }
                    catch (NumberFormatException ex) { return 0; }
                }).max().orElse(0);
        return base + String.format("%03d", max + 1);
    }

    // ── Helpers ───────────────────────────────────────────────────

    private JPanel titledSection(String titleKey, JComponent content) {
        // Wraps content in a line border titled with the localized key and gives it unlimited
        // width.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        var border = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Theme.COLOR_BORDER, 1), i18n.t(titleKey));
        // Recolours the title only when the factory returns a TitledBorder, checked with a pattern
        // match.
        if (border instanceof javax.swing.border.TitledBorder tb) {
            tb.setTitleColor(Theme.COLOR_ON_DARK_MUTED);
        }
        // The maximum height is the preferred height plus 200 pixels, computed once here, so
        // BoxLayout cannot stretch a section further.
        panel.setBorder(border);
        panel.add(content, BorderLayout.CENTER);
        // Allow sections to stretch to available width
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height + 200));
        return panel;
    }

    /**
     * Applies the theme colours and an inner padding shared by the intro and closing text areas.
     */
    private void styleTextArea(JTextArea area) {
        area.setBackground(Theme.COLOR_SURFACE);
        area.setForeground(Theme.COLOR_ON_DARK);
        area.setCaretColor(Theme.COLOR_ACCENT);
        area.setBorder(new EmptyBorder(6, 8, 6, 8));
    }

    private void styleAmountLabel(JLabel lbl) { styleAmountLabel(lbl, false); }
    /**
     * Amounts are right-aligned; the bold variant also uses the accent colour and a 14-point bold
     * font.
     */
    private void styleAmountLabel(JLabel lbl, boolean bold) {
        lbl.setForeground(bold ? Theme.COLOR_ACCENT : Theme.COLOR_ON_DARK);
        if (bold) lbl.setFont(lbl.getFont().deriveFont(Font.BOLD, 14f));
        lbl.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    /** Localized display label for a status internal value. */
    private String statusLabel(String status) {
        // Unknown codes are returned unchanged, so they show as raw text and find no match when
        // mapped back in the status listener.
        return switch (status) {
            case "DRAFT"    -> i18n.t("offer.status.draft");
            case "SENT"     -> i18n.t("offer.status.sent");
            case "ACCEPTED" -> i18n.t("offer.status.accepted");
            case "REJECTED" -> i18n.t("offer.status.rejected");
            case "EXPIRED"  -> i18n.t("offer.status.expired");
            default         -> status;
        };
    }

    /** Unicode badge shown in the first column of the list. */
    private String statusBadge(String status) {
        // Unknown codes fall back to the default badge.
        return switch (status) {
            case "DRAFT"    -> "✏";
            case "SENT"     -> "➤";
            case "ACCEPTED" -> "✓";
            case "REJECTED" -> "✕";
            case "EXPIRED"  -> "⏰";
            default         -> "■";
        };
    }

    /** Colour used for the status text in the list cell. */
    private Color statusColor(String label) {
        // Compares against the localized labels, so it matches only when the cell holds a label
        // from the current translations.
        if (label.equals(i18n.t("offer.status.accepted")))  return new Color(0x4CAF50);
        if (label.equals(i18n.t("offer.status.rejected")))  return new Color(0xF44336);
        if (label.equals(i18n.t("offer.status.expired")))   return Theme.COLOR_MUTED;
        if (label.equals(i18n.t("offer.status.sent")))      return Theme.COLOR_ACCENT;
        return Theme.COLOR_ON_DARK_MUTED; // DRAFT and anything else
    }

    /**
     * Shows the company when it is set and not blank, otherwise the person's name, and a dash when
     * no customer has the id.
     */
    private String customerName(String customerId) {
        return store.customers.stream()
                .filter(c -> c.id.equals(customerId))
                .map(c -> c.company != null && !c.company.isBlank() ? c.company : c.name)
                .findFirst().orElse("–");
    }

    /**
     * Null cells read as an empty string and other values are trimmed, so parseBD receives a
     * non-null text.
     */
    private static String str(DefaultTableModel m, int row, int col) {
        Object v = m.getValueAt(row, col);
        return v == null ? "" : v.toString().trim();
    }

    /**
     * A comma becomes a dot, so "12,5" gives 12.5; "1.234,5" turns into "1.234.5" and returns the
     * fallback, as does empty text.
     */
    private static BigDecimal parseBD(String s, BigDecimal fallback) {
        try { return new BigDecimal(s.replace(',', '.').trim()); }
        catch (Exception ex) { return fallback; }
    }

    // ── Numeric cell editor with inline validation ───────────────────────────
    private static final class NumericCellEditor extends javax.swing.DefaultCellEditor {
        /**
         * Text editor for numeric cells that outlines invalid input while typing and refuses to
         * commit it.
         */
        NumericCellEditor() {
            super(new JTextField());
            JTextField tf = (JTextField) getComponent();
            tf.setHorizontalAlignment(SwingConstants.RIGHT);
            tf.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                public void insertUpdate(javax.swing.event.DocumentEvent e) { mark(); }
                public void removeUpdate(javax.swing.event.DocumentEvent e) { mark(); }
                public void changedUpdate(javax.swing.event.DocumentEvent e) { mark(); }
                private void mark() {
                    // Re-validates on every document change and sets the outline client property
                    // to "error" or clears it, for look-and-feels that draw it.
                    boolean valid = isValidDecimal(tf.getText());
                    tf.putClientProperty("JComponent.outline", valid ? null : "error");
                }
            });
        }

        @Override
        public boolean stopCellEditing() {
            JTextField tf = (JTextField) getComponent();
            // Blank text also counts as invalid, so a numeric cell cannot be committed empty; the
            // editor stays open until the text parses.
            if (!isValidDecimal(tf.getText())) {
                tf.putClientProperty("JComponent.outline", "error");
                return false; // veto the stop — row not committed
            }
            return super.stopCellEditing();
        }

        /**
         * Accepts anything BigDecimal parses after turning commas into dots, including "2,5", "-3"
         * and exponent forms such as "1e3"; null and blank are rejected.
         */
        private static boolean isValidDecimal(String text) {
            if (text == null || text.isBlank()) return false;
            try { new BigDecimal(text.replace(',', '.').trim()); return true; }
            catch (NumberFormatException ex) { return false; }
        }
    }
}
