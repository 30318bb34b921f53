/*
 * Tests the in-game menu by opening pages with SceneSwitcher.open and feeding key codes straight
 * to KeyInputHandler.handleKey, mostly without painting. The results are read from Draw's static
 * page, state and cursor fields, from Game's private toast and message texts (read by reflection),
 * and from the party, bag, item and quest tables. freshGame rebuilds the static world before each
 * test: a new GameScene and ScriptRunner, a seeded random, a fresh party, empty bags and items,
 * reloaded equipment and item data, and cleared texts. Confirm boxes are answered through
 * Game.instance.keyPressed(-6). BattleMenu lists are painted into PaintedRows, which records what
 * is drawn instead of drawing it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The in-game menu (Draw + KeyInputHandler + SceneSwitcher), opened from the map the way GameScene opens it and driven with
// the game's key codes: 1 up, 6 down, 2 left, 5 right, 8 fire, 35 '#', 42 '*', 48 '0', Keys.okKey / Keys.backKey.
public class MenuTest {

	@BeforeClass
	public static void device() throws Exception {
		// Sets up the MIDP test environment once for the class, before any Game is built.
		MidpTestSupport.init();
	}

	@Before
	public void freshGame() throws Exception {
		// The Game is built only once and reused, but each test gets a new scene and script runner
		// on it.
		if (Game.instance == null) {
			new Game();
		}
		Game.instance.scene = new GameScene();
		Game.instance.scene.scriptRunner = new ScriptRunner();
		Game.random = new Random(1);
		BattleHelper.initParty();
		BattleHelper.items = null;
		// Five empty bag slots, one array per bag index.
		BattleHelper.bags = new Equipment[5][];
		BattleHelper.silver = 0;
		KeyInputHandler.resetPending = false;
		ItemShop.extraCount = -1;
		ItemShop.featureUnlocked = false;
		// Equipment and item data are reloaded so changes made by earlier tests do not carry over.
		Equipment.loadData();
		ItemTable.load();
		// Both texts are cleared so that toast() and message() only see what this test produced.
		field(Game.instance, "toastText", null);
		field(Game.instance, "messageText", null);
	}

	private static Object field(Object owner, String name) throws Exception {
		// Uses the owner's runtime class, so the field must be declared on that class itself.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void field(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	private static String toast() throws Exception {
		return (String) field(Game.instance, "toastText");
	}

	private static String message() throws Exception {
		return (String) field(Game.instance, "messageText");
	}

	/**
	 * Keys go in back to back with no painting between them, so each step is only what the key
	 * handler does.
	 */
	private static void keys(int... codes) {
		for (int i = 0; i < codes.length; i++) {
			KeyInputHandler.handleKey(codes[i]);
		}
	}

	private static Draw menu() {
		return Game.instance.scene.menu;
	}

	private static final int OK = 8;

	/** Open the system page (icon 6 of the bar) and pick the row with this text. */
	private static void systemRow(String text) {
		SceneSwitcher.open(8);
		pick(text);
	}

	private static void pick(String text) {
		// Presses down at most once per row until the current row's text matches, then asserts the
		// match, which fails with the wanted text if it was not found, and picks the row with
		// fire.
		for (int i = 0; i < Draw.menuListModel.size() && !text.equals(Draw.menuListModel.getText()); i++) {
			keys(6);
		}
		assertEquals(text, Draw.menuListModel.getText());
		keys(OK);
	}

	private static Equipment give(int equipId) {
		// The new piece goes into the bags and is returned, so tests can check with assertSame
		// where that exact object ends up.
		Equipment e = new Equipment(equipId, 1);
		BattleHelper.addEquipment(e);
		return e;
	}

	// ---- menu bar ----

	@Test
	public void leftSoftKeyOpensTheBarWhoseIconsOpenPagesAndBackReturnsToTheMap() {
		// Page 1 is the icon bar; the scene enters subState 1 and Draw shows the party array
		// itself.
		SceneSwitcher.open(1);
		assertEquals(1, Game.instance.scene.subState);
		assertEquals(1, Draw.page);
		assertSame(BattleHelper.party, Draw.heroes);
		keys(5, 5, Keys.okKey); // third icon: skills
		assertEquals(3, Draw.page);
		keys(Keys.backKey);
		assertEquals(1, Draw.page);
		keys(2, 2, 2, OK); // from icon 2 left past icon 0 to icon 6: system
		assertEquals(8, Draw.page);
		keys(Keys.backKey, 5, 5, 5, OK); // back on the bar at icon 6, right wraps to 0, 1, 2: skills again
		assertEquals(3, Draw.page);
		keys(Keys.backKey, Keys.backKey);
		// The second back, from the bar, closes the menu entirely.
		assertNull(menu());
	}

	@Test
	public void hotkeyPagesCloseTheWholeMenuOnBack() {
		SceneSwitcher.open(5);
		KeyInputHandler.resetPending = true; // as GameScene does after key 3
		assertEquals(6, Draw.state);
		keys(Keys.backKey);
		assertNull(menu());
		Game.instance.scene.subState = 1;
		keys(OK);
		assertEquals("a key with no menu open returns to the map", 0, Game.instance.scene.subState);
	}

	@Test
	public void fireGatesAndAchievementsAreRefusedUntilOpened() throws Exception {
		SceneSwitcher.open(1);
		// A locked first hero makes the fire-gate icon answer with a toast instead of opening.
		BattleHelper.party[0].unlocked = false;
		keys(5, OK);
		assertEquals("火门暂未开启", toast());
		ArrowAssets.prologueDone = false;
		SceneSwitcher.open(1);
		// Two moves left from icon 0 wrap to icon 5, which is refused while the prologue is not
		// done, and the bar stays on page 1.
		keys(2, 2, OK);
		assertEquals("片头阶段暂不能进入", toast());
		assertEquals(1, Draw.page);
	}

	// ---- status and skills ----

	@Test
	public void starAndHashSwitchTheHeroShown() {
		// A second hero is needed for '#' and '*' to have somewhere to go.
		BattleHelper.party = BattleHelper.appendUnit(BattleHelper.party, BattleHelper.newHero(1));
		SceneSwitcher.open(4);
		// '#' steps forward and wraps from the last hero to the first; '*' steps back and wraps
		// from the first to the last.
		keys(35);
		assertEquals(1, Draw.heroIndex);
		keys(35);
		assertEquals(0, Draw.heroIndex);
		keys(42);
		assertEquals(1, Draw.heroIndex);
	}

	@Test
	public void skillPageBrowsesSkillsAndLoadsTheDemo() throws Exception {
		SceneSwitcher.open(3);
		BattleUnit hero = BattleHelper.party[0];
		assertTrue(hero.skills.length > 1);
		assertNotNull("demo steps from /data/role<id>act.txt", field(menu(), "actionSteps"));
		keys(5);
		assertEquals(1, Draw.skillIndex);
		// Left from index 1 goes to 0 and then wraps to the last skill.
		keys(2, 2);
		assertEquals(hero.skills.length - 1, Draw.skillIndex);
		// the demo borrows the hero's coordinates, which are his map position too: a save in the menu must store that
		hero.x = 280;
		hero.y = 150;
		// A real 240 × 320 image supplies the Graphics; three paints run the skill demo while the
		// hero's position is checked.
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
		for (int i = 0; i < 3; i++) {
			menu().paint(g);
		}
		assertEquals(280, hero.x);
		assertEquals(150, hero.y);
	}

	@Test
	public void confirmUpgradesASkillOrSaysWhatIsMissing() throws Exception {
		SceneSwitcher.open(3);
		BattleUnit hero = BattleHelper.party[0];
		int level = hero.skills[0].level;
		// At a new game's level the upgrade is refused, and SkillData.learnFailMessage is shown as
		// the message text. At level 99 the same key raises the skill by one.
		keys(OK);
		assertNotNull(SkillData.learnFailMessage);
		assertEquals(SkillData.learnFailMessage, message());
		assertEquals(level, hero.skills[0].level);
		hero.stats[0] = 99;
		keys(OK);
		assertEquals(level + 1, hero.skills[0].level);
	}

	// ---- equipment ----

	@Test
	public void emptySlotWithAnEmptyBagSaysSo() throws Exception {
		SceneSwitcher.open(4);
		// State 3 is the slot row; fire with nothing in the bag toasts and stays in state 3.
		assertEquals(3, Draw.state);
		keys(OK);
		assertEquals("包中无武器", toast());
		assertEquals(3, Draw.state);
	}

	@Test
	public void equipThenUnequipASword() {
		Equipment sword = give(101);
		SceneSwitcher.open(4);
		// Fire moves from the slot to the bag list (state 4), fire again opens the pop-up, and its
		// first option puts the piece on.
		keys(OK);
		assertEquals(4, Draw.state);
		keys(OK);
		assertArrayEquals(new String[] { "穿上", "出售" }, Draw.popupOptions);
		keys(OK);
		BattleUnit hero = BattleHelper.party[0];
		assertSame(sword, hero.equipment[0]);
		assertEquals(0, BattleHelper.bags[0].length);
		// Fire on the now-worn slot offers removal first; taking it returns the same object to the
		// bag.
		keys(OK);
		assertArrayEquals(new String[] { "脱下", "出售" }, Draw.popupOptions);
		keys(OK);
		assertNull(hero.equipment[0]);
		assertSame(sword, BattleHelper.bags[0][0]);
	}

	@Test
	public void sellingAPieceAsksFirstAndPaysItsBaseValue() throws Exception {
		Equipment sword = give(101);
		SceneSwitcher.open(4);
		// Fire twice opens the pop-up, down moves to the sell option, and fire asks before
		// anything is sold.
		keys(OK, OK, 6, OK);
		assertEquals("出售该装备将获得银两" + sword.getBaseValue() + "，是否出售？", message());
		assertEquals(1, BattleHelper.bags[0].length);
		Game.instance.keyPressed(-6); // yes on the confirm box
		assertEquals(sword.getBaseValue(), BattleHelper.silver);
		assertEquals(0, BattleHelper.bags[0].length);
	}

	@Test
	public void keyZeroSortsTheBagByTheNextStat() throws Exception {
		give(101);
		Equipment heavy = give(106);
		SceneSwitcher.open(4);
		keys(OK);
		keys(48, 48); // HP -> MP -> attack
		// The sort mode only advances once the bag list is open; two presses of '0' go from HP
		// past MP to attack.
		assertEquals(2, menu().sortMode);
		assertEquals("按“攻击”排序完成", toast());
		assertSame(heavy, BattleHelper.bags[0][0]);
		// The list's selection follows the re-sorted bag, so the cursor now points at the piece
		// that moved to the front.
		assertSame(heavy, menu().equipLists[0].selectedEquip());
	}

	@Test
	public void anUnderLevelledPieceNeedsAPaidChargeAndIsRefusedWithoutOne() throws Exception {
		Equipment heavy = give(106);
		SceneSwitcher.open(4);
		// List, pop-up, wear: with no paid charges the piece is refused and the slot stays empty.
		keys(OK, OK, OK);
		assertEquals("抱歉，等级不够", toast());
		assertNull(BattleHelper.party[0].equipment[0]);
		// With two charges the wear asks to use one; yes consumes it, leaving 1.
		ItemShop.extraCount = 2;
		keys(OK, OK);
		assertTrue(message().indexOf("2次强行装备的机会") > 0);
		Game.instance.keyPressed(-6); // yes on the confirm box
		assertSame(heavy, BattleHelper.party[0].equipment[0]);
		assertEquals(1, ItemShop.extraCount);
	}

	@Test
	public void artifactRowEquipsAndRemovesAnArtifact() throws Exception {
		SceneSwitcher.open(4);
		BattleUnit hero = BattleHelper.party[0];
		keys(1); // up wraps to the artifact row
		assertEquals(Equipment.slotNames.length, menu().equipSlot);
		// Only when the hero has no active artifact: fire gives the refusal toast, then the test
		// activates one so the rest can go on.
		if (Talent.getActiveIds(hero.roleId) == null) {
			keys(OK);
			assertEquals("暂时未获得神器", toast());
			Talent.artifacts[0].active = true; // artifacts.txt: artifact 1 is for role 1
		}
		keys(OK);
		// State 18 is the artifact list; fire on its first row puts on an artifact and enables it.
		assertEquals(18, Draw.state);
		keys(OK);
		assertTrue(hero.artifactId > 0);
		assertTrue(Talent.artifacts[Talent.findIndex(hero.artifactId)].enabled);
		keys(OK); // the current one is listed first as 卸下
		assertEquals(0, hero.artifactId);
	}

	// ---- items ----

	@Test
	public void itemTabsListUsableAndSpecialItems() throws Exception {
		ItemTable.add(1, 3);
		ItemTable.add(8, 1);
		SceneSwitcher.open(5);
		// Item 1 goes to the usable list and item 8 to the special list, one row each.
		assertEquals(1, menu().itemList.size());
		assertEquals(1, menu().specialItemList.size());
		// Right then fire opens the special list (state 9); back, left and fire open the usable
		// one (state 8).
		keys(5, OK);
		assertEquals(9, Draw.state);
		keys(Keys.backKey, 2, OK);
		assertEquals(8, Draw.state);
		// With no items at all, fire on the usable tab only toasts.
		BattleHelper.items = null;
		SceneSwitcher.open(5);
		keys(OK);
		assertEquals("包中无道具", toast());
	}

	@Test
	public void aPotionHealsTheChosenHero() {
		ItemTable.add(1, 3);
		BattleUnit hero = BattleHelper.party[0];
		hero.stats[3] = 1;
		SceneSwitcher.open(5);
		// Fire chooses the item and fire again opens its pop-up; use then leads to hero choice
		// (state 11), and a final fire heals and returns to state 8 with one potion fewer.
		keys(OK, OK);
		assertArrayEquals(new String[] { "使用", "出售" }, Draw.popupOptions);
		keys(OK);
		assertEquals(11, Draw.state);
		keys(OK);
		assertTrue(hero.stats[3] > 1);
		assertEquals(2, ItemTable.getCount(1));
		assertEquals(8, Draw.state);
	}

	/** What a list paints: its row texts, and whether a row is drawn as the cursor (BattleMenu's highlight colour). */
	static class PaintedRows extends Graphics {
		/**
		 * Each drawn string is appended with a '|' after it, so one row reads as "text|".
		 */
		StringBuffer texts = new StringBuffer();
		int color;
		boolean cursor;

		public void setColor(int rgb) {
			color = rgb;
		}

		public void fillRect(int x, int y, int width, int height) {
			// Once a fill is made in the highlight colour the flag stays set, whatever is filled
			// later.
			cursor |= color == 0x805020;
		}

		public void drawString(String text, int x, int y, int anchor) {
			texts.append(text).append('|');
		}

		// the rest of what BattleMenu.paint calls: nothing to record
		public void clipRect(int x, int y, int width, int height) {
		}

		public void setClip(int x, int y, int width, int height) {
		}

		/**
		 * The clip reports the whole 240 × 320 screen, so no row is clipped away.
		 */
		public int getClipX() {
			return 0;
		}

		public int getClipY() {
			return 0;
		}

		public int getClipWidth() {
			return 240;
		}

		public int getClipHeight() {
			return 320;
		}

		public void setFont(javax.microedition.lcdui.Font font) {
		}

		public void drawRect(int x, int y, int width, int height) {
		}
	}

	private static PaintedRows paint(BattleMenu list) {
		PaintedRows g = new PaintedRows();
		// The list gets 200 × 100 bounds and is painted once into a fresh recorder, so each call
		// reports only that paint.
		list.setBounds(0, 0, 200, 100);
		list.paint(g);
		return g;
	}

	@Test
	public void chosenItemRowIsMarkedAndShowsItsCountAndAWornSlotOffersUnequip() {
		ItemTable.add(1, 2);
		BattleHelper.party[0].stats[3] = 1;
		SceneSwitcher.open(5);
		// While the tabs are being browsed no row carries the highlight; it appears once fire
		// enters the list.
		assertFalse("browsing the tabs", paint(menu().itemList).cursor);
		keys(OK);
		PaintedRows rows = paint(menu().itemList);
		assertTrue("choosing an item", rows.cursor);
		assertEquals("金创药 ×2|", rows.texts.toString());
		keys(OK, OK, OK); // use it on the hero
		assertEquals("金创药 ×1|", paint(menu().itemList).texts.toString());
		// The sword is put on directly and the weapon bag emptied, so the only row offered for
		// that slot is removal.
		BattleHelper.party[0].equipment[0] = give(101);
		BattleHelper.bags[0] = new Equipment[0];
		SceneSwitcher.open(4);
		keys(OK);
		assertEquals("卸下", menu().equipLists[0].getText());
		keys(OK, OK);
		assertNull(BattleHelper.party[0].equipment[0]);
	}

	@Test
	public void aPartyItemTargetsEveryHero() {
		BattleHelper.party = BattleHelper.appendUnit(BattleHelper.party, BattleHelper.newHero(1));
		// Item 4 acts on the whole party: after choose, pop-up and use, both heroes are selected.
		ItemTable.add(4, 1);
		SceneSwitcher.open(5);
		keys(OK, OK, OK);
		assertEquals(2, menu().getSelectedHeroes().length);
	}

	@Test
	public void sellingAStackAsksFirstAndPaysCountTimesPrice() throws Exception {
		ItemTable.add(1, 3);
		SceneSwitcher.open(5);
		keys(OK, OK, 6, OK);
		// The price covers the whole stack: three potions at sellPriceOf(1) each, and the row
		// leaves the list once sold.
		assertEquals("出售该道具获取银两" + 3 * ItemTable.sellPriceOf(1) + "，是否出售？", message());
		Game.instance.keyPressed(-6); // yes on the confirm box
		assertEquals(3 * ItemTable.sellPriceOf(1), BattleHelper.silver);
		assertEquals(0, ItemTable.getCount(1));
		assertEquals(0, menu().itemList.size());
	}

	// ---- quests and achievements ----

	@Test
	public void questPageListsMainThenSideQuests() {
		ArrowAssets.load();
		for (int i = 0; i < 3; i++) {
			// Quests 1 to 3 are accepted; quest page 7 (state 23) lists one main quest first, and
			// right moves on to a side quest.
			ArrowAssets.accept(i + 1);
		}
		SceneSwitcher.open(7);
		assertEquals(23, Draw.state);
		assertEquals(1, menu().questList.size());
		assertEquals("送信", menu().questList.getText());
		keys(5);
		assertEquals("收集铁矿", menu().questList.getText());
		ArrowAssets.prologueDone = true;
		// Page 9 lists achievements, which need the prologue done.
		SceneSwitcher.open(9);
		assertEquals("初出茅庐", menu().questList.getText());
	}

	@Test
	public void okOnAListedQuestOpensItsDetailAndBackReturnsToTheList() {
		ArrowAssets.load();
		ArrowAssets.accept(1);
		SceneSwitcher.open(7);
		keys(OK);
		assertEquals(24, Draw.state);
		assertEquals("送信", menu().questList.getText());
		keys(Keys.backKey);
		assertEquals(23, Draw.state);
	}

	@Test
	public void aFinishedAchievementStaysListedAndIsRewardedOnce() {
		ArrowAssets.load();
		BattleHelper.tasks = null;
		// Story phase 1 matches the achievement's phase. Submitting twice checks that the reward
		// is paid once: getBonus(15) stays 5 and does not become 10.
		BattleHelper.phase = 1;
		ArrowAssets.accept(3); // 初出茅庐: story phase 1, reward 5% money bonus
		ArrowAssets.submit(3);
		ArrowAssets.submit(3);
		assertEquals(5, ArrowAssets.getBonus(15));
		ArrowAssets.prologueDone = true;
		SceneSwitcher.open(9);
		assertEquals("初出茅庐", menu().questList.getText());
	}

	// ---- system ----

	@Test
	public void theExtraSlotsSaveWhileTheirPurchaseStandsAndAreOfferedOtherwise() throws Exception {
		// 321 silver is a value to find again after the save is loaded.
		BattleHelper.silver = 321;
		systemRow("储存记录");
		assertEquals(15, Draw.state);
		// Down then fire picks the second record, index 1 in saveData.
		keys(6, OK); // 记录2: ItemShop's defaults count the extra slots (kind 20) as opened
		// Saving runs while loading is non-null; this polls for up to 500 × 20 ms.
		for (int i = 0; i < 500 && menu().loading != null; i++) {
			Thread.sleep(20);
		}
		assertNull(menu().loading);
		assertNotNull(BattleHelper.saveData[1]);
		BattleHelper.silver = 0;
		BattleHelper.load(1);
		assertEquals(321, BattleHelper.silver);
		// With the purchase flag off, the same row opens the shop for item kind 20 and starts a
		// purchase instead of saving. The finally restores the static flag so later tests still
		// see it on.
		ItemShop.fourthUnlocked = false;
		try {
			systemRow("储存记录");
			keys(6, OK);
			assertNull(menu().loading);
			assertEquals(ItemShop.itemTable[20][0], Game.instance.scene.storeMenu.itemType);
			assertNotNull("the purchase goes to billing", Game.instance.scene.touchInput);
		} finally {
			ItemShop.fourthUnlocked = true;
		}
	}

	@Test
	public void loadFromAnEmptySlotSaysSo() throws Exception {
		// With saveData null every slot is empty, and the third one reports it.
		BattleHelper.saveData = null;
		systemRow("读取记录");
		assertEquals(16, Draw.state);
		keys(6, 6, OK);
		assertEquals("没有存档数据", toast());
	}

	@Test
	public void volumeHelpAndReturnToTitle() throws Exception {
		GameConfig.volume = 50;
		systemRow("游戏设置");
		// Right raises the volume by 10, from 50 to 60.
		keys(5);
		assertEquals(60, GameConfig.volume);
		keys(Keys.backKey);
		// Back from the volume row returns to the settings list (state 12). Down and fire open the
		// help list (14), and fire opens the key help (17).
		assertEquals(12, Draw.state);
		keys(6, OK);
		assertEquals(14, Draw.state);
		assertEquals("按键说明", Draw.menuListModel.getText());
		keys(OK);
		assertEquals(17, Draw.state);
		keys(Keys.backKey, Keys.backKey);
		pick("返回标题");
		assertEquals("确定返回到标题？", message());
	}

	@Test
	public void valueServiceAndGiftRowsOpenThePaidShopAndTheGiftScreen() {
		systemRow("超值服务");
		// The paid shop puts the scene in subState 6; the gift row opens a menu panel instead.
		assertEquals(6, Game.instance.scene.subState);
		assertEquals("超值服务", Game.instance.scene.storeMenu.title);
		systemRow("礼包奖励");
		assertNotNull(Game.instance.scene.menuPanel);
	}

	// ---- fire gates ----

	@Test
	public void aGateUpgradesWithItsMaterialsAndIsRefusedWhenShort() throws Exception {
		BattleUnit hero = BattleHelper.party[0]; // a new game's hero: his gates from /data/hero.txt and /data/firegate.txt
		assertTrue(hero.unlocked);
		SkillData gate = hero.fireGates[0];
		SkillData next = hero.fireGates[1];
		assertEquals("天冲", gate.name);
		assertEquals(1, gate.level);
		assertEquals(0, next.level);
		SceneSwitcher.open(1);
		// Right then fire from the bar opens the fire-gate page (10); fire twice tries the
		// upgrade.
		keys(5, OK);
		assertEquals(10, Draw.page);
		keys(OK, OK);
		assertEquals("材料不足，需要铁矿石×2", toast());
		assertEquals(1, gate.level);
		// Two ore is exactly the cost, so the upgrade uses all of it, leaving 0.
		ItemTable.add(7, 2);
		assertTrue(SceneSwitcher.canUpgradeGate(hero, 0));
		assertFalse("locked gate", SceneSwitcher.canUpgradeGate(hero, 1));
		// The upgrade raises the first gate to 2 and opens the next one, which was at level 0.
		keys(OK, OK);
		assertEquals(2, gate.level);
		assertEquals(0, ItemTable.getCount(7));
		assertTrue(next.level > 0);
	}
}
