/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that the game sets to full screen
 * itself. Only what the game's files use.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
