/**
 * 技能表（/skill/skill.txt）与技能效果表，以及角色身上的一条技能（实例：编号、等级、目标）。
 * 静态部分按技能行号存放：类型、目标类型、施放方式、效果脚本（/skill/<name>.txt）、消耗与威力公式。
 * 实例也用作菜单中的修炼条目（火门）：name、level、materials。
 */
public class SkillData {
    // ---- 技能表 ----
    private static short[] ids;
    /**
     * Parallel per-row arrays, each sized to the row count by load(); a row number from indexOf()
     * indexes every one of them.
     */
    private static String[] names;
    private static String[] descriptions;
    /** 技能种类：1 主动，3 被动 */
    static byte[] types;
    /** 目标类型：1 单体，2 全体 */
    static byte[] targetTypes;
    /** 施放方式：2 在目标中央施放 */
    static byte[] castTypes;
    /** 效果脚本文件名（/skill/<name>.txt），"0" 为无 */
    static String[] scripts;
    /** 每行 {目标 1敌 2己 3被动, 效果 0HP 1MP 其它状态 / 是否重复, 消耗 1MP 2怒气} */
    private static byte[][] infos;
    /** 每行 {基础消耗, 每级增加} */
    static int[][] mpCosts;
    /** 每行 {基础威力%, 每级增加}（辅助技能为固定值） */
    private static int[][] powers;
    /** 学习需要的等级 {学习等级, 每级间隔}、技能书、最高等级 */
    private static short[][] learnLevels;
    /**
     * Skill book item id for the row; 0 or less means no book is needed (see requiredBookId() and
     * refresh()).
     */
    private static short[] bookIds;
    /**
     * Highest level the skill can reach; isMaxLevel() compares the instance level against it.
     */
    private static byte[] maxLevels;
    /** 技能行对应的附加效果编号（0 为无） */
    static byte[] effectIds;

    // ---- 附加效果表（与技能同表，效果编号即技能编号） ----
    /** 效果类型（12、13、20 为特殊） */
    static byte[] effectTypes;
    /** 触发几率 {基础, 每级} */
    static int[][] chances;
    /** 数值 {A基础, A每级, B基础, B每级, 回合基础, 回合每级} */
    static short[][] growthTable;
    /** 怒气变化 */
    static short[][] rageChanges;
    /** 替换的特效图（<gf>.gf），"0" 为无 */
    static String[] gfNames;

    /** refresh() 学会新技能后的提示，显示一次后清空 */
    static String pendingMessage;
    /** learn() 失败的原因 */
    static String learnFailMessage;

    // ---- 实例：一条技能 ----
    short id;
    /**
     * 0 means not yet learned: refresh() only looks at level-0 skills, and requiredLevel() then
     * gives the base learning level.
     */
    byte level;
    /** 本次行动的目标（<10 我方序号，>=10 敌方序号+10） */
    byte[] targetIds;
    /** 1 单体，其它全体 */
    int targetMode;
    /** 提升的消耗类型：0 金钱，其它为材料 */
    byte costType;
    /** 修炼条目名称和所需材料 {物品编号, 数量} */
    String name;
    /**
     * Rows of {item id, count}, removed by upgrade() and listed by describeUpgrade().
     */
    short[][] materials;

    /**
     * Leaves id, level, name and materials at their defaults.
     */
    SkillData() {
    }

    SkillData(short id, byte level) {
        this.id = id;
        this.level = level;
        // 名称（战斗技能列表的行文字）和目标方式取自技能表
        short i = indexOf(id);
        if (i >= 0) {
            this.name = names[i];
            this.targetMode = targetTypes[i];
        }
        // 修炼条目（火门）的名称和材料取自火门表
        if (i < 0 && (i = gateIndex(id)) >= 0) {
            this.name = gateNames[i];
            this.materials = gateMaterials[i];
        }
    }

    // ---- 火门表（/data/firegate.txt）：编号、名称、升级所需材料 ----
    private static short[] gateIds;
    private static String[] gateNames;
    private static short[][][] gateMaterials;

    /** 火门编号 -> 行号，找不到返回 -1 */
    static short gateIndex(int id) {
        // Loaded once; a missing or empty file gives zero-length arrays, and gateIds is then no
        // longer null, so the file is not read again.
        if (gateIds == null) {
            String[][] rows = TextUtil.parseTable(TextUtil.readText("/data/firegate.txt"), "gate:", "end", "#", "\t");
            int n = rows == null ? 0 : rows.length;
            gateIds = new short[n];
            gateNames = new String[n];
            gateMaterials = new short[n][][];
            for (int i = 0; i < n; i++) {
                // Columns are id, name, and a material grid whose rows are split by "|" and whose
                // values are split by ",".
                gateIds[i] = TextUtil.parseId(rows[i][0]);
                gateNames[i] = rows[i][1];
                gateMaterials[i] = TextUtil.parseShortGrid(rows[i][2], "|", ",");
            }
        }
        return TextUtil.indexOf(gateIds, id);
    }

    /** 技能表文件 */
    private static final String TABLE_FILE = "/skill/skill.txt";

    /** 载入技能表（只载一次） */
    private static void load() {
        // Non-null ids marks the table as already loaded, so later calls return at once.
        if (ids != null) {
            return;
        }
        String[][] rows = TextUtil.parseTable(TextUtil.readText(TABLE_FILE), "skill:", "end", "#", "\t");
        // With no rows, every array has length 0.
        int n = rows == null ? 0 : rows.length;
        ids = new short[n];
        names = new String[n];
        descriptions = new String[n];
        types = new byte[n];
        targetTypes = new byte[n];
        castTypes = new byte[n];
        scripts = new String[n];
        infos = new byte[n][];
        mpCosts = new int[n][];
        powers = new int[n][];
        learnLevels = new short[n][];
        bookIds = new short[n];
        maxLevels = new byte[n];
        effectIds = new byte[n];
        effectTypes = new byte[n];
        chances = new int[n][];
        growthTable = new short[n][];
        rageChanges = new short[n][];
        gfNames = new String[n];
        for (int i = 0; i < n; i++) {
            String[] r = rows[i];
            ids[i] = TextUtil.parseId(r[0]);
            names[i] = r[1];
            types[i] = TextUtil.parseByte(r[2]);
            targetTypes[i] = TextUtil.parseByte(r[3]);
            castTypes[i] = TextUtil.parseByte(r[4]);
            scripts[i] = r[5];
            infos[i] = TextUtil.toBytes(TextUtil.splitInts(r[6], ","));
            mpCosts[i] = TextUtil.parseInts(r[7], ",");
            powers[i] = TextUtil.parseInts(r[8], ",");
            learnLevels[i] = TextUtil.splitInts(r[9], ",");
            bookIds[i] = TextUtil.parseId(r[10]);
            maxLevels[i] = TextUtil.parseByte(r[11]);
            effectIds[i] = TextUtil.parseByte(r[12]);
            effectTypes[i] = TextUtil.parseByte(r[13]);
            // A "0" cell means the row has no value and is stored as null, so readers of chances,
            // growthTable and rageChanges must check for null.
            chances[i] = "0".equals(r[14]) ? null : TextUtil.parseInts(r[14], ",");
            growthTable[i] = "0".equals(r[15]) ? null : TextUtil.splitInts(r[15], ",");
            rageChanges[i] = "0".equals(r[16]) ? null : TextUtil.splitInts(r[16], ",");
            gfNames[i] = r[17];
            // The description column is optional and defaults to "".
            descriptions[i] = r.length > 18 ? r[18] : "";
        }
    }

    /** 技能编号 -> 行号，找不到返回 -1 */
    static short indexOf(int id) {
        load();
        return TextUtil.indexOf(ids, id);
    }

    /** 附加效果编号 -> 效果行号，找不到（或 0 无效果）返回 -1 */
    static short rowOf(int effectId) {
        // Effect ids share the skill id space, so a positive id is looked up as a skill row; 0 or
        // less returns -1 without loading the table.
        return effectId > 0 ? indexOf(effectId) : -1;
    }

    /** {作用 1敌 2己 3被动, 效果 0HP 1MP 其它为状态 / 是否重复播放, 消耗 1MP 2怒气} */
    static byte[] getInfo(int id) {
        short i = indexOf(id);
        // An unknown id gets a new zeroed array, so callers read 0 for all three fields. A known
        // id returns the table's own row, so writing to it changes the table.
        return i < 0 ? new byte[3] : infos[i];
    }

    static String getName(int id) {
        short i = indexOf(id);
        return i < 0 ? "" : names[i];
    }

    /** 基础值 + 每级增加 × (等级 - 1) */
    private static int byLevel(int[] row, int level) {
        if (row == null || row.length == 0) {
            return 0;
        }
        // Example: row {20,5} at level 3 gives 20 + 5 × 2 = 30; level 1 or 0 gives 20; a one-value
        // row gives a constant.
        return row[0] + (row.length > 1 && level > 1 ? row[1] * (level - 1) : 0);
    }

    /** 消耗（side 1 我方：仙印减免，2 敌方） */
    static int getCost(BattleUnit unit, int id, int level, int side) {
        short i = indexOf(id);
        if (i < 0) {
            return 0;
        }
        int cost = byLevel(mpCosts[i], level);
        if (side == 1) {
            // Integer percent reduction, e.g. cost 30 with 15% gives 30 − 450/100 = 26; a total
            // over 100% is clamped to 0 below.
            cost -= cost * Talent.sumSkillCostReduce(id) / 100;
        }
        return cost < 0 ? 0 : cost;
    }

    /** 攻击技能的威力：(攻击 + 法攻) × 威力% */
    static int attackPower(BattleUnit unit, int id, int level, int side) {
        short i = indexOf(id);
        if (i < 0) {
            return 0;
        }
        // Example: attack 40 plus magic 20 with row {150,10} at level 2 gives 60 × 160 / 100 = 96.
        // The result is never below 1.
        int power = (unit.getAttackPower() + unit.getMagicPower()) * byLevel(powers[i], level) / 100;
        return power < 1 ? 1 : power;
    }

    /** 辅助技能的数值：固定值 + 法攻的一半 */
    static int supportValue(BattleUnit unit, int id, int level) {
        short i = indexOf(id);
        if (i < 0) {
            return 0;
        }
        // Example: row {50,10} at level 3 with magic 30 gives 70 + 15 = 85.
        return byLevel(powers[i], level) + unit.getMagicPower() / 2;
    }

    /** 辅助技能（状态）持续的回合：3 回合，每 2 级加 1 */
    static byte statusTurns(int id, int level) {
        // Level 1 or 2 gives 3 turns, levels 3–4 give 4, and levels 5–6 give 5.
        return (byte) (3 + (level > 1 ? (level - 1) / 2 : 0));
    }

    static void describe(TextPanel panel, BattleUnit hero, int id) {
        short i = indexOf(id);
        if (i < 0 || panel == null) {
            return;
        }
        panel.addLine(descriptions[i], "|", 0xFFFFFF);
        SkillData skill = find(hero, id);
        // An unlearned skill, or one the hero lacks, shows the level-1 cost.
        int level = skill == null || skill.level <= 0 ? 1 : skill.level;
        // Passive skills (first info value 3) show no cost. A third value of 2 means rage;
        // anything else is shown as mana.
        if (infos[i][0] != 3) {
            panel.addLine(new StringBuffer().append("消耗").append(infos[i][2] == 2 ? "怒气 " : "法力 ")
                    .append(getCost(hero, id, level, 1)).toString(), null, 0xFFFF00);
        }
        if (skill != null && !skill.isMaxLevel()) {
            panel.addLine(new StringBuffer().append("下一级需要等级 ").append(skill.requiredLevel()).toString(), null, 0xFFFFFF);
        }
    }

    /** 队员身上编号为 id 的技能 */
    private static SkillData find(BattleUnit hero, int id) {
        // The loop condition also covers a null hero or skill list, and then the method returns
        // null.
        for (int k = 0; hero != null && hero.skills != null && k < hero.skills.length; k++) {
            if (hero.skills[k] != null && hero.skills[k].id == id) {
                return hero.skills[k];
            }
        }
        return null;
    }

    /** 学习或提升队员第 slot 个技能（用掉技能书），失败时 learnFailMessage 为原因 */
    static boolean learn(BattleUnit hero, int slot) {
        // Cleared first, so a reason from an earlier call is never left behind after success.
        learnFailMessage = null;
        if (hero == null || hero.skills == null || slot < 0 || slot >= hero.skills.length) {
            learnFailMessage = "没有这个技能";
            return false;
        }
        SkillData skill = hero.skills[slot];
        if (skill.isMaxLevel()) {
            learnFailMessage = "已经是最高等级";
            return false;
        }
        // stats[0] is compared as the hero's level here and in refresh(), canUpgrade() and
        // meetsReq().
        if (hero.stats[0] < skill.requiredLevel()) {
            learnFailMessage = new StringBuffer().append("需要等级 ").append(skill.requiredLevel()).toString();
            return false;
        }
        short book = skill.requiredBookId();
        if (book >= 0) {
            if (ItemTable.getCount(book) <= 0) {
                short b = ItemTable.indexOf(book);
                learnFailMessage = new StringBuffer().append("需要").append(b >= 0 ? ItemTable.names[b] : "技能书").toString();
                return false;
            }
            // The book is taken only after the max-level and level checks pass, and just before
            // the level rises.
            ItemTable.removeItem(book, 1);
        }
        skill.level++;
        return true;
    }

    /** 升级后：学会已到等级、不需要技能书的技能，提示写入 pendingMessage（没有学会新技能时为 ""） */
    static void refresh(BattleUnit hero) {
        StringBuffer text = new StringBuffer();
        for (int k = 0; hero != null && hero.skills != null && k < hero.skills.length; k++) {
            SkillData skill = hero.skills[k];
            short i;
            // Skips null entries, skills already learned, ids not in the table, and skills that
            // need a book; i is assigned inside the condition.
            if (skill == null || skill.level > 0 || (i = indexOf(skill.id)) < 0 || bookIds[i] > 0) {
                continue;
            }
            // At level 0, requiredLevel() is the base learning level.
            if (hero.stats[0] >= skill.requiredLevel()) {
                skill.level = 1;
                text.append(hero.name).append("学会了").append(names[i]).append("！");
            }
        }
        // Always overwritten: "" when nothing was learned, otherwise the joined messages for every
        // skill learned in this pass.
        pendingMessage = text.toString();
    }

    /** 预先载入技能脚本 */
    static void preload(int id) {
        short i = indexOf(id);
        if (i >= 0 && !"0".equals(scripts[i])) {
            // Reads /skill/<script>.txt ahead of use; rows whose script is "0" have no file.
            TextUtil.readText(new StringBuffer().append("/skill/").append(scripts[i]).append(".txt").toString());
        }
    }

    /** 战斗菜单中的说明：名称、等级、消耗 */
    String getDescription(BattleUnit unit, boolean full) {
        short i = indexOf(this.id);
        if (i < 0) {
            return "";
        }
        // Example result: "<name> Lv2 消耗法力26", followed by "|" and the description when full is
        // true.
        StringBuffer text = new StringBuffer().append(names[i]).append(" Lv").append(this.level);
        if (infos[i][0] != 3) {
            text.append(" 消耗").append(infos[i][2] == 2 ? "怒气" : "法力").append(getCost(unit, this.id, this.level, 1));
        }
        if (full) {
            text.append("|").append(descriptions[i]);
        }
        return text.toString();
    }

    /** 可以提升：未到最高级、等级已够、有需要的技能书 */
    boolean canUpgrade(BattleUnit hero) {
        short book;
        // Short-circuiting means the book count is checked only after the max-level and hero-level
        // tests pass.
        return !isMaxLevel() && hero.stats[0] >= requiredLevel()
                && ((book = requiredBookId()) < 0 || ItemTable.getCount(book) > 0);
    }

    boolean isMaxLevel() {
        short i = indexOf(this.id);
        // An id missing from the table counts as maxed, so learn(), canUpgrade() and apply() will
        // not raise it.
        return i < 0 || this.level >= maxLevels[i];
    }

    /** 学习（level 0）或提升到下一级需要的等级：学习等级 + 间隔 × 当前等级 */
    short requiredLevel() {
        short i = indexOf(this.id);
        if (i < 0) {
            return 0;
        }
        short[] row = learnLevels[i];
        // Example: row {10,5} gives 10 at level 0, 15 at level 1 and 20 at level 2; a one-value
        // row always gives row[0].
        return (short) (row[0] + (row.length > 1 ? row[1] * this.level : 0));
    }

    /** 需要的技能书编号，-1 为不需要 */
    short requiredBookId() {
        short i = indexOf(this.id);
        // Book ids of 0 or less are reported as -1, meaning no book.
        return i < 0 || bookIds[i] <= 0 ? -1 : bookIds[i];
    }

    /** 修炼条目：用掉材料，提升一级 */
    void upgrade(BattleUnit hero, int index) {
        // Removes each {item id, count} pair, then raises the level by one.
        for (int k = 0; this.materials != null && k < this.materials.length; k++) {
            ItemTable.removeItem(this.materials[k][0], this.materials[k][1]);
        }
        this.level++;
    }

    /** 修炼条目：开启（等级 0 -> 1） */
    void unlock(BattleUnit hero, int index) {
        // Only opens an entry at level 0 or below; an open entry keeps its level.
        if (this.level <= 0) {
            this.level = 1;
        }
    }

    /** 非技能书的提升条件：等级已够 */
    boolean meetsReq(BattleUnit hero) {
        return hero.stats[0] >= requiredLevel();
    }

    String reqText(BattleUnit hero) {
        return new StringBuffer().append("等级 ").append(requiredLevel()).toString();
    }

    /** 提升一级 */
    void apply(BattleUnit hero) {
        // When the hero's level is too low or the skill is maxed, nothing changes and no reason is
        // recorded.
        if (meetsReq(hero) && !isMaxLevel()) {
            this.level++;
        }
    }

    /** 修炼条目：列出所需材料与已有数量 */
    void describeUpgrade(TextPanel panel, BattleUnit hero) {
        for (int k = 0; this.materials != null && k < this.materials.length; k++) {
            short b = ItemTable.indexOf(this.materials[k][0]);
            // Each line reads "<item> have/need", white when the owned count covers the need and
            // red otherwise; "?" stands in for an item id not found in ItemTable.
            panel.addLine(new StringBuffer().append(b >= 0 ? ItemTable.names[b] : "?").append(" ")
                    .append(ItemTable.getCount(this.materials[k][0])).append("/").append(this.materials[k][1]).toString(),
                    null, ItemTable.getCount(this.materials[k][0]) >= this.materials[k][1] ? 0xFFFFFF : 0xFF0000);
        }
    }
}
