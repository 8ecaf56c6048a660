/*
 * Static colours and font factories for the dark window; nothing here keeps state.
 */
package com.elridor.util;

import java.awt.Color;
import java.awt.Font;

/**
 * Dark palette and fonts shared by the window.
 */
public class ThemeUtil {

    public static final Color BG_DARK = new Color(12, 12, 16);
    public static final Color BG_CARD = new Color(20, 20, 26);
    public static final Color ACCENT_PRIMARY = new Color(99, 102, 241); // Indigo
    public static final Color TEXT_MUTED = new Color(148, 163, 184); // Slate
    public static final Color BORDER_COLOR = new Color(40, 40, 52);

    /**
     * Each call builds a new Font. If the "Segoe UI" family is not installed, AWT substitutes its
     * default logical font.
     */
    public static Font getBoldFont(int size) {
        return new Font("Segoe UI", Font.BOLD, size);
    }

    public static Font getRegularFont(int size) {
        return new Font("Segoe UI", Font.PLAIN, size);
    }

    public static Font getMonoFont(int size) {
        return new Font(Font.MONOSPACED, Font.PLAIN, size);
    }
}
