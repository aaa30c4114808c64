/*
 * Holds one row of base fighting stats as plain fields. Other code copies them into a FightUnit
 * for a party member, or into a Fighter for a monster. No method is attached, and every value
 * stays as the table gave it.
 */
package unnamed;

/**
 * One row of /fightnpc.tbd (GameMain.fightNpcs): the base stats of a party member (rows 0-3)
 * or a monster (the other rows; BattleScene scales them by level with the lvup row growthId).
 * GameMain.loadFightNpcs reads, in this order: short id, UTF name, short growthId, UTF weapon
 * ("null" for none), int hp, short mp, attack, defense, magicAttack, magicDefense, speed,
 * critical, UTF animation, UTF image, UTF palette (the three Sprite.load names), short
 * skillChance, short skillId.
 */
public final class FightNpcData {
	public short id;
	public String name;
	/** Row of the lvup table (GameMain.levelUps) this character grows by; -1 means row 0 in battle. */
	public short growthId;
	/** Weapon sprite name (animation and image), null when there is none. */
	public String weapon;
	/**
	 * The hit points are the one stat read as an int, so they alone may go past 32767.
	 */
	public int hp;
	public short mp;
	public short attack;
	public short defense;
	public short magicAttack;
	public short magicDefense;
	public short speed;
	public short critical;
	/** Battle sprite: animation, image and palette names for Sprite.load. */
	public String animation;
	public String image;
	public String palette;
	/** Percent chance (0-100) that the monster casts skillId instead of attacking. */
	public short skillChance;
	/** Row of the skill table the monster casts. */
	public short skillId;
}
