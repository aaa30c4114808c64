/*
 * Declines, then accepts, the in-game menu's return to the title, picks exit there and checks that
 * the loop thread ends and the MIDlet and resources are cleared.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Rig.*;

import com.fenroto.client.GameMidlet;
import org.junit.Test;

/** Leaving the game ends the MIDlet, so this job has a JVM of its own (surefire forks per class). */
public class ExitJobTest {

	@Test
	public void backToTitleThenExit() throws Exception {
		newGame();
		tab(5);
		keys(DOWN, 4); // 返回主菜单
		key(FIRE);
		assertEquals(23, GameMain.gameState);
		key(SOFT_R); // 否
		assertEquals(9, GameMain.gameState);
		key(FIRE);
		key(SOFT_L); // 是
		assertEquals(2, GameMain.gameState);
		keys(UP, 1); // 退出游戏
		key(FIRE);
		// Not step(): a loop that is ending never releases at again, so step() would fail after
		// its 20 second wait.
		go.release();
		g.gameThread.join(5000);
		assertFalse(g.gameThread.isAlive());
		assertNull(GameMidlet.instance);
		assertNull(g.gameResources);
	}
}
