package unnamed;

/**
 * One row of /lvup.tbd (GameMain.levelUps): what a character class gains per level, and the
 * equipment kinds it may wear. GameMain.loadLevelUps reads, in this order: short (skipped),
 * UTF (skipped), short speed, attack, defense, magicAttack, magicDefense, hp, mp, crit, UTF
 * equipKinds ("a,b,c").
 */
public final class LevelUpData {
	public short speed;
	public short attack;
	public short defense;
	public short magicAttack;
	public short magicDefense;
	public short hp;
	public short mp;
	public short crit;
	/** Equipment kinds (EquipData.kind) this class may wear; becomes FightUnit.equipKinds. */
	public int[] equipKinds;
}
