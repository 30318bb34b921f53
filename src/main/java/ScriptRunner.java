/*
 * Each scene's events are loaded once for the current phase. trigger() queues events by id, and
 * update() starts the first queued one whenever no script is running. step() runs commands in the
 * same call until one sets suspended, and the scene or update() later calls next() to go on from
 * the following row. update() also ends timed waits and walks a moved actor each frame.
 * checkEvents, checkAreas and checkZones take the hero's rect and start area events, random
 * encounters or monster battles, each only when no script is running.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 脚本执行器：载入场景事件 /bin/s<id>e.txt，逐条执行脚本命令，遇到需要等待的命令就停下，
 * 由 GameScene 等在对话关闭、镜头到位、动画播完、字幕超时等时候调用 next() 继续。
 *
 * 每条命令对应 GameScene 的一个脚本接口（行首为命令，其余为参数，TAB 分隔）：
 * 对话 句子...          多句对话（等待关闭）
 * 选择 问题 n [x y w h] 是/否选择，选“否”跳过其后 n 行（等待关闭）
 * 事件 id               标记事件完成（负数取消）
 * 阶段 n                设置剧情阶段
 * 银两 n / 道具 id 数量 / 装备 id 品质   获得银两、道具、装备
 * 入队 id / 离队 id     角色入队（按主角属性表成为一级队员）、离队
 * 神器 id               获得神器（可在装备页佩戴）
 * 显示 id / 隐藏 id 方式  取消、设置NPC隐藏（方式 1 飞走 2 消失动画 3 立即）
 * 移动 id x y / 朝向 id 方向 / 闪现 id x y 方向   NPC 走到、转向、出现动画后瞬移
 * 镜头 0 x y | 1 id | 2  镜头移到坐标、角色、回到主角（等待到位）
 * 震动 1|0 / 闪屏 颜色 / 黑屏 1|0
 * 字幕 文字 毫秒 / 浮字 文字 毫秒   黑屏字幕、黑屏浮字（等待超时）
 * 黑边 1|0              上下黑边进入、退出（等待）
 * 特效 文件 x y 次数    播放特效动画（等待）
 * 旁白 文字             可跳过的旁白（等待）
 * 故事 n                地图上的故事卷轴 end<n>Story（等待按键）
 * 结局 n 1|2            结局故事，之后回标题(1)或继续游戏(2)
 * 章节 n                章节演出
 * 切换 场景 入口        换场景
 * 飞行 1|0              起飞、降落（等待动作结束）
 * 战斗 敌人id...        固定战斗（等待战斗开始）
 * 遇敌 区域序号         该遇敌区的随机战斗（等待战斗开始）
 * 商店 买道具|卖道具|买装备|卖装备 商店id 标题   NPC商店（等待关闭）
 * 镶嵌                  宝石镶嵌
 * 购买 说明             付费道具（等待购买结束）
 * 菜单 页 [1]           打开菜单某页，1 等待菜单关闭
 * 左软键|右软键|上|下|左|右 提示   等待玩家在菜单中按该键
 * 任务 id / 交任务 id   接受、提交任务
 * 等待 毫秒
 * 锁葫芦 1|0 / 锁键 1|0  禁用紫金葫芦、禁止按键
 *
 * 事件文件 s<id>e.txt：events=id,id 列出事件，每个事件 event<id>: ... event<id>End 内与 r.txt 一样分组
 * （amount=, group<k>: phase= preEvent= ... group<k>End），组内 area=x,y,w,h 与 trigger=1（走入）或 2（在区内按确定键），
 * 以及 script: ... scriptEnd。没有 area 的事件由 trigger(id) 启动：id 等于场景id 的事件在进入场景时执行。
 * 已完成（id 在 BattleHelper.events 中）的事件不再由区域触发。
 */
public final class ScriptRunner
{
    /**
     * Set by the 锁键 command.
     */
    static boolean blockInput;
    /**
     * Filled by loadJumps; each entry's data holds one parsed jump row.
     */
    static ScriptCall[] jumps;
    static boolean jumped;

    /**
     * True while a script executes; the 菜单 command clears it while leaving the script suspended.
     */
    boolean running;
    boolean paused;
    /**
     * Null when idle; the three check methods do nothing while a script is current.
     */
    ScriptCall current;
    /**
     * pendingCall is the last trigger-2 event whose area the hero rect overlapped; hasPending says
     * whether the latest checkEvents found any.
     */
    boolean hasPending;
    ScriptCall pendingCall;

    // 菜单教学：等待的按键、提示文字
    String commandName = "";
    String hintText;
    boolean hintShown;
    boolean awaitMenuClose;

    // 对话时的聚光框
    boolean showFrame;
    boolean showBackground;
    int[] dialogParams;

    // 脚本战斗
    int battleResult;
    boolean healAfter;
    boolean restoreAfter;
    boolean skipFlag;
    boolean hasCamera;
    boolean waiting;
    boolean levelCapPurchased;
    boolean reviveAllPurchased;
    boolean fastMenu;
    boolean enemiesImmortal;
    boolean skipFlash;

    // 选择结果 0:是 1:否
    byte answer;

    /**
     * This scene's events whose group matched the phase at load time.
     */
    private ScriptCall[] events;
    /**
     * Triggered events waiting for the current script to end; update starts them first in, first
     * out.
     */
    private Vector queue = new Vector();
    /**
     * Set by waiting commands to stop step(); only next() clears it.
     */
    private boolean suspended;
    /**
     * Rows to skip after a 选择 when the answer is not 0.
     */
    private int skipRows;
    /**
     * Time for a 等待 to end; 0 means no timed wait.
     */
    private long waitUntil;
    private BattleUnit mover;
    private short moveX;
    private short moveY;
    /**
     * False until the first checkEvents pass completes, so an area the hero already stands in at
     * that point does not count as entered.
     */
    private boolean primed;
    /**
     * -1 until checkAreas has seen a position, so the first call never counts as movement.
     */
    private short lastX = -1;
    private short lastY = -1;

    // ---------------------- 载入 ----------------------

    public final void load(String path, int phase)
    {
        String text = TextUtil.readText(path);
        short[] ids = TextUtil.parseShortArray(text, "events");
        for (int i = 0; ids != null && i < ids.length; i++)
        {
            // Each listed id is looked up as its own section; events with no matching group are
            // skipped. New events are appended to what events already holds.
            String event = TextUtil.section(text, "event" + ids[i] + ":", "event" + ids[i] + "End");
            String group = pickGroup(event, phase);
            if (group == null)
                continue;
            ScriptCall call = new ScriptCall();
            call.eventId = ids[i];
            call.area = TextUtil.parseShortArray(group, "area");
            call.mode = TextUtil.getByte(group, "trigger");
            call.script = TextUtil.getScript(group, "script:", "scriptEnd", null);
            events = append(events, call);
        }
    }

    private static ScriptCall[] append(ScriptCall[] calls, ScriptCall call)
    {
        ScriptCall[] grown = new ScriptCall[calls == null ? 1 : calls.length + 1];
        if (calls != null)
            System.arraycopy(calls, 0, grown, 0, calls.length);
        grown[grown.length - 1] = call;
        return grown;
    }

    // 与 r.txt 相同：先找阶段相符的组，再找不限阶段的组，前置事件都要满足
    static String pickGroup(String text, int phase)
    {
        if (text == null)
            return null;
        // Two passes: pass 0 accepts only groups whose phase list contains the phase, pass 1 only
        // groups without a phase list. With phase 4, a group with phase=1,3-5 wins in pass 0
        // before any unphased group is considered.
        byte count = TextUtil.getByte(text, "amount");
        for (int pass = 0; pass < 2; pass++)
        {
            for (int k = 1; k <= count; k++)
            {
                String group = TextUtil.section(text, "group" + k + ":", "group" + k + "End");
                if (group == null)
                    continue;
                short[] phases = readShorts(group, "phase");
                // A list of just 0 counts as no phase restriction.
                if (phases != null && phases.length == 1 && phases[0] == 0)
                    phases = null;
                if (pass == 0 ? phases == null || !TextUtil.contains(phases, phase) : phases != null)
                    continue;
                // The first group that passes its phase test and whose preEvent list holds is
                // used.
                if (eventsMet(TextUtil.getInts(group, "preEvent")))
                    return group;
            }
        }
        return null;
    }

    static boolean eventsMet(int[] preEvents)
    {
        // Positive ids must be done and negative ids must not be: preEvent=12,-15 needs event 12
        // done and event 15 not done. An empty list passes.
        for (int j = 0; preEvents != null && j < preEvents.length; j++)
        {
            if (preEvents[j] > 0 && !TextUtil.contains(BattleHelper.events, preEvents[j]))
                return false;
            if (preEvents[j] < 0 && TextUtil.contains(BattleHelper.events, -preEvents[j]))
                return false;
        }
        return true;
    }

    // 数字列表，可写区间，如 phase=1,3-5
    static short[] readShorts(String text, String key)
    {
        String[] parts = TextUtil.split(TextUtil.getValue(text, key), ",");
        short[] result = null;
        for (int i = 0; parts != null && i < parts.length; i++)
        {
            // The dash is searched from index 1, so a leading minus is not a range: "3-5" gives 3,
            // 4, 5 and "-2" gives -2.
            int dash = parts[i].indexOf('-', 1);
            if (dash > 0)
            {
                for (int v = TextUtil.parseInt(parts[i].substring(0, dash)); v <= TextUtil.parseInt(parts[i].substring(dash + 1)); v++)
                    result = TextUtil.append(result, v);
            }
            else
                result = TextUtil.append(result, TextUtil.parseInt(parts[i]));
        }
        return result;
    }

    // 跳转表 /bin/jump.txt：jump<k>=场景,镜头方式,参数,参数
    static void loadJumps()
    {
        String text = TextUtil.readText("/bin/jump.txt");
        short[] data;
        // Reads jump1, jump2, … until a key is missing, so a gap in the numbering ends the list.
        for (int k = 1; (data = TextUtil.parseShortArray(text, "jump" + k)) != null; k++)
        {
            ScriptCall jump = new ScriptCall();
            jump.data = data;
            jumps = append(jumps, jump);
        }
    }

    // 启动事件 id（进入场景时为场景id，跳转时为跳转序号）；角色尚未建好，先排队
    public final void trigger(int id)
    {
        for (int i = 0; events != null && i < events.length; i++)
        {
            // Several events may share one id; each with a script is queued once, and completed
            // events are not filtered here.
            if (events[i].eventId == id && events[i].script != null && !queue.contains(events[i]))
                queue.addElement(events[i]);
        }
    }

    // ---------------------- 执行 ----------------------

    public final void run(ScriptCall call)
    {
        // Ignores null or script-less calls. pc is reset so an event can run again, and commands
        // start executing at once, in this call, up to the first wait.
        if (call == null || call.script == null)
            return;
        current = call;
        call.pc = 0;
        running = true;
        suspended = false;
        hasPending = false;
        step();
    }

    // 继续执行；没有脚本或脚本并未等待时什么也不做
    public final void next(int reason)
    {
        // Does nothing unless a script is suspended, so extra calls are harmless.
        if (current == null || !suspended)
            return;
        suspended = false;
        running = true;
        waiting = false;
        commandName = "";
        hintShown = false;
        // After a 选择, answer 0 continues with the next row; any other answer skips skipRows rows.
        // For 选择 q 2 answered 1, the next two rows are skipped.
        if (skipRows > 0)
        {
            if (answer != 0)
                current.pc += skipRows;
            skipRows = 0;
        }
        step();
    }

    private void step()
    {
        // Commands that do not wait run back to back in this loop; the first that sets suspended
        // ends it, and running past the last row finishes the script.
        while (current != null && !suspended)
        {
            if (current.pc >= current.script.length)
            {
                finish();
                return;
            }
            // pc moves past the row before it runs, so a resumed script continues after the
            // waiting command; null or empty rows are skipped.
            String[] row = current.script[current.pc++];
            if (row != null && row.length > 0)
                command(row);
        }
    }

    private void finish()
    {
        // The speaker stops talking and gets back its saved direction; -1 means no direction was
        // saved.
        BattleUnit speaker = current.speaker;
        current = null;
        running = false;
        hintText = null;
        showFrame = false;
        dialogParams = null;
        if (speaker != null)
        {
            speaker.talking = false;
            if (speaker.savedDirection >= 0)
                speaker.face(speaker.savedDirection);
            speaker.savedDirection = -1;
        }
    }

    /**
     * Missing columns give def: 道具 with only an id adds 1 item.
     */
    private static int arg(String[] row, int i, int def)
    {
        return i < row.length ? TextUtil.parseInt(row[i]) : def;
    }

    private void command(String[] row)
    {
        GameScene scene = Game.instance.scene;
        String c = row[0].trim();
        if (c.equals("对话"))
        {
            suspended = true;
            scene.showDialogList(row, 1);
        }
        else if (c.equals("选择"))
        {
            // The dialog line is the question, "2" and, when the row has seven columns, columns
            // 3–6 as the box values.
            String[] line = row.length >= 7 ? new String[] { row[1], "2", row[3], row[4], row[5], row[6] } : new String[] { row[1], "2" };
            skipRows = arg(row, 2, 0);
            answer = 0;
            suspended = true;
            scene.showDialog(line, 0);
            // Read after showDialog, so it reflects dialogParams as left by that call.
            showFrame = dialogParams != null;
        }
        else if (c.equals("事件"))
        {
            // A positive id is added once; a negative id removes every copy of its absolute value;
            // 0 does nothing.
            int id = arg(row, 1, 0);
            if (id > 0 && !TextUtil.contains(BattleHelper.events, id))
                BattleHelper.events = TextUtil.append(BattleHelper.events, id);
            else if (id < 0)
            {
                int[] rest = null;
                for (int i = 0; BattleHelper.events != null && i < BattleHelper.events.length; i++)
                    if (BattleHelper.events[i] != -id)
                        rest = TextUtil.append(rest, BattleHelper.events[i]);
                BattleHelper.events = rest;
            }
        }
        else if (c.equals("阶段"))
            BattleHelper.phase = arg(row, 1, 0);
        else if (c.equals("银两"))
        {
            BattleHelper.addMoney(arg(row, 1, 0));
            Game.instance.showMessage("获得<1>银两" + arg(row, 1, 0) + "</>", (byte) 0, 0);
        }
        else if (c.equals("道具"))
        {
            ItemTable.load();
            // Unknown item ids are skipped with no message.
            short index = ItemTable.indexOf(arg(row, 1, 0));
            if (index >= 0)
            {
                ItemTable.add(arg(row, 1, 0), arg(row, 2, 1));
                Game.instance.showMessage("获得<1>" + ItemTable.names[index] + "</>" + arg(row, 2, 1) + "个", (byte) 0, 0);
            }
        }
        else if (c.equals("装备"))
        {
            Equipment.loadData();
            short index = Equipment.indexOf(arg(row, 1, 0));
            if (index >= 0)
            {
                // Quality defaults to -1 when the column is absent.
                BattleHelper.addEquipment(new Equipment((short) arg(row, 1, 0), (short) arg(row, 2, -1)));
                Game.instance.showMessage("获得<1>" + Equipment.names[index] + "</>", (byte) 0, 0);
            }
        }
        else if (c.equals("入队"))
        {
            BattleUnit unit = scene.findActor((short) arg(row, 1, 0));
            // Only an actor on the map that has not joined yet. The NPC is replaced by a level-one
            // hero at the same spot, who follows and is appended to the party.
            if (unit != null && !TextUtil.contains(BattleHelper.joinedRoles, unit.id))
            {
                BattleHelper.joinedRoles = TextUtil.append(BattleHelper.joinedRoles, unit.id);
                // the NPC leaves the map: a hero of the hero table walks on in its place
                BattleUnit hero = BattleHelper.levelOneHero(unit.id);
                hero.moveTo(unit.x, unit.y);
                hero.follow = true;
                scene.spriteManager.remove(unit);
                scene.spriteManager.add(hero);
                scene.spriteManager.compact();
                BattleHelper.party = BattleHelper.appendUnit(BattleHelper.party, hero);
                BattleHelper.updateFollowers();
            }
        }
        else if (c.equals("神器"))
        {
            short index = Talent.findIndex(arg(row, 1, 0));
            if (index >= 0)
            {
                Talent.artifacts[index].active = true;
                Game.instance.showMessage("获得神器<1>" + Talent.artifacts[index].name + "</>", (byte) 0, 0);
            }
        }
        else if (c.equals("离队"))
        {
            short id = (short) arg(row, 1, 0);
            BattleHelper.joinedRoles = TextUtil.remove(BattleHelper.joinedRoles, id);
            BattleUnit[] rest = null;
            for (int i = 0; BattleHelper.party != null && i < BattleHelper.party.length; i++)
            {
                // Index 0 is always kept; other party members with the id stop following and leave
                // the map.
                if (i == 0 || BattleHelper.party[i].id != id)
                    rest = BattleHelper.appendUnit(rest, BattleHelper.party[i]);
                else
                {
                    BattleHelper.party[i].follow = false;
                    scene.spriteManager.remove(BattleHelper.party[i]);
                    scene.spriteManager.compact();
                }
            }
            BattleHelper.party = rest;
        }
        else if (c.equals("显示"))
        {
            // Suspends; the script stays stopped until something calls next().
            suspended = true;
            scene.clearFlag(arg(row, 1, 0));
        }
        else if (c.equals("隐藏"))
        {
            suspended = true;
            scene.despawnActor((short) arg(row, 1, 0), arg(row, 2, 3));
        }
        else if (c.equals("移动"))
        {
            // With an unknown actor nothing waits and the script runs on; otherwise update() walks
            // the actor and resumes at arrival.
            if ((mover = scene.findActor((short) arg(row, 1, 0))) != null)
            {
                moveX = (short) arg(row, 2, 0);
                moveY = (short) arg(row, 3, 0);
                suspended = true;
            }
        }
        else if (c.equals("朝向"))
        {
            BattleUnit unit = scene.findActor((short) arg(row, 1, 0));
            if (unit != null)
                unit.face(arg(row, 2, 0));
        }
        else if (c.equals("闪现"))
        {
            BattleUnit unit = scene.findActor((short) arg(row, 1, 0));
            if (unit != null)
            {
                // Actor id, target x, y and direction are kept for when the appear animation ends;
                // execute() then places the actor and resumes.
                scene.pendingScript = new short[] { unit.id, (short) arg(row, 2, 0), (short) arg(row, 3, 0), (short) arg(row, 4, 0), 0, 0 };
                scene.appearAnim = new Animation();
                scene.appearAnim.load("/sys/appear.av", "/sys/pics", 0);
                scene.appearAnim.setPosition(unit.x, unit.y);
                scene.hasCutscene = true;
                scene.cutsceneRunning = true;
                scene.appearing = true;
                suspended = true;
            }
        }
        else if (c.equals("镜头"))
        {
            // Mode defaults to 2 (back to the hero). Mode 1 with an unknown actor returns without
            // suspending, so the script continues.
            int how = arg(row, 1, 2);
            if (how == 0)
            {
                scene.focusX = (short) arg(row, 2, 0);
                scene.focusY = (short) arg(row, 3, 0);
            }
            else if (how == 1 && (scene.cameraTarget = scene.findActor((short) arg(row, 2, 0))) == null)
                return;
            scene.cameraMode = (byte) how;
            scene.hasCameraTarget = how != 2;
            scene.cameraFree = false;
            suspended = true;
        }
        else if (c.equals("震动"))
            scene.shaking = arg(row, 1, 1) == 1;
        else if (c.equals("闪屏"))
        {
            scene.flashColor = arg(row, 1, 0xFFFFFF);
            scene.flashActive = true;
        }
        else if (c.equals("黑屏"))
            scene.mapDark = arg(row, 1, 1) == 1;
        else if (c.equals("字幕"))
        {
            scene.subtitleText = row[1];
            // Duration defaults to 1500 ms.
            scene.subtitleDuration = arg(row, 2, 1500);
            scene.subtitleStart = System.currentTimeMillis();
            suspended = true;
            scene.blackOut = true;
        }
        else if (c.equals("浮字"))
        {
            scene.captionText = row[1];
            scene.captionDuration = arg(row, 2, 1500);
            scene.captionStart = System.currentTimeMillis();
            suspended = true;
            scene.showingCaption = true;
        }
        else if (c.equals("黑边"))
        {
            // The shared slow limit and step are set before the bars fade in (1) or out (0).
            GameScene.slowLimit = 40;
            GameScene.slowStep = 4;
            if (arg(row, 1, 1) == 1)
            {
                GameScene.slowMode = true;
                GameScene.fadeIn = true;
            }
            else
                GameScene.fadeOut = true;
            suspended = true;
        }
        else if (c.equals("特效"))
        {
            Animation anim = new Animation();
            anim.load(row[1], "pics", 0);
            anim.setPosition(arg(row, 2, 0), arg(row, 3, 0));
            // Loop counts and animations are appended in parallel; the count defaults to 1.
            scene.effectLoops = TextUtil.append(scene.effectLoops, arg(row, 4, 1));
            scene.effectAnims = HudRenderer.appendAnimation(scene.effectAnims, anim);
            suspended = true;
        }
        else if (c.equals("旁白"))
        {
            suspended = true;
            // Centred, one line height plus 4 px above the bottom edge.
            scene.showSkipPrompt(row[1], Game.instance.screenWidth / 2, Game.instance.screenHeight - TextUtil.lineHeight - 4, 0xFFFFFF, null);
        }
        else if (c.equals("故事"))
        {
            scene.chapterNo = (byte) arg(row, 1, 1);
            scene.loadStory();
            scene.storyTop = 0;
            suspended = true;
            scene.storyOpen = true;
        }
        else if (c.equals("结局"))
        {
            scene.chapterNo = (byte) arg(row, 1, 1);
            scene.choiceResult = (byte) arg(row, 2, 1);
            scene.loadStory();
            // Does not suspend; the scene switches to mode 3 with the story loaded.
            scene.mode = 3;
        }
        else if (c.equals("章节"))
            scene.loadChapter((byte) arg(row, 1, 1));
        else if (c.equals("切换"))
        {
            suspended = true;
            scene.changeScene((short) arg(row, 1, 0), (byte) arg(row, 2, 1));
        }
        else if (c.equals("飞行"))
        {
            BattleUnit hero = BattleHelper.party[0];
            // Only acts when the flying state would change; otherwise it returns without
            // suspending, so the script does not wait for a move that never starts.
            if (arg(row, 1, 1) == 1 && !GameScene.flying)
                hero.takeOff(hero.x, hero.y, hero.direction);
            else if (arg(row, 1, 1) == 0 && GameScene.flying)
            {
                // Landing restarts the hero's action 9 from frame 0 and waits for it to finish.
                hero.anim.setAction(9);
                hero.anim.setFrame(0);
                GameScene.landing = true;
            }
            else
                return;
            suspended = true;
        }
        else if (c.equals("战斗"))
        {
            // waiting marks a script battle; next() clears it on resume.
            waiting = true;
            suspended = true;
            scene.startBattleAt(row, 1);
        }
        else if (c.equals("遇敌"))
        {
            scene.encounterIndex = (byte) arg(row, 1, 0);
            scene.focusUnit = null;
            waiting = true;
            suspended = true;
            scene.startBattle();
        }
        else if (c.equals("商店"))
        {
            suspended = true;
            scene.openTradeMenu(row[1], arg(row, 2, 1), row.length > 3 ? row[3] : null, (byte) 0);
        }
        else if (c.equals("镶嵌"))
            scene.openGemInlay();
        else if (c.equals("购买"))
        {
            suspended = true;
            scene.showStore(ItemShop.itemTable[22][0], row[1], 2, 0, (byte) 0, (byte) 1);
        }
        else if (c.equals("菜单"))
        {
            // Opens the page; only a second argument of 1 makes the script wait, with running
            // cleared until the menu closes.
            SceneSwitcher.open(arg(row, 1, 1));
            if (arg(row, 2, 0) == 1)
            {
                awaitMenuClose = true;
                running = false;
                suspended = true;
            }
        }
        else if (c.equals("左软键") || c.equals("右软键") || c.equals("上") || c.equals("下") || c.equals("左") || c.equals("右"))
        {
            // Waits for the named key, with an optional hint; next() clears both.
            commandName = c;
            hintText = row.length > 1 ? row[1] : null;
            hintShown = hintText != null;
            suspended = true;
        }
        else if (c.equals("任务"))
            scene.acceptTask(arg(row, 1, 0));
        else if (c.equals("交任务"))
            ArrowAssets.submit(arg(row, 1, 0));
        else if (c.equals("等待"))
        {
            // Defaults to 500 ms; update() resumes once the time has passed.
            waitUntil = System.currentTimeMillis() + arg(row, 1, 500);
            suspended = true;
        }
        else if (c.equals("锁葫芦"))
            GameScene.noTeleport = arg(row, 1, 1) == 1;
        else if (c.equals("锁键"))
            blockInput = arg(row, 1, 1) == 1;
    }

    // 出现动画、镜头到位后：角色瞬移到目标位置
    public final void execute(short id, short x, short y, short direction, short extra)
    {
        // Clears the cutscene and camera flags before placing the actor and resuming the script.
        Game.instance.scene.hasCutscene = false;
        Game.instance.scene.cutsceneRunning = false;
        Game.instance.scene.hasCameraTarget = false;
        placeActor(id, x, y, direction, extra);
        next(0);
    }

    // 把角色放到 x,y 并转向
    static void placeActor(short id, short x, short y, short direction, short extra)
    {
        BattleUnit unit = Game.instance.scene.findActor(id);
        if (unit != null)
        {
            unit.moveTo(x, y);
            unit.face(direction);
        }
    }

    // ---------------------- 每帧 ----------------------

    public final void update()
    {
        // At most one queued event starts per frame, and only when idle.
        if (current == null && queue.size() > 0)
        {
            ScriptCall call = (ScriptCall) queue.elementAt(0);
            queue.removeElementAt(0);
            run(call);
        }
        if (waitUntil > 0 && System.currentTimeMillis() >= waitUntil)
        {
            waitUntil = 0;
            next(0);
        }
        if (mover != null)
        {
            // Each axis moves at most speed pixels per frame (2 when speed is 0), facing along the
            // larger gap: from (10,10) to (15,40) at speed 4 it faces 4 and reaches (14,14), then
            // (15,18).
            int dx = moveX - mover.x;
            int dy = moveY - mover.y;
            int s = mover.speed > 0 ? mover.speed : 2;
            if (Math.abs(dx) > Math.abs(dy))
                mover.face(dx < 0 ? 6 : 7);
            else if (dy != 0)
                mover.face(dy < 0 ? 5 : 4);
            // The clamp lets the last step land exactly on the target, so the equality test below
            // is reached.
            mover.moveTo(mover.x + (dx > s ? s : dx < -s ? -s : dx), mover.y + (dy > s ? s : dy < -s ? -s : dy));
            mover.nextFrame(true);
            if (mover.x == moveX && mover.y == moveY)
            {
                // On arrival, direction % 4 maps the walking directions 4–7 onto 0–3 before the
                // script resumes.
                mover.face(mover.direction % 4);
                mover = null;
                next(0);
            }
        }
    }

    // 接触或按确定键触发的事件
    public final void checkEvents(short[] rect)
    {
        if (current != null || rect == null)
            return;
        boolean found = false;
        for (int i = 0; events != null && i < events.length; i++)
        {
            ScriptCall e = events[i];
            // Events without an area, or already completed, are never started here.
            if (e.area == null || TextUtil.contains(BattleHelper.events, e.eventId))
                continue;
            boolean in = TextUtil.intersects(rect[0], rect[1], rect[2], rect[3], e.area[0], e.area[1], e.area[2], e.area[3]);
            if (e.mode == 1)
            {
                // Trigger 1 fires on the frame the rect enters the area, not while it stays
                // inside; returning straight away leaves primed and hasPending unchanged that
                // frame.
                boolean entered = in && !e.inside && primed;
                e.inside = in;
                if (entered)
                {
                    run(e);
                    return;
                }
            }
            else if (e.mode == 2 && in)
            {
                // For trigger 2, the last overlapping event in list order is kept for the confirm
                // key.
                found = true;
                pendingCall = e;
            }
        }
        primed = true;
        hasPending = found;
    }

    // 遇敌区：主角在区内走动时随机遇敌
    public final void checkAreas(short[] rect)
    {
        GameScene scene = Game.instance.scene;
        if (current != null || rect == null || GameScene.flying)
            return;
        // Encounters are only rolled when the rect's x or y changed since the last call.
        boolean moved = lastX >= 0 && (rect[0] != lastX || rect[1] != lastY);
        lastX = rect[0];
        lastY = rect[1];
        for (int i = 0; moved && scene.encounterAreas != null && i < scene.encounterAreas.length; i++)
        {
            short[] a = scene.encounterAreas[i];
            if (a != null && TextUtil.intersects(rect[0], rect[1], rect[2], rect[3], a[0], a[1], a[2], a[3])
                    && Math.abs(Game.random.nextInt()) % 100 < 3)
            {
                scene.encounterIndex = (byte) i;
                scene.focusUnit = null;
                scene.startBattle();
                return;
            }
        }
    }

    // 地图上的怪物：碰到主角即开战，战后移除
    public final void checkZones(short[] rect)
    {
        GameScene scene = Game.instance.scene;
        if (current != null || rect == null || GameScene.flying || scene.spriteManager == null || scene.spriteManager.sprites == null)
            return;
        for (int i = 0; i < scene.spriteManager.sprites.length; i++)
        {
            Bubble b = scene.spriteManager.sprites[i];
            // Only sprites of type 1 whose kind is 3 and that are not yet removed count as map
            // monsters.
            if (b == null || b.type != 1 || ((BattleUnit) b).kind != 3 || ((BattleUnit) b).status == BattleUnit.statusRemoved)
                continue;
            short[] r = b.getRect(1);
            if (r != null && TextUtil.intersects(rect[0], rect[1], rect[2], rect[3], r[0], r[1], r[2], r[3]))
            {
                scene.focusUnit = (BattleUnit) b;
                // Marked removed before the battle starts, so the same monster cannot start a
                // second one.
                scene.focusUnit.status = BattleUnit.statusRemoved;
                scene.encounterIndex = -1;
                scene.startBattle();
                return;
            }
        }
    }

    // 查看地图时标出出口等接触事件
    public final void paint(Graphics g)
    {
        // Outlines only trigger-1 areas, such as exits.
        g.setColor(0xFFFF00);
        for (int i = 0; events != null && i < events.length; i++)
        {
            if (events[i].area != null && events[i].mode == 1)
                g.drawRect(events[i].area[0], events[i].area[1], events[i].area[2], events[i].area[3]);
        }
    }

    public final void paintDebug(Graphics g)
    {
        // Outlines every event area and labels it with its event id.
        g.setColor(0xFF00FF);
        for (int i = 0; events != null && i < events.length; i++)
        {
            if (events[i].area != null)
            {
                g.drawRect(events[i].area[0], events[i].area[1], events[i].area[2], events[i].area[3]);
                g.drawString(String.valueOf(events[i].eventId), events[i].area[0] + 1, events[i].area[1] + 1, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
