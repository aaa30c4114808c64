/*
 * Turns a data row into a map character and holds all of its per-tick state. The constructor loads
 * the animation and image through the inherited loader, then takes the hit box from the loaded
 * animation. Movement code calls move and then playWalk or playStand each tick, and the monster
 * logic calls directionTo, canSee, isInRange and isAwayFromHome. setAction, setFlippedAction and
 * playAnimation share the inherited action and flipped state, so an animation restarts only when
 * the action or its mirroring changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A character on the tile map, made from an npc.tbd row: the animation is /action/&lt;birthplace&gt;.an,
 * the image /action/&lt;location&gt;.p, reserved names the talk script ("" = none), kind is the kind and
 * spiritRoot the state a kind-2 monster switches to when it touches the hero.
 * <p>
 * (x,y) is the top-left of the hit box (width x height, from the .an header); frames are drawn
 * with their offsets from that point. Directions: 0 up, 1 down, 2 left, 3 right. Actions 0-3 are
 * the walk cycles for those directions; standing shows the first step of that cycle. Actions from
 * 4 on are free for fixed poses (direction -1) and scripted animations.
 * <p>
 * Kinds: 0 hero, 1 talkable NPC with a script, 2 wandering monster (touch starts pushState),
 * 3 drawn first and never blocks, 4 follower (never blocks), 5 drawn last and never blocks,
 * 6 drawn first and blocks.
 */
public class Actor extends Sprite {

	/** Distances in pixels: a monster sees the hero within SIGHT and stays within HOME_RANGE. */
	static final int SIGHT = 80;
	/**
	 * The two tests are strict in opposite ways: a hero exactly SIGHT away on an axis is out of
	 * sight, while a monster exactly HOME_RANGE from home still counts as near it.
	 */
	static final int HOME_RANGE = 96;

	public String name;
	/** Image name; a new value is loaded the next time the actor is drawn. */
	public String imageName;
	String animName;
	String loadedImage;
	/** Script run when the hero talks to it, null if it does not talk. */
	public String script;
	public byte kind;
	public boolean visible = true;

	/** Hit box size; left/top is the drawn frame's top-left after updateBounds. */
	public int width, height, left, top;
	/** Pixels per step; milliseconds per step of a scripted move. */
	public int speed, frameTime;
	/** Facing; animDirection is the facing shown while lockDirection holds. */
	public byte direction, animDirection;
	/**
	 * While this is set, shownDirection keeps returning animDirection, so the actor can move one
	 * way while showing another facing.
	 */
	public boolean lockDirection;
	/** Set by move(), cleared every tick. */
	public boolean moved;
	/** Set when the hero could not step. */
	public boolean stopped;

	/** Scripted move: moveFrames steps in moveDirection, back and forth when loopMove. */
	public boolean moving, loopMove;
	public int moveDirection, moveStep, moveFrames;

	/** Scripted animation: timer steps left, then the actor turns to timedDirection. */
	public boolean timed;
	public int timer, timedDirection;

	/** Wandering monster: AI state and ticks in it, home point, respawn. */
	public int aiState, aiTimer, wanderDirection;
	public int homeX, homeY;
	public int respawnDelay, respawnTimer;
	public byte pushState;
	/** Bubble over a monster (action 0 alert, 1 idle) and its respawn animation. */
	public Sprite emote, spawnAnim;
	/**
	 * Extra sprites a kind-2 actor may be drawn with: renderMode 0/2 body, 4 alternate. Nothing
	 * sets them, so renderMode stays 1 (neither).
	 */
	public Sprite bodySprite, altSprite;
	public int renderMode = 1;

	public Actor(NpcData row) {
		name = row.name;
		animName = row.birthplace;
		imageName = row.location;
		// An empty reserved string leaves script null, and null is how a non-talking actor is
		// marked.
		if (row.reserved.length() > 0) {
			script = row.reserved;
		}
		kind = row.kind;
		pushState = row.spiritRoot;
		// load must run first, because width and height are read from the animation it sets.
		// Recording loadedImage afterwards keeps the first draw from loading the image again.
		load(animName, imageName, null);
		loadedImage = imageName;
		width = animation.boxW;
		height = animation.boxH;
		speed = kind == 2 ? 2 : 4;
		frameTime = GameMain.frameMillis;
		respawnDelay = 300;
		direction = 1;
		animDirection = 1;
		action = 1;
		emote = new Sprite();
		emote.load("npc_bq", "npc_bq", null);
		emote.setAction(1);
		spawnAnim = new Sprite();
		spawnAnim.load("spawn", "spawn", null);
	}

	/** Shows action a; the same action, unmirrored, goes on where it is. */
	public void setAction(int a) {
		// Restarting only on a new action or on leaving a mirrored one keeps a walk cycle running
		// from tick to tick. Clearing flipped afterwards makes draw show the action unmirrored.
		if (a != action || flipped) {
			super.setAction(a);
		}
		flipped = false;
	}

	/** Shows action a mirrored. */
	public void setFlippedAction(int a) {
		if (a != action || !flipped) {
			super.setAction(a);
		}
		flipped = true;
	}

	/** Plays action a for loops rounds, then turns to dirAfter (-1 removes the actor). */
	public void playAnimation(int a, int loops, int dirAfter) {
		super.setAction(a);
		flipped = false;
		timed = true;
		// Counts steps, not rounds: a 4-frame action played for 3 loops gives a timer of 12.
		timer = animation.actions[a].frameCount * loops;
		timedDirection = dirAfter;
	}

	/** True on the last tick of a step: the timer of a scripted animation counts steps. */
	public boolean isReady() {
		return frameCounter >= frameDelay;
	}

	/**
	 * Returns the direction whose walk cycle should be shown. With lockDirection set it ignores d,
	 * and a stored -1 makes the callers leave the action alone.
	 */
	private int shownDirection(int d) {
		if (!lockDirection) {
			animDirection = (byte) d;
		}
		return animDirection;
	}

	/** Walk cycle for direction d, one tick on. */
	public void playWalk(int d) {
		int a = shownDirection(d);
		// A running scripted animation or a negative (fixed-pose) direction keeps its current
		// action, but update still advances it.
		if (!timed && a >= 0) {
			setAction(a);
		}
		update();
	}

	/** First step of the walk cycle for d; a fixed pose or scripted animation goes on. */
	public void playStand(int d) {
		int a = shownDirection(d);
		if (!timed && a >= 0) {
			setAction(a);
			// Resetting frame and counter freezes the cycle on its first step. The else branch
			// lets a pose or animation keep playing.
			frame = 0;
			frameCounter = 0;
		} else {
			update();
		}
	}

	public void face(int d) {
		// Changes only the logical facing that canSee uses; the shown cycle follows on the next
		// playWalk or playStand.
		direction = (byte) d;
	}

	/** One step of speed pixels in direction d. */
	public void move(int d) {
		switch (d) {
		case 0:
			y -= speed;
			break;
		case 1:
			y += speed;
			break;
		case 2:
			x -= speed;
			break;
		case 3:
			x += speed;
			break;
		}
		moved = true;
	}

	public void setSpeed(int s) {
		speed = s;
	}

	public static int opposite(int d) {
		switch (d) {
		case 0:
			return 1;
		case 1:
			return 0;
		case 2:
			return 3;
		case 3:
			return 2;
		}
		return d;
	}

	/** The direction from this actor's point towards (px,py), along the longer axis. */
	public int directionTo(int px, int py) {
		int dx = px - x;
		int dy = py - y;
		// Ties go to the vertical axis: dx 5 and dy -5 give 0 (up), and the actor's own point
		// gives 1 (down).
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx < 0 ? 2 : 3;
		}
		return dy < 0 ? 0 : 1;
	}

	/** True if other is on the side this actor faces. */
	public boolean canSee(Actor other) {
		// Only the facing axis is compared, so an actor that is above but far to the side still
		// counts as seen when facing up. Equal coordinates give false.
		switch (direction) {
		case 0:
			return other.y < y;
		case 1:
			return other.y > y;
		case 2:
			return other.x < x;
		case 3:
			return other.x > x;
		}
		return false;
	}

	public boolean isInRange(Actor other) {
		return Math.abs(other.x - x) < SIGHT && Math.abs(other.y - y) < SIGHT;
	}

	public boolean isAwayFromHome() {
		return Math.abs(x - homeX) > HOME_RANGE || Math.abs(y - homeY) > HOME_RANGE;
	}

	/** True if the box (bx,by,bw,bh) overlaps the hit box. */
	public boolean overlaps(int bx, int by, int bw, int bh) {
		// The edges are half-open: a box that starts at x + width only touches the hit box, so the
		// result is false.
		return bx < x + width && x < bx + bw && by < y + height && y < by + bh;
	}

	/** left/top of the frame as drawn. */
	public void updateBounds() {
		Rect r = getCurrentRect();
		left = x + r.offsetX;
		top = y + r.offsetY;
	}

	/**
	 * Draws the actor with its hit box at (px,py); a monster also shows its emote while waiting
	 * or alerted, and its respawn animation.
	 */
	public void draw(Graphics g, int px, int py, boolean flip) {
		if (!imageName.equals(loadedImage)) {
			load(animName, imageName, null);
			loadedImage = imageName;
		}
		if (!visible) {
			return;
		}
		// flip and flipped combine as an exclusive or, so a mirrored action drawn with flip set
		// appears unmirrored.
		super.draw(g, px, py, flip != flipped);
		if (kind == 2) {
			// State 4 shows the respawn animation centred on the hit box. States 0 and 2 show the
			// emote 6 pixels left of the box centre and 2 pixels above the frame's top.
			if (aiState == 4) {
				spawnAnim.draw(g, px + width / 2, py + height / 2, false);
			} else if (aiState == 0 || aiState == 2) {
				emote.draw(g, px + width / 2 - 6, py + getCurrentRect().offsetY - 2, false);
			}
		}
	}
}
