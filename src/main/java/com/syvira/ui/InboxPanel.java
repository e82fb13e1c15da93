/*
 * Lists the store's inbox items in a filterable, single-selection table beside a detail pane, and
 * lets the user change an item's status, edit its note, open it in the editor, archive it or
 * delete it. refreshTable rebuilds the table model and the parallel cache list from
 * store.inboxItems, and a table row index equals its cache index. The selection listener writes
 * the shared selected field, which showDetail, updateButtonStates and every action read. Each
 * change writes item fields, then calls store.saveAll, then refreshTable and showDetail. The
 * constructor runs build once, and build creates the buttons that updateButtonStates needs.
 */
package com.syvira.ui;

import com.syvira.i18n.I18n;
import com.syvira.model.InboxItem;
import com.syvira.model.InboxStatus;
import com.syvira.store.AppStore;
import com.syvira.util.InboxWatcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Eingangspostfach – zeigt importierte Rechnungsitems mit Status, Detail-Ansicht
 * und Archiv-Funktion.
 */
public class InboxPanel extends BasePanel {

    /**
     * Receives the selected item once its document is parsed. doOpenInEditor calls it without a
     * null check, so the constructor argument must not be null.
     */
    private final Consumer<InboxItem> onOpenInEditor;
    /**
     * Optional. When set, the refresh button calls scanExisting after the store has reloaded. When
     * null, that step is skipped.
     */
    private InboxWatcher watcher;
    /**
     * Optional. Runs after a successful archive, once the UI is updated and before the
     * confirmation dialog.
     */
    private Runnable onArchived;

    /**
     * Both setters can be called after construction, because each field is read only when its
     * action runs.
     */
    public void setWatcher(InboxWatcher watcher) { this.watcher = watcher; }
    public void setOnArchived(Runnable callback)  { this.onArchived = callback; }

    // ── Tabelle ──────────────────────────────────────────────────────────────

    private final DefaultTableModel tableModel = new DefaultTableModel(
            new String[]{"", i18n_placeholder("inbox.col.sender"),
                         i18n_placeholder("inbox.col.number"),
                         i18n_placeholder("inbox.col.date"),
                         i18n_placeholder("inbox.col.amount"),
                         i18n_placeholder("inbox.col.file")}, 0) {
        // The table is read-only. Status and note changes go through the detail pane instead.
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };

    /**
     * Its default renderer for every column is installed in buildListPanel.
     */
    private final JTable table = new JTable(tableModel);
    /**
     * Cache index i is table row i. refreshTable clears and refills both lists together, and
     * getFilteredItem and tableRowForCacheIndex rely on this.
     */
    private final List<InboxItem> cache = new ArrayList<>(); // parallel to tableModel rows
    /**
     * The first entry is the "all" text, followed by one statusLabel per status. refreshTable
     * compares the chosen string against these labels.
     */
    private final JComboBox<String> filterCombo = new JComboBox<>();

    // ── Detailpanel ───────────────────────────────────────────────────────────

    private final JLabel detSender      = detLabel();
    /**
     * Every detail label starts at "-", the same placeholder showDetail uses for blank fields.
     */
    private final JLabel detNumber      = detLabel();
    private final JLabel detDate        = detLabel();
    private final JLabel detDueDate     = detLabel();
    private final JLabel detAmount      = detLabel();
    private final JLabel detPayment     = detLabel();
    private final JLabel detFile        = detLabel();
    private final JLabel detArchivePath = detLabel();
    /**
     * Lists every status, including ARCHIVED. Its listener ignores a choice of ARCHIVED, so an
     * item can only be archived with the archive button.
     */
    private final JComboBox<InboxStatus> statusCombo = new JComboBox<>(InboxStatus.values());
    /**
     * Edits here are persisted only through the save-note button, trimmed.
     */
    private final JTextArea noteArea    = new JTextArea(4, 20);
    private final JLabel    warnMsgLbl  = new JLabel();
    /**
     * Field initializers run in declaration order. buildWarnBanner uses warnMsgLbl, so this field
     * must stay below it or the banner would be built with a null label.
     */
    private final JPanel    warnBanner  = buildWarnBanner();

    /**
     * Builds the banner with a left accent border, the icon on the west and the message in the
     * centre. showDetail sets its text and visibility.
     */
    private JPanel buildWarnBanner() {
        JPanel p = new JPanel(new BorderLayout(6, 0));
        p.setBackground(new Color(0x78, 0x3C, 0x00));
        p.setOpaque(true);
        p.setBorder(new CompoundBorder(
                new MatteBorder(0, 3, 0, 0, new Color(0xFF, 0x8C, 0x00)),
                new EmptyBorder(7, 10, 7, 10)));
        JLabel icon = new JLabel("\u26A0");
        icon.setForeground(new Color(0xFF, 0xB4, 0x00));
        icon.setFont(icon.getFont().deriveFont(Font.BOLD, 16f));
        warnMsgLbl.setForeground(new Color(0xFF, 0xDC, 0x96));
        warnMsgLbl.setFont(warnMsgLbl.getFont().deriveFont(12f));
        p.add(icon, BorderLayout.WEST);
        p.add(warnMsgLbl, BorderLayout.CENTER);
        // Stays hidden until showDetail finds required fields blank.
        p.setVisible(false);
        return p;
    }

    // placeholder: column headers are replaced in buildListPanel()
    private static String i18n_placeholder(String key) { return key; }

    /**
     * Static so it can serve the field initializers, which run before the constructor body.
     */
    private static JLabel detLabel() {
        JLabel l = new JLabel("-");
        l.setForeground(Theme.COLOR_ON_DARK);
        return l;
    }

    // ── Buttons ───────────────────────────────────────────────────────────────

    private JButton openEditorBtn;
    /**
     * The three action buttons are created in buildActionRow and saveNoteBtn in buildDetailPanel.
     * They are null until build runs, so updateButtonStates must not run earlier.
     */
    private JButton archiveBtn;
    private JButton deleteBtn;
    private JButton saveNoteBtn;

    /**
     * The item behind the current table selection, or null. The selection listener sets it, and
     * doDelete and the refresh button clear it.
     */
    private InboxItem selected;

    public InboxPanel(AppStore store, I18n i18n, Consumer<InboxItem> onOpenInEditor) {
        super(store, i18n);
        this.onOpenInEditor = onOpenInEditor;
        // build reads store and i18n, which the super constructor has already set.
        build();
    }

    // ── Build ─────────────────────────────────────────────────────────────────

    private void build() {
        add(section(i18n.t("inbox.title"), i18n.t("inbox.intro")), BorderLayout.NORTH);

        // The list panel goes on the left and the detail panel on the right. Both panels are built
        // here, before buildActionRow creates the action buttons.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                buildListPanel(), buildDetailPanel());
        // The divider starts at 600 px, and a resize weight of 0.6 gives the list 60% of any extra
        // width.
        split.setDividerLocation(600);
        split.setResizeWeight(0.6);
        split.setOpaque(false);
        split.setBorder(null);
        split.setDividerSize(6);

        add(split, BorderLayout.CENTER);
        add(buildActionRow(), BorderLayout.SOUTH);

        // The first fill runs last, after every component exists. The selection listener it may
        // trigger calls updateButtonStates, which needs the buttons.
        reload();
    }

    private JPanel buildListPanel() {
        // Filter row
        filterCombo.addItem(i18n.t("inbox.filter.all"));
        // Adds one filter entry per status, in enum order, after the "all" entry.
        for (InboxStatus s : InboxStatus.values()) {
            filterCombo.addItem(statusLabel(s));
        }
        // The listener is added only after the entries, so filling the combo does not call
        // refreshTable during construction.
        filterCombo.addActionListener(e -> refreshTable());

        JPanel filterRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        filterRow.setOpaque(false);
        filterRow.add(new JLabel(i18n.t("inbox.filter.label") + ":"));
        filterRow.add(filterCombo);

        // Table
        table.setRowHeight(28);
        // Hides the grid lines but keeps a 1 px vertical gap between rows.
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 1));
        // Single selection matches the single selected field.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The renderer tests the view column index for 0, so fixed column order keeps the badge in
        // the first column.
        table.getTableHeader().setReorderingAllowed(false);
        table.setBackground(Theme.COLOR_SURFACE);
        table.setForeground(Theme.COLOR_ON_DARK);
        table.getTableHeader().setBackground(Theme.COLOR_HEADER_BG);
        table.getTableHeader().setForeground(Theme.COLOR_ON_DARK_MUTED);

        // Defines the seven columns that match the seven values per row added in refreshTable,
        // replacing the placeholder keys. It comes before the widths below, because new
        // identifiers recreate the columns and drop their widths.
        tableModel.setColumnIdentifiers(new String[]{
                "", i18n.t("inbox.col.sender"), i18n.t("inbox.col.number"),
                i18n.t("inbox.col.date"), i18n.t("inbox.col.due"),
                i18n.t("inbox.col.amount"), i18n.t("inbox.col.file")});
        // Column 0 is capped at 36 px because it holds only the status badge.
        TableColumnModel cm = table.getColumnModel();
        cm.getColumn(0).setPreferredWidth(36);
        cm.getColumn(0).setMaxWidth(36);
        cm.getColumn(1).setPreferredWidth(170);
        cm.getColumn(2).setPreferredWidth(130);
        cm.getColumn(3).setPreferredWidth(100);
        cm.getColumn(4).setPreferredWidth(100);
        cm.getColumn(5).setPreferredWidth(200);

        // Status-Badge in Spalte 0
        table.setDefaultRenderer(Object.class, new TableCellRenderer() {
            // This renderer handles every column, since it is registered for Object.class.
            @Override
            public Component getTableCellRendererComponent(JTable t, Object val, boolean sel,
                                                           boolean foc, int row, int col) {
                // Rows outside the cache render as an empty label instead of failing.
                if (row < 0 || row >= cache.size()) return new JLabel();
                InboxItem item = getFilteredItem(row);
                if (item == null) return new JLabel();

                // For column 0 the cell value is ignored, and the badge is built from the cached
                // item's status.
                if (col == 0) return statusBadge(item.status, sel);

                JLabel lbl = new JLabel(val == null ? "" : val.toString());
                lbl.setOpaque(true);
                lbl.setBorder(new EmptyBorder(0, 6, 0, 6));
                lbl.setForeground(sel ? Color.WHITE : Theme.COLOR_ON_DARK);
                // Unselected rows alternate by view row: even rows use the surface color and odd
                // rows the page background, so row 3 gets the page background.
                lbl.setBackground(sel ? Theme.COLOR_ACCENT
                        : (row % 2 == 0 ? Theme.COLOR_SURFACE : Theme.COLOR_PAGE_BG));
                return lbl;
            }
        });

        table.getSelectionModel().addListSelectionListener(e -> {
            // Skips intermediate events while the selection is still changing, such as during a
            // drag.
            if (e.getValueIsAdjusting()) return;
            int row = table.getSelectedRow();
            // Maps the view row to the cache item. Row -1, meaning no selection, gives null.
            selected = row >= 0 ? getFilteredItem(row) : null;
            showDetail(selected);
            updateButtonStates();
            // Automatisch auf GEÖFFNET setzen wenn Item zum ersten Mal ausgewählt wird
            if (selected != null && selected.status == InboxStatus.NEW) {
                // setStatus calls refreshTable, which clears the rows and fires this listener with
                // null, then reselects the item. The re-fired event sees OPENED, so this branch
                // does not run again.
                setStatus(selected, InboxStatus.OPENED);
            }
        });

        // Doppelklick öffnet im Editor
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                // The first click of a double click has already set selected through the selection
                // listener.
                if (e.getClickCount() == 2 && selected != null) {
                    doOpenInEditor();
                }
            }
        });

        // The viewport color fills the area below the last row so it matches the table.
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Theme.COLOR_SURFACE);

        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setOpaque(false);
        panel.add(filterRow, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Builds the detail pane: the header and warning banner on top, then a GridBag grid of
     * label/value rows, the status combo, the archive path, a spacer, the note area and the
     * save-note button.
     */
    private JPanel buildDetailPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setOpaque(false);
        panel.setBorder(new EmptyBorder(0, 8, 0, 0));

        // Header
        JLabel hdr = new JLabel(i18n.t("inbox.detail.title"));
        hdr.setFont(hdr.getFont().deriveFont(Font.BOLD, 13f));
        hdr.setForeground(Theme.COLOR_ACCENT);
        hdr.setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, Theme.COLOR_BORDER),
                new EmptyBorder(0, 0, 6, 0)));
        // Nord: Titel-Label + Warning-Banner übereinander
        JPanel north = new JPanel(new BorderLayout(0, 6));
        north.setOpaque(false);
        north.add(hdr, BorderLayout.NORTH);
        // The warning banner sits below the header, so showing it pushes nothing else aside.
        north.add(warnBanner, BorderLayout.SOUTH);
        panel.add(north, BorderLayout.NORTH);

        // Detail grid
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        // Every grid cell is anchored left, with the same insets.
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 4, 3, 8);

        // Each addDetailRow call takes the current row and then increments it, so the call order
        // sets the display order.
        int row = 0;
        addDetailRow(grid, gbc, row++, i18n.t("inbox.detail.sender"), detSender);
        addDetailRow(grid, gbc, row++, i18n.t("inbox.detail.number"), detNumber);
        addDetailRow(grid, gbc, row++, i18n.t("inbox.detail.date"), detDate);
        addDetailRow(grid, gbc, row++, i18n.t("inbox.detail.due"), detDueDate);
        addDetailRow(grid, gbc, row++, i18n.t("inbox.detail.amount"), detAmount);
        addDetailRow(grid, gbc, row++, i18n.t("inbox.detail.payment"), detPayment);
        addDetailRow(grid, gbc, row++, i18n.t("inbox.detail.file"), detFile);

        // Status
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0;
        // Placed by hand rather than through addDetailRow, because the value cell is a combo box,
        // not a label.
        grid.add(boldLabel(i18n.t("inbox.detail.status") + ":"), gbc);
        gbc.gridx = 1; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        statusCombo.setPreferredSize(new Dimension(160, 26));
        // Persists a status the user picks. Choosing the item's current status or ARCHIVED does
        // nothing. showDetail detaches this listener while it syncs the combo.
        statusCombo.addActionListener(e -> {
            if (selected == null) return;
            InboxStatus ns = (InboxStatus) statusCombo.getSelectedItem();
            if (ns != null && ns != selected.status && ns != InboxStatus.ARCHIVED) {
                setStatus(selected, ns);
            }
        });
        grid.add(statusCombo, gbc);
        row++;

        // The archive path row comes after the status row.
        addDetailRow(grid, gbc, row++, i18n.t("inbox.detail.archive"), detArchivePath);

        // Spacer
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 2;
        // The spacer takes 0.1 of the extra height and the note area 0.2, so the notes grow twice
        // as fast.
        gbc.weighty = 0.1; gbc.fill = GridBagConstraints.BOTH;
        grid.add(new JPanel() {{ setOpaque(false); }}, gbc);
        // The constraints object is shared, so weight, fill and width are reset before the next
        // cells reuse it.
        gbc.weighty = 0; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.gridwidth = 1;
        row++;

        // Note
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 2;
        // The note label spans both columns, so the note area below can use the full width.
        grid.add(boldLabel(i18n.t("inbox.detail.note") + ":"), gbc);
        row++;
        noteArea.setBackground(Theme.COLOR_SURFACE);
        noteArea.setForeground(Theme.COLOR_ON_DARK);
        noteArea.setLineWrap(true);
        noteArea.setWrapStyleWord(true);
        noteArea.setBorder(new EmptyBorder(4, 6, 4, 6));
        JScrollPane noteScroll = new JScrollPane(noteArea);
        // A preferred width of 0 leaves the width to the horizontal fill, while 80 px sets the
        // starting height.
        noteScroll.setPreferredSize(new Dimension(0, 80));
        gbc.gridy = row++; gbc.weighty = 0.2; gbc.fill = GridBagConstraints.BOTH;
        grid.add(noteScroll, gbc);
        gbc.weighty = 0; gbc.fill = GridBagConstraints.HORIZONTAL;

        saveNoteBtn = new JButton(i18n.t("inbox.btn.save.note"));
        // Stays disabled until showDetail shows an item.
        saveNoteBtn.setEnabled(false);
        saveNoteBtn.addActionListener(e -> doSaveNote());
        gbc.gridy = row++; gbc.gridwidth = 2;
        grid.add(saveNoteBtn, gbc);

        panel.add(grid, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Builds the bottom row of open, archive and delete buttons, followed by a spaced refresh
     * button.
     */
    private JPanel buildActionRow() {
        openEditorBtn = new JButton(i18n.t("inbox.btn.open.editor"));
        openEditorBtn.setToolTipText(i18n.t("inbox.btn.open.editor.help"));
        openEditorBtn.addActionListener(e -> doOpenInEditor());

        archiveBtn = new JButton(i18n.t("inbox.btn.archive"));
        archiveBtn.setToolTipText(i18n.t("inbox.btn.archive.help"));
        archiveBtn.addActionListener(e -> doArchive());

        deleteBtn = new JButton(i18n.t("inbox.btn.delete"));
        deleteBtn.setToolTipText(i18n.t("inbox.btn.delete.help"));
        deleteBtn.addActionListener(e -> doDelete());

        JButton refreshBtn = new JButton("\u21BB " + i18n.t("inbox.btn.refresh"));
        refreshBtn.setToolTipText(i18n.t("inbox.btn.refresh.help"));
        // Reloads the store first. If that throws, the error is shown and the table and selection
        // stay as they were.
        refreshBtn.addActionListener(e -> {
            try {
                store.loadAll();
            } catch (Exception ex) {
                showError(ex);
                return;
            }
            // The watcher scan runs after the store has loaded, so anything it finds is not
            // replaced by the load.
            if (watcher != null) watcher.scanExisting();
            // Clearing selected before reload keeps refreshTable from restoring the old selection.
            selected = null;
            reload();
            showDetail(null);
            updateButtonStates();
        });

        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        row.setOpaque(false);
        row.add(openEditorBtn);
        row.add(archiveBtn);
        row.add(deleteBtn);
        row.add(Box.createHorizontalStrut(16));
        row.add(refreshBtn);

        // Called while selected is still null, so the open, delete and archive buttons all start
        // disabled.
        updateButtonStates();
        return row;
    }

    // ── Daten-Logik ───────────────────────────────────────────────────────────

    @Override
    public void reload() {
        // Repariere inkonsistente Items: ARCHIVED ohne archivePath → PROCESSED
        boolean repaired = false;
        // Repairs items marked ARCHIVED that have no archive path. An ARCHIVED item with a blank
        // archivePath becomes PROCESSED.
        for (InboxItem item : store.inboxItems) {
            if (item.status == InboxStatus.ARCHIVED
                    && (item.archivePath == null || item.archivePath.isBlank())) {
                item.status = InboxStatus.PROCESSED;
                repaired = true;
            }
        }
        // Saves once at the end, and only if at least one item changed.
        if (repaired) store.saveAll();
        refreshTable();
    }

    /** Fügt ein neues Item hinzu, sofern die Datei noch nicht erfasst ist. */
    public void addItem(InboxItem item) {
        // The duplicate check compares file paths as exact strings. A duplicate is dropped without
        // saving or refreshing.
        boolean exists = store.inboxItems.stream()
                .anyMatch(i -> i.filePath.equals(item.filePath));
        if (exists) return;
        store.inboxItems.add(item);
        store.saveAll();
        refreshTable();
        // Selects the new row only if the current filter shows it. Otherwise selectItemById finds
        // no match.
        selectItemById(item.id);
    }

    /**
     * Searches the cache linearly by id and stops at the first match. An id that is not shown, for
     * example because it is filtered out, leaves the selection unchanged.
     */
    public void selectItemById(String id) {
        for (int i = 0; i < cache.size(); i++) {
            if (cache.get(i).id.equals(id)) {
                int row = tableRowForCacheIndex(i);
                if (row >= 0) {
                    // Setting the selection fires the selection listener, which updates selected,
                    // the detail pane and the buttons.
                    table.getSelectionModel().setSelectionInterval(row, row);
                    // Scrolls the table so the selected row is visible.
                    table.scrollRectToVisible(table.getCellRect(row, 0, true));
                }
                return;
            }
        }
    }

    private void refreshTable() {
        // Clearing the rows fires the selection listener, which resets selected, so it is kept here.
        InboxItem keep = selected;
        // Clearing the model before the cache keeps the renderer's cache-size check valid for any
        // row it still paints.
        tableModel.setRowCount(0);
        cache.clear();
        String filter = (String) filterCombo.getSelectedItem();
        // A null selection or the "all" label means no filter. Otherwise rows match when
        // statusLabel of their status equals the chosen text.
        boolean allStatuses = filter == null || filter.equals(i18n.t("inbox.filter.all"));

        for (InboxItem item : store.inboxItems) {
            if (!allStatuses && !statusLabel(item.status).equals(filter)) continue;
            cache.add(item);
            // Adds seven values per row, in column order, with blank strings shown as "-". The
            // renderer never displays the status value in column 0 directly.
            tableModel.addRow(new Object[]{
                    item.status,
                    item.sender.isBlank() ? "-" : item.sender,
                    item.invoiceNumber.isBlank() ? "-" : item.invoiceNumber,
                    item.invoiceDate.isBlank() ? "-" : item.invoiceDate,
                    item.dueDate.isBlank() ? "-" : item.dueDate,
                    item.totalAmount.isBlank() ? "-" : item.totalAmount,
                    item.fileName.isBlank() ? "-" : item.fileName
            });
        }
        // Auswahl wiederherstellen, falls noch in cache
        if (keep != null) {
            // Restores the selection only if the kept item passed the filter again. If not,
            // selected stays null from the clearing event.
            selectItemById(keep.id);
        }
    }

    /** Tabellenzeile → Cache-Item. */
    private InboxItem getFilteredItem(int tableRow) {
        // Returns null for any row outside the cache, which the renderer and the selection
        // listener both check.
        if (tableRow < 0 || tableRow >= cache.size()) return null;
        return cache.get(tableRow);
    }

    /** Cache-Index → Tabellenzeile (ohne Sorter = 1:1). */
    private int tableRowForCacheIndex(int cacheIdx) {
        // Returns the index unchanged, because the table has no row sorter.
        return cacheIdx; // cache and tableModel always in sync (no external sort)
    }

    /**
     * Fills the detail pane from an item, or resets every field for null.
     */
    private void showDetail(InboxItem item) {
        if (item == null) {
            detSender.setText("-"); detNumber.setText("-");
            detDate.setText("-");   detDueDate.setText("-");
            detAmount.setText("-"); detPayment.setText("-");
            detFile.setText("-");   detArchivePath.setText("-");
            noteArea.setText("");
            saveNoteBtn.setEnabled(false);
            warnBanner.setVisible(false);
            // Disable listener temporarily
            ActionListener[] al = statusCombo.getActionListeners();
            // Listeners are detached so that setting the combo does not fire setStatus. They are
            // reattached in their original order.
            for (ActionListener l : al) statusCombo.removeActionListener(l);
            statusCombo.setSelectedItem(InboxStatus.NEW);
            for (ActionListener l : al) statusCombo.addActionListener(l);
            return;
        }
        detSender.setText(item.sender.isBlank() ? "-" : item.sender);
        detNumber.setText(item.invoiceNumber.isBlank() ? "-" : item.invoiceNumber);
        detDate.setText(item.invoiceDate.isBlank() ? "-" : item.invoiceDate);
        detDueDate.setText(item.dueDate.isBlank() ? "-" : item.dueDate);
        detAmount.setText(item.totalAmount.isBlank() ? "-" : item.totalAmount);
        // Combines payment status, amount and discount note into one line.
        detPayment.setText(paymentText(item));
        detFile.setText(item.fileName.isBlank() ? "-" : item.fileName);
        // A null or blank archive path shows the "not archived" text.
        detArchivePath.setText(item.archivePath == null || item.archivePath.isBlank()
                ? i18n.t("inbox.not.archived") : item.archivePath);
        // The save button is enabled only while an item is shown.
        noteArea.setText(item.note);
        saveNoteBtn.setEnabled(true);

        // Datenvollständigkeits-Warnung
        ArrayList<String> missing = new ArrayList<>();
        // Checks four fields in a fixed order: sender, number, amount, due date. With a blank
        // number and due date, for example, the list reads "Rechnungsnr., Fälligkeit". The invoice
        // date and file name are not checked.
        if (item.sender.isBlank())        missing.add("Absender");
        if (item.invoiceNumber.isBlank()) missing.add("Rechnungsnr.");
        if (item.totalAmount.isBlank())   missing.add("Betrag");
        if (item.dueDate.isBlank())       missing.add("Fälligkeit");
        if (!missing.isEmpty()) {
            // HTML markup lets the label bold the list and add a smaller second line.
            warnMsgLbl.setText("<html>Unvollständige Daten &ndash; fehlend: <b>"
                    + String.join(", ", missing)
                    + "</b><br><small>Die Datei ist möglicherweise keine vollständige ZUGFeRD-Rechnung.</small></html>");
            warnBanner.setVisible(true);
        } else {
            warnBanner.setVisible(false);
        }

        // Disable listener temporarily
        ActionListener[] al = statusCombo.getActionListeners();
        for (ActionListener l : al) statusCombo.removeActionListener(l);
        statusCombo.setSelectedItem(item.status);
        for (ActionListener l : al) statusCombo.addActionListener(l);
        // Archived items lock the combo, so their status cannot be changed here.
        statusCombo.setEnabled(item.status != InboxStatus.ARCHIVED);
    }

    /**
     * Saves before refreshing so the stored state matches the table. showDetail runs last with the
     * passed item so the pane shows the new status.
     */
    private void setStatus(InboxItem item, InboxStatus newStatus) {
        if (item == null) return;
        item.status = newStatus;
        store.saveAll();
        refreshTable();
        showDetail(item);
        updateButtonStates();
    }

    private void updateButtonStates() {
        boolean hasSelection = selected != null;
        openEditorBtn.setEnabled(hasSelection);
        deleteBtn.setEnabled(hasSelection);
        // Archive is enabled only with a selection that has no archive path. The && short-circuit
        // keeps this from reading a null selection.
        archiveBtn.setEnabled(hasSelection
                && (selected.archivePath == null || selected.archivePath.isBlank()));
    }

    // ── Aktionen ──────────────────────────────────────────────────────────────

    private void doOpenInEditor() {
        // Shared by the open button and double click.
        if (selected == null) return;
        if (selected.status == InboxStatus.NEW) {
            // Opening counts as opened, just as a first selection does.
            setStatus(selected, InboxStatus.OPENED);
        }
        // Dokument noch nicht geparst? → Datei einlesen
        if (selected.parsedDoc == null) {
            // filePath prefers the original path and falls back to the archive path.
            java.nio.file.Path src = filePath(selected);
            // If the file is missing, a warning appears and the editor is not opened. A NEW item
            // still stays OPENED.
            if (src == null || !java.nio.file.Files.isRegularFile(src)) {
                JOptionPane.showMessageDialog(this,
                        i18n.t("inbox.file.not.found") + "\n" + selected.filePath,
                        i18n.t("inbox.error"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            try {
                // The parsed result is stored on the item, so later opens skip parsing.
                selected.parsedDoc = com.syvira.export.ZUGFeRDInvoiceImporter.importFile(src);
            } catch (Exception ex) {
                showError(ex);
                return;
            }
        }
        // Reached only with a parsed document.
        onOpenInEditor.accept(selected);
    }

    private void doSaveNote() {
        if (selected == null) return;
        // The trimmed text replaces the old note, and an empty note is allowed.
        selected.note = noteArea.getText().trim();
        store.saveAll();
    }

    private void doArchive() {
        if (selected == null) return;
        try {
            // The path is read after this call, so the message shows whatever the store has set.
            // If the call throws, nothing is saved and the error dialog appears.
            store.archiveInboxFile(selected);
            // Direkt persistieren
            String archivedPath = selected.archivePath;
            store.saveAll();
            // UI direkt aktualisieren
            refreshTable();
            showDetail(selected);
            updateButtonStates();
            // Callback benachrichtigen
            if (onArchived != null) onArchived.run();
            // Sofortige Rückmeldung mit Bestätigung
            JOptionPane.showMessageDialog(this,
                    i18n.t("inbox.archived.success") + "\n" + archivedPath,
                    i18n.t("inbox.archive"), JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            // Any exception from the archive, the save or the UI steps ends up in this dialog.
            JOptionPane.showMessageDialog(this,
                    i18n.t("inbox.archive.error") + "\n" + ex.getMessage(),
                    i18n.t("inbox.archive"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void doDelete() {
        if (selected == null) return;
        int rc = JOptionPane.showConfirmDialog(this,
                i18n.t("inbox.delete.confirm"),
                i18n.t("inbox.btn.delete"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Any answer except yes, including closing the dialog, cancels the delete.
        if (rc != JOptionPane.YES_OPTION) return;
        // Removes the item from the list, and the removal is saved.
        store.inboxItems.remove(selected);
        store.saveAll();
        // selected is cleared first so refreshTable does not try to restore the deleted row.
        selected = null;
        refreshTable();
        showDetail(null);
        updateButtonStates();
    }

    // ── Status-Badges ─────────────────────────────────────────────────────────

    private Component statusBadge(InboxStatus status, boolean selected) {
        // Shows one centred, bold 9 pt letter per status.
        JLabel lbl = new JLabel(statusShort(status), SwingConstants.CENTER);
        lbl.setOpaque(true);
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD, 9f));
        // On a selected row the accent color replaces the status color, so the badge matches the
        // rest of the row.
        if (selected) {
            lbl.setBackground(Theme.COLOR_ACCENT);
            lbl.setForeground(Color.WHITE);
        } else {
            lbl.setBackground(statusColor(status));
            lbl.setForeground(Color.WHITE);
        }
        lbl.setBorder(new EmptyBorder(2, 4, 2, 4));
        return lbl;
    }

    /**
     * Gives each status a fixed color. The switch expression has no default, so it compiles only
     * while it covers all five enum constants.
     */
    private Color statusColor(InboxStatus s) {
        return switch (s) {
            case NEW         -> new Color(0x2979FF);
            case OPENED      -> new Color(0x78909C);
            case IN_PROGRESS -> new Color(0xFF6D00);
            case PROCESSED   -> new Color(0x2E7D32);
            case ARCHIVED    -> new Color(0x424242);
        };
    }

    /**
     * Gives each status one letter for the badge.
     */
    private String statusShort(InboxStatus s) {
        return switch (s) {
            case NEW         -> "N";
            case OPENED      -> "G";
            case IN_PROGRESS -> "I";
            case PROCESSED   -> "B";
            case ARCHIVED    -> "A";
        };
    }

    /**
     * Builds "status | amount | discount". The status is "paid" only when paymentStatus is exactly
     * "PAID". The amount is payableAmount, or totalAmount when that is blank. For example, an open
     * item with a blank payable amount, totalAmount "X" and no discount note gives the open label
     * plus " | X".
     */
    private String paymentText(InboxItem item) {
        String status = "PAID".equals(item.paymentStatus)
                ? i18n.t("inbox.payment.paid") : i18n.t("inbox.payment.open");
        String amount = item.payableAmount != null && !item.payableAmount.isBlank()
                ? item.payableAmount : item.totalAmount;
        String skonto = item.cashDiscountNote != null && !item.cashDiscountNote.isBlank()
                ? " | " + item.cashDiscountNote : "";
        return status + (amount != null && !amount.isBlank() ? " | " + amount : "") + skonto;
    }

    /**
     * Used both to fill the filter combo and to match rows in refreshTable, so both sides always
     * compare the same translated text.
     */
    String statusLabel(InboxStatus s) {
        return switch (s) {
            case NEW         -> i18n.t("inbox.status.new");
            case OPENED      -> i18n.t("inbox.status.opened");
            case IN_PROGRESS -> i18n.t("inbox.status.in_progress");
            case PROCESSED   -> i18n.t("inbox.status.processed");
            case ARCHIVED    -> i18n.t("inbox.status.archived");
        };
    }

    /**
     * Returns filePath if it is set, else archivePath, else null. doOpenInEditor treats null as
     * file not found.
     */
    private java.nio.file.Path filePath(InboxItem item) {
        if (item == null) return null;
        if (item.filePath != null && !item.filePath.isBlank())
            return java.nio.file.Path.of(item.filePath);
        if (item.archivePath != null && !item.archivePath.isBlank())
            return java.nio.file.Path.of(item.archivePath);
        return null;
    }

    // ── Hilfsmethoden ─────────────────────────────────────────────────────────

    private JLabel boldLabel(String text) {
        // Bold muted text used for every field caption.
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        l.setForeground(Theme.COLOR_ON_DARK_MUTED);
        return l;
    }

    private void addDetailRow(JPanel grid, GridBagConstraints gbc, int row,
                               String labelText, JLabel valueLabel) {
        // Resets fill to NONE so the caption keeps its natural size. The value cell then takes all
        // the extra width.
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
        grid.add(boldLabel(labelText + ":"), gbc);
        gbc.gridx = 1; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        grid.add(valueLabel, gbc);
    }
}
