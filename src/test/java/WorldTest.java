/*
 * Drives a GameScene frame by frame by painting into an off-screen 240×320 image and sending game
 * key codes, with a new game started and its opening dialog passed before each test. waitMode
 * paints and sleeps until the scene reaches a given mode, frames raises the canvas frame counter
 * before each paint, and reload waits through a scene change and back into mode 2. run hands a
 * script table to the scene's script runner, and field reads a private GameScene field by
 * reflection. Tests then check walking, talking, chests, exits, special keys, battles, the ending
 * and single script commands.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The world: new game, map, NPC talk, chests, exits, gourd, map view, fly, battles, ending, and the script interpreter's rules. */
public class WorldTest
{
    /**
     * One off-screen Graphics shared by all tests.
     */
    static Graphics g;
    GameScene scene;

    @BeforeClass
    public static void device()
    {
        MidpTestSupport.init();
        Main.instance = new Main();
        Main.canvas = new Game();
        g = Image.createImage(240, 320).getGraphics();
    }

    // a new game: the chapter card, then the first map with the hero
    @Before
    public void newGame() throws Exception
    {
        // Global flags are cleared because an earlier test may leave the gourd, flying or map view
        // on.
        BattleHelper.reset();
        GameScene.flying = false;
        GameScene.inGourd = false;
        GameConfig.mapViewMode = false;
        Game.pendingState = 5;
        Game.instance.title = null;
        scene = Game.instance.scene = new GameScene();
        Main.instance.newGameRequested = true;
        scene.startLoading();
        // A new game first shows the chapter card in mode 4; after 30 frames key 8 moves on, and
        // the map loads into mode 2.
        waitMode(4);
        assertNotNull(scene.chapter);
        frames(30);
        scene.keyPressed(8);
        waitMode(2);
        frames(15);
        assertTrue("the scene's entry event talks", scene.dialogOpen);
        // Two presses of key 8 close the entry dialog and let its script finish.
        scene.keyPressed(8);
        scene.keyPressed(8);
        assertFalse(scene.scriptRunner.running);
    }

    void waitMode(int mode) throws Exception
    {
        // At most 400 rounds of 10 ms, painting each time so the scene can move on.
        for (int i = 0; i < 400 && scene.mode != mode; i++)
        {
            scene.paint(g);
            Thread.sleep(10);
        }
        assertEquals(mode, scene.mode);
    }

    void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            // The counter is raised before each paint so that logic timed by frames moves on.
            Game.instance.frameCount++;
            scene.paint(g);
        }
    }

    static Object field(Object o, String name) throws Exception
    {
        // Always looks in GameScene's fields, whatever the class of o.
        Field f = GameScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    void placeHero(int x, int y, int dir)
    {
        BattleHelper.party[0].moveTo(x, y);
        BattleHelper.party[0].face(dir);
        // Two frames let the scene refresh what is near the hero after the move.
        frames(2);
    }

    void reload() throws Exception
    {
        // Frames run until the scene leaves mode 2 for the change, then the scene is waited back
        // into mode 2 and given 15 frames to settle.
        for (int i = 0; i < 400 && scene.mode == 2; i++)
            frames(1);
        waitMode(2);
        frames(15);
    }

    @Test
    public void newGameEntersFirstMapWithHero()
    {
        assertEquals(2, BattleHelper.sceneId);
        assertEquals(120, BattleHelper.party[0].x);
        assertEquals(200, BattleHelper.party[0].y);
        assertNotNull(scene.findActor((short) 2));
        assertFalse(scene.popup.isActive());
        assertNotNull("recoloured quest marker", ArrowAssets.icons[2]);
    }

    @Test
    public void heroWalksAndWallsStopHim()
    {
        placeHero(120, 200, 1);
        // Key 1 held for 80 frames walks the hero up until the house wall at y 128 stops him.
        Game.instance.keyStates = new int[] { 1 };
        frames(80);
        Game.instance.keyStates = null;
        int y = BattleHelper.party[0].y;
        assertTrue("walked up", y < 200);
        assertTrue("stopped below the house wall (y 128)", y >= 128);
        // The wall is checked with a 16×2 box centred on x 120 just above y 128.
        assertTrue(scene.mapView.blocked(120 - 8, 127, 16, 2));
    }

    @Test
    public void talkRunsDialogChoiceAndGivesItem()
    {
        // Facing up at (200, 156) puts NPC 2 in reach; the key 8 presses below go through his
        // dialog, a choice and the closing line.
        placeHero(200, 156, 1);
        assertTrue(scene.hasHover);
        assertEquals(2, scene.hoverActor.id);
        scene.keyPressed(8);
        assertTrue(scene.scriptRunner.running);
        assertTrue(scene.dialogBox.open);
        scene.keyPressed(8);
        scene.keyPressed(8);
        assertTrue(scene.dialogBox.choice);
        scene.keyPressed(8);
        scene.keyPressed(8); // the elder's line on the artifact
        assertFalse(scene.scriptRunner.running);
        assertEquals(1, BattleHelper.phase);
        assertTrue(ItemTable.usedSlots() > 0);
        assertNotNull("the elder's gift: 玄天印", Talent.getActiveIds(1));
    }

    @Test
    public void chestOpensOnceAndLockedChestAsksForTheKey()
    {
        int silver = BattleHelper.silver;
        // Opening this chest adds 100 silver and records chest 1; two frames later it no longer
        // counts as nearby.
        placeHero(72, 214, 1);
        assertTrue(scene.hasChestNearby);
        Chest chest = scene.nearbyChest;
        scene.keyPressed(8);
        assertEquals(1, chest.opened);
        assertEquals(silver + 100, BattleHelper.silver);
        assertTrue(TextUtil.contains(BattleHelper.openedChests, 1));
        frames(2);
        assertFalse(scene.hasChestNearby);

        placeHero(440, 54, 1);
        Chest locked = scene.nearbyChest;
        assertEquals(1, locked.lock);
        // A locked chest opened without its key brings up the store menu in sub-state 6 and stays
        // closed.
        scene.keyPressed(8);
        assertEquals(6, scene.subState);
        assertNotNull(scene.storeMenu);
        assertEquals(0, locked.opened);
    }

    @Test
    public void exitChangesSceneThroughTheTransition() throws Exception
    {
        placeHero(440, 176, 3);
        // Stepping past x 470 at the map's edge starts the change into scene 3, where the hero
        // enters at x 40.
        BattleHelper.party[0].moveTo(470, 176);
        frames(1);
        assertTrue(scene.popup.isActive());
        reload();
        assertEquals(3, BattleHelper.sceneId);
        assertEquals(40, BattleHelper.party[0].x);
    }

    @Test
    public void keyZeroGoesToTheGourdHomeAndBack() throws Exception
    {
        placeHero(300, 180, 0);
        // Key 48 goes to the gourd home, scene 41; a second press returns to scene 2 at the
        // position held before.
        scene.keyPressed(48);
        reload();
        assertEquals(41, BattleHelper.sceneId);
        assertTrue(GameScene.inGourd);
        scene.keyPressed(48);
        reload();
        assertEquals(2, BattleHelper.sceneId);
        assertEquals(300, BattleHelper.party[0].x);
        assertEquals(180, BattleHelper.party[0].y);
    }

    @Test
    public void keySevenLooksAroundTheMap() throws Exception
    {
        // Key 55 toggles map view; holding key 5 then moves the camera right while the hero stays
        // at x 120.
        scene.keyPressed(55);
        assertTrue(GameConfig.mapViewMode);
        short before = ((Short) field(scene, "cameraX")).shortValue();
        Game.instance.keyStates = new int[] { 5 };
        frames(20);
        Game.instance.keyStates = null;
        assertTrue(((Short) field(scene, "cameraX")).shortValue() > before);
        assertEquals(120, BattleHelper.party[0].x);
        scene.keyPressed(55);
        assertFalse(GameConfig.mapViewMode);
    }

    @Test
    public void keyNineFlyIsOfferedForSaleAndRefused()
    {
        // Key 57 does not start flying without the item; the store menu offers item row 17
        // instead.
        scene.keyPressed(57);
        assertFalse(GameScene.flying);
        assertEquals(6, scene.subState);
        assertEquals(ItemShop.itemTable[17][0], scene.storeMenu.itemType);
    }

    @Test
    public void encounterAreaStartsABattle() throws Exception
    {
        placeHero(100, 300, 0);
        // The hero is moved back and forth by one pixel each frame, for at most 400 frames, until
        // the encounter area triggers.
        for (int i = 0; i < 400 && scene.encounterIndex < 0; i++)
        {
            BattleHelper.party[0].moveTo(100 + i % 2, 300);
            frames(1);
        }
        assertEquals(0, scene.encounterIndex);
        frames(3);
        assertEquals("battle", 2, scene.subState);
        assertNotNull(scene.fightScene);
    }

    @Test
    public void wanderingMonsterStartsABattle() throws Exception
    {
        BattleUnit monster = null;
        // The wandering monster is the BattleUnit sprite of kind 3.
        for (int i = 0; i < scene.spriteManager.sprites.length; i++)
            if (scene.spriteManager.sprites[i] instanceof BattleUnit && ((BattleUnit) scene.spriteManager.sprites[i]).kind == 3)
                monster = (BattleUnit) scene.spriteManager.sprites[i];
        assertNotNull(monster);
        int x = monster.x;
        int y = monster.y;
        // Stepping onto the monster marks it removed and makes it the focus unit; three frames
        // later the battle is in sub-state 2.
        placeHero(x, y, 0);
        assertSame(monster, scene.focusUnit);
        assertEquals(BattleUnit.statusRemoved, monster.status);
        frames(3);
        assertEquals("battle", 2, scene.subState);
        Field state = BattleScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        // BattleScreen's private state is polled for up to 5 s until it reads 1, then the fight is
        // ended by hand.
        for (int i = 0; i < 500 && ((Number) state.get(scene.fightScene)).intValue() != 1; i++)
            Thread.sleep(10);
        scene.endFight();
        assertEquals("the map resumes", 0, scene.subState);
        // After the fight the hero is where he met the monster, with his animation back, and the
        // monster is gone from the sprites.
        assertEquals(x, BattleHelper.party[0].x);
        assertEquals(y, BattleHelper.party[0].y);
        assertNotNull(BattleHelper.party[0].anim);
        frames(2);
        for (int i = 0; i < scene.spriteManager.sprites.length; i++)
            assertNotSame(monster, scene.spriteManager.sprites[i]);
    }

    @Test
    public void endingPlaysTheStoryScroll() throws Exception
    {
        // The ending command switches the scene to mode 3 with story lines, which scroll for up to
        // 2000 frames before they are cleared.
        run(new String[][] { { "结局", "1", "1" } });
        assertEquals(3, scene.mode);
        assertNotNull(scene.storyLines);
        for (int i = 0; i < 2000 && scene.storyLines != null; i++)
            frames(1);
        assertNull("scrolled to the end", scene.storyLines);
        scene.keyPressed(8);
        // Key 8 after the scroll sets pendingState to 0; the loop then waits up to 3 s while the
        // title is in state 1.
        assertEquals(0, Game.pendingState);
        for (int i = 0; i < 300 && Game.instance.title != null && Game.instance.title.state == 1; i++)
            Thread.sleep(10);
    }

    ScriptCall run(String[][] script)
    {
        ScriptCall call = new ScriptCall();
        call.script = script;
        scene.scriptRunner.run(call);
        return call;
    }

    @Test
    public void nextWithoutARunningScriptDoesNothing()
    {
        // next with no script running is ignored; the phase command runs and the script ends at
        // once, so a later next has no effect.
        scene.scriptRunner.next(0);
        assertFalse(scene.scriptRunner.running);
        run(new String[][] { { "阶段", "4" } });
        assertFalse(scene.scriptRunner.running);
        scene.scriptRunner.next(0);
        assertEquals(4, BattleHelper.phase);
    }

    @Test
    public void waitingCommandHoldsTheScriptUntilNext()
    {
        // A wait command with a long time stops the script after phase 1 until next(0) lets it run
        // phase 2.
        run(new String[][] { { "阶段", "1" }, { "等待", "100000" }, { "阶段", "2" } });
        assertEquals(1, BattleHelper.phase);
        assertTrue(scene.scriptRunner.running);
        scene.scriptRunner.next(0);
        assertEquals(2, BattleHelper.phase);
        assertFalse(scene.scriptRunner.running);
    }

    @Test
    public void choiceNoSkipsItsRowsAndYesRunsThem()
    {
        // The choice's last value, 1, is how many rows a "no" skips: key 5 then 8 answers no,
        // skipping the phase row while event 99 still runs; key 8 alone answers yes and sets phase
        // 7.
        String[][] script = { { "选择", "要吗？", "1" }, { "阶段", "7" }, { "事件", "99" } };
        run(script);
        scene.keyPressed(5);
        scene.keyPressed(8);
        assertEquals(0, BattleHelper.phase);
        assertTrue(TextUtil.contains(BattleHelper.events, 99));
        run(script);
        scene.keyPressed(8);
        assertEquals(7, BattleHelper.phase);
    }

    @Test
    public void artifactCommandGrantsTheArtifactForItsHero()
    {
        // No artifact is active for hero 1 before the command grants artifact 1.
        assertNull(Talent.getActiveIds(1));
        run(new String[][] { { "神器", "1" } });
        assertArrayEquals(new byte[] { 1 }, Talent.getActiveIds(1));
    }

    @Test
    public void joinCommandMakesTheNpcALevelOneHeroOfTheParty()
    {
        BattleUnit npc = scene.findActor((short) 7);
        assertNotNull("阿青 stands in the village", npc);
        // Joining makes NPC 7 the second party member at level 1, with the hero table's 120 HP and
        // 回春术 as its first skill, and puts it on the map in the NPC's place.
        run(new String[][] { { "入队", "7" } });
        assertEquals(2, BattleHelper.party.length);
        BattleUnit hero = BattleHelper.party[1];
        assertEquals(7, hero.roleId);
        assertEquals(1, hero.stats[0]);
        assertEquals("/data/hero.txt: 120 HP at level 1", 120, hero.stats[3]);
        assertEquals("回春术", hero.skills[0].name);
        assertSame("on the map the hero stands in the NPC's place", hero, scene.findActor((short) 7));
        placeHero(120, 260, 1);
        Game.instance.keyStates = new int[] { 1 };
        frames(10);
        Game.instance.keyStates = null;
        // After ten frames of walking up the follower is above its old place, no more than 20 plus
        // its speed below the leader.
        assertTrue("follows the leader", hero.y < npc.y && hero.y - BattleHelper.party[0].y <= 20 + hero.speed);
    }

    @Test
    public void keyWaitInTheMenuOnlyGoesOnWithThatKey()
    {
        // The menu command opens sub-state 1; the next command waits for one key before phase 3
        // runs.
        run(new String[][] { { "菜单", "1" }, { "下", "请按下" }, { "阶段", "3" } });
        assertEquals(1, scene.subState);
        frames(10);
        // hideHints is what the canvas loop sets each frame: is a message or toast on screen
        Game.instance.hideHints = false;
        // A wrong key is refused and shows a hint, which sets hideHints.
        scene.keyPressed(2);
        assertEquals("another key is refused", 0, BattleHelper.phase);
        assertTrue("with the hint", Game.instance.hideHints);
        // Key −5 is pressed and released on the canvas itself, and hideHints is cleared before the
        // key the command waits for is sent.
        Game.instance.keyPressed(-5);
        Game.instance.keyReleased(-5);
        Game.instance.hideHints = false;
        scene.keyPressed(6);
        assertEquals(3, BattleHelper.phase);
        // When the script is done, commandName is empty.
        assertEquals("", scene.scriptRunner.commandName);
    }
}
