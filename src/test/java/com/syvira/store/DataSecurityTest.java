/*
 * Drives DataSecurityPanel through its buttons with TestUi.answering, handing a path to each file
 * chooser and a button text to each message, then checks the written zips and the store's audit
 * log. The other tests act on AppStore directly: an audit log changed on disk or in memory, a
 * finalized document edited later, a backup zip with an escaping entry, and inbox files archived
 * by sender and date. Each test gets its own temporary store, and every window is closed after
 * each test.
 */
package com.syvira.store;

import static com.syvira.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syvira.TestData;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InboxItem;
import com.syvira.model.InvoiceDocument;
import com.syvira.ui.DataSecurityPanel;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Data & Security tab and the store rules it rests on: backup, restore, audit chain, locks. */
class DataSecurityTest {
    /**
     * The panel and the tests use one I18n, so buttons are found by the same translated text.
     */
    private final I18n i18n = new I18n();

    @AfterEach
    void close() throws Exception { closeWindows(); }

    /**
     * Entry names in the order the zip lists them.
     */
    private static List<String> entries(Path zip) throws Exception {
        try (ZipFile z = new ZipFile(zip.toFile())) { return z.stream().map(e -> e.getName()).toList(); }
    }

    @Test
    void backupInvoicesZipAndAuditCheckRunFromTheTab() throws Exception {
        AppStore store = newStore();
        BusinessProfile profile = TestData.profile();
        Customer customer = TestData.customer();
        store.businessProfiles.add(profile);
        store.customers.add(customer);
        store.documents.add(TestData.invoice("INV-1", profile, customer));
        // Starts the audit chain; the later check counts this entry among its three.
        store.audit("DOCUMENT_FINALIZED", "INV-1", "test");
        // An array so the callback lambda can count how often a restore reports back.
        int[] restored = {0};
        DataSecurityPanel panel = onEdt(() -> new DataSecurityPanel(store, i18n, () -> restored[0]++));
        Path target = Files.createTempDirectory("backup-target");

        // The chooser gets the target folder, then "OK" closes the confirmation.
        answering(() -> button(panel, i18n.t("data.backup.button")).doClick(), "file:" + target, "OK");
        // Only the name prefix is fixed, so the file is found by prefix in the target folder.
        Path backup = Files.list(target).filter(p -> p.getFileName().toString().startsWith("invoice-forge-backup-")).findFirst().orElseThrow();
        assertTrue(entries(backup).containsAll(List.of("documents.json", "customers.json", "audit-log.json")));
        assertEquals("BACKUP_CREATED", store.auditLog.getLast().event);

        answering(() -> button(panel, i18n.t("data.invoices.export.button")).doClick(), "file:" + target, "OK");
        Path invoices = Files.list(target).filter(p -> p.getFileName().toString().startsWith("invoice-forge-invoices-")).findFirst().orElseThrow();
        assertTrue(entries(invoices).contains("json/documents.json"));

        List<String> shown = answering(() -> button(panel, i18n.t("data.audit.verify.button")).doClick(), "OK");
        // Exactly one dialog must show, and it must carry this text.
        assertEquals(List.of("Audit log OK (3 entries)."), shown);

        // Restore brings the backed-up data back after a safety backup of the current state.
        store.customers.clear();
        // Saves the emptied customer list so the restore has something on disk to change.
        store.saveAll();
        // Answers in turn: the backup file, "Yes" to confirm replacing the data, "OK" for the
        // result.
        answering(() -> button(panel, i18n.t("data.restore.button")).doClick(), "file:" + backup, "Yes", "OK");
        assertEquals("Kunde AG", store.customers.get(0).name);
        assertEquals(1, restored[0]);
        assertEquals("BACKUP_RESTORED", store.auditLog.getLast().event);
        // The audit detail holds the safety backup's path after a fixed prefix, which must point
        // to a real file.
        String safety = store.auditLog.getLast().detail.replace("Previous data backup: ", "");
        assertTrue(Files.isRegularFile(Path.of(safety)), safety);
    }

    @Test
    void aTamperedAuditLogIsRefusedOnLoadAndBeforeNewEntries() throws Exception {
        AppStore store = newStore();
        store.audit("A", "1", "first");
        store.audit("B", "2", "second");
        Path log = store.baseDir().resolve("audit-log.json");
        // Changes the second entry's detail on disk only; the reload must stop at entry 2.
        Files.writeString(log, Files.readString(log).replace("\"second\"", "\"changed\""));
        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> new AppStore(store.baseDir()));
        assertTrue(ex.getMessage().contains("Audit log integrity check failed at entry 2"), ex.getMessage());
        // An edit made only in memory is caught too: adding an entry and the explicit check both
        // refuse the broken chain.
        store.auditLog.get(0).detail = "edited in memory";
        assertThrows(IllegalStateException.class, () -> store.audit("C", "3", "third"));
        assertThrows(IllegalStateException.class, store::verifyAuditIntegrity);
    }

    @Test
    void aLaterEditOfAFinalizedDocumentStopsTheSave() throws Exception {
        AppStore store = newStore();
        InvoiceDocument doc = TestData.invoice("INV-1", TestData.profile(), TestData.customer());
        // Finalizing fixes the content hash; the save then decides by it which later edits are
        // refused.
        doc.finalizeWithHash();
        store.documents.add(doc);
        store.saveAll();
        // Status fields may change after finalizing; the content may not.
        doc.workflowStatus = "PAID";
        store.saveAll();
        doc.lines.get(0).unitPrice = new BigDecimal("1.00");
        assertThrows(IllegalStateException.class, store::saveAll);
        // The failed save left the file as the previous save wrote it: PAID is there, the 1.00
        // price is not.
        assertTrue(Files.readString(store.baseDir().resolve("documents.json")).contains("\"PAID\""));
        assertFalse(Files.readString(store.baseDir().resolve("documents.json")).contains("1.00"));
    }

    @Test
    void aBackupWithAPathOutsideItsFolderIsRefusedAndNothingIsReplaced() throws Exception {
        AppStore store = newStore();
        store.customers.add(TestData.customer());
        store.saveAll();
        Path evil = Files.createTempFile("evil", ".zip");
        try (var out = new java.util.zip.ZipOutputStream(Files.newOutputStream(evil))) {
            // An entry name starting with "../" would land outside the restore folder.
            out.putNextEntry(new java.util.zip.ZipEntry("../escape.json"));
            out.write("[]".getBytes());
            out.closeEntry();
        }
        assertThrows(java.io.IOException.class, () -> store.restoreBackup(evil));
        // A fresh store reads the files on disk, showing the refused restore replaced nothing.
        assertEquals(1, new AppStore(store.baseDir()).customers.size());
    }

    @Test
    void archivingAnInboxFileUsesSenderAndDateAndRefusesEscapes() throws Exception {
        AppStore store = newStore();
        Path inbox = Files.createTempDirectory("inbox");
        InboxItem item = new InboxItem();
        item.filePath = Files.writeString(inbox.resolve("rech.pdf"), "x").toString();
        // "/" and ":" in the sender become "_", and only the date part of the timestamp names the
        // folder.
        item.sender = "A/B:C GmbH"; item.invoiceDate = "2026-03-01T10:00";
        store.archiveInboxFile(item);
        // The archive root is under the real user home, so this test writes into the user's
        // Documents folder.
        Path expected = Path.of(System.getProperty("user.home"), "Documents", "Forge Archiv", "A_B_C GmbH", "2026-03-01");
        assertEquals(expected.toAbsolutePath().normalize(), Path.of(item.archivePath).getParent());
        assertTrue(Files.isRegularFile(Path.of(item.archivePath)));
        assertFalse(Files.exists(inbox.resolve("rech.pdf")));
        // The saved inbox record keeps the sender as given, only the folder name is cleaned.
        assertTrue(Files.readString(store.baseDir().resolve("incoming-invoices.json")).contains("A/B:C GmbH"));

        InboxItem escape = new InboxItem();
        escape.filePath = Files.writeString(inbox.resolve("other.pdf"), "x").toString();
        escape.sender = "..";
        // A ".." sender and a date of dots would lead outside the archive; the move is refused and
        // the file stays in the inbox.
        escape.invoiceDate = "..........";
        assertThrows(IllegalStateException.class, () -> store.archiveInboxFile(escape));
        assertTrue(Files.exists(inbox.resolve("other.pdf")));
    }
}
