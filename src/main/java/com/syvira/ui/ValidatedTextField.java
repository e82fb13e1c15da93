/*
 * Text field that reruns a caller-supplied predicate on every document change, keeps the last
 * result for isInputValid(), and marks the field through the FlatLaf outline client property.
 */
package com.syvira.ui;

import java.awt.Insets;
import java.util.function.Predicate;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ValidatedTextField extends JTextField {
    private final Predicate<String> validator;
    /**
     * Starts false and stays false until the first edit, setText or forceValidate, even if the
     * predicate accepts empty text.
     */
    private boolean inputValid = false;

    public ValidatedTextField(Predicate<String> validator) {
        this.validator = validator;
        
        // Standard margin for better look
        setMargin(new Insets(6, 8, 6, 8));
        
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { liveCheck(); }
            public void removeUpdate(DocumentEvent e) { liveCheck(); }
            public void changedUpdate(DocumentEvent e) { liveCheck(); }
        });
    }

    public boolean isInputValid() {
        return inputValid;
    }

    /**
     * Unlike liveCheck, this also flags blank text as an error when the predicate rejects it.
     */
    public void forceValidate() {
        inputValid = validator.test(getText());
        // FlatLaf-native error palette
        putClientProperty("JComponent.outline", inputValid ? null : "error");
        repaint();
    }

    @Override
    public void setText(String t) {
        super.setText(t);
        // Checked directly as well, because replacing empty text with empty text fires no document
        // event.
        liveCheck();
    }

    private void liveCheck() {
        String text = getText();
        inputValid = validator.test(text);
        // Show error style only when the field has content and it's invalid
        boolean showError = !text.isBlank() && !inputValid;
        putClientProperty("JComponent.outline", showError ? "error" : null);
        repaint();
    }
}
