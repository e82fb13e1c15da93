package com.syvira.ui;

import static com.syvira.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syvira.TestData;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.CatalogItem;
import com.syvira.model.Customer;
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
    private final LocalDate today = LocalDate.now();
    private AppStore store;
    private InvoiceDocument overdue, dueSoon;
    private InboxItem incoming;

    @BeforeEach
    void setUp() throws Exception {
        store = newStore();
        store.settings.exportPath = Files.createTempDirectory("export").toString();
        BusinessProfile profile = TestData.profile();
        Customer customer = TestData.customer();
        store.businessProfiles.add(profile);
        store.customers.add(customer);
        overdue = TestData.invoice("INV-1", profile, customer);
        overdue.workflowStatus = "SENT"; overdue.dueDate = today.minusDays(10).toString();
        dueSoon = TestData.invoice("INV-2", profile, customer);
        dueSoon.workflowStatus = "SENT"; dueSoon.dueDate = today.plusDays(3).toString();
        InvoiceDocument unsent = TestData.invoice("INV-3", profile, customer);
        store.documents.addAll(List.of(overdue, dueSoon, unsent));
        incoming = new InboxItem();
        incoming.sender = "Supplier KG"; incoming.invoiceNumber = "R-77";
        incoming.dueDate = today.minusDays(1).toString(); incoming.totalAmount = "50.00";
        store.inboxItems.add(incoming);
        CatalogItem low = new CatalogItem();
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
        // Receivables: three unpaid invoices of 119.00; payables: the incoming 50.00.
        assertEquals(List.of("357.00 EUR", "50.00 EUR", "2", "1", "357.00 EUR", "357.00 EUR"),
                labels.subList(labels.indexOf(i18n.t("dashboard.open.receivables")) + 1, labels.size()).stream()
                        .filter(t -> t.endsWith("EUR") || t.matches("\\d+")).limit(6).toList());
        @SuppressWarnings("unchecked")
        List<JList<String>> lists = (List<JList<String>>) (List<?>) all(panel, JList.class, l -> true);
        assertEquals(3, lists.get(0).getModel().getSize());
        assertTrue(lists.get(0).getModel().getElementAt(0).endsWith("INV-1"));
        assertEquals(1, lists.get(1).getModel().getSize());
        assertEquals("2 | Cable", lists.get(1).getModel().getElementAt(0));
    }

    @Test
    void messagesListDueEventsAndRecordPaymentsAndReminders() throws Exception {
        MessagesPanel[] holder = new MessagesPanel[1];
        MessagesPanel panel = holder[0] = onEdt(() -> new MessagesPanel(store, i18n, () -> holder[0].reload()));
        JTable table = find(panel, JTable.class, t -> t.getColumnCount() == 6);
        assertEquals(List.of("INV-1", "R-77", "INV-2"), rows(table, 2));
        assertEquals(i18n.t("messages.reminder.due"), table.getValueAt(0, 4));

        // A fee that is no number is refused and changes nothing.
        select(table, "INV-1");
        answering(() -> button(panel, i18n.t("messages.reminder.pdf")).doClick(), "=abc", "OK");
        assertEquals(0, overdue.reminderLevel);

        select(table, "INV-1");
        answering(() -> button(panel, i18n.t("messages.reminder.pdf")).doClick(), "=5,00", "OK");
        assertEquals(1, overdue.reminderLevel);
        assertEquals(new BigDecimal("5.00"), overdue.lastReminderFee);
        assertEquals("REMINDER_1", overdue.workflowStatus);
        assertTrue(Files.isRegularFile(Path.of(store.settings.exportPath, "INV-1-reminder-1.pdf")));
        assertEquals(i18n.t("messages.reminder.level").replace("{0}", "1"), table.getValueAt(rows(table, 2).indexOf("INV-1"), 4));

        select(table, "INV-2");
        onEdt(() -> { button(panel, i18n.t("messages.mark.paid")).doClick(); return null; });
        assertEquals("PAID", dueSoon.workflowStatus);
        assertFalse(rows(table, 2).contains("INV-2"));
        assertEquals("DOCUMENT_STATUS_CHANGED", store.auditLog.getLast().event);

        select(table, "R-77");
        answering(() -> button(panel, i18n.t("messages.mark.paid")).doClick(), "=" + today, "=49.00", "=2 % Skonto");
        assertEquals("PAID", incoming.paymentStatus);
        assertEquals("49.00", incoming.payableAmount);
        assertEquals(InboxStatus.PROCESSED, incoming.status);
        assertFalse(rows(table, 2).contains("R-77"));
    }

    private static List<String> rows(JTable table, int column) {
        return java.util.stream.IntStream.range(0, table.getRowCount()).mapToObj(r -> String.valueOf(table.getValueAt(r, column))).toList();
    }

    private static void select(JTable table, String number) throws Exception {
        onEdt(() -> { int r = rows(table, 2).indexOf(number); table.setRowSelectionInterval(r, r); return null; });
    }
}
