/*
 * Runs the in-game menu screens: a main icon bar, plus pages for equipment, skills, items, quests,
 * achievements, the system menu and fire-gate training. The static `page` picks the screen and the
 * static `state` picks the sub-mode inside it. `onConfirm` turns the main-bar choice into a page
 * and calls `enter`, which loads that page's images and builds its lists, then sets `ready` so
 * that the per-frame `paint` can dispatch to the page's draw method. Detail, confirm, help and
 * hint panels are built on the first paint and reused until something sets them back to null, so
 * code that changes a selection must clear the panel to get new text. Equipping writes through the
 * slot bags in BattleHelper, then recomputes stats and rebuilds lists; the skill page also runs a
 * looping action-and-effect demo that `paint` advances frame by frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Draw {
	/**
	 * Index of the highlighted main-bar icon, kept in 0..6 by the wrapping in cursorUp and
	 * cursorDown and mapped to a page by onConfirm.
	 */
	private byte selectedMainItem;
	/**
	 * First icon shown when fewer than seven fit across the screen; paint moves it so that
	 * selectedMainItem always stays inside the visible window.
	 */
	private byte firstVisibleItem = 0;
	/**
	 * How many main-bar icons fit on screen; paint recomputes it every frame from the screen and
	 * icon widths and caps it at seven.
	 */
	private byte visibleItemCount;
	/**
	 * Current menu screen, shared by every method here: 1 is the icon bar, 3 the skill demo, 4
	 * drawEquip, 5 drawItemTab, 7 and 9 drawQuestTab, 8 the system list and 10 drawTrain; paint
	 * draws no page content for 2.
	 */
	static byte page;
	/**
	 * False while enter is loading; paint returns without drawing until enter completes without an
	 * exception.
	 */
	boolean ready;
	/**
	 * Sub-mode inside the current page; enter sets the starting value and the draw methods branch
	 * on it, for example 3 for the equipment overview, 6 for the item tabs and 23 for a quest
	 * list.
	 */
	static byte state;
	private Image tabTitleImage;
	BattleMenu[] equipLists;
	/**
	 * Selected equipment slot, which also indexes equipLists and BattleHelper.bags; in the
	 * overview, the value Equipment.slotNames.length selects the extra artifact row.
	 */
	byte equipSlot;
	/**
	 * When set, the next equipSelected or equipFromList clears the chosen item's isNew flag and
	 * resets this flag, so it acts only once.
	 */
	boolean clearNewFlag;
	BattleMenu artifactList;
	BattleMenu allEquipList;
	BattleMenu itemList;
	BattleMenu specialItemList;
	String[] itemTabNames = { "\u9053\u5177", "\u7279\u6b8a" };
	/**
	 * Active tab on the items page: 0 lists regular items, 1 lists items whose ItemTable type is 4
	 * or 7.
	 */
	byte bagTab;
	/**
	 * Indices into heroes chosen as targets; equipFromList uses only the first one, and closeBags
	 * saves it and then clears the array.
	 */
	byte[] selectedHeroes;
	/**
	 * The hero index that was first in selectedHeroes when closeBags last cleared the selection.
	 */
	static byte lastHero;
	static byte pendingIndex;
	/**
	 * Tab inside the quest or achievement page; loadQuests matches task categories against
	 * questTab+1 for quests and questTab+3 for achievements.
	 */
	static byte questTab;
	private ArrowAssets[] quests;
	BattleMenu questList;
	String[] systemMenuItems;
	byte saveIndex;
	private String[] helpTitles;
	private String[] helpTexts;
	TextPanel helpPanel;
	static BattleUnit[] heroes;
	static byte heroIndex;
	static Image cornerImage;
	private Image sideArrowImage;
	private Image heroArrowImage;
	LoadingScreen loading;
	/**
	 * Top of the hero tab row on most pages; drawTitleBackground centres the title in the band
	 * above it.
	 */
	private static short contentTop = 46;
	static Image mpCostIcon;
	static Image rageCostIcon;
	private Image detailTitleImage;
	/**
	 * paint sets blinkOffset to 1 on every frame whose count is a multiple of this period, and to
	 * 0 otherwise.
	 */
	static byte blinkPeriod = 5;
	/**
	 * One-pixel nudge added to or subtracted from arrow positions so that they twitch on blink
	 * frames.
	 */
	static byte blinkOffset;
	private Image dividerImage;
	private Image dialogDivider;
	/**
	 * One animation per fire gate of the shown hero, created on first use by drawTrain; onConfirm
	 * sets it to null before opening the training page so it is rebuilt for the right gate count.
	 */
	public static Animation[] gateAnimations;
	public static short selectedGate;
	static TextPanel confirmPanel;
	/**
	 * Shared hint strip built by the first drawMessage call and then reused with its first text;
	 * enter sets it to null so each page gets its own hint.
	 */
	static TextPanel messageBox;
	private Image slotIcons;
	private Image scrollArrows;
	private Image statArrows;
	private Image bagMarker;
	/**
	 * Artifact ids in the same order as the artifactList entries, so artifactList.selectedIndex
	 * also indexes this array.
	 */
	byte[] artifactIds;
	/**
	 * Scroll counters that drawEquipSlot updates for a selected row whose content is wider than
	 * its box.
	 */
	private static short scrollOffset;
	private static short scrollDelay;
	private static short scrollPause;
	/**
	 * Socket rows of one equipment piece, built by buildSlotPanel and painted by drawEquip in
	 * state 5.
	 */
	static BattleMenu socketList;
	private Image pageArrows;
	private Image slashImage;
	static byte skillIndex;
	private Animation upgradeAnimation;
	private Image requiredLevelLabel;
	static Image bottomBarImage;
	private static Image mirroredBottomBar;
	private Image menuIcons;
	private Image menuHighlight;
	private Image systemBackground;
	/**
	 * Highlighted row of the popup drawn by drawLinesBox; resetMenuState puts it back to 0.
	 */
	static byte popupIndex;
	/**
	 * Popup option texts; when not null, drawEquip and drawItemTab draw the popup over their page.
	 */
	static String[] popupOptions;
	/**
	 * List model for the system menu and help topics; showMenu replaces it on each call and
	 * drawMenuList paints it.
	 */
	static BattleMenu menuListModel;
	private Image itemTabImage;
	private Image moneyLabel;
	private Image countLabel;
	private Image itemBackground;
	/**
	 * Stat-gain animation state; drawAttrBar reads the arrays below, all indexed by attribute, and
	 * resetBattleBars clears them.
	 */
	static boolean statAnimating;
	static Image riseIcon;
	/**
	 * Per-attribute start values; drawAttrBar prints baseValues plus the gain counted so far.
	 */
	static int[] baseValues;
	static int[] targetGains;
	static int[] currentGains;
	/**
	 * Height in pixels, from 0 to 15, that each rise icon has climbed, in proportion to how far
	 * its gain counter has got.
	 */
	static short[] riseOffsets;
	static Animation[] gainEffects;
	/**
	 * Per-attribute flag that drawAttrBar sets once both the count-up and the gain effect have
	 * finished.
	 */
	static boolean[] effectDone;
	private Image gaugeImage;
	private Image gaugeLabels;
	static TextPanel detailPanel;
	private Image questTabs;
	private Image questBackground;
	private Image questIcons;
	private Image achievementTabs;
	private Image achievementIcons;
	private Image reputationLabel;
	private Image levelLabel;
	private Image heroNameImage;
	private Image menuTitle;
	private static Image menuBackground;
	static Image menuBorder;
	static Image statIcons;
	private static Image popupFrame;
	private static Image panelFrame;
	/**
	 * Sort key for refreshEquipLists: 0 HP, 1 MP, 2 attack, 3 defense, 4 speed, 5 hit and 6 dodge
	 * bonus; any other value compares zeros and leaves the order alone.
	 */
	byte sortMode;
	/**
	 * Number of rows in the hero's action before selectHero tiled it; paint plays the frames
	 * modulo this value when it is positive on the second action step.
	 */
	private byte actionLoopLength;
	/**
	 * Action demo rows, indexed step, row, then values; paint reads the first value of each step's
	 * last row as that step's end frame.
	 */
	private short[][][] actionSteps;
	private byte actionStep;
	private short actionFrame;
	/**
	 * Effect demo rows in the same layout as actionSteps, played with effectAnimations.
	 */
	private short[][][] effectSteps;
	private Animation[] effectAnimations;
	private byte effectStep;
	private short effectFrame;
	private boolean demoPlaying;
	/**
	 * Time the demo finished; paint restarts it once more than 1500 ms have passed since this
	 * stamp.
	 */
	private long demoPauseStart;
	/**
	 * Horizontal position of the one text that drawSelectorText is scrolling; it is static, so all
	 * scrolling labels share it.
	 */
	private static int marqueeX = 0;

	public Draw() {
		ready = false;
	}

	/**
	 * Prepares the page named by `page`: loads and caches its images and builds the lists it
	 * shows. It is meant to run after page changes, and onConfirm always calls it. Exceptions are
	 * caught and printed, and `ready` then stays false, so paint draws only the dialog, if any.
	 */
	public final void enter() {
		try {
			/** 清空系统提示信息 */
			messageBox = null;
			ready = false;
			// On low-memory devices, cached images are released before and after loading so that
			// the page's own images can fit.
			if (GameConfig.lowMemory) {
				ImageLoader.freeMemory();
			}
			// Images used by drawHeroTabs, which reads levelLabel and heroArrowImage without a
			// null check, so the pages that use it need them loaded here.
			if (page == 2 || page == 10 || page == 4 || page == 3 || page == 5) {
				if (levelLabel == null) {
					levelLabel = ImageLoader.load("/sys/240menulv01.png", 0);
				}
				if (heroArrowImage == null) {
					heroArrowImage = ImageLoader.load("/sys/240menuar04.png", 0);
				}
				HudRenderer.loadDigitImages(9);
			}
			// The side arrows for the items and quest pages are loaded only once, guarded by their
			// null check.
			if ((page == 5 || page == 7) && sideArrowImage == null) {
				sideArrowImage = ImageLoader.load("/sys/240menuar01.png", 0);
			}
			// The icon sheets of the main bar are loaded together and guarded by menuHighlight
			// alone, so they are reloaded only if that field is cleared.
			if (page == 1) {
				if (menuHighlight == null) {
					menuHighlight = ImageLoader.load("/sys/menubn03.png", 0);
					menuIcons = ImageLoader.load("/sys/menubn01.png", 0);
					pageArrows = ImageLoader.load("/sys/240menuar01.png", 0);
				}
			}
			else if (page == 2 || page == 5) {
				if (menuTitle == null) {
					menuTitle = ImageLoader.load("/sys/240menust01.png", 0);
				}
				if (pageArrows == null) {
					pageArrows = ImageLoader.load("/sys/240menuar01.png", 0);
				}
			}
			// Pages 4, 5 and 10 share the equipment-style images in the else branch; the other
			// pages load their own set here.
			if (page != 4 && page != 5 && page != 10) {
				if (page == 3) {
					// The skill page reloads its cost icon, slash, arrows and upgrade animation
					// each time it is entered, without a null check.
					mpCostIcon = ImageLoader.load("/sys/240menust28.png", 0);
					pageArrows = ImageLoader.load("/sys/240menuar01.png", 0);
					slashImage = ImageLoader.load("/sys/240menunum09.png", 0);
					upgradeAnimation = new Animation();
					upgradeAnimation.load("/sys/menuy02.av", "/sys/pics", 0);
					requiredLevelLabel = ImageLoader.load("/sys/240menust24.png", 0);
					HudRenderer.loadDigitImages(7);
					HudRenderer.loadDigitImages(8);
				}
				else if (page == 7) {
					if (page == 7 && questBackground == null) {
						questIcons = ImageLoader.load("/sys/icon01.png", 0);
						questTabs = ImageLoader.load("/sys/240menust50.png", 0);
						questBackground = ImageLoader.load("/sys/240menup12.png", 0);
					}
					else if (page == 9) {
						ImageLoader.load("/sys/240menup13.png", 0);
						achievementTabs = ImageLoader.load("/sys/240menust51.png", 0);
						achievementIcons = ImageLoader.load("/sys/240menust52.png", 0);
						reputationLabel = ImageLoader.load("/sys/240menust53.png", 0);
					}
					if (scrollArrows == null) {
						scrollArrows = ImageLoader.load("/sys/240menuar02.png", 0);
						slashImage = ImageLoader.load("/sys/240menunum09.png", 0);
					}
				}
				else if (page == 8 && systemBackground == null) {
					systemBackground = ImageLoader.load("/sys/240menup07.png", 0);
				}
			}
			else {
				// The slot, stat and arrow images are guarded by slotIcons alone; drawEquip and
				// drawStatRows use statIcons and statArrows, which are loaded here.
				if (slotIcons == null) {
					slotIcons = ImageLoader.load("/sys/240menust30.png", 0);
					scrollArrows = ImageLoader.load("/sys/240menuar02.png", 0);
					statIcons = ImageLoader.load("/sys/240menust155.png", 0);
					statArrows = ImageLoader.load("/sys/240menuar08.png", 0);
					bagMarker = ImageLoader.load("/sys/240menust31.png", 0);
					ImageLoader.load("/sys/240menup02.png", 0);
				}
				if (itemTabImage == null) {
					itemTabImage = ImageLoader.load("/sys/240menust41.png", 0);
					moneyLabel = ImageLoader.load("/sys/240menust38.png", 0);
					countLabel = ImageLoader.load("/sys/240menust42.png", 0);
				}
				if (page == 5 && itemBackground == null) {
					itemBackground = ImageLoader.load("/sys/240menup10.png", 0);
				}
			}
			// Digit sheets 1 to 5 are requested for every page because the draw methods use them
			// without checking.
			HudRenderer.loadDigitImages(1);
			HudRenderer.loadDigitImages(2);
			HudRenderer.loadDigitImages(3);
			HudRenderer.loadDigitImages(4);
			HudRenderer.loadDigitImages(5);
			if ((page == 2 || page == 5) && tabTitleImage == null) {
				tabTitleImage = ImageLoader.load("/sys/240menust05.png", 0);
				tabTitleImage.getWidth();
				tabTitleImage.getHeight();
			}
			// Page data is built only after the images, since loadQuests reads questIcons sizes
			// and selectHero works with the loaded demo state.
			if (page != 1 && page != 2) {
				if (page == 3) {
					// Resets and reloads the skill demo for the current hero and skillIndex.
					selectHero(heroes[heroIndex]);
				}
				else if (page == 4) {
					// The equipment page starts on the first slot, with that slot's bag sorted and
					// listed, in overview state 3.
					Equipment.loadData();
					equipSlot = 0;
					refreshEquipLists();
					state = 3;
				}
				else if (page == 5) {
					// The items page splits BattleHelper.items into two lists: buildItemList takes
					// every type other than 4 and 7, and the loop below takes only those two
					// types.
					buildItemList();
					itemList.active = false;
					ItemTable.load();
					if (specialItemList == null) {
						specialItemList = new BattleMenu();
						specialItemList.style = 1;
					}
					else {
						specialItemList.clear();
					}
					// Items whose id is not found in ItemTable are left out of both lists.
					for (int i = 0; BattleHelper.items != null && i < BattleHelper.items.length; i++) {
						short index;
						if ((index = ItemTable.indexOf(BattleHelper.items[i].id)) >= 0
								&& (ItemTable.types[index] == 4 || ItemTable.types[index] == 7)) {
							specialItemList.add(BattleHelper.items[i]);
						}
					}
					// A selection kept from an earlier visit is clamped into the new size; for
					// example, index 5 with 3 entries becomes 2, and -1 becomes 0.
					if (specialItemList.size() > 0) {
						if (specialItemList.selectedIndex < 0) {
							specialItemList.selectedIndex = 0;
						}
						else if (specialItemList.selectedIndex >= specialItemList.size()) {
							specialItemList.selectedIndex = (short) (specialItemList.size() - 1);
						}
					}
					// Both item lists start inactive in state 6, where left and right choose a tab
					// before a list takes input.
					specialItemList.active = false;
					state = 6;
				}
				else if (page == 7) {
					questTab = 0;
					loadQuests(0);
					state = 23;
				}
				else if (page == 8) {
					// The system menu is built as a Vector because the settings entry appears only
					// when GameConfig.showSettings is set, so the positions of the later entries
					// depend on that flag.
					Vector menuItems = new Vector();
					menuItems.addElement("\u8d85\u503c\u670d\u52a1");
					menuItems.addElement("\u793c\u5305\u5956\u52b1");
					menuItems.addElement("\u6e38\u620f\u79ef\u5206");
					menuItems.addElement("\u50a8\u5b58\u8bb0\u5f55");
					menuItems.addElement("\u8bfb\u53d6\u8bb0\u5f55");
					if (GameConfig.showSettings) {
						menuItems.addElement("\u6e38\u620f\u8bbe\u7f6e");
					}
					menuItems.addElement("\u6e38\u620f\u5e2e\u52a9");
					menuItems.addElement("\u8fd4\u56de\u6807\u9898");
					// The Vector is copied into a fixed String array because showMenu takes an
					// array.
					systemMenuItems = new String[menuItems.size()];
					for (byte i = 0; i < systemMenuItems.length; i++) {
						systemMenuItems[i] = menuItems.elementAt(i).toString();
					}
					// showMenu replaces menuListModel with these entries, and paint on page 8
					// draws it in state 12.
					showMenu(systemMenuItems, true, true);
					state = 12;
				}
				else if (page == 9) {
					questTab = 0;
					loadQuests(1);
					state = 23;
				}
			}
			// Set only on the success path, so an exception during loading leaves paint drawing
			// nothing for the page.
			ready = true;
			if (GameConfig.lowMemory) {
				ImageLoader.freeMemory();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws one frame of the current page and then advances the skill demo counters. It returns
	 * early while a scene dialog is open or before enter has finished, and in both cases the demo
	 * counters do not move. Exceptions are caught and printed so that one bad frame does not stop
	 * the game loop.
	 */
	public final void paint(Graphics graphics) {
		try {
			/** 绘制 通用的对话框 */
			if (Game.instance.scene.dialogOpen) {
				if (Game.instance.scene.dialogBox != null) {
					Game.instance.scene.dialogBox.paint(graphics);
				}
				return;
			}
			if (!this.ready) {
				return;
			}
			// Arrow blink: on every blinkPeriod-th frame the offset is 1, for example frames 0, 5
			// and 10 with a period of 5.
			blinkOffset = 0;
			if (Game.instance.frameCount % blinkPeriod == 0) {
				blinkOffset = 1;
			}
			// Main bar: soft keys, the bar, blinking side arrows, then as many of the seven icons
			// as fit.
			if (page == 1) {
				/** 主菜单 */
				HudRenderer.drawSoftKeyIcons(graphics, (byte) 3, 0, Game.instance.screenHeight, Game.instance.screenWidth);
				// The bar sits 3 px above the soft-key strip, with 35 px left for the icon row.
				int barY = Game.instance.screenHeight - HudRenderer.softKeyHeight - 3 - 35;
				drawBottomBar(graphics, 0, barY);
				TextUtil.drawFrame(graphics, pageArrows, pageArrows.getWidth() / 2, pageArrows.getHeight(), 0, 3 - blinkOffset,
						barY + bottomBarImage.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
				TextUtil.drawFrame(graphics, pageArrows, pageArrows.getWidth() / 2, pageArrows.getHeight(), 1,
						Game.instance.screenWidth - 3 + blinkOffset, barY + bottomBarImage.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
				// Both icon sheets hold seven frames, one per main item: the plain icons side by
				// side and the highlight frames stacked vertically.
				int iconWidth = menuIcons.getWidth() / 7;
				int highlightHeight = menuHighlight.getHeight() / 7;
				// Example: with a 240 px screen, a 20 px arrow sheet and 40 px icons,
				// (240-6-20)/43 gives 4 visible icons.
				visibleItemCount = (byte) ((Game.instance.screenWidth - 6 - pageArrows.getWidth()) / (iconWidth + 3));
				if (visibleItemCount > 7) {
					visibleItemCount = 7;
				}
				// Spare width is shared evenly over the gaps; with the numbers above,
				// (240-6-20-160)/5 gives a 10 px gap.
				int gap = (Game.instance.screenWidth - 6 - pageArrows.getWidth() - visibleItemCount * iconWidth) / (visibleItemCount + 1);
				// Keeps the selection inside the visible window: with 4 visible and item 5
				// selected, the first visible item becomes 5-4+1=2.
				if (selectedMainItem < firstVisibleItem) {
					firstVisibleItem = selectedMainItem;
				}
				if (selectedMainItem > firstVisibleItem + visibleItemCount - 1) {
					firstVisibleItem = (byte) (selectedMainItem - visibleItemCount + 1);
				}
				// Icons start after the left arrow's single frame (half the arrow sheet) plus one
				// gap.
				int startX = 3 + pageArrows.getWidth() / 2 + gap;
				for (byte item = firstVisibleItem; item < 7 && item < firstVisibleItem + visibleItemCount; item++) {
					int itemX = startX + (item - firstVisibleItem) * (iconWidth + gap);
					int itemY = barY + bottomBarImage.getHeight() - 6;
					// The selected icon gets its highlight frame at the row's bottom and is lifted
					// above it by the highlight height plus 3 px.
					if (selectedMainItem == item) {
						TextUtil.drawFrame(graphics, menuHighlight, menuHighlight.getWidth(), highlightHeight, item, itemX, itemY, Graphics.BOTTOM | Graphics.LEFT);
						itemY -= highlightHeight + 3;
					}
					TextUtil.drawFrame(graphics, menuIcons, iconWidth, menuIcons.getHeight(), item, itemX, itemY, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			else if (page != 2) {
				// Skill page: title, hero tabs, skill name, level and cost, an animated demo, the
				// skill counter, the description and the requirements.
				if (page == 3) {
					BattleUnit hero = heroes[heroIndex];
					try {
						drawTitleBackground(graphics, "\u6280\u80fd");
						// The upgrade animation takes the place of the plain soft keys only when
						// the skill can be upgraded and is below its maximum level.
						if (hero.skills[skillIndex].canUpgrade(hero) && !heroes[heroIndex].skills[skillIndex].isMaxLevel()) {
							upgradeAnimation.setPosition(0, Game.instance.screenHeight);
							upgradeAnimation.paint(graphics);
							if (Game.instance.frameCount % 2 == 0) {
								upgradeAnimation.step(true);
							}
							// On touch devices, the OK hit area becomes a 32 px square at the
							// bottom-left, where the upgrade animation is drawn.
							if (GameConfig.touchEnabled) {
								HudRenderer.okKeyRect = new int[] { HudRenderer.lineGap,
										Game.instance.screenHeight - HudRenderer.lineGap - 32, 32, 32 };
							}
							HudRenderer.drawSoftKeyIcons(graphics, (byte) 2, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
									Game.instance.screenWidth - HudRenderer.lineGap);
						}
						else if (!Game.instance.hideHints) {
							HudRenderer.drawSoftKeyIcons(graphics, (byte) 3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
									Game.instance.screenWidth - HudRenderer.lineGap);
						}
						// The name image path is built from roleId, so switching heroes changes
						// the name image on the next frame.
						heroNameImage = ImageLoader.load(new StringBuffer().append("/sys/240menun0").append(hero.roleId).append(".png").toString(), 0);
						// drawHeroTabs returns the bottom of the tab row; the divider goes 9 px
						// below it.
						short top = (short) (drawHeroTabs(graphics, hero, contentTop) + 9);
						if (dividerImage == null) {
							dividerImage = ImageLoader.load("/sys/240menust03.png", 0);
						}
						graphics.drawImage(dividerImage, 14, top, 0);
						short lineY = (short) (top + dividerImage.getHeight() + 5);
						/** 技能名 */
						if (heroes[heroIndex].skills[skillIndex].level <= 0) {
							graphics.setColor(7171176);
						}
						else {
							graphics.setColor(0);
						}
						String skillName = SkillData.getName(heroes[heroIndex].skills[skillIndex].id);
						// The name box is five characters wide; the level digits follow 5 px later
						// and the level word 2 px after them. Example: charWidth 12 gives levelX
						// 81, and level 12 with 8 px digits gives levelTextX 81+16+2=99.
						int nameWidth = 5 * HudRenderer.charWidth;
						int levelX;
						int levelTextX = (levelX = nameWidth + 16 + 5) + TextUtil.digitCount(hero.skills[skillIndex].level) * HudRenderer.digitWidth3 + 2;
						drawSelectorText(graphics, skillName, 16, lineY, nameWidth, HudRenderer.fontHeight + 2, 0, 16777215, true);
						/** 等级 */
						graphics.setColor(0);
						if (!heroes[heroIndex].skills[skillIndex].isMaxLevel()) {
							TextUtil.drawNumber(graphics, hero.skills[skillIndex].level, levelX,
									lineY + (TextUtil.lineHeight - HudRenderer.digitHeight3) / 2, HudRenderer.battleDigitImage3,
									HudRenderer.digitWidth3, HudRenderer.digitHeight3, Graphics.TOP | Graphics.HCENTER);
							graphics.drawString("\u7ea7", levelTextX, lineY, Graphics.TOP | Graphics.LEFT);
						}
						else {
							graphics.drawString("\u6ee1\u7ea7", levelX, lineY, Graphics.TOP | Graphics.LEFT);
						}
						/** 技能消耗 */
						byte[] info;
						// The third byte of the skill info picks the cost kind: 1 uses the MP icon
						// with digit sheet 7, 2 uses the rage icon with digit sheet 9, and any
						// other value shows no cost.
						if ((info = SkillData.getInfo(heroes[heroIndex].skills[skillIndex].id))[2] == 1) {
							if (mpCostIcon == null) {
								mpCostIcon = ImageLoader.load("/sys/240menust28.png", 0);
							}
							// The icon is centred in the space between the level text plus one
							// character and the right edge of the screen, and the cost number is
							// drawn 10 px past the icon's right half.
							int iconX = (Game.instance.screenWidth + levelTextX + HudRenderer.charWidth - mpCostIcon.getWidth()) / 2;
							int iconY = lineY + (TextUtil.lineHeight - mpCostIcon.getHeight()) / 2;
							graphics.drawImage(mpCostIcon, iconX, iconY, Graphics.TOP | Graphics.HCENTER);
							TextUtil.drawNumber(graphics,
									SkillData.getCost(hero, hero.skills[skillIndex].id, hero.skills[skillIndex].level, 1),
									iconX + mpCostIcon.getWidth() / 2 + 10, iconY + (mpCostIcon.getHeight() - HudRenderer.digitHeight7) / 2,
									HudRenderer.battleDigitImage7, HudRenderer.digitWidth7, HudRenderer.digitHeight7, Graphics.TOP | Graphics.LEFT);
						}
						else if (info[2] == 2) {
							// Digit sheet 9 is requested before the rage cost is drawn because
							// only some pages load it in enter.
							HudRenderer.loadDigitImages(9);
							if (rageCostIcon == null) {
								rageCostIcon = ImageLoader.load("/sys/240menust29.png", 0);
							}
							int iconX = (Game.instance.screenWidth + levelTextX + HudRenderer.charWidth - rageCostIcon.getWidth()) / 2;
							int iconY = lineY + (TextUtil.lineHeight - rageCostIcon.getHeight()) / 2;
							graphics.drawImage(rageCostIcon, iconX, iconY, Graphics.TOP | Graphics.HCENTER);
							TextUtil.drawNumber(graphics,
									SkillData.getCost(hero, hero.skills[skillIndex].id, hero.skills[skillIndex].level, 1),
									iconX + rageCostIcon.getWidth() / 2 + 10, iconY + (rageCostIcon.getHeight() - HudRenderer.digitHeight9) / 2,
									HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, Graphics.TOP | Graphics.LEFT);
						}
						// The demo box is 100 px tall and starts one text line plus 5 px below the
						// name row; demoWidth leaves 16 px on the left and 21 px on the right.
						int demoTop = lineY + TextUtil.lineHeight + 5;
						int demoWidth = Game.instance.screenWidth - 32 - 5;
						// A first info byte of 3 marks a skill with no demo, and selectHero skips
						// loading demo data for it.
						if (SkillData.getInfo(hero.skills[skillIndex].id)[0] == 3) {
							/** 被动技能无效果 */
							graphics.setColor(0);
							graphics.drawString("\u88ab\u52a8\u6280\u80fd\u65e0\u6548\u679c", 16 + demoWidth / 2,
									demoTop + 50 - TextUtil.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
						}
						else {
							/** 技能演示：人物动作与技能特效 */
							graphics.setClip(24, demoTop + 8, demoWidth - 16, 84);
							// The hero stands 35 px right of the box centre and the effect targets
							// a point 15 px left of it, so effects travel 50 px.
							int heroX = 16 + demoWidth / 2 + 35;
							int effectTargetX = 16 + demoWidth / 2 - 15;
							int heroY = demoTop + 100 - 8 - 5;
							// 演示借用人物的坐标，画完后还原地图上的位置
							short mapX = hero.x, mapY = hero.y;
							int mapOffsetX = hero.offsetX, mapOffsetY = hero.offsetY;
							// The position is changed only when the hero has an animation;
							// otherwise the demo uses the saved map coordinates.
							if (hero.anim != null) {
								hero.x = (short) heroX;
								hero.y = (short) heroY;
							}
							boolean actionDone = true;
							// With action data, each step is played frame by frame from
							// actionFrame, and this frame counts as unfinished until the steps run
							// out.
							if (actionSteps != null) {
								actionDone = false;
								// A null step is skipped at once; a drawn step ends when
								// actionFrame has reached both the first value of its last row and
								// its row count.
								if (actionStep < actionSteps.length) {
									if (actionSteps[actionStep] != null) {
										short[][] frames = actionSteps[actionStep];
										short x = hero.x;
										short y = hero.y;
										// On the second step with a loop length, the frame index
										// wraps modulo actionLoopLength; all other steps use the
										// raw frame.
										if (actionStep == 1 && actionLoopLength > 0) {
											BattleScreen.placeSprite(hero, frames, actionFrame % actionLoopLength, x, y, x, y);
										}
										else {
											BattleScreen.placeSprite(hero, frames, actionFrame, x, y, x, y);
										}
										hero.draw(graphics);
										// Setting actionFrame to -1 lets the increment at the end
										// of paint start the next step at frame 0.
										if (actionFrame >= actionSteps[actionStep][actionSteps[actionStep].length - 1][0]
												&& actionFrame >= actionSteps[actionStep].length) {
											actionStep++;
											actionFrame = -1;
										}
									}
									else {
										actionStep++;
										actionFrame = -1;
									}
								}
								// Once every action step is done, the hero shows idle action 0,
								// advanced every second frame, until the demo restarts.
								if (actionStep >= actionSteps.length) {
									hero.actionIndex = 0;
									hero.frameIndex = 0;
									if (hero.anim != null) {
										hero.anim.setAction(0);
										hero.draw(graphics);
										if (Game.instance.frameCount % 2 == 0) {
											hero.anim.step(true);
										}
									}
									actionDone = true;
								}
							}
							else if (hero.anim != null) {
								hero.anim.setAction(0);
								hero.draw(graphics);
								if (Game.instance.frameCount % 2 == 0) {
									hero.anim.step(true);
								}
							}
							// The existence of effects alone marks the effect side unfinished, so
							// the demo waits for them even before they start.
							boolean effectDone = true;
							if (effectAnimations != null) {
								effectDone = false;
							}
							// Effects start only after the first action step has ended (actionStep
							// greater than 0), so they follow the hero's motion.
							if (effectAnimations != null && actionStep > 0) {
								effectDone = false;
								if (effectStep < effectSteps.length && effectSteps[effectStep] != null) {
									short[][] frames = effectSteps[effectStep];
									short x = hero.x;
									short y = hero.y;
									// The effect is drawn from the hero position toward
									// effectTargetX on the same row.
									BattleScreen.drawSprite(graphics, effectAnimations[effectStep], frames, effectFrame, x, y, effectTargetX, y, false);
									// An effect step ends when effectFrame reaches the first value
									// of its last row; unlike the action, row count is not
									// checked.
									if (effectFrame >= effectSteps[effectStep][effectSteps[effectStep].length - 1][0]) {
										effectStep++;
										effectFrame = -1;
									}
								}
								if (effectStep >= effectSteps.length) {
									effectDone = true;
								}
							}
							// When both sides are done, the demo stops and the time is stamped;
							// the restart check at the end of paint waits 1.5 s from it.
							if (actionDone && effectDone && demoPlaying) {
								demoPlaying = false;
								demoPauseStart = System.currentTimeMillis();
							}
							// The full-screen clip and the hero's map position are restored so
							// that the map renderer sees them unchanged.
							graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
							hero.x = mapX;
							hero.y = mapY;
							hero.offsetX = mapOffsetX;
							hero.offsetY = mapOffsetY;
						}
						// The side arrows flank the demo box at its mid-height and blink inward by
						// one pixel.
						TextUtil.drawFrame(graphics, pageArrows, pageArrows.getWidth() / 2, pageArrows.getHeight(), 0, 16 + blinkOffset, demoTop + 50, Graphics.VCENTER | Graphics.LEFT);
						TextUtil.drawFrame(graphics, pageArrows, pageArrows.getWidth() / 2, pageArrows.getHeight(), 1, demoWidth + 16 - blinkOffset,
								demoTop + 50, Graphics.VCENTER | Graphics.RIGHT);
						/** 技能编号 */
						if (slashImage == null) {
							slashImage = ImageLoader.load("/sys/240menunum09.png", 0);
						}
						// The "current/total" counter is right-aligned 5 px inside the box.
						// Example: skill 3 of 12 with 7 px digits and a 6 px slash is 7+6+14=27 px
						// wide.
						int numberX = demoWidth + 16 - 5
								- (TextUtil.digitCount(skillIndex + 1) * HudRenderer.digitWidth4 + slashImage.getWidth()
										+ TextUtil.digitCount(hero.skills.length) * HudRenderer.digitWidth4);
						int numberY = demoTop + 100 - 5;
						TextUtil.drawNumber(graphics, skillIndex + 1, numberX, numberY, HudRenderer.menuDigitImage, HudRenderer.digitWidth4,
								HudRenderer.digitHeight4, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawImage(slashImage, numberX + TextUtil.digitCount(skillIndex + 1) * HudRenderer.digitWidth4, numberY, Graphics.BOTTOM | Graphics.LEFT);
						TextUtil.drawNumber(graphics, hero.skills.length,
								numberX + TextUtil.digitCount(skillIndex + 1) * HudRenderer.digitWidth4 + slashImage.getWidth(), numberY,
								HudRenderer.menuDigitImage, HudRenderer.digitWidth4, HudRenderer.digitHeight4, Graphics.BOTTOM | Graphics.LEFT);
						/** 技能介绍 */
						int descTop = demoTop + 100 + 5;
						dividerImage.getWidth();
						short descLineY = (short) descTop;
						graphics.drawImage(dividerImage, 15, descTop, 0);
						if (detailTitleImage == null) {
							detailTitleImage = ImageLoader.load("/sys/240menust08.png", 0);
						}
						// The description starts below the divider plus the detail title height;
						// the panel is 25 px tall.
						int textTop = descLineY + detailTitleImage.getHeight() + 5;
						int textWidth = Game.instance.screenWidth - 32;
						// Built once and reused, so a new skill or hero shows new text only after
						// detailPanel is set back to null; the view height shrinks to the content
						// when the content is shorter.
						if (detailPanel == null) {
							(detailPanel = new TextPanel()).setPosition(16, textTop);
							detailPanel.setSize(textWidth, 25);
							SkillData.describe(detailPanel, hero, hero.skills[skillIndex].id);
							if (detailPanel.getContentHeight() < detailPanel.viewHeight) {
								detailPanel.viewHeight = detailPanel.getContentHeight();
							}
						}
						if (detailPanel != null) {
							detailPanel.paint(graphics, 0);
						}
						/** 需求等级与技能书 */
						short requiredLevel = hero.skills[skillIndex].requiredLevel();
						// Screens wider than 208 px get a 5 px gap above the requirement line
						// instead of 2 px.
						int requireY = textTop + 25 + dividerImage.getHeight() + 2;
						if (Game.instance.screenWidth > 208) {
							requireY = textTop + 25 + dividerImage.getHeight() + 5;
						}
						int labelWidth;
						if (requiredLevelLabel != null) {
							labelWidth = requiredLevelLabel.getWidth() + 5;
						}
						else {
							labelWidth = TextUtil.font.stringWidth("\u9700\u6c42\u7b49\u7ea7") + 5;
						}
						int requireCenterY = requireY + HudRenderer.fontHeight / 2;
						// By default the book name is centred (anchor 17 is TOP|HCENTER) in the
						// space right of the level label.
						int bookX = Game.instance.screenWidth + 16 + labelWidth + 20 >> 1;
						int bookAnchor = 17;
						if (!hero.skills[skillIndex].isMaxLevel()) {
							// A negative required level means no level line is drawn, so the book
							// name moves to the left edge with anchor 20, which is TOP|LEFT.
							if (requiredLevel >= 0) {
								graphics.drawImage(requiredLevelLabel, 16, requireCenterY, Graphics.VCENTER | Graphics.LEFT);
								TextUtil.drawNumber(graphics, requiredLevel, labelWidth + 16, requireCenterY, HudRenderer.battleDigitImage3,
										HudRenderer.digitWidth3, HudRenderer.digitHeight3, Graphics.VCENTER | Graphics.LEFT);
							}
							else {
								bookX = 16;
								bookAnchor = 20;
							}
							short bookId;
							short bookIndex;
							// The book line appears only when the skill names a book id and that
							// id is found in ItemTable.
							if ((bookId = hero.skills[skillIndex].requiredBookId()) >= 0 && (bookIndex = ItemTable.indexOf(bookId)) >= 0) {
								graphics.setColor(11867911);
								graphics.drawString(new StringBuffer().append(ItemTable.names[bookIndex]).append("(\u4e66)").toString(),
										bookX, requireY, bookAnchor);
							}
						}
						else {
							graphics.setColor(16711680);
							graphics.drawString("\u5df2\u8fbe\u6700\u9ad8\u91cd", 16, requireY, Graphics.TOP | Graphics.LEFT);
						}
						StringBuffer buffer;
						(buffer = new StringBuffer())
								.append("<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</>\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5207\u6362\u4eba\u7269\uff0c\u5de6\u53f3\u62164\u30016\u952e\u7ffb\u9875\u67e5\u770b\u5176\u5b83\u6280\u80fd");
						String hint = buffer.toString();
						// A hint supplied by the script runner replaces the page's own key help.
						if (Game.instance.scene.scriptRunner.hintShown) {
							hint = Game.instance.scene.scriptRunner.hintText;
						}
						drawMessage(graphics, hint, 0, 0, 0, 0, false);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (page == 5) {
					// Item page: list states draw only the tab view; states 10, 11 and 31 also
					// draw the team box over it.
					if (state == 6 || state == 7 || state == 8 || state == 30 || state == 9) {
						drawItemTab(graphics);
					}
					if (state == 10 || state == 11 || state == 31) {
						drawItemTab(graphics);
						drawTeamStats(graphics);
					}
				}
				else if (page == 4) {
					/** 装备界面 */
					drawEquip(graphics, heroes[heroIndex]);
				}
				else if (page == 7) {
					drawQuestTab(graphics, 0);
				}
				else if (page == 8) {
					// System page: nothing is drawn until a menu model with entries exists; state
					// 12 is the top list, 14 the help topics, 17 one help text, 13 the volume bar,
					// and 15 or 16 the save slots.
					if (menuListModel != null && menuListModel.size() > 0) {
						int menuWidth = 11 * TextUtil.charWidth;
						int menuX = (Game.instance.screenWidth - menuWidth) / 2;
						int menuHeight = Game.instance.screenHeight - 100;
						// Every state except 12 uses the other title; state 12 then redraws the
						// background with its own title.
						if (state != 12) {
							drawTitleBackground(graphics, "\u8bbe\u7f6e");
						}
						if (state == 12) {
							drawTitleBackground(graphics, "\u7cfb\u7edf");
							if (!Game.instance.hideHints) {
								HudRenderer.drawSoftKeyIcons(graphics, (byte) 3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
										Game.instance.screenWidth - HudRenderer.lineGap);
							}
							drawMenuList(graphics, menuX, 50, menuWidth, menuHeight, TextUtil.lineHeight + 2);
						}
						else if (state != 15 && state != 16) {
							// The help topic list reuses menuListModel after loadHelp has filled
							// it with the help titles.
							if (state == 14) {
								HudRenderer.drawSoftKeyIcons(graphics, (byte) 3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
										Game.instance.screenWidth - HudRenderer.lineGap);
								TextUtil.drawOutlinedString(graphics, "\u904a\u620f\u5e2e\u52a9", Game.instance.screenWidth >> 1, 10, 11867911,
										16776944, Graphics.TOP | Graphics.HCENTER);
								drawMenuList(graphics, menuX, 50, menuWidth, menuHeight, TextUtil.lineHeight + 2);
							}
							else if (state == 17) {
								HudRenderer.drawSoftKeyIcons(graphics, (byte) 2, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
										Game.instance.screenWidth - HudRenderer.lineGap);
								TextUtil.drawOutlinedString(graphics, helpTitles[menuListModel.selectedIndex], Game.instance.screenWidth >> 1, 10,
										11867911, 16776944, Graphics.TOP | Graphics.HCENTER);
								// helpPanel is built once, so showing another topic needs it set
								// back to null first.
								if (helpPanel == null) {
									helpPanel = new TextPanel();
									helpPanel.setPosition(13, 50);
									helpPanel.setSize(Game.instance.screenWidth - 2 * helpPanel.x, menuHeight);
									helpPanel.setText(new StringBuffer().append("        ").append(helpTexts[menuListModel.selectedIndex]).toString(),
											"|", 3618615);
									helpPanel.resetScroll();
								}
								helpPanel.paint(graphics);
							}
							else if (state == 13) {
								HudRenderer.drawSoftKeyIcons(graphics, (byte) 2, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
										Game.instance.screenWidth - HudRenderer.lineGap);
								TextUtil.drawOutlinedString(graphics, "\u904a\u620f\u8bbe\u7f6e", Game.instance.screenWidth >> 1, 10, 11867911,
										16776944, Graphics.TOP | Graphics.HCENTER);
								TitleScreen.drawVolumeBar(graphics, GameConfig.volume);
							}
						}
						else {
							// Save and load share a slot list drawn at saveIndex.
							HudRenderer.drawSoftKeyIcons(graphics, (byte) 3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
									Game.instance.screenWidth - HudRenderer.lineGap);
							BattleHelper.drawSaveSlots(graphics, saveIndex, 13, 50, Game.instance.screenWidth - 26);
						}
					}
				}
				else if (page == 10) {
					drawTrain(graphics, heroes[heroIndex]);
				}
				else if (page == 9) {
					drawQuestTab(graphics, 1);
				}
			}
			/** 技能演示的帧推进，演示结束后停顿1.5秒重新播放 */
			if (demoPlaying) {
				actionFrame++;
				// Returning here skips the restart check while the demo is still playing.
				if (actionStep > 0) {
					effectFrame++;
				}
				return;
			}
			// demoPauseStart begins at 0, so a stopped demo with no stamp restarts on the first
			// frame; after a finished run it waits 1500 ms.
			if (System.currentTimeMillis() - demoPauseStart > 1500L) {
				demoPlaying = true;
				demoPauseStart = 0L;
				effectStep = 0;
				actionStep = 0;
				// Counters restart at -1 because the next playing frame increments them to 0
				// before they are drawn.
				effectFrame = -1;
				actionFrame = -1;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the fire-gate training page: a 4-column grid of gate animations, the selected gate's
	 * name and ordinal, its description, and an upgrade confirmation box in state 32. drawHeroTabs
	 * requires the images that enter loads for page 10.
	 */
	private void drawTrain(Graphics graphics, BattleUnit hero) {
		drawTitleBackground(graphics, "\u4fee\u70bc");
		// clipRect intersects the current clip with a 320 px square; it does not widen it.
		graphics.clipRect(0, 0, 320, 320);
		int tabsTop = 46;
		int infoOffset = 120;
		if (Game.instance.screenHeight < 240) {
			tabsTop = 5;
			infoOffset = 110;
		}
		String hint = "<img>/sys/wenzi29.png</>\u62165\u952e\u63d0\u5347<1>\u706b\u95e8\u7b49\u7ea7</>,\u5347\u7ea7\u706b\u95e8\u9700\u8981\u4e00\u5b9a\u7684\u6750\u6599,\u5f53\u6700\u540e\u4e00\u91cd\u5f00\u542f\u540e\u60a8\u53ef\u4ee5\u81ea\u7531\u5347\u7ea7\u6240\u6709\u706b\u95e8";
		if (dividerImage == null) {
			dividerImage = ImageLoader.load("/sys/240menust03.png", 0);
		}
		/** 绘制坐标 人名 */
		heroNameImage = ImageLoader.load(new StringBuffer().append("/sys/240menun0").append(hero.roleId).append(".png").toString(), 0);
		// The gate grid starts 10 px below the hero tab row.
		short top = (short) (drawHeroTabs(graphics, hero, (short) tabsTop) + 10);
		graphics.drawImage(dividerImage, 16, top, 0);
		int gatesTop = top + dividerImage.getHeight() + 20;
		// Columns are a fifth of the screen wide, with four gates per row and rows 26 px apart.
		// Example: on a 240 px screen, gate 5 sits at x=48+48=96 in the second row.
		int columnWidth = Game.instance.screenWidth / 5;
		if (hero.fireGates != null) {
			// The array size is taken from the hero shown the first time, and each animation is
			// placed only when it is created.
			if (gateAnimations == null) {
				gateAnimations = new Animation[hero.fireGates.length];
			}
			for (int i = 0; i < hero.fireGates.length; i++) {
				if (gateAnimations[i] == null) {
					gateAnimations[i] = new Animation();
					gateAnimations[i].load("/sys/176menuf01.av", 0);
					gateAnimations[i].setPosition(columnWidth + columnWidth * (i % 4), gatesTop + i / 4 * 26);
				}
				if (gateAnimations[i] != null) {
					// A gate at level 0 or below shows action 0; any opened gate shows action 1.
					if (hero.fireGates[i].level <= 0) {
						gateAnimations[i].setAction(0);
					}
					else {
						gateAnimations[i].setAction(1);
					}
					gateAnimations[i].paint(graphics);
					if (Game.instance.frameCount % 2 == 0) {
						gateAnimations[i].step(true);
					}
				}
			}
		}
		// The frame centres a 26 px square on the gate position, 13 px each way.
		drawSelectionFrame(graphics, columnWidth + columnWidth * (selectedGate % 4) - 13, gatesTop + selectedGate / 4 * 26 - 13, 26, 26);
		/** 火门名称与重数 */
		short nameY = (short) (top + infoOffset);
		TextUtil.drawOutlinedString(graphics, hero.fireGates[selectedGate].name, Game.instance.screenWidth - 4 * HudRenderer.charWidth,
				nameY + HudRenderer.fontHeight / 2 - HudRenderer.fontHeight / 2, 0, 16777215, Graphics.BOTTOM | Graphics.LEFT);
		TextUtil.drawOutlinedString(graphics, "\u7b2c", 26, nameY, 0, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
		TextUtil.drawNumber(graphics, selectedGate + 1, 26, nameY - (HudRenderer.fontHeight - HudRenderer.digitHeight4) / 2,
				HudRenderer.menuDigitImage, HudRenderer.digitWidth4, HudRenderer.digitHeight4, Graphics.BOTTOM | Graphics.LEFT);
		// The second glyph is placed after the digits, using digit-sheet-2 widths plus one extra
		// digit width.
		TextUtil.drawOutlinedString(graphics, "\u91cd", 26 + TextUtil.digitCount(selectedGate + 1) * HudRenderer.digitWidth2 + HudRenderer.digitWidth2,
				nameY, 0, 16777215, Graphics.BOTTOM | Graphics.LEFT);
		short lowerDividerY = (short) (top + infoOffset + 10);
		graphics.drawImage(dividerImage, 14, lowerDividerY, 0);
		short textTop = (short) (lowerDividerY + dividerImage.getHeight() + 10);
		// Built once for the gate selected at that time; changing the gate needs detailPanel
		// cleared to show the new text.
		if (detailPanel == null) {
			(detailPanel = new TextPanel()).setPosition(16, textTop);
			detailPanel.setSize(dividerImage.getWidth(), Game.instance.screenHeight - 35 - textTop);
			SceneSwitcher.describeGate(detailPanel, hero.fireGates[selectedGate]);
			if (detailPanel.getContentHeight() < detailPanel.viewHeight) {
				detailPanel.viewHeight = detailPanel.getContentHeight();
			}
		}
		detailPanel.paint(graphics, 0, 0);
		short keysX = 0;
		short keysY = Game.instance.screenHeight;
		short keysRight = (short) (Game.instance.screenWidth - HudRenderer.lineGap);
		// The upgrade animation is created only when the gate can be upgraded, and is kept
		// afterwards.
		if (SceneSwitcher.canUpgradeGate(hero, selectedGate) && upgradeAnimation == null) {
			upgradeAnimation = new Animation();
			upgradeAnimation.load("/sys/menuy02.av", "/sys/pics", 0);
		}
		/** 确认升级面板 */
		if (state == 32) {
			if (dialogDivider == null) {
				dialogDivider = ImageLoader.load("/sys/240menust14.png", 0);
			}
			int boxWidth = dialogDivider.getWidth() + 40;
			int boxHeight = (hero.fireGates[selectedGate].materials.length + 2) * TextUtil.lineHeight + 2 * dialogDivider.getHeight() + 20 + 4;
			int boxX = Game.instance.screenWidth - boxWidth >> 1;
			int boxY = Game.instance.screenHeight - boxHeight >> 1;
			// While the box is open, the soft-key anchors move to the box's bottom corners instead
			// of the screen's.
			keysX = (short) boxX;
			keysY = (short) (boxY + boxHeight);
			keysRight = (short) (keysX + boxWidth);
			drawPanelBgStyled(graphics, boxX, boxY, boxWidth, boxHeight, 1);
			short dividerX = (short) (boxX + (boxWidth - dialogDivider.getWidth()) / 2);
			short upperY = (short) (boxY + 10 + TextUtil.lineHeight + 2);
			short lowerY = (short) (boxY + boxHeight - 10 - TextUtil.lineHeight - 2);
			graphics.setColor(16777215);
			graphics.drawString(hero.fireGates[selectedGate].name, boxX + boxWidth / 2, boxY + 10, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(dialogDivider, dividerX, upperY, 0);
			if (confirmPanel == null) {
				(confirmPanel = new TextPanel()).setPosition(dividerX, upperY + dialogDivider.getHeight());
				// The panel width is half of the box width plus the divider width; it is built
				// once per open box.
				confirmPanel.setSize(boxWidth + dividerImage.getWidth() >> 1, lowerY - upperY - dialogDivider.getHeight());
				hero.fireGates[selectedGate].describeUpgrade(confirmPanel, hero);
				if (confirmPanel.getContentHeight() < confirmPanel.viewHeight) {
					confirmPanel.viewHeight = confirmPanel.getContentHeight();
				}
			}
			confirmPanel.paint(graphics, 0, 0);
			graphics.drawImage(dialogDivider, dividerX, lowerY, 0);
			graphics.setColor(16777215);
			graphics.drawString("\u786e\u8ba4\u5347\u7ea7\uff1f", boxX + boxWidth / 2, boxY + boxHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		// The upgrade animation takes the confirm-key position when an upgrade is possible;
		// otherwise plain soft key type 1 is drawn.
		if (SceneSwitcher.canUpgradeGate(hero, selectedGate)) {
			if (state == 32) {
				// For certain phone model codes the animation goes at the right soft key, 35 px in
				// from keysRight; otherwise at the left. Inside the box it is shifted by 5 px.
				if (!GameConfig.phoneModel.equals("E2") && !GameConfig.phoneModel.equals("V8") && !GameConfig.phoneModel.equals("S1")) {
					upgradeAnimation.setPosition(keysX - 5, keysY + 5);
				}
				else {
					upgradeAnimation.setPosition(keysRight - 35, keysY + 5);
				}
			}
			else if (!GameConfig.phoneModel.equals("E2") && !GameConfig.phoneModel.equals("V8") && !GameConfig.phoneModel.equals("S1")) {
				upgradeAnimation.setPosition(keysX, keysY);
			}
			else {
				upgradeAnimation.setPosition(keysRight - 35, keysY);
			}
			upgradeAnimation.paint(graphics);
			if (Game.instance.frameCount % 2 == 0) {
				upgradeAnimation.step(true);
			}
		}
		else {
			HudRenderer.drawSoftKeyIcons(graphics, (byte) 1, keysX + HudRenderer.lineGap, keysY - HudRenderer.lineGap, keysRight - HudRenderer.lineGap);
		}
		HudRenderer.drawSoftKeyIcons(graphics, (byte) 2, keysX + HudRenderer.lineGap, keysY - HudRenderer.lineGap, keysRight - HudRenderer.lineGap);
		// On touch devices the OK hit area is a 35 px square just above keysY at keysX; it is set
		// whenever the animation exists, even if no upgrade is possible now.
		if (GameConfig.touchEnabled && upgradeAnimation != null) {
			HudRenderer.okKeyRect = new int[] { keysX, keysY - 35, 35, 35 };
		}
		drawMessage(graphics, hint, 0, 0, 0, 0, false);
	}

	/**
	 * Draws the shared hint strip. Null or empty text draws nothing. The panel is built from the
	 * first non-empty text and bounds and then reused, so later calls ignore their text and bounds
	 * until messageBox is set to null.
	 */
	public static void drawMessage(Graphics graphics, String text, int x, int y, int width, int height, boolean fixedBounds) {
		if (text != null && !"".equals(text)) {
			if (messageBox == null) {
				// Default bounds form a one-line strip with 30 px side margins, 5 px above the
				// bottom; a 320x240 screen uses a fixed 25 px height.
				if (!fixedBounds) {
					height = HudRenderer.fontHeight + 2;
					x = 30;
					y = Game.instance.screenHeight - height - 5;
					width = Game.instance.screenWidth - 60;
					if (Game.instance.screenWidth == 320 && Game.instance.screenHeight == 240) {
						height = 25;
						y = Game.instance.screenHeight - 5 - 25;
					}
				}
				(messageBox = new TextPanel()).setPosition(x + 2, y + 2);
				messageBox.setSize(width - 4, height);
				// The text colour is chosen when the panel is built, with one colour for script
				// hints and another for page hints.
				if (Game.instance.scene.scriptRunner.hintShown) {
					messageBox.setText(text, null, 16711680);
				}
				else {
					messageBox.setText(text, null, 16777215);
				}
			}
			messageBox.paint(graphics, 2);
		}
	}

	/**
	 * Draws four corner marks from a 2x2 sheet around a rectangle. The very first call only loads
	 * the sheet and returns without drawing.
	 */
	public static void drawSelectionFrame(Graphics graphics, int x, int y, int width, int height) {
		if (cornerImage == null) {
			cornerImage = ImageLoader.load("/sys/240menuar05.png", 0);
			return;
		}
		// Every third frame the corners move 1 px outward, which makes the frame pulse.
		int shake = 0;
		if (Game.instance.frameCount % 3 == 0) {
			shake = 1;
		}
		int cornerWidth = cornerImage.getWidth() / 2;
		int cornerHeight = cornerImage.getHeight() / 2;
		// The frame is drawn 4 px outside the rectangle on every side. Example: x=10 and width=26
		// put the left corners at x=6 and the right corners ending at x=40.
		x -= 4;
		y -= 4;
		width += 8;
		height += 8;
		TextUtil.drawFrame(graphics, cornerImage, cornerWidth, cornerHeight, 0, x - shake, y - shake, Graphics.TOP | Graphics.LEFT);
		TextUtil.drawFrame(graphics, cornerImage, cornerWidth, cornerHeight, 1, x + width - cornerWidth + shake, y - shake, Graphics.TOP | Graphics.LEFT);
		TextUtil.drawFrame(graphics, cornerImage, cornerWidth, cornerHeight, 2, x - shake, y + height - cornerHeight + shake, Graphics.TOP | Graphics.LEFT);
		TextUtil.drawFrame(graphics, cornerImage, cornerWidth, cornerHeight, 3, x + width - cornerWidth + shake, y + height - cornerHeight + shake, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the equipment page for the given hero in one of its states: 3 overview, 4 or 10
	 * picking equipment, 5 socket details, 18 artifact choice. It then draws the hint strip and
	 * any popup, and catches exceptions so a missing image skips only this frame.
	 */
	private void drawEquip(Graphics graphics, BattleUnit hero) {
		try {
			StringBuffer buffer = new StringBuffer();
			// Overview: four gauges on the left, with the slot rows and the artifact row to their
			// right.
			if (state == 3) {
				drawTitleBackground(graphics, "\u88c5\u5907");
				HudRenderer.drawSoftKeyIcons(graphics, (byte) 3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
						Game.instance.screenWidth - HudRenderer.lineGap);
				heroNameImage = ImageLoader.load(new StringBuffer().append("/sys/240menun0").append(hero.roleId).append(".png").toString(), 0);
				short top = (short) (drawHeroTabs(graphics, hero, Draw.contentTop) + 9);
				if (dividerImage == null) {
					dividerImage = ImageLoader.load("/sys/240menust03.png", 0);
				}
				graphics.drawImage(dividerImage, 14, top, 0);
				short gaugeTop = (short) (top + dividerImage.getHeight() + 9);
				/** 生命、气血、怒气、经验 */
				drawAttrRow(graphics, hero, 10, gaugeTop, HudRenderer.battleDigitImage1, HudRenderer.battleDigitImage1, HudRenderer.digitWidth1,
						HudRenderer.digitHeight1, 1);
				drawAttrRow(graphics, hero, 10, gaugeTop + 45, HudRenderer.battleDigitImage2, HudRenderer.battleDigitImage2, HudRenderer.digitWidth2,
						HudRenderer.digitHeight2, 2);
				drawAttrRow(graphics, hero, 10, gaugeTop + 90, HudRenderer.battleDigitImage1, HudRenderer.battleDigitImage1, HudRenderer.digitWidth1,
						HudRenderer.digitHeight1, 3);
				drawAttrRow(graphics, hero, 10, gaugeTop + 135, HudRenderer.battleDigitImage3, HudRenderer.battleDigitImage3, HudRenderer.digitWidth3,
						HudRenderer.digitHeight3, 4);
				short slotX = (short) (16 + gaugeImage.getWidth());
				int nameWidth = dividerImage.getWidth() - slotIcons.getWidth() - 9;
				// One row per slot plus the artifact row; `first` stays 0 unless equipSlot falls
				// outside the visible range.
				byte rows = (byte) (Equipment.slotNames.length + 1);
				byte first = 0;
				if (equipSlot < 0) {
					first = equipSlot;
				}
				if (equipSlot > first + rows - 1) {
					first = (byte) (equipSlot - rows + 1);
				}
				/** 各装备部位 */
				for (byte slot = first; slot < Equipment.slotNames.length + 1 && slot < first + rows; slot++) {
					int rowY;
					short iconY = (short) ((rowY = gaugeTop + 30 * (slot - first)) + (26 - slotIcons.getHeight() / 6) / 2);
					int nameX = slotX + slotIcons.getWidth() + 10;
					// Slots 1 and 2 use each other's icon frames (2 and 1); every other slot uses
					// its own index.
					if (slot == 1) {
						TextUtil.drawFrame(graphics, slotIcons, slotIcons.getWidth(), slotIcons.getHeight() / 6, 2, slotX, iconY, Graphics.TOP | Graphics.LEFT);
					}
					else if (slot == 2) {
						TextUtil.drawFrame(graphics, slotIcons, slotIcons.getWidth(), slotIcons.getHeight() / 6, 1, slotX, iconY, Graphics.TOP | Graphics.LEFT);
					}
					else {
						TextUtil.drawFrame(graphics, slotIcons, slotIcons.getWidth(), slotIcons.getHeight() / 6, slot, slotX, iconY, Graphics.TOP | Graphics.LEFT);
					}
					if (slot == equipSlot) {
						drawSelectionFrame(graphics, slotX, rowY, 120, 26);
					}
					// The extra last row shows the hero's artifact as "name +level" only when
					// artifacts are loaded and the hero's artifactId is positive.
					if (slot == Equipment.slotNames.length) {
						if (Talent.artifacts != null && Talent.artifacts.length > 0 && hero.artifactId > 0) {
							short index = Talent.findIndex(hero.artifactId);
							drawSelectorText(graphics,
									new StringBuffer().append(Talent.artifacts[index].name).append(" +").append(Talent.artifacts[index].level)
											.toString(), nameX, rowY, nameWidth, 26, 11141290, 16777215, slot == equipSlot);
						}
					}
					else if (hero.equipment != null) {
						// If there were more slot names than rows, the name width would be reduced
						// by two scroll-bar widths to leave room for a bar.
						if (Equipment.slotNames.length > rows) {
							drawEquipSlot(graphics, hero.equipment[slot], nameX, rowY, nameWidth - 2 * HudRenderer.scrollBarWidth, 26, false);
						}
						else {
							drawEquipSlot(graphics, hero.equipment[slot], nameX, rowY, nameWidth, 26, false);
						}
					}
				}
				graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
				buffer.append("\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u88c5\u5907\u90e8\u4f4d\uff0c<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</>\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5207\u6362\u4eba\u7269");
				buffer.append("\uff0c<img>/sys/wenzi29.png</><1>\u62165\u952e</>\u64cd\u4f5c\u88c5\u5907");
				buffer.append("\uff0c<1>0\u952e</>\u5bf9\u88c5\u5907\u8fdb\u884c\u6392\u5e8f");
			}
			else if (state != 4 && state != 10) {
				// Socket view: shows the equipment chosen in the slot list, or the worn piece when
				// the list gives none.
				if (state == 5) {
					/** 装备镶嵌信息 */
					drawTitleBackground(graphics, "\u88c5\u5907");
					HudRenderer.drawSoftKeyIcons(graphics, (byte) 2, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
							Game.instance.screenWidth - HudRenderer.lineGap);
					short top = Draw.contentTop;
					Equipment equipment;
					if ((equipment = equipLists[equipSlot].selectedEquip()) == null) {
						equipment = hero.equipment[equipSlot];
					}
					drawEquipSlot(graphics, equipment, 13, top, 140, TextUtil.lineHeight, false);
					int boxTop = top + TextUtil.lineHeight + 5 + 5;
					int boxWidth = Game.instance.screenWidth - 26 - 8;
					// A 90 px framed box holds the detail text, and the socket list fills the
					// space below it down to 60 px above the bottom.
					drawPanelBgStyled(graphics, 13, boxTop, boxWidth, 90, 1);
					if (detailPanel == null) {
						(detailPanel = new TextPanel()).setPosition(17, boxTop + 4);
						detailPanel.setSize(boxWidth - 8, 82);
						equipment.describe(detailPanel, 0);
						if (detailPanel.getContentHeight() < detailPanel.viewHeight) {
							detailPanel.viewHeight = detailPanel.getContentHeight();
						}
					}
					detailPanel.paint(graphics, 0, 2);
					// socketList exists only after buildSlotPanel; its blinking arrows mark the
					// top and bottom of the list.
					if (socketList != null) {
						int listTop = boxTop + 90 + 5;
						int listWidth = Game.instance.screenWidth - 26;
						int listHeight = Game.instance.screenHeight - 60 - listTop;
						socketList.setItemSize(listWidth, TextUtil.lineHeight + 2);
						socketList.setBounds(13, listTop, listWidth, listHeight);
						socketList.paint(graphics);
						TextUtil.drawFrame(graphics, scrollArrows, scrollArrows.getWidth(), scrollArrows.getHeight() / 2, 0, 13 + listWidth / 2,
								listTop + 5 - blinkOffset, Graphics.BOTTOM | Graphics.HCENTER);
						TextUtil.drawFrame(graphics, scrollArrows, scrollArrows.getWidth(), scrollArrows.getHeight() / 2, 1, 13 + listWidth / 2,
								listTop + listHeight - 5 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
					}
					buffer.append("\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u67e5\u770b\u88c5\u5907\u51f9\u69fd\u4fe1\u606f");
				}
				else if (state == 18) {
					/** 专属神器 */
					drawTitleBackground(graphics, "\u4e13\u5c5e\u795e\u5668");
					heroNameImage = ImageLoader.load(new StringBuffer().append("/sys/240menun0").append(hero.roleId).append(".png").toString(), 0);
					short top = (short) (drawHeroTabs(graphics, hero, Draw.contentTop) + 5);
					if (dividerImage == null) {
						dividerImage = ImageLoader.load("/sys/240menust03.png", 0);
					}
					graphics.drawImage(dividerImage, 14, top, 0);
					short slotY = (short) (top + dividerImage.getHeight() + 5);
					HudRenderer.drawSoftKeyIcons(graphics, (byte) 3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
							Game.instance.screenWidth - HudRenderer.lineGap);
					int nameX = 16 + slotIcons.getWidth() + 5;
					TextUtil.drawFrame(graphics, slotIcons, slotIcons.getWidth(), slotIcons.getHeight() / 6, equipSlot, 16, slotY, Graphics.TOP | Graphics.LEFT);
					int statsTop = slotY + 26 + 5;
					// drawStatRows returns the height of its seven rows, which also sizes the list
					// beside it and places the divider below.
					short statsHeight = drawStatRows(graphics, hero, 16, statsTop);
					int listWidth = Game.instance.screenWidth - 16 - 86;
					int dividerY;
					int textTop = (dividerY = statsTop + statsHeight + 5) + 5 + dividerImage.getHeight();
					int textWidth = Game.instance.screenWidth - 32;
					int textHeight = Game.instance.screenHeight - 35 - textTop;
					// The current artifact's name is centred in an eight-character box next to the
					// slot icon.
					if (hero.artifactId > 0) {
						short index = Talent.findIndex(hero.artifactId);
						String artifactName = new StringBuffer().append(Talent.artifacts[index].name).append(" +")
								.append(Talent.artifacts[index].level).toString();
						int artifactNameWidth = TextUtil.font.stringWidth(artifactName);
						TextUtil.drawOutlinedString(graphics, artifactName, nameX + (8 * HudRenderer.charWidth - artifactNameWidth) / 2, slotY,
								16777215, 11141290, 0);
					}
					drawListPanel(graphics, artifactList, 86, statsTop, listWidth, statsHeight);
					// artifactIds runs parallel to artifactList, so the list selection gives the
					// artifact whose details are shown.
					byte artifactId = artifactIds[artifactList.selectedIndex];
					graphics.drawImage(dividerImage, 15, dividerY, 0);
					short titleX = (short) ((Game.instance.screenWidth + 15 + dividerImage.getWidth()) / 2);
					if (detailTitleImage == null) {
						detailTitleImage = ImageLoader.load("/sys/240menust08.png", 0);
					}
					graphics.drawImage(detailTitleImage, titleX, dividerY, Graphics.HCENTER | Graphics.VCENTER);
					// The artifact details are built once for the artifact selected at that time;
					// a new selection needs detailPanel cleared.
					if (detailPanel == null) {
						(detailPanel = new TextPanel()).setPosition(24, textTop);
						detailPanel.setSize(textWidth, textHeight);
						short index = Talent.findIndex(artifactId);
						Talent.artifacts[index].drawDetail(detailPanel);
						if (detailPanel.getContentHeight() < detailPanel.viewHeight) {
							detailPanel.viewHeight = detailPanel.getContentHeight();
						}
					}
					detailPanel.paint(graphics, 0, 2);
					buffer.append("\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u88c5\u5907\uff0c<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</>\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5207\u6362\u4eba\u7269");
				}
			}
			else {
				/** 选择装备 */
				drawTitleBackground(graphics, "\u88c5\u5907");
				if (!Game.instance.hideHints) {
					HudRenderer.drawSoftKeyIcons(graphics, (byte) 3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
							Game.instance.screenWidth - HudRenderer.lineGap);
				}
				heroNameImage = ImageLoader.load(new StringBuffer().append("/sys/240menun0").append(hero.roleId).append(".png").toString(), 0);
				short top = (short) (drawHeroTabs(graphics, hero, Draw.contentTop) + 9);
				if (dividerImage == null) {
					dividerImage = ImageLoader.load("/sys/240menust03.png", 0);
				}
				graphics.drawImage(dividerImage, 14, top, 0);
				short slotY = (short) (top + dividerImage.getHeight() + 9);
				TextUtil.drawFrame(graphics, slotIcons, slotIcons.getWidth(), slotIcons.getHeight() / 6, equipSlot, 16, slotY, Graphics.TOP | Graphics.LEFT);
				int nameX = 16 + slotIcons.getWidth() + 5;
				int markerX = Game.instance.screenWidth - 5;
				int nameWidth = Game.instance.screenWidth - slotIcons.getWidth() - 16 - bagMarker.getWidth() - 10;
				drawEquipSlot(graphics, hero.equipment[equipSlot], nameX, slotY, nameWidth, 26, false);
				// A blinking marker at the right of the worn-piece row shows that this slot's bag
				// exists.
				if (state != 10 && BattleHelper.bags != null && BattleHelper.bags[equipSlot] != null) {
					graphics.drawImage(bagMarker, markerX, slotY + (26 - bagMarker.getHeight()) / 2 + blinkOffset, Graphics.TOP | Graphics.RIGHT);
				}
				int statsTop = slotY + 26;
				short statsHeight = drawStatRows(graphics, hero, 16, statsTop);
				// In state 10 the stat rows compare against allEquipList's selection, so the
				// per-slot list and details are not drawn.
				if (state != 10) {
					int listWidth = Game.instance.screenWidth - 16 - 86;
					drawListPanel(graphics, equipLists[equipSlot], 86, statsTop, listWidth, statsHeight);
					int dividerY = statsTop + statsHeight + 5;
					int textWidth = Game.instance.screenWidth - 32;
					graphics.drawImage(dividerImage, 14, dividerY, 0);
					short titleX = (short) ((Game.instance.screenWidth + 15 + dividerImage.getWidth()) / 2);
					if (detailTitleImage == null) {
						detailTitleImage = ImageLoader.load("/sys/240menust08.png", 0);
					}
					graphics.drawImage(detailTitleImage, titleX, dividerY, Graphics.HCENTER | Graphics.VCENTER);
					if (detailPanel == null) {
						(detailPanel = new TextPanel()).setPosition(24, dividerY + 5 + dividerImage.getHeight());
						detailPanel.setSize(textWidth - 16, Game.instance.screenHeight - 55 - dividerY);
						// An entry with no equipment (the unequip entry) falls back to the worn
						// piece for the detail text.
						if (equipLists[equipSlot].size() > 0) {
							Equipment equipment;
							if ((equipment = equipLists[equipSlot].selectedEquip()) == null && hero.equipment[equipSlot] != null) {
								equipment = hero.equipment[equipSlot];
							}
							equipment.describe(detailPanel, 0);
						}
						if (detailPanel.getContentHeight() < detailPanel.viewHeight) {
							detailPanel.viewHeight = detailPanel.getContentHeight();
						}
					}
					detailPanel.paint(graphics, 0, 2);
					buffer.append("\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u88c5\u5907\uff0c<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</>\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5207\u6362\u4eba\u7269");
					buffer.append("\uff0c<img>/sys/wenzi29.png</><1>\u62165\u952e</>\u64cd\u4f5c\u88c5\u5907\uff0c0\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5c06\u88c5\u5907\u6309\u5404\u5c5e\u6027\u6392\u5e8f\u3002");
				}
				else {
					buffer.append("<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</>\u952e\u6216\u70b9\u51fb\u5176\u6807\u8bc6\u5207\u6362\u4eba\u7269");
					buffer.append("\uff0c<img>/sys/wenzi29.png</><1>\u62165\u952e</>\u7a7f\u4e0a\u88c5\u5907");
				}
			}
			// A hint from the script runner replaces the key help built above.
			String hint = buffer.toString();
			if (Game.instance.scene.scriptRunner.hintShown) {
				hint = Game.instance.scene.scriptRunner.hintText;
			}
			drawMessage(graphics, hint, 0, 0, 0, 0, false);
			// The popup box is two characters plus 80 px wide and 50 px taller than its lines, and
			// centred on screen.
			if (popupOptions != null) {
				int popupWidth = 2 * HudRenderer.charWidth + 80;
				int popupHeight = popupOptions.length * TextUtil.lineHeight + 50;
				drawLinesBox(graphics, Game.instance.screenWidth - popupWidth >> 1, Game.instance.screenHeight - popupHeight >> 1,
						popupWidth, popupHeight);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws one equipment row: the name in the colour for its quality, then a socket icon with the
	 * socket count. The clip is set to the row while drawing and reset to full screen at the end;
	 * a null equipment draws nothing.
	 */
	public static void drawEquipSlot(Graphics graphics, Equipment equipment, int x, int y, int width, int height, boolean selected) {
		if (GameConfig.debugRects) {
			graphics.setColor(16711680);
			graphics.drawRect(x, y, width, height);
		}
		if (selected) {
			drawSelectionFrame(graphics, x, y, width, height);
		}
		graphics.setClip(x, y, width, height);
		int textWidth = 2;
		if (equipment != null) {
			short index;
			// Names are drawn only when the id is found in the Equipment table; quality indexes
			// rankColors from 1, so quality 1 takes the first colour.
			if ((index = Equipment.indexOf(equipment.equipId)) >= 0) {
				TextUtil.drawOutlinedString(graphics, Equipment.names[index], x + 2, y + (height - TextUtil.lineHeight) / 2,
						Equipment.rankColors[equipment.quality - 1], 0, Graphics.TOP | Graphics.LEFT);
				textWidth = 2 + TextUtil.font.stringWidth(Equipment.names[index]);
				/** 镶嵌孔数量 */
				if (equipment.attrs != null) {
					if (BattleMenu.emptySocketIcon == null) {
						BattleMenu.emptySocketIcon = ImageLoader.load("/sys/240menust44.png", 0);
					}
					if (HudRenderer.sysDigitImage9 == null) {
						HudRenderer.loadDigitImages(9);
					}
					int iconX = x + textWidth + 2;
					graphics.drawImage(BattleMenu.emptySocketIcon, iconX, y + (height - BattleMenu.emptySocketIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					TextUtil.drawNumber(graphics, equipment.attrs.length,
							iconX + (BattleMenu.emptySocketIcon.getWidth() - HudRenderer.digitWidth9) / 2,
							y + (height - HudRenderer.digitHeight9) / 2, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9,
							HudRenderer.digitHeight9, Graphics.TOP | Graphics.LEFT);
					textWidth += 2 + BattleMenu.emptySocketIcon.getWidth();
				}
			}
			// For a selected row, the scroll counters wait 8 calls, then step the offset left 1 px
			// per call while the content is wider than the box, resetting the delay once it fits.
			if (selected) {
				int displayWidth = width;
				int contentWidth = textWidth;
				scrollPause = 8;
				if (scrollOffset + contentWidth > displayWidth) {
					if (scrollDelay < scrollPause) {
						scrollDelay++;
					}
					else if (--scrollOffset + contentWidth <= displayWidth) {
						scrollDelay = 0;
					}
				}
				else if (scrollDelay < scrollPause) {
					scrollDelay++;
				}
				else if (scrollOffset < 0) {
					scrollOffset = 0;
					scrollDelay = 0;
				}
			}
		}
		graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
	}

	/**
	 * Rebuilds socketList for one equipment piece, one entry per socket; a piece that is null or
	 * has no socket data leaves the list empty. The list is reused and cleared rather than
	 * recreated, so its selection carries over and is clamped.
	 */
	public static void buildSlotPanel(Equipment equipment) {
		if (socketList == null) {
			socketList = new BattleMenu();
		}
		else {
			socketList.clear();
		}
		// Both socket icons are loaded here because the entries below need their sizes.
		if (equipment != null && equipment.attrs != null) {
			if (BattleMenu.filledSocketIcon == null) {
				BattleMenu.filledSocketIcon = ImageLoader.load("/sys/240menust43.png", 0);
			}
			if (BattleMenu.emptySocketIcon == null) {
				BattleMenu.emptySocketIcon = ImageLoader.load("/sys/240menust44.png", 0);
			}
			for (byte i = 0; i < equipment.attrs.length; i++) {
				int mark = -1;
				Image icon = BattleMenu.emptySocketIcon;
				String label = "\u672a\u9576\u5d4c\u6676\u77f3";
				// A socket counts as filled when its value is above 0; its label is the attribute
				// name plus "+value" and its mark is 1, while empty sockets get mark -1.
				if (equipment.attrs[i] != null && equipment.attrs[i][1] > 0) {
					mark = 1;
					icon = BattleMenu.filledSocketIcon;
					label = new StringBuffer().append(BattleUnit.attributeNames[equipment.attrs[i][0]]).append("+").append(equipment.attrs[i][1])
							.toString();
				}
				socketList.addEntry(label, icon, icon.getWidth(), icon.getHeight(), 0, mark, 0, 0);
			}
		}
		// Example: a kept selection of 4 with 3 sockets becomes 2, and -1 becomes 0; the list
		// starts inactive.
		if (socketList.size() > 0) {
			if (socketList.selectedIndex >= socketList.size()) {
				socketList.selectedIndex = (short) (socketList.size() - 1);
			}
			if (socketList.selectedIndex == -1) {
				socketList.selectedIndex = 0;
			}
			socketList.active = false;
		}
	}

	/**
	 * Sizes list items to the given width and one text line plus 2 px, and paints the list at left
	 * edge 86 with the given top, width and height.
	 */
	private static void drawListPanel(Graphics graphics, BattleMenu list, int x, int y, int width, int height) {
		list.setItemSize(width, TextUtil.lineHeight + 2);
		list.setBounds(86, y, width, height);
		list.paint(graphics);
	}

	/**
	 * Draws the bottom bar as the image at x=0 followed by a left-right mirrored copy starting at
	 * the image's width. Nothing is drawn if the image fails to load.
	 */
	public static void drawBottomBar(Graphics graphics, int x, int y) {
		if (bottomBarImage == null) {
			bottomBarImage = ImageLoader.load("/sys/menubn02.png", 0);
		}
		if (bottomBarImage != null) {
			graphics.drawImage(bottomBarImage, 0, y, Graphics.TOP | Graphics.LEFT);
			/** 右半部分为镜像 */
			if (GameConfig.mirrorMode > 0) {
				if (mirroredBottomBar == null) {
					mirroredBottomBar = Image.createImage(bottomBarImage, 0, 0, bottomBarImage.getWidth(), bottomBarImage.getHeight(), 2);
				}
				if (mirroredBottomBar != null) {
					graphics.drawImage(mirroredBottomBar, bottomBarImage.getWidth(), y, Graphics.TOP | Graphics.LEFT);
					return;
				}
			}
			else {
				graphics.drawRegion(bottomBarImage, 0, 0, bottomBarImage.getWidth(), bottomBarImage.getHeight(), Sprite.TRANS_MIRROR, bottomBarImage.getWidth(), y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Maps the main-bar icon to a page, then always calls enter, so a blocked choice or a non-main
	 * page reloads the current page. Icon 0 opens equipment, 2 skills, 3 items, 4 quests and 6 the
	 * system menu.
	 */
	public final void onConfirm() {
		if (page == 1) {
			// Training (icon 1) needs the first hero unlocked; otherwise a toast is shown and the
			// page stays 1. gateAnimations is cleared so drawTrain rebuilds it.
			if (selectedMainItem == 1) {
				if (heroes[0].unlocked) {
					gateAnimations = null;
					page = 10;
				}
				else {
					Game.instance.showToast("\u706b\u95e8\u6682\u672a\u5f00\u542f", true);
				}
			}
			else if (selectedMainItem == 2) {
				page = 3;
			}
			else if (selectedMainItem == 0) {
				page = 4;
			}
			else if (selectedMainItem == 3) {
				page = 5;
			}
			else if (selectedMainItem == 4) {
				page = 7;
			}
			else if (selectedMainItem == 6) {
				page = 8;
			}
			else if (selectedMainItem == 5) {
				if (!ArrowAssets.prologueDone) {
					Game.instance.showToast("\u7247\u5934\u9636\u6bb5\u6682\u4e0d\u80fd\u8fdb\u5165", true);
					return;
				}
				page = 9;
			}
		}
		enter();
	}

	/**
	 * Moves the main-bar selection forward, wrapping from 6 back to 0; other pages ignore it.
	 */
	public final void cursorDown() {
		if (page == 1) {
			if (selectedMainItem < 6) {
				selectedMainItem++;
				return;
			}
			selectedMainItem = 0;
		}
	}

	/**
	 * Moves the main-bar selection back, wrapping from 0 to 6.
	 */
	public final void cursorUp() {
		if (page == 1) {
			if (selectedMainItem > 0) {
				selectedMainItem--;
				return;
			}
			selectedMainItem = 6;
		}
	}

	/**
	 * Moves the worn piece of the current slot into that slot's bag, empties the slot, rebuilds
	 * the list and recomputes the hero's stats. Nothing happens when the slot is empty or its
	 * equipId is 0 or less.
	 */
	public final void unequipSlot() {
		/** 移除装备 */
		if (heroes[heroIndex].equipment[equipSlot] != null && heroes[heroIndex].equipment[equipSlot].equipId > 0) {
			// addToBag returns the bag array, which is stored back because the bag may be a new
			// array.
			BattleHelper.bags[equipSlot] = BattleHelper.addToBag(BattleHelper.bags[equipSlot], heroes[heroIndex].equipment[equipSlot]);
			heroes[heroIndex].equipment[equipSlot] = null;
			refreshEquipLists();
			BattleHelper.refreshStats(new BattleUnit[] { heroes[heroIndex] });
		}
	}

	/**
	 * Asks the selected candidate of the current slot whether the current hero can wear it.
	 */
	public final boolean canEquipSelected() {
		/** 是否允许 装备 */
		return equipLists[equipSlot].selectedEquip().canEquip(heroes[heroIndex]);
	}

	/**
	 * Puts the selected candidate on the current hero in the current slot and returns the old
	 * piece to the bag. The candidate is taken out of the bag before the old piece is added, then
	 * stats are refreshed and the slot list rebuilt.
	 */
	public final void equipSelected() {
		Equipment equipment = equipLists[equipSlot].selectedEquip();
		// The one-shot new flag is cleared on the item being equipped.
		if (clearNewFlag) {
			equipment.isNew = false;
			clearNewFlag = false;
		}
		short oldId = 0;
		Equipment old = null;
		// The old piece goes back to the bag only if its equipId is positive, so placeholder
		// entries are dropped.
		if (heroes[heroIndex].equipment[equipSlot] != null) {
			oldId = heroes[heroIndex].equipment[equipSlot].equipId;
			old = heroes[heroIndex].equipment[equipSlot];
		}
		heroes[heroIndex].equipment[equipSlot] = new Equipment();
		heroes[heroIndex].equipment[equipSlot] = equipment;
		BattleHelper.bags[equipSlot] = BattleHelper.removeFromBag(BattleHelper.bags[equipSlot], equipment);
		/** 穿上装备后，把原来的装备放入背包 */
		if (oldId > 0) {
			BattleHelper.bags[equipSlot] = BattleHelper.addToBag(BattleHelper.bags[equipSlot], old);
		}
		// Stats are recomputed before the list is rebuilt, since the rebuild only reads the bags.
		BattleHelper.refreshStats(new BattleUnit[] { heroes[heroIndex] });
		refreshEquipLists();
	}

	/**
	 * Rebuilds artifactList and artifactIds for the current hero's role. The entry whose id equals
	 * the worn artifact becomes an unequip row; every other entry reads "name +level" and has its
	 * array index as its mark. The selection always resets to the first entry.
	 */
	public final void refreshArtifactList() {
		if (artifactList == null) {
			artifactList = new BattleMenu();
			artifactList.style = 0;
		}
		else {
			artifactList.clear();
		}
		// A hero already wearing an artifact gets getIdsExcept for its role and worn id; otherwise
		// getActiveIds for the role.
		if (heroes[heroIndex].artifactId > 0) {
			artifactIds = Talent.getIdsExcept(heroes[heroIndex].roleId, heroes[heroIndex].artifactId);
		}
		else {
			artifactIds = Talent.getActiveIds(heroes[heroIndex].roleId);
		}
		for (int i = 0; artifactIds != null && i < artifactIds.length; i++) {
			if (artifactIds[i] == heroes[heroIndex].artifactId) {
				artifactList.addEntry("\u5378\u4e0b", null, 0, 0, 0, 0, 0, 6710886);
			}
			else {
				short index = Talent.findIndex(artifactIds[i]);
				artifactList.addEntry(new StringBuffer().append(Talent.artifacts[index].name).append(" +").append(Talent.artifacts[index].level)
						.toString(), null, 0, 0, 0, i, 0, 0);
			}
		}
		if (artifactList.size() > 0) {
			artifactList.selectedIndex = 0;
			if (artifactList.selectedIndex < 0) {
				artifactList.selectedIndex = 0;
				return;
			}
			if (artifactList.selectedIndex >= artifactList.size()) {
				artifactList.selectedIndex = (short) (artifactList.size() - 1);
			}
		}
	}

	/**
	 * 按当前排序属性对背包中该部位的装备做希尔排序，再重建该部位的装备列表
	 */
	public final void refreshEquipLists() {
		// The sort key is read once; null bag entries compare as 0, so they sink below any item
		// with a positive bonus.
		byte key = this.sortMode;
		if (BattleHelper.bags != null && BattleHelper.bags[equipSlot] != null && BattleHelper.bags[equipSlot].length > 0) {
			int length;
			// The gap halves each pass, for example 2 then 1 for a bag of 5, so the last pass is a
			// plain insertion sort.
			for (int step = (length = BattleHelper.bags[equipSlot].length) / 2; step != 0; step /= 2) {
				for (int i = step; i < length; i++) {
					int value = 0;
					int otherValue = 0;
					Equipment current = null;
					// The value of the element being inserted is computed from the chosen bonus
					// getter.
					if (BattleHelper.bags[equipSlot][i] != null) {
						current = BattleHelper.bags[equipSlot][i];
						if (key == 0) {
							value = current.getHpBonus();
						}
						else if (key == 1) {
							value = current.getMpBonus();
						}
						else if (key == 2) {
							value = current.getAttackBonus();
						}
						else if (key == 3) {
							value = current.getDefenseBonus();
						}
						else if (key == 4) {
							value = current.getSpeedBonus();
						}
						else if (key == 5) {
							value = current.getHitBonus();
						}
						else if (key == 6) {
							value = current.getDodgeBonus();
						}
					}
					// The comparison starts one gap back; larger values move toward the front, so
					// the bag ends in descending order.
					int j = i - step;
					if (BattleHelper.bags[equipSlot][j] != null) {
						if (key == 0) {
							otherValue = BattleHelper.bags[equipSlot][j].getHpBonus();
						}
						else if (key == 1) {
							otherValue = BattleHelper.bags[equipSlot][j].getMpBonus();
						}
						else if (key == 2) {
							otherValue = BattleHelper.bags[equipSlot][j].getAttackBonus();
						}
						else if (key == 3) {
							otherValue = BattleHelper.bags[equipSlot][j].getDefenseBonus();
						}
						else if (key == 4) {
							otherValue = BattleHelper.bags[equipSlot][j].getSpeedBonus();
						}
						else if (key == 5) {
							otherValue = BattleHelper.bags[equipSlot][j].getHitBonus();
						}
						else if (key == 6) {
							otherValue = BattleHelper.bags[equipSlot][j].getDodgeBonus();
						}
					}
					// The strict > means equal values do not move past each other within a pass.
					while (value > otherValue && j >= 0 && j < length) {
						BattleHelper.bags[equipSlot][j + step] = BattleHelper.bags[equipSlot][j];
						if ((j -= step) < 0 || j >= length) {
							break;
						}
						if (BattleHelper.bags[equipSlot][j] != null) {
							if (key == 0) {
								otherValue = BattleHelper.bags[equipSlot][j].getHpBonus();
							}
							else if (key == 1) {
								otherValue = BattleHelper.bags[equipSlot][j].getMpBonus();
							}
							else if (key == 2) {
								otherValue = BattleHelper.bags[equipSlot][j].getAttackBonus();
							}
							else if (key == 3) {
								otherValue = BattleHelper.bags[equipSlot][j].getDefenseBonus();
							}
							else if (key == 4) {
								otherValue = BattleHelper.bags[equipSlot][j].getSpeedBonus();
							}
							else if (key == 5) {
								otherValue = BattleHelper.bags[equipSlot][j].getHitBonus();
							}
							else if (key == 6) {
								otherValue = BattleHelper.bags[equipSlot][j].getDodgeBonus();
							}
						}
					}
					// The held element drops into the last opened position.
					BattleHelper.bags[equipSlot][j + step] = current;
				}
			}
		}
		// One list per slot, created on first use; an existing list is cleared so its selection
		// index is kept and clamped below.
		if (equipLists == null) {
			equipLists = new BattleMenu[Equipment.slotNames.length];
		}
		if (equipLists[equipSlot] == null) {
			equipLists[equipSlot] = new BattleMenu();
			equipLists[equipSlot].style = 0;
		}
		else {
			equipLists[equipSlot].clear();
		}
		// When the hero wears a real piece in this slot, a null entry is added first as the
		// unequip choice.
		BattleUnit hero;
		/** 已穿戴时首项为卸下 */
		if ((hero = heroes[heroIndex]).equipment[equipSlot] != null && hero.equipment[equipSlot].equipId > 0) {
			equipLists[equipSlot].add((Equipment) null);
		}
		for (short i = 0; BattleHelper.bags != null && BattleHelper.bags[equipSlot] != null && i < BattleHelper.bags[equipSlot].length; i++) {
			short owner;
			// Only pieces with no owner role (0 or less) or owned by this hero's role are listed.
			if ((owner = BattleHelper.bags[equipSlot][i].getRoleId()) <= 0 || owner == hero.roleId) {
				equipLists[equipSlot].add(BattleHelper.bags[equipSlot][i]);
			}
		}
		// Outside the items page the selection is clamped into range, and an empty list gets 0.
		if (page != 5) {
			if (equipLists[equipSlot].size() <= 0) {
				equipLists[equipSlot].selectedIndex = 0;
				return;
			}
			if (equipLists[equipSlot].selectedIndex < 0) {
				equipLists[equipSlot].selectedIndex = 0;
				return;
			}
			if (equipLists[equipSlot].selectedIndex >= equipLists[equipSlot].size()) {
				equipLists[equipSlot].selectedIndex = (byte) (equipLists[equipSlot].size() - 1);
				return;
			}
		}
		else {
			// On the items page the list selects the entry whose uid matches allEquipList's
			// selection, so both views point at the same piece.
			for (short i = 0; i < equipLists[equipSlot].size(); i++) {
				Equipment selected = allEquipList.selectedEquip();
				if (equipLists[equipSlot].entries[i].equipment != null && equipLists[equipSlot].entries[i].equipment.uid == selected.uid) {
					equipLists[equipSlot].selectedIndex = i;
					return;
				}
			}
		}
	}

	/**
	 * Rebuilds itemList from BattleHelper.items, leaving out ids missing from ItemTable and types
	 * 4 and 7, which form the special tab. The selection always resets to the first item.
	 */
	public final void buildItemList() {
		ItemTable.load();
		if (itemList == null) {
			itemList = new BattleMenu();
			itemList.style = 1;
		}
		else {
			itemList.clear();
		}
		for (int i = 0; BattleHelper.items != null && i < BattleHelper.items.length; i++) {
			short index;
			if ((index = ItemTable.indexOf(BattleHelper.items[i].id)) >= 0 && ItemTable.types[index] != 4 && ItemTable.types[index] != 7) {
				itemList.add(BattleHelper.items[i]);
			}
		}
		if (itemList.size() > 0) {
			itemList.selectedIndex = 0;
			if (itemList.selectedIndex < 0) {
				itemList.selectedIndex = 0;
				return;
			}
			if (itemList.selectedIndex >= itemList.size()) {
				itemList.selectedIndex = (short) (itemList.size() - 1);
			}
		}
	}

	/**
	 * Parses the help file once into parallel title and text arrays (rows between "help:" and
	 * "end", columns split by tabs) and shows the titles as the menu. An empty table leaves
	 * helpTitles null, and showMenu then keeps the old model.
	 */
	public final void loadHelp() {
		if (helpTitles == null || helpTexts == null) {
			String[][] table = TextUtil.parseTable(TextUtil.readText("/data/help.txt"), "help:", "end", null, "\t");
			for (int i = 0; table != null && i < table.length; i++) {
				helpTitles = TextUtil.append(helpTitles, table[i][0]);
				helpTexts = TextUtil.append(helpTexts, table[i][1]);
			}
		}
		showMenu(helpTitles, true, true);
	}

	/**
	 * Draws the popup box with its options centred vertically; the option at popupIndex gets
	 * highlight colours and a selection frame padded by one character on each side.
	 */
	private static void drawLinesBox(Graphics graphics, int x, int y, int width, int height) {
		if (popupOptions != null) {
			drawPanelBgStyled(graphics, x, y, width, height, 2);
			int top = y + (height - popupOptions.length * TextUtil.lineHeight) / 2;
			for (byte i = 0; i < popupOptions.length; i++) {
				int centerX = x + width / 2;
				int lineY = top + TextUtil.lineHeight * i;
				if (i == popupIndex) {
					TextUtil.drawOutlinedString(graphics, popupOptions[i], centerX, lineY, 15687952, 16777215, Graphics.TOP | Graphics.HCENTER);
					int textWidth = TextUtil.font.stringWidth(popupOptions[i]);
					drawSelectionFrame(graphics, centerX - textWidth / 2 - TextUtil.charWidth, lineY, textWidth + 2 * TextUtil.charWidth,
							TextUtil.lineHeight);
				}
				else {
					graphics.setColor(16777215);
					graphics.drawString(popupOptions[i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * Closes the popup: with popupOptions null, the pages stop drawing it.
	 */
	public static void resetMenuState() {
		popupIndex = 0;
		popupOptions = null;
	}

	/**
	 * Builds a new wrapping, framed menu model from the strings, with each entry's mark equal to
	 * its index and the first entry selected. A null array leaves the current model unchanged.
	 */
	public static void showMenu(String[] menu, boolean back, boolean search) {
		if (menu == null) {
			return;
		}
		(menuListModel = new BattleMenu()).style = 0;
		menuListModel.wrapAround = true;
		menuListModel.showFrame = true;
		for (byte i = 0; i < menu.length; i++) {
			menuListModel.addEntry(menu[i], null, 0, 0, 0, i, 0, 2236962);
		}
		if (menuListModel.size() > 0) {
			menuListModel.selectedIndex = 0;
		}
	}

	/**
	 * Sizes and paints menuListModel inside the given box; nothing is drawn before a model exists.
	 */
	public static void drawMenuList(Graphics graphics, int x, int y, int width, int height, int itemHeight) {
		if (menuListModel != null) {
			menuListModel.setItemSize(width, itemHeight);
			menuListModel.setBounds(x, y, width, height);
			menuListModel.paint(graphics);
		}
	}

	/**
	 * A panel in style 1, which grows the box by 5 px on each side.
	 */
	public static void drawPanelBg(Graphics graphics, int x, int y, int width, int height) {
		drawPanelBgStyled(graphics, x, y, width, height, 1);
	}

	/**
	 * Rebuilds allEquipList from every slot bag in slot order, each bag in its stored order. The
	 * selection is kept and clamped, so index 7 with 5 pieces becomes 4.
	 */
	public final void loadAllEquips() {
		Equipment.loadData();
		if (allEquipList == null) {
			allEquipList = new BattleMenu();
			allEquipList.style = 0;
		}
		else {
			allEquipList.clear();
		}
		for (short i = 0; BattleHelper.bags != null && i < BattleHelper.bags.length; i++) {
			for (short j = 0; BattleHelper.bags[i] != null && j < BattleHelper.bags[i].length; j++) {
				allEquipList.add(BattleHelper.bags[i][j]);
			}
		}
		if (allEquipList.size() > 0) {
			if (allEquipList.selectedIndex < 0) {
				allEquipList.selectedIndex = 0;
				return;
			}
			if (allEquipList.selectedIndex >= allEquipList.size()) {
				allEquipList.selectedIndex = (short) (allEquipList.size() - 1);
			}
		}
	}

	/**
	 * Draws the items page: two tab headers, the list for the current tab or state, item count
	 * against capacity and silver, the detail panel for the selection and the key hint.
	 * countUnknown stays true for every list except the regular one, and then placeholder glyphs
	 * stand in for the count.
	 */
	private void drawItemTab(Graphics graphics) {
		boolean countUnknown = true;
		drawTitleBackground(graphics, "\u7269\u54c1");
		if (!Game.instance.hideHints) {
			HudRenderer.drawSoftKeyIcons(graphics, (byte) 3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
					Game.instance.screenWidth - HudRenderer.lineGap);
		}
		/** 物品Title、特殊Title */
		int gap = (Game.instance.screenWidth - itemTabImage.getWidth()) / (itemTabNames.length + 1);
		// The tab sheet holds one frame per tab across and two rows; the active tab uses the first
		// row and the others use the second. Example: a 240 px screen and a 120 px sheet give gap
		// 40, with tabs at 40 and 140.
		for (byte i = 0; i < itemTabNames.length; i++) {
			int tabX = gap + i * (gap + itemTabImage.getWidth() / itemTabNames.length);
			HudRenderer.drawFrame(graphics, itemTabImage, itemTabImage.getWidth() / itemTabNames.length, itemTabImage.getHeight() / 2,
					i + (i != bagTab ? itemTabNames.length : 0), tabX, 41, Graphics.TOP | Graphics.LEFT);
		}
		short dividerY = (short) (49 + itemTabImage.getHeight() / 2);
		if (dividerImage == null) {
			dividerImage = ImageLoader.load("/sys/240menust03.png", 0);
		}
		graphics.drawImage(dividerImage, 11, dividerY, 0);
		int listTop = dividerY + dividerImage.getHeight() + 8;
		int listWidth = Game.instance.screenWidth - 22;
		BattleMenu list = null;
		int count = 0;
		short capacity = 0;
		// State 6 with tab 0, or state 8, shows regular items with a real count and capacity; tab
		// 1 or state 9 shows special items; other states draw no list here.
		if (state == 6 && bagTab == 0 || state == 8) {
			list = itemList;
			capacity = BattleHelper.itemCapacity;
			if (BattleHelper.items != null) {
				count = BattleHelper.items.length;
			}
			countUnknown = false;
		}
		else if (state == 6 && bagTab == 1 || state == 9) {
			list = this.specialItemList;
		}
		if (list != null) {
			list.setItemSize(6 * TextUtil.charWidth, TextUtil.lineHeight + 2);
			list.setBounds(11, listTop, listWidth, 100);
			list.paint(graphics);
		}
		/** 物品数量与金钱 */
		int moneyX = 11 + Game.instance.screenWidth >> 1;
		// The footer starts 8 px below the 100 px list box.
		int labelY = listTop + 100 + 8;
		countLabel.getWidth();
		int numberY = labelY + (moneyLabel.getHeight() - HudRenderer.digitHeight9) / 2;
		if (HudRenderer.sysDigitImage9 == null) {
			HudRenderer.loadDigitImages(9);
		}
		// The numbers are centred in half the screen minus margins and label width; shifts bind
		// after subtraction, so this is (width/2-22-label)>>1.
		short numberGap = (short) (Game.instance.screenWidth / 2 - 22 - moneyLabel.getWidth() >> 1);
		// With a known count, "count separator capacity" is drawn around a fixed centre, using
		// frame 11 of digit sheet 9 as the separator.
		if (!countUnknown) {
			graphics.drawImage(countLabel, 11, labelY, Graphics.TOP | Graphics.LEFT);
			TextUtil.drawNumber(graphics, count, numberGap + 11 - HudRenderer.digitWidth9 / 2 + countLabel.getWidth(), numberY,
					HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, Graphics.TOP | Graphics.RIGHT);
			TextUtil.drawFrame(graphics, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, 11,
					numberGap + 11 + countLabel.getWidth(), numberY, Graphics.TOP | Graphics.HCENTER);
			TextUtil.drawNumber(graphics, capacity, numberGap + 11 + HudRenderer.digitWidth9 / 2 + countLabel.getWidth(), numberY,
					HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, Graphics.TOP | Graphics.LEFT);
		}
		else {
			graphics.drawImage(countLabel, 11, labelY, Graphics.TOP | Graphics.LEFT);
			TextUtil.drawFrame(graphics, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, 10,
					numberGap + 11 - HudRenderer.digitWidth9 / 2 + countLabel.getWidth(), numberY, Graphics.TOP | Graphics.RIGHT);
			TextUtil.drawFrame(graphics, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, 11,
					numberGap + 11 + countLabel.getWidth(), numberY, Graphics.TOP | Graphics.HCENTER);
			TextUtil.drawFrame(graphics, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, 10,
					numberGap + 11 + HudRenderer.digitWidth9 / 2 + countLabel.getWidth(), numberY, Graphics.TOP | Graphics.LEFT);
		}
		graphics.drawImage(moneyLabel, moneyX, labelY, Graphics.TOP | Graphics.LEFT);
		TextUtil.drawNumber(graphics, BattleHelper.silver, moneyX + moneyLabel.getWidth() + numberGap, numberY, HudRenderer.sysDigitImage9,
				HudRenderer.digitWidth9, HudRenderer.digitHeight9, Graphics.TOP | Graphics.HCENTER);
		short detailDividerY = (short) (labelY + 8 + moneyLabel.getHeight());
		graphics.drawImage(dividerImage, 11, detailDividerY, 0);
		short titleX = (short) ((Game.instance.screenWidth + 11 + dividerImage.getWidth()) / 2);
		if (detailTitleImage == null) {
			detailTitleImage = ImageLoader.load("/sys/240menust08.png", 0);
		}
		graphics.drawImage(detailTitleImage, titleX, detailDividerY, Graphics.HCENTER | Graphics.VCENTER);
		/** 物品详情 */
		int textTop = listTop + 100 + HudRenderer.digitHeight4 + 8 + detailTitleImage.getHeight();
		int textWidth = Game.instance.screenWidth - 22;
		// The detail text is chosen by state when the panel is first built: 8 regular item, 9
		// special item, 7 equipment, 30 artifact; other states leave it empty.
		if (detailPanel == null) {
			(detailPanel = new TextPanel()).setPosition(15, textTop + 8);
			detailPanel.setSize(textWidth - 8, 60);
			if (state == 8) {
				short index;
				if (itemList != null && itemList.size() > 0 && (index = ItemTable.indexOf(itemList.selectedItem().id)) >= 0) {
					detailPanel.setText(ItemTable.descriptions[index], null, 0);
				}
			}
			else if (state == 9) {
				short index;
				if (this.specialItemList != null && this.specialItemList.size() > 0
						&& (index = ItemTable.indexOf(this.specialItemList.selectedItem().id)) >= 0) {
					detailPanel.setText(ItemTable.descriptions[index], null, 0);
				}
			}
			else if (state == 7) {
				Equipment equipment;
				if (allEquipList != null && allEquipList.size() > 0 && (equipment = allEquipList.selectedEquip()) != null) {
					equipment.describe(detailPanel, 0);
				}
			}
			else if (state == 30) {
				short index = Talent.findIndex(artifactIds[artifactList.selectedIndex]);
				if (Talent.artifacts != null && Talent.artifacts[index] != null) {
					detailPanel.setText(Talent.artifacts[index].description, null, 0);
				}
			}
			if (detailPanel.getContentHeight() < detailPanel.viewHeight) {
				detailPanel.viewHeight = detailPanel.getContentHeight();
			}
		}
		detailPanel.paint(graphics, 0, 2);
		StringBuffer buffer = new StringBuffer();
		// State 6 hints at choosing a tab; other states hint at choosing an item. The soft-key
		// wording is swapped for a listed set of phone model codes.
		if (state == 6) {
			buffer.append("\u5de6\u53f3\u62164\u30016\u952e\u9009\u7269\u54c1\u7c7b\u522b");
			if (GameConfig.touchEnabled) {
				buffer.append("\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u786e\u8ba4");
			}
			else if (!GameConfig.phoneModel.equals("E2") && !GameConfig.phoneModel.equals("E398") && !GameConfig.phoneModel.equals("L7")
					&& !GameConfig.phoneModel.equals("L6") && !GameConfig.phoneModel.equals("K1") && !GameConfig.phoneModel.equals("V8")
					&& !GameConfig.phoneModel.equals("V600")) {
				buffer.append("\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
			}
			else {
				buffer.append("\uff0c\u6309\u53f3\u8f6f\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de");
			}
		}
		else {
			buffer.append("\u4e0a\u4e0b\u5de6\u53f3\u62162\u30014\u30016\u30018\u952e\u9009\u7269\u54c1");
			if (GameConfig.touchEnabled) {
				buffer.append("\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u786e\u8ba4");
			}
			else if (!GameConfig.phoneModel.equals("E2") && !GameConfig.phoneModel.equals("E398") && !GameConfig.phoneModel.equals("L7")
					&& !GameConfig.phoneModel.equals("L6") && !GameConfig.phoneModel.equals("K1") && !GameConfig.phoneModel.equals("V8")
					&& !GameConfig.phoneModel.equals("V600")) {
				buffer.append("\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
			}
			else {
				buffer.append("\uff0c\u6309\u53f3\u8f6f\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de");
			}
		}
		String hint = buffer.toString();
		if (Game.instance.scene.scriptRunner.hintShown) {
			hint = Game.instance.scene.scriptRunner.hintText;
		}
		drawMessage(graphics, hint, 0, 0, 0, 0, false);
		if (popupOptions != null) {
			int popupWidth = 2 * HudRenderer.charWidth + 80;
			int popupHeight = popupOptions.length * TextUtil.lineHeight + 50;
			drawLinesBox(graphics, Game.instance.screenWidth - popupWidth >> 1, Game.instance.screenHeight - popupHeight >> 1,
					popupWidth, popupHeight);
		}
	}

	/**
	 * Draws the framed 200 px team box centred on screen. In state 11 it lists every hero with
	 * name, HP and MP bars, marks the selected ones, and shows the selected item's description
	 * under a divider.
	 */
	private void drawTeamStats(Graphics graphics) {
		if (dialogDivider == null) {
			dialogDivider = ImageLoader.load("/sys/240menust14.png", 0);
		}
		int boxWidth = dialogDivider.getWidth() + 30;
		int boxX = Game.instance.screenWidth - boxWidth >> 1;
		int boxY = Game.instance.screenHeight - 200 >> 1;
		drawPanelBgStyled(graphics, boxX, boxY, boxWidth, 200, 1);
		short contentX = (short) (boxX + (boxWidth - dialogDivider.getWidth()) / 2);
		/** 绘制队伍 */
		if (state == 11) {
			// Each hero row is two text lines tall plus a 10 px gap. Example: 16 px lines, 3
			// heroes and a 14 px font give (200-96-14-20)/2=35, so rows start 35, 77 and 119 px
			// into the box.
			short rowHeight = (short) (2 * TextUtil.lineHeight);
			short dividerY = (short) (boxY + 200 - HudRenderer.fontHeight - dialogDivider.getHeight() - 2);
			for (int i = 0; i < heroes.length; i++) {
				short rowY = (short) (boxY + (200 - rowHeight * heroes.length - HudRenderer.fontHeight - 20) / 2 + i * (rowHeight + 10));
				// Heroes listed in selectedHeroes get a selection frame and the highlight colours.
				boolean selected = TextUtil.contains(selectedHeroes, i);
				BattleUnit hero = heroes[i];
				int rowWidth = dialogDivider.getWidth();
				if (selected) {
					drawSelectionFrame(graphics, contentX, rowY, rowWidth, rowHeight);
					TextUtil.drawOutlinedString(graphics, hero.name, contentX + rowWidth / 2, rowY, 16776960, 16711680, Graphics.TOP | Graphics.HCENTER);
				}
				else {
					graphics.setColor(16777215);
					graphics.drawString(hero.name, contentX + rowWidth / 2, rowY, Graphics.TOP | Graphics.HCENTER);
				}
				if (gaugeImage == null) {
					gaugeImage = ImageLoader.load("/sys/240menust04.png", 0);
				}
				short barY = (short) (rowY + HudRenderer.fontHeight);
				HudRenderer.loadDigitImages(6);
				HudRenderer.loadDigitImages(7);
				/** 生命 */
				BattleScreen.drawStatBar(graphics, hero, contentX, barY, HudRenderer.battleDigitImage6, HudRenderer.digitWidth6, HudRenderer.digitHeight6, 1,
						gaugeImage.getWidth() - 10, rowWidth);
				/** 气血 */
				BattleScreen.drawStatBar(graphics, hero, contentX, barY + gaugeImage.getHeight() / 5 + 2, HudRenderer.battleDigitImage7,
						HudRenderer.digitWidth7, HudRenderer.digitHeight7, 2, gaugeImage.getWidth() - 10, rowWidth);
				graphics.drawImage(dialogDivider, contentX, dividerY, 0);
			}
			// itemList must have a selected item here, since state 11 describes it at the bottom
			// of the box.
			short index = ItemTable.indexOf(itemList.selectedItem().id);
			HudRenderer.drawScrollingTextSimple(graphics, ItemTable.descriptions[index], boxX + 10, dividerY + dialogDivider.getHeight() + 2,
					boxWidth - 20, HudRenderer.fontHeight + 2, 8, 1, 16777215);
		}
	}

	/**
	 * Equips allEquipList's selection on the first selected hero, in the slot given by the piece's
	 * kind minus one, swapping the old piece back into that bag. Kind 0 or a null selection does
	 * nothing. Afterwards stats are recomputed and allEquipList rebuilt.
	 */
	public final void equipFromList() {
		if (allEquipList != null) {
			Equipment equipment = allEquipList.selectedEquip();
			byte slot = -1;
			if (equipment != null) {
				slot = (byte) (equipment.getKind() - 1);
			}
			if (slot >= 0) {
				if (clearNewFlag) {
					equipment.isNew = false;
					clearNewFlag = false;
				}
				short oldId = 0;
				Equipment old = null;
				// As in equipSelected, only an old piece with a positive equipId is returned to
				// the bag.
				if (heroes[selectedHeroes[0]].equipment[slot] != null) {
					oldId = heroes[selectedHeroes[0]].equipment[slot].equipId;
					old = heroes[selectedHeroes[0]].equipment[slot];
				}
				heroes[selectedHeroes[0]].equipment[slot] = equipment;
				BattleHelper.bags[slot] = BattleHelper.removeFromBag(BattleHelper.bags[slot], equipment);
				/** 穿上装备后，把原来的装备放入背包 */
				if (oldId > 0) {
					BattleHelper.bags[slot] = BattleHelper.addToBag(BattleHelper.bags[slot], old);
				}
				BattleHelper.refreshStats(new BattleUnit[] { heroes[selectedHeroes[0]] });
				loadAllEquips();
			}
		}
	}

	/**
	 * Leaves the hero-target states: from 11 back to the item list, or to state 6 when it is
	 * empty; from 10 back to the equipment list, or 6, clearing the detail panel. selectedHeroes
	 * must be non-null, since its first element is saved to lastHero.
	 */
	public final void closeBags() {
		if (state == 11) {
			if (itemList != null && itemList.size() > 0) {
				state = 8;
			}
			else {
				state = 6;
			}
		}
		else if (state == 10) {
			if (allEquipList != null && allEquipList.size() > 0) {
				state = 7;
			}
			else {
				state = 6;
			}
			detailPanel = null;
		}
		lastHero = selectedHeroes[0];
		selectedHeroes = null;
		pendingIndex = 0;
	}

	/**
	 * Draws seven stat rows for the hero, each showing the total after the candidate change and an
	 * up or down arrow when it differs, and returns their total height. It returns 0 and draws
	 * nothing when statIcons has not been loaded.
	 */
	private short drawStatRows(Graphics graphics, BattleUnit hero, int x, int y) {
		if (statIcons != null) {
			short curHp = 0;
			short curMp = 0;
			short curAttack = 0;
			short curDefense = 0;
			short curHit = 0;
			short curDodge = 0;
			short curSpeed = 0;
			short newHp = 0;
			short newMp = 0;
			short newAttack = 0;
			short newDefense = 0;
			short newHit = 0;
			short newDodge = 0;
			short newSpeed = 0;
			// diffs holds new minus current bonus per row: 0 HP, 1 MP, 2 attack, 3 defense, 4
			// speed, 5 hit, 6 dodge.
			short[] diffs = new short[7];
			// Artifact state: compares the worn artifact with the listed one; choosing the worn
			// one again leaves the new values at 0.
			if (state == 18) {
				/** 当前神器与所选神器 */
				if (hero.artifactId > 0) {
					short index = Talent.findIndex(hero.artifactId);
					curHp = Talent.artifacts[index].hp;
					curMp = Talent.artifacts[index].mp;
					curAttack = Talent.artifacts[index].attack;
					curDefense = Talent.artifacts[index].defense;
					curHit = Talent.artifacts[index].hit;
					curDodge = Talent.artifacts[index].dodge;
					curSpeed = Talent.artifacts[index].speed;
				}
				if (artifactIds != null && artifactIds.length > 0) {
					byte id;
					byte index = (byte) Talent.findIndex(id = artifactIds[artifactList.selectedIndex]);
					if (id != hero.artifactId) {
						newHp = Talent.artifacts[index].hp;
						newMp = Talent.artifacts[index].mp;
						newAttack = Talent.artifacts[index].attack;
						newDefense = Talent.artifacts[index].defense;
						newHit = Talent.artifacts[index].hit;
						newDodge = Talent.artifacts[index].dodge;
						newSpeed = Talent.artifacts[index].speed;
					}
				}
			}
			else if (state == 4) {
				if ((equipLists[equipSlot].selectedEquip() != null || popupOptions != null) && hero.equipment[equipSlot] != null) {
					curHp = (short) hero.equipment[equipSlot].getHpBonus();
					curMp = (short) hero.equipment[equipSlot].getMpBonus();
					curAttack = (short) hero.equipment[equipSlot].getAttackBonus();
					curDefense = (short) hero.equipment[equipSlot].getDefenseBonus();
					curHit = (short) hero.equipment[equipSlot].getHitBonus();
					curDodge = (short) hero.equipment[equipSlot].getDodgeBonus();
					curSpeed = (short) hero.equipment[equipSlot].getSpeedBonus();
				}
				Equipment candidate;
				if ((candidate = equipLists[equipSlot].selectedEquip()) != null) {
					newHp = (short) candidate.getHpBonus();
					newMp = (short) candidate.getMpBonus();
					newAttack = (short) candidate.getAttackBonus();
					newDefense = (short) candidate.getDefenseBonus();
					newHit = (short) candidate.getHitBonus();
					newDodge = (short) candidate.getDodgeBonus();
					newSpeed = (short) candidate.getSpeedBonus();
				}
			}
			else {
				Equipment candidate;
				if (state == 10 && allEquipList != null && (candidate = allEquipList.selectedEquip()) != null) {
					byte slot;
					if ((slot = (byte) (candidate.getKind() - 1)) >= 0 && hero.equipment[slot] != null) {
						curHp = (short) hero.equipment[slot].getHpBonus();
						curMp = (short) hero.equipment[slot].getMpBonus();
						curAttack = (short) hero.equipment[slot].getAttackBonus();
						curDefense = (short) hero.equipment[slot].getDefenseBonus();
						curHit = (short) hero.equipment[slot].getHitBonus();
						curDodge = (short) hero.equipment[slot].getDodgeBonus();
						curSpeed = (short) hero.equipment[slot].getSpeedBonus();
					}
					newHp = (short) candidate.getHpBonus();
					newMp = (short) candidate.getMpBonus();
					newAttack = (short) candidate.getAttackBonus();
					newDefense = (short) candidate.getDefenseBonus();
					newHit = (short) candidate.getHitBonus();
					newDodge = (short) candidate.getDodgeBonus();
					newSpeed = (short) candidate.getSpeedBonus();
				}
			}
			diffs[0] = (short) (newHp - curHp);
			diffs[1] = (short) (newMp - curMp);
			diffs[2] = (short) (newAttack - curAttack);
			diffs[3] = (short) (newDefense - curDefense);
			diffs[5] = (short) (newHit - curHit);
			diffs[6] = (short) (newDodge - curDodge);
			diffs[4] = (short) (newSpeed - curSpeed);
			// Row height comes from a seven-row split of the icon sheet plus 3 px, or one text
			// line in state 10. Example: a 112 px sheet gives 19 px rows and returns 133.
			int rowHeight = statIcons.getHeight() / 7 + 3;
			if (state == 10) {
				rowHeight = TextUtil.lineHeight;
			}
			int totalHeight = rowHeight * 7;
			HudRenderer.loadDigitImages(9);
			byte digitWidth = HudRenderer.digitWidth9;
			byte digitHeight = HudRenderer.digitHeight9;
			for (byte row = 0; row < 7; row++) {
				if (row != 7) {
					int iconX = 16;
					int rowY = y + rowHeight * row;
					int value = 0;
					if (row == 0) {
						value = hero.maxHp();
					}
					else if (row == 1) {
						value = hero.maxMp();
					}
					else if (row == 2) {
						value = hero.getAttackPower();
					}
					else if (row == 3) {
						value = hero.getDefense();
					}
					else if (row == 5) {
						value = hero.getCritRate();
					}
					else if (row == 6) {
						value = hero.getDodge();
					}
					else if (row == 4) {
						value = hero.getSpeed();
					}
					else if (row == 6) {
						value = hero.maxEnergy();
					}
					// Icon frames come from an eight-frame sheet: rows 0 and 1 use frames 0 and 1,
					// rows 2 and 3 use 3 and 4, row 4 uses 7, and rows 5 and 6 use their own
					// index.
					if (row == 4) {
						TextUtil.drawFrame(graphics, statIcons, statIcons.getWidth(), statIcons.getHeight() / 8, 7, iconX, rowY, Graphics.TOP | Graphics.LEFT);
					}
					else if (row == 5) {
						TextUtil.drawFrame(graphics, statIcons, statIcons.getWidth(), statIcons.getHeight() / 8, 5, iconX, rowY, Graphics.TOP | Graphics.LEFT);
					}
					else if (row == 6) {
						TextUtil.drawFrame(graphics, statIcons, statIcons.getWidth(), statIcons.getHeight() / 8, 6, iconX, rowY, Graphics.TOP | Graphics.LEFT);
					}
					else if (row < 2) {
						TextUtil.drawFrame(graphics, statIcons, statIcons.getWidth(), statIcons.getHeight() / 8, row, iconX, rowY, Graphics.TOP | Graphics.LEFT);
					}
					else {
						TextUtil.drawFrame(graphics, statIcons, statIcons.getWidth(), statIcons.getHeight() / 8, row + 1, iconX, rowY, Graphics.TOP | Graphics.LEFT);
					}
					int offsetY = (statIcons.getHeight() / 8 - digitHeight) / 2;
					int numberX = iconX + statIcons.getWidth() + 10;
					Image digits = HudRenderer.sysDigitImage9;
					/** 属性变化：升高或降低时带箭头 */
					if (diffs[row] != 0) {
						// Raised values use digit sheet 3 with arrow frame 0, lowered values sheet
						// 1 with frame 1; the arrow goes 5 px after the digits, and glyph width is
						// the sheet width over 14.
						Image changedDigits;
						if (diffs[row] > 0) {
							changedDigits = HudRenderer.battleDigitImage3;
							int arrowX = numberX + HudRenderer.digitCount(value + diffs[row]) * HudRenderer.digitWidth3 + 5;
							TextUtil.drawFrame(graphics, statArrows, statArrows.getWidth() / 2, statArrows.getHeight(), 0, arrowX, rowY + offsetY, Graphics.TOP | Graphics.LEFT);
						}
						else {
							changedDigits = HudRenderer.battleDigitImage1;
							int arrowX = numberX + HudRenderer.digitCount(value + diffs[row]) * HudRenderer.digitWidth1 + 5;
							TextUtil.drawFrame(graphics, statArrows, statArrows.getWidth() / 2, statArrows.getHeight(), 1, arrowX, rowY + offsetY, Graphics.TOP | Graphics.LEFT);
						}
						// The total shown is the hero's value plus the difference. Example: attack
						// 120 with a diff of +15 shows 135 and an up arrow.
						TextUtil.drawNumber(graphics, value + diffs[row], numberX, rowY + offsetY, changedDigits, changedDigits.getWidth() / 14,
								changedDigits.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
					else {
						TextUtil.drawNumber(graphics, value + diffs[row], numberX, rowY + offsetY, digits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			return (short) totalHeight;
		}
		return 0;
	}

	/**
	 * Returns the heroes picked in selectedHeroes, in that order, or null when none are picked.
	 */
	public final BattleUnit[] getSelectedHeroes() {
		BattleUnit[] result = null;
		Vector vector = new Vector();
		for (int i = 0; selectedHeroes != null && i < selectedHeroes.length; i++) {
			vector.addElement(heroes[selectedHeroes[i]]);
		}
		if (vector.size() > 0) {
			result = new BattleUnit[vector.size()];
			vector.copyInto(result);
		}
		return result;
	}

	/**
	 * Rebuilds quests and questList for one category: 0 takes tasks in state 1 or 2 whose category
	 * is questTab+1, and 1 takes tasks in any state whose category is questTab+3. questList stays
	 * null when nothing matches, and drawQuestTab then shows its empty text.
	 */
	public final void loadQuests(int category) {
		questList = null;
		quests = null;
		for (short i = 0; BattleHelper.tasks != null && i < BattleHelper.tasks.length; i++) {
			// For achievements the task state is ignored, so unfinished ones are listed too.
			if (BattleHelper.tasks[i].state == 1 || BattleHelper.tasks[i].state == 2 || category == 1) {
				byte[] types = { 1, 2 };
				if (category == 1) {
					types = new byte[] { 3, 4, 5 };
				}
				// The category must also be in the allowed set: 1 and 2 for quests, 3 to 5 for
				// achievements.
				if (TextUtil.contains(types, BattleHelper.tasks[i].category)) {
					boolean matches = false;
					if (category == 0 && BattleHelper.tasks[i].category == questTab + 1) {
						matches = true;
					}
					else if (category == 1 && BattleHelper.tasks[i].category == questTab + 3) {
						matches = true;
					}
					if (matches) {
						quests = ArrowAssets.append(quests, BattleHelper.tasks[i]);
					}
				}
			}
		}
		// Entries use the task title and have taskId as their mark; finished tasks get icon frame
		// 0 and a different colour.
		if (quests != null) {
			if (questList == null) {
				questList = new BattleMenu();
				questList.style = 0;
			}
			else {
				questList.clear();
			}
			for (short i = 0; i < quests.length; i++) {
				Image icon = null;
				byte iconWidth = 0;
				byte iconHeight = 0;
				int frame = 0;
				int color = 0;
				// Quest entries always carry the quest icon (frame 1 while open); achievements get
				// an icon only once done.
				if (category == 0) {
					icon = questIcons;
					iconWidth = (byte) questIcons.getWidth();
					iconHeight = (byte) (questIcons.getHeight() / 2);
					frame = 1;
					if (quests[i].isDone(false)) {
						frame = 0;
						color = 16711680;
					}
				}
				else if (quests[i].isDone(false)) {
					if (achievementIcons == null) {
						achievementIcons = ImageLoader.load("/sys/240menust52.png", 0);
					}
					icon = achievementIcons;
					iconWidth = (byte) achievementIcons.getWidth();
					iconHeight = (byte) achievementIcons.getHeight();
					frame = 0;
					color = 16711680;
				}
				questList.addEntry(quests[i].getTitle(), icon, iconWidth, iconHeight, frame, quests[i].taskId, 0, color);
			}
			if (questList.size() > 0) {
				questList.selectedIndex = 0;
			}
		}
	}

	/**
	 * Draws one attribute value while its gain counts up and its gain effect plays, and sets
	 * effectDone[index] once both have finished. All four state arrays must exist or nothing is
	 * drawn.
	 */
	public static void drawAttrBar(Graphics graphics, int digitWidth, int height, int x, int y, int index, boolean init) {
		if (baseValues != null && targetGains != null && currentGains != null && effectDone != null) {
			// The width of the final value places the rise icon and centres the effect.
			int numberWidth = HudRenderer.digitCount(baseValues[index] + targetGains[index]) * digitWidth;
			boolean countDone = true;
			/** 数值逐步增长 */
			if (currentGains[index] < targetGains[index]) {
				// Each call adds ten times the third ItemShop.expMultipliers entry and clamps at
				// the target. Example: target 45 with multiplier 1 goes 10, 20, 30, 40, 45.
				currentGains[index] += 10 * ItemShop.expMultipliers[2];
				if (currentGains[index] > targetGains[index]) {
					currentGains[index] = targetGains[index];
				}
				// The rise icon climbs by current*15/target px, so it reaches 15 px when the gain
				// completes; indices 8 and 9 draw it at the value's left edge.
				if (riseIcon != null && riseOffsets != null) {
					int iconX = numberWidth + 5;
					if (index == 8 || index == 9) {
						iconX = 0;
					}
					riseOffsets[index] = (short) (currentGains[index] * 15 / targetGains[index]);
					graphics.drawImage(riseIcon, x + iconX, y + height / 2 - riseOffsets[index], Graphics.TOP | Graphics.LEFT);
				}
				countDone = false;
			}
			graphics.drawString(new StringBuffer().append("").append(baseValues[index] + currentGains[index]).toString(), x, y, Graphics.TOP | Graphics.LEFT);
			boolean effectDone = true;
			// The gain effect is placed at the value's centre, stepped every fourth frame, and
			// marked not playing once it shows its last frame.
			if (gainEffects != null && gainEffects[index] != null && gainEffects[index].playing) {
				gainEffects[index].setPosition(x + numberWidth / 2, y + height / 2);
				gainEffects[index].paint(graphics);
				if (gainEffects[index].getFrame() == gainEffects[index].getFrameCount(gainEffects[index].getAction()) - 1) {
					gainEffects[index].playing = false;
				}
				if (Game.instance.frameCount % 4 == 0) {
					gainEffects[index].step(false);
				}
				effectDone = false;
			}
			// The shared static flag is written through the class name because the local
			// effectDone shadows it.
			if (countDone && effectDone) {
				Draw.effectDone[index] = true;
			}
		}
	}

	/**
	 * Ends the stat-gain animation and drops its arrays, after which drawAttrBar draws nothing;
	 * gainEffects and riseIcon are kept.
	 */
	public static void resetBattleBars() {
		statAnimating = false;
		currentGains = null;
		targetGains = null;
		baseValues = null;
		riseOffsets = null;
		effectDone = null;
	}

	/**
	 * Draws one gauge: a label from a four-frame sheet, "current/max" numbers, then an empty bar
	 * with the filled part clipped over it. Types pick the values: 1 HP, 2 MP, 3 energy from
	 * stats[34], and 4 stats[1] against stats[2].
	 */
	private void drawAttrRow(Graphics graphics, BattleUnit hero, int x, int y, Image digits, Image slashDigits, int digitWidth, int digitHeight,
			int type) {
		if (gaugeImage == null) {
			gaugeImage = ImageLoader.load("/sys/240menust04.png", 0);
			gaugeLabels = ImageLoader.load("/sys/240menust02.png", 0);
		}
		short barWidth = 0;
		short barHeight = 15;
		if (gaugeImage != null) {
			barWidth = (short) gaugeImage.getWidth();
			barHeight = (short) (gaugeImage.getHeight() / 5);
		}
		int current = 0;
		int max = 0;
		if (type == 1) {
			current = hero.stats[3];
			max = hero.maxHp();
		}
		else if (type == 2) {
			current = hero.stats[5];
			max = hero.maxMp();
		}
		else if (type == 4) {
			current = hero.stats[1];
			max = hero.stats[2];
		}
		else if (type == 3) {
			current = hero.stats[34];
			max = hero.maxEnergy();
		}
		// The fill is proportional to current over max; a positive value that rounds to 0 px still
		// shows 1 px. Example: 3 of 500 on a 100 px bar gives 0 and is raised to 1.
		short fullWidth = barWidth;
		short filledWidth;
		/** 数值很小时也至少显示1像素 */
		if ((filledWidth = (short) (current * fullWidth / max)) == 0 && current > 0) {
			filledWidth = 1;
		}
		// The label frame is type-1; the numbers sit one label height lower, centred on the bar.
		if (gaugeLabels != null) {
			HudRenderer.drawFrame(graphics, gaugeLabels, gaugeLabels.getWidth(), gaugeLabels.getHeight() / 4, type - 1, 10, y, Graphics.TOP | Graphics.LEFT);
		}
		short centerX = (short) (10 + fullWidth / 2);
		short numberY = (short) (y + gaugeLabels.getHeight() / 4);
		// Frame 11 of the digit sheet is the separator at the bar's centre; current is
		// right-aligned to it and max starts one digit width after it.
		TextUtil.drawFrame(graphics, slashDigits, digitWidth, digitHeight, 11, centerX, numberY, 0);
		TextUtil.drawNumber(graphics, current, centerX, numberY, digits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
		TextUtil.drawNumber(graphics, max, centerX + digitWidth, numberY, digits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
		int barY = numberY + digitHeight;
		if (gaugeImage != null) {
			HudRenderer.drawFrame(graphics, gaugeImage, barWidth, barHeight, 0, 10, barY, Graphics.TOP | Graphics.LEFT);
		}
		// The gauge sheet holds five stacked bars: frame 0 is the empty bar, and frame `type` is
		// drawn through a clip of the filled width.
		if (gaugeImage != null) {
			graphics.setClip(10, 0, filledWidth, Game.instance.screenHeight);
			HudRenderer.drawFrame(graphics, gaugeImage, barWidth, barHeight, type, 10, barY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
			if (GameConfig.debugRects) {
				graphics.setColor(16711680);
				graphics.drawRect(10, barY, fullWidth, barHeight);
			}
		}
	}

	/**
	 * Draws the quest or achievement page. In state 23 it shows tabs, the list, a counter and a
	 * detail panel; in any other state it shows the selected entry's icon, title and a full-height
	 * detail panel, which needs quests and questList to be non-null.
	 */
	private void drawQuestTab(Graphics graphics, int category) {
		int titleWidth = 146;
		// Titles wider than 146 px, or 100 px on 176 px screens, scroll instead of being drawn
		// still.
		if (Game.instance.screenWidth == 176) {
			titleWidth = 100;
		}
		if (questIcons == null) {
			questIcons = ImageLoader.load("/sys/icon01.png", 0);
		}
		if (achievementIcons == null) {
			achievementIcons = ImageLoader.load("/sys/240menust52.png", 0);
		}
		if (category == 0) {
			drawTitleBackground(graphics, "\u4efb\u52a1");
		}
		else {
			drawTitleBackground(graphics, "\u6210\u5c31");
		}
		if (state == 23) {
			/** 列表 */
			int tabCount = 2;
			// Quests have two tabs and achievements three; the active tab uses the sheet's first
			// row and the others its second row, as on the items page.
			Image tabs = questTabs;
			if (category == 1) {
				tabCount = 3;
				if (achievementTabs == null) {
					achievementTabs = ImageLoader.load("/sys/240menust51.png", 0);
				}
				tabs = achievementTabs;
			}
			int gap = (Game.instance.screenWidth - tabs.getWidth()) / (tabCount + 1);
			for (byte i = 0; i < tabCount; i++) {
				int tabX = gap + i * (gap + tabs.getWidth() / tabCount);
				HudRenderer.drawFrame(graphics, tabs, tabs.getWidth() / tabCount, tabs.getHeight() / 2, i + (i != questTab ? tabCount : 0), tabX, 41, Graphics.TOP | Graphics.LEFT);
			}
			short dividerY = (short) (41 + tabs.getHeight() / 2 + 8);
			if (dividerImage == null) {
				dividerImage = ImageLoader.load("/sys/240menust03.png", 0);
			}
			graphics.drawImage(dividerImage, 11, dividerY, 0);
			int listTop = dividerY + 8 + dividerImage.getHeight();
			int listWidth = Game.instance.screenWidth - 22;
			// The list takes what remains after the header, footer, detail panel and hint strip.
			int listHeight = Game.instance.screenHeight - listTop - 70 - 8 - HudRenderer.digitHeight4 - 50;
			if (GameConfig.debugRects) {
				graphics.setColor(16711680);
				graphics.drawRect(11, listTop, listWidth, listHeight);
			}
			StringBuffer buffer = new StringBuffer();
			HudRenderer.drawSoftKeyIcons(graphics, (byte) 3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
					Game.instance.screenWidth - HudRenderer.lineGap);
			int footerY = listTop + listHeight;
			if (questList != null) {
				// Rows are at least one quest icon frame tall (half the sheet), or the achievement
				// icon height, plus 2 px.
				short itemHeight = TextUtil.lineHeight;
				if (questIcons != null && itemHeight < questIcons.getHeight() / 2) {
					itemHeight = (byte) (questIcons.getHeight() / 2);
				}
				else if (achievementIcons != null && itemHeight < achievementIcons.getHeight()) {
					itemHeight = (byte) achievementIcons.getHeight();
				}
				questList.setItemSize(listWidth, itemHeight + 2);
				questList.setBounds(11, listTop, listWidth, listHeight);
				questList.paint(graphics);
				if (scrollArrows == null) {
					scrollArrows = ImageLoader.load("/sys/240menuar02.png", 0);
				}
				if (scrollArrows != null) {
					TextUtil.drawFrame(graphics, scrollArrows, scrollArrows.getWidth(), scrollArrows.getHeight() / 2, 0, 11 + listWidth / 2,
							listTop + 5 - blinkOffset, Graphics.BOTTOM | Graphics.HCENTER);
					TextUtil.drawFrame(graphics, scrollArrows, scrollArrows.getWidth(), scrollArrows.getHeight() / 2, 1, 11 + listWidth / 2,
							listTop + listHeight - 5 + blinkOffset, Graphics.TOP | Graphics.HCENTER);
				}
				// Achievements show the player's reputation under the list.
				if (category == 1) {
					if (reputationLabel == null) {
						reputationLabel = ImageLoader.load("/sys/240menust53.png", 0);
					}
					graphics.drawImage(reputationLabel, 11, footerY, Graphics.TOP | Graphics.LEFT);
					TextUtil.drawNumberSpaced(graphics, BattleHelper.reputation, 11 + reputationLabel.getWidth() + 3,
							footerY + (reputationLabel.getHeight() - HudRenderer.digitHeight4) / 2, HudRenderer.menuDigitImage, HudRenderer.digitWidth4,
							HudRenderer.digitHeight4, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				if (this.slashImage == null) {
					this.slashImage = ImageLoader.load("/sys/240menunum09.png", 0);
				}
				// The "selected/total" counter is right-aligned 8 px inside the list's right edge.
				int pageX = listWidth + 11 - 8
						- (TextUtil.digitCount(questList.selectedIndex + 1) * HudRenderer.digitWidth4 + this.slashImage.getWidth()
								+ TextUtil.digitCount(questList.size()) * HudRenderer.digitWidth4);
				TextUtil.drawNumber(graphics, questList.selectedIndex + 1, pageX, footerY, HudRenderer.menuDigitImage, HudRenderer.digitWidth4,
						HudRenderer.digitHeight4, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(this.slashImage, pageX + TextUtil.digitCount(questList.selectedIndex + 1) * HudRenderer.digitWidth4, footerY, Graphics.TOP | Graphics.LEFT);
				TextUtil.drawNumber(graphics, questList.size(),
						pageX + TextUtil.digitCount(questList.selectedIndex + 1) * HudRenderer.digitWidth4 + this.slashImage.getWidth(), footerY,
						HudRenderer.menuDigitImage, HudRenderer.digitWidth4, HudRenderer.digitHeight4, Graphics.TOP | Graphics.LEFT);
			}
			else {
				graphics.setColor(0);
				String emptyText;
				if (category == 0) {
					emptyText = "\u6682\u65e0\u4efb\u52a1";
				}
				else {
					emptyText = "\u6682\u65e0\u6210\u5c31";
				}
				graphics.drawString(emptyText, 11 + dividerImage.getWidth() / 2 - 2 * HudRenderer.charWidth,
						listTop + (listHeight - HudRenderer.fontHeight) / 2, 0);
			}
			short detailDividerY = (short) (listTop + listHeight + 8 + HudRenderer.digitHeight4 + 2);
			graphics.drawImage(dividerImage, 11, detailDividerY, 0);
			short titleX = (short) ((Game.instance.screenWidth + 11 + dividerImage.getWidth()) / 2);
			if (detailTitleImage == null) {
				detailTitleImage = ImageLoader.load("/sys/240menust08.png", 0);
			}
			graphics.drawImage(detailTitleImage, titleX, detailDividerY, Graphics.HCENTER | Graphics.VCENTER);
			int textTop = listTop + listHeight + HudRenderer.digitHeight4 + 8 + detailTitleImage.getHeight();
			int textWidth = Game.instance.screenWidth - 22;
			// The detail panel is built for the current selection only when none exists; it is
			// repositioned every frame because detail mode moves it elsewhere.
			if (detailPanel == null && quests != null) {
				(detailPanel = new TextPanel()).setPosition(15, textTop + 4);
				detailPanel.setSize(textWidth - 8, 62);
				quests[questList.selectedIndex].describe(detailPanel);
				if (detailPanel.getContentHeight() < detailPanel.viewHeight) {
					detailPanel.viewHeight = detailPanel.getContentHeight();
				}
			}
			if (detailPanel != null) {
				detailPanel.setPosition(15, textTop + 4);
				detailPanel.setSize(textWidth - 8, 62);
				if (detailPanel.getContentHeight() < detailPanel.viewHeight) {
					detailPanel.viewHeight = detailPanel.getContentHeight();
				}
				detailPanel.paint(graphics, 0);
			}
			if (category == 0) {
				buffer.append("\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u4e3b\u3001\u652f\u7ebf\u4efb\u52a1\uff0c\u786e\u8ba4\u952e\u62165\u952e\u67e5\u770b\u76f8\u5173\u4fe1\u606f");
			}
			else {
				buffer.append("\u5de6\u53f3\u62164\u30016\u952e\u9009\u62e9\u58f0\u671b\u7c7b\u522b\uff0c\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u58f0\u671b\uff0c\u786e\u8ba4\u952e\u62165\u952e\u67e5\u770b\u76f8\u5173\u4fe1\u606f");
			}
			String hint = buffer.toString();
			if (Game.instance.scene.scriptRunner.hintShown) {
				hint = Game.instance.scene.scriptRunner.hintText;
			}
			drawMessage(graphics, hint, 0, 0, 0, 0, false);
			return;
		}
		/** 详情 */
		HudRenderer.drawSoftKeyIcons(graphics, (byte) 2, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap,
				Game.instance.screenWidth - HudRenderer.lineGap);
		// The icon frame is 0 for a finished entry and 1 otherwise.
		int frame = 1;
		if (quests[questList.selectedIndex].isDone(false)) {
			frame = 0;
		}
		if (category == 0) {
			if (questIcons == null) {
				questIcons = ImageLoader.load("/sys/icon01.png", 0);
			}
			TextUtil.drawFrame(graphics, questIcons, questIcons.getWidth(), questIcons.getHeight() / 2, frame, 17, 52, Graphics.TOP | Graphics.LEFT);
		}
		else {
			TextUtil.drawFrame(graphics, achievementIcons, achievementIcons.getWidth(), achievementIcons.getHeight(), frame, 17, 48, Graphics.TOP | Graphics.LEFT);
		}
		// The title starts after the quest icon width in both categories.
		int titleX = 20 + questIcons.getWidth();
		if (GameConfig.debugRects) {
			graphics.setColor(16711680);
			graphics.drawRect(titleX, 46, titleWidth, 26);
		}
		if (TextUtil.font.stringWidth(quests[questList.selectedIndex].getTitle()) > titleWidth) {
			HudRenderer.drawScrollingText(graphics, quests[questList.selectedIndex].getTitle(), titleX, 46 + (26 - TextUtil.lineHeight) / 2,
					titleWidth, 26, 1, 1, 16769628, 15626775);
		}
		else {
			TextUtil.drawOutlinedString(graphics, quests[questList.selectedIndex].getTitle(), titleX, 46 + (26 - TextUtil.lineHeight) / 2,
					16769628, 15626775, Graphics.TOP | Graphics.LEFT);
		}
		int textWidth = Game.instance.screenWidth - 22;
		int textHeight = Game.instance.screenHeight - 50 - 80;
		// Detail mode reuses the panel at a larger size and resets its scroll on every frame.
		if (detailPanel != null) {
			detailPanel.setPosition(11, 80);
			detailPanel.setSize(textWidth, textHeight);
			detailPanel.resetScroll();
			detailPanel.paint(graphics);
		}
	}

	/**
	 * Fills the screen with the background tile, draws a border strip at the top and bottom of
	 * every column, and centres the title in the band above contentTop. Nothing is drawn until
	 * both images have loaded.
	 */
	public static void drawTitleBackground(Graphics graphics, String title) {
		if (menuBackground == null) {
			menuBackground = ImageLoader.load("/sys/176menubg01.png", 0);
			menuBorder = ImageLoader.load("/sys/176menubg02.png", 0);
		}
		if (menuBackground != null && menuBorder != null) {
			// One extra row and column of tiles cover any remainder when the screen size is not a
			// multiple of the tile size.
			int rows = Game.instance.screenHeight / menuBackground.getHeight() + 1;
			int columns = Game.instance.screenWidth / menuBackground.getWidth() + 1;
			for (int column = 0; column < columns; column++) {
				for (int row = 0; row < rows; row++) {
					graphics.drawImage(menuBackground, column * menuBackground.getWidth(), row * menuBackground.getHeight(), 0);
				}
				graphics.drawImage(menuBorder, column * menuBorder.getWidth(), 0, 0);
				// The title y is (contentTop-8-fontHeight)>>1. Example: contentTop 46 and a 14 px
				// font give 12.
				if (title != null) {
					TextUtil.drawOutlinedString(graphics, title, Game.instance.screenWidth >> 1, contentTop - 8 - HudRenderer.fontHeight >> 1,
							16777215, 0, Graphics.TOP | Graphics.HCENTER);
				}
				graphics.drawImage(menuBorder, column * menuBorder.getWidth(), Game.instance.screenHeight - menuBorder.getHeight(), 0);
			}
		}
	}

	/**
	 * Draws the hero switcher row: left arrow, name image, level label, level digits, right arrow.
	 * It returns y plus the arrow height and needs levelLabel and heroArrowImage already loaded,
	 * since both are read before the null check.
	 */
	private int drawHeroTabs(Graphics graphics, BattleUnit hero, short y) {
		/** 绘制角色人物切换 */
		short left = (short) (Game.instance.screenWidth - 56 - 44 - levelLabel.getWidth() - heroArrowImage.getWidth()
				- (TextUtil.digitCount(hero.stats[0]) - 1) * HudRenderer.digitWidth3 >> 1);
		// The row is centred by a left edge that reserves 56 px for the name and 44 px for gaps,
		// plus the label, the arrow and any extra level digits.
		if (heroArrowImage != null && levelLabel != null) {
			// Arrows appear only with more than one hero and hints shown; on touch screens they
			// also set the hit areas used for the star and hash keys.
			if (!Game.instance.hideHints && heroes.length > 1) {
				HudRenderer.drawFrame(graphics, heroArrowImage, heroArrowImage.getWidth() / 2, heroArrowImage.getHeight(), 0, left - blinkOffset, y, Graphics.TOP | Graphics.LEFT);
				if (GameConfig.touchEnabled) {
					HudRenderer.keyStarRect = new int[] { left, y, heroArrowImage.getWidth() / 2, heroArrowImage.getHeight() };
				}
			}
			// Each item is followed by an 11 px gap; the name image is drawn 3 px higher than the
			// rest.
			int nameX = left + heroArrowImage.getWidth() / 2 + 11;
			if (heroNameImage != null) {
				int labelX = nameX + heroNameImage.getWidth() + 11;
				graphics.drawImage(levelLabel, labelX, y, Graphics.TOP | Graphics.LEFT);
				int levelX = labelX + levelLabel.getWidth() + 11;
				TextUtil.drawNumber(graphics, hero.stats[0], levelX, y + (heroArrowImage.getHeight() - HudRenderer.digitHeight3) / 2,
						HudRenderer.battleDigitImage3, HudRenderer.digitWidth3, HudRenderer.digitHeight3, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(heroNameImage, nameX, y - 3, Graphics.TOP | Graphics.LEFT);
				if (!Game.instance.hideHints && heroes.length > 1) {
					int rightX = levelX + HudRenderer.digitCount(hero.stats[0]) * HudRenderer.digitWidth3 + 11;
					HudRenderer.drawFrame(graphics, heroArrowImage, heroArrowImage.getWidth() / 2, heroArrowImage.getHeight(), 1, rightX + blinkOffset, y,
							Graphics.TOP | Graphics.LEFT);
					if (GameConfig.touchEnabled) {
						HudRenderer.keyHashRect = new int[] { rightX, y, heroArrowImage.getWidth() / 2, heroArrowImage.getHeight() };
					}
				}
			}
		}
		return y + heroArrowImage.getHeight();
	}

	/**
	 * A panel in the given style without an extra image.
	 */
	public static void drawPanelBgStyled(Graphics graphics, int x, int y, int width, int height, int style) {
		drawPanelFrame(graphics, x, y, width, height, style, null);
	}

	/**
	 * Draws a nine-slice frame from a 3x3 sheet: frame 4 tiled in the middle, 1 and 7 along the
	 * top and bottom, 3 and 5 down the sides, and 0, 2, 6, 8 at the corners. Style 1 grows the box
	 * 5 px on each side; styles 1 and 2 use cached sheets, and any other style uses the given
	 * image.
	 */
	public static void drawPanelFrame(Graphics graphics, int x, int y, int width, int height, int style, Image image) {
		if (style == 1) {
			x -= 5;
			y -= 5;
			width += 10;
			height += 10;
		}
		if (GameConfig.debugRects) {
			graphics.setColor(16711680);
			graphics.drawRect(x, y, width, height);
		}
		// Both styles load the same sheet but cache it in separate fields, so each can be cleared
		// on its own.
		if (style == 1 && panelFrame == null) {
			panelFrame = ImageLoader.load("/sys/240menufr03.png", 0);
		}
		else if (style == 2 && popupFrame == null) {
			popupFrame = ImageLoader.load("/sys/240menufr03.png", 0);
		}
		/** 选取外边框 */
		Image frame = image;
		if (style == 1) {
			frame = panelFrame;
		}
		else if (style == 2) {
			frame = popupFrame;
		}
		if (frame != null) {
			/** 九宫格：中间、上下边、左右边、四角 */
			int cellWidth = frame.getWidth() / 3;
			// Each strip is drawn under a clip that lets tiles overrun by 5 px without spilling
			// into the corners; the clip is reset to full screen between strips.
			int cellHeight = frame.getHeight() / 3;
			graphics.setClip(x + cellWidth, y + cellHeight, width - cellWidth * 2 + 5, height - cellHeight * 2 + 5);
			for (int dx = 0; dx <= width - cellWidth * 2 + 5; dx += cellWidth) {
				for (int dy = 0; dy <= height - cellHeight * 2 + 5; dy += cellHeight) {
					TextUtil.drawFrame(graphics, frame, cellWidth, cellHeight, 4, x + cellWidth + dx, y + cellHeight + dy, Graphics.TOP | Graphics.LEFT);
				}
			}
			graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
			graphics.setClip(x + cellWidth, y, width - cellWidth * 2 + 5, height);
			for (int dx = 0; dx <= width - cellWidth * 2 + 5; dx += cellWidth) {
				TextUtil.drawFrame(graphics, frame, cellWidth, cellHeight, 1, x + cellWidth + dx, y, Graphics.TOP | Graphics.LEFT);
				TextUtil.drawFrame(graphics, frame, cellWidth, cellHeight, 7, x + cellWidth + dx, y + height, Graphics.BOTTOM | Graphics.LEFT);
			}
			graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
			graphics.setClip(x, y + cellHeight, width, height - cellHeight * 2 + 5);
			for (int dy = 0; dy <= height - cellHeight * 2 + 5; dy += cellHeight) {
				TextUtil.drawFrame(graphics, frame, cellWidth, cellHeight, 3, x, y + cellHeight + dy, Graphics.TOP | Graphics.LEFT);
				TextUtil.drawFrame(graphics, frame, cellWidth, cellHeight, 5, x + width, y + cellHeight + dy, Graphics.TOP | Graphics.RIGHT);
			}
			graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
			// The corners are drawn last, so they cover the ends of the edge strips.
			TextUtil.drawFrame(graphics, frame, cellWidth, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			TextUtil.drawFrame(graphics, frame, cellWidth, cellHeight, 2, x + width, y, Graphics.TOP | Graphics.RIGHT);
			TextUtil.drawFrame(graphics, frame, cellWidth, cellHeight, 6, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
			TextUtil.drawFrame(graphics, frame, cellWidth, cellHeight, 8, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Drops cached static images from this and other screens; each draw method that uses them
	 * reloads on null, so the next frame picks them up again.
	 */
	public static void releaseImages() {
		cornerImage = null;
		HudRenderer.softKeyImage = null;
		HudRenderer.menuBarThumb = null;
		ArrowAssets.cachedIcon = null;
		TitleScreen.menuArrow = null;
		riseIcon = null;
		gainEffects = null;
		DialogBox.frameImage = null;
		bottomBarImage = null;
		BattleMenu.emptySocketIcon = null;
		BattleMenu.filledSocketIcon = null;
		panelFrame = null;
		popupFrame = null;
		BattleScreen.blackBackground = null;
	}

	/**
	 * Resets and loads the skill demo for the hero's current skill. A skill whose first info byte
	 * is 3 returns at once and keeps the previous demo fields. The hero animation is loaded from
	 * animPath on first use and left on idle action 0.
	 */
	public final void selectHero(BattleUnit hero) {
		/** 被动技能无演示 */
		if (SkillData.getInfo(hero.skills[skillIndex].id)[0] == 3) {
			return;
		}
		if (hero.anim == null) {
			hero.anim = new Animation();
			String path = hero.animPath;
			hero.anim.load(path, "pics", 0);
			hero.anim.setAction(0);
			hero.frameIndex = 0;
			hero.actionIndex = 0;
		}
		// The counters start at -1 and demoPauseStart at 0, so the demo plays from the next
		// painted frame.
		hero.showing = true;
		demoPlaying = true;
		demoPauseStart = 0L;
		actionLoopLength = 0;
		effectStep = 0;
		actionStep = 0;
		effectFrame = -1;
		actionFrame = -1;
		actionSteps = null;
		effectAnimations = null;
		effectSteps = null;
		// The hero's action script is read for any page, but only the skill page parses it.
		String script = TextUtil.readText(new StringBuffer().append("/data/role").append(hero.roleId).append("act.txt").toString());
		if (page == 3) {
			short[][] skillSets = TextUtil.parseTable(script, "skillSet:", "end", "=");
			short skillId = hero.skills[skillIndex].id;
			short row;
			// The skill's row in the skillSet table gives the step number in its second column;
			// that step section becomes the single action step.
			if ((row = BattleScreen.findRowIndex(skillSets, skillId)) >= 0) {
				actionSteps = new short[1][][];
				for (byte i = 0; i < actionSteps.length; i++) {
					actionSteps[i] = TextUtil.parseTable(script, new StringBuffer().append("step").append(skillSets[row][i + 1]).append(":").toString(),
							"end", "=");
				}
			}
			String effectScript = null;
			short fileIndex;
			// The effect script file comes from SkillData.scripts for this skill; its "av" value
			// is the animation path, and its "step:" section gives the effect frames.
			if ((fileIndex = SkillData.indexOf(skillId)) >= 0) {
				effectScript = TextUtil.readText(new StringBuffer().append("/skill/").append(SkillData.scripts[fileIndex]).append(".txt").toString());
			}
			if (effectScript != null) {
				if (effectAnimations == null) {
					String path = TextUtil.getValue(effectScript, "av");
					effectAnimations = new Animation[1];
					effectAnimations[0] = new Animation();
					effectAnimations[0].load(path, "pics", 0);
				}
				effectSteps = new short[1][][];
				int totalFrames = 0;
				for (byte i = 0; i < effectSteps.length; i++) {
					effectSteps[i] = TextUtil.parseTable(effectScript, "step:", "end", "=");
					totalFrames += effectSteps[i].length;
				}
				// A second info byte of 0 means the action is not repeated.
				boolean playOnce = false;
				byte[] info;
				if ((info = SkillData.getInfo(skillId)) != null && info.length >= 2 && info[1] == 0) {
					playOnce = true;
				}
				/** 人物动作比特效短时，重复动作直到特效结束 */
				if (!playOnce && actionSteps != null && actionSteps[0] != null && actionSteps[0].length < totalFrames) {
					// When the action has fewer rows than the effect, its rows are tiled to cover
					// it. Example: 4 action rows against 10 effect rows gives 3 repeats, 12 rows
					// and a loop length of 4.
					actionLoopLength = (byte) actionSteps[0].length;
					int repeats = totalFrames / actionSteps[0].length + (totalFrames % actionSteps[0].length != 0 ? 1 : 0);
					short[][] looped = new short[repeats * actionSteps[0].length][];
					for (short i = 0; i < looped.length; i++) {
						looped[i] = actionSteps[0][i % actionSteps[0].length];
					}
					actionSteps[0] = looped;
				}
			}
		}
	}

	/**
	 * Draws text inside a clipped box. Text wider than the box with scrolling on moves left 1 px
	 * per call and jumps back to the left edge once its end passes inside the right edge;
	 * otherwise it is centred. marqueeX is static, so two scrolling labels would share one
	 * position.
	 */
	private static void drawSelectorText(Graphics graphics, String text, int x, int y, int width, int height, int outlineColor, int textColor,
			boolean scroll) {
		if (GameConfig.debugRects) {
			graphics.drawRect(x, y, width, height);
		}
		graphics.setClip(x, y, width, height);
		graphics.setColor(16777215);
		int textWidth;
		/** 文字过长时滚动显示 */
		if ((textWidth = TextUtil.font.stringWidth(text)) > width && scroll) {
			// Example: x=16, width 60 and text 90 px wide scroll until marqueeX+90 drops below 76,
			// that is below -14, then restart at 16.
			if (Draw.marqueeX + textWidth < x + width) {
				Draw.marqueeX = x;
			}
			else {
				Draw.marqueeX--;
			}
			TextUtil.drawOutlinedString(graphics, text, Draw.marqueeX, y + (height - TextUtil.lineHeight) / 2, 16777215, outlineColor, 0);
		}
		else {
			// Short text resets marqueeX to the centre, so the next long text starts scrolling
			// from there.
			Draw.marqueeX = x + width / 2;
			TextUtil.drawOutlinedString(graphics, text, Draw.marqueeX, y + (height - TextUtil.lineHeight) / 2, 16777215, outlineColor, Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
	}
}
