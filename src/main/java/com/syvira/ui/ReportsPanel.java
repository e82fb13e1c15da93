/*
 * Shows a sortable archive of outgoing documents from the store and incoming invoices, taken from
 * archived inbox items and from a JSON file, all turned into display-ready Row records. reload
 * builds allRows and refreshes the filter dropdowns, then applyFilters narrows that list by the
 * toolbar filters and the selected tree node, and hands the same filtered list to both rebuildTree
 * and rebuildTable. visibleRows keeps the table model's row order, so a double-click on a sorted
 * view row can be mapped back to the Row passed to onOpen. The rebuildingTree flag stops the
 * tree's own reload from starting another filter pass. The export buttons write reports from all
 * store documents and ignore the current filters.
 */
package com.syvira.ui;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.export.Reports;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InboxItem;
import com.syvira.model.InboxStatus;
import com.syvira.model.InvoiceDocument;
import com.syvira.store.AppStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * The store and i18n fields come from BasePanel. The panel is empty until reload runs, because
 * build only creates the widgets.
 */
public class ReportsPanel extends BasePanel {

    /**
     * OUT rows come from store documents and IN rows from incoming invoices. The direction drives
     * the arrow column, the row colours, the direction filter and one of the tree groupings.
     */
    public enum Dir { OUT, IN }
    /**
     * Every field is a ready-made display string, so filtering and sorting work on text. filePath
     * is empty for outgoing rows and is the key reload uses to drop incoming duplicates.
     */
    public record Row(Dir dir, String number, String type, String date, String dueDate,
                      String counterparty, String profile, String amount, String status, String filePath) {}

    // ── Toolbar widgets ────────────────────────────────────────────────
    private final JTextField     searchField    = new JTextField();
    /**
     * The index of this combo (0 counterparty, 1 month of date, 2 direction) picks the grouping
     * key in rebuildTree and in the group-node filter of applyFilters. Both switches must keep
     * this order.
     */
    private final JComboBox<String> groupCombo  = new JComboBox<>(new String[]{
            "Gruppieren nach Gegenpartei", "Gruppieren nach Datum", "Gruppieren nach Richtung" });
    /**
     * Index 0 holds a plain string meaning no filter, and the Customer objects follow it.
     * applyFilters filters only when the selection is a Customer instance.
     */
    private final JComboBox<Object> counterpartyFilter = new JComboBox<>();
    /**
     * Index 0 holds a plain string meaning no filter, and the BusinessProfile objects follow it.
     * The filter applies only when the selection is a BusinessProfile instance.
     */
    private final JComboBox<Object> profileFilter      = new JComboBox<>();
    private final JTextField     dateFromField  = new JTextField(10);
    private final JTextField     dateToField    = new JTextField(10);
    /**
     * applyFilters reads this combo by index: 0 keeps all rows, 1 keeps outgoing rows, 2 keeps
     * incoming rows. Items 1 and 2 use the same text as the direction group keys.
     */
    private final JComboBox<String> dirFilter   = new JComboBox<>(new String[]{
            "Alle", "Ausgehend ↑", "Eingehend ↓" });

    // ── Left: Document tree ────────────────────────────────────────────
    private final DefaultMutableTreeNode treeRoot    = new DefaultMutableTreeNode("Dokumente");
    /**
     * Shares treeRoot with rebuildTree, which mutates the nodes in place and then calls reload on
     * this model.
     */
    private final DefaultTreeModel       treeModel   = new DefaultTreeModel(treeRoot);
    private final JTree                  docTree     = new JTree(treeModel);

    // ── Right: Sortable table ──────────────────────────────────────────
    private static final String[] COLS = {
            "", "Nr.", "Typ", "Datum", "Fälligkeit", "Gegenpartei", "Absender/Profil", "Betrag €", "Status"
    };
    /**
     * Cells are read-only, so a double-click reaches the mouse listener that opens the row instead
     * of starting a cell edit.
     */
    private final DefaultTableModel   tableModel = new DefaultTableModel(COLS, 0) {
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private final JTable              docTable   = new JTable(tableModel);
    /**
     * Sorts only the view. The model keeps insertion order, which is what visibleRows relies on.
     */
    private final TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(tableModel);

    /**
     * Holds every row built by the last reload, before any filter. Each applyFilters pass starts
     * again from this list.
     */
    private List<Row> allRows     = new ArrayList<>();
    /**
     * Replaced on every rebuildTable, so index i here is model row i.
     */
    private List<Row> visibleRows = new ArrayList<>();   // mirrors current table model order
    /**
     * True only during treeModel.reload, which clears the tree selection and fires the selection
     * listener.
     */
    private boolean rebuildingTree;                       // set while rebuildTree reloads the model
    /**
     * Receives the Row of a double-clicked table line. Outgoing rows carry an empty filePath.
     */
    private final Consumer<Row>       onOpen;

    /**
     * The panel shows no data until reload is called.
     */
    public ReportsPanel(AppStore store, I18n i18n, Consumer<Row> onOpen) {
        super(store, i18n);
        this.onOpen = onOpen;
        build();
    }

    private void build() {
        // ── Header ────────────────────────────────────────────────────
        add(section("archive.title", "archive.intro"), BorderLayout.NORTH);

        // ── Center: split(tree | table), South: export bar ────────────
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildTreePanel(), buildTablePanel());
        // The tree starts 220 px wide. Resize weight 0.18 gives it 18% of any extra width when the
        // split grows.
        split.setDividerLocation(220);
        split.setResizeWeight(0.18);
        split.setBorder(null);
        add(split, BorderLayout.CENTER);
        add(buildExportBar(), BorderLayout.SOUTH);
    }

    // ── Left: Tree (document structure) ───────────────────────────────
    private JPanel buildTreePanel() {
        docTree.setRootVisible(true);
        docTree.setShowsRootHandles(true);
        docTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        docTree.setBackground(Theme.COLOR_SURFACE);
        docTree.setForeground(Theme.COLOR_ON_DARK);
        docTree.setBorder(new EmptyBorder(4, 4, 4, 4));
        // Ensure tree text uses proper dark mode colors
        docTree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean exp, boolean leaf, int row, boolean focus) {
                // The base call sets the node text first. The colour setters after it only change
                // how that label is painted.
                super.getTreeCellRendererComponent(tree, value, sel, exp, leaf, row, focus);
                setBackgroundNonSelectionColor(Theme.COLOR_SURFACE);
                setBackgroundSelectionColor(Theme.COLOR_ACCENT);
                // Leaves (document numbers) are drawn in the bright text colour, while the root
                // and group nodes are drawn muted.
                setTextNonSelectionColor(leaf ? Theme.COLOR_ON_DARK : Theme.COLOR_ON_DARK_MUTED);
                setTextSelectionColor(Color.WHITE);
                setBorderSelectionColor(null);
                // Opaque so the label fills its own background with the surface or accent colour.
                setOpaque(true);
                return this;
            }
        });
        // Selecting a tree node re-filters the table to that node. The selection that a tree
        // rebuild clears is no choice of the user's and filters nothing.
        docTree.addTreeSelectionListener(e -> { if (!rebuildingTree) applyFilters(); });

        groupCombo.setBackground(Theme.COLOR_SURFACE);
        // Changing the grouping re-runs the filter, which rebuilds the tree under the new
        // grouping.
        groupCombo.addActionListener(e -> applyFilters());

        JLabel treeTitle = new JLabel("Ansicht");
        treeTitle.setFont(treeTitle.getFont().deriveFont(Font.BOLD, 12f));
        treeTitle.setForeground(Theme.COLOR_ON_DARK_MUTED);
        treeTitle.setBorder(new EmptyBorder(0, 4, 4, 0));

        JPanel topArea = new JPanel(new BorderLayout(0, 4));
        topArea.setOpaque(false);
        topArea.add(treeTitle, BorderLayout.NORTH);
        topArea.add(groupCombo, BorderLayout.CENTER);

        JScrollPane treeScroll = new JScrollPane(docTree);
        treeScroll.setBorder(null);
        treeScroll.getViewport().setBackground(Theme.COLOR_SURFACE);

        JPanel leftPanel = new JPanel(new BorderLayout(0, 8));
        leftPanel.setOpaque(false);
        leftPanel.setBorder(new EmptyBorder(0, 0, 0, 8));
        leftPanel.add(topArea,     BorderLayout.NORTH);
        leftPanel.add(treeScroll,  BorderLayout.CENTER);
        return leftPanel;
    }

    // ── Right: Filter bar + table ──────────────────────────────────────
    private JPanel buildTablePanel() {
        // ── Filter bar ─────────────────────────────────────────────
        searchField.putClientProperty("JTextField.placeholderText", i18n.t("archive.search.placeholder"));
        // Only a hint. Dates are compared as text, so the filters keep chronological order only
        // for input in this year-month-day form.
        dateFromField.putClientProperty("JTextField.placeholderText", "Von YYYY-MM-DD");
        dateToField.putClientProperty("JTextField.placeholderText",   "Bis YYYY-MM-DD");

        JButton applyBtn = new JButton("Filtern");
        applyBtn.putClientProperty("JButton.buttonType", "primary");
        applyBtn.addActionListener(e -> applyFilters());
        JButton resetBtn = new JButton("Zurücksetzen");
        resetBtn.addActionListener(e -> resetFilters());
        // Pressing Enter filters at once, even when the search text is shorter than the three
        // characters needed while typing.
        searchField.addActionListener(e -> applyFilters());
        // Every edit goes through applySearchIfReady, so live filtering starts at three characters
        // or when the field is emptied.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { applySearchIfReady(); }
            @Override public void removeUpdate(DocumentEvent e)  { applySearchIfReady(); }
            @Override public void changedUpdate(DocumentEvent e) { applySearchIfReady(); }
        });

        JPanel filterBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        filterBar.setOpaque(false);
        filterBar.setBorder(new EmptyBorder(0, 0, 6, 0));
        searchField.setPreferredSize(new Dimension(150, 28));
        filterBar.add(new JLabel("🔍")); filterBar.add(searchField);
        // The customer and sender dropdowns have no listener of their own. A new choice takes
        // effect on the next filter pass, for example through the Filtern button.
        filterBar.add(new JLabel("Kunde:"));  counterpartyFilter.setPreferredSize(new Dimension(130, 28)); filterBar.add(counterpartyFilter);
        filterBar.add(new JLabel("Absender:")); profileFilter.setPreferredSize(new Dimension(130, 28));      filterBar.add(profileFilter);
        filterBar.add(new JLabel("Von:"));    filterBar.add(dateFromField);
        filterBar.add(new JLabel("Bis:"));    filterBar.add(dateToField);
        dirFilter.setPreferredSize(new Dimension(130, 28));
        filterBar.add(dirFilter);
        // The direction dropdown filters as soon as it changes.
        dirFilter.addActionListener(e -> applyFilters());
        filterBar.add(applyBtn); filterBar.add(resetBtn);

        // ── Table ──────────────────────────────────────────────────
        docTable.setModel(tableModel);
        docTable.setRowSorter(sorter);
        docTable.setRowHeight(Theme.TABLE_ROW_HEIGHT);
        docTable.setShowGrid(false);
        docTable.setIntercellSpacing(new Dimension(0, 1));
        docTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        docTable.getTableHeader().setReorderingAllowed(false);
        // Column widths
        TableColumnModel cm = docTable.getColumnModel();
        // Column 0 only holds the arrow, so it is kept narrow.
        cm.getColumn(0).setPreferredWidth(28);   cm.getColumn(0).setMaxWidth(32);
        cm.getColumn(7).setPreferredWidth(90);

        styleTable();

        // Default sort by date descending
        sorter.setSortKeys(List.of(new RowSorter.SortKey(3, SortOrder.DESCENDING)));

        // The first click of a double-click has already selected the row, so getSelectedRow
        // returns the clicked view row.
        docTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int viewRow = docTable.getSelectedRow();
                    if (viewRow < 0) return;
                    // Convert to model row — safe regardless of sort order
                    int modelRow = docTable.convertRowIndexToModel(viewRow);
                    // Guards against a click landing while the model and visibleRows are briefly
                    // out of step.
                    if (modelRow >= 0 && modelRow < visibleRows.size())
                        onOpen.accept(visibleRows.get(modelRow));
                }
            }
        });

        JScrollPane tableScroll = new JScrollPane(docTable);
        tableScroll.setBorder(null);
        tableScroll.getViewport().setBackground(Theme.COLOR_SURFACE);

        JPanel rightPanel = new JPanel(new BorderLayout(0, 0));
        rightPanel.setOpaque(false);
        rightPanel.add(filterBar,  BorderLayout.NORTH);
        rightPanel.add(tableScroll, BorderLayout.CENTER);
        return rightPanel;
    }

    private void styleTable() {
        // Header
        JTableHeader header = docTable.getTableHeader();
        header.setBackground(Theme.COLOR_HEADER_BG);
        header.setForeground(Theme.COLOR_ON_DARK_MUTED);
        header.setFont(header.getFont().deriveFont(Font.BOLD, 11f));

        // Zebra + direction icon renderer
        docTable.setDefaultRenderer(Object.class, (table, value, selected, focused, row, col) -> {
            // Direction is read from the model's column 0 arrow, because the view row index
            // changes with sorting. The zebra shading below uses the view index, so the stripes
            // stay regular after a sort.
            int modelRow = table.convertRowIndexToModel(row);  // safe under any sort order
            // The bounds check keeps a stale view index from reading past the model while rows are
            // being replaced.
            boolean isIn = modelRow < tableModel.getRowCount() &&
                           "↓".equals(tableModel.getValueAt(modelRow, 0));
            if (col == 0) {
                JLabel lbl = new JLabel(value == null ? "" : value.toString(), SwingConstants.CENTER);
                lbl.setOpaque(true);
                lbl.setFont(lbl.getFont().deriveFont(Font.BOLD, 14f));
                lbl.setBackground(selected ? Theme.COLOR_ACCENT : (row % 2 == 0 ? Theme.COLOR_SURFACE : rowAlt()));
                // Incoming arrows are red and outgoing arrows are green, unless the row is
                // selected.
                lbl.setForeground(selected ? Color.WHITE : (isIn ? new Color(0xF44336) : new Color(0x4CAF50)));
                return lbl;
            }
            JLabel lbl = new JLabel(value == null ? "" : value.toString());
            lbl.setOpaque(true);
            lbl.setBorder(new EmptyBorder(0, 8, 0, 8));
            Color rowBg = row % 2 == 0 ? Theme.COLOR_SURFACE : rowAlt();
            if (selected) { lbl.setBackground(Theme.COLOR_ACCENT); lbl.setForeground(Color.WHITE); }
            else           { lbl.setBackground(rowBg); lbl.setForeground(Theme.COLOR_ON_DARK); }
            // Amounts are right-aligned. Incoming amounts are red and outgoing amounts use the
            // accent colour.
            if (col == 7) {   // amount — right-aligned
                lbl.setHorizontalAlignment(SwingConstants.RIGHT);
                if (!selected) lbl.setForeground(isIn ? new Color(0xF44336) : Theme.COLOR_ACCENT);
            }
            return lbl;
        });
    }

    /**
     * Shifts each channel of the surface colour by +6 on a dark theme and by −8 on a light one,
     * clamped to 0..255. For example, a surface of (30,30,30) gives (36,36,36), and (250,250,250)
     * gives (242,242,242).
     */
    private Color rowAlt() {
        // Slightly tinted background for zebra rows
        int delta = Theme.isDark ? 6 : -8;
        return new Color(
            Math.max(0, Math.min(255, Theme.COLOR_SURFACE.getRed()   + delta)),
            Math.max(0, Math.min(255, Theme.COLOR_SURFACE.getGreen() + delta)),
            Math.max(0, Math.min(255, Theme.COLOR_SURFACE.getBlue()  + delta)));
    }

    // ── Export bar ─────────────────────────────────────────────────────
    private JPanel buildExportBar() {
        JButton csvBtn = button("export.csv", "export.csv.help");
        csvBtn.addActionListener(e -> exportCsv());
        JButton excelBtn = button("export.excel", "export.excel.help");
        excelBtn.putClientProperty("JButton.buttonType", "primary");
        excelBtn.addActionListener(e -> exportExcel());
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        bar.setOpaque(false);
        bar.setBorder(new EmptyBorder(6, 0, 0, 0));
        bar.add(new JLabel("Export:"));
        bar.add(csvBtn);
        bar.add(excelBtn);
        return bar;
    }

    // ── Reload: rebuild from store ─────────────────────────────────────
    @Override
    public void reload() {
        // Build rows from outgoing documents
        allRows = new ArrayList<>();
        // Each store document becomes an OUT row. Type "INVOICE" shows as Rechnung and every other
        // type as Lieferschein. The net total uses String.format without a locale, so its decimal
        // separator follows the default locale.
        for (InvoiceDocument doc : store.documents) {
            allRows.add(new Row(
                    Dir.OUT,
                    doc.number,
                    "INVOICE".equals(doc.type) ? "Rechnung" : "Lieferschein",
                    doc.date != null ? doc.date : "",
                    doc.dueDate != null ? doc.dueDate : "",
                    customerName(doc),
                    profileName(doc),
                    String.format("%.2f", doc.totalNet().doubleValue()),
                    statusLabel(doc),
                    ""
            ));
        }
        // Build rows from incoming InboxItems with status ARCHIVED
        for (InboxItem item : store.inboxItems) {
            // Only inbox items already archived appear here.
            if (item.status != InboxStatus.ARCHIVED) continue;
            allRows.add(inboxItemToRow(item));
        }
        // Also load directly from incoming-invoices.json, skipping paths already present
        List<Row> jsonRows = loadIncomingInvoicesJson();
        // The set holds the paths of the IN rows built from inbox items. A JSON record whose
        // archivePath is already among them is skipped, so an invoice present in both sources
        // shows once.
        Set<String> existingPaths = allRows.stream()
                .filter(r -> r.dir() == Dir.IN).map(Row::filePath).collect(Collectors.toSet());
        for (Row r : jsonRows)
            if (!existingPaths.contains(r.filePath())) allRows.add(r);

        // Refresh counterparty and profile filter dropdowns
        Object prevCP = counterpartyFilter.getSelectedItem();
        // Once the list is emptied and refilled, the first added entry is selected. Restoring the
        // earlier choice takes effect only if an equal item is in the new list; otherwise the
        // "Alle" entry stays selected.
        counterpartyFilter.removeAllItems();
        counterpartyFilter.addItem("Alle Kunden");
        store.customers.forEach(counterpartyFilter::addItem);
        if (prevCP != null) counterpartyFilter.setSelectedItem(prevCP);

        Object prevProf = profileFilter.getSelectedItem();
        profileFilter.removeAllItems();
        profileFilter.addItem("Alle Absender");
        store.businessProfiles.forEach(profileFilter::addItem);
        if (prevProf != null) profileFilter.setSelectedItem(prevProf);

        // Redraws the tree and table from the fresh rows with the current filters.
        applyFilters();
    }

    private void applyFilters() {
        // The search text and rowSearchText are both lowercased with Locale.ROOT, so matching is a
        // case-insensitive substring test.
        String search   = searchField.getText().trim().toLowerCase(Locale.ROOT);
        String dateFrom = dateFromField.getText().trim();
        String dateTo   = dateToField.getText().trim();
        Object custSel  = counterpartyFilter.getSelectedItem();
        Object profSel  = profileFilter.getSelectedItem();
        int dirIdx      = dirFilter.getSelectedIndex(); // 0=Alle,1=Ausgehend,2=Eingehend

        List<Row> filtered = allRows.stream().filter(r -> {
            if (dirIdx == 1 && r.dir() == Dir.IN)  return false;
            if (dirIdx == 2 && r.dir() == Dir.OUT) return false;
            if (!search.isEmpty() && !rowSearchText(r).contains(search)) return false;
            // Customer filter — outgoing rows are matched via document number lookup
            if (custSel instanceof Customer c) {
                if (r.dir() == Dir.OUT &&
                    store.documents.stream().noneMatch(d ->
                        d.number.equals(r.number()) && c.id.equals(d.customerId))) return false;
            }
            // Profile filter
            if (profSel instanceof BusinessProfile p) {
                if (r.dir() == Dir.OUT &&
                    store.documents.stream().noneMatch(d ->
                        d.number.equals(r.number()) && p.id.equals(d.businessProfileId))) return false;
            }
            // Rows without a date pass both date bounds. The bounds are inclusive string
            // comparisons against the row date.
            if (!dateFrom.isEmpty() && !r.date().isEmpty() && r.date().compareTo(dateFrom) < 0) return false;
            if (!dateTo.isEmpty()   && !r.date().isEmpty() && r.date().compareTo(dateTo)   > 0) return false;
            return true;
        }).collect(Collectors.toList());

        // If a tree node is selected, further filter by it
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) docTree.getLastSelectedPathComponent();
        // Leaves hold document numbers, so every filtered row with that number passes, along with
        // rows whose counterparty text equals it.
        if (treeNode != null && !treeNode.isRoot() && treeNode.isLeaf()) {
            String label = treeNode.getUserObject().toString();
            filtered = filtered.stream().filter(r -> r.number().equals(label) || r.counterparty().equals(label))
                    .collect(Collectors.toList());
        } else if (treeNode != null && !treeNode.isRoot() && !treeNode.isLeaf()) {
            // A group node — filter by the group value, its label without the " (count)" suffix
            String groupLabel = treeNode.getUserObject().toString().replaceFirst(" \\(\\d+\\)$", "");
            int gi = groupCombo.getSelectedIndex();
            // These cases must produce the same keys as the grouping switch in rebuildTree, or a
            // selected group matches no rows.
            filtered = filtered.stream().filter(r -> switch (gi) {
                case 0 -> r.counterparty().equals(groupLabel);
                case 1 -> (r.date().length() >= 7 ? r.date().substring(0,7) : "–").equals(groupLabel);
                case 2 -> (r.dir() == Dir.OUT ? "Ausgehend ↑" : "Eingehend ↓").equals(groupLabel);
                default -> true;
            }).collect(Collectors.toList());
        }

        // The tree is built from the already-filtered rows, so after picking a node it shows only
        // that subset. Its reload clears the selection, so the next filter pass starts without the
        // tree filter.
        rebuildTree(filtered);
        rebuildTable(filtered);
    }

    /**
     * Several of these setters already trigger applyFilters through their listeners. The last call
     * makes sure one final pass runs with every filter cleared.
     */
    private void resetFilters() {
        searchField.setText(""); dateFromField.setText(""); dateToField.setText("");
        counterpartyFilter.setSelectedIndex(0); profileFilter.setSelectedIndex(0);
        dirFilter.setSelectedIndex(0);
        docTree.clearSelection();
        applyFilters();
    }

    /**
     * For example, typing "ab" leaves the table unchanged, "abc" filters it, and deleting all text
     * shows everything again.
     */
    private void applySearchIfReady() {
        String text = searchField.getText().trim();
        if (text.isEmpty() || text.length() >= 3) applyFilters();
    }

    /**
     * The fields are joined with single spaces, so a search term can match across two neighbouring
     * fields.
     */
    private String rowSearchText(Row row) {
        return String.join(" ", row.number(), row.type(), row.date(), row.dueDate(),
                row.counterparty(), row.profile(), row.amount(), row.status(), row.filePath())
                .toLowerCase(Locale.ROOT);
    }

    // ── Tree rebuild ───────────────────────────────────────────────────
    private void rebuildTree(List<Row> rows) {
        // The root label shows how many rows passed the filters.
        treeRoot.removeAllChildren();
        treeRoot.setUserObject("Dokumente (" + rows.size() + ")");
        int groupIdx = groupCombo.getSelectedIndex();

        // Group rows
        LinkedHashMap<String, List<Row>> groups = new LinkedHashMap<>();
        for (Row r : rows) {
            // Rows without a full year-month prefix fall into the "–" group when grouping by date.
            String key = switch (groupIdx) {
                case 0 -> r.counterparty();
                case 1 -> r.date().length() >= 7 ? r.date().substring(0,7) : "–";
                case 2 -> r.dir() == Dir.OUT ? "Ausgehend ↑" : "Eingehend ↓";
                default -> "–";
            };
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }

        // Groups appear in natural string order of their keys, not in the order first seen.
        new ArrayList<>(groups.keySet()).stream().sorted().forEach(key -> {
            DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(key + " (" + groups.get(key).size() + ")");
            // Leaves show only the document number, so two rows with equal numbers give two
            // identical leaves.
            groups.get(key).forEach(r -> groupNode.add(new DefaultMutableTreeNode(r.number())));
            treeRoot.add(groupNode);
        });
        // Suppresses the selection listener while reload drops the old nodes and their selection.
        rebuildingTree = true;
        treeModel.reload();
        rebuildingTree = false;
        // Expand group nodes when there are only a few groups, from the last one up, so that the
        // rows of an expanded group do not shift the groups still to expand
        if (treeRoot.getChildCount() <= 20)
            for (int i = treeRoot.getChildCount(); i > 0; i--)
                docTree.expandRow(i);
    }

    // ── Table rebuild ──────────────────────────────────────────────────
    private void rebuildTable(List<Row> rows) {
        // A copy, so the list keeps matching the model even if the caller's list changes later.
        visibleRows = new ArrayList<>(rows);   // keep model order in sync
        tableModel.setRowCount(0);
        for (Row r : rows) {
            // The renderer reads this arrow to decide the row's direction colours.
            String arrow = r.dir() == Dir.OUT ? "↑" : "↓";
            tableModel.addRow(new Object[]{arrow, r.number(), r.type(), r.date(), r.dueDate(),
                    r.counterparty(), r.profile(), r.amount(), r.status()});
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────
    private Row inboxItemToRow(InboxItem item) {
        // A blank invoice number falls back to the file name. Only a payment status of "PAID"
        // shows as paid, and any other value shows as open.
        return new Row(
                Dir.IN,
                item.invoiceNumber.isBlank() ? item.fileName : item.invoiceNumber,
                "Eingangsrechnung",
                item.invoiceDate,
                item.dueDate,
                item.sender.isBlank() ? "–" : item.sender,
                "",
                item.totalAmount.isBlank() ? "–" : item.totalAmount,
                "PAID".equals(item.paymentStatus) ? "✓ " + i18n.t("status.paid") : "⚠ " + i18n.t("inbox.payment.open"),
                item.archivePath
        );
    }

    /**
     * Reads the file AppStore.archiveInboxFile writes into the store's data folder. A missing file
     * yields no rows. Any read or parse failure is logged and also yields no rows, so reload still
     * shows the store data.
     */
    private List<Row> loadIncomingInvoicesJson() {
        try {
            // The file sits in the store's base directory.
            Path jsonFile = store.baseDir().resolve("incoming-invoices.json");
            if (!Files.exists(jsonFile)) return List.of();
            ObjectMapper mapper = new ObjectMapper();
            List<Map<String, String>> records = mapper.readValue(jsonFile.toFile(),
                    new TypeReference<List<Map<String, String>>>() {});
            // Each record is read as a string map. Missing keys give null, which coalesce skips.
            // payableAmount is preferred over totalAmount.
            return records.stream().map(m -> new Row(
                    Dir.IN,
                    coalesce(m.get("invoiceNumber"), m.get("fileName"), "–"),
                    "Eingangsrechnung",
                    coalesce(m.get("invoiceDate"), ""),
                    coalesce(m.get("dueDate"), ""),
                    coalesce(m.get("sender"), "–"),
                    "",
                    coalesce(m.get("payableAmount"), m.get("totalAmount"), "–"),
                    "PAID".equals(m.get("paymentStatus")) ? "✓ " + i18n.t("status.paid") : "⚠ " + i18n.t("inbox.payment.open"),
                    coalesce(m.get("archivePath"), "")
            )).collect(Collectors.toList());
        } catch (Exception ex) {
            System.err.println("[ReportsPanel] Could not load incoming-invoices.json: " + ex.getMessage());
            return List.of();
        }
    }

    /**
     * Returns the first value that is neither null nor blank, or "" when none qualifies. For
     * example, coalesce(null, " ", "–") returns "–".
     */
    private static String coalesce(String... vals) {
        for (String v : vals) if (v != null && !v.isBlank()) return v;
        return "";
    }

    /**
     * A missing id, or an id with no matching customer, shows as "–".
     */
    private String customerName(InvoiceDocument doc) {
        if (doc.customerId == null) return "–";
        return store.customers.stream().filter(c -> c.id.equals(doc.customerId))
                .map(c -> c.name).findFirst().orElse("–");
    }

    /**
     * A missing id, or an id with no matching business profile, shows as "–".
     */
    private String profileName(InvoiceDocument doc) {
        if (doc.businessProfileId == null) return "–";
        return store.businessProfiles.stream().filter(p -> p.id.equals(doc.businessProfileId))
                .map(p -> p.name).findFirst().orElse("–");
    }

    /**
     * A missing workflow status is treated as "". A "REMINDER_n" status fills {0} in the reminder
     * text with n, so "REMINDER_2" inserts "2".
     */
    private String statusLabel(InvoiceDocument doc) {
        String status = doc.workflowStatus == null ? "" : doc.workflowStatus;
        if (status.startsWith("REMINDER_"))
            return "M " + i18n.t("status.reminder").replace("{0}", status.substring("REMINDER_".length()));
        return switch (status) {
            case "SENT"      -> "✉ " + i18n.t("status.sent");
            case "PAID"      -> "✓ " + i18n.t("status.paid");
            case "OVERDUE"   -> "⚠ " + i18n.t("status.overdue");
            case "CANCELLED" -> "✕ " + i18n.t("status.cancelled");
            case "FINALIZED" -> "🔒 " + i18n.t("status.finalized");
            // Without a known status, an open unpaid invoice whose due date has passed shows as
            // overdue. Otherwise a locked document shows as finalized and anything else as a
            // draft.
            default          -> doc.isOpenInvoice() && !doc.isPaid() && dueDatePassed(doc.dueDate)
                                ? "⚠ " + i18n.t("status.overdue")
                                : doc.locked ? "🔒 " + i18n.t("status.finalized") : "✏ " + i18n.t("status.draft");
        };
    }

    /**
     * Parses the due date as an ISO local date and compares it with today. Blank or unparsable
     * values count as not passed.
     */
    private static boolean dueDatePassed(String v) {
        try { return v != null && !v.isBlank() && LocalDate.parse(v).isBefore(LocalDate.now()); }
        catch (Exception e) { return false; }
    }

    /**
     * Exports every store document to the exports folder, not just the filtered rows. Any failure
     * goes to showError.
     */
    private void exportCsv() {
        try {
            Path file = store.exports.resolve("sales-report.csv");
            Reports.exportCsv(store.documents, file);
            JOptionPane.showMessageDialog(this, i18n.t("export.done") + " " + file.toAbsolutePath());
        } catch (Exception ex) { showError(ex); }
    }
    /**
     * Writes the same unfiltered document list as the CSV export, in Excel format and under its
     * own file name.
     */
    private void exportExcel() {
        try {
            Path file = store.exports.resolve("sales-report.xlsx");
            Reports.exportExcel(store.documents, file);
            JOptionPane.showMessageDialog(this, i18n.t("export.done") + " " + file.toAbsolutePath());
        } catch (Exception ex) { showError(ex); }
    }
}
