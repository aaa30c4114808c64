package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends FullCanvas implements Runnable {
   Thread gameThread;
   static int frameRate = 30;
   static boolean running = true;
   /**
    * Face 0, style 0 and size 8 are the system face, plain style and small size.
    */
   public static final Font font = Font.getFont(0, 0, 8);
   public static NpcData[] actors;
   public static LevelUpData[] npcs;
   public static GameMap[] maps;
   public static EquipData[] equipDefs;
   public static Consumable[] consumableTemplates;
   public static MissionData[] events;
   public static byte currentState = 0;
   Image background2;
   static RichText helpPanel;
   static boolean loaded = false;
   Image backgroundImage;
   ListMenu dialogButton;
   static Vector dropList = new Vector();
   static int cameraX = 0;
   static int cameraY = 0;
   TileMap map;
   FightUnit[] characters;
   static Vector messages = new Vector();
   static BattleState inventory;
   String commandText;
   boolean dragging = false;
   int menuIndex2 = 0;
   int dragStartY = 0;
   int currentId = 0;
   /**
    * The order here is the slot index into a character's equipment array, because the slot list's
    * selection indexes it directly.
    */
   String[] equipCategories = new String[]{"武器", "衣服", "鞋子", "饰品"};
   String[] equipActions = new String[]{"更换装备", "卸下装备", "详细信息", "返回"};
   String[] equipActionsMarked = new String[]{"更换装备", "<B6B6B6>卸下装备^", "<B6B6B6>详细信息^", "返回"};
   ListMenu buttonOk;
   ListMenu buttonCancel;
   ListMenu actionMenu;
   ListMenu buttonNo;
   ListMenu buttonPrev;
   ListMenu buttonNext;
   ListMenu buttonClose;
   RichText footer;
   int dialogMode = 0;
   Vector equipChoices;
   /**
    * This order matches bagCategoryIndex: 0 is equipment, 1 is usable items and 2 is quest items.
    */
   String[] bagCategoryNames = new String[]{"装备", "道具", "任务物品"};
   int bagCategoryIndex = 0;
   ListMenu itemList;
   ListMenu nextPageButton;
   String[] itemCounts;
   RichText detailPanel;
   int equipIndex = 0;
   int pageCount = 0;
   int defaultIndex = 1;
   int[] gainHp;
   int[] gainMp;
   int multiMode = 0;
   public static boolean menuBusy = false;

   /**
    * While dragging is false, the keys move between the six tabs (0 to 5) and wrap at both ends.
    * Confirm enters the chosen tab, and cancel leaves the menu. While dragging is true, the keys
    * go to the current tab until cancel clears the flag.
    */
   private void handleInput2() {
      // Tab selection first; confirming enters the selected tab
      if (!this.dragging) {
         if (KeyInput.previousPressed()) {
            --this.menuIndex2;
            if (this.menuIndex2 < 0) {
               this.menuIndex2 = 5;
            }

            this.refreshMenu();
         } else if (KeyInput.nextPressed()) {
            ++this.menuIndex2;
            if (this.menuIndex2 > 5) {
               this.menuIndex2 = 0;
            }

            this.refreshMenu();
         }

         if (KeyInput.isConfirm()) {
            this.dragging = true;
         }

         if (KeyInput.isBack()) {
            this.unloadMenuImages();
         }
      } else {
         switch(this.menuIndex2) {
         case 0:
            if (KeyInput.previousPressed()) {
               --this.dragStartY;
               if (this.dragStartY < 0) {
                  this.dragStartY = messages.size() - 1;
               }
            } else if (KeyInput.nextPressed()) {
               ++this.dragStartY;
               if (this.dragStartY > messages.size() - 1) {
                  this.dragStartY = 0;
               }
            } else if (KeyInput.isBack()) {
               this.dragging = false;
            }
            break;
         case 1:
            // dialogMode steps through the equipment tab. 0 is the slot list, 1 the action menu
            // for that slot, 2 the list of candidate items and 3 the confirm menu for a candidate.
            // Cancel always goes back one step.
            if (this.dialogMode == 0) {
               this.buttonCancel.handleKeys();
               if (KeyInput.previousPressed()) {
                  --this.dragStartY;
                  if (this.dragStartY < 0) {
                     this.dragStartY = messages.size() - 1;
                  }
               } else if (KeyInput.nextPressed()) {
                  ++this.dragStartY;
                  if (this.dragStartY > messages.size() - 1) {
                     this.dragStartY = 0;
                  }
               } else if (KeyInput.isBack()) {
                  this.dragging = false;
               } else if (KeyInput.isConfirm()) {
                  this.dialogMode = 1;
                  this.actionMenu.setItems(this.equipActions, this.equipActions.length, 150, false);
                  int partyIndex = this.findPartyIndex(this.currentId);
                  // An empty slot (-1) gets the marked action list, with unequip and details
                  // greyed out. The indices match equipActions, so the selected action means the
                  // same thing either way.
                  if (this.characters[partyIndex].equipSlots[this.buttonCancel.selected] == -1) {
                     this.actionMenu.setItems(this.equipActionsMarked, this.equipActionsMarked.length, 150, false);
                  } else {
                     this.actionMenu.setItems(this.equipActions, this.equipActions.length, 150, false);
                  }
               }
            } else if (this.dialogMode == 1) {
               this.actionMenu.handleKeys();
               if (KeyInput.isConfirm()) {
                  switch(this.actionMenu.selected) {
                  case 0: {
                     this.equipChoices = this.getEquippableItems(this.currentId, this.buttonCancel.selected);
                     if (this.equipChoices.size() == 0) {
                        this.showMessage("没有可以更换的装备", 0, true);
                        return;
                     }

                     String[] choiceNames = new String[this.equipChoices.size()];

                     for(int i = 0; i < choiceNames.length; ++i) {
                        // A candidate above the member's level is greyed with <5c5c5c>…^. Quality
                        // 0 shows the bare name. Any other quality is wrapped in its quality tag
                        // and closed with ^.
                        if (equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].requiredLevel > this.characters[this.currentId].level) {
                           choiceNames[i] = "<5c5c5c>" + equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].name + "^";
                        } else if (equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].quality == 0) {
                           choiceNames[i] = equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].name;
                        } else {
                           choiceNames[i] = EquipData.qualityTags[equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].quality] + equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].name + "^";
                        }
                     }

                     this.buttonNo.setItems(choiceNames, 4, 150, false);
                     this.dialogMode = 2;
                     return;
                  }
                  // No break here. After unequipping, execution falls into case 3 and returns to
                  // slot selection. When the slot is already empty, the early return keeps the
                  // action menu open instead.
                  case 1: {
                     int partyIndex = this.findPartyIndex(this.currentId);
                     if (this.characters[partyIndex].equipSlots[this.buttonCancel.selected] == -1) {
                        System.out.println("没有装备装备 无详细信息");
                        return;
                     }

                     this.unequipSlot(this.currentId, this.buttonCancel.selected, true);
                  }
                  case 3:
                     this.dialogMode = 0;
                     break;
                  // Showing details does not change dialogMode, so the action menu is still open
                  // when the panel is dismissed.
                  case 2: {
                     int partyIndex = this.findPartyIndex(this.currentId);
                     if (this.characters[partyIndex].equipSlots[this.buttonCancel.selected] == -1) {
                        System.out.println("没有装备装备 无详细信息");
                        return;
                     }

                     int equipId = this.characters[partyIndex].equipSlots[this.buttonCancel.selected];
                     this.showInfoPanel(equipDefs[equipId].name, EquipData.qualityColors[equipDefs[equipId].quality], EquipData.typeNames[equipDefs[equipId].type], describeEquipment(equipId));
                  }
                  }
               } else if (KeyInput.isBack()) {
                  this.dialogMode = 0;
               }
            } else if (this.dialogMode == 2) {
               this.buttonNo.handleKeys();
               if (KeyInput.isConfirm()) {
                  this.dialogMode = 3;
                  this.buttonPrev.selected = 0;
               } else if (KeyInput.isBack()) {
                  this.dialogMode = 1;
               }
            } else if (this.dialogMode == 3) {
               this.buttonPrev.handleKeys();
               if (KeyInput.isConfirm()) {
                  switch(this.buttonPrev.selected) {
                  case 0:
                     // If equipItem reports failure, the candidate list stays open so another item
                     // can be picked.
                     boolean equipped = this.equipItem(this.currentId, ((ItemSlot)this.equipChoices.elementAt(this.buttonNo.selected)).id);
                     if (equipped) {
                        this.dialogMode = 0;
                     } else {
                        this.dialogMode = 2;
                     }
                     break;
                  case 1:
                     int equipId = ((ItemSlot)this.equipChoices.elementAt(this.buttonNo.selected)).id;
                     this.showInfoPanel(equipDefs[equipId].name, EquipData.qualityColors[equipDefs[equipId].quality], EquipData.typeNames[equipDefs[equipId].type], describeEquipment(equipId));
                     break;
                  case 2:
                     this.dialogMode = 2;
                  }
               } else if (KeyInput.isBack()) {
                  this.dialogMode = 2;
               }
            }
            break;
         case 2:
            // The cursor is remembered before handleKeys so the skill description is rebuilt only
            // when the selection actually moves. The count check keeps an empty skill list from
            // being indexed.
            int previousSkill = this.buttonOk.selected;
            this.buttonOk.handleKeys();
            if (previousSkill != this.buttonOk.selected && this.buttonOk.count != 0) {
               // A skill slot holds an index into maps. That entry's id is then used as a second
               // index into maps for the name and target type.
               int skillId = maps[this.characters[this.currentId].skillIds[this.buttonOk.selected]].id;
               String text = maps[skillId].name;
               if (maps[skillId].targetAll == 0) {
                  text = text + "（单体）\n";
               } else {
                  text = text + "（群体）\n";
               }

               text = text + "<86f14b>";
               text = text + GameMap.attributeNames[maps[this.characters[this.currentId].skillIds[this.buttonOk.selected]].attribute] + "\n";
               text = text + describeMonsterWithExp(0, maps[this.characters[this.currentId].skillIds[this.buttonOk.selected]].id);
               this.footer.setPlain(0, 16777215, 201759);
               this.footer.wrapText(text, 150);
               // Text 90 pixels high or taller turns the footer into a scrolling panel of that
               // fixed height. Shorter text stays plain.
               if (this.footer.getContentHeight() >= 90) {
                  this.footer.setScrolling(0, 16777215, 201759, 90);
               }
            }

            if (KeyInput.previousPressed()) {
               --this.dragStartY;
               if (this.dragStartY < 0) {
                  this.dragStartY = messages.size() - 1;
               }

               this.currentId = ((ItemSlot)messages.elementAt(this.dragStartY)).id;
               this.buttonOk.setItems(this.getSkillNames(this.currentId), 3, 78, false);
            } else if (KeyInput.nextPressed()) {
               ++this.dragStartY;
               if (this.dragStartY > messages.size() - 1) {
                  this.dragStartY = 0;
               }

               this.currentId = ((ItemSlot)messages.elementAt(this.dragStartY)).id;
               this.buttonOk.setItems(this.getSkillNames(this.currentId), 3, 78, false);
            } else if (KeyInput.isConfirm()) {
               // A skill slot of -1 is empty, so no panel opens for it.
               if (this.characters[this.currentId].skillIds[this.buttonOk.selected] != -1) {
                  int skillId = maps[this.characters[this.currentId].skillIds[this.buttonOk.selected]].id;
                  String title = maps[skillId].name;
                  if (maps[skillId].targetAll == 0) {
                     title = title + "（单体）\n";
                  } else {
                     title = title + "（群体）\n";
                  }

                  this.showInfoPanel(title, 8843595, GameMap.attributeNames[maps[this.characters[this.currentId].skillIds[this.buttonOk.selected]].attribute], describeMonsterWithExp(0, maps[this.characters[this.currentId].skillIds[this.buttonOk.selected]].id));
               }
            } else if (KeyInput.isBack()) {
               this.dragging = false;
            }
            break;
         case 3:
            if (this.equipIndex == 0) {
               this.itemList.handleKeys();
               if (KeyInput.previousPressed()) {
                  --this.bagCategoryIndex;
                  if (this.bagCategoryIndex < 0) {
                     this.bagCategoryIndex = this.bagCategoryNames.length - 1;
                  }

                  // Each bag category rebuilds names and itemCounts as parallel arrays. Equipment
                  // names come from equipDefs, while items and quest items come from
                  // consumableTemplates.
                  if (this.bagCategoryIndex == 0) {
                     String[] names = new String[inventory.equipment.size()];
                     this.itemCounts = null;
                     this.itemCounts = new String[inventory.equipment.size()];

                     for(int i = 0; i < names.length; ++i) {
                        names[i] = equipDefs[((ItemSlot)inventory.equipment.elementAt(i)).id].name;
                        this.itemCounts[i] = ((ItemSlot)inventory.equipment.elementAt(i)).count + "";
                     }

                     this.itemList.setItems(names, 2, 140, false);
                  } else if (this.bagCategoryIndex == 1) {
                     String[] names = new String[inventory.consumables.size()];
                     this.itemCounts = null;
                     this.itemCounts = new String[inventory.consumables.size()];

                     for(int i = 0; i < names.length; ++i) {
                        names[i] = consumableTemplates[((ItemSlot)inventory.consumables.elementAt(i)).id].name;
                        this.itemCounts[i] = ((ItemSlot)inventory.consumables.elementAt(i)).count + "";
                     }

                     this.itemList.setItems(names, 2, 140, false);
                  } else if (this.bagCategoryIndex == 2) {
                     String[] names = new String[inventory.materials.size()];
                     this.itemCounts = null;
                     this.itemCounts = new String[inventory.materials.size()];

                     for(int i = 0; i < names.length; ++i) {
                        names[i] = consumableTemplates[((ItemSlot)inventory.materials.elementAt(i)).id].name;
                        this.itemCounts[i] = ((ItemSlot)inventory.materials.elementAt(i)).count + "";
                     }

                     this.itemList.setItems(names, 2, 140, false);
                  }
               } else if (KeyInput.nextPressed()) {
                  ++this.bagCategoryIndex;
                  if (this.bagCategoryIndex > this.bagCategoryNames.length - 1) {
                     this.bagCategoryIndex = 0;
                  }

                  if (this.bagCategoryIndex == 0) {
                     String[] names = new String[inventory.equipment.size()];
                     this.itemCounts = null;
                     this.itemCounts = new String[inventory.equipment.size()];

                     for(int i = 0; i < names.length; ++i) {
                        names[i] = equipDefs[((ItemSlot)inventory.equipment.elementAt(i)).id].name;
                        this.itemCounts[i] = ((ItemSlot)inventory.equipment.elementAt(i)).count + "";
                     }

                     this.itemList.setItems(names, 2, 140, false);
                  } else if (this.bagCategoryIndex == 1) {
                     String[] names = new String[inventory.consumables.size()];
                     this.itemCounts = null;
                     this.itemCounts = new String[inventory.consumables.size()];

                     for(int i = 0; i < names.length; ++i) {
                        names[i] = consumableTemplates[((ItemSlot)inventory.consumables.elementAt(i)).id].name;
                        this.itemCounts[i] = ((ItemSlot)inventory.consumables.elementAt(i)).count + "";
                     }

                     this.itemList.setItems(names, 2, 140, false);
                  } else if (this.bagCategoryIndex == 2) {
                     String[] names = new String[inventory.materials.size()];
                     this.itemCounts = null;
                     this.itemCounts = new String[inventory.materials.size()];

                     for(int i = 0; i < names.length; ++i) {
                        names[i] = consumableTemplates[((ItemSlot)inventory.materials.elementAt(i)).id].name;
                        this.itemCounts[i] = ((ItemSlot)inventory.materials.elementAt(i)).count + "";
                     }

                     this.itemList.setItems(names, 2, 140, false);
                  }
               } else if (KeyInput.isConfirm() && this.itemList.count != 0) {
                  int itemId;
                  switch(this.bagCategoryIndex) {
                  case 0:
                     itemId = ((ItemSlot)inventory.equipment.elementAt(this.itemList.selected)).id;
                     this.showInfoPanel(equipDefs[itemId].name, EquipData.qualityColors[equipDefs[itemId].quality], EquipData.typeNames[equipDefs[itemId].type], describeEquipment(itemId));
                     break;
                  case 1:
                     // Items of kind 1 (battle only) are refused here and nothing is consumed.
                     if (consumableTemplates[((ItemSlot)inventory.consumables.elementAt(this.itemList.selected)).id].kind == 1) {
                        this.showMessage("<ff0000>只能在战斗中使用^", 0, true);
                        return;
                     }

                     // Items that affect the whole party skip the target selection
                     if (consumableTemplates[((ItemSlot)inventory.consumables.elementAt(this.itemList.selected)).id].scope == 1) {
                        this.gainHp = null;
                        this.gainMp = null;
                        // These hold one entry per party member, in the order of messages.
                        // multiMode 1 marks a whole-party result and 0 a single target.
                        this.gainHp = new int[messages.size()];
                        this.gainMp = new int[messages.size()];
                        itemId = ((ItemSlot)inventory.consumables.elementAt(this.itemList.selected)).id;

                        for(int i = 0; i < messages.size(); ++i) {
                           int[] recovery = this.calcRecovery(((ItemSlot)messages.elementAt(i)).id, itemId);
                           this.gainHp[i] = recovery[0];
                           this.gainMp[i] = recovery[1];
                        }

                        this.pageCount = this.defaultIndex;
                        this.multiMode = 1;
                        this.equipIndex = 2;
                        // Recovery is computed from the id read before removeConsumable, so the result
                        // does not depend on the slot surviving the removal.
                        inventory.removeConsumable(itemId, 1);
                        return;
                     }

                     String[] memberNames = new String[messages.size()];

                     for(int i = 0; i < memberNames.length; ++i) {
                        // The id of a party entry is used as the index into characters.
                        memberNames[i] = this.characters[((ItemSlot)messages.elementAt(i)).id].name;
                     }

                     this.nextPageButton.setItems(memberNames, 3, 150, true);
                     this.nextPageButton.textColor = 16777215;
                     this.nextPageButton.outlineColor = 77630;
                     this.equipIndex = 1;
                  }
               } else if (KeyInput.isBack()) {
                  this.dragging = false;
               }
            } else if (this.equipIndex == 1) {
               this.nextPageButton.handleKeys();
               if (KeyInput.isConfirm()) {
                  int memberId = ((ItemSlot)messages.elementAt(this.nextPageButton.selected)).id;
                  // The item is looked up again through itemList.selected, which the target menu
                  // does not change.
                  int itemId = ((ItemSlot)inventory.consumables.elementAt(this.itemList.selected)).id;
                  this.gainHp = null;
                  this.gainMp = null;
                  this.gainHp = new int[1];
                  this.gainMp = new int[1];
                  int[] recovery = this.calcRecovery(memberId, itemId);
                  this.gainHp[0] = recovery[0];
                  this.gainMp[0] = recovery[1];
                  // pageCount restarts from defaultIndex every time an item is used.
                  this.pageCount = this.defaultIndex;
                  this.multiMode = 0;
                  this.equipIndex = 2;
                  inventory.removeConsumable(itemId, 1);
               } else if (KeyInput.isBack()) {
                  this.equipIndex = 0;
               }
            }
            break;
         case 4:
            this.buttonNext.handleKeys();
            // Each quest entry's id indexes events. A value of 1 marks a main quest (主线), and
            // anything else a side quest (支线).
            if (KeyInput.isConfirm() && dropList.size() != 0) {
               int questId = ((ItemSlot)dropList.elementAt(this.buttonNext.selected)).id;
               String questName = events[questId].name;
               int titleColor = 8843595;
               String questType;
               if (((ItemSlot)dropList.elementAt(this.buttonNext.selected)).count == 1) {
                  questType = "主线";
               } else {
                  questType = "支线";
               }

               this.showInfoPanel(questName, titleColor, questType, describeQuest(questId));
            }

            if (KeyInput.isBack()) {
               this.dragging = false;
            }
            break;
         case 5:
            this.buttonClose.handleKeys();
            // Unless confirm is pressed, the only action is leaving the tab on cancel.
            if (!KeyInput.isConfirm()) {
               if (KeyInput.isBack()) {
                  this.dragging = false;
               }

               return;
            }

            switch(this.buttonClose.selected) {
            // Options 0 and 1 both release resources and switch to state 17. They differ only in
            // the menuBusy flag they leave behind.
            case 0:
               this.releaseResources();
               menuBusy = true;
               this.setState((byte)17);
               break;
            case 1:
               this.releaseResources();
               menuBusy = false;
               this.setState((byte)17);
               break;
            case 2:
               // The music menu is built once and reused. It is centred on the 240×320 screen, so
               // a total width of 128 gives x = (240 - 128) / 2 = 56.
               if (this.dialogButton == null) {
                  this.dialogButton = new ListMenu();
                  String[] options = new String[]{"打开音乐", "关闭音乐"};
                  this.dialogButton.setItems(options, options.length, 128, false);
                  this.dialogButton.setPosition((240 - this.dialogButton.totalWidth) / 2, (320 - this.dialogButton.height) / 2);
                  this.dialogButton.showIcons = false;
               }

               this.setState((byte)11);
               break;
            case 3:
               // The help panel is two font lines shorter than the 320-pixel screen, wraps text at
               // 225 pixels and starts from the top.
               helpPanel.setScrolling(0, 16777215, 0, 320 - font.getHeight() * 2);
               helpPanel.lines = helpPanel.wrapText("\n【操作方法】\n方向键上（或2键）：菜单指令向上/角色向上移动\n方向键下（或8键）：菜单指令向下/角色向下移动\n方向键左（或4键）：菜单指令向左/角色向左移动\n方向键右（或6键）：菜单指令向右/角色向右移动\n方向键中（或5键）：确定/对话/开启宝箱\n左软键：游戏中调出系统菜单和确定\n右软键：取消上一个指令\n\n本游戏具有互动功能，使用互动功能将会产生流量，流量资费按中国移动流量资费标准收取", 225);
               helpPanel.scrollOffset = 0;
               this.setState((byte)18);
               break;
            case 4:
               this.setState((byte)23);
            }
         }
      }

   }

   /**
    * This runs on every tab change. It puts the member cursor back on the first entry of messages,
    * so messages must hold at least one member. It then rebuilds only the list for the new tab.
    */
   private void refreshMenu() {
      this.dragStartY = 0;
      this.currentId = ((ItemSlot)messages.elementAt(this.dragStartY)).id;
      switch(this.menuIndex2) {
      case 0:
         return;
      case 1:
         this.dialogMode = 0;
         this.buttonCancel.setItems(this.equipCategories, 4, 130, false);
         return;
      case 2:
         this.buttonOk.setItems(this.getSkillNames(this.currentId), 3, 78, false);
         if (this.buttonOk.count != 0) {
            int skillId = maps[this.characters[this.currentId].skillIds[this.buttonOk.selected]].id;
            String text = maps[skillId].name;
            if (maps[skillId].targetAll == 0) {
               text = text + "（单体）\n";
            } else {
               text = text + "（群体）\n";
            }

            text = text + "<86f14b>";
            text = text + GameMap.attributeNames[maps[this.characters[this.currentId].skillIds[this.buttonOk.selected]].attribute] + "\n";
            text = text + describeMonsterWithExp(0, maps[this.characters[this.currentId].skillIds[this.buttonOk.selected]].id);
            this.footer.setPlain(0, 16777215, 201759);
            this.footer.wrapText(text, 150);
            if (this.footer.getContentHeight() >= 90) {
               this.footer.setScrolling(0, 16777215, 201759, 90);
            }
         }
         break;
      case 3:
         this.bagCategoryIndex = 0;
         String[] itemNames = new String[inventory.equipment.size()];
         this.itemCounts = null;
         this.itemCounts = new String[inventory.equipment.size()];

         for(int i = 0; i < itemNames.length; ++i) {
            itemNames[i] = equipDefs[((ItemSlot)inventory.equipment.elementAt(i)).id].name;
            this.itemCounts[i] = ((ItemSlot)inventory.equipment.elementAt(i)).count + "";
         }

         this.itemList.setItems(itemNames, 2, 140, false);
         break;
      case 4:
         String[] questNames = new String[dropList.size()];

         for(int i = 0; i < questNames.length; ++i) {
            questNames[i] = events[((ItemSlot)dropList.elementAt(i)).id].name;
         }

         this.buttonNext.setItems(questNames, 2, 110, false);
         // With no quests, the detail panel is left as it was. Otherwise it shows the first quest
         // and scrolls once its text reaches 80 pixels.
         if (dropList.size() != 0) {
            this.detailPanel.setPlain(0, 16777215, 0);
            System.out.println("fasdfasd  " + events[((ItemSlot)dropList.elementAt(0)).id].info);
            System.out.println("1    " + describeQuest(((ItemSlot)dropList.elementAt(0)).id));
            this.detailPanel.wrapText(describeQuest(((ItemSlot)dropList.elementAt(0)).id), 130);
            if (this.detailPanel.getContentHeight() >= 80) {
               this.detailPanel.setScrolling(0, 16777215, 0, 80);
            }
         }
      }

   }

   /**
    * The highlight strip starts one pixel inside and is two pixels tall. With x = 10 and width =
    * 50, it covers x 11 to 60.
    */
   private static void drawBorderedRect(Graphics graphics, int x, int y, int width, int height, int fillColor, int highlightColor) {
      graphics.setColor(fillColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(highlightColor);
      graphics.fillRect(x + 1, y + 1, width - 1, 2);
   }

   /**
    * updateBounds must run first so left and top are current. The overlap test is strict, so an
    * actor that only touches the view edge counts as off-screen. For example, with left -20, width
    * 20 and cameraX 0, the sum is 0, which is not greater than 0.
    */
   private static boolean isOnScreen(Actor actor) {
      actor.updateBounds();
      return actor.left + actor.width > cameraX && actor.top + actor.height > cameraY && actor.left < cameraX + 240 && actor.top < cameraY + 320;
   }
}
