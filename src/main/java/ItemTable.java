//道具表(静态) 与包裹中的道具 (实例: 编号与数量)
public final class ItemTable {
	/**
	 * Parallel arrays, indexed by row order in /data/item.txt and filled once by load().
	 */
	static short[] ids;
	static String[] names;
	static String[] descriptions;
	// 类型: 1 恢复 2 单体使用 3 材料 4 特殊 5 使用 6 宝石 7 特殊
	static byte[] types;
	static byte[][] iconData;
	static int[] prices;
	static short[] sellPrices;
	static byte[] targetTypes;
	static byte[] targetCounts;
	static int[][] effects;

	/**
	 * An instance is one bag entry: the item id and how many are held.
	 */
	short id;
	int count;
	// 战斗中已选用的数量
	int usedCount;

	public ItemTable(short id) {
		this.id = id;
	}

	public ItemTable(short id, int count) {
		this.id = id;
		this.count = count;
	}

	// 单个的卖价
	public final int getSellPrice() {
		return sellPriceOf(this.id);
	}

	/**
	 * ids acts as the loaded flag, so repeated calls return at once. Columns 0–10 hold id, name,
	 * type, two icon bytes, price, sell price, target type, target count, comma-separated effect
	 * values and description.
	 */
	public static void load() {
		if (ids != null) {
			return;
		}
		String text = TextUtil.readText("/data/item.txt");
		String[][] rows = TextUtil.parseTable(text, "item:", "end", null, "\t");
		for (int i = 0; rows != null && i < rows.length; i++) {
			ids = TextUtil.append(ids, TextUtil.parseId(rows[i][0]));
			names = TextUtil.append(names, rows[i][1]);
			types = TextUtil.append(types, TextUtil.parseByte(rows[i][2]));
			iconData = TextUtil.append(iconData, new byte[] { TextUtil.parseByte(rows[i][3]), TextUtil.parseByte(rows[i][4]) });
			prices = TextUtil.append(prices, TextUtil.parseInt(rows[i][5]));
			sellPrices = TextUtil.append(sellPrices, TextUtil.parseId(rows[i][6]));
			targetTypes = TextUtil.append(targetTypes, TextUtil.parseByte(rows[i][7]));
			targetCounts = TextUtil.append(targetCounts, TextUtil.parseByte(rows[i][8]));
			effects = TextUtil.append(effects, TextUtil.parseInts(rows[i][9], ","));
			descriptions = TextUtil.append(descriptions, rows[i][10]);
		}
	}

	public static short indexOf(int id) {
		load();
		// Loads the table first, so every lookup works before an explicit load; callers treat a
		// negative index as an unknown id.
		return TextUtil.indexOf(ids, id);
	}

	public static int getPrice(int id) {
		short index = indexOf(id);
		// An unknown id is worth 0.
		return index >= 0 ? prices[index] : 0;
	}

	public static short sellPriceOf(int id) {
		short index = indexOf(id);
		return index >= 0 ? sellPrices[index] : 0;
	}

	public static int getItemType(int id) {
		short index = indexOf(id);
		return index >= 0 ? types[index] : 0;
	}

	// 1 我方 2 敌方
	public static int getTargetType(int id) {
		short index = indexOf(id);
		return index >= 0 ? targetTypes[index] : 0;
	}

	// 1 单体, 其他为全体
	public static int getTargetCount(int id) {
		short index = indexOf(id);
		return index >= 0 ? targetCounts[index] : 0;
	}

	// [0] 效果类型 (1/10 生命 2/11 法力 3/12 两者 4 复活 13 宝石), [1] [2] 数值
	public static int[] effectOf(int id) {
		short index = indexOf(id);
		return index >= 0 ? effects[index] : null;
	}

	// ---- 包裹 (BattleHelper.items) ----
	static short slotOf(int id) {
		// Linear search of the bag; -1 when the bag is null or the id is absent.
		for (short i = 0; BattleHelper.items != null && i < BattleHelper.items.length; i++) {
			if (BattleHelper.items[i].id == id) {
				return i;
			}
		}
		return -1;
	}

	public static int getCount(int id) {
		short slot = slotOf(id);
		return slot >= 0 ? BattleHelper.items[slot].count : 0;
	}

	// 占用的格子数
	public static int usedSlots() {
		return BattleHelper.items == null ? 0 : BattleHelper.items.length;
	}

	public static void add(int id, int count) {
		short slot = slotOf(id);
		// An id already in the bag stacks onto its slot; otherwise the array grows by one and the
		// new entry goes at the end.
		if (slot >= 0) {
			BattleHelper.items[slot].count += count;
			return;
		}
		ItemTable[] grown = new ItemTable[usedSlots() + 1];
		if (BattleHelper.items != null) {
			System.arraycopy(BattleHelper.items, 0, grown, 0, BattleHelper.items.length);
		}
		grown[grown.length - 1] = new ItemTable((short) id, count);
		BattleHelper.items = grown;
	}

	public static void removeItem(int id, int count) {
		short slot = slotOf(id);
		if (slot < 0) {
			return;
		}
		// Slots with count still above zero stay. Otherwise the slot is cut out: from bag [A,B,C],
		// removing B copies A and then C into index 1. Removing the only slot leaves the bag null
		// rather than an empty array.
		if ((BattleHelper.items[slot].count -= count) > 0) {
			return;
		}
		ItemTable[] shrunk = null;
		if (BattleHelper.items.length > 1) {
			shrunk = new ItemTable[BattleHelper.items.length - 1];
			System.arraycopy(BattleHelper.items, 0, shrunk, 0, slot);
			System.arraycopy(BattleHelper.items, slot + 1, shrunk, slot, shrunk.length - slot);
		}
		BattleHelper.items = shrunk;
	}

	// 消耗包裹中的道具
	public static void consume(ItemTable item, int count) {
		removeItem(item.id, count);
	}
}
