/*
 * Supports Swing tests: it opens an AppStore in a new temporary folder, runs code on the event
 * thread, searches component trees and drives modal dialogs. answering starts the action with
 * invokeLater so the test thread stays free to poll Window.getWindows, and each newly showing
 * dialog is answered on the event thread with the first remaining answer that fits it. The test
 * thread and the event thread share the remaining answers, the shown texts and the first failure
 * through synchronized lists and atomic references.
 */
package com.syvira;

import com.syvira.store.AppStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper: a store in a temporary folder, component lookup, and actions whose modal dialogs
 * are answered by the test. Answers: a button text ("Yes", "OK"), "=text" for an input dialog,
 * "file:/path" for a file chooser, "close" to close the window.
 */
public final class TestUi {
    private TestUi() {}

    /**
     * Every call makes a new folder, so two stores never share files; the folder is not deleted
     * afterwards.
     */
    public static AppStore newStore() throws Exception {
        return new AppStore(Files.createTempDirectory("store"));
    }

    /**
     * invokeAndWait blocks until the work has run; an Exception thrown by the work is caught there
     * and rethrown here as it is, not wrapped.
     */
    public static <T> T onEdt(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { result.set(work.call()); } catch (Exception ex) { failure.set(ex); }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /**
     * Depth first in child order, with each component before its descendants; the root itself is
     * not tested, and a matching container is both added and searched further.
     */
    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) found.add(type.cast(c));
            if (c instanceof Container child) found.addAll(all(child, type, match));
        }
        return found;
    }

    /**
     * Returns the first match in the order of all, so with duplicates the one nearest the front of
     * the tree wins.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        List<T> found = all(root, type, match);
        if (found.isEmpty()) throw new AssertionError("No " + type.getSimpleName() + " found");
        return found.get(0);
    }

    /**
     * The text must match exactly, which is why tests look it up through the same I18n as the
     * panel.
     */
    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** A text field or area found by its tooltip, which every form field carries. */
    public static JTextComponent field(Container root, String tooltip) {
        // With several fields sharing a tooltip, the first in tree order is returned.
        return find(root, JTextComponent.class, f -> tooltip.equals(f.getToolTipText()));
    }

    /**
     * Runs the action on the event thread and answers each dialog it opens, also those a
     * background worker opens later; returns the texts the dialogs showed.
     */
    public static List<String> answering(Runnable action, String... answers) throws Exception {
        // A mutable copy, so answers can be removed as they are used without touching the caller's
        // array.
        List<String> remaining = Collections.synchronizedList(new ArrayList<>(List.of(answers)));
        List<String> shown = Collections.synchronizedList(new ArrayList<>());
        // Identity set: a dialog still showing after its answer was queued is not answered a
        // second time.
        Set<Window> handled = Collections.newSetFromMap(new IdentityHashMap<>());
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // invokeLater, not invokeAndWait: a modal dialog opened by the action blocks this
        // event-thread call until answered, so waiting for it here would never return.
        SwingUtilities.invokeLater(() -> {
            try { action.run(); } catch (Throwable t) { failure.set(t); }
        });
        // After 30 seconds polling stops and any answers still unused are reported below.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog d && d.isShowing() && handled.add(d)) {
                    // Waits 100 ms after first seeing the dialog before its contents are searched
                    // and answered.
                    Thread.sleep(100);
                    SwingUtilities.invokeLater(() -> answer(d, remaining, shown, failure));
                }
            }
            // The loop ends only once every answer is used and no dialog shows, so a dialog a
            // worker opens later is still caught while answers remain; with no answers and no
            // dialog it ends after the first 50 ms poll.
            boolean dialogOpen = List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof Dialog && w.isShowing());
            if (remaining.isEmpty() && !dialogOpen) break;
        }
        // An empty task run to completion lets everything queued before it on the event thread
        // finish, including the queued answers, before the checks below.
        SwingUtilities.invokeAndWait(() -> {});
        if (failure.get() != null) throw new AssertionError("Action failed; dialogs: " + shown, failure.get());
        if (!remaining.isEmpty()) throw new AssertionError("Unused answers " + remaining + "; dialogs: " + shown);
        return shown;
    }

    /**
     * Tries in order: a "file:" answer for a file chooser, an "=" answer for an input pane, any
     * answer equal to a button text, then "close"; the dialog is disposed at the end either way so
     * the modal call can return.
     */
    private static void answer(Dialog d, List<String> remaining, List<String> shown, AtomicReference<Throwable> failure) {
        List<JOptionPane> panes = all(d, JOptionPane.class, p -> true);
        // Records the option pane's message flattened to text, or the dialog title when there is
        // no option pane.
        String text = panes.isEmpty() ? d.getTitle() : describe(panes.get(0).getMessage());
        shown.add(text);
        List<JFileChooser> choosers = all(d, JFileChooser.class, c -> true);
        String ans;
        if (!choosers.isEmpty()) {
            // Without a "file:" answer the chooser falls through to button matching, so "Cancel"
            // can close it.
            ans = take(remaining, a -> a.startsWith("file:"));
            if (ans != null) {
                choosers.get(0).setSelectedFile(new File(ans.substring(5)));
                choosers.get(0).approveSelection();
                return;
            }
        }
        // An input answer is used only when the pane asks for input and actually holds a text
        // field.
        boolean input = !panes.isEmpty() && panes.get(0).getWantsInput() && !all(d, JTextField.class, f -> true).isEmpty();
        ans = input ? take(remaining, a -> a.startsWith("=")) : null;
        if (ans != null) {
            all(d, JTextField.class, f -> true).get(0).setText(ans.substring(1));
            button(d, "OK").doClick();
            return;
        }
        // Takes the first remaining answer in list order that names a button here; for answers
        // "Yes", "OK" on a Yes/No dialog "Yes" is taken and "OK" stays for the next dialog.
        ans = take(remaining, a -> !all(d, AbstractButton.class, b -> a.equals(b.getText())).isEmpty());
        if (ans != null) {
            button(d, ans).doClick();
            return;
        }
        // "close" shuts a dialog the way its window button does.
        if (take(remaining, "close"::equals) == null) {
            // compareAndSet keeps the first failure, so the report names the dialog that went
            // wrong first.
            failure.compareAndSet(null, new AssertionError("No answer for dialog: " + text));
        }
        d.dispose();
    }

    private static String take(List<String> remaining, Predicate<String> fits) {
        // Iterating a synchronized list needs its lock held by hand; returning right after the
        // remove avoids iterating a changed list.
        synchronized (remaining) {
            for (String a : remaining) {
                if (fits.test(a)) { remaining.remove(a); return a; }
            }
        }
        return null;
    }

    /**
     * Container messages are read as the text of their text components, then their labels, each
     * ending in a newline; any other message goes through String.valueOf, so null gives "null".
     */
    private static String describe(Object message) {
        if (message instanceof Container c) {
            StringBuilder b = new StringBuilder();
            all(c, JTextComponent.class, t -> true).forEach(t -> b.append(t.getText()).append('\n'));
            all(c, JLabel.class, t -> true).forEach(t -> b.append(t.getText()).append('\n'));
            if (c instanceof JTextComponent t) b.append(t.getText());
            return b.toString();
        }
        return String.valueOf(message);
    }

    /** Closes every window the test left open. */
    public static void closeWindows() throws Exception {
        // Disposes all windows the runtime knows, hidden ones too, on the event thread.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }
}
