/*
 * Drives gear, bag, shop and quest rules. Most tests skip the menus and hand one-line scripts to
 * the game's interpreter through Rig.run, then read the bag, the equipment slots and the script
 * variables. Every test starts from newGame, so the game state is reset and the random sequence is
 * seeded again each time.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Rig.*;

import org.junit.Test;

/** Equipment refusals and set bonuses, shop caps, quest checks, bag counts. */
public class GearRulesTest {
	/**
	 * Each constant is the one-character opcode that starts a script line; its comma-separated
	 * arguments follow it, as in EQUIP + "0,7" for member 0 and gear 7.
	 */
	static final String EQUIP = "\30", ITEM = "\31", GEAR = "\32", QUEST = "\34", CHECK = "\37";

	@Test
	public void equipRefusesLowLevelAndWrongKind() throws Exception {
		newGame();
		run(GEAR + "7,1", GEAR + "9,1", EQUIP + "0,7", EQUIP + "0,9"); // 千斤巨剑 needs level 10; 桃木杖 is a magician's
		assertEquals(0, g.characters[0].equipSlots[0]);
		assertEquals(1, GameMain.inventory.equipmentCount(7));
		assertEquals(1, GameMain.inventory.equipmentCount(9));
		// After "F0,10" the sword fits the level, but the staff still stays in the bag because of
		// its kind.
		run("F0,10", EQUIP + "0,7", EQUIP + "0,9");
		assertEquals(7, g.characters[0].equipSlots[0]);
		assertEquals(1, GameMain.inventory.equipmentCount(9));
	}

	@Test
	public void fullSetAddsItsBonusUntilAPieceComesOff() throws Exception {
		newGame();
		FightUnit u = g.characters[0];
		// The starting wooden sword adds 5 attack; taking that off gives the base that both the
		// set and the swap below are measured from.
		int attack = u.attack - 5, defense = u.defense, crit = u.crit; // without the wooden sword
		run(GEAR + "4,1", GEAR + "5,1", GEAR + "6,1", EQUIP + "0,4", EQUIP + "0,5");
		// Slot 4 holds the id of the completed set; with two of the three pieces it stays -1.
		assertEquals(-1, u.equipSlots[4]);
		run(EQUIP + "0,6");
		assertEquals(8, u.equipSlots[4]); // 青锋套装
		// From the checks after the swap, the set bonus is attack 10, defense 5 and crit 5; 青锋剑
		// gives attack 8 and crit 2.
		assertEquals(attack + 8 + 10, u.attack);
		assertEquals(defense + 5 + 1 + 5, u.defense);
		assertEquals(crit + 2 + 5, u.crit);
		run(EQUIP + "0,0"); // the wooden sword takes the 青锋剑's place
		assertEquals(-1, u.equipSlots[4]);
		// Breaking the set removes its whole bonus, and the wooden sword's 5 attack comes back.
		assertEquals(attack + 5, u.attack);
		assertEquals(defense + 5 + 1, u.defense);
		assertEquals(crit, u.crit);
	}

	@Test
	public void shopCapsBuyingByMoneyAndSellingByCount() throws Exception {
		newGame();
		GameMain.inventory.money = 50;
		talk("商人");
		choose(1); // 买道具
		state(13);
		key(DOWN); // 回气丹, 30
		key(FIRE);
		// With 50 money and a price of 30, a second item would cost 60, so RIGHT cannot raise the
		// quantity past 1.
		keys(RIGHT, 3);
		assertEquals(1, g.quantity);
		key(FIRE);
		talkThrough();
		assertEquals(20, GameMain.inventory.money);
		key(SOFT_R);
		choose(3); // 卖道具
		state(14);
		key(FIRE);
		// Only one is held, so the sell quantity is capped at 1 as well.
		keys(RIGHT, 3);
		assertEquals(1, g.quantity);
		key(FIRE);
		// Selling pays a fifth of the price: 30 * 20 / 100 = 6, for 26 in all.
		assertEquals(20 + 30 * 20 / 100, GameMain.inventory.money);
		assertEquals(12, GameMain.gameState); // nothing left to sell
	}

	@Test
	public void itemQuestChecksTheBag() throws Exception {
		newGame();
		// Quest 0 needs item 4 in the bag, so the check leaves ISMISSION at 0 until the item is
		// added.
		run(QUEST + "0,true", CHECK + "0");
		assertEquals(0, var("ISMISSION"));
		run(ITEM + "4,1", CHECK + "0");
		assertEquals(1, var("ISMISSION"));
	}

	@Test
	public void killQuestCountsTheBatsBeaten() throws Exception {
		newGame();
		run("F0,10");
		// At most four talks. The guard first hands out the quest, then the loop fights bats until
		// his answer sets Q2 to 2.
		for (int i = 0; i < 4 && var("Q2") != 2; i++) {
			talk("守卫"); // takes the quest, then hands it in once two bats are beaten
			if (var("Q2") == 2)
				break;
			choose(0); // 切磋一下: bats
			talkThrough();
			fight();
			settle();
			assertTrue(((ItemSlot) GameMain.killQuests.elementAt(0)).progress[0] > 0);
		}
		assertEquals(2, var("Q2"));
		assertEquals(0, GameMain.killQuests.size());
		assertEquals(1, GameMain.inventory.equipmentCount(6)); // the reward, 青锋靴
	}

	@Test
	public void bagStacksAndDropsEmptyEntries() throws Exception {
		newGame();
		// The two additions of item 0 stack into one entry of 5; gear goes to a separate count and
		// does not add a consumable entry.
		run(ITEM + "0,2", ITEM + "0,3", GEAR + "1,2");
		assertEquals(1, GameMain.inventory.consumables.size());
		assertEquals(5, GameMain.inventory.countItem(0));
		// Negative counts take items away: 5 - 4 leaves 1, and the 2 pieces of gear 1 go to 0.
		run(ITEM + "0,-4", ITEM + "1,1", GEAR + "1,-2");
		assertEquals(1, GameMain.inventory.countItem(0));
		assertEquals(0, GameMain.inventory.equipmentCount(1));
		// Taking 3 when only 1 is held still empties item 0 and drops its entry.
		run(ITEM + "0,-3");
		assertEquals(1, GameMain.inventory.consumables.size()); // only 回气丹 left
		assertEquals(0, GameMain.inventory.countItem(0));
	}
}
