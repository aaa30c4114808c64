package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas. Its static tables are filled from the .tbd resources and shared by the whole
 * game.
 */
public final class GameMain extends FullCanvas implements Runnable {
	/** 主线程 */
	Thread gameThread; 
	/** 绘图线程的开关 */ 
	static boolean running = true;
	/** 暂停标志 */
	static boolean paused;
	/** 对用户退出发出确认的标志 */
	static boolean exitConfirmed = false;

	/** 系统标准字体 <b>不可用于菜单等多项文字中！！！ </b>*/
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Npc基础数据 */
	public static NpcData[] actors;
	/** 可打斗Npc基础数据 */
	public static FightNpcData[] fightNpcs;
	/** Npc等级数据 */
	public static LevelUpData[] npcs;
	/** 技能基础数据 */
	public static GameMap[] maps;
	/** 装备/武器基础数据 */
	public static EquipData[] equipDefs;
	/** 药品/道具基础数据 */
	public static Consumable[] consumableTemplates;
	
	/** 游戏事件/任务基础数据 */
	public static MissionData[] events; 

	/** 战斗逃脱率参数数据 */
	public static ChanceData[] chances; 
	
	
//------------------------------------------------------------------	
	/** 用于记录某状态，或某stage的菜单的所选<br>
	 * <li><b/>curSelect == 20 时，用作<b>暂停</b> 操作菜单</li>
	 * <li><b/>curSelect == 10 时，用作<b/>npc对话</li>
	 * <li><b/>curSelect == 11 或 12时，用作战斗各种选择</li>
	 * <li><b/>curSelect == 13 时，用作技能选择</li>
	 * <li><b/>curSelect == 14时，用作物品选择</li>
	 * <li><b/>curSelect == 15时，用作任务选择</li>
	 * <li><b/>curSelect == 17时，用作<b/>背包选择</li>
	 * */
	public static byte curSelect = -1;
	

//------------------------------------------------------------------	

	
	//------------------------------------------------------------------
	Image background2;
	//------------------------------------------------------------------

	public static byte nextState = -1;
	public static byte currentState = 0;

	static int choice = 0;
	static boolean loaded = false;
	
	int frameCount2 = 0;

	/** 任务或npc…，当前正在对话 */
	public Dialog dialog;
	
	public boolean confirmed = false;
	
	
	/** 将用于记录战斗战报记录，其中的元素为StringBuffer对象 */ 
	static Vector effectList = new Vector();
	
//------------------------------------------------------------------	
	/**
	 * <b>drawLayer == 0  -stage</b> --  游戏主<br>
	 * <li><b/>canvas.drawLayer == 1- dialog</b> -- 对话，不分流程</li>
	 * <li><b/>canvas.drawLayer == 2- -dialog</b> -- 对话，不分流程</li>
	 * <li><b/>canvas.drawLayer == 3- dialog</b> --  结束对话</li>
	 * */
	static int drawLayer = 0;
//------------------------------------------------------------------

	int moveDy;
	TileMap map;
	Actor hero;
//--------------------------------------------------

	FightUnit[] characters ;//战斗单位＋战士
	
	/**调整人物在战场的设定位置*/
	int[] battleOrder = {0, 1, 2, 3};//调整人物排位（单玩家则原样）
	
	
	int counter = 0;


	/** 上次行走所在格子的事件名 */
	String lastTarget = null;

	
	/**
	 * Builds one FightUnit per battleOrder slot; each slot value indexes fightNpcs.
	 */
	private void initBattleUnits() {
		characters = new FightUnit[battleOrder.length];
	
		for (int i = 0; i < characters.length; i++) {
			characters[i] = new FightUnit();
			characters[i].id = fightNpcs[ battleOrder[i] ].id;
			characters[i].name = fightNpcs[ battleOrder[i] ].name;
			characters[i].growthId = fightNpcs[ battleOrder[i] ].type;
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
			// npcs.length.
			characters[i].equipKinds = npcs[characters[i].growthId].idList;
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
			inventory = null;
			inventory = new BattleState();
			effectList = null;
			effectList = new Vector();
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

			int size2 = dis.readInt();
			fightNpcs = new FightNpcData[size2];
			for (int i = 0; i < fightNpcs.length; i++) {
				fightNpcs[i] = new FightNpcData();
				// Field order and widths must match fightnpc.tbd exactly; one wrong read shifts
				// every later field and row.
				fightNpcs[i].id = dis.readShort();
				fightNpcs[i].name = dis.readUTF();
				fightNpcs[i].type = dis.readShort();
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

			int size2 = dis.readInt();
			npcs = new LevelUpData[size2];
			for (int i = 0; i < npcs.length; i++) {
				npcs[i] = new LevelUpData();
				// The leading short and string are read only to keep the stream aligned. Rows are
				// addressed by position, not by a stored id.
				dis.readShort();
				dis.readUTF();
				npcs[i].speed = dis.readShort();//lv
				npcs[i].attack = dis.readShort();//攻
				npcs[i].defense = dis.readShort();
				npcs[i].magicAttack = dis.readShort();
				npcs[i].magicDefense = dis.readShort();
				npcs[i].hp = dis.readShort();
				npcs[i].mp = dis.readShort();//蓝
				npcs[i].crit = dis.readShort();//未开放
				String text = dis.readUTF();
				String[] parts = DrawUtil.split(text, ',');
				npcs[i].idList = new int[parts.length];
				for (int j = 0; j < parts.length; j++) {
					npcs[i].idList[j] = parseInt(parts[j]);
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

			int size2 = dis.readInt();
			// Rows of skill.tbd are stored in maps.
			maps = new GameMap[size2];
			for (int i = 0; i < maps.length; i++) {
				maps[i] = new GameMap();
				maps[i].id = dis.readShort();// ID
				maps[i].name = dis.readUTF();
				maps[i].type = dis.readShort();
				maps[i].targetAll = dis.readShort();
				maps[i].baseAmount = dis.readShort();
				maps[i].mana = dis.readShort();
				maps[i].percent = dis.readShort();
				maps[i].description = dis.readUTF();
				maps[i].effectAnimation = dis.readUTF();
				maps[i].effectImage = dis.readUTF();
				maps[i].effectPalette = dis.readUTF();
				maps[i].attribute = dis.readShort();
				maps[i].nextSkillId = dis.readShort();
				maps[i].progressNeeded = dis.readShort();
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

			int size2 = dis.readInt();
			equipDefs = new EquipData[size2];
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

			int size2 = dis.readInt();
			consumableTemplates = new Consumable[size2];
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

			int size2 = dis.readInt();
			events = new MissionData[size2];
			for (int i = 0; i < events.length; i++) {
				events[i] = new MissionData();
				// The leading short is discarded; the id kept is the second short, which follows
				// the name.
				dis.readShort();// ID
				events[i].name = dis.readUTF();// 事件name
				events[i].type = dis.readShort();//id
				events[i].info = dis.readUTF();//备用
				
				//任务执行需要的道具
				String ss;
				String needes = dis.readUTF();
				// A "null" list yields a null array rather than an empty one, so users of
				// requirements, rewardEquips and rewardItems must check for null.
				if (needes.equals("null")) {
					events[i].requirements = null;
				}else{
				    ss = needes;
				    String[] needss = DrawUtil.split(ss, ',');
				    events[i].requirements = new int[ needss.length ];
				    for (int j = 0; j < needss.length; j++) {
				    	events[i].requirements[j] = parseInt(needss[j]);
					}
				}
				
				//任务执行后的结果经验值
				events[i].rewardExp = dis.readInt();
				events[i].rewardGold = dis.readInt();
				//需要的前置
				String ss2;
				String needes2 = dis.readUTF();
				if (needes2.equals("null")) {
					events[i].rewardEquips = null;
				}else{
				    ss2 = needes2;
				    String[] needss2 = DrawUtil.split(ss2, ',');
				    events[i].rewardEquips = new int[ needss2.length ];
				    for (int k = 0; k < needss2.length; k++) {
				    	events[i].rewardEquips[k] = parseInt(needss2[k]);
					}
				}
				//执行后获得的物品
				String ss3;
				String needes3 = dis.readUTF();
				if (needes3.equals("null")) {
					events[i].rewardItems = null;
				}else{
				    ss3 = needes3;
				    String[] needss3 = DrawUtil.split(ss3, ',');
				    events[i].rewardItems = new int[ needss3.length ];
				    for (int l = 0; l < needss3.length; l++) {
				    	events[i].rewardItems[l] = parseInt(needss3[l]);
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

			int size2 = dis.readInt();
			chances = new ChanceData[size2];
			for (int i = 0; i < chances.length; i++) {
				chances[i] = new ChanceData();
				chances[i].id = dis.readShort();// ID
				chances[i].mapId = dis.readShort();// 地图id
				// itemDrops and equipmentDrops are comma-separated integer lists; gold is the last field
				// of each row.
				String nameString = dis.readUTF();
				String[] call = DrawUtil.split(nameString, ',');
				chances[i].itemDrops = new int[call.length];
				for (int j = 0; j < call.length; j++) {
					chances[i].itemDrops[j] = parseInt(call[j]);
				}
				//key
				String nameString2 = dis.readUTF();
				String[] call2 = DrawUtil.split(nameString2, ',');
				chances[i].equipmentDrops = new int[call2.length];
				for (int j = 0; j < call2.length; j++) {
					chances[i].equipmentDrops[j] = parseInt(call2[j]);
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
			// Entered only when the pause menu is not already up. The pending nextState is kept in
			// currentState before switching to state 20.
			if(curSelect != 20){//不等于游戏里时才
				currentState = nextState;
				setState((byte) 20);//暂停
			// When confirmed is true, dialog must be non-null here or close() fails.
			if(confirmed){
				dialog.close();
				dialog = null;//hideNotify, kill all cur dialogs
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
		// A release clears choice, sets loaded and keeps the released key code in frameCount2.
		choice = 0;
		loaded = true;
		frameCount2 = keyCode;
	}

	private void refreshScreen() {
		repaint();// 绘制
		// serviceRepaints blocks until the pending paint is done, so the frame is on screen before
		// the caller continues.
		serviceRepaints();
	}
	
	private void moveToTarget(int dir) {
		int id = 0;
		// dir is set before the step test, so canSpriteStep sees the requested direction.
		hero.direction = (byte) dir;
		if (canSpriteStep(hero)) {
			id = hero.direction;
			hero.face(dir);
		} else {
			// Fallback direction; -1 means no move, and the hero is then marked stopped.
			id = findPushDirection();
			if (id != -1 && !canMoveSprite(hero, id)) {
				id = -1;
			}
		}

		if (id != -1) {
			hero.face(id);
			hero.move(id);
			centerOnHero();

			// The cell is taken from the sprite's centre. For example, posX 40 and posY 30 with a
			// 16x24 frame give centre (48,42); with 16-pixel tiles that is column 3, row 2.
			int cx = hero.x + hero.width / 2;
			int cy = hero.y + hero.height / 2;
			String scriptName = getLabel(cx / map.tileWidth,
					cy / map.tileHeight);
			// The script fires only when the label differs from the last step and drawLayer is 2,
			// so standing in one cell does not re-run it.
			if (lastTarget != scriptName && drawLayer == 2 //变格子时重置
					&& scriptName != null) {
				loadScript(scriptName);//行走时--根据当前坐标是否有事件
			}
			// Updated in every mode and also to null, so leaving a cell and coming back triggers
			// its script again.
			lastTarget = scriptName;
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

}
