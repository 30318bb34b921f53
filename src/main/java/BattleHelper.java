/*
 * Holds the whole game state in static fields: party, bags, quests, story progress, tables read
 * from the scene and route files, and the save format. init and loadRoutes fill their tables on
 * the first call and return at once after that. reset clears only per-game state, so a new game
 * runs reset, then init, then builds the party, and a save is read after init and reset. saveGame
 * and load(int) must write and read the same fields in the same order, and most lists carry a
 * short length where -1 stands for null. Save slot i is record i+1 of one record store, and each
 * record begins with a UTF summary shown in the slot list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

//游戏状态(全部静态): 队伍、银两、包裹、任务、剧情进度、全局表格与存档
public final class BattleHelper {
	// 队伍 (party[0] 为地图上的主角)
	static BattleUnit[] party;
	// 装备包裹, 按装备类型(kind-1)分5格
	static Equipment[][] bags;
	// 道具包裹
	static ItemTable[] items;
	static int silver;
	static int reputation;
	/**
	 * saveGame stores these capacities and load restores them. reset puts itemCapacity and
	 * equipCap back to 60 and maxRows to 6; the default fields are left alone.
	 */
	static short itemCapacity = 60;
	static int equipCap = 60;
	static int defaultEquipCap = 100;
	static int maxRows = 6;
	static int defaultRows = 10;
	// 任务
	static ArrowAssets[] tasks;
	// 统计记录 (类型 -> 累计值), 积分由它算出
	static int[] records;

	// 剧情进度
	static short sceneId;
	static int phase;
	static int[] events;
	static byte[] joinedRoles;
	static short[] hiddenRoles;
	static short[] openedChests;
	static int[][] roleActions;
	static int jumpIndex;
	static int pendingJump;
	static byte pendingChapter;
	static short[] entryPoint;
	static boolean hasGourd;
	static boolean useSavePoint;
	static SavePoint savePoint;
	static short[][] bubbleData;

	// 全局表格 (init 载入)
	static short[] sceneIds;
	static String[] sceneNames;
	static String[] mapFiles;
	static String[] buildingFiles;
	static int[] bgColors;
	static byte[] sceneLevels;
	static int[] sceneMusic;
	static int[] sceneConfigIndex;
	static String[][] sceneConfigs;
	static int[] flyAllowed;
	static String[] musicFiles;
	static short[] roleIds;
	static String[] roleNames;
	static String[] roleFiles;
	static short[] startRoute;
	static short[] startParty;
	static int startSilver;
	static byte startChapter;
	static short[] routeTable;
	static short[][][] routePoints;
	static int animInterval = 2;

	// 音乐
	static String musicName;
	static String battleMusic;
	static String winMusic;
	static String loseMusic;

	// 战斗
	static byte forcedCount = 1;
	static int speedBonus;

	// 存档
	static String recordStoreName = "xyzjsave";
	static String saveKey = "xyzjshop";
	/**
	 * Holds one summary per slot, so the array length sets the slot count. An entry is null while
	 * its slot is empty.
	 */
	static String[] saveSlots = new String[3];
	/**
	 * Holds the raw record bytes per slot. It stays null until loadSaveList runs, and
	 * drawSaveSlots reads it to tell which slots are empty.
	 */
	static byte[][] saveData;
	static boolean saveListEnabled = true;

	static final String TABLE_FILE = "/data/scene.txt";
	static final String ROUTE_FILE = "/data/route.txt";

	// 载入全局表格 (只载一次)
	public static void init() {
		// A non-null sceneIds marks the tables as loaded, so later calls do nothing.
		if (sceneIds != null) {
			return;
		}
		String text = TextUtil.readText(TABLE_FILE);
		String[][] rows = TextUtil.parseTable(text, "scene:", "end", null, "\t");
		for (int i = 0; rows != null && i < rows.length; i++) {
			sceneIds = TextUtil.append(sceneIds, TextUtil.parseId(rows[i][0]));
			sceneNames = TextUtil.append(sceneNames, rows[i][1]);
			mapFiles = TextUtil.append(mapFiles, rows[i][2]);
			// A "0" in the building column means no building file and is stored as an empty
			// string.
			buildingFiles = TextUtil.append(buildingFiles, "0".equals(rows[i][3]) ? "" : rows[i][3]);
			// The colour column is hex, so "ff8800" becomes 0xFF8800.
			bgColors = TextUtil.append(bgColors, Integer.parseInt(rows[i][4], 16));
			sceneLevels = TextUtil.append(sceneLevels, TextUtil.parseByte(rows[i][5]));
			sceneMusic = TextUtil.append(sceneMusic, TextUtil.parseInt(rows[i][6]));
			sceneConfigIndex = TextUtil.append(sceneConfigIndex, TextUtil.parseInt(rows[i][7]));
			flyAllowed = TextUtil.append(flyAllowed, TextUtil.parseInt(rows[i][8]));
		}
		// The same text is searched for each block (music, battlebg, role) and for the single key
		// values below.
		musicFiles = TextUtil.parseSection(text, "music:", "end", "=");
		sceneConfigs = TextUtil.parseTable(text, "battlebg:", "end", null, "\t");
		rows = TextUtil.parseTable(text, "role:", "end", null, "\t");
		for (int i = 0; rows != null && i < rows.length; i++) {
			roleIds = TextUtil.append(roleIds, TextUtil.parseId(rows[i][0]));
			roleNames = TextUtil.append(roleNames, rows[i][1]);
			roleFiles = TextUtil.append(roleFiles, rows[i][2]);
		}
		startRoute = TextUtil.parseShortArray(text, "startRoute");
		startParty = TextUtil.parseShortArray(text, "startParty");
		String value = TextUtil.getValue(text, "startSilver");
		if (value != null) {
			startSilver = TextUtil.parseInt(value);
		}
		startChapter = TextUtil.getByte(text, "startChapter");
		// The chapter to start comes from the table; reset also sets it back to startChapter.
		pendingChapter = startChapter;
		battleMusic = TextUtil.getValue(text, "battleMusic");
		winMusic = TextUtil.getValue(text, "winMusic");
		loseMusic = TextUtil.getValue(text, "loseMusic");
	}

	// 载入各场景的入口点
	public static void loadRoutes() {
		if (routeTable != null) {
			return;
		}
		String text = TextUtil.readText(ROUTE_FILE);
		String[][] rows = TextUtil.parseTable(text, "route:", "end", null, "\t");
		for (int i = 0; rows != null && i < rows.length; i++) {
			routeTable = TextUtil.append(routeTable, TextUtil.parseId(rows[i][0]));
			// Each route cell becomes a grid of shorts, split into rows on "|" and into values on
			// ",".
			routePoints = TextUtil.append(routePoints, TextUtil.parseShortGrid(rows[i][1], "|", ","));
		}
	}

	public static short sceneIndex(int id) {
		return TextUtil.indexOf(sceneIds, id);
	}

	public static short roleIndex(int id) {
		return TextUtil.indexOf(roleIds, id);
	}

	public static short indexOfRoute(int sceneId) {
		// The route file is read on the first lookup.
		loadRoutes();
		return TextUtil.indexOf(routeTable, sceneId);
	}

	// 新游戏: 初始队伍、银两与包裹
	public static void initParty() {
		// reset runs first so nothing from an earlier game survives. init reads the tables only if
		// they are not loaded yet.
		reset();
		init();
		for (int i = 0; startParty != null && i < startParty.length; i++) {
			party = appendUnit(party, levelOneHero(startParty[i]));
		}
		silver = startSilver;
		if (startRoute != null) {
			// A new game starts in the first scene of startRoute.
			sceneId = startRoute[0];
		}
		// Talents are rebuilt only after the party exists.
		Talent.rebuild();
	}

	// 一级主角：属性、技能、火门取自主角属性表（新游戏的队伍、剧情入队的角色）
	static BattleUnit levelOneHero(int roleId) {
		BattleUnit hero = newHero(roleId);
		hero.stats[0] = 1;
		// refresh runs before maxHp and maxMp are read, so HP and MP start full at their level-1
		// values. stats[2] gets the exp figure calcExpNeeded gives for level 1.
		hero.refresh();
		hero.stats[2] = BattleScreen.calcExpNeeded(1);
		hero.stats[3] = hero.maxHp();
		hero.stats[5] = hero.maxMp();
		SkillData.refresh(hero);
		return hero;
	}

	static BattleUnit newHero(int roleId) {
		// The stats array and the five equipment slots are new and empty here; readHero later
		// replaces stats with the saved values.
		BattleUnit hero = new BattleUnit(new Animation());
		hero.id = (short) roleId;
		hero.roleId = (short) roleId;
		hero.kind = 1;
		short index = roleIndex(roleId);
		if (index >= 0) {
			hero.name = roleNames[index];
			// Role animations come from /role/ with their pictures in a "pics" folder next to the
			// file, in image group 1. An unknown role gets no name and no animation.
			hero.anim.load("/role/" + roleFiles[index], "pics", 1);
		}
		hero.active = true;
		hero.fighter = true;
		// The stat indexes used in this file are 0 level, 2 exp, 3 HP, 5 MP and 34 rage.
		hero.stats = new int[35];
		hero.equipment = new Equipment[5];
		return hero;
	}

	// 清空游戏状态
	public static void reset() {
		party = null;
		// bags is rebuilt with five empty kinds so that load can append to bags[k] directly.
		bags = new Equipment[5][];
		items = null;
		silver = 0;
		reputation = 0;
		tasks = null;
		records = null;
		phase = 0;
		events = null;
		joinedRoles = null;
		hiddenRoles = null;
		openedChests = null;
		roleActions = null;
		jumpIndex = 0;
		entryPoint = null;
		hasGourd = false;
		useSavePoint = false;
		savePoint = null;
		equipCap = 60;
		itemCapacity = 60;
		maxRows = 6;
		pendingChapter = startChapter;
		Talent.artifacts = null;
		ArrowAssets.accepted = null;
	}

	static BattleUnit[] appendUnit(BattleUnit[] units, BattleUnit unit) {
		// Works like the other append helpers here: null counts as empty, and the caller keeps the
		// returned array.
		BattleUnit[] grown = new BattleUnit[units == null ? 1 : units.length + 1];
		if (units != null) {
			System.arraycopy(units, 0, grown, 0, units.length);
		}
		grown[grown.length - 1] = unit;
		return grown;
	}

	// 出战的队员
	public static BattleUnit[] battleTeam() {
		BattleUnit[] team = null;
		for (int i = 0; party != null && i < party.length; i++) {
			// Only active members fight. The result is null when none are active.
			if (party[i].active) {
				team = appendUnit(team, party[i]);
			}
		}
		return team;
	}

	// 跟随主角的队员不作为NPC单独行动
	public static boolean isFollowing(Bubble sprite) {
		// The loop starts at 1 because party[0] is the leader on the map and never counts as a
		// follower.
		for (int i = 1; party != null && i < party.length; i++) {
			if (party[i] == sprite) {
				return true;
			}
		}
		return false;
	}

	// 队员跟在主角身后：各自跟着前一人
	public static void updateFollowers() {
		for (int i = 1; party != null && i < party.length; i++) {
			if (party[i].follow) {
				// Each follower trails the member just before it, so the party walks as a chain
				// behind the leader.
				party[i].trail(party[i - 1]);
			}
		}
	}

	public static SavePoint findSavePoint(int roleId) {
		// The save point is used only for the same role in the current scene.
		if (savePoint != null && savePoint.roleId == roleId && savePoint.sceneId == sceneId) {
			return savePoint;
		}
		return null;
	}

	public static void addMoney(int amount) {
		silver += amount;
		// Negative amounts spend silver, and the total is clamped at zero instead of going
		// negative.
		if (silver < 0) {
			silver = 0;
		}
	}

	// 统计记录: type 1 升级, 4 火门, 8 击败怪物(等级)
	public static void adjustStat(int type, int amount, int flag) {
		// records grows just enough to hold type. For example, type 8 on an empty array gives
		// length 9, with the other entries at 0.
		if (records == null || records.length <= type) {
			int[] grown = new int[type + 1];
			if (records != null) {
				System.arraycopy(records, 0, grown, 0, records.length);
			}
			records = grown;
		}
		records[type] += amount;
	}

	public static int getScore() {
		int score = 0;
		for (int i = 0; records != null && i < records.length; i++) {
			// The score is the plain sum of every record.
			score += records[i];
		}
		return score;
	}

	// ---- 装备包裹 ----
	public static Equipment[] addToBag(Equipment[] bag, Equipment equipment) {
		Equipment[] grown = new Equipment[bag == null ? 1 : bag.length + 1];
		if (bag != null) {
			System.arraycopy(bag, 0, grown, 0, bag.length);
		}
		grown[grown.length - 1] = equipment;
		return grown;
	}

	public static Equipment[] removeFromBag(Equipment[] bag, Equipment equipment) {
		for (int i = 0; bag != null && i < bag.length; i++) {
			// Matching is by identity, and only the first match is removed. If nothing matches,
			// the same array comes back.
			if (bag[i] == equipment) {
				Equipment[] shrunk = new Equipment[bag.length - 1];
				System.arraycopy(bag, 0, shrunk, 0, i);
				System.arraycopy(bag, i + 1, shrunk, i, bag.length - i - 1);
				return shrunk;
			}
		}
		return bag;
	}

	public static void addEquipment(Equipment equipment) {
		if (bags == null) {
			bags = new Equipment[5][];
		}
		// Equipment kinds 1 to 5 map to bag indexes 0 to 4.
		int kind = equipment.getKind() - 1;
		bags[kind] = addToBag(bags[kind], equipment);
	}

	// 按编号生成一件装备(quality<=0 时随机品质)放入包裹
	public static void addEquip(int id, int quality) {
		if (Equipment.indexOf(id) >= 0) {
			addEquipment(new Equipment(id, quality));
		}
	}

	public static int equipCount() {
		int count = 0;
		for (int i = 0; bags != null && i < bags.length; i++) {
			if (bags[i] != null) {
				count += bags[i].length;
			}
		}
		return count;
	}

	public static int priceOfEquip(int id) {
		// Builds a temporary piece of equipment only to read its cost.
		return new Equipment(id).getCost();
	}

	// 重新计算队员属性
	public static void refreshStats(BattleUnit[] units) {
		for (int i = 0; units != null && i < units.length; i++) {
			if (units[i] != null) {
				units[i].refresh();
			}
		}
	}

	// ---- 怒气 ----
	public static void addRage(short amount) {
		for (int i = 0; party != null && i < party.length; i++) {
			// Only living, active members gain rage. The result is clamped between 0 and
			// maxEnergy, so a negative amount drains rage without going below zero.
			if (party[i].active && party[i].stats[3] > 0) {
				party[i].stats[34] += amount;
				if (party[i].stats[34] > party[i].maxEnergy()) {
					party[i].stats[34] = party[i].maxEnergy();
				}
				if (party[i].stats[34] < 0) {
					party[i].stats[34] = 0;
				}
			}
		}
	}

	// 怒气已满
	public static boolean isCharged(BattleUnit unit) {
		return unit.stats != null && unit.stats[34] >= unit.maxEnergy();
	}

	// ---- 道具使用 ----
	// 不能使用时返回提示 ("" 为不提示), 可以使用时返回 null
	public static String checkItemUse(BattleUnit[] units, short itemId) {
		// The checks run in order: item count, a usable effect kind (kind 13 and kinds of 0 or
		// below are refused), anyone alive, and then whether the item would do anything.
		if (ItemTable.getCount(itemId) <= 0) {
			return "道具数量不足";
		}
		int[] effect = ItemTable.effectOf(itemId);
		if (effect == null || effect[0] <= 0 || effect[0] == 13) {
			return "该道具不能在这里使用";
		}
		boolean anyAlive = false;
		boolean needed = false;
		for (int i = 0; units != null && i < units.length; i++) {
			BattleUnit unit = units[i];
			if (unit.stats[3] > 0) {
				anyAlive = true;
			}
			// A revive is needed if any member has fallen. Other kinds are needed if a living
			// member lacks HP (any kind but 2 and 11) or MP (any kind but 1 and 10).
			if (effect[0] == 4) {
				needed |= unit.stats[3] <= 0;
			} else if (unit.stats[3] > 0) {
				if (effect[0] != 2 && effect[0] != 11 && unit.stats[3] < unit.maxHp()) {
					needed = true;
				}
				if (effect[0] != 1 && effect[0] != 10 && unit.stats[5] < unit.maxMp()) {
					needed = true;
				}
			}
		}
		// A non-revive item is refused when every member has fallen.
		if (effect[0] != 4 && !anyAlive) {
			return "阵亡的队员不能使用该道具";
		}
		if (!needed) {
			return effect[0] == 4 ? "只能对阵亡的队员使用" : "不需要使用该道具";
		}
		return null;
	}

	// 对选中的队员使用一个道具 (效果同战斗: 1/10 生命 2/11 法力 3/12 两者 4 复活)
	public static void useItem(BattleUnit[] units, short itemId) {
		int[] effect = ItemTable.effectOf(itemId);
		if (effect == null) {
			return;
		}
		// The talent bonus is a percent that applies to both the HP and MP gains below.
		int bonus = Talent.sumHealPower(itemId);
		for (int i = 0; units != null && i < units.length; i++) {
			BattleUnit unit = units[i];
			int kind = effect[0];
			int hp = 0;
			int mp = 0;
			if (kind == 4) {
				if (unit.stats[3] <= 0) {
					// A revive restores a percent of max HP; for example, 50 with max HP 400 gives
					// 200. Living members gain nothing from it.
					hp = unit.maxHp() * effect[1] / 100;
				}
			} else if (unit.stats[3] > 0) {
				if (kind == 1 || kind == 3) {
					hp = effect[1];
				} else if (kind == 10) {
					// Kind 10 gives a percent plus a flat amount; for example, 10 percent of 500
					// plus 30 gives 80 HP.
					hp = unit.maxHp() * effect[1] / 100 + effect[2];
				} else if (kind == 12) {
					hp = unit.maxHp() * effect[1] / 100;
				}
				if (kind == 2) {
					mp = effect[1];
				} else if (kind == 3) {
					mp = effect[2];
				} else if (kind == 11) {
					mp = unit.maxMp() * effect[1] / 100 + effect[2];
				} else if (kind == 12) {
					mp = unit.maxMp() * effect[1] / 100;
				}
			}
			// For example, a gain of 80 with a 25 percent bonus becomes 100.
			hp += hp * bonus / 100;
			mp += mp * bonus / 100;
			// Gains are capped at the maximum. A single item is used up for the whole list of
			// targets.
			unit.stats[3] = Math.min(unit.stats[3] + hp, unit.maxHp());
			unit.stats[5] = Math.min(unit.stats[5] + mp, unit.maxMp());
		}
		ItemTable.removeItem(itemId, 1);
	}

	// ---- 存档 ----
	// 读出各存档位的数据与摘要
	public static void loadSaveList() {
		// Every summary is cleared first, so slots without a record show as empty.
		saveData = new byte[saveSlots.length][];
		RecordStore rs = null;
		for (int i = 0; i < saveSlots.length; i++) {
			saveSlots[i] = null;
		}
		try {
			rs = RecordStore.openRecordStore(recordStoreName, false);
			for (int i = 0; i < saveSlots.length; i++) {
				// Record ids start at 1, so slot i is record i+1. A record of zero length counts
				// as an empty slot.
				if (i < rs.getNumRecords()) {
					byte[] data = rs.getRecord(i + 1);
					if (data != null && data.length > 0) {
						saveData[i] = data;
						// The first field of a save is its UTF summary line, so reading only that
						// field is enough to label the slot.
						saveSlots[i] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// The empty catch means a store that does not exist yet leaves every slot empty.
			close(rs);
		}
	}

	static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// 读档前清除只属于当前场景的状态
	public static void prepareLoad() {
		entryPoint = null;
		pendingJump = 0;
		pendingChapter = 0;
	}

	// 存档: 队伍、等级、银两、包裹、装备、仙印、任务、场景、位置与剧情进度
	public static void saveGame(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			short index = sceneIndex(sceneId);
			// The summary is the scene name plus the leader's level. Every write after it must
			// match the reads in load(int), field for field.
			out.writeUTF((index >= 0 ? sceneNames[index] : "") + " 等级" + (party != null ? party[0].stats[0] : 0));
			out.writeShort(sceneId);
			out.writeInt(phase);
			// The leader's position and facing are saved here; load turns them into savePoint.
			out.writeShort(party[0].x);
			out.writeShort(party[0].y);
			out.writeByte(party[0].direction);
			out.writeInt(silver);
			out.writeInt(reputation);
			out.writeShort(itemCapacity);
			out.writeInt(equipCap);
			out.writeInt(maxRows);
			out.writeBoolean(hasGourd);
			out.writeInt(jumpIndex);
			writeInts(out, events);
			writeInts(out, records);
			out.writeShort(joinedRoles == null ? 0 : joinedRoles.length);
			for (int i = 0; joinedRoles != null && i < joinedRoles.length; i++) {
				out.writeByte(joinedRoles[i]);
			}
			writeShorts(out, hiddenRoles);
			writeShorts(out, openedChests);
			out.writeShort(roleActions == null ? 0 : roleActions.length);
			for (int i = 0; roleActions != null && i < roleActions.length; i++) {
				writeInts(out, roleActions[i]);
			}
			// The party count is written as one byte, and load reads it back with readByte.
			out.writeByte(party.length);
			for (int i = 0; i < party.length; i++) {
				writeHero(out, party[i]);
			}
			out.writeShort(items == null ? 0 : items.length);
			for (int i = 0; items != null && i < items.length; i++) {
				out.writeShort(items[i].id);
				out.writeInt(items[i].count);
			}
			// All five bags are written even when empty, with a length of 0, because load always
			// reads five.
			for (int k = 0; k < 5; k++) {
				Equipment[] bag = bags == null ? null : bags[k];
				out.writeShort(bag == null ? 0 : bag.length);
				for (int i = 0; bag != null && i < bag.length; i++) {
					bag[i].save(out);
				}
			}
			out.writeShort(tasks == null ? 0 : tasks.length);
			for (int i = 0; tasks != null && i < tasks.length; i++) {
				out.writeInt(tasks[i].taskId);
				out.writeInt(tasks[i].state);
			}
			out.writeShort(ArrowAssets.accepted == null ? 0 : ArrowAssets.accepted.length);
			for (int i = 0; ArrowAssets.accepted != null && i < ArrowAssets.accepted.length; i++) {
				out.writeByte(ArrowAssets.accepted[i]);
			}
			// Talent data comes last, and load reads it last too.
			Talent.saveAll(out);
			byte[] data = bytes.toByteArray();

			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(recordStoreName, true);
				// Empty records are added until the slot's record exists. For example, saving slot
				// 2 into a new store adds three records and then sets record 3.
				while (rs.getNumRecords() <= slot) {
					rs.addRecord(new byte[0], 0, 0);
				}
				rs.setRecord(slot + 1, data, 0, data.length);
			} finally {
				close(rs);
			}
			// Keeps the cached slot list in step with what was just written, without reading the
			// store again.
			if (saveData == null) {
				loadSaveList();
			}
			saveData[slot] = data;
			saveSlots[slot] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 读档
	public static void load(int slot) {
		if (saveData == null) {
			loadSaveList();
		}
		// An out-of-range or empty slot leaves the game state untouched, because reset has not run
		// yet.
		if (slot < 0 || slot >= saveData.length || saveData[slot] == null) {
			return;
		}
		try {
			init();
			reset();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData[slot]));
			// The summary line is only read past here.
			in.readUTF();
			sceneId = in.readShort();
			phase = in.readInt();
			short x = in.readShort();
			short y = in.readShort();
			byte direction = in.readByte();
			silver = in.readInt();
			reputation = in.readInt();
			itemCapacity = in.readShort();
			equipCap = in.readInt();
			maxRows = in.readInt();
			hasGourd = in.readBoolean();
			jumpIndex = in.readInt();
			events = readInts(in);
			records = readInts(in);
			int n = in.readShort();
			for (int i = 0; i < n; i++) {
				joinedRoles = TextUtil.append(joinedRoles, in.readByte());
			}
			hiddenRoles = readShorts(in);
			openedChests = readShorts(in);
			n = in.readShort();
			// A count of 0 leaves roleActions null, as after reset.
			roleActions = n > 0 ? new int[n][] : null;
			for (int i = 0; i < n; i++) {
				roleActions[i] = readInts(in);
			}
			n = in.readByte();
			for (int i = 0; i < n; i++) {
				party = appendUnit(party, readHero(in));
			}
			n = in.readShort();
			for (int i = 0; i < n; i++) {
				short id = in.readShort();
				// Items are added through ItemTable.add instead of being assigned straight into
				// items.
				ItemTable.add(id, in.readInt());
			}
			for (int k = 0; k < 5; k++) {
				n = in.readShort();
				for (int i = 0; i < n; i++) {
					bags[k] = addToBag(bags[k], readEquipment(in));
				}
			}
			n = in.readShort();
			for (int i = 0; i < n; i++) {
				// The constructor loads the quest table and sets state 1, which the saved state
				// then overwrites.
				ArrowAssets task = new ArrowAssets(in.readInt());
				task.state = in.readInt();
				tasks = ArrowAssets.append(tasks, task);
			}
			n = in.readShort();
			for (int i = 0; i < n; i++) {
				ArrowAssets.accepted = TextUtil.append(ArrowAssets.accepted, in.readByte());
			}
			Talent.loadAll(in);
			refreshStats(party);
			// The saved position becomes a save point for the leader, and useSavePoint flags it
			// for use.
			savePoint = new SavePoint(party[0].id, sceneId, x, y, direction);
			useSavePoint = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static Equipment readEquipment(DataInputStream in) throws java.io.IOException {
		// The id comes first, and the Equipment object reads the rest of its own data.
		Equipment equipment = new Equipment(in.readShort());
		equipment.load(in);
		return equipment;
	}

	static void writeHero(DataOutputStream out, BattleUnit hero) throws java.io.IOException {
		out.writeShort(hero.id);
		out.writeShort(hero.roleId);
		out.writeBoolean(hero.active);
		out.writeBoolean(hero.fighter);
		out.writeBoolean(hero.unlocked);
		out.writeByte(hero.artifactId);
		writeInts(out, hero.stats);
		for (int k = 0; k < 5; k++) {
			boolean worn = hero.equipment != null && hero.equipment[k] != null;
			out.writeBoolean(worn);
			if (worn) {
				hero.equipment[k].save(out);
			}
		}
		writeSkills(out, hero.skills);
		writeSkills(out, hero.fireGates);
	}

	static BattleUnit readHero(DataInputStream in) throws java.io.IOException {
		// The hero is built from its id, and roleId is then read as a separate field.
		BattleUnit hero = newHero(in.readShort());
		hero.roleId = in.readShort();
		hero.active = in.readBoolean();
		hero.fighter = in.readBoolean();
		hero.unlocked = in.readBoolean();
		hero.artifactId = in.readByte();
		// stats is replaced by the saved array at its saved length.
		hero.stats = readInts(in);
		for (int k = 0; k < 5; k++) {
			if (in.readBoolean()) {
				hero.equipment[k] = readEquipment(in);
			}
		}
		hero.skills = readSkills(in);
		hero.fireGates = readSkills(in);
		return hero;
	}

	static void writeSkills(DataOutputStream out, SkillData[] skills) throws java.io.IOException {
		// A length of -1 stands for a null list. A null entry is written as id -1 with level 0 and
		// read back as null.
		out.writeShort(skills == null ? -1 : skills.length);
		for (int i = 0; skills != null && i < skills.length; i++) {
			out.writeShort(skills[i] == null ? -1 : skills[i].id);
			out.writeByte(skills[i] == null ? 0 : skills[i].level);
		}
	}

	static SkillData[] readSkills(DataInputStream in) throws java.io.IOException {
		int n = in.readShort();
		// A negative length gives null and skips the loop, which mirrors writeSkills.
		SkillData[] skills = n < 0 ? null : new SkillData[n];
		for (int i = 0; i < n; i++) {
			short id = in.readShort();
			byte level = in.readByte();
			skills[i] = id < 0 ? null : new SkillData(id, level);
		}
		return skills;
	}

	static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException {
		out.writeShort(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	static int[] readInts(DataInputStream in) throws java.io.IOException {
		int n = in.readShort();
		int[] values = n < 0 ? null : new int[n];
		for (int i = 0; i < n; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	static void writeShorts(DataOutputStream out, short[] values) throws java.io.IOException {
		out.writeShort(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}

	static short[] readShorts(DataInputStream in) throws java.io.IOException {
		int n = in.readShort();
		short[] values = n < 0 ? null : new short[n];
		for (int i = 0; i < n; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	// 存档位列表: 选中的一格高亮, 空位显示"空"
	public static void drawSaveSlots(Graphics g, int selected, int x, int y, int width) {
		// Each row is the font height plus 12 pixels tall, with 6 pixels between rows.
		int rowHeight = TextUtil.fontHeight + 12;
		for (int i = 0; i < saveSlots.length; i++) {
			int top = y + i * (rowHeight + 6);
			g.setColor(i == selected ? 0x8a5a1e : 0x2e2014);
			g.fillRect(x, top, width, rowHeight);
			g.setColor(i == selected ? 0xffe657 : 0x806040);
			g.drawRect(x, top, width - 1, rowHeight - 1);
			// A slot shows its summary only when saveData holds bytes for it; otherwise it shows
			// "空".
			String text = "记录" + (i + 1) + "：" + (saveData != null && saveData[i] != null ? saveSlots[i] : "空");
			TextUtil.drawOutlinedString(g, text, x + width / 2, top + 6, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// 写入记录 key (记录仓库名) 的数据
	public static void store(String key, byte[] data) {
		// Keeps one record per store: record 1 is overwritten when it exists, and added otherwise.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(key, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}

	// 读出记录 key 的数据, 没有时返回 null
	public static byte[] load(String key) {
		// Returns null when the store is missing or holds no records; errors are ignored.
		byte[] data = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(key, false);
			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(1);
			}
		} catch (Exception e) {
		} finally {
			close(rs);
		}
		return data;
	}
}
