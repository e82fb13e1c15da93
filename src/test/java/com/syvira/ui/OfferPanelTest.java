/*
 * Walks offers through the Offers tab on one store: entering lines, saving twice, duplicating,
 * filtering by status, exporting a PDF, turning offers into invoices in two ways, and deleting.
 * After each step it checks store.offers, store.documents, the export files and the export
 * records. The list table and the line table are told apart by their column counts, 5 and 8.
 */
package com.syvira.ui;

import static com.syvira.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syvira.TestData;
import com.syvira.i18n.I18n;
import com.syvira.model.Offer;
import com.syvira.store.AppStore;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Offers tab: new, save with totals, list, filter, duplicate, PDF, invoice conversion, delete. */
class OfferPanelTest {
    private final I18n i18n = new I18n();

    @AfterEach
    void close() throws Exception { closeWindows(); }

    @Test
    void offerIsSavedListedExportedConvertedAndDeleted() throws Exception {
        AppStore store = newStore();
        // Exported PDFs go to this temporary directory, where the asserts look for them.
        store.settings.exportPath = Files.createTempDirectory("export").toString();
        store.businessProfiles.add(TestData.profile());
        store.customers.add(TestData.customer());
        OfferPanel[] holder = new OfferPanel[1];
        OfferPanel panel = holder[0] = onEdt(() -> new OfferPanel(store, i18n, () -> holder[0].reload()));
        JTable list = find(panel, JTable.class, t -> t.getColumnCount() == 5);
        JTable lines = find(panel, JTable.class, t -> t.getColumnCount() == 8);

        onEdt(() -> {
            button(panel, i18n.t("offer.new")).doClick();
            button(panel, i18n.t("add.custom")).doClick();
            // The first line gets a description in column 1, quantity 2 in column 2 and a price of
            // 50.00 in column 4.
            lines.setValueAt("Workshop", 0, 1);
            lines.setValueAt("2", 0, 2);
            lines.setValueAt("50.00", 0, 4);
            field(panel, i18n.t("offer.shipping.help")).setText("5,00");
            field(panel, i18n.t("offer.project.name.help")).setText("Relaunch");
            return null;
        });
        onEdt(() -> { button(panel, i18n.t("add.custom")).doClick(); return null; });
        // 2 × 50.00 = 100.00 net. Adding 19.00 tax and 5.00 shipping gives 124.00, which exactly
        // one label must show.
        assertEquals(1, all(panel, JLabel.class, l -> "124.00 €".equals(l.getText())).size(), "gross total shown");
        // OK answers the confirmation after saving.
        answering(() -> button(panel, i18n.t("offer.save")).doClick(), "OK");
        // Saving the still-shown form again replaces the offer instead of adding a copy.
        answering(() -> button(panel, i18n.t("offer.save")).doClick(), "OK");
        assertEquals(1, store.offers.size());
        Offer offer = store.offers.get(0);
        assertTrue(offer.number.startsWith("ANG-"), offer.number);
        // A saved offer is numbered in the ANG- series and starts as DRAFT.
        assertEquals("DRAFT", offer.status);
        // Two lines: 2 × 50.00 and the untouched custom line at 0.00; shipping 5.00 untaxed.
        assertEquals(new BigDecimal("105.00"), offer.totalNet());
        assertEquals(new BigDecimal("124.00"), offer.totalGross());
        assertEquals(1, list.getRowCount());

        onEdt(() -> { list.setRowSelectionInterval(0, 0); button(panel, i18n.t("offer.duplicate")).doClick(); return null; });
        assertEquals(2, store.offers.size());
        // The copy is a second offer with a number of its own.
        assertNotEquals(offer.number, store.offers.get(1).number);

        // The status filter narrows the list.
        @SuppressWarnings("unchecked")
        JComboBox<String> statusFilter = find(panel, JComboBox.class, c -> i18n.t("offer.filter.all.statuses").equals(c.getItemAt(0)));
        // The fourth status entry matches neither offer, both of which are drafts, so the list
        // empties; index 0 shows all again.
        onEdt(() -> { statusFilter.setSelectedIndex(3); return null; });
        assertEquals(0, list.getRowCount());
        onEdt(() -> { statusFilter.setSelectedIndex(0); return null; });
        assertEquals(2, list.getRowCount());

        onEdt(() -> { list.setRowSelectionInterval(0, 0); return null; });
        answering(() -> button(panel, i18n.t("offer.export.pdf")).doClick(), "OK");
        // The PDF is named after the offer number and lands in the export path.
        assertTrue(Files.isRegularFile(Path.of(store.settings.exportPath, offer.number + ".pdf")));

        onEdt(() -> { list.setRowSelectionInterval(0, 0); return null; });
        // Yes confirms the conversion and OK acknowledges it. The offer becomes ACCEPTED, and the
        // invoice carries its number as quoteNumber with a gross total of 119.00.
        answering(() -> button(panel, i18n.t("offer.to.invoice")).doClick(), "Yes", "OK");
        assertEquals("ACCEPTED", offer.status);
        assertEquals(offer.number, store.documents.get(0).quoteNumber);
        assertEquals(new BigDecimal("119.00"), store.documents.get(0).totalGross());

        onEdt(() -> { list.setRowSelectionInterval(1, 1); return null; });
        // This action also stores a PDF in store.exports and in the export path, and adds an
        // export record. It is the only record, so the earlier conversion made none.
        answering(() -> button(panel, i18n.t("offer.create.invoice")).doClick(), "OK");
        assertEquals(2, store.documents.size());
        String number = store.documents.get(1).number;
        assertTrue(Files.isRegularFile(store.exports.resolve(number + ".pdf")));
        assertTrue(Files.isRegularFile(Path.of(store.settings.exportPath, number + ".pdf")));
        assertEquals(List.of(number), store.exportRecords.stream().map(r -> r.documentNumber).toList());

        // A draft saved under a typed number of today's series is not numbered again.
        String today = "INV-" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "-";
        store.documents.add(TestData.invoice(today + "004", store.businessProfiles.get(0), store.customers.get(0)));
        onEdt(() -> { list.setRowSelectionInterval(0, 0); return null; });
        answering(() -> button(panel, i18n.t("offer.to.invoice")).doClick(), "Yes", "OK");
        // Numbering continues from the highest number in today's series, 004, to 005.
        assertEquals(today + "005", store.documents.getLast().number);

        onEdt(() -> { list.setRowSelectionInterval(0, 0); return null; });
        answering(() -> button(panel, i18n.t("offer.delete")).doClick(), "Yes");
        // Deleting the selected offer leaves one of the two.
        assertEquals(1, store.offers.size());
    }
}
