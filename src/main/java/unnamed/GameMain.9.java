package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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
    public static byte mode = 0;
    static boolean loaded = false;
    int frameCount2 = 0;
    int animFrame;
    String lastCommand;
    public boolean confirmed = false;
    int frameCount = 0;
    static Vector sprites = new Vector();
    static int cameraX = 0;
    static int cameraY = 0;
    TileMap map;
    Actor hero;
    Vector followers = new Vector();
    int[][] heroHistory = new int[11][3];
    FightUnit[] characters;
    static Vector messages = new Vector();
    static int maxLevel = 50;
    static BattleState inventory;
    Actor focusSprite;
    Actor heroB;
    Sprite bagItem;
    int dialogState = 0;
    Actor nearbyNpc;
    RichText commandPanel;
    String commandText;
    Sprite bagPanel;
    String actionName;
    boolean bagOpen;
    Sprite actorView;
    boolean mirrored = false;
    static String banner;
    static String playerTitle;
    boolean inBattle = false;
    boolean fadeIn = false;
    int fadeStep = 0;
    boolean fadeOut = false;
    RichText dialogPanel;
    Image dialogImage;
    int cursorRow = 0;
    int cursorCol = 0;
    Vector logLines = new Vector();
    RichText hudPanel;
    int hpValue = 0;
    int messageDuration = 0;
    int expValue = 0;
    int goldValue = 0;
    int levelValue = 0;
    int listHeight = 0;
    int boxX = 20;
    int boxY = 20;
    ListMenu choiceMenu;
    String choiceTarget;
    static int[][] expTable;
    boolean gameOver = false;
    int mapX;
    int mapY;
    int mapWidth;
    int mapHeight;
    byte direction;
    BattleScene battleScreen;
    boolean battleOver;
    boolean battleWon;
    boolean battleReady;
    int battleRound;
    boolean autoBattle;
    boolean dialogRandom;
    boolean paintHud = false;
    Image backgroundImage2;
    boolean fillBlack = false;
    boolean fillWhite = false;
    static int drawLayer = 0;
    public int scriptPointer;
    public int scriptDelay = 0;
    static Vector scriptLines = new Vector();
    static String[] archiveNames;
    Vector archiveList = new Vector();
    String activeSpriteName;
    int activeSpriteTimer = 0;
    static String currentScene;

    // Executes one script line; its first character is the opcode.
    private void runScriptLine(String cmd) {
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return;
        }
        System.out.println(new StringBuffer().append("ST\uff1a").append((int) cmd.charAt(0)).append("[").append(cmd.substring(1)).append("]").toString());
        switch (cmd.charAt(0)) {
            case '\u0000':
                 {
                    int id = getIntArg(cmd, 2);
                    if (evalExpression(getField(cmd, 1))) {
                        break;
                    }
                    // Skip forward to the matching block marker
                    int pos = this.scriptPointer;
                    do {
                        if (pos >= scriptLines.size()) {
                            break;
                        }
                        String entry = (String) scriptLines.elementAt(pos);
                        if (id == 0 && entry.compareTo(String.valueOf('\u0001')) == 0 || id > 0 && entry.compareTo(new StringBuffer().append(String.valueOf('\u0001')).append(id).toString()) == 0) {
                            break;
                        }
                        this.scriptPointer++;
                        pos++;
                    } while (true);
                    break;
                }

            case '\u0001':
                 {
                    break;
                }

            case '\u0002':
                 {
                    this.scriptPointer = scriptLines.size();
                    break;
                }

            case '\u0003':
                 {
                    String expr = cmd.substring(1, cmd.length()).trim();
                    int varIndex = findCommand(getToken(expr, 1, "="));
                    int eqPos = expr.indexOf('=');
                    String ops[] = {
                        "+", "-", "*", "/", "%"
                    };
                    int opPos = 0;
                    int opIndex = -1;
                    for (int k = 0; k < ops.length; k++) {
                        opPos = expr.indexOf(ops[k]);
                        if (opPos < 0) {
                            continue;
                        }
                        opIndex = k;
                        break;
                    }

                    if (opIndex >= 0) {
                        String left = expr.substring(eqPos + 1, opPos).trim();
                        String right = expr.substring(opPos + 1, expr.length()).trim();
                        int unusedA = 0;
                        int unusedB = 0;
                        int leftVal;
                        if ((leftVal = getCommandValue(left)) == 0) {
                            leftVal = parseInt(left);
                        }
                        int rightVal;
                        if ((rightVal = getCommandValue(right)) == 0) {
                            rightVal = parseInt(right);
                        }
                        int result = 0;
                        switch (opIndex) {
                            case 0:
                                result = leftVal + rightVal;
                                break;

                            case 1:
                                result = leftVal - rightVal;
                                break;

                            case 2:
                                result = leftVal * rightVal;
                                break;

                            case 3:
                                if (rightVal != 0) {
                                    result = leftVal / rightVal;
                                    break;
                                }
                                System.out.println("cmd error!");
                                break;

                            case 4:
                                if (rightVal != 0) {
                                    result = leftVal % rightVal;
                                    break;
                                }
                                System.out.println("cmd error!");
                                break;
                        }
                        setCommandValue(archiveNames[varIndex], result);
                        break;
                    }
                    String tail = expr.substring(eqPos + 1, expr.length()).trim();
                    if (findCommand(tail) >= 0) {
                        setCommandValue(archiveNames[varIndex], getCommandValue(tail));
                    } else {
                        setCommandValue(archiveNames[varIndex], parseInt(tail));
                    }
                    break;
                }

            case '\u0004':
                 {
                    setState((byte) 4);
                    banner = getField(cmd, 1);
                    refreshScreen();
                    break;
                }

            case '\u0005':
                 {
                    restoreSavedState();
                    break;
                }

            case '\u0006':
                 {
                    activeSpriteName = null;
                    activeSpriteTimer = 0;
                    String entry;
                    for (int j = scriptPointer + 1; j < scriptLines.size() && (entry = (String)scriptLines.elementAt(j)).compareTo(String.valueOf('\u0007')) != 0; j++) {
                        runScriptLine((String) scriptLines.elementAt(j));
                        scriptPointer = j;
                    }

                    break;
                }

            case '\u0007':
                 {
                    break;
                }

            case '\b':
                 {
                    loadScript(getField(cmd, 1));
                    scriptPointer = -1;
                    break;
                }

            case '\t':
                 {
                    loadScene(getField(cmd, 1));
                    break;
                }

            case '\n':
                 {
                    addSprite(getField(cmd, 1), getIntArg(cmd, 2), getIntArg(cmd, 3), getField(cmd, 4), getIntArg(cmd, 5), getIntArg(cmd, 6));
                    break;
                }

            case '\u000B':
                 {
                    hero.x = getIntArg(cmd, 1);
                    hero.y = getIntArg(cmd, 2);
                    hero.direction = (byte) getIntArg(cmd, 3);
                    for (int idx = 0; idx < heroHistory.length; idx++) {
                        heroHistory[idx][0] = hero.x;
                        heroHistory[idx][1] = hero.y;
                        heroHistory[idx][2] = hero.direction;
                    }

                    if (messages.size() > 1) {
                        for (int idx = 0; idx < followers.size(); idx++) {
                            ((Actor) followers.elementAt(idx)).x = hero.x;
                            ((Actor) followers.elementAt(idx)).y = hero.y - 1;
                            ((Actor) followers.elementAt(idx)).direction = hero.direction;
                        }

                    }
                    updateCamera();
                    break;
                }

            case '\f':
                 {
                    Actor sprite = findSprite(getField(cmd, 1));
                    moveSprite(sprite, getIntArg(cmd, 2), getIntArg(cmd, 3), getBoolArg(cmd, 4));
                    if (nearbyNpc == sprite) {
                        nearbyNpc = null;
                    }
                    break;
                }

            case '\r':
                 {
                    Actor actor;
                    setSpriteMove(actor = findSprite(getField(cmd, 1)), getBoolArg(cmd, 2), getIntArg(cmd, 3), getIntArg(cmd, 4));
                    break;
                }

            case '\u000E':
                 {
                    showDialog(getField(cmd, 1), getField(cmd, 2), getField(cmd, 3), getIntArg(cmd, 4), getBoolArg(cmd, 5), getIntArg(cmd, 6));
                    break;
                }

            case '\u000F':
                 {
                    startFade(getBoolArg(cmd, 1), getBoolArg(cmd, 2));
                    break;
                }

            case '\u0010':
                 {
                    showTitle(getField(cmd, 1), getField(cmd, 2));
                    break;
                }

            case '\u0011':
                 {
                    setLabel(getIntArg(cmd, 1), getIntArg(cmd, 2), getField(cmd, 3));
                    break;
                }

            case '\u0012':
                 {
                    showMessage(getField(cmd, 1), getIntArg(cmd, 2), true);
                    break;
                }

            case '\u0013':
                 {
                    removeSpritesNamed(getField(cmd, 1));
                    break;
                }

            case '\u0014':
                 {
                    showDialog(getBoolArg(cmd, 1), getField(cmd, 2), getField(cmd, 3));
                    break;
                }

            case '\u0015':
                 {
                    setPartyMember(getIntArg(cmd, 1), getBoolArg(cmd, 2));
                    break;
                }

            case '\u0016':
                 {
                    learnSkill(getIntArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));
                    break;
                }

            case '\u0017':
                 {
                    forgetSkill(getIntArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));
                    break;
                }

            case '\u0018':
                 {
                    equipItem(getIntArg(cmd, 1), getIntArg(cmd, 2));
                    break;
                }

            case '\u0019':
                 {
                    grantConsumable(getIntArg(cmd, 1), getIntArg(cmd, 2));
                    break;
                }

            case '\u001A':
                 {
                    grantEquipment(getIntArg(cmd, 1), getIntArg(cmd, 2));
                    break;
                }

            case '\u001B':
                 {
                    inventory.money += getIntArg(cmd, 1);
                    showMessage(new StringBuffer().append("\u5F97\u5230\u91D1\u94B1\uFF1A").append(getIntArg(cmd, 1)).toString(), 0, true);
                    break;
                }

            case '\u001C':
                 {
                    addQuest(getIntArg(cmd, 1), getBoolArg(cmd, 2));
                    break;
                }

            case '\u001D':
                 {
                    applyQuestReward(getIntArg(cmd, 1));
                    break;
                }

            case '\u001E':
                 {
                    levelUp(getIntArg(cmd, 1), getIntArg(cmd, 2), false);
                    break;
                }

            case '\u001F':
                 {
                    canCompleteQuest(getIntArg(cmd, 1));
                    break;
                }

            case ' ':
                 {
                    choiceTarget = getField(cmd, 1);
                    int count = 0;
                    for (boolean more = true; more;) {
                        if (getField(cmd, count + 2) == null || getField(cmd, count + 2).equals("")) {
                            more = false;
                        } else {
                            count++;
                        }
                    }

                    String items[] = new String[count];
                    for (int k = 0; k < count; k++) {
                        items[k] = getField(cmd, k + 2);
                    }

                    showMenu(items);
                    break;
                }

            case '!':
                 {
                    openShopBuy(getIntArg(cmd, 1), expTable[getIntArg(cmd, 2)]);
                    break;
                }

            case '"':
                 {
                    int which;
                    int items[];
                    if ((which = getIntArg(cmd, 1)) == 0) {
                        items = new int[inventory.equipment.size()];
                        for (int idx = 0; idx < items.length; idx++) {
                            items[idx] = ((ItemSlot) inventory.equipment.elementAt(idx)).id;
                        }

                    } else {
                        items = new int[inventory.consumables.size()];
                        for (int idx = 0; idx < items.length; idx++) {
                            items[idx] = ((ItemSlot) inventory.consumables.elementAt(idx)).id;
                        }

                    }
                    if (items.length == 0) {
                        showMessage("\u6CA1\u6709\u4E1C\u897F\u53EF\u4EE5\u51FA\u552E", 0, true);
                        break;
                    }
                    openShopSell(which, items);
                    break;
                }

            case '#':
                 {
                    BattleScene.levelRange[0] = getIntArg(cmd, 1);
                    BattleScene.levelRange[1] = getIntArg(cmd, 2);
                    break;
                }

            case '$':
                 {
                    int count = 1;
                    for (boolean more = true; more;) {
                        if (getField(cmd, count) == null || getField(cmd, count).equals("")) {
                            more = false;
                        } else {
                            count++;
                        }
                    }

                    BattleScene.monsterIDs = new int[count - 1];
                    for (int k = 0; k < BattleScene.monsterIDs.length; k++) {
                        BattleScene.monsterIDs[k] = getIntArg(cmd, k + 1);
                    }

                    break;
                }

            case '%':
                 {
                    setState((byte) 15);
                    setDrawLayer(1);
                    battleScreen.start(false);
                    break;
                }

            case '&':
                 {
                    BattleScene.battleBackgroundImage = getField(cmd, 1);
                    break;
                }

            case '\'':
                 {
                    showInfoBox(getIntArg(cmd, 1), getIntArg(cmd, 2), getIntArg(cmd, 3), getField(cmd, 4), getField(cmd, 5), getIntArg(cmd, 6));
                    break;
                }

            case '(':
                 {
                    resetGame();
                    break;
                }

            case ')':
                 {
                    Actor actor;
                    (actor = findSprite(getField(cmd, 1))).setSpeed(getIntArg(cmd, 2));
                    break;
                }

            case '*':
                 {
                    hero.setSpeed(getIntArg(cmd, 1));
                    break;
                }

            case '+':
                 {
                    Actor actor;
                    (actor = findSprite(getField(cmd, 1))).kind = (byte) getIntArg(cmd, 2);
                    break;
                }

            case ',':
                 {
                    setCommandValue("KEY", getCommandValue("KEY") + getIntArg(cmd, 1));
                    break;
                }

            case '-':
                 {
                    String v;
                    if (!(v = getField(cmd, 1)).equals(lastCommand)) {
                        lastCommand = v;
                        setMusic(1);
                    }
                    break;
                }

            case '.':
                 {
                    scriptDelay = getIntArg(cmd, 1);
                    break;
                }

            case '/':
                 {
                    map.startShake(getIntArg(cmd, 1), getIntArg(cmd, 2));
                    break;
                }

            case '0':
                 {
                    battleRound = getIntArg(cmd, 1);
                    battleReady = true;
                    break;
                }

            case '1':
                 {
                    for (int idx = 0; idx < characters.length; idx++) {
                        characters[idx].hp = characters[idx].maxHp;
                        characters[idx].mp = characters[idx].maxMp;
                    }

                    break;
                }

            case '2':
                 {
                    Actor actor;
                    (actor = findSprite(getField(cmd, 1))).x = getIntArg(cmd, 2);
                    actor.y = getIntArg(cmd, 3);
                    break;
                }

            case '3':
                 {
                    Actor actor;
                    actor = findSprite(getField(cmd, 1));
                    actor.playAnimation(getIntArg(cmd, 2), getIntArg(cmd, 3), getIntArg(cmd, 4));
                    int duration = actor.animation.actions[actor.action].frameCount * getIntArg(cmd, 3);
                    if (activeSpriteTimer < duration) {
                        activeSpriteName = actor.name;
                        activeSpriteTimer = actor.moveFrames;
                    }
                    setDrawLayer(1);
                    break;
                }

            case '4':
                 {
                    battleWon = getBoolArg(cmd, 1);
                    break;
                }

            case '5':
                 {
                    map.setTileBlocked(getIntArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));
                    break;
                }

            case '6':
                 {
                    startCameraMove(getIntArg(cmd, 1), getIntArg(cmd, 2), getIntArg(cmd, 3), getBoolArg(cmd, 4));
                    break;
                }

            case '7':
                 {
                    focusSprite = hero;
                    updateCamera();
                    break;
                }

            case '8':
                 {
                    heroB.x = getIntArg(cmd, 1);
                    heroB.y = getIntArg(cmd, 2);
                    focusSprite = heroB;
                    break;
                }

            case '9':
                 {
                    enterBattle();
                    break;
                }

            case ':':
                 {
                    autoBattle = getBoolArg(cmd, 1);
                    dialogRandom = getBoolArg(cmd, 2);
                    break;
                }

            case ';':
                 {
                    int x = getIntArg(cmd, 1);
                    int y = getIntArg(cmd, 2);
                    boolean repeat = getBoolArg(cmd, 3);
                    moveSprite(hero, x, y, repeat);
                    break;
                }

            case '<':
                 {
                    exitBattle();
                    break;
                }

            case '=':
                 {
                    resumeBattle();
                    break;
                }

            case '>':
                 {
                    setSunlight(getBoolArg(cmd, 1));
                    break;
                }

            case '?':
                 {
                    Actor actor;
                    actor = findSprite(getField(cmd, 1));
                    setCommandValue("POSX", actor.x);
                    setCommandValue("POSY", actor.y);
                    break;
                }

            case '@':
                 {
                    fillBlack = getBoolArg(cmd, 1);
                    break;
                }

            case 'A':
                 {
                    focusSprite = findSprite(getField(cmd, 1));
                    updateCamera();
                    break;
                }

            case 'B':
                 {
                    fillWhite = getBoolArg(cmd, 1);
                    break;
                }

            case 'C':
                 {
                    setCommandValue(getField(cmd, 1), DrawUtil.random(getIntArg(cmd, 2), getIntArg(cmd, 3)));
                    break;
                }

            case 'D':
                 {
                    setCommandValue("LV", characters[0].level);
                    break;
                }

            case 'E':
                 {
                    setCommandValue("MONEY", inventory.money);
                    break;
                }

            case 'F':
                 {
                    levelTo(getIntArg(cmd, 1), getIntArg(cmd, 2));
                    break;
                }

            case 'G':
                 {
                    BattleScene.is_fixed_set = true;
                    break;
                }
        }
    }

    static void setDrawLayer(int number) {
        drawLayer = number;
    }

    // Script op '9': updateGame runs the map's shake timer down, then clears the flag.
    private void enterBattle() {
        battleOver = true;
    }

    // Script ops '<' and '=': map encounters and monster chases stop, and start again.
    private void exitBattle() {
        cannotPush = true;
    }

    private void resumeBattle() {
        cannotPush = false;
    }

    private void restoreSavedState() {
        if (gameOver) {
            gameOver = false;
            cameraX = mapX;
            cameraY = mapY;
            hero.x = mapWidth;
            hero.y = mapHeight;
            hero.direction = direction;
            for (int idx = 0; idx < heroHistory.length; idx++) {
                heroHistory[idx][0] = hero.x;
                heroHistory[idx][1] = hero.y;
                heroHistory[idx][2] = hero.direction;
            }

            if (messages.size() > 1) {
                for (int idx = 0; idx < followers.size(); idx++) {
                    ((Actor) followers.elementAt(idx)).x = hero.x;
                    ((Actor) followers.elementAt(idx)).y = hero.y - 1;
                    ((Actor) followers.elementAt(idx)).direction = hero.direction;
                }

            }
        }
        setState((byte) 5);
    }

    private Actor addSprite(String name, int index, int kind, String img, int x, int y) {
        setDrawLayer(1);
        Actor sprite = new Actor(actors[index]);
        if (kind < 4) {
            sprite.direction = (byte) kind;
        } else {
            sprite.setAction(kind);
            sprite.direction = -1;
        }
        sprite.name = name;
        if (img != null) {
            sprite.imageName = img;
        }
        sprite.x = x;
        sprite.y = y;
        if (sprite.kind == 2) {
            sprite.homeX = sprite.x;
            sprite.homeY = sprite.y;
        }
        sprites.addElement(sprite);
        setDrawLayer(0);
        return sprite;
    }

    private void loadScene(String scene) {
        archiveList.removeAllElements();
        clearObjects();
        playerTitle = currentScene;
        if (map == null) {
            map = new TileMap(240, 320);
        }
        map.loadMap(scene, true);
        sprites.addElement(hero);
        fillBlack = false;
        fillWhite = false;
        battleOver = false;
        battleWon = false;
        battleReady = false;
        autoBattle = false;
        paintHud = false;
        if (backgroundImage2 != null) {
            backgroundImage2 = null;
        }
        battleRound = 0;
        inBattle = false;
        fadeOut = false;
        focusSprite = hero;
    }

    private static void removeSpritesNamed(String name) {
        for (int i = 0; i < sprites.size(); i++) {
            Actor actor;
            if ((actor = (Actor) sprites.elementAt(i)).name.equals(name)) {
                sprites.removeElementAt(i);
            }
        }

    }

    private void moveSprite(Actor sprite, int animMode, int time, boolean repeat) {
        sprite.moveDirection = (byte) animMode;
        sprite.moveStep = 0;
        sprite.moveFrames = time / sprite.frameTime;
        sprite.moving = true;
        sprite.loopMove = repeat;
        if (activeSpriteTimer < sprite.moveFrames) {
            activeSpriteName = sprite.name;
            activeSpriteTimer = sprite.moveFrames;
        }
        setDrawLayer(1);
    }

    private static Actor findSprite(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < sprites.size(); i++) {
            if (((Actor) sprites.elementAt(i)).name.equals(name)) {
                return (Actor) sprites.elementAt(i);
            }
        }
        return null;
    }

    private static void setSpriteMove(Actor actor, boolean nodir, int mode, int time) {
        if (nodir) {
            actor.lockDirection = true;
            actor.moving = true;
        } else {
            actor.lockDirection = false;
            actor.moving = false;
        }
        actor.moveDirection = mode;
        actor.moveFrames = time / actor.frameTime;
        actor.moveStep = 0;
    }

    private void showDialog(String who, String text, String action, int actionIdx, boolean doBold, int doubled) {
        dialogState = 0;
        commandPanel.wrapText(text, 206);
        commandPanel.scrollMode = 1;
        commandPanel.doneCount = 0;
        commandPanel.typedIndex = 0;
        commandPanel.charCounter = 0;
        mirrored = doBold;
        if (action == null) {
            actionName = null;
        } else {
            actionName = action;
            bagPanel.load(action, action, null);
            bagPanel.setAction(actionIdx);
        }
        setState((byte) 6);
        setDrawLayer(1);
        Actor who_;
        if (who != null) {
            if (who.equals("主角")) {
                commandText = hero.name;
            } else {
                commandText = who;
            }
            if ((who_ = findSprite(who)) != null) {
                if (doubled == -1) {
                    bagOpen = false;
                } else {
                    bagOpen = true;
                    actorView.action = (byte) doubled;
                    actorView.frame = 0;
                    actorView.x = who_.x;
                    actorView.y = who_.top;
                }
            }
        } else {
            commandText = null;
        }
    }

    private void startFade(boolean _ffadeIn, boolean hold) {
        inBattle = true;
        fadeIn = _ffadeIn;
        fadeStep = 240;
        fadeOut = hold;
        fillBlack = false;
        fillWhite = false;
        setDrawLayer(1);
    }

    private void setLabel(int globalX, int uIndex, String text) {
        int found = 0;
        if (text == null) {
            text = "";
        }
        for (int i = 0; i < archiveList.size(); i++) {
            LabelEntry entry;
            if ((entry = (LabelEntry)archiveList.elementAt(i)).group != globalX || entry.index != uIndex) {
                continue;
            }
            found = 1;
            if (text.length() == 0) {
                archiveList.removeElementAt(i);
            } else {
                entry.text = text;
            }
            break;
        }

        if (found == 0 && text.length() > 0) {
            archiveList.addElement(new LabelEntry(globalX, uIndex, text));
        }
    }

    private void showTitle(String imgName, String text) {
        setState((byte) 7);
        int DW = 240;
        int DH = 320;
        int dialoW = 220;
        if (imgName != null) {
            dialogImage = DrawUtil.loadImage(imgName, 1, null);
        }
        dialogPanel.setTyping(1, 16776960, 201759, 3);
        dialogPanel.lines = dialogPanel.wrapText(text, dialoW);
        int textW = dialogPanel.measureWidth(text);
        int textH = dialogPanel.getContentHeight();
        if (imgName == null) {
            if (textW < dialoW) {
                cursorRow = (DW - textW) / 2;
                cursorCol = ((DH - textH) / 2) - 10;
            } else {
                cursorRow = 10;
                if (textH > DH - 30) {
                    cursorCol = 10;
                    dialogPanel.setScrolling(0, 16776960, 201759, DH - 30);
                } else {
                    cursorCol = ((DH - textH) / 2) - 10;
                    dialogPanel.setTyping(1, 16776960, 201759, 3);
                }
            }
        } else if (textW < dialoW) {
            cursorRow = (DW - textW) / 2;
            cursorCol = dialogImage.getHeight() + 10 + 10;
        } else {
            cursorRow = 10;
            if (textH > DH - 30 - dialogImage.getHeight()) {
                cursorCol = dialogImage.getHeight() + 10 + 10;
                dialogPanel.setScrolling(0, 16776960, 16777215, DH - dialogImage.getHeight() - 30);
            } else {
                cursorCol = dialogImage.getHeight() + 10 + 10;
                dialogPanel.setPlain(0, 16776960, 16777215);
            }
        }
        dialogPanel.lines = dialogPanel.wrapText(text, dialoW);
    }

    public final void showMessage(String text, int time, boolean _bsave) {
        if (_bsave) {
            logLines.addElement(text);
        }
        String token = (String) logLines.elementAt(0);
        messageDuration = time;
        hpValue = 0;
        hudPanel.setPlain(0, 16777215, 201759);
        hudPanel.wrapText(token, (int) 0xf0 - boxX * 2);
        int textW = hudPanel.measureWidth(token);
        int textH = hudPanel.getContentHeight();
        if (textW < 240 - boxX * 2) {
            expValue = (240 - textW) / 2;
            goldValue = ((int) 0x140 - hudPanel.lineAdvance) / 2;
            levelValue = textW;
            listHeight = hudPanel.lineAdvance;
        } else if (textH < 320 - 2 * hudPanel.lineAdvance) {
            expValue = (240 - (240 - boxX * 2)) / 2;
            goldValue = ((int) 0x140 - textH) / 2;
            levelValue = 240 - boxX * 2;
            listHeight = textH;
        } else {
            expValue = boxX;
            goldValue = boxY;
            levelValue = 240 - boxX * 2;
            listHeight = 320 - boxY * 2;
            hudPanel.setScrolling(2, 16777215, 201759, listHeight);
        }
        bagItem.x = (int) 0x78;
        bagItem.y = goldValue + listHeight + 10 - 3;
        setState((byte) 8);
    }

    private void showMenu(String[] text) {
        choiceMenu = new ListMenu();
        choiceMenu.showIcons = false;
        if (text.length < 4) {
            choiceMenu.setItems(text, text.length, 128, false);
        } else {
            choiceMenu.setItems(text, 3, 128, false);
        }
        setState((byte) 12);
    }

    private String getLabel(int globalX, int uIndex) {
        for (int i = 0; i < archiveList.size(); i++) {
            LabelEntry entry;
            if ((entry = (LabelEntry)archiveList.elementAt(i)).group == globalX && entry.index == uIndex) {
                return entry.text;
            }
        }

        return null;
    }

    private static int calcExpNeeded(int _ilevel) {
        if (_ilevel == maxLevel) {
            return 0;
        } else {
            int _iOneLvExp;
            return ((_iOneLvExp = _ilevel * 15 + 10) * (2 + _ilevel * _ilevel / 64));
        }
    }

    public final int findPartyIndex(int roleID) {
        int i = -1;
        for (int p = 0; p < characters.length; p++) {
            if (characters[p].id == roleID) {
                i = p;
            }
        }

        if (i == -1) {
            System.out.println(new StringBuffer().append("\u961F\u4F0D\u4E2D\u6CA1\u6709:RoleID ").append(roleID).toString());
            return -1;
        } else {
            return i;
        }
    }
}
