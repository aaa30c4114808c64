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

    public Dialog dialog;
    public boolean confirmed = false;
    Image backgroundImage;
    Image panelImage;
    static byte activeScreen = 0;
    Actor hero;
    Vector followers = new Vector();
    int[][] heroHistory = new int[11][3];
    FightUnit[] characters;
    static Vector messages = new Vector();
    static BattleState inventory;
    Actor focusSprite;
    String commandText;
    static String banner;
    static String playerTitle;
    int mapWidth;
    boolean paintHud = false;
    public static ListMenu overlayPanel;

    /**
     * Builds the rich-text skill description from maps[index]. The <rrggbb> prefixes and ^ are
     * markup for the text renderer. The experience argument is not read here.
     */
    static String describeMonsterSkill(int experience, int index) {
        String skillText = "<86f14b>" + maps[index].name + "^";
        // Any targetAll other than 0 is labelled as a group skill.
        if (maps[index].targetAll == 0)
            skillText += "(单体)\n";
        else
            skillText += "(群体)\n";
        skillText += "<0cf9ff>消魔:" + identity(maps[index].mana) + "^\n";
        // Kinds 3 and 4 get no effect line, only cost and description. Kinds 0 and 1 describe
        // physical and magic damage, and kind 2 describes healing.
        if ((maps[index].type != 4) && (maps[index].type != 3)) {
            if (maps[index].type == 0) {
                // If baseAmount and percent are both 0, no effect sentence is added, so the cost
                // line is followed directly by the description.
                if ((maps[index].baseAmount != 0) && (maps[index].percent != 0))
                    skillText += "造成" + maps[index].baseAmount + "点伤害附加" + maps[index].percent + "%物理攻击点伤害";
                else if (maps[index].baseAmount != 0)
                    skillText += "造成" + maps[index].baseAmount + "点物理伤害";
                else if (maps[index].percent != 0)
                    skillText += "造成" + maps[index].percent + "%物理攻击点伤害";
            } else if (maps[index].type == 1) {
                if ((maps[index].baseAmount != 0) && (maps[index].percent != 0))
                    skillText += "造成" + maps[index].baseAmount + "点伤害附加" + maps[index].percent + "%法术攻击点伤害";
                else if (maps[index].baseAmount != 0)
                    skillText += "造成" + maps[index].baseAmount + "点法术伤害";
                else if (maps[index].percent != 0)
                    skillText += "造成" + maps[index].percent + "%法术攻击点伤害";
            } else if (maps[index].type == 2) {
                if ((maps[index].baseAmount != 0) && (maps[index].percent != 0))
                    skillText += "回复" + maps[index].baseAmount + "点附加" + maps[index].percent + "%法术攻击点生命值";
                else if (maps[index].baseAmount != 0)
                    skillText += "回复" + maps[index].baseAmount + "点生命值";
                else if (maps[index].percent != 0)
                    skillText += "回复" + maps[index].percent + "%法术攻击点生命值";
            }
        }
        skillText += "\n<ffff00>描述：" + maps[index].description;
        return skillText;
    }

    /**
     * Same effect text as describeMonsterSkill, but without the name and target line. Adds an
     * experience line instead, e.g. "经验：12/50" for experience 12 and progressNeeded 50.
     */
    private static String describeMonsterWithExp(int experience, int index) {
        String cmdBuffer = "";
        cmdBuffer += "<0cf9ff>消魔:" + identity(maps[index].mana) + "^\n";
        cmdBuffer += "<DF06F3>经验：" + experience + "/" + maps[index].progressNeeded + "^\n";
        if ((maps[index].type != 4) && (maps[index].type != 3)) {
            if (maps[index].type == 0) {
                if ((maps[index].baseAmount != 0) && (maps[index].percent != 0))
                    cmdBuffer += "造成" + maps[index].baseAmount + "点伤害附加" + maps[index].percent + "%物理攻击点伤害";
                else if (maps[index].baseAmount != 0)
                    cmdBuffer += "造成" + maps[index].baseAmount + "点物理伤害";
                else if (maps[index].percent != 0)
                    cmdBuffer += "造成" + maps[index].percent + "%物理攻击点伤害";
            } else if (maps[index].type == 1) {
                if ((maps[index].baseAmount != 0) && (maps[index].percent != 0))
                    cmdBuffer += "造成" + maps[index].baseAmount + "点伤害附加" + maps[index].percent + "%法术攻击点伤害";
                else if (maps[index].baseAmount != 0)
                    cmdBuffer += "造成" + maps[index].baseAmount + "点法术伤害";
                else if (maps[index].percent != 0)
                    cmdBuffer += "造成" + maps[index].percent + "%法术攻击点伤害";
            } else if (maps[index].type == 2) {
                if ((maps[index].baseAmount != 0) && (maps[index].percent != 0))
                    cmdBuffer += "回复" + maps[index].baseAmount + "点附加" + maps[index].percent + "%法术攻击点生命值";
                else if (maps[index].baseAmount != 0)
                    cmdBuffer += "回复" + maps[index].baseAmount + "点生命值";
                else if (maps[index].percent != 0)
                    cmdBuffer += "回复" + maps[index].percent + "%法术攻击点生命值";
            }
        }
        cmdBuffer += "\n<ffff00>描述：" + maps[index].description;
        return cmdBuffer;
    }

    /**
     * Starts a boss battle (script op '\''): boss monster, exp, AI pattern, start and victory
     * scripts, enemy count. All fields are filled before the state switch and start, so the
     * battle never starts with the previous call's data.
     */
    private void showInfoBox(int row, int column, int value, String title, String text, int icon) {
        battleScreen.bossId = row;
        battleScreen.bossExp = column;
        battleScreen.bossAiType = value;
        battleScreen.startScript = title;
        battleScreen.victoryScript = text;
        battleScreen.enemyCount = icon;
        setState((byte) 15);
        setDrawLayer(1);
        battleScreen.start(true);
    }

    /**
     * The offsets are stored negated, e.g. dx=16, dy=-8 gives moveDx=-16, moveDy=8. With
     * fromHero the camera target first jumps to the hero, so the move starts from the hero's
     * position.
     */
    private void startCameraMove(int dx, int dy, int param, boolean fromHero) {
        moveDx = -dx;
        moveDy = -dy;
        cursor = param;
        if (fromHero) {
            heroB.x = hero.x;
            heroB.y = hero.y;
        }
        focusSprite = heroB;
        setState((byte) 16);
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
        heroHistory[0][2] = hero.direction;
        // Follower i reads entry (i+1)*5, so the first two followers use entries 5 and 10. With 11
        // entries, a third follower would index 15 and throw.
        for (int i = 0; i < followers.size(); i++) {
            ((Actor) followers.elementAt(i)).x = heroHistory[(i + 1) * 5][0];
            ((Actor) followers.elementAt(i)).y = heroHistory[(i + 1) * 5][1];
            ((Actor) followers.elementAt(i)).direction = (byte) heroHistory[(i + 1) * 5][2];
            ((Actor) followers.elementAt(i)).visible = true;
        }
    }

    /**
     * Lays out a straight trail behind the hero after a jump. Each entry is one hero.speed further
     * along a single axis chosen by facing. Only that axis is written for entries after 0.
     */
    private void rebuildHeroHistory() {
        for (int i = 0; i < heroHistory.length; i++) {
            if (i == 0) {
                heroHistory[i][0] = hero.x;
                heroHistory[i][1] = hero.y;
            } else
                switch (hero.direction) {
                    case 0:
                        // E.g. y=100, step=4, facing 0 gives entries 100, 96, 92, ..., so entry 5,
                        // the first follower's spot, is 80.
                        heroHistory[i][1] = heroHistory[i - 1][1] - hero.speed;
                        break;
                    case 1:
                        heroHistory[i][1] = heroHistory[i - 1][1] + hero.speed;
                        break;
                    case 2:
                        heroHistory[i][0] = heroHistory[i - 1][0] + hero.speed;
                        break;
                    case 3:
                        heroHistory[i][0] = heroHistory[i - 1][0] - hero.speed;
                        break;
                    default:
                        break;
                }
            heroHistory[i][2] = hero.direction;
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

    /**
     * The image is loaded only while enabled and the reference is dropped when disabled, so it is
     * not held in memory.
     */
    private void setSunlight(boolean on) {
        if (on) {
            paintHud = true;
            backgroundImage2 = DrawUtil.loadImage("/yangguang.png");
        } else {
            paintHud = false;
            backgroundImage2 = null;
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
            emptySaveNames[0] = dis.readUTF();
            emptySaveNames[1] = dis.readUTF();
            emptySaveNames[2] = dis.readUTF();

            dis.close();
            rs.closeRecordStore();
            DrawUtil.cleanup();
        } catch (Exception ignored) {
        }
        // Runs even if reading threw, so the panel shows whatever names emptySaveNames holds.
        overlayPanel.setItems(emptySaveNames, emptySaveNames.length, 128, false);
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
            (dos = new DataOutputStream(byteOutputStream)).writeUTF(emptySaveNames[0]);
            dos.writeUTF(emptySaveNames[1]);
            dos.writeUTF(emptySaveNames[2]);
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
        overlayPanel.setItems(emptySaveNames, emptySaveNames.length, 128, false);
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
            dos.writeInt(cameraX);															// 4
            dos.writeInt(cameraY);															// 5
            dos.writeInt(hero.x);															// 6
            dos.writeInt(hero.y);															// 7
            dos.writeByte(hero.direction);													    // 8
            // Flags are length-prefixed. On load the stored length must not exceed
            // archiveSizes.length.
            int length = archiveSizes.length;
            dos.writeInt(length);															// 9
            for (int i = 0; i < length; i++) {
                dos.writeInt(archiveSizes[i]);											    // 10
            }
            int messagesSize = messages.size();
            dos.writeInt(messagesSize);												   	    // 11
            for (int i = 0; i < messagesSize; i++) {
                dos.writeInt(((ItemSlot) messages.elementAt(i)).id);						// 12
            }

            // No count is written for characters, equipSlots, skillIds or skillProgress. Loading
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
                dos.writeInt(characters[i].exp);									// 25
                dos.writeInt(characters[i].crit);									// 26
                dos.writeInt(characters[i].expToNext);										// 27
                dos.writeInt(characters[i].skillCount);								// 28
                for (int j = 0; j < characters[i].equipSlots.length; j++) {
                    dos.writeInt(characters[i].equipSlots[j]);							// 29
                }
                for (int j = 0; j < characters[i].skillIds.length; j++) {
                    dos.writeInt(characters[i].skillIds[j]);							// 30
                }
                for (int j = 0; j < characters[i].skillProgress.length; j++) {
                    // Written as 16-bit values, so counts must stay within -32768..32767. Larger
                    // values come back truncated.
                    dos.writeShort(characters[i].skillProgress[j]);						// 31
                }
            }

            int messages2Size = dropList.size();
            dos.writeInt(messages2Size);											// 32
            for (int i = 0; i < messages2Size; i++) {
                dos.writeInt(((ItemSlot) dropList.elementAt(i)).id);					// 33
                dos.writeInt(((ItemSlot) dropList.elementAt(i)).count);				// 34

            }
            dos.writeInt(inventory.money);											// 35
            int messages222Size = inventory.equipment.size();
            dos.writeInt(messages222Size);                                          // 36
            for (int i = 0; i < messages222Size; i++) {
                dos.writeInt(((ItemSlot) inventory.equipment.elementAt(i)).id);       // 37
                dos.writeInt(((ItemSlot) inventory.equipment.elementAt(i)).count);    // 38
            }

            int messages3Size = inventory.consumables.size();
            dos.writeInt(messages3Size);											// 39
            for (int i = 0; i < messages3Size; i++) {
                dos.writeInt(((ItemSlot) inventory.consumables.elementAt(i)).id);			// 40
                dos.writeInt(((ItemSlot) inventory.consumables.elementAt(i)).count);		// 41

            }
            int messages4Size = inventory.materials.size();
            dos.writeInt(messages4Size);											// 42
            for (int i = 0; i < messages4Size; i++) {
                dos.writeInt(((ItemSlot) inventory.materials.elementAt(i)).id);		// 43
                dos.writeInt(((ItemSlot) inventory.materials.elementAt(i)).count);	// 44

            }

            // Each entry carries its own data length, so entries of different sizes can be read
            // back.
            dos.writeInt(effectList.size());                                         // 45
            for (int i = 0; i < effectList.size(); i++) {
                dos.writeInt(((ItemSlot) effectList.elementAt(i)).id);                  // 46
                dos.writeInt(((ItemSlot) effectList.elementAt(i)).progress.length);         // 47
                for (int j = 0; j < ((ItemSlot) effectList.elementAt(i)).progress.length; j++)
                    dos.writeInt(((ItemSlot) effectList.elementAt(i)).progress[j]);          // 48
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
        emptySaveNames[saveSlot] = banner;
    }

    /**
     * Mirror of saveGame. Every read must match the write order and type exactly.
     */
    private void loadGame(int saveSlot) {
        // Set before the record check, so it stays true even when the slot is empty and nothing is
        // loaded.
        gameOver = true;
        // Any exception ends loading. Fields already read keep their new values and the rest keep
        // their old ones.
        try {

            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("DBQM" + saveSlot, true)).getNumRecords() <= 0) {
                System.out.println("没有进度可以读取!!");
                rs.closeRecordStore();
                return;
            }
            scriptLines.removeAllElements();
            DrawUtil.cleanup();
            byte[] rd = rs.getRecord(1);
            ByteArrayInputStream byteArray = new ByteArrayInputStream(rd);
            DataInputStream dis;
            playerTitle = (dis = new DataInputStream(byteArray)).readUTF();
            banner = dis.readUTF();
            activeScreen = dis.readByte();
            // The hero is recreated from actors[activeScreen] before its position is read, so the
            // stored byte must be a valid index into actors.
            hero = new Actor(actors[activeScreen]);
            hero.kind = 0;
            focusSprite = hero;
            cameraX = dis.readInt();
            cameraY = dis.readInt();
            hero.x = dis.readInt();
            hero.y = dis.readInt();
            hero.direction = dis.readByte();
            // Keeps copies of the loaded view and hero position alongside the live values.
            mapX = cameraX;
            mapY = cameraY;
            mapWidth = hero.x;
            mapHeight = hero.y;
            direction = hero.direction;

            // A stored length larger than archiveSizes.length throws here and ends the load.
            int length = dis.readInt();
            for (int i = 0; i < length; i++) {
                archiveSizes[i] = dis.readInt();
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
                unit.exp = dis.readInt();
                unit.crit = dis.readInt();
                unit.expToNext = dis.readInt();
                unit.skillCount = dis.readInt();

                for (int j = 0; j < unit.equipSlots.length; j++) {
                    unit.equipSlots[j] = dis.readInt();
                }

                for (int j = 0; j < unit.skillIds.length; j++) {
                    unit.skillIds[j] = dis.readInt();
                }

                for (int j = 0; j < unit.skillProgress.length; j++) {
                    unit.skillProgress[j] = dis.readShort();
                }
            }

            int size3 = dis.readInt();
            dropList.removeAllElements();
            for (int i = 0; i < size3; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                dropList.addElement(slot);
            }

            inventory.money = dis.readInt();
            int size4 = dis.readInt();
            inventory.equipment.removeAllElements();
            for (int i = 0; i < size4; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                inventory.equipment.addElement(slot);
            }

            int size5 = dis.readInt();
            inventory.consumables.removeAllElements();
            for (int i = 0; i < size5; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                inventory.consumables.addElement(slot);
            }

            int size6 = dis.readInt();
            inventory.materials.removeAllElements();
            for (int i = 0; i < size6; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                inventory.materials.addElement(slot);
            }

            int size7 = dis.readInt();
            effectList.removeAllElements();
            for (int i = 0; i < size7; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                int dataLength = dis.readInt();
                slot.progress = new int[dataLength];
                for (int j = 0; j < dataLength; j++)
                    slot.progress[j] = dis.readInt();
                effectList.addElement(slot);
            }

            loadScript(playerTitle);

            dis.close();
            rs.closeRecordStore();
            DrawUtil.cleanup();
        } catch (Exception ignored) {
        }
    }

}
