/*
 * Runs one turn-based battle as a byte state machine: update advances loading, action gauges,
 * attack walks, skill and item effects, enemy decisions and unloading, render draws the screen for
 * the current state, and handleInput drives the hero command, skill, item and target menus. Once a
 * battle is running, setState switches the static state field and prepares each state, recording
 * previousState so the target menus know whether they serve an attack, a skill or an item.
 * Fighters, weapons, images and menus are built over several frames by loadStep after start, and
 * are torn down by unloadStep, which then resumes the saved script or loads the defeat script.
 * Damage, healing, buffs and floating numbers flow through hitEnemy, hitHero, healHero, healEnemy,
 * useItem and tickBuffs. endBattle copies hp and mp back to the party and grants experience, gold
 * and drops.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
	/**
	 * State numbers as the code uses them: 0 loading, 1 gauges filling, 2 command menu, 3/4/5 hero
	 * advance, strike and return, 6 skill menu, 7 hero skill effect, 8 item menu, 9 item effect,
	 * 10 enemy target choice, 11 hero target choice, 12 enemy decision, 13/14/15 enemy advance,
	 * strike and return, 16 enemy skill effect, 17 waiting for messages, 18 unloading.
	 */
	static byte state;
	/**
	 * setState overwrites this only when the state actually changes; the target menus and the back
	 * key read it to know which menu opened them.
	 */
	static byte previousState;
	/**
	 * Lower and upper bounds passed to DrawUtil.random for the level of each randomly picked enemy
	 * at loading step 5.
	 */
	public static int[] levelRange = new int[2];
	/**
	 * Pool of fightNpcs indices: regular battles draw every enemy from it at random, and boss
	 * battles read it by slot index when fixedMonsterSet is true.
	 */
	public static int[] monsterIDs;
	/**
	 * Loaded as the backdrop at loading step 2, so a new name must be set before start for that
	 * backdrop to show.
	 */
	public static String battleBackgroundName = "fightbg01";
	Image backgroundImage;
	Image headImage;
	Image menuImage;
	Image menuCursorImage;
	Image barImage;
	Image numberImage;
	Image nameImage;
	Sprite preloadSprite;
	GameMain game;
	/**
	 * Holds every hero and enemy Fighter in load order; render sorts an index array over it by y
	 * each frame, and unloadStep empties it.
	 */
	Vector drawList;

	/**
	 * Screen anchors for enemy slots. A side with exactly two fighters uses entries 1 and 2; any
	 * other count uses entry i. heroPositions follows the same rule.
	 */
	static int[][] enemyPositions = { { 68, 203 }, { 41, 219 }, { 45, 170 } };

	/**
	 * Hero anchors lie on the right side of the 240-wide screen, and heroes are loaded flipped so
	 * that they face the enemies on the left.
	 */
	static int[][] heroPositions = { { 185, 205 }, { 205, 223 }, { 206, 171 } };
	/**
	 * Battle copies of party stats built at loading step 4, in GameMain.party order; endBattle
	 * writes hp and mp back by looking up each id.
	 */
	Fighter[] heroes;
	/**
	 * Null for a hero without a weapon sprite. A non-null entry makes the hero strike in place
	 * with the weapon animation instead of walking to the target.
	 */
	Sprite[] heroWeapons;
	Fighter[] enemies;
	Sprite[] enemyWeapons;
	/**
	 * Chosen at random for regular battles. For a boss battle, the value already on the object
	 * sets the size of the enemy array.
	 */
	int enemyCount = 0;
	/**
	 * When true, boss-battle escorts take monsterIDs[i] for slot i instead of a random pick;
	 * endBattle resets it to false.
	 */
	static boolean fixedMonsterSet = false;
	boolean bossBattle = false;
	/**
	 * bossId is the fightNpcs index loaded into slot 0. bossExp is the flat experience every hero
	 * gets. bossAiType selects the scripted case in enemyTurn.
	 */
	int bossId = 0;
	int bossExp = 0;
	int bossAiType = 0;
	/**
	 * Set to -1 at loading step 2 and incremented before each boss decision, so the boss's first
	 * turn counts as 0.
	 */
	int bossTurn = 0;
	boolean canEscape = true;
	boolean escaped = false;
	/**
	 * An escape succeeds when DrawUtil.random(0, 100) is not above this value.
	 */
	int escapeChance = 70;
	/**
	 * Counts loading and unloading progress; loadStep and unloadStep each handle the current step
	 * once per frame and then increment it.
	 */
	int step;
	/**
	 * Offset of the loading-screen stripes. It advances by 3 per frame and wraps back to 0 once
	 * past 60.
	 */
	int loadingScroll = 0;
	public Image cursorImage;
	/**
	 * Index of the fighter whose gauge passed 300: it points into heroes in hero states and into
	 * enemies in enemy states.
	 */
	int actorIndex = 0;
	/**
	 * Index of the chosen target. In enemy states it points into heroes for attacks, and into
	 * enemies for enemy heals and buffs.
	 */
	int targetIndex = 0;
	/**
	 * Number of frames an advance or return walk lasts. Each frame moves moveDx / moveFrames, and
	 * the last frame snaps to the exact spot.
	 */
	int moveFrames = 7;
	int moveFrame = 0;
	int moveDx;
	int moveDy;
	/**
	 * Hit-spark sprites created by hitEnemy and hitHero; render paints and advances them and
	 * removes them once finished.
	 */
	Vector hitEffects = new Vector();
	Vector damageNumbers = new Vector();
	/**
	 * Digit images by style: 0 damage, 1 hp gain, 2 mp gain, 3 critical hit. The style is the
	 * first field of each damageNumbers entry.
	 */
	Image[] numberImages;
	ListMenu itemMenu;
	RichText itemInfo;
	/**
	 * Stack counts as strings, parallel to the item menu rows, rebuilt each time the item menu
	 * opens.
	 */
	String[] itemCounts;
	/**
	 * Consumable template id of the chosen item, not its menu row.
	 */
	int selectedItem = 0;
	/**
	 * Index into skillDefs whose effect animation is reused for every item use in state 9.
	 */
	int itemEffectSkill = 19;
	ListMenu skillMenu;
	RichText skillInfo;
	Sprite[] effectSprites;
	/**
	 * Tick at which the running skill effect ends; startSkillEffect has already multiplied it by
	 * Sprite.frameDelay + 1.
	 */
	int effectEndFrame;
	/**
	 * Ticks since the skill effect started, compared against hitFrames and effectEndFrame.
	 */
	int effectFrame = 0;
	int selectedSkill = 0;
	/**
	 * hitCount is the number of hits in the effect animation, and hitFrames holds the tick of each
	 * hit. Every hit receives power divided by hitCount.
	 */
	int hitCount;
	int[] hitFrames;
	/**
	 * 0 for a single target and 1 for every fighter on the target side, copied from the skill or
	 * item definition.
	 */
	int targetAll = 0;
	/**
	 * Scene script and pointer saved at loading step 1; unloadStep restores them after a victory
	 * or an escape.
	 */
	public String returnScript;
	public int returnScriptPosition = 0;
	/**
	 * Each script runs once through game.loadScript and is then nulled. The shown flags are
	 * cleared at loading step 2 and at unloading step 1.
	 */
	public String startScript;
	public String victoryScript;
	boolean startScriptShown;
	boolean victoryScriptShown;
	/**
	 * Gold gathered by dropLoot for all enemies during endBattle, then added to money in one go.
	 */
	int goldReward = 0;
	boolean won = false;
	/**
	 * Top-left corner of the command menu image; the cursor strips are drawn relative to it.
	 */
	int[] menuPosition;
	int menuIndex;

	/**
	 * Stores only the game reference and the menu position; images, fighters and menus are created
	 * later by loadStep.
	 */
	public BattleScene(GameMain game) {
		String[] menuLabels = { "攻击", "技能", "物品", "逃跑" };
		this.menuPosition = new int[] { 85, 65 };
		this.menuIndex = 0;
		this.game = game;
	}

	/**
	 * Begins a battle: state 0 with step 0 makes the following update calls run loadStep. Loading
	 * and rewards read bossId, enemyCount, bossExp and bossAiType for a boss battle, so these must
	 * already be set.
	 */
	final void start(boolean boss) {
		this.bossBattle = boss;
		state = 0;
		this.step = 0;
	}

	/**
	 * Called once per frame. Outside loading (0), message wait (17) and unloading (18) it first
	 * checks for victory and defeat, then runs the current state's logic.
	 */
	final void update() {
		if (state != 0 && state != 17 && state != 18) {
			// Victory needs every enemy dead and every living hero back in action 0, so the last
			// hit animation plays out before the battle ends.
			int victoryReady = 1;
			for (int i = 0; i < this.enemies.length; i++) {
				if (!this.enemies[i].dead) {
					victoryReady = 0;
				}
			}

			for (int i = 0; i < this.heroes.length; i++) {
				if (!this.heroes[i].dead && this.heroes[i].action != 0) {
					victoryReady = 0;
				}
			}

			if (victoryReady != 0) {
				// Victory script order: run it once and clear it, then wait until
				// GameMain.scriptState is 2 before ending the battle. With no script the battle
				// ends in the same frame.
				if (this.victoryScript != null && !this.victoryScriptShown) {
					this.game.loadScript(this.victoryScript);
					this.victoryScriptShown = true;
					this.victoryScript = null;
				} else if (this.victoryScript == null && !this.victoryScriptShown) {
					this.endBattle(true);
				} else if (this.victoryScript == null && this.victoryScriptShown && GameMain.scriptState == 2) {
					this.endBattle(true);
				}
			}

			// Defeat is checked after victory in the same frame. With every hero dead,
			// endBattle(false) moves straight to state 18, so the switch below never reaches
			// enemyTurn without a living target.
			int heroesDown = 1;
			for (int i = 0; i < this.heroes.length; i++) {
				if (!this.heroes[i].dead) {
					heroesDown = 0;
				}
			}

			if (heroesDown != 0) {
				this.endBattle(false);
			}
		}

		int damage;
		switch (state) {
			case 0 :
				this.loadStep();
				break;
			case 1 :
				// The start script goes to the game once, on the first frame of state 1, while the
				// gauges go on filling.
				if (this.startScript != null && !this.startScriptShown) {
					this.game.loadScript(this.startScript);
					this.startScriptShown = true;
					this.startScript = null;
				}

				// every fighter fills its action gauge by its speed and acts once it passes 300
				for (int i = 0; i < this.heroes.length; i++) {
					// Heroes in action 6 gain nothing. Heroes are checked before enemies and the
					// first one past 300 acts, so a hero wins a tie at equal speed. Speed 40
					// passes 300 on the eighth frame (320).
					if (this.heroes[i].action != 6) {
						this.heroes[i].actionGauge += this.heroes[i].speed;
						if (this.heroes[i].actionGauge > 300) {
							// Buff turns count down when the fighter's turn begins, before it
							// chooses an action.
							BattleScene.tickBuffs(this.heroes[i]);
							this.heroes[i].actionGauge = 0;
							this.actorIndex = i;
							this.setState((byte) 2);
							return;
						}
					}
				}

				// Enemies in action 6 still gain gauge but cannot act until they leave that
				// action.
				for (int i = 0; i < this.enemies.length; i++) {
					this.enemies[i].actionGauge += this.enemies[i].speed;
					if (this.enemies[i].actionGauge > 300 && this.enemies[i].action != 6) {
						BattleScene.tickBuffs(this.enemies[i]);
						this.enemies[i].actionGauge = 0;
						this.actorIndex = i;
						this.setState((byte) 12);
						return;
					}
				}
				break;
			case 3 :
				// Walks the hero toward the target. Integer division drops the remainder: with
				// moveDx 92 and 7 frames the hero moves 13 per frame, 91 in all, and the last
				// frame snaps x to baseX - 92.
				this.moveFrame++;
				this.heroes[this.actorIndex].x -= this.moveDx / this.moveFrames;
				this.heroes[this.actorIndex].y -= this.moveDy / this.moveFrames;
				if (this.moveFrame == this.moveFrames) {
					this.heroes[this.actorIndex].x = this.heroes[this.actorIndex].baseX - this.moveDx;
					this.heroes[this.actorIndex].y = this.heroes[this.actorIndex].baseY - this.moveDy;
					this.setState((byte) 4);
				}
				break;
			case 4 :
				// Hit frames apply damage. Heroes with a weapon sprite use magicAttack against
				// magicDefense; others use attack against defense. The weapon only advances while
				// render draws it, which starts once the hero is back in action 0, so weapon hits
				// land after the hero's own animation.
				if (this.heroWeapons[this.actorIndex] != null) {
					if (this.heroWeapons[this.actorIndex].isHitFrame()) {
						damage = BattleScene.calcDamage(this.heroes[this.actorIndex].magicAttack,
								this.enemies[this.targetIndex].magicDefense);
						this.hitEnemy(this.targetIndex, damage, this.heroWeapons[this.actorIndex].getHitCount(),
								this.heroes[this.actorIndex].critRate);
					}
				} else if (this.heroes[this.actorIndex].isHitFrame()) {
					damage = BattleScene.calcDamage(this.heroes[this.actorIndex].attack,
							this.enemies[this.targetIndex].defense);
					this.hitEnemy(this.targetIndex, damage, this.heroes[this.actorIndex].getHitCount(),
							this.heroes[this.actorIndex].critRate);
				}

				// A hero who walked returns through state 5. A weapon user stays in place, and the
				// turn ends only when the weapon sprite finishes.
				if (this.heroes[this.actorIndex].isFinished()) {
					if (this.heroWeapons[this.actorIndex] == null) {
						this.setState((byte) 5);
					} else {
						this.heroes[this.actorIndex].setAction(0);
					}
				}

				if (this.heroWeapons[this.actorIndex] != null && this.heroWeapons[this.actorIndex].isFinished()) {
					this.setState((byte) 1);
					return;
				}
				break;
			case 5 :
				// Mirror of state 3: it adds the same per-frame steps back and snaps to baseX and
				// baseY.
				this.moveFrame++;
				this.heroes[this.actorIndex].x += this.moveDx / this.moveFrames;
				this.heroes[this.actorIndex].y += this.moveDy / this.moveFrames;
				if (this.moveFrame == this.moveFrames) {
					this.heroes[this.actorIndex].x = this.heroes[this.actorIndex].baseX;
					this.heroes[this.actorIndex].y = this.heroes[this.actorIndex].baseY;
					this.setState((byte) 1);
					return;
				}
				break;
			// The skill menu (6) and item menu (8) change only through handleInput.
			case 6 :
				break;
			case 7 :
			// Hero (7) and enemy (16) skill effects share updateSkillEffect, which tells them
			// apart by state.
			case 16 :
				this.updateSkillEffect();
				break;
			case 8 :
				break;
			case 9 :
				// The item takes effect only when the first effect sprite finishes, and then the
				// turn ends.
				if (this.effectSprites[0].isFinished()) {
					this.useItem(this.selectedItem);
					this.setState((byte) 1);
					return;
				}
				break;
			case 12 :
				// enemyTurn leaves through setState on every path, into 13, 14 or 16.
				this.enemyTurn();
				break;
			case 13 :
				// setState negated moveDx for this state, so the subtraction walks the enemy right
				// toward the hero.
				this.moveFrame++;
				this.enemies[this.actorIndex].x -= this.moveDx / this.moveFrames;
				this.enemies[this.actorIndex].y -= this.moveDy / this.moveFrames;
				if (this.moveFrame == this.moveFrames) {
					this.enemies[this.actorIndex].x = this.enemies[this.actorIndex].baseX - this.moveDx;
					this.enemies[this.actorIndex].y = this.enemies[this.actorIndex].baseY - this.moveDy;
					this.setState((byte) 14);
				}
				break;
			case 14 :
				// Mirrors state 4, but enemies use attack against defense whether or not they have
				// a weapon sprite.
				if (this.enemyWeapons[this.actorIndex] != null) {
					if (this.enemyWeapons[this.actorIndex].isHitFrame()) {
						damage = BattleScene.calcDamage(this.enemies[this.actorIndex].attack,
								this.heroes[this.targetIndex].defense);
						this.hitHero(this.targetIndex, damage, this.enemyWeapons[this.actorIndex].getHitCount(),
								this.enemies[this.actorIndex].critRate);
					}
				} else if (this.enemies[this.actorIndex].isHitFrame()) {
					damage = BattleScene.calcDamage(this.enemies[this.actorIndex].attack,
							this.heroes[this.targetIndex].defense);
					this.hitHero(this.targetIndex, damage, this.enemies[this.actorIndex].getHitCount(),
							this.enemies[this.actorIndex].critRate);
				}

				if (this.enemies[this.actorIndex].isFinished()) {
					if (this.enemyWeapons[this.actorIndex] == null) {
						this.setState((byte) 15);
					} else {
						this.enemies[this.actorIndex].setAction(0);
					}
				}

				if (this.enemyWeapons[this.actorIndex] != null && this.enemyWeapons[this.actorIndex].isFinished()) {
					this.setState((byte) 1);
					return;
				}
				break;
			case 15 :
				// Enemy return walk: it adds the steps set up by state 15's entry and snaps to the
				// enemy's base position.
				this.moveFrame++;
				this.enemies[this.actorIndex].x += this.moveDx / this.moveFrames;
				this.enemies[this.actorIndex].y += this.moveDy / this.moveFrames;
				if (this.moveFrame == this.moveFrames) {
					this.enemies[this.actorIndex].x = this.enemies[this.actorIndex].baseX;
					this.enemies[this.actorIndex].y = this.enemies[this.actorIndex].baseY;
					this.setState((byte) 1);
					return;
				}
				break;
			case 17 :
				// Waits until every reward message queued by endBattle has been shown
				// (game.logLines is empty), then starts unloading.
				if (this.game.logLines.size() == 0) {
					this.setState((byte) 18);
					return;
				}
				break;
			case 18 :
				this.unloadStep();
				break;
			default :
				break;
		}
	}

	/**
	 * Draws one frame: the scrolling loading screen in states 0 and 18, otherwise the battlefield,
	 * fighters with health bars, the hero HUD, the state's title or menu, hit sparks and floating
	 * numbers. It also calls update on fighters, weapons, effects and sparks, so their animation
	 * advances with each render call.
	 */
	final void render(Graphics g) {
		if (state == 0 || state == 18) {
			// Stripes are 30 px bands with a 60 px period. The shift of 3 wrapped past 60 makes
			// them scroll, and the extra band that starts at -60 fills the gap at the top.
			this.loadingScroll += 3;
			if (this.loadingScroll > 60) {
				this.loadingScroll = 0;
			}

			g.setColor(0);
			g.fillRect(0, 0, 240, 320);

			for (int i = 0; i < 7; ++i) {
				g.setColor(0, 26, 42);
				g.fillRect(0, i * 60 - 60 + this.loadingScroll, 240, 30);
				g.setColor(14, 49, 68);
				g.fillRect(0, i * 60 - 30 + this.loadingScroll, 240, 30);
			}

			g.setColor(255, 164, 15);
			String loadingText = "载入中...";
			DrawUtil.drawShadowText(g, loadingText, 240 - GameMain.font.stringWidth(loadingText),
					320 - GameMain.font.getHeight() - 10, 16753679, 0, 2);
		} else {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// Skill effect states leave out the backdrop and draw over the black fill.
			if (state != 16 && state != 7) {
				DrawUtil.drawImage(g, this.backgroundImage, 0, 0, 0);
			}

			// Sorting this index array leaves the order of drawList itself unchanged.
			int[] order = new int[this.drawList.size()];
			for (int i = 0; i < order.length; ++i) {
				order[i] = i;
			}

			// sort by y so that fighters further down are drawn on top
			for (int i = 0; i < order.length - 1; ++i) {
				for (int j = i + 1; j < order.length; ++j) {
					if (((Sprite) this.drawList.elementAt(order[i])).y > ((Sprite) this.drawList.elementAt(order[j])).y) {
						int swap = order[i];
						order[i] = order[j];
						order[j] = swap;
					}
				}
			}

			// Dead fighters are skipped unless their id is 2 or less. Each fighter that is drawn
			// is also updated, which advances its animation.
			for (int i = 0; i < order.length; ++i) {
				if (!((Fighter) this.drawList.elementAt(order[i])).dead
						|| ((Fighter) this.drawList.elementAt(order[i])).id <= 2) {
					((Sprite) this.drawList.elementAt(order[i])).paint(g);
					((Sprite) this.drawList.elementAt(order[i])).update();
					// The bar sits 5 px above the first frame of the current action, 30 px wide,
					// and its fill is hp as a percent scaled to 29 px: hp 50 of maxHp 120 gives
					// 50*100/120 = 41, then 41*29/100 = 11 px. It is hidden for dead fighters and
					// during action 3.
					if (((Sprite) this.drawList.elementAt(order[i])).displayType == 1
							&& !((Fighter) this.drawList.elementAt(order[i])).dead
							&& ((Fighter) this.drawList.elementAt(order[i])).action != 3) {
						int barX = ((Fighter) this.drawList.elementAt(order[i])).x - 15;
						short frameId = ((Fighter) this.drawList.elementAt(order[i])).animation.actions[((Fighter) this.drawList
								.elementAt(order[i])).action].frameIds[0];
						int barY = ((Fighter) this.drawList.elementAt(order[i])).y
								- ((Fighter) this.drawList.elementAt(order[i])).animation.getRect(
										((Fighter) this.drawList.elementAt(order[i])).animation.frames[frameId],
										((Fighter) this.drawList.elementAt(order[i])).flipped).height - 5;
						((Fighter) this.drawList.elementAt(order[i])).getCurrentRect();
						int barWidth = ((Fighter) this.drawList.elementAt(order[i])).hp * 100
								/ ((Fighter) this.drawList.elementAt(order[i])).maxHp * 29 / 100;
						// The clip is widened beyond the screen so bars drawn near an edge are not
						// cut by the clip set for the scene.
						g.setClip(0, 0, 500, 500);
						g.setColor(16755200);
						g.drawRect(barX, barY - 4, 30, 4);
						g.setColor(16711680);
						g.fillRect(barX + 1, barY - 4 + 1, barWidth, 3);
						// One 6 px square per active buff, 7 px apart, above the bar: crit, then
						// defense, magic defense and magic attack.
						if (((Fighter) this.drawList.elementAt(order[i])).critBuffTurns > 0) {
							g.setColor(16711680);
							g.fillRect(barX + 1, barY - 4 - 7, 6, 6);
						}

						if (((Fighter) this.drawList.elementAt(order[i])).defenseBuffTurns > 0) {
							g.setColor(16776960);
							g.fillRect(barX + 1 + 7, barY - 4 - 7, 6, 6);
						}

						if (((Fighter) this.drawList.elementAt(order[i])).magicDefenseBuffTurns > 0) {
							g.setColor(255);
							g.fillRect(barX + 1 + 14, barY - 4 - 7, 6, 6);
						}

						if (((Fighter) this.drawList.elementAt(order[i])).magicAttackBuffTurns > 0) {
							g.setColor(16711935);
							g.fillRect(barX + 1 + 21, barY - 4 - 7, 6, 6);
						}
					}
				}
			}

			// In state 6 only the fighters are drawn; the HUD, titles and effects are
			// skipped.
			if (GameMain.gameState == 6) {
				return;
			}

			// Each hero gets a HUD column half the head image wide. The portrait is cut from the
			// head image at x = id times half its width, and the name image is cut the same way.
			for (int i = 0; i < this.heroes.length; ++i) {
				DrawUtil.drawRegion(g, this.headImage, this.heroes[i].id * this.headImage.getWidth() / 2, 0,
						this.headImage.getWidth() / 2, this.headImage.getHeight(), 0, this.headImage.getWidth() * i / 2, 240);
				// hp is clamped to 0 here so the bar and ratio never get a negative width or
				// value.
				if (this.heroes[i].hp < 0) {
					this.heroes[i].hp = 0;
				}

				// The bar image holds the hp bar in its top half and the mp bar in its bottom
				// half; the drawn width is the full width times hp / maxHp.
				DrawUtil.drawRegion(g, this.barImage, 0, 0, this.barImage.getWidth() * this.heroes[i].hp / this.heroes[i].maxHp,
						this.barImage.getHeight() / 2, 0, this.headImage.getWidth() * i / 2 + 32, 295);
				DrawUtil.drawRegion(g, this.barImage, 0, this.barImage.getHeight() / 2,
						this.barImage.getWidth() * this.heroes[i].mp / this.heroes[i].maxMp,
						this.barImage.getHeight() / 2, 0, this.headImage.getWidth() * i / 2 + 32, 308);
				DrawUtil.drawRatio(g, this.numberImage, 6, this.heroes[i].hp, this.heroes[i].maxHp,
						this.headImage.getWidth() * i / 2 + 60, 289);
				DrawUtil.drawRatio(g, this.numberImage, 6, this.heroes[i].mp, this.heroes[i].maxMp,
						this.headImage.getWidth() * i / 2 + 60, 301);
				// The name shows only while this hero is the actor in a hero state, 2 through 11.
				if (this.actorIndex == i && state < 12 && state > 1) {
					DrawUtil.drawRegion(g, this.nameImage, this.heroes[i].id * this.nameImage.getWidth() / 2, 0,
							this.nameImage.getWidth() / 2, this.nameImage.getHeight(), 0,
							this.headImage.getWidth() * i / 2 + 7, 247);
				}
			}

			// Title frame across the top 28 px; each state below writes its title centred inside
			// it.
			DrawUtil.drawFrame(g, GameMain.frameImage, 10, 10, 1769738, 0, 0, 240, 28);
			g.setClip(0, 0, 240, 320);
			switch (state) {
				case 1 : {
					String title = "战斗进行中";
					g.setColor(16777215);
					g.drawString(title, (240 - GameMain.font.stringWidth(title)) / 2, 5, 0);
					break;
				}
				case 2 : {
					String title = "选择行动内容";
					g.setColor(16777215);
					g.drawString(title, (240 - GameMain.font.stringWidth(title)) / 2, 5, 0);
					// The cursor sits above the fighter's current frame height and bobs 3 px on
					// alternate values of its frameCounter.
					DrawUtil.drawImage(g, this.cursorImage,
							this.heroes[this.actorIndex].x - this.cursorImage.getWidth() / 2,
							this.heroes[this.actorIndex].y - this.heroes[this.actorIndex].getCurrentRect().height
									- this.cursorImage.getHeight() - this.heroes[this.actorIndex].frameCounter % 2 * 3,
							0);
					DrawUtil.drawImage(g, this.menuImage, this.menuPosition[0], this.menuPosition[1], 0);
					// menuCursorImage stacks one 44 by 20 strip per command, and the strip for
					// menuIndex is drawn on the matching 20 px row of the menu.
					DrawUtil.drawRegion(g, this.menuCursorImage, 0, this.menuIndex * 20, 44, 20, 0,
							this.menuPosition[0] + 8, this.menuPosition[1] + 10 + this.menuIndex * 20);
					break;
				}
				case 3 :
				case 5 : {
					String title = this.heroes[this.actorIndex].name;
					g.setColor(16777215);
					g.drawString(title, (240 - GameMain.font.stringWidth(title)) / 2, 5, 0);
					break;
				}
				case 4 : {
					String title = this.heroes[this.actorIndex].name;
					g.setColor(16777215);
					g.drawString(title, (240 - GameMain.font.stringWidth(title)) / 2, 5, 0);
					// The actor is drawn again after the sorted pass so it stays on top while
					// striking; its weapon is drawn only once the actor is back in action 0.
					this.heroes[this.actorIndex].paint(g);
					if (this.heroWeapons[this.actorIndex] != null && this.heroes[this.actorIndex].action == 0) {
						this.heroWeapons[this.actorIndex].paint(g);
						this.heroWeapons[this.actorIndex].update();
					}
					break;
				}
				case 6 : {
					String title = "技能";
					g.setColor(16777215);
					g.drawString(title, (240 - GameMain.font.stringWidth(title)) / 2, 5, 0);
					// A frame around the menu rows, then an 80 px panel below them for the
					// selected entry's description.
					DrawUtil.drawFrame(g, GameMain.frameImage, 10, 10, 1769738, this.skillMenu.x - 5, this.skillMenu.y - 5,
							this.skillMenu.width + 10, this.skillMenu.height + 10);
					this.skillMenu.paintRows(g);
					g.setClip(0, 0, 240, 320);
					DrawUtil.drawPanel(g, this.skillMenu.x - 5, this.skillMenu.y + this.skillMenu.height + 5,
							this.skillMenu.width + 10, 80, 5915970, 3611672, false);
					// skillInfo.loadedRow caches which row's text is loaded, so the description is
					// rebuilt only when the selection changes. Text of 70 px or more switches to a
					// scrolling 70 px box.
					if (this.skillInfo.loadedRow != this.skillMenu.selected) {
						this.skillInfo.loadedRow = this.skillMenu.selected;
						this.skillInfo.setPlain(0, 16777215, 201759);
						int heroId = this.heroes[this.actorIndex].id;
						int slot = this.game.findPartyIndex(heroId);
						this.skillInfo.wrapText(GameMain.describeSkill(this.heroes[this.actorIndex].level,
								this.game.characters[slot].skillIds[this.skillMenu.selected]), this.skillMenu.width - 10);
						if (this.skillInfo.getContentHeight() >= 70) {
							this.skillInfo.setScrolling(0, 16777215, 201759, 70);
						}
					}

					this.skillInfo.paint(g, this.skillMenu.x + 5, this.skillMenu.y + this.skillMenu.height + 5 + 5);
					break;
				}
				case 7 :
				case 16 : {
					String title = GameMain.skillDefs[this.selectedSkill].name;
					g.setColor(16777215);
					g.drawString(title, (240 - GameMain.font.stringWidth(title)) / 2, 5, 0);
					this.paintSkillEffect(g);
					break;
				}
				case 8 : {
					String title = "物品";
					g.setColor(16777215);
					g.drawString(title, (240 - GameMain.font.stringWidth(title)) / 2, 5, 0);
					DrawUtil.drawFrame(g, GameMain.frameImage, 10, 10, 1769738, this.itemMenu.x - 5, this.itemMenu.y - 5,
							this.itemMenu.width + 10, this.itemMenu.height + 10);
					this.itemMenu.drawWithLabels(g, 10, this.itemCounts);
					g.setClip(0, 0, 240, 320);
					DrawUtil.drawPanel(g, this.itemMenu.x - 5, this.itemMenu.y + this.itemMenu.height + 5,
							this.itemMenu.width + 10, 80, 5915970, 3611672, false);
					// Same per-row caching as the skill description, keyed on the selected item
					// row.
					if (this.itemInfo.loadedRow != this.itemMenu.selected) {
						this.itemInfo.loadedRow = this.itemMenu.selected;
						this.itemInfo.setPlain(0, 16777215, 201759);
						this.itemInfo.wrapText(
								GameMain.consumableTemplates[((ItemSlot) GameMain.inventory.consumables.elementAt(this.itemMenu.selected)).id].info,
								this.itemMenu.width - 10);
						if (this.itemInfo.getContentHeight() >= 70) {
							this.itemInfo.setScrolling(0, 16777215, 201759, 70);
						}
					}

					this.itemInfo.paint(g, this.itemMenu.x + 5, this.itemMenu.y + this.itemMenu.height + 5);
					break;
				}
				case 9 :
					// With targetAll set, sprites over dead heroes are still updated but not
					// drawn, so they keep pace with sprite 0, which ends the item effect.
					for (int i = 0; i < this.effectSprites.length; ++i) {
						if (this.targetAll != 0 && this.heroes[i].dead) {
							this.effectSprites[i].update();
						} else {
							this.effectSprites[i].update();
							this.effectSprites[i].paint(g);
						}
					}
					break;
				case 10 : {
					String title;
					// A level of 0 or below, such as the boss's -1, replaces the number with a
					// fixed label.
					if (this.enemies[this.targetIndex].level > 0) {
						title = "等级：" + this.enemies[this.targetIndex].level + "   " + this.enemies[this.targetIndex].name;
					} else {
						title = "等级：骷髅   " + this.enemies[this.targetIndex].name;
					}

					g.setColor(16777215);
					g.drawString(title, (240 - GameMain.font.stringWidth(title)) / 2, 5, 0);
					// A single target gets one bobbing cursor. targetAll puts a cursor over every
					// living enemy, and the chosen index then only sets the title.
					if (this.targetAll == 0) {
						DrawUtil.drawImage(g, this.cursorImage,
								this.enemies[this.targetIndex].x - this.cursorImage.getWidth() / 2,
								this.enemies[this.targetIndex].y - this.enemies[this.targetIndex].getCurrentRect().height
										- this.cursorImage.getHeight() - this.enemies[this.targetIndex].frameCounter % 2 * 3,
								0);
						break;
					}

					for (int i = 0; i < this.enemies.length; ++i) {
						if (!this.enemies[i].dead) {
							DrawUtil.drawImage(g, this.cursorImage,
									this.enemies[i].x - this.cursorImage.getWidth() / 2,
									this.enemies[i].y - this.enemies[i].getCurrentRect().height - this.cursorImage.getHeight()
											- this.enemies[i].frameCounter % 2 * 3,
									0);
						}
					}
					break;
				}
				case 11 : {
					String title = this.heroes[this.targetIndex].name;
					g.setColor(16777215);
					g.drawString(title, (240 - GameMain.font.stringWidth(title)) / 2, 5, 0);
					// Same cursor rule as enemy targeting, applied to living heroes.
					if (this.targetAll == 0) {
						DrawUtil.drawImage(g, this.cursorImage,
								this.heroes[this.targetIndex].x - this.cursorImage.getWidth() / 2,
								this.heroes[this.targetIndex].y - this.heroes[this.targetIndex].getCurrentRect().height
										- this.cursorImage.getHeight() - this.heroes[this.targetIndex].frameCounter % 2 * 3,
								0);
						break;
					}

					for (int i = 0; i < this.heroes.length; ++i) {
						if (!this.heroes[i].dead) {
							DrawUtil.drawImage(g, this.cursorImage,
									this.heroes[i].x - this.cursorImage.getWidth() / 2,
									this.heroes[i].y - this.heroes[i].getCurrentRect().height - this.cursorImage.getHeight()
											- this.heroes[i].frameCounter % 2 * 3,
									0);
						}
					}
					break;
				}
				case 13 :
				case 15 : {
					String title = this.enemies[this.actorIndex].name;
					g.setColor(16777215);
					g.drawString(title, (240 - GameMain.font.stringWidth(title)) / 2, 5, 0);
					break;
				}
				case 14 : {
					String title = this.enemies[this.actorIndex].name;
					g.setColor(16777215);
					g.drawString(title, (240 - GameMain.font.stringWidth(title)) / 2, 5, 0);
					this.enemies[this.actorIndex].paint(g);
					if (this.enemyWeapons[this.actorIndex] != null && this.enemies[this.actorIndex].action == 0) {
						this.enemyWeapons[this.actorIndex].paint(g);
						this.enemyWeapons[this.actorIndex].update();
					}
					break;
				}
				default :
					break;
			}

			// Finished sparks are removed and i steps back so the next entry is not skipped.
			for (int i = 0; i < this.hitEffects.size(); ++i) {
				((Sprite) this.hitEffects.elementAt(i)).paint(g);
				((Sprite) this.hitEffects.elementAt(i)).update();
				if (((Sprite) this.hitEffects.elementAt(i)).isFinished()) {
					this.hitEffects.removeElementAt(i--);
				}
			}

			// floating numbers: {style, value, x, y, age}
			for (int i = 0; i < this.damageNumbers.size(); ++i) {
				// Each frame a number moves 2 px right and 3 px up and ages by one. Once its age
				// passes 10 it is removed, but its values were read first, so it is drawn for 11
				// frames.
				int style = ((int[]) this.damageNumbers.elementAt(i))[0];
				int value = ((int[]) this.damageNumbers.elementAt(i))[1];
				int numberX = ((int[]) this.damageNumbers.elementAt(i))[2] += 2;
				int numberY = ((int[]) this.damageNumbers.elementAt(i))[3] -= 3;
				((int[]) this.damageNumbers.elementAt(i))[4]++;
				if (((int[]) this.damageNumbers.elementAt(i))[4] > 10) {
					this.damageNumbers.removeElementAt(i--);
				}

				// Critical numbers (style 3) pass 11 to drawNumber where the other styles pass 9.
				if (style == 3) {
					DrawUtil.drawNumber(g, this.numberImages[style], 11, 1, value, numberX, numberY);
				} else {
					DrawUtil.drawNumber(g, this.numberImages[style], 9, 1, value, numberX, numberY);
				}
			}
		}
	}

	/**
	 * Reads keys for the states that wait on the player: command menu (2), skill menu (6), item
	 * menu (8), enemy target (10) and hero target (11). All other states ignore input.
	 */
	final void handleInput() {
		switch (state) {
			case 2 :
				// Up and down wrap the cursor over the four commands 0 to 3: attack, skill, item,
				// escape.
				if (KeyInput.isUp()) {
					--this.menuIndex;
					if (this.menuIndex < 0) {
						this.menuIndex = 3;
					}
				}

				if (KeyInput.isDown()) {
					++this.menuIndex;
					if (this.menuIndex > 3) {
						this.menuIndex = 0;
					}
				}

				if (KeyInput.firePressed()) {
					switch (this.menuIndex) {
						case 0 :
							// A plain attack always picks a single enemy.
							this.targetAll = 0;
							this.setState((byte) 10);
							break;
						case 1 :
							this.setState((byte) 6);
							break;
						case 2 :
							this.setState((byte) 8);
							break;
						case 3 : {
							// A boss battle refuses escape before the roll is used. Otherwise,
							// with escapeChance 70, a roll of 71 or more fails, costs the turn and
							// returns to state 1.
							int roll = DrawUtil.random(0, 100);
							if (!this.canEscape) {
								this.game.showMessage("头目战无法逃跑", 0, true);
								break;
							}

							if (roll > this.escapeChance) {
								this.game.showMessage("逃跑失败", 0, true);
								this.setState((byte) 1);
								break;
							}

							// escaped marks this loss as a flight, so unloadStep resumes the saved
							// script instead of loading /end.s.
							this.escaped = true;
							this.endBattle(false);
							break;
						}
						default :
							break;
					}
				}
				break;
			case 6 :
				// Mana is only checked here; it is paid when the target is confirmed in state 10
				// or 11, so backing out of targeting costs nothing. Skill types below 2 go to
				// enemy targeting, and higher types go to hero targeting.
				this.skillMenu.handleKeys();
				if (KeyInput.firePressed()) {
					int heroId = this.heroes[this.actorIndex].id;
					int slot = this.game.findPartyIndex(heroId);
					int skillId = this.game.characters[slot].skillIds[this.skillMenu.selected];
					if (this.heroes[this.actorIndex].mp < GameMain.identity(GameMain.skillDefs[skillId].mana)) {
						this.game.showMessage("法力值不够", 0, true);
						break;
					}

					this.selectedSkill = skillId;
					this.targetAll = GameMain.skillDefs[skillId].targetAll;
					if (GameMain.skillDefs[skillId].type < 2) {
						this.setState((byte) 10);
						break;
					}

					this.setState((byte) 11);
					return;
				}

				if (KeyInput.isBack()) {
					this.setState((byte) 2);
					return;
				}
				break;
			case 8 :
				this.itemMenu.handleKeys();
				if (KeyInput.firePressed()) {
					// Items always target heroes: scope 0 picks one hero, and any other scope
					// affects all of them.
					this.selectedItem = ((ItemSlot) GameMain.inventory.consumables.elementAt(this.itemMenu.selected)).id;
					if (GameMain.consumableTemplates[this.selectedItem].scope == 0) {
						this.targetAll = 0;
					} else {
						this.targetAll = 1;
					}

					this.setState((byte) 11);
					return;
				}

				if (KeyInput.isBack()) {
					this.setState((byte) 2);
				}
				break;
			case 10 :
				// The cursor wraps and keeps moving past dead enemies.
				if (KeyInput.isUp()) {
					do {
						--this.targetIndex;
						if (this.targetIndex < 0) {
							this.targetIndex = this.enemies.length - 1;
						}
					} while (this.enemies[this.targetIndex].dead);

					return;
				}

				if (KeyInput.isDown()) {
					do {
						++this.targetIndex;
						if (this.targetIndex > this.enemies.length - 1) {
							this.targetIndex = 0;
						}
					} while (this.enemies[this.targetIndex].dead);

					return;
				}

				// previousState tells why targeting opened. From the command menu, a weapon user
				// strikes in place (4) and others walk up (3). From the skill menu, the mana is
				// paid and the effect starts (7).
				if (KeyInput.firePressed()) {
					if (previousState == 2) {
						if (this.heroWeapons[this.actorIndex] != null) {
							this.setState((byte) 4);
							return;
						}

						this.setState((byte) 3);
						return;
					}

					if (previousState == 6) {
						this.heroes[this.actorIndex].mp -= GameMain.identity(GameMain.skillDefs[this.selectedSkill].mana);
						this.setState((byte) 7);
						return;
					}

					if (previousState == 8) {
						return;
					}
					break;
				}

				// Back returns to whichever menu opened targeting.
				if (KeyInput.isBack()) {
					this.setState(previousState);
					return;
				}
				break;
			case 11 :
				// The cursor stops on the next living hero. For a type 4 skill, or after the item
				// menu with a kind 1 item, it also stops on a dead hero, so fallen allies can be
				// picked.
				if (KeyInput.isUp()) {
					do {
						--this.targetIndex;
						if (this.targetIndex < 0) {
							this.targetIndex = this.heroes.length - 1;
						}

						if (!this.heroes[this.targetIndex].dead) {
							return;
						}

						if (previousState == 6 && GameMain.skillDefs[this.selectedSkill].type == 4) {
							return;
						}
					} while (previousState != 8 || GameMain.consumableTemplates[this.selectedItem].kind != 1);

					return;
				}

				if (KeyInput.isDown()) {
					do {
						++this.targetIndex;
						if (this.targetIndex > this.heroes.length - 1) {
							this.targetIndex = 0;
						}

						if (!this.heroes[this.targetIndex].dead) {
							return;
						}

						if (previousState == 6 && GameMain.skillDefs[this.selectedSkill].type == 4) {
							return;
						}
					} while (previousState != 8 || GameMain.consumableTemplates[this.selectedItem].kind != 1);

					return;
				}

				// Revival, by a type 4 skill or a kind 1 item, on a living hero is refused with a
				// message and targeting stays open. A skill pays its mana and starts (7); an item
				// starts its effect (9).
				if (KeyInput.firePressed()) {
					if (previousState == 6) {
						if (!this.heroes[this.targetIndex].dead && GameMain.skillDefs[this.selectedSkill].type == 4) {
							this.game.showMessage("这个同学还活着", 0, true);
							return;
						}

						this.heroes[this.actorIndex].mp -= GameMain.identity(GameMain.skillDefs[this.selectedSkill].mana);
						this.setState((byte) 7);
						return;
					}

					if (previousState == 8) {
						if (!this.heroes[this.targetIndex].dead && GameMain.consumableTemplates[this.selectedItem].kind == 1) {
							this.game.showMessage("这个同学还活着", 0, true);
							return;
						}

						this.setState((byte) 9);
						return;
					}
					break;
				}

				if (KeyInput.isBack()) {
					this.setState(previousState);
					return;
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Switches state and runs that state's entry work. Calling it with the current state keeps the
	 * earlier previousState.
	 */
	private void setState(byte newState) {
		if (state != newState) {
			previousState = state;
		}

		state = newState;
		switch (state) {
			case 1 : {
				// Going back to the gauge phase returns the fighter that just struck to action 0.
				if (previousState == 4 || previousState == 5) {
					this.heroes[this.actorIndex].setAction(0);
				}

				if (previousState == 14 || previousState == 15) {
					this.enemies[this.actorIndex].setAction(0);
				}
				break;
			}
			case 2 : {
				// Coming back from the skill or item menu keeps the cursor on that command; any
				// other entry resets it to attack.
				if (previousState == 6 || previousState == 8) {
					break;
				}

				this.menuIndex = 0;
				break;
			}
			case 3 :
				// moveDx is hero baseX minus half its width, less enemy baseX plus half its width:
				// hero baseX 185 and width 20 against enemy baseX 68 and width 30 give 175 - 83 =
				// 92. State 3 subtracts it, so the hero moves left.
				this.moveFrame = 0;
				this.heroes[this.actorIndex].setAction(1);
				this.moveDx = this.heroes[this.actorIndex].baseX - this.heroes[this.actorIndex].getCurrentRect().width / 2
						- (this.enemies[this.targetIndex].baseX + this.enemies[this.targetIndex].getCurrentRect().width / 2);
				this.moveDy = this.heroes[this.actorIndex].baseY - this.enemies[this.targetIndex].baseY;
				break;
			case 4 :
				// The strike starts as action 3; the weapon sprite, if any, restarts at action 0
				// on the target's base position.
				this.heroes[this.actorIndex].setAction(3);
				if (this.heroWeapons[this.actorIndex] != null) {
					this.heroWeapons[this.actorIndex].setAction(0);
					this.heroWeapons[this.actorIndex].x = this.enemies[this.targetIndex].baseX;
					this.heroWeapons[this.actorIndex].y = this.enemies[this.targetIndex].baseY;
				}
				break;
			case 5 :
				// Recomputes the same offsets as state 3, because state 5 adds them back step by
				// step.
				this.moveFrame = 0;
				this.heroes[this.actorIndex].setAction(2);
				this.moveDx = this.heroes[this.actorIndex].baseX - this.heroes[this.actorIndex].getCurrentRect().width / 2
						- (this.enemies[this.targetIndex].baseX + this.enemies[this.targetIndex].getCurrentRect().width / 2);
				this.moveDy = this.heroes[this.actorIndex].baseY - this.enemies[this.targetIndex].baseY;
				break;
			case 6 : {
				// With no skills, a message is shown and setState(2) is called; previousState then
				// becomes 6, so the command cursor stays on skill. Otherwise the menu lists every
				// skill name and loads the first skill's description, recording the row so render
				// does not rebuild it.
				int heroId = this.heroes[this.actorIndex].id;
				int slot = this.game.findPartyIndex(heroId);
				if (this.game.characters[slot].skillCount == 0) {
					this.game.showMessage("没有技能", 0, true);
					this.setState((byte) 2);
					return;
				}

				String[] skillNames = new String[this.game.characters[slot].skillCount];

				for (int i = 0; i < skillNames.length; ++i) {
					skillNames[i] = GameMain.skillDefs[this.game.characters[slot].skillIds[i]].name;
				}

				this.skillMenu.setItems(skillNames, 3, 120, false);
				this.skillInfo.setPlain(0, 16777215, 201759);
				this.skillInfo.wrapText(GameMain.describeSkill(this.game.characters[slot].level,
						this.game.characters[slot].skillIds[0]), this.skillMenu.width - 10);
				if (this.skillInfo.getContentHeight() >= 70) {
					this.skillInfo.setScrolling(0, 16777215, 201759, 70);
				}

				this.skillInfo.loadedRow = this.skillMenu.selected;
				break;
			}
			case 7 :
				// Only attack-type skills (type below 2) play the hero's action 4.
				if (GameMain.skillDefs[this.selectedSkill].type < 2) {
					this.heroes[this.actorIndex].setAction(4);
				}

				this.startSkillEffect();
				break;
			case 8 : {
				int heroId = this.heroes[this.actorIndex].id;
				this.game.findPartyIndex(heroId);
				// An empty inventory shows a message and returns to the command menu with the
				// cursor kept on item. Otherwise names and counts follow inventory order, so menu
				// row i is consumables element i.
				if (GameMain.inventory.consumables.size() == 0) {
					this.game.showMessage("没有道具", 0, true);
					this.setState((byte) 2);
					return;
				}

				String[] itemNames = new String[GameMain.inventory.consumables.size()];
				this.itemCounts = null;
				this.itemCounts = new String[GameMain.inventory.consumables.size()];

				for (int i = 0; i < itemNames.length; ++i) {
					itemNames[i] = GameMain.consumableTemplates[((ItemSlot) GameMain.inventory.consumables.elementAt(i)).id].name;
					this.itemCounts[i] = ((ItemSlot) GameMain.inventory.consumables.elementAt(i)).count + "";
				}

				this.itemMenu.setItems(itemNames, 3, 120, false);
				this.itemInfo.setPlain(0, 16777215, 201759);
				this.itemInfo.wrapText(
						GameMain.consumableTemplates[((ItemSlot) GameMain.inventory.consumables.elementAt(this.itemMenu.selected)).id].info,
						this.itemMenu.width - 10);
				if (this.itemInfo.getContentHeight() >= 70) {
					this.itemInfo.setScrolling(0, 16777215, 201759, 70);
				}

				this.itemInfo.loadedRow = this.itemMenu.selected;
				break;
			}
			case 9 :
				// Effect sprites from an earlier skill or item are released first. One sprite is
				// placed on the target, or one on each hero when targetAll is set.
				if (this.effectSprites != null) {
					for (int i = 0; i < this.effectSprites.length; ++i) {
						this.effectSprites[i].release();
					}

					this.effectSprites = null;
				}

				if (this.targetAll == 0) {
					this.effectSprites = new Sprite[1];
					this.effectSprites[0] = new Sprite();
					this.effectSprites[0].load(GameMain.skillDefs[this.itemEffectSkill].effectAnimation,
							GameMain.skillDefs[this.itemEffectSkill].effectImage, GameMain.skillDefs[this.itemEffectSkill].effectPalette);
					this.effectSprites[0].x = this.heroes[this.targetIndex].baseX;
					this.effectSprites[0].y = this.heroes[this.targetIndex].baseY;
				} else {
					this.effectSprites = new Sprite[this.heroes.length];

					for (int i = 0; i < this.effectSprites.length; ++i) {
						this.effectSprites[i] = new Sprite();
						this.effectSprites[i].load(GameMain.skillDefs[this.itemEffectSkill].effectAnimation,
								GameMain.skillDefs[this.itemEffectSkill].effectImage,
								GameMain.skillDefs[this.itemEffectSkill].effectPalette);
						this.effectSprites[i].x = this.heroes[i].baseX;
						this.effectSprites[i].y = this.heroes[i].baseY;
					}
				}
				break;
			case 10 :
				// Preselects the first enemy that is alive and not in action 6; if none qualifies,
				// targetIndex keeps its old value.
				for (int i = 0; i < this.enemies.length; ++i) {
					if (!this.enemies[i].dead && this.enemies[i].action != 6) {
						this.targetIndex = i;
						break;
					}
				}
				break;
			case 11 :
				// Hero targeting starts on the acting hero.
				this.targetIndex = this.actorIndex;
				break;
			case 13 :
				// The offsets are computed from the hero side and then negated, so state 13's
				// subtraction walks the enemy right toward the hero.
				this.moveFrame = 0;
				this.enemies[this.actorIndex].setAction(1);
				this.moveDx = this.heroes[this.targetIndex].baseX - this.heroes[this.targetIndex].getCurrentRect().width / 2
						- (this.enemies[this.actorIndex].baseX + this.enemies[this.actorIndex].getCurrentRect().width / 2);
				this.moveDy = this.enemies[this.actorIndex].baseY - this.heroes[this.targetIndex].baseY;
				this.moveDx = -this.moveDx;
				break;
			case 14 :
				// Same as the hero strike entry: action 3, with the enemy's weapon sprite
				// restarted on the hero's base position.
				this.enemies[this.actorIndex].setAction(3);
				if (this.enemyWeapons[this.actorIndex] != null) {
					this.enemyWeapons[this.actorIndex].setAction(0);
					this.enemyWeapons[this.actorIndex].x = this.heroes[this.targetIndex].baseX;
					this.enemyWeapons[this.actorIndex].y = this.heroes[this.targetIndex].baseY;
				}
				break;
			case 15 :
				this.moveFrame = 0;
				this.enemies[this.actorIndex].setAction(2);
				this.moveDx = this.enemies[this.actorIndex].baseX + this.enemies[this.actorIndex].getCurrentRect().width / 2
						- (this.heroes[this.targetIndex].baseX + this.heroes[this.targetIndex].getCurrentRect().width / 2);
				this.moveDy = this.enemies[this.actorIndex].baseY - this.heroes[this.targetIndex].baseY;
				break;
			case 16 :
				// The enemy caster plays action 4 for every skill type, whereas a hero does so
				// only for attack skills.
				this.enemies[this.actorIndex].setAction(4);
				this.startSkillEffect();
				break;
			case 18 :
				// unloadStep restarts from step 0.
				this.step = 0;
				break;
			default :
				break;
		}
	}

	/**
	 * Performs one loading step per call and increments step, so loading spans seven update
	 * frames, with step 0 doing nothing, while render shows the loading screen. Step 6 enters
	 * state 1, after which update no longer calls this.
	 */
	private void loadStep() {
		if (this.step == 1) {
			// Switches the music and remembers the current scene script and pointer for unloadStep
			// to restore.
			this.game.setMusic(2);
			this.returnScript = GameMain.currentScene;
			this.returnScriptPosition = this.game.scriptPointer;
		} else if (this.step == 2) {
			// Clears the flags of the previous battle and sets bossTurn so the first boss turn
			// counts as 0.
			this.escaped = false;
			this.startScriptShown = false;
			this.victoryScriptShown = false;
			this.bossTurn = -1;
			this.backgroundImage = DrawUtil.loadImage(battleBackgroundName, 1, null);
			this.menuImage = DrawUtil.loadImage("fight_menu1", 1, null);
			this.menuCursorImage = DrawUtil.loadImage("fight_menu2", 1, null);
			this.barImage = DrawUtil.loadImage("fight_menu3", 1, null);
			this.numberImage = DrawUtil.loadImage("number00", 1, null);
			this.headImage = DrawUtil.loadImage("fight_head", 1, null);
			this.nameImage = DrawUtil.loadImage("fight_name", 1, null);
			this.preloadSprite = new Sprite();
			this.preloadSprite.load("11", "11", null);
			this.menuIndex = 0;
			this.skillMenu = new ListMenu();
			this.skillMenu.x = 60;
			this.skillMenu.y = 45;
			this.skillMenu.showIcons = false;
			this.skillInfo = new RichText();
			this.itemMenu = new ListMenu();
			this.itemMenu.x = 60;
			this.itemMenu.y = 45;
			this.itemMenu.leftAligned = true;
			this.itemMenu.showIcons = false;
			this.itemMenu.scrollable = false;
			this.itemInfo = new RichText();
		} else if (this.step == 3) {
			this.cursorImage = DrawUtil.loadImage("choose", 1, null);
			this.numberImages = new Image[4];
			this.numberImages[0] = DrawUtil.loadImage("number02", 1, null);
			this.numberImages[1] = DrawUtil.loadImage("number04", 1, null);
			this.numberImages[2] = DrawUtil.loadImage("number03", 1, null);
			this.numberImages[3] = DrawUtil.loadImage("number05", 1, null);
		} else if (this.step == 4) {
			// Builds one Fighter per party member and copies stats from game.characters; positions
			// follow the two-fighter rule described at enemyPositions.
			this.drawList = new Vector();
			int partySize = GameMain.party.size();
			this.heroes = new Fighter[partySize];
			this.heroWeapons = new Sprite[partySize];

			for (int i = 0; i < partySize; ++i) {
				int heroId = ((ItemSlot) GameMain.party.elementAt(i)).id;
				int slot = this.game.findPartyIndex(heroId);
				this.heroes[i] = new Fighter();
				this.heroes[i].displayType = 1;
				this.heroes[i].id = heroId;
				this.heroes[i].load(this.game.characters[slot].animation, this.game.characters[slot].image,
						this.game.characters[slot].palette);
				if (this.game.characters[slot].weapon != null) {
					this.heroWeapons[i] = new Sprite();
					this.heroWeapons[i].load(this.game.characters[slot].weapon, this.game.characters[slot].weapon, null);
				}

				this.heroes[i].flipped = true;
				if (partySize == 2) {
					if (i == 0) {
						this.heroes[i].x = this.heroes[i].baseX = heroPositions[1][0];
						this.heroes[i].y = this.heroes[i].baseY = heroPositions[1][1];
					} else {
						this.heroes[i].x = this.heroes[i].baseX = heroPositions[2][0];
						this.heroes[i].y = this.heroes[i].baseY = heroPositions[2][1];
					}
				} else {
					this.heroes[i].x = this.heroes[i].baseX = heroPositions[i][0];
					this.heroes[i].y = this.heroes[i].baseY = heroPositions[i][1];
				}

				this.heroes[i].level = this.game.characters[slot].level;
				this.heroes[i].id = this.game.characters[slot].id;
				this.heroes[i].name = this.game.characters[slot].name;
				this.heroes[i].hp = this.game.characters[slot].hp;
				this.heroes[i].maxHp = this.game.characters[slot].maxHp;
				this.heroes[i].mp = this.game.characters[slot].mp;
				this.heroes[i].maxMp = this.game.characters[slot].maxMp;
				this.heroes[i].attack = this.game.characters[slot].attack;
				this.heroes[i].defense = this.game.characters[slot].defense;
				this.heroes[i].magicAttack = this.game.characters[slot].magicAttack;
				this.heroes[i].magicDefense = this.game.characters[slot].magicDefense;
				this.heroes[i].critRate = this.game.characters[slot].crit;
				this.heroes[i].speed = this.game.characters[slot].speed;
				this.drawList.addElement(this.heroes[i]);
			}
		} else if (this.step == 5) {
			// Boss battle: slot 0 is bossId with level -1, and the other slots come from
			// monsterIDs, by index when fixedMonsterSet is set and otherwise at random, each with
			// a random level. Escape is disabled.
			if (this.bossBattle) {
				this.canEscape = false;
				this.enemies = new Fighter[this.enemyCount];
				this.enemyWeapons = new Sprite[this.enemyCount];

				for (int i = 0; i < this.enemies.length; ++i) {
					if (i == 0) {
						int bossMonster = this.bossId;
						this.enemies[i] = new Fighter();
						this.enemies[i].displayType = 1;
						this.enemies[i].load(GameMain.fightNpcs[bossMonster].animation, GameMain.fightNpcs[bossMonster].image,
								GameMain.fightNpcs[bossMonster].palette);
						if (GameMain.fightNpcs[bossMonster].weapon != null) {
							this.enemyWeapons[i] = new Sprite();
							this.enemyWeapons[i].load(GameMain.fightNpcs[bossMonster].weapon,
									GameMain.fightNpcs[bossMonster].weapon, null);
						}

						this.enemies[i].flipped = false;
						if (this.enemies.length == 2) {
							if (i == 0) {
								this.enemies[i].x = this.enemies[i].baseX = enemyPositions[1][0];
								this.enemies[i].y = this.enemies[i].baseY = enemyPositions[1][1];
							} else {
								this.enemies[i].x = this.enemies[i].baseX = enemyPositions[2][0];
								this.enemies[i].y = this.enemies[i].baseY = enemyPositions[2][1];
							}
						} else {
							this.enemies[i].x = this.enemies[i].baseX = enemyPositions[i][0];
							this.enemies[i].y = this.enemies[i].baseY = enemyPositions[i][1];
						}

						// The -1 level shows as the fixed label in the target title.
						// applyMonsterStats gets 0, which it decrements to -1, so each growth
						// value is applied once negatively: base hp 500 with hp growth 20 gives
						// 500 - 25 = 475.
						this.enemies[i].level = -1;
						applyMonsterStats(0, bossMonster, this.enemies[i]);
						this.enemies[i].skillChance = GameMain.fightNpcs[bossMonster].skillChance;
						this.enemies[i].skillId = GameMain.fightNpcs[bossMonster].skillId;
						this.drawList.addElement(this.enemies[i]);
					} else {
						int monsterId;
						if (fixedMonsterSet) {
							monsterId = monsterIDs[i];
						} else {
							monsterId = monsterIDs[DrawUtil.random(0, monsterIDs.length)];
						}

						this.enemies[i] = new Fighter();
						this.enemies[i].displayType = 1;
						this.enemies[i].load(GameMain.fightNpcs[monsterId].animation, GameMain.fightNpcs[monsterId].image,
								GameMain.fightNpcs[monsterId].palette);
						if (GameMain.fightNpcs[monsterId].weapon != null) {
							this.enemyWeapons[i] = new Sprite();
							this.enemyWeapons[i].load(GameMain.fightNpcs[monsterId].weapon, GameMain.fightNpcs[monsterId].weapon,
									null);
						}

						this.enemies[i].flipped = false;
						if (this.enemies.length == 2) {
							if (i == 0) {
								this.enemies[i].x = this.enemies[i].baseX = enemyPositions[1][0];
								this.enemies[i].y = this.enemies[i].baseY = enemyPositions[1][1];
							} else {
								this.enemies[i].x = this.enemies[i].baseX = enemyPositions[2][0];
								this.enemies[i].y = this.enemies[i].baseY = enemyPositions[2][1];
							}
						} else {
							this.enemies[i].x = this.enemies[i].baseX = enemyPositions[i][0];
							this.enemies[i].y = this.enemies[i].baseY = enemyPositions[i][1];
						}

						int level = DrawUtil.random(levelRange[0], levelRange[1]);
						this.enemies[i].level = level;
						applyMonsterStats(level, monsterId, this.enemies[i]);
						this.enemies[i].skillChance = GameMain.fightNpcs[monsterId].skillChance;
						this.enemies[i].skillId = GameMain.fightNpcs[monsterId].skillId;
						this.drawList.addElement(this.enemies[i]);
					}
				}
			} else {
				// A single hero faces DrawUtil.random(1, 3) enemies, and a larger party faces one
				// more than that roll.
				this.canEscape = true;
				if (GameMain.party.size() == 1) {
					this.enemyCount = DrawUtil.random(1, 3);
				} else {
					this.enemyCount = 1 + DrawUtil.random(1, 3);
				}

				this.enemies = new Fighter[this.enemyCount];
				this.enemyWeapons = new Sprite[this.enemyCount];

				for (int i = 0; i < this.enemies.length; ++i) {
					int monsterId = monsterIDs[DrawUtil.random(0, monsterIDs.length)];
					this.enemies[i] = new Fighter();
					this.enemies[i].displayType = 1;
					this.enemies[i].load(GameMain.fightNpcs[monsterId].animation, GameMain.fightNpcs[monsterId].image,
							GameMain.fightNpcs[monsterId].palette);
					if (GameMain.fightNpcs[monsterId].weapon != null) {
						this.enemyWeapons[i] = new Sprite();
						this.enemyWeapons[i].load(GameMain.fightNpcs[monsterId].weapon, GameMain.fightNpcs[monsterId].weapon, null);
					}

					this.enemies[i].flipped = false;
					if (this.enemies.length == 2) {
						if (i == 0) {
							this.enemies[i].x = this.enemies[i].baseX = enemyPositions[1][0];
							this.enemies[i].y = this.enemies[i].baseY = enemyPositions[1][1];
						} else {
							this.enemies[i].x = this.enemies[i].baseX = enemyPositions[2][0];
							this.enemies[i].y = this.enemies[i].baseY = enemyPositions[2][1];
						}
					} else {
						this.enemies[i].x = this.enemies[i].baseX = enemyPositions[i][0];
						this.enemies[i].y = this.enemies[i].baseY = enemyPositions[i][1];
					}

					int level = DrawUtil.random(levelRange[0], levelRange[1]);
					this.enemies[i].level = level;
					applyMonsterStats(level, monsterId, this.enemies[i]);
					this.enemies[i].skillChance = GameMain.fightNpcs[monsterId].skillChance;
					this.enemies[i].skillId = GameMain.fightNpcs[monsterId].skillId;
					this.drawList.addElement(this.enemies[i]);
				}
			}
		} else if (this.step == 6) {
			// Loading ends: the gauges start filling from the next frame.
			this.setState((byte) 1);
		}

		++this.step;
	}

	/**
	 * Tears down one step per call: step 1 drops images and menus, step 2 the cursor, digits,
	 * numbers and effects, step 3 releases fighters and weapons, step 4 does nothing, and step 5
	 * restores music and the script. Later calls only increment step.
	 */
	private void unloadStep() {
		if (this.step == 1) {
			this.startScriptShown = false;
			this.victoryScriptShown = false;
			this.victoryScript = null;
			this.backgroundImage = null;
			this.menuImage = null;
			this.menuCursorImage = null;
			this.barImage = null;
			this.numberImage = null;
			this.headImage = null;
			this.nameImage = null;
			this.skillMenu = null;
			this.skillInfo = null;
			this.itemMenu = null;
			this.itemInfo = null;
		} else if (this.step == 2) {
			this.cursorImage = null;
			this.numberImages = null;
			this.damageNumbers.removeAllElements();
			this.effectSprites = null;
		} else if (this.step == 3) {
			this.drawList.removeAllElements();

			for (int i = 0; i < this.heroes.length; ++i) {
				this.heroes[i].release();
				if (this.heroes[i].weapon != null) {
					this.heroWeapons[i].release();
				}
			}

			this.heroes = null;
			this.heroWeapons = null;

			for (int i = 0; i < this.enemies.length; ++i) {
				this.enemies[i].release();
				if (this.enemies[i].weapon != null) {
					this.enemyWeapons[i].release();
				}
			}

			this.enemies = null;
			this.enemyWeapons = null;
		} else if (this.step == 5) {
			this.game.setMusic(1);
			// Clears the image cache shared through DrawUtil before the game leaves the battle.
			DrawUtil.cache.clear();
			// After a win or an escape, the saved script resumes at its saved pointer with
			// scriptState reset to 0. A defeat without escape loads /end.s instead.
			if (this.won) {
				this.game.setState((byte) 5);
				this.game.loadScript(this.returnScript);
				this.game.scriptPointer = this.returnScriptPosition;
				GameMain.setScriptState(0);
			} else {
				this.game.setState((byte) 5);
				if (!this.escaped) {
					this.game.loadScript("/end.s");
				} else {
					this.game.loadScript(this.returnScript);
					this.game.scriptPointer = this.returnScriptPosition;
					GameMain.setScriptState(0);
				}

				this.escaped = false;
			}
		}

		++this.step;
	}

	/**
	 * Level 1 yields the fightNpcs base stats, and each level above it adds the levelUps row of
	 * the monster's growth id (row 0 when growthId is -1). Growth in hp, attack and magicAttack is
	 * scaled by 125 percent. Level 5 with base hp 100 and hp growth 20: 100 + 20*4*125/100 = 200.
	 */
	private static void applyMonsterStats(int level, int monsterId, Fighter fighter) {
		--level;
		short growth;
		if ((growth = GameMain.fightNpcs[monsterId].growthId) == -1) {
			growth = 0;
		}

		fighter.name = GameMain.fightNpcs[monsterId].name;
		fighter.id = monsterId;
		fighter.hp = fighter.maxHp = GameMain.fightNpcs[monsterId].hp
				+ GameMain.levelUps[growth].hp * level * 125 / 100;
		fighter.mp = fighter.maxMp = GameMain.fightNpcs[monsterId].mp + GameMain.levelUps[growth].mp * level;
		fighter.attack = GameMain.fightNpcs[monsterId].attack + GameMain.levelUps[growth].attack * level * 125 / 100;
		fighter.defense = GameMain.fightNpcs[monsterId].defense + GameMain.levelUps[growth].defense * level;
		fighter.magicAttack = GameMain.fightNpcs[monsterId].magicAttack
				+ GameMain.levelUps[growth].magicAttack * level * 125 / 100;
		fighter.magicDefense = GameMain.fightNpcs[monsterId].magicDefense
				+ GameMain.levelUps[growth].magicDefense * level;
		fighter.speed = GameMain.fightNpcs[monsterId].speed + GameMain.levelUps[growth].speed * level;
		fighter.critRate = GameMain.fightNpcs[monsterId].critical + GameMain.levelUps[growth].crit * level;
	}

	/**
	 * Takes attack minus defense, with a base of 10 when defense is higher, then scales it by a
	 * DrawUtil.random(80, 120) percent. Attack 50 against defense 20 gives 30, then about 24 to
	 * 36. Equal values give 0, which hitEnemy or hitHero then replace with a small random amount.
	 */
	private static int calcDamage(int attack, int defense) {
		int base;
		if (attack - defense < 0) {
			base = 10;
		} else {
			base = attack - defense;
		}

		return base * DrawUtil.random(80, 120) / 100;
	}

	/**
	 * Applies one hit to an enemy. It adds a dart spark at the target's middle, splits power
	 * evenly over hits, doubles the share on a roll below critRate, and replaces anything below 1
	 * with DrawUtil.random(1, 10). Power 90 over 3 hits is 30 per hit, 60 on a critical. hp below
	 * 1 is clamped to 0 with action 6; otherwise action 5 plays.
	 */
	private void hitEnemy(int target, int power, int hits, int critRate) {
		Sprite dart;
		(dart = new Sprite()).load("dart", "dart", null);
		dart.x = this.enemies[target].x;
		dart.y = this.enemies[target].y - this.enemies[target].getCurrentRect().height / 2;
		this.hitEffects.addElement(dart);
		int damage = power / hits;
		int roll = DrawUtil.random(0, 100);
		int numberStyle = 0;
		// critical hit doubles the damage and uses the critical number style
		if (roll < critRate) {
			damage *= 2;
			numberStyle = 3;
		}

		if (damage < 1) {
			damage = DrawUtil.random(1, 10);
		}

		this.enemies[target].hp -= damage;
		if (this.enemies[target].hp < 1) {
			this.enemies[target].hp = 0;
			this.enemies[target].setAction(6);
		} else {
			this.enemies[target].setAction(5);
		}

		// Queues a floating number 20 px above the target's middle; style 3 marks a critical.
		int[] number = { numberStyle, damage, this.enemies[target].x,
				this.enemies[target].y - this.enemies[target].getCurrentRect().height / 2 - 20, 0 };
		this.damageNumbers.addElement(number);
	}

	/**
	 * Same rules as hitEnemy, applied to a hero; the number starts 25 px further left.
	 */
	private void hitHero(int target, int power, int hits, int critRate) {
		Sprite dart;
		(dart = new Sprite()).load("dart", "dart", null);
		dart.x = this.heroes[target].x;
		dart.y = this.heroes[target].y - this.heroes[target].getCurrentRect().height / 2;
		this.hitEffects.addElement(dart);
		int damage = power / hits;
		int roll = DrawUtil.random(0, 100);
		int numberStyle = 0;
		if (roll < critRate) {
			damage *= 2;
			numberStyle = 3;
		}

		if (damage < 1) {
			damage = DrawUtil.random(1, 10);
		}

		this.heroes[target].hp -= damage;
		if (this.heroes[target].hp < 1) {
			this.heroes[target].hp = 0;
			this.heroes[target].setAction(6);
		} else {
			this.heroes[target].setAction(5);
		}

		int[] number = { numberStyle, damage, this.heroes[target].x - 25,
				this.heroes[target].y - this.heroes[target].getCurrentRect().height / 2 - 20, 0 };
		this.damageNumbers.addElement(number);
	}

	/**
	 * The heal is power split over hits, doubled on a roll below critRate, at least 1, and capped
	 * at maxHp. The number uses style 1 whatever the roll.
	 */
	private void healHero(int target, int power, int hits, int critRate) {
		int amount = power / hits;
		if (DrawUtil.random(0, 100) < critRate) {
			amount *= 2;
		}

		if (amount < 1) {
			amount = 1;
		}

		this.heroes[target].hp += amount;
		if (this.heroes[target].hp > this.heroes[target].maxHp) {
			this.heroes[target].hp = this.heroes[target].maxHp;
		}

		int[] number = { 1, amount, this.heroes[target].x - 25,
				this.heroes[target].y - this.heroes[target].getCurrentRect().height / 2 - 20, 0 };
		this.damageNumbers.addElement(number);
	}

	/**
	 * Applies the consumable template itemId, then removes one from the inventory. Scope 0 affects
	 * heroes[targetIndex]; any other scope gives each living hero the same formula. Kind 0 changes
	 * hp and mp, and kind 1 revives the single target. Other kinds, and kind 1 with a wider scope,
	 * only use up the item.
	 */
	private void useItem(int itemId) {
		if (GameMain.consumableTemplates[itemId].scope == 0) {
			if (GameMain.consumableTemplates[itemId].kind == 0) {
				// Gain is a flat bonus plus a percent of the maximum. hp 50 and hpPercent 10
				// on maxHp 300 restore 80. Negative bonuses are allowed and show as damage
				// numbers.
				int hpGain = GameMain.consumableTemplates[itemId].hp
						+ this.heroes[this.targetIndex].maxHp * GameMain.consumableTemplates[itemId].hpPercent / 100;
				int mpGain = GameMain.consumableTemplates[itemId].mp
						+ this.heroes[this.targetIndex].maxMp * GameMain.consumableTemplates[itemId].mpPercent / 100;
				this.heroes[this.targetIndex].hp += hpGain;
				this.heroes[this.targetIndex].mp += mpGain;
				if (this.heroes[this.targetIndex].hp > this.heroes[this.targetIndex].maxHp) {
					this.heroes[this.targetIndex].hp = this.heroes[this.targetIndex].maxHp;
				}

				// An hp drop below 1 marks the hero dead directly; mp is then clamped between 0
				// and maxMp.
				if (this.heroes[this.targetIndex].hp < 1) {
					this.heroes[this.targetIndex].dead = true;
					this.heroes[this.targetIndex].setAction(6);
				}

				if (this.heroes[this.targetIndex].mp > this.heroes[this.targetIndex].maxMp) {
					this.heroes[this.targetIndex].mp = this.heroes[this.targetIndex].maxMp;
				}

				if (this.heroes[this.targetIndex].mp < 0) {
					this.heroes[this.targetIndex].mp = 0;
				}

				// Numbers: hp gain uses style 1 and hp loss style 0, 30 px above the middle; mp
				// gain uses style 2 and mp loss style 0, 15 px above.
				if (hpGain > 0) {
					int[] number = { 1, hpGain, this.heroes[this.targetIndex].x - 25,
							this.heroes[this.targetIndex].y - this.heroes[this.targetIndex].getCurrentRect().height / 2 - 30, 0 };
					this.damageNumbers.addElement(number);
				}

				if (hpGain < 0) {
					int[] number = { 0, -hpGain, this.heroes[this.targetIndex].x,
							this.heroes[this.targetIndex].y - this.heroes[this.targetIndex].getCurrentRect().height / 2 - 30, 0 };
					this.damageNumbers.addElement(number);
				}

				if (mpGain > 0) {
					int[] number = { 2, mpGain, this.heroes[this.targetIndex].x,
							this.heroes[this.targetIndex].y - this.heroes[this.targetIndex].getCurrentRect().height / 2 - 15, 0 };
					this.damageNumbers.addElement(number);
				}

				if (mpGain < 0) {
					int[] number = { 0, -mpGain, this.heroes[this.targetIndex].x,
							this.heroes[this.targetIndex].y - this.heroes[this.targetIndex].getCurrentRect().height / 2 - 15, 0 };
					this.damageNumbers.addElement(number);
				}
			} else if (GameMain.consumableTemplates[itemId].kind == 1) {
				// revive with a tenth of hp and mp
				this.heroes[this.targetIndex].dead = false;
				// maxHp 255 gives 25 hp, and maxMp 9 gives 0 mp.
				this.heroes[this.targetIndex].hp = this.heroes[this.targetIndex].maxHp * 10 / 100;
				this.heroes[this.targetIndex].mp = this.heroes[this.targetIndex].maxMp * 10 / 100;
				this.heroes[this.targetIndex].setAction(0);
			}
		} else if (GameMain.consumableTemplates[itemId].kind == 0) {
			// Dead heroes are skipped, so an all-party restore cannot revive anyone.
			for (int i = 0; i < this.heroes.length; ++i) {
				if (!this.heroes[i].dead) {
					int hpGain = GameMain.consumableTemplates[itemId].hp + this.heroes[i].maxHp * GameMain.consumableTemplates[itemId].hpPercent / 100;
					int mpGain = GameMain.consumableTemplates[itemId].mp + this.heroes[i].maxMp * GameMain.consumableTemplates[itemId].mpPercent / 100;
					this.heroes[i].hp += hpGain;
					this.heroes[i].mp += mpGain;
					if (this.heroes[i].hp > this.heroes[i].maxHp) {
						this.heroes[i].hp = this.heroes[i].maxHp;
					}

					if (this.heroes[i].hp < 1) {
						this.heroes[i].dead = true;
						this.heroes[i].setAction(6);
					}

					if (this.heroes[i].mp > this.heroes[i].maxMp) {
						this.heroes[i].mp = this.heroes[i].maxMp;
					}

					if (this.heroes[i].mp < 0) {
						this.heroes[i].mp = 0;
					}

					if (hpGain > 0) {
						int[] number = { 1, hpGain, this.heroes[i].x,
								this.heroes[i].y - this.heroes[i].getCurrentRect().height / 2 - 20, 0 };
						this.damageNumbers.addElement(number);
					}

					if (hpGain < 0) {
						int[] number = { 0, -hpGain, this.heroes[i].x,
								this.heroes[i].y - this.heroes[i].getCurrentRect().height / 2 - 20, 0 };
						this.damageNumbers.addElement(number);
					}

					if (mpGain > 0) {
						int[] number = { 2, mpGain, this.heroes[i].x,
								this.heroes[i].y - this.heroes[i].getCurrentRect().height / 2 - 40, 0 };
						this.damageNumbers.addElement(number);
					}

					if (mpGain < 0) {
						int[] number = { 0, -mpGain, this.heroes[i].x,
								this.heroes[i].y - this.heroes[i].getCurrentRect().height / 2 - 40, 0 };
						this.damageNumbers.addElement(number);
					}
				}
			}
		}

		// The item is removed even when its kind had no effect here.
		GameMain.inventory.removeConsumable(itemId, 1);
	}

	/**
	 * Same rules as healHero, applied to an enemy, with the number centred on the enemy.
	 */
	private void healEnemy(int target, int power, int hits, int critRate) {
		int amount = power / hits;
		if (DrawUtil.random(0, 100) < critRate) {
			amount *= 2;
		}

		if (amount < 1) {
			amount = 1;
		}

		this.enemies[target].hp += amount;
		if (this.enemies[target].hp > this.enemies[target].maxHp) {
			this.enemies[target].hp = this.enemies[target].maxHp;
		}

		int[] number = { 1, amount, this.enemies[target].x,
				this.enemies[target].y - this.enemies[target].getCurrentRect().height / 2 - 20, 0 };
		this.damageNumbers.addElement(number);
	}

	/**
	 * Loads the effect sprites for selectedSkill and converts the animation's hit frames and
	 * length into update ticks. Single-target attacks (type below 2, targetAll 0) and support
	 * types 2 to 4 use one sprite on targetIndex; all-target attacks use one sprite per fighter on
	 * the target side.
	 */
	private void startSkillEffect() {
		this.effectFrame = 0;
		if (this.effectSprites != null) {
			for (int i = 0; i < this.effectSprites.length; ++i) {
				this.effectSprites[i].release();
			}

			this.effectSprites = null;
		}

		if (GameMain.skillDefs[this.selectedSkill].type < 2 && GameMain.skillDefs[this.selectedSkill].targetAll == 0) {
			this.effectSprites = new Sprite[1];
			this.effectSprites[0] = new Sprite();
			this.effectSprites[0].load(GameMain.skillDefs[this.selectedSkill].effectAnimation,
					GameMain.skillDefs[this.selectedSkill].effectImage, GameMain.skillDefs[this.selectedSkill].effectPalette);
			// The state decides the side: a hero's attack skill (7) lands on enemies with a
			// flipped sprite, and an enemy's (16) lands on heroes.
			if (state == 7) {
				this.effectSprites[0].flipped = true;
				this.effectSprites[0].x = this.enemies[this.targetIndex].baseX;
				this.effectSprites[0].y = this.enemies[this.targetIndex].baseY;
			} else {
				this.effectSprites[0].x = this.heroes[this.targetIndex].baseX;
				this.effectSprites[0].y = this.heroes[this.targetIndex].baseY;
			}

			// Hit timing comes from sprite 0, and every sprite plays the same animation.
			this.hitCount = this.effectSprites[0].getHitCount();
			this.hitFrames = null;
			this.hitFrames = new int[this.hitCount];
			int[] frames = this.effectSprites[0].getHitFrames();

			// convert animation frames to update ticks
			for (int i = 0; i < this.hitFrames.length; ++i) {
				// Frame 3 with frameDelay 1 becomes tick 3 * 2 - 1 = 5.
				this.hitFrames[i] = frames[i] * (Sprite.frameDelay + 1) - 1;
			}

			// The frame count less one, later multiplied by frameDelay + 1: 10 frames with
			// frameDelay 1 end at tick 18.
			this.effectEndFrame = this.effectSprites[0].animation.actions[0].frameCount - 1;
		}

		if (GameMain.skillDefs[this.selectedSkill].type < 2 && GameMain.skillDefs[this.selectedSkill].targetAll == 1) {
			if (state == 7) {
				this.effectSprites = new Sprite[this.enemies.length];
			} else {
				this.effectSprites = new Sprite[this.heroes.length];
			}

			for (int i = 0; i < this.effectSprites.length; ++i) {
				this.effectSprites[i] = new Sprite();
				this.effectSprites[i].load(GameMain.skillDefs[this.selectedSkill].effectAnimation,
						GameMain.skillDefs[this.selectedSkill].effectImage, GameMain.skillDefs[this.selectedSkill].effectPalette);
				if (state == 7) {
					this.effectSprites[i].flipped = true;
					this.effectSprites[i].x = this.enemies[i].baseX;
					this.effectSprites[i].y = this.enemies[i].baseY;
				} else {
					this.effectSprites[i].x = this.heroes[i].baseX;
					this.effectSprites[i].y = this.heroes[i].baseY;
				}
			}

			this.hitCount = this.effectSprites[0].getHitCount();
			this.hitFrames = null;
			this.hitFrames = new int[this.hitCount];
			int[] frames = this.effectSprites[0].getHitFrames();

			for (int i = 0; i < this.hitFrames.length; ++i) {
				this.hitFrames[i] = frames[i] * (Sprite.frameDelay + 1) - 1;
			}

			this.effectEndFrame = this.effectSprites[0].animation.actions[0].frameCount - 1;
		}

		if (GameMain.skillDefs[this.selectedSkill].type >= 2 && GameMain.skillDefs[this.selectedSkill].type <= 4) {
			this.effectSprites = new Sprite[1];
			this.effectSprites[0] = new Sprite();
			this.effectSprites[0].load(GameMain.skillDefs[this.selectedSkill].effectAnimation,
					GameMain.skillDefs[this.selectedSkill].effectImage, GameMain.skillDefs[this.selectedSkill].effectPalette);
			// Enemy heal, buff and revival effects are placed on an enemy. For heals targetIndex is the
			// caster itself.
			if (state == 16) {
				this.effectSprites[0].flipped = true;
				this.effectSprites[0].x = this.enemies[this.targetIndex].baseX;
				this.effectSprites[0].y = this.enemies[this.targetIndex].baseY;
			} else {
				this.effectSprites[0].x = this.heroes[this.targetIndex].baseX;
				this.effectSprites[0].y = this.heroes[this.targetIndex].baseY;
			}

			this.hitCount = this.effectSprites[0].getHitCount();
			this.hitFrames = null;
			this.hitFrames = new int[this.hitCount];
			int[] frames = this.effectSprites[0].getHitFrames();

			for (int i = 0; i < this.hitFrames.length; ++i) {
				this.hitFrames[i] = frames[i] * (Sprite.frameDelay + 1) - 1;
			}

			this.effectEndFrame = this.effectSprites[0].animation.actions[0].frameCount - 1;
		}

		// Converts the end frame into ticks, whichever branch set it.
		this.effectEndFrame *= Sprite.frameDelay + 1;
	}

	/**
	 * Ticks the effect sprites each frame, applies one hit whenever effectFrame equals an entry of
	 * hitFrames, and ends the effect at effectEndFrame. Each hit passes power split by hitCount,
	 * so a 3-hit skill worth 90 gives about 30 per hit.
	 */
	private void updateSkillEffect() {
		for (int i = 0; i < this.effectSprites.length; ++i) {
			this.effectSprites[i].update();
		}

		for (int i = 0; i < this.hitFrames.length; ++i) {
			if (this.effectFrame == this.hitFrames[i]) {
				if (state == 16) {
					// Enemy attack skills take calcSkillPower for each hero and the caster's
					// critRate; all-target skills skip dead heroes.
					if (GameMain.skillDefs[this.selectedSkill].type < 2) {
						if (GameMain.skillDefs[this.selectedSkill].targetAll == 0) {
							this.hitHero(this.targetIndex, this.calcSkillPower(this.targetIndex), this.hitCount,
									this.enemies[this.actorIndex].critRate);
						} else {
							for (int j = 0; j < this.heroes.length; ++j) {
								if (!this.heroes[j].dead) {
									this.hitHero(j, this.calcSkillPower(j), this.hitCount, this.enemies[this.actorIndex].critRate);
								}
							}
						}
					} else if (GameMain.skillDefs[this.selectedSkill].type == 2) {
						// Enemy heals restore the enemy at targetIndex, or every living enemy when
						// targetAll is set.
						if (GameMain.skillDefs[this.selectedSkill].targetAll == 0) {
							this.healEnemy(this.targetIndex, this.calcSkillPower(this.targetIndex), this.hitCount,
									this.enemies[this.actorIndex].critRate);
						} else {
							for (int j = 0; j < this.enemies.length; ++j) {
								if (!this.enemies[j].dead) {
									this.healEnemy(j, this.calcSkillPower(j), this.hitCount, this.enemies[this.actorIndex].critRate);
								}
							}
						}
					} else if (GameMain.skillDefs[this.selectedSkill].type == 3) {
						// Enemy buffs change the enemy at targetIndex. A running buff of the same
						// kind is subtracted first and the timer reset to 3, so recasting
						// refreshes the buff instead of stacking it.
						if (this.selectedSkill == 43) {
							if (this.enemies[this.targetIndex].magicAttackBuffTurns > 0) {
								this.enemies[this.targetIndex].magicAttack -= this.enemies[this.targetIndex].magicAttackBuffAmount;
							}

							this.enemies[this.targetIndex].magicAttackBuffTurns = 3;
							this.enemies[this.targetIndex].magicAttackBuffAmount = this.enemies[this.targetIndex].defense
									* GameMain.skillDefs[this.selectedSkill].percent / 100;
							this.enemies[this.targetIndex].magicAttack += this.enemies[this.targetIndex].magicAttackBuffAmount;
						} else if (this.selectedSkill == 46) {
							if (this.enemies[this.targetIndex].critBuffTurns > 0) {
								this.enemies[this.targetIndex].critRate -= this.enemies[this.targetIndex].critBuffAmount;
							}

							this.enemies[this.targetIndex].critBuffTurns = 3;
							this.enemies[this.targetIndex].critBuffAmount = GameMain.skillDefs[this.selectedSkill].percent;
							this.enemies[this.targetIndex].critRate += this.enemies[this.targetIndex].critBuffAmount;
						}
					}
				} else if (GameMain.skillDefs[this.selectedSkill].type < 2) {
					// A hero's attack skill hits the chosen enemy, or every living enemy when
					// targetAll is set, using the hero's critRate.
					if (GameMain.skillDefs[this.selectedSkill].targetAll == 0) {
						this.hitEnemy(this.targetIndex, this.calcSkillPower(this.targetIndex), this.hitCount,
								this.heroes[this.actorIndex].critRate);
					} else {
						for (int j = 0; j < this.enemies.length; ++j) {
							if (!this.enemies[j].dead) {
								this.hitEnemy(j, this.calcSkillPower(j), this.hitCount, this.heroes[this.actorIndex].critRate);
							}
						}
					}
				} else if (GameMain.skillDefs[this.selectedSkill].type == 2) {
					if (GameMain.skillDefs[this.selectedSkill].targetAll == 0) {
						this.healHero(this.targetIndex, this.calcSkillPower(this.targetIndex), this.hitCount,
								this.heroes[this.actorIndex].critRate);
					} else {
						for (int j = 0; j < this.heroes.length; ++j) {
							if (!this.heroes[j].dead) {
								this.healHero(j, this.calcSkillPower(j), this.hitCount, this.heroes[this.actorIndex].critRate);
							}
						}
					}
				} else if (GameMain.skillDefs[this.selectedSkill].type == 3) {
					// Hero buffs are picked by id. Skills 29 and 30 raise defense by defense times
					// percent / 100 (defense 40 at 25 percent gives +10), skills 31 to 33 raise
					// critRate by percent points, and other type 3 ids do nothing. As with
					// enemies, a running buff is removed first and the timer set to 3.
					if (this.selectedSkill != 29 && this.selectedSkill != 30) {
						if (this.selectedSkill == 31 || this.selectedSkill == 32 || this.selectedSkill == 33) {
							if (this.heroes[this.targetIndex].critBuffTurns > 0) {
								this.heroes[this.targetIndex].critRate -= this.heroes[this.targetIndex].critBuffAmount;
							}

							this.heroes[this.targetIndex].critBuffTurns = 3;
							this.heroes[this.targetIndex].critBuffAmount = GameMain.skillDefs[this.selectedSkill].percent;
							this.heroes[this.targetIndex].critRate += this.heroes[this.targetIndex].critBuffAmount;
						}
					} else {
						if (this.heroes[this.targetIndex].defenseBuffTurns > 0) {
							this.heroes[this.targetIndex].defense -= this.heroes[this.targetIndex].defenseBuffAmount;
						}

						this.heroes[this.targetIndex].defenseBuffTurns = 3;
						this.heroes[this.targetIndex].defenseBuffAmount = this.heroes[this.targetIndex].defense
								* GameMain.skillDefs[this.selectedSkill].percent / 100;
						this.heroes[this.targetIndex].defense += this.heroes[this.targetIndex].defenseBuffAmount;
					}
				} else if (GameMain.skillDefs[this.selectedSkill].type == 4) {
					// Revives the target with a tenth of maxHp and maxMp at each hit frame.
					this.heroes[this.targetIndex].dead = false;
					this.heroes[this.targetIndex].hp = this.heroes[this.targetIndex].maxHp * 10 / 100;
					this.heroes[this.targetIndex].mp = this.heroes[this.targetIndex].maxMp * 10 / 100;
					this.heroes[this.targetIndex].setAction(0);
				}
			}
		}

		// effectFrame advances after the hit checks, so a hit at tick 0 fires on the first call.
		++this.effectFrame;
		// A hero's finished skill is reported through game.addSkillProgress. An enemy's is not.
		if (this.effectFrame == this.effectEndFrame) {
			if (state == 16) {
				this.enemies[this.actorIndex].setAction(0);
			} else {
				this.game.addSkillProgress(this.heroes[this.actorIndex].id, this.selectedSkill);
				this.heroes[this.actorIndex].setAction(0);
			}

			// Either way the turn ends back in the gauge phase.
			this.setState((byte) 1);
		}
	}

	/**
	 * Paints a sprite when the skill is single-target, is skill 10, or the fighter under it is
	 * alive. That fighter is a hero for an enemy's attack skill or a hero's support skill, and an
	 * enemy otherwise.
	 */
	private void paintSkillEffect(Graphics g) {
		int[] order = new int[this.effectSprites.length];

		for (int i = 0; i < order.length; ++i) {
			order[i] = i;
		}

		for (int i = 0; i < order.length - 1; ++i) {
			for (int j = i + 1; j < order.length; ++j) {
				if (this.effectSprites[i].y > this.effectSprites[j].y) {
					int swap = order[i];
					order[i] = order[j];
					order[j] = swap;
				}
			}
		}

		for (int i = 0; i < order.length; ++i) {
			if (GameMain.skillDefs[this.selectedSkill].targetAll == 0 || this.selectedSkill == 10 || (state == 16
					? (GameMain.skillDefs[this.selectedSkill].type < 2 ? !this.heroes[order[i]].dead : !this.enemies[order[i]].dead)
					: (GameMain.skillDefs[this.selectedSkill].type < 2 ? !this.enemies[order[i]].dead : !this.heroes[order[i]].dead))) {
				this.effectSprites[order[i]].paint(g);
			}
		}
	}

	/**
	 * Type 0 uses attack against defense and type 1 magicAttack against magicDefense: caster stat
	 * times percent / 100 plus baseAmount, minus the target's stat. Type 2 heals drop the defense
	 * term, and other types give 0. Attack 60, percent 150, baseAmount 20 and defense 30 give 90 +
	 * 20 - 30 = 80.
	 */
	private int calcSkillPower(int target) {
		int power = 0;
		if (state == 16) {
			if (GameMain.skillDefs[this.selectedSkill].type == 0) {
				power = this.enemies[this.actorIndex].attack * GameMain.skillDefs[this.selectedSkill].percent / 100
						+ GameMain.skillDefs[this.selectedSkill].baseAmount - this.heroes[target].defense;
			} else if (GameMain.skillDefs[this.selectedSkill].type == 1) {
				power = this.enemies[this.actorIndex].magicAttack * GameMain.skillDefs[this.selectedSkill].percent / 100
						+ GameMain.skillDefs[this.selectedSkill].baseAmount - this.heroes[target].magicDefense;
			} else if (GameMain.skillDefs[this.selectedSkill].type == 2) {
				power = this.enemies[this.actorIndex].magicAttack * GameMain.skillDefs[this.selectedSkill].percent / 100
						+ GameMain.skillDefs[this.selectedSkill].baseAmount;
			}
		} else if (GameMain.skillDefs[this.selectedSkill].type == 0) {
			power = this.heroes[this.actorIndex].attack * GameMain.skillDefs[this.selectedSkill].percent / 100
					+ GameMain.skillDefs[this.selectedSkill].baseAmount - this.enemies[target].defense;
		} else if (GameMain.skillDefs[this.selectedSkill].type == 1) {
			power = this.heroes[this.actorIndex].magicAttack * GameMain.skillDefs[this.selectedSkill].percent / 100
					+ GameMain.skillDefs[this.selectedSkill].baseAmount - this.enemies[target].magicDefense;
		} else if (GameMain.skillDefs[this.selectedSkill].type == 2) {
			power = this.heroes[this.actorIndex].magicAttack * GameMain.skillDefs[this.selectedSkill].percent / 100
					+ GameMain.skillDefs[this.selectedSkill].baseAmount;
		}

		return power;
	}

	/**
	 * Picks the acting enemy's move and enters the matching state: 14 to strike in place with a
	 * weapon sprite, 13 to walk up otherwise, or 16 for a skill. Only the boss in slot 0 of a boss
	 * battle follows bossAiType; every other enemy rolls against skillChance.
	 */
	private void enemyTurn() {
		if (this.bossBattle && this.actorIndex == 0) {
			// bossTurn counts only the boss's own turns.
			++this.bossTurn;
			switch (this.bossAiType) {
				case 0 : {
					// Same rules as a regular enemy: a roll at or above skillChance means a plain
					// attack, so with skillChance 30 only rolls 0 to 29 try the skill.
					if (DrawUtil.random(0, 100) >= this.enemies[this.actorIndex].skillChance) {
						do {
							// Target picking retries until it lands on a living hero; update ends
							// the battle first when no hero is alive.
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						if (this.enemyWeapons[this.actorIndex] != null) {
							this.setState((byte) 14);
							return;
						}

						this.setState((byte) 13);
						return;
					}

					this.selectedSkill = this.enemies[this.actorIndex].skillId;
					this.targetAll = GameMain.skillDefs[this.enemies[this.actorIndex].skillId].targetAll;
					// Too little mp falls back to a plain attack.
					if (this.enemies[this.actorIndex].mp < GameMain.identity(GameMain.skillDefs[this.enemies[this.actorIndex].skillId].mana)) {
						do {
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						if (this.enemyWeapons[this.actorIndex] != null) {
							this.setState((byte) 14);
							return;
						}

						this.setState((byte) 13);
						return;
					}

					do {
						this.targetIndex = DrawUtil.random(0, this.heroes.length);
					} while (this.heroes[this.targetIndex].dead);

					// healing and buff skills target the caster itself
					if (GameMain.skillDefs[this.enemies[this.actorIndex].skillId].type == 2
							|| GameMain.skillDefs[this.enemies[this.actorIndex].skillId].type == 3) {
						this.targetIndex = this.actorIndex;
					}

					// The mana is paid when the skill is chosen.
					this.enemies[this.actorIndex].mp -= GameMain.identity(GameMain.skillDefs[this.enemies[this.actorIndex].skillId].mana);
					this.setState((byte) 16);
					return;
				}
				case 1 :
					// Cycles on bossTurn mod 3: turn 0 casts skill 35 on index 0, turn 1 casts
					// skill 29 on a random hero 30 percent of the time, and turn 2 casts skill 32
					// on index 0 while hp is under 30 percent of maxHp (under 300 of 1000).
					// Scripted casts pay no mp, and a turn without a cast ends in a plain attack.
					if (this.bossTurn % 3 == 0) {
						this.selectedSkill = 35;
						this.targetAll = GameMain.skillDefs[35].targetAll;
						this.targetIndex = 0;
						this.setState((byte) 16);
						return;
					}

					if (this.bossTurn % 3 == 1) {
						if (DrawUtil.random(0, 100) < 30) {
							this.selectedSkill = 29;
							this.targetAll = GameMain.skillDefs[29].targetAll;

							do {
								this.targetIndex = DrawUtil.random(0, this.heroes.length);
							} while (this.heroes[this.targetIndex].dead);

							this.setState((byte) 16);
							return;
						}
						break;
					}

					if (this.bossTurn % 3 == 2 && this.enemies[this.actorIndex].hp < this.enemies[this.actorIndex].maxHp * 30 / 100) {
						this.selectedSkill = 32;
						this.targetAll = GameMain.skillDefs[32].targetAll;
						this.targetIndex = 0;
						this.setState((byte) 16);
						return;
					}
					break;
				case 2 : {
					// Skill 15 on a random living hero with a roll below 25; otherwise a plain
					// attack.
					if (DrawUtil.random(0, 100) < 25) {
						this.selectedSkill = 15;
						this.targetAll = GameMain.skillDefs[15].targetAll;

						do {
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						this.setState((byte) 16);
						return;
					}
					break;
				}
				case 3 :
					// Turn 0 of each cycle is a plain attack. Turn 1 uses one roll: below 30 casts
					// 41, and 30 to 39 casts 46. Turn 2 casts 43 on index 0 when hp is under 30
					// percent.
					if (this.bossTurn % 3 == 0) {
						break;
					}

					if (this.bossTurn % 3 == 1) {
						int roll;
						if ((roll = DrawUtil.random(0, 100)) < 30) {
							this.selectedSkill = 41;
							this.targetAll = GameMain.skillDefs[41].targetAll;

							do {
								this.targetIndex = DrawUtil.random(0, this.heroes.length);
							} while (this.heroes[this.targetIndex].dead);

							this.setState((byte) 16);
							return;
						}

						if (roll < 40) {
							this.selectedSkill = 46;
							this.targetAll = GameMain.skillDefs[46].targetAll;

							do {
								this.targetIndex = DrawUtil.random(0, this.heroes.length);
							} while (this.heroes[this.targetIndex].dead);

							this.setState((byte) 16);
							return;
						}
						break;
					}

					if (this.bossTurn % 3 == 2 && this.enemies[this.actorIndex].hp < this.enemies[this.actorIndex].maxHp * 30 / 100) {
						this.selectedSkill = 43;
						this.targetAll = GameMain.skillDefs[43].targetAll;
						this.targetIndex = 0;
						this.setState((byte) 16);
						return;
					}
					break;
				case 4 : {
					int roll;
					// One roll: below 25 casts 41, 25 to 34 casts 44, otherwise a plain attack.
					if ((roll = DrawUtil.random(0, 100)) < 25) {
						this.selectedSkill = 41;
						this.targetAll = GameMain.skillDefs[41].targetAll;

						do {
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						this.setState((byte) 16);
						return;
					}

					if (roll < 35) {
						this.selectedSkill = 44;
						this.targetAll = GameMain.skillDefs[44].targetAll;

						do {
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						this.setState((byte) 16);
						return;
					}
					break;
				}
				case 5 : {
					// Skill 42 on a random living hero with a roll below 25; otherwise a plain
					// attack.
					if (DrawUtil.random(0, 100) < 25) {
						this.selectedSkill = 42;
						this.targetAll = GameMain.skillDefs[42].targetAll;

						do {
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						this.setState((byte) 16);
						return;
					}
					break;
				}
				case 6 : {
					int roll;
					// One roll: below 25 casts 42, 25 to 39 casts 47, otherwise a plain attack.
					if ((roll = DrawUtil.random(0, 100)) < 25) {
						this.selectedSkill = 42;
						this.targetAll = GameMain.skillDefs[42].targetAll;

						do {
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						this.setState((byte) 16);
						return;
					}

					if (roll < 40) {
						this.selectedSkill = 47;
						this.targetAll = GameMain.skillDefs[47].targetAll;

						do {
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						this.setState((byte) 16);
						return;
					}
					break;
				}
				case 7 : {
					int roll;
					// One roll: below 20 casts 41, 20 to 29 casts 46, otherwise a plain attack.
					if ((roll = DrawUtil.random(0, 100)) < 20) {
						this.selectedSkill = 41;
						this.targetAll = GameMain.skillDefs[41].targetAll;

						do {
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						this.setState((byte) 16);
						return;
					}

					if (roll < 30) {
						this.selectedSkill = 46;
						this.targetAll = GameMain.skillDefs[46].targetAll;

						do {
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						this.setState((byte) 16);
						return;
					}
					break;
				}
				case 8 : {
					int roll;
					// One roll: below 20 casts 42, 20 to 29 casts 45, otherwise a plain attack.
					if ((roll = DrawUtil.random(0, 100)) < 20) {
						this.selectedSkill = 42;
						this.targetAll = GameMain.skillDefs[42].targetAll;

						do {
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						this.setState((byte) 16);
						return;
					}

					if (roll < 30) {
						this.selectedSkill = 45;
						this.targetAll = GameMain.skillDefs[45].targetAll;

						do {
							this.targetIndex = DrawUtil.random(0, this.heroes.length);
						} while (this.heroes[this.targetIndex].dead);

						this.setState((byte) 16);
						return;
					}
					break;
				}
				default :
					break;
			}

			// Plain-attack fallback for every scripted case that did not cast and for any other
			// bossAiType value.
			do {
				this.targetIndex = DrawUtil.random(0, this.heroes.length);
			} while (this.heroes[this.targetIndex].dead);

			if (this.enemyWeapons[this.actorIndex] != null) {
				this.setState((byte) 14);
				return;
			}

			this.setState((byte) 13);
			return;
		}

		// A regular enemy attacks unless its roll falls below skillChance and it has the mp.
		if (DrawUtil.random(0, 100) >= this.enemies[this.actorIndex].skillChance) {
			do {
				this.targetIndex = DrawUtil.random(0, this.heroes.length);
			} while (this.heroes[this.targetIndex].dead);

			if (this.enemyWeapons[this.actorIndex] != null) {
				this.setState((byte) 14);
				return;
			}

			this.setState((byte) 13);
			return;
		}

		this.selectedSkill = this.enemies[this.actorIndex].skillId;
		this.targetAll = GameMain.skillDefs[this.enemies[this.actorIndex].skillId].targetAll;
		if (this.enemies[this.actorIndex].mp < GameMain.identity(GameMain.skillDefs[this.enemies[this.actorIndex].skillId].mana)) {
			do {
				this.targetIndex = DrawUtil.random(0, this.heroes.length);
			} while (this.heroes[this.targetIndex].dead);

			if (this.enemyWeapons[this.actorIndex] != null) {
				this.setState((byte) 14);
				return;
			}

			this.setState((byte) 13);
			return;
		}

		do {
			this.targetIndex = DrawUtil.random(0, this.heroes.length);
		} while (this.heroes[this.targetIndex].dead);

		// Heal and buff skills (types 2 and 3) are aimed at the caster.
		if (GameMain.skillDefs[this.enemies[this.actorIndex].skillId].type == 2
				|| GameMain.skillDefs[this.enemies[this.actorIndex].skillId].type == 3) {
			this.targetIndex = this.actorIndex;
		}

		this.enemies[this.actorIndex].mp -= GameMain.identity(GameMain.skillDefs[this.enemies[this.actorIndex].skillId].mana);
		this.setState((byte) 16);
	}

	/**
	 * Ends the fight either way. Hero hp and mp are written back to game.characters first, so they
	 * persist after defeat or escape too; a hero at 0 hp is set to a tenth of maxHp (maxHp 250
	 * gives 25).
	 */
	private void endBattle(boolean victory) {
		fixedMonsterSet = false;
		this.won = victory;

		// write the battle results back to the party data
		for (int i = 0; i < this.heroes.length; ++i) {
			int slot = this.game.findPartyIndex(this.heroes[i].id);
			this.game.characters[slot].hp = this.heroes[i].hp;
			this.game.characters[slot].mp = this.heroes[i].mp;
			if (this.game.characters[slot].hp < 1) {
				this.game.characters[slot].hp = this.game.characters[slot].maxHp * 10 / 100;
			}
		}

		// Living heroes play action 4. Every hero, dead or alive, receives the full experience
		// amount rather than a share.
		if (victory) {
			for (int i = 0; i < this.heroes.length; ++i) {
				if (!this.heroes[i].dead) {
					this.heroes[i].setAction(4);
				}
			}

			if (this.bossBattle) {
				this.game.showMessage("得到经验:" + this.bossExp, 0, true);

				for (int i = 0; i < this.heroes.length; ++i) {
					this.game.addExp(this.heroes[i].id, this.bossExp);
				}
			} else {
				int exp = 0;

				// Regular battles give level * 15 + 10 per enemy: levels 3 and 5 give 55 + 85 =
				// 140.
				for (int i = 0; i < this.enemies.length; ++i) {
					exp += this.enemies[i].level * 15 + 10;
				}

				this.game.showMessage("得到经验:" + exp, 0, true);

				for (int i = 0; i < this.heroes.length; ++i) {
					this.game.addExp(this.heroes[i].id, exp);
				}
			}

			// goldReward is reset, filled by dropLoot for every enemy and added to money once;
			// state 17 then waits for the queued messages.
			this.goldReward = 0;

			for (int i = 0; i < this.enemies.length; ++i) {
				this.dropLoot(this.enemies[i].id, this.enemies[i].level);
			}

			GameMain.inventory.money += this.goldReward;
			this.game.showMessage("得到金钱:" + this.goldReward, 0, true);
			this.setState((byte) 17);
		} else {
			// Defeat and escape skip the message wait and unload at once.
			this.setState((byte) 18);
		}
	}

	/**
	 * Credits kill quests, then takes the first chances entry whose id is the monster and whose
	 * mapId equals the drop tier, adds its gold and rolls its drops. itemDrops and equipmentDrops
	 * are flat {id, value} pairs.
	 */
	private void dropLoot(int monsterId, int monsterLevel) {
		// count the kill for every active quest that asks for this monster
		for (int i = 0; i < GameMain.killQuests.size(); ++i) {
			// requirements holds pairs with the monster id at 2 * j, counted by progress[j]; a
			// quest that names the monster in several slots counts the kill in each.
			for (int j = 0; j < ((ItemSlot) GameMain.killQuests.elementAt(i)).progress.length; ++j) {
				if (GameMain.missions[((ItemSlot) GameMain.killQuests.elementAt(i)).id].requirements[j * 2] == monsterId) {
					((ItemSlot) GameMain.killQuests.elementAt(i)).progress[j]++;
				}
			}
		}

		// The drop tier is (level - 1) / 5: levels 1 to 5 give 0 and 6 to 10 give 1. Java division
		// truncates toward zero, so level 0 or -1 also gives 0.
		int dropTier;
		if ((dropTier = (monsterLevel - 1) / 5) < 0) {
			dropTier = 0;
		}

		boolean found = false;
		int entry = 0;

		while (entry < GameMain.chances.length) {
			if (GameMain.chances[entry].id != monsterId || GameMain.chances[entry].mapId != dropTier) {
				entry++;
				continue;
			}

			found = true;
			this.goldReward += GameMain.chances[entry].gold;

			// Each item pair rolls on its own: a value of 25 means a roll of 0 to 24 grants one.
			for (int i = 0; i < GameMain.chances[entry].itemDrops.length / 2; ++i) {
				if (DrawUtil.random(0, 100) < GameMain.chances[entry].itemDrops[i * 2 + 1]) {
					this.game.grantConsumable(GameMain.chances[entry].itemDrops[i * 2], 1);
				}
			}

			if (this.bossBattle && monsterId == this.bossId) {
				// the boss always drops exactly one piece, picked by weight
				int totalWeight = 0;

				for (int i = 0; i < GameMain.chances[entry].equipmentDrops.length / 2; ++i) {
					totalWeight += GameMain.chances[entry].equipmentDrops[i * 2 + 1];
				}

				// Weights 60, 30 and 10 sum to 100. A roll of 75 is not below 60, drops to 15, and
				// is below 30, so the second piece is granted. The break below skips the percent
				// rolls, so the boss gives no other equipment.
				int roll = DrawUtil.random(0, totalWeight);

				for (int i = 0; i < GameMain.chances[entry].equipmentDrops.length / 2; ++i) {
					if (roll < GameMain.chances[entry].equipmentDrops[i * 2 + 1]) {
						this.game.grantEquipment(GameMain.chances[entry].equipmentDrops[i * 2], 1);
						break;
					}

					roll -= GameMain.chances[entry].equipmentDrops[i * 2 + 1];
				}
				break;
			}

			// Other monsters roll each equipment pair on its own by percent.
			for (int i = 0; i < GameMain.chances[entry].equipmentDrops.length / 2; ++i) {
				if (DrawUtil.random(0, 100) < GameMain.chances[entry].equipmentDrops[i * 2 + 1]) {
					this.game.grantEquipment(GameMain.chances[entry].equipmentDrops[i * 2], 1);
				}
			}
			break;
		}

		// Without a matching entry only a debug line is printed, and the monster gives no gold or
		// drops.
		if (!found) {
			System.out.println("没有掉落" + monsterId + "   " + dropTier);
		}
	}

	/**
	 * Counts down the four buffs when the fighter's turn starts. A buff set to 3 reads 2, then 1,
	 * and on the third tick its amount is subtracted from the stat and cleared, which restores the
	 * unbuffed value.
	 */
	private static void tickBuffs(Fighter fighter) {
		if (fighter.defenseBuffTurns > 1) {
			--fighter.defenseBuffTurns;
		} else if (fighter.defenseBuffTurns == 1) {
			fighter.defenseBuffTurns = 0;
			fighter.defense -= fighter.defenseBuffAmount;
			fighter.defenseBuffAmount = 0;
		}

		if (fighter.magicDefenseBuffTurns > 1) {
			--fighter.magicDefenseBuffTurns;
		} else if (fighter.magicDefenseBuffTurns == 1) {
			fighter.magicDefenseBuffTurns = 0;
			fighter.magicDefense -= fighter.magicDefenseBuffAmount;
			fighter.magicDefenseBuffAmount = 0;
		}

		if (fighter.critBuffTurns > 1) {
			--fighter.critBuffTurns;
		} else if (fighter.critBuffTurns == 1) {
			fighter.critBuffTurns = 0;
			fighter.critRate -= fighter.critBuffAmount;
			fighter.critBuffAmount = 0;
		}

		if (fighter.magicAttackBuffTurns > 1) {
			--fighter.magicAttackBuffTurns;
		} else if (fighter.magicAttackBuffTurns == 1) {
			fighter.magicAttackBuffTurns = 0;
			fighter.magicAttack -= fighter.magicAttackBuffAmount;
			fighter.magicAttackBuffAmount = 0;
		}
	}
}
