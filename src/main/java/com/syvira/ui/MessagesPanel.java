/*
 * Shows a due-date view of outgoing invoices and incoming inbox payments as a read-only table
 * beside a month calendar. The panel also lets the user mark the selected row as sent or paid,
 * record a reminder, or export a reminder PDF. reload builds Event records from store.documents
 * and store.inboxItems, fills the table in that order and redraws the calendar from the same list,
 * so table rows, visibleEvents and day counts stay in step. Each action maps the selected row back
 * to its Event, changes the underlying document or inbox item, calls store.saveAll and
 * store.audit, then runs onChange. Building events also writes the OVERDUE status back to
 * documents and saves when any status changed.
 */
package com.syvira.ui;

import com.syvira.export.ReminderPdfExporter;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.model.InboxItem;
import com.syvira.model.InboxStatus;
import com.syvira.model.InvoiceDocument;
import com.syvira.store.AppStore;
import com.syvira.util.IncomingPaymentPolicy;
import com.syvira.util.InvoiceReminderPolicy;
import com.syvira.util.MoneyUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class MessagesPanel extends BasePanel {
    private final Runnable onChange;
    /**
     * The columns are icon, due date, number, counterparty, message and amount, and isCellEditable
     * returns false so the table is read only. Column index 5 (amount) is right-aligned by the
     * renderer set up in build.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(new String[]{"", "Datum", "Dokument", "Kunde", "Nachricht", "Betrag"}, 0) {
        public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable table = new JTable(tableModel);
    private final JPanel calendarGrid = new JPanel(new GridLayout(0, 7, 4, 4));
    private final JLabel monthLabel = new JLabel();
    /**
     * The calendar starts at the current month and changes only through the prev/next buttons; the
     * table ignores it and lists every event.
     */
    private YearMonth shownMonth = YearMonth.now();
    /**
     * This list holds the events in the same order as the table model rows, and selectedEvent
     * indexes it by model row. It must therefore only be replaced together with the table rows, as
     * reload does.
     */
    private List<Event> visibleEvents = new ArrayList<>();

    public MessagesPanel(AppStore store, I18n i18n, Runnable onChange) {
        super(store, i18n);
        this.onChange = onChange;
        // build ends with reload, so the table and calendar are filled as soon as the panel is
        // constructed.
        build();
    }

    private void build() {
        add(section("messages.title", "messages.intro"), BorderLayout.NORTH);
        table.setRowHeight(Theme.TABLE_ROW_HEIGHT); table.setShowGrid(false); table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); table.getTableHeader().setReorderingAllowed(false);
        // Every cell is rendered as a JLabel. Selected rows use the accent colour, and other rows
        // alternate between the surface colour and rowAlt by row index.
        table.setDefaultRenderer(Object.class, (tbl, value, selected, focused, row, col) -> {
            JLabel label = new JLabel(value == null ? "" : value.toString());
            label.setOpaque(true); label.setBorder(new EmptyBorder(0, 8, 0, 8));
            label.setBackground(selected ? Theme.COLOR_ACCENT : (row % 2 == 0 ? Theme.COLOR_SURFACE : rowAlt()));
            label.setForeground(selected ? Color.WHITE : Theme.COLOR_ON_DARK);
            if (col == 5) label.setHorizontalAlignment(SwingConstants.RIGHT);
            return label;
        });
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildCalendarPanel(), new JScrollPane(table));
        // The calendar gets 360 px, and a resize weight of 0 gives all extra width to the table
        // side.
        split.setDividerLocation(360); split.setResizeWeight(0); split.setBorder(null);
        add(split, BorderLayout.CENTER);
        JPanel actions = BusinessPanel.actionsPanel();
        // The literal status strings are passed on unchanged. For incoming items only "PAID" has
        // an effect (see updateIncomingPayment).
        JButton sentBtn = button("messages.mark.sent", "messages.mark.sent.help"); sentBtn.addActionListener(e -> updateSelectedStatus("SENT"));
        JButton paidBtn = button("messages.mark.paid", "messages.mark.paid.help"); paidBtn.putClientProperty("JButton.buttonType", "primary"); paidBtn.addActionListener(e -> updateSelectedStatus("PAID"));
        JButton reminderBtn = button("messages.reminder", "messages.reminder.help"); reminderBtn.addActionListener(e -> recordReminder());
        JButton reminderPdfBtn = button("messages.reminder.pdf", "messages.reminder.pdf.help"); reminderPdfBtn.addActionListener(e -> generateReminderPdf());
        actions.add(sentBtn); actions.add(paidBtn); actions.add(reminderBtn); actions.add(reminderPdfBtn);
        add(actions, BorderLayout.SOUTH);
        reload();
    }

    private JPanel buildCalendarPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 8)); panel.setOpaque(false);
        JPanel header = new JPanel(new BorderLayout(8, 0)); header.setOpaque(false);
        JButton prev = new JButton("<"); prev.addActionListener(e -> { shownMonth = shownMonth.minusMonths(1); rebuildCalendar(); });
        JButton next = new JButton(">"); next.addActionListener(e -> { shownMonth = shownMonth.plusMonths(1); rebuildCalendar(); });
        monthLabel.setHorizontalAlignment(SwingConstants.CENTER); monthLabel.setFont(Theme.bold(15));
        header.add(prev, BorderLayout.WEST); header.add(monthLabel, BorderLayout.CENTER); header.add(next, BorderLayout.EAST);
        calendarGrid.setOpaque(false);
        panel.add(header, BorderLayout.NORTH); panel.add(calendarGrid, BorderLayout.CENTER);
        return panel;
    }

    @Override public void reload() {
        // The order matters: events first, then table rows, then the calendar, because
        // rebuildCalendar counts from visibleEvents.
        visibleEvents = buildEvents();
        tableModel.setRowCount(0);
        for (Event event : visibleEvents) tableModel.addRow(new Object[]{event.icon(), event.date().toString(), event.number(), event.counterparty(), event.message(), event.amount()});
        rebuildCalendar();
    }

    /**
     * Documents become events only for the policy states listed in the first switch, and inbox
     * items only for the states in the second. Every other state falls to default and produces no
     * row.
     */
    private List<Event> buildEvents() {
        LocalDate today = LocalDate.now();
        List<Event> events = new ArrayList<>();
        boolean statusChanged = false;
        for (InvoiceDocument doc : store.documents) {
            // Documents with a missing, blank or unparsable due date are skipped entirely, so they
            // are never marked OVERDUE here either.
            LocalDate due = parseDate(doc.dueDate); if (due == null) continue;
            InvoiceReminderPolicy.State state = InvoiceReminderPolicy.state(doc, today);
            switch (state) {
                case DUE_TODAY -> events.add(Event.outgoing(doc, due, "!", i18n.t("messages.due.today"), customerName(doc)));
                case DUE_SOON -> events.add(Event.outgoing(doc, due, "i", i18n.t("messages.due.soon"), customerName(doc)));
                case OVERDUE -> {
                    // The OVERDUE status is persisted on the document itself. The flag makes sure
                    // saveAll runs once after both loops, and only if at least one status actually
                    // changed.
                    if (!"OVERDUE".equals(doc.workflowStatus)) { doc.workflowStatus = "OVERDUE"; statusChanged = true; }
                    events.add(Event.outgoing(doc, due, "!", i18n.t("messages.overdue"), customerName(doc)));
                }
                case REMINDER_DUE -> events.add(Event.outgoing(doc, due, "M", i18n.t("messages.reminder.due"), customerName(doc)));
                // The {0} placeholder is replaced with the current reminder level, so a document
                // at level 2 gets the message text with 2 inserted.
                case REMINDER_OPEN -> events.add(Event.outgoing(doc, due, "M", i18n.t("messages.reminder.level").replace("{0}", String.valueOf(doc.reminderLevel)), customerName(doc)));
                default -> {}
            }
        }
        for (InboxItem item : store.inboxItems) {
            LocalDate due = parseDate(item.dueDate); if (due == null) continue;
            IncomingPaymentPolicy.State state = IncomingPaymentPolicy.state(item, today);
            switch (state) {
                // Due incoming payments get the euro sign as their icon, while overdue ones use
                // "!" like overdue invoices.
                case DUE_TODAY -> events.add(Event.incoming(item, due, "\u20ac", i18n.t("messages.incoming.due.today")));
                case DUE_SOON -> events.add(Event.incoming(item, due, "\u20ac", i18n.t("messages.incoming.due.soon")));
                case OVERDUE -> events.add(Event.incoming(item, due, "!", i18n.t("messages.incoming.overdue")));
                default -> {}
            }
        }
        if (statusChanged) store.saveAll();
        // List.sort is stable, so events sharing a due date keep their build order, with invoices
        // before inbox items.
        events.sort(Comparator.comparing(Event::date));
        return events;
    }

    private void rebuildCalendar() {
        // The grid is emptied and refilled on each call. The label shows YearMonth.toString, which
        // uses the year-month ISO form.
        calendarGrid.removeAll(); monthLabel.setText(shownMonth.toString());
        // Seven weekday headers, Monday first, fill the first row of the 7-column GridLayout.
        for (String day : new String[]{"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"}) { JLabel label = new JLabel(day, SwingConstants.CENTER); label.setFont(Theme.bold(11)); calendarGrid.add(label); }
        // DayOfWeek.getValue runs from 1 (Monday) to 7 (Sunday), so the offset is 0 to 6. For
        // example, a month starting on Wednesday gets 3 - 1 = 2 blank cells before day 1.
        LocalDate first = shownMonth.atDay(1); int offset = first.getDayOfWeek().getValue() - 1;
        for (int i = 0; i < offset; i++) calendarGrid.add(new JLabel(""));
        for (int day = 1; day <= shownMonth.lengthOfMonth(); day++) {
            LocalDate date = shownMonth.atDay(day);
            // Each day scans all visible events for an exact date match. A day with events shows
            // its count, for example "12 (2)".
            int count = (int) visibleEvents.stream().filter(e -> e.date().equals(date)).count();
            JLabel label = new JLabel(count > 0 ? day + " (" + count + ")" : String.valueOf(day), SwingConstants.CENTER);
            label.setOpaque(true); label.setBorder(new EmptyBorder(8, 4, 8, 4));
            // Days with events are red even when they are today. The today colour shows only on a
            // day without events.
            label.setBackground(count > 0 ? new Color(198, 40, 40) : date.equals(LocalDate.now()) ? Theme.COLOR_ACCENT_DARK : Theme.COLOR_SURFACE);
            label.setForeground(count > 0 || date.equals(LocalDate.now()) ? Color.WHITE : Theme.COLOR_ON_DARK);
            calendarGrid.add(label);
        }
        // revalidate and repaint are needed because children were removed and added after the grid
        // may already be on screen.
        calendarGrid.revalidate(); calendarGrid.repaint();
    }

    /**
     * Incoming items are handed off to updateIncomingPayment. Documents get the new status set
     * directly, whatever status they had before.
     */
    private void updateSelectedStatus(String status) {
        Event event = selectedEvent(); if (event == null) return;
        if (event.inboxItem() != null) { updateIncomingPayment(event.inboxItem(), status); return; }
        InvoiceDocument doc = event.document(); doc.workflowStatus = status;
        // sentAt is written only the first time, but paidAt is overwritten each time PAID is
        // pressed.
        if ("SENT".equals(status) && (doc.sentAt == null || doc.sentAt.isBlank())) doc.sentAt = LocalDateTime.now().toString();
        if ("PAID".equals(status)) doc.paidAt = LocalDateTime.now().toString();
        store.saveAll(); store.audit("DOCUMENT_STATUS_CHANGED", doc.number, status); onChange.run();
    }

    /**
     * Raises the reminder level without producing a PDF. Incoming items only show an information
     * message.
     */
    private void recordReminder() {
        Event event = selectedEvent(); if (event == null) return;
        if (event.inboxItem() != null) { JOptionPane.showMessageDialog(this, i18n.t("messages.incoming.no.reminder"), i18n.t("messages.reminder"), JOptionPane.INFORMATION_MESSAGE); return; }
        // The level is incremented first, and the workflow status is derived from the new level.
        InvoiceDocument doc = event.document(); doc.reminderLevel++; doc.lastReminderAt = LocalDateTime.now().toString(); doc.workflowStatus = InvoiceReminderPolicy.reminderStatus(doc.reminderLevel);
        store.saveAll(); store.audit("REMINDER_RECORDED", doc.number, "Level " + doc.reminderLevel); onChange.run();
    }

    private void generateReminderPdf() {
        Event event = selectedEvent(); if (event == null) return;
        if (event.inboxItem() != null) { JOptionPane.showMessageDialog(this, i18n.t("messages.incoming.no.reminder"), i18n.t("messages.reminder.pdf"), JOptionPane.INFORMATION_MESSAGE); return; }
        InvoiceDocument doc = event.document(); BusinessProfile profile = profileFor(doc); Customer customer = customerFor(doc);
        if (profile == null || customer == null) { JOptionPane.showMessageDialog(this, i18n.t("messages.reminder.missing.party"), i18n.t("messages.reminder.pdf"), JOptionPane.WARNING_MESSAGE); return; }
        // The fee prompt defaults to the last fee used, or 0.00. A null result means the dialog
        // was cancelled, so nothing happens.
        String feeText = JOptionPane.showInputDialog(this, i18n.t("messages.reminder.fee.prompt"), doc.lastReminderFee == null ? "0.00" : doc.lastReminderFee.toPlainString());
        if (feeText == null) return;
        BigDecimal fee;
        // A blank entry counts as a zero fee. Anything MoneyUtil.parse rejects shows a warning and
        // aborts before any file is written.
        try { fee = feeText.isBlank() ? BigDecimal.ZERO : MoneyUtil.parse(feeText); } catch (Exception ex) { JOptionPane.showMessageDialog(this, i18n.t("messages.reminder.fee.invalid"), i18n.t("messages.reminder.pdf"), JOptionPane.WARNING_MESSAGE); return; }
        try {
            // Characters outside letters, digits, "_", "." and "-" become "_". The level in the
            // name is the next one because the counter is raised only after export. For example,
            // number "RE/17 A" at level 0 gives "RE_17_A-reminder-1.pdf".
            String fileName = doc.number.replaceAll("[^A-Za-z0-9_.-]", "_") + "-reminder-" + (doc.reminderLevel + 1) + ".pdf";
            Path file = store.resolveExportDir().resolve(fileName);
            ReminderPdfExporter.export(doc, profile, customer, fee, file);
            // The document changes only after export returns. If export throws, control jumps to
            // showError and nothing is saved or audited.
            doc.reminderLevel++; doc.lastReminderAt = LocalDateTime.now().toString(); doc.lastReminderFee = fee; doc.workflowStatus = InvoiceReminderPolicy.reminderStatus(doc.reminderLevel);
            store.saveAll(); store.audit("REMINDER_PDF_EXPORTED", doc.number, "Level " + doc.reminderLevel + ", fee " + fee.toPlainString() + ", file " + file);
            JOptionPane.showMessageDialog(this, i18n.t("messages.reminder.pdf.done") + "\n" + file.toAbsolutePath(), i18n.t("messages.reminder.pdf"), JOptionPane.INFORMATION_MESSAGE);
            onChange.run();
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Converts the view row to a model row and returns null when nothing is selected or the index
     * falls outside visibleEvents.
     */
    private Event selectedEvent() { int row = table.getSelectedRow(); if (row < 0) return null; int modelRow = table.convertRowIndexToModel(row); return modelRow >= 0 && modelRow < visibleEvents.size() ? visibleEvents.get(modelRow) : null; }
    /**
     * Returns "-" when no customer has the document's customerId.
     */
    private String customerName(InvoiceDocument doc) { return store.customers.stream().filter(c -> c.id.equals(doc.customerId)).map(c -> c.name).findFirst().orElse("-"); }
    /**
     * Only "PAID" has an effect, so the sent button does nothing for incoming items. Cancelling
     * the date or amount prompt aborts with no change, while cancelling the note prompt stores an
     * empty note.
     */
    private void updateIncomingPayment(InboxItem item, String status) {
        if (!"PAID".equals(status)) return;
        String paidDate = JOptionPane.showInputDialog(this, i18n.t("messages.incoming.paid.date.prompt"), LocalDate.now().toString());
        if (paidDate == null) return;
        // The date is only checked for ISO format; it is stored as trimmed text with "T00:00:00"
        // appended.
        try { LocalDate.parse(paidDate.trim()); } catch (Exception ex) { JOptionPane.showMessageDialog(this, i18n.t("messages.incoming.paid.date.invalid"), i18n.t("messages.mark.paid"), JOptionPane.WARNING_MESSAGE); return; }
        // The amount is prefilled from the policy's payable amount and stored as trimmed text
        // without parsing.
        String amount = JOptionPane.showInputDialog(this, i18n.t("messages.incoming.amount.prompt"), IncomingPaymentPolicy.payableAmount(item));
        if (amount == null) return;
        String note = JOptionPane.showInputDialog(this, i18n.t("messages.incoming.note.prompt"), item.cashDiscountNote == null ? "" : item.cashDiscountNote);
        item.paymentStatus = "PAID"; item.paidAt = paidDate.trim() + "T00:00:00"; item.payableAmount = amount.trim(); item.paymentNote = note == null ? "" : note.trim();
        // Only NEW and OPENED items move to PROCESSED, and any other inbox status is kept.
        if (item.status == InboxStatus.NEW || item.status == InboxStatus.OPENED) item.status = InboxStatus.PROCESSED;
        store.saveAll(); store.audit("INCOMING_INVOICE_PAID", item.invoiceNumber, item.payableAmount + " " + item.paymentNote); onChange.run();
    }
    /**
     * Returns null when no profile matches, which generateReminderPdf reports as a missing party.
     */
    private BusinessProfile profileFor(InvoiceDocument doc) { return store.businessProfiles.stream().filter(p -> p.id.equals(doc.businessProfileId)).findFirst().orElse(null); }
    private Customer customerFor(InvoiceDocument doc) { return store.customers.stream().filter(c -> c.id.equals(doc.customerId)).findFirst().orElse(null); }
    /**
     * Returns null for null, blank or non-ISO (yyyy-MM-dd) input, so callers only need a null
     * check.
     */
    private static LocalDate parseDate(String value) { try { return value == null || value.isBlank() ? null : LocalDate.parse(value); } catch (Exception ex) { return null; } }
    /**
     * Shifts each surface channel by +6 in the dark theme or -8 otherwise, clamped to 0..255. For
     * example, a red channel of 3 in the light theme becomes 0, not -5.
     */
    private Color rowAlt() { int delta = Theme.isDark ? 6 : -8; return new Color(Math.max(0,Math.min(255,Theme.COLOR_SURFACE.getRed()+delta)), Math.max(0,Math.min(255,Theme.COLOR_SURFACE.getGreen()+delta)), Math.max(0,Math.min(255,Theme.COLOR_SURFACE.getBlue()+delta))); }

    /**
     * The factories set exactly one of document and inboxItem. The action methods branch on
     * inboxItem != null to tell the two kinds apart.
     */
    private record Event(InvoiceDocument document, InboxItem inboxItem, LocalDate date, String icon, String message, String counterparty, String amount) {
        /**
         * The invoice total is formatted with two decimals using the default locale's decimal
         * separator.
         */
        static Event outgoing(InvoiceDocument doc, LocalDate date, String icon, String message, String counterparty) { return new Event(doc, null, date, icon, message, counterparty, String.format("%.2f", doc.totalGross())); }
        static Event incoming(InboxItem item, LocalDate date, String icon, String message) { String sender = item.sender == null || item.sender.isBlank() ? "-" : item.sender; return new Event(null, item, date, icon, message, sender, IncomingPaymentPolicy.payableAmount(item)); }
        /**
         * Incoming items fall back to their file name when they have no invoice number.
         */
        String number() { if (document != null) return document.number; return inboxItem.invoiceNumber == null || inboxItem.invoiceNumber.isBlank() ? inboxItem.fileName : inboxItem.invoiceNumber; }
    }
}
