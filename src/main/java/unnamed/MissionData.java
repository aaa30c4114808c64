package unnamed;

/**
 * One row of /mission.tbd (GameMain.missions): a quest. GameMain.loadMissions reads, in this
 * order: short (skipped), UTF name, short type, UTF info, UTF requirements list, int rewardExp,
 * int rewardGold, UTF rewardEquips list, UTF rewardItems list; a list written "null" is null.
 */
public final class MissionData {
	public String name;
	/** 1 collect items, 2 kill monsters. */
	public short type;
	/** Quest text shown at the top of the quest details. */
	public String info;
	/** Pairs {item row or monster row, count}. */
	public int[] requirements;
	public int rewardExp;
	public int rewardGold;
	/** Equip rows, one copy each. */
	public int[] rewardEquips;
	/** Pairs {item row, count}. */
	public int[] rewardItems;
}
