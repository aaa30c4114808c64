/*
 * Plays the game through Rig's helpers and checks battle and progression numbers against the live
 * BattleScene and party state. Each test starts with newGame. Some tests fix a random roll before
 * an action so the damage, critical and escape outcomes are exact, then read the result from the
 * fighters, the log lines or the FightUnit. The expected values are computed from the fighters'
 * current stats, so they stay valid if those stats change.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Rig.*;

import org.junit.Test;

/** Damage and healing, escape, a lost boss battle, level up and experience. */
public class BattleRulesTest {

	/** Sparring with the guard: a battle against bats started by the shipped script guard2.s. */
	static void spar() {
		talk("守卫");
		choose(0); // 切磋一下
		talkThrough();
		state(15);
	}

	/** The hero attacks the first enemy; returns the damage done. */
	static int strike(int n) {
		// State 2 is where a command can be entered. Setting enemy.hp to 1000 afterwards keeps the
		// enemy alive and makes the damage equal to 1000 minus the new hp.
		until(600, new Cond() { public boolean ok() { return BattleScene.state == 2; } });
		final Fighter enemy = g.battleScreen.enemies[0];
		enemy.hp = 1000;
		roll(n);
		key(FIRE);
		key(FIRE);
		until(100, new Cond() { public boolean ok() { return enemy.hp != 1000; } });
		// Reseeds the random source with a fixed value once the hit has landed, so later rolls do
		// not depend on how many numbers the strike used.
		DrawUtil.rnd = new java.util.Random(3);
		return 1000 - enemy.hp;
	}

	@Test
	public void damageIsAttackOverDefenceVariedAndCritical() throws Exception {
		newGame();
		spar();
		until(600, new Cond() { public boolean ok() { return BattleScene.state == 2; } });
		Fighter hero = g.battleScreen.heroes[0], enemy = g.battleScreen.enemies[0];
		int hits = 1; // hero_f's attack action hits once
		enemy.defense = 10;
		// Roll 50 gives 90 percent: with attack 30 against defence 10, the damage is 20 * 90 / 100
		// = 18.
		assertEquals((hero.attack - 10) * 90 / 100 / hits, strike(50));
		// Roll 2 gives 82 percent, then doubles for the critical: attack 30 gives 20 * 82 / 100 =
		// 16, times 2 = 32.
		assertEquals((hero.attack - 10) * 82 / 100 / hits * 2, strike(2)); // roll 2 is under the 5% critical rate
		enemy.defense = hero.attack + 1;
		assertEquals(10 * 90 / 100 / hits, strike(50)); // defence over attack: base 10
		enemy.defense = hero.attack;
		// With attack equal to defence, the damage is 1 + roll % 9: roll 50 gives 1 + 5 = 6.
		assertEquals(1 + 50 % 9, strike(50)); // nothing left: 1 to 9
	}

	@Test
	public void guardSkillRaisesTheDefenceByHalf() throws Exception {
		newGame();
		spar();
		until(600, new Cond() { public boolean ok() { return BattleScene.state == 2; } });
		final Fighter hero = g.battleScreen.heroes[0];
		int defence = hero.defense;
		key(DOWN); // 技能
		key(FIRE);
		while (g.characters[0].skillIds[g.battleScreen.skillMenu.selected] != 29)
			key(DOWN);
		key(FIRE); // 铁壁, a buff
		key(FIRE); // on the hero himself
		until(300, new Cond() { public boolean ok() { return hero.defenseBuffTurns > 0; } });
		// The buff adds half the defence, rounded down: defence 15 becomes 15 + 7 = 22.
		assertEquals(defence + defence / 2, hero.defense);
	}

	@Test
	public void partyPotionHealsEachUpToTheMaximum() throws Exception {
		newGame();
		run("\u00151,true", "\u00192,1"); // 小禾 joins; 百花露: 40 + 10% of the maximum, whole party
		// The hero is only 5 short, so the 40-plus heal is capped at maxHp. The second member
		// starts at 10 and does not reach the cap.
		g.characters[0].hp = g.characters[0].maxHp - 5;
		g.characters[1].hp = 10;
		tab(3);
		key(RIGHT); // 道具
		key(FIRE);
		frames(20);
		assertEquals(g.characters[0].maxHp, g.characters[0].hp);
		// With a maxHp of 120, the second member ends at 10 + 40 + 12 = 62.
		assertEquals(10 + 40 + g.characters[1].maxHp / 10, g.characters[1].hp);
		// The party use consumes the single potion that was added, leaving none.
		assertEquals(0, GameMain.inventory.countItem(2));
	}

	@Test
	public void escapeFailsAboveSeventyAndSucceedsAtIt() throws Exception {
		newGame();
		int money = GameMain.inventory.money;
		roll(70); // one bat
		spar();
		until(600, new Cond() { public boolean ok() { return BattleScene.state == 2; } });
		keys(DOWN, 3); // 逃跑
		// Roll 71 is above the threshold and fails. Roll 70, used next, escapes.
		roll(71);
		key(FIRE);
		assertEquals("逃跑失败", g.logLines.elementAt(0));
		talkThrough();
		until(600, new Cond() { public boolean ok() { return BattleScene.state == 2; } });
		keys(DOWN, 3);
		roll(70);
		key(FIRE);
		settle(); // the guard's script goes on after the battle
		assertEquals(5, GameMain.gameState);
		// A successful escape leaves money and experience unchanged.
		assertEquals(money, GameMain.inventory.money);
		assertEquals(0, g.characters[0].exp);
	}

	@Test
	public void bossBattleRefusesEscape() throws Exception {
		newGame();
		script("$5", "'6,150,0,,,1");
		until(600, new Cond() { public boolean ok() { return GameMain.gameState == 15 && BattleScene.state == 2; } });
		keys(DOWN, 3);
		// Even roll 0, the most favourable value, is refused, because the refusal does not depend
		// on the roll.
		roll(0);
		key(FIRE);
		assertEquals("头目战无法逃跑", g.logLines.elementAt(0));
		talkThrough();
		// The battle stays at command entry instead of ending.
		assertEquals(2, BattleScene.state);
	}

	@Test
	public void lostBossBattleLeavesNeitherItsScriptNorItsBackground() throws Exception {
		newGame();
		g.characters[0].hp = 1;
		talk("山大王");
		state(15);
		assertEquals("fightbg02", BattleScene.battleBackgroundName);
		fight();
		state(2); // end.s
		newGame();
		spar();
		// After the lost boss battle, a new game's spar must show the default background and carry
		// no victory script over from the boss.
		assertEquals("fightbg01", BattleScene.battleBackgroundName);
		assertNull(g.battleScreen.victoryScript);
	}

	@Test
	public void experienceLevelsUpCarriesOverAndStopsAtFifty() throws Exception {
		newGame();
		FightUnit u = g.characters[0];
		int maxHp = u.maxHp;
		u.hp = 1;
		run("\u001d0"); // quest 0's reward: 60 experience, 50 needed for level 2
		assertEquals(2, u.level);
		assertEquals(10, u.exp);
		// Two checks in one: the level gain adds the class's 20 hp to maxHp, and hp is refilled to
		// the new maximum from 1.
		assertEquals(maxHp + 20, u.maxHp); // 剑士 grows 20 hp a level
		assertEquals(u.maxHp, u.hp);
		run("F0,49", "\u001e0,3", "\u001d0");
		assertEquals(50, u.level);
		// At the level-50 cap, the next reward leaves the level at 50 and exp at 0.
		assertEquals(0, u.exp);
	}
}
