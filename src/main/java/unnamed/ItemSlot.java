/*
 * A bare mutable record with no methods. Which fields matter depends on the Vector that holds it,
 * and progress stays null unless some code assigns it.
 */
package unnamed;

/**
 * A small record kept in Vectors: a bag entry (id = item or equip row, count = how many), a
 * party entry (id = role id), an accepted quest (id = quest row, count = 1 for a main quest)
 * or a kill-quest record (id = quest row, progress = kills per requirement pair).
 */
public final class ItemSlot {
	public int id;
	public int count;
	public int[] progress;
}
