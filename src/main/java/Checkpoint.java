/**
 * 怪物表（/data/enemy.txt）和战斗中每个怪物的数据记录。
 * 静态部分是整张表，loadTable() 载入、clearAll() 释放；实例是一只怪物的数值、类型、掉落和技能。
 */
public class Checkpoint {
    /** 怪物编号 */
    private static short[] ids;
    /** 动画文件名（/enemy/<name>） */
    static String[] names;
    /** 怪物种类（写入 BattleUnit.kind） */
    static byte[] kinds;
    /** 头像文件名（/face/<face>.png） */
    static String[] faces;
    /** 每只怪物的数值行，见 values */
    private static int[][] valueTable;
    /**
     * The remaining tables run parallel to ids: row i of each one belongs to the monster ids[i],
     * and loadTable() fills them all together.
     */
    private static byte[] typeTable;
    private static short[][] equipIdTable;
    private static short[][] equipChanceTable;
    private static short[][] itemIdTable;
    private static short[][] itemChanceTable;
    private static short[][][] skillTable;
    private static String[] nameTable;
    /** 调试战斗用的三只怪物编号（load() 读入） */
    static short[] point;

    /**
     * Holds the requested id even when the table has no such monster.
     */
    short id;
    /** 显示的名称 */
    String name;
    /** [0] HP, [1] HP上限, [2] MP, [3] MP上限, [4] 攻击, [5] 防御, [6] 速度, [7] 经验, [8] 金钱, [9] 等级,
     *  [10] 法攻, [11] 法防, [12] 闪避‰, [13] 暴击‰ */
    int[] values;
    /** 1 为首领（不中毒、不被秒杀、必掉宝箱） */
    byte type;
    /** 掉落装备编号与几率（‰） */
    short[] equipIds;
    short[] equipChances;
    /** 掉落物品编号与几率（‰） */
    short[] itemIds;
    short[] itemChances;
    /** 技能 {技能编号, 使用几率%} */
    short[][] skillChances;

    /** 怪物表文件 */
    private static final String TABLE_FILE = "/data/enemy.txt";

    /** 从表中复制编号为 id 的怪物（表随后会被 clearAll 释放），HP、MP 为满 */
    Checkpoint(short id, String avPath) {
        this.id = id;
        // findIndex loads the table on first use, so a record can be built without calling
        // loadTable() first.
        short i = findIndex(id);
        this.values = new int[14];
        // An unknown id leaves all fourteen values at zero and the drops, skills and name null.
        if (i < 0) {
            return;
        }
        // The values are copied, so battle changes to HP and MP leave the table row untouched. The
        // drop and skill arrays assigned below are shared with the table by reference.
        System.arraycopy(valueTable[i], 0, this.values, 0, valueTable[i].length);
        this.type = typeTable[i];
        this.equipIds = equipIdTable[i];
        this.equipChances = equipChanceTable[i];
        this.itemIds = itemIdTable[i];
        this.itemChances = itemChanceTable[i];
        this.skillChances = skillTable[i];
        this.name = nameTable[i];
    }

    /** 载入怪物表 */
    static void loadTable() {
        // Loading is skipped while ids is set. clearAll() nulls it, so the next lookup reads the
        // file again.
        if (ids != null) {
            return;
        }
        // Rows are the tab-separated lines between "enemy:" and "end".
        String[][] rows = TextUtil.parseTable(TextUtil.readText(TABLE_FILE), "enemy:", "end", "#", "\t");
        int n = rows == null ? 0 : rows.length;
        ids = new short[n];
        names = new String[n];
        kinds = new byte[n];
        faces = new String[n];
        valueTable = new int[n][];
        typeTable = new byte[n];
        equipIdTable = new short[n][];
        equipChanceTable = new short[n][];
        itemIdTable = new short[n][];
        itemChanceTable = new short[n][];
        skillTable = new short[n][][];
        nameTable = new String[n];
        for (int i = 0; i < n; i++) {
            String[] r = rows[i];
            ids[i] = TextUtil.parseId(r[0]);
            names[i] = r[1];
            kinds[i] = TextUtil.parseByte(r[2]);
            faces[i] = r[3];
            typeTable[i] = TextUtil.parseByte(r[4]);
            // 生命, 法力, 攻击, 防御, 速度, 法攻, 法防, 闪避‰, 暴击‰
            short[] s = TextUtil.splitInts(r[6], ",");
            // HP and MP each fill both the current and the maximum slot. Column 7 supplies exp,
            // column 8 money and column 5 the level. For example, "120,30,15,8,10,5,5,50,20" gives
            // {120,120,30,30,15,8,10,exp,money,level,5,5,50,20}.
            valueTable[i] = new int[] { s[0], s[0], s[1], s[1], s[2], s[3], s[4], TextUtil.parseId(r[7]),
                    TextUtil.parseId(r[8]), TextUtil.parseId(r[5]), s[5], s[6], s[7], s[8] };
            // A cell of "0" gives null, which leaves this row's drop arrays null.
            short[][] drops = pairs(r[9]);
            if (drops != null) {
                equipIdTable[i] = drops[0];
                equipChanceTable[i] = drops[1];
            }
            drops = pairs(r[10]);
            if (drops != null) {
                itemIdTable[i] = drops[0];
                itemChanceTable[i] = drops[1];
            }
            // Otherwise each '|' group holds one skill id and its use chance.
            skillTable[i] = "0".equals(r[11]) ? null : TextUtil.parseShortGrid(r[11], "|", ",");
            nameTable[i] = r[12];
        }
    }

    /** "编号,几率|编号,几率" -> {编号[], 几率[]}，"0" 为无 */
    private static short[][] pairs(String cell) {
        if ("0".equals(cell)) {
            return null;
        }
        short[][] grid = TextUtil.parseShortGrid(cell, "|", ",");
        // Transposes the grid: "3,100|7,50" becomes {{3,7},{100,50}}.
        short[][] out = new short[2][grid.length];
        for (int i = 0; i < grid.length; i++) {
            out[0][i] = grid[i][0];
            out[1][i] = grid[i][1];
        }
        return out;
    }

    /** 释放怪物表 */
    static void clearAll() {
        ids = null;
        names = null;
        kinds = null;
        faces = null;
        valueTable = null;
        typeTable = null;
        equipIdTable = null;
        equipChanceTable = null;
        itemIdTable = null;
        itemChanceTable = null;
        skillTable = null;
        nameTable = null;
    }

    /** 按编号查表，返回行号，找不到返回 -1 */
    static short findIndex(int id) {
        loadTable();
        return TextUtil.indexOf(ids, id);
    }

    /** 调试战斗：读入三只怪物编号到 point */
    static void load() {
        // Reads the comma-separated "debug" value from the same file, without going through the
        // table.
        point = TextUtil.splitInts(TextUtil.getValue(TextUtil.readText(TABLE_FILE), "debug"), ",");
    }

    /** 怪物攻击的暴击：按 values[13]‰ 的几率，返回加强一半后的伤害，没有暴击返回 0 */
    static int criticalDamage(BattleUnit attacker, int amount) {
        // Rolls a number from 0 to 999 and treats it as a critical hit when the roll is below
        // values[13]. For example, values[13] = 50 gives a 5% chance. A unit without a
        // monsterRecord never lands one.
        if (attacker == null || attacker.monsterRecord == null
                || Math.abs(Game.random.nextInt()) % 1000 >= attacker.monsterRecord.values[13]) {
            return 0;
        }
        // An amount of 10 gives 15. A result of 0 or less is raised to 1, so a critical hit always
        // returns damage.
        int boosted = amount * 3 / 2;
        return boosted > 0 ? boosted : 1;
    }
}
