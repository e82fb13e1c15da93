/*
 * Keeps all of the application's data in memory as public lists plus a settings object, loads them
 * from JSON files in one base folder and writes them back there, and creates, exports and restores
 * ZIP archives of that folder. The audit log is a hash chain: every save, append, backup, export
 * and restore checks the chain before going on, and locked documents are checked against their
 * stored hash before anything is saved. Restore takes a safety backup first, extracts into a
 * temporary folder beside the base folder, and only then replaces the data and reloads it. Inbox
 * files can also be moved into a per-sender, per-date archive under the user's home, with each
 * move noted in a separate JSON list.
 */
package com.syvira.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.syvira.model.AppSettings;
import com.syvira.model.AuditRecord;
import com.syvira.model.BusinessProfile;
import com.syvira.model.CatalogItem;
import com.syvira.model.Customer;
import com.syvira.model.ExportRecord;
import com.syvira.model.InboxItem;
import com.syvira.model.InvoiceDocument;
import com.syvira.model.Offer;
import com.syvira.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Not synchronized, so one caller at a time is assumed; the public lists are plain mutable fields
 * shared with callers.
 */
public class AppStore {

    private static final Logger LOG = AppLogger.logger(AppStore.class);

    /**
     * Indented output makes every JSON file this class writes pretty-printed, including
     * incoming-invoices.json.
     */
    private final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private final Path base;
    /**
     * The logos, exports and archive folders are fixed subfolders of base, created in the
     * constructor; exports and archive are also copied into invoice export ZIPs.
     */
    public final Path logos;
    public final Path exports;
    public final Path archive;

    /**
     * loadAll assigns new list objects to these fields, so a reference taken before a reload or
     * restore still points at the old list.
     */
    public List<BusinessProfile> businessProfiles = new ArrayList<>();
    public List<Customer> customers = new ArrayList<>();
    public List<CatalogItem> catalogItems = new ArrayList<>();
    public List<InvoiceDocument> documents = new ArrayList<>();
    public AppSettings settings = new AppSettings();
    public List<ExportRecord> exportRecords = new ArrayList<>();
    public List<Offer> offers = new ArrayList<>();
    public List<InboxItem> inboxItems = new ArrayList<>();
    public List<AuditRecord> auditLog = new ArrayList<>();

    /**
     * Creates the folders and then loads, so a damaged audit chain or unreadable JSON fails
     * construction with IllegalStateException rather than leaving a half-loaded store.
     */
    public AppStore(Path base) {
        this.base = base;
        this.logos = base.resolve("logos");
        this.exports = base.resolve("exports");
        this.archive = base.resolve("archive");
        try {
            Files.createDirectories(logos);
            Files.createDirectories(exports);
            Files.createDirectories(archive);
            loadAll();
            LOG.info("AppStore initialised at " + base.toAbsolutePath());
        } catch (IOException ex) {
            AppLogger.error("Failed to initialise data store", ex);
            throw new IllegalStateException("Failed to initialise data store: " + ex.getMessage(), ex);
        }
    }

    /**
     * The random UUID prefix keeps two logos with the same file name from overwriting each other,
     * so REPLACE_EXISTING matters only in the unlikely case of a repeated UUID.
     */
    public String copyLogo(Path source) throws IOException {
        Files.createDirectories(logos);
        Path target = logos.resolve(UUID.randomUUID() + "-" + source.getFileName());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        return target.toString();
    }

    /**
     * Each list file that is missing yields an empty list, and a missing settings file yields a
     * fresh AppSettings, so a brand-new base folder loads without error.
     */
    public void loadAll() throws IOException {
        businessProfiles = read(FILE_PROFILES, new TypeReference<>() {});
        customers = read(FILE_CUSTOMERS, new TypeReference<>() {});
        catalogItems = read(FILE_CATALOG, new TypeReference<>() {});
        documents = read(FILE_DOCUMENTS, new TypeReference<>() {});
        exportRecords = read(FILE_EXPORT_RECORDS, new TypeReference<>() {});
        offers = read(FILE_OFFERS, new TypeReference<>() {});
        inboxItems = read(FILE_INBOX_ITEMS, new TypeReference<>() {});
        auditLog = read(FILE_AUDIT_LOG, new TypeReference<>() {});
        settings = readObject(FILE_SETTINGS, AppSettings.class);
        // The chain is checked before the path migration runs, so a broken log stops loading
        // before any settings or paths are changed in memory.
        verifyOrSealAuditLog();
        // Changes made here stay in memory until the next saveAll; loadAll itself writes nothing
        // but a newly sealed audit log.
        migrateUserHomePaths();
        LOG.info("Data loaded: profiles=" + businessProfiles.size()
                + ", customers=" + customers.size()
                + ", documents=" + documents.size()
                + ", audit=" + auditLog.size());
    }

    /** Passt Pfade an, wenn sich das Benutzerverzeichnis geändert hat. */
    private void migrateUserHomePaths() {
        // Without a user.home value nothing is migrated, and lastUserHome is left unchanged.
        String currentHome = System.getProperty("user.home", "");
        if (currentHome.isBlank()) return;
        // The current home is recorded even when no migration follows, so the first run after a
        // home change has the old value to compare against.
        String storedHome = settings.lastUserHome == null ? "" : settings.lastUserHome;
        // Aktuelles Home merken
        settings.lastUserHome = currentHome;
        if (storedHome.isBlank() || storedHome.equals(currentHome)) return;

        // Alten Home-Präfix durch den neuen ersetzen
        String oldPrefix = storedHome.replace('\\', '/');
        // Both prefixes use forward slashes so that stored Windows paths and current ones compare
        // regardless of separator style.
        String newPrefix = currentHome.replace('\\', '/');

        // Matching is done on forward-slash forms. For example, with stored home C:\Users\a and
        // current home C:\Users\b, C:\Users\a\x.pdf becomes C:/Users/b/x.pdf, then
        // C:\Users\b\x.pdf on Windows. Paths outside the old home are returned in their original
        // form, and so is a sibling folder such as C:\Users\ab, which only starts with the same
        // letters.
        java.util.function.UnaryOperator<String> fix = path -> {
            // Null and blank values pass through unchanged, so fields that were never set stay
            // unset.
            if (path == null || path.isBlank()) return path;
            String norm = path.replace('\\', '/');
            if (norm.equals(oldPrefix) || norm.startsWith(oldPrefix + "/")) {
                String migrated = newPrefix + norm.substring(oldPrefix.length());
                return File.separatorChar == '\\' ? migrated.replace('/', '\\') : migrated;
            }
            return path;
        };

        // Only these four kinds of path fields are rewritten; other stored paths keep their old
        // prefix.
        settings.exportPath = fix.apply(settings.exportPath);
        for (InboxItem item : inboxItems) {
            item.filePath = fix.apply(item.filePath);
            item.archivePath = fix.apply(item.archivePath);
        }
        for (ExportRecord rec : exportRecords) {
            rec.filePath = fix.apply(rec.filePath);
        }
        for (BusinessProfile bp : businessProfiles) {
            bp.logoPath = fix.apply(bp.logoPath);
        }
        // Stille Migration — kein Audit-Eintrag
    }

    /**
     * Order matters: the locked-document check runs first, so a modified finalized document aborts
     * with IllegalStateException before any file is overwritten; only IOException is wrapped,
     * other runtime errors pass through as they are.
     */
    public void saveAll() {
        try {
            // Locked documents without a hash are sealed here, so the hashes written to
            // documents.json below include them.
            verifyFinalizedDocuments();
            verifyOrSealAuditLog();
            // Each file is written in full; if one write fails, the files written before it are
            // already updated and the rest are not.
            write(FILE_PROFILES, businessProfiles);
            write(FILE_CUSTOMERS, customers);
            write(FILE_CATALOG, catalogItems);
            write(FILE_DOCUMENTS, documents);
            write(FILE_EXPORT_RECORDS, exportRecords);
            write(FILE_OFFERS, offers);
            write(FILE_INBOX_ITEMS, inboxItems);
            write(FILE_AUDIT_LOG, auditLog);
            write(FILE_SETTINGS, settings);
            LOG.fine("Data saved to " + base.toAbsolutePath());
        } catch (IOException ex) {
            AppLogger.error("Failed to save data", ex);
            throw new IllegalStateException("Failed to save data: " + ex.getMessage(), ex);
        }
    }

    public Path baseDir() { return base; }

    /** Protokolliert ein sicherheits- bzw. geschäftsrelevantes Ereignis unveränderlich. */
    public void audit(String event, String subject, String detail) {
        // The record is chained and added in memory first; then only the audit log file is
        // rewritten, leaving the other data files as they were on disk.
        appendAudit(event, subject, detail);
        try {
            write(FILE_AUDIT_LOG, auditLog);
            LOG.info("Audit event: " + event + " subject=" + subject);
        } catch (IOException ex) {
            AppLogger.error("Failed to write audit log", ex);
            throw new IllegalStateException("Failed to write audit log: " + ex.getMessage(), ex);
        }
    }

    /** Erstellt ein vollständiges ZIP-Backup aller lokalen Daten und Dokumente. */
    public Path createBackup(Path targetDir) throws IOException {
        // The timestamp has one-second resolution and names the file, for example
        // invoice-forge-backup- followed by date digits, a dash and time digits.
        Files.createDirectories(targetDir);
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path backup = targetDir.resolve("invoice-forge-backup-" + stamp + ".zip");
        // Ensure all current in-memory state is on disk before reading the directory
        saveAll();
        LOG.info("Creating backup: " + backup.toAbsolutePath());
        // Files are visited in sorted order, so entry order in the ZIP is stable, and only regular
        // files get entries; empty folders are not kept.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(backup))) {
            if (Files.isDirectory(base)) {
                try (Stream<Path> stream = Files.walk(base)) {
                    for (Path item : stream.sorted(Comparator.naturalOrder()).toList()) {
                        if (item.equals(base) || Files.isDirectory(item)) continue;
                        Path relative = base.relativize(item);
                        // Entry names are relative to base with forward slashes, so unzipSafely
                        // can later place them straight back under a target folder.
                        out.putNextEntry(new ZipEntry(relative.toString().replace('\\', '/')));
                        Files.copy(item, out);
                        out.closeEntry();
                    }
                }
            }
        }
        // Append new audit record without re-writing backup (backup is already written)
        appendAudit("BACKUP_CREATED", backup.getFileName().toString(),
                backup.toAbsolutePath().toString());
        // Persist updated audit log only
        write(FILE_AUDIT_LOG, auditLog);
        // The BACKUP_CREATED record above is added after the ZIP is closed, so the backup itself
        // does not contain the record of its own creation.
        LOG.info("Backup created: " + backup.toAbsolutePath());
        return backup;
    }

    /**
     * Unlike createBackup, only the listed JSON files and the exports and archive folders are
     * packed, under the json/, exports/ and archive/ prefixes.
     */
    public Path exportInvoicesZip(Path targetDir) throws IOException {
        Files.createDirectories(targetDir);
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path zipFile = targetDir.resolve("invoice-forge-invoices-" + stamp + ".zip");

        saveAll();
        LOG.info("Creating invoice export ZIP: " + zipFile.toAbsolutePath());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            addFileIfExists(out, base.resolve(FILE_DOCUMENTS), "json/documents.json");
            addFileIfExists(out, base.resolve(FILE_EXPORT_RECORDS), "json/export-records.json");
            addFileIfExists(out, base.resolve(FILE_INBOX_ITEMS), "json/inbox-items.json");
            // incoming-invoices.json is not written by saveAll; it exists only once
            // archiveInboxFile has added a record, so it may be absent.
            addFileIfExists(out, base.resolve("incoming-invoices.json"), "json/incoming-invoices.json");
            addDirectoryIfExists(out, exports, "exports");
            addDirectoryIfExists(out, archive, "archive");
        }

        appendAudit("INVOICE_ZIP_EXPORTED", zipFile.getFileName().toString(),
                zipFile.toAbsolutePath().toString());
        write(FILE_AUDIT_LOG, auditLog);
        LOG.info("Invoice export ZIP created: " + zipFile.toAbsolutePath());
        return zipFile;
    }

    /** Stellt ein ZIP-Backup wieder her; vorher wird eine Sicherung der aktuellen Daten angelegt. */
    public void restoreBackup(Path backupFile) throws IOException {
        // The missing-file check comes before the safety backup, so a wrong path changes nothing.
        if (!Files.isRegularFile(backupFile)) {
            throw new IOException("Backup file not found: " + backupFile);
        }
        LOG.warning("Restoring backup: " + backupFile.toAbsolutePath());
        // Step 1: Safety backup of current data, beside base so that step 3 does not delete it
        Path beforeRestore = createBackup(base.getParent().resolve("pre-restore-backups"));
        // Step 2: Extract backup to temporary directory
        Path restoreDir = Files.createTempDirectory(base.getParent(), "restore-");
        try {
            // Extraction finishes before any deletion, so an unsafe or unreadable ZIP fails here
            // with the current data still in place.
            unzipSafely(backupFile, restoreDir);
            // Step 3: Clear old data, then move children of extracted backup directly into base
            // (not the extracted folder itself — restoreDir is itself a child of base.getParent())
            deleteDataChildren();
            // After the move, loadAll reads the restored files; if the restored audit chain fails
            // its check, loadAll throws, with the restored files already in base.
            moveChildren(restoreDir, base);
            loadAll();
            // append audit record without re-writing the backup (backup was only read, not changed)
            appendAudit("BACKUP_RESTORED", backupFile.getFileName().toString(),
                    "Previous data backup: " + beforeRestore.toAbsolutePath());
            write(FILE_AUDIT_LOG, auditLog);
            LOG.warning("Backup restored: " + backupFile.toAbsolutePath());
        } finally {
            // Runs on success and on failure, so the temporary folder does not remain beside base.
            deleteTreeIfExists(restoreDir);
        }
    }

    /** Prueft, ob das protokollierte Audit-Log lueckenlos und unveraendert ist. */
    public String verifyAuditIntegrity() {
        // This may also seal and write unsealed entries as a side effect; on a broken chain it
        // throws IllegalStateException, so the OK text is returned only when the whole chain
        // checks out.
        verifyOrThrowAuditIntegrity();
        return "Audit log OK (" + auditLog.size() + " entries).";
    }

    /**
     * Only documents with locked set are checked; unlocked documents may change freely.
     */
    private void verifyFinalizedDocuments() {
        for (var doc : documents) {
            if (!doc.locked) continue;
            if (doc.immutableHash == null || doc.immutableHash.isBlank()) {
                doc.finalizeWithHash();
                continue;
            }
            if (!doc.hasValidImmutableHash()) {
                throw new IllegalStateException(
                        "Finalized document was modified after finalization: " + doc.number);
            }
        }
    }

    /**
     * Checking first means a new record is never chained onto a broken log. With three entries,
     * the new one gets sequence 4 and the third entry's hash as its previous hash; with none,
     * sequence 1 and the genesis marker.
     */
    private void appendAudit(String event, String subject, String detail) {
        verifyOrThrowAuditIntegrity();
        AuditRecord record = new AuditRecord(event, subject, detail);
        String previous = auditLog.isEmpty() ? AUDIT_GENESIS : auditLog.getLast().hash;
        record.seal(auditLog.size() + 1L, previous);
        auditLog.add(record);
    }

    /**
     * Walks the log in order, keeping the last hash in previous. The entry at index 2 must carry
     * sequence 3 and the hash of the entry at index 1 as previousHash; the first entry must point
     * to the genesis marker.
     */
    private void verifyOrSealAuditLog() throws IOException {
        String previous = AUDIT_GENESIS;
        boolean upgraded = false;
        for (int i = 0; i < auditLog.size(); i++) {
            AuditRecord record = auditLog.get(i);
            long expectedSequence = i + 1L;
            if (!record.isSealed()) {
                // Unsealed legacy entries are sealed into the hash chain.
                record.seal(expectedSequence, previous);
                upgraded = true;
            } else if (record.sequence != expectedSequence
                    || !previous.equals(record.previousHash)
                    || !record.hasValidHash()) {
                throw new IOException("Audit log integrity check failed at entry "
                        + expectedSequence + ". Restore a clean backup before continuing.");
            }
            previous = record.hash;
        }
        // The file is rewritten only when at least one entry was newly sealed, so a clean load
        // does not touch the audit file.
        if (upgraded) {
            write(FILE_AUDIT_LOG, auditLog);
            LOG.info("Legacy audit log sealed with hash chain.");
        }
    }

    /**
     * Wraps the IOException so callers without a throws clause, such as audit and appendAudit, can
     * run the same check.
     */
    private void verifyOrThrowAuditIntegrity() {
        try {
            verifyOrSealAuditLog();
        } catch (IOException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /** Verzeichnis, in das Rechnungen exportiert werden (Einstellung oder Standard). */
    public Path resolveExportDir() {
        // A configured path is used as given, and a failure to create it is not reported here;
        // otherwise the built-in exports folder is returned.
        String custom = settings.exportPath;
        if (custom != null && !custom.isBlank()) {
            Path dir = Path.of(custom);
            try { Files.createDirectories(dir); } catch (IOException ignored) {}
            return dir;
        }
        return exports;
    }

    /**
     * The source must be an existing regular file; otherwise IllegalStateException is thrown
     * before any folder is created.
     */
    public void archiveInboxFile(InboxItem item) throws IOException {
        Path source = Path.of(item.filePath);
        if (!Files.isRegularFile(source)) {
            throw new IllegalStateException("Datei nicht gefunden: " + item.filePath);
        }

        // ~/Documents/Forge Archiv/Absender/YYYY-MM-DD/
        String userHome = System.getProperty("user.home", "");
        // The archive lies under the user's home, outside base, so createBackup does not include
        // these archived files.
        Path docsArchive = Path.of(userHome, "Documents", "Forge Archiv");
        // Characters not allowed in Windows file names are replaced with underscores, and
        // surrounding spaces are removed; a null or blank sender goes to the Unbekannt folder.
        String senderDir = (item.sender != null && !item.sender.isBlank())
                ? item.sender.replaceAll("[\\\\/:*?\"<>|]", "_").strip()
                : "Unbekannt";
        // Only the first ten characters of invoiceDate are used as the folder name; a shorter or
        // missing value falls back to today's ISO date.
        String dateDir = (item.invoiceDate != null && item.invoiceDate.length() >= 10)
                ? item.invoiceDate.substring(0, 10).replaceAll("[\\\\/:*?\"<>|]", "_").strip()
                : java.time.LocalDate.now().toString();

        Path archiveRoot = docsArchive.toAbsolutePath().normalize();
        Path targetDir = archiveRoot.resolve(senderDir).resolve(dateDir).normalize();
        // Rejects names that escape or collapse the archive root after normalising; a sender of ..
        // leaves archiveRoot and a sender and date of . resolve to archiveRoot itself, so both
        // throw.
        if (!targetDir.startsWith(archiveRoot) || targetDir.equals(archiveRoot)) {
            throw new IllegalStateException("Ungültiger Archivpfad: " + senderDir + "/" + dateDir);
        }
        Files.createDirectories(targetDir);

        Path target = targetDir.resolve(source.getFileName());
        // On a name clash the current milliseconds go before the extension, so bill.pdf becomes
        // bill_ plus the millisecond count plus .pdf; a name with no dot or only a leading dot,
        // such as .hidden, gets the suffix at its end.
        if (Files.exists(target)) {
            String fileName = source.getFileName().toString();
            int dot = fileName.lastIndexOf('.');
            String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
            String ext  = dot > 0 ? fileName.substring(dot) : "";
            target = targetDir.resolve(stem + "_" + System.currentTimeMillis() + ext);
        }
        // After the move the item points only at the new location, and the changes to the item
        // stay in memory until saveAll writes the inbox list.
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        item.archivePath = target.toAbsolutePath().toString();
        item.filePath = item.archivePath;
        item.status = com.syvira.model.InboxStatus.ARCHIVED;

        // The file has already moved before this record is written, and a failure to write the
        // record is only logged, so archiving still counts as done.
        appendIncomingInvoiceRecord(item);
    }

    /**
     * Reads the whole list, appends one entry and rewrites the file; no audit record is created
     * for it.
     */
    private void appendIncomingInvoiceRecord(InboxItem item) {
        try {
            Path jsonFile = base.resolve("incoming-invoices.json");
            List<Map<String, String>> records;
            if (Files.exists(jsonFile)) {
                records = mapper.readValue(jsonFile.toFile(),
                        new TypeReference<List<Map<String, String>>>() {});
            } else {
                records = new ArrayList<>();
            }
            // LinkedHashMap keeps the keys in insertion order, so each JSON object lists its
            // fields in the order shown below.
            java.util.LinkedHashMap<String, String> rec = new java.util.LinkedHashMap<>();
            rec.put("archivedAt",      LocalDateTime.now()
                    .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            rec.put("sender",          item.sender);
            rec.put("invoiceNumber",   item.invoiceNumber);
            rec.put("invoiceDate",     item.invoiceDate);
            rec.put("dueDate",         item.dueDate);
            rec.put("totalAmount",     item.totalAmount);
            rec.put("payableAmount",   item.payableAmount);
            rec.put("cashDiscountNote",item.cashDiscountNote);
            rec.put("paymentStatus",   item.paymentStatus);
            rec.put("paidAt",          item.paidAt);
            rec.put("paymentNote",     item.paymentNote);
            rec.put("archivePath",     item.archivePath);
            rec.put("fileName",        item.fileName);
            rec.put("note",            item.note);
            records.add(rec);
            mapper.writeValue(jsonFile.toFile(), records);
        } catch (Exception ex) {
            // Any exception, including a broken or unreadable JSON file, is logged and not passed
            // on to the caller.
            AppLogger.error("Could not write incoming-invoices.json", ex);
        }
    }

    /**
     * Each entry name is resolved against the normalised root, and an entry such as ../x that
     * lands outside it aborts the whole extraction with IOException.
     */
    private void unzipSafely(Path zipFile, Path targetDir) throws IOException {
        Path root = targetDir.toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path out = root.resolve(entry.getName()).normalize();
                if (!out.startsWith(root)) {
                    throw new IOException("Unsafe backup entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are created per file because ZIPs from createBackup contain
                    // no folder entries.
                    Files.createDirectories(out.getParent());
                    // Copying from the ZipInputStream reads only the current entry; a repeated
                    // entry name overwrites the earlier file.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Removes everything inside base but keeps base itself, so the later move has a folder to
     * fill.
     */
    private void deleteDataChildren() throws IOException {
        if (!Files.isDirectory(base)) return;
        try (Stream<Path> stream = Files.list(base)) {
            for (Path child : stream.toList()) {
                deleteTreeIfExists(child);
            }
        }
    }

    /**
     * Moves only the top-level children; REPLACE_EXISTING lets a file replace an existing one of
     * the same name.
     */
    private void moveChildren(Path source, Path target) throws IOException {
        Files.createDirectories(target);
        try (Stream<Path> stream = Files.list(source)) {
            for (Path child : stream.toList()) {
                Files.move(child, target.resolve(child.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private void addDirectoryIfExists(ZipOutputStream out, Path dir, String zipPrefix) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> stream = Files.walk(dir)) {
            // Sorting gives a stable entry order, and folders are skipped because their files
            // carry the full relative path.
            for (Path item : stream.sorted(Comparator.naturalOrder()).toList()) {
                if (Files.isDirectory(item)) continue;
                Path relative = dir.relativize(item);
                addZipEntry(out, item, zipPrefix + "/" + relative.toString().replace('\\', '/'));
            }
        }
    }

    private void addFileIfExists(ZipOutputStream out, Path file, String zipName) throws IOException {
        if (Files.isRegularFile(file)) addZipEntry(out, file, zipName);
    }

    private void addZipEntry(ZipOutputStream out, Path file, String zipName) throws IOException {
        out.putNextEntry(new ZipEntry(zipName));
        Files.copy(file, out);
        out.closeEntry();
    }

    /**
     * Reverse natural order puts deeper paths before their parents, so each folder is already
     * empty when it is deleted.
     */
    private void deleteTreeIfExists(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> stream = Files.walk(path)) {
            for (Path child : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(child);
            }
        }
    }

    /**
     * For a missing file, parsing "[]" builds an empty value of the requested type, so the list
     * fields are not null after a load from a new folder.
     */
    private <T> T read(String name, TypeReference<T> type) throws IOException {
        Path file = base.resolve(name);
        return Files.exists(file) ? mapper.readValue(file.toFile(), type) : mapper.readValue("[]", type);
    }

    /**
     * For a missing settings file, the no-argument constructor supplies defaults; a type without
     * an accessible one becomes an IOException.
     */
    private <T> T readObject(String name, Class<T> type) throws IOException {
        Path file = base.resolve(name);
        if (Files.exists(file)) {
            return mapper.readValue(file.toFile(), type);
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IOException("Cannot create default for " + type.getSimpleName(), ex);
        }
    }

    /**
     * Recreates base first, so writes still work if the folder was removed; each call replaces the
     * whole file.
     */
    private void write(String name, Object value) throws IOException {
        Files.createDirectories(base);
        mapper.writeValue(base.resolve(name).toFile(), value);
    }

    /**
     * Stands in as the previous hash of the first audit record, so the first entry is chained like
     * every later one.
     */
    private static final String AUDIT_GENESIS = "GENESIS";

    private static final String FILE_PROFILES = "business-profiles.json";
    private static final String FILE_CUSTOMERS = "customers.json";
    private static final String FILE_CATALOG = "catalog-items.json";
    private static final String FILE_DOCUMENTS = "documents.json";
    private static final String FILE_SETTINGS = "settings.json";
    private static final String FILE_EXPORT_RECORDS = "export-records.json";
    private static final String FILE_OFFERS = "offers.json";
    private static final String FILE_INBOX_ITEMS = "inbox-items.json";
    private static final String FILE_AUDIT_LOG = "audit-log.json";
}
