package unnamed;

import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// game main canvas
/**
 * Game canvas whose paint output depends on gameState. Most screens assume a fixed 240x320 layout.
 * Only the landscape warning and the two network prompts use the real canvas size.
 * <p>
 * Full-screen canvas. Its static tables are filled from the .tbd resources and shared by the whole
 * game.
 */
// 游戏画布类，按键处理和状态机
// Game canvas: saving and loading progress in record stores, the hero's trail of recent positions
// for the followers, skill descriptions, and starting a boss battle or a camera move.
public final class GameMain extends FullCanvas implements Runnable {
	Thread gameThread;
	// ===== Frame pacing =====
	static int frameMillis = 30;
	static boolean running = true;
	static boolean paused;
	static boolean exitConfirmed = false;
	/**
	 * In MIDP terms this is system face, plain style, small size.
	 */
	public static final Font font = Font.getFont(0, 0, 8);

	public static NpcData[] actors;
	public static FightNpcData[] fightNpcs;
	public static LevelUpData[] levelUps;
	public static GameMap[] skillDefs;
	public static EquipData[] equipDefs;
	public static Consumable[] consumableTemplates; // item table
	public static MissionData[] missions;
	public static ChanceData[] chances;

	public static byte gameState = -1;
	public static byte previousState = -1;
	public static byte stateBeforePause = 0;
	public static byte mode = 0;

	Image exitImage2;
	static RichText helpPanel;
	static RichText aboutText;
	static RichText whiteText;
	static int scrollRequest = 0;
	static boolean keyReleasePending = false;
	int releasedKey = 0;
	Image[] frames;
	int animFrame;
	public Dialog musicPlayer;
	String mapMusic;
	public boolean musicOn = false;
	int frameCount = 0;
	Image exitImage1;
	Image titleMenuImage;
	Image groundImage;
	String[] menuNames = { "开始游戏", "读取进度", "游戏圈圈", "精品推荐", "游戏设定", "游戏帮助", "关于我们", "更多游戏", "退出游戏" };
	int menuIndex = 0;
	ListMenu musicMenu;
	public static Image frameImage;
	public static Image innerFrameImage;
	public static Image menuFrameImage;
	public static Image tabIconsImage;
	public static Image tabHighlightImage;
	public static Image statsBackImage;
	public static Image portraitStripImage;
	RichText tipPanel;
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
	static Vector respawnQueue = new Vector();
	static Vector acceptedQuests = new Vector();
	static Vector killQuests = new Vector();
	static int cameraX = 0;
	static int cameraY = 0;
	int moveDx;
	int moveDy;
	int panStep;
	TileMap map;
	static byte heroRole = 0;
	static boolean dirUp;
	static boolean dirDown;
	static boolean dirLeft;
	static boolean dirRight;
	Actor hero;
	Vector followers = new Vector();
	int[][] heroHistory = new int[11][3];
	FightUnit[] characters;
	static Vector party = new Vector();
	static int maxLevel = 50;
	int[] battleOrder = { 0, 1, 2, 3 };
	static BattleState inventory;
	Actor focusSprite;
	Actor cameraTarget;
	Sprite keyHint;
	int dialogTopLine = 0;
	Actor nearbyNpc;
	RichText dialogText;
	String speakerName;
	Sprite portraitSprite;
	String portraitName;
	boolean emoteShown;
	Sprite emoteSprite;
	boolean mirrored = false;
	static String placeName;
	static String sceneScript;
	boolean wiping = false;
	boolean fadeIn = false;
	int wipeSpeed = 8;
	int fadeStep = 0;
	boolean letterbox = false;
	RichText dialogPanel;
	Image dialogImage;
	int pageTextX = 0;
	int pageTextY = 0;
	Vector logLines = new Vector();
	RichText messagePanel;
	int messageElapsed = 0;
	int messageDuration = 0;
	int messageX = 0;
	int messageY = 0;
	int messageWidth = 0;
	int messageHeight = 0;
	int boxX = 20;
	int boxY = 20;
	int cardFrames = 30;
	int cardFrame = 0;
	String dialogTitle = "";
	String dialogContent = "";
	boolean blackScreen = false;
	int lineFrames = 20;
	/**
	 * The static font is created before any instance, so its height is ready here.
	 */
	int fontHeight = font.getHeight();
	int cardHoldFrames = 30;
	int fadeFrames = 30;
	int lineLength = 160;
	int lineX = 40;
	int lineY = 160;
	boolean tabOpen = false;
	int menuTab = 0;
	int partyCursor = 0;
	int shownRoleId = 0;
	Image numberImage;
	Image barImage;
	int originX;
	int originY;
	int panelWidth = 176;
	int panelHeight = 208;
	String[] mainMenuNames = { "状态", "装备", "技能", "物品", "任务", "系统" };
	String[] equipCategories = { "武器", "衣服", "鞋子", "饰品" };
	String[] equipActions = { "更换装备", "卸下装备", "详细信息", "返回" };
	String[] equipActionsMarked = { "更换装备", "<B6B6B6>卸下装备^", "<B6B6B6>详细信息^", "返回" };
	String[] systemMenuItems = { "储存记录", "读取记录", "设置", "帮助", "返回主菜单" };
	Image divider;
	ListMenu skillMenu;
	ListMenu equipSlotMenu;
	ListMenu equipActionMenu;
	ListMenu equipChoiceMenu;
	ListMenu equipConfirmMenu;
	ListMenu questMenu;
	ListMenu systemMenu;
	RichText skillInfo;
	int equipStep = 0;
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
	ListMenu targetMenu;
	String[] itemCounts;
	RichText itemInfo;
	RichText questInfo;
	int bagStep = 0;
	int recoveryTick = 0;
	int recoverySteps = 1;
	int[] gainHp;
	int[] gainMp;
	int multiMode = 0;
	ListMenu choiceMenu;
	String choiceTarget;
	ListMenu shopList;
	ListMenu shopActionMenu;
	int listWidth = 200;
	int shopKind;
	int[] itemIds;
	int[] itemPrices;
	String[] priceLabels;
	RichText itemPanel;
	int shopStep = 0;
	int quantity = 0;
	int blinkTick = 0;
	int musicTrack = 1;
	static int[][] shopTable;
	public BitmapFont gameResources;
	boolean restorePending = false;
	int savedCameraX;
	int savedCameraY;
	int savedHeroX;
	int savedHeroY;
	byte savedHeroDirection;
	BattleScene battleScreen;
	boolean shaking;
	boolean hideMap;
	boolean flashing;
	int flashCount;
	boolean particlesOn;
	boolean randomFlash;
	ParticleField particleField;
	boolean sunlightOn = false;
	Image sunlightImage;
	boolean encountersOff = false;
	boolean fillBlack = false;
	boolean fillWhite = false;
	String lastCellScript = null;
	int animTick = 0;
	static int scriptState = 0;
	public int scriptPointer;
	public int scriptDelay = 0;
	static Vector scriptLines = new Vector();
	static int varCount;
	static String[] varNames;
	static int[] varValues;
	Vector cellScripts = new Vector();
	String activeSpriteName;
	int activeSpriteTimer = 0;
	static int loadingLineCount = 1;
	static int scriptProgress = 0;
	static String currentScene;
	public static String[] slotNames = { "没有存档", "没有存档", "没有存档" };
	public static ListMenu slotMenu;
	public static boolean slotMenuSaves = false;

	public GameMain() {
		// level thresholds paired with ids; built but not used
		int[][] levelUnlocks1 = { { 6, 11, 16, 21, 26, 31, 36, 41, 46, -1 }, { 1, 2, 3, 4, 5, 6, 7, 8, 9, -1 } };
		int[][] levelUnlocks2 = { { 30, 40, 50, -1 }, { 21, 22, 23, -1 } };
		int[][] levelUnlocks3 = { { 8, 15, 22, 29, 36, 43, -1 }, { 37, 38, 39, 40, 41, 42, -1 } };
		int[][] levelUnlocks4 = { { 24, 32, 40, 48, -1 }, { 65, 66, 67, 68, -1 } };

		// This centres the panel the same way, giving originX 32 and originY 56 with the default
		// 176 by 208 size.
		this.originX = (240 - this.panelWidth) / 2;
		this.originY = (320 - this.panelHeight) / 2;

		gameResources = new BitmapFont();
		gameResources.load("/zz.bin");

		slotMenu = new ListMenu();
		slotMenu.showIcons = false;
		helpPanel = new RichText();
		aboutText = new RichText();
		whiteText = new RichText();
		// Both colours are white.
		whiteText.setPlain(0, 0xFFFFFF, 0xFFFFFF);

		frameImage = DrawUtil.loadImage("kuang_1", 1, null);
		DrawUtil.loadImage("kuang_2", 1, null);
		innerFrameImage = DrawUtil.loadImage("kuang_3", 1, null);

		initResources();
		// The loop thread starts once fonts, menus and images are loaded.
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final void run() {
		// The loop stops only once paused is set. Everything below it runs once, on the way out.
		while (!paused) {
			long startTime = System.currentTimeMillis();
			handleInput();
			// This is a one-shot request. The flag is cleared first, then the key code kept in
			// releasedKey is released and the flag for its action (0 to 3) is cleared. Other
			// action values leave the flags alone.
			if (keyReleasePending) {
				keyReleasePending = false;
				KeyInput.release(releasedKey);
				KeyInput.reset();
				int action;
				if ((action = KeyInput.keyToAction(releasedKey)) == 0)
					dirUp = false;
				else if (action == 1)
					dirDown = false;
				else if (action == 2)
					dirLeft = false;
				else if (action == 3)
					dirRight = false;
				// Zero marks that no key is held for the next request.
				releasedKey = 0;
			}
			updateGame();
			refreshScreen();
			// sleep out the rest of the frame
			long elapsed = System.currentTimeMillis() - startTime;
			// frameMillis is a frame budget. A 12 ms frame sleeps the remaining 18 ms; a frame of
			// 30 ms or more goes straight on to the next without sleeping.
			if (elapsed < frameMillis)
				try {
					// An interrupted or failed sleep only makes that frame shorter, so the
					// exception is dropped.
					Thread.sleep(frameMillis - elapsed);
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

	/**
	 * Draws one frame for the current gameState. Overlay states first repaint the screen they sit
	 * on, chosen by previousState, then draw their panel on top.
	 */
	protected final void paint(Graphics graphics) {
		graphics.setFont(font);
		switch(gameState) {
			case 19:
				DrawUtil.drawFrame(graphics, frameImage, 10, 10, 1769738, 0, 0, 240, 320);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.drawString("关于我们", (240 - font.stringWidth("关于我们")) / 2, 3, 0);
				graphics.setClip(0, 0, 240, 320);
				// Moving the offset on every paint makes the text scroll automatically, one
				// scrollSpeed per repaint. The scroll speed therefore follows the frame rate.
				aboutText.scrollOffset -= aboutText.scrollSpeed;
				aboutText.paint(graphics, 10, font.getHeight());
				if(scrollRequest == 1) {
					// Subtracting 40 only when the offset is above 40 keeps this step from taking
					// it to zero or below. The automatic scrollSpeed change above is not limited
					// this way.
					if(aboutText.scrollOffset > 40) {
						aboutText.scrollOffset -= 40;
					}
				} else if(scrollRequest == 2) {
					// Scrolling the other way has no upper limit here.
					aboutText.scrollOffset += 40;
				}
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				// These are the up and down scroll arrows on the right edge.
				graphics.fillTriangle(232, 17, 227, 25, 237, 25);
				graphics.fillTriangle(227, 290, 237, 290, 232, 296);
				// The soft-key label goes on the left or right corner to match the side the back
				// key is on.
				if(!KeyInput.backKeyLeft) {
					gameResources.setColors(-1, -16777216);
					gameResources.prepare("返回");
					gameResources.drawString(graphics, "返回", 240 - BitmapFont.stringWidth("返回") - 5, 320 - BitmapFont.lineHeight - 2);
				} else {
					gameResources.setColors(-1, -16777216);
					gameResources.prepare("返回");
					gameResources.drawString(graphics, "返回", 5, 320 - BitmapFont.lineHeight - 2);
				}
				break;
			case 18:
				DrawUtil.drawFrame(graphics, frameImage, 10, 10, 1769738, 0, 0, 240, 320);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.drawString("游戏帮助", (240 - font.stringWidth("游戏帮助")) / 2, 3, 0);
				// This scrolls the same way as the about text: once per paint, plus or minus 40
				// from scrollRequest.
				helpPanel.scrollOffset -= helpPanel.scrollSpeed;
				helpPanel.paint(graphics, 10, font.getHeight());
				if(scrollRequest == 1) {
					if(helpPanel.scrollOffset > 40) {
						helpPanel.scrollOffset -= 40;
					}
				} else if(scrollRequest == 2) {
					helpPanel.scrollOffset += 40;
				}
				graphics.setClip(0, 0, 240, 320);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.fillTriangle(232, 17, 227, 25, 237, 25);
				graphics.fillTriangle(227, 290, 237, 290, 232, 296);
				if(!KeyInput.backKeyLeft) {
					gameResources.setColors(-1, -16777216);
					gameResources.prepare("返回");
					gameResources.drawString(graphics, "返回", 240 - BitmapFont.stringWidth("返回") - 5, 320 - BitmapFont.lineHeight - 5);
				} else {
					gameResources.setColors(-1, -16777216);
					gameResources.prepare("返回");
					gameResources.drawString(graphics, "返回", 5, 320 - BitmapFont.lineHeight - 2);
				}
				break;
			case 20:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				DrawUtil.drawOutlinedText(graphics, "暂停中", (240 - font.stringWidth("暂停中")) / 2, 160, 16777215, 0);
				if(!KeyInput.backKeyLeft) {
					gameResources.setColors(-6333177, -16777216);
					gameResources.prepare("返回");
					gameResources.drawString(graphics, "返回", 240 - BitmapFont.stringWidth("返回") - 5, 320 - BitmapFont.lineHeight - 2);
				} else {
					gameResources.setColors(-6333177, -16777216);
					gameResources.prepare("返回");
					gameResources.drawString(graphics, "返回", 5, 320 - BitmapFont.lineHeight - 2);
				}
				break;
			case 21:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				DrawUtil.drawImage(graphics, exitImage1, 0, 0, 0);
				break;
			case 22:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				DrawUtil.drawImage(graphics, exitImage2, 0, 0, 0);
				break;
			case 23:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.drawString("确定返回主菜单？", (240 - font.stringWidth("确定返回主菜单？")) / 2, (320 - font.getHeight()) / 2, 0);
				graphics.drawString("是", 0, 320 - font.getHeight(), 0);
				graphics.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
				break;
			case 24:
				// The landscape warning uses the real canvas size because the fixed 240x320 layout
				// does not match this orientation. Anchor 17 is HCENTER|TOP.
				graphics.setClip(0, 0, getWidth(), getHeight());
				graphics.setColor(0);
				graphics.fillRect(0, 0, getWidth(), getHeight());
				graphics.setColor(255, 255, 0);
				graphics.drawString("不能横屏进行游戏", getWidth() >> 1, getHeight() >> 1, 17);
				break;
			case 25:
				graphics.setClip(0, 0, getWidth(), getHeight());
				graphics.setColor(0);
				graphics.fillRect(0, 0, getWidth(), getHeight());
				graphics.setColor(16777215);
				graphics.drawString("联网才能使用互动功能", 120, 160 - font.getHeight(), 17);
				graphics.drawString("是否立刻联网", 120, 160, 17);
				graphics.drawString("是", 0, 320 - font.getHeight(), 0);
				graphics.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
				break;
			case 26:
				graphics.setClip(0, 0, getWidth(), getHeight());
				graphics.setColor(0);
				graphics.fillRect(0, 0, getWidth(), getHeight());
				whiteText.paint(graphics, 5, 20);
				graphics.setClip(0, 0, getWidth(), getHeight());
				graphics.setColor(16777215);
				graphics.drawString("是", 0, 320 - font.getHeight(), 0);
				graphics.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
				break;
			case 0:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				// Each logo image stays up for 20 values of animFrame, so animFrame 45 shows
				// frames[2]. frames must hold more than animFrame / 20 entries.
				graphics.drawImage(frames[animFrame / 20], (240 - frames[animFrame / 20].getWidth()) / 2, (320 - frames[animFrame / 20].getHeight()) / 2, 0);
				DrawUtil.drawOutlinedText(graphics, "这里是logo" + animFrame / 20, 5, 320 - font.getHeight(), 16777215, 6684672);
				break;
			case 1:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.drawString("是否开启音乐？", (240 - font.stringWidth("是否开启音乐？")) / 2, (320 - font.getHeight()) / 2, 0);
				graphics.drawString("是", 0, 320 - font.getHeight(), 0);
				graphics.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
				// 16711680 is 0xFF0000, so the following hint is drawn in red.
				graphics.drawString("默认否", (240 - font.stringWidth("默认否")) / 2, 320 - font.getHeight(), 0);
				graphics.setColor(16711680);
				graphics.drawString("关闭音效游戏更流畅", (240 - font.stringWidth("关闭音效游戏更流畅")) / 2, (320 - font.getHeight()) / 2 + font.getHeight(), 0);
				break;
			case 2:
				drawTitle(graphics);
				break;
			case 3:
				drawText(graphics);
				break;
			case 4:
				drawLoading(graphics);
				break;
			case 5:
			case 16:
				drawScene(graphics);
				// The menu soft-key label appears only when scriptState is 2.
				if(scriptState == 2) {
					if(!KeyInput.menuKeyLeft) {
						gameResources.setColors(-1058740, -16777216);
						gameResources.prepareBold("菜单");
						gameResources.drawBold(graphics, "菜单", 240 - BitmapFont.stringWidth("菜单") - 5, 320 - BitmapFont.lineHeight - 2);
					} else {
						gameResources.setColors(-1058740, -16777216);
						gameResources.prepareBold("菜单");
						gameResources.drawBold(graphics, "菜单", 5, 320 - BitmapFont.lineHeight - 2);
					}
				}
				break;
			case 6:
				// previousState picks the backdrop: 5 redraws the map scene and 15 the battle. Each
				// actor's current action is applied again before the scene is drawn, using the
				// flipped variant for flipped actors.
				if(previousState == 5) {
					for(int i1 = 0; i1 < sprites.size(); i1++) {
						Actor actor = (Actor) sprites.elementAt(i1);
						if(actor.flipped) {
							actor.setFlippedAction(actor.action);
						} else {
							actor.setAction(actor.action);
						}
					}
					drawScene(graphics);
				} else if(previousState == 15) {
					battleScreen.render(graphics);
				}

				paintDialogPanel(graphics, 0, 245, 70);
				break;
			case 7:
				drawIntro(graphics);
				break;
			case 8:
				if(previousState == 5) {
					for(int i1 = 0; i1 < sprites.size(); i1++) {
						Actor actor = (Actor) sprites.elementAt(i1);
						if(actor.flipped) {
							actor.setFlippedAction(actor.action);
						} else {
							actor.setAction(actor.action);
						}
					}

					drawScene(graphics);
				} else if(previousState == 15) {
					battleScreen.render(graphics);
				}

				drawMessageBox(graphics);
				break;
			case 9:
				drawScene(graphics);
				drawMenu(graphics);
				break;
			case 10:
				drawItemInfo(graphics);
				break;
			case 11:
				// 2 means the panel sits over the title screen, and 9 over the scene with the main
				// screen.
				if(previousState == 2) {
					drawTitle(graphics);
				} else if(previousState == 9) {
					drawScene(graphics);
					drawMenu(graphics);
				}

				DrawUtil.drawFrame(graphics, frameImage, 10, 10, 1769738, musicMenu.x - 10, musicMenu.y - 10, musicMenu.width + 20, musicMenu.height + 20);
				musicMenu.drawAt(graphics, (240 - musicMenu.width) / 2, (320 - musicMenu.height) / 2);
				break;
			case 12:
				drawScene(graphics);
				// The clip is 2 px larger than the panel so its border is not cut off.
				graphics.setClip((240 - choiceMenu.width) / 2 - 5, (320 - choiceMenu.height) / 2 - 5, choiceMenu.width + 12, choiceMenu.height + 12);
				DrawUtil.drawPanel(graphics, (240 - choiceMenu.width) / 2 - 5, (320 - choiceMenu.height) / 2 - 5, choiceMenu.width + 10, choiceMenu.height + 10, 1711128, 1057327, false);
				choiceMenu.drawAt(graphics, (240 - choiceMenu.width) / 2, (320 - choiceMenu.height) / 2);
				break;
			case 13:
			case 14:
				// The item list is raised 50 px above centre to leave room for the description box
				// below it.
				graphics.setClip((240 - shopList.width) / 2 - 5, (320 - shopList.height) / 2 - 5 - 50, shopList.width + 12, shopList.height + 12);
				DrawUtil.drawPanel(graphics, (240 - shopList.width) / 2 - 5, (320 - shopList.height) / 2 - 5 - 50, shopList.width + 10, shopList.height + 10, 1711128, 1057327, false);
				shopList.drawAtWithLabels(graphics, (240 - shopList.width) / 2, (320 - shopList.height) / 2 - 50, 15, priceLabels);
				int infoX = (240 - listWidth) / 2;
				// This clip reaches 1 px past each side of the description box so its outline is
				// kept.
				graphics.setClip(infoX - 1 - 5, shopList.y + shopList.height + 15 - 1, listWidth + 2 + 10, 52);
				graphics.setColor(5915970);
				graphics.fillRect(infoX - 5, shopList.y + shopList.height + 15, listWidth + 10, 50);
				graphics.setColor(3611672);
				graphics.drawRect(infoX - 5, shopList.y + shopList.height + 15, listWidth + 10, 50);
				graphics.setColor(0);
				graphics.drawRect(infoX + 1 - 5, shopList.y + shopList.height + 15 + 1, listWidth - 2 + 10, 48);
				// shopKind 0 means itemIds index equipDefs, otherwise they index
				// consumableTemplates. With an empty list no description is drawn.
				if(itemIds.length != 0) {
					// The description panel is only laid out again when the selected item's text changes
					if(shopKind == 0) {
						if(itemPanel.text != equipDefs[itemIds[shopList.selected]].description) {
							itemPanel.setPlain(0, 16777215, 201759);
							itemPanel.wrapText(equipDefs[itemIds[shopList.selected]].description, listWidth);
							// The box is 50 px tall with a 48 px inner border. Text 40 px or
							// taller is switched to a 40 px scrolling area.
							if(itemPanel.getContentHeight() >= 40) {
								itemPanel.setScrolling(0, 16777215, 201759, 40);
							}
						}

						itemPanel.paint(graphics, infoX + 5, shopList.y + shopList.height + 15 + 5);
					} else {
						if(itemPanel.text != consumableTemplates[itemIds[shopList.selected]].info) {
							itemPanel.setPlain(0, 16777215, 201759);
							itemPanel.wrapText(consumableTemplates[itemIds[shopList.selected]].info, listWidth);
							if(itemPanel.getContentHeight() >= 40) {
								itemPanel.setScrolling(0, 16777215, 201759, 40);
							}
						}

						itemPanel.paint(graphics, infoX + 5, shopList.y + shopList.height + 15 + 5);
					}
				}

				// The money readout sits below the right end of the item list.
				graphics.setClip(shopList.x + shopList.width - 85 - 1, shopList.y + shopList.height - 1, 200, font.getHeight() + 2);
				DrawUtil.drawPanel(graphics, shopList.x + shopList.width - 85, shopList.y + shopList.height, 90, font.getHeight(), 2879159, 1057327, false);
				DrawUtil.drawOutlinedText(graphics, "钱", shopList.x + shopList.width - 80, shopList.y + shopList.height + 1, 16776960, 0);
				DrawUtil.drawOutlinedText(graphics, inventory.money + "", shopList.x + shopList.width - 80 + font.stringWidth("钱") + 10, shopList.y + shopList.height + 1, 16776960, 0);
				// shopStep 1 shows the action menu over the list, and 2 shows the quantity and
				// price dialog.
				if(shopStep == 1) {
					graphics.setClip(0, 0, 240, 320);
					DrawUtil.drawPanel(graphics, (240 - shopActionMenu.width) / 2 - 5, (320 - shopActionMenu.height) / 2 - 5, shopActionMenu.width + 10, shopActionMenu.height + 10, 1711128, 1057327, false);
					shopActionMenu.drawAt(graphics, (240 - shopActionMenu.width) / 2, (320 - shopActionMenu.height) / 2);
				} else if(shopStep == 2) {
					graphics.setClip(0, 0, 240, 320);
					DrawUtil.drawPanel(graphics, 56, 96, 128, 10 + (font.getHeight() + 10) * 2, 0, 16777215, false);
					DrawUtil.drawOutlinedText(graphics, "数量", 66, 106, 16777215, 0);
					DrawUtil.drawOutlinedText(graphics, quantity + "", 126, 106, 16777215, 0);
					// The arrows move 5 px outward every 5 paints. The pulse is tied to the
					// repaint rate because blinkTick only advances in this method.
					if(blinkTick % 10 < 5) {
						DrawUtil.drawOutlinedText(graphics, "<", 116, 106, 16777215, 0);
						DrawUtil.drawOutlinedText(graphics, ">", 126 + font.stringWidth(quantity + "") + 5, 106, 16777215, 0);
					} else {
						DrawUtil.drawOutlinedText(graphics, "<", 111, 106, 16777215, 0);
						DrawUtil.drawOutlinedText(graphics, ">", 126 + font.stringWidth(quantity + "") + 10, 106, 16777215, 0);
					}

					blinkTick++;
					DrawUtil.drawOutlinedText(graphics, "总价", 66, 106 + (font.getHeight() + 10), 16777215, 0);
					// The total is quantity times the selected item's entry in itemPrices, so 3
					// of an item at 150 shows 450.
					DrawUtil.drawOutlinedText(graphics, quantity * itemPrices[shopList.selected] + "", 126, 106 + (font.getHeight() + 10), 16777215, 0);
				}
				break;
			case 15:
				battleScreen.render(graphics);
				break;
			case 17:
				if(previousState == 2) {
					drawTitle(graphics);
				} else if(previousState == 9) {
					drawScene(graphics);
					drawMenu(graphics);
				}

				// This frame extends 10 px beyond the panel on every side, matching case 11.
				DrawUtil.drawFrame(graphics, frameImage, 10, 10, 1769738, slotMenu.x - 10, slotMenu.y - 10, slotMenu.width + 20, slotMenu.height + 20);
				slotMenu.drawAt(graphics, (240 - slotMenu.width) / 2, (320 - slotMenu.height) / 2);
				break;
		}

	}

//调整人物排位（单玩家则原样）
	
	
	int counter = 0;

	/**
	 * Builds one FightUnit per battleOrder slot; each slot value indexes fightNpcs.
	 */
	private void initBattleUnits() {
		characters = new FightUnit[battleOrder.length];
	
		for (int i = 0; i < characters.length; i++) {
			characters[i] = new FightUnit();
			characters[i].id = fightNpcs[ battleOrder[i] ].id;
			characters[i].name = fightNpcs[ battleOrder[i] ].name;
			characters[i].growthId = fightNpcs[ battleOrder[i] ].growthId;
			characters[i].level = 1;//等级

			characters[i].hp = fightNpcs[ battleOrder[i] ].hp;
			characters[i].maxHp = fightNpcs[ battleOrder[i] ].hp;
			characters[i].mp = fightNpcs[ battleOrder[i] ].mp;
			characters[i].maxMp = fightNpcs[ battleOrder[i] ].mp;
			characters[i].attack = fightNpcs[ battleOrder[i] ].attack;
			characters[i].defense = fightNpcs[ battleOrder[i] ].defense;
			characters[i].magicAttack = fightNpcs[ battleOrder[i] ].magicAttack;
			characters[i].magicDefense = fightNpcs[ battleOrder[i] ].magicDefense;
			
			characters[i].maxMp = fightNpcs[ battleOrder[i] ].mp;
			
			characters[i].speed = fightNpcs[ battleOrder[i] ].speed;
			characters[i].crit = fightNpcs[ battleOrder[i] ].critical;
			characters[i].animation = fightNpcs[ battleOrder[i] ].animation;
			characters[i].image = fightNpcs[ battleOrder[i] ].image;
			characters[i].palette = fightNpcs[ battleOrder[i] ].palette;
			
			characters[i].weapon = fightNpcs[ battleOrder[i] ].weapon;
			// growthId, read as a short from fightnpc.tbd, indexes the lvup table. loadLevelUps
			// and loadFightNpcs must both have run first, and every type must be below
			// levelUps.length.
			characters[i].equipKinds = levelUps[characters[i].growthId].equipKinds;
			characters[i].expToNext = calcExpNeeded(characters[i].level);//经验初始值
		
			// equipSlots, effectTurns and skillIds must already be allocated by FightUnit. Slots
			// start at -1 so they are not confused with index 0.
			for (int j = 0; j < characters[i].equipSlots.length; j++) {
				characters[i].equipSlots[j] = -1;
			}
			for (int j = 0; j < characters[i].effectTurns.length; j++) {
				characters[i].effectTurns[j] = 0;
			}
			characters[i].effectCount = 0;
			for (int j = 0; j < characters[i].skillIds.length; j++) {
				characters[i].skillIds[j] = -1;
			}
			// These are replaced on every pass, so after the loop the battle state and report list
			// are fresh objects.
			inventory = new BattleState();
			killQuests = new Vector();
		}
	}
	
	private void loadNpcs() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass()
					.getResourceAsStream("/npc.tbd"));
			// The count comes first and the array is made before any entry is read. If a read
			// fails partway, the catch swallows it and the remaining entries stay null. If the
			// resource is absent, the first read fails the same way and actors stays unassigned.
			actors = new NpcData[dis.readInt()];
			for (int i = 0; i < actors.length; i++) {
				actors[i] = new NpcData();
				actors[i].id = dis.readShort();// ID
				actors[i].name = dis.readUTF();// 单个Actor的name
				actors[i].birthplace = dis.readUTF();// 出生地
				actors[i].location = dis.readUTF();
				actors[i].kind = dis.readByte();
				actors[i].reserved = dis.readUTF();// 备用
				actors[i].spiritRoot = dis.readByte();// 灵根
			}
		} catch (Exception e) // 数据有误时防止程序直接卸载
		{
			e.printStackTrace();
		} finally
			{ if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
	private void loadFightNpcs() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass()
					.getResourceAsStream("/fightnpc.tbd"));
			fightNpcs = new FightNpcData[dis.readInt()];
			for (int i = 0; i < fightNpcs.length; i++) {
				fightNpcs[i] = new FightNpcData();
				// Field order and widths must match fightnpc.tbd exactly; one wrong read shifts
				// every later field and row.
				fightNpcs[i].id = dis.readShort();
				fightNpcs[i].name = dis.readUTF();
				fightNpcs[i].growthId = dis.readShort();
				fightNpcs[i].weapon = dis.readUTF();//交互事件
				// The data file writes the literal text "null" for no event; it becomes a real
				// null here.
				if(fightNpcs[i].weapon.equals("null")){
					fightNpcs[i].weapon = null;
				}
				fightNpcs[i].hp = dis.readInt();
				fightNpcs[i].mp = dis.readShort();

				fightNpcs[i].attack = dis.readShort();
				fightNpcs[i].defense = dis.readShort();
				fightNpcs[i].magicAttack = dis.readShort();
				fightNpcs[i].magicDefense = dis.readShort();
				fightNpcs[i].speed = dis.readShort();
				fightNpcs[i].critical = dis.readShort();
				
				fightNpcs[i].animation = dis.readUTF();//灵根
				fightNpcs[i].image = dis.readUTF();//装备
				fightNpcs[i].palette = dis.readUTF();//修炼技能

				fightNpcs[i].skillChance = dis.readShort();//备用

				fightNpcs[i].skillId = dis.readShort();//备用
			}
		} catch (Exception e) // 数据有误时防止程序直接卸载
		{
			e.printStackTrace();
		} finally
			{ if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	private void loadLevelUps() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass()
					.getResourceAsStream("/lvup.tbd"));
			levelUps = new LevelUpData[dis.readInt()];
			for (int i = 0; i < levelUps.length; i++) {
				levelUps[i] = new LevelUpData();
				// The leading short and string are read only to keep the stream aligned. Rows are
				// addressed by position, not by a stored id.
				dis.readShort();
				dis.readUTF();
				levelUps[i].speed = dis.readShort();//lv
				levelUps[i].attack = dis.readShort();//攻
				levelUps[i].defense = dis.readShort();
				levelUps[i].magicAttack = dis.readShort();
				levelUps[i].magicDefense = dis.readShort();
				levelUps[i].hp = dis.readShort();
				levelUps[i].mp = dis.readShort();//蓝
				levelUps[i].crit = dis.readShort();//未开放
				String text = dis.readUTF();
				String[] parts = DrawUtil.split(text, ',');
				levelUps[i].equipKinds = new int[parts.length];
				for (int j = 0; j < parts.length; j++) {
					levelUps[i].equipKinds[j] = parseInt(parts[j]);
				}
			}
		} catch (Exception e) // 数据有误时防止程序直接卸载
		{
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
	private void loadSkills() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass()
					.getResourceAsStream("/skill.tbd"));
			// Rows of skill.tbd are stored in skillDefs.
			skillDefs = new GameMap[dis.readInt()];
			for (int i = 0; i < skillDefs.length; i++) {
				skillDefs[i] = new GameMap();
				skillDefs[i].id = dis.readShort();// ID
				skillDefs[i].name = dis.readUTF();
				skillDefs[i].type = dis.readShort();
				skillDefs[i].targetAll = dis.readShort();
				skillDefs[i].baseAmount = dis.readShort();
				skillDefs[i].mana = dis.readShort();
				skillDefs[i].percent = dis.readShort();
				skillDefs[i].description = dis.readUTF();
				skillDefs[i].effectAnimation = dis.readUTF();
				skillDefs[i].effectImage = dis.readUTF();
				skillDefs[i].effectPalette = dis.readUTF();
				skillDefs[i].attribute = dis.readShort();
				skillDefs[i].nextSkillId = dis.readShort();
				skillDefs[i].progressNeeded = dis.readShort();
			}
		} catch (Exception e) // 数据有误时防止程序直接卸载
		{
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	private void loadEquips() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass()
					.getResourceAsStream("/equip.tbd"));
			equipDefs = new EquipData[dis.readInt()];
			for (int i = 0; i < equipDefs.length; i++) {
				equipDefs[i] = new EquipData();
				equipDefs[i].id = dis.readShort();// ID
				equipDefs[i].name = dis.readUTF();
				equipDefs[i].setEquip = dis.readShort();//数量
				equipDefs[i].type = dis.readShort();
				equipDefs[i].requiredLevel = dis.readShort();
				equipDefs[i].kind = dis.readShort();
				equipDefs[i].slot = dis.readShort();
				
				equipDefs[i].hp = dis.readShort();
				equipDefs[i].mp = dis.readShort();
				equipDefs[i].attack = dis.readShort();
				equipDefs[i].defense = dis.readShort();
				equipDefs[i].magicAttack = dis.readShort();
				equipDefs[i].magicDefense = dis.readShort();
				equipDefs[i].speed = dis.readShort();
				equipDefs[i].crit = dis.readShort();
				equipDefs[i].price = dis.readInt();
				equipDefs[i].description = dis.readUTF();
			}
			// Second pass because set entries refer to other rows by array position, so every row
			// must be loaded first. For example, description "3,7" gives setIds {3,7} and setNames
			// from equipDefs[3].name and equipDefs[7].name.
			for (int i = 0; i < equipDefs.length; i++) {
				if(equipDefs[i].type == 4){//装备类武器--附加信息
					String text = equipDefs[i].description;

					String[] parts = DrawUtil.split(text, ',');
					equipDefs[i].setIds = new int[parts.length];
					equipDefs[i].setNames = new String[parts.length];
					for (int j = 0; j < parts.length; j++) {
						equipDefs[i].setIds[j] = parseInt(parts[j]);//附加武器集合
						equipDefs[i].setNames[j] = equipDefs[ equipDefs[i].setIds[j] ].name;
					}
					// Only non-zero bonuses are listed. For example, hp 50 and attack 12 give
					// "+50生命\n+12攻击\n".
					equipDefs[i].bonusText = "";
					if(equipDefs[i].hp != 0){
						equipDefs[i].bonusText += "+" +equipDefs[i].hp + "生命\n";
					}
					if(equipDefs[i].mp != 0){
						equipDefs[i].bonusText += "+" +equipDefs[i].mp + "法力\n";
					}
					if(equipDefs[i].attack != 0){
						equipDefs[i].bonusText += "+" +equipDefs[i].attack + "攻击\n";
					}
					if(equipDefs[i].defense != 0){
						equipDefs[i].bonusText += "+" +equipDefs[i].defense + "防御\n";
					}
					if(equipDefs[i].magicAttack != 0){
						equipDefs[i].bonusText += "+" +equipDefs[i].magicAttack + "术攻\n";
					}
					if(equipDefs[i].magicDefense != 0){
						equipDefs[i].bonusText += "+" +equipDefs[i].magicDefense + "术防\n";
					}
					if(equipDefs[i].speed != 0){
						equipDefs[i].bonusText += "+" +equipDefs[i].speed + "速度\n";
					}
					if(equipDefs[i].crit != 0){
						equipDefs[i].bonusText += "+" +equipDefs[i].crit + "暴击\n";
					}
				}
			}
			
		} catch (Exception e) // 数据有误时防止程序直接卸载
		{
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
	private void loadItems() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass()
					.getResourceAsStream("/item.tbd"));
			consumableTemplates = new Consumable[dis.readInt()];
			for (int i = 0; i < consumableTemplates.length; i++) {
				consumableTemplates[i] = new Consumable();
				// The id is discarded, so templates are looked up by their position in item.tbd.
				dis.readShort();// ID
				consumableTemplates[i].name = dis.readUTF();
				consumableTemplates[i].kind = dis.readShort();
				consumableTemplates[i].scope = dis.readShort();
				consumableTemplates[i].hp = dis.readShort();
				consumableTemplates[i].hpPercent = dis.readShort();
				consumableTemplates[i].mp = dis.readShort();
				consumableTemplates[i].mpPercent = dis.readShort();
				consumableTemplates[i].price = dis.readInt();//value
				String text = dis.readUTF();//信息
				// Only kind 0 gets generated effect text; scope 0 is single-target and any other
				// scope is group.
				if(consumableTemplates[i].kind == 0){
					if(consumableTemplates[i].scope == 0){
						consumableTemplates[i].info = "(单体)";
					}else{
						consumableTemplates[i].info = "(群体)";
					}
					if(consumableTemplates[i].hp != 0){
						consumableTemplates[i].info += "回复" + consumableTemplates[i].hp + "点生命\n";
					}
					if(consumableTemplates[i].hpPercent != 0){
						consumableTemplates[i].info += "回复" + consumableTemplates[i].hpPercent + "%生命\n";
					}
					if(consumableTemplates[i].mp != 0){
						consumableTemplates[i].info += "回复" + consumableTemplates[i].mp + "点法力\n";
					}
					if(consumableTemplates[i].mpPercent != 0){
						consumableTemplates[i].info += "回复" + consumableTemplates[i].mpPercent + "%法力\n";
					}
				}else{
					consumableTemplates[i].info = "";
				}
			
				// Every template gets the file text appended between the fixed markers shown. For
				// example, kind 0, scope 1, hp 100 gives "(群体)回复100点生命\n<00AEFF>text^".
				consumableTemplates[i].info += "<00AEFF>"+text+"^";

	
			}
		} catch (Exception e) // 数据有误时防止程序直接卸载
		{
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
	
	private void loadMissions() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass()
					.getResourceAsStream("/mission.tbd"));
			missions = new MissionData[dis.readInt()];
			for (int i = 0; i < missions.length; i++) {
				missions[i] = new MissionData();
				// The leading short is discarded; the id kept is the second short, which follows
				// the name.
				dis.readShort();// ID
				missions[i].name = dis.readUTF();// 事件name
				missions[i].type = dis.readShort();//id
				missions[i].info = dis.readUTF();//备用
				
				//任务执行需要的道具
				String requirementText = dis.readUTF();
				// A "null" list yields a null array rather than an empty one, so users of
				// requirements, rewardEquips and rewardItems must check for null.
				if (requirementText.equals("null")) {
					missions[i].requirements = null;
				}else{
				    String[] requirementParts = DrawUtil.split(requirementText, ',');
				    missions[i].requirements = new int[ requirementParts.length ];
				    for (int j = 0; j < requirementParts.length; j++) {
				    	missions[i].requirements[j] = parseInt(requirementParts[j]);
					}
				}
				
				//任务执行后的结果经验值
				missions[i].rewardExp = dis.readInt();
				missions[i].rewardGold = dis.readInt();
				//需要的前置
				String rewardEquipText = dis.readUTF();
				if (rewardEquipText.equals("null")) {
					missions[i].rewardEquips = null;
				}else{
				    String[] rewardEquipParts = DrawUtil.split(rewardEquipText, ',');
				    missions[i].rewardEquips = new int[ rewardEquipParts.length ];
				    for (int k = 0; k < rewardEquipParts.length; k++) {
				    	missions[i].rewardEquips[k] = parseInt(rewardEquipParts[k]);
					}
				}
				//执行后获得的物品
				String rewardItemText = dis.readUTF();
				if (rewardItemText.equals("null")) {
					missions[i].rewardItems = null;
				}else{
				    String[] rewardItemParts = DrawUtil.split(rewardItemText, ',');
				    missions[i].rewardItems = new int[ rewardItemParts.length ];
				    for (int l = 0; l < rewardItemParts.length; l++) {
				    	missions[i].rewardItems[l] = parseInt(rewardItemParts[l]);
					}
				}
			}
		} catch (Exception e) // 数据有误时防止程序直接卸载
		{
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
//------------------------------------------------------------------	
	//战斗逃脱率参数数据加载
	private void loadChances() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass()
					.getResourceAsStream("/getchance.tbd"));
			chances = new ChanceData[dis.readInt()];
			for (int i = 0; i < chances.length; i++) {
				chances[i] = new ChanceData();
				chances[i].id = dis.readShort();// ID
				chances[i].mapId = dis.readShort();// 地图id
				// itemDrops and equipmentDrops are comma-separated integer lists; gold is the last field
				// of each row.
				String itemDropText = dis.readUTF();
				String[] itemDropParts = DrawUtil.split(itemDropText, ',');
				chances[i].itemDrops = new int[itemDropParts.length];
				for (int j = 0; j < itemDropParts.length; j++) {
					chances[i].itemDrops[j] = parseInt(itemDropParts[j]);
				}
				//key
				String equipDropText = dis.readUTF();
				String[] equipDropParts = DrawUtil.split(equipDropText, ',');
				chances[i].equipmentDrops = new int[equipDropParts.length];
				for (int j = 0; j < equipDropParts.length; j++) {
					chances[i].equipmentDrops[j] = parseInt(equipDropParts[j]);
				}
				chances[i].gold = dis.readShort();
			}
		} catch (Exception e) // 数据有误时防止程序直接卸载
		{
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
//------------------------------------------------------------------	

	  protected final void hideNotify() {
			// Entered only when the pause menu is not already up. The pending previousState is kept in
			// stateBeforePause before switching to state 20.
			if(gameState != 20){//不等于游戏里时才
				stateBeforePause = previousState;
				setState((byte) 20);//暂停
			// When musicOn is true, musicPlayer must be non-null here or close() fails.
			if(musicOn){
				musicPlayer.close();
				musicPlayer = null;//hideNotify, kill all cur dialogs
			}
		}
	}
	
	protected final void showNotify() {
	}

	public final void keyPressed(int keyCode) {
		// Each key event is recorded and the input state is refreshed at once.
		KeyInput.press(keyCode);
		KeyInput.update();
	}

	public final void keyReleased(int keyCode) {
		// A release clears scrollRequest, sets keyReleasePending and keeps the released key code
		// in releasedKey.
		scrollRequest = 0;
		keyReleasePending = true;
		releasedKey = keyCode;
	}

	private void refreshScreen() {
		repaint();// 绘制
		// serviceRepaints blocks until the pending paint is done, so the frame is on screen before
		// the caller continues.
		serviceRepaints();
	}
	
	private void moveToTarget(int dir) {
		int stepDir = 0;
		// dir is set before the step test, so canSpriteStep sees the requested direction.
		hero.direction = (byte) dir;
		if (canSpriteStep(hero)) {
			stepDir = hero.direction;
			hero.face(dir);
		} else {
			// Fallback direction; -1 means no move, and the hero is then marked stopped.
			stepDir = findPushDirection();
			if (stepDir != -1 && !canMoveSprite(hero, stepDir)) {
				stepDir = -1;
			}
		}

		if (stepDir != -1) {
			hero.face(stepDir);
			hero.move(stepDir);
			centerOnHero();

			// The cell is taken from the sprite's centre. For example, posX 40 and posY 30 with a
			// 16x24 frame give centre (48,42); with 16-pixel tiles that is column 3, row 2.
			int cx = hero.x + hero.width / 2;
			int cy = hero.y + hero.height / 2;
			String scriptName = getLabel(cx / map.tileWidth,
					cy / map.tileHeight);
			// The script fires only when the label differs from the last step and scriptState is 2,
			// so standing in one cell does not re-run it.
			if (lastCellScript != scriptName && scriptState == 2 //变格子时重置
					&& scriptName != null) {
				loadScript(scriptName);//行走时--根据当前坐标是否有事件
			}
			// Updated in every mode and also to null, so leaving a cell and coming back triggers
			// its script again.
			lastCellScript = scriptName;
		} else {
			hero.stopped = true;
		}
	}

	/**
	 * Runs after each hero step: the camera catches up in the same frame and the followers move
	 * one step along the hero's trail.
	 */
	private void centerOnHero() {
		updateCamera();
		map.setViewOffset(cameraX, cameraY);
		recordHeroHistory();
	}

	Image coverImage;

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
		if (ox > 0 && oy > 0 && ox + w < map.pixelWidth && oy + h < map.pixelHeight) {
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
							&& !encountersOff && scriptState == 2) {
						if (other.equals(hero)) {
							// A collision between the hero and a kind 2 entity, while encountersOff
							// is false and scriptState is 2, moves that entity from sprites to
							// respawnQueue and switches to its pushState. The step is still refused.
							// Removing from sprites inside this loop is harmless only because the
							// method returns right after.
							respawnQueue.addElement(sprite);
							sprites.removeElement(sprite);
							setState(sprite.pushState);
						} else {
							respawnQueue.addElement(other);
							sprites.removeElement(other);
							setState(other.pushState);
						}
						// A touch that leads to the battle state starts the battle as op '%' does.
						if (gameState == 15) {
							setScriptState(1);
							battleScreen.start(false);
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
			particleField = new ParticleField();
			GameMain.running = false;
		}
		coverImage = DrawUtil.loadImage("cover", 1, null);
		titleMenuImage = DrawUtil.loadImage("word", 1, null);
		groundImage = DrawUtil.loadImage("word2", 1, null);
		new SineTable();
		mapMusic = "sd";

		menuIndex = 0;
		setMusic(1);
		setState((byte) 2);
	}

	private void releaseResources() {
		coverImage = null;
		titleMenuImage = null;
		groundImage = null;
		DrawUtil.releaseImages();
	}

	private void startGame(boolean fromSave, int saveSlot) {
		// Switching to state 4 first prepares the random loading tip.
		setState((byte) 4);
		clearVars();
		messagePanel = new RichText();
		messagePanel.setPlain(1, 4664355, 14062417);
		dialogText = new RichText();
		dialogText.setTyping(1, 16777215, 0, 3);
		dialogPanel = new RichText();
		emoteShown = false;
		emoteSprite = new Sprite();
		emoteSprite.load("npc_bq", "npc_bq", null);
		portraitSprite = new Sprite();
		keyHint = new Sprite();
		keyHint.load("keypress", "keypress", null);
		party.removeAllElements();
		detailList = new RichText();
		shaking = false;
		hideMap = false;
		flashing = false;
		particlesOn = false;
		flashCount = 0;
		cameraTarget = new Actor(actors[heroRole]);
		// A new game clears every varValues entry and runs /start.s. A saved game leaves hero
		// to loadGame.
		if (!fromSave) {
			hero = new Actor(actors[heroRole]);
			hero.kind = 0;
			setPartyMember(heroRole, true);
			for (int i = 0; i < GameMain.varValues.length; i++) {
				GameMain.varValues[i] = 0;
			}
			initBattleUnits();
			acceptedQuests.removeAllElements();
			focusSprite = hero;
			loadScript("/start.s");
		} else {
			loadGame(saveSlot);
		}
	}

	private void showDialog(boolean blackScreen, String title, String content) {
		this.blackScreen = blackScreen;
		cardFrame = 0;
		dialogTitle = title;
		if (content == null) {
			// The card lasts lineFrames + fontHeight + cardHoldFrames + fadeFrames, which is 80 plus the
			// font height at the defaults. Content adds one more font height. With null content
			// the previous dialogContent is left in place.
			cardFrames = lineFrames + fontHeight + cardHoldFrames + fadeFrames;
		} else {
			cardFrames = lineFrames + fontHeight * 2 + cardHoldFrames + fadeFrames;
			dialogContent = content;
		}
		setState((byte) 3);
	}

	private void loadMenuImages() {
		menuTab = 0;
		shownRoleId = 0;
		tabOpen = false;
		menuFrameImage = DrawUtil.loadImage("gamemenu_top", 1, null);
		tabIconsImage = DrawUtil.loadImage("gamemenu_top2", 1, null);
		tabHighlightImage = DrawUtil.loadImage("gamemenu_top3", 1, null);
		statsBackImage = DrawUtil.loadImage("gamemenu_top4", 1, null);
		DrawUtil.loadImage("gamemenu_top5", 1, null);
		portraitStripImage = DrawUtil.loadImage("gamemenu_top6", 1, null);

		divider = DrawUtil.loadImage("ui01", 1, null);
		numberImage = DrawUtil.loadImage("number00", 1, null);
		barImage = DrawUtil.loadImage("tiaotiao", 1, null);

		skillMenu = new ListMenu();
		skillMenu.scrollable = false;
		skillMenu.showIcons = false;
		skillMenu.focusColor = 1769738;
		skillInfo = new RichText();
		skillInfo.setMarquee(0, 6438915, 201759, 130, 15);
		skillInfo.setText("\u70b9\u51fb\u786e\u5b9a\u952e\u67e5\u770b\u6280\u80fd\u8be6\u7ec6\u4fe1\u606f\u3002");
		equipStep = 0;
		equipSlotMenu = new ListMenu();
		equipSlotMenu.leftAligned = true;
		equipSlotMenu.focusColor = 1769738;
		equipSlotMenu.scrollable = false;
		equipSlotMenu.showIcons = false;

		equipActionMenu = new ListMenu();
		equipActionMenu.scrollable = false;
		equipActionMenu.showIcons = false;

		equipChoiceMenu = new ListMenu();
		equipChoiceMenu.scrollable = true;
		equipChoiceMenu.showIcons = true;

		String[] actionLabels = { "装备", "详细信息", "返回" };
		
		equipConfirmMenu = new ListMenu();
		equipConfirmMenu.setItems(actionLabels, actionLabels.length, 120, false);

		itemList = new ListMenu();
		itemList.scrollable = false;
		itemList.leftAligned = true;
		itemList.showIcons = false;
		bagCategoryIndex = 0;
		itemInfo = new RichText();
		bagStep = 0;
		targetMenu = new ListMenu();

		questMenu = new ListMenu();
		questMenu.scrollable = false;
		questMenu.showIcons = false;
		questInfo = new RichText();
		systemMenu = new ListMenu();
		systemMenu.setItems(systemMenuItems, 5, 110, false);

		systemMenu.scrollable = false;
		systemMenu.showIcons = false;
		systemMenu.rowGap = 6;
		setState((byte) 9);
	}

	/**
	 * Drops the menu widgets and images and clears BitmapFont before returning to state 5.
	 */
	private void unloadMenuImages() {
		menuFrameImage = null;
		tabIconsImage = null;
		tabHighlightImage = null;
		statsBackImage = null;
		portraitStripImage = null;
		divider = null;
		numberImage = null;
		barImage = null;
		skillMenu = null;
		skillInfo = null;
		equipSlotMenu = null;
		equipActionMenu = null;
		equipChoiceMenu = null;
		equipConfirmMenu = null;
		itemList = null;
		itemInfo = null;
		targetMenu = null;
		questMenu = null;
		questInfo = null;
		systemMenu = null;
		BitmapFont.clear();
		setState((byte) 5);
	}

	private void showInfoPanel(String title, int titleColor, String detailText, String description) {
		detailLine1 = title;
		detailColor = titleColor;
		detailLine2 = detailText;
		// The scroll area is what remains of detailHeight after three font lines and 15 pixels of
		// padding. With a 16-pixel font that is 208 - 5 - 48 - 10 = 145.
		detailList.setScrolling(0, 16777215, 201759, detailHeight - 5 - font.getHeight() * 3 - 5 - 5);
		detailList.wrapText(description, detailWidth - 12);
		detailList.scrollSpeed = 0;
		detailList.scrollOffset = 0;
		setState((byte) 10);
	}

	private void openShopBuy(int kind, int[] ids) {
		if (shopList != null) {
			shopList = null;
		}
		shopList = new ListMenu();
		shopList.leftAligned = true;
		shopList.scrollable = false;
		shopKind = kind;
		itemIds = ids;
		String[] itemLabels = new String[ids.length];
		if (itemPrices != null) {
			itemPrices = null;
		}
		if (priceLabels != null) {
			priceLabels = null;
		}
		if (itemPanel != null) {
			itemPanel = null;
		}
		if (shopActionMenu != null) {
			shopActionMenu = null;
		}
		itemPanel = new RichText();
		itemPrices = new int[ids.length];
		priceLabels = new String[ids.length];
		// Kind 0 lists equipment, any other kind lists consumables. priceLabels holds each price
		// as text, which the list shows beside the name.
		if (shopKind == 0) {
			for (int i = 0; i < ids.length; i++) {
				itemLabels[i] = (equipDefs[ids[i]]).name;
				itemPrices[i] = (equipDefs[ids[i]]).price;
				priceLabels[i] = (equipDefs[ids[i]]).price + "";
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
				itemPrices[i] = (consumableTemplates[ids[i]]).price;
				priceLabels[i] = (consumableTemplates[ids[i]]).price + "";
			}

			itemPanel.setPlain(0, 16777215, 201759);
			itemPanel.wrapText((consumableTemplates[itemIds[0]]).info, listWidth);
			if (itemPanel.getContentHeight() >= 40) {
				itemPanel.setScrolling(0, 16777215, 201759, 40);
			}
		}
		shopList.setItems(itemLabels, 4, listWidth, false);
		shopActionMenu = new ListMenu();
		String[] actionLabels = { "\u8d2d\u4e70", "\u8be6\u7ec6\u4fe1\u606f", "\u8fd4\u56de" };
		shopActionMenu.setItems(actionLabels, actionLabels.length, 128, false);
		setState((byte) 13);
	}

	private void openShopSell(int kind, int[] ids) {
		if (shopList != null) {
			shopList = null;
		}
		shopList = new ListMenu();
		shopList.leftAligned = true;
		shopList.scrollable = false;
		shopKind = kind;
		itemIds = ids;
		String[] itemLabels = new String[ids.length];
		if (itemPrices != null) {
			itemPrices = null;
		}
		if (priceLabels != null) {
			priceLabels = null;
		}
		if (itemPanel != null) {
			itemPanel = null;
		}
		if (shopActionMenu != null) {
			shopActionMenu = null;
		}
		itemPanel = new RichText();
		itemPrices = new int[ids.length];
		priceLabels = new String[ids.length];
		// An empty list skips the description panel. The buy screen has no such guard and reads
		// ids[0].
		if (ids.length != 0) {
			if (shopKind == 0) {
				for (int i = 0; i < ids.length; i++) {
					itemLabels[i] = (equipDefs[ids[i]]).name;
					// Selling pays 20 percent of the price, rounded down. Price 150 sells for 30,
					// and price 4 sells for 0.
					itemPrices[i] = ((equipDefs[ids[i]]).price * 20) / 100;
					priceLabels[i] = ((equipDefs[ids[i]]).price * 20) / 100 + "";
				}

				itemPanel.setPlain(0, 16777215, 201759);
				itemPanel.wrapText((equipDefs[itemIds[0]]).description, listWidth);
				if (itemPanel.getContentHeight() >= 40) {
					itemPanel.setScrolling(0, 16777215, 201759, 40);
				}
			} else {
				for (int i = 0; i < ids.length; i++) {
					itemLabels[i] = (consumableTemplates[ids[i]]).name;
					itemPrices[i] = ((consumableTemplates[ids[i]]).price * 20) / 100;
					priceLabels[i] = ((consumableTemplates[ids[i]]).price * 20) / 100 + "";
				}

				itemPanel.setPlain(0, 16777215, 201759);
				itemPanel.wrapText((consumableTemplates[itemIds[0]]).info, listWidth);
				if (itemPanel.getContentHeight() >= 40) {
					itemPanel.setScrolling(0, 16777215, 201759, 40);
				}
			}
		}
		shopList.setItems(itemLabels, 4, listWidth, false);
		shopActionMenu = new ListMenu();
		String[] actionLabels = { "\u51fa\u552e", "\u8be6\u7ec6\u4fe1\u606f", "\u8fd4\u56de" };
		shopActionMenu.setItems(actionLabels, actionLabels.length, 128, false);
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
		// are replaced by stateBeforePause and mode below.
		if (gameState != newState) { // 如果新状态与当前状态不一致
			previousState = gameState;
		}
		gameState = newState; // 设置新状态
		if (newState == 4) {
			if (tipPanel == null) {// 初始化提示
				tipPanel = new RichText();
			}
			tipPanel.setPlain(0, 16777215, 9068809);
			tipPanel.lines = tipPanel.wrapText(GameMain.tipTexts[DrawUtil.random(0, GameMain.tipTexts.length)], 180);
		}
		if (previousState == 20) {
			previousState = stateBeforePause;
		}
		if (newState == 21 && exitImage1 == null) {
			exitImage1 = DrawUtil.loadImage("/logo/exit1.png");
		}
		// The exit images are loaded on entering state 21 or 22 and dropped on the first switch
		// away from it, because previousState then holds the state just left.
		if (previousState == 21) {
			exitImage1 = null;
		}
		if (newState == 22 && exitImage2 == null) {
			exitImage2 = DrawUtil.loadImage("/logo/exit2.png");
		}
		if (previousState == 22) {
			exitImage2 = null;
		}
		if (previousState == 24) {
			previousState = mode;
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
		if (speakerName != null) {
			// Unmirrored, the title box is right-aligned and ends at x + 235. For text 50 wide it
			// starts at x + 165 and is 70 wide. Mirrored, it sits at x + 5.
			if (!mirrored) {
				DrawUtil.drawFrame(
						graphics, frameImage, 10, 10, 1769738,
						(x + 240 - (10 + font.stringWidth(speakerName)) - 5) - 10,
								y - 30 + 4,
								(10 + font.stringWidth(speakerName)) + 10, 30
						);
				graphics.setClip(
						(x + 240 - (10 + font.stringWidth(speakerName)) - 5) - 10,
								y - 30 + 4,
								10 + font.stringWidth(speakerName), 30
						);
				DrawUtil.drawOutlinedText(
						graphics, speakerName,
						x + 240 - (10 + font.stringWidth(speakerName))
								- 5 + 5 - 5,
								(y - font.getHeight()) - 5 + 4,
								16777215, 0
						);
			} else {
				DrawUtil.drawFrame(
						graphics, frameImage, 10, 10,
						1769738, x + 5, y - 30 + 4,
								(10 + font.stringWidth(speakerName)) + 10, 30
						);
				graphics.setClip(
						x + 5, y - 30 + 4,
								10 + font.stringWidth(speakerName)
								+ 10, 30);
				DrawUtil.drawOutlinedText(graphics, speakerName,
						x + 5 + 5 + 5, (y - font
								.getHeight()) - 5 + 4,
								16777215, 0);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		// The portrait is centred on the panel's left edge, or on its right edge and flipped when
		// mirrored. It advances one frame per paint.
		if (portraitSprite.animation != null) {
			if (!mirrored) {
				portraitSprite.x = x
						+ (portraitSprite.frame().width / 2);
				portraitSprite.y = y;
				portraitSprite.draw(graphics, false);
				portraitSprite.update();
			} else {
				portraitSprite.x = (x + 240)
						- (portraitSprite.frame().width / 2);
				portraitSprite.y = y;
				portraitSprite.draw(graphics, true);
				portraitSprite.update();
			}
		}

		DrawUtil.drawFrame(graphics, frameImage, 10, 10,1769738, x, y, 240, height);
		int textX = x + 15;
		int textY = y + 5 + 10;
		graphics.setClip(textX, textY, 240, height);

		graphics.setColor(16777215);
		dialogText.paintRange(graphics, textX, textY, dialogTopLine, 2);

		// Typing stops once two lines past dialogTopLine are done or the last line is passed.
		// doneCount is then clamped so the window keeps showing just these two lines.
		if ((dialogText.doneCount == dialogTopLine + 2)
				|| (dialogText.doneCount > (dialogText.lines.length - 1))) {
			dialogText.scrollMode = 0;
			dialogText.doneCount = dialogTopLine + 2;
		}
		keyHint.x = (x + 240) - 20;
		keyHint.y = y + height + 3;
		keyHint.draw(graphics, false); // 按键提示图标
		keyHint.update();
	}

    private void drawIntro(Graphics graphics) {


        // The clip is widened to the full screen first, so the clear is not limited by a clip left
        // from earlier drawing.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (this.dialogImage != null) {
            DrawUtil.drawImage(graphics, this.dialogImage, (240 - dialogImage.getWidth()) / 2, 10, 0);

        }

        this.dialogPanel.paint(graphics, this.pageTextX, this.pageTextY);


        // The clip is reset to the full screen after the panel paints, so the skip label in the
        // bottom-right corner is drawn in full.
        graphics.setClip(0, 0, 240, 320);

        graphics.setColor(16777215);
        // Anchor 0 means top-left in MIDP. Subtracting the text width and font height therefore
        // pins the label to the bottom-right corner.
        graphics.drawString("跳过", 240 - this.font.stringWidth("跳过"), 320 - this.font.getHeight(), 0);
    }

    private void drawMessageBox(Graphics graphics) {
        // The frame extends 10 px beyond messagePanel on every side. It is drawn at (messageX-10,
        // messageY-10) with a size of messageWidth+20 by messageHeight+20.
        DrawUtil.drawFrame(graphics, this.frameImage, 10, 10, 1769738, messageX - 10, messageY - 10, messageWidth + 20, messageHeight + 20);

        messagePanel.paint(graphics, messageX, messageY);


        // keyHint is painted and updated only while messageDuration is 0. It is placed 15 px below
        // the bottom of the panel.
        if (messageDuration == 0) {
            keyHint.x = 122;
            keyHint.y = (messageY + messageHeight) + 15;
            keyHint.draw(graphics, false);
            keyHint.update();
        }

    }

    private void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
// 绘制背景
        graphics.drawImage(coverImage, 120 - coverImage.getWidth() / 2, 0, 0);

        // 绘制按钮
        DrawUtil.drawRegion(graphics, titleMenuImage, 0, 17 * menuIndex, 97, 17, 0, 71, 298);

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
        this.keyHint.x = this.detailX + (this.detailWidth / 2);
        this.keyHint.y = (this.detailY + this.detailHeight) + 3;
        this.keyHint.draw(graphics, false);


        this.keyHint.update();


    }

    private void drawMenu(Graphics graphics) {
        drawMenuFrame(graphics);
        // one page per menu tab
        switch (this.menuTab) {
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
                drawSystemTab(graphics);
                return;
            default:
                return;
        }
    }

    private void drawMenuFrame(Graphics graphics) {
        DrawUtil.drawTiledFrame(graphics, this.menuFrameImage, 53, 53, 1769738, this.originX - 15, this.originY - 30, this.panelWidth + 30, this.panelHeight + 60);

        for (int i = 0; i < this.mainMenuNames.length; i++) {
            if (this.menuTab == i && this.tabOpen) {
                // Tab icons are 20 px wide in tabIconsImage, in the same order as mainMenuNames.
                // They are placed on a 23 px pitch, so tab 3 reads source x 60 and draws at
                // originX + 89. While tabOpen, the selected tab is drawn 3 px higher (y+6 against
                // y+9).
                DrawUtil.drawRegion(graphics, this.tabIconsImage, 0 + (i * 20), 0, 20, 20, 0, this.originX + 20 + (i * 23), (this.originY + 6));
            } else {
                DrawUtil.drawRegion(graphics, this.tabIconsImage, 0 + (i * 20), 0, 20, 20, 0, this.originX + 20 + (i * 23), this.originY + 9);
            }
        }
        // The highlight follows the same 23 px pitch, one pixel left of the icon. It is raised by
        // 3 px in step with the selected icon.
        if (this.tabOpen) {
            DrawUtil.drawImage(graphics, this.tabHighlightImage, this.originX + 19 + (this.menuTab * 23), this.originY + 5, 0);
        } else {
            DrawUtil.drawImage(graphics, this.tabHighlightImage, this.originX + 19 + (this.menuTab * 23), this.originY + 8, 0);
        }
        // The colours are ARGB ints: -256 is opaque yellow (0xFFFFFF00) and -16777216 is opaque
        // black.
        this.gameResources.setColors(-256, -16777216);
        // Each bitmap label in this class is drawn as setColors, then prepare, then drawString
        // with the same text. Keep these calls together when adding labels.
        this.gameResources.prepare(this.mainMenuNames[this.menuTab]);
        this.gameResources.drawString(graphics, this.mainMenuNames[this.menuTab], this.originX + 75, this.originY - 15);


    }

    private void drawStatus(Graphics graphics) {
        // The page depends on partyCursor being a valid index into party, and that element must
        // be an ItemSlot. Otherwise elementAt or the cast throws before anything is drawn.
        // drawEquipment and drawSkills use the same lookup.
        this.shownRoleId = ((ItemSlot) party.elementAt(partyCursor)).id;
        int partyIndex = findPartyIndex(this.shownRoleId);
        DrawUtil.drawTiledFrame(graphics, this.innerFrameImage, 7, 7, 5907982, this.originX + 7, this.originY + 32, this.panelWidth - 14, 66);
        DrawUtil.drawTiledFrame(graphics, this.innerFrameImage, 7, 7, 5907982, this.originX + 7, this.originY + 100, this.panelWidth - 14, 100);

        DrawUtil.drawImage(graphics, this.statsBackImage, this.originX + 80, this.originY + 32, 0);

        // The portrait strip holds 75 px wide frames side by side. Index partyIndex selects the
        // frame at x = partyIndex * 75, so 2 reads from x = 150. It also indexes characters below.
        DrawUtil.drawRegion(graphics, this.portraitStripImage, partyIndex * 75, 0, 75, 63, 0, this.originX + 10, this.originY + 33);

        DrawUtil.drawImage(graphics, this.divider, this.originX + 15, this.originY + 85, 0);
        DrawUtil.drawImage(graphics, this.divider, this.originX + 75, this.originY + 85, 2);


        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("等级");
        this.gameResources.drawString(graphics, "等级", this.originX + 88, this.originY + 37);

        DrawUtil.drawNumber(graphics, this.numberImage, 6, 1, this.characters[partyIndex].level, this.originX + 135, this.originY + 40);
        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("生命");
        this.gameResources.drawString(graphics, "生命", this.originX + 88, this.originY + 40 - 3 + 15);

        DrawUtil.drawRegion(graphics, this.barImage, 0, 0, 49, 5, 0, this.originX + 115, this.originY + 43 + 15);
        // The fill width is hp * 49 / maxHp with integer division. For example, hp 30 and maxHp
        // 120 give 12 px. The width stays within the 49 px track only while 0 <= hp <= maxHp. A
        // maxHp of 0 throws ArithmeticException. The fill comes from source row y=5 of barImage;
        // row 0 is the empty track.
        DrawUtil.drawRegion(graphics, this.barImage, 0, 5, (this.characters[partyIndex].hp * 49) / this.characters[partyIndex].maxHp, 5, 0, this.originX + 115, this.originY + 43 + 15);
        DrawUtil.drawRatio(graphics, this.numberImage, 6, this.characters[partyIndex].hp, this.characters[partyIndex].maxHp, this.originX + 135, this.originY + 40 - 3 + 15);

        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("法力");
        this.gameResources.drawString(graphics, "法力", this.originX + 88, this.originY + 40 - 3 + 30);
        DrawUtil.drawRegion(graphics, this.barImage, 0, 0, 49, 5, 0, this.originX + 115, this.originY + 43 + 30);
        // MP uses the same 49 px scaling from source row y=10. A maxMp of 0 throws here as well.
        DrawUtil.drawRegion(graphics, this.barImage, 0, 10, (this.characters[partyIndex].mp * 49) / this.characters[partyIndex].maxMp, 5, 0, this.originX + 115, this.originY + 43 + 30);
        DrawUtil.drawRatio(graphics, this.numberImage, 6, this.characters[partyIndex].mp, this.characters[partyIndex].maxMp, this.originX + 135, this.originY + 40 - 3 + 30);
        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("经验");
        this.gameResources.drawString(graphics, "经验", this.originX + 88, this.originY + 37 + 45);


        DrawUtil.drawRatio(graphics, this.numberImage, 6, this.characters[partyIndex].exp, this.characters[partyIndex].expToNext, this.originX + 135, this.originY + 40 + 45);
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
        DrawUtil.drawNumber(graphics, this.numberImage, 6, 1, this.characters[partyIndex].attack, this.originX + 20 + 35, (this.originY + 129) - 10);
        this.gameResources.setColors(-1, -16777216);
        this.gameResources.prepare("术攻");
        this.gameResources.drawString(graphics, "术攻", this.originX + 22, this.originY + 125 + 20);
        DrawUtil.drawNumber(graphics, this.numberImage, 6, 1, this.characters[partyIndex].magicAttack, this.originX + 20 + 35, this.originY + 129 + 20);
        this.gameResources.setColors(-1, -16777216);
        this.gameResources.prepare("暴击");
        this.gameResources.drawString(graphics, "暴击", this.originX + 22, this.originY + 125 + 48);
        DrawUtil.drawNumber(graphics, this.numberImage, 6, 1, this.characters[partyIndex].crit, this.originX + 20 + 35, this.originY + 125 + 52);
        this.gameResources.setColors(-1, -16777216);
        this.gameResources.prepare("防御");
        this.gameResources.drawString(graphics, "防御", this.originX + 95, this.originY + 125 - 10);
        DrawUtil.drawNumber(graphics, this.numberImage, 6, 1, this.characters[partyIndex].defense, this.originX + 95 + 35, (this.originY + 129) - 10);
        this.gameResources.setColors(-1, -16777216);
        this.gameResources.prepare("术防");
        this.gameResources.drawString(graphics, "术防", this.originX + 95, this.originY + 125 + 20);
        DrawUtil.drawNumber(graphics, this.numberImage, 6, 1, this.characters[partyIndex].magicDefense, this.originX + 95 + 35, this.originY + 129 + 16);
        this.gameResources.setColors(-1, -16777216);
        this.gameResources.prepare("速度");
        this.gameResources.drawString(graphics, "速度", this.originX + 95, this.originY + 125 + 48);
        DrawUtil.drawNumber(graphics, this.numberImage, 6, 1, this.characters[partyIndex].speed, this.originX + 95 + 35, this.originY + 125 + 52);
    }

    private void drawEquipment(Graphics graphics) {
        this.shownRoleId = ((ItemSlot) party.elementAt(partyCursor)).id;
        int partyIndex = findPartyIndex(this.shownRoleId);

        DrawUtil.drawTiledFrame(graphics, this.innerFrameImage, 7, 7, 5907982, this.originX + 7, this.originY + 32, this.panelWidth - 14, 66);
        DrawUtil.drawTiledFrame(graphics, this.innerFrameImage, 7, 7, 5907982, this.originX + 7, this.originY + 100, this.panelWidth - 14, 100);
        DrawUtil.drawImage(graphics, this.statsBackImage, this.originX + 80, this.originY + 32, 0);
        DrawUtil.drawRegion(graphics, this.portraitStripImage, partyIndex * 75, 0, 75, 63, 0, this.originX + 10, this.originY + 33);
        DrawUtil.drawImage(graphics, this.divider, this.originX + 15, this.originY + 85, 0);
        DrawUtil.drawImage(graphics, this.divider, this.originX + 75, this.originY + 85, 2);
        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("等级");

        this.gameResources.drawString(graphics, "等级", this.originX + 88, this.originY + 37);
        DrawUtil.drawNumber(graphics, this.numberImage, 6, 1, this.characters[partyIndex].level, this.originX + 135, this.originY + 40);
        this.gameResources.setColors(-16711936, -16777216);

        this.gameResources.prepare("生命");
        this.gameResources.drawString(graphics, "生命", this.originX + 88, this.originY + 40 - 3 + 15);
        DrawUtil.drawRegion(graphics, this.barImage, 0, 0, 49, 5, 0, this.originX + 115, this.originY + 43 + 15);
        DrawUtil.drawRegion(graphics, this.barImage, 0, 5, (this.characters[partyIndex].hp * 49) / this.characters[partyIndex].maxHp, 5, 0, this.originX + 115, this.originY + 43 + 15);
        DrawUtil.drawRatio(graphics, this.numberImage, 6, this.characters[partyIndex].hp, this.characters[partyIndex].maxHp, this.originX + 135, this.originY + 40 - 3 + 15);
        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("法力");
        this.gameResources.drawString(graphics, "法力", this.originX + 88, this.originY + 40 - 3 + 30);
        DrawUtil.drawRegion(graphics, this.barImage, 0, 0, 49, 5, 0, this.originX + 115, this.originY + 43 + 30);
        DrawUtil.drawRegion(graphics, this.barImage, 0, 10, (this.characters[partyIndex].mp * 49) / this.characters[partyIndex].maxMp, 5, 0, this.originX + 115, this.originY + 43 + 30);
        DrawUtil.drawRatio(graphics, this.numberImage, 6, this.characters[partyIndex].mp, this.characters[partyIndex].maxMp, this.originX + 135, this.originY + 40 - 3 + 30);
        this.gameResources.setColors(-16711936, -16777216);
        this.gameResources.prepare("经验");

        this.gameResources.drawString(graphics, "经验", this.originX + 88, this.originY + 37 + 45);
        DrawUtil.drawRatio(graphics, this.numberImage, 6, this.characters[partyIndex].exp, this.characters[partyIndex].expToNext, this.originX + 135, this.originY + 40 + 45);
        // equipSlotMenu serves here as the equipment list, showing 5 rows of 16 px filled from
        // getEquipmentNames.
        this.equipSlotMenu.setRowHeight(16);
        this.equipSlotMenu.setPosition(this.originX + 20, this.originY + 103);
        this.equipSlotMenu.drawWithLabels(graphics, 5, getEquipmentNames(this.shownRoleId));
        // popup menus are centred on the screen, stacked by equipStep
        if (this.equipStep == 1) {
            // Popups are centred on the 240x320 screen with a 5 px margin. For a totalWidth of
            // 100, the box starts at x = 70 - 5 = 65. The clip is 2 px larger than the box (+12
            // against +10) so the box's right and bottom border fall inside it.
            graphics.setClip(((240 - this.equipActionMenu.totalWidth) / 2) - 5, ((320 - this.equipActionMenu.height) / 2) - 5, this.equipActionMenu.totalWidth + 12, this.equipActionMenu.height + 12);
            DrawUtil.drawPanel(graphics, ((240 - this.equipActionMenu.totalWidth) / 2) - 5, ((320 - this.equipActionMenu.height) / 2) - 5, this.equipActionMenu.totalWidth + 10, this.equipActionMenu.height + 10, 1711128, 16777215, false);
            this.equipActionMenu.drawAt(graphics, (240 - this.equipActionMenu.totalWidth) / 2, (320 - this.equipActionMenu.height) / 2);
        } else if (this.equipStep == 2 || this.equipStep == 3) {
            graphics.setClip(((240 - this.equipChoiceMenu.totalWidth) / 2) - 5, ((320 - this.equipChoiceMenu.height) / 2) - 5, this.equipChoiceMenu.totalWidth + 12, this.equipChoiceMenu.height + 12);
            DrawUtil.drawPanel(graphics, ((240 - this.equipChoiceMenu.totalWidth) / 2) - 5, ((320 - this.equipChoiceMenu.height) / 2) - 5, this.equipChoiceMenu.totalWidth + 10, this.equipChoiceMenu.height + 10, 1711128, 16777215, false);
            this.equipChoiceMenu.drawAt(graphics, (240 - this.equipChoiceMenu.totalWidth) / 2, (320 - this.equipChoiceMenu.height) / 2);
            // Step 3 draws equipConfirmMenu after equipChoiceMenu, so it sits on top of it. Step 2
            // shows only equipChoiceMenu.
            if (this.equipStep == 3) {
                graphics.setClip(((240 - this.equipConfirmMenu.totalWidth) / 2) - 5, ((320 - this.equipConfirmMenu.height) / 2) - 5, this.equipConfirmMenu.totalWidth + 12, this.equipConfirmMenu.height + 12);
                DrawUtil.drawPanel(graphics, ((240 - this.equipConfirmMenu.totalWidth) / 2) - 5, ((320 - this.equipConfirmMenu.height) / 2) - 5, this.equipConfirmMenu.totalWidth + 10, this.equipConfirmMenu.height + 10, 1711128, 16777215, false);
                this.equipConfirmMenu.drawAt(graphics, (240 - this.equipConfirmMenu.totalWidth) / 2, (320 - this.equipConfirmMenu.height) / 2);
            }
        }
    }

    private void drawSkills(Graphics graphics) {
        this.shownRoleId = ((ItemSlot) party.elementAt(partyCursor)).id;
        int partyIndex = findPartyIndex(this.shownRoleId);
        DrawUtil.drawTiledFrame(graphics, this.innerFrameImage, 7, 7, 5907982, this.originX + 7, this.originY + 32, this.panelWidth - 14, 66);
        DrawUtil.drawTiledFrame(graphics, this.innerFrameImage, 7, 7, 5907982, this.originX + 7, this.originY + 100, this.panelWidth - 14, 100);
        DrawUtil.drawImage(graphics, this.statsBackImage, this.originX + 80, this.originY + 32, 0);
        DrawUtil.drawRegion(graphics, this.portraitStripImage, partyIndex * 75, 0, 75, 63, 0, this.originX + 10, this.originY + 33);
        DrawUtil.drawImage(graphics, this.divider, this.originX + 15, this.originY + 85, 0);
        DrawUtil.drawImage(graphics, this.divider, this.originX + 75, this.originY + 85, 2);
        this.skillMenu.setRowHeight(16);
        this.skillMenu.drawAt(graphics, this.originX + 85, this.originY + 30);
        // skillInfo is drawn only when skillMenu has at least one entry.
        if (this.skillMenu.count != 0) {
            this.skillInfo.paint(graphics, this.originX + 15, (this.originY + 100) + 7);
        }
    }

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
        DrawUtil.drawFrame(g, frameImage, 10, 10, 1769738, originX + 8, originY + 60, 160, 125);
        itemList.setRowHeight(16);
        itemList.drawAtWithLabels(g, originX + 18, originY + 53 + 15, 15, itemCounts);
        g.setClip(originX, originY, panelWidth, panelHeight);
        DrawUtil.drawPanel(g, originX + 18, originY + 123, 140, 55, 5910022, 9460815, true);
        if (bagCategoryIndex == 0) {
            // An empty list has no valid selected index, so elementAt would throw.
            if (itemList.count != 0) {
                // itemInfo is rebuilt only when the selected item's value differs from what it
                // holds. This avoids laying it out again on every frame.
                if (itemInfo.text != equipDefs[((ItemSlot) inventory.equipment.elementAt(itemList.selected)).id].description) {
                    itemInfo.setPlain(0, 16777215, 201759);
                    itemInfo.wrapText(equipDefs[((ItemSlot) inventory.equipment.elementAt(itemList.selected)).id].description, 130);
                    // Content 47 px or taller switches to scrolling, so it stays inside the 55 px
                    // description panel.
                    if (itemInfo.getContentHeight() >= 47) {
                        itemInfo.setScrolling(0, 16777215, 201759, 47);
                    }
                }
                itemInfo.paint(g, originX + 30, originY + 102 + 28);
            }
        } else if (bagCategoryIndex == 1 && bagStep == 0) {
            if (itemList.count != 0) {
                if (itemInfo.text != consumableTemplates[((ItemSlot) inventory.consumables.elementAt(itemList.selected)).id].info) {
                    itemInfo.setPlain(0, 16777215, 201759);
                    itemInfo.wrapText(consumableTemplates[((ItemSlot) inventory.consumables.elementAt(itemList.selected)).id].info, 130);
                    if (itemInfo.getContentHeight() >= 47) {
                        itemInfo.setScrolling(0, 16777215, 201759, 47);
                    }
                }
                itemInfo.paint(g, originX + 30, originY + 102 + 28);
            }
        } else if (bagCategoryIndex == 2) {
            if (itemList.count != 0) {
                if (itemInfo.text != consumableTemplates[((ItemSlot) inventory.materials.elementAt(itemList.selected)).id].info) {
                    itemInfo.setPlain(0, 16777215, 201759);
                    itemInfo.wrapText(consumableTemplates[((ItemSlot) inventory.materials.elementAt(itemList.selected)).id].info, 130);
                    if (itemInfo.getContentHeight() >= 47) {
                        itemInfo.setScrolling(0, 16777215, 201759, 47);
                    }
                }
                itemInfo.paint(g, originX + 30, originY + 102 + 28);
            }
        }
        if (bagStep == 1) {
            // The popup is centred on a 240x320 screen. The box is 50 px taller than the list to
            // fit the HP and MP bars below it.
            DrawUtil.drawFrame(g, frameImage, 10, 10, 1769738, (240 - targetMenu.totalWidth) / 2 - 5, (320 - targetMenu.height) / 2 - 5, targetMenu.totalWidth + 10, targetMenu.height + 10 + 50);
            targetMenu.drawAt(g, (240 - targetMenu.totalWidth) / 2, (320 - targetMenu.height) / 2);
            g.setClip((240 - targetMenu.totalWidth) / 2 - 5 - 1, (320 - targetMenu.height) / 2 - 5 - 1, targetMenu.totalWidth + 10 + 2, targetMenu.height + 10 + 2 + 50);
            // This replaces the clip set just above, so drawing below is limited only by the full
            // screen.
            g.setClip(0, 0, 240, 320);
            // targetMenu.selected indexes party, which holds the target slots. The slot's
            // id is mapped to a characters index.
            int charIndex = findPartyIndex(((ItemSlot) party.elementAt(targetMenu.selected)).id);
            DrawUtil.drawPanel(g, (240 - targetMenu.totalWidth) / 2 + 15 + 40, (320 - targetMenu.height) / 2 + targetMenu.height + 10, 85, 10, 8276794, 665915, true);
            // The percent is taken first and then scaled to 83 px, which fits inside the 85-wide
            // panel with a 1 px border. For hp 50 and maxHp 200: 25, then 25*83/100 = 20. A maxHp
            // of 0 throws ArithmeticException.
            drawBorderedRect(g, (240 - targetMenu.totalWidth) / 2 + 15 + 40 + 1, (320 - targetMenu.height) / 2 + targetMenu.height + 10 + 1, characters[charIndex].hp * 100 / characters[charIndex].maxHp * 83 / 100, 8, 15095853, 16757042);
            DrawUtil.drawPanel(g, (240 - targetMenu.totalWidth) / 2 + 15 + 40, (320 - targetMenu.height) / 2 + targetMenu.height + 10 + 20, 85, 10, 8276794, 665915, true);
            // Same scaling as the HP bar. A maxMp of 0 throws ArithmeticException.
            drawBorderedRect(g, (240 - targetMenu.totalWidth) / 2 + 15 + 40 + 1, (320 - targetMenu.height) / 2 + targetMenu.height + 10 + 20 + 1, characters[charIndex].mp * 100 / characters[charIndex].maxMp * 83 / 100, 8, 2944947, 12713979);
            DrawUtil.drawRatio(g, numberImage, 6, characters[charIndex].hp, characters[charIndex].maxHp, (240 - targetMenu.totalWidth) / 2 + 15 + 80, (320 - targetMenu.height) / 2 + targetMenu.height + 10 + 2);
            DrawUtil.drawRatio(g, numberImage, 6, characters[charIndex].mp, characters[charIndex].maxMp, (240 - targetMenu.totalWidth) / 2 + 15 + 80, (320 - targetMenu.height) / 2 + targetMenu.height + 10 + 2 + 20);
            gameResources.setColors(0xFF8CDE20, 0xFF0A293B);
            gameResources.prepare("生命：");
            gameResources.drawString(g, "生命：", (240 - targetMenu.totalWidth) / 2 + 15, (320 - targetMenu.height) / 2 + targetMenu.height + 10);
            gameResources.setColors(0xFF07FCFF, 0xFF0A293B);
            gameResources.prepare("法力：");
            gameResources.drawString(g, "法力：", (240 - targetMenu.totalWidth) / 2 + 15, (320 - targetMenu.height) / 2 + targetMenu.height + 10 + 20);
        } else if (bagStep == 2) {
            // This is reset on every frame, so the split below always uses the value 1.
            recoverySteps = 1;
            // The effect advances once per paint, so its speed follows the frame rate.
            recoveryTick--;
            if (multiMode == 0) {
                int charIndex = findPartyIndex(((ItemSlot) party.elementAt(targetMenu.selected)).id);
                if (recoveryTick > 0) {
                    // Each step before the last adds an equal share of the gain, truncated by
                    // integer division.
                    characters[charIndex].hp += gainHp[0] / recoverySteps;
                    characters[charIndex].mp += gainMp[0] / recoverySteps;
                } else if (recoveryTick == 0) {
                    // The final step adds whatever the earlier steps left out after integer
                    // division, so the total always equals the gain. With a gain of 10 over 3
                    // steps: 3, 3, then 10 - 3*2 = 4.
                    characters[charIndex].hp += gainHp[0] - gainHp[0] / recoverySteps * (recoverySteps - 1);
                    characters[charIndex].mp += gainMp[0] - gainMp[0] / recoverySteps * (recoverySteps - 1);
                } else if (recoveryTick == -recoverySteps) {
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
                    bagStep = 0;
                }
            } else {
                // Each target gets 45 px, and the panel is centred on the 320 px high screen. With
                // 3 targets: (320 - 135) / 2 = 92.
                int popupY = (320 - 45 * party.size()) / 2;
                g.setClip(-1, popupY - 10 - 1, 242, 45 * party.size() + 2 + 30);
                DrawUtil.drawPanel(g, 0, popupY - 10, 240, 45 * party.size() + 10, 273469, 1057327, false);
                if (recoveryTick > 0) {
                    for (int j = 0; j < party.size(); j++) {
                        int charIndex = findPartyIndex(((ItemSlot) party.elementAt(j)).id);
                        // gainHp and gainMp are indexed in the same order as party.
                        characters[charIndex].hp += gainHp[j] / recoverySteps;
                        characters[charIndex].mp += gainMp[j] / recoverySteps;
                    }
                } else if (recoveryTick == 0) {
                    for (int j = 0; j < party.size(); j++) {
                        int charIndex = findPartyIndex(((ItemSlot) party.elementAt(j)).id);
                        characters[charIndex].hp += gainHp[j] - gainHp[j] / recoverySteps * (recoverySteps - 1);
                        characters[charIndex].mp += gainMp[j] - gainMp[j] / recoverySteps * (recoverySteps - 1);
                    }
                } else if (recoveryTick == -recoverySteps) {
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
                    bagStep = 0;
                }
            }
        }
        // Gold is drawn on every frame, whatever the tab or popup state.
        DrawUtil.drawNumber(g, numberImage, 6, 1, inventory.money, originX + 80, originY + 190);
    }

    private void drawHintPanel(Graphics g) {
        DrawUtil.drawTiledFrame(g, innerFrameImage, 7, 7, 5907982, originX + 8, originY + 50, 160, 150);
        g.setClip(originX, originY, panelWidth, panelHeight);
        DrawUtil.drawPanel(g, originX + 45, originY + 45 + 20, 90, 20, 1769738, 5777939, true);
        DrawUtil.drawPanel(g, originX + 15, originY + 93 + 5, 147, 85, 1769738, 5777939, true);
        // The title is centred within a 110 px span starting at originX + 35.
        DrawUtil.drawOutlinedText(g, "剧情提示", originX + 35 + (110 - font.stringWidth("剧情提示")) / 2, originY + 50 + 17, 16776960, 0);
        // The plot text panel is painted only when acceptedQuests has entries.
        if (acceptedQuests.size() != 0) {
            questInfo.paint(g, originX + 25, originY + 100 + 2);
        }
    }

    private void drawSystemTab(Graphics g) {
        DrawUtil.drawFrame(g, frameImage, 10, 10, 1769738, originX + 8, originY + 50, 160, 150);
        systemMenu.setRowHeight(16);
        systemMenu.drawAt(g, originX + 33, originY + 55);
    }

   /**
    * While tabOpen is false, the keys move between the six tabs (0 to 5) and wrap at both ends.
    * Confirm enters the chosen tab, and cancel leaves the menu. While tabOpen is true, the keys
    * go to the current tab until cancel clears the flag.
    */
   private void handleMenuKeys() {
      // Tab selection first; confirming enters the selected tab
      if (!this.tabOpen) {
         if (KeyInput.previousPressed()) {
            --this.menuTab;
            if (this.menuTab < 0) {
               this.menuTab = 5;
            }

            this.refreshMenu();
         } else if (KeyInput.nextPressed()) {
            ++this.menuTab;
            if (this.menuTab > 5) {
               this.menuTab = 0;
            }

            this.refreshMenu();
         }

         if (KeyInput.isConfirm()) {
            this.tabOpen = true;
         }

         if (KeyInput.isBack()) {
            this.unloadMenuImages();
         }
      } else {
         switch(this.menuTab) {
         case 0:
            if (KeyInput.previousPressed()) {
               --this.partyCursor;
               if (this.partyCursor < 0) {
                  this.partyCursor = party.size() - 1;
               }
            } else if (KeyInput.nextPressed()) {
               ++this.partyCursor;
               if (this.partyCursor > party.size() - 1) {
                  this.partyCursor = 0;
               }
            } else if (KeyInput.isBack()) {
               this.tabOpen = false;
            }
            break;
         case 1:
            // equipStep steps through the equipment tab. 0 is the slot list, 1 the action menu
            // for that slot, 2 the list of candidate items and 3 the confirm menu for a candidate.
            // Cancel always goes back one step.
            if (this.equipStep == 0) {
               this.equipSlotMenu.handleKeys();
               if (KeyInput.previousPressed()) {
                  --this.partyCursor;
                  if (this.partyCursor < 0) {
                     this.partyCursor = party.size() - 1;
                  }
               } else if (KeyInput.nextPressed()) {
                  ++this.partyCursor;
                  if (this.partyCursor > party.size() - 1) {
                     this.partyCursor = 0;
                  }
               } else if (KeyInput.isBack()) {
                  this.tabOpen = false;
               } else if (KeyInput.isConfirm()) {
                  this.equipStep = 1;
                  this.equipActionMenu.setItems(this.equipActions, this.equipActions.length, 150, false);
                  int partyIndex = this.findPartyIndex(this.shownRoleId);
                  // An empty slot (-1) gets the marked action list, with unequip and details
                  // greyed out. The indices match equipActions, so the selected action means the
                  // same thing either way.
                  if (this.characters[partyIndex].equipSlots[this.equipSlotMenu.selected] == -1) {
                     this.equipActionMenu.setItems(this.equipActionsMarked, this.equipActionsMarked.length, 150, false);
                  } else {
                     this.equipActionMenu.setItems(this.equipActions, this.equipActions.length, 150, false);
                  }
               }
            } else if (this.equipStep == 1) {
               this.equipActionMenu.handleKeys();
               if (KeyInput.isConfirm()) {
                  switch(this.equipActionMenu.selected) {
                  case 0: {
                     this.equipChoices = this.getEquippableItems(this.shownRoleId, this.equipSlotMenu.selected);
                     if (this.equipChoices.size() == 0) {
                        this.showMessage("没有可以更换的装备", 0, true);
                        return;
                     }

                     String[] choiceNames = new String[this.equipChoices.size()];

                     for(int i = 0; i < choiceNames.length; ++i) {
                        // A candidate above the member's level is greyed with <5c5c5c>…^. Quality
                        // 0 shows the bare name. Any other quality is wrapped in its quality tag
                        // and closed with ^.
                        if (equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].requiredLevel > this.characters[this.shownRoleId].level) {
                           choiceNames[i] = "<5c5c5c>" + equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].name + "^";
                        } else if (equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].quality == 0) {
                           choiceNames[i] = equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].name;
                        } else {
                           choiceNames[i] = EquipData.qualityTags[equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].quality] + equipDefs[((ItemSlot)this.equipChoices.elementAt(i)).id].name + "^";
                        }
                     }

                     this.equipChoiceMenu.setItems(choiceNames, 4, 150, false);
                     this.equipStep = 2;
                     return;
                  }
                  // No break here. After unequipping, execution falls into case 3 and returns to
                  // slot selection. When the slot is already empty, the early return keeps the
                  // action menu open instead.
                  case 1: {
                     int partyIndex = this.findPartyIndex(this.shownRoleId);
                     if (this.characters[partyIndex].equipSlots[this.equipSlotMenu.selected] == -1) {
                        System.out.println("没有装备装备 无详细信息");
                        return;
                     }

                     this.unequipSlot(this.shownRoleId, this.equipSlotMenu.selected, true);
                  }
                  case 3:
                     this.equipStep = 0;
                     break;
                  // Showing details does not change equipStep, so the action menu is still open
                  // when the panel is dismissed.
                  case 2: {
                     int partyIndex = this.findPartyIndex(this.shownRoleId);
                     if (this.characters[partyIndex].equipSlots[this.equipSlotMenu.selected] == -1) {
                        System.out.println("没有装备装备 无详细信息");
                        return;
                     }

                     int equipId = this.characters[partyIndex].equipSlots[this.equipSlotMenu.selected];
                     this.showInfoPanel(equipDefs[equipId].name, EquipData.qualityColors[equipDefs[equipId].quality], EquipData.typeNames[equipDefs[equipId].type], describeEquipment(equipId));
                  }
                  }
               } else if (KeyInput.isBack()) {
                  this.equipStep = 0;
               }
            } else if (this.equipStep == 2) {
               this.equipChoiceMenu.handleKeys();
               if (KeyInput.isConfirm()) {
                  this.equipStep = 3;
                  this.equipConfirmMenu.selected = 0;
               } else if (KeyInput.isBack()) {
                  this.equipStep = 1;
               }
            } else if (this.equipStep == 3) {
               this.equipConfirmMenu.handleKeys();
               if (KeyInput.isConfirm()) {
                  switch(this.equipConfirmMenu.selected) {
                  case 0:
                     // If equipItem reports failure, the candidate list stays open so another item
                     // can be picked.
                     boolean equipped = this.equipItem(this.shownRoleId, ((ItemSlot)this.equipChoices.elementAt(this.equipChoiceMenu.selected)).id);
                     if (equipped) {
                        this.equipStep = 0;
                     } else {
                        this.equipStep = 2;
                     }
                     break;
                  case 1:
                     int equipId = ((ItemSlot)this.equipChoices.elementAt(this.equipChoiceMenu.selected)).id;
                     this.showInfoPanel(equipDefs[equipId].name, EquipData.qualityColors[equipDefs[equipId].quality], EquipData.typeNames[equipDefs[equipId].type], describeEquipment(equipId));
                     break;
                  case 2:
                     this.equipStep = 2;
                  }
               } else if (KeyInput.isBack()) {
                  this.equipStep = 2;
               }
            }
            break;
         case 2:
            // The cursor is remembered before handleKeys so the skill description is rebuilt only
            // when the selection actually moves. The count check keeps an empty skill list from
            // being indexed.
            int previousSkill = this.skillMenu.selected;
            this.skillMenu.handleKeys();
            if (previousSkill != this.skillMenu.selected && this.skillMenu.count != 0) {
               // A skill slot holds an index into skillDefs. That entry's id is then used as a second
               // index into skillDefs for the name and target type.
               int skillId = skillDefs[this.characters[this.shownRoleId].skillIds[this.skillMenu.selected]].id;
               String text = skillDefs[skillId].name;
               if (skillDefs[skillId].targetAll == 0) {
                  text = text + "（单体）\n";
               } else {
                  text = text + "（群体）\n";
               }

               text = text + "<86f14b>";
               text = text + GameMap.attributeNames[skillDefs[this.characters[this.shownRoleId].skillIds[this.skillMenu.selected]].attribute] + "\n";
               text = text + describeSkillWithExp(0, skillDefs[this.characters[this.shownRoleId].skillIds[this.skillMenu.selected]].id);
               this.skillInfo.setPlain(0, 16777215, 201759);
               this.skillInfo.wrapText(text, 150);
               // Text 90 pixels high or taller turns skillInfo into a scrolling panel of that
               // fixed height. Shorter text stays plain.
               if (this.skillInfo.getContentHeight() >= 90) {
                  this.skillInfo.setScrolling(0, 16777215, 201759, 90);
               }
            }

            if (KeyInput.previousPressed()) {
               --this.partyCursor;
               if (this.partyCursor < 0) {
                  this.partyCursor = party.size() - 1;
               }

               this.shownRoleId = ((ItemSlot)party.elementAt(this.partyCursor)).id;
               this.skillMenu.setItems(this.getSkillNames(this.shownRoleId), 3, 78, false);
            } else if (KeyInput.nextPressed()) {
               ++this.partyCursor;
               if (this.partyCursor > party.size() - 1) {
                  this.partyCursor = 0;
               }

               this.shownRoleId = ((ItemSlot)party.elementAt(this.partyCursor)).id;
               this.skillMenu.setItems(this.getSkillNames(this.shownRoleId), 3, 78, false);
            } else if (KeyInput.isConfirm()) {
               // A skill slot of -1 is empty, so no panel opens for it.
               if (this.characters[this.shownRoleId].skillIds[this.skillMenu.selected] != -1) {
                  int skillId = skillDefs[this.characters[this.shownRoleId].skillIds[this.skillMenu.selected]].id;
                  String title = skillDefs[skillId].name;
                  if (skillDefs[skillId].targetAll == 0) {
                     title = title + "（单体）\n";
                  } else {
                     title = title + "（群体）\n";
                  }

                  this.showInfoPanel(title, 8843595, GameMap.attributeNames[skillDefs[this.characters[this.shownRoleId].skillIds[this.skillMenu.selected]].attribute], describeSkillWithExp(0, skillDefs[this.characters[this.shownRoleId].skillIds[this.skillMenu.selected]].id));
               }
            } else if (KeyInput.isBack()) {
               this.tabOpen = false;
            }
            break;
         case 3:
            if (this.bagStep == 0) {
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
                        // These hold one entry per party member, in the order of party.
                        // multiMode 1 marks a whole-party result and 0 a single target.
                        this.gainHp = new int[party.size()];
                        this.gainMp = new int[party.size()];
                        itemId = ((ItemSlot)inventory.consumables.elementAt(this.itemList.selected)).id;

                        for(int i = 0; i < party.size(); ++i) {
                           int[] recovery = this.calcRecovery(((ItemSlot)party.elementAt(i)).id, itemId);
                           this.gainHp[i] = recovery[0];
                           this.gainMp[i] = recovery[1];
                        }

                        this.recoveryTick = this.recoverySteps;
                        this.multiMode = 1;
                        this.bagStep = 2;
                        // Recovery is computed from the id read before removeConsumable, so the result
                        // does not depend on the slot surviving the removal.
                        inventory.removeConsumable(itemId, 1);
                        return;
                     }

                     String[] memberNames = new String[party.size()];

                     for(int i = 0; i < memberNames.length; ++i) {
                        // The id of a party entry is used as the index into characters.
                        memberNames[i] = this.characters[((ItemSlot)party.elementAt(i)).id].name;
                     }

                     this.targetMenu.setItems(memberNames, 3, 150, true);
                     this.targetMenu.textColor = 16777215;
                     this.targetMenu.outlineColor = 77630;
                     this.bagStep = 1;
                  }
               } else if (KeyInput.isBack()) {
                  this.tabOpen = false;
               }
            } else if (this.bagStep == 1) {
               this.targetMenu.handleKeys();
               if (KeyInput.isConfirm()) {
                  int memberId = ((ItemSlot)party.elementAt(this.targetMenu.selected)).id;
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
                  // recoveryTick restarts from recoverySteps every time an item is used.
                  this.recoveryTick = this.recoverySteps;
                  this.multiMode = 0;
                  this.bagStep = 2;
                  inventory.removeConsumable(itemId, 1);
               } else if (KeyInput.isBack()) {
                  this.bagStep = 0;
               }
            }
            break;
         case 4:
            this.questMenu.handleKeys();
            // Each quest entry's id indexes missions. A value of 1 marks a main quest (主线), and
            // anything else a side quest (支线).
            if (KeyInput.isConfirm() && acceptedQuests.size() != 0) {
               int questId = ((ItemSlot)acceptedQuests.elementAt(this.questMenu.selected)).id;
               String questName = missions[questId].name;
               int titleColor = 8843595;
               String questType;
               if (((ItemSlot)acceptedQuests.elementAt(this.questMenu.selected)).count == 1) {
                  questType = "主线";
               } else {
                  questType = "支线";
               }

               this.showInfoPanel(questName, titleColor, questType, describeQuest(questId));
            }

            if (KeyInput.isBack()) {
               this.tabOpen = false;
            }
            break;
         case 5:
            this.systemMenu.handleKeys();
            // Unless confirm is pressed, the only action is leaving the tab on cancel.
            if (!KeyInput.isConfirm()) {
               if (KeyInput.isBack()) {
                  this.tabOpen = false;
               }

               return;
            }

            switch(this.systemMenu.selected) {
            // Options 0 and 1 both release resources and switch to state 17. They differ only in
            // the slotMenuSaves flag they leave behind.
            case 0:
               this.releaseResources();
               slotMenuSaves = true;
               this.setState((byte)17);
               break;
            case 1:
               this.releaseResources();
               slotMenuSaves = false;
               this.setState((byte)17);
               break;
            case 2:
               // The music menu is built once and reused. It is centred on the 240×320 screen, so
               // a total width of 128 gives x = (240 - 128) / 2 = 56.
               if (this.musicMenu == null) {
                  this.musicMenu = new ListMenu();
                  String[] options = new String[]{"打开音乐", "关闭音乐"};
                  this.musicMenu.setItems(options, options.length, 128, false);
                  this.musicMenu.setPosition((240 - this.musicMenu.totalWidth) / 2, (320 - this.musicMenu.height) / 2);
                  this.musicMenu.showIcons = false;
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
    * This runs on every tab change. It puts the member cursor back on the first entry of party,
    * so party must hold at least one member. It then rebuilds only the list for the new tab.
    */
   private void refreshMenu() {
      this.partyCursor = 0;
      this.shownRoleId = ((ItemSlot)party.elementAt(this.partyCursor)).id;
      switch(this.menuTab) {
      case 0:
         return;
      case 1:
         this.equipStep = 0;
         this.equipSlotMenu.setItems(this.equipCategories, 4, 130, false);
         return;
      case 2:
         this.skillMenu.setItems(this.getSkillNames(this.shownRoleId), 3, 78, false);
         if (this.skillMenu.count != 0) {
            int skillId = skillDefs[this.characters[this.shownRoleId].skillIds[this.skillMenu.selected]].id;
            String text = skillDefs[skillId].name;
            if (skillDefs[skillId].targetAll == 0) {
               text = text + "（单体）\n";
            } else {
               text = text + "（群体）\n";
            }

            text = text + "<86f14b>";
            text = text + GameMap.attributeNames[skillDefs[this.characters[this.shownRoleId].skillIds[this.skillMenu.selected]].attribute] + "\n";
            text = text + describeSkillWithExp(0, skillDefs[this.characters[this.shownRoleId].skillIds[this.skillMenu.selected]].id);
            this.skillInfo.setPlain(0, 16777215, 201759);
            this.skillInfo.wrapText(text, 150);
            if (this.skillInfo.getContentHeight() >= 90) {
               this.skillInfo.setScrolling(0, 16777215, 201759, 90);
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
         String[] questNames = new String[acceptedQuests.size()];

         for(int i = 0; i < questNames.length; ++i) {
            questNames[i] = missions[((ItemSlot)acceptedQuests.elementAt(i)).id].name;
         }

         this.questMenu.setItems(questNames, 2, 110, false);
         // With no quests, the detail panel is left as it was. Otherwise it shows the first quest
         // and scrolls once its text reaches 80 pixels.
         if (acceptedQuests.size() != 0) {
            this.questInfo.setPlain(0, 16777215, 0);
            System.out.println("fasdfasd  " + missions[((ItemSlot)acceptedQuests.elementAt(0)).id].info);
            System.out.println("1    " + describeQuest(((ItemSlot)acceptedQuests.elementAt(0)).id));
            this.questInfo.wrapText(describeQuest(((ItemSlot)acceptedQuests.elementAt(0)).id), 130);
            if (this.questInfo.getContentHeight() >= 80) {
               this.questInfo.setScrolling(0, 16777215, 0, 80);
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

    private void walkHeldDirection() {
        if (dirUp) {
            moveToTarget(0);
        } else if (dirRight) {
            moveToTarget(3);
        } else if (dirLeft) {
            moveToTarget(2);
        } else if (dirDown) {
            moveToTarget(1);
        }
    }

    public final void setMusic(int state) {
        musicTrack = state;
        if (musicOn) {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer = null;
            }
            String name = null;
            switch (state) {
                case 1: name = mapMusic; break;
                case 2: name = "fight"; break;
            }
            musicPlayer = new Dialog("/music/" + name + ".mid", -1);
            musicPlayer.play();
        } else if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer = null;
        }
    }

    private static void clearVars() {
        for (int i = 0; i < varValues.length; i++) varValues[i] = 0;
    }

    private void loadScripts() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/script.tbd"));
            varCount = dis.readInt();
            varNames = new String[varCount];
            varValues = new int[varCount];
            for (int i = 0; i < varCount; i++) {
                varNames[i] = dis.readUTF();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { if (dis != null) dis.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    private void loadShopData() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/gameshop.tbd"));
            final int rows = dis.readInt();
            shopTable = new int[rows][];
            for (int i = 0; i < shopTable.length; i++) {
                dis.readShort();
                final String[] parts = DrawUtil.split(dis.readUTF(), ',');
                shopTable[i] = new int[parts.length];
                for (int j = 0; j < parts.length; j++) {
                    shopTable[i][j] = parseInt(parts[j]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { if (dis != null) dis.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    private void clearObjects() {
        for (int i = 0; i < sprites.size(); i++) {
            if (sprites.elementAt(i) != hero) ((Actor) sprites.elementAt(i)).release();
        }
        sprites.removeAllElements();
        followers.removeAllElements();
        respawnQueue.removeAllElements();
        DrawUtil.cache.clear();
        DrawUtil.cleanup();
    }

    private void drawLoading(Graphics gc) {
        gc.setClip(0, 0, 240, 320);
        gc.setColor(0, 0, 0);
        gc.fillRect(0, 0, 240, 320);
        gc.setColor(0xFFFFFF);
        gc.drawString("\u5C0F\u63D0\u793A", (240 - GameMain.font.stringWidth("\u5C0F\u63D0\u793A")) / 2, 40, 0);
        DrawUtil.drawOutlinedText(gc, "\u8BFB\u53D6\u4E2D" + (scriptProgress * 100 / loadingLineCount) + "%",
                240 - GameMain.font.stringWidth("\u8BFB\u53D6\u4E2D" + (scriptProgress * 100 / loadingLineCount) + "%"), 300, 0xFFFFFF, 0);
        tipPanel.paint(gc, 30, 80);
    }

    private void drawText(Graphics gc) {
        gc.setClip(0, 0, 240, 320);
        if (blackScreen) {
            gc.setColor(0);
            gc.fillRect(0, 0, 240, 320);
        } else {
            drawScene(gc);
        }
        if (cardFrame < cardFrames - fadeFrames) {
            gc.setColor(0xFFFFFF);
        } else {
            int alpha = 255 - (cardFrame - cardFrames + fadeFrames + 1) * (255 / fadeFrames);
            gc.setColor(alpha, alpha, alpha);
        }
        if (cardFrame < lineFrames) {
            gc.drawLine(lineX, lineY, lineX + lineLength * cardFrame / lineFrames, lineY);
        } else {
            gc.drawLine(lineX, lineY, lineX + lineLength, lineY);
        }
        if (cardFrame > lineFrames) {
            if (cardFrame < lineFrames + fontHeight) {
                gc.setClip((240 - GameMain.font.stringWidth(dialogTitle)) / 2,
                        lineY - GameMain.font.getHeight() + (fontHeight - (cardFrame - lineFrames)),
                        GameMain.font.stringWidth(dialogTitle), cardFrame - lineFrames);
                gc.drawString(dialogTitle, (240 - GameMain.font.stringWidth(dialogTitle)) / 2,
                        lineY - GameMain.font.getHeight() + (fontHeight - (cardFrame - lineFrames)), 0);
            } else gc.drawString(dialogTitle, (240 - GameMain.font.stringWidth(dialogTitle)) / 2, lineY - GameMain.font.getHeight(), 0);
        }
        if (cardFrame > lineFrames + fontHeight) {
            if (cardFrame < lineFrames + fontHeight + fontHeight) {
                gc.setClip((240 - GameMain.font.stringWidth(dialogContent)) / 2, lineY,
                        GameMain.font.stringWidth(dialogContent), cardFrame - lineFrames - fontHeight);
                gc.drawString(dialogContent, (240 - GameMain.font.stringWidth(dialogContent)) / 2,
                        lineY - (fontHeight - (cardFrame - lineFrames - fontHeight)), 0);
            } else gc.drawString(dialogContent, (240 - GameMain.font.stringWidth(dialogContent)) / 2, lineY, 0);
        }
    }

    private void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (fillBlack) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (fillWhite) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (map != null && !hideMap) map.drawMap(graphics, 0, 0);
        paintSprites(graphics);
        if (map != null && !hideMap) map.drawOverlay(graphics, 0, 0);
        if (emoteShown) {
            emoteSprite.draw(graphics, emoteSprite.x - GameMain.cameraX, emoteSprite.y - GameMain.cameraY, false);
            emoteSprite.update();
        }
        if (placeName != null) {
            graphics.setClip(0, 0, 240, 320);
            DrawUtil.drawOutlinedText(graphics, placeName, 240 - GameMain.font.stringWidth(placeName), 2, 0xFFFFFF, 0);
        }
        if (particlesOn) {
            particleField.render(graphics);
            if (randomFlash && DrawUtil.random(0, 100) % 100 < 3) {
                flashCount = 2;
                flashing = true;
            }
        }
        if (sunlightOn) DrawUtil.drawImage(graphics, sunlightImage, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        if (wiping) {
            fadeStep -= wipeSpeed;
            if (fadeIn) {
                graphics.fillRect(0, 0, fadeStep, 320);
                graphics.fillRect(fadeStep + 3, 0, 8, 320);
                graphics.fillRect(fadeStep + 11 + 6, 0, 4, 320);
            } else {
                graphics.fillRect(0, 0, 240 - fadeStep, 320);
                graphics.fillRect(240 - fadeStep + 3, 0, 8, 320);
                graphics.fillRect(240 - fadeStep + 11 + 4 + 2, 0, 4, 320);
            }
            if (fadeStep < 0) {
                if (!fadeIn) letterbox = false;
                GameMain.setScriptState(0);
                wiping = false;
            }
        }
        if (letterbox) {
            graphics.fillRect(0, 0, 240, 50);
            graphics.fillRect(0, 270, 240, 50);
        }
        if (flashing) {
            if (flashCount % 2 == 0) {
                graphics.setColor(0xFFFFFF);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (flashCount > 0) {
                flashCount--;
            } else flashing = false;
        }
    }

    private void updateCamera() {
        int camX = focusSprite.x - 120;
        int camY = focusSprite.y - 160;
        if (camX < 0) camX = 0;
        else if (camX > map.pixelWidth - 240) camX = map.pixelWidth - 240;
        if (camY < 0) camY = 0;
        else if (camY > map.pixelHeight - 320) camY = map.pixelHeight - 320;
        if (map.pixelWidth < 240) camX = (map.pixelWidth - 240) / 2;
        if (map.pixelHeight < 320) camY = (map.pixelHeight - 320) / 2;
        GameMain.cameraX = camX;
        GameMain.cameraY = camY;
    }

    final boolean loadScript(String name) {
        scriptState = 1;
        scriptPointer = 0;
        scriptDelay = 0;
        if (name == null) return false;
        if (name.trim().length() <= 0) return false;
        GameMain.currentScene = name;
        final DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/script" + name));
        scriptLines.removeAllElements();
        try {
            while (true) {
                scriptLines.addElement(dis.readUTF());
            }
        } catch (EOFException ignored) {
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // count the lines before the first 0x05 marker line
        int idx = 0;
        for (int i = 0; i < scriptLines.size(); i++) {
            final String token = (String) scriptLines.elementAt(i);
            if (token.compareTo(String.valueOf('\u0005')) == 0) break;
            idx++;
        }
        loadingLineCount = idx;
        scriptProgress = 0;
        try { dis.close(); } catch (IOException ex) { ex.printStackTrace(); }
        scriptState = 0;
        return true;
    }

    private void updateScript() {
        if (scriptState == 0) {
            if (scriptDelay > 0) {
                scriptDelay--;
            } else if (scriptPointer < scriptLines.size()) {
                runScriptLine((String) scriptLines.elementAt(scriptPointer));
                scriptPointer++;
                scriptProgress = scriptPointer;
            } else {
                scriptState = 2;
                scriptLines.removeAllElements();
                DrawUtil.cleanup();
            }
        }
    }

    private static String getField(String line, int idx) {
        try {
            String body = line.substring(1, line.length()).trim();
            if (body.length() <= 0) return null;
            String csv = body + ",";
            if (getToken(csv, idx, ",").equals("")) return null;
            return getToken(csv, idx, ",");
        } catch (Exception ex) {
            return null;
        }
    }

    private boolean getBoolArg(String line, int idx) {
        try {
            return getField(line, idx).toLowerCase().compareTo("true") == 0;
        } catch (Exception ex) {
            return false;
        }
    }

    private int getIntArg(String line, int idx) {
        try {
            String key = getField(line, idx).trim();
            if (findVarIndex(key) >= 0) return getVar(key);
            return parseInt(getField(line, idx));
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String getToken(String input, int idx, String delim) {
        if (idx <= 0) return null;
        int start = 0;
        int end = 0;
        for (int i = 0; i < idx; i++) {
            if (i == 0) start = end; else start = end + delim.length();
            if (start >= input.length()) return null;
            end = input.indexOf(delim, start);
        }
        if (end == -1) return input.substring(start).trim();
        return input.substring(start, end).trim();
    }

    private static int findVarIndex(String key) {
        for (int i = 0; i < varCount; i++) {
            try {
                final String token = varNames[i];
                if (token.toLowerCase().compareTo(key.toLowerCase()) != 0) continue;
                return i;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -1;
    }

    private static int getVar(String key) {
        for (int i = 0; i < varCount; i++) {
            final String token = varNames[i];
            if (token.toLowerCase().compareTo(key.toLowerCase()) == 0) return varValues[i];
        }
        return 0;
    }

    private static int parseInt(String value) {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private static void setVar(String key, int value) {
        varValues[findVarIndex(key)] = value;
    }

    private static boolean evalCondition(String condition) {
        String leftKey = null;
        int splitIndex = 0;
        int opIndex = 0;
        // "]" stands for >= and "[" for <=
        final String[] operators = { "<", "=", ">", "!", "]", "[" };
        for (int i = 0; i < operators.length; i++) {
            splitIndex = condition.indexOf(operators[i]);
            if (splitIndex >= 0) {
                opIndex = i;
                break;
            }
        }
        if (splitIndex < 0) return false;
        leftKey = condition.substring(0, splitIndex);
        int leftVal = getVar(leftKey);
        String rightKey = condition.substring(splitIndex + 1, condition.length());
        int rightVal = getVar(rightKey);
        if (getVar(rightKey) == 0) rightVal = parseInt(condition.substring(splitIndex + 1, condition.length()));
        switch (opIndex) {
            case 1: if (leftVal != rightVal) return false; break;
            case 3: if (leftVal == rightVal) return false; break;
            case 2: if (leftVal <= rightVal) return false; break;
            case 4: if (leftVal < rightVal) return false; break;
            case 0: if (leftVal >= rightVal) return false; break;
            case 5: if (leftVal > rightVal) return false; break;
        }
        return true;
    }

    private boolean evalExpression(String expr) {
        final int andPos = expr.indexOf("&&");
        final int orPos = expr.indexOf("||");
        String left = "";
        String right = "";
        if (andPos > 0) {
            left = expr.substring(0, andPos).trim();
            right = expr.substring(andPos + 2, expr.length()).trim();
        }
        if (orPos > 0) {
            left = expr.substring(0, orPos).trim();
            right = expr.substring(orPos + 2, expr.length()).trim();
        }
        if (andPos > 0) {
            if (evalCondition(left) && evalCondition(right)) return true;
            return false;
        }
        if (orPos > 0) {
            if (evalCondition(left) || evalCondition(right)) return true;
            return false;
        }
        return evalCondition(expr);
    }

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
                    int varIndex = findVarIndex(getToken(expr, 1, "="));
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
                        int leftVal;
                        if ((leftVal = getVar(left)) == 0) {
                            leftVal = parseInt(left);
                        }
                        int rightVal;
                        if ((rightVal = getVar(right)) == 0) {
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
                        setVar(varNames[varIndex], result);
                        break;
                    }
                    String tail = expr.substring(eqPos + 1, expr.length()).trim();
                    if (findVarIndex(tail) >= 0) {
                        setVar(varNames[varIndex], getVar(tail));
                    } else {
                        setVar(varNames[varIndex], parseInt(tail));
                    }
                    break;
                }

            case '\u0004':
                 {
                    setState((byte) 4);
                    placeName = getField(cmd, 1);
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
                    for (int j = scriptPointer + 1; j < scriptLines.size() && ((String) scriptLines.elementAt(j)).compareTo(String.valueOf('\u0007')) != 0; j = scriptPointer + 1) {
                        scriptPointer = j;
                        runScriptLine((String) scriptLines.elementAt(j));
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

                    if (party.size() > 1) {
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
                    setSpriteMove(findSprite(getField(cmd, 1)), getBoolArg(cmd, 2), getIntArg(cmd, 3), getIntArg(cmd, 4));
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
                    openShopBuy(getIntArg(cmd, 1), shopTable[getIntArg(cmd, 2)]);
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
                    setScriptState(1);
                    battleScreen.start(false);
                    break;
                }

            case '&':
                 {
                    BattleScene.battleBackgroundName = getField(cmd, 1);
                    break;
                }

            case '\'':
                 {
                    startBossBattle(getIntArg(cmd, 1), getIntArg(cmd, 2), getIntArg(cmd, 3), getField(cmd, 4), getField(cmd, 5), getIntArg(cmd, 6));
                    break;
                }

            case '(':
                 {
                    resetGame();
                    break;
                }

            case ')':
                 {
                    findSprite(getField(cmd, 1)).setSpeed(getIntArg(cmd, 2));
                    break;
                }

            case '*':
                 {
                    hero.setSpeed(getIntArg(cmd, 1));
                    break;
                }

            case '+':
                 {
                    findSprite(getField(cmd, 1)).kind = (byte) getIntArg(cmd, 2);
                    break;
                }

            case ',':
                 {
                    setVar("KEY", getVar("KEY") + getIntArg(cmd, 1));
                    break;
                }

            case '-':
                 {
                    String v;
                    if (!(v = getField(cmd, 1)).equals(mapMusic)) {
                        mapMusic = v;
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
                    flashCount = getIntArg(cmd, 1);
                    flashing = true;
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
                    Actor actor = findSprite(getField(cmd, 1));
                    actor.x = getIntArg(cmd, 2);
                    actor.y = getIntArg(cmd, 3);
                    break;
                }

            case '3':
                 {
                    Actor actor = findSprite(getField(cmd, 1));
                    actor.playAnimation(getIntArg(cmd, 2), getIntArg(cmd, 3), getIntArg(cmd, 4));
                    int duration = actor.animation.actions[actor.action].frameCount * getIntArg(cmd, 3);
                    if (activeSpriteTimer < duration) {
                        activeSpriteName = actor.name;
                        activeSpriteTimer = duration;
                    }
                    setScriptState(1);
                    break;
                }

            case '4':
                 {
                    hideMap = getBoolArg(cmd, 1);
                    break;
                }

            case '5':
                 {
                    map.setTileWalkable(getIntArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));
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
                    cameraTarget.x = getIntArg(cmd, 1);
                    cameraTarget.y = getIntArg(cmd, 2);
                    focusSprite = cameraTarget;
                    break;
                }

            case '9':
                 {
                    startShaking();
                    break;
                }

            case ':':
                 {
                    particlesOn = getBoolArg(cmd, 1);
                    randomFlash = getBoolArg(cmd, 2);
                    break;
                }

            case ';':
                 {
                    moveSprite(hero, getIntArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));
                    break;
                }

            case '<':
                 {
                    disableEncounters();
                    break;
                }

            case '=':
                 {
                    enableEncounters();
                    break;
                }

            case '>':
                 {
                    setSunlight(getBoolArg(cmd, 1));
                    break;
                }

            case '?':
                 {
                    Actor actor = findSprite(getField(cmd, 1));
                    setVar("POSX", actor.x);
                    setVar("POSY", actor.y);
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
                    setVar(getField(cmd, 1), DrawUtil.random(getIntArg(cmd, 2), getIntArg(cmd, 3)));
                    break;
                }

            case 'D':
                 {
                    setVar("LV", characters[0].level);
                    break;
                }

            case 'E':
                 {
                    setVar("MONEY", inventory.money);
                    break;
                }

            case 'F':
                 {
                    levelTo(getIntArg(cmd, 1), getIntArg(cmd, 2));
                    break;
                }

            case 'G':
                 {
                    BattleScene.fixedMonsterSet = true;
                    break;
                }
        }
    }

    static void setScriptState(int number) {
        scriptState = number;
    }

    // Script op '9': updateGame runs the map's shake timer down, then clears the flag.
    private void startShaking() {
        shaking = true;
    }

    // Script ops '<' and '=': map encounters and monster chases stop, and start again.
    private void disableEncounters() {
        encountersOff = true;
    }

    private void enableEncounters() {
        encountersOff = false;
    }

    private void restoreSavedState() {
        if (restorePending) {
            restorePending = false;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            hero.x = savedHeroX;
            hero.y = savedHeroY;
            hero.direction = savedHeroDirection;
            for (int idx = 0; idx < heroHistory.length; idx++) {
                heroHistory[idx][0] = hero.x;
                heroHistory[idx][1] = hero.y;
                heroHistory[idx][2] = hero.direction;
            }

            if (party.size() > 1) {
                for (int idx = 0; idx < followers.size(); idx++) {
                    ((Actor) followers.elementAt(idx)).x = hero.x;
                    ((Actor) followers.elementAt(idx)).y = hero.y - 1;
                    ((Actor) followers.elementAt(idx)).direction = hero.direction;
                }

            }
        }
        setState((byte) 5);
    }

    private Actor addSprite(String name, int index, int pose, String img, int x, int y) {
        setScriptState(1);
        Actor sprite = new Actor(actors[index]);
        if (pose < 4) {
            sprite.direction = (byte) pose;
        } else {
            sprite.setAction(pose);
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
        setScriptState(0);
        return sprite;
    }

    private void loadScene(String scene) {
        cellScripts.removeAllElements();
        clearObjects();
        sceneScript = currentScene;
        if (map == null) {
            map = new TileMap(240, 320);
        }
        map.loadMap(scene, true);
        sprites.addElement(hero);
        fillBlack = false;
        fillWhite = false;
        shaking = false;
        hideMap = false;
        flashing = false;
        particlesOn = false;
        sunlightOn = false;
        if (sunlightImage != null) {
            sunlightImage = null;
        }
        flashCount = 0;
        wiping = false;
        letterbox = false;
        focusSprite = hero;
    }

    private static void removeSpritesNamed(String name) {
        for (int i = 0; i < sprites.size(); i++) {
            if (((Actor) sprites.elementAt(i)).name.equals(name)) {
                sprites.removeElementAt(i--);
            }
        }

    }

    private void moveSprite(Actor sprite, int direction, int time, boolean repeat) {
        sprite.moveDirection = (byte) direction;
        sprite.moveStep = 0;
        sprite.moveFrames = time / sprite.frameTime;
        sprite.moving = true;
        sprite.loopMove = repeat;
        if (activeSpriteTimer < sprite.moveFrames) {
            activeSpriteName = sprite.name;
            activeSpriteTimer = sprite.moveFrames;
        }
        setScriptState(1);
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

    private static void setSpriteMove(Actor actor, boolean lockDirection, int direction, int time) {
        if (lockDirection) {
            actor.lockDirection = true;
            actor.moving = true;
        } else {
            actor.lockDirection = false;
            actor.moving = false;
        }
        actor.moveDirection = direction;
        actor.moveFrames = time / actor.frameTime;
        actor.moveStep = 0;
    }

    private void showDialog(String who, String text, String action, int actionIdx, boolean mirror, int emoteAction) {
        dialogTopLine = 0;
        dialogText.wrapText(text, 206);
        dialogText.scrollMode = 1;
        dialogText.doneCount = 0;
        dialogText.typedIndex = 0;
        dialogText.charCounter = 0;
        mirrored = mirror;
        if (action == null) {
            portraitName = null;
        } else {
            portraitName = action;
            portraitSprite.load(action, action, null);
            portraitSprite.setAction(actionIdx);
        }
        setState((byte) 6);
        setScriptState(1);
        Actor speaker;
        if (who != null) {
            if (who.equals("主角")) {
                speakerName = hero.name;
            } else {
                speakerName = who;
            }
            if ((speaker = findSprite(who)) != null) {
                if (emoteAction == -1) {
                    emoteShown = false;
                } else {
                    emoteShown = true;
                    emoteSprite.action = (byte) emoteAction;
                    emoteSprite.frame = 0;
                    emoteSprite.x = speaker.x;
                    emoteSprite.y = speaker.top;
                }
            }
        } else {
            speakerName = null;
        }
    }

    private void startFade(boolean reveal, boolean hold) {
        wiping = true;
        fadeIn = reveal;
        fadeStep = 240;
        letterbox = hold;
        fillBlack = false;
        fillWhite = false;
        setScriptState(1);
    }

    private void setLabel(int column, int row, String text) {
        int found = 0;
        if (text == null) {
            text = "";
        }
        for (int i = 0; i < cellScripts.size(); i++) {
            LabelEntry entry;
            if ((entry = (LabelEntry)cellScripts.elementAt(i)).column != column || entry.row != row) {
                continue;
            }
            found = 1;
            if (text.length() == 0) {
                cellScripts.removeElementAt(i);
            } else {
                entry.text = text;
            }
            break;
        }

        if (found == 0 && text.length() > 0) {
            cellScripts.addElement(new LabelEntry(column, row, text));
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
                pageTextX = (DW - textW) / 2;
                pageTextY = ((DH - textH) / 2) - 10;
            } else {
                pageTextX = 10;
                if (textH > DH - 30) {
                    pageTextY = 10;
                    dialogPanel.setScrolling(0, 16776960, 201759, DH - 30);
                } else {
                    pageTextY = ((DH - textH) / 2) - 10;
                    dialogPanel.setTyping(1, 16776960, 201759, 3);
                }
            }
        } else if (textW < dialoW) {
            pageTextX = (DW - textW) / 2;
            pageTextY = dialogImage.getHeight() + 10 + 10;
        } else {
            pageTextX = 10;
            if (textH > DH - 30 - dialogImage.getHeight()) {
                pageTextY = dialogImage.getHeight() + 10 + 10;
                dialogPanel.setScrolling(0, 16776960, 16777215, DH - dialogImage.getHeight() - 30);
            } else {
                pageTextY = dialogImage.getHeight() + 10 + 10;
                dialogPanel.setPlain(0, 16776960, 16777215);
            }
        }
        dialogPanel.lines = dialogPanel.wrapText(text, dialoW);
    }

    public final void showMessage(String text, int time, boolean enqueue) {
        if (enqueue) {
            logLines.addElement(text);
        }
        String token = (String) logLines.elementAt(0);
        messageDuration = time;
        messageElapsed = 0;
        messagePanel.setPlain(0, 16777215, 201759);
        messagePanel.wrapText(token, 240 - boxX * 2);
        int textW = messagePanel.measureWidth(token);
        int textH = messagePanel.getContentHeight();
        if (textW < 240 - boxX * 2) {
            messageX = (240 - textW) / 2;
            messageY = (320 - messagePanel.lineAdvance) / 2;
            messageWidth = textW;
            messageHeight = messagePanel.lineAdvance;
        } else if (textH < 320 - 2 * messagePanel.lineAdvance) {
            messageX = (240 - (240 - boxX * 2)) / 2;
            messageY = (320 - textH) / 2;
            messageWidth = 240 - boxX * 2;
            messageHeight = textH;
        } else {
            messageX = boxX;
            messageY = boxY;
            messageWidth = 240 - boxX * 2;
            messageHeight = 320 - boxY * 2;
            messagePanel.setScrolling(2, 16777215, 201759, messageHeight);
        }
        keyHint.x = 120;
        keyHint.y = messageY + messageHeight + 10 - 3;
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

    private String getLabel(int column, int row) {
        for (int i = 0; i < cellScripts.size(); i++) {
            LabelEntry entry;
            if ((entry = (LabelEntry)cellScripts.elementAt(i)).column == column && entry.row == row) {
                return entry.text;
            }
        }

        return null;
    }

    private static int calcExpNeeded(int level) {
        if (level == maxLevel) {
            return 0;
        } else {
            return (level * 15 + 10) * (2 + level * level / 64);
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

    /**
     * Joining records the role even if no sprite by that name exists. A found sprite gets kind 4
     * and follows. Leaving changes only the roster.
     */
    private void setPartyMember(int roleId, boolean join) {
        if (join) {
            ItemSlot slot;
            (slot = new ItemSlot()).id = roleId;
            party.addElement(slot);
            Actor sprite;
            if ((sprite = findSprite(actors[roleId].name)) != null) {
                sprite.kind = 4;
                this.followers.addElement(sprite);
                return;
            }
            System.out.println("要加入队伍的角色不存在");
        } else {
            for (int i = 0; i < party.size(); i++) {
                if (((ItemSlot) party.elementAt(i)).id == roleId) {
                    party.removeElementAt(i);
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
            this.showMessage("<653d03>" + this.characters[index].name + "^的技能" + "《" + "<653d03>" + skillDefs[skillId].name + "》" + "升级了", 0, true);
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
            this.showMessage("<2beeb7>" + this.characters[index].name + "^ 遗忘了:" + "<e6582d>" + skillDefs[skillId].name, 0, true);
        }

    }

    /**
     * Relies on the known skills being packed into the first skillCount entries.
     */
    private String[] getSkillNames(int roleId) {
        int index = this.findPartyIndex(roleId);
        String[] names = new String[this.characters[index].skillCount];

        for (int i = 0; i < names.length; i++) {
            names[i] = skillDefs[this.characters[index].skillIds[i]].name;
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
                unit.maxMp += equipDefs[equipId].mp;
                unit.attack += equipDefs[equipId].attack;
                unit.defense += equipDefs[equipId].defense;
                unit.magicAttack += equipDefs[equipId].magicAttack;
                unit.magicDefense += equipDefs[equipId].magicDefense;
                unit.speed += equipDefs[equipId].speed;
                unit.crit += equipDefs[equipId].crit;
                // setEquip 0 means no set, so entry 0 of equipDefs can never act as a set. The
                // set's own stats are added once, when all its pieces are worn.
                if (equipDefs[equipId].setEquip != 0 && this.hasSetPieces(roleId, equipDefs[equipId].setEquip)) {
                    unit.maxHp += equipDefs[equipDefs[equipId].setEquip].hp;
                    unit.maxMp += equipDefs[equipDefs[equipId].setEquip].mp;
                    unit.attack += equipDefs[equipDefs[equipId].setEquip].attack;
                    unit.defense += equipDefs[equipDefs[equipId].setEquip].defense;
                    unit.magicAttack += equipDefs[equipDefs[equipId].setEquip].magicAttack;
                    unit.magicDefense += equipDefs[equipDefs[equipId].setEquip].magicDefense;
                    unit.speed += equipDefs[equipDefs[equipId].setEquip].speed;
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
            unit.maxMp -= equipDefs[this.characters[index].equipSlots[slot]].mp;
            unit.attack -= equipDefs[this.characters[index].equipSlots[slot]].attack;
            unit.defense -= equipDefs[this.characters[index].equipSlots[slot]].defense;
            unit.magicAttack -= equipDefs[this.characters[index].equipSlots[slot]].magicAttack;
            unit.magicDefense -= equipDefs[this.characters[index].equipSlots[slot]].magicDefense;
            unit.speed -= equipDefs[this.characters[index].equipSlots[slot]].speed;
            unit.crit -= equipDefs[this.characters[index].equipSlots[slot]].crit;
            // Taking off any set piece drops whatever bonus slot 4 holds and clears it.
            if (equipDefs[this.characters[index].equipSlots[slot]].setEquip != 0 && this.characters[index].equipSlots[4] != -1) {
                unit.maxHp -= equipDefs[this.characters[index].equipSlots[4]].hp;
                unit.maxMp -= equipDefs[this.characters[index].equipSlots[4]].mp;
                unit.attack -= equipDefs[this.characters[index].equipSlots[4]].attack;
                unit.defense -= equipDefs[this.characters[index].equipSlots[4]].defense;
                unit.magicAttack -= equipDefs[this.characters[index].equipSlots[4]].magicAttack;
                unit.magicDefense -= equipDefs[this.characters[index].equipSlots[4]].magicDefense;
                unit.speed -= equipDefs[this.characters[index].equipSlots[4]].speed;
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
     * Type 1 counts items held in the inventory. Type 2 reads kills from the matching killQuests
     * record and shows 0 if none is found.
     */
    private static String describeQuest(int questId) {
        String text = "" + "<ffff00>" + missions[questId].info + "^";
        int i;
        if (missions[questId].requirements != null) {
            if (missions[questId].type == 1) {
                text = text + "\n<00aeff>需要物品:" + "^";

                for (i = 0; i < missions[questId].requirements.length / 2; i++) {
                    text = text + "\n" + consumableTemplates[missions[questId].requirements[i * 2]].name + ":" + inventory.countItem(missions[questId].requirements[i * 2]) + "/" + missions[questId].requirements[i * 2 + 1];
                }
            } else if (missions[questId].type == 2) {
                text = text + "\n<00aeff>杀死怪物:" + "^";

                for (i = 0; i < missions[questId].requirements.length / 2; i++) {
                    int killed = 0;

                    for (int j = 0; j < killQuests.size(); j++) {
                        if (((ItemSlot) killQuests.elementAt(j)).id == questId) {
                            killed = ((ItemSlot) killQuests.elementAt(j)).progress[i];
                        }
                    }

                    text = text + "\n" + fightNpcs[missions[questId].requirements[i * 2]].name + ":" + killed + "/" + missions[questId].requirements[i * 2 + 1];
                }
            }
        }

        // The header appears only when a quest gives gold, exp, items and equipment together.
        if (missions[questId].rewardExp != 0 && missions[questId].rewardGold != 0 && missions[questId].rewardItems != null && missions[questId].rewardEquips != null) {
            text = text + "\n<0cf9ff>任务奖励^";
        }

        if (missions[questId].rewardGold != 0) {
            text = text + "\n<ffff00>金钱:^" + missions[questId].rewardGold;
        }

        if (missions[questId].rewardExp != 0) {
            text = text + "\n<ffff00>经验:^" + missions[questId].rewardExp;
        }

        if (missions[questId].rewardItems != null) {
            text = text + "\n<ffff00>奖励道具:^";

            for (i = 0; i < missions[questId].rewardItems.length / 2; i++) {
                text = text + "\n" + consumableTemplates[missions[questId].rewardItems[i * 2]].name + "*" + missions[questId].rewardItems[i * 2 + 1];
            }
        }

        if (missions[questId].rewardEquips != null) {
            text = text + "\n<ffff00>奖励装备:^";

            // rewardEquips holds plain ids, one copy each, unlike the paired rewardItems.
            for (i = 0; i < missions[questId].rewardEquips.length; i++) {
                text = text + "\n" + EquipData.qualityTags[equipDefs[missions[questId].rewardEquips[i]].quality] + equipDefs[missions[questId].rewardEquips[i]].name + "^";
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
                unit.maxHp += levelUps[this.characters[index].growthId].hp;
                this.characters[index].hp = this.characters[index].maxHp;
                unit.maxMp += levelUps[this.characters[index].growthId].mp;
                this.characters[index].mp = this.characters[index].maxMp;
                unit.attack += levelUps[this.characters[index].growthId].attack;
                unit.defense += levelUps[this.characters[index].growthId].defense;
                unit.magicAttack += levelUps[this.characters[index].growthId].magicAttack;
                unit.magicDefense += levelUps[this.characters[index].growthId].magicDefense;
                unit.crit += levelUps[this.characters[index].growthId].crit;
                unit.speed += levelUps[this.characters[index].growthId].speed;
                this.characters[index].exp = 0;
                this.characters[index].expToNext = calcExpNeeded(this.characters[index].level + 1);
                if (notify) {
                    this.showMessage(this.characters[index].name + "升至" + this.characters[index].level, 0, true);
                }
            } else {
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
        this.levelUp(roleId, level - this.characters[index].level, false);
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
        if (skillDefs[skillId].nextSkillId != -1) {
            int index = this.findPartyIndex(roleId);

            for (int i = 0; i < this.characters[index].skillProgress.length; i++) {
                if (this.characters[index].skillIds[i] == skillId) {
                    this.characters[index].skillProgress[i] += 3;
                    // a fully trained skill is replaced by its next stage
                    if (this.characters[index].skillProgress[i] > skillDefs[this.characters[index].skillIds[i]].progressNeeded - 1) {
                        int oldSkill = this.characters[index].skillIds[i];
                        // Learning before forgetting inserts the next stage with progress 0, then
                        // packs the list again.
                        this.learnSkill(roleId, skillDefs[this.characters[index].skillIds[i]].nextSkillId, true);
                        this.forgetSkill(roleId, oldSkill, false);
                    }
                }
            }

        }
    }

    /**
     * Priority quests go to the front of acceptedQuests with count 1, the rest to the back. Kill quests
     * also get a progress record with one counter per requirement pair.
     */
    private static void addQuest(int questId, boolean priority) {
        ItemSlot quest = new ItemSlot();
        quest.id = questId;
        if (priority) {
            quest.count = 1;
            if (acceptedQuests.size() != 0) {
                acceptedQuests.insertElementAt(quest, 0);
            } else {
                acceptedQuests.addElement(quest);
            }
        } else {
            acceptedQuests.addElement(quest);
        }

        if (missions[questId].type == 2) {
            ItemSlot killProgress = new ItemSlot();
            killProgress.id = questId;
            killProgress.progress = new int[missions[questId].requirements.length / 2];
            killQuests.addElement(killProgress);
        }

    }

    /**
     * Grants gold, then exp to every party member, then items and equipment. After that it takes
     * the required items and drops the quest's progress record and list entry.
     */
    private void applyQuestReward(int questId) {
        int i;
        if (missions[questId].rewardGold != 0) {
            inventory.money += missions[questId].rewardGold;
            this.showMessage("得到金钱：" + missions[questId].rewardGold, 0, true);
        }

        if (missions[questId].rewardExp != 0) {
            this.showMessage("得到经验：" + missions[questId].rewardExp, 0, true);

            for (i = 0; i < party.size(); i++) {
                this.addExp(((ItemSlot) party.elementAt(i)).id, missions[questId].rewardExp);
            }
        }

        if (missions[questId].rewardItems != null) {
            for (i = 0; i < missions[questId].rewardItems.length / 2; i++) {
                this.grantConsumable(missions[questId].rewardItems[i * 2], missions[questId].rewardItems[i * 2 + 1]);
            }
        }

        if (missions[questId].rewardEquips != null) {
            for (i = 0; i < missions[questId].rewardEquips.length; i++) {
                this.grantEquipment(missions[questId].rewardEquips[i], 1);
            }
        }

        if (missions[questId].type == 1 && missions[questId].requirements != null) {
            for (i = 0; i < missions[questId].requirements.length / 2; i++) {
                inventory.removeConsumable(missions[questId].requirements[i * 2], missions[questId].requirements[i * 2 + 1]);
            }
        }

        if (missions[questId].type == 2) {
            for (i = 0; i < killQuests.size(); i++) {
                if (((ItemSlot) killQuests.elementAt(i)).id == questId) {
                    killQuests.removeElementAt(i);
                }
            }
        }

        for (i = 0; i < acceptedQuests.size(); i++) {
            if (((ItemSlot) acceptedQuests.elementAt(i)).id == questId) {
                acceptedQuests.removeElementAt(i);
            }
        }

    }

    /**
     * Besides returning the result, stores 1 or 0 under the ISMISSION command entry. A quest with
     * no requirements always passes. An unknown type returns false with the entry left at 0.
     */
    private static boolean canCompleteQuest(int questId) {
        int commandIndex = findVarIndex("ISMISSION");
        setVar(varNames[commandIndex], 0);
        if (missions[questId].requirements == null) {
            setVar(varNames[commandIndex], 1);
            return true;
        } else {
            int i;
            if (missions[questId].type == 1) {
                for (i = 0; i < missions[questId].requirements.length / 2; i++) {
                    if (inventory.countItem(missions[questId].requirements[i * 2]) < missions[questId].requirements[i * 2 + 1]) {
                        setVar(varNames[commandIndex], 0);
                        return false;
                    }
                }

                setVar(varNames[commandIndex], 1);
                return true;
            } else if (missions[questId].type == 2) {
                ItemSlot killProgress = new ItemSlot();

                for (i = 0; i < killQuests.size(); i++) {
                    if (((ItemSlot) killQuests.elementAt(i)).id == questId) {
                        killProgress = (ItemSlot) killQuests.elementAt(i);
                    }
                }

                for (i = 0; i < missions[questId].requirements.length / 2; i++) {
                    if (killProgress.progress[i] < missions[questId].requirements[i * 2 + 1]) {
                        setVar(varNames[commandIndex], 0);
                        return false;
                    }
                }

                setVar(varNames[commandIndex], 1);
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

    private void handleInput() {
        switch (gameState) {
            case 1: // 标题页
                // The title soft keys set the same musicOn flag that the music menu uses. Left
                // soft sets it true; right soft, select and key 4 set it false.
                if (KeyInput.isPressed(KeyInput.FIRE, true) || KeyInput.isRightSoft() || KeyInput.isPressed(KeyInput.LEFT, true)) {
                    musicOn = false;
                    initResources();
                } else if (KeyInput.isLeftSoft()) {
                    musicOn = true;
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
                            slotMenuSaves = false;
                            setState((byte) 17);
                            break;
                        case 4: // 打开/关闭音乐
                            if (musicMenu == null) {
                                musicMenu = new ListMenu();
                                String[] ynItems = {"\u6253\u5f00\u97f3\u4e50", "\u5173\u95ed\u97f3\u4e50"}; // 打开音乐, 关闭音乐
                                musicMenu.setItems(ynItems, ynItems.length, 128, false);
                                musicMenu.setPosition((240 - musicMenu.totalWidth) / 2, (320 - musicMenu.height) / 2);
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
                if (scriptState != 2) break;

                // Exactly one direction flag is kept set.
                if (KeyInput.isUp()) {
                    dirRight = dirLeft = dirDown = false;
                    hero.face(0);
                    dirUp = true;
                } else if (KeyInput.isDown()) {
                    dirRight = dirLeft = dirUp = false;
                    hero.face(1);
                    dirDown = true;
                } else if (KeyInput.previousPressed()) {
                    dirRight = dirDown = dirUp = false;
                    hero.face(2);
                    dirLeft = true;
                } else if (KeyInput.nextPressed()) {
                    dirLeft = dirDown = dirUp = false;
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
                    if (dialogText.scrollMode == 1) {
                        dialogText.scrollMode = 0;
                        dialogText.doneCount = dialogTopLine + 2;
                    } else if (dialogTopLine < dialogText.lines.length - 2) {
                        dialogTopLine += 2;
                        dialogText.scrollMode = 1;
                        dialogText.typedIndex = 0;
                        dialogText.charCounter = 0;
                    } else {
                        // Closing hands the script state back unless the player already has control.
                        // It also drops the cached action files and releases the bag panel.
                        if (scriptState != 2) setScriptState(0);
                        setState(previousState);
                        if (portraitName != null) {
                            DrawUtil.cache.remove("/action/" + portraitName + ".p");
                        }
                        DrawUtil.cache.remove("/action/" + portraitName + ".an");
                        portraitSprite.release();
                        emoteShown = false;
                        System.gc();
                    }
                }
                break;

            case 7: // 提示
                if (KeyInput.isBack()) setState(previousState);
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
                        setState(previousState);
                    }
                }
                break;

            case 9:
                handleMenuKeys();
                // The system tab opens the save/load slot list (state 17); fill it with the slot names.
                if (gameState == 17) loadSlotNames();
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
                    setState(previousState);
                } else if (KeyInput.isAnyKey()) {
                    return;
                }
                break;

            case 11: // 音乐开关
                musicMenu.handleKeys();
                if (KeyInput.isConfirm()) {
                    // Both choices call setMusic(1). Only musicOn records whether music was
                    // chosen on (item 0) or off.
                    if (musicMenu.selected == 0) {
                        musicOn = true;
                        setMusic(1);
                    } else {
                        musicOn = false;
                        setMusic(1);
                    }
                    setState(previousState);
                } else if (KeyInput.isBack()) {
                    setState(previousState);
                }
                break;

            case 12: // 对话选择
                choiceMenu.handleKeys();
                if (KeyInput.isConfirm()) {
                    setVar("CHOICE", choiceMenu.selected);
                    loadScript(choiceTarget);
                    setState((byte) 5);
                } else if (KeyInput.isBack()) {
                    setState((byte) 5);
                }
                break;

            case 13: // 商店购买
            case 14: // 商店出售
                // shopStep is the shop sub-step: 0 is the item list, 1 is the action menu
                // (equipment only) and 2 is quantity entry. shopKind 0 selects equipment, other
                // values select consumables.
                if (shopStep == 0) {
                    shopList.handleKeys();
                    if (KeyInput.isConfirm() && shopList.count > 0) {
                        if (shopKind == 0) {
                            shopActionMenu.selected = 0;
                            shopStep = 1;
                        } else {
                            quantity = 0;
                            blinkTick = 0;
                            shopStep = 2;
                        }
                    } else if (KeyInput.isBack()) {
                        setState((byte) 12);
                    }
                } else if (shopStep == 1) {
                    shopActionMenu.handleKeys();
                    if (KeyInput.isConfirm()) {
                        switch (shopActionMenu.selected) {
                            case 0: // 选择数量
                                quantity = 0;
                                blinkTick = 0;
                                shopStep = 2;
                                break;
                            case 1: { // 查看详情
                                int idx = itemIds[shopList.selected];
                                showInfoPanel(
                                        equipDefs[idx].name,
                                        EquipData.qualityColors[equipDefs[idx].quality],
                                        EquipData.typeNames[equipDefs[idx].type],
                                        describeEquipment(idx));
                                break;
                            }
                            case 2: // 取消
                                shopStep = 0;
                                break;
                        }
                    } else if (KeyInput.isBack()) {
                        shopStep = 0;
                    }
                } else if (shopStep == 2) {
                    if (gameState == 13) {
                        // 购买
                        if (KeyInput.previousPressed()) {
                            quantity--;
                            if (quantity < 0) quantity = 0;
                        } else if (KeyInput.nextPressed()) {
                            quantity++;
                            // Buying stops at the largest quantity the money covers. At a price of
                            // 30 with 100 money the cap is 3. The break leaves the whole state
                            // switch.
                            if (quantity * itemPrices[shopList.selected] > inventory.money) {
                                quantity--;
                                break;
                            }
                        } else if (KeyInput.isConfirm()) {
                            if (shopKind == 0) {
                                grantEquipment(itemIds[shopList.selected], quantity);
                            } else {
                                grantConsumable(itemIds[shopList.selected], quantity);
                            }
                            inventory.money = inventory.money - quantity * itemPrices[shopList.selected];
                            shopStep = 0;
                        } else if (KeyInput.isBack()) {
                            shopStep = 0;
                        }
                    } else {
                        // 出售
                        if (KeyInput.previousPressed()) {
                            quantity--;
                            if (quantity < 0) quantity = 0;
                        } else if (KeyInput.nextPressed()) {
                            quantity++;
                            if (shopKind == 0) {
                                // Selling is capped at the number of that item held.
                                if (quantity > inventory.equipmentCount(itemIds[shopList.selected])) {
                                    quantity--;
                                    break;
                                }
                            } else {
                                if (quantity > inventory.countItem(itemIds[shopList.selected])) {
                                    quantity--;
                                    break;
                                }
                            }
                        } else if (KeyInput.isConfirm()) {
                            if (shopKind == 0) {
                                // Equipment priced at 0 cannot be sold; the message is shown and
                                // the sale is not made.
                                if (itemPrices[shopList.selected] == 0) {
                                    showMessage("\u8be5\u7269\u54c1\u4e0d\u80fd\u51fa\u552e", 0, true); // 该物品不能出售
                                    break;
                                }
                                inventory.removeEquipment(itemIds[shopList.selected], quantity);
                                inventory.money += itemPrices[shopList.selected] * quantity;
                            } else {
                                inventory.removeConsumable(itemIds[shopList.selected], quantity);
                                inventory.money += itemPrices[shopList.selected] * quantity;
                            }
                            shopStep = 0;
                            // 刷新出售列表
                            int[] sellIds;
                            if (shopKind == 0) {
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
                            openShopSell(shopKind, sellIds);
                            if (sellIds.length == 0) setState((byte) 12);
                        } else if (KeyInput.isBack()) {
                            shopStep = 0;
                        }
                    }
                }
                break;

            case 15:
                battleScreen.handleInput();
                break;

            case 17: // 存档/读档
                slotMenu.handleKeys();
                if (KeyInput.isConfirm()) {
                    // slotMenuSaves false means this slot list loads a game, and true means it saves.
                    // The main menu clears it before opening the list.
                    if (!slotMenuSaves) {
                        if (hasSave(slotMenu.selected)) {
                            releaseResources();
                            startGame(true, slotMenu.selected);
                        } else {
                            System.out.println("\u6ca1\u6709\u5b58\u6863"); // 没有存档
                        }
                    } else {
                        saveGame(slotMenu.selected);
                        saveSlotNames();
                        setState(previousState);
                        showMessage("\u4fdd\u5b58\u6210\u529f", 0, true); // 保存成功
                    }
                } else if (KeyInput.isBack()) {
                    setState(previousState);
                }
                break;

            case 18: // 操作方法
                if (KeyInput.isUp()) scrollRequest = 1;
                else if (KeyInput.isDown()) scrollRequest = 2;
                if (KeyInput.isBack()) setState(previousState);
                break;

            case 19: // 客服信息
                if (KeyInput.isUp()) scrollRequest = 1;
                else if (KeyInput.isDown()) scrollRequest = 2;
                if (KeyInput.isBack()) setState(previousState);
                break;

            case 20:
                if (KeyInput.isBack()) {
                    // Music is restored only when musicOn is set. The movement flags are cleared
                    // so the hero does not keep walking after the state closes.
                    if (musicOn) setMusic(musicTrack);
                    dirLeft = dirRight = dirDown = dirUp = false;
                    setState(previousState);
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

        switch (gameState) {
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
            cardFrame++;
            // This is an equality test, so cardFrame must be below cardFrames when this state
            // starts or it never returns.
            if (cardFrame == cardFrames) {
                setState(previousState);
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

            // scriptState 2 means the player has control. Only then are nearby NPCs looked for and
            // pending scenes run.
            if (scriptState == 2) {
                // 检测附近可交互角色
                nearbyNpc = null;
                for (int i = 0; i < sprites.size(); i++) {
                    Actor actor = (Actor) sprites.elementAt(i);
                    if (!actor.equals(hero) && actor.kind == 1 && actor.script != null) {
                        if (DrawUtil.intersects(hero.x, hero.y, hero.width, hero.height,
                                actor.x - 20, actor.y - 20, actor.width + 40, actor.height + 40)) {
                            nearbyNpc = actor;
                            emoteShown = true;
                            emoteSprite.action = 0;
                            emoteSprite.x = nearbyNpc.x + nearbyNpc.width / 2 - 6;
                            emoteSprite.y = nearbyNpc.top - 2;
                        }
                    }
                }
                if (nearbyNpc == null) emoteShown = false;
            }

            // 重置所有角色的移动标志
            for (int i = 0; i < sprites.size(); i++) {
                Actor actor = (Actor) sprites.elementAt(i);
                actor.moved = false;
            }

            // 玩家可操作时
            if (scriptState == 2) {
                walkHeldDirection();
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
                        } else if (nearbyNpc != actor || scriptState == 2) {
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
                            setScriptState(0);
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
                            activeSpriteName = null;
                            activeSpriteTimer = 0;
                            setScriptState(0);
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
                        actor.face(actor.directionTo(actor.homeX, actor.homeY));
                        if (actor.aiState == 3) actor.aiState = 1;
                    }

                    // 发现玩家
                    if (!encountersOff && actor.aiState < 2 && actor.canSee(hero) && actor.isInRange(hero)) {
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
                        if (actor.aiTimer > 2000 / frameMillis) {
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
                        if (actor.aiTimer > (10 + DrawUtil.random(0, 10)) * 1000 / frameMillis) {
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
                        if (actor.aiTimer > 300 / frameMillis) {
                            actor.aiTimer = 0;
                            actor.aiState = 3;
                        }
                        break;

                    case 3: // 追击
                        actor.face(actor.directionTo(hero.x, hero.y));
                        if (canSpriteStep(actor)) {
                            actor.move(actor.direction);
                        }
                        // The chase goes on while the hero stays in range and encountersOff is false;
                        // otherwise the actor goes back to wandering.
                        if (actor.isInRange(hero) && !encountersOff) break;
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
            for (int i = 0; i < respawnQueue.size(); i++) {
                Actor actor = (Actor) respawnQueue.elementAt(i);
                actor.respawnTimer++;
                if (actor.respawnTimer >= actor.respawnDelay) {
                    sprites.addElement(actor);
                    respawnQueue.removeElementAt(i);
                    actor.respawnTimer = 0;
                    actor.x = actor.homeX;
                    actor.y = actor.homeY;
                    actor.aiTimer = 0;
                    actor.aiState = 4;
                    i--;
                }
            }

            // 镜头平移到目标
            if (gameState == 16) {
                if (map != null) {
                    updateCamera();
                    map.setViewOffset(cameraX, cameraY);
                }
                // The pan ends only when both remaining offsets reach zero. Control then goes back
                // to map interaction with script state 0.
                if (moveDx == 0 && moveDy == 0) {
                    setScriptState(0);
                    setState((byte) 5);
                } else {
                    // Each tick moves cameraTarget by a full panStep against the sign of the
                    // remaining offset; a remainder smaller than panStep still moves a full step
                    // and then zeroes. For example, moveDx 10 with panStep 4 moves 4, 4, then 4
                    // again, 12 pixels in all.
                    if (moveDx > 0) {
                        if (moveDx >= panStep) {
                            moveDx -= panStep;
                            cameraTarget.x -= panStep;
                        } else {
                            cameraTarget.x -= panStep;
                            moveDx = 0;
                        }
                    }
                    if (moveDx < 0) {
                        if (moveDx <= -panStep) {
                            moveDx += panStep;
                            cameraTarget.x += panStep;
                        } else {
                            cameraTarget.x += panStep;
                            moveDx = 0;
                        }
                    }
                    if (moveDy > 0) {
                        if (moveDy >= panStep) {
                            moveDy -= panStep;
                            cameraTarget.y -= panStep;
                        } else {
                            cameraTarget.y -= panStep;
                            moveDy = 0;
                        }
                    }
                    if (moveDy < 0) {
                        if (moveDy <= -panStep) {
                            moveDy += panStep;
                            cameraTarget.y += panStep;
                        } else {
                            cameraTarget.y += panStep;
                            moveDy = 0;
                        }
                    }
                }
            }
            break;

        case 8: // 消息定时消失
            // messageElapsed counts elapsed milliseconds. A messageDuration of 0 never times out, so the
            // message waits for a key.
            messageElapsed += frameMillis;
            if (messageDuration > 0 && messageElapsed >= messageDuration) {
                logLines.removeElementAt(0);
                if (logLines.size() > 0) {
                    showMessage((String) logLines.elementAt(0), 0, false);
                } else {
                    setState(previousState);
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
                setState(previousState);
            }
            break;
        }

        // The shake timer of the map counts down first, then shaking clears. map must be set
        // while shaking is true.
        if (shaking) {
            if (map.shakeTime > 0) {
                map.shakeTime--;
            } else {
                shaking = false;
            }
        }

        if (particlesOn) {
            particleField.update();
        }
    }

    /**
     * Builds the rich-text skill description from skillDefs[index]. The <rrggbb> prefixes and ^ are
     * markup for the text renderer. The experience argument is not read here.
     */
    static String describeSkill(int experience, int index) {
        String skillText = "<86f14b>" + skillDefs[index].name + "^";
        // Any targetAll other than 0 is labelled as a group skill.
        if (skillDefs[index].targetAll == 0)
            skillText += "(单体)\n";
        else
            skillText += "(群体)\n";
        skillText += "<0cf9ff>消魔:" + identity(skillDefs[index].mana) + "^\n";
        // Kinds 3 and 4 get no effect line, only cost and description. Kinds 0 and 1 describe
        // physical and magic damage, and kind 2 describes healing.
        if ((skillDefs[index].type != 4) && (skillDefs[index].type != 3)) {
            if (skillDefs[index].type == 0) {
                // If baseAmount and percent are both 0, no effect sentence is added, so the cost
                // line is followed directly by the description.
                if ((skillDefs[index].baseAmount != 0) && (skillDefs[index].percent != 0))
                    skillText += "造成" + skillDefs[index].baseAmount + "点伤害附加" + skillDefs[index].percent + "%物理攻击点伤害";
                else if (skillDefs[index].baseAmount != 0)
                    skillText += "造成" + skillDefs[index].baseAmount + "点物理伤害";
                else if (skillDefs[index].percent != 0)
                    skillText += "造成" + skillDefs[index].percent + "%物理攻击点伤害";
            } else if (skillDefs[index].type == 1) {
                if ((skillDefs[index].baseAmount != 0) && (skillDefs[index].percent != 0))
                    skillText += "造成" + skillDefs[index].baseAmount + "点伤害附加" + skillDefs[index].percent + "%法术攻击点伤害";
                else if (skillDefs[index].baseAmount != 0)
                    skillText += "造成" + skillDefs[index].baseAmount + "点法术伤害";
                else if (skillDefs[index].percent != 0)
                    skillText += "造成" + skillDefs[index].percent + "%法术攻击点伤害";
            } else if (skillDefs[index].type == 2) {
                if ((skillDefs[index].baseAmount != 0) && (skillDefs[index].percent != 0))
                    skillText += "回复" + skillDefs[index].baseAmount + "点附加" + skillDefs[index].percent + "%法术攻击点生命值";
                else if (skillDefs[index].baseAmount != 0)
                    skillText += "回复" + skillDefs[index].baseAmount + "点生命值";
                else if (skillDefs[index].percent != 0)
                    skillText += "回复" + skillDefs[index].percent + "%法术攻击点生命值";
            }
        }
        skillText += "\n<ffff00>描述：" + skillDefs[index].description;
        return skillText;
    }

    /**
     * Same effect text as describeSkill, but without the name and target line. Adds an
     * experience line instead, e.g. "经验：12/50" for experience 12 and progressNeeded 50.
     */
    private static String describeSkillWithExp(int experience, int index) {
        String skillText = "";
        skillText += "<0cf9ff>消魔:" + identity(skillDefs[index].mana) + "^\n";
        skillText += "<DF06F3>经验：" + experience + "/" + skillDefs[index].progressNeeded + "^\n";
        if ((skillDefs[index].type != 4) && (skillDefs[index].type != 3)) {
            if (skillDefs[index].type == 0) {
                if ((skillDefs[index].baseAmount != 0) && (skillDefs[index].percent != 0))
                    skillText += "造成" + skillDefs[index].baseAmount + "点伤害附加" + skillDefs[index].percent + "%物理攻击点伤害";
                else if (skillDefs[index].baseAmount != 0)
                    skillText += "造成" + skillDefs[index].baseAmount + "点物理伤害";
                else if (skillDefs[index].percent != 0)
                    skillText += "造成" + skillDefs[index].percent + "%物理攻击点伤害";
            } else if (skillDefs[index].type == 1) {
                if ((skillDefs[index].baseAmount != 0) && (skillDefs[index].percent != 0))
                    skillText += "造成" + skillDefs[index].baseAmount + "点伤害附加" + skillDefs[index].percent + "%法术攻击点伤害";
                else if (skillDefs[index].baseAmount != 0)
                    skillText += "造成" + skillDefs[index].baseAmount + "点法术伤害";
                else if (skillDefs[index].percent != 0)
                    skillText += "造成" + skillDefs[index].percent + "%法术攻击点伤害";
            } else if (skillDefs[index].type == 2) {
                if ((skillDefs[index].baseAmount != 0) && (skillDefs[index].percent != 0))
                    skillText += "回复" + skillDefs[index].baseAmount + "点附加" + skillDefs[index].percent + "%法术攻击点生命值";
                else if (skillDefs[index].baseAmount != 0)
                    skillText += "回复" + skillDefs[index].baseAmount + "点生命值";
                else if (skillDefs[index].percent != 0)
                    skillText += "回复" + skillDefs[index].percent + "%法术攻击点生命值";
            }
        }
        skillText += "\n<ffff00>描述：" + skillDefs[index].description;
        return skillText;
    }

    /**
     * Starts a boss battle (script op '\''): boss monster, exp, AI pattern, start and victory
     * scripts, enemy count. All fields are filled before the state switch and start, so the
     * battle never starts with the previous call's data.
     */
    private void startBossBattle(int bossId, int bossExp, int aiType, String startScript, String victoryScript, int enemyCount) {
        battleScreen.bossId = bossId;
        battleScreen.bossExp = bossExp;
        battleScreen.bossAiType = aiType;
        battleScreen.startScript = startScript;
        battleScreen.victoryScript = victoryScript;
        battleScreen.enemyCount = enemyCount;
        setState((byte) 15);
        setScriptState(1);
        battleScreen.start(true);
    }

    /**
     * The offsets are stored negated, e.g. dx=16, dy=-8 gives moveDx=-16, moveDy=8. With
     * fromHero the camera target first jumps to the hero, so the move starts from the hero's
     * position.
     */
    private void startCameraMove(int dx, int dy, int step, boolean fromHero) {
        moveDx = -dx;
        moveDy = -dy;
        panStep = step;
        if (fromHero) {
            cameraTarget.x = hero.x;
            cameraTarget.y = hero.y;
        }
        focusSprite = cameraTarget;
        setState((byte) 16);
        setScriptState(1);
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
            sunlightOn = true;
            sunlightImage = DrawUtil.loadImage("/yangguang.png");
        } else {
            sunlightOn = false;
            sunlightImage = null;
        }
    }

    private void loadSlotNames() {
        try {
            // 初始化一个存储器
            // Opening with create=true makes the store on first run. An empty store is filled with
            // the current names by saveSlotNames.
            RecordStore rs = RecordStore.openRecordStore("DBQM", true);
            if (rs.getNumRecords() <= 0) {
                saveSlotNames();
                rs.closeRecordStore();
                return;
            }
            byte[] rd = rs.getRecord(1);
            ByteArrayInputStream byteArray = new ByteArrayInputStream(rd);
            DataInputStream dis = new DataInputStream(byteArray);
            // Reads exactly three strings in the order saveSlotNames writes them. The record has
            // no count.
            slotNames[0] = dis.readUTF();
            slotNames[1] = dis.readUTF();
            slotNames[2] = dis.readUTF();

            dis.close();
            rs.closeRecordStore();
            DrawUtil.cleanup();
        } catch (Exception ignored) {
        }
        // Runs even if reading threw, so the panel shows whatever names slotNames holds.
        slotMenu.setItems(slotNames, slotNames.length, 128, false);
        // Centers the panel on a 240x320 screen, e.g. a totalWidth of 128 gives x = 56.
        slotMenu.setPosition((240 - slotMenu.totalWidth) / 2, (320 - slotMenu.height) / 2);
    }

    /**
     * Stores all three slot names as record 1 of the "DBQM" store, separate from the per-slot
     * stores "DBQM0".."DBQM2". Errors are printed, and the panel is rebuilt either way.
     */
    private static void saveSlotNames() {
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteOutputStream);
            dos.writeUTF(slotNames[0]);
            dos.writeUTF(slotNames[1]);
            dos.writeUTF(slotNames[2]);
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        slotMenu.setItems(slotNames, slotNames.length, 128, false);
        slotMenu.setPosition((240 - slotMenu.totalWidth) / 2, (320 - slotMenu.height) / 2);
    }

    /**
     * Opening with create=true creates an empty store for the slot when none exists. Any exception
     * reports false.
     */
    private static boolean hasSave(int saveSlot) {
        boolean exists = false;

        try {
            RecordStore db = RecordStore.openRecordStore("DBQM" + saveSlot, true);
            exists = db.getNumRecords() > 0;
            db.closeRecordStore();
        } catch (Exception e) {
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
            DataOutputStream dos = new DataOutputStream(byteArray);
            dos.writeUTF(sceneScript);					// 1
            dos.writeUTF(placeName);															// 2
            dos.writeByte(heroRole);													// 3
            dos.writeInt(cameraX);															// 4
            dos.writeInt(cameraY);															// 5
            dos.writeInt(hero.x);															// 6
            dos.writeInt(hero.y);															// 7
            dos.writeByte(hero.direction);													    // 8
            // Flags are length-prefixed. On load the stored length must not exceed
            // varValues.length.
            int length = varValues.length;
            dos.writeInt(length);															// 9
            for (int i = 0; i < length; i++) {
                dos.writeInt(varValues[i]);											    // 10
            }
            int partySize = party.size();
            dos.writeInt(partySize);												   	    // 11
            for (int i = 0; i < partySize; i++) {
                dos.writeInt(((ItemSlot) party.elementAt(i)).id);						// 12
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

            int questCount = acceptedQuests.size();
            dos.writeInt(questCount);											// 32
            for (int i = 0; i < questCount; i++) {
                dos.writeInt(((ItemSlot) acceptedQuests.elementAt(i)).id);					// 33
                dos.writeInt(((ItemSlot) acceptedQuests.elementAt(i)).count);				// 34

            }
            dos.writeInt(inventory.money);											// 35
            int equipCount = inventory.equipment.size();
            dos.writeInt(equipCount);                                          // 36
            for (int i = 0; i < equipCount; i++) {
                dos.writeInt(((ItemSlot) inventory.equipment.elementAt(i)).id);       // 37
                dos.writeInt(((ItemSlot) inventory.equipment.elementAt(i)).count);    // 38
            }

            int consumableCount = inventory.consumables.size();
            dos.writeInt(consumableCount);											// 39
            for (int i = 0; i < consumableCount; i++) {
                dos.writeInt(((ItemSlot) inventory.consumables.elementAt(i)).id);			// 40
                dos.writeInt(((ItemSlot) inventory.consumables.elementAt(i)).count);		// 41

            }
            int materialCount = inventory.materials.size();
            dos.writeInt(materialCount);											// 42
            for (int i = 0; i < materialCount; i++) {
                dos.writeInt(((ItemSlot) inventory.materials.elementAt(i)).id);		// 43
                dos.writeInt(((ItemSlot) inventory.materials.elementAt(i)).count);	// 44

            }

            // Each entry carries its own data length, so entries of different sizes can be read
            // back.
            dos.writeInt(killQuests.size());                                         // 45
            for (int i = 0; i < killQuests.size(); i++) {
                dos.writeInt(((ItemSlot) killQuests.elementAt(i)).id);                  // 46
                dos.writeInt(((ItemSlot) killQuests.elementAt(i)).progress.length);         // 47
                for (int j = 0; j < ((ItemSlot) killQuests.elementAt(i)).progress.length; j++)
                    dos.writeInt(((ItemSlot) killQuests.elementAt(i)).progress[j]);          // 48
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the write threw. The name is only persisted once saveSlotNames is called.
        slotNames[saveSlot] = placeName;
    }

    /**
     * Mirror of saveGame. Every read must match the write order and type exactly.
     */
    private void loadGame(int saveSlot) {
        // Set before the record check, so it stays true even when the slot is empty and nothing is
        // loaded.
        restorePending = true;
        // Any exception ends loading. Fields already read keep their new values and the rest keep
        // their old ones.
        try {

            RecordStore rs = RecordStore.openRecordStore("DBQM" + saveSlot, true);
            if (rs.getNumRecords() <= 0) {
                System.out.println("没有进度可以读取!!");
                rs.closeRecordStore();
                return;
            }
            scriptLines.removeAllElements();
            DrawUtil.cleanup();
            byte[] rd = rs.getRecord(1);
            ByteArrayInputStream byteArray = new ByteArrayInputStream(rd);
            DataInputStream dis = new DataInputStream(byteArray);
            sceneScript = dis.readUTF();
            placeName = dis.readUTF();
            heroRole = dis.readByte();
            // The hero is recreated from actors[heroRole] before its position is read, so the
            // stored byte must be a valid index into actors.
            hero = new Actor(actors[heroRole]);
            hero.kind = 0;
            focusSprite = hero;
            cameraX = dis.readInt();
            cameraY = dis.readInt();
            hero.x = dis.readInt();
            hero.y = dis.readInt();
            hero.direction = dis.readByte();
            // Keeps copies of the loaded view and hero position alongside the live values.
            savedCameraX = cameraX;
            savedCameraY = cameraY;
            savedHeroX = hero.x;
            savedHeroY = hero.y;
            savedHeroDirection = hero.direction;

            // A stored length larger than varValues.length throws here and ends the load.
            int length = dis.readInt();
            for (int i = 0; i < length; i++) {
                varValues[i] = dis.readInt();
            }

            int partySize = dis.readInt();
            party.removeAllElements();
            for (int i = 0; i < partySize; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                party.addElement(slot);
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

            int questCount = dis.readInt();
            acceptedQuests.removeAllElements();
            for (int i = 0; i < questCount; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                acceptedQuests.addElement(slot);
            }

            inventory.money = dis.readInt();
            int equipCount = dis.readInt();
            inventory.equipment.removeAllElements();
            for (int i = 0; i < equipCount; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                inventory.equipment.addElement(slot);
            }

            int consumableCount = dis.readInt();
            inventory.consumables.removeAllElements();
            for (int i = 0; i < consumableCount; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                inventory.consumables.addElement(slot);
            }

            int materialCount = dis.readInt();
            inventory.materials.removeAllElements();
            for (int i = 0; i < materialCount; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                slot.count = dis.readInt();
                inventory.materials.addElement(slot);
            }

            int killQuestCount = dis.readInt();
            killQuests.removeAllElements();
            for (int i = 0; i < killQuestCount; i++) {
                ItemSlot slot = new ItemSlot();
                slot.id = dis.readInt();
                int dataLength = dis.readInt();
                slot.progress = new int[dataLength];
                for (int j = 0; j < dataLength; j++)
                    slot.progress[j] = dis.readInt();
                killQuests.addElement(slot);
            }

            loadScript(sceneScript);

            dis.close();
            rs.closeRecordStore();
            DrawUtil.cleanup();
        } catch (Exception ignored) {
        }
    }

}
