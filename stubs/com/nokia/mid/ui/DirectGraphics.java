// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

/**
 * Extra drawing on a Graphics; the game only keeps one, so no operation is declared.
 */
public interface DirectGraphics {
}
