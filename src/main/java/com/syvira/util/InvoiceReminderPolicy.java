/*
 * Derives an outgoing invoice's due or reminder state from its due date, reminder level and last
 * reminder time, once shouldTrack() has admitted it. Up to and on the due date it follows the
 * incoming-payment rules; after that, the grace and interval constants decide when the next
 * reminder falls due.
 */
package com.syvira.util;

import com.syvira.model.InvoiceDocument;

import java.time.LocalDate;
import java.time.LocalDateTime;

public final class InvoiceReminderPolicy {

    public static final int FIRST_REMINDER_GRACE_DAYS = 4;
    public static final int NEXT_REMINDER_DAYS = 7;

    private InvoiceReminderPolicy() {}

    public enum State {
        NONE,
        DUE_SOON,
        DUE_TODAY,
        OVERDUE,
        REMINDER_DUE,
        REMINDER_OPEN
    }

    public static State state(InvoiceDocument doc, LocalDate today) {
        if (doc == null || today == null || !shouldTrack(doc)) return State.NONE;
        LocalDate due = parseDate(doc.dueDate);
        if (due == null) return State.NONE;
        if (due.equals(today)) return State.DUE_TODAY;
        if (due.isAfter(today)) return due.isAfter(today.plusDays(7)) ? State.NONE : State.DUE_SOON;

        if (doc.reminderLevel <= 0) {
            // With no reminder sent yet, due plus four days is the first reminder day: a due date
            // of day 1 gives OVERDUE on days 2 to 4 and REMINDER_DUE from day 5.
            return !today.isBefore(due.plusDays(FIRST_REMINDER_GRACE_DAYS)) ? State.REMINDER_DUE : State.OVERDUE;
        }
        LocalDate nextReminder = lastReminderDate(doc);
        if (nextReminder == null) {
            // Without a usable last reminder time, the date is estimated from the level: level 2
            // and a due date of day 1 give 1 + 4 + 14 = day 19.
            nextReminder = due.plusDays(FIRST_REMINDER_GRACE_DAYS)
                    .plusDays((long) doc.reminderLevel * NEXT_REMINDER_DAYS);
        } else {
            nextReminder = nextReminder.plusDays(NEXT_REMINDER_DAYS);
        }
        return !today.isBefore(nextReminder) ? State.REMINDER_DUE : State.REMINDER_OPEN;
    }

    public static boolean shouldTrack(InvoiceDocument doc) {
        // Cancelled, paid and non-open invoices are excluded first. After that, a finalized,
        // sent, overdue or reminded status or a non-blank sentAt alone qualifies; drafts stay out.
        if (!doc.isOpenInvoice() || doc.isPaid() || "CANCELLED".equals(doc.workflowStatus)) return false;
        String status = doc.workflowStatus == null ? "" : doc.workflowStatus;
        return "FINALIZED".equals(status)
                || "SENT".equals(status)
                || "OVERDUE".equals(status)
                || status.startsWith("REMINDER_")
                || doc.sentAt != null && !doc.sentAt.isBlank();
    }

    public static String reminderStatus(int reminderLevel) {
        // Levels below one are clamped, so 0 yields REMINDER_1.
        return "REMINDER_" + Math.max(1, reminderLevel);
    }

    private static LocalDate lastReminderDate(InvoiceDocument doc) {
        if (doc.lastReminderAt == null || doc.lastReminderAt.isBlank()) return null;
        try {
            // Accepts an ISO date-time first and falls back to a plain ISO date; anything else
            // gives null.
            return LocalDateTime.parse(doc.lastReminderAt).toLocalDate();
        } catch (Exception ignored) {
            return parseDate(doc.lastReminderAt);
        }
    }

    private static LocalDate parseDate(String value) {
        try { return value != null && !value.isBlank() ? LocalDate.parse(value) : null; }
        catch (Exception ex) { return null; }
    }
}
