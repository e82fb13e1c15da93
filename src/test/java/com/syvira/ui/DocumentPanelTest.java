package com.syvira.ui;

import static com.syvira.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syvira.TestData;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.CatalogItem;
import com.syvira.model.Customer;
import com.syvira.model.InvoiceDocument;
import com.syvira.store.AppStore;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Documents tab: lines, draft, new customer, readiness, finalize, exports and correction drafts. */
class DocumentPanelTest {
    private final I18n i18n = new I18n();
    private AppStore store;
    private DocumentPanel panel;
    private Customer customer;
    private CatalogItem cable;

    @BeforeEach
    void setUp() throws Exception {
        store = newStore();
        BusinessProfile profile = TestData.profile();
        customer = TestData.customer();
        cable = new CatalogItem();
        cable.name = "Cable"; cable.itemType = "PHYSICAL_GOOD"; cable.stockQuantity = new BigDecimal("5");
        cable.unitPrice = new BigDecimal("9.90");
        store.businessProfiles.add(profile);
        store.customers.add(customer);
        store.catalogItems.add(cable);
        store.settings.exportPath = Files.createTempDirectory("export").toString();
        DocumentPanel[] holder = new DocumentPanel[1];
        // The reload callback cannot name panel before it is assigned, so it reads holder[0],
        // which is filled as soon as onEdt returns the new panel.
        panel = holder[0] = onEdt(() -> new DocumentPanel(store, i18n, () -> holder[0].reload()));
    }

    @AfterEach
    void close() throws Exception { closeWindows(); }

    /**
     * The line table is the one with seven columns; column 1 is the quantity that fillInvoice and
     * the shortfall test write into.
     */
    private JTable lines() { return find(panel, JTable.class, t -> t.getColumnCount() == 7); }

    private String readiness() throws Exception {
        // The readiness label is whichever label currently shows one of the three readiness texts,
        // so it is found again after each change.
        Set<String> texts = Set.of(i18n.t("document.readiness.all.ok"), i18n.t("document.readiness.pdf.ok"), i18n.t("document.readiness.missing"));
        return onEdt(() -> find(panel, JLabel.class, l -> texts.contains(l.getText())).getText());
    }

    private void click(String key, String... answers) throws Exception {
        // The answers are handed out in order to the dialogs the click raises, for example "OK"
        // then "Yes" for finalize.
        answering(() -> button(panel, i18n.t(key)).doClick(), answers);
    }

    private void fillInvoice(String quantity) throws Exception {
        click("add.catalog", "OK");
        onEdt(() -> {
            lines().setValueAt(quantity, 0, 1);
            // The service date field is found by its help text and set to today in ISO form.
            field(panel, i18n.t("document.service.date.help")).setText(java.time.LocalDate.now().toString());
            return null;
        });
    }

    @Test
    void invoiceIsDraftedFinalizedAndExportedAsPdfAndXml() throws Exception {
        fillInvoice("2");
        assertEquals(i18n.t("document.readiness.all.ok"), readiness());
        click("save.document");
        InvoiceDocument draft = store.documents.get(0);
        assertTrue(draft.number.startsWith("INV-"), draft.number);
        assertFalse(draft.locked);
        assertEquals(cable.id, draft.lines.get(0).catalogItemId);

        // Finalizing posts stock: 5 in stock minus quantity 2 leaves the 3 asserted below, and the
        // last audit entry records the finalization.
        click("document.finalize", "OK", "Yes");
        InvoiceDocument doc = store.documents.get(0);
        assertTrue(doc.locked);
        assertTrue(doc.hasValidImmutableHash());
        assertEquals(new BigDecimal("3"), cable.stockQuantity);
        assertEquals("DOCUMENT_FINALIZED", store.auditLog.getLast().event);

        // The PDF goes both to the configured export path and, as an archive copy, into
        // store.exports under the same name.
        click("export.pdf", "OK", "OK");
        Path pdf = Path.of(store.settings.exportPath, doc.number + ".pdf");
        assertTrue(Files.size(pdf) > 0);
        assertTrue(Files.isRegularFile(store.exports.resolve(doc.number + ".pdf")), "archive copy");
        click("export.xml", "OK", "OK");
        Path xml = Path.of(store.settings.exportPath, doc.number + "-einvoice.xml");
        assertTrue(Files.readString(xml).contains("CrossIndustryInvoice"));
        // One export record per export, in the order they happened.
        assertEquals(List.of("PDF", "XML"), store.exportRecords.stream().map(r -> r.type).toList());
        assertEquals("DOCUMENT_EXPORTED", store.auditLog.getLast().event);

        // The history lists the newest export first; a copy of it is exported as a new document.
        JTable history = find(panel, JTable.class, t -> t.getColumnCount() == 4);
        assertEquals(doc.number + "-einvoice.xml", history.getValueAt(0, 3));
        // With the older PDF entry selected, the copy export stores a new unlocked document
        // numbered with "-KOPIE" appended and writes its PDF.
        onEdt(() -> { history.setRowSelectionInterval(1, 1); return null; });
        click("export.log.export.copy", "OK");
        InvoiceDocument copy = store.documents.getLast();
        assertEquals(doc.number + "-KOPIE", copy.number);
        assertFalse(copy.locked);
        assertTrue(Files.isRegularFile(Path.of(store.settings.exportPath, copy.number + ".pdf")));

        // A correction draft of the locked invoice negates its quantities and names the original.
        click("document.correction.create");
        click("save.document");
        InvoiceDocument correction = store.documents.getLast();
        assertEquals("CORRECTION", correction.type);
        assertEquals(doc.number, correction.originalDocumentNumber);
        assertEquals(new BigDecimal("-2"), correction.lines.get(0).quantity);

        // Resetting the export folder stores an empty path in the settings.
        click("export.dir.reset");
        assertEquals("", store.settings.exportPath);
    }

    @Test
    void finalizingRefusesAShortfallAndPostsStockOnlyOnce() throws Exception {
        fillInvoice("7");
        // Quantity 7 exceeds the 5 in stock, so finalizing is refused; the extra "OK" closes the
        // shortfall message, nothing is stored and stock stays 5.
        click("document.finalize", "OK", "Yes", "OK");
        assertTrue(store.documents.isEmpty());
        assertEquals(new BigDecimal("5"), cable.stockQuantity);

        onEdt(() -> { lines().setValueAt("5", 0, 1); return null; });
        click("document.finalize", "OK", "Yes");
        // compareTo ignores BigDecimal scale, so any representation of zero passes where equals
        // would also compare scales.
        assertEquals(0, BigDecimal.ZERO.compareTo(cable.stockQuantity));
        InvoiceDocument doc = store.documents.get(0);
        assertTrue(doc.stockPosted);

        // Finalizing the same number again from a new editor finds the stored invoice already posted.
        cable.stockQuantity = new BigDecimal("10");
        click("document.new");
        // The new editor reuses the stored invoice's number, so finalizing matches that already
        // posted invoice instead of adding one.
        onEdt(() -> { field(panel, i18n.t("document.number.help")).setText(doc.number); return null; });
        fillInvoice("5");
        click("document.finalize", "OK", "Yes");
        assertEquals(1, store.documents.size());
        assertEquals(new BigDecimal("10"), cable.stockQuantity);
    }

    @Test
    void newCustomerIsCreatedWithoutLosingTheDraftLines() throws Exception {
        fillInvoice("1");
        // The four answers feed the prompts for name, address, e-mail and VAT ID in that order;
        // name and address are stored without the leading "=".
        click("document.customer.new", "=Neu GmbH", "=Hafenweg 3, 20457 Hamburg", "=info@neu.example", "=DE999999999");
        Customer created = store.customers.getLast();
        assertEquals("Neu GmbH", created.name);
        assertEquals("Hafenweg 3, 20457 Hamburg", created.address);
        // The customer combo is the one whose selection is a Customer; it must now select the very
        // object just added.
        assertSame(created, onEdt(() -> find(panel, JComboBox.class, c -> c.getSelectedItem() instanceof Customer).getSelectedItem()));
        assertEquals(1, lines().getRowCount());

        // Cancelling the name prompt adds nothing.
        click("document.customer.new", "Cancel");
        // Still two customers, the seeded one and "Neu GmbH", after the cancelled prompt.
        assertEquals(2, store.customers.size());
    }

    @Test
    void deliveryNoteTurnsTheLightOrangeAndBlocksTheXml() throws Exception {
        fillInvoice("1");
        // The document type combo is recognised by its four entries; index 1 is the type that
        // changes readiness to the PDF-only text asserted next.
        onEdt(() -> { find(panel, JComboBox.class, c -> c.getItemCount() == 4).setSelectedIndex(1); return null; });
        assertEquals(i18n.t("document.readiness.pdf.ok"), readiness());
        // answering returns the texts of the dialogs shown; the first explains that XML export is
        // only for invoices, and no export record is written.
        List<String> shown = answering(() -> button(panel, i18n.t("export.xml")).doClick(), "OK");
        assertTrue(shown.get(0).contains("only available for invoices"), shown.toString());
        assertTrue(store.exportRecords.isEmpty());
    }
}
