/*
 * Tests that game state, the item bag, save slots and the shop's purchase record survive a save
 * and a load through record stores kept in one temporary folder. Before each test, newGame
 * installs a fresh file-backed store manager over that same folder and rebuilds the party, so
 * stores written by one test can still be on disk in the next. A slot is loaded the way the game
 * does it, through enterSceneLoading, which starts the scene loader and polls until it reaches
 * mode 2. After the class, removeStores empties and deletes the folder and puts back the
 * emulator's own store manager.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

// Game state (BattleHelper), item bag (ItemTable), slots and the purchase record, through the real classes and data files.
public class StateSaveTest {

	@Before
	public void newGame() {
		// A new RmsOnDisk manager each test; DIR is fixed per class load, so earlier stores stay
		// visible.
		RmsOnDisk.start();
		BattleHelper.saveData = null;
		BattleHelper.initParty();
	}

	@AfterClass
	public static void removeStores() {
		// listFiles returns null when the folder is missing, which the loop condition guards;
		// files go first because a directory with files in it cannot be deleted.
		File[] files = RmsOnDisk.DIR.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		RmsOnDisk.DIR.delete();
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).setRecordStoreManager(RmsOnDisk.before);
	}

	@Test
	public void newGameTakesPartySilverAndSceneFromTheTables() {
		assertEquals(1, BattleHelper.party.length);
		BattleUnit hero = BattleHelper.party[0];
		assertEquals(1, hero.id);
		assertEquals("少年", hero.name);
		// stats[0] is the level and stats[3] the current HP, which a new hero starts at its
		// maximum.
		assertEquals(1, hero.stats[0]);
		assertEquals(hero.maxHp(), hero.stats[3]);
		assertEquals(200, BattleHelper.silver);
		assertEquals(2, BattleHelper.sceneId);
		assertEquals(1, BattleHelper.pendingChapter);
		assertEquals(0, BattleHelper.sceneIndex(2));
		assertEquals("village.map", BattleHelper.mapFiles[0]);
		// startRoute holds a route id and a 1-based point number: indexOfRoute turns the id into a
		// row of routePoints, and the point number is lowered by one to index it.
		short route = BattleHelper.indexOfRoute(BattleHelper.startRoute[0]);
		short[] start = BattleHelper.routePoints[route][BattleHelper.startRoute[1] - 1];
		assertArrayEquals(new short[] { 120, 200, 0 }, start);
		assertNotNull(Talent.artifacts);
		// No item has been added yet, so the item array is still null.
		assertNull(BattleHelper.items);
	}

	@Test
	public void slotSaveAndLoadRestoresTheGame() throws Exception {
		BattleUnit hero = BattleHelper.party[0];
		// Each value below is changed away from its new-game default so that the assertions after
		// the load prove it was saved.
		hero.stats[0] = 7;
		hero.stats[3] = 33;
		hero.moveTo(300, 180);
		hero.face(2);
		hero.equipment[2] = new Equipment(103, 2);
		BattleHelper.silver = 4321;
		BattleHelper.phase = 3;
		BattleHelper.events = new int[] { 101, 205 };
		BattleHelper.openedChests = new short[] { 1 };
		BattleHelper.sceneId = 3;
		ItemTable.add(1, 5);
		ItemTable.add(7, 2);
		BattleHelper.addEquip(101, 3);
		Talent.artifacts[0].level = 4;
		Talent.artifacts[0].enabled = true;
		hero.fireGates[1].level = 2;
		BattleHelper.saveGame(1);

		// reset clears the in-memory game, so the values asserted below can only come back from
		// the stored slot.
		BattleHelper.reset();
		BattleHelper.saveData = null;
		BattleHelper.loadSaveList();
		// loadSaveList rebuilds saveData; slot 0 was never written in this folder.
		assertNull(BattleHelper.saveData[0]);
		// The slot's label is read from the store without loading the slot.
		assertTrue(BattleHelper.saveSlots[1].startsWith("后山"));
		enterSceneLoading(1);

		hero = BattleHelper.party[0];
		assertEquals(7, hero.stats[0]);
		assertEquals(33, hero.stats[3]);
		assertEquals(103, hero.equipment[2].equipId);
		assertEquals(2, hero.equipment[2].quality);
		assertEquals(4321, BattleHelper.silver);
		assertEquals(3, BattleHelper.phase);
		assertEquals(3, BattleHelper.sceneId);
		assertArrayEquals(new int[] { 101, 205 }, BattleHelper.events);
		assertArrayEquals(new short[] { 1 }, BattleHelper.openedChests);
		assertEquals(5, ItemTable.getCount(1));
		assertEquals(2, ItemTable.getCount(7));
		assertEquals(1, BattleHelper.equipCount());
		assertEquals(3, BattleHelper.bags[0][0].quality);
		assertEquals(4, Talent.artifacts[0].level);
		assertTrue(Talent.artifacts[0].enabled);
		assertEquals(300, hero.x);
		assertEquals(180, hero.y);
		// Compared modulo 4, so only the facing among four directions is checked.
		assertEquals(2, hero.direction % 4);
		assertEquals(2, hero.fireGates[1].level); // the gate's name and materials come back from /data/firegate.txt
		assertEquals("灵慧", hero.fireGates[1].name);
		assertEquals(3, hero.fireGates[1].materials[0][1]);
	}

	// the way the title's 再续情缘 / the menu's 读取记录 loads a slot: Main.loadRequested, then the scene loader
	static void enterSceneLoading(int slot) throws InterruptedException {
		// Main and Game are created once and reused by later calls.
		if (Main.instance == null) {
			Main.instance = new Main();
			Main.canvas = new Game();
		}
		GameScene scene = Main.canvas.scene = new GameScene();
		Main.instance.loadRequested = true;
		Main.instance.saveSlot = (byte) slot;
		// The loop only sleeps and never paints, so loading must move forward on its own; it waits
		// at most 300 × 10 ms = 3 s before the assertion fails.
		scene.startLoading();
		for (int i = 0; i < 300 && scene.mode != 2; i++) {
			Thread.sleep(10);
		}
		assertEquals(2, scene.mode);
	}

	@Test
	public void emptySlotLoadsNothing() {
		BattleHelper.loadSaveList();
		// Slot 2 is never saved in this class.
		assertNull(BattleHelper.saveData[2]);
		BattleHelper.silver = 99;
		// Loading an empty slot changes nothing: silver keeps the 99 set just before.
		BattleHelper.load(2);
		assertEquals(99, BattleHelper.silver);
		assertFalse(BattleHelper.useSavePoint);
	}

	@Test
	public void purchaseRecordSurvivesRestart() {
		ItemShop.totalSpent = 58;
		ItemShop.featureUnlocked = true;
		ItemShop.saveState();
		// Both values are cleared so that only loadState can bring back 58 and true.
		ItemShop.totalSpent = 0;
		ItemShop.featureUnlocked = false;
		RmsOnDisk.start(); // a fresh store manager reading the same folder, as after a restart
		ItemShop.loadState();
		assertEquals(58, ItemShop.totalSpent);
		assertTrue(ItemShop.featureUnlocked);
	}

	// the bag is full when every slot holds a different item (chests and shops then refuse); stacks take no new slot
	@Test
	public void bagFillsBySlotsNotByCount() {
		// Ids 1 to itemCapacity each take one slot.
		for (int id = 1; id <= BattleHelper.itemCapacity; id++) {
			ItemTable.add(id, 1);
		}
		assertEquals(BattleHelper.itemCapacity, ItemTable.usedSlots());
		// A second add of id 1 stacks onto its slot: 1 + 9 = 10, with no new slot used.
		ItemTable.add(1, 9);
		assertEquals(BattleHelper.itemCapacity, ItemTable.usedSlots());
		assertEquals(10, ItemTable.getCount(1));
		// Removing the only unit of id 2 frees its slot.
		ItemTable.removeItem(2, 1);
		assertEquals(BattleHelper.itemCapacity - 1, ItemTable.usedSlots());
		assertEquals(0, ItemTable.getCount(2));
	}

	@Test
	public void itemUseIsRefusedWhenItCannotHelp() {
		BattleUnit hero = BattleHelper.party[0];
		BattleUnit[] target = { hero };
		// With no item of id 1 in the bag, the count check refuses first, with this message.
		assertEquals("道具数量不足", BattleHelper.checkItemUse(target, (short) 1));
		ItemTable.add(1, 2);
		ItemTable.add(3, 1);
		ItemTable.add(5, 1);
		assertNotNull("full HP", BattleHelper.checkItemUse(target, (short) 1));
		assertNotNull("revive on a living hero", BattleHelper.checkItemUse(target, (short) 3));
		assertNotNull("a gem is not used on heroes", BattleHelper.checkItemUse(target, (short) 5));
		// At 0 HP a heal is refused but a revive is accepted.
		hero.stats[3] = 0;
		assertNotNull("heal on a fallen hero", BattleHelper.checkItemUse(target, (short) 1));
		assertNull(BattleHelper.checkItemUse(target, (short) 3));
	}

	@Test
	public void itemUseHealsClampsAndConsumesOne() {
		BattleUnit hero = BattleHelper.party[0];
		BattleUnit[] target = { hero };
		ItemTable.add(1, 2);
		// HP is set 30 below the maximum; after the potion it is exactly the maximum, so any
		// healing beyond 30 is cut off.
		hero.stats[3] = hero.maxHp() - 30;
		assertNull(BattleHelper.checkItemUse(target, (short) 1));
		BattleHelper.useItem(target, (short) 1);
		assertEquals(hero.maxHp(), hero.stats[3]);
		// One of the two potions is used up: 2 − 1 = 1.
		assertEquals(1, ItemTable.getCount(1));
	}

	// RecordStore kept in a folder by MicroEmulator's file store; start() again = a new store manager, as after a restart.
	static class RmsOnDisk extends org.microemu.app.util.FileRecordStoreManager {
		/**
		 * nanoTime makes the folder name differ on each run.
		 */
		static final File DIR = new File(System.getProperty("java.io.tmpdir"), "state-save-test-" + System.nanoTime());

		/**
		 * Points MicroEmulator's file store at DIR in place of its usual suite folder.
		 */
		protected File getSuiteFolder() {
			return DIR;
		}

		/**
		 * The manager found on the first start; removeStores puts it back.
		 */
		static org.microemu.RecordStoreManager before;

		static void start() {
			MidpTestSupport.init();
			DIR.mkdirs();
			// The null check keeps later starts from overwriting it with an RmsOnDisk.
			if (before == null) {
				before = org.microemu.MIDletBridge.getRecordStoreManager();
			}
			((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).setRecordStoreManager(new RmsOnDisk());
		}
	}
}
