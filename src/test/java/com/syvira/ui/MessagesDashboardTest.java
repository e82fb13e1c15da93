/*
 * Prepares one store per test, then checks the dashboard's figures and lists and the Messages
 * panel's table, calendar and actions. The store gets a profile with a 3-day payment term, a
 * customer, invoices entered through DocumentPanel, an inbox item due yesterday and two physical
 * catalog items. enter fills the document editor, runs one action while answering its dialogs, and
 * returns the last stored document. rows and select read and pick table rows by the number in
 * column 2, so they keep working when the order changes after a reload.
 */
package com.syvira.ui;

import static com.syvira.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syvira.TestData;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.CatalogItem;
import com.syvira.model.InboxItem;
import com.syvira.model.InboxStatus;
import com.syvira.model.InvoiceDocument;
import com.syvira.store.AppStore;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Dashboard figures and the Messages tab's due events, status changes and reminders. */
class MessagesDashboardTest {
    private final I18n i18n = new I18n();
    /**
     * Every date in the setup and the asserts is counted from this one value.
     */
    private final LocalDate today = LocalDate.now();
    private AppStore store;
    private InvoiceDocument overdue, dueSoon;
    private InboxItem incoming;

    @BeforeEach
    void setUp() throws Exception {
        store = newStore();
        // Reminder PDFs are written to this temporary export directory, where the test later looks
        // for them.
        store.settings.exportPath = Files.createTempDirectory("export").toString();
        BusinessProfile profile = TestData.profile();
        profile.paymentTermDays = 3;
        store.businessProfiles.add(profile);
        store.customers.add(TestData.customer());
        // Entered in the Documents tab as a user would: the editor's first document keeps the due
        // date it starts with (today + the profile's 3 days); the second is dated 13 days back
        // (due 10 days ago); both are finalized. A third is only saved as a draft.
        DocumentPanel docs = onEdt(() -> new DocumentPanel(store, i18n, () -> {}));
        // OK and Yes answer the dialogs that finalizing opens.
        dueSoon = enter(docs, null, "document.finalize", "OK", "Yes");
        overdue = enter(docs, today.minusDays(13), "document.finalize", "OK", "Yes");
        enter(docs, null, "save.document");
        assertEquals(today.plusDays(3).toString(), dueSoon.dueDate);
        incoming = new InboxItem();
        incoming.sender = "Supplier KG"; incoming.invoiceNumber = "R-77";
        incoming.dueDate = today.minusDays(1).toString(); incoming.totalAmount = "50.00";
        store.inboxItems.add(incoming);
        CatalogItem low = new CatalogItem();
        // Cable at 2 must show in the low-stock list while Plug at 10 must not.
        low.name = "Cable"; low.itemType = "PHYSICAL_GOOD"; low.stockQuantity = new BigDecimal("2");
        CatalogItem plenty = new CatalogItem();
        plenty.name = "Plug"; plenty.itemType = "PHYSICAL_GOOD"; plenty.stockQuantity = new BigDecimal("10");
        store.catalogItems.addAll(List.of(low, plenty));
    }

    @AfterEach
    void close() throws Exception { closeWindows(); }

    @Test
    void dashboardShowsTheSixFiguresDeadlinesAndLowStock() throws Exception {
        DashboardPanel panel = onEdt(() -> new DashboardPanel(store, i18n));
        onEdt(() -> { panel.reload(); return null; });
        List<String> labels = all(panel, JLabel.class, l -> true).stream().map(JLabel::getText).toList();
        // Receivables: three unpaid invoices of 119.00; payables: the incoming 50.00. The overdue
        // invoice's date may fall in the last month or year.
        LocalDate dated = LocalDate.parse(overdue.date);
        // Each of the three invoices has a gross total of 119.00, so 3 × 119.00 = 357.00. If the
        // overdue invoice, dated 13 days back, falls in the previous month or year, it drops out
        // of that figure, leaving 2 × 119.00 = 238.00.
        String month = dated.getMonth() == today.getMonth() ? "357.00 EUR" : "238.00 EUR";
        String year = dated.getYear() == today.getYear() ? "357.00 EUR" : "238.00 EUR";
        // Starting after the receivables label, only texts ending in EUR or made of digits are
        // taken, and the first six are compared in order.
        assertEquals(List.of("357.00 EUR", "50.00 EUR", "2", "1", month, year),
                labels.subList(labels.indexOf(i18n.t("dashboard.open.receivables")) + 1, labels.size()).stream()
                        .filter(t -> t.endsWith("EUR") || t.matches("\\d+")).limit(6).toList());
        @SuppressWarnings("unchecked")
        List<JList<String>> lists = (List<JList<String>>) (List<?>) all(panel, JList.class, l -> true);
        // The first list has three deadline entries, with the overdue invoice first. The second
        // has one low-stock entry, written as quantity, bar and name.
        assertEquals(3, lists.get(0).getModel().getSize());
        assertTrue(lists.get(0).getModel().getElementAt(0).endsWith(overdue.number));
        assertEquals(1, lists.get(1).getModel().getSize());
        assertEquals("2 | Cable", lists.get(1).getModel().getElementAt(0));
    }

    @Test
    void messagesListDueEventsAndRecordPaymentsAndReminders() throws Exception {
        MessagesPanel[] holder = new MessagesPanel[1];
        MessagesPanel panel = holder[0] = onEdt(() -> new MessagesPanel(store, i18n, () -> holder[0].reload()));
        // The six-column table is the list of due events. Its rows are ordered by due date: the
        // invoice due 10 days ago, R-77 due yesterday, then the one due in 3 days. The draft does
        // not appear.
        JTable table = find(panel, JTable.class, t -> t.getColumnCount() == 6);
        assertEquals(List.of(overdue.number, "R-77", dueSoon.number), rows(table, 2));
        assertEquals(i18n.t("messages.reminder.due"), table.getValueAt(0, 4));

        // A fee that is no number is refused and changes nothing.
        select(table, overdue.number);
        // The fee reply abc is not a number, so the reminder level stays at 0.
        answering(() -> button(panel, i18n.t("messages.reminder.pdf")).doClick(), "=abc", "OK");
        assertEquals(0, overdue.reminderLevel);

        select(table, overdue.number);
        // 5,00 is read as 5.00. The level rises to 1, the status becomes REMINDER_1, and the PDF
        // is named after the number with -reminder-1.pdf.
        answering(() -> button(panel, i18n.t("messages.reminder.pdf")).doClick(), "=5,00", "OK");
        assertEquals(1, overdue.reminderLevel);
        assertEquals(new BigDecimal("5.00"), overdue.lastReminderFee);
        assertEquals("REMINDER_1", overdue.workflowStatus);
        assertTrue(Files.isRegularFile(Path.of(store.settings.exportPath, overdue.number + "-reminder-1.pdf")));
        // The row index is looked up again, because the table reloads after the reminder.
        assertEquals(i18n.t("messages.reminder.level").replace("{0}", "1"), table.getValueAt(rows(table, 2).indexOf(overdue.number), 4));

        // The calendar counts the due-soon invoice on its day.
        LocalDate due = LocalDate.parse(dueSoon.dueDate);
        // The due date, 3 days ahead, may fall in the next month; the > button is clicked once to
        // show that month.
        if (due.getMonth() != today.getMonth()) onEdt(() -> { button(panel, ">").doClick(); return null; });
        // A day label reads as the day, then the count of events in parentheses.
        assertEquals(due.getDayOfMonth() + " (1)", onEdt(() -> find(panel, JLabel.class, l -> l.getText().startsWith(due.getDayOfMonth() + " (")).getText()));

        select(table, dueSoon.number);
        onEdt(() -> { button(panel, i18n.t("messages.mark.sent")).doClick(); return null; });
        assertEquals("SENT", dueSoon.workflowStatus);
        assertFalse(dueSoon.sentAt.isBlank());
        select(table, dueSoon.number);
        onEdt(() -> { button(panel, i18n.t("messages.mark.paid")).doClick(); return null; });
        assertEquals("PAID", dueSoon.workflowStatus);
        // A paid invoice drops out of the table, and the status change is written to the audit
        // log.
        assertFalse(rows(table, 2).contains(dueSoon.number));
        assertEquals("DOCUMENT_STATUS_CHANGED", store.auditLog.getLast().event);

        select(table, "R-77");
        // The replies give today as the payment date, 49.00 as the amount paid and a note. The
        // amount paid replaces the payable amount, and the item becomes PROCESSED.
        answering(() -> button(panel, i18n.t("messages.mark.paid")).doClick(), "=" + today, "=49.00", "=2 % Skonto");
        assertEquals("PAID", incoming.paymentStatus);
        assertEquals("49.00", incoming.payableAmount);
        assertEquals(InboxStatus.PROCESSED, incoming.status);
        assertFalse(rows(table, 2).contains("R-77"));
    }

    /** One line of 100.00 at 19 % (gross 119.00), then the action; the editor starts anew after it. */
    private InvoiceDocument enter(DocumentPanel docs, LocalDate date, String action, String... answers) throws Exception {
        onEdt(() -> {
            // With a null date the editor keeps the date it starts with, and the due date follows
            // from the profile's term.
            if (date != null) field(docs, i18n.t("document.date.help")).setText(date.toString());
            field(docs, i18n.t("document.service.date.help")).setText(today.toString());
            button(docs, i18n.t("add.custom")).doClick();
            // 100.00 goes into column 4 of the first line in the seven-column line table.
            find(docs, JTable.class, t -> t.getColumnCount() == 7).setValueAt("100.00", 0, 4);
            return null;
        });
        answering(() -> button(docs, i18n.t(action)).doClick(), answers);
        // The action just run stored the newest document, so it is the last one in the list.
        InvoiceDocument doc = store.documents.getLast();
        // The editor is reset so the next call starts a fresh document.
        onEdt(() -> { button(docs, i18n.t("document.new")).doClick(); return null; });
        return doc;
    }

    private static List<String> rows(JTable table, int column) {
        // String.valueOf turns each cell into text, so a null cell reads as the string null.
        return java.util.stream.IntStream.range(0, table.getRowCount()).mapToObj(r -> String.valueOf(table.getValueAt(r, column))).toList();
    }

    private static void select(JTable table, String number) throws Exception {
        // The row is found by its number in column 2, not by a fixed position.
        onEdt(() -> { int r = rows(table, 2).indexOf(number); table.setRowSelectionInterval(r, r); return null; });
    }
}
