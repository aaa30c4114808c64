package unnamed;

/**
 * A script name attached to one map cell (column, row), kept in
 * GameMain.cellScripts by setLabel and run when the hero steps on that cell.
 */
public final class LabelEntry {
	public int column;
	public int row;
	public String text;

	public LabelEntry(int column, int row, String text) {
		this.column = column;
		this.row = row;
		this.text = text;
	}
}
