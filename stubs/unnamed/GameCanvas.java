// Stand-in for the phone platform SDK's canvas adapter that JMIDlet and MessageBox are written against.
// Nothing of that SDK exists here, so isUnsupported() answers true and JMIDlet runs the game through
// GameMidlet. getScreen().getHandler() gives a plain handler that prints what it receives.
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas {

	public static final class Handler {

		public void onChoice(boolean accepted) {
			System.out.println("choice " + accepted);
		}

		public void proceed() {
			System.out.println("proceed");
		}
	}

	public static final class Screen {
		private final Handler handler = new Handler();

		public Handler getHandler() {
			return handler;
		}
	}

	private Screen screen = new Screen();

	public GameCanvas(Display display, MIDlet midlet, int width, int height) {
	}

	public static boolean isUnsupported() {
		return true;
	}

	public Screen getScreen() {
		return screen;
	}

	public void destroy() {
		screen = null;
	}
}
