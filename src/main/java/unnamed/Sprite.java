/*
 * Plays a .an animation over a shared image. load reads or reuses the animation and image,
 * setAction picks an action, update advances its steps, and paint or draw shows the current frame.
 * Parsed animations live in DrawUtil.cache, so sprites that load the same name share one Data, and
 * nothing may change it in place. Mirroring never alters the stored frames: getRect returns a new
 * flipped copy, which drawing uses together with TRANS_MIRROR.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite player: the speaker portrait, the key hint, the emote bubbles, battle weapons
 * and effects; Actor (map characters) and Fighter (combatants) extend it.
 * <p>
 * load(anim, image, palette) reads the animation {@code /action/<anim>.an} and the image
 * {@code /action/<image>.p} (a plain PNG, through DrawUtil.loadImage). Both are kept in
 * DrawUtil.cache under their full path. The palette argument is not used.
 * <p>
 * The .an file, big-endian as DataInputStream reads it:
 * <pre>
 * int16 boxW, int16 boxH     hit box of a map character (Actor.width/height), 0 0 for other sprites
 * int16 frameCount
 * frameCount x { int16 x, y, w, h           source rectangle in the image
 *                int16 offsetX, offsetY     where that rectangle's top-left is drawn, relative to
 *                                           the sprite's point (x,y) }
 * int16 actionCount
 * actionCount x { int16 n                   steps in the action
 *                 int8  loop                1 = starts again after the last step,
 *                                           0 = stays on the last step (isFinished)
 *                 n x { int16 frameId, int8 hit (1 = hit frame) } }
 * </pre>
 * Every step is shown for frameDelay + 1 update() calls. Drawn mirrored, a frame is flipped
 * about the sprite's point: it covers x - offsetX - w .. x - offsetX. Battles see a hit only
 * after the first update of the action, so hit steps start at step 1.
 */
public class Sprite {

	/** Extra update() calls each step is held: a step lasts frameDelay + 1 calls. */
	static int frameDelay = 1;

	/** The sprite's point: where the frame offsets are measured from. */
	public int x, y;
	/** Draw mirrored (paint). */
	public boolean flipped;
	/** 1 = a battle shows an hp bar over it. */
	public int displayType;

	/** The loaded animation, null before load and after release. */
	public Data animation;
	/**
	 * Loaded through DrawUtil.loadImage. Frames cut their source rectangles out of this image.
	 */
	Image image;

	/** Current action, step in that action, and update() calls spent on that step. */
	public int action;
	public int frame;
	public int frameCounter;
	/**
	 * Set by update when a non-looping action runs past its last step. Only setAction and load
	 * clear it.
	 */
	boolean finished;

	/**
	 * Loads the animation and its image; the action is kept and restarted.
	 */
	public void load(String anim, String img, String palette) {
		// The cache key is this full path, so two sprites load the same Data only when their
		// animation names match.
		String path = "/action/" + anim + ".an";
		animation = (Data) DrawUtil.cache.get(path);
		if (animation == null) {
			// Parsed only on a cache miss. Whatever readData returns is stored, so a later load
			// gets the same object back.
			animation = readData(path);
			DrawUtil.cache.put(path, animation);
		}
		image = DrawUtil.loadImage("/action/" + img + ".p");
		// The action number is kept, so it must still be valid for the new animation.
		frame = 0;
		frameCounter = 0;
		finished = false;
	}

	/**
	 * Reads the .an layout field by field, in the order of the class comment. Every count is an
	 * int16, so each array is sized straight from the stream.
	 */
	private Data readData(String path) {
		Data data = new Data();
		DataInputStream dis = null;
		try {
			// If the resource is missing, the stream reads below throw, the exception is caught,
			// and the partly filled Data is returned.
			InputStream in = getClass().getResourceAsStream(path);
			dis = new DataInputStream(in);
			data.boxW = dis.readShort();
			data.boxH = dis.readShort();
			data.frames = new Rect[dis.readShort()];
			for (int i = 0; i < data.frames.length; i++) {
				Rect r = new Rect();
				r.x = dis.readShort();
				r.y = dis.readShort();
				r.width = dis.readShort();
				r.height = dis.readShort();
				r.offsetX = dis.readShort();
				r.offsetY = dis.readShort();
				data.frames[i] = r;
			}
			data.actions = new Action[dis.readShort()];
			for (int i = 0; i < data.actions.length; i++) {
				Action a = new Action();
				a.frameCount = dis.readShort();
				// Any loop byte other than 1 means the action stays on its last step.
				a.loop = dis.readByte() == 1;
				a.frameIds = new short[a.frameCount];
				a.hits = new boolean[a.frameCount];
				for (int j = 0; j < a.frameCount; j++) {
					a.frameIds[j] = dis.readShort();
					a.hits[j] = dis.readByte() == 1;
				}
				data.actions[i] = a;
			}
		} catch (Exception e) {
			// Arrays not yet reached keep their default null, and the returned Data holds only the
			// fields read before the error.
			System.out.println("sprite " + path + ": " + e);
		} finally {
			try {
				if (dis != null) dis.close();
			} catch (Exception e) {
			}
		}
		// Always returns a Data object, never null, even after a failed read.
		return data;
	}

	/** Starts action a from its first step. */
	public void setAction(int a) {
		action = a;
		frame = 0;
		frameCounter = 0;
		// Resetting frameCounter makes the first step last a full frameDelay + 1 calls, like every
		// later step.
		finished = false;
	}

	/** One tick: moves to the next step every frameDelay + 1 calls. */
	public void update() {
		frameCounter++;
		// With frameDelay 1, the first call lifts the counter to 1 and nothing happens. The second
		// lifts it to 2, which is greater than 1, so the step advances. Each step therefore lasts
		// 2 calls.
		if (frameCounter > frameDelay) {
			frameCounter = 0;
			Action a = animation.actions[action];
			if (frame < a.frameCount - 1) {
				frame++;
			} else if (a.loop) {
				frame = 0;
			} else {
				// frame stays on the last step, and every later call only sets finished again.
				finished = true;
			}
		}
	}

	/** True once a non-looping action has shown its last step for its full time. */
	public boolean isFinished() {
		return finished;
	}

	/** True on the first update() call of a hit step, so each hit is seen once. */
	public boolean isHitFrame() {
		// frameCounter is 0 only on the call that entered the step, or straight after setAction.
		// Checking it makes a hit step report true once, not for every call it is shown.
		return !finished && frameCounter == 0 && animation.actions[action].hits[frame];
	}

	/** Number of hit steps in the current action. */
	public int getHitCount() {
		return getHitFrames().length;
	}

	/** The step numbers of the hit steps in the current action. */
	public int[] getHitFrames() {
		Action a = animation.actions[action];
		int n = 0;
		// Two passes over the action: the first counts the hit steps so the array can be sized
		// exactly, and the second fills it in step order.
		for (int i = 0; i < a.frameCount; i++) {
			if (a.hits[i]) n++;
		}
		int[] steps = new int[n];
		n = 0;
		for (int i = 0; i < a.frameCount; i++) {
			if (a.hits[i]) steps[n++] = i;
		}
		return steps;
	}

	/** The current frame as stored (offsets unmirrored). */
	public Rect frame() {
		// Steps hold frame ids, so several steps or actions can reuse one stored rectangle.
		return animation.frames[animation.actions[action].frameIds[frame]];
	}

	/** The current frame as drawn, mirrored when flipped. */
	public Rect getCurrentRect() {
		return animation.getRect(frame(), flipped);
	}

	/** Draws at (x,y) honouring flipped. */
	public void paint(Graphics g) {
		draw(g, x, y, flipped);
	}

	/** Draws at (x,y), mirrored when flip is set. */
	public void draw(Graphics g, boolean flip) {
		draw(g, x, y, flip);
	}

	/** Draws the current frame with its offsets taken from (px,py). */
	public void draw(Graphics g, int px, int py, boolean flip) {
		Rect f = frame();
		Rect r = animation.getRect(f, flip);
		// TRANS_MIRROR flips the source region within its own box. The draw position comes from
		// the mirrored offset, so the flipped frame lands on the other side of the sprite's point.
		g.drawRegion(image, f.x, f.y, f.width, f.height,
				flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
				px + r.offsetX, py + r.offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/** Drops the animation and image. */
	public void release() {
		animation = null;
		image = null;
	}

	/** Animation data of one .an file; shared by every sprite that loads it. */
	static final class Data {
		int boxW, boxH;
		public Rect[] frames;
		public Action[] actions;

		/** The rectangle of frame f as drawn, mirrored about the sprite's point when flip. */
		public Rect getRect(Rect f, boolean flip) {
			// Unflipped, the stored Rect itself is returned, and callers must not change it
			// because the cache shares it. Flipped, a new copy is made.
			if (!flip) return f;
			Rect r = new Rect();
			r.x = f.x;
			r.y = f.y;
			r.width = f.width;
			r.height = f.height;
			// Example: offsetX 2 and width 10 give -12, so the frame covers x-12 to x-2, the
			// unflipped x+2 to x+12 mirrored about x.
			r.offsetX = -f.offsetX - f.width;
			r.offsetY = f.offsetY;
			return r;
		}
	}

	/** One action: its steps (frame ids) and which of them hit. */
	static final class Action {
		public short frameCount;
		public short[] frameIds;
		boolean[] hits;
		boolean loop;
	}

	/** A frame: source rectangle in the image and draw offset from the sprite's point. */
	static final class Rect {
		public int x, y, width, height, offsetX, offsetY;
	}
}
