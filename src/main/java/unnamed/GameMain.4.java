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
	static boolean paused;
	static boolean exitConfirmed = false;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static NpcData[] actors;
	public static FightNpcData[] fightNpcs;
	public static LevelUpData[] npcs;
	public static GameMap[] maps;
	public static EquipData[] equipDefs;
	public static Consumable[] consumableTemplates;
	public static MissionData[] events;

	public static byte curSelect = -1;
	public static byte nextState = -1;
	public static byte currentState = 0;
	public static byte mode = 0;
	Image background2;
	Image buttonImage;
	static RichText aboutText;
	static int choice = 0;
	static boolean loaded = false;
	String lastCommand;
	Image backgroundImage;
	Image panelImage;
	Image groundImage;
	int menuIndex = 0;
	public static Image background; // 系统图片

	public static Image borderImage2;
	public static Image borderImage4;
	public static Image borderImage5;
	public static Image borderImage6;
	public static Image borderImage7;

	RichText loadingBar;
	static Vector sprites = new Vector(); // 精灵集合
	static Vector eventList = new Vector();
	static Vector dropList = new Vector();
	static int cameraX = 0;
	static int cameraY = 0;
	int cursor;
	TileMap map;
	static byte activeScreen = 0;
	Actor hero; // 英雄
	static Vector messages = new Vector();


	static BattleState inventory = null;

	Actor focusSprite;
	Actor heroB;

	Sprite bagItem;
	int dialogState = 0; // 当前显示的对话起始行
	RichText commandPanel;
	String commandText; // 对话窗口的标题
	Sprite bagPanel;

	boolean bagOpen;
	Sprite actorView;

	boolean mirrored = false; // 为真时头像在右侧并水平翻转

	RichText dialogPanel;
	RichText hudPanel;
	int boxHeight = 30;
	int boxOffset = 0;
	String dialogTitle = "";
	String dialogContent = "";
	boolean blackScreen = false;
	int lineGap = 20;
	int fontHeight = font.getHeight();
	int cellSize = 30;
	int fadeFrames = 30;
	int alpha = 255;
	boolean dragging = false;
	int menuIndex2 = 0;
	int currentId = 0;

	Image cursorImage;
	Image barImage;
	String[] mainMenuItems = { "\u50a8\u5b58\u8bb0\u5f55", "\u8bfb\u53d6\u8bb0\u5f55", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355" };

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
	int detailWidth = 176;
	int detailHeight = 208;
	RichText detailList;
	String detailLine1;
	String detailLine2;
	int detailColor;

	int bagCategoryIndex = 0;
	ListMenu itemList;
	ListMenu nextPageButton;
	RichText gauge;
	RichText detailPanel;
	int equipIndex = 0;
	ListMenu dropButton;
	ListMenu actionMenu2;
	int listWidth = 200; // 组件列表中列表的宽度
	int itemCount;
	int[] itemIds;
	int[] itemCounts2;
	String[] itemNames;
	RichText itemPanel;
	BattleScene battleScreen;
	boolean battleOver;
	boolean battleWon;
	boolean battleReady;
	int battleRound;
	boolean autoBattle;
	ParticleField audioManager;

	boolean cannotPush = false;

	static int drawLayer = 0;

	static int[] archiveSizes;

	/**
	 * Checks only overlap with other entities, not tiles or map bounds. Facing 0 is up, 1 down, 2
	 * left, 3 right, moved by speed pixels. Kinds 3, 4 and 5 never block and are never blocked.
	 */
	private static boolean canMoveSprite(Actor sprite, int facing) {
		int ox = sprite.x, oy = sprite.y;
		switch (facing) {
		case 0:
			oy -= sprite.speed;
			break;
		case 1:
			oy += sprite.speed;
			break;
		case 2:
			ox -= sprite.speed;
			break;
		case 3:
			ox += sprite.speed;
			break;
		}
		for (int i = 0; i < sprites.size(); i++) {
			Actor other = (Actor) sprites.elementAt(i);
			if (other.equals(sprite))
				continue;
			if (other.kind == 3 || other.kind == 5)
				continue;
			if (sprite.kind == 3 || sprite.kind == 5)
				continue;
			if (other.kind == 4)
				continue;
			if (sprite.kind == 4)
				continue;
			if (other.overlaps(ox, oy, sprite.width, sprite.height))
				return false;
		}
		return true;
	}

	private boolean canSpriteStep(Actor sprite) {
		int ox = sprite.x, oy = sprite.y;
		switch (sprite.direction) {
		case 0:
			oy -= sprite.speed;
			break;
		case 1:
			oy += sprite.speed;
			break;
		case 2:
			ox -= sprite.speed;
			break;
		case 3:
			ox += sprite.speed;
			break;
		}
		int w = sprite.width;
		int h = sprite.height;
		// The moved box must stay inside the map on all sides, otherwise the step is refused
		// before any tile or entity is checked.
		if (ox > 0 && oy - h > 0 && ox + w < map.pixelWidth && oy + h < map.pixelHeight) {
			// Every tile the moved box touches must be walkable, edges included. With ox 35, width
			// 20 and tileWidth 16, columns 2 to 3 are checked.
			int colI = ox / map.tileWidth;
			int rowI = oy / map.tileHeight;
			int colE = (ox + sprite.width) / map.tileWidth;
			int rowE = (oy + sprite.height) / map.tileHeight;
			for (int col = colI; col <= colE; col++) {
				for (int row = rowI; row <= rowE; row++) {
					if (!map.isTileWalkable(col, row)) {
						return false;
					}
				}
			}
			for (int si = 0; si < sprites.size(); si++) {
				Actor other = (Actor) sprites.elementAt(si);
				if (other.equals(sprite)) {
					continue;
				}

				if (other.kind == 3 || other.kind == 5)
					continue;
				if (sprite.kind == 3 || sprite.kind == 5)
					continue;
				if (other.kind == 4)
					continue;
				if (sprite.kind == 4)
					continue;

				if (other.overlaps(ox, oy, sprite.width, sprite.height)) {
					if ((sprite.kind == 2 && other.equals(hero) || other.kind == 2
							&& sprite.equals(hero))
							&& !cannotPush && drawLayer == 2) {
						if (other.equals(hero)) {
							// A collision between the hero and a kind 2 entity, while cannotPush
							// is false and drawLayer is 2, moves that entity from sprites to
							// eventList and switches to its pushState. The step is still refused.
							// Removing from sprites inside this loop is harmless only because the
							// method returns right after.
							eventList.addElement(sprite);
							sprites.removeElement(sprite);
							setState(sprite.pushState);
						} else {
							eventList.addElement(other);
							sprites.removeElement(other);
							setState(other.pushState);
						}

					}
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Picks a side step when the way ahead is blocked. Each side is scored from four walkable
	 * probes weighted 8, 4, 2 and 1, nearest first. A score above 10 needs the 8 probe plus either
	 * the 4 probe or both the 2 and 1 probes. The side must also beat the opposite side. For
	 * example, left 12 against right 8 gives 2. Ties or low scores give -1.
	 */
	private int findPushDirection() {
		int heroU = 0, heroD = 0, heroL = 0, heroR = 0;
		int offsetX = hero.speed; // 角色移动速度
		int offsetY = hero.speed;
		// Facing up or down tries left (2) or right (3). Facing left or right tries up (0) or down
		// (1). Facing never changes here, so at most one block runs.
		if (hero.direction == 0) {
			if (map.isWalkableAt(hero.x - offsetX, hero.y)) {
				heroL = 8;
			}
			if (map.isWalkableAt(hero.x - offsetX, hero.y - offsetY)) {
				heroL += 4;
			}
			if (map.isWalkableAt(hero.x - offsetX * 2, hero.y)) {
				heroL += 2;
			}
			if (map.isWalkableAt(hero.x - offsetX * 2, hero.y - offsetY)) {
				heroL += 1;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX, hero.y)) {
				heroR = 8;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX, hero.y - offsetY)) {
				heroR += 4;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX * 2, hero.y)) {
				heroR += 2;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX * 2, hero.y - offsetY)) {
				heroR += 1;
			}
			if (heroL > 10 && heroL > heroR) {
				return 2;
			}
			if (heroR > 10 && heroR > heroL) {
				return 3;
			}
		}
		if (hero.direction == 1) {
			if (map.isWalkableAt(hero.x - offsetX, hero.y)) {
				heroL += 8;
			}
			if (map.isWalkableAt(hero.x - offsetX, hero.y + hero.height + offsetY)) {
				heroL += 4;
			}
			if (map.isWalkableAt(hero.x - offsetX * 2, hero.y)) {
				heroL += 2;
			}
			if (map.isWalkableAt(hero.x - offsetX * 2, hero.y + hero.height + offsetY)) {
				heroL += 1;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX, hero.y)) {
				heroR += 8;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX, hero.y + hero.height + offsetY)) {
				heroR += 4;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX * 2, hero.y)) {
				heroR += 2;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX * 2, hero.y + hero.height + offsetY)) {
				heroR += 1;
			}
			if (heroL > 10 && heroL > heroR) {
				return 2;
			}
			if (heroR > 10 && heroR > heroL) {
				return 3;
			}
		}
		if (hero.direction == 2) {
			if (map.isWalkableAt(hero.x, hero.y - offsetY)) {
				heroU += 8;
			}
			if (map.isWalkableAt(hero.x - offsetX, hero.y - offsetY)) {
				heroU += 4;
			}
			if (map.isWalkableAt(hero.x, hero.y - offsetY * 2)) {
				heroU += 2;
			}
			if (map.isWalkableAt(hero.x - offsetX, hero.y - offsetY * 2)) {
				heroU += 1;
			}
			if (map.isWalkableAt(hero.x, hero.y + hero.height + offsetY)) {
				heroD += 8;
			}
			if (map.isWalkableAt(hero.x - offsetX, hero.y + hero.height + offsetY)) {
				heroD += 4;
			}
			if (map.isWalkableAt(hero.x, hero.y + hero.height + offsetY * 2)) {
				heroD += 2;
			}
			if (map.isWalkableAt(hero.x - offsetX, hero.y + hero.height + offsetY * 2)) {
				heroD += 1;
			}
			if (heroU > 10 && heroU > heroD) {
				return 0;
			} else {
				if (heroD > 10 && heroD > heroU) {
					return 1;
				}
			}
		}
		if (hero.direction == 3) {
			if (map.isWalkableAt(hero.x, hero.y - offsetY)) {
				heroU += 8;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX, hero.y - offsetY)) {
				heroU += 4;
			}
			if (map.isWalkableAt(hero.x, hero.y - offsetY * 2)) {
				heroU += 2;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX, hero.y - offsetY * 2)) {
				heroU += 1;
			}
			if (map.isWalkableAt(hero.x, hero.y + hero.height + offsetY)) {
				heroD += 8;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX, hero.y + hero.height + offsetY)) {
				heroD += 4;
			}
			if (map.isWalkableAt(hero.x, hero.y + hero.height + offsetY * 2)) {
				heroD += 2;
			}
			if (map.isWalkableAt(hero.x + hero.width + offsetX, hero.y + hero.height + offsetY * 2)) {
				heroD += 1;
			}
			if (heroU > 10 && heroU > heroD) {
				return 0;
			} else {
				if (heroD > 10 && heroD > heroU) {
					return 1;
				}
			}
		}
		return -1;
	}

	private void initResources() {
		// The data tables are loaded only while running is true, and running is cleared at the
		// end. A later call from resetGame reloads only the title images and returns to state 2.
		if (GameMain.running) {
			loadScripts();
			loadNpcs();
			loadFightNpcs();
			loadSkills();
			loadLevelUps();
			loadEquips();
			loadItems();
			loadMissions();
			loadChances();
			loadShopData();
			GameMain.inventory = new BattleState();
		
			initBattleUnits();
			battleScreen = new BattleScene(this);
			audioManager = new ParticleField();
			GameMain.running = false;
		}
		backgroundImage = DrawUtil.loadImage("cover", 1, null);
		panelImage = DrawUtil.loadImage("word", 1, null);
		groundImage = DrawUtil.loadImage("word2", 1, null);
		new SineTable();
		lastCommand = "sd";

		menuIndex = 0;
		setMusic(1);
		setState((byte) 2);
	}

	private void releaseResources() {
		backgroundImage = null;
		panelImage = null;
		groundImage = null;
		DrawUtil.releaseImages();
	}

	private void startGame(boolean fromSave, int saveSlot) {
		// Switching to state 4 first prepares the random loading tip.
		setState((byte) 4);
		clearCommandValues();
		hudPanel = new RichText();
		hudPanel.setPlain(1, 4664355, 14062417);
		commandPanel = new RichText();
		commandPanel.setTyping(1, 16777215, 0, 3);
		dialogPanel = new RichText();
		bagOpen = false;
		actorView = new Sprite();
		actorView.load("npc_bq", "npc_bq", null);
		bagPanel = new Sprite();
		bagItem = new Sprite();
		bagItem.load("keypress", "keypress", null);
		messages.removeAllElements();
		detailList = new RichText();
		battleOver = false;
		battleWon = false;
		battleReady = false;
		autoBattle = false;
		battleRound = 0;
		heroB = null;
		heroB = new Actor(actors[activeScreen]);
		// A new game clears every archiveSizes entry and runs /start.s. A saved game leaves hero
		// to loadGame.
		if (!fromSave) {
			hero = new Actor(actors[activeScreen]);
			hero.kind = 0;
			setPartyMember(activeScreen, true);
			for (int i = 0; i < GameMain.archiveSizes.length; i++) {
				GameMain.archiveSizes[i] = 0;
			}
			initBattleUnits();
			dropList.removeAllElements();
			focusSprite = hero;
			loadScript("/start.s");
		} else {
			loadGame(saveSlot);
		}
	}

	private void showDialog(boolean blackScreen, String title, String content) {
		this.blackScreen = blackScreen;
		boxOffset = 0;
		dialogTitle = title;
		alpha = 255;
		if (content == null) {
			// Box height is lineGap + fontHeight + cellSize + fadeFrames, which is 80 plus the
			// font height at the defaults. Content adds one more font height. With null content
			// the previous dialogContent is left in place.
			boxHeight = lineGap + fontHeight + cellSize + fadeFrames;
		} else {
			boxHeight = lineGap + fontHeight * 2 + cellSize + fadeFrames;
			dialogContent = content;
		}
		setState((byte) 3);
	}

	private void loadMenuImages() {
		menuIndex2 = 0;
		currentId = 0;
		dragging = false;
		borderImage2 = DrawUtil.loadImage("gamemenu_top", 1, null);
		borderImage4 = DrawUtil.loadImage("gamemenu_top2", 1, null);
		borderImage5 = DrawUtil.loadImage("gamemenu_top3", 1, null);
		borderImage6 = DrawUtil.loadImage("gamemenu_top4", 1, null);
		DrawUtil.loadImage("gamemenu_top5", 1, null);
		borderImage7 = DrawUtil.loadImage("gamemenu_top6", 1, null);

		divider = DrawUtil.loadImage("ui01", 1, null);
		cursorImage = DrawUtil.loadImage("number00", 1, null);
		barImage = DrawUtil.loadImage("tiaotiao", 1, null);

		buttonOk = new ListMenu();
		buttonOk.scrollable = false;
		buttonOk.showIcons = false;
		buttonOk.focusColor = 1769738;
		footer = new RichText();
		footer.setMarquee(0, 6438915, 201759, 130, 15);
		footer.setText("\u70b9\u51fb\u786e\u5b9a\u952e\u67e5\u770b\u6280\u80fd\u8be6\u7ec6\u4fe1\u606f\u3002");
		dialogMode = 0;
		buttonCancel = new ListMenu();
		buttonCancel.leftAligned = true;
		buttonCancel.focusColor = 1769738;
		buttonCancel.scrollable = false;
		buttonCancel.showIcons = false;

		actionMenu = new ListMenu();
		actionMenu.scrollable = false;
		actionMenu.showIcons = false;

		buttonNo = new ListMenu();
		buttonNo.scrollable = true;
		buttonNo.showIcons = true;

		String[] actionLabels = { "装备", "详细信息", "返回" };
		
		buttonPrev = new ListMenu();
		buttonPrev.setItems(actionLabels, actionLabels.length, 120, false);

		itemList = new ListMenu();
		itemList.scrollable = false;
		itemList.leftAligned = true;
		itemList.showIcons = false;
		bagCategoryIndex = 0;
		gauge = new RichText();
		equipIndex = 0;
		nextPageButton = new ListMenu();

		buttonNext = new ListMenu();
		buttonNext.scrollable = false;
		buttonNext.showIcons = false;
		detailPanel = new RichText();
		buttonClose = new ListMenu();
		buttonClose.setItems(mainMenuItems, 5, 110, false);

		buttonClose.scrollable = false;
		buttonClose.showIcons = false;
		buttonClose.rowGap = 6;
		setState((byte) 9);
	}

	/**
	 * Drops the menu widgets and images and clears BitmapFont before returning to state 5.
	 */
	private void unloadMenuImages() {
		borderImage2 = null;
		borderImage4 = null;
		borderImage5 = null;
		borderImage6 = null;
		borderImage7 = null;
		divider = null;
		cursorImage = null;
		barImage = null;
		buttonOk = null;
		footer = null;
		buttonCancel = null;
		actionMenu = null;
		buttonNo = null;
		buttonPrev = null;
		itemList = null;
		gauge = null;
		nextPageButton = null;
		buttonNext = null;
		detailPanel = null;
		buttonClose = null;
		BitmapFont.clear();
		setState((byte) 5);
	}

	private void showInfoPanel(String title, int titleColor, String detailText, String spellDescription) {
		detailLine1 = title;
		detailColor = titleColor;
		detailLine2 = detailText;
		// The scroll area is what remains of detailHeight after three font lines and 15 pixels of
		// padding. With a 16-pixel font that is 208 - 5 - 48 - 10 = 145.
		detailList.setScrolling(0, 16777215, 201759, detailHeight - 5 - font.getHeight() * 3 - 5 - 5);
		detailList.wrapText(spellDescription, detailWidth - 12);
		detailList.scrollSpeed = 0;
		detailList.scrollOffset = 0;
		setState((byte) 10);
	}

	private void openShopBuy(int count, int[] ids) {
		if (dropButton != null) {
			dropButton = null;
		}
		dropButton = new ListMenu();
		dropButton.leftAligned = true;
		dropButton.scrollable = false;
		itemCount = count;
		itemIds = ids;
		String[] itemLabels = new String[ids.length];
		if (itemCounts2 != null) {
			itemCounts2 = null;
		}
		if (itemNames != null) {
			itemNames = null;
		}
		if (itemPanel != null) {
			itemPanel = null;
		}
		if (actionMenu2 != null) {
			actionMenu2 = null;
		}
		itemPanel = new RichText();
		itemCounts2 = new int[ids.length];
		itemNames = new String[ids.length];
		// Count 0 lists equipment, any other count lists consumables. itemNames holds each price
		// as text, which the list shows beside the name.
		if (itemCount == 0) {
			for (int i = 0; i < ids.length; i++) {
				itemLabels[i] = (equipDefs[ids[i]]).name;
				itemCounts2[i] = (equipDefs[ids[i]]).price;
				itemNames[i] = (new StringBuffer()).append((equipDefs[ids[i]]).price).append("")
						.toString();
			}

			itemPanel.setPlain(0, 16777215, 201759);
			itemPanel.wrapText((equipDefs[itemIds[0]]).description, listWidth);
			// Descriptions taller than 40 pixels get a scrolling 40-pixel panel instead of a plain
			// one.
			if (itemPanel.getContentHeight() >= 40) {
				itemPanel.setScrolling(0, 16777215, 201759, 40);
			}
		} else {
			for (int i = 0; i < ids.length; i++) {
				itemLabels[i] = (consumableTemplates[ids[i]]).name;
				itemCounts2[i] = (consumableTemplates[ids[i]]).price;
				itemNames[i] = (new StringBuffer()).append((consumableTemplates[ids[i]]).price).append("")
						.toString();
			}

			itemPanel.setPlain(0, 16777215, 201759);
			itemPanel.wrapText((consumableTemplates[itemIds[0]]).info, listWidth);
			if (itemPanel.getContentHeight() >= 40) {
				itemPanel.setScrolling(0, 16777215, 201759, 40);
			}
		}
		dropButton.setItems(itemLabels, 4, listWidth, false);
		actionMenu2 = new ListMenu();
		String[] actionLabels = { "\u8d2d\u4e70", "\u8be6\u7ec6\u4fe1\u606f", "\u8fd4\u56de" };
		actionMenu2.setItems(actionLabels, actionLabels.length, 128, false);
		setState((byte) 13);
	}

	private void openShopSell(int count, int[] ids) {
		if (dropButton != null) {
			dropButton = null;
		}
		dropButton = new ListMenu();
		dropButton.leftAligned = true;
		dropButton.scrollable = false;
		itemCount = count;
		itemIds = ids;
		String[] itemLabels = new String[ids.length];
		if (itemCounts2 != null) {
			itemCounts2 = null;
		}
		if (itemNames != null) {
			itemNames = null;
		}
		if (itemPanel != null) {
			itemPanel = null;
		}
		if (actionMenu2 != null) {
			actionMenu2 = null;
		}
		itemPanel = new RichText();
		itemCounts2 = new int[ids.length];
		itemNames = new String[ids.length];
		// An empty list skips the description panel. The buy screen has no such guard and reads
		// ids[0].
		if (ids.length != 0) {
			if (itemCount == 0) {
				for (int i = 0; i < ids.length; i++) {
					itemLabels[i] = (equipDefs[ids[i]]).name;
					// Selling pays 20 percent of the price, rounded down. Price 150 sells for 30,
					// and price 4 sells for 0.
					itemCounts2[i] = ((equipDefs[ids[i]]).price * 20) / 100;
					itemNames[i] = (new StringBuffer()).append(((equipDefs[ids[i]]).price * 20) / 100)
							.append("").toString();
				}

				itemPanel.setPlain(0, 16777215, 201759);
				itemPanel.wrapText((equipDefs[itemIds[0]]).description, listWidth);
				if (itemPanel.getContentHeight() >= 40) {
					itemPanel.setScrolling(0, 16777215, 201759, 40);
				}
			} else {
				for (int i = 0; i < ids.length; i++) {
					itemLabels[i] = (consumableTemplates[ids[i]]).name;
					itemCounts2[i] = ((consumableTemplates[ids[i]]).price * 20) / 100;
					itemNames[i] = (new StringBuffer()).append(((consumableTemplates[ids[i]]).price * 20) / 100)
							.append("").toString();
				}

				itemPanel.setPlain(0, 16777215, 201759);
				itemPanel.wrapText((consumableTemplates[itemIds[0]]).info, listWidth);
				if (itemPanel.getContentHeight() >= 40) {
					itemPanel.setScrolling(0, 16777215, 201759, 40);
				}
			}
		}
		dropButton.setItems(itemLabels, 4, listWidth, false);
		actionMenu2 = new ListMenu();
		String[] actionLabels = { "\u51fa\u552e", "\u8be6\u7ec6\u4fe1\u606f", "\u8fd4\u56de" };
		actionMenu2.setItems(actionLabels, actionLabels.length, 128, false);
		setState((byte) 14);
	}


	/**
	 * hero must be non-null here. unloadMenuImages switches to state 5, but initResources ends in
	 * state 2.
	 */
	private void resetGame() {
		map = null;
		clearObjects();
		hero.release();
		unloadMenuImages();
		DrawUtil.cache.clear();
		initResources();
	}

	/**
	 * 切换到新状态，并记录前一个状态。
	 */
	final void setState(byte newState) {
		// The previous state is recorded only on a real change, so re-entering the current state
		// keeps the older return target. States 20 and 24 are never kept as return targets: they
		// are replaced by currentState and mode below.
		if (curSelect != newState) { // 如果新状态与当前状态不一致
			nextState = curSelect;
		}
		curSelect = newState; // 设置新状态
		if (newState == 4) {
			if (loadingBar == null) {// 初始化提示
				loadingBar = new RichText();
			}
			loadingBar.setPlain(0, 16777215, 9068809);
			loadingBar.lines = loadingBar.wrapText(GameMain.tipTexts[DrawUtil.random(0, GameMain.tipTexts.length)], 180);
		}
		if (nextState == 20) {
			nextState = currentState;
		}
		if (newState == 21 && background2 == null) {
			background2 = DrawUtil.loadImage("/logo/exit1.png");
		}
		// The exit images are loaded on entering state 21 or 22 and dropped on the first switch
		// away from it, because nextState then holds the state just left.
		if (nextState == 21) {
			background2 = null;
		}
		if (newState == 22 && buttonImage == null) {
			buttonImage = DrawUtil.loadImage("/logo/exit2.png");
		}
		if (nextState == 22) {
			buttonImage = null;
		}
		if (nextState == 24) {
			nextState = mode;
		}
	}
	

	private void paintSprites(Graphics graphics) {
		int[] spriteYKeys = new int[sprites.size()];
		int[] sortedIndices = new int[sprites.size()];
		// 按底边y坐标排序绘制，部分类型固定在最底层或最顶层
		for (int i = 0; i < spriteYKeys.length; i++) {
			spriteYKeys[i] = ((Actor) sprites.elementAt(i)).y + ((Actor) sprites.elementAt(i)).height;
			if (((Actor) sprites.elementAt(i)).kind == 3 || ((Actor) sprites.elementAt(i)).kind == 6) {
				spriteYKeys[i] = -1987;
			}
			if (((Actor) sprites.elementAt(i)).kind == 5) {
				spriteYKeys[i] = 1000000;
			}
			sortedIndices[i] = i;
		}

		// Selection sort on the keys, moving the indices with them. Entities with equal keys may
		// not keep their list order.
		for (int i = 0; i < (sprites.size() - 1); i++) {
			int minY = spriteYKeys[i];
			int minIdx = sortedIndices[i];
			int swapIdx = i;
			for (int j = i + 1; j < sprites.size(); j++) {
				if (spriteYKeys[j] < minY) {
					minY = spriteYKeys[j];
					minIdx = sortedIndices[j];
					swapIdx = j;
				}
			}
			spriteYKeys[swapIdx] = spriteYKeys[i];
			spriteYKeys[i] = minY;
			sortedIndices[swapIdx] = sortedIndices[i];
			sortedIndices[i] = minIdx;
		}
		for (int i = 0; i < sortedIndices.length; i++) {
			Actor sprite;
			//判断精灵是否在屏幕上显示。
			if (isOnScreen(sprite = (Actor) sprites.elementAt(sortedIndices[i]))) {
				if (sprite.kind == 2) {
					switch (sprite.renderMode) {
					case 0:
					case 2:
						sprite.bodySprite.draw(graphics, sprite.x - cameraX, sprite.y - cameraY - sprite.frame().offsetY,false);
						break;
					// Render mode 4 draws only the alternate sprite. The continue skips the normal
					// entity draw below.
					case 4:
						sprite.altSprite.draw(graphics, sprite.x - cameraX, sprite.y - cameraY, false);
						continue;
					default:
						break;
					}
				}

				sprite.draw(graphics, sprite.x - cameraX, sprite.y - cameraY, false);
			}
		}
	}

	private void paintDialogPanel(Graphics graphics, int x, int y, int height) {
		if (commandText != null) {
			// Unmirrored, the title box is right-aligned and ends at x + 235. For text 50 wide it
			// starts at x + 165 and is 70 wide. Mirrored, it sits at x + 5.
			if (!mirrored) {
				DrawUtil.drawFrame(
						graphics, background, 10, 10, 1769738,
						(x + 240 - (10 + font.stringWidth(commandText)) - 5) - 10,
								y - 30 + 4,
								(10 + font.stringWidth(commandText)) + 10, 30
						);
				graphics.setClip(
						(x + 240 - (10 + font.stringWidth(commandText)) - 5) - 10,
								y - 30 + 4,
								10 + font.stringWidth(commandText), 30
						);
				DrawUtil.drawOutlinedText(
						graphics, commandText,
						x + 240 - (10 + font.stringWidth(commandText))
								- 5 + 5 - 5,
								(y - font.getHeight()) - 5 + 4,
								16777215, 0
						);
			} else {
				DrawUtil.drawFrame(
						graphics, background, 10, 10,
						1769738, x + 5, y - 30 + 4,
								(10 + font.stringWidth(commandText)) + 10, 30
						);
				graphics.setClip(
						x + 5, y - 30 + 4,
								10 + font.stringWidth(commandText)
								+ 10, 30);
				DrawUtil.drawOutlinedText(graphics, commandText,
						x + 5 + 5 + 5, (y - font
								.getHeight()) - 5 + 4,
								16777215, 0);
			}
		}
		// The portrait is centred on the panel's left edge, or on its right edge and flipped when
		// mirrored. It advances one frame per paint.
		if (bagPanel.animation != null) {
			if (!mirrored) {
				bagPanel.x = x
						+ (bagPanel.frame().width / 2);
				bagPanel.y = y;
				bagPanel.draw(graphics, false);
				bagPanel.update();
			} else {
				bagPanel.x = (x + 240)
						- (bagPanel.frame().width / 2);
				bagPanel.y = y;
				bagPanel.draw(graphics, true);
				bagPanel.update();
			}
		}

		DrawUtil.drawFrame(graphics, background, 10, 10,1769738, x, y, 240, height);
		int textX = x + 15;
		int textY = y + 5 + 10;
		graphics.setClip(textX, textY, 240, height);

		graphics.setColor(16777215);
		commandPanel.paintRange(graphics, textX, textY, dialogState, 2);

		// Typing stops once two lines past dialogState are done or the last line is passed.
		// doneCount is then clamped so the window keeps showing just these two lines.
		if ((commandPanel.doneCount == dialogState + 2)
				|| (commandPanel.doneCount > (commandPanel.lines.length - 1))) {
			commandPanel.scrollMode = 0;
			commandPanel.doneCount = dialogState + 2;
		}
		bagItem.x = (x + 240) - 20;
		bagItem.y = y + height + 3;
		bagItem.draw(graphics, false); // 按键提示图标
		bagItem.update();
	}

}
