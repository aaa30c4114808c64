/*
 * Keeps the bag as three lists of ItemSlot, in which each id appears at most once. The public
 * methods only choose a list (equipment, or the list itemList picks from the item row's kind) and
 * pass it to addTo, removeFrom or countIn. Those three helpers all scan the list linearly by id.
 */
package unnamed;

import java.util.Vector;

/**
 * The player's bag (GameMain.inventory): money and three lists of ItemSlot (id, count):
 * equipment (equip rows), consumables (item rows) and materials (quest items, item rows).
 */
public final class BattleState {
	public int money;
	public Vector equipment = new Vector();
	public Vector consumables = new Vector();
	public Vector materials = new Vector();

	/** Adds count of item row id to consumables, or to materials for a quest item (kind 2). */
	public void addItem(int id, int count) {
		addTo(itemList(id), id, count);
	}

	/** The list that holds item row id: materials for a quest item (kind 2), else consumables. */
	private Vector itemList(int id) {
		// id must be a valid index into GameMain.consumableTemplates, or this lookup throws.
		return GameMain.consumableTemplates[id].kind == 2 ? materials : consumables;
	}

	/** Adds count of equip row id to equipment. */
	public void addEquipment(int id, int count) {
		addTo(equipment, id, count);
	}

	/** Takes count of item row id out of its list; an entry reaching 0 is dropped. */
	public void removeConsumable(int id, int count) {
		removeFrom(itemList(id), id, count);
	}

	/** Takes count of equip row id out of equipment; an entry reaching 0 is dropped. */
	public void removeEquipment(int id, int count) {
		removeFrom(equipment, id, count);
	}

	/** How many of item row id are in the bag. */
	public int countItem(int id) {
		return countIn(itemList(id), id);
	}

	/** How many of equip row id are in equipment. */
	public int equipmentCount(int id) {
		return countIn(equipment, id);
	}

	/** A new Vector of the equipment entries that go in slot category (EquipData.slot). */
	public Vector itemsOfCategory(int category) {
		Vector result = new Vector();
		for (int i = 0; i < equipment.size(); i++) {
			ItemSlot slot = (ItemSlot) equipment.elementAt(i);
			// Adds the bag's own slot objects, not copies, so changing a count in the result
			// changes the bag.
			if (GameMain.equipDefs[slot.id].slot == category) {
				result.addElement(slot);
			}
		}
		return result;
	}

	/**
	 * A known id just gains count. A new id is appended, so entries stay in the order they were
	 * first acquired.
	 */
	private static void addTo(Vector list, int id, int count) {
		for (int i = 0; i < list.size(); i++) {
			ItemSlot slot = (ItemSlot) list.elementAt(i);
			if (slot.id == id) {
				slot.count += count;
				return;
			}
		}
		ItemSlot slot = new ItemSlot();
		slot.id = id;
		slot.count = count;
		list.addElement(slot);
	}

	private static void removeFrom(Vector list, int id, int count) {
		for (int i = 0; i < list.size(); i++) {
			ItemSlot slot = (ItemSlot) list.elementAt(i);
			if (slot.id == id) {
				slot.count -= count;
				// Removing more than is held also drops the entry: with 3 held, removing 5 leaves
				// -2 and the slot goes. An absent id changes nothing.
				if (slot.count <= 0) {
					list.removeElementAt(i);
				}
				return;
			}
		}
	}

	private static int countIn(Vector list, int id) {
		for (int i = 0; i < list.size(); i++) {
			ItemSlot slot = (ItemSlot) list.elementAt(i);
			if (slot.id == id) {
				return slot.count;
			}
		}
		return 0;
	}
}
