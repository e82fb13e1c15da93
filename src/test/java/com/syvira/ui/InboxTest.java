/*
 * Tests the InboxWatcher on a temporary folder and the InboxPanel joined to a DocumentPanel the
 * way the frame joins them. E-invoices are produced by exporting TestData invoices with
 * EInvoiceXmlExporter. The watcher test collects reported items in a thread-safe list and polls
 * it; the panel test opens an item in the editor, archives it and deletes it, checking item
 * status, editor fields, files and the table.
 */
package com.syvira.ui;

import static com.syvira.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syvira.TestData;
import com.syvira.export.EInvoiceXmlExporter;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InboxItem;
import com.syvira.model.InboxStatus;
import com.syvira.model.InvoiceDocument;
import com.syvira.store.AppStore;
import com.syvira.util.InboxWatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Inbox: the watcher picks up e-invoices; the tab opens, archives and deletes them. */
class InboxTest {
    private final I18n i18n = new I18n();
    private final BusinessProfile seller = TestData.profile();
    private final Customer buyer = TestData.customer();

    @AfterEach
    void close() throws Exception { closeWindows(); }

    /**
     * Writes an invoice with the given number, from seller to buyer, as e-invoice XML at file.
     */
    private void einvoice(Path file, String number) throws Exception {
        EInvoiceXmlExporter.export(TestData.invoice(number, seller, buyer), seller, buyer, file);
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, until the list reaches size, then asserts
     * it holds exactly that many.
     */
    private static void await(List<?> list, int size) throws Exception {
        for (int i = 0; i < 200 && list.size() < size; i++) Thread.sleep(50);
        assertEquals(size, list.size());
    }

    @Test
    void watcherReportsExistingAndNewInvoicesOnce() throws Exception {
        Path inbox = Files.createTempDirectory("inbox");
        einvoice(inbox.resolve("first.xml"), "INV-100");
        Files.writeString(inbox.resolve("notes.txt"), "not an invoice");
        // A copy-on-write list because the watcher adds from its own thread while the test reads
        // it.
        List<InboxItem> found = new CopyOnWriteArrayList<>();
        // The watcher gets the folder, a callback per found invoice, an error callback that fails
        // the test, and a check telling it a path is already known; here a path counts as known
        // once an item with that filePath was reported.
        InboxWatcher watcher = new InboxWatcher(inbox, found::add, msg -> fail(msg),
                path -> found.stream().anyMatch(i -> i.filePath.equals(path)));
        watcher.start();
        try {
            await(found, 1);
            // Exactly one item at this point, so notes.txt was not reported; the sender comes from
            // the seller profile.
            assertEquals("INV-100", found.get(0).invoiceNumber);
            assertEquals("Acme GmbH", found.get(0).sender);
            // The watcher registers for new files on its own thread after the first scan.
            Thread.sleep(1500);
            einvoice(inbox.resolve("second.xml"), "INV-101");
            await(found, 2);
            assertEquals("INV-101", found.get(1).invoiceNumber);
            // A rescan sees both files again, but the known-path check holds them back, so after
            // 300 ms the count is still 2.
            watcher.scanExisting();
            Thread.sleep(300);
            assertEquals(2, found.size());
        } finally {
            watcher.stop();
        }
    }

    @Test
    void inboxItemIsOpenedInTheEditorArchivedAndDeleted() throws Exception {
        AppStore store = newStore();
        store.businessProfiles.add(seller);
        store.customers.add(buyer);
        Path inbox = Files.createTempDirectory("inbox");
        Path file = inbox.resolve("supplier.xml");
        InvoiceDocument supplied = TestData.invoice("R-2026-9", seller, buyer);
        supplied.date = "2026-03-02"; supplied.dueDate = "2026-04-01";
        EInvoiceXmlExporter.export(supplied, seller, buyer, file);
        // The inbox item is built by parsing the exported file.
        InboxItem item = com.syvira.export.ZUGFeRDInvoiceImporter.createInboxItem(file);

        DocumentPanel editor = onEdt(() -> new DocumentPanel(store, i18n, () -> {}));
        int[] archived = {0};
        // As the frame joins them: "open in editor" hands the parsed invoice to the Documents tab.
        InboxPanel panel = onEdt(() -> new InboxPanel(store, i18n, i -> editor.openImportedDocument(i.parsedDoc)));
        // The archive callback counts its calls; addItem also adds the item to store.inboxItems.
        onEdt(() -> { panel.setOnArchived(() -> archived[0]++); panel.addItem(item); return null; });
        assertEquals(List.of(item), store.inboxItems);
        // The inbox table is matched by either of its two column counts.
        JTable table = find(panel, JTable.class, t -> t.getColumnCount() == 7 || t.getColumnCount() == 6);

        onEdt(() -> { button(panel, i18n.t("inbox.btn.open.editor")).doClick(); return null; });
        assertEquals(InboxStatus.OPENED, item.status);
        assertEquals("R-2026-9", onEdt(() -> field(editor, i18n.t("document.number.help")).getText()));
        // The editor keeps the invoice's own dates.
        assertEquals("2026-03-02", onEdt(() -> field(editor, i18n.t("document.date.help")).getText()));
        assertEquals("2026-04-01", onEdt(() -> field(editor, i18n.t("document.due.date.help")).getText()));
        assertEquals("Consulting", onEdt(() -> find(editor, JTable.class, t -> t.getColumnCount() == 7).getValueAt(0, 0)));

        answering(() -> button(panel, i18n.t("inbox.btn.archive")).doClick(), "OK");
        assertEquals(InboxStatus.ARCHIVED, item.status);
        // Archiving moves the file under a "Forge Archiv" folder with a subfolder named after the
        // sender, so the original file is gone.
        assertTrue(Path.of(item.archivePath).toString().contains(Path.of("Forge Archiv", "Acme GmbH").toString()));
        assertFalse(Files.exists(file));
        assertEquals(1, archived[0]);

        onEdt(() -> { panel.selectItemById(item.id); return null; });
        answering(() -> button(panel, i18n.t("inbox.btn.delete")).doClick(), "Yes");
        assertTrue(store.inboxItems.isEmpty());
        // Deleting removes the item from the store and empties the table.
        assertEquals(0, table.getRowCount());
    }
}
