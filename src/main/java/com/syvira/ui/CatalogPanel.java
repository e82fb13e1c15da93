/*
 * Edits the store's catalog items in a Swing panel, with a list on the left and a form on the
 * right. Selecting a list entry copies that item into the form. Saving writes the form back into
 * the same item, or into a new item appended to store.catalogItems when nothing is selected, then
 * persists with saveAll and runs the onChange callback. The type combo's index maps to the type
 * strings SERVICE, PHYSICAL_GOOD and DIGITAL_PRODUCT, and only physical goods keep a barcode and
 * stock quantity; for other types both fields are disabled and blanked. Deleting asks for
 * confirmation before removing the selected item.
 */
package com.syvira.ui;

import com.syvira.i18n.I18n;
import com.syvira.model.CatalogItem;
import com.syvira.store.AppStore;
import com.syvira.util.MoneyUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.math.BigDecimal;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Katalog: erstellen, bearbeiten, loeschen; Leistungstyp, EAN, Stock wenn ProdGut. */
public class CatalogPanel extends BasePanel {

    /**
     * Callback run after each successful save and each confirmed delete, once the store has been
     * persisted.
     */
    private final Runnable onChange;
    /**
     * Holds the list entries; reload rebuilds it from store.catalogItems in store order.
     */
    private final DefaultListModel<CatalogItem> listModel = new DefaultListModel<>();
    private final JList<CatalogItem> catalogList = new JList<>(listModel);

    private final ValidatedTextField nameField = mandatoryField("catalog.name.help");
    private final JTextField articleNrField = field("catalog.articlenr.help");
    private final JTextField categoryField = field("catalog.category.help");
    /**
     * Entry order matters: selectedType and indexForType assume index 0 is service, 1 physical
     * good and 2 digital product, matching the order in which build adds the entries.
     */
    private final JComboBox<String> itemTypeCombo = new JComboBox<>();
    private final JTextField barcodeField = field("catalog.barcode.help");
    private final JTextField stockField = field("catalog.stock.help");
    private final JTextField descriptionField = field("catalog.description.help");
    private final JTextField unitField = field("catalog.unit.help");
    private final ValidatedTextField priceField = numericField("catalog.price.help");
    private final ValidatedTextField taxRateField = numericField("catalog.tax.help");

    public CatalogPanel(AppStore store, I18n i18n, Runnable onChange) {
        super(store, i18n);
        this.onChange = onChange;
        build();
    }

    private void build() {
        BusinessPanel.styleList(catalogList);
        // Selecting an entry fills the form; a cleared selection yields null, which populateForm
        // ignores, so the form keeps its last values.
        catalogList.addListSelectionListener(e -> populateForm(catalogList.getSelectedValue()));

        itemTypeCombo.addItem(i18n.t("catalog.type.service"));
        itemTypeCombo.addItem(i18n.t("catalog.type.physical"));
        itemTypeCombo.addItem(i18n.t("catalog.type.digital"));
        // Each type change enables or disables the barcode and stock fields, and blanks them for
        // non-physical types.
        itemTypeCombo.addActionListener(e -> updateTypeSpecificFields());

        JButton deleteBtn = button("delete.item", "delete.item.help");
        deleteBtn.putClientProperty("JButton.buttonType", "secondary");
        deleteBtn.addActionListener(e -> deleteSelected());

        JPanel listPanel = new JPanel(new BorderLayout(0, 6));
        listPanel.setOpaque(false);
        listPanel.add(BusinessPanel.scrollPane(catalogList), BorderLayout.CENTER);
        JPanel deletePad = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        deletePad.setOpaque(false);
        deletePad.add(deleteBtn);
        listPanel.add(deletePad, BorderLayout.SOUTH);
        add(listPanel, BorderLayout.WEST);

        JPanel form = formGrid();
        form.add(label("catalog.name")); form.add(nameField);
        form.add(label("catalog.articlenr")); form.add(articleNrField);
        form.add(label("catalog.category")); form.add(categoryField);
        form.add(label("catalog.type")); form.add(itemTypeCombo);
        form.add(label("catalog.barcode")); form.add(barcodeField);
        form.add(label("catalog.stock")); form.add(stockField);
        form.add(label("catalog.description")); form.add(descriptionField);
        form.add(label("catalog.unit")); form.add(unitField);
        form.add(label("catalog.price")); form.add(priceField);
        form.add(label("catalog.tax")); form.add(taxRateField);

        JButton saveBtn = button("save.item", "save.item.help");
        saveBtn.putClientProperty("JButton.buttonType", "primary");
        saveBtn.addActionListener(e -> save());
        JPanel actions = BusinessPanel.actionsPanel();
        actions.add(saveBtn);

        JPanel formBlock = new JPanel(new BorderLayout(0, 16));
        formBlock.setOpaque(false);
        formBlock.add(section("catalog.title", "catalog.intro"), BorderLayout.NORTH);
        formBlock.add(form, BorderLayout.SOUTH);

        JPanel center = BusinessPanel.centerPanel();
        center.add(formBlock, BorderLayout.NORTH);
        center.add(actions, BorderLayout.SOUTH);
        add(center, BorderLayout.CENTER);

        // Called after the combo has its entries, so the initial service type starts with barcode
        // and stock disabled.
        updateTypeSpecificFields();
        reload();
    }

    @Override
    public void reload() {
        listModel.clear();
        store.catalogItems.forEach(listModel::addElement);
    }

    private void populateForm(CatalogItem item) {
        if (item == null) return;
        nameField.setText(item.name);
        articleNrField.setText(item.articleNumber);
        categoryField.setText(item.category);
        // The type is selected first because isPhysicalGood reads the combo, and the branch below
        // depends on it.
        itemTypeCombo.setSelectedIndex(indexForType(item.itemType));
        if (isPhysicalGood()) {
            barcodeField.setText(item.barcode);
            // A missing stock quantity is shown as 0 rather than left blank.
            stockField.setText(item.stockQuantity != null ? item.stockQuantity.toPlainString() : "0");
        } else {
            barcodeField.setText("");
            stockField.setText("");
        }
        descriptionField.setText(item.description);
        unitField.setText(item.unit);
        priceField.setText(item.unitPrice.toPlainString());
        taxRateField.setText(item.taxRate.toPlainString());
    }

    private void save() {
        // Stops before touching any item when name, price or tax rate fails its check.
        if (!requireValid(nameField, priceField, taxRateField)) return;
        // Stock is optional: a blank field passes and later becomes zero, but non-blank text must
        // parse as a decimal, so 12,5 passes while 12x stops the save with a warning.
        if (isPhysicalGood() && !stockField.getText().trim().isEmpty() && !isValidDecimal(stockField.getText())) {
            JOptionPane.showMessageDialog(this, i18n.t("catalog.stock.invalid"), i18n.t("catalog.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        CatalogItem selected = catalogList.getSelectedValue();
        // With a selection, the existing object is edited in place; without one, a new item is
        // built and appended below.
        CatalogItem item = selected == null ? new CatalogItem() : selected;
        item.name = nameField.getText().trim();
        item.articleNumber = articleNrField.getText().trim();
        item.category = categoryField.getText().trim();
        item.itemType = selectedType();
        // Non-physical types always store an empty barcode and zero stock, whatever the fields
        // held.
        item.barcode = isPhysicalGood() ? barcodeField.getText().trim() : "";
        item.stockQuantity = isPhysicalGood() && !stockField.getText().trim().isEmpty()
                ? MoneyUtil.parse(stockField.getText()) : BigDecimal.ZERO;
        item.description = descriptionField.getText().trim();
        // A blank unit falls back to pcs.
        item.unit = unitField.getText().trim().isEmpty() ? "pcs" : unitField.getText().trim();
        item.unitPrice = MoneyUtil.parse(priceField.getText());
        item.taxRate = MoneyUtil.parse(taxRateField.getText());

        // Only new items are added; an edited item is already in the store's list.
        if (selected == null) store.catalogItems.add(item);
        store.saveAll();
        onChange.run();
    }

    private void deleteSelected() {
        CatalogItem selected = catalogList.getSelectedValue();
        if (selected == null) return;
        // The item's name replaces the {0} placeholder in the translated confirmation text.
        String msg = i18n.t("delete.confirm").replace("{0}", selected.name);
        int choice = JOptionPane.showConfirmDialog(this, msg, i18n.t("delete.item"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Closing the dialog or choosing No leaves the catalog unchanged.
        if (choice != JOptionPane.YES_OPTION) return;
        store.catalogItems.remove(selected);
        store.saveAll();
        clearForm();
        onChange.run();
    }

    private void clearForm() {
        nameField.setText(""); articleNrField.setText(""); categoryField.setText("");
        // Index 0 selects service, and the call below then disables barcode and stock.
        itemTypeCombo.setSelectedIndex(0); barcodeField.setText(""); stockField.setText("");
        descriptionField.setText(""); unitField.setText(""); priceField.setText(""); taxRateField.setText("");
        updateTypeSpecificFields();
    }

    private void updateTypeSpecificFields() {
        boolean physical = isPhysicalGood();
        barcodeField.setEnabled(physical);
        stockField.setEnabled(physical);
        if (!physical) {
            barcodeField.setText("");
            stockField.setText("");
        }
    }

    private boolean isPhysicalGood() {
        return "PHYSICAL_GOOD".equals(selectedType());
    }

    private String selectedType() {
        // Index 0, and -1 when nothing is selected, both fall through to SERVICE.
        return switch (itemTypeCombo.getSelectedIndex()) {
            case 1 -> "PHYSICAL_GOOD";
            case 2 -> "DIGITAL_PRODUCT";
            default -> "SERVICE";
        };
    }

    private int indexForType(String type) {
        // A null or unrecognised type selects the service entry at index 0.
        return switch (type == null ? "SERVICE" : type) {
            case "PHYSICAL_GOOD" -> 1;
            case "DIGITAL_PRODUCT" -> 2;
            default -> 0;
        };
    }

    /**
     * Accepts a comma as the decimal separator by swapping it for a dot: 3,75 becomes 3.75 and is
     * valid, while 1.234,5 becomes 1.234.5 and is rejected. Blank or null text is rejected.
     */
    private static boolean isValidDecimal(String text) {
        if (text == null || text.isBlank()) return false;
        try {
            new BigDecimal(text.replace(',', '.').trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
