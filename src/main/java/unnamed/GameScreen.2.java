package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Game canvas: saving and loading progress in record stores, the hero's trail of recent positions
// for the followers, skill descriptions, and starting an info box or a camera move.
public final class GameMain extends FullCanvas implements Runnable {

    Thread thread;
    static int mrExceptiionNeeded = 30;
    static boolean enabled = true;
    static boolean mpMode;
    static boolean mrExceptiionFixed = false;
    public static NpcData[] npcData;
    public static GameMap[] skills;
    public static Consumable[] consumables;
    public static MissionData[] missions;
    public static byte currentIndex = -1;
    static boolean busy = false;
    public Dialog dialog;
    String caption;
    public boolean confirmed = false;
    int cursor = 0;
    Image backgroundImage;
    Image panelImage;
    static Vector messages2 = new Vector();
    static Vector messages3 = new Vector();
    static int viewX = 0;
    static int viewY = 0;
    int offsetX;
    int offsetY;
    int transitionParam;
    static byte activeScreen = 0;
    Actor hero;
    Vector followers = new Vector();
    int[][] heroHistory = new int[11][3];
    FightUnit[] characters;
    static Vector messages = new Vector();
    static BattleState inventory;
    Actor focusSprite;
    Actor cameraTarget;
    String commandText;
    static String banner;
    static String playerTitle;
    int mapWidth;
    boolean loadedFromSave = false;
    int savedViewX;
    int savedViewY;
    int savedHeroX;
    int savedHeroY;
    byte heroFacing;
    InfoBox infoBox;
    boolean paintHud = false;
    Image sunlightImage;
    static Vector eventQueue = new Vector();
    static int[] progressFlags;
    public static String[] openMissionPanel = new String[]{"没有存档","没有存档","没有存档"};
    public static ListMenu overlayPanel;

    /**
     * Builds the rich-text skill description from skills[index]. The <rrggbb> prefixes and ^ are
     * markup for the text renderer. The experience argument is not read here.
     */
    static String describeMonsterSkill(int experience, int index) {
        String skillText = "<86f14b>" + skills[index].name + "^";
        // Any targetMode other than 0 is labelled as a group skill.
        if (skills[index].targetMode == 0)
            skillText += "(单体)\n";
        else
            skillText += "(群体)\n";
        skillText += "<0cf9ff>消魔:" + scaleValue(skills[index].cost) + "^\n";
        // Kinds 3 and 4 get no effect line, only cost and description. Kinds 0 and 1 describe
        // physical and magic damage, and kind 2 describes healing.
        if ((skills[index].kind != 4) && (skills[index].kind != 3)) {
            if (skills[index].kind == 0) {
                // If baseAmount and percent are both 0, no effect sentence is added, so the cost
                // line is followed directly by the description.
                if ((skills[index].baseAmount != 0) && (skills[index].percent != 0))
                    skillText += "造成" + skills[index].baseAmount + "点伤害附加" + skills[index].percent + "%物理攻击点伤害";
                else if (skills[index].baseAmount != 0)
                    skillText += "造成" + skills[index].baseAmount + "点物理伤害";
                else if (skills[index].percent != 0)
                    skillText += "造成" + skills[index].percent + "%物理攻击点伤害";
            } else if (skills[index].kind == 1) {
                if ((skills[index].baseAmount != 0) && (skills[index].percent != 0))
                    skillText += "造成" + skills[index].baseAmount + "点伤害附加" + skills[index].percent + "%法术攻击点伤害";
                else if (skills[index].baseAmount != 0)
                    skillText += "造成" + skills[index].baseAmount + "点法术伤害";
                else if (skills[index].percent != 0)
                    skillText += "造成" + skills[index].percent + "%法术攻击点伤害";
            } else if (skills[index].kind == 2) {
                if ((skills[index].baseAmount != 0) && (skills[index].percent != 0))
                    skillText += "回复" + skills[index].baseAmount + "点附加" + skills[index].percent + "%法术攻击点生命值";
                else if (skills[index].baseAmount != 0)
                    skillText += "回复" + skills[index].baseAmount + "点生命值";
                else if (skills[index].percent != 0)
                    skillText += "回复" + skills[index].percent + "%法术攻击点生命值";
            }
        }
        skillText += "\n<ffff00>描述：" + skills[index].description;
        return skillText;
    }

    /**
     * Same effect text as describeMonsterSkill, but without the name and target line. Adds an
     * experience line instead, e.g. "经验：12/50" for experience 12 and maxExperience 50.
     */
    private static String describeMonsterWithExp(int experience, int index) {
        String cmdBuffer = "";
        cmdBuffer += "<0cf9ff>消魔:" + scaleValue(skills[index].cost) + "^\n";
        cmdBuffer += "<DF06F3>经验：" + experience + "/" + skills[index].maxExperience + "^\n";
        if ((skills[index].kind != 4) && (skills[index].kind != 3)) {
            if (skills[index].kind == 0) {
                if ((skills[index].baseAmount != 0) && (skills[index].percent != 0))
                    cmdBuffer += "造成" + skills[index].baseAmount + "点伤害附加" + skills[index].percent + "%物理攻击点伤害";
                else if (skills[index].baseAmount != 0)
                    cmdBuffer += "造成" + skills[index].baseAmount + "点物理伤害";
                else if (skills[index].percent != 0)
                    cmdBuffer += "造成" + skills[index].percent + "%物理攻击点伤害";
            } else if (skills[index].kind == 1) {
                if ((skills[index].baseAmount != 0) && (skills[index].percent != 0))
                    cmdBuffer += "造成" + skills[index].baseAmount + "点伤害附加" + skills[index].percent + "%法术攻击点伤害";
                else if (skills[index].baseAmount != 0)
                    cmdBuffer += "造成" + skills[index].baseAmount + "点法术伤害";
                else if (skills[index].percent != 0)
                    cmdBuffer += "造成" + skills[index].percent + "%法术攻击点伤害";
            } else if (skills[index].kind == 2) {
                if ((skills[index].baseAmount != 0) && (skills[index].percent != 0))
                    cmdBuffer += "回复" + skills[index].baseAmount + "点附加" + skills[index].percent + "%法术攻击点生命值";
                else if (skills[index].baseAmount != 0)
                    cmdBuffer += "回复" + skills[index].baseAmount + "点生命值";
                else if (skills[index].percent != 0)
                    cmdBuffer += "回复" + skills[index].percent + "%法术攻击点生命值";
            }
        }
        cmdBuffer += "\n<ffff00>描述：" + skills[index].description;
        return cmdBuffer;
    }

    /**
     * All fields are filled before the state switch and setVisible, so the box never shows with
     * the previous call's data.
     */
    private void showInfoBox(int row, int column, int value, String title, String text, int icon) {
        infoBox.row = row;
        infoBox.column = column;
        infoBox.value = value;
        infoBox.title = title;
        infoBox.text = text;
        infoBox.icon = icon;
        changeState((byte) 15);
        setDrawLayer(1);
        infoBox.setVisible(true);
    }

    /**
     * The offsets are stored negated, e.g. dx=16, dy=-8 gives offsetX=-16, offsetY=8. With
     * fromHero the camera target first jumps to the hero, so the move starts from the hero's
     * position.
     */
    private void startCameraMove(int dx, int dy, int param, boolean fromHero) {
        offsetX = -dx;
        offsetY = -dy;
        transitionParam = param;
        if (fromHero) {
            cameraTarget.x = hero.x;
            cameraTarget.y = hero.y;
        }
        focusSprite = cameraTarget;
        changeState((byte) 16);
        setDrawLayer(1);
    }

    // Shifts the position history and puts each follower five entries behind the one before it.
    private void recordHeroHistory() {
        // Copies from the end toward the front so each entry is read before it is overwritten.
        // Entry 0 then receives the current position.
        for (int i = heroHistory.length - 1; i > 0; i--) {
            heroHistory[i][0] = heroHistory[i - 1][0];
            heroHistory[i][1] = heroHistory[i - 1][1];
            heroHistory[i][2] = heroHistory[i - 1][2];
        }
        heroHistory[0][0] = hero.x;
        heroHistory[0][1] = hero.y;
        heroHistory[0][2] = hero.facing;
        // Follower i reads entry (i+1)*5, so the first two followers use entries 5 and 10. With 11
        // entries, a third follower would index 15 and throw.
        for (int i = 0; i < followers.size(); i++) {
            ((Actor) followers.elementAt(i)).x = heroHistory[(i + 1) * 5][0];
            ((Actor) followers.elementAt(i)).y = heroHistory[(i + 1) * 5][1];
            ((Actor) followers.elementAt(i)).facing = (byte) heroHistory[(i + 1) * 5][2];
            ((Actor) followers.elementAt(i)).visible = true;
        }
    }

    /**
     * Lays out a straight trail behind the hero after a jump. Each entry is one hero.step further
     * along a single axis chosen by facing. Only that axis is written for entries after 0.
     */
    private void rebuildHeroHistory() {
        for (int i = 0; i < heroHistory.length; i++) {
            if (i == 0) {
                heroHistory[i][0] = hero.x;
                heroHistory[i][1] = hero.y;
            } else
                switch (hero.facing) {
                    case 0:
                        // E.g. y=100, step=4, facing 0 gives entries 100, 96, 92, ..., so entry 5,
                        // the first follower's spot, is 80.
                        heroHistory[i][1] = heroHistory[i - 1][1] - hero.step;
                        break;
                    case 1:
                        heroHistory[i][1] = heroHistory[i - 1][1] + hero.step;
                        break;
                    case 2:
                        heroHistory[i][0] = heroHistory[i - 1][0] + hero.step;
                        break;
                    case 3:
                        heroHistory[i][0] = heroHistory[i - 1][0] - hero.step;
                        break;
                    default:
                        break;
                }
            heroHistory[i][2] = hero.facing;
        }
    }

    private void grantStartingItems() {
        levelUp(0, 39, false);
        levelUp(1, 39, false);

        equipItem(0, 34);
        equipItem(0, 35);
        equipItem(0, 36);
        equipItem(0, 37);

        equipItem(1, 68);
        equipItem(1, 69);
        equipItem(1, 70);
        equipItem(1, 71);

        inventory.addItem(3, 10);
        inventory.addItem(8, 10);
        inventory.addItem(12, 10);
        inventory.addItem(16, 10);
    }

    private void refreshScreen() {
        refresh();
    }

    /**
     * The image is loaded only while enabled and the reference is dropped when disabled, so it is
     * not held in memory.
     */
    private void setSunlight(boolean on) {
        if (on) {
            paintHud = true;
            sunlightImage = DrawUtil.loadImage("/yangguang.png");
        } else {
            paintHud = false;
            sunlightImage = null;
        }
    }

    private void loadSlotNames() {
        try {
            // 初始化一个存储器
            RecordStore rs;
            // Opening with create=true makes the store on first run. An empty store is filled with
            // the current names by saveSlotNames.
            if ((rs = RecordStore.openRecordStore("DBQM", true)).getNumRecords() <= 0) {
                saveSlotNames();
                rs.closeRecordStore();
                return;
            }
            byte[] rd = rs.getRecord(1);
            ByteArrayInputStream byteArray = new ByteArrayInputStream(rd);
            DataInputStream dis = new DataInputStream(byteArray);
            // Reads exactly three strings in the order saveSlotNames writes them. The record has
            // no count.
            openMissionPanel[0] = dis.readUTF();
            openMissionPanel[1] = dis.readUTF();
            openMissionPanel[2] = dis.readUTF();

            dis.close();
            rs.closeRecordStore();
            DrawUtil.cleanup();
        } catch (Exception ignored) {
        }
        // Runs even if reading threw, so the panel shows whatever names openMissionPanel holds.
        overlayPanel.setItems(openMissionPanel, openMissionPanel.length, 128, false);
        // Centers the panel on a 240x320 screen, e.g. a totalWidth of 128 gives x = 56.
        overlayPanel.setPosition((240 - overlayPanel.totalWidth) / 2, (320 - overlayPanel.height) / 2);
    }

    /**
     * Stores all three slot names as record 1 of the "DBQM" store, separate from the per-slot
     * stores "DBQM0".."DBQM2". Errors are printed, and the panel is rebuilt either way.
     */
    private static void saveSlotNames() {
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(byteOutputStream)).writeUTF(openMissionPanel[0]);
            dos.writeUTF(openMissionPanel[1]);
            dos.writeUTF(openMissionPanel[2]);
            RecordStore rec = RecordStore.openRecordStore("DBQM", true);
            byte[] current = byteOutputStream.toByteArray();
            // Record 1 is overwritten once it exists, so the store only ever holds one record.
            if (rec.getNumRecords() > 0) {
                rec.setRecord(1, current, 0, current.length);
            } else {
                rec.addRecord(current, 0, current.length);
            }
            rec.closeRecordStore();

            byteOutputStream.close();
            dos.close();
        } catch (Exception ffx) {
            ffx.printStackTrace();
        }
        overlayPanel.setItems(openMissionPanel, openMissionPanel.length, 128, false);
        overlayPanel.setPosition((240 - overlayPanel.totalWidth) / 2, (320 - overlayPanel.height) / 2);
    }

    /**
     * Opening with create=true creates an empty store for the slot when none exists. Any exception
     * reports false.
     */
    private static boolean hasSave(int saveSlot) {
        boolean exists = false;

        try {
            RecordStore db = RecordStore.openRecordStore("DBQM" + saveSlot, true);
            if (db.getNumRecords() > 0) {
                exists = true;
            } else {
                exists = false;
            }
            db.closeRecordStore();
        } catch (Exception ffx) {
        }
        return exists;
    }

    /**
     * Writes one untagged, unversioned record. loadGame must read the same fields in the same
     * order and with the same widths; the numbered notes mark the sequence.
     */
    private void saveGame(int saveSlot) {
        try {
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(byteArray)).writeUTF(playerTitle);					// 1
            dos.writeUTF(banner);															// 2
            dos.writeByte(activeScreen);													// 3
            dos.writeInt(viewX);															// 4
            dos.writeInt(viewY);															// 5
            dos.writeInt(hero.x);															// 6
            dos.writeInt(hero.y);															// 7
            dos.writeByte(hero.facing);													    // 8
            // Flags are length-prefixed. On load the stored length must not exceed
            // progressFlags.length.
            int length = progressFlags.length;
            dos.writeInt(length);															// 9
            for (int i = 0; i < length; i++) {
                dos.writeInt(progressFlags[i]);											    // 10
            }
            int messagesSize = messages.size();
            dos.writeInt(messagesSize);												   	    // 11
            for (int i = 0; i < messagesSize; i++) {
                dos.writeInt(((ItemSlot) messages.elementAt(i)).id);						// 12
            }

            // No count is written for characters, equipment, skillLevels or itemCounts. Loading
            // relies on these arrays having the same lengths as when saving.
            for (int i = 0; i < characters.length; i++) {								// 13
                dos.writeInt(characters[i].level);										// 14
                dos.writeInt(characters[i].hp);											// 15
                dos.writeInt(characters[i].maxHp);										// 16
                dos.writeInt(characters[i].mp);											// 17
                dos.writeInt(characters[i].maxMp);										// 18
                dos.writeInt(characters[i].attack);										// 19
                dos.writeInt(characters[i].defense);									// 20
                dos.writeInt(characters[i].magicAttack);								// 21
                dos.writeInt(characters[i].magicDefense);								// 22
                dos.writeInt(characters[i].maxMp);										// 23
                dos.writeInt(characters[i].speed);										// 24
                dos.writeInt(characters[i].experience);									// 25
                dos.writeInt(characters[i].critical);									// 26
                dos.writeInt(characters[i].dodge);										// 27
                dos.writeInt(characters[i].skillPoints);								// 28
                for (int j = 0; j < characters[i].equipment.length; j++) {
                    dos.writeInt(characters[i].equipment[j]);							// 29
                }
                for (int j = 0; j < characters[i].skillLevels.length; j++) {
                    dos.writeInt(characters[i].skillLevels[j]);							// 30
                }
                for (int j = 0; j < characters[i].itemCounts.length; j++) {
                    // Written as 16-bit values, so counts must stay within -32768..32767. Larger
                    // values come back truncated.
                    dos.writeShort(characters[i].itemCounts[j]);						// 31
                }
            }

            int messages2Size = messages2.size();
            dos.writeInt(messages2Size);											// 32
            for (int i = 0; i < messages2Size; i++) {
                dos.writeInt(((ItemSlot) messages2.elementAt(i)).id);					// 33
                dos.writeInt(((ItemSlot) messages2.elementAt(i)).count);				// 34

            }
            dos.writeInt(inventory.money);											// 35
            int messages222Size = inventory.equipmentList.size();
            dos.writeInt(messages222Size);                                          // 36
            for (int i = 0; i < messages222Size; i++) {
                dos.writeInt(((ItemSlot) inventory.equipmentList.elementAt(i)).id);       // 37
                dos.writeInt(((ItemSlot) inventory.equipmentList.elementAt(i)).count);    // 38
            }

            int messages3Size = inventory.itemList.size();
            dos.writeInt(messages3Size);											// 39
            for (int i = 0; i < messages3Size; i++) {
                dos.writeInt(((ItemSlot) inventory.itemList.elementAt(i)).id);			// 40
                dos.writeInt(((ItemSlot) inventory.itemList.elementAt(i)).count);		// 41

            }
            int messages4Size = inventory.keyItemList.size();
            dos.writeInt(messages4Size);											// 42
            for (int i = 0; i < messages4Size; i++) {
                dos.writeInt(((ItemSlot) inventory.keyItemList.elementAt(i)).id);		// 43
                dos.writeInt(((ItemSlot) inventory.keyItemList.elementAt(i)).count);	// 44

            }

            // Each entry carries its own data length, so entries of different sizes can be read
            // back.
            dos.writeInt(messages3.size());                                         // 45
            for (int i = 0; i < messages3.size(); i++) {
                dos.writeInt(((ItemSlot) messages3.elementAt(i)).id);                  // 46
                dos.writeInt(((ItemSlot) messages3.elementAt(i)).data.length);         // 47
                for (int j = 0; j < ((ItemSlot) messages3.elementAt(i)).data.length; j++)
                    dos.writeInt(((ItemSlot) messages3.elementAt(i)).data[j]);          // 48
            }
            // Each slot has its own store, e.g. slot 0 is "DBQM0".
            RecordStore rs = RecordStore.openRecordStore("DBQM" + saveSlot, true);
            byte[] record = byteArray.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, record, 0, record.length);
            } else {
                rs.addRecord(record, 0, record.length);
            }
            rs.closeRecordStore();
            byteArray.close();
            dos.close();
        } catch (Exception ffx) {
            ffx.printStackTrace();
        }
        // Runs even when the write threw. The name is only persisted once saveSlotNames is called.
        openMissionPanel[saveSlot] = banner;
    }

    /**
     * Mirror of saveGame. Every read must match the write order and type exactly.
     */
    private void loadGame(int saveSlot) {
        // Set before the record check, so it stays true even when the slot is empty and nothing is
        // loaded.
        loadedFromSave = true;
        // Any exception ends loading. Fields already read keep their new values and the rest keep
        // their old ones.
        try {

            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("DBQM" + saveSlot, true)).getNumRecords() <= 0) {
                System.out.println("没有进度可以读取!!");
                rs.closeRecordStore();
                return;
            }
            eventQueue.removeAllElements();
            DrawUtil.cleanup();
            byte[] rd = rs.getRecord(1);
            ByteArrayInputStream byteArray = new ByteArrayInputStream(rd);
            DataInputStream dis;
            playerTitle = (dis = new DataInputStream(byteArray)).readUTF();
            banner = dis.readUTF();
            activeScreen = dis.readByte();
            // The hero is recreated from npcData[activeScreen] before its position is read, so the
            // stored byte must be a valid index into npcData.
            hero = new Actor(npcData[activeScreen]);
            hero.state = 0;
            focusSprite = hero;
            viewX = dis.readInt();
            viewY = dis.readInt();
            hero.x = dis.readInt();
            hero.y = dis.readInt();
            hero.facing = dis.readByte();
            // Keeps copies of the loaded view and hero position alongside the live values.
            savedViewX = viewX;
            savedViewY = viewY;
            savedHeroX = hero.x;
            savedHeroY = hero.y;
            heroFacing = hero.facing;

            // A stored length larger than progressFlags.length throws here and ends the load.
            int length = dis.readInt();
            for (int i = 0; i < length; i++) {
                progressFlags[i] = dis.readInt();
            }

            int messagesSize = dis.readInt();
            messages.removeAllElements();
            for (int i = 0; i < messagesSize; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                messages.addElement(slot);
            }

            // Reads a fixed block per character. The count comes from characters.length, not from
            // the record.
            for (int i = 0; i < characters.length; i++) {
                FightUnit unit = characters[i];
                unit.level = dis.readInt();
                unit.hp = dis.readInt();
                unit.maxHp = dis.readInt();
                unit.mp = dis.readInt();
                unit.maxMp = dis.readInt();
                unit.attack = dis.readInt();
                unit.defense = dis.readInt();
                unit.magicAttack = dis.readInt();
                unit.magicDefense = dis.readInt();
                // The record holds maxMp in two places, and this second read overwrites the first,
                // matching the write order.
                unit.maxMp = dis.readInt();
                unit.speed = dis.readInt();
                unit.experience = dis.readInt();
                unit.critical = dis.readInt();
                unit.dodge = dis.readInt();
                unit.skillPoints = dis.readInt();

                for (int j = 0; j < unit.equipment.length; j++) {
                    unit.equipment[j] = dis.readInt();
                }

                for (int j = 0; j < unit.skillLevels.length; j++) {
                    unit.skillLevels[j] = dis.readInt();
                }

                for (int j = 0; j < unit.itemCounts.length; j++) {
                    unit.itemCounts[j] = dis.readShort();
                }
            }

            int size3 = dis.readInt();
            messages2.removeAllElements();
            for (int i = 0; i < size3; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                messages2.addElement(slot);
            }

            inventory.money = dis.readInt();
            int size4 = dis.readInt();
            inventory.equipmentList.removeAllElements();
            for (int i = 0; i < size4; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                inventory.equipmentList.addElement(slot);
            }

            int size5 = dis.readInt();
            inventory.itemList.removeAllElements();
            for (int i = 0; i < size5; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                inventory.itemList.addElement(slot);
            }

            int size6 = dis.readInt();
            inventory.keyItemList.removeAllElements();
            for (int i = 0; i < size6; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                inventory.keyItemList.addElement(slot);
            }

            int size7 = dis.readInt();
            for (int i = 0; i < size7; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                int dataLength = dis.readInt();
                slot.data = new int[dataLength];
                for (int j = 0; j < dataLength; j++)
                    slot.data[j] = dis.readInt();
                messages3.addElement(slot);
            }

            applySavedName(playerTitle);

            dis.close();
            rs.closeRecordStore();
            DrawUtil.cleanup();
        } catch (Exception ignored) {
        }
    }

}
