/*
 * Shared by every test class through static imports. The game is booted once and kept in the
 * statics g, dc and crash, so tests within a JVM run one after another on the same GameMain. Each
 * test therefore starts with toTitle or newGame to reset the state it depends on. Input goes
 * through keyPressed and keyReleased, then a frame is stepped. The state numbers the helpers wait
 * for are the game's own: 2 is the title, 5 with script state 2 is free control, 6 and 8 are
 * dialogues, 12 is a choice menu and 15 is a battle.
 */
package unnamed;

import static org.junit.Assert.fail;

import com.fenroto.client.GameMidlet;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.*;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.*;

/**
 * Boots MicroEmulator's device headless (240x320) once per JVM, starts unnamed.JMIDlet (which builds the
 * GameMain through GameMidlet) and runs the game's own loop one frame at a time: the loop thread
 * is held in serviceRepaints after each painted frame until step() lets it go on.
 */
final class Rig {
	/**
	 * Key codes as the default device passes them to keyPressed.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
	/**
	 * The loop releases at after each painted frame and waits on go; step() releases go once and
	 * waits on at, so exactly one frame runs per step.
	 */
	static final Semaphore go = new Semaphore(0), at = new Semaphore(0);
	/**
	 * Written on the test thread and read by Gate on the loop thread, hence volatile.
	 */
	static volatile GameMain g;
	/**
	 * Set by the default uncaught handler so that a dead loop can be reported in failure messages.
	 */
	static volatile Throwable crash;
	static DisplayComponent dc;

	interface Cond {
		boolean ok();
	}

	/** The device with an event dispatcher that holds the game loop after each frame. */
	public static final class Dev extends J2SEDevice {
		/**
		 * Built once and cached; it passes every factory call on to the device's own factory
		 * except the event dispatcher, which is swapped for Gate.
		 */
		UIFactory f;

		public UIFactory getUIFactory() {
			final UIFactory u = super.getUIFactory();
			if (f == null && u != null)
				f = new UIFactory() {
					public EventDispatcher createEventDispatcher(Display d) {
						EventDispatcher e = new Gate();
						// A daemon thread, so a loop held in Gate does not keep the JVM alive.
						Thread t = new Thread(e, "event-thread");
						t.setDaemon(true);
						t.start();
						return e;
					}
					public AlertUI createAlertUI(Alert a) { return u.createAlertUI(a); }
					public CanvasUI createCanvasUI(Canvas c) { return u.createCanvasUI(c); }
					public CommandUI createCommandUI(Command c) { return u.createCommandUI(c); }
					public FormUI createFormUI(Form c) { return u.createFormUI(c); }
					public ListUI createListUI(List c) { return u.createListUI(c); }
					public TextBoxUI createTextBoxUI(TextBox c) { return u.createTextBoxUI(c); }
				};
			return f;
		}
	}

	static final class Gate extends EventDispatcher {
		public void serviceRepaints() {
			// Only the game loop thread is held; calls from the event thread or the test thread go
			// straight through.
			boolean loop = g != null && Thread.currentThread() == g.gameThread;
			if (loop)
				Thread.interrupted();
			super.serviceRepaints();
			if (loop) {
				at.release();
				go.acquireUninterruptibly();
				// cuts the loop's sleep: frames run as fast as the test steps them
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Synchronized and returns early after the first boot, so every test class in the JVM shares
	 * one emulator and one GameMain.
	 */
	static synchronized GameMain boot() throws Exception {
		if (g != null)
			return g;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crash = e;
				e.printStackTrace();
			}
		});
		// A display without a window; resources are loaded through the class of the current
		// MIDlet.
		EmulatorContext ctx = new EmulatorContext() {
			DisplayComponent dc = Rig.dc = new NoUiDisplayComponent();
			InputMethod im = new J2SEInputMethod();
			DeviceDisplay dd = new J2SEDeviceDisplay(this);
			FontManager fm = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { return false; }
		};
		Common emu = new Common(ctx);
		// RMS in memory, so saves last only as long as the JVM. The system class loader makes the
		// game's statics the same ones the tests read.
		emu.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "--usesystemclassloader", "unnamed.JMIDlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Dev.class);
		emu.initMIDlet(true);
		// Waits up to 20 seconds for GameMidlet to publish its GameMain.
		long end = System.currentTimeMillis() + 20000;
		while (GameMidlet.gameScreen == null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		g = GameMidlet.gameScreen;
		if (g == null)
			fail("the MIDlet built no GameMain" + (crash != null ? ": " + crash : ""));
		// The first wait parks the loop after its first frame; from then on only step() lets it
		// advance, until the title state 2.
		wait1();
		until(300, new Cond() { public boolean ok() { return GameMain.gameState == 2; } });
		return g;
	}

	private static void wait1() {
		try {
			// A frame that takes more than 20 seconds means the loop died or is blocked elsewhere.
			if (!at.tryAcquire(20, TimeUnit.SECONDS))
				fail("the game loop stopped" + (crash != null ? ": " + crash : ""));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the game loop run one frame (input, release, update, paint). */
	static void step() {
		go.release();
		wait1();
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++)
			step();
	}

	/** Steps until c holds, at most max frames. */
	static void until(int max, Cond c) {
		// Checks before stepping, so no frame runs if c already holds; it fails once max frames
		// have run.
		for (int i = 0; !c.ok(); i++) {
			if (i == max)
				fail("not reached in " + max + " frames; state " + GameMain.gameState + " script state " + GameMain.scriptState
						+ " battle " + BattleScene.state);
			step();
		}
	}

	/** Presses and releases a key (MicroEmulator's code) and runs the frame that reads it. */
	static void key(int code) {
		// Press and release both land before the frame, which sees the key in its input read.
		g.keyPressed(code);
		g.keyReleased(code);
		step();
	}

	static void keys(int code, int times) {
		for (int i = 0; i < times; i++)
			key(code);
	}

	static void state(final int s) {
		until(600, new Cond() { public boolean ok() { return GameMain.gameState == s; } });
	}

	/** Holds a key down for n frames, then lets it go. */
	static void hold(int code, int n) {
		g.keyPressed(code);
		frames(n);
		g.keyReleased(code);
		step();
	}

	/** Back at the title menu (state 2) with a seeded random sequence, whatever the game was doing. */
	static void toTitle() throws Exception {
		boot();
		// Only when a game is in progress. resetGame is private, so it is called through
		// reflection after the log lines are cleared.
		if (GameMain.gameState != 2 && g.hero != null) {
			g.logLines.removeAllElements();
			java.lang.reflect.Method m = GameMain.class.getDeclaredMethod("resetGame");
			m.setAccessible(true);
			m.invoke(g);
			step();
		}
		g.menuIndex = 0;
		// Seeding after the reset makes every test draw the same random sequence.
		DrawUtil.rnd = new Random(8);
	}

	/** A new game, played up to the player's first control of the hero on the map. */
	static void newGame() throws Exception {
		toTitle();
		g.menuIndex = 0;
		key(FIRE);
		settle();
	}

	/** Answers dialogues, messages, cards and story pages until the player has control. */
	static void settle() {
		// At most 3000 rounds. Dialogues take FIRE and state 7 takes SOFT_R; a choice menu, a shop
		// or the title cannot be answered here, so they fail at once.
		for (int i = 0; !(GameMain.gameState == 5 && GameMain.scriptState == 2); i++) {
			if (i == 3000)
				fail("no control; state " + GameMain.gameState + " script state " + GameMain.scriptState);
			int s = GameMain.gameState;
			if (s == 6 || s == 8)
				key(FIRE);
			else if (s == 7)
				key(SOFT_R);
			else if (s == 12 || s == 13 || s == 14 || s == 2)
				fail("waits in state " + s);
			else
				step();
		}
	}

	/** Answers dialogues and messages until another state (a choice, a shop, a battle, control). */
	static void talkThrough() {
		// Unlike settle, it stops quietly after 500 rounds or at any other state and leaves the
		// checks to the caller.
		for (int i = 0; i < 500 && (GameMain.gameState == 6 || GameMain.gameState == 8 || GameMain.gameState == 3
				|| GameMain.scriptState != 2 && GameMain.gameState == 5); i++) {
			if (GameMain.gameState == 6 || GameMain.gameState == 8)
				key(FIRE);
			else
				step();
		}
	}

	/** Hands script lines to the game's interpreter, as loadScript leaves a script read from a file. */
	static void script(String... lines) {
		// Resetting the pointer, the delay and script state 0 makes the interpreter start at the
		// first line on the next frame.
		GameMain.scriptLines.removeAllElements();
		for (int i = 0; i < lines.length; i++)
			GameMain.scriptLines.addElement(lines[i]);
		g.scriptPointer = 0;
		g.scriptDelay = 0;
		GameMain.scriptState = 0;
	}

	/** Runs script lines until the player has control again. */
	static void run(String... lines) {
		script(lines);
		settle();
	}

	/** Fixes every random draw: DrawUtil.random(min, max) gives min + n % (max - min). */
	static void roll(final int n) {
		// Only nextInt() is overridden; any other Random method is left as in java.util.Random.
		DrawUtil.rnd = new Random() {
			public int nextInt() {
				return n * 2;
			}
		};
	}

	static Actor sprite(String name) {
		// Linear search returning the first sprite with that name, or null, which the tests use to
		// see that a sprite was removed.
		for (int i = 0; i < GameMain.sprites.size(); i++)
			if (((Actor) GameMain.sprites.elementAt(i)).name.equals(name))
				return (Actor) GameMain.sprites.elementAt(i);
		return null;
	}

	/** Puts the hero just below the named character, facing it, and presses fire. */
	static void talk(String name) {
		Actor a = sprite(name);
		g.hero.x = a.x;
		// Four pixels below the sprite's lower edge; face(0) turns the hero toward it before FIRE.
		g.hero.y = a.y + a.height + 4;
		g.hero.face(0);
		step();
		key(FIRE);
		talkThrough();
	}

	/** Picks entry i of the choice menu (state 12). */
	static void choose(int i) {
		state(12);
		// At most 12 DOWN presses; if entry i is never selected, FIRE still picks whatever is
		// selected.
		for (int n = 0; n < 12 && g.choiceMenu.selected != i; n++)
			key(DOWN);
		key(FIRE);
	}

	/** Opens the in-game menu on tab t and enters it. */
	static void tab(int t) {
		key(SOFT_L);
		state(9);
		keys(RIGHT, t);
		key(FIRE);
	}

	/** Value of a script variable. */
	static int var(String name) {
		// Searches only the first varCount names; an unknown name throws instead of giving 0.
		for (int i = 0; i < GameMain.varCount; i++)
			if (GameMain.varNames[i].equals(name))
				return GameMain.varValues[i];
		throw new IllegalArgumentException(name);
	}

	/** Fights: attacks whenever a hero has the command, until the battle is over. */
	static void fight() {
		// At most 5000 rounds. FIRE answers dialogues and battle states 2 and 10, where a hero
		// waits for a command; any other frame is only stepped.
		for (int i = 0; GameMain.gameState == 15 || GameMain.gameState == 6 || GameMain.gameState == 8
				|| GameMain.gameState == 3 || GameMain.gameState == 4; i++) {
			if (i == 5000)
				fail("the battle does not end; battle state " + BattleScene.state);
			int s = GameMain.gameState;
			if (s == 6 || s == 8 || s == 15 && (BattleScene.state == 2 || BattleScene.state == 10))
				key(FIRE);
			else
				step();
		}
	}

	/** The colour (0xRRGGBB) of a pixel of the last painted frame. */
	static int pixel(int x, int y) {
		// Reads the NoUi display component's image; the mask drops the alpha byte.
		java.awt.image.BufferedImage img = (java.awt.image.BufferedImage) ((J2SEMutableImage) dc.getDisplayImage()).getImage();
		return img.getRGB(x, y) & 0xFFFFFF;
	}
}
