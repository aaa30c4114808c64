package unnamed;

/**
 * One row of /npc.tbd (GameMain.actors), filled field by field by GameMain.loadNpcs in this
 * order: short id, UTF name, UTF birthplace, UTF location, byte kind, UTF reserved, byte
 * spiritRoot. Row i is the character a map actor of role i is made from.
 */
public final class NpcData {
	public short id;
	/** Role name; GameMain.findSprite looks actors up by it. */
	public String name;
	/** 出生地 */
	public String birthplace;
	public String location;
	public byte kind;
	/** 备用 */
	public String reserved;
	/** 灵根 */
	public byte spiritRoot;
}
