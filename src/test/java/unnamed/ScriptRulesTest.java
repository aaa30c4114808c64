package unnamed;

import static org.junit.Assert.*;
import static unnamed.Rig.*;

import org.junit.Test;

/** Script conditions and variables, run by the game's own interpreter (opcodes: GameMain.runScriptLine). */
public class ScriptRulesTest {
	static final String IF = "\0", ENDIF = "\1", END = "\2", SET = "\3";

	/** True if the IF block with the condition runs, with POSX 5 and POSY 3. */
	static boolean holds(String condition) {
		run(SET + "POSX=5", SET + "POSY=3", SET + "LUCK=0", IF + condition + ",1", SET + "LUCK=1", ENDIF + "1");
		return var("LUCK") == 1;
	}

	@Test
	public void conditionsCompareVariablesAndNumbers() throws Exception {
		newGame();
		String[] yes = { "POSX=5", "POSX!4", "POSX>4", "POSX<6", "POSX]5", "POSX[5", "POSX>POSY", "POSY=3&&POSX=5",
				"POSX=1||POSY=3" };
		String[] no = { "POSX=4", "POSX!5", "POSX>5", "POSX<5", "POSX]6", "POSX[4", "POSX<POSY", "POSY=3&&POSX=4",
				"POSX=1||POSY=4" };
		for (int i = 0; i < yes.length; i++) {
			assertTrue(yes[i], holds(yes[i]));
			assertFalse(no[i], holds(no[i]));
		}
	}

	@Test
	public void assignmentsDoTheirArithmetic() throws Exception {
		newGame();
		run(SET + "POSX=7", SET + "POSY=POSX", SET + "LUCK=POSX+3", SET + "KEY=POSX-10", SET + "LV=POSY*4",
				SET + "MONEY=POSX/2", SET + "CHOICE=POSX%4", SET + "GATE=POSX/0", ",5");
		assertEquals(7, var("POSY"));
		assertEquals(10, var("LUCK"));
		assertEquals(-3 + 5, var("KEY")); // ',' adds to KEY
		assertEquals(28, var("LV"));
		assertEquals(3, var("MONEY"));
		assertEquals(3, var("CHOICE"));
		assertEquals(0, var("GATE"));
	}

	@Test
	public void falseConditionSkipsToItsOwnBlockEnd() throws Exception {
		newGame();
		run(SET + "LUCK=0", IF + "LUCK=1,2", IF + "LUCK=0", SET + "POSX=1", ENDIF, SET + "POSY=1", ENDIF + "2",
				SET + "KEY=1", IF + "KEY=1", END, ENDIF, SET + "KEY=2");
		assertEquals(0, var("POSX"));
		assertEquals(0, var("POSY"));
		assertEquals(1, var("KEY")); // 0x02 ends the script
		run("\6", SET + "LUCK=0", IF + "LUCK=1", SET + "POSX=1", ENDIF, END, SET + "POSY=1", "\7"); // grouped lines
		assertEquals(0, var("POSX"));
		assertEquals(0, var("POSY"));
	}

	@Test
	public void groupedLinesWaitForTheLongestOne() throws Exception {
		newGame();
		final Actor guard = sprite("守卫"), merchant = sprite("商人");
		script("\6", "3守卫,0,10,1", "\u000c商人,2,100,false", "\7"); // a long action, a short walk
		until(100, new Cond() { public boolean ok() { return GameMain.scriptState == 1 && !merchant.moving; } });
		assertTrue(guard.timed);
		until(300, new Cond() { public boolean ok() { return GameMain.scriptState == 2; } });
		assertFalse(guard.timed);
	}

	@Test
	public void textCardFadesOutHoweverOftenItIsPainted() throws Exception {
		newGame();
		script("\u0014false,第一章,青石村");
		state(3);
		javax.microedition.lcdui.Graphics extra = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
		int line = 0;
		for (int i = 0; i < 200 && GameMain.gameState == 3; i++) {
			line = pixel(50, 160);
			g.paint(extra); // a repaint the phone asks for
			step();
		}
		assertEquals(0x0F0F0F, line); // the last of 30 fade steps of 8
	}
}
