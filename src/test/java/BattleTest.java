/*
 * Drives whole battles through GameScene's own paint and keyPressed, so the map-to-battle
 * hand-off, the command wheel and the victory and defeat screens are exercised together. Each test
 * starts a new game with WorldTest's set-up. It then either starts a scripted battle with fight,
 * or rolls an encounter with startBattle. It feeds key codes and frames while polling the static
 * BattleScreen.battleMode. The mode numbers the tests wait on are 1 (gauges running, nobody
 * ready), 2 (hero's command wheel), 3 (an action playing), 4 (enemy's turn), 5 (victory), 6
 * (defeat) and 10 (the chest). Much of the state lives in static fields of BattleHelper,
 * BattleScreen, Game and ItemTable, so newGame resets the random seed and speedBonus first.
 * System.err is captured for the whole class, and the @After check fails any test whose frames
 * printed an exception.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The battle, started from the map the way GameScene starts it and driven through GameScene's paint and keys. */
public class BattleTest
{
    static Graphics g;
    /**
     * Set by newGame and kept for the test; battle is only filled in once fight has seen the
     * battle load.
     */
    GameScene scene;
    BattleScreen battle;
    BattleUnit hero;

    /**
     * Runs once per class, and the static errors buffer already exists by then because static
     * field initialisers run at class initialisation. With autoflush on, each print reaches the
     * buffer at once.
     */
    @BeforeClass
    public static void device()
    {
        WorldTest.device();
        g = WorldTest.g;
        System.setErr(new java.io.PrintStream(errors, true));
    }

    // paintScene and GameScene.paint catch and print what goes wrong in a frame: a test fails on any of it
    static final java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();

    @After
    public void noErrorPrinted()
    {
        // Read and reset before asserting, so text printed in one test can never fail the next
        // one, even when this test fails.
        String printed = errors.toString();
        errors.reset();
        assertFalse(printed, printed.indexOf("Exception") >= 0);
    }

    // a new game on its first map: WorldTest's set-up
    @Before
    public void newGame() throws Exception
    {
        // A fixed seed makes every roll repeat between runs. speedBonus goes back to 0 because
        // fight and several tests leave it at 4000.
        Game.random = new Random(7);
        BattleHelper.speedBonus = 0;
        WorldTest world = new WorldTest();
        world.newGame();
        scene = world.scene;
        hero = BattleHelper.party[0];
    }

    /**
     * Each frame raises the shared frame counter by one and paints once, so n frames move
     * frameCount by exactly n.
     */
    void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            Game.instance.frameCount++;
            scene.paint(g);
        }
    }

    // frames until the battle reaches mode (at most n frames)
    boolean until(int mode, int n) throws Exception
    {
        // The 2 ms sleep lets wall-clock time pass between frames, since the gauges compare
        // startTime and duration in milliseconds. The result tells whether the mode was reached
        // before the n frames ran out.
        for (int i = 0; i < n && BattleScreen.battleMode != mode; i++)
        {
            frames(1);
            Thread.sleep(2);
        }
        return BattleScreen.battleMode == mode;
    }

    // a scripted battle against the given enemy ids; returns once it is loaded
    void fight(String ids) throws Exception
    {
        BattleHelper.speedBonus = 4000; // every unit's turn comes at once (delay 1 ms)
        // The ids become arguments after a leading command word, and startBattleAt is told they
        // begin at index 1. For example, "1,2" gives {"战斗","1","2"}.
        String[] args = ("战斗," + ids).split(",");
        scene.startBattleAt(args, 1);
        // subState 2 is the battle state of the scene; up to 50 frames are allowed for the
        // hand-off.
        for (int i = 0; i < 50 && scene.subState != 2; i++)
            frames(1);
        assertEquals("battle", 2, scene.subState);
        battle = scene.fightScene;
        // Only sleeps, painting nothing, for up to 500 × 10 ms until BattleScreen reports state 1
        // (loaded).
        for (int i = 0; i < 500 && battle.state != 1; i++)
            Thread.sleep(10);
        assertEquals("loaded", 1, battle.state);
    }

    /**
     * Looks the name up on BattleScreen itself, whatever o's class is. getDeclaredField finds only
     * fields declared on that exact class, so this is meant for BattleScreen's private fields.
     */
    static Object field(Object o, String name) throws Exception
    {
        Field f = BattleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        // Unlike field, this uses o's runtime class, so it works on Talent and other objects whose
        // own class declares the field.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    // the text a TextPanel holds
    static String text(TextPanel panel) throws Exception
    {
        // Only items that are Object[] with a String in slot 0 contribute; any other item is
        // skipped, and an empty panel gives "".
        Field f = TextPanel.class.getDeclaredField("items");
        f.setAccessible(true);
        java.util.Vector items = (java.util.Vector) f.get(panel);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < items.size(); i++)
            if (items.elementAt(i) instanceof Object[] && ((Object[]) items.elementAt(i))[0] instanceof String)
                b.append((String) ((Object[]) items.elementAt(i))[0]);
        return b.toString();
    }

    void key(int k)
    {
        // One frame after the key lets the scene act on it before the test looks at the state.
        scene.keyPressed(k);
        frames(1);
    }

    // the hero's command wheel comes up
    void heroTurn() throws Exception
    {
        // Waits up to 200 frames for mode 2, then checks that the unit holding the wheel is the
        // party's first hero.
        assertTrue("the hero's turn", until(2, 200));
        assertSame(hero, battle.activeUnit);
    }

    // frames until the current action is over and the next unit may act
    void settle() throws Exception
    {
        // Stops in any mode where no action is playing: idle gauges, the wheel, victory or defeat.
        // Gives up after 400 frames so a stuck battle still ends the test.
        for (int i = 0; i < 400 && BattleScreen.battleMode != 1 && BattleScreen.battleMode != 2
                && BattleScreen.battleMode != 5 && BattleScreen.battleMode != 6; i++)
            frames(1);
    }

    @Test
    public void battleLoadsEnemiesAndPositions() throws Exception
    {
        fight("1,2");
        assertEquals(2, battle.enemyUnits.length);
        assertEquals(1, battle.playerUnits.length);
        // /data/bpos.txt amount2 for enemies, amount1 for the team
        assertEquals(70, battle.enemyUnits[0].x);
        assertEquals(195, battle.enemyUnits[1].y);
        assertEquals(180, hero.x);
        // monsterRecord.id follows the order of the ids given to fight.
        assertEquals(1, battle.enemyUnits[0].monsterRecord.id);
        assertEquals(2, battle.enemyUnits[1].monsterRecord.id);
        // values[0] is current HP and values[1] its maximum, as the later tests use them.
        assertTrue("at full HP", battle.enemyUnits[1].monsterRecord.values[0] == battle.enemyUnits[1].monsterRecord.values[1]
                && battle.enemyUnits[1].monsterRecord.values[0] > 0);
        assertNotNull(battle.enemyUnits[0].anim);
        assertEquals(1, BattleScreen.battleMode);
    }

    @Test
    public void anEncounterTrimsTheRollToTheScenesCount() throws Exception
    {
        Game.random = new Random() { public int nextInt() { return 0; } }; // the lowest rolls: both of area 0's ids come up
        scene.encounterIndex = 0; // as the encounter area (or the script's 遇敌) sets it
        scene.focusUnit = null;
        // With focusUnit cleared, startBattle takes its enemies from the roll for encounterIndex
        // instead of from a script.
        scene.startBattle();
        for (int i = 0; i < 50 && scene.subState != 2; i++)
            frames(1);
        battle = scene.fightScene;
        for (int i = 0; i < 500 && battle.state != 1; i++)
            Thread.sleep(10);
        assertEquals("青石村's count (level 1)", 1, battle.enemyUnits.length);
        assertEquals("the first id of the roll", 1, battle.enemyUnits[0].monsterRecord.id);
    }

    @Test
    public void turnOrderFollowsTheTimeGauge() throws Exception
    {
        fight("1");
        BattleHelper.speedBonus = 0;
        // Zeroed start times with no bonus: one frame later nobody is ready, and the hero's wait
        // is recomputed from speed. For example, speed 50 gives 4000 − 200 = 3800 ms.
        hero.startTime = battle.enemyUnits[0].startTime = 0;
        frames(1);
        assertEquals("nobody is ready yet", 1, BattleScreen.battleMode);
        assertEquals("the wait: 4000 ms less 4 per point of speed", 4000 - 4 * hero.getSpeed(), hero.duration);
        BattleHelper.speedBonus = 4000;
        // With the bonus back at 4000 and fresh start times, both gauges fill in the same frame,
        // and the wheel must go to the hero.
        hero.startTime = battle.enemyUnits[0].startTime = 0;
        heroTurn();                  // every gauge is full at once: heroes come first
        // Fire picks the default slot (plain attack), and fire again confirms its default target.
        key(8);
        key(8);
        BattleHelper.speedBonus = 0; // the hero's next wait is long (not 1 ms, which a busy machine can pass at once)
        settle();
        // Runs until either the wheel returns or the enemy's turn begins; the assertion requires
        // the enemy's.
        for (int i = 0; i < 200 && BattleScreen.battleMode != 2 && BattleScreen.battleMode != 4; i++)
            frames(1);
        assertEquals("the hero's gauge starts again: the enemy's turn comes next", 4, BattleScreen.battleMode);
        BattleHelper.speedBonus = 4000;
        // Restarting only the hero's gauge under the big bonus brings his turn straight back after
        // the enemy acts.
        hero.startTime = 0;
        settle();
        heroTurn();
    }

    @Test
    public void heroAttacksTheChosenEnemy() throws Exception
    {
        fight("1,1");
        // The maximum HP is taken before any hit, so both enemies can be compared against it
        // afterwards.
        int full = battle.enemyUnits[0].monsterRecord.values[1];
        heroTurn();
        key(8);                      // 普通攻击 (slot 1)
        assertEquals(2, BattleScreen.commandStep);
        key(6);                      // the second enemy
        // Moving right changes the target, and the second enemy is held as target id 11.
        assertEquals(11, battle.activeUnit.targetIds[0]);
        boolean number = false;
        key(8);
        assertEquals(3, BattleScreen.battleMode);
        for (int i = 0; i < 400 && BattleScreen.battleMode == 3; i++)
        {
            frames(1);
            // The damage number exists only for some frames, so the check runs on every frame
            // while mode 3 lasts.
            number |= field(battle, "hitNumbers") != null;
        }
        assertTrue("a damage number showed", number);
        assertEquals(full, battle.enemyUnits[0].monsterRecord.values[0]);
        assertTrue(battle.enemyUnits[1].monsterRecord.values[0] < full);
    }

    @Test
    public void heroCastsASkillAndSpendsMp() throws Exception
    {
        fight("2,2");
        int full = battle.enemyUnits[0].monsterRecord.values[1];
        heroTurn();
        // MP is filled once the wheel is up, so the skill's cost can always be paid.
        hero.stats[5] = hero.maxMp();
        int mp = hero.stats[5];
        key(6);                      // wheel to slot 2: 技能
        assertEquals(2, BattleScreen.selectedCommand);
        key(8);
        assertEquals(1, BattleScreen.commandStep);
        assertTrue("the skill list", battle.menu.size() > 0);
        SkillData skill = battle.menu.getSelectedSkill();
        assertEquals("the row shows the skill's name", "剑气", skill.name);
        key(8);
        assertEquals(2, BattleScreen.commandStep);
        key(6);                      // 剑气 hits one enemy: the second
        key(8);
        settle();
        // The expected spend comes from the same SkillData.getCost call, for the selected skill's
        // id and level.
        assertEquals(mp - SkillData.getCost(hero, skill.id, skill.level, 1), hero.stats[5]);
        assertEquals(full, battle.enemyUnits[0].monsterRecord.values[0]);
        assertTrue(battle.enemyUnits[1].monsterRecord.values[0] < full);
    }

    @Test
    public void enemySkillPoisonsTheHero() throws Exception
    {
        fight("2");
        BattleUnit enemy = battle.enemyUnits[0];
        // A single skill entry, with 100 MP in values[2] to pay for it, so the enemy's skill
        // choice is fixed and affordable.
        enemy.monsterRecord.skillChances = new short[][] { { 12, 100 } };
        enemy.monsterRecord.values[2] = 100;
        // Auto battle lets the hero's turns pass without keys while the loop waits for the enemy.
        battle.autoBattle = true;
        // Full HP keeps the hero alive long enough for the poison to land.
        hero.stats[3] = hero.maxHp();
        boolean poisoned = false;
        // Ends as soon as poison shows on the hero, or on defeat, or after 3000 frames.
        for (int i = 0; i < 3000 && !poisoned && BattleScreen.battleMode != 6; i++)
        {
            frames(1);
            poisoned = hero.debuffTurns != null && hero.debuffTurns[BattleUnit.STATUS_POISON] > 0;
        }
        assertTrue("毒牙 left the hero poisoned", poisoned);
        assertTrue("the poison takes HP each turn", hero.debuffValues[BattleUnit.STATUS_POISON] < 0);
        assertTrue("the enemy spent MP", enemy.monsterRecord.values[2] < 100);
    }

    @Test
    public void aNewStatusKeepsTheOnesBeforeIt() throws Exception
    {
        // A private static method, so it is invoked with a null receiver. Its arguments are unit,
        // status index, value and turns.
        java.lang.reflect.Method set = BattleScreen.class.getDeclaredMethod("setBuffLevels", BattleUnit.class, int.class, int.class, int.class);
        set.setAccessible(true);
        // Four statuses are applied one after another; the assertions check that the first ones
        // are still there after the later ones.
        set.invoke(null, hero, BattleUnit.STATUS_POISON, -5, 3);
        set.invoke(null, hero, BattleUnit.STATUS_STUN, 0, 2);
        set.invoke(null, hero, 4, 10, 3);
        set.invoke(null, hero, BattleUnit.LAST_STATUS, 0, 2);
        assertEquals(3, hero.debuffTurns[BattleUnit.STATUS_POISON]);
        assertEquals(-5, hero.debuffValues[BattleUnit.STATUS_POISON]);
        assertEquals(2, hero.debuffTurns[BattleUnit.STATUS_STUN]);
        // Status index 4 is recorded in buffValues and statuses, not in the debuff arrays used for
        // poison and stun.
        assertEquals(10, hero.buffValues[4]);
        assertEquals(3, hero.statuses[4]);
    }

    @Test
    public void aFallenHeroGetsOneReviveRollWhileTheGaugesRun() throws Exception
    {
        // A second hero keeps the battle going when the first falls; with a lone hero at 0 HP the
        // battle turns to defeat, as the last tests show.
        BattleHelper.party = new BattleUnit[] { hero, BattleHelper.levelOneHero(7) };
        Talent art = Talent.artifacts[0];
        art.enabled = true;
        set(art, "types", new short[] { hero.roleId });
        set(art, "reviveRate", new Short((short) 1)); // a roll of 0 or 1 in 100
        fight("1");
        // The hero falls before any frame, so each of the 300 frames is a chance for another
        // revive roll.
        hero.stats[3] = 0;
        BattleUnit[] waiting = { battle.playerUnits[1], battle.enemyUnits[0] };
        for (int i = 0; i < waiting.length; i++)
        {
            waiting[i].startTime = System.currentTimeMillis();
            waiting[i].duration = Integer.MAX_VALUE; // the gauges never fill: the battle idles in mode 1
        }
        frames(300);
        assertEquals(1, BattleScreen.battleMode);
        assertEquals("one roll, and it failed", 0, hero.stats[3]);
    }

    @Test
    public void onlyAWornArtifactRegenerates() throws Exception
    {
        // The artifact belonging to the hero's role, so it counts for him whenever it is enabled.
        Talent art = Talent.artifacts[Talent.findIndex(hero.roleId)];
        set(art, "hpRegen", new Short((short) 10));
        set(art, "mpRegen", new Short((short) 10));
        art.enabled = false;
        // While disabled, the artifact adds nothing to either sum, even with both regen values
        // set.
        assertEquals(0, Talent.sumHpRegen(hero) + Talent.sumMpRegen(hero));
        art.enabled = true;
        assertEquals(10, Talent.sumHpRegen(hero));
        assertEquals(10, Talent.sumMpRegen(hero));
    }

    @Test
    public void attackAfterBackingOutOfASkillIsAnAttack() throws Exception
    {
        fight("1");
        heroTurn();
        hero.stats[5] = hero.maxMp();
        int mp = hero.stats[5];
        // The wheel moves right to the skill slot, fire opens the list, and fire again picks the
        // skill and moves on to its target.
        key(6);                      // 技能 -> 剑气 -> its target, then back twice to the wheel
        key(8);
        key(8);
        key(Keys.backKey);
        key(Keys.backKey);
        assertEquals(0, BattleScreen.commandStep);
        // Moving left from the skill slot brings the wheel back to the plain attack.
        key(2);                      // slot 1: 普通攻击
        key(8);
        key(8);
        settle();
        assertEquals("no MP spent", mp, hero.stats[5]);
    }

    @Test
    public void heroUsesAnItem() throws Exception
    {
        ItemTable.add(1, 2);         // 金创药 heals 100
        fight("1");
        heroTurn();
        hero.stats[3] = 10;
        for (int i = 0; i < 4; i++)
            key(6);                  // wheel to slot 5: 物品
        assertEquals(5, BattleScreen.selectedCommand);
        key(8);
        assertEquals(3, BattleScreen.commandStep);
        key(8);
        assertEquals(4, BattleScreen.commandStep);
        key(8);
        settle();
        // Two potions, one used: one is left.
        assertEquals(1, ItemTable.getCount(1));
        assertTrue(hero.stats[3] > 10);
    }

    @Test
    public void autoBattleRepeatsTheLastCommandUntilAKey() throws Exception
    {
        fight("3");
        // 30000 HP in both the current and maximum fields means repeated attacks never kill the
        // enemy, so auto battle keeps running.
        battle.enemyUnits[0].monsterRecord.values[0] = battle.enemyUnits[0].monsterRecord.values[1] = 30000;
        heroTurn();
        key(8);
        key(8);                      // a plain attack first: the command to repeat
        settle();
        heroTurn();
        key(6);
        key(6);
        key(6);                      // slot 4: 自动
        key(8);
        assertTrue(battle.autoBattle);
        assertEquals(3, BattleScreen.battleMode);
        settle();
        // HP is refilled so the enemy's attacks cannot end the battle in defeat while auto battle
        // repeats.
        hero.stats[3] = hero.maxHp();
        int hp = battle.enemyUnits[0].monsterRecord.values[0];
        // Runs until the enemy's HP drops, for at most 600 frames. Every frame the wheel must not
        // appear, since auto battle answers the hero's turns itself.
        for (int i = 0; i < 600 && battle.enemyUnits[0].monsterRecord.values[0] == hp; i++)
        {
            assertTrue("no command wheel while auto", BattleScreen.battleMode != 2);
            frames(1);
        }
        assertTrue("attacked again by itself", battle.enemyUnits[0].monsterRecord.values[0] < hp);
        key(8);
        assertFalse("any key stops auto battle", battle.autoBattle);
    }

    @Test
    public void enemyAttacksTheHero() throws Exception
    {
        fight("1");
        // With no skill entries the enemy has only its plain attack, and the hit shows up as lost
        // HP.
        battle.enemyUnits[0].monsterRecord.skillChances = null;
        hero.stats[3] = hero.maxHp();
        battle.enemyUnits[0].monsterRecord.values[0] = battle.enemyUnits[0].monsterRecord.values[1] = 30000;
        boolean enemyTurn = false;
        for (int i = 0; i < 2000 && hero.stats[3] == hero.maxHp(); i++)
        {
            // Whenever the wheel comes up, the hero's turn is answered with a plain attack so the
            // enemy's turn can follow.
            if (BattleScreen.battleMode == 2)
            {
                key(8);              // the hero attacks; then the enemy's turn comes
                key(8);
            }
            frames(1);
            // currentUnit is private in BattleScreen, so it is read through field.
            enemyTurn |= BattleScreen.battleMode == 4 && field(battle, "currentUnit") == battle.enemyUnits[0];
        }
        assertTrue(enemyTurn);
        assertTrue("hit (a dodge shows miss and the next attack lands)", hero.stats[3] < hero.maxHp());
    }

    @Test
    public void deadEnemyFadesOutAndVictoryPaysOut() throws Exception
    {
        fight("1");
        BattleUnit enemy = battle.enemyUnits[0];
        // One HP left, so the hero's first attack kills the enemy and the victory can be checked.
        enemy.monsterRecord.values[0] = 1;
        enemy.monsterRecord.itemChances = new short[] { 1000, 1000 };
        // stats[1] is exp and stats[2] the exp needed for the next level.
        hero.stats[1] = hero.stats[2] - 1; // one exp short of the next level
        int level = hero.stats[0];
        int silver = BattleHelper.silver;
        int potions = ItemTable.getCount(1);
        heroTurn();
        key(8);
        key(8);
        boolean faded = false;
        for (int i = 0; i < 600 && BattleScreen.battleMode != 5; i++)
        {
            frames(1);
            Effect[] effects = (Effect[]) field(battle, "effects");
            // effects[0] playing on any frame before victory counts as the fade.
            faded |= effects != null && effects[0] != null && effects[0].playing;
        }
        assertTrue("the dead enemy faded out", faded);
        assertFalse(enemy.visible);
        assertEquals("victory", 5, BattleScreen.battleMode);
        // The payout (level, silver, drop) is checked after a few more victory frames.
        frames(5);
        assertEquals("level up", level + 1, hero.stats[0]);
        assertTrue("silver", BattleHelper.silver > silver);
        assertEquals("the drop", potions + 1, ItemTable.getCount(1));
    }

    @Test
    public void victoryWithoutALevelUpAnnouncesNoSkill() throws Exception
    {
        fight("1");                  // the new game's party learned 剑气 before this battle
        // Zero HP without an attack: the next frames find the enemy dead and the battle won.
        battle.enemyUnits[0].monsterRecord.values[0] = 0;
        Field toast = Game.class.getDeclaredField("toastText");
        toast.setAccessible(true);
        // The toast is cleared first, so any text found later came from this victory.
        toast.set(Game.instance, null);
        frames(8);
        assertEquals(5, BattleScreen.battleMode);
        assertEquals(1, hero.stats[0]);
        assertNull("no 学会了 message", toast.get(Game.instance));
    }

    @Test
    public void victoryEndsWithTheBonusChestAndTheMap() throws Exception
    {
        fight("3");                  // a boss: the mystery chest always comes
        battle.enemyUnits[0].monsterRecord.values[0] = 0;
        frames(2);
        assertEquals(5, BattleScreen.battleMode);
        // A paid offer may open at victory; it is closed first so fire keys reach the battle.
        if (scene.storeMenu != null)
        {
            scene.keyPressed(Keys.backKey);
            frames(1);
        }
        frames(5);
        // Fire is pressed until the victory screen gives way, for at most 200 presses.
        for (int i = 0; i < 200 && BattleScreen.battleMode == 5; i++)
            key(8);
        assertEquals("the chest", 10, BattleScreen.battleMode);
        int silver = BattleHelper.silver;
        int items = ItemTable.usedSlots();
        int equips = BattleHelper.equipCount();
        key(8);
        assertTrue(battle.chestOpened);
        // The chest can pay out in silver, an item or equipment, so any one of the three counts.
        assertTrue("something was in it", BattleHelper.silver > silver || ItemTable.usedSlots() > items
                || BattleHelper.equipCount() > equips);
        key(8);
        // The second fire closes the chest; the scene drops its battle and returns to subState 0.
        assertNull("the map resumes", scene.fightScene);
        assertEquals(0, scene.subState);
    }

    @Test
    public void defeatOffersTheUnpaidReviveThenGoesBack() throws Exception
    {
        fight("1");
        // The party's only hero at 0 HP turns the battle to defeat within two frames.
        hero.stats[3] = 0;
        frames(2);
        assertEquals("defeat", 6, BattleScreen.battleMode);
        frames(2);
        assertNotNull("the paid revive offer", scene.storeMenu);
        scene.keyPressed(8);         // buy: the billing stand-in answers unpaid
        // Back is pressed until the offer closes, at most 20 times.
        for (int i = 0; i < 20 && scene.storeMenu != null; i++)
        {
            scene.keyPressed(Keys.backKey);
            frames(1);
        }
        assertEquals("not revived", 0, hero.stats[3]);
        assertEquals(6, BattleScreen.battleMode);
        frames(3);
        assertTrue(text(battle.resultText).startsWith("战斗失败"));
        key(8);
        assertNull(scene.fightScene);
        assertEquals("back on the map", 0, scene.subState);
        // After the defeat screen the hero is back on the map with 20 HP.
        assertEquals(20, hero.stats[3]);
    }

    @Test
    public void levelCapOffersTheUnpaidUnlockAndHoldsTheExp() throws Exception
    {
        fight("1");
        // The hero is set to the default level cap, so this victory brings up the paid cap-unlock
        // offer.
        hero.stats[0] = ItemShop.defaultLevel;
        int exp = hero.stats[1];
        battle.enemyUnits[0].monsterRecord.values[0] = 0;
        frames(3);
        assertEquals(5, BattleScreen.battleMode);
        assertNotNull("the paid 等级上限 offer", scene.storeMenu);
        scene.keyPressed(8);         // buy: the billing stand-in answers unpaid
        for (int i = 0; i < 20 && scene.storeMenu != null; i++)
        {
            scene.keyPressed(Keys.backKey);
            frames(1);
        }
        // The unlock flag stays false, so the cap still holds.
        assertFalse(ItemShop.thirdUnlocked);
        frames(5);
        assertEquals("no exp past the cap", exp, hero.stats[1]);
    }
}
