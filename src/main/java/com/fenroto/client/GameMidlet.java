/*
 * Entry point that, on the first startApp only, builds the GameMain screen and shows it, and
 * offers a static shutdown that disposes the screen's resources and ends the application.
 */
package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;

public class GameMidlet extends MIDlet {
	boolean started;
	public static GameMidlet instance;
	public static GameMain gameScreen;

	public GameMidlet() {
		instance = this;
	}

	public void startApp() {
		if (!started) {
			started = true;
			gameScreen = new GameMain();
			Display.getDisplay(this).setCurrent(gameScreen);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Needs startApp to have run first, since gameScreen is read without a null check.
	 */
	public static void shutdown() {
		if (gameScreen.gameResources != null) {
			gameScreen.gameResources.dispose();
			gameScreen.gameResources = null;
		}
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
