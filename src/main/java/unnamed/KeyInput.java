/*
 * Turns key codes into action bits that the screens read once per frame. press only records the
 * latest code, and update then moves it into held and pressed, so a key counts only from the next
 * update on. The queries read pressed and clear what they report, release clears held, and reset
 * empties pressed. All state is static, and every method that reads or writes it is synchronized,
 * so a press and a poll never see half-updated bits.
 */
package unnamed;

/**
 * Keyboard state of the game canvas, fed from GameMain.keyPressed/keyReleased and polled by the
 * screens once per frame.
 * <p>
 * Key codes are those of MicroEmulator's Nokia-style device: soft keys -6 (left) and -7 (right),
 * select -5, arrows -1 up, -2 down, -3 left, -4 right, digits 48-57. As on phones, the digits
 * 2/8/4/6 act as up/down/left/right and 5 as fire (the help text says so).
 * <p>
 * Every key is turned into an action number (keyToAction) and each action into a bit:
 * <pre>
 *   action  0 UP       bit   1   (-1, '2')
 *           1 DOWN     bit   2   (-2, '8')
 *           2 LEFT     bit   4   (-3, '4')
 *           3 RIGHT    bit   8   (-4, '6')
 *           4 FIRE     bit  16   (-5, '5')
 *           5 SOFT_L   bit  32   (-6)
 *           6 SOFT_R   bit  64   (-7)
 *           7 CLEAR    bit 128   (-8, the clear key some phones have)
 *           8 OTHER    bit 256   (any other key)
 * </pre>
 * isPressed(bits, consume) takes these bits, e.g. isPressed(16, true) is fire and isPressed(4, true)
 * is left.
 * <p>
 * Two states are kept. {@code held} has the bit of every key that is down; release(code) clears
 * it. {@code pressed} has the bit of every press not yet acted on. The command queries (isUp,
 * isConfirm, isBack, ...) answer from {@code pressed} and clear the bits they report, so one press
 * acts once however long the key is held. reset() (called after each release) drops the presses
 * nobody asked for. Walking keeps going while a direction is held because GameMain sets its own
 * direction flag on the press and clears it on the release; the scroll queries answer from
 * {@code held} and stay true while the key is down.
 */
public final class KeyInput {
	/**
	 * Each constant is 1 shifted by its action number, so 1 << keyToAction(code) matches it
	 * directly.
	 */
	public static final int UP = 1;
	public static final int DOWN = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int FIRE = 16;
	public static final int SOFT_LEFT = 32;
	public static final int SOFT_RIGHT = 64;
	public static final int CLEAR = 128;

	/** The "back" soft key (right soft, -7) is on the right: its label is drawn bottom right. */
	public static boolean backKeyLeft = false;
	/** The "menu" soft key (left soft, -6) is on the left: its label is drawn bottom left. */
	public static boolean menuKeyLeft = true;

	/** Bits of the keys that are down. */
	static int held;
	/** Bits of the presses not yet acted on. */
	static int pressed;
	/** Key code recorded by press(), turned into bits by update(). */
	static int lastKey;
	/**
	 * Set by press and cleared by update or reset, so a recorded key is applied at most once.
	 */
	static boolean hasKey;

	/**
	 * Private constructor: the class is only used through its static members.
	 */
	private KeyInput() {
	}

	/** Maps a key code to the action number 0-8 listed above. */
	public static int keyToAction(int keyCode) {
		// Arrow codes and phone digits fall into the same cases, so the game never needs to know
		// which of them was pressed.
		switch (keyCode) {
			case -1:
			case 50: // '2'
				return 0;
			case -2:
			case 56: // '8'
				return 1;
			case -3:
			case 52: // '4'
				return 2;
			case -4:
			case 54: // '6'
				return 3;
			case -5:
			case 53: // '5'
				return 4;
			case -6:
				return 5;
			case -7:
				return 6;
			case -8:
				return 7;
			// Every other code, soft keys aside, shares action 8 (bit 256). For example '1' or '#'
			// only counts for isAnyKey.
			default:
				return 8;
		}
	}

	/** Records a key-down; update() applies it. */
	public static synchronized void press(int keyCode) {
		// Only one code is kept. If two keys go down between updates, the first is overwritten and
		// never reaches held or pressed.
		lastKey = keyCode;
		hasKey = true;
	}

	/** Applies the key recorded by press(): the key is now held and has a press pending. */
	public static synchronized void update() {
		if (hasKey) {
			// For example '8' (56) maps to action 1, giving bit 2, the same bit as the down arrow
			// -2.
			int bit = 1 << keyToAction(lastKey);
			held |= bit;
			// The same bit goes into both sets: held lasts until release, while pressed lasts
			// until a query consumes it or reset runs.
			pressed |= bit;
			hasKey = false;
		}
	}

	/** Records the key-up of keyCode. */
	public static synchronized void release(int keyCode) {
		// Only held is cleared here. A press that has not been consumed stays in pressed until
		// reset or a query removes it.
		held &= ~(1 << keyToAction(keyCode));
	}

	/** Drops the presses that were not acted on. */
	public static synchronized void reset() {
		pressed = 0;
		// Clearing hasKey as well drops a key that press recorded but update has not applied yet.
		hasKey = false;
	}

	/**
	 * True if a press of one of the keys in {@code keys} (bits above) is pending. With consume set
	 * the press is used up, so the next call answers false until the key is pressed again.
	 */
	public static synchronized boolean isPressed(int keys, boolean consume) {
		boolean result = (pressed & keys) != 0;
		if (result && consume)
			pressed &= ~keys;
		return result;
	}

	/** Up (or 2) pressed. */
	public static boolean isUp() {
		return isPressed(UP, true);
	}

	/** Down (or 8) pressed. */
	public static boolean isDown() {
		return isPressed(DOWN, true);
	}

	/** Left (or 4) pressed: previous tab, member or category in menus, walk left on the map. */
	public static boolean previousPressed() {
		return isPressed(LEFT, true);
	}

	/** Right (or 6) pressed: next tab, member or category in menus, walk right on the map. */
	public static boolean nextPressed() {
		return isPressed(RIGHT, true);
	}

	/** Centre key (or 5) pressed. */
	public static boolean firePressed() {
		return isPressed(FIRE, true);
	}

	/** Confirm: centre key, 5 or left soft key pressed. */
	public static boolean isConfirm() {
		// Fire and the left soft key share one press. Either key satisfies the check, and both are
		// consumed.
		return isPressed(FIRE | SOFT_LEFT, true);
	}

	/** Back / cancel: right soft key (or the clear key) pressed. */
	public static boolean isBack() {
		return isPressed(SOFT_RIGHT | CLEAR, true);
	}

	/** Left soft key pressed. */
	public static boolean isLeftSoft() {
		return isPressed(SOFT_LEFT, true);
	}

	/** Right soft key pressed. */
	public static boolean isRightSoft() {
		return isPressed(SOFT_RIGHT, true);
	}

	/** Up (or 2) is held down. */
	public static synchronized boolean isScrollUp() {
		// Reads held, not pressed, so the answer stays true on every frame while the key is down
		// and nothing is consumed.
		return (held & UP) != 0;
	}

	/** Down (or 8) is held down. */
	public static synchronized boolean isScrollDown() {
		return (held & DOWN) != 0;
	}

	/** Any key pressed; all pending presses are used up. */
	public static synchronized boolean isAnyKey() {
		boolean result = pressed != 0;
		// Clears every pending press, including those that a later, more specific query would have
		// reported.
		pressed = 0;
		return result;
	}
}
