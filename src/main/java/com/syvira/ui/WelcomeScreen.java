/*
 * Shows a 640 by 360 borderless splash window as soon as it is constructed and closes it on its
 * own after three seconds. Two Swing timers drive it: one repaints about every 33 ms, and the
 * other fires once, stops the first and disposes the window. All drawing happens in the content
 * panel's paintComponent, which advances the dot animation one frame per paint and draws the logo
 * parts only when the image loaded.
 */
package com.syvira.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

public class WelcomeScreen extends JWindow {

    private static final int DISPLAY_DURATION_MS = 3000; // 3s display
    private static final int ANIMATION_FPS       = 30;   // 33ms per frame

    /**
     * Advanced inside paintComponent, so the animation steps once per paint rather than once per
     * timer tick.
     */
    private int dotFrame = 0;
    private BufferedImage logo;

    public WelcomeScreen() {
        try {
            // A failed read leaves logo null, and painting then skips the watermark, the
            // right-hand logo and its caption.
            logo = ImageIO.read(new File("data/assets/Asset-Forge logo.png"));
        } catch (Exception ignored) {}

        setSize(640, 360);
        // Centres the window on screen, so it must follow setSize.
        setLocationRelativeTo(null);
        // Rounded corners — try to apply, fall back to plain rectangle if unsupported
        try {
            // Must match the 640 by 360 size. Platforms without shaped windows may throw here, and
            // the window then stays rectangular.
            setShape(new RoundRectangle2D.Double(0, 0, 640, 360, 26, 26));
        } catch (Exception ignored) {}
        setContentPane(buildContent());
        setVisible(true);

        // 30 FPS animation timer
        Timer animTimer = new Timer(1000 / ANIMATION_FPS, e -> repaint());
        animTimer.start();

        // Auto-close after DISPLAY_DURATION_MS
        Timer closeTimer = new Timer(DISPLAY_DURATION_MS, e -> {
            animTimer.stop();
            setVisible(false);
            dispose();
        });
        // One-shot, so the window is disposed once and the timer does not keep firing.
        closeTimer.setRepeats(false);
        closeTimer.start();
    }

    private JPanel buildContent() {
        JPanel panel = new JPanel(null) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

                int w = getWidth();
                int h = getHeight();
                // The split line sits ten pixels right of centre: with a 640-wide window midX is
                // 330, and both halves lay out against it.
                int midX = w / 2 + 10;

                // ── Background: solid dark ───────────────────────────────
                g2.setColor(new Color(0x2A, 0x2A, 0x2A));
                g2.fillRect(0, 0, w, h);

                // Very faint orange radial bloom (accent only, not background)
                RadialGradientPaint radial = new RadialGradientPaint(
                        new Point(w/2, h/2), 320f,
                        new float[]{0f, 1f},
                        new Color[]{new Color(255, 92, 0, 40), new Color(42, 42, 42, 0)});
                g2.setPaint(radial);
                g2.fillRect(0, 0, w, h);

                // Watermark logo — very faint, centered
                if (logo != null) {
                    Composite oldC = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.05f));
                    // Scaled to a 340 square regardless of the image's own proportions; at 640 by
                    // 360 it starts at (150, 10).
                    int wm = 340;
                    g2.drawImage(logo, (w - wm) / 2, (h - wm) / 2, wm, wm, null);
                    g2.setComposite(oldC);
                }

                // ── Top accent strip ──────────────────────────────────────
                g2.setColor(new Color(255, 92, 0));
                g2.fillRect(0, 0, w, 3);

                // ── Vertical split divider ────────────────────────────────
                g2.setColor(new Color(72, 72, 72));
                g2.setStroke(new BasicStroke(1));
                g2.drawLine(midX, 36, midX, h - 36);

                // ── LEFT: typographic wordmark ────────────────────────────
                int lx = 74; // left text x

                // Small orange chevron/bracket mark
                g2.setColor(new Color(255, 92, 0, 200));
                g2.setStroke(new BasicStroke(2.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // With h = 360 this gives by = 122, so the two strokes run from (63, 122) to (50,
                // 144) and back to (63, 166), forming a left-pointing angle beside the text.
                int bx = 50, by = h / 2 - 58;
                g2.drawLine(bx + 13, by, bx, by + 22);
                g2.drawLine(bx, by + 22, bx + 13, by + 44);

                // "INVOICE" — bold, white, large
                g2.setFont(new Font("SansSerif", Font.BOLD, 44));
                g2.setColor(new Color(0xF2, 0xF2, 0xF2));
                // Baselines at h/2 - 14 and h/2 + 40 put the two words 54 pixels apart, at 166 and
                // 220 for the default height.
                g2.drawString("INVOICE", lx, h / 2 - 14);

                // "FORGE" — bold, orange, large
                g2.setColor(new Color(255, 92, 0));
                g2.drawString("FORGE", lx, h / 2 + 40);

                // Thin rule below wordmark
                g2.setColor(new Color(72, 72, 72));
                g2.setStroke(new BasicStroke(1f));
                g2.drawLine(lx, h / 2 + 58, midX - 16, h / 2 + 58);

                // Tagline
                g2.setFont(new Font("SansSerif", Font.PLAIN, 12));
                g2.setColor(new Color(155, 155, 155));
                g2.drawString("Professional invoicing", lx, h / 2 + 78);
                g2.drawString("ZUGFeRD  \u00b7  PDF  \u00b7  Reports", lx, h / 2 + 96);

                // ── RIGHT: actual logo image — large and prominent ────────
                if (logo != null) {
                    int rightW = w - midX;
                    int logoSize = 180; // large enough to fill the panel well
                    // Centres the 180 square in the right half: rightW = 310, so logoX = 330 + 65
                    // = 395 and logoY = 90 - 8 = 82, and the caption baseline lands at 276.
                    int logoX = midX + (rightW - logoSize) / 2;
                    int logoY = (h - logoSize) / 2 - 8;

                    // Drawn at 95% opacity so it stays strong but blends slightly
                    Composite savedC = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.95f));
                    g2.drawImage(logo, logoX, logoY, logoSize, logoSize, null);
                    g2.setComposite(savedC);

                    // "Asset Forge" caption centered under the logo
                    g2.setFont(new Font("SansSerif", Font.PLAIN, 10));
                    g2.setColor(new Color(100, 100, 100));
                    String caption = "Asset Forge";
                    FontMetrics cfm = g2.getFontMetrics();
                    g2.drawString(caption, logoX + (logoSize - cfm.stringWidth(caption)) / 2,
                            logoY + logoSize + 14);
                }

                // ── 3 animated dots (smooth sine-wave brightness) ─────────
                dotFrame = (dotFrame + 1) % (ANIMATION_FPS * 4); // cycle every 4s
                int totalFrames = ANIMATION_FPS * 4;
                // cx is half of midX, 165 here, and the three dots sit at 147, 165 and 183 on the
                // row 38 pixels above the bottom.
                int cx = midX / 2;   // center of left panel
                int dy = h - 38;
                int[] offsets = {-18, 0, 18};
                for (int i = 0; i < 3; i++) {
                    // Each dot phase-shifted by 1.1 rad so the wave travels across them
                    double phase = (2.0 * Math.PI * (dotFrame / (double) totalFrames))
                                   - i * 1.1;
                    // Sine output from -1 to 1 is mapped to 0.30 to 1.0, so a dot never goes fully
                    // dark: at 0.30 the colour is (76, 27, 0), and at 1.0 it is (255, 92, 0).
                    float brightness = (float)(0.30 + 0.70 * (0.5 + 0.5 * Math.sin(phase)));
                    int r = (int)(255 * brightness);
                    int gv = (int)(92 * brightness);
                    g2.setColor(new Color(r, gv, 0));
                    g2.fillOval(cx + offsets[i] - 3, dy - 3, 7, 7);
                }

                // Version label
                g2.setFont(new Font("SansSerif", Font.PLAIN, 11));
                g2.setColor(new Color(90, 90, 90));
                String ver = "v1.0";
                FontMetrics vfm = g2.getFontMetrics();
                // Right-aligned 16 pixels from the right edge, using the measured string width.
                g2.drawString(ver, w - vfm.stringWidth(ver) - 16, h - 12);
            }
        };
        // paintComponent fills the whole area itself without calling super, and this background
        // uses the same grey.
        panel.setBackground(new Color(0x2A, 0x2A, 0x2A));
        return panel;
    }
}
