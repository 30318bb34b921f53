/*
 * Reads the chest table from /data/box.txt into parallel static arrays, one entry per row, and
 * builds map chests from it by id. The constructor copies a row's position, lock, money and
 * contents, so chests are built between loadData and releaseData; releaseData drops the table but
 * keeps total. A chest whose id is in BattleHelper.openedChests is marked open and emptied,
 * whatever the table holds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//宝箱: 静态的宝箱表 (/data/box.txt) 与地图上的单个宝箱
public final class Chest extends Bubble {
	static short[] ids;
	static short[] scenes;
	static short[][] positions;
	static byte[] locks;
	static int[] moneys;
	static short[][][] itemLists;
	static short[][][] equipLists;
	static int[][] phases;
	static int[][] preEvents;
	// 宝箱总数 (释放表格后保留)
	static int total;

	short id;
	// 0 未开 1 已开
	byte opened;
	// 0 无锁 1 需要万能钥匙 其他 锁住
	byte lock;
	int money;
	short[][] items; // {id, 数量}
	short[][] equipment; // {id, 数量[, 品质]}

	// 复制表格中的数据 (表格随后会被释放)
	public Chest(short id) {
		this.id = id;
		this.type = 12;
		short i = TextUtil.indexOf(ids, id);
		if (i >= 0) {
			this.x = positions[i][0];
			this.y = positions[i][1];
			this.lock = locks[i];
			this.money = moneys[i];
			// The row arrays themselves are kept rather than copied, so they stay reachable after
			// releaseData nulls the table.
			this.items = itemLists[i];
			this.equipment = equipLists[i];
		}
		if (TextUtil.contains(BattleHelper.openedChests, id)) {
			this.opened = 1;
			this.money = 0;
			this.items = null;
			this.equipment = null;
		}
	}

	// 宝箱图片: 两帧 (关、开)
	void paint(Graphics g, int cameraX, int cameraY) {
		Image image = ImageLoader.load("/sys/box.png", 0);
		if (image != null) {
			// The image holds two equal frames side by side, so each frame is half its width.
			TextUtil.drawFrame(g, image, image.getWidth() / 2, image.getHeight(), this.opened != 0 ? 1 : 0, this.x - cameraX,
					this.y - cameraY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	static short[][] parseList(String cell) {
		// "0" means no list; otherwise "|" separates entries and "," separates their numbers, for
		// example {id, count}.
		return cell.equals("0") ? null : TextUtil.parseShortGrid(cell, "|", ",");
	}

	public static void loadData() {
		// Returns at once while the table is loaded; after releaseData the file is read again.
		if (ids != null) {
			return;
		}
		String[][] rows = TextUtil.parseTable(TextUtil.readText("/data/box.txt"), "box:", "end", null, "\t");
		for (int i = 0; rows != null && i < rows.length; i++) {
			ids = TextUtil.append(ids, TextUtil.parseId(rows[i][0]));
			scenes = TextUtil.append(scenes, TextUtil.parseId(rows[i][1]));
			positions = TextUtil.append(positions, TextUtil.splitInts(rows[i][2], ","));
			locks = TextUtil.append(locks, TextUtil.parseByte(rows[i][3]));
			moneys = TextUtil.append(moneys, TextUtil.parseInt(rows[i][4]));
			itemLists = TextUtil.append(itemLists, parseList(rows[i][5]));
			equipLists = TextUtil.append(equipLists, parseList(rows[i][6]));
			phases = TextUtil.append(phases, TextUtil.parseInts(rows[i][7], ","));
			preEvents = TextUtil.append(preEvents, TextUtil.parseInts(rows[i][8], ","));
		}
		total = ids == null ? 0 : ids.length;
	}

	public static void releaseData() {
		ids = null;
		scenes = null;
		positions = null;
		locks = null;
		moneys = null;
		itemLists = null;
		equipLists = null;
		phases = null;
		preEvents = null;
	}
}
