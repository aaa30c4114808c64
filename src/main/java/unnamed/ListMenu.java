/*
 * Draws a vertically scrolling list of text rows and moves its selection from key input. setItems
 * builds one RichText per label and sets the row and box sizes. Position is set directly or
 * through the drawAt helpers. handleKeys moves the selection and the window once per frame, and
 * paintRows or drawWithLabels draws the visibleRows slots starting at item scrollOffset.
 * drawWithLabels also right-aligns one value string per item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListMenu {

	int x;
	int y;
	int width;
	/**
	 * Height of one text line; each row slot is rowHeight + 2 * rowGap tall.
	 */
	int rowHeight;
	/**
	 * width plus the 8 px bar and scrollBarGap when scrollable was already true at setItems;
	 * drawWithLabels right-aligns values against it.
	 */
	int totalWidth;
	int height;
	int textColor;
	int outlineColor;
	/**
	 * Number of slots shown at once; scrollOffset is the item in the top slot, selected the
	 * focused item.
	 */
	int visibleRows;
	int selected;
	int count;
	int scrollOffset;
	int padding;
	int rowGap;
	boolean scrollable;
	int scrollBarGap;
	int focusColor;
	int highlightColor;
	/**
	 * When true every slot, including empty ones, gets a highlightColor band.
	 */
	boolean highlighted;
	RichText items[];
	/**
	 * Outline mode handed to each RichText: 0 none, 1 drop shadow, 2 four-way outline.
	 */
	int outlined;
	boolean showIcons;
	boolean useBitmapFont;
	BitmapFont font;
	boolean leftAligned;

	public ListMenu() {
		textColor = 0xffffff;
		outlineColor = 0;
		selected = 0;
		scrollOffset = 0;
		padding = 5;
		rowGap = 4;
		scrollable = false;
		scrollBarGap = 5;
		focusColor = 0x5a260e;
		highlightColor = 0xfbbe63;
		highlighted = false;
		outlined = 0;
		showIcons = false;
		useBitmapFont = false;
		leftAligned = false;
	}

	/**
	 * Rebuilds items and resets selection and scrolling. A label narrower than itemWidth minus
	 * both paddings stays a plain line. A wider one becomes a stopped marquee clipped to that
	 * inner width. Example: itemWidth 100 and padding 5 leave 90 px, so a label measuring 96 px
	 * becomes a marquee.
	 */
	final void setItems(String labels[], int rows, int itemWidth, boolean useBitmapFont) {
		items = null;
		items = new RichText[labels.length];
		this.useBitmapFont = useBitmapFont;
		font = null;
		if (useBitmapFont) {
			font = new BitmapFont();
			font.load("/zz.bin");
		}
		for (int idx = 0; idx < items.length; idx++) {
			items[idx] = new RichText();
			if (items[idx].measureWidth(labels[idx]) < itemWidth - padding * 2) {
				items[idx].setPlain(outlined, textColor, outlineColor);
				items[idx].setText(labels[idx]);
			} else {
				items[idx].setMarquee(outlined, textColor, outlineColor, itemWidth - padding * 2, 0);
				items[idx].scrollOffset = 0;
				items[idx].wrapText(labels[idx], itemWidth - padding * 2);
			}
		}

		visibleRows = rows;
		width = itemWidth;
		if (scrollable)
			totalWidth = itemWidth + 8 + scrollBarGap;
		else
			totalWidth = itemWidth;
		// Row height comes from the bitmap glyph height, else the first item, else the system font
		// when the list is empty.
		if (useBitmapFont)
			rowHeight = BitmapFont.glyphHeight;
		else if (items.length != 0)
			rowHeight = items[0].getContentHeight();
		else
			rowHeight = GameMain.font.getHeight();
		// Example: 5 rows of 16 px with rowGap 4 give 5 * 24 = 120 px.
		height = visibleRows * (rowHeight + rowGap * 2);
		selected = 0;
		scrollOffset = 0;
		count = labels.length;
	}

	final void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
	}

	/**
	 * Overrides the derived height; setItems recomputes it, so call this afterwards.
	 */
	final void setRowHeight(int newRowHeight) {
		rowHeight = newRowHeight;
		height = visibleRows * (rowHeight + rowGap * 2);
	}

	/**
	 * Slot i shows item i + scrollOffset. Each band starts 2 px above its text and is rowHeight +
	 * 4 tall, and the clip is narrowed to each band before filling. Slots past the last item get
	 * no icon or text.
	 */
	final void paintRows(Graphics graphics)
	{
		graphics.setClip(x - 1, y - 1, totalWidth + 2, height + 2);
		for (int i = 0; i < visibleRows; i++)
		{
			int item = i + scrollOffset;
			if (highlighted)
			{
				graphics.setClip(x - 1, (y - 1) + i
						* (rowHeight + rowGap * 2) + rowGap - 2, width + 2,
						4 + rowHeight + 2);
				graphics.setColor(highlightColor);
				graphics.fillRect(x, y + i * (rowHeight + rowGap * 2)
						+ rowGap - 2, width, 4 + rowHeight);
			}
			if (showIcons && item < items.length) {
				graphics.setClip(x - 1, (y - 1) + i
						* (rowHeight + rowGap * 2) + rowGap - 2, width + 2,
						4 + rowHeight + 2);
				graphics.setColor(8605211);
				// A 7 px square at x + 10, roughly centred in the band: with rowHeight 16 it sits
				// (16 + 6 - 7) / 2 = 7 px below the band top.
				graphics.fillRect(x + 10, (y + i
						* (rowHeight + rowGap * 2) + rowGap - 2)
						+ (rowHeight + 6 - 7) / 2, 7, 7);
			}
			if (selected == item) {
				graphics.setClip(x - 1, (y - 1)
						+ i * (rowHeight + rowGap * 2) + rowGap - 2, width + 2,
						4 + rowHeight + 2);
				graphics.setColor(focusColor);
				graphics.fillRect(x, y + i * (rowHeight + rowGap * 2) + rowGap - 2,
						width, 4 + rowHeight);
				if (showIcons && item < items.length) {
					graphics.setClip(x - 1, (y - 1) + i
							* (rowHeight + rowGap * 2) + rowGap - 2, width + 2,
							4 + rowHeight + 2);
					graphics.setColor(15627520);
					graphics.fillRect(x + 10, (y + i
							* (rowHeight + rowGap * 2) + rowGap - 2)
							+ (rowHeight + 6 - 7) / 2, 7, 7);
				}
			}
			if (useBitmapFont) {
				if (item <= items.length - 1) {
					// Centred within the width minus both paddings; left alignment starts at the
					// padding, or 27 px further in to clear the icon.
					int textX = (x + (width - 2 * padding - BitmapFont
							.stringWidth(items[item].lines[0])) / 2)
							+ padding;
					int textY = rowGap + y + i * (rowHeight + rowGap * 2);
					if (leftAligned) {
						textX = x + padding;
						if (showIcons)
							textX = x + padding + 7 + 20;
					}
					int fg = textColor - 0x1000000;
					int bg = outlineColor - 0x1000000;
					font.setColors(fg, bg);
					font.prepare(items[item].lines[0]);
					font.drawString(graphics, items[item].lines[0], textX, textY);
				}
			} else if (item <= items.length - 1) {
				int textY = rowGap + y + i * (rowHeight + rowGap * 2);
				int textX = (x + (width - 2 * padding - items[item]
						.measureWidth(items[item].lines[0])) / 2)
						+ padding;
				if (leftAligned) {
					textX = x + padding;
					if (showIcons)
						textX = x + padding + 7 + 20;
				}
				// Marquee items always start at the left edge, because RichText clips their
				// scrolling line starting at textX.
				if (items[item].scrollMode != 0)
					if (showIcons)
						textX = x + padding + 7 + 20;
					else
						textX = x + padding;
				items[item].paint(graphics, textX, textY);
			}
		}
		// The thumb is (height - 24) / count tall and sits 12 px plus selected thumb heights below
		// y. Example: height 120 and count 8 give a 12 px thumb at y + 48 for selected 3.
		if (scrollable && count != 0) {
			graphics.setClip(x + width + scrollBarGap - 1, y - 1, 10, height + 2);
			graphics.setColor(2111841);
			graphics.fillRect(x + width + scrollBarGap, y, 8, height);
			graphics.setColor(165592);
			graphics.fillRect(x + width + scrollBarGap, y + (height - 24)
					/ count * selected + 12, 8, (height - 24) / count);
			graphics.setColor(165592);
			graphics.fillTriangle(x + width + scrollBarGap + 4, y + 2,
					(x + width + scrollBarGap) - 1, y + 10, (x + width
							+ scrollBarGap + 9), y + 10);
			graphics.fillTriangle((x + width + scrollBarGap) - 1, (y
					+ height)
					- 10, (x + width + scrollBarGap + 9),
							(y + height) - 10,
							(x + width + scrollBarGap + 4), (y + height)
							- 4);
		}
	}

	final void drawAt(Graphics graphics, int newX, int newY) {
		setPosition(newX, newY);
		paintRows(graphics);
	}

	/**
	 * Moves the selection one row per up or down key, wrapping at both ends, and shifts
	 * scrollOffset to keep it visible. Example: with 8 items and 5 rows, up from item 0 selects
	 * item 7 with scrollOffset 3, and down from item 7 returns to item 0 with scrollOffset 0.
	 */
	final void handleKeys() {
		if (items.length == 0)
			return;
		if (KeyInput.isUp())
		{
			// Stops and rewinds the marquee being left, so it shows its start again.
			items[selected].scrollSpeed = 0;
			items[selected].scrollOffset = 0;
			selected--;
			if (selected < 0) {
				selected = count - 1;
				// With fewer items than rows the window never scrolls.
				if (count >= visibleRows)
					scrollOffset = count - visibleRows;
			} else if (selected < scrollOffset)
			{
				scrollOffset--;
			}
		} else if (KeyInput.isDown())
		{
			items[selected].scrollSpeed = 0;
			items[selected].scrollOffset = 0;
			selected++;
			if (selected > count - 1) {
				selected = 0;
				scrollOffset = 0;
			} else if (selected > scrollOffset + visibleRows - 1)
			{
				scrollOffset++;
			}
		}
		// Starts the newly focused marquee at 20 tenths of a pixel per paint. Marquees are created
		// stopped, so the first one moves only after a handleKeys call.
		if (items[selected].scrollMode == 3 && items[selected].scrollSpeed == 0) {
			items[selected].scrollSpeed = 20;
			items[selected].scrollOffset = 0;
		}
	}

	/**
	 * Same layout as paintRows, plus values[item] drawn so it ends rightMargin px before x +
	 * totalWidth. values needs an entry for each item index shown.
	 */
	final void drawWithLabels(Graphics graphics, int rightMargin, String values[]) {
		graphics.setClip(x - 1, y - 1, totalWidth + 2, height + 2);
		for (int j = 0; j < visibleRows; j++) {
			int item = j + scrollOffset;
			if (highlighted) {
				graphics.setClip(x - 1, (y - 1) + j * (rowHeight + rowGap * 2) + rowGap - 2, width + 2, 4 + rowHeight + 2);
				graphics.setColor(highlightColor);
				graphics.fillRect(x, y + j * (rowHeight + rowGap * 2) + rowGap - 2, width, 4 + rowHeight);
			}
			if (showIcons && item < items.length) {
				graphics.setClip(x - 1, (y - 1) + j
						* (rowHeight + rowGap * 2) + rowGap - 2, width + 2,
						4 + rowHeight + 2);
				graphics.setColor(8605211);
				graphics.fillRect(x + 10, (y + j
						* (rowHeight + rowGap * 2) + rowGap - 2)
						+ (rowHeight + 6 - 7) / 2, 7, 7);
			}
			if (selected == item) {
				graphics.setClip((x - 1), (y - 1)
						+ j * (rowHeight + rowGap * 2) + rowGap - 2, width + 2, 4
						+ rowHeight + 2);
				graphics.setColor(focusColor);
				graphics.fillRect(x, y + j * (rowHeight + rowGap * 2) + rowGap - 2, width, 4 + rowHeight);
				if (showIcons && item < items.length) {
					graphics.setClip(x - 1, (y - 1) + j
							* (rowHeight + rowGap * 2) + rowGap - 2, width + 2,
							4 + rowHeight + 2);
					graphics.setColor(15627520);
					graphics.fillRect(x + 10, (y + j
							* (rowHeight + rowGap * 2) + rowGap - 2)
							+ (rowHeight + 6 - 7) / 2, 7, 7);
				}
			}
			if (useBitmapFont) {
				if (item <= items.length - 1) {
					int textX = (x + (width - 2 * padding - BitmapFont
							.stringWidth(items[item].lines[0])) / 2)
							+ padding;
					int textY = rowGap + y + j * (rowHeight + rowGap * 2);
					if (leftAligned) {
						textX = x + padding;
						if (showIcons)
							textX = x + padding + 7 + 20;
					}
					int fg = textColor - 0x1000000;
					int bg = outlineColor - 0x1000000;
					font.setColors(fg, bg);
					font.prepare(items[item].lines[0]);
					font.drawString(graphics, items[item].lines[0], textX, textY);
					// The value's width is taken as its length times glyphWidth.
					font.prepare(values[item]);
					font.drawString(graphics, values[item], x + totalWidth
							- values[item].length() * BitmapFont.glyphWidth - rightMargin, textY);
				}
			} else if (item <= items.length - 1) {
				int textY = rowGap + y + j * (rowHeight + rowGap * 2);
				int textX = (x + (width - 2 * padding - items[item]
						.measureWidth(items[item].lines[0])) / 2)
						+ padding;
				if (leftAligned) {
					textX = x + padding;
					if (showIcons)
						textX = x + padding + 7 + 20;
				}
				if (items[item].scrollMode != 0)
					if (showIcons)
						textX = x + padding + 7 + 20;
					else
						textX = x + padding;
				items[item].paint(graphics, textX, textY);
				// Restores the list clip, which RichText.paint narrowed to the label.
				graphics.setClip(x - 1, y - 1, totalWidth + 2, height + 2);
				if (outlined == 0) {
					graphics.setColor(textColor);
					graphics.drawString(values[item], x + totalWidth
							- GameMain.font.stringWidth(values[item]) - rightMargin, textY, 0);
				} else {
					DrawUtil.drawOutlinedText(graphics, values[item], x + totalWidth
							- GameMain.font.stringWidth(values[item]) - rightMargin, textY, textColor, outlineColor);
				}
			}
		}
		if (scrollable && count != 0) {
			graphics.setClip(x + width + scrollBarGap - 1, y - 1, 10, height + 2);
			graphics.setColor(7223117);
			graphics.fillRect(x + width + scrollBarGap, y + 12, 8, height - 24);
			graphics.setColor(16421152);
			graphics.fillRect(x + width + scrollBarGap, y + (height - 24) / count * selected + 12, 8, (height - 24) / count);
			// Integer steps leave (height - 24) % count px unfilled, so the last item's thumb
			// absorbs them to reach the track end. Example: height 120 and count 7 give 13 px
			// steps and a remainder of 5; selected 6 spans y + 90 to y + 108.
			if (selected == count - 1) {
				graphics.fillRect(x + width + scrollBarGap, y + (height - 24) / count * selected + 12, 8, (height - 24) / count + (height - 24) % count);
			}
			graphics.setColor(15627520);
			graphics.fillTriangle(x + width + scrollBarGap + 4, y + 2, (x + width + scrollBarGap) - 1, y + 10, (x + width + scrollBarGap + 9), y + 10);
			graphics.fillTriangle((x + width + scrollBarGap) - 1, (y + height) - 10, (x + width + scrollBarGap + 9), (y + height) - 10, (x + width + scrollBarGap + 4), (y + height) - 4);
		}
	}

	final void drawAtWithLabels(Graphics graphics, int newX, int newY, int rightMargin, String values[]) {
		setPosition(newX, newY);
		drawWithLabels(graphics, rightMargin, values);
	}
}
