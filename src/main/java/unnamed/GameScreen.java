package unnamed;

import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// 游戏画布类，按键处理和状态机

public final class GameMain extends FullCanvas implements Runnable {
    Thread gameThread;
    /**
     * Used as milliseconds per tick. Message time adds it each tick and AI delays divide by it, so
     * 2000 / 30 gives 66 ticks for a two second wait.
     */
    static int frameRate = 30;
    static boolean running = true;
    static boolean paused;
    static boolean exitConfirmed = false;
    public static final Font font = Font.getFont(0, 0, 8);
    public static LevelUpData[] npcs;
    public static EquipData[] equipDefs;
    public static MissionData[] events;
    public static byte nextState = -1;
    public static byte mode = 0;
    Image background2;
    static RichText helpPanel;
    static RichText aboutText;
    static int choice = 0;
    static boolean loaded = false;
    int frameCount2 = 0;
    Image[] frames;
    int animFrame;
    public boolean confirmed = false;
    Image backgroundImage;
    Image panelImage;
    int menuIndex = 0;
    ListMenu dialogButton;
    static Vector sprites = new Vector<>();
    static Vector eventList = new Vector<>();
    static int cameraX = 0;
    static int cameraY = 0;
    int moveDx;
    int moveDy;
    int cursor;
    TileMap map;

    // 角色面朝方向标志
    static boolean dirUp;
    static boolean dirDown;
    static boolean battlePending;
    static boolean dirRight;
    Actor hero;
    static BattleState inventory;
    Actor heroB;
    int dialogState = 0;
    Actor nearbyNpc;
    RichText commandPanel;
    String commandText;
    Sprite bagPanel;
    String actionName;
    boolean bagOpen;
    Sprite actorView;
    Vector logLines = new Vector<>();
    int hpValue = 0;
    int messageDuration = 0;
    int boxHeight = 30;
    int boxOffset = 0;
    int detailHeight = 208;
    RichText detailList;
    ListMenu choiceMenu; // 对话选项
    String choiceTarget;
    ListMenu dropButton;
    ListMenu actionMenu2;
    int itemCount; // 0=装备 其他=消耗品
    int[] itemIds;
    int[] itemCounts2;
    int equipTab = 0;
    int quantity = 0; // 物品数量
    int blinkTick = 0;
    int lastState = 1;
    BattleScene battleScreen;
    boolean battleOver;
    boolean autoBattle;
    ParticleField audioManager;
    boolean cannotPush = false;
    static int drawLayer = 0;
    String activeSpriteName;
    int activeSpriteTimer = 0;

    // 存档栏位列表
    public static ListMenu overlayPanel;
    public static boolean menuBusy = false;

    private void handleInput() {
        switch (curSelect) {
            case 1: // 标题页
                // The title soft keys set the same confirmed flag that the music menu uses. Left
                // soft sets it true; right soft, select and key 4 set it false.
                if (KeyInput.isPressed(16, true) || KeyInput.isRightSoft() || KeyInput.isPressed(4, true)) {
                    confirmed = false;
                    initResources();
                } else if (KeyInput.isLeftSoft()) {
                    confirmed = true;
                    initResources();
                }
                break;

            // Keys never land on items 2, 3 or 7. Up from 4 passes 3 and lands on 1, down from 1
            // jumps to 4, and 7 is stepped over both ways. Wrapping assumes the menu has at least
            // nine names.
            case 2: // 主菜单，跳过第2、3、7项
                if (KeyInput.isUp() || KeyInput.previousPressed()) {
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = menuNames.length - 1;
                    if (menuIndex == 3) menuIndex = 1;
                    if (menuIndex == 7) { menuIndex = 6; break; }
                    break;
                }
                if (KeyInput.isDown() || KeyInput.nextPressed()) {
                    menuIndex++;
                    if (menuIndex > menuNames.length - 1) menuIndex = 0;
                    if (menuIndex == 2) menuIndex = 4;
                    if (menuIndex == 7) { menuIndex = 8; break; }
                    break;
                }
                if (KeyInput.firePressed()) { // 执行菜单命令
                    switch (menuIndex) {
                        case 0: // 新游戏
                            releaseResources();
                            startGame(false, 0);
                            break;
                        case 1: // 读取存档
                            loadSlotNames();
                            menuBusy = false;
                            setState((byte) 17);
                            break;
                        case 4: // 打开/关闭音乐
                            if (dialogButton == null) {
                                dialogButton = new ListMenu();
                                String[] ynItems = {"\u6253\u5f00\u97f3\u4e50", "\u5173\u95ed\u97f3\u4e50"}; // 打开音乐, 关闭音乐
                                dialogButton.setItems(ynItems, ynItems.length, 128, false);
                                dialogButton.setPosition((240 - dialogButton.totalWidth) / 2, (320 - dialogButton.height) / 2);
                            }
                            setState((byte) 11);
                            break;
                        case 5: // 操作方法
                            helpPanel.setScrolling(0, 16777215, 0, 320 - font.getHeight() * 2);
                            helpPanel.lines = helpPanel.wrapText(
                                    "\n\u3010\u64cd\u4f5c\u65b9\u6cd5\u3011\n"
                                    + "\u65b9\u5411\u952e\u4e0a\uff08\u62162\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8\n"
                                    + "\u65b9\u5411\u952e\u4e0b\uff08\u62168\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8\n"
                                    + "\u65b9\u5411\u952e\u5de6\uff08\u62164\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8\n"
                                    + "\u65b9\u5411\u952e\u53f3\uff08\u62166\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8\n"
                                    + "\u65b9\u5411\u952e\u4e2d\uff08\u62165\u952e\uff09\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1\n"
                                    + "\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u4e2d\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355\u548c\u786e\u5b9a\n"
                                    + "\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88\u4e0a\u4e00\u4e2a\u6307\u4ee4\n"
                                    + "\n\u672c\u6e38\u620f\u5177\u6709\u4e92\u52a8\u529f\u80fd\uff0c\u4f7f\u7528\u4e92\u52a8\u529f\u80fd\u5c06\u4f1a\u4ea7\u751f\u6d41\u91cf\uff0c\u6d41\u91cf\u8d44\u8d39\u6309\u4e2d\u56fd\u79fb\u52a8\u6d41\u91cf\u8d44\u8d39\u6807\u51c6\u6536\u53d6",
                                    225);
                            helpPanel.scrollOffset = 0;
                            setState((byte) 18);
                            break;
                        case 6: // 客服信息
                            aboutText.setScrolling(0, 16777215, 0, 320 - font.getHeight() * 2);
                            aboutText.lines = aboutText.wrapText(
                                    "\n\n\u5ba2\u670d\u7535\u8bdd\uff1a400-000-0000", // 客服电话
                                    225);
                            aboutText.scrollOffset = 0;
                            setState((byte) 19);
                            break;
                        case 7: // 游戏门户链接（菜单中跳过此项）
                            try {
                                GameMidlet.instance.platformRequest("http://g.10086.cn/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
                            } catch (Exception e) {}
                            break;
                        case 8: // 退出游戏
                            paused = true;
                            break;
                    }
                }
                break;

            case 5: // 地图交互，仅在可操作时处理按键
                if (drawLayer != 2) break;

                // Exactly one direction flag is kept set. Left uses the battlePending flag for
                // this.
                if (KeyInput.isUp()) {
                    dirRight = battlePending = dirDown = false;
                    hero.face(0);
                    dirUp = true;
                } else if (KeyInput.isDown()) {
                    dirRight = battlePending = dirUp = false;
                    hero.face(1);
                    dirDown = true;
                } else if (KeyInput.previousPressed()) {
                    dirRight = dirDown = dirUp = false;
                    hero.face(2);
                    battlePending = true;
                } else if (KeyInput.nextPressed()) {
                    battlePending = dirDown = dirUp = false;
                    hero.face(3);
                    dirRight = true;
                } else if (KeyInput.firePressed()) { // 与NPC对话
                    if (nearbyNpc != null) {
                        hero.face(hero.directionTo(nearbyNpc.x, nearbyNpc.y));
                        loadScript(nearbyNpc.script);
                    }
                } else if (KeyInput.isLeftSoft()) { // 左软键 — 打开菜单
                    System.out.println("\u6309\u4e0b\u4e86\u5de6\u8f6f\u4ef6");
                    loadMenuImages();
                }
                break;

            case 6: // 对话框
                if (KeyInput.isConfirm()) { // 推进/关闭
                    // scrollMode 1 means the page is still being typed out. The first confirm
                    // shows it whole by setting doneCount to the end of the current two-line page,
                    // and the next confirm moves on.
                    if (commandPanel.scrollMode == 1) {
                        commandPanel.scrollMode = 0;
                        commandPanel.doneCount = dialogState + 2;
                    } else if (dialogState < commandPanel.lines.length - 2) {
                        dialogState += 2;
                        commandPanel.scrollMode = 1;
                        commandPanel.typedIndex = 0;
                        commandPanel.charCounter = 0;
                    } else {
                        // Closing hands the draw layer back unless the player already has control.
                        // It also drops the cached action files and releases the bag panel.
                        if (drawLayer != 2) setDrawLayer(0);
                        setState(nextState);
                        if (actionName != null) {
                            DrawUtil.cache.remove("/action/" + actionName + ".p");
                        }
                        DrawUtil.cache.remove("/action/" + actionName + ".an");
                        bagPanel.release();
                        bagOpen = false;
                        System.gc();
                    }
                }
                break;

            case 7: // 提示
                if (KeyInput.isBack()) setState(nextState);
                break;

            case 8: // 消息队列
                if (KeyInput.isConfirm()) {
                    // The head of logLines is the message on screen. It is removed first, then the
                    // next one is shown, or the state returns once the queue is empty. This state
                    // assumes at least one queued message.
                    logLines.removeElementAt(0);
                    if (logLines.size() > 0) {
                        showMessage((String) logLines.elementAt(0), 0, false);
                    } else {
                        setState(nextState);
                    }
                }
                break;

            case 9:
                handleInput2();
                // The system tab opens the save/load slot list (state 17); fill it with the slot names.
                if (curSelect == 17) loadSlotNames();
                break;

            case 10: // 可滚动文本
                // Scrolling down starts only once the content is taller than the box less three
                // font lines and 15 pixels.
                if (KeyInput.isScrollDown() && detailList.getContentHeight() > detailHeight - font.getHeight() * 3 - 15) {
                    detailList.scrollOffset += 40;
                    // scrollOffset is kept in tenths of a pixel, so a step of 40 is 4 pixels. The
                    // limit is content height minus the visible height (detailHeight less 3 font
                    // lines and 25 pixels of margin), times 10. With detailHeight 208, a 16 pixel
                    // font and 200 pixels of content, the limit is (200 - 135) * 10 = 650.
                    if (detailList.scrollOffset > detailList.getContentHeight() * 10 - (detailHeight - (5 + font.getHeight() * 3 + 5 + 15)) * 10) {
                        detailList.scrollOffset = detailList.getContentHeight() * 10 - (detailHeight - (5 + font.getHeight() * 3 + 5 + 15)) * 10;
                    }
                } else if (KeyInput.isScrollUp()) {
                    detailList.scrollOffset -= 40;
                    if (detailList.scrollOffset < 0) detailList.scrollOffset = 0;
                } else if (KeyInput.isConfirm() || KeyInput.isBack()) {
                    setState(nextState);
                } else if (KeyInput.isAnyKey()) {
                    return;
                }
                break;

            case 11: // 音乐开关
                dialogButton.handleKeys();
                if (KeyInput.isConfirm()) {
                    // Both choices call setMusic(1). Only confirmed records whether music was
                    // chosen on (item 0) or off.
                    if (dialogButton.selected == 0) {
                        confirmed = true;
                        setMusic(1);
                    } else {
                        confirmed = false;
                        setMusic(1);
                    }
                    setState(nextState);
                } else if (KeyInput.isBack()) {
                    setState(nextState);
                }
                break;

            case 12: // 对话选择
                choiceMenu.handleKeys();
                if (KeyInput.isConfirm()) {
                    setCommandValue("CHOICE", choiceMenu.selected);
                    loadScript(choiceTarget);
                    setState((byte) 5);
                } else if (KeyInput.isBack()) {
                    setState((byte) 5);
                }
                break;

            case 13: // 商店购买
            case 14: // 商店出售
                // equipTab is the shop sub-step: 0 is the item list, 1 is the action menu
                // (equipment only) and 2 is quantity entry. itemCount 0 selects equipment, other
                // values select consumables.
                if (equipTab == 0) {
                    dropButton.handleKeys();
                    if (KeyInput.isConfirm() && dropButton.count > 0) {
                        if (itemCount == 0) {
                            actionMenu2.selected = 0;
                            equipTab = 1;
                        } else {
                            quantity = 0;
                            blinkTick = 0;
                            equipTab = 2;
                        }
                    } else if (KeyInput.isBack()) {
                        setState((byte) 12);
                    }
                } else if (equipTab == 1) {
                    actionMenu2.handleKeys();
                    if (KeyInput.isConfirm()) {
                        switch (actionMenu2.selected) {
                            case 0: // 选择数量
                                quantity = 0;
                                blinkTick = 0;
                                equipTab = 2;
                                break;
                            case 1: { // 查看详情
                                int idx = itemIds[dropButton.selected];
                                showInfoPanel(
                                        equipDefs[idx].name,
                                        EquipData.qualityColors[equipDefs[idx].quality],
                                        EquipData.typeNames[equipDefs[idx].type],
                                        describeEquipment(idx));
                                break;
                            }
                            case 2: // 取消
                                equipTab = 0;
                                break;
                        }
                    } else if (KeyInput.isBack()) {
                        equipTab = 0;
                    }
                } else if (equipTab == 2) {
                    if (curSelect == 13) {
                        // 购买
                        if (KeyInput.previousPressed()) {
                            quantity--;
                            if (quantity < 0) quantity = 0;
                        } else if (KeyInput.nextPressed()) {
                            quantity++;
                            // Buying stops at the largest quantity the money covers. At a price of
                            // 30 with 100 money the cap is 3. The break leaves the whole state
                            // switch.
                            if (quantity * itemCounts2[dropButton.selected] > inventory.money) {
                                quantity--;
                                break;
                            }
                        } else if (KeyInput.isConfirm()) {
                            if (itemCount == 0) {
                                grantEquipment(itemIds[dropButton.selected], quantity);
                            } else {
                                grantConsumable(itemIds[dropButton.selected], quantity);
                            }
                            inventory.money = inventory.money - quantity * itemCounts2[dropButton.selected];
                            equipTab = 0;
                        } else if (KeyInput.isBack()) {
                            equipTab = 0;
                        }
                    } else {
                        // 出售
                        if (KeyInput.previousPressed()) {
                            quantity--;
                            if (quantity < 0) quantity = 0;
                        } else if (KeyInput.nextPressed()) {
                            quantity++;
                            if (itemCount == 0) {
                                // Selling is capped at the number of that item held.
                                if (quantity > inventory.equipmentCount(itemIds[dropButton.selected])) {
                                    quantity--;
                                    break;
                                }
                            } else {
                                if (quantity > inventory.countItem(itemIds[dropButton.selected])) {
                                    quantity--;
                                    break;
                                }
                            }
                        } else if (KeyInput.isConfirm()) {
                            if (itemCount == 0) {
                                // Equipment priced at 0 cannot be sold; the message is shown and
                                // the sale is not made.
                                if (itemCounts2[dropButton.selected] == 0) {
                                    showMessage("\u8be5\u7269\u54c1\u4e0d\u80fd\u51fa\u552e", 0, true); // 该物品不能出售
                                    break;
                                }
                                inventory.removeEquipment(itemIds[dropButton.selected], quantity);
                                inventory.money += itemCounts2[dropButton.selected] * quantity;
                            } else {
                                inventory.removeConsumable(itemIds[dropButton.selected], quantity);
                                inventory.money += itemCounts2[dropButton.selected] * quantity;
                            }
                            equipTab = 0;
                            // 刷新出售列表
                            int[] sellIds;
                            if (itemCount == 0) {
                                sellIds = new int[inventory.equipment.size()];
                                for (int i = 0; i < sellIds.length; i++) {
                                    sellIds[i] = ((ItemSlot) inventory.equipment.elementAt(i)).id;
                                }
                            } else {
                                sellIds = new int[inventory.consumables.size()];
                                for (int i = 0; i < sellIds.length; i++) {
                                    sellIds[i] = ((ItemSlot) inventory.consumables.elementAt(i)).id;
                                }
                            }
                            openShopSell(itemCount, sellIds);
                            if (sellIds.length == 0) setState((byte) 12);
                        } else if (KeyInput.isBack()) {
                            equipTab = 0;
                        }
                    }
                }
                break;

            case 15:
                battleScreen.handleInput();
                break;

            case 17: // 存档/读档
                overlayPanel.handleKeys();
                if (KeyInput.isConfirm()) {
                    // menuBusy false means this slot list loads a game, and true means it saves.
                    // The main menu clears it before opening the list.
                    if (!menuBusy) {
                        if (hasSave(overlayPanel.selected)) {
                            releaseResources();
                            startGame(true, overlayPanel.selected);
                        } else {
                            System.out.println("\u6ca1\u6709\u5b58\u6863"); // 没有存档
                        }
                    } else {
                        saveGame(overlayPanel.selected);
                        saveSlotNames();
                        setState(nextState);
                        showMessage("\u4fdd\u5b58\u6210\u529f", 0, true); // 保存成功
                    }
                } else if (KeyInput.isBack()) {
                    setState(nextState);
                }
                break;

            case 18: // 操作方法
                if (KeyInput.isUp()) choice = 1;
                else if (KeyInput.isDown()) choice = 2;
                if (KeyInput.isBack()) setState(nextState);
                break;

            case 19: // 客服信息
                if (KeyInput.isUp()) choice = 1;
                else if (KeyInput.isDown()) choice = 2;
                if (KeyInput.isBack()) setState(nextState);
                break;

            case 20:
                if (KeyInput.isBack()) {
                    // Music is restored only when confirmed is set. The movement flags are cleared
                    // so the hero does not keep walking after the state closes.
                    if (confirmed) setMusic(lastState);
                    battlePending = dirRight = dirDown = dirUp = false;
                    setState(nextState);
                }
                break;

            case 21:
                if (KeyInput.isLeftSoft()) {
                    paused = true;
                } else if (KeyInput.isRightSoft()) {
                    setState((byte) 2);
                }
                break;

            case 22:
                // Both soft keys pause. Only the left one also sets exitConfirmed.
                if (KeyInput.isLeftSoft()) {
                    exitConfirmed = true;
                    paused = true;
                } else if (KeyInput.isRightSoft()) {
                    paused = true;
                }
                break;

            case 23:
                if (KeyInput.isLeftSoft()) {
                    resetGame();
                } else if (KeyInput.isRightSoft()) {
                    setState((byte) 9);
                }
                break;
        }
    }

    // 游戏逻辑更新
    private void updateGame() {
        DrawUtil.update();

        switch (curSelect) {
        case 0: // 闪屏动画
            animFrame++;
            // Each splash frame is held for 20 ticks, so 3 frames last 60 ticks before the images
            // are dropped.
            if (animFrame >= frames.length * 20) {
                frames = null;
                animFrame = 0;
                DrawUtil.releaseImages();
                setState((byte) 1);
            }
            break;

        case 3: // 延时后返回
            boxOffset++;
            // This is an equality test, so boxOffset must be below boxHeight when this state
            // starts or it never returns.
            if (boxOffset == boxHeight) {
                setState(nextState);
            }
            break;

        case 4: // 脚本执行
            updateScript();
            break;

        case 5: // 地图交互
        case 16: // 镜头平移
            updateScript();

            if (map != null) {
                updateCamera();
                map.setViewOffset(cameraX, cameraY);
            }

            // drawLayer 2 means the player has control. Only then are nearby NPCs looked for and
            // pending scenes run.
            if (drawLayer == 2) {
                // 检测附近可交互角色
                nearbyNpc = null;
                for (int i = 0; i < sprites.size(); i++) {
                    Actor actor = (Actor) sprites.elementAt(i);
                    if (!actor.equals(hero) && actor.kind == 1 && actor.script != null) {
                        if (DrawUtil.intersects(hero.x, hero.y, hero.width, hero.height,
                                actor.x - 20, actor.y - 20, actor.width + 40, actor.height + 40)) {
                            nearbyNpc = actor;
                            bagOpen = true;
                            actorView.action = 0;
                            actorView.x = nearbyNpc.x + nearbyNpc.width / 2 - 6;
                            actorView.y = nearbyNpc.top - 2;
                        }
                    }
                }
                if (nearbyNpc == null) bagOpen = false;
            }

            // 重置所有角色的移动标志
            for (int i = 0; i < sprites.size(); i++) {
                Actor actor = (Actor) sprites.elementAt(i);
                actor.moved = false;
            }

            // 玩家可操作时
            if (drawLayer == 2) {
                runPendingScene();
            }

            for (int i = 0; i < sprites.size(); i++) {
                Actor actor = (Actor) sprites.elementAt(i);
                if (actor.moving) {
                    // The hero moves through moveToTarget. Other actors pause while they are the
                    // nearby NPC, unless the player has control.
                    if (actor.moveStep < actor.moveFrames) {
                        if (actor.name == hero.name) {
                            moveToTarget(actor.moveDirection);
                            actor.moveStep++;
                        } else if (nearbyNpc != actor || drawLayer == 2) {
                            actor.face(actor.moveDirection);
                            // A non-looping actor uses up a step even when blocked. A looping
                            // actor counts only the steps it actually takes.
                            if (!actor.loopMove) actor.moveStep++;
                            if (canSpriteStep(actor)) {
                                actor.move(actor.direction);
                                if (actor.loopMove) actor.moveStep++;
                            }
                        }
                    } else if (actor.loopMove) {
                        actor.moveDirection = Actor.opposite(actor.moveDirection);
                        actor.moveStep = 0;
                    } else {
                        actor.moving = false;
                        actor.frame = 0;
                        if (actor.name.equals(activeSpriteName)) {
                            activeSpriteName = null;
                            activeSpriteTimer = 0;
                            setDrawLayer(0);
                        }
                    }
                }

                // The timer runs down only while isReady holds. At zero the actor turns to
                // timedDirection; a value of -1 removes every sprite with its name instead.
                if (actor.timed && actor.isReady()) {
                    actor.timer--;
                    if (actor.timer <= 0) {
                        actor.timed = false;
                        actor.animDirection = (byte) actor.timedDirection;
                        actor.direction = (byte) actor.timedDirection;
                        actor.frame = 0;
                        if (actor.name.equals(activeSpriteName)) {
                            setDrawLayer(0);
                        }
                        if (actor.timedDirection == -1) {
                            removeSpritesNamed(actor.name);
                            continue;
                        }
                    }
                }

                // 巡逻角色 AI
                if (actor.kind == 2) {
                    // An actor outside its home area turns back toward home and drops any chase,
                    // going back to wandering.
                    if (actor.isAwayFromHome()) {
                        int dir = actor.directionTo(actor.homeX, actor.homeY);
                        actor.face(dir);
                        if (actor.aiState == 3) actor.aiState = 1;
                    }

                    // 发现玩家
                    if (!cannotPush && actor.aiState < 2 && actor.canSee(hero) && actor.isInRange(hero)) {
                        actor.aiTimer = 0;
                        actor.emote.setAction(0);
                        actor.aiState = 2;
                        actor.face(actor.directionTo(hero.x, hero.y));
                    }

                    switch (actor.aiState) {
                    case 0: // 原地等待
                        actor.aiTimer++;
                        actor.emote.update();
                        // About 2 seconds: 2000 / 30 is 66 ticks.
                        if (actor.aiTimer > 2000 / frameRate) {
                            actor.aiTimer = 0;
                            actor.aiState = 1;
                        }
                        break;

                    case 1: // 随机移动
                        actor.aiTimer++;
                        if (DrawUtil.random(0, 20) == 0) {
                            int direction = DrawUtil.random(0, 4);
                            actor.wanderDirection = direction;
                            actor.face(direction);
                        } else if (canSpriteStep(actor)) {
                            actor.move(actor.direction);
                        } else {
                            actor.face(Actor.opposite(actor.wanderDirection));
                        }
                        // Wandering lasts 10 seconds plus a random extra. A random value of 5
                        // gives 15000 / 30, which is 500 ticks, before the actor faces down and
                        // waits.
                        if (actor.aiTimer > (10 + DrawUtil.random(0, 10)) * 1000 / frameRate) {
                            actor.face(1);
                            actor.aiTimer = 0;
                            actor.aiState = 0;
                            actor.emote.setAction(1);
                        }
                        break;

                    case 2: // 短暂停顿
                        actor.aiTimer++;
                        actor.emote.update();
                        // The pause lasts 300 / 30, which is 10 ticks.
                        if (actor.aiTimer > 300 / frameRate) {
                            actor.aiTimer = 0;
                            actor.aiState = 3;
                        }
                        break;

                    case 3: // 追击
                        actor.face(actor.directionTo(hero.x, hero.y));
                        if (canSpriteStep(actor)) {
                            actor.move(actor.direction);
                        }
                        // The chase goes on while the hero stays in range and cannotPush is false;
                        // otherwise the actor goes back to wandering.
                        if (actor.isInRange(hero) && !cannotPush) break;
                        actor.aiTimer = 0;
                        actor.aiState = 1;
                        break;

                    case 4: // 重生动画
                        actor.spawnAnim.update();
                        short spawnEnd = actor.spawnAnim.animation.actions[actor.spawnAnim.action].frameCount;
                        // The respawn state ends on the last frame of the current spawn action.
                        if (actor.spawnAnim.frame == spawnEnd - 1) {
                            actor.aiState = 1;
                        }
                        break;
                    }
                }

                if (actor.moved) {
                    actor.playWalk(actor.direction);
                } else {
                    actor.playStand(actor.direction);
                }
            }

            // 延时重生的角色
            for (int i = 0; i < eventList.size(); i++) {
                Actor actor = (Actor) eventList.elementAt(i);
                actor.respawnTimer++;
                if (actor.respawnTimer >= actor.respawnDelay) {
                    sprites.addElement(actor);
                    eventList.removeElementAt(i);
                    actor.respawnTimer = 0;
                    actor.x = actor.homeX;
                    actor.y = actor.homeY;
                    actor.aiTimer = 0;
                    actor.aiState = 4;
                    i--;
                }
            }

            // 镜头平移到目标
            if (curSelect == 16) {
                if (map != null) {
                    updateCamera();
                    map.setViewOffset(cameraX, cameraY);
                }
                // The pan ends only when both remaining offsets reach zero. Control then goes back
                // to map interaction with draw layer 0.
                if (moveDx == 0 && moveDy == 0) {
                    setDrawLayer(0);
                    setState((byte) 5);
                } else {
                    // Each tick moves heroB by a full cursor step against the sign of the
                    // remaining offset; a remainder smaller than cursor still moves a full step
                    // and then zeroes. For example, moveDx 10 with cursor 4 moves 4, 4, then 4
                    // again, 12 pixels in all.
                    if (moveDx > 0) {
                        if (moveDx >= cursor) {
                            moveDx -= cursor;
                            heroB.x -= cursor;
                        } else {
                            heroB.x -= cursor;
                            moveDx = 0;
                        }
                    }
                    if (moveDx < 0) {
                        if (moveDx <= -cursor) {
                            moveDx += cursor;
                            heroB.x += cursor;
                        } else {
                            heroB.x += cursor;
                            moveDx = 0;
                        }
                    }
                    if (moveDy > 0) {
                        if (moveDy >= cursor) {
                            moveDy -= cursor;
                            heroB.y -= cursor;
                        } else {
                            heroB.y -= cursor;
                            moveDy = 0;
                        }
                    }
                    if (moveDy < 0) {
                        if (moveDy <= -cursor) {
                            moveDy += cursor;
                            heroB.y += cursor;
                        } else {
                            heroB.y += cursor;
                            moveDy = 0;
                        }
                    }
                }
            }
            break;

        case 8: // 消息定时消失
            // hpValue counts elapsed milliseconds. A messageDuration of 0 never times out, so the
            // message waits for a key.
            hpValue += frameRate;
            if (messageDuration > 0 && hpValue >= messageDuration) {
                logLines.removeElementAt(0);
                if (logLines.size() > 0) {
                    showMessage((String) logLines.elementAt(0), 0, false);
                } else {
                    setState(nextState);
                }
            }
            break;

        case 15:
            updateScript();
            battleScreen.update();
            break;

        case 24: // 等待屏幕尺寸变为 360x360
            // This state only moves on once the canvas reports exactly 360 by 360.
            if (getWidth() == 360 && getHeight() == 360) {
                setState(nextState);
            }
            break;
        }

        // The shake timer of the map counts down first, then battleOver clears. map must be set
        // while battleOver is true.
        if (battleOver) {
            if (map.shakeTime > 0) {
                map.shakeTime--;
            } else {
                battleOver = false;
            }
        }

        if (autoBattle) {
            audioManager.update();
        }
    }
}
