/*
 * Plays each job of the game on the world that ships with it, through real key presses and the Rig
 * helpers. Each test begins with newGame, which resets to the title and seeds the random sequence,
 * so positions, rolls and money repeat exactly from run to run. Checks read GameMain's static
 * state, the hero and the last painted frame.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Rig.*;

import org.junit.Test;

/** One test for each job of the game played on the shipped world (src/main/resources). */
public class PlayJobsTest {

	@Test
	public void newGameReachesTheVillageMap() throws Exception {
		newGame();
		assertEquals("青石村", GameMain.placeName);
		// The hero starts at (184,400) with 100 money; the later tests count from these values.
		assertEquals(184, g.hero.x);
		assertEquals(400, g.hero.y);
		assertNotNull(sprite("小禾"));
		assertEquals(100, GameMain.inventory.money);
		assertEquals(0, g.characters[0].equipSlots[0]); // the wooden sword of the opening
		assertEquals(0x4A9A3A, pixel(5, 100)); // grass drawn at map (69,260)
	}

	@Test
	public void walkingStopsAtTheWall() throws Exception {
		newGame();
		hold(LEFT, 3);
		// Holding LEFT for three frames moves the hero 12 pixels, from 184 to 172.
		assertEquals(172, g.hero.x);
		hold(LEFT, 60);
		assertEquals(16, g.hero.x); // column 0 is wall
		assertEquals(400, g.hero.y);
		hold(DOWN, 60);
		assertEquals(444, g.hero.y); // row 29 is wall
	}

	@Test
	public void xiaoheJoinsThroughHerChoiceMenu() throws Exception {
		newGame();
		talk("小禾");
		choose(0); // 一起走吧
		settle();
		assertEquals(2, GameMain.party.size());
		assertEquals(1, var("JOINED"));
		assertTrue(g.followers.contains(sprite("小禾")));
		assertEquals(9, g.characters[1].equipSlots[0]); // 桃木杖
	}

	@Test
	public void chestGivesItsGifts() throws Exception {
		newGame();
		talk("宝箱");
		settle();
		assertNull(sprite("宝箱"));
		assertEquals(1, var("CHEST"));
		assertEquals(3, GameMain.inventory.countItem(0));
		assertEquals(1, GameMain.inventory.countItem(3));
		assertEquals(1, GameMain.inventory.equipmentCount(4));
		assertEquals(300, GameMain.inventory.money);
	}

	@Test
	public void shopBuysAndSells() throws Exception {
		newGame();
		talk("商人");
		choose(1); // 买道具
		state(13);
		key(FIRE);
		keys(RIGHT, 2);
		key(FIRE);
		talkThrough();
		assertEquals(2, GameMain.inventory.countItem(0));
		// Two bought at 20 each: 100 - 40 = 60.
		assertEquals(100 - 2 * 20, GameMain.inventory.money);
		key(SOFT_R);
		choose(3); // 卖道具
		state(14);
		key(FIRE);
		key(RIGHT);
		key(FIRE);
		assertEquals(1, GameMain.inventory.countItem(0));
		// A sale pays a fifth of the price: 20 * 20 / 100 = 4, so 60 + 4.
		assertEquals(60 + 20 * 20 / 100, GameMain.inventory.money);
		key(SOFT_R);
		key(SOFT_R);
		settle();
	}

	@Test
	public void statusTabShowsEachMember() throws Exception {
		newGame();
		// With member 1 in the party, RIGHT shows member 1 and then wraps back to 0.
		run("\u00151,true");
		tab(0);
		key(RIGHT);
		assertEquals(1, g.shownRoleId);
		key(RIGHT);
		assertEquals(0, g.shownRoleId);
		key(SOFT_R);
		key(SOFT_R);
		assertEquals(5, GameMain.gameState);
	}

	@Test
	public void equipAndUnequipChangeTheStats() throws Exception {
		newGame();
		run("\u001a4,1"); // 青锋剑
		// The base without the wooden sword's 5, so the value after unequipping can be checked
		// exactly.
		int attack = g.characters[0].attack - 5; // without the wooden sword
		tab(1);
		key(FIRE); // 武器
		key(FIRE); // 更换装备
		key(FIRE); // 青锋剑
		key(FIRE); // 装备
		assertEquals(4, g.characters[0].equipSlots[0]);
		assertEquals(attack + 8, g.characters[0].attack);
		// Equipping 青锋剑 puts the wooden sword (gear 0) back in the bag.
		assertEquals(1, GameMain.inventory.equipmentCount(0));
		key(FIRE);
		key(DOWN);
		key(FIRE); // 卸下装备
		assertEquals(-1, g.characters[0].equipSlots[0]);
		assertEquals(attack, g.characters[0].attack);
		// Unequipping empties the slot to -1 and returns 青锋剑 to the bag.
		assertEquals(1, GameMain.inventory.equipmentCount(4));
	}

	@Test
	public void skillsTabDescribesEachSkill() throws Exception {
		newGame();
		tab(2);
		key(FIRE);
		assertEquals(10, GameMain.gameState);
		assertTrue(g.detailLine1, g.detailLine1.startsWith("斩击"));
		key(SOFT_R);
		key(DOWN);
		key(FIRE);
		assertTrue(g.detailLine1, g.detailLine1.startsWith("铁壁"));
	}

	@Test
	public void herbHealsOnTheField() throws Exception {
		newGame();
		run("\u00190,2");
		g.characters[0].hp = 10;
		tab(3);
		key(RIGHT); // 道具
		key(FIRE); // 止血草
		key(FIRE); // 石头
		// The frames let the use finish; the herb heals 50, from 10 to 60, and one of the two
		// herbs is used up.
		frames(20);
		assertEquals(60, g.characters[0].hp);
		assertEquals(1, GameMain.inventory.countItem(0));
	}

	@Test
	public void elderQuestIsAcceptedAndRewarded() throws Exception {
		newGame();
		talk("村长");
		settle();
		assertEquals(1, var("Q1"));
		assertEquals(0, ((ItemSlot) GameMain.acceptedQuests.elementAt(0)).id);
		g.hero.x = 316; // two steps left of the 灵芝 cell (21,27)
		g.hero.y = 428;
		hold(RIGHT, 3);
		settle();
		assertEquals(1, GameMain.inventory.countItem(4));
		assertEquals(1, GameMain.inventory.materials.size()); // shown under 任务物品
		talk("村长");
		settle();
		assertEquals(2, var("Q1"));
		assertEquals(0, GameMain.acceptedQuests.size());
		assertEquals(0, GameMain.inventory.countItem(4));
		// The reward gives 200 money, gear 3 and one level, and takes the 灵芝 back.
		assertEquals(200, GameMain.inventory.money);
		assertEquals(1, GameMain.inventory.equipmentCount(3));
		assertEquals(2, g.characters[0].level);
	}

	@Test
	public void savedGameLoadsBackFromTheTitle() throws Exception {
		newGame();
		hold(LEFT, 5);
		tab(5);
		key(FIRE); // 储存记录
		state(17);
		key(FIRE); // slot 0
		talkThrough();
		assertEquals(9, GameMain.gameState);
		assertEquals("青石村", GameMain.slotNames[0]);
		GameMain.inventory.money = 999;
		g.hero.x = 100;
		toTitle();
		key(DOWN); // 读取进度
		key(FIRE);
		state(17);
		key(FIRE);
		settle();
		// 164 is where hold(LEFT, 5) left the hero before saving (184 - 5 * 4), so the later x =
		// 100 and 999 money must not survive the load.
		assertEquals(164, g.hero.x);
		assertEquals(400, g.hero.y);
		assertEquals(100, GameMain.inventory.money);
		assertEquals(1, var("INTRO"));
	}

	@Test
	public void encounterBattlesAreWonAgainAndAgain() throws Exception {
		newGame();
		for (int round = 0; round < 2; round++) {
			// Waits up to 400 frames for a slime to spawn, then puts the hero 20 pixels to its
			// left and walks into it to start the battle.
			until(400, new Cond() { public boolean ok() { return sprite("史莱姆") != null; } });
			Actor slime = sprite("史莱姆");
			int money = GameMain.inventory.money;
			g.hero.x = slime.x - 20;
			g.hero.y = slime.y;
			g.keyPressed(RIGHT);
			state(15);
			g.keyReleased(RIGHT);
			fight();
			settle();
			assertTrue(GameMain.inventory.money > money);
			// The beaten slime goes into the respawn queue, so the second round waits for it or
			// another slime to appear again.
			assertTrue(GameMain.respawnQueue.contains(slime));
		}
	}

	@Test
	public void bossBattleIsWonWithItsScripts() throws Exception {
		newGame();
		// Raises member 0 to level 15 so that fight() can win by attacking alone.
		run("F0,15");
		talk("山大王");
		state(15);
		fight();
		settle();
		// The boss battle does not allow escape.
		assertFalse(g.battleScreen.canEscape);
		assertEquals(1, var("BOSS"));
		assertNull(sprite("山大王"));
	}

	@Test
	public void lostBattleEndsAtTheTitle() throws Exception {
		newGame();
		// With 1 hp the hero loses the guard's sparring fight, and a lost battle must lead back to
		// the title.
		g.characters[0].hp = 1;
		talk("守卫");
		choose(0); // 切磋一下
		talkThrough();
		state(15);
		fight();
		state(2);
	}

	@Test
	public void sunlightSpellTintsTheScreen() throws Exception {
		newGame();
		// The pixel is read before the spell so the tint is shown as a change in colour, not as a
		// fixed value.
		int before = pixel(5, 100);
		talk("术士");
		choose(4); // 阳光普照
		settle();
		assertTrue(g.sunlightOn);
		assertNotEquals(before, pixel(5, 100));
	}
}
