// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    /**
     * Returns a DirectGraphics for the given Graphics; the game calls none of its operations.
     */
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        // Ignores graphics, unlike Nokia's, which draws onto it.
        return new DirectGraphics() {
        };
    }
}
