/*
 * Lays out and paints text on a fixed character grid with inline colour markup: "<hex>" sets the
 * colour and '^' restores the default. A set method picks one of four modes: setPlain 0 (static),
 * setTyping 1 (revealed character by character), setScrolling 2 (lines roll upward) or setMarquee
 * 3 (one line slides left). setText or wrapText then fills lines, and paint, called each frame,
 * advances that mode's counters as it draws. Scroll offsets are in tenths of a pixel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RichText {
	public String text;
	public String lines[];
	public int color;
	public int defaultColor;
	public int outlineColor;
	public int wrapWidth;
	public int contentHeight;
	public int charSpacing;
	public int lineSpacing;
	public int charAdvance;
	public int lineAdvance;
	/**
	 * Every character advances by this one cell width. Both values are read from GameMain.font
	 * when the class loads, so that font must exist by then.
	 */
	public static final int CHAR_WIDTH = GameMain.font.charWidth('\u9177');
	public static final int LINE_HEIGHT = GameMain.font.getHeight();
	/**
	 * 0 none, 1 shadow one pixel down and right, 2 outline on four sides, drawn in outlineColor.
	 */
	public int outlineMode;
	public int scrollMode;
	public int charCounter;
	/**
	 * Typing state. Each character takes typeSpeed paint calls, counted in charCounter. typedIndex
	 * is the position of the character being revealed in row doneCount, and typedX is the revealed
	 * width in pixels.
	 */
	public int typeSpeed;
	public int typedIndex;
	public int typedX;
	public int doneCount;
	public int clipHeight;
	public int clipWidth;
	public int scrollSpeed;
	public int scrollOffset;
	public int loadedRow;

	{
		color = 0xffffff;
		defaultColor = 0xffffff;
		outlineColor = 0;
		wrapWidth = 0;
		contentHeight = 0;
		charSpacing = 0;
		lineSpacing = 0;
		charAdvance = 0;
		lineAdvance = 0;
		outlineMode = 0;
		scrollMode = 0;
		charCounter = 0;
		typeSpeed = 3;
		typedIndex = 0;
		typedX = 0;
		doneCount = 0;
		clipHeight = 0;
		clipWidth = 0;
		scrollSpeed = 15;
		scrollOffset = 0;
		loadedRow = 0;
	}
	public RichText() {
		charAdvance = CHAR_WIDTH + charSpacing;
		lineAdvance = LINE_HEIGHT + lineSpacing;
	}

	public final void setText(String value) {
		text = value;
		String single[] = new String[1];
		single[0] = value;
		charAdvance = CHAR_WIDTH + charSpacing;
		lineAdvance = LINE_HEIGHT + lineSpacing;
		wrapWidth = measureWidth(value);
		lines = single;
	}

	/**
	 * Splits the text into lines no wider than maxWidth. '`' acts as a line
	 * break, "<rrggbb>" switches colour and '^' restores the default colour.
	 */
	public final String[] wrapText(String raw, int maxWidth) {
		String s = raw.replace('`', '\n');
		text = s;
		// A marquee needs one line, so the text stays whole; setMarquee must therefore run before
		// this call.
		if (scrollMode == 3) {
			String single[] = new String[1];
			single[0] = s;
			charAdvance = CHAR_WIDTH + charSpacing;
			lineAdvance = LINE_HEIGHT + lineSpacing;
			wrapWidth = measureWidth(s);
			lines = single;
			return single;
		}
		charAdvance = CHAR_WIDTH + charSpacing;
		lineAdvance = LINE_HEIGHT + lineSpacing;
		wrapWidth = maxWidth;
		int lineStart = 0;
		int breakIndex = 0;
		int lineWidth = 0;
		Vector wrapped = new Vector();
		String defaultTag;
		// Default colour as a tag, e.g. "<ffffff>". Each line is prefixed with the tag active
		// where it starts, because drawLine parses each line on its own.
		String currentTag = defaultTag = (new StringBuffer("<")).append(Integer.toString(defaultColor, 16)).append(">").toString();
		String linePrefix = defaultTag;
		boolean inTag = false;
		int tagStart = 0;
		for (int pos = 0; pos < s.length(); pos++) {
			if (s.charAt(pos) == '<') {
				tagStart = pos;
				inTag = true;
			} else if (s.charAt(pos) == '>') {
				currentTag = s.substring(tagStart, pos + 1);
				tagStart = 0;
				inTag = false;
			} else if (s.charAt(pos) == '^') {
				currentTag = defaultTag;
			} else if (!inTag) {
				lineWidth += charAdvance;
				// The character that reaches maxWidth opens the next line. Example: with
				// charAdvance 12 and maxWidth 48, the fourth character brings the width to 48, so
				// the line keeps three and the next starts at width 12. A newline is dropped and
				// the next line starts at 0.
				if (lineWidth >= maxWidth || s.charAt(pos) == '\n') {
					breakIndex = pos;
					wrapped.addElement((new StringBuffer(linePrefix)).append(
							s.substring(lineStart, breakIndex)).toString());
					lineStart = pos;
					if (s.charAt(breakIndex) == '\n')
						lineStart++;
					lineWidth = charAdvance;
					if (s.charAt(breakIndex) == '\n')
						lineWidth = 0;
					linePrefix = currentTag;
				}
			}
		}

		// Emits the text after the last break, or everything if nothing broke; an empty string
		// gives no lines.
		if (breakIndex < s.length()) {
			if (s.charAt(breakIndex) == '\n')
				breakIndex++;
			wrapped.addElement((new StringBuffer(linePrefix)).append(
					s.substring(breakIndex, s.length())).toString());
		}
		String result[] = new String[wrapped.size()];
		for (int l1 = 0; l1 < wrapped.size(); l1++) {
			result[l1] = (String) wrapped.elementAt(l1);
			if (l1 != wrapped.size() - 1 && result[l1].charAt(0) == '\n')
				result[l1] = result[l1].substring(1, result[l1].length());
		}

		contentHeight = result.length * (LINE_HEIGHT + lineSpacing);
		lines = result;
		return result;
	}

	/**
	 * In typing mode the clip is typedX wide and drawing stops at typedIndex. After typeSpeed
	 * calls the index moves on. Finishing the last character raises doneCount and resets the
	 * cursor for the next row.
	 */
	private void drawLine(Graphics graphics, String line, int x, int y, boolean typing) {
		int penX = x;
		if (typing)
			graphics.setClip(x - 2, y - 1, typedX + 2, LINE_HEIGHT + 2);
		else if (scrollMode == 0)
			graphics.setClip(x - 1, y - 1, wrapWidth + 2, LINE_HEIGHT + 2);
		if (line.indexOf('<') != -1 || line.indexOf('^') != -1) {
			int inTag = 0;
			int tagStart = 0;
			for (int pos = 0; pos < line.length(); pos++)
				if (line.charAt(pos) == '<') {
					tagStart = pos;
					inTag = 1;
				} else if (line.charAt(pos) == '>') {
					int tagEnd = pos;
					// Tag contents must be hex, or Integer.parseInt throws NumberFormatException.
					color = Integer.parseInt(line.substring(tagStart + 1, tagEnd), 16);
					// A tag reached by the cursor is skipped whole, as it has no width to reveal.
					if (typing && typedIndex < pos) {
						typedIndex += (tagEnd - tagStart) + 1;
						if (pos == line.length() - 1) {
							doneCount++;
							typedX = 0;
							typedIndex = 0;
						}
					}
					tagStart = 0;
					inTag = 0;
				} else if (line.charAt(pos) == '^') {
					color = defaultColor;
					if (typing && typedIndex <= pos) {
						typedIndex++;
						if (pos == line.length() - 1) {
							doneCount++;
							typedX = 0;
							typedIndex = 0;
						}
					}
				} else if (inTag != 1) {
					drawGlyph(graphics, line.charAt(pos), penX, y);
					penX += charAdvance;
					if (typing && pos == typedIndex) {
						charCounter++;
						if (charCounter == typeSpeed) {
							typedX += charAdvance;
							typedIndex++;
							charCounter = 0;
							if (pos == line.length() - 1) {
								doneCount++;
								typedX = 0;
								typedIndex = 0;
								return;
							}
						}
						break;
					}
				}

		} else {
			for (int pos = 0; pos < line.length(); pos++) {
				drawGlyph(graphics, line.charAt(pos), penX, y);
				penX += charAdvance;
				if (typing && typedIndex == pos) {
					typedX = penX;
					charCounter++;
					if (charCounter == typeSpeed) {
						typedIndex++;
						charCounter = 0;
						if (pos == line.length() - 1) {
							doneCount++;
							typedX = 0;
							typedIndex = 0;
							return;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Mode 1 draws the finished rows plus the row being typed, then stops. Modes 2 and 3 shift
	 * text by scrollOffset / 10 inside a clipHeight-tall or clipWidth-wide box.
	 */
	public final void paint(Graphics graphics, int x, int y) {
		if (scrollMode == 2) {
			scrollOffset += scrollSpeed;
			// Once the text has moved up its full height it restarts clipHeight px lower,
			// re-entering from the bottom. With scrollSpeed 15 it moves 1.5 px per call.
			if (scrollOffset > contentHeight * 10)
				scrollOffset = -clipHeight * 10;
		} else if (scrollMode == 3) {
			scrollOffset += scrollSpeed;
			// Once the line has slid its full width left it restarts clipWidth px to the right.
			if (scrollOffset > wrapWidth * 10)
				scrollOffset = -clipWidth * 10;
		}
		for (int row = 0; row < lines.length; row++)
			if (scrollMode == 0)
				drawLine(graphics, lines[row], x, y + lineAdvance * row, false);
			else if (scrollMode == 1) {
				boolean typing = row == doneCount;
				drawLine(graphics, lines[row], x, y + lineAdvance * row, typing);
				if (typing)
					return;
			} else if (scrollMode == 2) {
				graphics.setClip(x - 1, y - 1, wrapWidth + 2, clipHeight);
				drawLine(graphics, lines[row], x, (y + lineAdvance * row)
						- scrollOffset / 10, false);
			} else if (scrollMode == 3) {
				graphics.setClip(x - 1, y - 1, clipWidth + 2, LINE_HEIGHT + 2);
				drawLine(graphics, lines[0], x - scrollOffset / 10, y, false);
			}

	}

	/**
	 * Draws rowCount lines from row first, the first at y, cut to the rows left: 10 lines, first 8
	 * and rowCount 5 draw 2. Modes 2 and 3 draw nothing here.
	 */
	public final void paintRange(Graphics graphics, int x, int y, int first, int rowCount) {
		if (rowCount + first > lines.length - 1)
			rowCount = lines.length - first;
		for (int row = first; row < first + rowCount; row++)
			if (scrollMode == 0)
				drawLine(graphics, lines[row], x, y + lineAdvance * (row - first),
						false);
			else if (scrollMode == 1) {
				boolean typing = row == doneCount;
				drawLine(graphics, lines[row], x, y + lineAdvance * (row - first),
						typing);
				if (typing)
					return;
			}

	}

	/**
	 * Centres each glyph in a CHAR_WIDTH cell; outline copies go first so the main colour stays on
	 * top.
	 */
	private void drawGlyph(Graphics graphics, char c, int x, int y) {
		int drawX = x + (CHAR_WIDTH - GameMain.font.charWidth(c)) / 2;
		if (outlineMode == 1) {
			graphics.setColor(outlineColor);
			graphics.drawChar(c, drawX + 1, y + 1, 0);
		} else if (outlineMode == 2) {
			graphics.setColor(outlineColor);
			graphics.drawChar(c, drawX + 1, y, 0);
			graphics.drawChar(c, drawX - 1, y, 0);
			graphics.drawChar(c, drawX, y + 1, 0);
			graphics.drawChar(c, drawX, y - 1, 0);
		}
		graphics.setColor(color);
		graphics.drawChar(c, drawX, y, 0);
	}

	/**
	 * outlineColor changes only when an outline mode is chosen; default and current colour both
	 * become textColor.
	 */
	public final void setPlain(int mode, int textColor, int edgeColor) {
		scrollMode = 0;
		outlineMode = mode;
		if (outlineMode == 0) {
			color = defaultColor = textColor;
		} else {
			color = textColor;
			defaultColor = textColor;
			outlineColor = edgeColor;
		}
	}

	public final void setTyping(int mode, int textColor, int edgeColor, int speed) {
		scrollMode = 1;
		outlineMode = mode;
		if (outlineMode == 0)
			color = defaultColor = textColor;
		else {
			color = textColor;
			defaultColor = textColor;
			outlineColor = edgeColor;
		}
		typeSpeed = speed;
		charCounter = 0;
		typedIndex = 0;
		typedX = 0;
		doneCount = 0;
	}

	public final void setScrolling(int mode, int textColor, int edgeColor, int visibleHeight) {
		scrollMode = 2;
		outlineMode = mode;
		if (outlineMode == 0)
			color = defaultColor = textColor;
		else {
			color = textColor;
			defaultColor = textColor;
			outlineColor = edgeColor;
		}
		clipHeight = visibleHeight;
		scrollOffset = -clipHeight * 10;
	}

	/**
	 * Starts the line visibleWidth px to the right; speed 0 keeps it still until scrollSpeed is
	 * set.
	 */
	public final void setMarquee(int mode, int textColor, int edgeColor, int visibleWidth, int speed) {
		scrollMode = 3;
		outlineMode = mode;
		if (outlineMode == 0)
			color = defaultColor = textColor;
		else {
			color = textColor;
			defaultColor = textColor;
			outlineColor = edgeColor;
		}
		clipWidth = visibleWidth;
		scrollOffset = -clipWidth * 10;
		scrollSpeed = speed;
	}

	/**
	 * Only visible characters count, each at charAdvance: "<ff0000>ab^" measures 2 * charAdvance.
	 */
	public final int measureWidth(String value) {
		int total = 0;
		boolean inTag = false;
		for (int pos = 0; pos < value.length(); pos++)
			if (value.charAt(pos) == '<')
				inTag = true;
			else if (value.charAt(pos) == '>')
				inTag = false;
			else if (!inTag && value.charAt(pos) != '^')
				total += charAdvance;

		return total;
	}

	/**
	 * lines must be filled by setText or wrapText first.
	 */
	public final int getContentHeight() {
		return lineAdvance * lines.length;
	}
}
