/*
 * Turns strings into outlined images built from a 1-bit glyph file. The glyph data and the image
 * cache are static and shared. An instance holds only the two colours, and these go into every
 * cache key, so the same text in other colours is a separate image. drawString and drawBold both
 * go through render, which returns a cached image or builds one, so prepare only builds images
 * ahead of drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font for the labels drawn over the menus (soft-key labels, menu tabs, status labels,
 * ListMenu rows with useBitmapFont set).
 * <p>
 * File /zz.bin, big-endian (DataInputStream):
 * <pre>
 *   int16 glyphW, int16 glyphH, int32 count,
 *   count x { char (readChar), glyphH * ceil(glyphW / 8) bytes: one row after the other,
 *             1 bit per pixel, most significant bit = leftmost pixel }
 * </pre>
 * The font is monospaced: every character is glyphW wide (so a string is length * glyphW wide);
 * characters not in the file are drawn as blanks. tools/gen_font.py writes the file.
 * <p>
 * Use: setColors(textARGB, outlineARGB), prepare(s) (or prepareBold(s)), then drawString(g, s, x, y)
 * (or drawBold). prepare renders s once in the current colours into an image with a 1-pixel
 * outline; the images are kept in a shared cache until clear(). The glyph data is shared by all
 * instances and read once; dispose() releases it.
 */
public final class BitmapFont {
	/** Width of every glyph in pixels. */
	public static int glyphWidth = 12;
	/** Height of every glyph in pixels. */
	public static int glyphHeight = 12;
	/** Height of a line of text drawn with this font, outline included. */
	public static int lineHeight = 14;

	/** Path of the loaded file, null while nothing is loaded. */
	static String loadedPath;
	/** Character -> Integer offset of its rows in {@link #bitmaps}. */
	static Hashtable offsets;
	static byte[] bitmaps;
	/**
	 * Bytes per glyph row, ceil(glyphWidth / 8): a 12-pixel row takes 2 bytes.
	 */
	static int bytesPerRow;
	/** Rendered strings: key built by {@link #key} -> Image. */
	static Hashtable rendered = new Hashtable();

	int textColor = 0xFFFFFFFF;
	int outlineColor = 0xFF000000;

	/** Reads the font file at {@code path}; the data is shared, so a second load is free. */
	public void load(String path) {
		// After dispose, offsets is null, so the same path is read again.
		if (offsets != null && path.equals(loadedPath))
			return;
		DataInputStream dis = null;
		try {
			InputStream in = getClass().getResourceAsStream(path);
			if (in == null)
				throw new RuntimeException("font " + path + " not found");
			dis = new DataInputStream(in);
			int w = dis.readShort();
			int h = dis.readShort();
			int count = dis.readInt();
			int rowBytes = (w + 7) / 8;
			// For a 12 x 12 font this gives 2 bytes per row and 24 bytes per glyph, so glyph i
			// starts at offset i * 24.
			int glyphBytes = rowBytes * h;
			Hashtable table = new Hashtable();
			byte[] data = new byte[count * glyphBytes];
			for (int i = 0; i < count; i++) {
				char c = dis.readChar();
				dis.readFully(data, i * glyphBytes, glyphBytes);
				// A character listed twice keeps the later offset.
				table.put(new Character(c), new Integer(i * glyphBytes));
			}
			// The statics change only after the whole file has been read, so a read error leaves
			// the previous font in use.
			glyphWidth = w;
			glyphHeight = h;
			lineHeight = h + 2;
			bytesPerRow = rowBytes;
			bitmaps = data;
			offsets = table;
			loadedPath = path;
			// Images rendered with the previous glyphs or size would be stale.
			rendered.clear();
		} catch (java.io.IOException e) {
			throw new RuntimeException("font " + path + ": " + e);
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (java.io.IOException e) {
			}
		}
	}

	/** Sets the text and outline colours (ARGB). */
	public void setColors(int text, int outline) {
		textColor = text;
		outlineColor = outline;
	}

	/** Renders {@code s} in the current colours, ready for drawString. */
	public void prepare(String s) {
		render(s, false);
	}

	/** Renders {@code s} in bold in the current colours, ready for drawBold. */
	public void prepareBold(String s) {
		render(s, true);
	}

	/** Draws {@code s} with its top-left glyph corner at (x, y). */
	public void drawString(Graphics g, String s, int x, int y) {
		// Drawn one pixel up and left because the image has a one-pixel outline margin around the
		// glyphs.
		g.drawImage(render(s, false), x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws {@code s} in bold with its top-left glyph corner at (x, y). */
	public void drawBold(Graphics g, String s, int x, int y) {
		g.drawImage(render(s, true), x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
	}

	/** Width of {@code s} in pixels (monospaced: length * glyphWidth). */
	public static int stringWidth(String s) {
		// This ignores the outline margin and the extra column that bold adds.
		return s.length() * glyphWidth;
	}

	/** Drops the rendered strings (the glyph data stays). */
	public static void clear() {
		rendered.clear();
	}

	/** Releases the glyph data and the rendered strings. */
	public void dispose() {
		rendered.clear();
		offsets = null;
		bitmaps = null;
		loadedPath = null;
	}

	private String key(String s, boolean bold) {
		// For example, bold "OK" in white on black gives "Bffffffff,ff000000,OK".
		return new StringBuffer().append(bold ? 'B' : 'N').append(Integer.toHexString(textColor)).append(',')
				.append(Integer.toHexString(outlineColor)).append(',').append(s).toString();
	}

	/**
	 * Returns the image of {@code s} in the current colours, from the cache or newly rendered. The
	 * image is one pixel larger than the text on every side for the outline; bold adds one more
	 * column, each glyph being drawn twice one pixel apart.
	 */
	private Image render(String s, boolean bold) {
		String k = key(s, bold);
		Image img = (Image) rendered.get(k);
		if (img != null)
			return img;
		int extra = bold ? 1 : 0;
		// For "OK" with 12-pixel glyphs: 2 * 12 + 2 = 26 wide, 27 in bold, and 14 high.
		int w = s.length() * glyphWidth + 2 + extra;
		int h = glyphHeight + 2;
		boolean[] ink = new boolean[w * h];
		// Without glyph data the result is a fully transparent image of the right size.
		if (offsets != null) {
			for (int i = 0; i < s.length(); i++) {
				Integer off = (Integer) offsets.get(new Character(s.charAt(i)));
				if (off == null)
					continue;
				int base = off.intValue();
				int gx = 1 + i * glyphWidth;
				for (int row = 0; row < glyphHeight; row++) {
					for (int col = 0; col < glyphWidth; col++) {
						// Pixel col sits in byte col >> 3 under mask 0x80 >> (col & 7), so col 9
						// reads byte 1 with mask 0x40.
						int b = bitmaps[base + row * bytesPerRow + (col >> 3)];
						if ((b & (0x80 >> (col & 7))) != 0) {
							// Row and column are shifted by 1 for the outline margin. The bold
							// copy at col + 1 still fits because the image has an extra column.
							ink[(row + 1) * w + gx + col] = true;
							if (bold)
								ink[(row + 1) * w + gx + col + 1] = true;
						}
					}
				}
			}
		}
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = y * w + x;
				// A blank pixel next to ink, horizontally or vertically, becomes outline. All
				// other blank pixels stay 0, which is fully transparent because the image is
				// created with alpha.
				if (ink[p]) {
					argb[p] = textColor;
				} else if ((x > 0 && ink[p - 1]) || (x < w - 1 && ink[p + 1]) || (y > 0 && ink[p - w])
						|| (y < h - 1 && ink[p + w])) {
					argb[p] = outlineColor;
				}
			}
		}
		img = Image.createRGBImage(argb, w, h, true);
		// Labels change seldom; a full cache is simply started again.
		if (rendered.size() > 200)
			rendered.clear();
		rendered.put(k, img);
		return img;
	}
}
