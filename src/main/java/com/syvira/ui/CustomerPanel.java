/*
 * Edits the store's customers in a Swing panel, with a list on the left and a form on the right.
 * Selecting a customer copies it into the form and switches the customer number to manual entry.
 * Saving writes the form back into that customer, or into a new customer appended to
 * store.customers when nothing is selected, then persists with saveAll and runs onChange. In auto
 * mode the number field is locked and shows the next free KD- number, which build, reload and
 * clearForm refresh from the current customers. Deleting asks for confirmation first.
 */
package com.syvira.ui;

import com.syvira.i18n.I18n;
import com.syvira.model.Customer;
import com.syvira.store.AppStore;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Debitor: erstellen, bearbeiten, loeschen. */
public class CustomerPanel extends BasePanel {

    /**
     * Run after each successful save and each confirmed delete, once saveAll has persisted the
     * store.
     */
    private final Runnable onChange;
    private final DefaultListModel<Customer> listModel = new DefaultListModel<>();
    private final JList<Customer> customerList = new JList<>(listModel);

    private final ValidatedTextField nameField = mandatoryField("customer.name.help");
    private final JTextField companyField = field("customer.company.help");
    private final JTextField contactField = field("customer.contact.help");
    private final JTextField numberField = field("customer.number.help");
    private final JTextField streetField = field("customer.street.help");
    private final JTextField zipField = field("customer.zip.help");
    private final JTextField cityField = field("customer.city.help");
    private final JTextField emailField = field("customer.email.help");
    private final JTextField phoneField = field("customer.phone.help");
    private final JTextField vatIdField = field("customer.vat.help");
    private final ValidatedTextField paymentField = numericField("customer.payment.help");
    /**
     * Checked means automatic numbering: the number field is disabled and filled by
     * nextCustomerNumber. Unchecked leaves the field editable with its current text.
     */
    private final JCheckBox autoNumberCheck = new JCheckBox();

    public CustomerPanel(AppStore store, I18n i18n, Runnable onChange) {
        super(store, i18n);
        this.onChange = onChange;
        build();
    }

    private void build() {
        BusinessPanel.styleList(customerList);
        customerList.addListSelectionListener(e -> populateForm(customerList.getSelectedValue()));

        JButton deleteBtn = button("delete.customer", "delete.customer.help");
        deleteBtn.putClientProperty("JButton.buttonType", "secondary");
        deleteBtn.addActionListener(e -> deleteSelected());

        JPanel listPanel = new JPanel(new BorderLayout(0, 6));
        listPanel.setOpaque(false);
        listPanel.add(BusinessPanel.scrollPane(customerList), BorderLayout.CENTER);
        JPanel deletePad = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        deletePad.setOpaque(false);
        deletePad.add(deleteBtn);
        listPanel.add(deletePad, BorderLayout.SOUTH);
        add(listPanel, BorderLayout.WEST);

        JPanel form = formGrid();
        form.add(label("customer.name")); form.add(nameField);
        form.add(label("customer.company")); form.add(companyField);
        form.add(label("customer.contact")); form.add(contactField);
        autoNumberCheck.setSelected(true);
        autoNumberCheck.setOpaque(false);
        autoNumberCheck.setToolTipText("Automatisch hochz\u00e4hlen (deaktivieren f\u00fcr manuelle Eingabe)");
        // Starts in auto mode, so the field is locked and pre-filled to match the checked box.
        numberField.setEnabled(false);
        numberField.setText(nextCustomerNumber());
        // Re-checking replaces any typed number with a fresh proposal; unchecking keeps the shown
        // number as a starting point for manual editing.
        autoNumberCheck.addActionListener(e -> {
            boolean auto = autoNumberCheck.isSelected();
            numberField.setEnabled(!auto);
            if (auto) {
                numberField.setText(nextCustomerNumber());
            }
        });
        JPanel numberRow = new JPanel(new BorderLayout(6, 0));
        numberRow.setOpaque(false);
        numberRow.add(numberField, BorderLayout.CENTER);
        numberRow.add(autoNumberCheck, BorderLayout.EAST);
        form.add(label("customer.number")); form.add(numberRow);
        form.add(label("customer.street")); form.add(streetField);
        form.add(label("customer.zip")); form.add(zipField);
        form.add(label("customer.city")); form.add(cityField);
        form.add(label("customer.email")); form.add(emailField);
        form.add(label("customer.phone")); form.add(phoneField);
        form.add(label("customer.vat")); form.add(vatIdField);
        form.add(label("customer.payment")); form.add(paymentField);

        JButton saveBtn = button("save.customer", "save.customer.help");
        saveBtn.putClientProperty("JButton.buttonType", "primary");
        saveBtn.addActionListener(e -> save());
        JPanel actions = BusinessPanel.actionsPanel();
        actions.add(saveBtn);

        JPanel formBlock = new JPanel(new BorderLayout(0, 16));
        formBlock.setOpaque(false);
        formBlock.add(section("customer.title", "customer.intro"), BorderLayout.NORTH);
        formBlock.add(form, BorderLayout.SOUTH);

        JPanel center = BusinessPanel.centerPanel();
        center.add(formBlock, BorderLayout.NORTH);
        center.add(actions, BorderLayout.SOUTH);
        add(center, BorderLayout.CENTER);
        reload();
    }

    @Override
    public void reload() {
        listModel.clear();
        store.customers.forEach(listModel::addElement);
        // In auto mode the form offers the next free number, also right after a save.
        if (autoNumberCheck.isSelected()) numberField.setText(nextCustomerNumber());
    }

    private void populateForm(Customer customer) {
        if (customer == null) return;
        nameField.setText(customer.name);
        companyField.setText(customer.company);
        contactField.setText(customer.contactPerson);
        // An existing customer keeps its stored number, so auto mode is switched off; otherwise
        // the next reload would overwrite the field with a new proposal.
        autoNumberCheck.setSelected(false);
        numberField.setEnabled(true);
        numberField.setText(customer.customerNumber);
        // Used when only the combined address is stored. "Main St 5, 12345 Springfield" splits
        // into street "Main St 5", zip "12345" and city "Springfield". Only the first comma
        // splits; any later commas stay in the rest. Zip and city start empty, so a part the
        // address lacks never keeps the previous customer's value.
        if (customer.street.isBlank() && customer.zip.isBlank() && customer.city.isBlank() && !customer.address.isBlank()) {
            String[] parts = customer.address.split(",\\s*", 2);
            streetField.setText(parts[0].trim());
            zipField.setText(""); cityField.setText("");
            if (parts.length > 1) {
                String rest = parts[1].trim();
                // rest is trimmed, so the first space separates zip from city; with no space, as
                // in Springfield alone, the whole rest goes to the city and the zip stays empty.
                int sp = rest.indexOf(' ');
                if (sp > 0) {
                    zipField.setText(rest.substring(0, sp));
                    cityField.setText(rest.substring(sp + 1));
                } else {
                    cityField.setText(rest);
                }
            }
        } else {
            streetField.setText(customer.street);
            zipField.setText(customer.zip);
            cityField.setText(customer.city);
        }
        emailField.setText(customer.email);
        phoneField.setText(customer.phone);
        vatIdField.setText(customer.vatId);
        // A term of 0 is shown as an empty field, and save turns an empty field back into 0.
        paymentField.setText(customer.paymentTermDays == 0 ? "" : String.valueOf(customer.paymentTermDays));
    }

    private void save() {
        // Only the name is passed to requireValid; the payment term is not checked here, because
        // the parsing below tolerates any text.
        if (!requireValid(nameField)) return;
        Customer selected = customerList.getSelectedValue();
        Customer customer = selected == null ? new Customer() : selected;
        customer.name = nameField.getText().trim();
        customer.company = companyField.getText().trim();
        customer.contactPerson = contactField.getText().trim();
        // In auto mode this is the proposed KD- number shown in the field.
        customer.customerNumber = numberField.getText().trim();
        customer.street = streetField.getText().trim();
        customer.zip = zipField.getText().trim();
        customer.city = cityField.getText().trim();
        // Placed after street, zip and city are assigned, so whatever fullAddress reads from this
        // customer already holds the form's values; populateForm's fallback splits this combined
        // form when the separate parts are blank.
        customer.address = customer.fullAddress();
        customer.email = emailField.getText().trim();
        customer.phone = phoneField.getText().trim();
        customer.vatId = vatIdField.getText().trim();
        // Blank, non-numeric or out-of-int-range text such as 30 days stores 0, while 14 stores
        // 14.
        try { customer.paymentTermDays = Integer.parseInt(paymentField.getText().trim()); }
        catch (NumberFormatException ignored) { customer.paymentTermDays = 0; }

        // Only a new customer is appended; an edited one is already in the list.
        if (selected == null) store.customers.add(customer);
        store.saveAll();
        onChange.run();
    }

    private void deleteSelected() {
        Customer selected = customerList.getSelectedValue();
        if (selected == null) return;
        // The customer's name replaces {0} in the translated confirmation text.
        String msg = i18n.t("delete.confirm").replace("{0}", selected.name);
        int choice = JOptionPane.showConfirmDialog(this, msg, i18n.t("delete.customer"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Closing the dialog or choosing No leaves the customers unchanged.
        if (choice != JOptionPane.YES_OPTION) return;
        store.customers.remove(selected);
        store.saveAll();
        clearForm();
        onChange.run();
    }

    private void clearForm() {
        nameField.setText(""); companyField.setText(""); contactField.setText("");
        // Returns to auto mode with a fresh number computed from the remaining customers, so the
        // form is ready for a new entry.
        autoNumberCheck.setSelected(true);
        numberField.setEnabled(false);
        numberField.setText(nextCustomerNumber());
        streetField.setText(""); zipField.setText(""); cityField.setText("");
        emailField.setText(""); phoneField.setText("");
        vatIdField.setText("");
        paymentField.setText("");
    }

    /**
     * Scans only numbers that start with KD- and whose remainder parses as an int, and proposes
     * the highest plus one, zero-padded to four digits. KD-0007 and KD-0012 give KD-0013, an empty
     * store gives KD-0001, and KD-ABC or a manual number like 77 is skipped. Values over 9999
     * print wider, as in KD-10000.
     */
    private String nextCustomerNumber() {
        int max = 0;
        for (Customer c : store.customers) {
            if (c.customerNumber != null && c.customerNumber.startsWith("KD-")) {
                try {
                    int n = Integer.parseInt(c.customerNumber.substring(3));
                    if (n > max) max = n;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return String.format("KD-%04d", max + 1);
    }
}
