/*
 * Drives the shop screens key by key and checks silver, bag counts and the texts the game shows.
 * MidpTestSupport starts the emulator once, and one off-screen Graphics is shared. Game.instance
 * and many static fields outlive a test, so freshGame puts a new scene on the existing Game and
 * resets those fields before each test. The keys helper paints the screen before every key press.
 * toast and message read the game's private text fields by reflection. In the key sequences, 8
 * selects, 6 moves down and each 5 raises a quantity by one, going by what the assertions expect.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The NPC shop, gem inlay, the paid shop 超值服务 with the billing stand-in, 购买银两 and the gift rewards,
// opened the way the game opens them, through the real classes and the shipped data files.
public class ShopTest {

	/**
	 * Runs once for the class, because the emulator must exist before Image or RecordStore is
	 * used.
	 */
	@BeforeClass
	public static void device() {
		MidpTestSupport.init();
		G = Image.createImage(240, 320).getGraphics();
	}

	@Before
	public void freshGame() {
		// Only the first test creates a Game. Later tests reuse Game.instance and replace its
		// scene.
		if (Game.instance == null) {
			new Game();
		}
		Game.instance.scene = new GameScene();
		Game.instance.scene.scriptRunner = new ScriptRunner(); // a scene on the map has its script runner
		// A fixed seed makes any roll in the shop code repeat from run to run. The inlay tests
		// swap in their own Random.
		Game.random = new Random(1);
		BattleHelper.reset();
		GameScene.inGourd = true; // no slot save after a purchase
		// The paid-shop and gift state is static, so each value is put back to its start: nothing
		// spent, a multiplier of 1 in slot 2, no point bonus and no claimed rewards.
		ItemShop.totalSpent = 0;
		ItemShop.expMultipliers[2] = 1;
		ItemShop.pointBonus = 0;
		GiftRewardScreen.claimedRewards = null;
		// With answer 1, billing reports the purchase as unpaid, which is what the failure tests
		// expect. paidPurchaseAddsToTheRecordedTotal sets 0 to get a paid answer.
		TouchInput.answer = 1;
		try {
			// Removes a store an earlier test wrote into the shared in-memory manager. If no store
			// exists the call throws, and that is ignored.
			javax.microedition.rms.RecordStore.deleteRecordStore(BattleHelper.saveKey);
		} catch (Exception e) {
		}
	}

	/**
	 * getDeclaredField searches only the runtime class of owner, so the field must be declared
	 * there and not inherited.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * The short notice text, such as 购买成功 or 已卖出.
	 */
	private static String toast() throws Exception {
		return (String) field(Game.instance, "toastText");
	}

	/**
	 * The text of the message box, used for refusals.
	 */
	private static String message() throws Exception {
		return (String) field(Game.instance, "messageText");
	}

	/**
	 * Assigned in device(), before any test runs.
	 */
	private static Graphics G;

	// the frame loop paints the screen before each key, as the game does
	private static void keys(Object screen, int... codes) {
		// Each screen names its paint and key methods differently, hence the type checks. Anything
		// not matched is cast to GiftRewardScreen.
		for (int i = 0; i < codes.length; i++) {
			if (screen instanceof ShopScreen) {
				((ShopScreen) screen).paint(G);
				((ShopScreen) screen).onKey(codes[i]);
			} else if (screen instanceof GemInlayScreen) {
				((GemInlayScreen) screen).paint(G);
				((GemInlayScreen) screen).handleKey(codes[i]);
			} else if (screen instanceof ItemShop) {
				((ItemShop) screen).paintScreen(G);
				((ItemShop) screen).onKey(codes[i]);
			} else if (screen instanceof SilverShop) {
				((SilverShop) screen).render(G);
				((SilverShop) screen).handleKey(codes[i]);
			} else {
				((GiftRewardScreen) screen).draw(G);
				((GiftRewardScreen) screen).handleKey(codes[i]);
			}
		}
	}

	private static ShopScreen trade(String kind) {
		// Opens a trade menu as the scene does; the scene keeps the ShopScreen it builds in
		// tradeMenu.
		Game.instance.scene.openTradeMenu(kind, 1, null, (byte) 0);
		return Game.instance.scene.tradeMenu;
	}

	// ---- NPC shop (商店) ----

	@Test
	public void shopBuysItemsForSilverTimesQuantity() throws Exception {
		BattleHelper.silver = 1000;
		ShopScreen shop = trade("买道具");
		// Three of item 1 are expected: the two 5 presses take the quantity from 1 to 3, just as
		// the sell test's single 5 gives 2.
		keys(shop, 8, 5, 5, 8);
		assertEquals(1000 - 3 * ItemTable.getPrice(1), BattleHelper.silver);
		assertEquals(3, ItemTable.getCount(1));
		assertEquals("购买成功", toast());
	}

	@Test
	public void shopRefusesWhenSilverIsShort() throws Exception {
		// One below the unit price, so even one unit is refused and the silver stays as it was.
		BattleHelper.silver = ItemTable.getPrice(1) - 1;
		ShopScreen shop = trade("买道具");
		keys(shop, 8, 8);
		assertEquals(ItemTable.getPrice(1) - 1, BattleHelper.silver);
		assertEquals(0, ItemTable.getCount(1));
		assertEquals("银两不够，是否便捷购买银两？", message());
	}

	@Test
	public void shopRefusesWhenTheBagIsFull() throws Exception {
		BattleHelper.silver = 1000;
		ItemTable.add(2, 1);
		// Capacity equals the slots in use, with item 2 in the bag. Item 1 is not in the bag, so
		// buying it finds no free slot.
		BattleHelper.itemCapacity = (short) ItemTable.usedSlots();
		ShopScreen shop = trade("买道具");
		keys(shop, 8, 8);
		assertEquals(1000, BattleHelper.silver);
		assertEquals(0, ItemTable.getCount(1));
		assertTrue(message().startsWith("包裹中道具格子已满"));
		// Restored by hand, because freshGame does not reset itemCapacity.
		BattleHelper.itemCapacity = 60;
	}

	@Test
	public void shopBuysEquipmentAndRefusesWhenTheEquipmentBagIsShort() throws Exception {
		BattleHelper.silver = 100000;
		ShopScreen shop = trade("买装备");
		keys(shop, 8, 5, 8);
		// The 8, 5, 8 sequence buys two pieces of equipment 101, each at its getCost.
		assertEquals(100000 - 2 * new Equipment(101).getCost(), BattleHelper.silver);
		assertEquals(2, BattleHelper.equipCount());
		// Cap lowered to the current count of 2, so the next purchase has no room and nothing is
		// added.
		BattleHelper.equipCap = 2;
		keys(shop, 8, 8);
		assertEquals(2, BattleHelper.equipCount());
		assertTrue(message().startsWith("包裹中装备格子已满"));
	}

	@Test
	public void shopSellsItemsAndEquipment() throws Exception {
		ItemTable.add(1, 4);
		ShopScreen shop = trade("卖道具");
		// Of the four item 1 units, two are sold: the count drops 4 → 2 and the silver rises by 2
		// × sellPriceOf(1).
		keys(shop, 8, 5, 8);
		assertEquals(2 * ItemTable.sellPriceOf(1), BattleHelper.silver);
		assertEquals(2, ItemTable.getCount(1));
		BattleHelper.addEquip(101, 1);
		// Read before the sale, since selling takes the piece out of bags[0].
		int value = BattleHelper.bags[0][0].getBaseValue();
		shop = trade("卖装备");
		keys(shop, 8, 8);
		assertEquals(2 * ItemTable.sellPriceOf(1) + value, BattleHelper.silver);
		assertEquals(0, BattleHelper.equipCount());
		assertEquals("已卖出", toast());
	}

	// ---- gem inlay (镶嵌) ----

	private Equipment inlay(final int roll) throws Exception {
		Equipment sword = new Equipment(101, 1);
		sword.attrs = new short[2][2];
		BattleHelper.bags[0] = BattleHelper.addToBag(BattleHelper.bags[0], sword);
		ItemTable.add(5, 3);
		Game.random = new Random() {
			public int nextInt() {
				return roll;
			}
		};
		Game.instance.scene.openGemInlay();
		GemInlayScreen screen = Game.instance.scene.gemInlay;
		keys(screen, 8, 8, 6, 8, 8); // take the piece with sockets, go to its sockets, list the gems that fit a weapon, inlay one
		return sword;
	}

	@Test
	public void inlaySucceedsByItsRoll() throws Exception {
		Equipment sword = inlay(1); // roll 2: (1 + 2) / 3 >= 0 filled + 1
		// The first socket now holds attribute 2 with value 10, which the success message names
		// through attributeNames[2].
		assertEquals(2, sword.attrs[0][0]);
		assertEquals(10, sword.attrs[0][1]);
		assertEquals(2, ItemTable.getCount(5));
		assertEquals("镶嵌成功，" + BattleUnit.attributeNames[2] + "+10", message());
	}

	@Test
	public void inlayFailsByItsRollAndStillUsesTheGem() throws Exception {
		Equipment sword = inlay(0); // roll 1: (1 + 1) / 3 < 1
		assertEquals(0, sword.attrs[0][1]);
		// A failed roll still uses one gem (3 → 2) and leaves the socket value at 0.
		assertEquals(2, ItemTable.getCount(5));
		assertEquals("镶嵌失败", toast());
	}

	@Test
	public void anInlaidSocketIsRefusedAndTheNextOneIsPicked() throws Exception {
		Equipment sword = new Equipment(101, 1);
		// Three sockets, the first already holding {2, 10}, so the first inlay attempt is refused.
		sword.attrs = new short[][] { { 2, 10 }, { 0, 0 }, { 0, 0 } };
		BattleHelper.bags[0] = BattleHelper.addToBag(BattleHelper.bags[0], sword);
		ItemTable.add(5, 1);
		Game.random = new Random() {
			public int nextInt() {
				return 4; // roll 5: (1 + 5) / 3 >= 1 filled + 1
			}
		};
		Game.instance.scene.openGemInlay();
		GemInlayScreen screen = Game.instance.scene.gemInlay;
		keys(screen, 8, 8, 6, 8); // the first socket holds a gem
		assertEquals("此孔已镶嵌", toast());
		keys(screen, 6, 8, 8); // down to the second socket, inlay there
		// The first socket keeps its 10, the second receives {2, 10}, and the only gem is used up.
		assertEquals(10, sword.attrs[0][1]);
		assertEquals(2, sword.attrs[1][0]);
		assertEquals(10, sword.attrs[1][1]);
		assertEquals(0, ItemTable.getCount(5));
	}

	// ---- 超值服务 (ItemShop) and billing ----

	private ItemShop paidShop() {
		// The shop is registered as the scene's storeMenu before its menu tree is read from
		// /data/smsmenu.txt on the classpath.
		ItemShop shop = new ItemShop();
		Game.instance.scene.storeMenu = shop;
		shop.title = "超值服务";
		shop.loadData("/data/smsmenu.txt");
		return shop;
	}

	private static void confirmToEnd(ItemShop shop) {
		// Presses 8 while mode stays 1, at most 20 times, so a confirm sequence of any length up
		// to that is stepped through without an endless loop.
		for (int i = 0; i < 20 && shop.mode == 1; i++) {
			keys(shop, 8);
		}
	}

	@Test
	public void paidShopListsItsTreeAndSellsASilverEntry() throws Exception {
		ItemShop shop = paidShop();
		// Six entries at the top level. After 8, the list shows the first entry's three children.
		assertEquals(6, ((BattleMenu) field(shop, "itemList")).size());
		keys(shop, 8); // 战斗加成 has children
		assertEquals(3, ((BattleMenu) field(shop, "itemList")).size());
		keys(shop, 6, 6); // 仙品几率: 5000 silver
		// Silver is set after moving to the entry, and the buy runs 6000 − 5000 = 1000.
		BattleHelper.silver = 6000;
		keys(shop, 8);
		assertEquals(1, shop.mode);
		confirmToEnd(shop);
		assertEquals(2, shop.mode);
		assertEquals(1000, BattleHelper.silver);
		assertEquals(1, ItemShop.pointBonus);
		// A silver entry does not go to billing, so no touch input is left on the scene.
		assertNull(Game.instance.scene.touchInput);
	}

	@Test
	public void paidShopSendsAMoneyEntryToBillingWhichAnswersUnpaid() throws Exception {
		ItemShop shop = paidShop();
		keys(shop, 8, 8); // 经验加倍: 2 yuan
		// A money entry puts the shop in mode 3 and opens billing through the scene's touchInput.
		assertEquals(3, shop.mode);
		assertNotNull(Game.instance.scene.touchInput);
		keys(shop, 8); // the billing stand-in answers unpaid
		assertEquals("购买失败", toast());
		assertEquals(0, shop.mode);
		// Nothing is granted on the unpaid answer: the multiplier stays 1, the total stays 0, and
		// the shop returns to mode 0.
		assertEquals(1, ItemShop.expMultipliers[2]);
		assertEquals(0, ItemShop.totalSpent);
		assertNull(Game.instance.scene.touchInput);
	}

	@Test
	public void paidPurchaseAddsToTheRecordedTotal() throws Exception {
		TouchInput.answer = 0;
		ItemShop shop = paidShop();
		// With a paid answer, three presses buy 经验加倍: the slot 2 multiplier goes 1 → 3 and the
		// total goes 0 → 2.
		keys(shop, 8, 8, 8);
		assertEquals(3, ItemShop.expMultipliers[2]);
		assertEquals(2, ItemShop.totalSpent);
		// The total is cleared in memory and read back through loadState, so 2 can only come from
		// what the purchase saved.
		ItemShop.totalSpent = 0;
		ItemShop.loadState();
		assertEquals(2, ItemShop.totalSpent);
	}

	@Test
	public void paidShopRefusesASilverEntryWithoutTheSilver() throws Exception {
		ItemShop shop = paidShop();
		keys(shop, 8, 6, 6);
		// One short of the 5000 price, so the confirm steps end in the refusal and the silver and
		// bonus stay unchanged.
		BattleHelper.silver = 4999;
		keys(shop, 8);
		confirmToEnd(shop);
		assertEquals(4999, BattleHelper.silver);
		assertEquals(0, ItemShop.pointBonus);
		assertEquals("银两不够，是否便捷购买银两？", message());
	}

	// ---- 购买银两 (SilverShop) ----

	@Test
	public void silverShopGoesToBillingAndIsRefused() throws Exception {
		SilverShop silverShop = new SilverShop();
		// Set as the scene's toolbar before open, which pauses the scene.
		Game.instance.scene.toolbar = silverShop;
		silverShop.open();
		assertTrue(Game.instance.scene.paused);
		for (int i = 0; i < 20 && silverShop.state == 1; i++) {
			keys(silverShop, 8);
		}
		// State 3 is reached after the confirm steps. One more 8 gets the unpaid answer, and the
		// shop goes back to state 1 with no silver and no spending added.
		assertEquals(3, silverShop.state);
		keys(silverShop, 8);
		assertEquals(1, silverShop.state);
		assertEquals(0, BattleHelper.silver);
		assertEquals(0, ItemShop.totalSpent);
		assertEquals("购买失败", toast());
	}

	// ---- 礼包奖励 (GiftRewardScreen) ----

	private GiftRewardScreen gifts() {
		GiftRewardScreen screen = new GiftRewardScreen();
		// Shows a two-entry menu with the gifts entry selected, as when the screen is opened.
		// loadConfig then fills Draw.menuListModel with the rewards.
		Draw.showMenu(new String[] { "超值服务", "礼包奖励" }, true, true); // the system menu it is opened from
		Draw.menuListModel.selectedIndex = 1;
		Game.instance.scene.menuPanel = screen;
		screen.loadConfig();
		return screen;
	}

	@Test
	public void giftsListByTotalSpentAndRefuseAnUnreachedOne() throws Exception {
		GiftRewardScreen screen = gifts();
		// Three rewards are listed. With nothing spent, the first has no （可领取） mark, and choosing
		// it is refused without a claim being recorded.
		assertEquals(3, Draw.menuListModel.size());
		assertEquals("2元奖励", Draw.menuListModel.getText());
		keys(screen, 8, 8);
		assertEquals("抱歉！您的消费未达到该奖励，谢谢支持！", message());
		assertEquals(0, BattleHelper.silver);
		assertNull(GiftRewardScreen.claimedRewards);
	}

	@Test
	public void aReachedGiftIsClaimedOnce() throws Exception {
		// A total of 2 reaches the first reward, so its label gains （可领取）.
		ItemShop.totalSpent = 2;
		GiftRewardScreen screen = gifts();
		assertEquals("2元奖励（可领取）", Draw.menuListModel.getText());
		keys(screen, 8, 8);
		assertEquals(10000, BattleHelper.silver);
		assertEquals(5, ItemTable.getCount(1));
		// A second press on the same reward is refused, and the silver stays at 10000.
		keys(screen, 8);
		assertEquals(10000, BattleHelper.silver);
		assertEquals("抱歉！您已经领取了该奖励哦，谢谢支持！", message());
	}
}
