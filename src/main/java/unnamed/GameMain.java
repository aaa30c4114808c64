package unnamed;

import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// game main canvas
public final class GameMain extends FullCanvas implements Runnable {
	Thread gameThread;
	// ===== Frame pacing =====
	static int frameRate = 30;
	static boolean running = true;
	static boolean paused;
	static boolean exitConfirmed = false;
	/**
	 * In MIDP terms this is system face, plain style, small size.
	 */
	public static final Font font = Font.getFont(0, 0, 8);

	public static NpcData[] actors;
	public static FightNpcData[] fightNpcs;
	public static LevelUpData[] npcs;
	public static GameMap[] maps;
	public static EquipData[] equipDefs;
	public static Consumable[] consumableTemplates; // item table
	public static MissionData[] events;
	public static ChanceData[] chances;

	public static byte curSelect = -1;
	public static byte nextState = -1;
	public static byte currentState = 0;
	public static byte mode = 0;

	Image buttonImage;
	static RichText helpPanel;
	static RichText aboutText;
	static RichText whiteText;
	static int choice = 0;
	static boolean loaded = false;
	int frameCount2 = 0;
	Image[] frames;
	int animFrame;
	public Dialog dialog;
	String lastCommand;
	public boolean confirmed = false;
	int frameCount = 0;
	Image background2;
	Image panelImage;
	Image groundImage;
	String[] menuNames = { "开始游戏", "读取进度", "游戏圈圈", "精品推荐", "游戏设定", "游戏帮助", "关于我们", "更多游戏", "退出游戏" };
	int menuIndex = 0;
	ListMenu dialogButton;
	public static Image background;
	public static Image borderImage3;
	public static Image borderImage2;
	public static Image borderImage4;
	public static Image borderImage5;
	public static Image borderImage6;
	public static Image borderImage7;
	RichText loadingBar;
	static String[] tipTexts = {
		"不要错过任何一个宝箱，里面可能藏着绝世神器！",
		"怪物分物系和法系之分，物理攻击能对法系怪造成更多伤害。",
		"怪物分物系和法系之分，法术攻击能对物系怪造成更多伤害。",
		"角色的技能都是会成长的，别小看刚刚学会的一种技能，练到顶可是非常恐怖的。",
		"打不过怪物怎么办？试试逃跑吧！",
		"各地商人出售的道具可是不一样的，甚至一个商人在不同时候也会卖不一样的东西。",
		"留意一些微不足道的细节，你可能会发现一些特别的秘密。",
		"别为走了弯路而懊恼，仔细看看可能就会有惊喜。",
		"随时存档，才不会有遗憾。"
	};
	static Vector sprites = new Vector();
	static Vector eventList = new Vector();
	static Vector dropList = new Vector();
	static Vector effectList = new Vector();
	static int cameraX = 0;
	static int cameraY = 0;
	int moveDx;
	int moveDy;
	int cursor;
	TileMap map;
	static byte activeScreen = 0;
	static boolean dirUp;
	static boolean dirDown;
	static boolean battlePending;
	static boolean dirRight;
	Actor hero;
	Vector followers = new Vector();
	int[][] heroHistory = new int[11][3];
	FightUnit[] characters;
	static Vector messages = new Vector();
	static int maxLevel = 50;
	int[] battleOrder = { 0, 1, 2, 3 };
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
	int fontSize = 8;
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
	int boxHeight = 30;
	int boxOffset = 0;
	String dialogTitle = "";
	String dialogContent = "";
	boolean blackScreen = false;
	int lineGap = 20;
	/**
	 * The static font is created before any instance, so its height is ready here.
	 */
	int fontHeight = font.getHeight();
	int cellSize = 30;
	int fadeFrames = 30;
	int colorRed = 160;
	int colorGreen = 40;
	int colorBlue = 160;
	int alpha = 255;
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
	String[] mainMenuNames = { "状态", "装备", "技能", "物品", "任务", "系统" };
	String[] equipCategories = { "武器", "衣服", "鞋子", "饰品" };
	String[] equipActions = { "更换装备", "卸下装备", "详细信息", "返回" };
	String[] equipActionsMarked = { "更换装备", "<B6B6B6>卸下装备^", "<B6B6B6>详细信息^", "返回" };
	String[] mainMenuItems = { "储存记录", "读取记录", "设置", "帮助", "返回主菜单" };
	Image divider;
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
	int detailWidth = 176;
	int detailHeight = 208;
	/**
	 * This centres the detail box on a 240 by 320 screen: (240-176)/2 = 32 and (320-208)/2 = 56.
	 */
	int detailX = (240 - detailWidth) / 2;
	int detailY = (320 - detailHeight) / 2;
	RichText detailList;
	String detailLine1;
	String detailLine2;
	int detailColor;
	String[] bagCategoryNames = { "装备", "道具", "任务物品" };
	int bagCategoryIndex = 0;
	ListMenu itemList;
	ListMenu nextPageButton;
	String[] itemCounts;
	RichText gauge;
	RichText detailPanel;
	int equipIndex = 0;
	int pageCount = 0;
	int defaultIndex = 1;
	int[] gainHp;
	int[] gainMp;
	int multiMode = 0;
	ListMenu choiceMenu;
	String choiceTarget;
	ListMenu dropButton;
	ListMenu actionMenu2;
	int listWidth = 200;
	int itemCount;
	int[] itemIds;
	int[] itemCounts2;
	String[] itemNames;
	RichText itemPanel;
	int equipTab = 0;
	int quantity = 0;
	int blinkTick = 0;
	int lastState = 1;
	static int[][] expTable;
	public BitmapFont gameResources;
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
	ParticleField audioManager;
	boolean paintHud = false;
	Image backgroundImage2;
	boolean cannotPush = false;
	boolean fillBlack = false;
	boolean fillWhite = false;
	String lastTarget = null;
	int animTick = 0;
	static int drawLayer = 0;
	public int scriptPointer;
	public int scriptDelay = 0;
	static Vector scriptLines = new Vector();
	static int commandCount;
	static String[] archiveNames;
	static int[] archiveSizes;
	Vector archiveList = new Vector();
	String activeSpriteName;
	int activeSpriteTimer = 0;
	static int saveSlot = 1;
	static int saveMode = 0;
	static String currentScene;
	public static String[] emptySaveNames = { "没有存档", "没有存档", "没有存档" };
	public static ListMenu overlayPanel;
	public static boolean menuBusy = false;

	public GameMain() {
		// level thresholds paired with ids; built but not used
		int[][] levelUnlocks1 = { { 6, 11, 16, 21, 26, 31, 36, 41, 46, -1 }, { 1, 2, 3, 4, 5, 6, 7, 8, 9, -1 } };
		int[][] levelUnlocks2 = { { 30, 40, 50, -1 }, { 21, 22, 23, -1 } };
		int[][] levelUnlocks3 = { { 8, 15, 22, 29, 36, 43, -1 }, { 37, 38, 39, 40, 41, 42, -1 } };
		int[][] levelUnlocks4 = { { 24, 32, 40, 48, -1 }, { 65, 66, 67, 68, -1 } };
		// The loop thread starts here, before the rest of this constructor has loaded fonts, menus
		// and images, so the first frames of run() may see those fields still unset.
		gameThread = new Thread(this);
		gameThread.start();

		// This centres the panel the same way, giving originX 32 and originY 56 with the default
		// 176 by 208 size.
		this.originX = (240 - this.panelWidth) / 2;
		this.originY = (320 - this.panelHeight) / 2;

		gameResources = new BitmapFont();
		gameResources.load("/zz.bin");

		overlayPanel = new ListMenu();
		overlayPanel.showIcons = false;
		helpPanel = new RichText();
		aboutText = new RichText();
		whiteText = new RichText();
		// Both colours are white.
		whiteText.setPlain(0, 0xFFFFFF, 0xFFFFFF);

		background = DrawUtil.loadImage("kuang_1", 1, null);
		DrawUtil.loadImage("kuang_2", 1, null);
		borderImage3 = DrawUtil.loadImage("kuang_3", 1, null);

		initResources();
	}

	public final void run() {
		// The loop stops only once paused is set. Everything below it runs once, on the way out.
		while (!paused) {
			long startTime = System.currentTimeMillis();
			handleInput();
			// This is a one-shot request. The flag is cleared first, then the key code kept in
			// frameCount2 is released and the flag for its action (0 to 3) is cleared. Other
			// action values leave the flags alone.
			if (loaded) {
				loaded = false;
				KeyInput.release(frameCount2);
				KeyInput.reset();
				int action;
				if ((action = KeyInput.keyToAction(frameCount2)) == 0)
					dirUp = false;
				else if (action == 1)
					dirDown = false;
				else if (action == 2)
					battlePending = false;
				else if (action == 3)
					dirRight = false;
				// Zero marks that no key is held for the next request.
				frameCount2 = 0;
			}
			updateGame();
			refreshScreen();
			// sleep out the rest of the frame
			long elapsed = System.currentTimeMillis() - startTime;
			// frameRate is a frame budget in milliseconds, not frames per second. A 12 ms frame
			// sleeps the remaining 18 ms; a frame of 30 ms or more goes straight on to the next
			// without sleeping.
			if (elapsed < frameRate)
				try {
					// An interrupted or failed sleep only makes that frame shorter, so the
					// exception is dropped.
					Thread.sleep(frameRate - elapsed);
				} catch (Exception e) {
				}
		}

		// The platform request happens only after an exit was confirmed. Any failure is swallowed
		// so that shutdown below is still reached.
		if (exitConfirmed)
			try {
				GameMidlet.instance.platformRequest("http://g.10086.cn/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
			} catch (Exception e) {
			}
		// This is reached on every exit from the loop, whether or not the request above ran.
		GameMidlet.shutdown();
	}
}
