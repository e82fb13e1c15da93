/*
 * Drives the setup wizard and the business, customer and catalog panels through their Swing
 * components, and checks the AppStore lists and JSON files that their saves change. Each test
 * builds a fresh store with newStore and creates its window on the event thread with onEdt. It
 * looks fields and buttons up by translated help and label texts, then clicks them. answering runs
 * a click while supplying replies to the dialogs it opens, and returns the texts those dialogs
 * showed. Panels get a change callback that reloads them, so their lists follow each save, and
 * closeWindows runs after every test.
 */
package com.syvira.ui;

import static com.syvira.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.CatalogItem;
import com.syvira.model.Customer;
import com.syvira.store.AppStore;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Setup wizard, business profiles, customers and catalog, driven through their windows. */
class MasterDataTest {
    /**
     * The tests find each field and button by the text this I18n gives for a key, so a renamed key
     * or text must change here as well.
     */
    private final I18n i18n = new I18n();

    @AfterEach
    void close() throws Exception { closeWindows(); }

    @Test
    void setupWizardSavesTheFirstProfileOrIsSkipped() throws Exception {
        AppStore store = newStore();
        // A one-element array lets the lambda count how often the completion callback runs; a
        // valid save must call it exactly once.
        int[] completed = {0};
        SetupWizardDialog wizard = onEdt(() -> new SetupWizardDialog(null, store, i18n, () -> completed[0]++));
        onEdt(() -> {
            field(wizard.getContentPane(), i18n.t("setup.name.help")).setText("Acme GmbH");
            field(wizard.getContentPane(), i18n.t("setup.street.help")).setText("Main St 1");
            field(wizard.getContentPane(), i18n.t("setup.zip.help")).setText("10115");
            field(wizard.getContentPane(), i18n.t("setup.city.help")).setText("Berlin");
            return null;
        });
        // Without tax number or VAT ID the wizard refuses and says so.
        List<String> shown = answering(() -> button(wizard.getContentPane(), i18n.t("setup.save")).doClick(), "OK");
        // The refused save shows just the tax-required message and adds no profile.
        assertEquals(List.of(i18n.t("setup.tax.required")), shown);
        assertTrue(store.businessProfiles.isEmpty());
        // A VAT ID alone, without a tax number, is enough for the second save to go through.
        onEdt(() -> { field(wizard.getContentPane(), i18n.t("setup.vat.id.help")).setText("DE123456789"); return null; });
        onEdt(() -> { button(wizard.getContentPane(), i18n.t("setup.save")).doClick(); return null; });
        assertEquals("Acme GmbH", store.businessProfiles.get(0).name);
        assertTrue(store.settings.setupWizardCompleted);
        assertEquals(1, completed[0]);
        // Besides the in-memory list, the profile must have reached business-profiles.json in the
        // store's base directory.
        assertTrue(Files.readString(store.baseDir().resolve("business-profiles.json")).contains("DE123456789"));

        // A second, untouched store checks skipping: the wizard counts as completed although no
        // profile exists.
        AppStore skipped = newStore();
        SetupWizardDialog second = onEdt(() -> new SetupWizardDialog(null, skipped, i18n, () -> {}));
        onEdt(() -> { button(second.getContentPane(), i18n.t("setup.skip")).doClick(); return null; });
        assertTrue(skipped.settings.setupWizardCompleted);
        assertTrue(skipped.businessProfiles.isEmpty());
    }

    @Test
    void businessProfileIsSavedWithLogoAndColourAndDeletedAfterAsking() throws Exception {
        AppStore store = newStore();
        int[] changes = {0};
        // The callback needs the panel, which exists only once the constructor returns, so it
        // reaches the panel through this holder.
        BusinessPanel[] holder = new BusinessPanel[1];
        // As in the frame, a change reloads the panels.
        BusinessPanel panel = holder[0] = onEdt(() -> new BusinessPanel(store, i18n, () -> { changes[0]++; holder[0].reload(); }));
        Path logo = Files.createTempFile("logo", ".png");
        // A real 30 × 10 PNG in a temporary file gives the logo chooser a readable image.
        ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", logo.toFile());

        onEdt(() -> { field(panel, i18n.t("business.name.help")).setText("Second Brand"); return null; });
        // The reply starting with file: answers the logo chooser with the temporary PNG.
        answering(() -> button(panel, i18n.t("business.logo.choose")).doClick(), "file:" + logo);
        onEdt(() -> { button(panel, i18n.t("save.business")).doClick(); return null; });

        BusinessProfile saved = store.businessProfiles.get(0);
        assertEquals("Second Brand", saved.name);
        // The stored path lies under the store's logos directory, not at the temporary path that
        // was chosen, and a file exists there.
        assertTrue(Path.of(saved.logoPath).startsWith(store.logos), saved.logoPath);
        assertTrue(Files.isRegularFile(Path.of(saved.logoPath)));
        // No colour was picked, so the profile carries #4361EE.
        assertEquals("#4361EE", saved.brandColor);
        assertEquals(1, changes[0]);
        assertTrue(Files.readString(store.baseDir().resolve("business-profiles.json")).contains("Second Brand"));

        // A blank name is refused with a warning and saves nothing.
        onEdt(() -> { button(panel, i18n.t("business.new")).doClick(); return null; });
        // The OK reply dismisses the warning; the count stays at the one profile saved before.
        answering(() -> button(panel, i18n.t("save.business")).doClick(), "OK");
        assertEquals(1, store.businessProfiles.size());

        // The list holds just the saved profile. A No reply keeps it; a Yes reply deletes it, and
        // the question names the profile.
        onEdt(() -> { find(panel, JList.class, l -> true).setSelectedIndex(0); return null; });
        answering(() -> button(panel, i18n.t("delete.business")).doClick(), "No");
        assertEquals(1, store.businessProfiles.size());
        List<String> asked = answering(() -> button(panel, i18n.t("delete.business")).doClick(), "Yes");
        assertTrue(asked.get(0).contains("Second Brand"));
        assertTrue(store.businessProfiles.isEmpty());
    }

    @Test
    void customersGetAutomaticNumbersAndAreEditedInPlace() throws Exception {
        AppStore store = newStore();
        Customer old = new Customer();
        old.name = "Old"; old.customerNumber = "KD-0007";
        Customer manual = new Customer();
        manual.name = "Manual"; manual.customerNumber = "X-99";
        // KD-0007 follows the numbering pattern, X-99 does not. The new customer gets KD-0008, one
        // above KD-0007, so X-99 has no effect on the count.
        store.customers.add(old); store.customers.add(manual);
        CustomerPanel[] holder = new CustomerPanel[1];
        CustomerPanel panel = holder[0] = onEdt(() -> new CustomerPanel(store, i18n, () -> holder[0].reload()));

        onEdt(() -> {
            field(panel, i18n.t("customer.name.help")).setText("Neu AG");
            field(panel, i18n.t("customer.street.help")).setText("Ring 2");
            button(panel, i18n.t("save.customer")).doClick();
            return null;
        });
        Customer created = store.customers.get(2);
        assertEquals("KD-0008", created.customerNumber);
        // Only the street was entered, so the stored address is the street followed by a comma.
        assertEquals("Ring 2,", created.address);
        // The next customer saved in the same form gets the next number.
        onEdt(() -> {
            field(panel, i18n.t("customer.name.help")).setText("Zweit GmbH");
            button(panel, i18n.t("save.customer")).doClick();
            return null;
        });
        // Saving again from the same form creates a fourth customer with KD-0009, rather than
        // reusing KD-0008.
        assertEquals("KD-0009", store.customers.get(3).customerNumber);

        JList<?> list = find(panel, JList.class, l -> true);
        onEdt(() -> {
            // The list follows store order, so index 2 is the customer created first.
            list.setSelectedIndex(2);
            field(panel, i18n.t("customer.name.help")).setText("Neu AG & Co");
            button(panel, i18n.t("save.customer")).doClick();
            return null;
        });
        // Saving a selected customer updates that same object in place; the count stays at four.
        assertEquals(4, store.customers.size());
        assertEquals("Neu AG & Co", created.name);

        // Index 0 is Old; the Yes reply confirms its deletion.
        onEdt(() -> { list.setSelectedIndex(0); return null; });
        answering(() -> button(panel, i18n.t("delete.customer")).doClick(), "Yes");
        assertEquals(3, store.customers.size());
        assertFalse(store.customers.contains(old));

        // A customer with only a free-text address, as the Documents tab creates one, shows no zip
        // or city of the customer shown before it.
        Customer post = new Customer();
        post.name = "Post"; post.address = "Postfach 12";
        store.customers.add(post);
        onEdt(() -> {
            panel.reload();
            // After the deletion the list holds Manual, Neu AG & Co, Zweit GmbH and Post. Index 1
            // is therefore the created customer and index 3 the free-text one. Zip and city are
            // filled on the former before moving to the latter.
            list.setSelectedIndex(1);
            field(panel, i18n.t("customer.zip.help")).setText("20095");
            field(panel, i18n.t("customer.city.help")).setText("Hamburg");
            button(panel, i18n.t("save.customer")).doClick();
            list.setSelectedIndex(3);
            return null;
        });
        assertEquals("Hamburg", created.city);
        assertEquals("Postfach 12", onEdt(() -> field(panel, i18n.t("customer.street.help")).getText()));
        assertEquals("", onEdt(() -> field(panel, i18n.t("customer.zip.help")).getText()));
        assertEquals("", onEdt(() -> field(panel, i18n.t("customer.city.help")).getText()));
    }

    @Test
    void catalogKeepsStockAndBarcodeOnlyForPhysicalGoods() throws Exception {
        AppStore store = newStore();
        CatalogPanel[] holder = new CatalogPanel[1];
        CatalogPanel panel = holder[0] = onEdt(() -> new CatalogPanel(store, i18n, () -> holder[0].reload()));
        @SuppressWarnings("unchecked")
        JComboBox<String> type = find(panel, JComboBox.class, c -> true);
        onEdt(() -> {
            field(panel, i18n.t("catalog.name.help")).setText("Cable");
            type.setSelectedIndex(1);
            field(panel, i18n.t("catalog.barcode.help")).setText("4006381333931");
            // Comma decimals are accepted: 12,5 becomes 12.5 and 9,90 becomes 9.90, keeping the
            // scale of two.
            field(panel, i18n.t("catalog.stock.help")).setText("12,5");
            field(panel, i18n.t("catalog.price.help")).setText("9,90");
            field(panel, i18n.t("catalog.tax.help")).setText("19");
            button(panel, i18n.t("save.item")).doClick();
            return null;
        });
        CatalogItem cable = store.catalogItems.get(0);
        assertEquals("PHYSICAL_GOOD", cable.itemType);
        assertEquals(new BigDecimal("12.5"), cable.stockQuantity);
        assertEquals(new BigDecimal("9.90"), cable.unitPrice);
        assertEquals("4006381333931", cable.barcode);

        // Switching the selected item to a service drops barcode and stock.
        onEdt(() -> {
            find(panel, JList.class, l -> true).setSelectedIndex(0);
            type.setSelectedIndex(0);
            button(panel, i18n.t("save.item")).doClick();
            return null;
        });
        assertEquals(1, store.catalogItems.size());
        assertEquals("SERVICE", cable.itemType);
        // assertEquals compares BigDecimal with equals, which checks scale too, so the stock must
        // be exactly ZERO and not, say, 0.0.
        assertEquals(BigDecimal.ZERO, cable.stockQuantity);
        assertEquals("", cable.barcode);

        // A price that is no number is refused before anything is stored.
        onEdt(() -> { find(panel, JList.class, l -> true).clearSelection(); field(panel, i18n.t("catalog.price.help")).setText("abc"); return null; });
        answering(() -> button(panel, i18n.t("save.item")).doClick(), "OK");
        assertEquals(1, store.catalogItems.size());

        // Selecting and deleting inside one answering call lets the Yes reply answer the
        // confirmation that the delete opens.
        answering(() -> { find(panel, JList.class, l -> true).setSelectedIndex(0); button(panel, i18n.t("delete.item")).doClick(); }, "Yes");
        assertTrue(store.catalogItems.isEmpty());
    }
}
