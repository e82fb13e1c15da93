/*
 * Classifies an incoming invoice by its ISO due date relative to a given day, and picks the amount
 * to pay.
 */
package com.syvira.util;

import com.syvira.model.InboxItem;

import java.time.LocalDate;

public final class IncomingPaymentPolicy {

    private IncomingPaymentPolicy() {}

    public enum State {
        NONE,
        DUE_SOON,
        DUE_TODAY,
        OVERDUE
    }

    public static State state(InboxItem item, LocalDate today) {
        if (item == null || today == null || isPaid(item)) return State.NONE;
        LocalDate due = parseDate(item.dueDate);
        if (due == null) return State.NONE;
        if (due.equals(today)) return State.DUE_TODAY;
        // Only due dates one to seven days ahead count as soon: today plus 7 gives DUE_SOON, and
        // today plus 8 gives NONE.
        if (due.isAfter(today)) return due.isAfter(today.plusDays(7)) ? State.NONE : State.DUE_SOON;
        return State.OVERDUE;
    }

    public static boolean isPaid(InboxItem item) {
        // Exact, case-sensitive match.
        return item.paymentStatus != null
                && "PAID".equals(item.paymentStatus);
    }

    public static String payableAmount(InboxItem item) {
        if (item == null) return "";
        // A blank payableAmount falls back to totalAmount, which may itself be null.
        return item.payableAmount != null && !item.payableAmount.isBlank()
                ? item.payableAmount
                : item.totalAmount;
    }

    private static LocalDate parseDate(String value) {
        // Unparsable or blank dates become null, which state() reports as NONE.
        try { return value != null && !value.isBlank() ? LocalDate.parse(value) : null; }
        catch (Exception ex) { return null; }
    }
}
