/*
 * Drives the Archive tab (ReportsPanel) and the Delivery notes tab on the Swing event thread,
 * against a fresh store that holds one business profile, one customer and a temporary export
 * folder. Each test adds documents, reloads the panel, picks out its table by column count and
 * reads rows back through the column helper. Export buttons are then pressed while their dialogs
 * are answered with "OK". The resulting files are checked in the store's exports folder and in the
 * configured export path.
 */
package com.syvira.ui;

import static com.syvira.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syvira.TestData;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InboxItem;
import com.syvira.model.InvoiceDocument;
import com.syvira.store.AppStore;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Archive tab (rows, search, tree, open, CSV/Excel) and Delivery notes tab. */
class ArchiveDeliveryTest {
    private final I18n i18n = new I18n();
    private AppStore store;
    private BusinessProfile profile;
    private Customer customer;

    @BeforeEach
    void setUp() throws Exception {
        store = newStore();
        // A throwaway folder as the export path, so exported files land outside the real user
        // folders; the delivery test checks that the PDF arrives here as well as in store.exports.
        store.settings.exportPath = Files.createTempDirectory("export").toString();
        profile = TestData.profile();
        customer = TestData.customer();
        store.businessProfiles.add(profile);
        store.customers.add(customer);
    }

    @AfterEach
    void close() throws Exception { closeWindows(); }

    /**
     * Reads the given view column of every row currently shown, as text; because it uses
     * getRowCount, rows hidden by a search or tree filter are left out, and a null cell comes back
     * as "null".
     */
    private static List<String> column(JTable table, int column) {
        return IntStream.range(0, table.getRowCount()).mapToObj(r -> String.valueOf(table.getValueAt(r, column))).toList();
    }

    @Test
    void archiveListsOutgoingAndArchivedIncomingInvoicesAndExportsReports() throws Exception {
        store.documents.add(TestData.invoice("INV-1", profile, customer));
        store.documents.add(TestData.invoice("INV-2", profile, customer));
        // An incoming invoice that was archived and then removed from the inbox list.
        Path inbox = Files.createTempDirectory("inbox");
        InboxItem item = new InboxItem();
        item.filePath = Files.writeString(inbox.resolve("r-77.xml"), "<x/>").toString();
        item.fileName = "r-77.xml"; item.sender = "Supplier KG"; item.invoiceNumber = "R-77";
        item.invoiceDate = "2026-03-01"; item.totalAmount = "50.00";
        // Archiving fills item.archivePath, which the double-click check below compares with the
        // opened row's file path.
        store.archiveInboxFile(item);

        List<ReportsPanel.Row> opened = new ArrayList<>();
        ReportsPanel panel = onEdt(() -> new ReportsPanel(store, i18n, opened::add));
        onEdt(() -> { panel.reload(); return null; });
        // The archive table is told apart by its nine columns; column 1 holds the document number,
        // sorted before comparing because the row order is not asserted.
        JTable table = find(panel, JTable.class, t -> t.getColumnCount() == 9);
        assertEquals(List.of("INV-1", "INV-2", "R-77"), column(table, 1).stream().sorted().toList());
        JTree tree = find(panel, JTree.class, t -> true);
        // Two counterparties: the customer shared by INV-1 and INV-2, and "Supplier KG" of R-77.
        assertEquals(2, tree.getModel().getChildCount(tree.getModel().getRoot()), "grouped by counterparty");
        // Both groups are expanded (root, 2 groups, 3 documents); a group shows just its rows.
        assertEquals(6, tree.getRowCount());
        // Row 0 is the root, so row 1 is the first group, here the customer of the two outgoing
        // invoices; selecting it narrows the table to those rows.
        onEdt(() -> { tree.setSelectionRow(1); return null; });
        assertEquals(List.of("INV-1", "INV-2"), column(table, 1).stream().sorted().toList());
        onEdt(() -> { tree.clearSelection(); return null; });

        // The search field is found by its placeholder client property; the lower-case "supplier"
        // still matches the sender "Supplier KG", leaving only R-77.
        onEdt(() -> { JTextField search = find(panel, JTextField.class, f -> i18n.t("archive.search.placeholder").equals(f.getClientProperty("JTextField.placeholderText"))); search.setText("supplier"); return null; });
        assertEquals(List.of("R-77"), column(table, 1));

        onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            // A MOUSE_CLICKED event with click count 2 at (5,5) acts as a double click on the
            // selected row, which hands the row to the opened::add callback given to the
            // constructor.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
            return null;
        });
        assertEquals(ReportsPanel.Dir.IN, opened.get(0).dir());
        assertEquals(item.archivePath, opened.get(0).filePath());

        answering(() -> button(panel, i18n.t("export.csv")).doClick(), "OK");
        assertEquals(3, Files.readAllLines(store.exports.resolve("sales-report.csv")).size());
        answering(() -> button(panel, i18n.t("export.excel")).doClick(), "OK");
        assertTrue(Files.size(store.exports.resolve("sales-report.xlsx")) > 0);
    }

    @Test
    void deliveryNotesAreListedExportedAndThenShownFromTheHistory() throws Exception {
        // A delivery note is an invoice whose type is set to "DELIVERY_NOTE"; the plain INV-1 is
        // added so the list has to leave it out.
        InvoiceDocument note = TestData.invoice("DN-1", profile, customer);
        note.type = "DELIVERY_NOTE";
        store.documents.add(note);
        store.documents.add(TestData.invoice("INV-1", profile, customer));
        DeliveryNotesPanel panel = onEdt(() -> new DeliveryNotesPanel(store, i18n));
        onEdt(() -> { panel.reload(); return null; });
        // The delivery note table has six columns; column 1 is the number and column 5 the source
        // of the entry.
        JTable table = find(panel, JTable.class, t -> t.getColumnCount() == 6);
        assertEquals(List.of("DN-1"), column(table, 1));
        assertEquals(i18n.t("dn.source.saved"), table.getValueAt(0, 5));

        onEdt(() -> { table.setRowSelectionInterval(0, 0); return null; });
        // Selecting the row fills the detail area, where exactly one label must read "1 " plus the
        // translated positions text for the note's single line.
        assertTrue(all(panel, javax.swing.JLabel.class, l -> ("1 " + i18n.t("dn.detail.positions")).equals(l.getText())).size() == 1);
        answering(() -> button(panel, i18n.t("dn.export.pdf")).doClick(), "OK");
        assertTrue(Files.isRegularFile(store.exports.resolve("DN-1-Lieferschein.pdf")));
        assertTrue(Files.isRegularFile(Path.of(store.settings.exportPath, "DN-1-Lieferschein.pdf")));
        // After the export the note is still listed once, but its source column now shows the
        // history text instead of the saved text.
        assertEquals(List.of("DN-1"), column(table, 1));
        assertEquals(i18n.t("dn.source.history"), table.getValueAt(0, 5));
    }
}
