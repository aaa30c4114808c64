// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (the Nokia UI API is served by no registry):
// a MIDP Canvas that takes the whole screen. Only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, whose addCommand always throws, this one accepts commands.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
