/*
 * Picks one of two front ends when constructed. If GameCanvas reports the device unsupported,
 * startApp, pauseApp and destroyApp run the inherited GameMain path. Otherwise it builds a 240x320
 * GameCanvas, and those callbacks skip the inherited code.
 */
package unnamed;

import com.fenroto.client.GameMidlet;

import javax.microedition.lcdui.Display;

public class JMIDlet extends GameMidlet {

	static GameCanvas canvas;
	public static boolean unsupported = false;

	public JMIDlet() {
		unsupported = GameCanvas.isUnsupported();
		if (unsupported)
			return;
		canvas = new GameCanvas(Display.getDisplay(this), this, 240, 320);
	}

	public void startApp() {
		if (unsupported)
			try {
				releaseCanvas();
				super.startApp();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
	}

	public void pauseApp() {
		if (unsupported)
			super.pauseApp();
	}

	public void destroyApp(boolean unconditional) {
		if (unsupported)
			try {
				super.destroyApp(unconditional);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		notifyDestroyed();
	}

	/**
	 * Drops the static reference after destroying the canvas, so a repeat call does nothing.
	 */
	public static void releaseCanvas() {
		if (canvas != null) {
			canvas.destroy();
			canvas = null;
			System.gc();
		}
	}
}
