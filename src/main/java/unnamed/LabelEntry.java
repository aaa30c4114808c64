package unnamed;

/**
 * A script name attached to one map cell (column group, row index), kept in
 * GameMain.archiveList by setLabel and run when the hero steps on that cell.
 */
public final class LabelEntry {
	public int group;
	public int index;
	public String text;

	public LabelEntry(int group, int index, String text) {
		this.group = group;
		this.index = index;
		this.text = text;
	}
}
