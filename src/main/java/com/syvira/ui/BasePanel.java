package com.syvira.ui;

import com.syvira.i18n.I18n;
import com.syvira.store.AppStore;
import com.syvira.util.AppLogger;
import com.syvira.util.MoneyUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Common base of every tab: page padding and background, the store and translator, and the form
 * helpers the tabs build their fields with. The helpers only read store and i18n, so subclass field
 * initialisers may call them.
 */
public abstract class BasePanel extends JPanel {
    protected final AppStore store;
    protected final I18n i18n;

    protected BasePanel(AppStore store, I18n i18n) {
        super(new BorderLayout(16, 16));
        this.store = store;
        this.i18n = i18n;
        setBorder(new EmptyBorder(Theme.PADDING, Theme.PADDING, Theme.PADDING, Theme.PADDING));
        setBackground(Theme.COLOR_PAGE_BG);
    }

    /** Re-reads the store into the panel. */
    public abstract void reload();

    protected JLabel label(String key) {
        JLabel label = new JLabel(i18n.t(key));
        label.setForeground(Theme.COLOR_ON_DARK);
        return label;
    }

    protected JButton button(String key, String helpKey) {
        JButton button = new JButton(i18n.t(key));
        button.setToolTipText(i18n.t(helpKey));
        button.setFocusPainted(false);
        return button;
    }

    protected JTextField field(String helpKey) {
        JTextField field = new JTextField();
        field.setMargin(new Insets(6, 8, 6, 8));
        field.setToolTipText(i18n.t(helpKey));
        return field;
    }

    protected ValidatedTextField mandatoryField(String helpKey) {
        return validated(helpKey, text -> text != null && !text.isBlank());
    }

    /** A decimal number with comma or point, e.g. "19" or "12,50". Blank is invalid. */
    protected ValidatedTextField numericField(String helpKey) {
        return validated(helpKey, text -> {
            try { MoneyUtil.parse(text); return true; }
            catch (NumberFormatException ex) { return false; }
        });
    }

    /** An ISO date, yyyy-MM-dd. */
    protected ValidatedTextField isoDateField(String helpKey) {
        return validated(helpKey, text -> {
            try { LocalDate.parse(text.trim()); return true; }
            catch (Exception ex) { return false; }
        });
    }

    private ValidatedTextField validated(String helpKey, java.util.function.Predicate<String> rule) {
        ValidatedTextField field = new ValidatedTextField(rule);
        field.setToolTipText(i18n.t(helpKey));
        return field;
    }

    /**
     * Two columns filled pairwise: every even component is a label at its natural width, every odd
     * one an input that takes the rest of the row.
     */
    protected JPanel formGrid() {
        JPanel grid = new JPanel(new GridBagLayout()) {
            @Override protected void addImpl(Component comp, Object constraints, int index) {
                int n = getComponentCount();
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = n % 2; c.gridy = n / 2;
                c.anchor = GridBagConstraints.WEST;
                c.fill = n % 2 == 1 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
                c.weightx = n % 2;
                c.insets = new Insets(0, 0, Theme.FORM_ROW_GAP, n % 2 == 0 ? Theme.FORM_COL_GAP : 0);
                super.addImpl(comp, c, index);
            }
        };
        grid.setOpaque(false);
        return grid;
    }

    /** The page title with its intro line. Texts that are no key are shown as they are. */
    protected JPanel section(String titleKey, String introKey) {
        JLabel title = new JLabel(i18n.t(titleKey));
        title.setFont(Theme.bold(20f));
        title.setForeground(Theme.COLOR_ON_DARK);
        JLabel intro = new JLabel(i18n.t(introKey));
        intro.setForeground(Theme.COLOR_ON_DARK_MUTED);
        JPanel section = new JPanel(new BorderLayout(0, 4));
        section.setOpaque(false);
        section.add(title, BorderLayout.NORTH);
        section.add(intro, BorderLayout.CENTER);
        return section;
    }

    /** Validates every field, so each invalid one is outlined, and warns once if any is invalid. */
    protected boolean requireValid(ValidatedTextField... fields) {
        boolean valid = true;
        for (ValidatedTextField field : fields) {
            field.forceValidate();
            valid &= field.isInputValid();
        }
        if (!valid) {
            JOptionPane.showMessageDialog(this, i18n.t("validation.fields.invalid"),
                    i18n.t("validation.title"), JOptionPane.WARNING_MESSAGE);
        }
        return valid;
    }

    protected void showError(Exception ex) {
        AppLogger.error("Action failed in " + getClass().getSimpleName(), ex);
        String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
        JOptionPane.showMessageDialog(this, message, i18n.t("error.title"), JOptionPane.ERROR_MESSAGE);
    }
}
