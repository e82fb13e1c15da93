/*
 * Builds a dashboard of six summary cards and two short lists from the data held in the store.
 * Each reload calls Stats.from, which scans outgoing documents, incoming inbox items and catalog
 * items once and collects totals, counts and display lines, then rebuilds the cards and list
 * models from that snapshot. Deadline and stock lines are sorted as text and cut to eight entries
 * each, with a localized placeholder when a list ends up empty. Nothing is cached between reloads;
 * each call recomputes from the store and the current date.
 */
package com.syvira.ui;

import com.syvira.i18n.I18n;
import com.syvira.model.CatalogItem;
import com.syvira.model.InboxItem;
import com.syvira.model.InvoiceDocument;
import com.syvira.store.AppStore;
import com.syvira.util.IncomingPaymentPolicy;
import com.syvira.util.InvoiceReminderPolicy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class DashboardPanel extends BasePanel {
    private final JPanel cards = new JPanel(new GridLayout(2, 3, 12, 12));
    private final DefaultListModel<String> deadlineModel = new DefaultListModel<>();
    private final DefaultListModel<String> stockModel = new DefaultListModel<>();

    public DashboardPanel(AppStore store, I18n i18n) {
        super(store, i18n);
        // The layout must exist before reload runs, because reload fills the cards panel and list
        // models that build attaches.
        build();
    }

    private void build() {
        add(section("dashboard.title", "dashboard.intro"), BorderLayout.NORTH);

        cards.setOpaque(false);
        JPanel lists = new JPanel(new GridLayout(1, 2, 12, 0));
        lists.setOpaque(false);
        lists.add(listPanel("dashboard.deadlines", deadlineModel));
        lists.add(listPanel("dashboard.stock", stockModel));

        JPanel center = new JPanel(new BorderLayout(0, 14));
        center.setOpaque(false);
        center.add(cards, BorderLayout.NORTH);
        center.add(lists, BorderLayout.CENTER);
        add(center, BorderLayout.CENTER);
        // Fills the cards and lists once so the panel is not blank before the first external
        // reload.
        reload();
    }

    @Override
    public void reload() {
        // Cards are removed and recreated on every reload instead of updating labels in place, so
        // the six adds below fill the 2x3 grid row by row in this order.
        Stats stats = Stats.from(store);
        cards.removeAll();
        cards.add(card("dashboard.open.receivables", money(stats.openReceivables), new Color(0x1976D2)));
        cards.add(card("dashboard.open.payables", money(stats.openPayables), new Color(0x6A1B9A)));
        cards.add(card("dashboard.overdue", String.valueOf(stats.overdueCount), new Color(0xC62828)));
        cards.add(card("dashboard.due.soon", String.valueOf(stats.dueSoonCount), new Color(0xEF6C00)));
        cards.add(card("dashboard.revenue.month", money(stats.revenueMonth), new Color(0x2E7D32)));
        cards.add(card("dashboard.revenue.year", money(stats.revenueYear), new Color(0x00838F)));

        deadlineModel.clear();
        // The deadlines were already sorted inside Stats, so the eight kept are the first eight in
        // text order.
        stats.deadlines.stream().limit(8).forEach(deadlineModel::addElement);
        if (deadlineModel.isEmpty()) {
            deadlineModel.addElement(i18n.t("dashboard.deadlines.empty"));
        }

        stockModel.clear();
        stats.stockWarnings.stream().limit(8).forEach(stockModel::addElement);
        if (stockModel.isEmpty()) {
            stockModel.addElement(i18n.t("dashboard.stock.empty"));
        }
        // Replacing child components needs revalidate to lay out the new cards and repaint to draw
        // them.
        revalidate();
        repaint();
    }

    private JPanel card(String titleKey, String value, Color accent) {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBackground(Theme.COLOR_SURFACE);
        panel.setBorder(new EmptyBorder(16, 16, 16, 16));
        JLabel title = new JLabel(i18n.t(titleKey));
        title.setForeground(Theme.COLOR_ON_DARK_MUTED);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 12f));
        JLabel amount = new JLabel(value);
        amount.setForeground(Theme.COLOR_ON_DARK);
        amount.setFont(Theme.bold(24f));
        JPanel stripe = new JPanel();
        // Width 5 gives a thin coloured bar on the left edge; the height of 0 is stretched by
        // BorderLayout to the card's height.
        stripe.setPreferredSize(new Dimension(5, 0));
        stripe.setBackground(accent);
        panel.add(stripe, BorderLayout.WEST);
        panel.add(title, BorderLayout.NORTH);
        panel.add(amount, BorderLayout.CENTER);
        return panel;
    }

    private JPanel listPanel(String titleKey, DefaultListModel<String> model) {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setOpaque(false);
        JLabel title = new JLabel(i18n.t(titleKey));
        title.setFont(Theme.bold(15f));
        JList<String> list = new JList<>(model);
        list.setVisibleRowCount(8);
        list.setBackground(Theme.COLOR_SURFACE);
        list.setForeground(Theme.COLOR_ON_DARK);
        list.setFixedCellHeight(30);
        list.setBorder(new EmptyBorder(6, 6, 6, 6));
        panel.add(title, BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        return panel;
    }

    private static String money(BigDecimal amount) {
        // Rounds half up to two places and avoids scientific notation, e.g. 12.345 becomes "12.35
        // EUR".
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString() + " EUR";
    }

    /**
     * Mutable accumulator filled only by from; the totals start at zero so a store with no
     * matching items shows 0.00 on each money card.
     */
    private static final class Stats {
        BigDecimal openReceivables = BigDecimal.ZERO;
        BigDecimal openPayables = BigDecimal.ZERO;
        BigDecimal revenueMonth = BigDecimal.ZERO;
        BigDecimal revenueYear = BigDecimal.ZERO;
        int overdueCount;
        int dueSoonCount;
        List<String> deadlines = new ArrayList<>();
        List<String> stockWarnings = new ArrayList<>();

        static Stats from(AppStore store) {
            Stats s = new Stats();
            LocalDate today = LocalDate.now();
            YearMonth month = YearMonth.from(today);

            for (InvoiceDocument doc : store.documents) {
                // Documents that fail the open-invoice check or are marked cancelled add nothing
                // at all: no receivables, deadlines or revenue.
                if (!doc.isOpenInvoice() || "CANCELLED".equals(doc.workflowStatus)) {
                    continue;
                }
                if (!doc.isPaid()) {
                    // Only unpaid documents add to receivables, but paid ones still go on to the
                    // deadline and revenue steps below.
                    s.openReceivables = s.openReceivables.add(doc.totalGross());
                }
                addOutgoingDeadline(s, doc, today);
                addRevenue(s, doc, month, today.getYear());
            }

            for (InboxItem item : store.inboxItems) {
                if (!IncomingPaymentPolicy.isPaid(item)) {
                    // The payable amount comes back as text and is parsed leniently, so an
                    // unreadable value counts as zero rather than stopping the scan.
                    s.openPayables = s.openPayables.add(parseAmount(IncomingPaymentPolicy.payableAmount(item)));
                }
                addIncomingDeadline(s, item, today);
            }

            for (CatalogItem item : store.catalogItems) {
                addStockWarning(s, item);
            }
            // Both lists sort as plain strings; deadline lines start with the due date, so they
            // come out in date order only as far as the date's text form sorts that way.
            s.deadlines.sort(Comparator.naturalOrder());
            s.stockWarnings.sort(Comparator.naturalOrder());
            return s;
        }

        private static void addOutgoingDeadline(Stats s, InvoiceDocument doc, LocalDate today) {
            InvoiceReminderPolicy.State state = InvoiceReminderPolicy.state(doc, today);
            // Overdue and reminder-due states both count as overdue; due-soon and due-today both
            // count as due soon, and any other state adds no line.
            if (state == InvoiceReminderPolicy.State.OVERDUE || state == InvoiceReminderPolicy.State.REMINDER_DUE) {
                s.overdueCount++;
                s.deadlines.add(doc.dueDate + " | Ausgang offen | " + doc.number);
            } else if (state == InvoiceReminderPolicy.State.DUE_SOON || state == InvoiceReminderPolicy.State.DUE_TODAY) {
                s.dueSoonCount++;
                s.deadlines.add(doc.dueDate + " | Ausgang bald f" + "\u00e4" + "llig | " + doc.number);
            }
        }

        private static void addIncomingDeadline(Stats s, InboxItem item, LocalDate today) {
            IncomingPaymentPolicy.State state = IncomingPaymentPolicy.state(item, today);
            // Incoming items have no reminder state, so only OVERDUE raises the overdue count
            // here.
            if (state == IncomingPaymentPolicy.State.OVERDUE) {
                s.overdueCount++;
                s.deadlines.add(item.dueDate + " | Eingang bezahlen | " + label(item));
            } else if (state == IncomingPaymentPolicy.State.DUE_SOON || state == IncomingPaymentPolicy.State.DUE_TODAY) {
                s.dueSoonCount++;
                s.deadlines.add(item.dueDate + " | Eingang bald f" + "\u00e4" + "llig | " + label(item));
            }
        }

        private static void addRevenue(Stats s, InvoiceDocument doc, YearMonth month, int year) {
            // Only the two document types listed count as revenue; any other type returns without
            // touching the totals.
            if (!"INVOICE".equals(doc.type) && !"CORRECTION".equals(doc.type)) {
                return;
            }
            try {
                // Expects an ISO date such as 2024-03-15; a document whose date is missing or not
                // in that form fails to parse and is left out of both revenue totals.
                LocalDate date = LocalDate.parse(doc.date);
                BigDecimal total = doc.totalGross();
                if (YearMonth.from(date).equals(month)) {
                    s.revenueMonth = s.revenueMonth.add(total);
                }
                // Month and year are checked separately, so a document from the current month adds
                // to both totals.
                if (date.getYear() == year) {
                    s.revenueYear = s.revenueYear.add(total);
                }
            } catch (Exception ignored) {
            }
        }

        private static void addStockWarning(Stats s, CatalogItem item) {
            if (!"PHYSICAL_GOOD".equals(item.itemType)) {
                return;
            }
            // Goods without a tracked quantity never produce a warning.
            if (item.stockQuantity == null) {
                return;
            }
            // The limit is inclusive: a quantity of exactly 5 is listed, as are zero and negative
            // quantities.
            if (item.stockQuantity.compareTo(new BigDecimal("5")) <= 0) {
                String name = item.name == null || item.name.isBlank() ? item.articleNumber : item.name;
                // Trailing zeros are stripped so a stored 3.000 is shown as "3".
                s.stockWarnings.add(item.stockQuantity.stripTrailingZeros().toPlainString() + " | " + name);
            }
        }

        /**
         * Prefers the invoice number, then the file name, and falls back to "-" when both are null
         * or blank.
         */
        private static String label(InboxItem item) {
            if (item.invoiceNumber != null && !item.invoiceNumber.isBlank()) {
                return item.invoiceNumber;
            }
            return item.fileName == null || item.fileName.isBlank() ? "-" : item.fileName;
        }

        private static BigDecimal parseAmount(String value) {
            if (value == null || value.isBlank()) {
                return BigDecimal.ZERO;
            }
            // Strips currency text and spaces before deciding which separator is the decimal
            // point.
            String normalized = value.replace("EUR", "").replace("\u20ac", "").replace(" ", "").trim();
            if (normalized.contains(",") && normalized.contains(".")) {
                // With both separators present, dots are taken as thousands separators and the
                // comma as decimal, e.g. "1.234,56 EUR" becomes "1234,56" and then "1234.56".
                normalized = normalized.replace(".", "").replace(",", ".");
            } else {
                // With a single kind of separator any comma becomes the decimal point, e.g. "12,5"
                // parses as 12.5.
                normalized = normalized.replace(",", ".");
            }
            try {
                return new BigDecimal(normalized);
            } catch (Exception ex) {
                return BigDecimal.ZERO;
            }
        }
    }
}
