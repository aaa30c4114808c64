/*
 * Plain holder for one item row, with no behaviour. BattleState reads kind to keep kind-2 rows in
 * materials and every other kind in consumables.
 */
package unnamed;

/**
 * One row of /item.tbd (GameMain.consumableTemplates): a usable or quest item. Rows are
 * addressed by position. GameMain.loadItems reads, in this order: short (skipped), UTF name,
 * short kind, scope, hp, hpPercent, mp, mpPercent, int price, UTF text; info is built from
 * them.
 */
public final class Consumable {
	public String name;
	/** 0 restores hp/mp, 1 revives (usable in battle only), 2 quest item (kept in materials). */
	public short kind;
	/** 0 one target, 1 the whole party. */
	public short scope;
	/** Flat hp restored and percent of maxHp restored. */
	public short hp;
	public short hpPercent;
	/** Flat mp restored and percent of maxMp restored. */
	public short mp;
	public short mpPercent;
	public int price;
	/** Description text shown in bag, shop and battle. */
	public String info;
}
