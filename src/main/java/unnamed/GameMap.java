/*
 * Holds one skill row as plain fields. attribute selects a name from the six-entry attributeNames,
 * so it must be 0 to 5. nextSkillId and progressNeeded chain a skill to the one that training
 * turns it into, and -1 ends the chain.
 */
package unnamed;

/**
 * One row of /skill.tbd (GameMain.skillDefs): a skill. GameMain.loadSkills reads, in this order:
 * short id, UTF name, short type, targetAll, baseAmount, mana, percent, UTF description,
 * effectAnimation, effectImage, effectPalette, short attribute, nextSkillId, progressNeeded.
 */
public final class GameMap {
	/** Names of the skill attributes, indexed by attribute. */
	public static final String[] attributeNames = new String[] { "无属性", "金属性", "木属性", "水属性", "火属性", "土属性" };

	/** Equal to the row index. */
	public short id;
	public String name;
	/** 0 physical and 1 magic (aimed at the other side), 2 heal, 3 buff, 4 revive. */
	public short type;
	/** 0 one target, 1 the whole side. */
	public short targetAll;
	/** Flat amount of damage or healing. */
	public short baseAmount;
	/** Mana cost. */
	public short mana;
	/** Percent of the (magic) attack added, or the buff percent. */
	public short percent;
	public String description;
	/** Effect sprite names for Sprite.load. */
	public String effectAnimation;
	public String effectImage;
	public String effectPalette;
	/** Index into attributeNames. */
	public short attribute;
	/** Skill that replaces this one once trained; -1 for none. */
	public short nextSkillId;
	/** Training progress needed before nextSkillId replaces it. */
	public short progressNeeded;
}
