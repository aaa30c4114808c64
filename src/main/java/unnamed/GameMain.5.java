package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends FullCanvas implements Runnable {

    static int frameRate = 30;
    static boolean running = true;
    static boolean paused;



    static boolean exitConfirmed = false;
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size.
     */
    public static final Font font = Font.getFont(0, 0, 8);


    public static NpcData[] actors;

    public static FightNpcData[] fightNpcs;

    public static LevelUpData[] npcs;

    public static GameMap[] maps;

    public static EquipData[] equipDefs;

    public static Consumable[] consumableTemplates;

    public static MissionData[] events;
    static boolean loaded = false;

    int frameCount = 0;
    Image backgroundImage;
    Image panelImage;
    Image groundImage;


    int menuIndex = 0;
    public static Image background;
    public static Image borderImage3;
    public static Image borderImage2;
    public static Image borderImage4;
    public static Image borderImage5;
    public static Image borderImage6;
    public static Image borderImage7;
    FightUnit[] characters;


    static Vector messages = new Vector();
    Sprite bagItem;
    String commandText;
    RichText dialogPanel;
    Image dialogImage;
    int cursorRow = 0;
    int cursorCol = 0;
    RichText hudPanel;
    int messageDuration = 0;
    int expValue = 0;
    int goldValue = 0;
    int levelValue = 0;
    int listHeight = 0;
    boolean dragging = false;

    int menuIndex2 = 0;
    int dragStartY = 0;
    int currentId = 0;
    Image cursorImage;
    Image barImage;
    int originX;
    int originY;
    int panelWidth = 176;
    int panelHeight = 208;
    /**
     * The order of these names fixes both the tab icon order in borderImage4 and the page cases in
     * drawMenu.
     */
    String[] mainMenuNames = new String[]{"状态", "装备", "技能", "物品", "任务", "系统"};
    Image divider;
    ListMenu buttonOk, buttonCancel, actionMenu, buttonNo, buttonPrev;
    RichText footer;
    int dialogMode = 0;
    int detailWidth = 176;
    int detailHeight = 208;
    /**
     * This centres the detail panel on the 240x320 screen: (240-176)/2 = 32 and (320-208)/2 = 56.
     */
    int detailX = (240 - detailWidth) / 2;
    int detailY = (320 - detailHeight) / 2;
    RichText detailList;
    String detailLine1, detailLine2;
    int detailColor;
    BitmapFont gameResources;

    private void drawIntro(Graphics graphics) {


        // The clip is widened to the full screen first, so the clear is not limited by a clip left
        // from earlier drawing.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (this.dialogImage != null) {
            DrawUtil.drawImage(graphics, this.dialogImage, (240 - dialogImage.getWidth()) / 2, 10, 0);

        }

        this.dialogPanel.paint(graphics, this.cursorRow, this.cursorCol);


        // The clip is reset to the full screen after the panel paints, so the skip label in the
        // bottom-right corner is drawn in full.
        graphics.setClip(0, 0, 240, 320);

        graphics.setColor(16777215);
        // Anchor 0 means top-left in MIDP. Subtracting the text width and font height therefore
        // pins the label to the bottom-right corner.
        graphics.drawString("跳过", 240 - this.font.stringWidth("跳过"), 320 - this.font.getHeight(), 0);
    }

    private void drawMessageBox(Graphics graphics) {
        // The frame extends 10 px beyond hudPanel on every side. It is drawn at (expValue-10,
        // goldValue-10) with a size of levelValue+20 by listHeight+20.
        DrawUtil.drawFrame(graphics, this.background, 10, 10, 1769738, expValue - 10, goldValue - 10, levelValue + 20, listHeight + 20);

        hudPanel.paint(graphics, expValue, goldValue);


        // bagItem is painted and updated only while messageDuration is 0. It is placed 15 px below
        // the bottom of the panel.
        if (messageDuration == 0) {
            bagItem.x = 122;
            bagItem.y = (goldValue + listHeight) + 15;
            bagItem.draw(graphics, false);
            bagItem.update();
        }

    }


    int animTick = 0;

    private void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
// 绘制背景
        graphics.drawImage(backgroundImage, 120 - backgroundImage.getWidth() / 2, 0, 0);

        // 绘制按钮
        DrawUtil.drawRegion(graphics, panelImage, 0, 17 * menuIndex, 97, 17, 0, 71, 298);

        // animTick % 10 / 2 steps through 0 to 4, so the two ground images sway up to 4 px toward
        // each other. The right copy uses transform flag 2 where the left uses 0.
        DrawUtil.drawImage(graphics, groundImage, 47 + animTick % 10 / 2, 301, 2);
        DrawUtil.drawImage(graphics, groundImage, 180 - animTick % 10 / 2, 301, 0);


        animTick += 1;
        // animTick runs from 0 to 100 and then restarts. Since 100 % 10 is 0, the sway does not
        // jump at the wrap.
        if (animTick > 100) {
            // 重置进度
            animTick = 0;
        }

        frameCount += 1;
    }

    private void drawItemInfo(Graphics graphics) {
        graphics.setClip(this.detailX, this.detailY, this.detailWidth, this.detailHeight);
        graphics.setColor(5915970);
        DrawUtil.drawPanel(graphics, this.detailX, this.detailY, this.detailWidth, this.detailHeight, 1769738, 16777215, true);
        graphics.setColor(16777215);

        graphics.drawString("详细信息", this.detailX + (this.detailWidth - this.font.stringWidth("详细信息")) / 2, this.detailY + 5, 0);
        graphics.setColor(this.detailColor);
        graphics.drawString(this.detailLine1, this.detailX + 5, (this.detailY + 5) + this.font.getHeight(), 0);
        graphics.setColor(16777215);
        graphics.drawString(this.detailLine2, this.detailX + 5, (this.detailY + 5) + (this.font.getHeight() * 2), 0);
        graphics.setColor(16759576);
        // scroll arrows: up at the top right, down at the bottom right
        graphics.fillTriangle((this.detailX + this.detailWidth) - 12 + 4, (this.detailY + 5) + 2, ((this.detailX + this.detailWidth) - 12) - 1, (this.detailY + 5) + 10, (this.detailX + this.detailWidth) - 12 + 9, (this.detailY + 5) + 10);
        graphics.fillTriangle(((this.detailX + this.detailWidth) - 12) - 1, ((this.detailY + this.detailHeight) - 5) - 10, (this.detailX + this.detailWidth) - 12 + 9, ((this.detailY + this.detailHeight) - 5) - 10, (this.detailX + this.detailWidth) - 12 + 4, ((this.detailY + this.detailHeight) - 5) - 4);
        // The list starts below three text lines (title, detailLine1, detailLine2) plus 5 px.
        this.detailList.paint(graphics, this.detailX + 5, (this.detailY + 5) + (this.font.getHeight() * 3) + 5);
        this.bagItem.x = this.detailX + (this.detailWidth / 2);
        this.bagItem.y = (this.detailY + this.detailHeight) + 3;
        this.bagItem.draw(graphics, false);


        this.bagItem.update();


    }

    private void drawMenu(Graphics graphics) {
        drawMenuFrame(graphics);
        // one page per menu tab
        switch (this.menuIndex2) {
            case 0:
                drawStatus(graphics);
                return;
            case 1:
                drawEquipment(graphics);
                return;
            case 2:
                drawSkills(graphics);
                return;
            case 3:
                drawInventory(graphics);
                return;
            case 4:
                drawHintPanel(graphics);
                return;
            case 5:
                drawDetail(graphics);
                return;
            default:
                return;
        }
    }

    private void drawMenuFrame(Graphics graphics) {
        DrawUtil.drawTiledFrame(graphics, this.borderImage2, 53, 53, 1769738, this.originX - 15, this.originY - 30, this.panelWidth + 30, this.panelHeight + 60);

        for (int i = 0; i < this.mainMenuNames.length; i++) {
            if (this.menuIndex2 == i && this.dragging) {
                // Tab icons are 20 px wide in borderImage4, in the same order as mainMenuNames.
                // They are placed on a 23 px pitch, so tab 3 reads source x 60 and draws at
                // originX + 89. While dragging, the selected tab is drawn 3 px higher (y+6 against
                // y+9).
                DrawUtil.drawRegion(graphics, this.borderImage4, 0 + (i * 20), 0, 20, 20, 0, this.originX + 20 + (i * 23), (this.originY + 6));
            } else {
                DrawUtil.drawRegion(graphics, this.borderImage4, 0 + (i * 20), 0, 20, 20, 0, this.originX + 20 + (i * 23), this.originY + 9);
            }
        }
        // The highlight follows the same 23 px pitch, one pixel left of the icon. It is raised by
        // 3 px in step with the selected icon.
        if (this.dragging) {
            DrawUtil.drawImage(graphics, this.borderImage5, this.originX + 19 + (this.menuIndex2 * 23), this.originY + 5, 0);
        } else {
            DrawUtil.drawImage(graphics, this.borderImage5, this.originX + 19 + (this.menuIndex2 * 23), this.originY + 8, 0);
        }
        // The colours are ARGB ints: -256 is opaque yellow (0xFFFFFF00) and -16777216 is opaque
        // black.
        this.gameResources.setColors(-256, -16777216);
        // Each bitmap label in this class is drawn as setColors, then prepare, then drawString
        // with the same text. Keep these calls together when adding labels.
        this.gameResources.prepare(this.mainMenuNames[this.menuIndex2]);
        this.gameResources.drawString(graphics, this.mainMenuNames[this.menuIndex2], this.originX + 75, this.originY - 15);


    }

    private void drawStatus(Graphics graphics) {
        // The page depends on dragStartY being a valid index into messages, and that element must
        // be an ItemSlot. Otherwise elementAt or the cast throws before anything is drawn.
        // drawEquipment and drawSkills use the same lookup.
        this.currentId = ((ItemSlot) messages.elementAt(dragStartY)).id;
        int i = findPartyIndex(this.currentId);
        DrawUtil.drawTiledFrame(graphics, this.borderImage3, 7, 7, 5907982, this.originX + 7, this.originY + 32, this.panelWidth - 14, 66);
        DrawUtil.drawTiledFrame(graphics, this.borderImage3, 7, 7, 5907982, this.originX + 7, this.originY + 100, this.panelWidth - 14, 100);

        DrawUtil.drawImage(graphics, this.borderImage6, this.originX + 80, this.originY + 32, 0);

        // The portrait strip holds 75 px wide frames side by side. Index i selects the frame at x
        // = i * 75, so i = 2 reads from x = 150. The same i also indexes characters below.
        DrawUtil.drawRegion(graphics, this.borderImage7, i * 75, 0, 75, 63, 0, this.originX + 10, this.originY + 33);

        DrawUtil.drawImage(graphics, this.divider, this.originX + 15, this.originY + 85, 0);
        DrawUtil.drawImage(graphics, this.divider, this.originX + 75, this.originY + 85, 2);


        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("等级");
        this.gameResources.drawString(graphics, "等级", this.originX + 88, this.originY + 37);

        DrawUtil.drawNumber(graphics, this.cursorImage, 6, 1, this.characters[i].level, this.originX + 135, this.originY + 40);
        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("生命");
        this.gameResources.drawString(graphics, "生命", this.originX + 88, this.originY + 40 - 3 + 15);

        DrawUtil.drawRegion(graphics, this.barImage, 0, 0, 49, 5, 0, this.originX + 115, this.originY + 43 + 15);
        // The fill width is hp * 49 / maxHp with integer division. For example, hp 30 and maxHp
        // 120 give 12 px. The width stays within the 49 px track only while 0 <= hp <= maxHp. A
        // maxHp of 0 throws ArithmeticException. The fill comes from source row y=5 of barImage;
        // row 0 is the empty track.
        DrawUtil.drawRegion(graphics, this.barImage, 0, 5, (this.characters[i].hp * 49) / this.characters[i].maxHp, 5, 0, this.originX + 115, this.originY + 43 + 15);
        DrawUtil.drawRatio(graphics, this.cursorImage, 6, this.characters[i].hp, this.characters[i].maxHp, this.originX + 135, this.originY + 40 - 3 + 15);

        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("法力");
        this.gameResources.drawString(graphics, "法力", this.originX + 88, this.originY + 40 - 3 + 30);
        DrawUtil.drawRegion(graphics, this.barImage, 0, 0, 49, 5, 0, this.originX + 115, this.originY + 43 + 30);
        // MP uses the same 49 px scaling from source row y=10. A maxMp of 0 throws here as well.
        DrawUtil.drawRegion(graphics, this.barImage, 0, 10, (this.characters[i].mp * 49) / this.characters[i].maxMp, 5, 0, this.originX + 115, this.originY + 43 + 30);
        DrawUtil.drawRatio(graphics, this.cursorImage, 6, this.characters[i].mp, this.characters[i].maxMp, this.originX + 135, this.originY + 40 - 3 + 30);
        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("经验");
        this.gameResources.drawString(graphics, "经验", this.originX + 88, this.originY + 37 + 45);


        DrawUtil.drawRatio(graphics, this.cursorImage, 6, this.characters[i].exp, this.characters[i].expToNext, this.originX + 135, this.originY + 40 + 45);
        // The panel clip is set before the stat grid so the filled cells cannot spill past the
        // menu panel.
        graphics.setClip(this.originX, this.originY, this.panelWidth, this.panelHeight);
        graphics.setColor(1769738);

        // The stat boxes form a 2 x 3 grid of 66x22 cells with 7 px gaps. Columns start at
        // originX+18 and +91, and rows at originY+110, +139 and +168.
        graphics.fillRect(this.originX + 18, this.originY + 110, 66, 22);
        graphics.fillRect(this.originX + 18 + 66 + 7, this.originY + 110, 66, 22);
        graphics.fillRect(this.originX + 18, this.originY + 110 + 22 + 7, 66, 22);
        graphics.fillRect(this.originX + 18 + 66 + 7, this.originY + 110 + 22 + 7, 66, 22);
        graphics.fillRect(this.originX + 18, this.originY + 110 + 44 + 14, 66, 22);
        graphics.fillRect(this.originX + 18 + 66 + 7, this.originY + 110 + 44 + 14, 66, 22);

        this.gameResources.setColors(-1, -16777216);
        this.gameResources.prepare("攻击");
        this.gameResources.drawString(graphics, "攻击", this.originX + 22, this.originY + 125 - 10);
        DrawUtil.drawNumber(graphics, this.cursorImage, 6, 1, this.characters[i].attack, this.originX + 20 + 35, (this.originY + 129) - 10);
        this.gameResources.setColors(-1, -16777216);
        this.gameResources.prepare("术攻");
        this.gameResources.drawString(graphics, "术攻", this.originX + 22, this.originY + 125 + 20);
        DrawUtil.drawNumber(graphics, this.cursorImage, 6, 1, this.characters[i].magicAttack, this.originX + 20 + 35, this.originY + 129 + 20);
        this.gameResources.setColors(-1, -16777216);
        this.gameResources.prepare("暴击");
        this.gameResources.drawString(graphics, "暴击", this.originX + 22, this.originY + 125 + 48);
        DrawUtil.drawNumber(graphics, this.cursorImage, 6, 1, this.characters[i].crit, this.originX + 20 + 35, this.originY + 125 + 52);
        this.gameResources.setColors(-1, -16777216);
        this.gameResources.prepare("防御");
        this.gameResources.drawString(graphics, "防御", this.originX + 95, this.originY + 125 - 10);
        DrawUtil.drawNumber(graphics, this.cursorImage, 6, 1, this.characters[i].defense, this.originX + 95 + 35, (this.originY + 129) - 10);
        this.gameResources.setColors(-1, -16777216);
        this.gameResources.prepare("术防");
        this.gameResources.drawString(graphics, "术防", this.originX + 95, this.originY + 125 + 20);
        DrawUtil.drawNumber(graphics, this.cursorImage, 6, 1, this.characters[i].magicDefense, this.originX + 95 + 35, this.originY + 129 + 16);
        this.gameResources.setColors(-1, -16777216);
        this.gameResources.prepare("速度");
        this.gameResources.drawString(graphics, "速度", this.originX + 95, this.originY + 125 + 48);
        DrawUtil.drawNumber(graphics, this.cursorImage, 6, 1, this.characters[i].speed, this.originX + 95 + 35, this.originY + 125 + 52);
    }

    private void drawEquipment(Graphics graphics) {
        this.currentId = ((ItemSlot) messages.elementAt(dragStartY)).id;
        int i = findPartyIndex(this.currentId);

        DrawUtil.drawTiledFrame(graphics, this.borderImage3, 7, 7, 5907982, this.originX + 7, this.originY + 32, this.panelWidth - 14, 66);
        DrawUtil.drawTiledFrame(graphics, this.borderImage3, 7, 7, 5907982, this.originX + 7, this.originY + 100, this.panelWidth - 14, 100);
        DrawUtil.drawImage(graphics, this.borderImage6, this.originX + 80, this.originY + 32, 0);
        DrawUtil.drawRegion(graphics, this.borderImage7, i * 75, 0, 75, 63, 0, this.originX + 10, this.originY + 33);
        DrawUtil.drawImage(graphics, this.divider, this.originX + 15, this.originY + 85, 0);
        DrawUtil.drawImage(graphics, this.divider, this.originX + 75, this.originY + 85, 2);
        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("等级");

        this.gameResources.drawString(graphics, "等级", this.originX + 88, this.originY + 37);
        DrawUtil.drawNumber(graphics, this.cursorImage, 6, 1, this.characters[i].level, this.originX + 135, this.originY + 40);
        this.gameResources.setColors(-16711936, -16777216);

        this.gameResources.prepare("生命");
        this.gameResources.drawString(graphics, "生命", this.originX + 88, this.originY + 40 - 3 + 15);
        DrawUtil.drawRegion(graphics, this.barImage, 0, 0, 49, 5, 0, this.originX + 115, this.originY + 43 + 15);
        DrawUtil.drawRegion(graphics, this.barImage, 0, 5, (this.characters[i].hp * 49) / this.characters[i].maxHp, 5, 0, this.originX + 115, this.originY + 43 + 15);
        DrawUtil.drawRatio(graphics, this.cursorImage, 6, this.characters[i].hp, this.characters[i].maxHp, this.originX + 135, this.originY + 40 - 3 + 15);
        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("法力");
        this.gameResources.drawString(graphics, "法力", this.originX + 88, this.originY + 40 - 3 + 30);
        DrawUtil.drawRegion(graphics, this.barImage, 0, 0, 49, 5, 0, this.originX + 115, this.originY + 43 + 30);
        DrawUtil.drawRegion(graphics, this.barImage, 0, 10, (this.characters[i].mp * 49) / this.characters[i].maxMp, 5, 0, this.originX + 115, this.originY + 43 + 30);
        DrawUtil.drawRatio(graphics, this.cursorImage, 6, this.characters[i].mp, this.characters[i].maxMp, this.originX + 135, this.originY + 40 - 3 + 30);
        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("经验");

        this.gameResources.drawString(graphics, "经验", this.originX + 88, this.originY + 37 + 45);
        DrawUtil.drawRatio(graphics, this.cursorImage, 6, this.characters[i].exp, this.characters[i].expToNext, this.originX + 135, this.originY + 40 + 45);
        // buttonCancel serves here as the equipment list, showing 5 rows of 16 px filled from
        // getEquipmentNames.
        this.buttonCancel.setRowHeight(16);
        this.buttonCancel.setPosition(this.originX + 20, this.originY + 103);
        this.buttonCancel.drawWithLabels(graphics, 5, getEquipmentNames(this.currentId));
        // popup menus are centred on the screen, stacked by dialog mode
        if (this.dialogMode == 1) {
            // Popups are centred on the 240x320 screen with a 5 px margin. For a totalWidth of
            // 100, the box starts at x = 70 - 5 = 65. The clip is 2 px larger than the box (+12
            // against +10) so the box's right and bottom border fall inside it.
            graphics.setClip(((240 - this.actionMenu.totalWidth) / 2) - 5, ((320 - this.actionMenu.height) / 2) - 5, this.actionMenu.totalWidth + 12, this.actionMenu.height + 12);
            DrawUtil.drawPanel(graphics, ((240 - this.actionMenu.totalWidth) / 2) - 5, ((320 - this.actionMenu.height) / 2) - 5, this.actionMenu.totalWidth + 10, this.actionMenu.height + 10, 1711128, 16777215, false);
            this.actionMenu.drawAt(graphics, (240 - this.actionMenu.totalWidth) / 2, (320 - this.actionMenu.height) / 2);
        } else if (this.dialogMode == 2 || this.dialogMode == 3) {
            graphics.setClip(((240 - this.buttonNo.totalWidth) / 2) - 5, ((320 - this.buttonNo.height) / 2) - 5, this.buttonNo.totalWidth + 12, this.buttonNo.height + 12);
            DrawUtil.drawPanel(graphics, ((240 - this.buttonNo.totalWidth) / 2) - 5, ((320 - this.buttonNo.height) / 2) - 5, this.buttonNo.totalWidth + 10, this.buttonNo.height + 10, 1711128, 16777215, false);
            this.buttonNo.drawAt(graphics, (240 - this.buttonNo.totalWidth) / 2, (320 - this.buttonNo.height) / 2);
            // Mode 3 draws buttonPrev after buttonNo, so buttonPrev sits on top of it. Mode 2
            // shows only buttonNo.
            if (this.dialogMode == 3) {
                graphics.setClip(((240 - this.buttonPrev.totalWidth) / 2) - 5, ((320 - this.buttonPrev.height) / 2) - 5, this.buttonPrev.totalWidth + 12, this.buttonPrev.height + 12);
                DrawUtil.drawPanel(graphics, ((240 - this.buttonPrev.totalWidth) / 2) - 5, ((320 - this.buttonPrev.height) / 2) - 5, this.buttonPrev.totalWidth + 10, this.buttonPrev.height + 10, 1711128, 16777215, false);
                this.buttonPrev.drawAt(graphics, (240 - this.buttonPrev.totalWidth) / 2, (320 - this.buttonPrev.height) / 2);
            }
        }
    }

    private void drawSkills(Graphics graphics) {
        this.currentId = ((ItemSlot) messages.elementAt(dragStartY)).id;
        int i = findPartyIndex(this.currentId);
        DrawUtil.drawTiledFrame(graphics, this.borderImage3, 7, 7, 5907982, this.originX + 7, this.originY + 32, this.panelWidth - 14, 66);
        DrawUtil.drawTiledFrame(graphics, this.borderImage3, 7, 7, 5907982, this.originX + 7, this.originY + 100, this.panelWidth - 14, 100);
        DrawUtil.drawImage(graphics, this.borderImage6, this.originX + 80, this.originY + 32, 0);
        DrawUtil.drawRegion(graphics, this.borderImage7, i * 75, 0, 75, 63, 0, this.originX + 10, this.originY + 33);
        DrawUtil.drawImage(graphics, this.divider, this.originX + 15, this.originY + 85, 0);
        DrawUtil.drawImage(graphics, this.divider, this.originX + 75, this.originY + 85, 2);
        this.buttonOk.setRowHeight(16);
        this.buttonOk.drawAt(graphics, this.originX + 85, this.originY + 30);
        // The footer is drawn only when buttonOk has at least one entry.
        if (this.buttonOk.count != 0) {
            this.footer.paint(graphics, this.originX + 15, (this.originY + 100) + 7);
        }
    }

}
