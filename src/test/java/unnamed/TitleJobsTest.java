/*
 * Checks the title menu and the jobs around it: startup through JMIDlet, menu navigation, music
 * settings, help and about, pause on hideNotify, and the MessageBox bridge to the stubbed SDK
 * handler. Most tests start from toTitle and drive real keys; colours and indexes are compared
 * against the shipped resources.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Rig.*;

import com.fenroto.client.GameMidlet;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** The jobs around the game: start, title menu, settings, help, pause, leaving, the SDK choice. */
public class TitleJobsTest {

	@Test
	public void startShowsTheTitleMenu() throws Exception {
		toTitle();
		assertTrue(GameMidlet.instance instanceof JMIDlet);
		assertSame(g, GameMidlet.gameScreen);
		// The title screen is the first frame after the title state is reached, so one frame is
		// stepped before its pixel is read.
		assertEquals(9, GameMain.actors.length);
		frames(1);
		assertEquals(0x24304A, pixel(5, 5)); // the cover picture
	}

	@Test
	public void titleMenuSkipsTheEntriesWithoutAJob() throws Exception {
		toTitle();
		// DOWN visits only 1, 4, 5, 6 and 8 and wraps to 0; UP walks the same entries back, so 2,
		// 3 and 7 are passed over both ways.
		int[] down = { 1, 4, 5, 6, 8, 0 };
		for (int i = 0; i < down.length; i++) {
			key(DOWN);
			assertEquals(down[i], g.menuIndex);
		}
		int[] up = { 8, 6, 5, 4, 1, 0 };
		for (int i = 0; i < up.length; i++) {
			key(UP);
			assertEquals(up[i], g.menuIndex);
		}
	}

	@Test
	public void musicSettingTurnsTheMusicOnAndOff() throws Exception {
		toTitle();
		keys(DOWN, 2); // 游戏设定
		key(FIRE);
		assertEquals(11, GameMain.gameState);
		key(FIRE); // 打开音乐
		assertEquals(2, GameMain.gameState);
		assertTrue(g.musicOn);
		// Kept so that its player can be checked after the dialog is dropped from the game.
		Dialog on = g.musicPlayer;
		assertNotNull(on.player);
		key(FIRE);
		key(DOWN);
		key(FIRE); // 关闭音乐
		assertFalse(g.musicOn);
		assertNull(g.musicPlayer);
		assertNull(on.player); // released, not only stopped
	}

	@Test
	public void helpAndAboutOpenAndGoBack() throws Exception {
		toTitle();
		keys(DOWN, 3); // 游戏帮助
		key(FIRE);
		assertEquals(18, GameMain.gameState);
		assertTrue(GameMain.helpPanel.lines[1].indexOf("操作方法") >= 0);
		key(SOFT_R);
		assertEquals(2, GameMain.gameState);
		key(DOWN); // 关于我们
		key(FIRE);
		assertEquals(19, GameMain.gameState);
		key(SOFT_R);
		assertEquals(2, GameMain.gameState);
	}

	@Test
	public void pauseAndResumeKeepThePlace() throws Exception {
		newGame();
		g.keyPressed(LEFT);
		frames(2);
		g.hideNotify(); // an incoming call: the key is never released
		step();
		assertEquals(20, GameMain.gameState);
		int x = g.hero.x;
		// Resume; five frames with LEFT never released must not move the hero, so the pause drops
		// the held key.
		key(SOFT_R);
		frames(5);
		assertEquals(5, GameMain.gameState);
		assertEquals(x, g.hero.x);
	}

	@Test
	public void messageBoxReportsTheChoiceThenProceeds() throws Exception {
		// Needs only the booted emulator, not the title state.
		boot();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The stub handler reports by printing, so stdout is captured and always restored.
		System.setOut(new PrintStream(buf, true));
		try {
			new MessageBox(new GameCanvas(null, null, 240, 320), "t", "m").applyChoice(false);
		} finally {
			System.setOut(out);
		}
		// Carriage returns are removed so the check holds under any platform line separator.
		assertEquals("choice false\nproceed\n", buf.toString().replace("\r", ""));
	}
}
