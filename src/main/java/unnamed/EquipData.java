/*
 * Holds one equipment or set row as plain public fields with no behaviour of its own. The loader
 * fills the fields in the column order given below, and the static tables are read by index:
 * typeNames by type, and qualityColors together with qualityTags by quality. Since no column sets
 * quality, it keeps its default 0, so one entry in each quality table covers every row that is
 * loaded.
 */
package unnamed;

/**
 * One row of /equip.tbd (GameMain.equipDefs): a piece of equipment, or (type 4) a set, whose
 * own stats are the set bonus. GameMain.loadEquips reads, in this order: short id, UTF name,
 * short setEquip, type, requiredLevel, kind, slot, hp, mp, attack, defense, magicAttack,
 * magicDefense, speed, crit, int price, UTF description. For a set row description is the
 * comma list of its pieces' rows, from which setIds, setNames and bonusText are built.
 */
public final class EquipData {
	/** Title colour (0xRRGGBB) of each quality; only quality 0 (plain) occurs, see quality. */
	public static final int[] qualityColors = new int[] { 0xFFFFFF };
	/** RichText colour tag of each quality, closed by '^' after the name. */
	public static final String[] qualityTags = new String[] { "<ffffff>" };
	/** Names of the types: the four slots, then the set. */
	public static final String[] typeNames = new String[] { "武器", "衣服", "鞋子", "饰品", "套装" };

	/** Equal to the row index. */
	public short id;
	public String name;
	/** Row of the set (type 4) this piece belongs to; 0 for none. */
	public short setEquip;
	/** Index into typeNames; 4 marks a set row. */
	public short type;
	public short requiredLevel;
	/** Equipment kind; a character may wear it if FightUnit.equipKinds holds it. */
	public short kind;
	/** Equipment slot: 0 weapon, 1 clothes, 2 shoes, 3 accessory. */
	public short slot;
	/**
	 * Stat bonuses are read as shorts, so each one fits in -32768..32767.
	 */
	public short hp;
	public short mp;
	public short attack;
	public short defense;
	public short magicAttack;
	public short magicDefense;
	public short speed;
	public short crit;
	/**
	 * The price is the only column read as an int, so it alone may go past 32767.
	 */
	public int price;
	public String description;
	/** Set rows only: the rows of the pieces, their names, and the bonus as text. */
	public int[] setIds;
	public String[] setNames;
	public String bonusText;
	/** Index into qualityColors and qualityTags; no column of the table fills it. */
	public int quality;
}
