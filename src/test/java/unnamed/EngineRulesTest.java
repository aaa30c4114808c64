/*
 * Checks the engine pieces below the screens: key mapping through Rig's key helpers, map loading
 * and drawing, the decompressor, the sprite step timer, and two drawing cases. Map checks compare
 * a cached draw against a plain one pixel by pixel, so any difference between the two paths fails
 * the test. Sprite checks count update calls, so they depend on frameDelay being 1.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Rig.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Key mapping, the map loader and its decompressor, the sprite loader, the frame and digit helpers, lists. */
public class EngineRulesTest {

	@Test
	public void phoneKeysMapToTheGameKeysAndActOncePerPress() throws Exception {
		toTitle();
		key(56); // '8' is down
		assertEquals(1, g.menuIndex);
		key(50); // '2' is up
		assertEquals(0, g.menuIndex);
		// Holding the key for 4 frames moves only one row, because the press is consumed once and
		// held does not repeat menu steps.
		hold(DOWN, 4); // held: one step only
		assertEquals(1, g.menuIndex);
		key(UP);
		keys(DOWN, 3); // 游戏帮助
		key(53); // '5' is fire
		assertEquals(18, GameMain.gameState);
		key(-8); // the clear key is back
		assertEquals(2, GameMain.gameState);
		key(SOFT_L); // the left soft key does nothing on the title menu
		assertEquals(2, GameMain.gameState);
		newGame();
		hold(52, 2); // '4' walks left
		// Holding '4' for two frames moves the hero from 184 to 176.
		assertEquals(184 - 8, g.hero.x);
	}

	@Test
	public void mapLoaderReadsSizeAndWalkableCells() throws Exception {
		boot();
		TileMap m = new TileMap(240, 320);
		m.loadMap("/m1.map", true);
		assertEquals(24, m.columns);
		assertEquals(30, m.rows);
		// 24 columns of 16-pixel tiles give 384 pixels.
		assertEquals(24 * 16, m.pixelWidth);
		assertTrue(m.isTileWalkable(1, 1));
		assertTrue(m.isTileWalkable(4, 18)); // under a tree top
		assertFalse(m.isTileWalkable(0, 0)); // wall
		assertFalse(m.isTileWalkable(16, 10)); // water
		assertFalse(m.isTileWalkable(11, 5)); // the cave gate
		// Column 24 is past the last column (23), so it counts as not walkable.
		assertFalse(m.isTileWalkable(24, 1)); // off the map
		assertFalse(m.isWalkableAt(-1, 20));
		m.setTileWalkable(11, 5, true);
		assertTrue(m.isTileWalkable(11, 5));
		// through the cache, with the view wrapping round it, as drawn straight
		TileMap plain = new TileMap(240, 320);
		plain.loadMap("/m1.map", false);
		assertSameDrawing(m, plain, 40, 150);
		// the map with 8 px tiles, on the map that had 16 px tiles
		byte[] data = Decompressor.decompress(DrawUtil.readAll(TileMap.class.getResourceAsStream("/map/m1.map")));
		int at = 2; // past the mode and the tile image names
		// Skips data[1] name entries, each a 2-byte big-endian length followed by that many bytes,
		// leaving at on the tile size values.
		for (int n = data[1]; n > 0; n--)
			at += 2 + ((data[at] & 0xFF) << 8 | data[at + 1] & 0xFF);
		// Writes 8 into the low byte of each of the two 16-bit values that follow the names,
		// turning the 16-pixel tiles into 8-pixel ones.
		data[at + 1] = data[at + 3] = 8;
		// parseMap is private, so reflection parses the edited bytes into both maps without
		// reading the file again.
		java.lang.reflect.Method parse = TileMap.class.getDeclaredMethod("parseMap", byte[].class, boolean.class);
		parse.setAccessible(true);
		parse.invoke(m, data, true);
		parse.invoke(plain, data, false);
		assertSameDrawing(m, plain, 0, 0);
	}

	/** Draws both maps, lower layers and then the overlay, at the view offset and compares every pixel. */
	static void assertSameDrawing(TileMap a, TileMap b, int viewX, int viewY) {
		TileMap[] maps = { a, b };
		int[][] rgb = new int[2][240 * 320];
		for (int i = 0; i < 2; i++) {
			Image shot = Image.createImage(240, 320);
			Graphics gr = shot.getGraphics();
			maps[i].setViewOffset(viewX, viewY);
			maps[i].drawMap(gr, 0, 0);
			maps[i].drawOverlay(gr, 0, 0);
			shot.getRGB(rgb[i], 0, 240, 0, 0, 240, 320);
		}
		assertArrayEquals(rgb[1], rgb[0]);
	}

	@Test
	public void decompressorRepeatsEachRun() {
		// The asserts check the total length and both ends of the output, including the last
		// index, 202.
		byte[] out = Decompressor.decompress(new byte[] { 3, 7, 0, 9, (byte) 200, -1, 5 });
		assertEquals(203, out.length);
		assertEquals(7, out[2]);
		assertEquals(-1, out[3]);
		assertEquals(-1, out[202]);
	}

	@Test
	public void spriteLoaderPlaysStepsHitsAndLoops() throws Exception {
		boot();
		Sprite s = new Sprite();
		s.load("hero_f", "hero_f", null);
		// Each of the 4 steps lasts 2 updates at frameDelay 1, so the action finishes after 8
		// updates.
		s.setAction(3); // attack: 4 steps, not looping, a hit on step 2
		assertArrayEquals(new int[] { 2 }, s.getHitFrames());
		int hits = 0, updates = 0;
		while (!s.isFinished() && updates < 50) {
			if (s.isHitFrame()) {
				hits++;
				// isHitFrame is checked before each update, so the hit is seen right after the
				// step reaches 2, on the single call where frameCounter is 0.
				assertEquals(2, s.frame);
			}
			s.update();
			updates++;
		}
		assertEquals(1, hits);
		assertEquals(4 * 2, updates);
		// A finished non-looping action stays on its last step, 3.
		assertEquals(3, s.frame);
		s.setAction(0); // idle: 2 steps, looping
		for (int i = 0; i < 4; i++)
			s.update();
		// Four updates take the 2-step idle through step 1 and back to step 0, and a looping
		// action never finishes.
		assertEquals(0, s.frame);
		assertFalse(s.isFinished());
		Sprite.Rect f = s.frame();
		// The mirrored copy's offset must equal -offsetX - width.
		assertEquals(-f.offsetX - f.width, s.animation.getRect(f, true).offsetX);
		Actor hero = new Actor(GameMain.actors[0]);
		assertEquals(16, hero.width);
		// The map actor's box comes from the .an header's boxW and boxH.
		assertEquals(16, hero.height);
	}

	@Test
	public void framesAndDigitStripsDrawInFullOverAMenusClip() throws Exception {
		newGame();
		run("\u001a4,1"); // 青锋剑
		tab(3); // 物品, the 装备 list
		// Reads one pixel of the strip to show that it is drawn in full even though the list clips
		// its area.
		assertEquals(0xFFFFFF, pixel(115, 248)); // the gold strip under the item's description
		key(SOFT_R);
		keys(RIGHT, 2);
		key(FIRE); // 系统
		keys(DOWN, 2);
		key(FIRE); // 设置 over the 系统 list
		assertEquals(11, GameMain.gameState);
		// The popup frame must be drawn over the system list in full, past that menu's clip.
		assertEquals(0x8A6A3A, pixel(50, 150)); // the popup frame's left edge
	}

	@Test
	public void emptyScrollingListPaints() throws Exception {
		boot();
		ListMenu empty = new ListMenu();
		empty.scrollable = true;
		empty.setItems(new String[0], 4, 150, false);
		// The test passes if painting an empty scrolling list throws nothing.
		empty.drawAt(Image.createImage(240, 320).getGraphics(), 40, 100);
	}
}
