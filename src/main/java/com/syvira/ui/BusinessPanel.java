/*
 * Keeps the list of business profiles. Selecting a profile in the list fills the form with its
 * values. save writes the form back into that profile, or into a new one when nothing is selected.
 * Because the selection alone decides between edit and add, clearForm and the selection listener
 * control which case save takes. Save and delete both persist the store and then run onChange. The
 * public static helpers let other tabs use the same list, scroll pane and button-row look.
 */
package com.syvira.ui;

import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.store.AppStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Geschaeftsprofile: anlegen, bearbeiten, loeschen; Logo und Firmenfarbe fuer die PDFs. */
public class BusinessPanel extends BasePanel {

    /** Called after every save and delete, so the document and offer combos list the change. */
    private final Runnable onChange;
    /**
     * The model holds the store's own profile objects, so the selected value is the very object
     * that save edits in place.
     */
    private final DefaultListModel<BusinessProfile> listModel = new DefaultListModel<>();
    private final JList<BusinessProfile> profileList = new JList<>(listModel);

    /**
     * Field initialisers run before the constructor body, so all fields exist when build lays them
     * out.
     */
    private final ValidatedTextField nameField = mandatoryField("business.name.help");
    private final JTextField legalFormField = field("business.legal.form.help");
    private final JTextField streetField = field("business.street.help");
    private final JTextField zipField = field("business.zip.help");
    private final JTextField cityField = field("business.city.help");
    private final JTextField taxIdField = field("business.tax.id.help");
    private final JTextField vatIdField = field("business.vat.id.help");
    private final JTextField emailField = field("business.email.help");
    private final JTextField phoneField = field("business.phone.help");
    private final JTextField websiteField = field("business.website.help");
    private final JTextField ibanField = field("business.iban.help");
    private final JTextField bicField = field("business.bic.help");
    private final JTextField bankNameField = field("business.bank.name.help");
    /**
     * Checked as a decimal number while typing, but save parses it as an integer.
     */
    private final ValidatedTextField paymentTermField = numericField("business.payment.term.help");
    /** Holds the path store.copyLogo returned; it is set by the logo button only. */
    private final JTextField logoField = field("business.logo.help");
    /** Holds #RRGGBB; a click opens the colour chooser. */
    private final JTextField brandColorField = field("business.brand.color.help");

    /**
     * onChange is assigned before build runs; the callback is first used by a save or delete.
     */
    public BusinessPanel(AppStore store, I18n i18n, Runnable onChange) {
        super(store, i18n);
        this.onChange = onChange;
        build();
    }

    private void build() {
        styleList(profileList);
        // Clearing the selection passes null, which populateForm ignores.
        profileList.addListSelectionListener(e -> populateForm(profileList.getSelectedValue()));

        JButton deleteBtn = button("delete.business", "delete.business.help");
        // Asks the look and feel for a secondary button style through a client property.
        deleteBtn.putClientProperty("JButton.buttonType", "secondary");
        deleteBtn.addActionListener(e -> deleteSelected());

        JPanel listPanel = new JPanel(new BorderLayout(0, 6));
        listPanel.setOpaque(false);
        listPanel.add(scrollPane(profileList), BorderLayout.CENTER);
        JPanel deletePad = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        deletePad.setOpaque(false);
        deletePad.add(deleteBtn);
        listPanel.add(deletePad, BorderLayout.SOUTH);
        add(listPanel, BorderLayout.WEST);

        logoField.setEditable(false);
        JButton logoBtn = button("business.logo.choose", "business.logo.choose.help");
        logoBtn.addActionListener(e -> chooseLogo());
        JPanel logoRow = new JPanel(new BorderLayout(6, 0));
        logoRow.setOpaque(false);
        logoRow.add(logoField, BorderLayout.CENTER);
        logoRow.add(logoBtn, BorderLayout.EAST);

        brandColorField.setEditable(false);
        brandColorField.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { chooseBrandColor(); }
        });
        // Starts with the colour of a fresh profile, the same default that clearForm restores.
        showBrandColor(new BusinessProfile().brandColor);

        // formGrid places components in the order they are added, so each label must be added
        // directly before its input.
        JPanel form = formGrid();
        form.add(label("business.name")); form.add(nameField);
        form.add(label("business.legal.form")); form.add(legalFormField);
        form.add(label("business.street")); form.add(streetField);
        form.add(label("business.zip")); form.add(zipField);
        form.add(label("business.city")); form.add(cityField);
        form.add(label("business.tax.id")); form.add(taxIdField);
        form.add(label("business.vat.id")); form.add(vatIdField);
        form.add(label("business.email")); form.add(emailField);
        form.add(label("business.phone")); form.add(phoneField);
        form.add(label("business.website")); form.add(websiteField);
        form.add(label("business.iban")); form.add(ibanField);
        form.add(label("business.bic")); form.add(bicField);
        form.add(label("business.bank.name")); form.add(bankNameField);
        form.add(label("business.payment.term")); form.add(paymentTermField);
        form.add(label("business.logo")); form.add(logoRow);
        form.add(label("business.brand.color")); form.add(brandColorField);

        JButton newBtn = button("business.new", "business.new.help");
        newBtn.addActionListener(e -> clearForm());
        JButton saveBtn = button("save.business", "save.business.help");
        saveBtn.putClientProperty("JButton.buttonType", "primary");
        saveBtn.addActionListener(e -> save());
        JPanel actions = actionsPanel();
        actions.add(newBtn);
        actions.add(saveBtn);

        JPanel formBlock = new JPanel(new BorderLayout(0, 16));
        formBlock.setOpaque(false);
        // The title block sits above the form, and the whole block is pinned to the top of the
        // centre area with the buttons at its bottom.
        formBlock.add(section("business.title", "business.intro"), BorderLayout.NORTH);
        formBlock.add(form, BorderLayout.SOUTH);

        JPanel center = centerPanel();
        center.add(formBlock, BorderLayout.NORTH);
        center.add(actions, BorderLayout.SOUTH);
        add(center, BorderLayout.CENTER);
        // Fills the list once the layout exists; the text fields stay empty until a profile is
        // selected.
        reload();
    }

    @Override
    public void reload() {
        // Rebuilds the list from the store, so the previous selection is not kept.
        listModel.clear();
        store.businessProfiles.forEach(listModel::addElement);
    }

    /**
     * Null profile values leave their text field empty, since setText(null) clears the field.
     */
    private void populateForm(BusinessProfile profile) {
        if (profile == null) return;
        nameField.setText(profile.name);
        legalFormField.setText(profile.legalForm);
        streetField.setText(profile.street);
        zipField.setText(profile.zip);
        cityField.setText(profile.city);
        taxIdField.setText(profile.taxId);
        vatIdField.setText(profile.vatId);
        emailField.setText(profile.email);
        phoneField.setText(profile.phone);
        websiteField.setText(profile.website);
        ibanField.setText(profile.iban);
        bicField.setText(profile.bic);
        bankNameField.setText(profile.bankName);
        paymentTermField.setText(String.valueOf(profile.paymentTermDays));
        logoField.setText(profile.logoPath);
        showBrandColor(profile.brandColor);
    }

    private void save() {
        // Only the name is required. A payment term that is not an integer is stored as 14.
        if (!requireValid(nameField)) return;
        // The selection decides between editing that profile in place and adding a new one.
        BusinessProfile selected = profileList.getSelectedValue();
        BusinessProfile profile = selected == null ? new BusinessProfile() : selected;
        profile.name = nameField.getText().trim();
        profile.legalForm = legalFormField.getText().trim();
        profile.street = streetField.getText().trim();
        profile.zip = zipField.getText().trim();
        profile.city = cityField.getText().trim();
        // address is written only after street, zip and city hold their new values, because it is
        // taken from fullAddress().
        profile.address = profile.fullAddress();
        profile.taxId = taxIdField.getText().trim();
        profile.vatId = vatIdField.getText().trim();
        profile.email = emailField.getText().trim();
        profile.phone = phoneField.getText().trim();
        profile.website = websiteField.getText().trim();
        profile.iban = ibanField.getText().trim();
        profile.bic = bicField.getText().trim();
        profile.bankName = bankNameField.getText().trim();
        // E.g. 30 is stored as 30, while 12,5 or an empty field is stored as 14.
        try { profile.paymentTermDays = Integer.parseInt(paymentTermField.getText().trim()); }
        catch (NumberFormatException ignored) { profile.paymentTermDays = 14; }
        profile.logoPath = logoField.getText().trim();
        // Stored exactly as shown, which is either empty or the #RRGGBB text that showBrandColor
        // set.
        profile.brandColor = brandColorField.getText().trim();

        // Only a new profile is appended; an edited one is already in the store list.
        if (selected == null) store.businessProfiles.add(profile);
        // The store is saved before onChange runs, so the callback runs after the data is
        // persisted.
        store.saveAll();
        onChange.run();
    }

    private void deleteSelected() {
        BusinessProfile selected = profileList.getSelectedValue();
        if (selected == null) return;
        // Replaces the {0} placeholder in the confirmation text with the profile's name.
        String msg = i18n.t("delete.confirm").replace("{0}", selected.name);
        int choice = JOptionPane.showConfirmDialog(this, msg, i18n.t("delete.business"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Closing the dialog counts as No.
        if (choice != JOptionPane.YES_OPTION) return;
        store.businessProfiles.remove(selected);
        store.saveAll();
        // Clearing the selection makes the next save add a new profile instead of editing the
        // removed object.
        clearForm();
        onChange.run();
    }

    /** Empties the form and the selection, so the next save adds a new profile. */
    private void clearForm() {
        // Clearing the selection first fires the listener with null, which populateForm ignores.
        profileList.clearSelection();
        // paymentTermField is left out because it gets the default term below instead of empty
        // text.
        for (JTextField f : new JTextField[]{nameField, legalFormField, streetField, zipField, cityField,
                taxIdField, vatIdField, emailField, phoneField, websiteField, ibanField, bicField,
                bankNameField, logoField}) {
            f.setText("");
        }
        BusinessProfile defaults = new BusinessProfile();
        paymentTermField.setText(String.valueOf(defaults.paymentTermDays));
        showBrandColor(defaults.brandColor);
    }

    /** The picked image is copied into the data folder; the copy's path is what gets stored. */
    private void chooseLogo() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(i18n.t("business.logo.choose"));
        chooser.setFileFilter(new FileNameExtensionFilter("PNG / JPG", "png", "jpg", "jpeg"));
        // Cancelling the dialog leaves the current logo path unchanged.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            // A failed copy is logged and shown by showError, and the field keeps its old text.
            logoField.setText(store.copyLogo(chooser.getSelectedFile().toPath()));
        } catch (Exception ex) { showError(ex); }
    }

    private void chooseBrandColor() {
        // The field's current background is the chooser's start colour, which is the current brand
        // colour once it has been decoded.
        Color picked = JColorChooser.showDialog(this, i18n.t("business.brand.color"), brandColorField.getBackground());
        // The mask drops the alpha byte and %06X pads with zeros, e.g. pure blue becomes #0000FF.
        // A cancelled chooser returns null and changes nothing.
        if (picked != null) showBrandColor(String.format("#%06X", picked.getRGB() & 0xFFFFFF));
    }

    /** Shows the hex text on its own colour; text that is no colour keeps the field's look. */
    private void showBrandColor(String hex) {
        // Null is shown as empty text; Color.decode then throws, and the field's colours stay as
        // they were.
        brandColorField.setText(hex == null ? "" : hex);
        try {
            // Color.decode also accepts forms other than #RRGGBB, such as plain decimal numbers.
            Color color = Color.decode(hex);
            brandColorField.setBackground(color);
            // Light colours get dark text, dark ones white text.
            boolean light = (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000 > 150;
            brandColorField.setForeground(light ? Color.BLACK : Color.WHITE);
        } catch (Exception ignored) {}
    }

    // ── Shared look of the master-data tabs ───────────────────────────────────

    public static void styleList(JList<?> list) {
        // Single selection keeps getSelectedValue to the one item that edits and deletes act on.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFixedCellHeight(34);
        list.setBackground(Theme.COLOR_SURFACE);
        list.setForeground(Theme.COLOR_ON_DARK);
        list.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    }

    public static JScrollPane scrollPane(JList<?> list) {
        JScrollPane scroll = new JScrollPane(list);
        // The 260-pixel width sets the list column; a zero height leaves the height to the layout.
        scroll.setPreferredSize(new Dimension(260, 0));
        scroll.setBorder(BorderFactory.createLineBorder(Theme.COLOR_BORDER));
        scroll.getViewport().setBackground(Theme.COLOR_SURFACE);
        return scroll;
    }

    /** A left-aligned button row. */
    public static JPanel actionsPanel() {
        // Buttons get 8-pixel gaps between them and no vertical gap inside the row.
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actions.setOpaque(false);
        // The top padding separates the buttons from the form above.
        actions.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        return actions;
    }

    /** The transparent CENTER container of a tab. */
    public static JPanel centerPanel() {
        JPanel center = new JPanel(new BorderLayout(Theme.FORM_COL_GAP, Theme.FORM_ROW_GAP));
        center.setOpaque(false);
        return center;
    }
}
