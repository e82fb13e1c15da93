/*
 * Drives both payment policies through day offsets around one due date and checks the state each
 * returns. For a sent outgoing invoice the cases give NONE eight days before, DUE_SOON seven days
 * before, DUE_TODAY on the date, OVERDUE three days after and REMINDER_DUE four days after; PAID
 * and DRAFT statuses give NONE. An incoming item gets DUE_SOON seven days before, is overdue the
 * day after, and drops to NONE once paid.
 */
package com.syvira.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syvira.model.InboxItem;
import com.syvira.model.InvoiceDocument;
import com.syvira.util.InvoiceReminderPolicy.State;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** Reminder and incoming-payment states by date. */
class PolicyTest {
    /**
     * A fixed date keeps each check a plain day offset, so results never depend on the day the
     * tests run.
     */
    private static final LocalDate DUE = LocalDate.of(2026, 3, 10);

    /**
     * Only status and due date are set; reminderLevel and lastReminderAt keep their field
     * defaults, which the first five checks rely on.
     */
    private static InvoiceDocument sentInvoice() {
        InvoiceDocument doc = new InvoiceDocument();
        doc.workflowStatus = "SENT";
        doc.dueDate = DUE.toString();
        return doc;
    }

    @Test
    void outgoingInvoicesMoveFromDueSoonToRemindersByDate() {
        InvoiceDocument doc = sentInvoice();
        assertEquals(State.NONE, InvoiceReminderPolicy.state(doc, DUE.minusDays(8)));
        assertEquals(State.DUE_SOON, InvoiceReminderPolicy.state(doc, DUE.minusDays(7)));
        assertEquals(State.DUE_TODAY, InvoiceReminderPolicy.state(doc, DUE));
        assertEquals(State.OVERDUE, InvoiceReminderPolicy.state(doc, DUE.plusDays(3)));
        assertEquals(State.REMINDER_DUE, InvoiceReminderPolicy.state(doc, DUE.plusDays(4)));
        doc.reminderLevel = 1;
        // The reminder is sent five days after due, so day 11 is six days after it and still open,
        // while day 12 is seven days after it and due again.
        doc.lastReminderAt = DUE.plusDays(5) + "T09:00:00";
        assertEquals(State.REMINDER_OPEN, InvoiceReminderPolicy.state(doc, DUE.plusDays(11)));
        assertEquals(State.REMINDER_DUE, InvoiceReminderPolicy.state(doc, DUE.plusDays(12)));
        doc.workflowStatus = "PAID";
        assertEquals(State.NONE, InvoiceReminderPolicy.state(doc, DUE.plusDays(12)));
        InvoiceDocument draft = sentInvoice();
        draft.workflowStatus = "DRAFT";
        assertEquals(State.NONE, InvoiceReminderPolicy.state(draft, DUE));
    }

    @Test
    void incomingInvoicesAreDueUntilPaid() {
        InboxItem item = new InboxItem();
        item.dueDate = DUE.toString();
        item.totalAmount = "50.00";
        assertEquals(IncomingPaymentPolicy.State.DUE_SOON, IncomingPaymentPolicy.state(item, DUE.minusDays(7)));
        assertEquals(IncomingPaymentPolicy.State.NONE, IncomingPaymentPolicy.state(item, DUE.minusDays(8)));
        assertEquals(IncomingPaymentPolicy.State.OVERDUE, IncomingPaymentPolicy.state(item, DUE.plusDays(1)));
        assertEquals("50.00", IncomingPaymentPolicy.payableAmount(item));
        item.paymentStatus = "PAID";
        assertEquals(IncomingPaymentPolicy.State.NONE, IncomingPaymentPolicy.state(item, DUE.plusDays(1)));
    }
}
