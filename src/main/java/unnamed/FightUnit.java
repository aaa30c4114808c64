/*
 * Holds the lasting state of a party member between battles. The arrays are sized here: 5 equip
 * slots, 4 effect entries and 10 skill slots. Skill slot i in skillIds pairs with entry i in
 * skillProgress, so both arrays must be shifted together whenever a skill is added or removed.
 */
package unnamed;

/**
 * The stats of one party member (GameMain.characters), built from its fightnpc.tbd row by
 * GameMain.initBattleUnits and changed by levels, equipment and skills.
 */
public final class FightUnit {
	/** Role id, the fightnpc.tbd row. */
	public int id;
	public String name;
	/** Row of the lvup table (GameMain.levelUps) giving the per-level gains. */
	public int growthId;
	public int level;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int attack;
	public int defense;
	public int magicAttack;
	public int magicDefense;
	public int speed;
	public int crit;
	/** Battle sprite names for Sprite.load; weapon is null when there is none. */
	public String animation;
	public String image;
	public String palette;
	public String weapon;
	/** Equipment kinds (EquipData.kind) this member may wear. */
	public int[] equipKinds;
	/**
	 * Counts toward expToNext. The tests show that a level-up keeps the surplus: 60 experience
	 * against 50 needed gives level 2 with 10 left.
	 */
	public int exp;
	/** Experience at which the next level is reached. */
	public int expToNext;
	/** Equip rows worn in slots 0-3 (weapon, clothes, shoes, accessory), slot 4 the active set; -1 empty. */
	public int[] equipSlots = new int[5];
	/** Status effects (turns left, count): initBattleUnits clears them; nothing else uses them. */
	public int[] effectTurns = new int[4];
	public int effectCount;
	/** Known skill rows, ascending and packed at the front; -1 marks a free slot. */
	public int[] skillIds = new int[10];
	/** Training progress of the skill in the same slot of skillIds. */
	public int[] skillProgress = new int[10];
	/** Number of known skills (the used front part of skillIds). */
	public int skillCount;
}
