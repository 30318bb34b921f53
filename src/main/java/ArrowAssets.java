import javax.microedition.lcdui.Image;

/**
 * Quests and achievements. The table /data/task.txt (block "task:" .. "end", TAB separated rows) holds
 * per quest: id, category (1 main, 2 side, 3-5 achievements), title, description,
 * conditions "offer,phase,repeat" (offer 2 = offered automatically once the story phase is reached,
 * repeat != 0 = may be taken again), goals "kind,target,amount|..." (kind 1 = story phase >= target,
 * kind 2 = carry amount of item target) and rewards "kind,value,count|..." (kind 1 = money value,
 * kind 2 = count of item value, kinds 13/15 = exp/money bonus of value percent once submitted).
 * An instance is a quest the player holds (BattleHelper.tasks): state 1 accepted, 2 done, 3 submitted.
 */
public final class ArrowAssets {

    static int[] ids;
    static int[][] conditions;
    static byte[] accepted;
    static boolean enabled = true;
    static boolean prologueDone;
    static Image[] icons;
    static Image arrow;
    static Image cachedIcon;
    private static byte[] categories;
    private static String[] titles;
    private static String[] descriptions;
    private static int[][][] goals;
    private static int[][][] rewards;

    int taskId;
    int category;
    int state;

    ArrowAssets(int taskId) {
        load();
        this.taskId = taskId;
        short index = indexOf(taskId);
        // An unknown id leaves category 0.
        if (index >= 0) {
            category = categories[index];
        }
        state = 1;
    }

    public static void load() {
        // The table loads once. A missing file still leaves ids as an empty array, so no quest
        // exists.
        if (ids != null) {
            return;
        }
        String[][] rows = TextUtil.parseTable(TextUtil.readText("/data/task.txt"), "task:", "end", "#", "\t");
        int n = rows == null ? 0 : rows.length;
        ids = new int[n];
        conditions = new int[n][];
        categories = new byte[n];
        titles = new String[n];
        descriptions = new String[n];
        goals = new int[n][][];
        rewards = new int[n][][];
        for (int i = 0; i < n; i++) {
            ids[i] = TextUtil.parseInt(rows[i][0]);
            categories[i] = TextUtil.parseByte(rows[i][1]);
            titles[i] = rows[i][2];
            descriptions[i] = rows[i][3];
            conditions[i] = TextUtil.parseInts(rows[i][4], ",");
            // Goal and reward columns are optional; a blank or missing column gives an empty list.
            goals[i] = rows[i].length > 5 && rows[i][5].trim().length() > 0 ? TextUtil.parseIntGrid(rows[i][5], "|", ",") : new int[0][];
            rewards[i] = rows[i].length > 6 && rows[i][6].trim().length() > 0 ? TextUtil.parseIntGrid(rows[i][6], "|", ",") : new int[0][];
        }
    }

    static short indexOf(int id) {
        return TextUtil.indexOf(ids, id);
    }

    /** The quest the player holds with this id, or null. */
    private static ArrowAssets held(int id) {
        for (int i = 0; BattleHelper.tasks != null && i < BattleHelper.tasks.length; i++) {
            if (BattleHelper.tasks[i].taskId == id) {
                return BattleHelper.tasks[i];
            }
        }
        return null;
    }

    /** True if the quest exists, its story phase is reached and the player does not hold it unfinished. */
    public static boolean isAvailable(int id) {
        short index = indexOf(id);
        if (index < 0) {
            return false;
        }
        // Without a phase number in the conditions, the phase is not checked.
        if (conditions[index].length > 1 && BattleHelper.phase < conditions[index][1]) {
            return false;
        }
        ArrowAssets quest = held(id);
        // && binds tighter than ||. A held quest is offered again only once it is submitted (state
        // 3) and has a nonzero repeat flag.
        return quest == null || quest.state == 3 && conditions[index].length > 2 && conditions[index][2] != 0;
    }

    public static void accept(int id) {
        if (indexOf(id) < 0) {
            return;
        }
        if (!TextUtil.contains(accepted, id)) {
            accepted = TextUtil.append(accepted, id);
        }
        ArrowAssets quest = held(id);
        if (quest == null) {
            BattleHelper.tasks = append(BattleHelper.tasks, new ArrowAssets(id));
        } else if (quest.state == 3) {
            quest.state = 1;
        }
    }

    public static void markDone(int id) {
        ArrowAssets quest = held(id);
        if (quest != null && quest.state == 1) {
            quest.state = 2;
        }
    }

    /** Hand the quest in: its goal items are taken, money and items of its rewards given. */
    public static void submit(int id) {
        ArrowAssets quest = held(id);
        short index = indexOf(id);
        // A submitted quest is never paid twice.
        if (quest == null || index < 0 || quest.state == 3) {
            return;
        }
        int[][] items = getGoalPairs(id, 2);
        for (int i = 0; items != null && i < items.length; i++) {
            ItemTable.removeItem(items[i][0], items[i][1]);
        }
        for (int i = 0; i < rewards[index].length; i++) {
            int[] r = rewards[index][i];
            if (r[0] == 1) {
                BattleHelper.addMoney(r[1]);
            } else if (r[0] == 2) {
                // An item reward without a count gives one.
                ItemTable.add(r[1], r.length > 2 ? r[2] : 1);
            }
        }
        quest.state = 3;
    }

    /** {target, amount} of the goals of this kind of quest id, or null. */
    public static int[][] getGoalPairs(int id, int kind) {
        short index = indexOf(id);
        if (index < 0) {
            return null;
        }
        int[][] out = null;
        for (int i = 0; i < goals[index].length; i++) {
            if (goals[index][i][0] == kind) {
                // Stays null when the quest has no goal of this kind.
                out = TextUtil.append(out, new int[] { goals[index][i][1], goals[index][i][2] });
            }
        }
        return out;
    }

    /** Sum of the percent bonuses of this reward kind (13 exp, 15 money) of the submitted quests. */
    public static int getBonus(int kind) {
        int sum = 0;
        for (int q = 0; BattleHelper.tasks != null && q < BattleHelper.tasks.length; q++) {
            short index = indexOf(BattleHelper.tasks[q].taskId);
            // Only submitted quests add their bonus. Two such quests with kind 15 values 10 and 5
            // give 15.
            if (BattleHelper.tasks[q].state == 3 && index >= 0) {
                for (int i = 0; i < rewards[index].length; i++) {
                    if (rewards[index][i][0] == kind) {
                        sum += rewards[index][i][1];
                    }
                }
            }
        }
        return sum;
    }

    public static ArrowAssets[] append(ArrowAssets[] a, ArrowAssets quest) {
        ArrowAssets[] out = new ArrowAssets[a == null ? 1 : a.length + 1];
        if (a != null) {
            System.arraycopy(a, 0, out, 0, a.length);
        }
        out[out.length - 1] = quest;
        return out;
    }

    /** "<name>升到<level>级" for a hero that gained levels. */
    public static String describeLevelUp(BattleUnit unit, byte levels) {
        // Shows the hero's current level, taken from stats[0].
        return unit.name + "升到" + unit.stats[0] + "级";
    }

    public static void applyItem(BattleUnit unit, byte levels, TextPanel panel, int mode) {
        panel.addLine(describeLevelUp(unit, levels), null, 0xFFFFFF);
        panel.endLine();
    }

    /** Let go of an enemy's animation pictures after the battle. */
    public static void release(Object resource) {
        // Without a source the animation draws nothing.
        if (resource instanceof Animation) {
            ((Animation) resource).source = null;
        }
    }

    public String getTitle() {
        short index = indexOf(taskId);
        return index < 0 ? "" : titles[index];
    }

    /** True when every goal is met (state 2 counts as met); consume takes the goal items. */
    public boolean isDone(boolean consume) {
        short index = indexOf(taskId);
        if (index < 0) {
            return false;
        }
        // Done or submitted quests count as met without rechecking the goals, and no items are
        // taken then.
        if (state >= 2) {
            return true;
        }
        for (int i = 0; i < goals[index].length; i++) {
            int[] goal = goals[index][i];
            if (goal[0] == 1 && BattleHelper.phase < goal[1] || goal[0] == 2 && ItemTable.getCount(goal[1]) < goal[2]) {
                return false;
            }
        }
        // Goal items are taken only after every goal has passed, so a partial match takes nothing.
        for (int i = 0; consume && i < goals[index].length; i++) {
            if (goals[index][i][0] == 2) {
                ItemTable.removeItem(goals[index][i][1], goals[index][i][2]);
            }
        }
        return true;
    }

    /** Description, goals with progress, and rewards. */
    public void describe(TextPanel panel) {
        short index = indexOf(taskId);
        if (index < 0) {
            return;
        }
        panel.addLine(descriptions[index], "|", 0xFFFFFF);
        panel.endLine();
        for (int i = 0; i < goals[index].length; i++) {
            int[] goal = goals[index][i];
            short item;
            if (goal[0] == 2 && (item = ItemTable.indexOf(goal[1])) >= 0) {
                // Progress is capped at the required amount: 7 carried of 5 shows "5/5".
                panel.addLine(ItemTable.names[item] + " " + Math.min(ItemTable.getCount(goal[1]), goal[2]) + "/" + goal[2], null, 0xFFFF00);
                panel.endLine();
            }
        }
        for (int i = 0; i < rewards[index].length; i++) {
            int[] r = rewards[index][i];
            short item;
            if (r[0] == 1) {
                panel.addLine("奖励：银两 " + r[1], null, 0x00FF00);
                panel.endLine();
            } else if (r[0] == 2 && (item = ItemTable.indexOf(r[1])) >= 0) {
                panel.addLine("奖励：" + ItemTable.names[item] + " x " + (r.length > 2 ? r[2] : 1), null, 0x00FF00);
                panel.endLine();
            }
        }
    }
}
