package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends FullCanvas implements Runnable {

    // Main loop

    // Game runtime state
    static boolean running = true;

    // Static shared resources
    public static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static EquipData[] equipDefs;              // All equipment definitions
    public static Consumable[] consumableTemplates; // Item and quest item definitions
    public static MissionData[] events;
    static boolean loaded = false;
    public static Image background;
    public static Image borderImage3;

    static Vector dropList = new Vector();

    // UI common
    FightUnit[] characters;
    static Vector messages = new Vector();
    static BattleState inventory;

    String commandText;
    Image cursorImage;
    int originX;
    int originY;

    // Dialog panel bounds
    int panelWidth = 176;
    int panelHeight = 208;

    // BattleState UI
    ListMenu buttonClose;
    int bagCategoryIndex = 0;                            // Current bag tab (0=equipment, 1=items, 2=quest items)
    ListMenu itemList;
    ListMenu nextPageButton;
    String[] itemCounts;                 // Item quantity strings for display
    RichText gauge;
    RichText detailPanel;
    int equipIndex = 0;                  // Popup state (0=none, 1=choose target, 2=applying effect)
    /**
     * This goes negative after the last step. Reaching -defaultIndex closes the popup.
     */
    int pageCount = 0;                   // Countdown of effect animation steps
    int defaultIndex = 1;                // Number of steps the effect is spread over
    /**
     * Indexed in the same order as the targets in messages.
     */
    int[] gainHp;                            // HP change values for each target
    int[] gainMp;                            // MP change values for each target
    int multiMode = 0;                       // Multi-target mode flag (0=single target)

    BitmapFont gameResources;

    private void drawInventory(Graphics g) {
        String[] tabLabels = {"装备", "道具", "任务物品"};
        int xOffset = 0;
        for (int i = 0; i < tabLabels.length; i++) {
            g.setClip(originX, originY, panelWidth, panelHeight);
            // The 8 px added to the text width covers the 5 px left inset plus padding. Tabs are
            // then spaced 6 px apart.
            int tabWidth = BitmapFont.stringWidth(tabLabels[i]) + 8;
            DrawUtil.drawPanel(g, originX + 23 + xOffset, originY + 30 + 15 + 8 - 15, tabWidth, 20, 5910022, 9460815, true);
            gameResources.setColors(0xFFFFFF00, 0xFF000000);
            gameResources.prepare(tabLabels[i]);
            gameResources.drawString(g, tabLabels[i], originX + 23 + xOffset + 5, originY + 15 + 5 + 15 + 8);
            // The active tab's label is drawn again in red over the yellow one.
            if (bagCategoryIndex == i) {
                g.setClip(originX, originY, panelWidth, panelHeight);
                gameResources.setColors(0xFFFF1111, 0xFF000000);
                gameResources.prepare(tabLabels[bagCategoryIndex]);
                gameResources.drawString(g, tabLabels[bagCategoryIndex], originX + 23 + xOffset + 5, originY + 15 + 5 + 15 + 8);
            }
            xOffset += tabWidth + 6;
        }
        DrawUtil.drawFrame(g, background, 10, 10, 1769738, originX + 8, originY + 60, 160, 125);
        itemList.setRowHeight(16);
        itemList.drawAtWithLabels(g, originX + 18, originY + 53 + 15, 15, itemCounts);
        g.setClip(originX, originY, panelWidth, panelHeight);
        DrawUtil.drawPanel(g, originX + 18, originY + 123, 140, 55, 5910022, 9460815, true);
        if (bagCategoryIndex == 0) {
            // An empty list has no valid selected index, so elementAt would throw.
            if (itemList.count != 0) {
                // The gauge is rebuilt only when the selected item's value differs from what it
                // holds. This avoids laying it out again on every frame.
                if (gauge.text != equipDefs[((ItemSlot) inventory.equipment.elementAt(itemList.selected)).id].description) {
                    gauge.setPlain(0, 16777215, 201759);
                    gauge.wrapText(equipDefs[((ItemSlot) inventory.equipment.elementAt(itemList.selected)).id].description, 130);
                    // Content 47 px or taller switches to scrolling, so it stays inside the 55 px
                    // description panel.
                    if (gauge.getContentHeight() >= 47) {
                        gauge.setScrolling(0, 16777215, 201759, 47);
                    }
                }
                gauge.paint(g, originX + 30, originY + 102 + 28);
            }
        } else if (bagCategoryIndex == 1 && equipIndex == 0) {
            if (itemList.count != 0) {
                if (gauge.text != consumableTemplates[((ItemSlot) inventory.consumables.elementAt(itemList.selected)).id].info) {
                    gauge.setPlain(0, 16777215, 201759);
                    gauge.wrapText(consumableTemplates[((ItemSlot) inventory.consumables.elementAt(itemList.selected)).id].info, 130);
                    if (gauge.getContentHeight() >= 47) {
                        gauge.setScrolling(0, 16777215, 201759, 47);
                    }
                }
                gauge.paint(g, originX + 30, originY + 102 + 28);
            }
        } else if (bagCategoryIndex == 2) {
            if (itemList.count != 0) {
                if (gauge.text != consumableTemplates[((ItemSlot) inventory.materials.elementAt(itemList.selected)).id].info) {
                    gauge.setPlain(0, 16777215, 201759);
                    gauge.wrapText(consumableTemplates[((ItemSlot) inventory.materials.elementAt(itemList.selected)).id].info, 130);
                    if (gauge.getContentHeight() >= 47) {
                        gauge.setScrolling(0, 16777215, 201759, 47);
                    }
                }
                gauge.paint(g, originX + 30, originY + 102 + 28);
            }
        }
        if (equipIndex == 1) {
            // The popup is centred on a 240x320 screen. The box is 50 px taller than the list to
            // fit the HP and MP bars below it.
            DrawUtil.drawFrame(g, background, 10, 10, 1769738, (240 - nextPageButton.totalWidth) / 2 - 5, (320 - nextPageButton.height) / 2 - 5, nextPageButton.totalWidth + 10, nextPageButton.height + 10 + 50);
            nextPageButton.drawAt(g, (240 - nextPageButton.totalWidth) / 2, (320 - nextPageButton.height) / 2);
            g.setClip((240 - nextPageButton.totalWidth) / 2 - 5 - 1, (320 - nextPageButton.height) / 2 - 5 - 1, nextPageButton.totalWidth + 10 + 2, nextPageButton.height + 10 + 2 + 50);
            // This replaces the clip set just above, so drawing below is limited only by the full
            // screen.
            g.setClip(0, 0, 240, 320);
            // nextPageButton.selected indexes messages, which holds the target slots. The slot's
            // id is mapped to a characters index.
            int charIndex = findPartyIndex(((ItemSlot) messages.elementAt(nextPageButton.selected)).id);
            DrawUtil.drawPanel(g, (240 - nextPageButton.totalWidth) / 2 + 15 + 40, (320 - nextPageButton.height) / 2 + nextPageButton.height + 10, 85, 10, 8276794, 665915, true);
            // The percent is taken first and then scaled to 83 px, which fits inside the 85-wide
            // panel with a 1 px border. For hp 50 and maxHp 200: 25, then 25*83/100 = 20. A maxHp
            // of 0 throws ArithmeticException.
            drawBorderedRect(g, (240 - nextPageButton.totalWidth) / 2 + 15 + 40 + 1, (320 - nextPageButton.height) / 2 + nextPageButton.height + 10 + 1, characters[charIndex].hp * 100 / characters[charIndex].maxHp * 83 / 100, 8, 15095853, 16757042);
            DrawUtil.drawPanel(g, (240 - nextPageButton.totalWidth) / 2 + 15 + 40, (320 - nextPageButton.height) / 2 + nextPageButton.height + 10 + 20, 85, 10, 8276794, 665915, true);
            // Same scaling as the HP bar. A maxMp of 0 throws ArithmeticException.
            drawBorderedRect(g, (240 - nextPageButton.totalWidth) / 2 + 15 + 40 + 1, (320 - nextPageButton.height) / 2 + nextPageButton.height + 10 + 20 + 1, characters[charIndex].mp * 100 / characters[charIndex].maxMp * 83 / 100, 8, 2944947, 12713979);
            DrawUtil.drawRatio(g, cursorImage, 6, characters[charIndex].hp, characters[charIndex].maxHp, (240 - nextPageButton.totalWidth) / 2 + 15 + 80, (320 - nextPageButton.height) / 2 + nextPageButton.height + 10 + 2);
            DrawUtil.drawRatio(g, cursorImage, 6, characters[charIndex].mp, characters[charIndex].maxMp, (240 - nextPageButton.totalWidth) / 2 + 15 + 80, (320 - nextPageButton.height) / 2 + nextPageButton.height + 10 + 2 + 20);
            gameResources.setColors(0xFF8CDE20, 0xFF0A293B);
            gameResources.prepare("生命：");
            gameResources.drawString(g, "生命：", (240 - nextPageButton.totalWidth) / 2 + 15, (320 - nextPageButton.height) / 2 + nextPageButton.height + 10);
            gameResources.setColors(0xFF07FCFF, 0xFF0A293B);
            gameResources.prepare("法力：");
            gameResources.drawString(g, "法力：", (240 - nextPageButton.totalWidth) / 2 + 15, (320 - nextPageButton.height) / 2 + nextPageButton.height + 10 + 20);
        } else if (equipIndex == 2) {
            // This is reset on every frame, so the split below always uses the value 1.
            defaultIndex = 1;
            // The effect advances once per paint, so its speed follows the frame rate.
            pageCount--;
            if (multiMode == 0) {
                int charIndex = findPartyIndex(((ItemSlot) messages.elementAt(nextPageButton.selected)).id);
                if (pageCount > 0) {
                    // Each step before the last adds an equal share of the gain, truncated by
                    // integer division.
                    characters[charIndex].hp += gainHp[0] / defaultIndex;
                    characters[charIndex].mp += gainMp[0] / defaultIndex;
                } else if (pageCount == 0) {
                    // The final step adds whatever the earlier steps left out after integer
                    // division, so the total always equals the gain. With a gain of 10 over 3
                    // steps: 3, 3, then 10 - 3*2 = 4.
                    characters[charIndex].hp += gainHp[0] - gainHp[0] / defaultIndex * (defaultIndex - 1);
                    characters[charIndex].mp += gainMp[0] - gainMp[0] / defaultIndex * (defaultIndex - 1);
                } else if (pageCount == -defaultIndex) {
                    if (bagCategoryIndex == 0) {
                        // Counts may have changed after use, so labels and counts are rebuilt
                        // together. This keeps itemCounts the same length as the list rows.
                        String[] indexLabels = new String[inventory.equipment.size()];
                        itemCounts = null;
                        itemCounts = new String[inventory.equipment.size()];
                        for (int j = 0; j < indexLabels.length; j++) {
                            indexLabels[j] = equipDefs[((ItemSlot) inventory.equipment.elementAt(j)).id].name;
                            itemCounts[j] = "" + ((ItemSlot) inventory.equipment.elementAt(j)).count + "";
                        }
                        itemList.setItems(indexLabels, 2, 140, false);
                    } else if (bagCategoryIndex == 1) {
                        String[] indexLabels = new String[inventory.consumables.size()];
                        itemCounts = null;
                        itemCounts = new String[inventory.consumables.size()];
                        for (int j = 0; j < indexLabels.length; j++) {
                            indexLabels[j] = consumableTemplates[((ItemSlot) inventory.consumables.elementAt(j)).id].name;
                            itemCounts[j] = "" + ((ItemSlot) inventory.consumables.elementAt(j)).count + "";
                        }
                        itemList.setItems(indexLabels, 2, 140, false);
                    } else if (bagCategoryIndex == 2) {
                        String[] indexLabels = new String[inventory.materials.size()];
                        itemCounts = null;
                        itemCounts = new String[inventory.materials.size()];
                        for (int j = 0; j < indexLabels.length; j++) {
                            indexLabels[j] = consumableTemplates[((ItemSlot) inventory.materials.elementAt(j)).id].name;
                            itemCounts[j] = "" + ((ItemSlot) inventory.materials.elementAt(j)).count + "";
                        }
                        itemList.setItems(indexLabels, 2, 140, false);
                    }
                    equipIndex = 0;
                }
            } else {
                // Each target gets 45 px, and the panel is centred on the 320 px high screen. With
                // 3 targets: (320 - 135) / 2 = 92.
                int popupY = (320 - 45 * messages.size()) / 2;
                g.setClip(-1, popupY - 10 - 1, 242, 45 * messages.size() + 2 + 30);
                DrawUtil.drawPanel(g, 0, popupY - 10, 240, 45 * messages.size() + 10, 273469, 1057327, false);
                if (pageCount > 0) {
                    for (int j = 0; j < messages.size(); j++) {
                        int charIndex = findPartyIndex(((ItemSlot) messages.elementAt(j)).id);
                        // gainHp and gainMp are indexed in the same order as messages.
                        characters[charIndex].hp += gainHp[j] / defaultIndex;
                        characters[charIndex].mp += gainMp[j] / defaultIndex;
                    }
                } else if (pageCount == 0) {
                    for (int j = 0; j < messages.size(); j++) {
                        int charIndex = findPartyIndex(((ItemSlot) messages.elementAt(j)).id);
                        characters[charIndex].hp += gainHp[j] - gainHp[j] / defaultIndex * (defaultIndex - 1);
                        characters[charIndex].mp += gainMp[j] - gainMp[j] / defaultIndex * (defaultIndex - 1);
                    }
                } else if (pageCount == -defaultIndex) {
                    if (bagCategoryIndex == 0) {
                        String[] indexLabels = new String[inventory.equipment.size()];
                        itemCounts = null;
                        itemCounts = new String[inventory.equipment.size()];
                        for (int j = 0; j < indexLabels.length; j++) {
                            indexLabels[j] = equipDefs[((ItemSlot) inventory.equipment.elementAt(j)).id].name;
                            itemCounts[j] = "" + ((ItemSlot) inventory.equipment.elementAt(j)).count + "";
                        }
                        itemList.setItems(indexLabels, 2, 140, false);
                    } else if (bagCategoryIndex == 1) {
                        String[] indexLabels = new String[inventory.consumables.size()];
                        itemCounts = null;
                        itemCounts = new String[inventory.consumables.size()];
                        for (int j = 0; j < indexLabels.length; j++) {
                            indexLabels[j] = consumableTemplates[((ItemSlot) inventory.consumables.elementAt(j)).id].name;
                            itemCounts[j] = "" + ((ItemSlot) inventory.consumables.elementAt(j)).count + "";
                        }
                        itemList.setItems(indexLabels, 2, 140, false);
                    } else if (bagCategoryIndex == 2) {
                        String[] indexLabels = new String[inventory.materials.size()];
                        itemCounts = null;
                        itemCounts = new String[inventory.materials.size()];
                        for (int j = 0; j < indexLabels.length; j++) {
                            indexLabels[j] = consumableTemplates[((ItemSlot) inventory.materials.elementAt(j)).id].name;
                            itemCounts[j] = "" + ((ItemSlot) inventory.materials.elementAt(j)).count + "";
                        }
                        itemList.setItems(indexLabels, 2, 140, false);
                    }
                    equipIndex = 0;
                }
            }
        }
        // Gold is drawn on every frame, whatever the tab or popup state.
        DrawUtil.drawNumber(g, cursorImage, 6, 1, inventory.money, originX + 80, originY + 190);
    }

    private void drawHintPanel(Graphics g) {
        DrawUtil.drawTiledFrame(g, borderImage3, 7, 7, 5907982, originX + 8, originY + 50, 160, 150);
        g.setClip(originX, originY, panelWidth, panelHeight);
        DrawUtil.drawPanel(g, originX + 45, originY + 45 + 20, 90, 20, 1769738, 5777939, true);
        DrawUtil.drawPanel(g, originX + 15, originY + 93 + 5, 147, 85, 1769738, 5777939, true);
        // The title is centred within a 110 px span starting at originX + 35.
        DrawUtil.drawOutlinedText(g, "剧情提示", originX + 35 + (110 - font.stringWidth("剧情提示")) / 2, originY + 50 + 17, 16776960, 0);
        // The plot text panel is painted only when dropList has entries.
        if (dropList.size() != 0) {
            detailPanel.paint(g, originX + 25, originY + 100 + 2);
        }
    }

    private void drawDetail(Graphics g) {
        DrawUtil.drawFrame(g, background, 10, 10, 1769738, originX + 8, originY + 50, 160, 150);
        buttonClose.setRowHeight(16);
        buttonClose.drawAt(g, originX + 33, originY + 55);
    }
}
