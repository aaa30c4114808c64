/*
 * Collects the static helpers the screens share. Images go through loadImage into the shared
 * cache, and releaseImages later removes only the Image entries. Random numbers come from one
 * shared Random that update advances once per frame. The frame and digit helpers each save the
 * caller's clip, set their own box, draw through drawRegion (which cuts source rectangles to the
 * image) and then restore the clip.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static helpers: resources and images (with a cache), random numbers, string split, rectangle
 * test, and the drawing helpers of the screens.
 * <p>
 * Image paths: loadImage(name, 1, palette) reads "/ui/" + name + ".p", loadImage(name, 2, palette)
 * reads "/map/" + name (the name already ends in ".p"), loadImage(path) reads the path as given
 * (sprite images are "/action/&lt;img&gt;.p"). Every .p (and .png) file is a plain PNG. Images are
 * kept in {@link #cache}, keyed by the full path. A missing image stops with an exception naming
 * the path.
 * <p>
 * Image layouts the drawing helpers expect (cw, ch = corner size passed by the caller; dw = digit
 * width passed by the caller; all cells from the top-left corner of the image):
 * <ul>
 * <li>drawFrame (window frame, e.g. kuang_1 with corner 10): nine-slice, 3 x 3 cells of cw x ch
 * (image 3cw x 3ch). Row 0: top-left corner, top edge, top-right corner; row 1: left edge, (unused
 * centre), right edge; row 2: bottom-left corner, bottom edge, bottom-right corner. Edges are
 * tiled, the inside is filled with the fill colour.</li>
 * <li>drawTiledFrame (symmetric frame, e.g. gamemenu_top with corner 53, kuang_3 with corner 7):
 * one quarter, 2 x 2 cells of cw x ch (image 2cw x 2ch): (0,0) top-left corner, (1,0) top edge,
 * (0,1) left edge, (1,1) unused. The other corners and edges are the same cells mirrored; edges
 * are tiled, the inside is filled with the fill colour.</li>
 * <li>drawNumber / drawRatio (digit strip, e.g. number00 at 6 px): the cells "0123456789/" side by
 * side, each dw wide and as high as the image (image 11dw x any height). drawNumber uses cells
 * 0-9, drawRatio also the "/" of cell 10.</li>
 * <li>drawTile (tile sheet of a map): tiles of tileW x tileH, numbered row by row from 0 at the
 * top-left; the sheet is a whole number of tiles wide.</li>
 * <li>drawImage, drawSprite, drawRegion: the image or region as it is.</li>
 * </ul>
 * The frame and digit-strip helpers draw in full whatever clip the caller left, and give that clip
 * back when done.
 * Transform codes are those of javax.microedition.lcdui.game.Sprite (0 none, 1 mirror + rot180
 * (vertical flip), 2 mirror, 3 rot180, 4 mirror + rot270, 5 rot90, 6 rot270, 7 mirror + rot90).
 */
public final class DrawUtil {
	/** Loaded resources keyed by full path ("/ui/kuang_1.p", "/action/hero.p", ...). */
	public static Hashtable cache = new Hashtable();

	/**
	 * One generator serves every random call. Because update also draws from it, results depend on
	 * how many frames have passed.
	 */
	static Random rnd = new Random();

	private static final int TL = Graphics.TOP | Graphics.LEFT;

	private DrawUtil() {
	}

	// ===== resources =====

	/** Reads {@code in} to its end and closes it. */
	public static byte[] readAll(InputStream in) throws IOException {
		// The finally block closes the stream even when a read fails.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Loads a named image: kind 1 = UI picture "/ui/" + name + ".p", kind 2 = map tile sheet
	 * "/map/" + name. The palette argument is not used (images ship in their final colours).
	 */
	public static Image loadImage(String name, int kind, String palette) {
		// Any kind other than 2 is treated as a UI picture: ("kuang_1", 1) reads "/ui/kuang_1.p".
		if (kind == 2)
			return loadImage("/map/" + name);
		return loadImage("/ui/" + name + ".p");
	}

	/** Loads the PNG image at {@code path} through the cache. */
	public static Image loadImage(String path) {
		// This uses an instanceof test rather than a null check because the cache may also hold
		// non-Image data under a path.
		Object cached = cache.get(path);
		if (cached instanceof Image)
			return (Image) cached;
		InputStream in = DrawUtil.class.getResourceAsStream(path);
		if (in == null)
			throw new RuntimeException("image not found: " + path);
		Image img;
		try {
			byte[] data = readAll(in);
			img = Image.createImage(data, 0, data.length);
		} catch (IOException e) {
			throw new RuntimeException("image " + path + ": " + e);
		}
		// Only a decoded image is cached, so a missing or broken resource throws every time it is
		// requested.
		cache.put(path, img);
		return img;
	}

	/** Drops the cached images (other cached data stays) and collects the garbage. */
	public static void releaseImages() {
		// Keys are gathered first and removed afterwards, so the table is not changed while it is
		// being enumerated.
		Vector keys = new Vector();
		for (Enumeration e = cache.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			if (cache.get(k) instanceof Image)
				keys.addElement(k);
		}
		for (int i = 0; i < keys.size(); i++)
			cache.remove(keys.elementAt(i));
		System.gc();
	}

	/** Collects the garbage after large data was dropped. */
	public static void cleanup() {
		System.gc();
	}

	// ===== numbers and strings =====

	/** A random int of any sign. */
	public static int random() {
		return rnd.nextInt();
	}

	/** A random int from min (inclusive) to max (exclusive); min when max <= min. */
	public static int random(int min, int max) {
		if (max <= min)
			return min;
		// >>> 1 clears the sign bit, so the modulo is never negative. With min 3 and max 7 this
		// gives 3 + (0..3), that is 3 to 6.
		return min + (rnd.nextInt() >>> 1) % (max - min);
	}

	/** Per-frame tick: draws one number, so the random sequence follows the player's timing. */
	public static void update() {
		rnd.nextInt();
	}

	/** Splits {@code s} at every {@code sep}: "3,7" gives {"3", "7"}; empty parts are kept. */
	public static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		int i;
		// "a,,b" gives {"a", "", "b"}, "a," gives {"a", ""}, and an empty string gives one empty
		// part.
		while ((i = s.indexOf(sep, start)) != -1) {
			parts.addElement(s.substring(start, i));
			start = i + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** True when the rectangles (x1, y1, w1, h1) and (x2, y2, w2, h2) overlap. */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The comparisons are strict: rectangles that only share an edge, or that have zero width
		// or height, do not overlap.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	// ===== images =====

	/** Draws the whole image with its top-left corner at (x, y) with a Sprite transform. */
	public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
		// The untransformed case uses plain drawImage; every other code goes through drawRegion
		// over the whole image.
		if (transform == Sprite.TRANS_NONE)
			g.drawImage(img, x, y, TL);
		else
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, TL);
	}

	/**
	 * Draws the region (sx, sy, sw, sh) of the image, cut to the image, transformed, with its
	 * top-left corner at (dx, dy). An empty region draws nothing.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy) {
		// Only the source is cut and the destination stays at (dx, dy): sx -2 with sw 10 becomes
		// sx 0 with sw 8, still drawn from dx.
		if (sx < 0) {
			sw += sx;
			sx = 0;
		}
		if (sy < 0) {
			sh += sy;
			sy = 0;
		}
		if (sx + sw > img.getWidth())
			sw = img.getWidth() - sx;
		if (sy + sh > img.getHeight())
			sh = img.getHeight() - sy;
		// A region wholly outside the image ends up with no width or height and is skipped instead
		// of being passed to Graphics.
		if (sw <= 0 || sh <= 0)
			return;
		g.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, TL);
	}

	/** Draws a whole object image of a sprite map at (x, y); code is its transform (0-7). */
	public static void drawSprite(Graphics g, Image img, int x, int y, int code) {
		// Only the low three bits count, so code 10 draws as 2 (mirrored).
		drawImage(g, img, x, y, code & 7);
	}

	/** Draws tile {@code index} of a sheet of tileW x tileH tiles at (x, y) with a transform (0-7). */
	public static void drawTile(Graphics g, Image sheet, int index, int tileW, int tileH, int transform, int x, int y) {
		// Tiles are indexed row by row: a 64-pixel sheet of 16-pixel tiles has 4 columns, so index
		// 6 is column 2, row 1, the cell at (32, 16).
		int cols = sheet.getWidth() / tileW;
		drawRegion(g, sheet, (index % cols) * tileW, (index / cols) * tileH, tileW, tileH, transform, x, y);
	}

	/**
	 * Window frame from a nine-slice skin (3 x 3 cells of cw x ch, see the top of the class): the
	 * inside is filled with fillColor, the corners drawn and the edge cells tiled along the sides.
	 */
	public static void drawFrame(Graphics g, Image skin, int cw, int ch, int fillColor, int x, int y, int w, int h) {
		// setClip replaces the caller's clip instead of narrowing it, so the whole frame is drawn.
		// The saved clip is set back at the end.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.setClip(x, y, w, h);
		g.setColor(fillColor);
		// The fill is inset by half a corner so that it reaches under the edges: x 0, w 100 and cw
		// 10 fill from 5 to 95.
		g.fillRect(x + cw / 2, y + ch / 2, w - cw, h - ch);
		// right and bottom are where the right column and the bottom row of cells start.
		int right = x + w - cw;
		int bottom = y + h - ch;
		// Edges are drawn before corners so the corners cover the ends of the tiled edges. The top
		// edge uses cell (1,0) and the bottom edge cell (1,2).
		tileAcross(g, skin, cw, 0, cw, ch, Sprite.TRANS_NONE, x + cw, right, y);
		tileAcross(g, skin, cw, 2 * ch, cw, ch, Sprite.TRANS_NONE, x + cw, right, bottom);
		// The left edge uses cell (0,1) and the right edge cell (2,1). Both run from below the top
		// corners down to the bottom corners.
		tileDown(g, skin, 0, ch, cw, ch, Sprite.TRANS_NONE, x, y + ch, bottom);
		tileDown(g, skin, 2 * cw, ch, cw, ch, Sprite.TRANS_NONE, right, y + ch, bottom);
		drawRegion(g, skin, 0, 0, cw, ch, Sprite.TRANS_NONE, x, y);
		drawRegion(g, skin, 2 * cw, 0, cw, ch, Sprite.TRANS_NONE, right, y);
		drawRegion(g, skin, 0, 2 * ch, cw, ch, Sprite.TRANS_NONE, x, bottom);
		drawRegion(g, skin, 2 * cw, 2 * ch, cw, ch, Sprite.TRANS_NONE, right, bottom);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Symmetric frame from a quarter skin (2 x 2 cells of cw x ch, see the top of the class): the
	 * inside is filled with fillColor; the corner and edge cells are drawn mirrored for the other
	 * sides, the edges tiled.
	 */
	public static void drawTiledFrame(Graphics g, Image skin, int cw, int ch, int fillColor, int x, int y, int w, int h) {
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.setClip(x, y, w, h);
		g.setColor(fillColor);
		g.fillRect(x + cw / 2, y + ch / 2, w - cw, h - ch);
		int right = x + w - cw;
		int bottom = y + h - ch;
		tileAcross(g, skin, cw, 0, cw, ch, Sprite.TRANS_NONE, x + cw, right, y);
		// The bottom edge is the top edge cell flipped vertically.
		tileAcross(g, skin, cw, 0, cw, ch, Sprite.TRANS_MIRROR_ROT180, x + cw, right, bottom);
		tileDown(g, skin, 0, ch, cw, ch, Sprite.TRANS_NONE, x, y + ch, bottom);
		// The right edge is the left edge cell mirrored.
		tileDown(g, skin, 0, ch, cw, ch, Sprite.TRANS_MIRROR, right, y + ch, bottom);
		drawRegion(g, skin, 0, 0, cw, ch, Sprite.TRANS_NONE, x, y);
		// One corner cell serves all four corners: mirrored for top-right, flipped vertically for
		// bottom-left, and turned 180 degrees for bottom-right.
		drawRegion(g, skin, 0, 0, cw, ch, Sprite.TRANS_MIRROR, right, y);
		drawRegion(g, skin, 0, 0, cw, ch, Sprite.TRANS_MIRROR_ROT180, x, bottom);
		drawRegion(g, skin, 0, 0, cw, ch, Sprite.TRANS_ROT180, right, bottom);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Repeats the cell (sx, sy, cw, ch) from x = from to x = to at y; the last copy is cut. */
	private static void tileAcross(Graphics g, Image skin, int sx, int sy, int cw, int ch, int transform, int from, int to, int y) {
		// For example, from 10 to 35 with cw 10: copies at 10 and 20 are drawn in full, and the
		// one at 30 is cut to 5 pixels.
		for (int px = from; px < to; px += cw) {
			int pw = to - px < cw ? to - px : cw;
			drawRegion(g, skin, sx, sy, pw, ch, transform, px, y);
		}
	}

	/** Repeats the cell (sx, sy, cw, ch) from y = from to y = to at x; the last copy is cut. */
	private static void tileDown(Graphics g, Image skin, int sx, int sy, int cw, int ch, int transform, int x, int from, int to) {
		for (int py = from; py < to; py += ch) {
			int ph = to - py < ch ? to - py : ch;
			drawRegion(g, skin, sx, sy, cw, ph, transform, x, py);
		}
	}

	/**
	 * Draws {@code value} with a digit strip (cells "0123456789/", each digitW wide) at (x, y),
	 * zero-padded to at least minDigits digits. A minus sign has no cell and is left out.
	 */
	public static void drawNumber(Graphics g, Image digits, int digitW, int minDigits, int value, int x, int y) {
		// The value is drawn without its sign and then padded: 7 with minDigits 3 becomes "007",
		// and -42 becomes "42".
		String s = String.valueOf(value < 0 ? -value : value);
		while (s.length() < minDigits)
			s = "0" + s;
		drawDigits(g, digits, digitW, s, x, y);
	}

	/** Draws "cur/max" with a digit strip (cells "0123456789/", each digitW wide) at (x, y). */
	public static void drawRatio(Graphics g, Image digits, int digitW, int cur, int max, int x, int y) {
		// Negative values show as 0, so cur -5 with max 100 draws "0/100".
		drawDigits(g, digits, digitW, (cur < 0 ? 0 : cur) + "/" + (max < 0 ? 0 : max), x, y);
	}

	private static void drawDigits(Graphics g, Image digits, int digitW, String s, int x, int y) {
		int h = digits.getHeight();
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// The clip is exactly the string's width and the strip's height, so nothing beyond the
		// last cell is drawn.
		g.setClip(x, y, s.length() * digitW, h);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// '/' maps to cell 10 and a digit to its own value, so '7' is the cell at 7 * digitW.
			int cell = c == '/' ? 10 : c - '0';
			drawRegion(g, digits, cell * digitW, 0, digitW, h, Sprite.TRANS_NONE, x + i * digitW, y);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	// ===== shapes and text =====

	/**
	 * Filled box with a one-pixel border: fillColor inside, borderColor around; rounded corners
	 * when {@code rounded} is set.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor, boolean rounded) {
		if (rounded) {
			g.setColor(fillColor);
			// The fill and the border both use an 8-pixel corner arc.
			g.fillRoundRect(x, y, w, h, 8, 8);
			g.setColor(borderColor);
			// w - 1 and h - 1 are used because the outline calls cover one pixel more than their
			// size, so this keeps the border inside the fill.
			g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
		} else {
			g.setColor(fillColor);
			g.fillRect(x, y, w, h);
			g.setColor(borderColor);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/**
	 * Draws {@code s} in the Graphics' current font, top-left at (x, y), in color with a one-pixel
	 * outline in outlineColor (the four neighbours).
	 */
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outlineColor) {
		// The four offset copies go first and the text last, so the text sits on top. The colour
		// is left set to color.
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, TL);
		g.drawString(s, x + 1, y, TL);
		g.drawString(s, x, y - 1, TL);
		g.drawString(s, x, y + 1, TL);
		g.setColor(color);
		g.drawString(s, x, y, TL);
	}

	/**
	 * Draws {@code s} top-left at (x, y) in color; mode 2 (the only one the game uses) adds an
	 * outline in edgeColor on all four sides, as drawOutlinedText.
	 */
	public static void drawShadowText(Graphics g, String s, int x, int y, int color, int edgeColor, int mode) {
		if (mode == 2) {
			drawOutlinedText(g, s, x, y, color, edgeColor);
			return;
		}
		// Any mode other than 2 draws the text plain, with no outline.
		g.setColor(color);
		g.drawString(s, x, y, TL);
	}
}
