/*
 * Builds a modal help window: the left list picks a chapter and the right side shows that
 * chapter's formatted text. Chapters are registered once as title and builder pairs. Each title
 * goes into both the list model and the map, and a list selection looks the title up and runs its
 * builder. Every builder calls show with a title and a series of section strings. show discards
 * the previous page and builds a new one inside contentArea, turning each string into a heading, a
 * tip box, a warning box or a wrapped paragraph by its prefix. The constructor must register
 * chapters and install the selection listener before it selects the first row, because that
 * selection renders the opening page.
 */
package com.syvira.ui;

import com.syvira.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Documentation dialog with a left chapter list and a scrollable right content panel.
 */
public class HelpDialog extends JDialog {

    private final I18n              i18n;
    /**
     * Long-lived holder for the right side: created once with the field, placed in the split pane
     * by buildRightPane, and emptied and refilled by every call to show, so only one chapter page
     * is attached at a time.
     */
    private final JPanel            contentArea = new JPanel(new BorderLayout());
    /**
     * Assigned in the constructor after registerChapters has already filled listModel, so the list
     * shows every chapter as soon as it exists; add never touches this field, which is why that
     * order works.
     */
    private final JList<String>     chapterList;
    /**
     * Field-initialised so it exists before registerChapters runs. It holds titles in registration
     * order, which is the on-screen order and the index that setSelectedIndex(0) refers to. The
     * map below supplies the builder for a title, so both must receive the same keys, which add
     * ensures.
     */
    private final DefaultListModel<String> listModel = new DefaultListModel<>();

    // ── Chapter registry ──────────────────────────────────────────────────
    private final Map<String, Runnable> chapters = new LinkedHashMap<>();

    /**
     * The third super argument makes the dialog modal, so a caller that shows it blocks until it
     * is closed. Size is set before setLocationRelativeTo because centring uses the dialog's
     * current size; centring first would place a zero-sized window and then grow it from that
     * corner.
     */
    public HelpDialog(Frame parent, I18n i18n) {
        super(parent, "📖  Invoice Forge – Dokumentation", true);
        this.i18n = i18n;
        setSize(900, 680);
        // A 700-pixel minimum width still leaves 476 pixels for the content side after the
        // 220-pixel chapter column and the 4-pixel divider.
        setMinimumSize(new Dimension(700, 500));
        setLocationRelativeTo(parent);
        // Closing releases the window instead of only hiding it, so each help session needs a new
        // HelpDialog.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Runs before the list and split pane exist; it only fills listModel and the chapters map,
        // both already initialised as fields.
        registerChapters();

        // ── Left panel: chapter list ──────────────────────────────────────
        chapterList = new JList<>(listModel);
        // Installs the cell renderer before buildLeftPane applies colours and the listener; the
        // renderer repaints unselected rows in the header colours whatever the list's own
        // background is.
        styleList();
        // buildLeftPane attaches the selection listener while building the left side, so the list
        // can react to a selection before the split pane becomes the content pane.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                buildLeftPane(), buildRightPane());
        // 220 pixels is the starting width of the chapter column; the divider stays draggable.
        split.setDividerLocation(220);
        split.setDividerSize(4);
        // With the split pane's own border removed, the list's one-pixel right-hand matte line is
        // the only separator between the two sides.
        split.setBorder(null);
        // The split becomes the content pane before the first row is selected on the next
        // statement. That selection fires the listener, which runs the first registered builder
        // and fills contentArea; with an empty registry the guard skips it and the right side
        // stays blank.
        setContentPane(split);

        // Open first chapter
        if (!chapters.isEmpty()) chapterList.setSelectedIndex(0);
    }

    // ── Chapters ──────────────────────────────────────────────────────────

    private void registerChapters() {
        // Registration order fixes the list order, and the constructor's selection of index 0
        // opens whichever chapter is added first. Titles serve as both display text and map key,
        // so each must be unique: a repeated title would give two list rows that both run the
        // later builder.
        add("🚀  Schnellstart",            this::showQuickstart);
        add("📋  Geschäftsprofil",          this::showBusiness);
        add("👥  Kunden",                   this::showCustomers);
        add("📦  Katalog",                  this::showCatalog);
        add("🧾  Rechnungen",               this::showDocuments);
        add("📄  Angebote",                 this::showOffers);
        add("🚚  Lieferscheine",            this::showDelivery);
        add("📬  Posteingang",              this::showInbox);
        add("📚  Archiv & Export",          this::showReports);
        add("🔐  Daten & Sicherheit",       this::showDataSecurity);
        add("🌍  Sprachen",                 this::showLanguages);
        add("🎨  Hell-/Dunkelmodus",        this::showTheme);
        add("📁  Ordner & Pfade",           this::showFolders);
        add("📤  Weitergabe",               this::showPortability);
        add("❓  Häufige Fragen",            this::showFaq);
        add("💡  Tipps & Tricks",            this::showTips);
    }

    /**
     * Keeps model and map in step. LinkedHashMap.put on an existing key replaces the builder
     * without moving it, while addElement always appends another row.
     */
    private void add(String title, Runnable builder) {
        chapters.put(title, builder);
        listModel.addElement(title);
    }

    // ── Left pane ─────────────────────────────────────────────────────────

    private JScrollPane buildLeftPane() {
        // A fixed height of 38 pixels gives every row the same height and spares the list from
        // asking the renderer to measure each row.
        chapterList.setFixedCellHeight(38);
        chapterList.setBackground(Theme.COLOR_HEADER_BG);
        chapterList.setForeground(Theme.COLOR_ON_DARK);
        // The renderer's superclass reads these selection colours from the list for the selected
        // row; unselected rows are recoloured explicitly in styleList.
        chapterList.setSelectionBackground(Theme.COLOR_ACCENT);
        chapterList.setSelectionForeground(java.awt.Color.WHITE);
        // Six pixels of empty space above the first row and below the last keep the rows off the
        // scroll pane's edges.
        chapterList.setBorder(new EmptyBorder(6, 0, 6, 0));
        // Fires for every selection change, including the constructor's initial
        // setSelectedIndex(0). Events with getValueIsAdjusting true arrive while a mouse drag is
        // still moving the selection, so skipping them rebuilds the page once per settled choice
        // rather than for each row passed over. The index check skips the event when the selection
        // is cleared and getSelectedValue would be null.
        chapterList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && chapterList.getSelectedIndex() >= 0) {
                String key = chapterList.getSelectedValue();
                // Lookup by the displayed title; a title in the model but missing from the map
                // yields null, and the selection is then ignored rather than throwing.
                Runnable r = chapters.get(key);
                if (r != null) r.run();
            }
        });
        JScrollPane scroll = new JScrollPane(chapterList);
        // The one-pixel matte line is drawn only on the right edge, forming the visible divider
        // between list and content.
        scroll.setBorder(new MatteBorder(0, 0, 0, 1, Theme.COLOR_BORDER));
        // Sixteen pixels per scroll step, matching the content page's unit increment.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    // ── Right pane ────────────────────────────────────────────────────────

    private JPanel buildRightPane() {
        // Colours the holder itself; show later fills its centre with a scroll pane whose viewport
        // uses the same page colour, so no other shade appears around the page.
        contentArea.setBackground(Theme.COLOR_PAGE_BG);
        // The extra BorderLayout wrapper keeps contentArea in its centre, so it fills whatever
        // width the split pane gives the right side.
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(Theme.COLOR_PAGE_BG);
        wrapper.add(contentArea, BorderLayout.CENTER);
        return wrapper;
    }

    /**
     * Reuses the default renderer's JLabel and restyles it on each call, since the same label is
     * returned for every row: border, font and colours must be set every time or one row's values
     * would carry over to the next. The 14-pixel left inset indents titles, and the 13-point size
     * is derived from the label's current font.
     */
    private void styleList() {
        chapterList.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                lbl.setBorder(new EmptyBorder(0, 14, 0, 8));
                lbl.setFont(lbl.getFont().deriveFont(13f));
                // Only unselected rows are forced into header colours; for the selected row the
                // superclass has already applied the list's selection colours, which this branch
                // leaves alone.
                if (!isSelected) {
                    lbl.setBackground(Theme.COLOR_HEADER_BG);
                    lbl.setForeground(Theme.COLOR_ON_DARK);
                }
                return lbl;
            }
        });
    }

    // ── Content builder ───────────────────────────────────────────────────

    private void show(String title, String... sections) {
        // Removing all children drops the previous chapter's scroll pane, so contentArea only ever
        // holds the newly built page. Every component below is created fresh on each call, and
        // nothing from an earlier page is reused.
        contentArea.removeAll();

        // The page takes the viewport's width, so paragraphs wrap at its visible edge.
        JPanel outer = new PagePanel();
        // A vertical BoxLayout stacks the title, rule and sections top to bottom in argument
        // order. Every child is given LEFT_ALIGNMENT so they share the left inset; a child with
        // another alignment would be shifted sideways relative to the rest.
        outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));
        outer.setBackground(Theme.COLOR_PAGE_BG);
        // 24 pixels top and bottom and 28 at each side, so text width is the viewport width minus
        // 56 pixels.
        outer.setBorder(new EmptyBorder(24, 28, 24, 28));

        // Chapter title
        JLabel ttl = new JLabel(title);
        ttl.setFont(Theme.bold(20));
        ttl.setForeground(Theme.COLOR_ACCENT);
        ttl.setAlignmentX(LEFT_ALIGNMENT);
        outer.add(ttl);
        outer.add(Box.createVerticalStrut(4));

        JSeparator rule = new JSeparator();
        rule.setForeground(Theme.COLOR_ACCENT);
        // Capping the height at 2 stops BoxLayout from stretching the separator vertically to
        // absorb spare space, while the unlimited width lets it span the page.
        rule.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
        rule.setAlignmentX(LEFT_ALIGNMENT);
        outer.add(rule);
        outer.add(Box.createVerticalStrut(16));

        // Sections
        for (String raw : sections) {
            // Each argument is one block, and its prefix picks the kind in this order: '##'
            // heading, 'TIP:' tip box, 'WARN:' warning box, anything else a paragraph. Literals
            // joined with + inside a call form a single argument and so one block, while a comma
            // starts a new block. A null entry would throw at startsWith.
            if (raw.startsWith("##")) {
                // substring(2).strip() removes the two hash marks and the spaces after them, so
                // '##  Logo' becomes the heading text 'Logo'.
                JLabel h = new JLabel(raw.substring(2).strip());
                h.setFont(Theme.bold(14));
                h.setForeground(Theme.COLOR_ON_DARK);
                h.setAlignmentX(LEFT_ALIGNMENT);
                // Ten pixels above and four below place a heading closer to the text it introduces
                // than to the block before it.
                outer.add(Box.createVerticalStrut(10));
                outer.add(h);
                outer.add(Box.createVerticalStrut(4));
            } else if (raw.startsWith("TIP:")) {
                // The offsets 4 and 5 are the lengths of 'TIP:' and 'WARN:'. The match is
                // case-sensitive, so 'Tip:' falls through to a plain paragraph with the prefix
                // still visible.
                outer.add(buildTip(raw.substring(4).strip()));
            } else if (raw.startsWith("WARN:")) {
                outer.add(buildWarn(raw.substring(5).strip()));
            } else {
                // Text with no recognised prefix becomes one wrapped paragraph; newline characters
                // inside it start new lines within that same text area.
                outer.add(buildParagraph(raw));
            }
        }

        // Each page gets a new scroll pane, so switching chapters starts again at the top instead
        // of keeping the previous scroll offset.
        JScrollPane scroll = new JScrollPane(outer);
        scroll.setBorder(null);
        // With horizontal scrolling off, text fits only because PagePanel takes the viewport width
        // and the text areas wrap to it.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        // The viewport colour shows when the page is shorter than the visible area, since the
        // viewport paints the space below the page.
        scroll.getViewport().setBackground(Theme.COLOR_PAGE_BG);

        contentArea.add(scroll, BorderLayout.CENTER);
        // After removeAll and add the layout is stale: revalidate queues a new layout pass, and
        // repaint clears the area where the old page was drawn. Without both, a chapter switch can
        // leave the old page on screen until something else triggers layout.
        contentArea.revalidate();
        contentArea.repaint();
    }

    /**
     * A read-only JTextArea is used instead of a JLabel because it wraps plain text at word
     * boundaries to whatever width BoxLayout gives it.
     */
    private JTextArea buildParagraph(String text) {
        JTextArea ta = new JTextArea(text);
        ta.setEditable(false);
        ta.setWrapStyleWord(true);
        // Wrapping needs both flags: setLineWrap turns it on, and setWrapStyleWord breaks at
        // spaces instead of in the middle of a word.
        ta.setLineWrap(true);
        // Non-opaque so the page colour shows through and the text reads as part of the page
        // rather than as an input box.
        ta.setOpaque(false);
        ta.setForeground(Theme.COLOR_ON_DARK);
        // Takes the look-and-feel's Label.font at 13 points, so paragraphs match label text
        // elsewhere; if that key were absent, getFont would return null and deriveFont would
        // throw.
        ta.setFont(UIManager.getFont("Label.font").deriveFont(13f));
        ta.setAlignmentX(LEFT_ALIGNMENT);
        // The unlimited maximum lets BoxLayout stretch the area across the full page width and
        // give it the height its wrapped lines need.
        ta.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // The 8-pixel bottom border spaces consecutive paragraphs without extra struts.
        ta.setBorder(new EmptyBorder(0, 0, 8, 0));
        return ta;
    }

    /**
     * Tip boxes pass a fixed heading plus the stripe colour and the base colour for the
     * translucent fill; the body text follows the heading.
     */
    private JPanel buildTip(String text) {
        return buildCallout(text, "💡 Tipp", new java.awt.Color(255, 140, 0), new java.awt.Color(80, 50, 0));
    }

    /**
     * Same box as the tip, with its own fixed heading and its own stripe and fill colours.
     */
    private JPanel buildWarn(String text) {
        return buildCallout(text, "⚠ Hinweis", new java.awt.Color(220, 53, 69), new java.awt.Color(80, 20, 20));
    }

    /**
     * The border colour is used twice, for the left stripe and for the heading text, while bg
     * contributes only its RGB to the translucent fill. The tinted panel is returned inside a
     * transparent wrapper, so the caller adds one component that already carries its trailing gap.
     */
    private JPanel buildCallout(String text, String label, java.awt.Color border, java.awt.Color bg) {
        JPanel panel = new JPanel(new BorderLayout(8, 0)) {
            // The tint is filled by hand on a non-opaque panel, so Swing paints the page beneath
            // first and a partial repaint never lays the translucent tint over stale pixels.
            @Override protected void paintComponent(java.awt.Graphics g) {
                // getBackground returns the alpha-60 colour set below, so fillRect blends it over
                // what is already painted; super.paintComponent adds no background of its own
                // because the panel is not opaque.
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paintComponent(g);
            }
        };
        panel.setAlignmentX(LEFT_ALIGNMENT);
        // An unbounded maximum size lets BoxLayout stretch the box to the full page width, as it
        // does for paragraphs.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // Draws a 4-pixel stripe on the left in the border colour, then pads the content 8 pixels
        // vertically and 12 horizontally; the fill covers the padding too because it spans the
        // whole panel.
        panel.setBorder(new CompoundBorder(
                new MatteBorder(0, 4, 0, 0, border),
                new EmptyBorder(8, 12, 8, 12)));
        // Alpha 60 of 255 makes the fill about 24 percent opaque; for a tip, RGB 80, 50, 0 is
        // blended at that strength over the page colour.
        panel.setBackground(new java.awt.Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 60));
        panel.setOpaque(false);

        JLabel lbl = new JLabel(label);
        lbl.setFont(Theme.bold(12));
        lbl.setForeground(border);

        // Same wrapping text-area setup as a paragraph, but at 12 points and without the bottom
        // border or maximum size, since the BorderLayout centre already gives it the full inner
        // width.
        JTextArea body = new JTextArea(text);
        body.setEditable(false); body.setWrapStyleWord(true); body.setLineWrap(true);
        body.setOpaque(false); body.setForeground(Theme.COLOR_ON_DARK);
        body.setFont(UIManager.getFont("Label.font").deriveFont(12f));

        // Heading above body with a 2-pixel gap; inner is transparent, so only the outer panel's
        // tint shows behind both.
        JPanel inner = new JPanel(new BorderLayout(0, 2));
        inner.setOpaque(false);
        inner.add(lbl,  BorderLayout.NORTH);
        inner.add(body, BorderLayout.CENTER);
        panel.add(inner, BorderLayout.CENTER);

        // The 10-pixel gap below the box lives in this wrapper's border, outside the tinted panel,
        // so the tint does not extend into the spacing.
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.setAlignmentX(LEFT_ALIGNMENT);
        wrapper.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        wrapper.setBorder(new EmptyBorder(0, 0, 10, 0));
        wrapper.add(panel, BorderLayout.CENTER);
        return wrapper;
    }

    // ── Page panel ────────────────────────────────────────────────────────
    /** A chapter page that scrolls vertically and always has the viewport's width. */
    private static final class PagePanel extends JPanel implements javax.swing.Scrollable {
        /**
         * The preferred viewport size is simply the page's preferred size.
         */
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        /**
         * 16 pixels per arrow or wheel step, in either orientation.
         */
        @Override public int getScrollableUnitIncrement(java.awt.Rectangle r, int orientation, int direction) { return 16; }
        /**
         * A block step such as Page Down moves by the visible rectangle's full height, one screen
         * of text.
         */
        @Override public int getScrollableBlockIncrement(java.awt.Rectangle r, int orientation, int direction) { return r.height; }
        /**
         * Returning true makes the viewport set the page's width to its own, which forces the text
         * areas to wrap; false would let the page keep its preferred width and run text past the
         * right edge.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        /**
         * False lets the page grow taller than the viewport, so long chapters scroll vertically,
         * while short ones keep their preferred height and the viewport colour fills the rest.
         */
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  CHAPTER CONTENT
    // ══════════════════════════════════════════════════════════════════════

    private void showQuickstart() {
        // First registered chapter, so this is the page shown when the dialog opens. The first
        // argument is the page title and every later argument one block; the TIP: string becomes a
        // callout box and each '##' string a sub-heading.
        show("🚀 Schnellstart – In 5 Minuten zur ersten Rechnung",
            "Invoice Forge ist eine lokale Desktop-Anwendung für Rechnungen, Angebote, Lieferscheine " +
            "und ZUGFeRD / XRechnung E-Rechnungen. Alle Daten bleiben auf deinem Rechner – keine Cloud, keine Abos.",
            "##  Schritt 1: Geschäftsprofil anlegen",
            "Beim ersten Start hilft dir der Einrichtungsassistent. Du kannst danach im Reiter Geschäft weitere Profile " +
            "mit Firmennamen, Adresse, Steuernummer oder USt-IdNr., IBAN und Logo anlegen.",
            "##  Schritt 2: Kunden anlegen",
            "Wechsle zu Kunden und lege mindestens einen Empfänger an. Du kannst Kunden später direkt beim Erstellen eines Dokuments anlegen.",
            "##  Schritt 3: Katalog befüllen (optional)",
            "Im Katalog speicherst du häufige Positionen (Leistungen, Waren) mit Standardpreis und MwSt.-Satz. " +
            "Beim Erstellen einer Rechnung kannst du diese per Klick einfügen.",
            "##  Schritt 4: Erste Rechnung erstellen",
            "Wechsle zu Dokumente → wähle Typ Rechnung, Profil und Kunde → füge Positionen hinzu. " +
            "Die Ampel oben rechts zeigt, ob PDF und XRechnung bereit sind.",
            "TIP:Die Rechnungsnummer wird beim nächsten Dokument automatisch vorgeschlagen, solange du das Schema beibehältst (z.B. INV-2026-001 → INV-2026-002).",
            "##  Schritt 5: E-Rechnung (ZUGFeRD)",
            "Über den Button E-Rechnung XML wird eine ZUGFeRD/XRechnung-konforme XML-Datei erzeugt. Bei Bedarf kann Invoice Forge den offiziellen KoSIT-Validator installieren und vor dem Speichern prüfen."
        );
    }

    /**
     * Ends with a TIP: block followed by a WARN: block, so the page closes with two stacked
     * callouts, each with its own 10-pixel gap below.
     */
    private void showBusiness() {
        show("📋 Geschäftsprofile",
            "Du kannst mehrere Absenderprofile anlegen – z.B. für verschiedene Unternehmen, Marken oder Selbstständige. " +
            "Beim Erstellen eines Dokuments wählst du das gewünschte Profil aus.",
            "##  Pflichtfelder",
            "Für PDF, XRechnung und Pflichtangaben-Check werden benötigt: Firmenname, Adresse (Straße, PLZ, Ort) sowie Steuernummer oder USt-IdNr. IBAN und Kontaktangaben sind für Zahlungshinweise und saubere Dokumente empfohlen.",
            "##  Logo",
            "Das Logo erscheint oben rechts auf jeder Rechnung. Empfohlene Größe: min. 300 × 100 px, Format PNG oder JPG. " +
            "Über den Button Logo wählen wird es in den Datenordner kopiert.",
            "##  Firmenfarbe",
            "Die Firmenfarbe wird auf der Rechnung für Trennlinien, Summenbox und Fußzeile verwendet. " +
            "Klicke auf das Farbfeld um einen Farbwähler zu öffnen.",
            "TIP:Für eine professionelle PDF-Darstellung: Logo mit transparentem Hintergrund (PNG) verwenden und die Firmenfarbe auf das Corporate Design abstimmen.",
            "WARN:Wenn du ein Profil löschst, werden vorhandene Rechnungen, die dieses Profil referenzieren, beim nächsten PDF-Export nach dem passenden Profil fragen."
        );
    }

    /**
     * Each paragraph joins two literals with +, so every heading is followed by a single text
     * area, not two.
     */
    private void showCustomers() {
        show("👥 Kundenverwaltung",
            "Im Reiter Kunden werden alle Empfänger gespeichert. Die Daten werden auf Rechnungen, Angeboten und " +
            "Lieferscheinen als Empfängeradresse verwendet.",
            "##  Kundennummer",
            "Die Kundennummer ist optional, aber sinnvoll für die interne Zuordnung (z.B. KD-0042). " +
            "Sie erscheint nicht automatisch auf dem Dokument, kann aber in Bemerkungsfeldern referenziert werden.",
            "##  Zahlungsziel",
            "Hier kannst du ein kundenspezifisches Zahlungsziel setzen (z.B. 30 Tage). " +
            "Trägst du 0 ein, gilt das Standard-Zahlungsziel aus dem Absenderprofil.",
            "##  Kunden während der Dokumenterstellung anlegen",
            "Im Dokument-Reiter gibt es den Button Neuer Kunde, der einen Mini-Dialog öffnet, " +
            "ohne den aktuellen Dokument-Entwurf zu verlieren.",
            "TIP:Trage bei Geschäftskunden immer die USt-IdNr. ein. Für innergemeinschaftliche Lieferungen (EU) ist diese Pflichtangabe auf der Rechnung."
        );
    }

    /**
     * Two consecutive TIP: entries give two separate tip boxes; quoted words inside them are plain
     * text and carry no formatting.
     */
    private void showCatalog() {
        show("📦 Katalog – Wiederverwendbare Positionen",
            "Der Katalog enthält Dienstleistungen und Waren mit Standardpreis und MwSt.-Satz. " +
            "Beim Erstellen eines Dokuments kannst du Positionen per Klick aus dem Katalog einfügen.",
            "##  Typ des Eintrags",
            "Wähle Dienstleistung, Ware/Gegenstand oder digitales Produkt. Bei Waren werden zusätzliche " +
            "Felder für Bestand und Strichcode aktiv. Bei Dienstleistungen und digitalen Produkten bleiben diese Lagerfelder ausgeblendet bzw. deaktiviert.",
            "##  Artikelnummer",
            "Die optionale Artikelnummer (z.B. ART-001) erscheint in der Positionstabelle auf der Rechnung.",
            "##  Bestand und Strichcode",
            "Bestand ist für reale Gegenstände gedacht, z.B. Lagerartikel. Der Strichcode kann ein EAN-/UPC-Code " +
            "oder ein interner Code sein. Diese Angaben dienen der Katalogverwaltung und werden nicht automatisch auf Rechnungen gedruckt.",
            "##  Kategorien",
            "Kategorien helfen bei der Filterung (z.B. Software, Hardware, Beratung). Sie werden im Katalog angezeigt, erscheinen aber nicht auf der Rechnung.",
            "##  Freie Positionen",
            "Über Freie Position im Dokumenteditor kannst du Einmalpositionen eintragen, ohne sie im Katalog zu speichern.",
            "TIP:Halte Positionstexte im Katalog allgemein (z.B. 'Webentwicklung – Stundensatz') und passe sie im Dokumenteditor für jeden Auftrag an.",
            "TIP:Für Standardtexte wie 'Fahrtkosten' oder 'Materialkosten' mit Preis 0 anlegen – dann schnell anpassbar ohne Tippen."
        );
    }

    /**
     * The longest chapter, so it is the one most likely to need vertical scrolling. Its last TIP:
     * spans two literals joined with +, so both sentences land in one tip box.
     */
    private void showDocuments() {
        show("🧾 Rechnungen & Dokumente",
            "Im Reiter Dokumente erstellst und verwaltest du Rechnungen und Lieferscheine. " +
            "Beide Typen teilen denselben Editor.",
            "##  Dokumentnummer",
            "Verwende ein konsistentes Schema, z.B. INV-YYYY-NNN oder RE-YYYY-NNN. " +
            "Invoice Forge schlägt die nächste Nummer automatisch vor.",
            "##  Hilfe an Eingabefeldern",
            "Neben den wichtigsten Eingabefeldern findest du ein kleines Fragezeichen. Ein Klick zeigt kurz, " +
            "was in dieses Feld gehört und worauf du achten solltest.",
            "##  Rechnung-bereit-Ampel",
            "Oben rechts im Dokumentkopf zeigt die Ampel den aktuellen Stand: PDF OK / XRechnung OK, PDF OK / XRechnung prüfen oder Pflichtangaben fehlen. Der Tooltip nennt die fehlenden Punkte.",
            "##  Steuerfall",
            "Im Feld Steuerfall wählst du Standard mit Umsatzsteuer, Kleinunternehmer, Reverse Charge, " +
            "Steuerbefreit oder innergemeinschaftliche Lieferung. Spezialfälle benötigen in der Regel 0% MwSt. und einen Steuerhinweis. Reverse Charge und innergemeinschaftliche Lieferung benötigen zusätzlich die passenden USt-IdNrn.",
            "##  Dokument abschließen (Finalisieren)",
            "Über den Button Abschließen wird ein Dokument dauerhaft gesperrt. Es kann danach nicht mehr " +
            "verändert werden – sinnvoll für steuerliche Nachvollziehbarkeit.",
            "WARN:Finalisierte Dokumente können nicht mehr bearbeitet werden. Erstelle vorher eine Kopie, wenn du Änderungen benötigst.",
            "##  Dokument konvertieren",
            "Mit den Pfeil-Buttons → Als Rechnung oder → Als Lieferschein kannst du ein vorhandenes " +
            "Dokument als Grundlage für ein neues verwenden (alle Positionen werden übernommen).",
            "##  PDF-Export",
            "PDFs werden im konfigurierten Exportordner gespeichert. Standard ist Desktop/Invoice-Forge Export. " +
            "Der Exportverlauf ist im Archiv-Reiter einsehbar.",
            "##  ZUGFeRD / XRechnung XML",
            "Die exportierte XML-Datei entspricht dem ZUGFeRD 2.3 / EN16931-Standard. Sie kann an " +
            "E-Rechnungsportale, DATEV, Lexware u.ä. übergeben werden.",
            "TIP:Bemerkungen (Notizfeld) erscheinen als freitext am unteren Ende des Dokuments. " +
            "Ideal für Zahlungshinweise, Bankdaten-Erinnerungen oder Danksagungen."
        );
    }

    /**
     * Arrows and button names inside the text are plain characters; only '##', 'TIP:' and 'WARN:'
     * at the very start of a block change how it is drawn.
     */
    private void showOffers() {
        show("📄 Angebote",
            "Im Reiter Angebote erstellst du Angebote, verfolgst deren Status und wandelst akzeptierte " +
            "Angebote direkt in Rechnungen um.",
            "##  Status-Workflow",
            "Entwurf → Versendet → Angenommen / Abgelehnt / Abgelaufen. " +
            "Der Status wird manuell gesetzt und dient zur Übersicht.",
            "##  Angebot zu Rechnung",
            "Über den Button → Zur Rechnung oder Rechnung erstellen wird ein neues Rechnungsdokument " +
            "auf Basis des Angebots erzeugt. Das Angebot wird automatisch als Angenommen markiert.",
            "##  Gültigkeitsdatum",
            "Das Feld Gültig bis ist informativ und ändert den Status nicht automatisch auf Abgelaufen – " +
            "das musst du manuell setzen.",
            "TIP:Nutze das Feld Einleitungstext für einen persönlichen Einstieg ins Angebot und Schlusstext für Garantie- oder Lieferbedingungen.",
            "TIP:Dupliziere ähnliche Angebote mit dem Button Duplizieren, statt jedes Mal von vorne zu beginnen."
        );
    }

    /**
     * Short chapter: intro, two headed sections and one tip whose two literals merge into a single
     * box.
     */
    private void showDelivery() {
        show("🚚 Lieferscheine",
            "Der Reiter Lieferscheine zeigt alle gespeicherten Lieferschein-Dokumente und ermöglicht " +
            "deren erneuten PDF-Export.",
            "##  Lieferschein erstellen",
            "Lieferscheine werden im Dokumente-Reiter mit Typ Lieferschein erstellt. " +
            "Sie erscheinen anschließend automatisch im Lieferscheine-Reiter.",
            "##  Erneuter Export",
            "Über Als PDF exportieren wird das Dokument erneut als PDF gespeichert – z.B. nach einer " +
            "Adresskorrektur.",
            "TIP:Lieferscheine enthalten absichtlich keine Preise auf dem Ausdruck – nur Artikel und Mengen. " +
            "Verwende diesen Typ für reine Warenbegleitdokumente."
        );
    }

    /**
     * The numbered steps rely on newline characters inside one paragraph; the text area breaks the
     * line at each, and a double newline leaves a blank line before the following sentence.
     */
    private void showInbox() {
        show("📬 Posteingang – Eingehende ZUGFeRD-Rechnungen",
            "Der Posteingang überwacht den Desktop-Ordner Invoice-Forge Inbox automatisch. " +
            "Jede neue PDF- oder XML-Datei mit eingebettetem ZUGFeRD-Inhalt wird erkannt und angezeigt.",
            "##  So funktioniert es",
            "1. Lege eine ZUGFeRD-PDF oder XRechnung-XML in den Ordner Invoice-Forge Inbox auf deinem Desktop." +
            "\n2. Invoice Forge erkennt die Datei innerhalb von Sekunden." +
            "\n3. Im Posteingang-Reiter erscheint ein neuer Eintrag mit Status Neu.",
            "##  Status-Workflow",
            "Neu → Geöffnet → In Bearbeitung → Bearbeitet → Archiviert\n\n" +
            "Der Status wird manuell gesetzt. Beim ersten Klick auf einen Eintrag wechselt er automatisch auf Geöffnet.",
            "##  Archivierung",
            "Über den Button Archivieren wird die Datei in den Ordner Dokumente/Forge Archiv/<Absender>/<Datum>/ " +
            "verschoben. Der Pfad wird im Eintrag gespeichert.",
            "##  Im Editor öffnen",
            "Erkannte ZUGFeRD-Dateien können direkt im Editor geöffnet werden, um daraus z.B. eine " +
            "Bestellung oder eine Gegen-Rechnung zu erstellen.",
            "TIP:Benenne eingehende Rechnungen vor dem Ablegen sprechend (z.B. Lieferant-RE-2026-001.pdf) – " +
            "so ist der Dateiname im Posteingang sofort lesbar.",
            "WARN:Dateien ohne ZUGFeRD-Metadaten (normale PDFs ohne eingebettete XML) werden erkannt, aber alle Felder bleiben leer. Sie können trotzdem archiviert werden."
        );
    }

    /**
     * Ends with a WARN: box that names another chapter in text only; nothing here selects another
     * list row.
     */
    private void showReports() {
        show("📚 Archiv & Export",
            "Der Archiv-Reiter zeigt eine kombinierte Übersicht aller ausgehenden Rechnungen (↑) " +
            "und eingehenden archivierten Rechnungen (↓).",
            "##  Richtungsfilter",
            "Über das Dropdown Alle / Ausgehend ↑ / Eingehend ↓ kannst du die Ansicht auf eine Richtung einschränken.",
            "##  Doppelklick auf eine Zeile",
            "Öffnet eine Vorschau-Ansicht des Dokuments (Nur-Lesen). Von dort aus kann eine temporäre Kopie als PDF exportiert werden.",
            "##  CSV-Export",
            "Erzeugt eine tabellarische Übersicht aller Dokumente (Nummer, Typ, Datum, Betrag, Status) als CSV-Datei.",
            "##  Excel-Export",
            "Erzeugt dieselben Daten als XLSX-Datei mit automatischer Spaltenbreite.",
            "##  Exportverlauf",
            "Alle exportierten PDFs und XMLs werden im Verlauf aufgezeichnet. Über Öffnen kannst du eine " +
            "Datei direkt starten, über Als Kopie exportieren eine gekennzeichnete PDF-Kopie erzeugen.",
            "TIP:Der Archiv-Export eignet sich als Monats- oder Jahresabschluss-Liste für die Übergabe an die Buchhaltung oder deinen Steuerberater.",
            "WARN:Archiv-CSV und Excel sind Auswertungen. Für vollständige Datensicherung oder Rechnungs-ZIP nutze den Reiter Daten & Sicherheit."
        );
    }

    /**
     * Uses no tips, only a closing WARN: box as the last block on the page.
     */
    private void showDataSecurity() {
        show("🔐 Daten & Sicherheit",
            "Der Reiter Daten & Sicherheit bündelt alles, was mit Sicherung, Wiederherstellung, Rechnungsdaten, Audit-Prüfung und technischer Fehlersuche zu tun hat.",
            "##  Backup",
            "Erstellt eine ZIP-Sicherung des gesamten Invoice-Forge-Datenordners. Darin sind JSON-Daten, Exporte, Archiv, Logos, Logs und Einstellungen enthalten.",
            "##  Wiederherstellen",
            "Stellt eine Backup-ZIP wieder her. Vorher legt Invoice Forge automatisch eine Sicherung des aktuellen Datenbestands an.",
            "##  Rechnungen als ZIP exportieren",
            "Erstellt eine portable ZIP-Datei mit Rechnungsdaten, Exportverlauf sowie vorhandenen PDF-, XML- und Archivdateien. Das ist für Übergabe oder Archivzwecke gedacht, nicht als vollständige App-Wiederherstellung.",
            "##  Audit-Log prüfen",
            "Prüft die Hash-Kette des Audit-Logs. Wenn jemand Einträge nachträglich verändert hat, wird das beim Laden, Speichern oder manuellen Prüfen erkannt.",
            "##  Datenordner und Logdatei öffnen",
            "Öffnet den lokalen Datenordner oder die technische log.txt. Das hilft bei Support, Fehlersuche und manueller Kontrolle.",
            "WARN:Das Audit-Log ist manipulations-erkennend, aber kein Ersatz für ein zertifiziertes revisionssicheres Archivsystem, falls dein Unternehmen dazu verpflichtet ist."
        );
    }

    /**
     * The doubled backslash in the first TIP keeps the compiler from reading the sequence as a
     * Unicode escape, so the page shows the backslash, the letter u and the four hex digits
     * literally. The numbered steps are newline-separated lines of one paragraph.
     */
    private void showLanguages() {
        show("🌍 Mehrsprachigkeit",
            "Invoice Forge unterstützt beliebig viele Sprachen über einfache Text-Dateien.",
            "##  Wie es funktioniert",
            "Im Ordner data/i18n/ liegt für jede Sprache eine *.properties-Datei. Beim Programmstart " +
            "werden alle Dateien automatisch erkannt und im Sprach-Dropdown angezeigt.",
            "##  Neue Sprache hinzufügen",
            "1. Öffne data/i18n/English.properties\n" +
            "2. Kopiere die Datei und benenne sie um (z.B. Español.properties)\n" +
            "3. Übersetze alle Werte (alles rechts vom =)\n" +
            "4. Starte Invoice Forge neu – die neue Sprache erscheint automatisch im Dropdown",
            "##  Fallback",
            "Fehlt ein Schlüssel in der gewählten Sprache, wird automatisch die englische Übersetzung " +
            "verwendet. Es müssen also nicht alle Texte übersetzt sein.",
            "TIP:Das Sprachdatei-Format ist UTF-8. Sonderzeichen wie Umlaute können direkt oder als Unicode-Escape (\\u00e4) eingetragen werden.",
            "TIP:Die Sprachumstellung gilt sofort – alle Tabs, Buttons und Labels werden neu gerendert."
        );
    }

    /**
     * Ends with a WARN: block; like every chapter it passes only strings, so changing the text
     * needs no layout code.
     */
    private void showTheme() {
        show("🎨 Hell- und Dunkelmodus",
            "Invoice Forge unterstützt zwei Themes: Dunkel (Standard, Anthrazit + Neon-Orange) und " +
            "Hell (Weiß + Neon-Orange).",
            "##  Umschalten",
            "Im Header findest du rechts neben der Sprachauswahl einen Toggle-Schalter (🌙 ⬜ ☀). Schieber links = Dunkel, rechts = Hell.",
            "##  Farben",
            "Im Dunkelmodus dominieren Anthrazit-Töne, im Hellmodus helle Grau-/Weiß-Töne. " +
            "Der Neon-Orange-Akzent bleibt in beiden Modi gleich.",
            "TIP:Der Hellmodus eignet sich besonders für Präsentationen am Beamer oder bei sehr hellem Umgebungslicht.",
            "WARN:Die Theme-Einstellung wird derzeit nicht gespeichert und kehrt beim nächsten Programmstart auf Dunkel zurück."
        );
    }

    /**
     * Placeholders written with percent signs or angle brackets are literal text; the text area
     * shows them exactly as written and expands nothing.
     */
    private void showFolders() {
        show("📁 Ordner & Pfade",
            "Invoice Forge arbeitet mit folgenden Ordnern auf deinem System:",
            "##  Dauerhafter Datenordner",
            "Alle Arbeitsdaten liegen im Benutzerprofil unter:\n%APPDATA%/Invoice Forge/data\n\n" +
            "Darin liegen u.a. business-profiles.json, customers.json, catalog-items.json, documents.json, offers.json, " +
            "inbox-items.json, export-records.json, audit-log.json und settings.json.",
            "##  Desktop-Ordner (automatisch erstellt)",
            "• Invoice-Forge Inbox   – Eingehende ZUGFeRD-Dateien hier ablegen\n" +
            "• Invoice-Forge Export  – Standard-Exportziel (konfigurierbar)",
            "##  Archiv-Ordner",
            "Archivierte Posteingang-Dateien werden verschoben nach:\n" +
            "Dokumente/Forge Archiv/<Absender>/<YYYY-MM-DD>/",
            "##  Exportpfad ändern",
            "Im Dokumente-Reiter gibt es ein Exportordner-Feld mit Durchsuchen-Button. " +
            "Der gewählte Pfad wird in settings.json gespeichert.",
            "TIP:Der Datenordner ist portabel. Du kannst ihn auf einen anderen Rechner kopieren – Invoice Forge erkennt automatisch den neuen Benutzerpfad und passt gespeicherte absolute Pfade an."
        );
    }

    /**
     * Same pattern as the other chapters: headed paragraphs followed by one TIP: box and one WARN:
     * box.
     */
    private void showPortability() {
        show("📤 Weitergabe",
            "Invoice Forge ist so konzipiert, dass du es problemlos weitergeben oder auf einen anderen Rechner umziehen kannst.",
            "##  Programm weitergeben",
            "Der Empfänger erhält die Programm-ZIP oder die gepackte Windows-Version. Beim ersten Start werden leere Datendateien, der Einrichtungsassistent und die Desktop-Ordner automatisch angelegt.",
            "##  Eigene Daten mitnehmen",
            "Erstelle im Reiter Daten & Sicherheit ein Backup und stelle es auf dem neuen Rechner wieder her. Invoice Forge erkennt geänderte Benutzerpfade und aktualisiert gespeicherte absolute Pfade automatisch.",
            "##  Rechnungsdaten weitergeben",
            "Für Buchhaltung oder Archiv kannst du Rechnungen als ZIP exportieren. Diese ZIP enthält Rechnungsdaten, Exportverlauf sowie vorhandene PDF-, XML- und Archivdateien.",
            "TIP:Die JSON-Dateien im Datenordner sind menschenlesbar. Im Notfall können Einträge direkt im Texteditor geprüft werden.",
            "WARN:Der Datenordner enthält Firmendaten und Rechnungsinformationen. Bewahre Backups und Rechnungs-ZIPs sicher auf."
        );
    }

    /**
     * Opens directly with a '##' block, so the first element under the rule is a heading with its
     * 10-pixel top strut and there is no introductory paragraph.
     */
    private void showFaq() {
        show("❓ Häufige Fragen",
            "##  Die PDF sieht falsch aus – fehlende Felder?",
            "Prüfe ob das Geschäftsprofil vollständig ausgefüllt ist (Name, Adresse, Steuernummer). " +
            "Leere Felder werden auf der PDF übersprungen.",
            "##  Die Rechnungsnummer wird doppelt vergeben?",
            "Invoice Forge prüft beim Finalisieren, ob eine Nummer bereits vergeben ist. " +
            "Solange ein Dokument nicht finalisiert ist, kann die Nummer geändert werden. " +
            "Finalisierte Dokumente sind dauerhaft gesperrt.",
            "##  ZUGFeRD-Export schlägt fehl?",
            "Für einen gültigen ZUGFeRD/XRechnung-Export sind u.a. Pflicht: Absender-Adresse vollständig, " +
            "Steuernummer oder USt-IdNr., Kundendaten, Dokumentnummer, Rechnungsdatum, Leistungsdatum und mindestens eine gültige Position. Die Ampel oben rechts und die Export-Checkliste zeigen konkrete fehlende Punkte.",
            "##  Spezialfälle wie Kleinunternehmer oder Reverse Charge?",
            "Wähle im Dokument den passenden Steuerfall. Spezialfälle benötigen einen Steuerhinweis und meist 0% MwSt. " +
            "Reverse Charge und innergemeinschaftliche Lieferung benötigen zusätzlich die USt-IdNrn. von Verkäufer und Käufer.",
            "##  Der Posteingang erkennt meine PDF nicht?",
            "Invoice Forge erkennt nur ZUGFeRD-PDFs mit eingebetteter XML (Factur-X / ZUGFeRD 2.x). " +
            "Normale PDFs ohne XML-Anhang werden zwar aufgelistet, aber ohne Metadaten. " +
            "Prüfe ob deine Datei tatsächlich ZUGFeRD-konform ist.",
            "##  Das Programm startet nicht / zeigt Fehler?",
            "Prüfe ob Java 21 oder höher installiert ist, wenn du aus dem Quellprojekt startest. " +
            "Die gepackte Windows-Version bringt ihre eigene Java-Runtime mit.",
            "##  Kann ich Invoice Forge auf macOS / Linux nutzen?",
            "Ja. Die Kernfunktionen (Rechnungen, PDF, XML, Katalog, Kunden) funktionieren " +
            "plattformübergreifend. Desktop-Ordner-Icons werden nur auf Windows gesetzt."
        );
    }

    /**
     * Last registered chapter and so the bottom row of the list; like the FAQ it opens with a
     * heading, and it closes with two tip boxes.
     */
    private void showTips() {
        show("💡 Tipps & Tricks",
            "##  Schnell neue Rechnung aus Vorlage",
            "Lade ein vorhandenes Dokument in den Editor, klicke Neues Dokument – alle Positionen " +
            "bleiben erhalten, nur Nummer und Datum werden zurückgesetzt.",
            "##  Angebot → Rechnung in einem Klick",
            "Im Angebote-Reiter den Button Rechnung erstellen nutzen: er exportiert sofort als PDF, " +
            "speichert die Rechnung und markiert das Angebot als angenommen.",
            "##  Katalog für Stundensätze",
            "Lege im Katalog Einträge wie 'Beratung Stundensatz' mit dem aktuellen Preis an. " +
            "Beim nächsten Preisupdate reicht eine einzelne Änderung im Katalog.",
            "##  Bemerkungsfeld für Bankdaten",
            "Wenn du keine separate Zahlungszeile hast: trage IBAN und BIC in das Notizfeld ein, " +
            "damit der Empfänger direkt auf der Rechnung alle Zahlungsdaten sieht.",
            "##  Exportverlauf als Archiv",
            "Der Exportverlauf im Archiv-Reiter dient gleichzeitig als Dokumentenarchiv. " +
            "Über Als Kopie exportieren kannst du eine gekennzeichnete PDF-Kopie erzeugen.",
            "##  Taste für schnelle Eingabe",
            "In den Tabellen (Positionen) kannst du mit Tab zwischen Feldern wechseln und mit Enter " +
            "eine neue Zeile starten.",
            "TIP:Nutze den ZUGFeRD-Import (Posteingang) um Rechnungen deiner Lieferanten automatisch zu erfassen – und vergleiche eingehende mit ausgehenden Beträgen in der Archiv-Übersicht.",
            "TIP:Für Steuerberater: Der CSV/Excel-Export im Archiv-Reiter enthält wichtige Auswertungsdaten. Für vollständige Übergabe nutze Rechnungen als ZIP im Reiter Daten & Sicherheit."
        );
    }
}
