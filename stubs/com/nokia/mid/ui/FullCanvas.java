// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that owns the whole screen, so the soft keys reach keyPressed as -6 (left) and -7
 * (right).
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Nokia's addCommand throws; this stub's does not.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
