/*
 * Runs a modal first-run dialog that collects business details and writes them into the first
 * business profile in the store, creating it if none exists. The text fields hold the input until
 * Save validates it: name, street, zip and city are required, plus at least one of tax id or VAT
 * id. Save and Skip both set settings.setupWizardCompleted, call store.saveAll and dispose the
 * dialog, but only Save runs onCompleted.
 */
package com.syvira.ui;

import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.store.AppStore;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * First-run setup wizard that collects the business profile data.
 */
public final class SetupWizardDialog extends JDialog {

    private final AppStore store;
    private final I18n i18n;
    private final Runnable onCompleted;

    private final JTextField nameField = new JTextField();
    private final JTextField streetField = new JTextField();
    private final JTextField zipField = new JTextField();
    private final JTextField cityField = new JTextField();
    private final JTextField taxIdField = new JTextField();
    private final JTextField vatIdField = new JTextField();
    private final JTextField emailField = new JTextField();
    private final JTextField ibanField = new JTextField();
    /**
     * The payment term starts at 14 days, which is also the value used when the entry is not a
     * whole number.
     */
    private final JTextField paymentTermField = new JTextField("14");

    public SetupWizardDialog(Window owner, AppStore store, I18n i18n, Runnable onCompleted) {
        // APPLICATION_MODAL blocks input to the application's other windows until the dialog is
        // disposed.
        super(owner, Dialog.ModalityType.APPLICATION_MODAL);
        this.store = store;
        this.i18n = i18n;
        this.onCompleted = onCompleted;
        setTitle(i18n.t("setup.title"));
        setMinimumSize(new Dimension(620, 520));
        setLocationRelativeTo(owner);
        setContentPane(buildContent());
    }

    private JPanel buildContent() {
        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBorder(new EmptyBorder(20, 24, 20, 24));

        JLabel title = new JLabel(i18n.t("setup.heading"));
        title.setFont(Theme.bold(22));
        JTextArea intro = new JTextArea(i18n.t("setup.intro"));
        intro.setEditable(false);
        intro.setLineWrap(true);
        intro.setWrapStyleWord(true);
        intro.setOpaque(false);
        intro.setForeground(Theme.COLOR_MUTED);

        JPanel header = new JPanel(new BorderLayout(0, 8));
        header.setOpaque(false);
        header.add(title, BorderLayout.NORTH);
        header.add(intro, BorderLayout.CENTER);

        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 0, 4, 8);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // addRow advances gridy on this shared constraints object, so the order of the addRow
        // calls is the order of the rows.
        gbc.gridy = 0;

        addRow(form, gbc, "setup.name", nameField);
        addRow(form, gbc, "setup.street", streetField);
        addRow(form, gbc, "setup.zip", zipField);
        addRow(form, gbc, "setup.city", cityField);
        addRow(form, gbc, "setup.tax.id", taxIdField);
        addRow(form, gbc, "setup.vat.id", vatIdField);
        addRow(form, gbc, "setup.email", emailField);
        addRow(form, gbc, "setup.iban", ibanField);
        addRow(form, gbc, "setup.payment.term", paymentTermField);

        JButton saveBtn = new JButton(i18n.t("setup.save"));
        saveBtn.putClientProperty("JButton.buttonType", "primary");
        saveBtn.addActionListener(e -> saveProfile());

        JButton skipBtn = new JButton(i18n.t("setup.skip"));
        skipBtn.addActionListener(e -> skipWizard());

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        actions.add(skipBtn);
        actions.add(saveBtn);

        root.add(header, BorderLayout.NORTH);
        root.add(form, BorderLayout.CENTER);
        root.add(actions, BorderLayout.SOUTH);
        return root;
    }

    /**
     * Places the label in column 0 with weight 0 and the field in column 1 with weight 1, so
     * fields take all extra width. The tooltip comes from the label key plus ".help", and gridy is
     * then advanced for the next row.
     */
    private void addRow(JPanel form, GridBagConstraints gbc, String labelKey, JTextField field) {
        gbc.gridx = 0;
        gbc.weightx = 0;
        JLabel label = new JLabel(i18n.t(labelKey));
        label.setPreferredSize(new Dimension(180, 28));
        form.add(label, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        field.setToolTipText(i18n.t(labelKey + ".help"));
        form.add(field, gbc);
        gbc.gridy++;
    }

    private void saveProfile() {
        // Whitespace-only input counts as blank, so these four fields need visible text.
        if (nameField.getText().isBlank() || streetField.getText().isBlank()
                || zipField.getText().isBlank() || cityField.getText().isBlank()) {
            JOptionPane.showMessageDialog(this, i18n.t("setup.required"),
                    i18n.t("setup.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Either identifier is enough, and only both being blank is rejected.
        if (taxIdField.getText().isBlank() && vatIdField.getText().isBlank()) {
            JOptionPane.showMessageDialog(this, i18n.t("setup.tax.required"),
                    i18n.t("setup.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // An existing first profile is edited in place; a new one is added to the list only after
        // all fields are filled.
        BusinessProfile profile = store.businessProfiles.isEmpty()
                ? new BusinessProfile()
                : store.businessProfiles.get(0);
        profile.name = nameField.getText().trim();
        profile.street = streetField.getText().trim();
        profile.zip = zipField.getText().trim();
        profile.city = cityField.getText().trim();
        profile.taxId = taxIdField.getText().trim();
        profile.vatId = vatIdField.getText().trim();
        profile.email = emailField.getText().trim();
        profile.iban = ibanField.getText().trim();
        try {
            // Any integer is stored as typed, including 0. Non-numeric text such as "two weeks"
            // falls back to 14.
            profile.paymentTermDays = Integer.parseInt(paymentTermField.getText().trim());
        } catch (NumberFormatException ignored) {
            profile.paymentTermDays = 14;
        }
        if (store.businessProfiles.isEmpty()) {
            store.businessProfiles.add(profile);
        }
        // The flag is set before saveAll so it is persisted with the profile in the same save.
        store.settings.setupWizardCompleted = true;
        store.saveAll();
        // onCompleted runs after saving and before the dialog is disposed.
        onCompleted.run();
        dispose();
    }

    /**
     * Sets the same completed flag and saves, but leaves the profiles untouched and does not run
     * onCompleted.
     */
    private void skipWizard() {
        store.settings.setupWizardCompleted = true;
        store.saveAll();
        dispose();
    }
}
