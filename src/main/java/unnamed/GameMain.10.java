package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class GameMain extends FullCanvas implements Runnable {
    static int frameRate = 30;
    static boolean running = true;
    static boolean paused;
    public static final Font font = Font.getFont(0, 0, 8);
    public static NpcData[] actors;
    public static FightNpcData[] fightNpcs;
    public static LevelUpData[] npcs;
    public static GameMap[] maps;
    public static EquipData[] equipDefs;
    public static Consumable[] consumableTemplates;
    public static MissionData[] events;
    static boolean loaded = false;
    /**
     * One ItemSlot per accepted quest, with id as the quest id.
     */
    static Vector dropList = new Vector();
    /**
     * One ItemSlot per accepted kill quest, where progress[i] counts kills for requirement pair i.
     */
    static Vector effectList = new Vector();
    Vector followers = new Vector();
    FightUnit[] characters;
    /**
     * Party roster: each ItemSlot id is a role id, and quest exp goes to each entry.
     */
    static Vector messages = new Vector();
    /**
     * levelUp never passes this level, and addExp adds nothing once it is reached.
     */
    static int maxLevel = 50;
    static BattleState inventory;
    String commandText;
    /**
     * Four names for slots 0 to 3; slot 4 holds the active set bonus.
     */
    String[] equipCategories = new String[] { "武器", "衣服", "鞋子", "饰品" };
    static String[] archiveNames;

    /**
     * Joining records the role even if no sprite by that name exists. A found sprite gets kind 4
     * and follows. Leaving changes only the roster.
     */
    private void setPartyMember(int roleId, boolean join) {
        if (join) {
            ItemSlot slot;
            (slot = new ItemSlot()).id = roleId;
            messages.addElement(slot);
            Actor sprite;
            if ((sprite = findSprite(actors[roleId].name)) != null) {
                sprite.kind = 4;
                this.followers.addElement(sprite);
                return;
            }
            System.out.println("要加入队伍的角色不存在");
        } else {
            for (int i = 0; i < messages.size(); i++) {
                if (((ItemSlot) messages.elementAt(i)).id == roleId) {
                    messages.removeElementAt(i);
                }
            }
        }

    }

    /**
     * Skill ids stay ascending, with -1 marking free slots at the tail. Example: [2,5,-1,-1]
     * learning 3 becomes [2,3,5,-1], and the new entry's progress is 0. A known id changes nothing
     * and shows no message. With no larger id or free slot, nothing is inserted and skillCount is
     * unchanged.
     */
    private void learnSkill(int roleId, int skillId, boolean notify) {
        int index = this.findPartyIndex(roleId);

        int pos;
        for (pos = 0; pos < this.characters[index].skillIds.length; pos++) {
            if (skillId == this.characters[index].skillIds[pos]) {
                System.out.println("这个技能已经学会");
                return;
            }

            // skill ids are kept sorted; insert before the first larger id or free slot
            if (skillId < this.characters[index].skillIds[pos] || this.characters[index].skillIds[pos] == -1) {
                // Copies from the end downward so each entry is moved before it is overwritten.
                // The last entry falls off the array.
                for (int shift = this.characters[index].skillIds.length - 1; shift > pos; shift--) {
                    this.characters[index].skillIds[shift] = this.characters[index].skillIds[shift - 1];
                    this.characters[index].skillProgress[shift] = this.characters[index].skillProgress[shift - 1];
                }

                this.characters[index].skillIds[pos] = skillId;
                this.characters[index].skillProgress[pos] = 0;
                this.characters[index].skillCount++;
                break;
            }
        }

        if (notify) {
            this.showMessage("<653d03>" + this.characters[index].name + "^的技能" + "《" + "<653d03>" + maps[skillId].name + "》" + "升级了", 0, true);
        }

    }

    /**
     * Removes the skill and shifts the tail left one place, so known skills stay packed at the
     * front and the last slot becomes -1 with progress 0. Example: [2,3,5,-1] forgetting 3 becomes
     * [2,5,-1,-1]. An unknown id changes nothing, but the message is still shown when notify is
     * set.
     */
    private void forgetSkill(int roleId, int skillId, boolean notify) {
        int index = this.findPartyIndex(roleId);

        for (int pos = 0; pos < this.characters[index].skillIds.length; pos++) {
            if (this.characters[index].skillIds[pos] == skillId) {
                this.characters[index].skillIds[pos] = -1;
                this.characters[index].skillCount--;

                for (int shift = pos; shift < this.characters[index].skillIds.length; shift++) {
                    if (shift == this.characters[index].skillIds.length - 1) {
                        this.characters[index].skillIds[shift] = -1;
                        this.characters[index].skillProgress[shift] = 0;
                    } else {
                        this.characters[index].skillIds[shift] = this.characters[index].skillIds[shift + 1];
                        this.characters[index].skillProgress[shift] = this.characters[index].skillProgress[shift + 1];
                    }
                }
                break;
            }
        }

        if (notify) {
            this.showMessage("<2beeb7>" + this.characters[index].name + "^ 遗忘了:" + "<e6582d>" + maps[skillId].name, 0, true);
        }

    }

    /**
     * Relies on the known skills being packed into the first skillCount entries.
     */
    private String[] getSkillNames(int roleId) {
        int index = this.findPartyIndex(roleId);
        String[] names = new String[this.characters[index].skillCount];

        for (int i = 0; i < names.length; i++) {
            names[i] = maps[this.characters[index].skillIds[i]].name;
        }

        return names;
    }

    /**
     * Returns its argument unchanged.
     */
    public static int identity(int value) {
        return value;
    }

    /**
     * Refuses, with no change, if the level is too low or the item's kind is not in equipKinds.
     * Otherwise any item in the target slot comes off first, one copy leaves the inventory, and
     * its stats are added. hp and mp are not refilled.
     */
    private boolean equipItem(int roleId, int equipId) {
        int index = this.findPartyIndex(roleId);
        if (this.characters[index].level < equipDefs[equipId].requiredLevel) {
            this.showMessage("角色等级不够", 0, true);
            return false;
        } else {
            boolean canEquip = false;

            for (int i = 0; i < this.characters[index].equipKinds.length; i++) {
                if (this.characters[index].equipKinds[i] == equipDefs[equipId].kind) {
                    canEquip = true;
                }
            }

            if (!canEquip) {
                this.showMessage("该角色不能装备这件物品", 0, true);
                return false;
            } else {
                // Unequipping first subtracts the old item's stats and any active set bonus before
                // the new item's stats are added.
                if (this.characters[index].equipSlots[equipDefs[equipId].slot] != -1) {
                    this.unequipSlot(roleId, equipDefs[equipId].slot, true);
                }

                inventory.removeEquipment(equipId, 1);
                this.characters[index].equipSlots[equipDefs[equipId].slot] = equipId;
                FightUnit unit = this.characters[index];
                unit.maxHp += equipDefs[equipId].hp;
                unit = this.characters[index];
                unit.maxMp += equipDefs[equipId].mp;
                unit = this.characters[index];
                unit.attack += equipDefs[equipId].attack;
                unit = this.characters[index];
                unit.defense += equipDefs[equipId].defense;
                unit = this.characters[index];
                unit.magicAttack += equipDefs[equipId].magicAttack;
                unit = this.characters[index];
                unit.magicDefense += equipDefs[equipId].magicDefense;
                unit = this.characters[index];
                unit.speed += equipDefs[equipId].speed;
                unit = this.characters[index];
                unit.crit += equipDefs[equipId].crit;
                // setEquip 0 means no set, so entry 0 of equipDefs can never act as a set. The
                // set's own stats are added once, when all its pieces are worn.
                if (equipDefs[equipId].setEquip != 0 && this.hasSetPieces(roleId, equipDefs[equipId].setEquip)) {
                    unit = this.characters[index];
                    unit.maxHp += equipDefs[equipDefs[equipId].setEquip].hp;
                    unit = this.characters[index];
                    unit.maxMp += equipDefs[equipDefs[equipId].setEquip].mp;
                    unit = this.characters[index];
                    unit.attack += equipDefs[equipDefs[equipId].setEquip].attack;
                    unit = this.characters[index];
                    unit.defense += equipDefs[equipDefs[equipId].setEquip].defense;
                    unit = this.characters[index];
                    unit.magicAttack += equipDefs[equipDefs[equipId].setEquip].magicAttack;
                    unit = this.characters[index];
                    unit.magicDefense += equipDefs[equipDefs[equipId].setEquip].magicDefense;
                    unit = this.characters[index];
                    unit.speed += equipDefs[equipDefs[equipId].setEquip].speed;
                    unit = this.characters[index];
                    unit.crit += equipDefs[equipDefs[equipId].setEquip].crit;
                    // slot 4 holds the active set bonus
                    this.characters[index].equipSlots[4] = equipDefs[equipDefs[equipId].setEquip].id;
                    this.showMessage("套装：<8cde20>" + equipDefs[equipDefs[equipId].setEquip].name + " ^已凑齐", 0, true);
                }

                return true;
            }
        }
    }

    /**
     * Reverses equipItem, and returns the item to the inventory. An empty slot only prints a
     * notice.
     */
    private void unequipSlot(int roleId, int slot, boolean notify) {
        int index = this.findPartyIndex(roleId);
        if (this.characters[index].equipSlots[slot] == -1) {
            System.out.println("这个部位没有物品好卸下");
        } else {
            FightUnit unit = this.characters[index];
            unit.maxHp -= equipDefs[this.characters[index].equipSlots[slot]].hp;
            unit = this.characters[index];
            unit.maxMp -= equipDefs[this.characters[index].equipSlots[slot]].mp;
            unit = this.characters[index];
            unit.attack -= equipDefs[this.characters[index].equipSlots[slot]].attack;
            unit = this.characters[index];
            unit.defense -= equipDefs[this.characters[index].equipSlots[slot]].defense;
            unit = this.characters[index];
            unit.magicAttack -= equipDefs[this.characters[index].equipSlots[slot]].magicAttack;
            unit = this.characters[index];
            unit.magicDefense -= equipDefs[this.characters[index].equipSlots[slot]].magicDefense;
            unit = this.characters[index];
            unit.speed -= equipDefs[this.characters[index].equipSlots[slot]].speed;
            unit = this.characters[index];
            unit.crit -= equipDefs[this.characters[index].equipSlots[slot]].crit;
            // Taking off any set piece drops whatever bonus slot 4 holds and clears it.
            if (equipDefs[this.characters[index].equipSlots[slot]].setEquip != 0 && this.characters[index].equipSlots[4] != -1) {
                unit = this.characters[index];
                unit.maxHp -= equipDefs[this.characters[index].equipSlots[4]].hp;
                unit = this.characters[index];
                unit.maxMp -= equipDefs[this.characters[index].equipSlots[4]].mp;
                unit = this.characters[index];
                unit.attack -= equipDefs[this.characters[index].equipSlots[4]].attack;
                unit = this.characters[index];
                unit.defense -= equipDefs[this.characters[index].equipSlots[4]].defense;
                unit = this.characters[index];
                unit.magicAttack -= equipDefs[this.characters[index].equipSlots[4]].magicAttack;
                unit = this.characters[index];
                unit.magicDefense -= equipDefs[this.characters[index].equipSlots[4]].magicDefense;
                unit = this.characters[index];
                unit.speed -= equipDefs[this.characters[index].equipSlots[4]].speed;
                unit = this.characters[index];
                unit.crit -= equipDefs[this.characters[index].equipSlots[4]].crit;
                if (notify) {
                    this.showMessage("套装：<8cde20>" + equipDefs[this.characters[index].equipSlots[4]].name + " ^效果已取消", 0, true);
                }

                this.characters[index].equipSlots[4] = -1;
            }

            // The slot is cleared only after its id has been used for the stat and inventory
            // updates.
            inventory.addEquipment(this.characters[index].equipSlots[slot], 1);
            this.characters[index].equipSlots[slot] = -1;
            // A lower maximum can leave hp above it. Example: maxHp 120 to 100 with hp 110 leaves
            // hp 100.
            if (this.characters[index].hp > this.characters[index].maxHp) {
                this.characters[index].hp = this.characters[index].maxHp;
            }

            if (this.characters[index].mp > this.characters[index].maxMp) {
                this.characters[index].mp = this.characters[index].maxMp;
            }

        }
    }

    /**
     * True when every piece listed in the set sits in the slot that piece's own definition names.
     * A set with no pieces counts as complete.
     */
    private boolean hasSetPieces(int roleId, int setId) {
        int index = this.findPartyIndex(roleId);

        for (int i = 0; i < equipDefs[setId].setIds.length; i++) {
            if (this.characters[index].equipSlots[equipDefs[equipDefs[setId].setIds[i]].slot] != equipDefs[setId].setIds[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when the role is not in the party. If several match, the last wins.
     */
    private String[] getEquipmentNames(int roleId) {
        int index = -1;

        for (int i = 0; i < this.characters.length; i++) {
            if (this.characters[i].id == roleId) {
                index = i;
            }
        }

        if (index == -1) {
            System.out.println("队伍中没有:RoleID " + roleId);
            return null;
        } else {
            String[] names = new String[this.equipCategories.length];

            for (int i = 0; i < names.length; i++) {
                if (this.characters[index].equipSlots[i] == -1) {
                    names[i] = "未装备";
                } else {
                    names[i] = equipDefs[this.characters[index].equipSlots[i]].name;
                }
            }

            return names;
        }
    }

    /**
     * Lists only non-zero stats and uses <rrggbb> colour markers closed by ^. An id of -1 or past
     * the table returns "".
     */
    private static String describeEquipment(int equipId) {
        if (equipId != -1 && equipId <= equipDefs.length - 1) {
            String text = "" + "需要等级:" + equipDefs[equipId].requiredLevel;
            if (equipDefs[equipId].hp != 0) {
                text = text + "\n+" + equipDefs[equipId].hp + "生命";
            }

            if (equipDefs[equipId].mp != 0) {
                text = text + "\n+" + equipDefs[equipId].mp + "法力";
            }

            if (equipDefs[equipId].attack != 0) {
                text = text + "\n+" + equipDefs[equipId].attack + "攻击";
            }

            if (equipDefs[equipId].defense != 0) {
                text = text + "\n+" + equipDefs[equipId].defense + "防御";
            }

            if (equipDefs[equipId].magicAttack != 0) {
                text = text + "\n+" + equipDefs[equipId].magicAttack + "术攻";
            }

            if (equipDefs[equipId].magicDefense != 0) {
                text = text + "\n+" + equipDefs[equipId].magicDefense + "术防";
            }

            if (equipDefs[equipId].crit != 0) {
                text = text + "\n+" + equipDefs[equipId].crit + "暴击";
            }

            if (equipDefs[equipId].speed != 0) {
                text = text + "\n+" + equipDefs[equipId].speed + "速度";
            }

            String result = text + "\n<0cf9ff>" + equipDefs[equipId].description + "^";
            // The set block adds the set name, its piece texts and its effect text.
            if (equipDefs[equipId].setEquip != 0) {
                text = result + "\n<ffff00>套装：" + equipDefs[equipDefs[equipId].setEquip].name;

                for (int i = 0; i < equipDefs[equipDefs[equipId].setEquip].setNames.length; i++) {
                    text = text + "\n<B6B6B6>" + equipDefs[equipDefs[equipId].setEquip].setNames[i] + "^";
                }

                text = text + "\n<ffff00>套装效果：^";
                result = text + "\n" + equipDefs[equipDefs[equipId].setEquip].bonusText;
            }

            return result;
        } else {
            System.out.println("没有这个装备");
            return "";
        }
    }

    /**
     * requirements is a flat list of pairs {id, count, ...}; an odd trailing entry is ignored.
     * Type 1 counts items held in the inventory. Type 2 reads kills from the matching effectList
     * record and shows 0 if none is found.
     */
    private static String describeQuest(int questId) {
        String text = "" + "<ffff00>" + events[questId].info + "^";
        int i;
        if (events[questId].requirements != null) {
            if (events[questId].type == 1) {
                text = text + "\n<00aeff>需要物品:" + "^";

                for (i = 0; i < events[questId].requirements.length / 2; i++) {
                    text = text + "\n" + consumableTemplates[events[questId].requirements[i * 2]].name + ":" + inventory.countItem(events[questId].requirements[i * 2]) + "/" + events[questId].requirements[i * 2 + 1];
                }
            } else if (events[questId].type == 2) {
                text = text + "\n<00aeff>杀死怪物:" + "^";

                for (i = 0; i < events[questId].requirements.length / 2; i++) {
                    int killed = 0;

                    for (int j = 0; j < effectList.size(); j++) {
                        if (((ItemSlot) effectList.elementAt(j)).id == questId) {
                            killed = ((ItemSlot) effectList.elementAt(j)).progress[i];
                        }
                    }

                    text = text + "\n" + fightNpcs[events[questId].requirements[i * 2]].name + ":" + killed + "/" + events[questId].requirements[i * 2 + 1];
                }
            }
        }

        // The header appears only when a quest gives gold, exp, items and equipment together.
        if (events[questId].rewardExp != 0 && events[questId].rewardGold != 0 && events[questId].rewardItems != null && events[questId].rewardEquips != null) {
            text = text + "\n<0cf9ff>任务奖励^";
        }

        if (events[questId].rewardGold != 0) {
            text = text + "\n<ffff00>金钱:^" + events[questId].rewardGold;
        }

        if (events[questId].rewardExp != 0) {
            text = text + "\n<ffff00>经验:^" + events[questId].rewardExp;
        }

        if (events[questId].rewardItems != null) {
            text = text + "\n<ffff00>奖励道具:^";

            for (i = 0; i < events[questId].rewardItems.length / 2; i++) {
                text = text + "\n" + consumableTemplates[events[questId].rewardItems[i * 2]].name + "*" + events[questId].rewardItems[i * 2 + 1];
            }
        }

        if (events[questId].rewardEquips != null) {
            text = text + "\n<ffff00>奖励装备:^";

            // rewardEquips holds plain ids, one copy each, unlike the paired rewardItems.
            for (i = 0; i < events[questId].rewardEquips.length; i++) {
                text = text + "\n" + EquipData.qualityTags[equipDefs[events[questId].rewardEquips[i]].quality] + equipDefs[events[questId].rewardEquips[i]].name + "^";
            }
        }

        return text;
    }

    /**
     * Filters the inventory list by the character's equipKinds.
     */
    private Vector getEquippableItems(int roleId, int category) {
        int index = this.findPartyIndex(roleId);
        Vector items = inventory.itemsOfCategory(category);

        for (int i = 0; i < items.size(); i++) {
            boolean usable = false;

            for (int j = 0; j < this.characters[index].equipKinds.length; j++) {
                if (this.characters[index].equipKinds[j] == equipDefs[((ItemSlot) items.elementAt(i)).id].kind) {
                    usable = true;
                }
            }

            if (!usable) {
                items.removeElementAt(i);
                // Steps back so the element that shifted into position i is checked too.
                i--;
            }
        }

        return items;
    }

    /**
     * Returns {hp change, mp change}: flat amount plus a percent of the maximum (integer
     * division), clamped so the result lands between 1 and the maximum. Example: maxHp 200, hp
     * 150, flat 30 and 20% gives 30 + 40 = 70, cut to 50. At hp 0 even an item with no hp effect
     * yields +1, and the same holds for mp.
     */
    private int[] calcRecovery(int roleId, int itemId) {
        int index = this.findPartyIndex(roleId);
        int[] amounts = new int[2];
        if (consumableTemplates[itemId].hp != 0) {
            amounts[0] += consumableTemplates[itemId].hp;
        }

        if (consumableTemplates[itemId].hpPercent != 0) {
            amounts[0] += consumableTemplates[itemId].hpPercent * this.characters[index].maxHp / 100;
        }

        if (consumableTemplates[itemId].mp != 0) {
            amounts[1] += consumableTemplates[itemId].mp;
        }

        if (consumableTemplates[itemId].mpPercent != 0) {
            amounts[1] += consumableTemplates[itemId].mpPercent * this.characters[index].maxMp / 100;
        }

        if (this.characters[index].hp + amounts[0] > this.characters[index].maxHp) {
            amounts[0] = this.characters[index].maxHp - this.characters[index].hp;
        }

        if (this.characters[index].hp + amounts[0] < 1) {
            amounts[0] = -this.characters[index].hp + 1;
        }

        if (this.characters[index].mp + amounts[1] > this.characters[index].maxMp) {
            amounts[1] = this.characters[index].maxMp - this.characters[index].mp;
        }

        if (this.characters[index].mp + amounts[1] < 1) {
            amounts[1] = -this.characters[index].mp + 1;
        }

        return amounts;
    }

    /**
     * Each level adds the growth entry for growthId, refills hp and mp, resets exp and sets
     * expToNext for the following level. A level past maxLevel is rolled back and ends the loop.
     * levels of 0 or less do nothing.
     */
    private void levelUp(int roleId, int levels, boolean notify) {
        int index = this.findPartyIndex(roleId);

        for (int i = 0; i < levels; i++) {
            FightUnit unit = this.characters[index];
            ++unit.level;
            if (this.characters[index].level <= maxLevel) {
                unit = this.characters[index];
                unit.maxHp += npcs[this.characters[index].growthId].hp;
                this.characters[index].hp = this.characters[index].maxHp;
                unit = this.characters[index];
                unit.maxMp += npcs[this.characters[index].growthId].mp;
                this.characters[index].mp = this.characters[index].maxMp;
                unit = this.characters[index];
                unit.attack += npcs[this.characters[index].growthId].attack;
                unit = this.characters[index];
                unit.defense += npcs[this.characters[index].growthId].defense;
                unit = this.characters[index];
                unit.magicAttack += npcs[this.characters[index].growthId].magicAttack;
                unit = this.characters[index];
                unit.magicDefense += npcs[this.characters[index].growthId].magicDefense;
                unit = this.characters[index];
                unit.crit += npcs[this.characters[index].growthId].crit;
                unit = this.characters[index];
                unit.speed += npcs[this.characters[index].growthId].speed;
                this.characters[index].exp = 0;
                this.characters[index].expToNext = calcExpNeeded(this.characters[index].level + 1);
                if (notify) {
                    this.showMessage(this.characters[index].name + "升至" + this.characters[index].level, 0, true);
                }
            } else {
                unit = this.characters[index];
                --unit.level;
                System.out.println("已经达到最高等级");
                return;
            }
        }

    }

    /**
     * Raises the level by the difference. A target at or below the current level changes nothing.
     */
    private void levelTo(int roleId, int level) {
        int index = this.findPartyIndex(roleId);
        this.levelUp(index, level - this.characters[index].level, false);
    }

    /**
     * Exp is ignored at maxLevel. Surplus carries over through recursion, since levelUp resets exp
     * to 0. Example: expToNext 100, exp 90, +50 gives 140, so the character levels up and 40 is
     * added again.
     */
    public final void addExp(int roleId, int exp) {
        int index = this.findPartyIndex(roleId);
        if (this.characters[index].level == maxLevel) {
            System.out.println("已经达到最高等级");
        } else {
            this.characters[index].exp += exp;
            if (this.characters[index].exp >= this.characters[index].expToNext) {
                int overflow = this.characters[index].exp - this.characters[index].expToNext;
                this.levelUp(roleId, 1, true);
                this.addExp(roleId, overflow);
            }

        }
    }

    /**
     * Each use adds 3 progress. Skills whose nextSkillId is -1 never progress. Example: with
     * progressNeeded 10, the fourth use (12) swaps in the next skill, while the third (9) does
     * not.
     */
    public final void addSkillProgress(int roleId, int skillId) {
        if (maps[skillId].nextSkillId != -1) {
            int index = this.findPartyIndex(roleId);

            for (int i = 0; i < this.characters[index].skillProgress.length; i++) {
                if (this.characters[index].skillIds[i] == skillId) {
                    this.characters[index].skillProgress[i] += 3;
                    // a fully trained skill is replaced by its next stage
                    if (this.characters[index].skillProgress[i] > maps[this.characters[index].skillIds[i]].progressNeeded - 1) {
                        int oldSkill = this.characters[index].skillIds[i];
                        // Learning before forgetting inserts the next stage with progress 0, then
                        // packs the list again.
                        this.learnSkill(index, maps[this.characters[index].skillIds[i]].nextSkillId, true);
                        this.forgetSkill(index, oldSkill, false);
                    }
                }
            }

        }
    }

    /**
     * Priority quests go to the front of dropList with count 1, the rest to the back. Kill quests
     * also get a progress record with one counter per requirement pair.
     */
    private static void addQuest(int questId, boolean priority) {
        ItemSlot quest;
        (quest = new ItemSlot()).id = questId;
        if (priority) {
            quest.count = 1;
            if (dropList.size() != 0) {
                dropList.insertElementAt(quest, 0);
            } else {
                dropList.addElement(quest);
            }
        } else {
            dropList.addElement(quest);
        }

        if (events[questId].type == 2) {
            ItemSlot killProgress;
            (killProgress = new ItemSlot()).id = questId;
            killProgress.progress = new int[events[questId].requirements.length / 2];
            effectList.addElement(killProgress);
        }

    }

    /**
     * Grants gold, then exp to every party member, then items and equipment. After that it takes
     * the required items and drops the quest's progress record and list entry.
     */
    private void applyQuestReward(int questId) {
        int i;
        if (events[questId].rewardGold != 0) {
            inventory.money += events[questId].rewardGold;
            this.showMessage("得到金钱：" + events[questId].rewardGold, 0, true);
        }

        if (events[questId].rewardExp != 0) {
            this.showMessage("得到经验：" + events[questId].rewardExp, 0, true);

            for (i = 0; i < messages.size(); i++) {
                this.addExp(((ItemSlot) messages.elementAt(i)).id, events[questId].rewardExp);
            }
        }

        if (events[questId].rewardItems != null) {
            for (i = 0; i < events[questId].rewardItems.length / 2; i++) {
                this.grantConsumable(events[questId].rewardItems[i * 2], events[questId].rewardItems[i * 2 + 1]);
            }
        }

        if (events[questId].rewardEquips != null) {
            for (i = 0; i < events[questId].rewardEquips.length; i++) {
                this.grantEquipment(events[questId].rewardEquips[i], 1);
            }
        }

        if (events[questId].requirements != null) {
            for (i = 0; i < events[questId].requirements.length / 2; i++) {
                inventory.removeConsumable(events[questId].requirements[i * 2], events[questId].requirements[i * 2 + 1]);
            }
        }

        if (events[questId].type == 2) {
            for (i = 0; i < effectList.size(); i++) {
                if (((ItemSlot) effectList.elementAt(i)).id == questId) {
                    effectList.removeElementAt(i);
                }
            }
        }

        for (i = 0; i < dropList.size(); i++) {
            if (((ItemSlot) dropList.elementAt(i)).id == questId) {
                dropList.removeElementAt(i);
            }
        }

    }

    /**
     * Besides returning the result, stores 1 or 0 under the ISMISSION command entry. A quest with
     * no requirements always passes. An unknown type returns false with the entry left at 0.
     */
    private static boolean canCompleteQuest(int questId) {
        int commandIndex = findCommand("ISMISSION");
        setCommandValue(archiveNames[commandIndex], 0);
        if (events[questId].requirements == null) {
            setCommandValue(archiveNames[commandIndex], 1);
            return true;
        } else {
            int i;
            if (events[questId].type == 1) {
                for (i = 0; i < events[questId].requirements.length / 2; i++) {
                    if (inventory.countItem(events[questId].requirements[i * 2]) < events[questId].requirements[i * 2 + 1]) {
                        setCommandValue(archiveNames[commandIndex], 0);
                        return false;
                    }
                }

                setCommandValue(archiveNames[commandIndex], 1);
                return true;
            } else if (events[questId].type == 2) {
                ItemSlot killProgress = new ItemSlot();

                for (i = 0; i < effectList.size(); i++) {
                    if (((ItemSlot) effectList.elementAt(i)).id == questId) {
                        killProgress = (ItemSlot) effectList.elementAt(i);
                    }
                }

                for (i = 0; i < events[questId].requirements.length / 2; i++) {
                    if (killProgress.progress[i] < events[questId].requirements[i * 2 + 1]) {
                        setCommandValue(archiveNames[commandIndex], 0);
                        return false;
                    }
                }

                setCommandValue(archiveNames[commandIndex], 1);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Positive counts add and announce. Zero or negative counts remove -count silently.
     */
    final void grantConsumable(int itemId, int count) {
        if (count > 0) {
            inventory.addItem(itemId, count);
            this.showMessage("得到道具：" + consumableTemplates[itemId].name + "*" + count, 0, true);
        } else {
            inventory.removeConsumable(itemId, -count);
        }

    }

    /**
     * Quality 0 has no quality prefix, and *count is shown only for more than one.
     */
    final void grantEquipment(int equipId, int count) {
        if (count > 0) {
            inventory.addEquipment(equipId, count);
            if (equipDefs[equipId].quality > 0) {
                if (count == 1) {
                    this.showMessage("得到装备：" + EquipData.qualityTags[equipDefs[equipId].quality] + equipDefs[equipId].name, 0, true);
                } else {
                    this.showMessage("得到装备：" + EquipData.qualityTags[equipDefs[equipId].quality] + equipDefs[equipId].name + "^*" + count, 0, true);
                }
            } else if (count == 1) {
                this.showMessage("得到装备：" + equipDefs[equipId].name, 0, true);
            } else {
                this.showMessage("得到装备：" + equipDefs[equipId].name + "^*" + count, 0, true);
            }
        } else {
            inventory.removeEquipment(equipId, -count);
        }

    }
}
