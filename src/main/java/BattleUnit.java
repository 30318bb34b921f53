/*
 * One class serves as map actor, party member and battle unit. On the map, walk, trail, wander and
 * patrol move the unit, mostly through step, which tests the moved foot rectangle against the
 * scene's tiles and sprites. The flash, vanish and bounce updaters drive effectTimer, which paint
 * reads to skip frames or lift the sprite. Numeric stats are computed on every call: a non-null
 * monsterRecord supplies fixed values; otherwise the hero table row for roleId, loaded from
 * /data/hero.txt on first use, is combined with equipment and artifact bonuses. refresh fills in a
 * member's missing head, animation, skills and fire gates from that table and caps HP and MP.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 角色：地图上的主角、NPC、怪物（kind 1 主角, 2 NPC, 3 地图怪物），菜单中的队员，战斗中的单位。
 * 主角的数值在 stats 中，战斗中的怪物数值在 monsterRecord（怪物记录 Checkpoint）中。
 */
public class BattleUnit extends Bubble {
    // ---- 状态编号（buff/debuff 数组下标） ----
    static final int STATUS_POISON = 0;
    static final int STATUS_SLEEP = 1;
    static final int STATUS_STUN = 2;
    static final int STATUS_SILENCE = 3;
    static final int STATUS_BURN = 4;
    static final int STATUS_FREEZE = 5;
    static final int STATUS_CHARMED = 6;
    static final int STATUS_SEAL = 7;
    static final int STATUS_GUARD = 8;
    /** 最后一个状态编号（数组长度为 LAST_STATUS + 1） */
    static final int LAST_STATUS = 8;
    /** 战斗动画中受伤、倒下的动作 */
    static final int ANIM_HURT = 4;
    static final int ANIM_DEAD = 5;
    /** 地图怪物被消灭后的状态 */
    static final byte statusRemoved = 1;

    /** 属性名：0 生命 1 法力 2 攻击 3 防御 4 速度 5 暴击 6 闪避 7 法攻 8 法防 9 幸运 */
    static String[] attributeNames = { "生命", "法力", "攻击", "防御", "速度", "暴击", "闪避", "法攻", "法防", "幸运" };
    /** 装备排序所按的属性名（Draw.sortMode 0..6 依次按 attributeNames 0..6 排序） */
    static String[] sortNames = { "生命", "法力", "攻击", "防御", "速度", "暴击", "闪避" };

    // ---- 地图 ----
    short id;
    /** 1 主角, 2 NPC, 3 地图怪物；战斗中为怪物种类 */
    byte kind;
    String name;
    byte speed;
    boolean passThrough;
    boolean visible = true;
    boolean walks;
    boolean autoPlay;
    boolean flashing;
    boolean vanishing;
    boolean bouncing;
    boolean airborne;
    boolean invincible;
    boolean fighter;
    boolean follow;
    boolean talking;
    /** 随机走动范围 {x, y, w, h} */
    short[] walkArea;
    /** 地图怪物：遇敌的怪物编号 */
    short[] enemyIds;
    /** 地图怪物：各编号的出现几率 */
    short[] enemyProbs;
    /** 对话前的朝向，-1 为无 */
    byte savedDirection = -1;
    /** 地图怪物的状态（statusRemoved 为已消灭） */
    byte status;
    /** 1 为自动播放动作 */
    byte animMode;
    /** {循环, 剩余次数} */
    byte[] actionLoop = new byte[2];
    Animation anim;
    /** 静态图片角色 */
    private Image image;

    // ---- 队员 ----
    /** [0] 等级 [1] 经验 [2] 升级经验 [3] HP [4] HP上限 [5] MP [6] MP上限 [7] 攻击 [8] 防御 [9] 速度 [10] 暴击
     *  [11] 闪避 [12] 法攻 [13] 法防 [34] 怒气 */
    int[] stats;
    short roleId;
    byte artifactId;
    boolean active;
    boolean unlocked;
    Equipment[] equipment;
    /** 已学技能 */
    SkillData[] skills;
    /** 火门（修炼条目） */
    SkillData[] fireGates;
    String animPath;
    int actionIndex;
    int frameIndex;
    boolean showing;
    String pendingMessage;
    /** 主角已完成（队伍模式下不被换下） */
    boolean completed;

    // ---- 战斗 ----
    /** 怪物记录 */
    Checkpoint monsterRecord;
    /** 头像、面部图的编号（怪物为怪物编号） */
    int unitId;
    Image headImage;
    /** 行动：0 攻击, 1 技能, 2 物品, 6 混乱 */
    int action;
    /** 自动战斗记住的指令：1 攻击, 2 技能, 5 物品 */
    int command;
    byte[] targetIds;
    SkillData skill;
    short skillId;
    SkillData[] activeSkills;
    ItemTable item;
    int offsetX;
    int offsetY;
    short width;
    int height;
    int depthOffset;
    short[] buffValues;
    short[] statuses;
    short[] debuffValues;
    short[] debuffTurns;
    Animation[] buffAnims;
    Animation[] debuffAnims;
    Animation[] hitEffects;
    boolean defeated;
    boolean missed;
    boolean hasFx;
    Animation hitFx;
    boolean actedFlag;
    boolean actionDone;
    short skillMenuIndex;
    short itemMenuIndex;
    long startTime;
    int elapsed;
    int duration;
    int baseDelay;
    Image turnIcon;
    int ready;
    int stunned;
    int hitFlag;
    long animTimer;
    int currentFrame;
    int baseFrame;
    int facing;
    int flip;
    int pose;
    boolean dead;
    boolean guarded;
    boolean charged;
    byte lastCommand;
    int actionStep;
    Object actionType;
    Object target;
    Object actionData;
    Object actionPartner;
    Object hitState;
    Object coords;
    Object deathEffect;
    Object statusList;
    Object resource;
    Object spriteData;

    // ---- 主角属性表（/data/hero.txt） ----
    private static short[] heroRoles;
    private static byte[] heroHeads;
    private static String[] heroAnims;
    /** 每行：生命, 每级生命, 法力, 每级法力, 攻击, 每级攻击, 防御, 每级防御, 速度, 每级速度, 暴击‰, 闪避‰,
     *  法攻, 每级法攻, 法防, 每级法防 */
    private static short[][] heroGrowth;
    private static short[][] heroSkills;
    /** 火门编号（/data/firegate.txt）与火门是否一开始就开启 */
    private static short[][] heroGates;
    private static boolean[] heroGatesOpen;

    /** 行走计数、特效计数 */
    private int moveSteps;
    /**
     * One counter shared by the flash, vanish and bounce effects; each updater resets it to 0 when
     * its effect ends. moveSteps above is positive while roaming steps remain and negative while a
     * pause lasts.
     */
    private int effectTimer;

    BattleUnit() {
    }

    BattleUnit(Animation anim) {
        this.anim = anim;
        this.type = 1;
        // Sizes the unit from its animation at once, so body and foot rectangles use the real
        // frame size.
        resetBounds();
    }

    BattleUnit(Image image, String path) {
        this.image = image;
        this.type = 1;
        if (image != null) {
            this.width = (short) image.getWidth();
            this.height = image.getHeight();
        }
    }

    /** 主角属性表中的行号，-1 为没有 */
    private static short heroIndex(int roleId) {
        // The table is read only on the first call and cached in the static arrays; each later
        // call just looks up roleId in heroRoles.
        if (heroRoles == null) {
            String[][] rows = TextUtil.parseTable(TextUtil.readText("/data/hero.txt"), "hero:", "end", "#", "\t");
            int n = rows == null ? 0 : rows.length;
            heroRoles = new short[n];
            heroHeads = new byte[n];
            heroAnims = new String[n];
            heroGrowth = new short[n][];
            heroSkills = new short[n][];
            heroGates = new short[n][];
            heroGatesOpen = new boolean[n];
            for (int i = 0; i < n; i++) {
                heroRoles[i] = TextUtil.parseId(rows[i][0]);
                heroHeads[i] = TextUtil.parseByte(rows[i][1]);
                heroAnims[i] = rows[i][2];
                heroGrowth[i] = TextUtil.splitInts(rows[i][3], ",");
                // A cell of "0" in the skill or gate column stores null, which refresh reads as
                // nothing to create.
                heroSkills[i] = "0".equals(rows[i][4]) ? null : TextUtil.splitInts(rows[i][4], ",");
                heroGates[i] = "0".equals(rows[i][5]) ? null : TextUtil.splitInts(rows[i][5], ",");
                heroGatesOpen[i] = "1".equals(rows[i][6]);
            }
        }
        return TextUtil.indexOf(heroRoles, roleId);
    }

    /** 主角第 k 项基础属性：基础值 + 每级增加 × (等级 - 1) */
    private int growth(int k) {
        short row = heroIndex(this.roleId);
        // A missing row or one that is too short yields 0 instead of failing.
        if (row < 0 || heroGrowth[row] == null || heroGrowth[row].length <= k) {
            return 0;
        }
        int value = heroGrowth[row][k];
        // Columns 10 and 11 (crit and dodge) have no per-level column after them, so they never
        // grow; any other column with base 100 and 12 per level gives 100 + 12 * 4 = 148 at level
        // 5.
        if (k + 1 < heroGrowth[row].length && k != 10 && k != 11) {
            value += heroGrowth[row][k + 1] * (this.stats[0] - 1);
        }
        return value;
    }

    /** 装备的第 attr 项属性加成（Equipment.getHpBonus..getDodgeBonus） */
    private int equipBonus(int attr) {
        int sum = 0;
        for (int i = 0; this.equipment != null && i < this.equipment.length; i++) {
            Equipment e = this.equipment[i];
            // Empty slots and equipment with an id of 0 or less add nothing.
            if (e == null || e.equipId <= 0) {
                continue;
            }
            switch (attr) {
            case 0: sum += e.getHpBonus(); break;
            case 1: sum += e.getMpBonus(); break;
            case 2: sum += e.getAttackBonus(); break;
            case 3: sum += e.getDefenseBonus(); break;
            case 4: sum += e.getSpeedBonus(); break;
            case 5: sum += e.getHitBonus(); break;
            // Any attr from 6 upward sums the dodge bonus.
            default: sum += e.getDodgeBonus(); break;
            }
        }
        return sum;
    }

    /** 佩戴仙印的第 attr 项属性加成 */
    private int artifactBonus(int attr) {
        short index;
        // The checks short-circuit, so no artifact, no artifact table or an unknown index each
        // give a bonus of 0.
        if (this.artifactId <= 0 || Talent.artifacts == null || (index = Talent.findIndex(this.artifactId)) < 0
                || index >= Talent.artifacts.length || Talent.artifacts[index] == null) {
            return 0;
        }
        Talent t = Talent.artifacts[index];
        switch (attr) {
        case 0: return t.hp;
        case 1: return t.mp;
        case 2: return t.attack;
        case 3: return t.defense;
        case 4: return t.speed;
        case 5: return t.hit;
        default: return t.dodge;
        }
    }

    /** 主角属性：基础 + 装备 + 仙印 */
    private int heroStat(int attr, int k) {
        // attr picks the equipment and artifact bonus and k picks the growth column; for example,
        // maxHp uses attr 0 with column 0, and speed uses attr 4 with column 8.
        return growth(k) + equipBonus(attr) + artifactBonus(attr);
    }

    // ---- 数值（怪物取自 monsterRecord.values） ----
    int maxHp() {
        // A monster's numbers come straight from its record; a hero's are recomputed from the
        // table and current gear on every call, so an equipment change takes effect at once.
        return this.monsterRecord != null ? this.monsterRecord.values[1] : heroStat(0, 0);
    }

    int maxMp() {
        return this.monsterRecord != null ? this.monsterRecord.values[3] : heroStat(1, 2);
    }

    int maxEnergy() {
        return 100;
    }

    int getAttackPower() {
        return this.monsterRecord != null ? this.monsterRecord.values[4] : heroStat(2, 4);
    }

    int getDefense() {
        return this.monsterRecord != null ? this.monsterRecord.values[5] : heroStat(3, 6);
    }

    int getSpeed() {
        return this.monsterRecord != null ? this.monsterRecord.values[6] : heroStat(4, 8);
    }

    /** 暴击率‰ */
    int getCritRate() {
        return this.monsterRecord != null ? this.monsterRecord.values[13] : heroStat(5, 10);
    }

    /** 闪避率‰ */
    int getDodge() {
        return this.monsterRecord != null ? this.monsterRecord.values[12] : heroStat(6, 11);
    }

    int getMagicPower() {
        // A hero's magic attack and magic defence come from growth alone, without equipment or
        // artifact bonuses.
        return this.monsterRecord != null ? this.monsterRecord.values[10] : growth(12);
    }

    int getMagicDefense() {
        return this.monsterRecord != null ? this.monsterRecord.values[11] : growth(14);
    }

    /** 进入战斗前清除上一场的战斗状态 */
    void initStats() {
        // Buff and status arrays are left null until something creates them again, and visible is
        // restored so a unit hidden in the last battle shows again.
        this.buffValues = null;
        this.statuses = null;
        this.debuffValues = null;
        this.debuffTurns = null;
        this.startTime = 0L;
        this.elapsed = 0;
        this.duration = 0;
        this.baseDelay = 0;
        this.actedFlag = false;
        this.defeated = false;
        this.missed = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.visible = true;
    }

    void setFrame(int frame) {
        if (this.anim != null) {
            this.anim.setFrame(frame);
        }
    }

    /** 受到攻击前：清除上次的闪避结果 */
    void prepare() {
        this.missed = false;
    }

    /** 在 (x + offsetX, y + offsetY) 画出（战斗、菜单） */
    void draw(Graphics g) {
        if (!this.visible) {
            return;
        }
        if (this.anim != null) {
            this.anim.paint(g, this.x + this.offsetX, this.y + this.offsetY);
        } else if (this.image != null) {
            g.drawImage(this.image, this.x + this.offsetX, this.y + this.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    void drawDebug(Graphics g) {
        short[] r = bodyRect();
        g.setColor(0xFF0000);
        g.drawRect(r[0] + this.offsetX, r[1] + this.offsetY, r[2], r[3]);
    }

    // ---- 地图 ----
    /** 回到初始状态：站立、停止特效 */
    void init() {
        this.moveSteps = 0;
        this.effectTimer = 0;
        this.flashing = false;
        this.vanishing = false;
        this.bouncing = false;
        this.talking = false;
        this.offsetY = 0;
        setPose(0);
    }

    void moveTo(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    /** 转向：0下 1上 2左 3右（站立），4-7 同方向的行走动作；正朝该方向行走时不打断行走动作 */
    void face(int direction) {
        this.direction = (byte) direction;
        int action;
        // Keeps a running walk animation: facing 2 while action 6 plays leaves action 6, but
        // facing 2 from standing action 0 switches to action 2.
        if (this.anim != null && (action = this.anim.getAction()) != direction && !(direction < 4 && action == direction + 4)) {
            this.anim.setAction(direction);
        }
    }

    /** 停止走动，站立 */
    void stop() {
        this.moveSteps = 0;
        setPose(0);
    }

    /** 向当前方向走 speed 像素；碰到障碍则不动，返回是否移动了 */
    private boolean step(int dir) {
        int dx = 0;
        int dy = 0;
        if (dir == 0) {
            dy = this.speed;
        } else if (dir == 1) {
            dy = -this.speed;
        } else if (dir == 2) {
            dx = -this.speed;
        } else {
            // Any direction other than 0, 1 or 2 moves right.
            dx = this.speed;
        }
        // Tests the foot rectangle moved by the step, not the whole body; a passThrough unit moves
        // even into blocked areas.
        short[] r = getRect(1);
        r[0] += dx;
        r[1] += dy;
        if (!this.passThrough && collides(r, null)) {
            return false;
        }
        moveTo(this.x + dx, this.y + dy);
        return true;
    }

    /** 主角按方向键走一步 */
    void walk() {
        // Walking directions 4 to 7 map back to 0 to 3; the frame still advances and followers
        // still update when the step is blocked.
        int dir = this.direction % 4;
        if (this.anim != null && this.anim.getAction() != dir + 4) {
            this.anim.setAction(dir + 4);
        }
        step(dir);
        nextFrame(true);
        BattleHelper.updateFollowers();
    }

    /** 队员：离前一人超过 20 像素时向他走一步（不受阻挡） */
    void trail(BattleUnit lead) {
        int dx = lead.x - this.x;
        int dy = lead.y - this.y;
        // Uses Manhattan distance, so a member within 20 pixels of the leader stays put.
        if (Math.abs(dx) + Math.abs(dy) <= 20) {
            return;
        }
        // The larger axis decides the facing, and each axis then moves at most the leader's speed:
        // dx 30 and dy -5 at speed 4 face right and move by (+4, -4), with no collision test.
        int dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 3 : 2) : (dy > 0 ? 0 : 1);
        face(dir);
        if (this.anim != null && this.anim.getAction() != dir + 4) {
            this.anim.setAction(dir + 4);
        }
        moveTo(this.x + Math.max(-lead.speed, Math.min(lead.speed, dx)), this.y + Math.max(-lead.speed, Math.min(lead.speed, dy)));
        nextFrame(true);
    }

    /** 在 walkArea 中随机走动（NPC），对话时不动 */
    void wander() {
        if (!this.talking) {
            roam();
        }
    }

    /** 地图怪物在活动区中随机走动，被消灭后不动 */
    void patrol() {
        if (this.status != statusRemoved) {
            roam();
        }
    }

    private void roam() {
        if (!this.walks || this.walkArea == null) {
            return;
        }
        // moveSteps acts as a small state machine: 0 means choose again, a positive count is steps
        // left to walk, and a negative count is frames left to pause.
        if (this.moveSteps == 0) {
            int r = Math.abs(Game.random.nextInt()) % 6;
            // A remainder of 4 or 5 starts a pause of 8 to 23 frames; 0 to 3 faces that way and
            // walks 8 to 23 steps.
            if (r >= 4) {
                this.moveSteps = -(8 + Math.abs(Game.random.nextInt()) % 16);
                setPose(0);
                return;
            }
            face(r);
            this.moveSteps = 8 + Math.abs(Game.random.nextInt()) % 16;
        }
        if (this.moveSteps < 0) {
            this.moveSteps++;
            return;
        }
        this.moveSteps--;
        int dir = this.direction % 4;
        short oldX = this.x;
        short oldY = this.y;
        // A blocked step leaves the position unchanged, and a step out of walkArea is undone by
        // restoring the saved coordinates; either way the walk ends and the unit stands.
        if (!step(dir) || !inArea()) {
            moveTo(oldX, oldY);
            this.moveSteps = 0;
            setPose(0);
            return;
        }
        if (this.anim != null && this.anim.getAction() != dir + 4) {
            this.anim.setAction(dir + 4);
        }
        nextFrame(true);
    }

    private boolean inArea() {
        // An area with fewer than four numbers sets no limit; otherwise both edges count as
        // inside.
        return this.walkArea.length < 4
                || this.x >= this.walkArea[0] && this.x <= this.walkArea[0] + this.walkArea[2]
                && this.y >= this.walkArea[1] && this.y <= this.walkArea[1] + this.walkArea[3];
    }

    void nextFrame(boolean loop) {
        if (this.anim != null) {
            this.anim.step(loop);
        }
    }

    /** 动作：0 站立，1 行走（按当前方向） */
    void setPose(int pose) {
        // The direction is reduced to 0..3 first, so standing uses actions 0 to 3 and walking
        // (pose 1) uses actions 4 to 7.
        this.direction = (byte) (this.direction % 4);
        if (this.anim != null) {
            int action = pose * 4 + this.direction;
            if (this.anim.getAction() != action) {
                this.anim.setAction(action);
            }
        }
    }

    /** 起飞：换上飞行动画，不受障碍阻挡 */
    void takeOff(short x, short y, int direction) {
        GameScene.flying = true;
        GameScene.takingOff = true;
        // passThrough makes step skip the collision test while flying; land clears it again.
        this.passThrough = true;
        GameScene.setupPlayerSprites(x, y, direction);
        if (this.anim != null) {
            this.anim.setAction(8);
        }
    }

    /** 降落：换回步行动画 */
    void land(short x, short y, int direction) {
        GameScene.flying = false;
        this.airborne = false;
        this.passThrough = false;
        GameScene.setupPlayerSprites(x, y, direction);
    }

    /** 刷新：按（新载入的）动画重算身体大小；队员按主角属性表补上头像、动画、技能、火门，HP/MP 不超过上限 */
    void refresh() {
        resetBounds();
        // Units without stats, and monsters, only get their size updated.
        if (this.stats == null || this.monsterRecord != null) {
            return;
        }
        short row = heroIndex(this.roleId);
        if (row >= 0) {
            // Only gaps are filled: a head, animation path, skill list or gate list that is
            // already set is kept.
            if (this.unitId == 0) {
                this.unitId = heroHeads[row];
            }
            if (this.animPath == null) {
                this.animPath = heroAnims[row];
            }
            if (this.skills == null && heroSkills[row] != null) {
                this.skills = new SkillData[heroSkills[row].length];
                for (int i = 0; i < this.skills.length; i++) {
                    this.skills[i] = new SkillData(heroSkills[row][i], (byte) 0);
                }
            }
            // 火门：开启时第一重为 1 级，其余待升级前一重时开启
            if (this.fireGates == null && heroGates[row] != null) {
                this.fireGates = new SkillData[heroGates[row].length];
                for (int i = 0; i < this.fireGates.length; i++) {
                    this.fireGates[i] = new SkillData(heroGates[row][i], (byte) 0);
                }
                this.unlocked = heroGatesOpen[row];
                if (this.unlocked) {
                    this.fireGates[0].level = 1;
                }
            }
        }
        // Clamps current HP and MP once table and gear are known; HP 200 with a maximum of 180
        // becomes 180.
        if (this.stats[3] > maxHp()) {
            this.stats[3] = maxHp();
        }
        if (this.stats[5] > maxMp()) {
            this.stats[5] = maxMp();
        }
    }

    /** 按动画第一帧的身体矩形设定宽高 */
    void resetBounds() {
        short[] r;
        // Width and height stay unchanged when there is no animation or no frame data.
        if (this.anim != null && (r = this.anim.getFrameData(2)) != null) {
            this.width = r[2];
            this.height = r[3];
        }
    }

    /** 矩形是否碰到不可通行的图块或对象 */
    boolean collides(short[] rect, Object ignore) {
        GameScene scene = Game.instance != null ? Game.instance.scene : null;
        // Without a running scene nothing blocks.
        if (scene == null) {
            return false;
        }
        if (scene.mapView != null && scene.mapView.blocked(rect[0], rect[1], rect[2], rect[3])) {
            return true;
        }
        // Map tiles are tested first, then the scene's sprites, with this unit passed along to the
        // sprite test.
        return scene.spriteManager != null && scene.spriteManager.blocked(rect, this);
    }

    /** 身体矩形 {x, y, w, h}（脚下中心点为底边中点） */
    short[] bodyRect() {
        int w = this.width > 0 ? this.width : 24;
        int h = this.height > 0 ? this.height : 40;
        // Units with no size use 24 x 40: a unit at (100, 200) gets {88, 160, 24, 40}.
        return new short[] { (short) (this.x - w / 2), (short) (this.y - h), (short) w, (short) h };
    }

    short[] getRect(int which) {
        if (which == 1) {
            // The foot rectangle is two thirds of the body width and 8 pixels high, starting 6
            // above the foot point; width 30 gives {x - 10, y - 6, 20, 8}.
            int w = this.width > 0 ? this.width * 2 / 3 : 16;
            return new short[] { (short) (this.x - w / 2), (short) (this.y - 6), (short) w, 8 };
        }
        return bodyRect();
    }

    /** 闪烁 24 帧 */
    void updateFlash() {
        if (++this.effectTimer >= 24) {
            this.effectTimer = 0;
            this.flashing = false;
        }
    }

    /** 渐隐 16 帧后隐藏 */
    void updateVanish() {
        if (++this.effectTimer >= 16) {
            this.effectTimer = 0;
            this.vanishing = false;
            this.visible = false;
        }
    }

    /** 跳动 16 帧 */
    void updateBounce() {
        this.effectTimer++;
        // Over 16 frames the offsets run -2, -4, -6, -8, -6, -4, -2, 0 twice, so the unit hops up
        // to 8 pixels twice and lands back at 0.
        this.offsetY = -((this.effectTimer % 8) < 4 ? this.effectTimer % 4 : 4 - this.effectTimer % 4) * 2;
        if (this.effectTimer >= 16) {
            this.effectTimer = 0;
            this.offsetY = 0;
            this.bouncing = false;
        }
    }

    /** 地图上画出（cameraX/cameraY 为镜头左上角的地图坐标） */
    void paint(Graphics g, int cameraX, int cameraY) {
        if (!this.visible || this.removed) {
            return;
        }
        // While flashing, timer values with the 2-bit set (2, 3, 6, 7 ...) are skipped, so the
        // unit blinks in 4-frame cycles; while vanishing, every odd frame is skipped.
        if (this.flashing && (this.effectTimer & 2) != 0 || this.vanishing && (this.effectTimer & 1) != 0) {
            return;
        }
        int sx = this.x - cameraX;
        // Screen position is map position minus camera, plus the bounce offset.
        int sy = this.y - cameraY + this.offsetY;
        if (this.anim != null) {
            this.anim.paint(g, sx, sy);
        } else if (this.image != null) {
            // Type 2 images are anchored by their top-left corner; all others stand on the foot
            // point.
            if (this.type == 2) {
                g.drawImage(this.image, sx, sy, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.image, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
}
