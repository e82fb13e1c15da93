/*
 * Holds the application's shared look as static state: a ten-colour palette that applyDark() and
 * applyLight() overwrite in place together with the isDark flag, a logo image read once when the
 * class loads, a bold font helper and fixed spacing constants. Colours are read straight from the
 * public fields, so a mode switch is seen only by code that reads them again afterwards; a Color
 * reference taken earlier keeps its old value.
 */
package com.syvira.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public final class Theme {

    // ── Dynamic theme state ───────────────────────────────────────────────────
    public static boolean isDark = true;

    // ── Colour palette (mutable — updated by applyDark()/applyLight()) ───────
    public static Color COLOR_HEADER_BG     = new Color(0x22, 0x22, 0x22);
    public static Color COLOR_HEADER_ACCENT = new Color(0x2E, 0x2E, 0x2E);
    public static Color COLOR_ACCENT        = new Color(0xFF, 0x5C, 0x00);
    public static Color COLOR_ACCENT_DARK   = new Color(0xC8, 0x44, 0x00);
    public static Color COLOR_PAGE_BG       = new Color(0x30, 0x30, 0x30);
    public static Color COLOR_SURFACE       = new Color(0x3A, 0x3A, 0x3A);
    public static Color COLOR_BORDER        = new Color(0x4B, 0x4B, 0x4B);
    public static Color COLOR_MUTED         = new Color(0x96, 0x96, 0x96);
    public static Color COLOR_ON_DARK       = new Color(0xF2, 0xF2, 0xF2);
    public static Color COLOR_ON_DARK_MUTED = new Color(0xAA, 0xAA, 0xAA);

    public static void applyDark() {
        isDark = true;
        COLOR_HEADER_BG     = new Color(0x22, 0x22, 0x22);
        COLOR_HEADER_ACCENT = new Color(0x2E, 0x2E, 0x2E);
        COLOR_ACCENT        = new Color(0xFF, 0x5C, 0x00);
        COLOR_ACCENT_DARK   = new Color(0xC8, 0x44, 0x00);
        COLOR_PAGE_BG       = new Color(0x30, 0x30, 0x30);
        COLOR_SURFACE       = new Color(0x3A, 0x3A, 0x3A);
        COLOR_BORDER        = new Color(0x4B, 0x4B, 0x4B);
        COLOR_MUTED         = new Color(0x96, 0x96, 0x96);
        COLOR_ON_DARK       = new Color(0xF2, 0xF2, 0xF2);
        COLOR_ON_DARK_MUTED = new Color(0xAA, 0xAA, 0xAA);
    }

    public static void applyLight() {
        isDark = false;
        // The accent pair is the same in both modes, and only the neutral colours change;
        // COLOR_ON_DARK holds a dark text colour here despite its name.
        COLOR_HEADER_BG     = new Color(0xFF, 0xFF, 0xFF);
        COLOR_HEADER_ACCENT = new Color(0xFF, 0xF3, 0xE8); // Soft Orange tint
        COLOR_ACCENT        = new Color(0xFF, 0x5C, 0x00);
        COLOR_ACCENT_DARK   = new Color(0xC8, 0x44, 0x00);
        COLOR_PAGE_BG       = new Color(0xF5, 0xF5, 0xF5); // MATERIAL_GREY_100
        COLOR_SURFACE       = new Color(0xFF, 0xFF, 0xFF); // MATERIAL_WHITE
        COLOR_BORDER        = new Color(0xD2, 0xD2, 0xD2);
        COLOR_MUTED         = new Color(0x82, 0x82, 0x82);
        COLOR_ON_DARK       = new Color(0x19, 0x19, 0x19); // Near Black for text
        COLOR_ON_DARK_MUTED = new Color(0x6E, 0x6E, 0x6E);
    }

    /**
     * Called only by the WATERMARK_LOGO initializer, so it runs once at class load. The path is
     * relative to the working directory, and any failure, including a missing file, leaves the
     * field null, which callers must check.
     */
    private static BufferedImage loadLogo() {
        try { return ImageIO.read(new File("data/assets/Asset-Forge logo.png")); }
        catch (Exception e) { return null; }
    }

    // ── Watermark logo ────────────────────────────────────────────────────────
    public static final BufferedImage WATERMARK_LOGO = loadLogo();

    // ── Typography helper ─────────────────────────────────────────────────────
    public static Font bold(float size) {
        // Starts from the default font returned by Font.decode(null) and derives a bold copy at
        // the given point size, so the family follows the platform default.
        return Font.decode(null).deriveFont(Font.BOLD, size);
    }

    // ── Spacing ───────────────────────────────────────────────────────────────
    public static final int PADDING       = 22;
    public static final int FORM_ROW_GAP  = 10;
    public static final int FORM_COL_GAP  = 12;
    public static final int TABLE_ROW_HEIGHT = 32;

    private Theme() {}
}
