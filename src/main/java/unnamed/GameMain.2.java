package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose paint output depends on curSelect. Most screens assume a fixed 240x320 layout.
 * Only the landscape warning and the two network prompts use the real canvas size.
 */
public final class GameMain extends FullCanvas implements Runnable {
	static int frameRate = 30;
	static boolean running = true;
	static boolean paused;
	static boolean exitConfirmed = false;
	/**
	 * Face 0, style 0 and size 8 are the MIDP constants FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
	 * All the centring arithmetic below measures with this font.
	 */
	public static final Font font = Font.getFont(0, 0, 8);
	public static EquipData[] equipDefs;
	public static Consumable[] consumableTemplates;
	public static byte curSelect = -1;
	public static byte nextState = -1;
	Image background2;
	Image buttonImage;
	static RichText helpPanel;
	static RichText aboutText;
	static int choice = 0;
	static boolean loaded = false;
	Image[] frames;
	int animFrame;
	ListMenu dialogButton;
	public static Image background;
	static Vector sprites = new Vector();
	static BattleState inventory;
	ListMenu choiceMenu;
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
	BitmapFont gameResources;
	BattleScene battleScreen;
	static int drawLayer = 0;
	public static ListMenu overlayPanel;

	/**
	 * Draws one frame for the current curSelect. Overlay states first repaint the screen they sit
	 * on, chosen by nextState, then draw their panel on top.
	 */
	protected final void paint(Graphics graphics) {
		graphics.setFont(font);
		switch(curSelect) {
			case 19:
				DrawUtil.drawFrame(graphics, background, 10, 10, 1769738, 0, 0, 240, 320);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.drawString("关于我们", (240 - font.stringWidth("关于我们")) / 2, 3, 0);
				graphics.setClip(0, 0, 240, 320);
				// Moving the offset on every paint makes the text scroll automatically, one
				// scrollSpeed per repaint. The scroll speed therefore follows the frame rate.
				aboutText.scrollOffset -= aboutText.scrollSpeed;
				aboutText.paint(graphics, 10, font.getHeight());
				if(choice == 1) {
					// Subtracting 40 only when the offset is above 40 keeps this step from taking
					// it to zero or below. The automatic scrollSpeed change above is not limited
					// this way.
					if(aboutText.scrollOffset > 40) {
						aboutText.scrollOffset -= 40;
					}
				} else if(choice == 2) {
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
				DrawUtil.drawFrame(graphics, background, 10, 10, 1769738, 0, 0, 240, 320);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.drawString("游戏帮助", (240 - font.stringWidth("游戏帮助")) / 2, 3, 0);
				// This scrolls the same way as the about text: once per paint, plus or minus 40
				// from choice.
				helpPanel.scrollOffset -= helpPanel.scrollSpeed;
				helpPanel.paint(graphics, 10, font.getHeight());
				if(choice == 1) {
					if(helpPanel.scrollOffset > 40) {
						helpPanel.scrollOffset -= 40;
					}
				} else if(choice == 2) {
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
				DrawUtil.drawImage(graphics, background2, 0, 0, 0);
				break;
			case 22:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				DrawUtil.drawImage(graphics, buttonImage, 0, 0, 0);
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
				// The menu soft-key label appears only when drawLayer is 2.
				if(drawLayer == 2) {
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
				// nextState picks the backdrop: 5 redraws the map scene and 15 the battle. Each
				// actor's current action is applied again before the scene is drawn, using the
				// flipped variant for flipped actors.
				if(nextState == 5) {
					for(int i1 = 0; i1 < sprites.size(); i1++) {
						Actor actor;
						if((actor = (Actor)sprites.elementAt(i1)).flipped) {
							actor.setFlippedAction(actor.action);
						} else {
							actor.setAction(actor.action);
						}
					}
					drawScene(graphics);
				} else if(nextState == 15) {
					battleScreen.render(graphics);
				}

				paintDialogPanel(graphics, 0, 245, 70);
				break;
			case 7:
				drawIntro(graphics);
				break;
			case 8:
				if(nextState == 5) {
					for(int i1 = 0; i1 < sprites.size(); i1++) {
						Actor actor;
						if((actor = (Actor)sprites.elementAt(i1)).flipped) {
							actor.setFlippedAction(actor.action);
						} else {
							actor.setAction(actor.action);
						}
					}

					drawScene(graphics);
				} else if(nextState == 15) {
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
				if(nextState == 2) {
					drawTitle(graphics);
				} else if(nextState == 9) {
					drawScene(graphics);
					drawMenu(graphics);
				}

				DrawUtil.drawFrame(graphics, background, 10, 10, 1769738, dialogButton.x - 10, dialogButton.y - 10, dialogButton.width + 20, dialogButton.height + 20);
				dialogButton.drawAt(graphics, (240 - dialogButton.width) / 2, (320 - dialogButton.height) / 2);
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
				graphics.setClip((240 - dropButton.width) / 2 - 5, (320 - dropButton.height) / 2 - 5 - 50, dropButton.width + 12, dropButton.height + 12);
				DrawUtil.drawPanel(graphics, (240 - dropButton.width) / 2 - 5, (320 - dropButton.height) / 2 - 5 - 50, dropButton.width + 10, dropButton.height + 10, 1711128, 1057327, false);
				dropButton.drawAtWithLabels(graphics, (240 - dropButton.width) / 2, (320 - dropButton.height) / 2 - 50, 15, itemNames);
				int i = (240 - listWidth) / 2;
				// This clip reaches 1 px past each side of the description box so its outline is
				// kept.
				graphics.setClip(i - 1 - 5, dropButton.y + dropButton.height + 15 - 1, listWidth + 2 + 10, 52);
				graphics.setColor(5915970);
				graphics.fillRect(i - 5, dropButton.y + dropButton.height + 15, listWidth + 10, 50);
				graphics.setColor(3611672);
				graphics.drawRect(i - 5, dropButton.y + dropButton.height + 15, listWidth + 10, 50);
				graphics.setColor(0);
				graphics.drawRect(i + 1 - 5, dropButton.y + dropButton.height + 15 + 1, listWidth - 2 + 10, 48);
				// itemCount 0 means itemIds index equipDefs, otherwise they index
				// consumableTemplates. With an empty list no description is drawn.
				if(itemIds.length != 0) {
					// The description panel is only laid out again when the selected item's text changes
					if(itemCount == 0) {
						if(itemPanel.text != equipDefs[itemIds[dropButton.selected]].description) {
							itemPanel.setPlain(0, 16777215, 201759);
							itemPanel.wrapText(equipDefs[itemIds[dropButton.selected]].description, listWidth);
							// The box is 50 px tall with a 48 px inner border. Text 40 px or
							// taller is switched to a 40 px scrolling area.
							if(itemPanel.getContentHeight() >= 40) {
								itemPanel.setScrolling(0, 16777215, 201759, 40);
							}
						}

						itemPanel.paint(graphics, i + 5, dropButton.y + dropButton.height + 15 + 5);
					} else {
						if(itemPanel.text != consumableTemplates[itemIds[dropButton.selected]].info) {
							itemPanel.setPlain(0, 16777215, 201759);
							itemPanel.wrapText(consumableTemplates[itemIds[dropButton.selected]].info, listWidth);
							if(itemPanel.getContentHeight() >= 40) {
								itemPanel.setScrolling(0, 16777215, 201759, 40);
							}
						}

						itemPanel.paint(graphics, i + 5, dropButton.y + dropButton.height + 15 + 5);
					}
				}

				// The money readout sits below the right end of the item list.
				graphics.setClip(dropButton.x + dropButton.width - 85 - 1, dropButton.y + dropButton.height - 1, 200, font.getHeight() + 2);
				DrawUtil.drawPanel(graphics, dropButton.x + dropButton.width - 85, dropButton.y + dropButton.height, 90, font.getHeight(), 2879159, 1057327, false);
				DrawUtil.drawOutlinedText(graphics, "钱", dropButton.x + dropButton.width - 80, dropButton.y + dropButton.height + 1, 16776960, 0);
				DrawUtil.drawOutlinedText(graphics, inventory.money + "", dropButton.x + dropButton.width - 80 + font.stringWidth("钱") + 10, dropButton.y + dropButton.height + 1, 16776960, 0);
				// equipTab 1 shows the action menu over the list, and 2 shows the quantity and
				// price dialog.
				if(equipTab == 1) {
					graphics.setClip(0, 0, 240, 320);
					DrawUtil.drawPanel(graphics, (240 - actionMenu2.width) / 2 - 5, (320 - actionMenu2.height) / 2 - 5, actionMenu2.width + 10, actionMenu2.height + 10, 1711128, 1057327, false);
					actionMenu2.drawAt(graphics, (240 - actionMenu2.width) / 2, (320 - actionMenu2.height) / 2);
				} else if(equipTab == 2) {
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
					// The total is quantity times the selected item's entry in itemCounts2, so 3
					// of an item at 150 shows 450.
					DrawUtil.drawOutlinedText(graphics, quantity * itemCounts2[dropButton.selected] + "", 126, 106 + (font.getHeight() + 10), 16777215, 0);
				}
				break;
			case 15:
				battleScreen.render(graphics);
				break;
			case 17:
				if(nextState == 2) {
					drawTitle(graphics);
				} else if(nextState == 9) {
					drawScene(graphics);
					drawMenu(graphics);
				}

				// This frame extends 10 px beyond the panel on every side, matching case 11.
				DrawUtil.drawFrame(graphics, background, 10, 10, 1769738, overlayPanel.x - 10, overlayPanel.y - 10, overlayPanel.width + 20, overlayPanel.height + 20);
				overlayPanel.drawAt(graphics, (240 - overlayPanel.width) / 2, (320 - overlayPanel.height) / 2);
				break;
		}

	}
}
