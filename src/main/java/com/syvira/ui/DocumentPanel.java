/*
 * Builds the document screen: an export history on the left and an invoice editor on the right,
 * both backed by the shared store. readDocument turns the editor fields into an InvoiceDocument
 * strictly, throwing for save, finalize, correction and export. draftDocumentForStatus never
 * throws and feeds the live readiness badge. Finalizing posts stock, hashes and locks the
 * document, then sets editorLocked; after that, exports and corrections fetch the stored locked
 * document by the number shown. Each export is written to the export folder, copied to the archive
 * folder and appended to store.exportRecords, which the history table and exportRecordCache list
 * newest first, row for row.
 */
package com.syvira.ui;

import com.syvira.export.EInvoiceXmlExporter;
import com.syvira.export.InvoiceLegalValidator;
import com.syvira.export.KositValidatorInstaller;
import com.syvira.export.PdfExporter;
import com.syvira.export.XRechnungPreflightValidator;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.CatalogItem;
import com.syvira.model.Customer;
import com.syvira.model.ExportRecord;
import com.syvira.model.InvoiceDocument;
import com.syvira.model.InvoiceLine;
import com.syvira.store.AppStore;
import com.syvira.util.MoneyUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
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
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Editor and export history for invoices, delivery notes, corrections and cancellations. The store
 * and i18n passed to the constructor go to BasePanel and are used throughout for data and
 * translated texts.
 */
public class DocumentPanel extends BasePanel {
    /**
     * Run after every store change that other screens may show: a new customer, a saved or
     * finalized document and each logged export.
     */
    private final Runnable onChange;
    /**
     * Holds export records in the same order as the history table rows, newest first, so a
     * selected row index picks its record directly. reloadExportHistory clears and refills both
     * together, and the table has no sorter that could make the indices differ.
     */
    private final List<ExportRecord> exportRecordCache = new ArrayList<>();

    /**
     * Four read-only columns: a type badge, the document number, the export time and the file name
     * without its folder. The renderer set in buildSavedPanel draws every cell.
     */
    private final DefaultTableModel histTableModel = new DefaultTableModel(
        new String[]{"■", "Dokument-Nr.", "Datum", "Dateiname"}, 0) {
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private final JTable histTable = new JTable(histTableModel);
    private final JTextField exportDirField = new JTextField();
    /**
     * Set by finalizeDocument and cleared by new, imported or correction drafts. While true,
     * updateDueDate does nothing, and exports and correction drafts use the stored locked document
     * whose number is in numberField instead of the field contents.
     */
    private boolean editorLocked = false;
    /**
     * Assigned in buildEditorPanel, and setEditorLocked checks them for null. The finalize button
     * is disabled while the editor is locked.
     */
    private JButton finalizeBtn;
    private JButton newDocBtn;
    private JButton pdfBtn;
    private JButton xmlBtn;
    private JButton installValidatorBtn;

    private final JComboBox<BusinessProfile> profileCombo = new JComboBox<>();
    private final JComboBox<Customer> customerCombo = new JComboBox<>();
    private final JComboBox<String> typeCombo = new JComboBox<>();
    private final JComboBox<String> taxSchemeCombo = new JComboBox<>();
    /**
     * readDocument forces the number and date fields through their own validation. The other
     * fields are read as text and parsed where they are used.
     */
    private final ValidatedTextField numberField = mandatoryField("document.number.help");
    private final ValidatedTextField dateField = isoDateField("document.date.help");
    private final JTextField quoteField = field("document.quote.help");
    private final JTextField orderField = field("document.order.help");
    private final JTextField originalNumberField = field("document.original.help");
    private final JTextField correctionReasonField = field("document.correction.reason.help");
    private final ValidatedTextField serviceDateField = isoDateField("document.service.date.help");
    /**
     * Payment term in days. If it is empty, zero or negative, updateDueDate falls back to the
     * profile's default term.
     */
    private final ValidatedTextField paymentTermField = numericField("document.payment.term.help");
    private final JTextField dueDateField = field("document.due.date.help");
    private final JTextField taxReasonField = field("document.tax.reason.help");
    private final JTextArea noteArea = new JTextArea(3, 20);
    /**
     * Seven columns set in buildEditorPanel: text, quantity, unit, discount, price, tax rate and a
     * hidden catalog item id. Cells may hold numbers or strings depending on how a row was added,
     * so every reader converts them with String.valueOf before parsing.
     */
    private final DefaultTableModel lineModel = new DefaultTableModel();
    private final JTable lineTable = new JTable(lineModel);
    private final JLabel readinessLabel = new JLabel();
    private final JPanel readinessPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    /**
     * While selected, numberField is disabled and filled with the next number for the selected
     * type's prefix. When cleared, the user types the number.
     */
    private final JCheckBox autoNumberCheck = new JCheckBox();

    /**
     * build runs after super, so the store and i18n are available while the widgets are created
     * and filled.
     */
    public DocumentPanel(AppStore store, I18n i18n, Runnable onChange) {
        super(store, i18n);
        this.onChange = onChange;
        build();
    }

    private void build() {
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildSavedPanel(), buildEditorPanel());
        // The history column starts 300 pixels wide. Resize weight 0 gives all extra width to the
        // editor when the window grows.
        split.setDividerLocation(300);
        split.setResizeWeight(0.0);
        split.setOpaque(false);
        split.setBorder(null);
        split.setDividerSize(6);
        add(split, BorderLayout.CENTER);
        // The first document gets its due date once the profiles are loaded, as in newDocument().
        reload(); updateDueDate();
    }

    // ─── Linke Spalte: Verlauf ──────────────────────────────────────────────

    private JPanel buildSavedPanel() {
        // Tabelle
        histTable.setRowHeight(28);
        histTable.setShowGrid(false);
        histTable.setIntercellSpacing(new Dimension(0, 1));
        histTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        histTable.getTableHeader().setReorderingAllowed(false);
        histTable.setBackground(Theme.COLOR_SURFACE);
        histTable.setForeground(Theme.COLOR_ON_DARK);
        histTable.getTableHeader().setBackground(Theme.COLOR_HEADER_BG);
        histTable.getTableHeader().setForeground(Theme.COLOR_ON_DARK_MUTED);
        TableColumnModel cm = histTable.getColumnModel();
        cm.getColumn(0).setPreferredWidth(28); cm.getColumn(0).setMaxWidth(28);
        cm.getColumn(1).setPreferredWidth(120);
        cm.getColumn(2).setPreferredWidth(110);
        cm.getColumn(3).setPreferredWidth(200);
        // Creates a fresh label for each cell. Selected rows use the accent colour, other rows
        // alternate two backgrounds by even and odd index, the date column is muted and the badge
        // column is centred.
        histTable.setDefaultRenderer(Object.class, (tbl, val, sel, foc, row, col) -> {
            JLabel lbl = new JLabel(val == null ? "" : val.toString());
            lbl.setOpaque(true); lbl.setBorder(new EmptyBorder(0, 6, 0, 6));
            if (sel) { lbl.setBackground(Theme.COLOR_ACCENT); lbl.setForeground(Color.WHITE); }
            else {
                lbl.setBackground(row % 2 == 0 ? Theme.COLOR_SURFACE : Theme.COLOR_PAGE_BG);
                lbl.setForeground(col == 2 ? Theme.COLOR_MUTED : Theme.COLOR_ON_DARK);
            }
            if (col == 0) lbl.setHorizontalAlignment(SwingConstants.CENTER);
            return lbl;
        });

        JLabel histHeading = new JLabel(i18n.t("export.log.title"));
        histHeading.setFont(histHeading.getFont().deriveFont(Font.BOLD, 13f));
        histHeading.setBorder(new EmptyBorder(0, 2, 6, 0));

        // Buttons unten
        JButton openFileBtn = button("export.log.open", "export.log.open.help");
        openFileBtn.addActionListener(e -> openSelectedExport());
        JButton openFolderBtn = button("export.log.folder", "export.log.folder.help");
        openFolderBtn.addActionListener(e -> openExportFolder());
        // Three rows, one for each of the three buttons added below.
        JPanel histBtns = new JPanel(new GridLayout(3, 1, 0, 4));
        histBtns.setOpaque(false);
        histBtns.add(openFileBtn); histBtns.add(openFolderBtn);
        JButton exportCopyBtn = button("export.log.export.copy", "export.log.export.copy.help");
        exportCopyBtn.addActionListener(e -> exportCopyFromHistory());
        histBtns.add(exportCopyBtn);

        JScrollPane histScroll = new JScrollPane(histTable);
        histScroll.setBorder(null);
        histScroll.getViewport().setBackground(Theme.COLOR_SURFACE);

        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setOpaque(false);
        panel.setBorder(new EmptyBorder(0, 0, 0, 4));
        panel.add(histHeading, BorderLayout.NORTH);
        panel.add(histScroll,   BorderLayout.CENTER);
        panel.add(histBtns,     BorderLayout.SOUTH);
        return panel;
    }

    // ─── Rechte Spalte: Editor ──────────────────────────────────────────────

    private JPanel buildEditorPanel() {
        // LocalDate.toString gives yyyy-MM-dd, the form that updateDueDate's pattern and
        // LocalDate.parse expect.
        dateField.setText(LocalDate.now().toString());
        // The order of these items is a contract. selectedType and indexForType map indices 0 to 3
        // to INVOICE, DELIVERY_NOTE, CORRECTION and CANCELLATION, so adding or reordering an entry
        // means changing both switches.
        typeCombo.addItem(i18n.t("document.type.invoice"));
        typeCombo.addItem(i18n.t("document.type.delivery"));
        typeCombo.addItem(i18n.t("document.type.correction"));
        typeCombo.addItem(i18n.t("document.type.cancellation"));
        // Indices 0 to 4 map to STANDARD, SMALL_BUSINESS, REVERSE_CHARGE, TAX_EXEMPT and
        // INTRA_COMMUNITY in selectedTaxScheme and indexForTaxScheme, and both must follow any
        // change here.
        taxSchemeCombo.addItem(i18n.t("document.tax.standard"));
        taxSchemeCombo.addItem(i18n.t("document.tax.small.business"));
        taxSchemeCombo.addItem(i18n.t("document.tax.reverse.charge"));
        taxSchemeCombo.addItem(i18n.t("document.tax.exempt"));
        taxSchemeCombo.addItem(i18n.t("document.tax.intra.community"));
        // The type combo starts on the invoice entry, so the first number uses the INV- prefix.
        // Quote and order numbers run on their own sequences.
        numberField.setText(nextNumber("INV-"));
        quoteField.setText(nextQuoteNumber());
        orderField.setText(nextOrderNumber());

        // The seventh identifier carries a catalog item id for stock posting and is never shown;
        // its width is forced to 0 below.
        lineModel.setColumnIdentifiers(new Object[]{
            i18n.t("line.text"), i18n.t("line.qty"), i18n.t("line.unit"),
            i18n.t("line.discount"), i18n.t("line.price"), i18n.t("line.tax"), "catalogItemId"
        });
        lineTable.setRowHeight(Theme.TABLE_ROW_HEIGHT);
        lineTable.setToolTipText(i18n.t("document.lines.help"));
        lineTable.setShowGrid(false);
        lineTable.setIntercellSpacing(new Dimension(0, 1));
        // Quantity, discount, price and tax cells use NumericCellEditor, which refuses to commit
        // text that is not a decimal. Text and unit cells keep the default editor.
        lineTable.getColumnModel().getColumn(1).setCellEditor(new NumericCellEditor());
        lineTable.getColumnModel().getColumn(3).setCellEditor(new NumericCellEditor());
        lineTable.getColumnModel().getColumn(4).setCellEditor(new NumericCellEditor());
        lineTable.getColumnModel().getColumn(5).setCellEditor(new NumericCellEditor());
        lineTable.getColumnModel().getColumn(3).setPreferredWidth(60);
        lineTable.getColumnModel().getColumn(5).setPreferredWidth(60);
        // Min, max and preferred width must all be 0 to hide the column. It stays in the model, so
        // readDocument and correction copies still see the id.
        lineTable.getColumnModel().getColumn(6).setMinWidth(0);
        lineTable.getColumnModel().getColumn(6).setMaxWidth(0);
        lineTable.getColumnModel().getColumn(6).setPreferredWidth(0);

        // Recomputes the due date on every edit of the date or the term, including setText calls
        // in fillEditor and newDocument. Callers that want a stored due date therefore set
        // dueDateField after those fields.
        DocumentListener dueDateListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateDueDate(); }
            public void removeUpdate(DocumentEvent e) { updateDueDate(); }
            public void changedUpdate(DocumentEvent e) { updateDueDate(); }
        };
        dateField.getDocument().addDocumentListener(dueDateListener);
        paymentTermField.getDocument().addDocumentListener(dueDateListener);

        noteArea.setLineWrap(true); noteArea.setWrapStyleWord(true);
        noteArea.setToolTipText(i18n.t("document.note.help"));
        // The look and feel reads these client properties to show hint text in an empty field;
        // they do not change the field's value.
        noteArea.putClientProperty("JTextField.placeholderText", i18n.t("document.note.placeholder"));
        serviceDateField.putClientProperty("JTextField.placeholderText", i18n.t("document.service.date.placeholder"));
        paymentTermField.putClientProperty("JTextField.placeholderText", i18n.t("document.payment.term.placeholder"));
        dueDateField.putClientProperty("JTextField.placeholderText", i18n.t("document.due.date.placeholder"));
        quoteField.putClientProperty("JTextField.placeholderText", i18n.t("document.quote.placeholder"));
        orderField.putClientProperty("JTextField.placeholderText", i18n.t("document.order.placeholder"));
        taxReasonField.putClientProperty("JTextField.placeholderText", i18n.t("document.tax.reason.placeholder"));

        // ── Formular: je Zeile Label + Eingabe ──
        JPanel headerForm = formGrid();
        headerForm.add(label("document.type"));
        headerForm.add(withHelp(typeCombo, "document.type.help"));
        headerForm.add(label("document.profile"));
        headerForm.add(withHelp(profileCombo, "document.profile.help"));
        headerForm.add(label("document.customer"));
        headerForm.add(withHelp(customerCombo, "document.customer.help"));
        headerForm.add(label("document.number"));
        JPanel numberRow = new JPanel(new BorderLayout(6, 0));
        numberRow.setOpaque(false);
        // Automatic numbering is on at start, which is why numberField is disabled right after.
        autoNumberCheck.setSelected(true);
        autoNumberCheck.setOpaque(false);
        autoNumberCheck.setToolTipText("Automatisch hochzählen (deaktivieren für manuelle Eingabe)");
        numberField.setEnabled(false); // beim Start automatisch → nicht editierbar
        // Turning automatic numbering back on replaces whatever was typed with the next number for
        // the current type. Turning it off keeps the current text for editing.
        autoNumberCheck.addActionListener(e -> {
            boolean auto = autoNumberCheck.isSelected();
            numberField.setEnabled(!auto);
            if (auto) numberField.setText(nextNumber(prefixForSelectedType()));
        });
        // Typwechsel → bei Automatik neue Nummer
        typeCombo.addActionListener(e -> {
            // A manual number survives a type change; only automatic numbering regenerates it,
            // e.g. switching to the cancellation entry yields the next STO- number. A second
            // listener on this combo, added in installReadinessListeners, refreshes the readiness
            // badge.
            if (autoNumberCheck.isSelected())
                numberField.setText(nextNumber(prefixForSelectedType()));
        });
        numberRow.add(numberField, BorderLayout.CENTER);
        numberRow.add(autoNumberCheck, BorderLayout.EAST);
        headerForm.add(withHelp(numberRow, "document.number.help"));
        headerForm.add(label("document.date"));        headerForm.add(withHelp(dateField, "document.date.help"));
        headerForm.add(label("document.quote"));       headerForm.add(withHelp(quoteField, "document.quote.help"));
        headerForm.add(label("document.order"));       headerForm.add(withHelp(orderField, "document.order.help"));
        headerForm.add(label("document.original"));    headerForm.add(withHelp(originalNumberField, "document.original.help"));
        headerForm.add(label("document.correction.reason")); headerForm.add(withHelp(correctionReasonField, "document.correction.reason.help"));
        headerForm.add(label("document.service.date"));  headerForm.add(withHelp(serviceDateField, "document.service.date.help"));
        headerForm.add(label("document.payment.term"));  headerForm.add(withHelp(paymentTermField, "document.payment.term.help"));
        headerForm.add(label("document.due.date"));      headerForm.add(withHelp(dueDateField, "document.due.date.help"));
        headerForm.add(label("document.tax.scheme"));    headerForm.add(withHelp(taxSchemeCombo, "document.tax.scheme.help"));
        headerForm.add(label("document.tax.reason"));    headerForm.add(withHelp(taxReasonField, "document.tax.reason.help"));

        // Formular anheften (klemmt oben, wächst nicht)
        JPanel headerWrapper = new JPanel(new BorderLayout());
        headerWrapper.setOpaque(false);
        headerWrapper.setBorder(new EmptyBorder(0, 0, 0, 16));
        headerWrapper.add(headerForm, BorderLayout.NORTH);

        // Buttons
        JButton addCatalogBtn = button("add.catalog", "add.catalog.help");
        addCatalogBtn.addActionListener(e -> addFromCatalog());
        JButton addCustomBtn = button("add.custom", "add.custom.help");
        // Adds a blank row: quantity 1, unit pcs, no discount, price 0.00, tax 19 and an empty
        // catalog id, so applyInventoryPosting skips it.
        addCustomBtn.addActionListener(e -> lineModel.addRow(new Object[]{"Custom item", 1, "pcs", "0", "0.00", "19", ""}));
        newDocBtn = button("document.new", "document.new.help");
        newDocBtn.addActionListener(e -> newDocument());
        JButton saveBtn = button("save.document", "save.document.help");
        saveBtn.addActionListener(e -> saveDocument());
        JButton correctionBtn = button("document.correction.create", "document.correction.create.help");
        correctionBtn.addActionListener(e -> createCorrectionDraft(false));
        JButton cancellationBtn = button("document.cancellation.create", "document.cancellation.create.help");
        cancellationBtn.addActionListener(e -> createCorrectionDraft(true));
        pdfBtn = button("export.pdf", "export.pdf.help");
        pdfBtn.putClientProperty("JButton.buttonType", "primary");
        pdfBtn.addActionListener(e -> exportPdf());
        xmlBtn = button("export.xml", "export.xml.help");
        xmlBtn.addActionListener(e -> exportXml());
        installValidatorBtn = button("validator.install", "validator.install.help");
        installValidatorBtn.addActionListener(e -> installOrUpdateValidator());
        finalizeBtn = button("document.finalize", "document.finalize.help");
        finalizeBtn.addActionListener(e -> finalizeDocument());
        JButton newCustomerBtn = button("document.customer.new", "document.customer.new.help");
        newCustomerBtn.addActionListener(e -> createCustomer());

        JPanel actions = BusinessPanel.actionsPanel();
        // The buttons appear in this order; the PDF button is marked primary through its client
        // property.
        for (JButton btn : new JButton[]{newDocBtn, newCustomerBtn, addCatalogBtn, addCustomBtn, saveBtn, correctionBtn, cancellationBtn, finalizeBtn, pdfBtn, xmlBtn, installValidatorBtn})
            actions.add(btn);

        // Export-Ordner
        updateExportDirDisplay();
        // The folder is set only through the dialog or the reset button, never typed.
        // updateExportDirDisplay above has already filled the field.
        exportDirField.setEditable(false);
        exportDirField.setToolTipText(i18n.t("export.dir.help"));
        exportDirField.putClientProperty("JTextField.placeholderText", i18n.t("export.dir.placeholder"));
        JButton browseDirBtn = button("export.dir.browse", "export.dir.browse.help");
        browseDirBtn.addActionListener(e -> chooseExportDir());
        JButton resetDirBtn = button("export.dir.reset", "export.dir.reset.help");
        resetDirBtn.addActionListener(e -> resetExportDir());
        JPanel dirBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        dirBtns.setOpaque(false);
        dirBtns.add(browseDirBtn); dirBtns.add(resetDirBtn);
        JPanel exportDirRow = new JPanel(new BorderLayout(6, 0));
        exportDirRow.setOpaque(false);
        exportDirRow.setBorder(new EmptyBorder(4, 0, 6, 0));
        exportDirRow.add(label("export.dir"), BorderLayout.WEST);
        exportDirRow.add(withHelp(exportDirField, "export.dir.help"), BorderLayout.CENTER);
        exportDirRow.add(dirBtns, BorderLayout.EAST);

        // Readiness-Anzeige
        buildReadinessPanel();

        // ── Zusammenbau: Nord (Titel + Export-Ordner) ───────────────────
        JPanel titleAndStatus = new JPanel(new BorderLayout(12, 0));
        titleAndStatus.setOpaque(false);
        titleAndStatus.add(section("document.title", "document.intro"), BorderLayout.CENTER);
        titleAndStatus.add(readinessPanel, BorderLayout.EAST);
        JPanel northBlock = new JPanel(new BorderLayout(0, 6));
        northBlock.setOpaque(false);
        northBlock.add(titleAndStatus, BorderLayout.NORTH);
        northBlock.add(exportDirRow, BorderLayout.SOUTH);

        // Nord | Formular links | Tabelle + Notiz Mitte | Buttons Süd
        JLabel noteLabel = label("document.note");
        JScrollPane noteScroll = new JScrollPane(noteArea);
        // Width 0 lets BorderLayout stretch the note to the full width while the height stays near
        // three lines.
        noteScroll.setPreferredSize(new Dimension(0, 72));
        JPanel tableAndNote = new JPanel(new BorderLayout(0, 4));
        tableAndNote.setOpaque(false);
        tableAndNote.add(new JScrollPane(lineTable), BorderLayout.CENTER);
        // Note label and area wrapped in a panel: the text area will
        // expand horizontally, while the label remains aligned left.
        JPanel noteSouth = new JPanel(new BorderLayout(0, 2));
        noteSouth.setOpaque(false);
        noteSouth.add(labelWithHelp(noteLabel, "document.note.help"), BorderLayout.NORTH);
        noteSouth.add(noteScroll, BorderLayout.CENTER);
        tableAndNote.add(noteSouth, BorderLayout.SOUTH);

        JPanel editor = BusinessPanel.centerPanel();
        editor.add(northBlock, BorderLayout.NORTH);
        editor.add(headerWrapper, BorderLayout.WEST);
        editor.add(tableAndNote, BorderLayout.CENTER);
        editor.add(actions, BorderLayout.SOUTH);

        // Listeners are added only after every watched component exists. The first badge update is
        // queued with invokeLater so it runs after construction finishes, by which time build has
        // called reload and filled the profile and customer combos.
        installReadinessListeners();
        SwingUtilities.invokeLater(this::updateReadinessIndicator);
        return editor;
    }

    /**
     * removeAll lets this be called again without adding the label and badge twice.
     */
    private void buildReadinessPanel() {
        readinessPanel.setOpaque(false);
        readinessPanel.setBorder(new EmptyBorder(0, 12, 8, 0));
        readinessLabel.setOpaque(true);
        readinessLabel.setBorder(new EmptyBorder(6, 12, 6, 12));
        readinessLabel.setFont(readinessLabel.getFont().deriveFont(Font.BOLD, 12f));
        readinessPanel.removeAll();
        readinessPanel.add(label("document.readiness"));
        readinessPanel.add(readinessLabel);
    }

    /**
     * Puts the input in the centre and a help button on the right, so every form row has the same
     * shape.
     */
    private JPanel withHelp(Component input, String helpKey) {
        JPanel row = new JPanel(new BorderLayout(6, 0));
        row.setOpaque(false); row.add(input, BorderLayout.CENTER);
        row.add(helpButton(helpKey), BorderLayout.EAST);
        return row;
    }

    private JPanel labelWithHelp(JLabel label, String helpKey) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        row.setOpaque(false); row.add(label); row.add(helpButton(helpKey));
        return row;
    }

    /**
     * The help text appears both as a tooltip and, on click, in an information dialog. The button
     * is not focusable, so tabbing moves only between inputs.
     */
    private JButton helpButton(String helpKey) {
        JButton btn = new JButton("?");
        btn.setMargin(new Insets(0, 0, 0, 0));
        btn.setPreferredSize(new Dimension(24, 24));
        btn.setFocusable(false);
        btn.setToolTipText(i18n.t(helpKey));
        btn.addActionListener(e -> JOptionPane.showMessageDialog(this,
            i18n.t(helpKey), i18n.t("field.help.title"), JOptionPane.INFORMATION_MESSAGE));
        return btn;
    }

    /**
     * Any change to a field, a line cell, the row count or a combo reruns both validators through
     * updateReadinessIndicator, so the badge follows every keystroke.
     */
    private void installReadinessListeners() {
        DocumentListener l = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateReadinessIndicator(); }
            public void removeUpdate(DocumentEvent e) { updateReadinessIndicator(); }
            public void changedUpdate(DocumentEvent e) { updateReadinessIndicator(); }
        };
        for (JTextField field : new JTextField[]{numberField, dateField, quoteField, orderField,
            originalNumberField, correctionReasonField, serviceDateField, paymentTermField,
            dueDateField, taxReasonField}) {
            field.getDocument().addDocumentListener(l);
        }
        noteArea.getDocument().addDocumentListener(l);
        lineModel.addTableModelListener(e -> updateReadinessIndicator());
        typeCombo.addActionListener(e -> updateReadinessIndicator());
        profileCombo.addActionListener(e -> updateReadinessIndicator());
        customerCombo.addActionListener(e -> updateReadinessIndicator());
        taxSchemeCombo.addActionListener(e -> updateReadinessIndicator());
    }

    /**
     * Due date is the issue date plus the term in days; a term of 30 gives the date 30 days later.
     * An empty, zero or negative term uses the selected profile's paymentTermDays, or 14 when no
     * profile is selected. A term that is not an integer, or a date such as month 13 that fits the
     * pattern but does not parse, throws, and the catch leaves the due date as it was.
     */
    private void updateDueDate() {
        if (editorLocked) return;
        String dateTxt = dateField.getText().trim();
        String termTxt = paymentTermField.getText().trim();
        // The text must have the yyyy-MM-dd shape before parsing, so a partly typed date leaves
        // the due date unchanged.
        if (dateTxt.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                int days = termTxt.isEmpty() ? 0 : Integer.parseInt(termTxt);
                if (days <= 0) { BusinessProfile prof = (BusinessProfile) profileCombo.getSelectedItem(); days = prof != null ? prof.paymentTermDays : 14; }
                dueDateField.setText(LocalDate.parse(dateTxt).plusDays(days).toString());
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void reload() {
        // Refilling the combos fires their action listeners, which refresh the badge. Afterwards
        // the first profile and first customer are selected, so an earlier choice is not kept.
        profileCombo.removeAllItems(); store.businessProfiles.forEach(profileCombo::addItem);
        customerCombo.removeAllItems(); store.customers.forEach(customerCombo::addItem);
        reloadExportHistory();
        SwingUtilities.invokeLater(this::updateReadinessIndicator);
    }

    private void loadSelectedDocument() {}
    @SuppressWarnings("unused")
    private void convertSelected(String targetType) {}

    /**
     * Puts an imported document into an unlocked editor. A missing or blank number is replaced by
     * the next INV- number, and a missing type opens it as an invoice.
     */
    public void openImportedDocument(InvoiceDocument doc) {
        String number = doc.number != null && !doc.number.isBlank() ? doc.number : nextNumber("INV-");
        fillEditor(doc, doc.type != null ? doc.type : "INVOICE", number);
        // The import keeps its own issue date; its due date is written again after the date's
        // listener has recomputed one.
        if (doc.date != null && !doc.date.isBlank()) {
            // Setting the date fires the due-date listener, so the imported due date is written
            // afterwards to win. Without a date, fillEditor's today's date and the document's own
            // due date stay.
            dateField.setText(doc.date); dueDateField.setText(doc.dueDate != null ? doc.dueDate : "");
        }
        // Also clears any lock left by an earlier finalized document.
        setEditorLocked(false);
    }

    /**
     * Copies a document into the editor for further editing. The type is selected first because
     * that fires the automatic-number listener while the box may still be ticked, and the number
     * set afterwards overwrites that result. setSelected fires no action event, so numberField is
     * enabled explicitly. The date is always reset to today; callers that keep another date set it
     * again afterwards.
     */
    private void fillEditor(InvoiceDocument source, String type, String number) {
        typeCombo.setSelectedIndex(indexForType(type));
        autoNumberCheck.setSelected(false);
        numberField.setEnabled(true);
        numberField.setText(number); dateField.setText(LocalDate.now().toString());
        quoteField.setText(source.quoteNumber != null ? source.quoteNumber : "");
        orderField.setText(source.orderNumber != null ? source.orderNumber : "");
        originalNumberField.setText(source.originalDocumentNumber != null ? source.originalDocumentNumber : "");
        correctionReasonField.setText(source.correctionReason != null ? source.correctionReason : "");
        serviceDateField.setText(source.serviceDate != null ? source.serviceDate : "");
        paymentTermField.setText(source.paymentTermDays > 0 ? String.valueOf(source.paymentTermDays) : "");
        dueDateField.setText(source.dueDate != null ? source.dueDate : "");
        // A null scheme maps to STANDARD, and an unknown one also falls to index 0.
        taxSchemeCombo.setSelectedIndex(indexForTaxScheme(source.taxScheme));
        taxReasonField.setText(source.taxExemptionReason != null ? source.taxExemptionReason : "");
        noteArea.setText(source.note != null ? source.note : "");
        // Profile and customer are matched by id. When none matches, the combo keeps its current
        // selection.
        for (int i = 0; i < profileCombo.getItemCount(); i++)
            if (profileCombo.getItemAt(i).id.equals(source.businessProfileId)) { profileCombo.setSelectedIndex(i); break; }
        for (int i = 0; i < customerCombo.getItemCount(); i++)
            if (customerCombo.getItemAt(i).id.equals(source.customerId)) { customerCombo.setSelectedIndex(i); break; }
        while (lineModel.getRowCount() > 0) lineModel.removeRow(0);
        // Numbers enter the table as plain strings, e.g. 1E+1 as 10, so the numeric editors and
        // readDocument can parse them. A null, zero or negative discount is shown as 0.
        for (InvoiceLine line : source.lines) {
            String disc = (line.discount != null && line.discount.compareTo(BigDecimal.ZERO) > 0)
                    ? line.discount.toPlainString() : "0";
            lineModel.addRow(new Object[]{line.text, line.quantity.toPlainString(), line.unit, disc,
                    line.unitPrice.toPlainString(), line.taxRate.toPlainString(), line.catalogItemId});
        }
    }

    /**
     * Shows the catalog items in a selection dialog with the first one preselected. Cancelling, or
     * an empty catalog, returns null and adds nothing.
     */
    private void addFromCatalog() {
        CatalogItem item = (CatalogItem) JOptionPane.showInputDialog(this, i18n.t("choose.catalog"),
            i18n.t("add.catalog"), JOptionPane.PLAIN_MESSAGE, null,
            store.catalogItems.toArray(), store.catalogItems.isEmpty() ? null : store.catalogItems.get(0));
        if (item != null) {
            // The row text is the name alone when the description is blank, otherwise name, dash
            // and description. Price and tax rate go into the row as stored on the item and are
            // converted with String.valueOf when read. The item id goes into the hidden column for
            // stock posting.
            String desc = (item.description == null || item.description.isBlank())
                ? item.name : item.name + " - " + item.description;
            lineModel.addRow(new Object[]{desc, 1,
                item.unit != null && !item.unit.isBlank() ? item.unit : "pcs", "0", item.unitPrice, item.taxRate, item.id});
        }
    }

    /**
     * Asks for the customer fields one dialog at a time. Cancelling or leaving the name blank
     * stops before anything is stored, while cancelling a later prompt leaves that field null. The
     * customer is saved at once, and onChange runs before it is selected.
     */
    private void createCustomer() {
        Customer customer = new Customer();
        customer.name = JOptionPane.showInputDialog(this, i18n.t("customer.name"));
        if (customer.name == null || customer.name.isBlank()) return;
        customer.address = JOptionPane.showInputDialog(this, i18n.t("customer.address"));
        customer.email = JOptionPane.showInputDialog(this, i18n.t("customer.email"));
        customer.vatId = JOptionPane.showInputDialog(this, i18n.t("customer.vat"));
        store.customers.add(customer); store.saveAll(); onChange.run();
        customerCombo.setSelectedItem(customer);
    }

    // ─── READ DOCUMENT ──────────────────────────────────────────────────────

    private InvoiceDocument readDocument() {
        // Checks run in this order: number, date, at least one line, the term, profile and
        // customer, then each line. Each failure throws IllegalStateException with a translated
        // message, which every caller catches and passes to showError. forceValidate makes fields
        // the user never touched report too.
        numberField.forceValidate(); dateField.forceValidate();
        if (!numberField.isInputValid()) throw new IllegalStateException(i18n.t("validation.number.required"));
        if (!dateField.isInputValid()) throw new IllegalStateException(i18n.t("validation.date"));
        if (lineModel.getRowCount() == 0) throw new IllegalStateException(i18n.t("validation.lines.empty"));
        InvoiceDocument doc = new InvoiceDocument();
        doc.type = selectedType(); doc.number = numberField.getText().trim(); doc.date = dateField.getText().trim();
        doc.quoteNumber = quoteField.getText().trim(); doc.orderNumber = orderField.getText().trim();
        doc.originalDocumentNumber = originalNumberField.getText().trim();
        doc.correctionReason = correctionReasonField.getText().trim();
        doc.serviceDate = serviceDateField.getText().trim();
        String termTxt = paymentTermField.getText().trim();
        // The term field may be empty, giving 0. Text that is not an int throws
        // NumberFormatException, which the callers also catch.
        doc.paymentTermDays = termTxt.isEmpty() ? 0 : Integer.parseInt(termTxt);
        doc.dueDate = dueDateField.getText().trim();
        doc.taxScheme = selectedTaxScheme(); doc.taxExemptionReason = taxReasonField.getText().trim();
        doc.note = noteArea.getText().trim();
        doc.businessProfileId = requireProfile().id; doc.customerId = requireCustomer().id;
        for (int i = 0; i < lineModel.getRowCount(); i++) {
            String qtyStr = String.valueOf(lineModel.getValueAt(i, 1));
            String discStr = String.valueOf(lineModel.getValueAt(i, 3));
            String priceStr = String.valueOf(lineModel.getValueAt(i, 4));
            String taxStr = String.valueOf(lineModel.getValueAt(i, 5));
            // Quantity, price and tax must be decimals. The message names the one-based row, so a
            // bad quantity in the third row reports (row 3).
            if (!isValidDecimal(qtyStr) || !isValidDecimal(priceStr) || !isValidDecimal(taxStr))
                throw new IllegalStateException(i18n.t("validation.line.invalid") + " (row " + (i + 1) + ")");
            InvoiceLine line = new InvoiceLine();
            // Empty cells (null from an import or snapshot) stay empty, not the text "null".
            line.text = java.util.Objects.toString(lineModel.getValueAt(i, 0), "");
            line.quantity = MoneyUtil.parse(qtyStr);
            line.unit = java.util.Objects.toString(lineModel.getValueAt(i, 2), "");
            // The discount is optional: text that is not a decimal, including an empty cell,
            // becomes zero instead of failing.
            line.discount = isValidDecimal(discStr) ? MoneyUtil.parse(discStr) : BigDecimal.ZERO;
            line.unitPrice = MoneyUtil.parse(priceStr);
            line.taxRate = MoneyUtil.parse(taxStr);
            if (lineModel.getColumnCount() > 6) line.catalogItemId = java.util.Objects.toString(lineModel.getValueAt(i, 6), "");
            doc.lines.add(line);
        }
        return doc;
    }

    /** Prüft ob ein String eine gültige Dezimalzahl ist (auch mit Komma statt Punkt). */
    private static boolean isValidDecimal(String text) {
        // Accepts a comma as the decimal mark: "1,5" becomes "1.5" and passes, and "1e3" passes as
        // BigDecimal notation. "1.000,50" becomes "1.000.50" and fails. Null and blank fail.
        if (text == null || text.isBlank()) return false;
        try { new BigDecimal(text.replace(',', '.').trim()); return true; }
        catch (NumberFormatException e) { return false; }
    }

    /**
     * Throws with the missing-profile message, which readDocument and the exports rely on to
     * abort.
     */
    private BusinessProfile requireProfile() {
        BusinessProfile p = (BusinessProfile) profileCombo.getSelectedItem();
        if (p == null) throw new IllegalStateException(i18n.t("missing.profile"));
        return p;
    }

    private Customer requireCustomer() {
        Customer c = (Customer) customerCombo.getSelectedItem();
        if (c == null) throw new IllegalStateException(i18n.t("missing.customer"));
        return c;
    }

    /**
     * Saves the editor as an unlocked draft. A locked document with the same number, compared
     * ignoring case, blocks the save with a warning. An unlocked draft with that number is
     * replaced, so saving twice keeps one entry.
     */
    private void saveDocument() {
        try {
            InvoiceDocument doc = readDocument();
            for (InvoiceDocument existing : store.documents)
                if (existing.locked && existing.number.equalsIgnoreCase(doc.number)) {
                    JOptionPane.showMessageDialog(this, i18n.t("document.number.taken").replace("{0}", doc.number), null, JOptionPane.WARNING_MESSAGE);
                    return;
                }
            store.documents.removeIf(d -> !d.locked && d.number.equalsIgnoreCase(doc.number));
            store.documents.add(doc); store.saveAll(); onChange.run();
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Builds a correction or cancellation of the current document, from the stored locked document
     * when the editor is locked and from the validated fields otherwise. The draft replaces the
     * editor contents with manual numbering in an unlocked editor, and is not stored until saved.
     */
    private void createCorrectionDraft(boolean cancellation) {
        try {
            InvoiceDocument source = editorLocked ? requireLockedDoc() : readDocument();
            InvoiceDocument draft = copyForCorrection(source, cancellation);
            fillEditor(draft, draft.type, draft.number);
            originalNumberField.setText(source.number); correctionReasonField.setText(draft.correctionReason);
            autoNumberCheck.setSelected(false); numberField.setEnabled(true);
            setEditorLocked(false);
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Copies header data and lines into a new document numbered from the COR- or STO- sequence and
     * dated today. Service date and due date are not carried over. Correction and cancellation
     * differ only in type, prefix and reason text, and the reason text is also used as the note.
     */
    private InvoiceDocument copyForCorrection(InvoiceDocument source, boolean cancellation) {
        InvoiceDocument draft = new InvoiceDocument();
        draft.type = cancellation ? "CANCELLATION" : "CORRECTION";
        draft.number = nextNumber(cancellation ? "STO-" : "COR-"); draft.date = LocalDate.now().toString();
        draft.quoteNumber = source.quoteNumber; draft.orderNumber = source.orderNumber;
        draft.originalDocumentNumber = source.number;
        draft.correctionReason = cancellation ? "Cancellation of invoice " + source.number : "Correction of invoice " + source.number;
        draft.note = draft.correctionReason; draft.businessProfileId = source.businessProfileId;
        draft.customerId = source.customerId; draft.paymentTermDays = source.paymentTermDays;
        draft.taxScheme = source.taxScheme; draft.taxExemptionReason = source.taxExemptionReason;
        for (InvoiceLine sourceLine : source.lines) {
            InvoiceLine line = new InvoiceLine();
            // Every quantity becomes negative whatever its sign: 3 becomes -3 and -2 stays -2, so
            // the copy reverses the original amounts.
            line.text = sourceLine.text; line.quantity = sourceLine.quantity.abs().negate();
            line.unit = sourceLine.unit; line.discount = sourceLine.discount;
            line.unitPrice = sourceLine.unitPrice; line.taxRate = sourceLine.taxRate;
            line.catalogItemId = sourceLine.catalogItemId; draft.lines.add(line);
        }
        return draft;
    }

    /**
     * Clears the editor for a new document of the currently selected type. Type, profile and
     * customer stay as they are, the tax scheme returns to the first entry and automatic numbering
     * is switched on.
     */
    private void newDocument() {
        autoNumberCheck.setSelected(true);
        numberField.setEnabled(false);
        // Computed before the fields are cleared, from the numbers already in the store.
        String nextNum = nextNumber(prefixForSelectedType());
        while (lineModel.getRowCount() > 0) lineModel.removeRow(0);
        numberField.setText(nextNum); dateField.setText(LocalDate.now().toString());
        quoteField.setText(nextQuoteNumber()); orderField.setText(nextOrderNumber());
        originalNumberField.setText(""); correctionReasonField.setText(""); serviceDateField.setText("");
        paymentTermField.setText(""); dueDateField.setText(""); taxSchemeCombo.setSelectedIndex(0);
        taxReasonField.setText(""); noteArea.setText("");
        // Unlocking comes before updateDueDate because updateDueDate does nothing while locked.
        // The date change above may have run while the editor was still locked, and here the empty
        // due date is filled from the profile's default term.
        setEditorLocked(false); updateDueDate();
    }

    // ─── FINALIZE ───────────────────────────────────────────────────────────

    private void finalizeDocument() {
        // Finalizing needs a number, valid fields and a confirmed checklist. Then come the user's
        // yes, stock posting, hashing, saving and an audit entry, and the editor is locked last.
        // Any refusal before the stock step returns without touching the store.
        String num = numberField.getText().trim();
        if (num.isBlank()) {
            JOptionPane.showMessageDialog(this, i18n.t("validation.number.required"));
            return;
        }
        String msg = i18n.t("document.finalize.confirm").replace("{0}", num);
        // Mandatory-Check
        try {
            // This readDocument result only feeds the checklist. The loop below finalizes a stored
            // document in its stored form, so edits not yet saved do not reach it.
            InvoiceDocument doc = readDocument();
            if (!confirmMandatoryChecklist(doc, requireProfile(), requireCustomer(),
                    i18n.t("mandatory.checklist.finalize.ok"))) return;
        } catch (Exception ex) { showError(ex); return; }

        int choice = JOptionPane.showConfirmDialog(this, msg, i18n.t("document.finalize"),
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) return;

        // Every stored document whose number matches, ignoring case, is posted and hashed. A
        // failed stock check returns before that document is hashed and before saving.
        boolean found = false;
        for (InvoiceDocument doc : store.documents) {
            if (doc.number.equalsIgnoreCase(num)) {
                if (!applyInventoryPosting(doc)) return;
                doc.finalizeWithHash();
                found = true;
            }
        }
        // With no stored match, the editor is read again, posted, hashed and stored in place of
        // any unlocked draft with the same number.
        if (!found) {
            try {
                InvoiceDocument doc = readDocument();
                if (!applyInventoryPosting(doc)) return;
                doc.finalizeWithHash();
                store.documents.removeIf(d -> !d.locked && d.number.equalsIgnoreCase(doc.number));
                store.documents.add(doc);
            } catch (Exception ex) { showError(ex); return; }
        }
        // Stock changes and the hash are persisted together, only here.
        store.saveAll();
        store.audit("DOCUMENT_FINALIZED", num, "Document locked with immutable hash.");
        onChange.run();
        setEditorLocked(true);
    }

    /**
     * Subtracts invoice quantities from the stock of physical catalog items and returns false only
     * on a shortage, after a warning. Other document types, lines without a catalog id, unknown
     * items and items of other types are left alone. A document already posted returns true at
     * once.
     */
    private boolean applyInventoryPosting(InvoiceDocument doc) {
        if (doc.stockPosted || !"INVOICE".equals(doc.type)) return true;
        for (InvoiceLine line : doc.lines) {
            if (line.catalogItemId == null || line.catalogItemId.isBlank()) continue;
            CatalogItem item = store.catalogItems.stream().filter(c -> c.id.equals(line.catalogItemId)).findFirst().orElse(null);
            if (item == null || !"PHYSICAL_GOOD".equals(item.itemType)) continue;
            BigDecimal stock = item.stockQuantity == null ? BigDecimal.ZERO : item.stockQuantity;
            // Every line is checked before any stock is changed, against the quantity of all lines
            // of the same item. A shortage, for example stock 5 against lines of 4 and 3,
            // therefore leaves all items untouched and blocks finalizing.
            BigDecimal needed = doc.lines.stream().filter(l -> line.catalogItemId.equals(l.catalogItemId))
                    .map(l -> l.quantity).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (stock.compareTo(needed) < 0) {
                JOptionPane.showMessageDialog(this,
                    i18n.t("inventory.stock.low").replace("{0}", item.name)
                        .replace("{1}", stock.toPlainString())
                        .replace("{2}", needed.toPlainString()),
                    i18n.t("inventory.title"), JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        // This second pass runs only after every item passed, so stock is either fully posted or
        // not touched: stock 10 with lines of 4 and 3 ends at 3. A null stock counts as 0.
        for (InvoiceLine line : doc.lines) {
            if (line.catalogItemId == null || line.catalogItemId.isBlank()) continue;
            CatalogItem item = store.catalogItems.stream().filter(c -> c.id.equals(line.catalogItemId)).findFirst().orElse(null);
            if (item == null || !"PHYSICAL_GOOD".equals(item.itemType)) continue;
            BigDecimal stock = item.stockQuantity == null ? BigDecimal.ZERO : item.stockQuantity;
            item.stockQuantity = stock.subtract(line.quantity);
        }
        // Marks the document so a later finalize of the same document does not subtract again. The
        // caller saves the changed stock.
        doc.stockPosted = true;
        return true;
    }

    // ─── HELPERS ────────────────────────────────────────────────────────────

    private String nextNumber(String prefix) {
        return nextDocFieldNumber(prefix, d -> d.number);
    }

    /**
     * Index -1, when nothing is selected, also falls to INVOICE.
     */
    private String selectedType() {
        return switch (typeCombo.getSelectedIndex()) {
            case 1 -> "DELIVERY_NOTE";
            case 2 -> "CORRECTION";
            case 3 -> "CANCELLATION";
            default -> "INVOICE";
        };
    }

    private String selectedTaxScheme() {
        return switch (taxSchemeCombo.getSelectedIndex()) {
            case 1 -> "SMALL_BUSINESS";
            case 2 -> "REVERSE_CHARGE";
            case 3 -> "TAX_EXEMPT";
            case 4 -> "INTRA_COMMUNITY";
            default -> "STANDARD";
        };
    }

    private int indexForTaxScheme(String scheme) {
        return switch (scheme == null ? "STANDARD" : scheme) {
            case "SMALL_BUSINESS" -> 1;
            case "REVERSE_CHARGE" -> 2;
            case "TAX_EXEMPT" -> 3;
            case "INTRA_COMMUNITY" -> 4;
            default -> 0;
        };
    }

    // ─── READINESS ──────────────────────────────────────────────────────────

    private void updateReadinessIndicator() {
        if (readinessLabel == null) return;
        // The badge has three states. It is green when both the legal checks and the e-invoice
        // preflight pass, and orange when only the legal checks pass. It is red whenever the legal
        // checks fail, whatever the preflight says.
        InvoiceDocument draft = draftDocumentForStatus();
        BusinessProfile profile = (BusinessProfile) profileCombo.getSelectedItem();
        Customer customer = (Customer) customerCombo.getSelectedItem();
        List<String> pdfFindings = InvoiceLegalValidator.validate(draft, profile, customer);
        List<String> xmlFindings = XRechnungPreflightValidator.validate(draft, profile, customer);
        boolean pdfOk = pdfFindings.isEmpty(), xmlOk = xmlFindings.isEmpty();
        String text; Color bg;
        if (pdfOk && xmlOk) { text = i18n.t("document.readiness.all.ok"); bg = new Color(46, 125, 50); }
        else if (pdfOk)     { text = i18n.t("document.readiness.pdf.ok");  bg = new Color(245, 124, 0); }
        else                { text = i18n.t("document.readiness.missing"); bg = new Color(198, 40, 40); }
        readinessLabel.setText(text); readinessLabel.setForeground(Color.WHITE); readinessLabel.setBackground(bg);
        readinessLabel.setToolTipText(readinessTooltip(pdfFindings, xmlFindings));
    }

    /**
     * Reads the same fields as readDocument but never throws, so the badge can judge a half-filled
     * form. Numbers and terms that do not parse become 0, and a missing profile or customer
     * becomes an empty id.
     */
    private InvoiceDocument draftDocumentForStatus() {
        InvoiceDocument doc = new InvoiceDocument();
        doc.type = selectedType(); doc.number = numberField.getText().trim();
        doc.date = dateField.getText().trim(); doc.quoteNumber = quoteField.getText().trim();
        doc.orderNumber = orderField.getText().trim(); doc.originalDocumentNumber = originalNumberField.getText().trim();
        doc.correctionReason = correctionReasonField.getText().trim(); doc.serviceDate = serviceDateField.getText().trim();
        String termTxt = paymentTermField.getText().trim();
        doc.paymentTermDays = isValidInteger(termTxt) ? Integer.parseInt(termTxt) : 0;
        doc.dueDate = dueDateField.getText().trim(); doc.taxScheme = selectedTaxScheme();
        doc.taxExemptionReason = taxReasonField.getText().trim(); doc.note = noteArea.getText().trim();
        BusinessProfile profile = (BusinessProfile) profileCombo.getSelectedItem();
        Customer customer = (Customer) customerCombo.getSelectedItem();
        doc.businessProfileId = profile == null ? "" : profile.id;
        doc.customerId = customer == null ? "" : customer.id;
        for (int i = 0; i < lineModel.getRowCount(); i++) {
            InvoiceLine line = new InvoiceLine();
            line.text = String.valueOf(lineModel.getValueAt(i, 0));
            line.quantity = parseOrZero(String.valueOf(lineModel.getValueAt(i, 1)));
            line.unit = String.valueOf(lineModel.getValueAt(i, 2));
            line.discount = parseOrZero(String.valueOf(lineModel.getValueAt(i, 3)));
            line.unitPrice = parseOrZero(String.valueOf(lineModel.getValueAt(i, 4)));
            line.taxRate = parseOrZero(String.valueOf(lineModel.getValueAt(i, 5)));
            if (lineModel.getColumnCount() > 6) line.catalogItemId = String.valueOf(lineModel.getValueAt(i, 6));
            doc.lines.add(line);
        }
        return doc;
    }

    /**
     * Lists the legal findings when there are any, and the preflight findings only when the legal
     * checks pass, matching the badge colour. At most eight lines are shown: eleven findings give
     * eight lines and a final "...". Swing tooltips break lines only in HTML text, hence the
     * markup.
     */
    private String readinessTooltip(List<String> pdfFindings, List<String> xmlFindings) {
        if (pdfFindings.isEmpty() && xmlFindings.isEmpty()) return i18n.t("document.readiness.tooltip.ok");
        List<String> all = new ArrayList<>();
        if (!pdfFindings.isEmpty()) all.addAll(pdfFindings);
        if (pdfFindings.isEmpty() && !xmlFindings.isEmpty()) all.addAll(xmlFindings);
        StringBuilder html = new StringBuilder("<html>");
        html.append(i18n.t("document.readiness.tooltip.missing")).append("<br>");
        all.stream().limit(8).forEach(s -> html.append("- ").append(s).append("<br>"));
        if (all.size() > 8) html.append("...").append("<br>");
        html.append("</html>");
        return html.toString();
    }

    /**
     * Used only for the badge: "abc" and blank give 0 where readDocument would refuse.
     */
    private static BigDecimal parseOrZero(String text) {
        return isValidDecimal(text) ? MoneyUtil.parse(text) : BigDecimal.ZERO;
    }

    /**
     * Trims first, so " 30 " is valid; "30.5" and values beyond int range are not.
     */
    private static boolean isValidInteger(String text) {
        if (text == null || text.isBlank()) return false;
        try { Integer.parseInt(text.trim()); return true; } catch (NumberFormatException e) { return false; }
    }

    private int indexForType(String type) {
        return switch (type) {
            case "DELIVERY_NOTE" -> 1;
            case "CORRECTION" -> 2;
            case "CANCELLATION" -> 3;
            default -> 0;
        };
    }

    private String prefixForSelectedType() { return prefixForType(selectedType()); }

    /**
     * Prefixes of the automatic numbers per type. Changing one starts a new sequence, since
     * nextDocFieldNumber only counts values with the given prefix.
     */
    private String prefixForType(String type) {
        return switch (type) {
            case "DELIVERY_NOTE" -> "DN-";
            case "CORRECTION" -> "COR-";
            case "CANCELLATION" -> "STO-";
            default -> "INV-";
        };
    }

    /**
     * Quote numbers run on their own ANG- sequence, taken from the quote numbers of stored
     * documents; order numbers below use BO-.
     */
    private String nextQuoteNumber() {
        return nextDocFieldNumber("ANG-", d -> d.quoteNumber);
    }

    private String nextOrderNumber() {
        return nextDocFieldNumber("BO-", d -> d.orderNumber);
    }

    /**
     * Allgemeine Hilfsmethode für fortlaufende Nummern aus einem Dokumentfeld.
     * Scannt alle Dokumente, extrahiert die Zahl nach dem letzten Bindestrich des Feldwerts
     * und gibt die nächste Nummer im Format {@code prefix + yyyyMMdd + "-NNN"} zurück.
     */
    private String nextDocFieldNumber(String prefix, Function<InvoiceDocument, String> getter) {
        // The counter is the highest number after the last dash of any stored value with the
        // prefix, across all days, and does not reset when the date changes. If INV-yyyyMMdd-012
        // from an earlier day is stored, today's next number ends in -013.
        String datePart = DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.now());
        int max = 0;
        for (InvoiceDocument doc : store.documents) {
            String val = getter.apply(doc);
            // Only store.documents is scanned, so numbers that exist only in export records or in
            // unsaved edits do not count.
            if (val == null || !val.startsWith(prefix)) continue;
            String tail = val.substring(prefix.length());
            // Values without a dash after the prefix, such as INV-7, are skipped. A tail that is
            // not a number, such as the KOPIE in INV-x-003-KOPIE, fails to parse and is skipped.
            int dash = tail.lastIndexOf('-');
            if (dash < 0) continue;
            try {
                int n = Integer.parseInt(tail.substring(dash + 1));
                if (n > max) max = n;
            } catch (NumberFormatException ignored) {}
        }
        // Pads to three digits, so a maximum of 41 gives -042; past 999 the number grows to four
        // digits.
        return String.format("%s%s-%03d", prefix, datePart, max + 1);
    }

    /**
     * Enables or disables every input together. numberField is editable only when the editor is
     * unlocked and numbering is manual, and Finalize is off while locked.
     */
    private void setEditorLocked(boolean locked) {
        editorLocked = locked;
        typeCombo.setEnabled(!locked); profileCombo.setEnabled(!locked); customerCombo.setEnabled(!locked);
        autoNumberCheck.setEnabled(!locked); numberField.setEnabled(!locked && !autoNumberCheck.isSelected());
        dateField.setEnabled(!locked); quoteField.setEnabled(!locked); orderField.setEnabled(!locked);
        originalNumberField.setEnabled(!locked); correctionReasonField.setEnabled(!locked);
        serviceDateField.setEnabled(!locked); paymentTermField.setEnabled(!locked);
        dueDateField.setEnabled(!locked); taxSchemeCombo.setEnabled(!locked);
        taxReasonField.setEnabled(!locked); noteArea.setEnabled(!locked);
        lineTable.setEnabled(!locked); lineTable.setFocusable(!locked);
        if (finalizeBtn != null) finalizeBtn.setEnabled(!locked);
        // PDF und XML bleiben IMMER aktiv
        if (pdfBtn != null) pdfBtn.setEnabled(true);
        if (xmlBtn != null) xmlBtn.setEnabled(true);
    }

    // ─── EXPORT ─────────────────────────────────────────────────────────────

    private void exportPdf() {
        // When locked, this uses the stored document and its own profile and customer, found by
        // id, each throwing when missing. When unlocked, it uses the current fields and combo
        // selections. Either way the mandatory checklist must be confirmed before anything is
        // written.
        try {
            InvoiceDocument doc; BusinessProfile prof; Customer cust;
            if (editorLocked) {
                doc = requireLockedDoc();
                prof = profileForDoc(doc); cust = customerForDoc(doc);
            } else {
                doc = readDocument(); prof = requireProfile(); cust = requireCustomer();
            }
            if (!confirmMandatoryChecklist(doc, prof, cust, i18n.t("mandatory.checklist.pdf.ok"))) return;
            // The file name is the document number with characters other than letters, digits, "_"
            // and "-" turned into "_", as elsewhere, so "RE/7" stays in the folder as "RE_7.pdf".
            // The archive copy gets the same name.
            String name = doc.number.replaceAll("[^A-Za-z0-9_\\-]", "_") + ".pdf";
            // Resolving the folder may create it or ask for another one through ensureExportDir.
            Path file = ensureExportDir().resolve(name);
            PdfExporter.export(doc, prof, cust, file);
            // Archiving returns an empty path when it fails; the export still counts as done and
            // is logged.
            String archivePath = archiveCopy(file, name);
            logExport(doc, "PDF", file.toAbsolutePath().toString(), archivePath);
            JOptionPane.showMessageDialog(this, i18n.t("export.done") + " " + file.toAbsolutePath());
            updateExportDirDisplay();
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Same flow as exportPdf, with the e-invoice preflight checklist instead of the legal one.
     */
    private void exportXml() {
        try {
            InvoiceDocument doc; BusinessProfile prof; Customer cust;
            if (editorLocked) {
                doc = requireLockedDoc();
                prof = profileForDoc(doc); cust = customerForDoc(doc);
            } else {
                doc = readDocument(); prof = requireProfile(); cust = requireCustomer();
            }
            if (!confirmXRechnungChecklist(doc, prof, cust)) return;
            // The -einvoice suffix keeps the XML apart from the PDF of the same number, e.g.
            // RE_7.pdf and RE_7-einvoice.xml.
            String name = doc.number.replaceAll("[^A-Za-z0-9_\\-]", "_") + "-einvoice.xml";
            Path file = ensureExportDir().resolve(name);
            EInvoiceXmlExporter.export(doc, prof, cust, file);
            String archivePath = archiveCopy(file, name);
            logExport(doc, "XML", file.toAbsolutePath().toString(), archivePath);
            JOptionPane.showMessageDialog(this, i18n.t("export.done") + " " + file.toAbsolutePath());
            updateExportDirDisplay();
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Returns true only when there are no findings and the user presses OK. Findings appear in a
     * warning with no way to continue, and closing or cancelling the confirmation also returns
     * false.
     */
    private boolean confirmMandatoryChecklist(InvoiceDocument doc, BusinessProfile prof, Customer cust, String okMessage) {
        List<String> findings = InvoiceLegalValidator.validate(doc, prof, cust);
        JTextArea text = new JTextArea(); text.setEditable(false); text.setLineWrap(true); text.setWrapStyleWord(true);
        // Rows grow with the findings but stay between 6 and 14: none gives 6, 5 gives 8, 20 gives
        // 14.
        text.setRows(Math.min(14, Math.max(6, findings.size() + 3))); text.setColumns(58);
        if (findings.isEmpty()) {
            text.setText(okMessage + "\n\n- " + i18n.t("mandatory.checklist.seller") + "\n- "
                + i18n.t("mandatory.checklist.customer") + "\n- " + i18n.t("mandatory.checklist.document")
                + "\n- " + i18n.t("mandatory.checklist.lines"));
            int choice = JOptionPane.showConfirmDialog(this, new JScrollPane(text),
                i18n.t("mandatory.checklist.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
            return choice == JOptionPane.OK_OPTION;
        }
        text.setText(i18n.t("mandatory.checklist.blocked") + "\n\n- " + String.join("\n- ", findings));
        JOptionPane.showMessageDialog(this, new JScrollPane(text), i18n.t("mandatory.checklist.title"), JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /**
     * Same dialog logic as confirmMandatoryChecklist, fed by the e-invoice preflight and using its
     * own texts.
     */
    private boolean confirmXRechnungChecklist(InvoiceDocument doc, BusinessProfile prof, Customer cust) {
        List<String> findings = XRechnungPreflightValidator.validate(doc, prof, cust);
        JTextArea text = new JTextArea(); text.setEditable(false); text.setLineWrap(true); text.setWrapStyleWord(true);
        text.setRows(Math.min(14, Math.max(6, findings.size() + 3))); text.setColumns(58);
        if (findings.isEmpty()) {
            text.setText(i18n.t("xrechnung.checklist.ok") + "\n\n- " + i18n.t("xrechnung.checklist.profile")
                + "\n- " + i18n.t("xrechnung.checklist.customer") + "\n- " + i18n.t("xrechnung.checklist.document")
                + "\n- " + i18n.t("xrechnung.checklist.lines"));
            int choice = JOptionPane.showConfirmDialog(this, new JScrollPane(text),
                i18n.t("xrechnung.checklist.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
            return choice == JOptionPane.OK_OPTION;
        }
        text.setText(i18n.t("xrechnung.checklist.blocked") + "\n\n- " + String.join("\n- ", findings));
        JOptionPane.showMessageDialog(this, new JScrollPane(text), i18n.t("xrechnung.checklist.title"), JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /**
     * Runs the install off the event thread so the window stays responsive. Meanwhile the button
     * is disabled and relabelled so it cannot start a second run.
     */
    private void installOrUpdateValidator() {
        installValidatorBtn.setEnabled(false);
        installValidatorBtn.setText(i18n.t("validator.installing"));
        SwingWorker<KositValidatorInstaller.InstallResult, Void> worker = new SwingWorker<>() {
            @Override protected KositValidatorInstaller.InstallResult doInBackground() throws Exception {
                return KositValidatorInstaller.installOrUpdate();
            }
            // done runs on the event thread. get rethrows a failure from doInBackground, so
            // settings are updated and saved only after a successful install. On failure the
            // dialog shows the translated texts, not the cause.
            @Override protected void done() {
                installValidatorBtn.setEnabled(true);
                installValidatorBtn.setText(i18n.t("validator.install"));
                try {
                    KositValidatorInstaller.InstallResult result = get();
                    // The stored versions come from the installer's constants, not from the
                    // result.
                    store.settings.validatorVersion = KositValidatorInstaller.VALIDATOR_VERSION;
                    store.settings.validatorConfigVersion = KositValidatorInstaller.XRECHNUNG_CONFIG_VERSION + " " + KositValidatorInstaller.XRECHNUNG_CONFIG_DATE;
                    store.settings.askInstallValidator = false;
                    store.saveAll();
                    JOptionPane.showMessageDialog(DocumentPanel.this, result.message(), i18n.t("validator.install.done"), JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    showError(new Exception(i18n.t("validator.install.failed") + "\n" + i18n.t("validator.install.failed.detail")));
                }
            }
        };
        worker.execute();
    }

    @SuppressWarnings("unused")
    private static String rootMessage(Exception ex) {
        Throwable t = ex;
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /**
     * Finds the first locked document whose number equals the number field, ignoring case;
     * unlocked drafts with that number are passed over.
     */
    private InvoiceDocument requireLockedDoc() {
        String num = numberField.getText().trim();
        return store.documents.stream().filter(d -> d.locked && d.number.equalsIgnoreCase(num))
            .findFirst().orElseThrow(() -> new IllegalStateException(i18n.t("document.none.selected")));
    }

    /**
     * Looks the profile up by the document's stored id, so a profile deleted since then makes the
     * export fail with the missing-profile message.
     */
    private BusinessProfile profileForDoc(InvoiceDocument doc) {
        return store.businessProfiles.stream().filter(p -> p.id.equals(doc.businessProfileId))
            .findFirst().orElseThrow(() -> new IllegalStateException(i18n.t("missing.profile")));
    }

    private Customer customerForDoc(InvoiceDocument doc) {
        return store.customers.stream().filter(c -> c.id.equals(doc.customerId))
            .findFirst().orElseThrow(() -> new IllegalStateException(i18n.t("missing.customer")));
    }

    // ─── Export-Dir: NUR Indikator-Feld + Ordner-Dialog ────────────────────

    private void updateExportDirDisplay() {
        // Goes through ensureExportDir, so refreshing this field can create the folder or open the
        // folder dialog.
        exportDirField.setText(ensureExportDir().toAbsolutePath().toString());
    }

    /**
     * Returns the configured export folder, creating it when needed. If it cannot be created, a
     * folder dialog is offered. The chosen path is saved and returned as is, while cancelling
     * returns the original path, which then does not exist.
     */
    private Path ensureExportDir() {
        Path path = store.resolveExportDir();
        if (Files.isDirectory(path)) return path;
        try {
            Files.createDirectories(path);
            return path;
        } catch (Exception e) {
            // Export-Ordner nicht anlegbar (z. B. falscher Pfad in Einstellungen)
            // → Ordner-Dialog anbieten
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Export-Ordner nicht gefunden – neuen Ordner wählen");
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                store.settings.exportPath = chooser.getSelectedFile().getAbsolutePath();
                store.saveAll();
                return Path.of(store.settings.exportPath);
            }
            return path; // Fallback: ursprünglichen Pfad zurückgeben
        }
    }

    /** Ordner-Auswahl-Dialog für den Export-Ordner. */
    private void chooseExportDir() {
        // Opens on the current folder when one is set. An approved choice is saved at once and
        // shown.
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(i18n.t("export.dir.choose.title"));
        // Vorauswahl: aktueller Ordner
        String cur = store.settings.exportPath;
        if (cur != null && !cur.isBlank()) chooser.setCurrentDirectory(new File(cur));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            store.settings.exportPath = chooser.getSelectedFile().getAbsolutePath();
            store.saveAll(); // ← JEDES MAL sofort speichern
            updateExportDirDisplay();
        }
    }

    /**
     * Clearing the stored path leaves the choice of folder to store.resolveExportDir, and the
     * display shows the result.
     */
    private void resetExportDir() {
        store.settings.exportPath = ""; // leer → Standard-Export-Ordner
        store.saveAll();
        updateExportDirDisplay();
    }

    // ─── Export-Protokoll ───────────────────────────────────────────────────

    private void logExport(InvoiceDocument doc, String type, String filePath, String archivePath) {
        // Appends a record with the file and archive paths, the document itself as snapshot and a
        // time to the minute. It then saves, writes an audit line and refreshes the history table.
        // The audit text leaves out the archive part when archiving failed.
        ExportRecord rec = new ExportRecord();
        rec.documentNumber = doc.number; rec.type = type;
        rec.filePath = filePath; rec.archivePath = archivePath;
        rec.exportedAt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(LocalDateTime.now());
        rec.snapshot = doc;
        store.exportRecords.add(rec); store.saveAll();
        store.audit("DOCUMENT_EXPORTED", doc.number,
            type + " exported to " + filePath
            + (archivePath == null || archivePath.isBlank() ? "" : " archive " + archivePath));
        reloadExportHistory(); onChange.run();
    }

    /**
     * Copies the exported file into store.exports under the same name and returns its absolute
     * path, or an empty string on any failure instead of throwing. An older file of that name is
     * replaced.
     */
    private String archiveCopy(Path src, String fileName) {
        try {
            Files.createDirectories(store.exports);
            Path dest = store.exports.resolve(fileName);
            // When the export folder is the archive folder, source and target are the same file
            // and no copy is made.
            if (!src.toAbsolutePath().equals(dest.toAbsolutePath()))
                Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
            return dest.toAbsolutePath().toString();
        } catch (Exception ex) { return ""; }
    }

    /**
     * Shows the records newest first. exportRecordCache receives the same order, so table rows and
     * cached records share indices.
     */
    private void reloadExportHistory() {
        histTableModel.setRowCount(0);
        exportRecordCache.clear();
        ArrayList<ExportRecord> reversed = new ArrayList<>(store.exportRecords);
        Collections.reverse(reversed);
        for (ExportRecord rec : reversed) {
            exportRecordCache.add(rec);
            // PDF records get one badge, and every other type, including XML, gets the other.
            String badge = "PDF".equals(rec.type) ? "📄" : "🧾";
            String filename = rec.filePath != null ? new File(rec.filePath).getName() : "";
            histTableModel.addRow(new Object[]{badge, rec.documentNumber, rec.exportedAt, filename});
        }
    }

    /**
     * Opens the selected export with the desktop's default application, trying the original path
     * first and then the archive copy. If neither exists and the record kept a snapshot, the user
     * may render it again.
     */
    private void openSelectedExport() {
        int row = histTable.getSelectedRow();
        if (row < 0 || row >= exportRecordCache.size()) {
            JOptionPane.showMessageDialog(this, i18n.t("export.log.none.selected")); return;
        }
        ExportRecord rec = exportRecordCache.get(row);
        File file = resolveExportFile(rec);
        if (file != null) {
            try { Desktop.getDesktop().open(file); } catch (Exception ex) { showError(ex); }
            return;
        }
        // Datei fehlt — Angebot zum Neu-Exportieren aus Snapshot
        if (rec.snapshot != null) {
            int ans = JOptionPane.showConfirmDialog(this, i18n.t("export.reexport.offer"),
                "Invoice Forge", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (ans == JOptionPane.YES_OPTION) reExportFromRecord(rec);
        } else {
            showError(new Exception(i18n.t("export.log.file.missing") + "\n" + rec.filePath));
        }
    }

    /** Prüft den Speicherort + Archiv, gibt java.io.File oder null zurück. */
    private File resolveExportFile(ExportRecord rec) {
        // Returns the first of file path and archive path that exists, or null when both are
        // missing or blank.
        if (rec.filePath != null && !rec.filePath.isBlank()) {
            File f = new File(rec.filePath);
            if (f.exists()) return f;
        }
        if (rec.archivePath != null && !rec.archivePath.isBlank()) {
            File f = new File(rec.archivePath);
            if (f.exists()) return f;
        }
        return null;
    }

    /** Exportiert eine PDF aus einem gespeicherten Snapshot neu in den Archiv-Ordner. */
    private void reExportFromRecord(ExportRecord rec) {
        // Renders the snapshot as a PDF straight into the archive folder, then points both paths
        // of the record at the new file so later lookups find it. The profile must still exist; a
        // missing customer is passed on as null.
        try {
            InvoiceDocument doc = rec.snapshot;
            BusinessProfile prof = store.businessProfiles.stream().filter(p -> p.id.equals(doc.businessProfileId)).findFirst().orElse(null);
            Customer cust = store.customers.stream().filter(c -> c.id.equals(doc.customerId)).findFirst().orElse(null);
            if (prof == null) throw new IllegalStateException(i18n.t("missing.profile"));
            Files.createDirectories(store.exports);
            // Uses the same character replacement as exportPdf, so an archive file of the same
            // number is overwritten.
            Path file = store.exports.resolve(doc.number.replaceAll("[^A-Za-z0-9_\\-]", "_") + ".pdf");
            PdfExporter.export(doc, prof, cust, file);
            rec.filePath = file.toAbsolutePath().toString();
            rec.archivePath = file.toAbsolutePath().toString();
            store.saveAll();
            reloadExportHistory();
            Desktop.getDesktop().open(file.toFile());
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Opens the folder of the selected export's file. With no selection, or when the file is gone,
     * it opens the current export folder.
     */
    private void openExportFolder() {
        int row = histTable.getSelectedRow();
        File dir = null;
        if (row >= 0 && row < exportRecordCache.size()) {
            ExportRecord rec = exportRecordCache.get(row);
            File f = resolveExportFile(rec);
            dir = f != null ? f.getParentFile() : store.resolveExportDir().toFile();
        } else {
            dir = store.resolveExportDir().toFile();
        }
        try { Desktop.getDesktop().open(dir != null ? dir : store.resolveExportDir().toFile()); }
        catch (Exception ex) { showError(ex); }
    }

    /**
     * Renders a fresh PDF copy of a recorded export as a new, unlocked document. The copy is dated
     * today, names the original in its note and keeps the original profile when it still exists.
     * Otherwise the user picks one; with no profiles at all, only the missing-profile message
     * appears.
     */
    private void exportCopyFromHistory() {
        int row = histTable.getSelectedRow();
        if (row < 0 || row >= exportRecordCache.size()) {
            JOptionPane.showMessageDialog(this, i18n.t("export.log.none.selected")); return;
        }
        ExportRecord rec = exportRecordCache.get(row);
        // A record without a snapshot has nothing to render, so it cannot be copied.
        if (rec.snapshot == null) {
            JOptionPane.showMessageDialog(this, i18n.t("export.log.no.snapshot"), null, JOptionPane.INFORMATION_MESSAGE); return;
        }
        InvoiceDocument src = rec.snapshot;
        BusinessProfile prof = store.businessProfiles.stream().filter(p -> p.id.equals(src.businessProfileId)).findFirst().orElse(null);
        // The picker appears only when profiles exist. Cancelling it leaves prof null, and the
        // next line stops.
        if (prof == null && !store.businessProfiles.isEmpty()) {
            // Fallback: Nutzer wählt Profil
            Object[] profiles = store.businessProfiles.toArray();
            prof = (BusinessProfile) JOptionPane.showInputDialog(this,
                i18n.t("dn.profile.missing.pick"), "Invoice Forge", JOptionPane.QUESTION_MESSAGE,
                null, profiles, profiles[0]);
        }
        if (prof == null) { JOptionPane.showMessageDialog(this, i18n.t("missing.profile")); return; }
        Customer cust = store.customers.stream().filter(c -> c.id.equals(src.customerId)).findFirst().orElse(null);
        // Neue Kopie-Nummer: ORIGINALNr-KOPIE oder ORIGINALNr-KOPIE-2, -3, ...
        InvoiceDocument copy = new InvoiceDocument();
        copy.type = src.type; copy.businessProfileId = prof.id; copy.customerId = src.customerId;
        copy.date = LocalDate.now().toString(); copy.quoteNumber = src.quoteNumber;
        copy.orderNumber = src.orderNumber; copy.serviceDate = src.serviceDate;
        copy.paymentTermDays = src.paymentTermDays; copy.dueDate = src.dueDate;
        copy.note = i18n.t("export.copy.note.prefix") + " " + src.number
            + (src.note.isBlank() ? "" : "\n" + src.note);
        // Eindeutige KOPIE-Nummer finden
        String copyBase = src.number + "-KOPIE";
        // Counts export records whose number starts with the base: none gives X-KOPIE, one gives
        // X-KOPIE-2, two give X-KOPIE-3.
        long cnt = store.exportRecords.stream()
            .filter(r -> r.documentNumber != null && r.documentNumber.startsWith(copyBase)).count();
        copy.number = cnt == 0 ? copyBase : (copyBase + "-" + (cnt + 1));
        // Lines are copied without their catalog ids, so finalizing the copy never posts stock.
        for (InvoiceLine line : src.lines) {
            InvoiceLine l = new InvoiceLine();
            l.text = line.text; l.quantity = line.quantity; l.unit = line.unit;
            l.unitPrice = line.unitPrice; l.discount = line.discount; l.taxRate = line.taxRate;
            copy.lines.add(l);
        }
        try {
            // The file is written before the copy joins store.documents, so a failed export adds
            // nothing. logExport then saves the store with the new document.
            Path file = ensureExportDir().resolve(copy.number.replaceAll("[^A-Za-z0-9_\\-]", "_") + ".pdf");
            PdfExporter.export(copy, prof, cust, file);
            String archivePath = archiveCopy(file, copy.number.replaceAll("[^A-Za-z0-9_\\-]", "_") + ".pdf");
            store.documents.add(copy);
            logExport(copy, "PDF", file.toAbsolutePath().toString(), archivePath);
            JOptionPane.showMessageDialog(this,
                i18n.t("export.done") + "\n" + file.toAbsolutePath());
            updateExportDirDisplay();
        } catch (Exception ex) { showError(ex); }
    }

    @SuppressWarnings("unused")
    private void duplicateFromHistory() {
        int row = histTable.getSelectedRow();
        if (row < 0 || row >= exportRecordCache.size()) {
            JOptionPane.showMessageDialog(this, i18n.t("export.log.none.selected")); return;
        }
        ExportRecord rec = exportRecordCache.get(row);
        if (rec.snapshot == null) {
            JOptionPane.showMessageDialog(this, i18n.t("export.log.no.snapshot"), null, JOptionPane.INFORMATION_MESSAGE); return;
        }
        InvoiceDocument src = rec.snapshot;
        fillEditor(src, src.type, nextNumber(prefixForType(src.type)));
        quoteField.setText(nextQuoteNumber());
        orderField.setText(nextOrderNumber());
        setEditorLocked(false);
    }

    // ─── NumericCellEditor – Komma UND Punkt, rot bei Fehler ───────────────

    private static final class NumericCellEditor extends DefaultCellEditor {
        /**
         * Edits numeric cells in a right-aligned text field, outlined as an error while the text
         * is not a decimal. Blank text counts as invalid, so a cell cannot be committed empty.
         * Escape still cancels and keeps the old value.
         */
        NumericCellEditor() {
            super(new JTextField());
            JTextField tf = (JTextField) getComponent();
            tf.setHorizontalAlignment(JTextField.RIGHT);
            // Sofortige rote Markierung (FlatLaf outline) während des Tippens
            tf.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { mark(); }
                public void removeUpdate(DocumentEvent e) { mark(); }
                public void changedUpdate(DocumentEvent e) { mark(); }
                private void mark() {
                    boolean valid = isValidDecimal(tf.getText());
                    tf.putClientProperty("JComponent.outline", valid ? null : "error");
                }
            });
        }
        /**
         * Returning false keeps the editor open, so the table never receives invalid text. A valid
         * entry is stored as the typed string, comma included, and readDocument parses it later.
         */
        @Override public boolean stopCellEditing() {
            JTextField tf = (JTextField) getComponent();
            if (!isValidDecimal(tf.getText())) {
                tf.putClientProperty("JComponent.outline", "error");
                return false; // Bearbeitung nicht beenden → Feld bleibt aktiv
            }
            return super.stopCellEditing();
        }
        /**
         * Same rule as the panel's isValidDecimal: comma or point as decimal mark, blank refused.
         */
        private static boolean isValidDecimal(String text) {
            if (text == null || text.isBlank()) return false;
            try { new BigDecimal(text.replace(',', '.').trim()); return true; }
            catch (NumberFormatException e) { return false; }
        }
    }
}
