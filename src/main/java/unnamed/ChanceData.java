package unnamed;

/**
 * One row of /getchance.tbd (GameMain.chances), the loot table BattleScene.dropLoot reads.
 * GameMain.loadChances reads, in this order: short id, short mapId, UTF itemDrops list, UTF
 * equipmentDrops list, short gold.
 */
public final class ChanceData {
	/** Monster row (fightNpcs) this entry is for. */
	public short id;
	/** Level tier the entry is for: (monster level - 1) / 5. */
	public short mapId;
	/** Pairs {item row, percent chance}. */
	public int[] itemDrops;
	/** Pairs {equip row, percent chance}; for a boss the second value is a weight. */
	public int[] equipmentDrops;
	/** Gold won. */
	public short gold;
}
