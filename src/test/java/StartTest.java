/*
 * Drives the title screen as a player would, by painting frames on an off-screen image and sending
 * raw key codes. Before each test a new Main and Game are made, saved data is deleted, the sound
 * settings are reset, and the title menu is loaded. Title loading and game loading finish while
 * the test thread waits, so waitFor polls a Cond until a state or mode changes. The tests read
 * private TitleScreen fields by reflection. Some tests set a title state directly to reach screens
 * that lie behind the access refusal.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The start: title loading, intro, title menu jobs, the access refusal, and the new-game / continue paths behind it. */
public class StartTest
{
    /**
     * A 240×320 off-screen surface that frames() paints into.
     */
    Graphics g;
    /**
     * The current title screen, taken again after each toTitle, since showMenu may replace it.
     */
    TitleScreen title;

    @Before
    public void start() throws Exception
    {
        MidpTestSupport.init();
        Main.instance = new Main();
        g = Image.createImage(240, 320).getGraphics();
        try {
            // Starts every test with no saved slots. If no store exists the call throws, and that
            // is ignored.
            RecordStore.deleteRecordStore(BattleHelper.recordStoreName);
        } catch (Exception e) {
        }
        // A known starting point: one volume step gives 70 in the settings test.
        GameConfig.volume = 60;
        GameConfig.musicOn = true;
        Main.canvas = new Game();
        toTitle();
    }

    /** Back to the title menu, as the game's 返回标题 does; waits for its loading. */
    void toTitle() throws InterruptedException
    {
        Main.instance.showMenu();
        title = Main.canvas.title;
        // State 1 is the loading stage, which ends without help from this thread, so the test
        // waits for it.
        waitFor(new Cond() { boolean done() { return title.state != 1; } });
    }

    /**
     * A condition polled by waitFor, written as an anonymous class.
     */
    abstract static class Cond { abstract boolean done(); }

    static void waitFor(Cond c) throws InterruptedException
    {
        // Polls every 20 ms, at most 300 times (about 6 s). The final check then fails with "timed
        // out" if the condition still does not hold.
        for (int i = 0; i < 300 && !c.done(); i++) Thread.sleep(20);
        assertTrue("timed out", c.done());
    }

    void frames(int n)
    {
        for (int i = 0; i < n; i++) {
            // The counter is advanced before each paint, so frame-counted animation moves on as it
            // would in the running loop.
            Main.canvas.frameCount++;
            Main.canvas.paint(g);
        }
    }

    void key(int raw)
    {
        Main.canvas.keyPressed(raw);
        Main.canvas.keyReleased(raw);
    }

    /** Moves the title menu to the item and presses fire (raw SELECT). */
    void choose(String item) throws Exception
    {
        Field f = TitleScreen.class.getDeclaredField("menuItems");
        f.setAccessible(true);
        // Reads the private menu items and selected index, which is a Byte. It presses raw -4
        // until the selected item's text equals item.
        String[] items = (String[]) f.get(title);
        Field s = TitleScreen.class.getDeclaredField("selectedIndex");
        s.setAccessible(true);
        while (!items[((Byte) s.get(title)).byteValue()].equals(item)) key(-4);
        key(-5);
    }

    /** Plays the chapter intro of a new game (any key after it has shown) until the map is entered. */
    void untilMap() throws InterruptedException
    {
        GameScene scene = Main.canvas.scene;
        // Runs at most 600 frames, 10 ms apart. While the scene is in mode 4, the chapter intro,
        // it presses fire every 30th frame, then requires map mode 2.
        for (int i = 0; i < 600 && scene.mode != 2; i++) {
            frames(1);
            if (scene.mode == 4 && i % 30 == 29) key(-5);
            Thread.sleep(10);
        }
        assertEquals(2, scene.mode);
    }

    void skipIntro()
    {
        // Plays the intro to its end when it is still running, so the title is in its menu state
        // 3.
        if (title.state == 2) frames(80);
        assertEquals(3, title.state);
    }

    @Test
    public void introPlaysToTheEndOnceThenCanBeSkipped() throws Exception
    {
        assertEquals(2, title.state);
        // The first showing ignores fire. Once it has played through in 80 frames, the next
        // showing after toTitle is skipped by raw -6.
        key(-5);
        assertEquals("not skippable before it was watched once", 2, title.state);
        frames(80);
        assertEquals(3, title.state);
        toTitle();
        assertEquals(2, title.state);
        key(-6);
        assertEquals(3, title.state);
    }

    @Test
    public void newGameAndContinueEndAtTheAccessRefusal() throws Exception
    {
        skipIntro();
        choose("初涉江湖");
        // Both menu entries stop at pendingState 6 without creating a scene. After one frame, fire
        // clears it to 0 and leaves the menu in state 3.
        assertEquals(6, Game.pendingState);
        assertNull(Main.canvas.scene);
        frames(1);
        key(-5);
        assertEquals(0, Game.pendingState);
        assertEquals(3, title.state);
        choose("再续情缘");
        assertEquals(6, Game.pendingState);
        assertEquals(3, title.state);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() throws Exception
    {
        skipIntro();
        choose("游戏帮助");
        assertEquals(4, title.state);
        // The text box is created when a frame is painted, so it is checked only after frames(1).
        frames(1);
        Field box = TitleScreen.class.getDeclaredField("textBox");
        box.setAccessible(true);
        assertNotNull(box.get(title));
        Field help = TitleScreen.class.getDeclaredField("helpText");
        help.setAccessible(true);
        assertTrue(((String) help.get(title)).indexOf("左软键") >= 0);
        key(-7);
        assertEquals(3, title.state);
        choose("关于我们");
        assertEquals(9, title.state);
        Field about = TitleScreen.class.getDeclaredField("aboutText");
        about.setAccessible(true);
        assertTrue(((String) about.get(title)).indexOf("关于我们") >= 0);
        key(-7);
        assertEquals(3, title.state);
    }

    @Test
    public void recommendedListOpensMovesAndGoesBack() throws Exception
    {
        skipIntro();
        choose("精品推荐");
        assertEquals(12, title.state);
        assertEquals(5, Draw.menuListModel.size());
        frames(1);
        // The list opens with five entries. Raw -2 moves the selection 0 → 1, and -7 closes the
        // list, clearing Draw.menuListModel.
        key(-2);
        assertEquals(1, Draw.menuListModel.selectedIndex);
        key(-7);
        assertEquals(3, title.state);
        assertNull(Draw.menuListModel);
    }

    @Test
    public void settingsChangeTheVolumeAndZeroTurnsMusicOff() throws Exception
    {
        skipIntro();
        choose("游戏设置");
        assertEquals(5, title.state);
        key(-4);
        assertEquals(70, GameConfig.volume);
        // Each -3 lowers the volume by 10, so seven presses take 70 → 0. The eighth keeps it at 0,
        // and reaching zero turns the music off and drops Main.music.
        for (int i = 0; i < 8; i++) key(-3);
        assertEquals(0, GameConfig.volume);
        assertFalse(GameConfig.musicOn);
        assertNull(Main.music);
        // Raw 54 brings the volume from 0 to 10 and turns the music back on.
        key(54);
        assertEquals(10, GameConfig.volume);
        assertTrue(GameConfig.musicOn);
        frames(2);
        key(-7);
        assertEquals(3, title.state);
    }

    @Test
    public void exitStopsTheFrameLoop() throws Exception
    {
        skipIntro();
        // Set first, so the later false can only come from choosing 归隐山林.
        Main.canvas.running = true;
        choose("归隐山林");
        assertFalse(Main.canvas.running);
    }

    @Test
    public void confirmBoxRunsTheYesActionOnlyOnYes() throws Exception
    {
        skipIntro();
        Main.instance.newGameRequested = true;
        Main.instance.newGame();
        final GameScene scene = Main.canvas.scene;
        // Waits until the new game has left loading mode 1 before showing the box.
        waitFor(new Cond() { boolean done() { return scene.mode != 1; } });
        Main.canvas.showMessage("确定返回到标题？", (byte) 1, 18);
        assertTrue(Main.canvas.hideHints);
        // The box hides the hints. Raw -7 closes it with pendingState left at 5, and a second box
        // answered with -6 runs the action: state 0, no scene.
        key(-7);
        assertEquals(5, Game.pendingState);
        Main.canvas.showMessage("确定返回到标题？", (byte) 1, 18);
        key(-6);
        assertEquals(0, Game.pendingState);
        assertNull(Main.canvas.scene);
        title = Main.canvas.title;
        // The test waits for the new title to finish loading, so the next test does not start
        // during a load.
        waitFor(new Cond() { boolean done() { return title.state != 1; } });
    }

    /** Behind the access check: the story scroll, then any key enters the first chapter. */
    @Test
    public void newGamePathScrollsTheStoryAndEntersTheFirstChapter() throws Exception
    {
        skipIntro();
        Main.instance.newGameRequested = true;
        // Enters the story scroll directly. The scroll starts at the screen height with a limit of
        // −40.
        title.state = 7;
        Field y = TitleScreen.class.getDeclaredField("scrollY");
        y.setAccessible(true);
        y.set(title, Short.valueOf(Main.canvas.screenHeight));
        Field limit = TitleScreen.class.getDeclaredField("scrollLimit");
        limit.setAccessible(true);
        limit.set(title, Short.valueOf((short) -40));
        Image screen = Image.createImage(240, 320);
        Main.canvas.paint(screen.getGraphics());
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, 5, 5, 1, 1);
        // Pixel (5, 5) must be black, with alpha ignored.
        assertEquals("the story's white lines scroll on a dark ground", 0, px[0] & 0xFFFFFF);
        // Fire is held across 20 frames before release, which leaves the title in state 8. Raw 49
        // then starts the game with pendingState 5.
        Main.canvas.keyPressed(-5);
        frames(20);
        Main.canvas.keyReleased(-5);
        assertEquals(8, title.state);
        key(49);
        assertEquals(5, Game.pendingState);
        final GameScene scene = Main.canvas.scene;
        waitFor(new Cond() { boolean done() { return scene.mode != 1; } });
        assertEquals("the first chapter's intro", 4, scene.mode);
        untilMap();
        assertFalse(Main.instance.newGameRequested);
        assertNotNull(BattleHelper.party);
        assertTrue("the opening (片头) is over once the map is entered: achievements open", ArrowAssets.prologueDone);
    }

    /** Behind the access check: the slot list refuses an empty slot and loads a saved one. */
    @Test
    public void continuePathListsTheSlotsAndLoadsOne() throws Exception
    {
        skipIntro();
        Main.instance.newGameRequested = true;
        Main.instance.newGame();
        untilMap();
        // The position and silver are set before saving to slot 0 through a LoadingScreen in mode
        // 1. Its finishing is seen when menu.loading becomes null.
        BattleHelper.party[0].moveTo(280, 150);
        BattleHelper.silver = 87;
        final Draw menu = new Draw();
        Main.canvas.scene.menu = menu;
        menu.loading = new LoadingScreen();
        menu.loading.mode = 1;
        menu.loading.slot = 0;
        menu.loading.start();
        waitFor(new Cond() { boolean done() { return menu.loading == null; } });

        toTitle();
        skipIntro();
        // Opens the slot list directly and reads the saves, so slot 0 holds the game just saved.
        title.state = 10;
        BattleHelper.loadSaveList();
        assertNotNull(BattleHelper.saveData[0]);
        frames(1);
        key(-2);
        assertNull(BattleHelper.saveData[1]);
        // Slot 1 is empty: choosing it is refused with a message box (hints hidden) and
        // pendingState 0. Raw -1 moves back to slot 0, which loads.
        key(-6);
        assertEquals(0, Game.pendingState);
        assertTrue(Main.canvas.hideHints);
        key(-1);
        key(-6);
        assertEquals(5, Game.pendingState);
        assertEquals(0, Main.instance.saveSlot);
        final GameScene scene = Main.canvas.scene;
        waitFor(new Cond() { boolean done() { return scene.mode != 1; } });
        assertEquals(2, scene.mode);
        assertFalse(Main.instance.loadRequested);
        // The loaded game must put the party back at (280, 150) with 87 silver, the values set
        // before saving.
        assertEquals("where it was saved", 280, BattleHelper.party[0].x);
        assertEquals(150, BattleHelper.party[0].y);
        assertEquals(87, BattleHelper.silver);
    }

    /** The message box lays its text out through TextPanel: <1>…</> is drawn highlighted, not as raw tags. */
    @Test
    public void messageBoxDrawsItsMarkup() throws Exception
    {
        skipIntro();
        Image screen = Image.createImage(240, 320);
        Main.canvas.showMessage("获得<1>银两100</>|当前还有<1>1</>个宝箱未开启", (byte) 0, 0);
        Main.canvas.paint(screen.getGraphics());
        int[] rgb = new int[240 * 80];
        // Reads rows 90 to 169 across the full width and counts pure yellow pixels, with alpha
        // ignored. Any such pixel shows the <1> markup was drawn highlighted.
        screen.getRGB(rgb, 0, 240, 0, 90, 240, 80);
        int highlighted = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFF00) highlighted++;
        }
        assertTrue(highlighted > 0);
    }
}
