/*
 * Runs the field part of the game: it loads a scene's map, buildings, NPCs, monsters and chests
 * from data files, then on each paint call updates actors, the interaction target, script triggers
 * and the camera before drawing map layers, HUD and overlays. mode picks loading, map, ending
 * story or chapter card, and subState picks which panel replaces or covers the map. startLoading
 * must run before enterScene, which fills its loading screen and then switches to the map. A
 * battle goes startBattle, fade frames in paint, BattleScreen at subState 2, then endFight and
 * resetAndPlay. Script-driven effects report completion by calling scriptRunner.next.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏场景控制器 -- 地图、NPC、战斗的统一调度
 */
public final class GameScene
{
    byte mode;          // 当前主模式 1:加载 2:地图 3:结束演出 4:章节演出
    /**
     * Picks what paint and keyPressed serve while mode is 2: 0 walks the map, 1 the Draw menu, 2
     * the battle screen, 3 the trade menu, 4 gem inlay, 6 the item shop and 7 the gift panel.
     */
    byte subState;      // 地图模式下的子状态
    /**
     * Filled over the whole screen before the map is drawn, so it shows around maps smaller than
     * the screen; taken from BattleHelper.bgColors in loadSceneConfig.
     */
    int bgColor;

    /**
     * Music name from the first comma-separated field of the scene's config row; kept apart from
     * BattleHelper.musicName, which is the name loadScene actually plays.
     */
    String bgmName;
    /**
     * Parallel to eventPositions: entry j names the event whose x and y sit in eventPositions[j].
     */
    String[] eventNames;
    short[][] eventPositions;
    /**
     * Copied from BattleHelper.sceneLevels when that table exists; otherwise it keeps the previous
     * scene's value.
     */
    byte sceneLevel;
    /**
     * While true, paint draws the dialog box on every frame, even frames skipped by frameSkip, and
     * keyPressed hands keys to the box before anything else.
     */
    boolean dialogOpen; // 对话框显示中
    Draw menu;
    /**
     * Built when the fade into battle completes; endFight releases its units and drops it.
     */
    BattleScreen fightScene;

    // 进入战斗前的转场
    private boolean fading;
    /**
     * Countdown for the blink transition: beginFadeTo sets it to 5 and each update frame lowers it
     * by one while fadeBlink flips.
     */
    private byte fadeFrames;
    /**
     * Played at the hero's position instead of the blink; used when reloadScene is off and no
     * spawn point was given.
     */
    private Animation fadeAnim;
    /**
     * Battle start data passed on as BattleScreen.encounterIds; a non-null value also sets
     * fixedSpawn and selects the blink transition.
     */
    private short[] spawnPoint;
    /**
     * Flattened x, y, direction triples, one per party member, saved before battle and read back
     * by endFight at index 3*i.
     */
    private short[] battlePositions;

    BattleUnit focusUnit;
    /**
     * Rectangles (x, y, width, height) of random-encounter zones from kind-0 rows of
     * enemyarea.txt; entry j goes with encounterEnemyIds[j] and encounterEnemyProbs[j].
     */
    short[][] encounterAreas;
    short[][] encounterEnemyIds;
    /**
     * An entry is null when the row's probability column is a single 0.
     */
    short[][] encounterEnemyProbs;
    /**
     * Reset to -1 by every full scene load.
     */
    byte encounterIndex;
    /**
     * Set by beginFadeTo; while true, walking and all key handling are ignored until the battle
     * screen is built or changeScene runs.
     */
    private boolean fadeLocked;
    DialogBox dialogBox;
    ChapterLoader chapter;
    /**
     * Lets enterScene keep the current BattleHelper.sceneId on a new game instead of taking
     * startRoute[0]; cleared after each load.
     */
    boolean forceStart;
    /**
     * Drawn in map coordinates while a dialog box is up, unless the speaker owns one of the
     * bubbles.
     */
    Animation lightEffect;

    // 主角面前的NPC
    BattleUnit hoverActor;
    /**
     * Mirrors hoverActor != null after each scan; closeDialog clears both.
     */
    boolean hasHover;

    // --------------地图--------------
    short mapWidth;
    /**
     * Map size in pixels read from mapView; together with the screen size it bounds the camera and
     * decides centring.
     */
    short mapHeight;
    /**
     * Top-left of the visible part of the map, in map pixels; kept between 0 and map size minus
     * screen size.
     */
    private short cameraX;
    private short cameraY;
    /**
     * Screen offset that centres a map smaller than the screen; 0 on an axis where the map is at
     * least screen size.
     */
    private short offsetX;
    private short offsetY;
    /**
     * Holds the scene's sprites (type 1 actors, type 12 chests, buildings) in sprites and
     * backSprites; replaced on each full load.
     */
    SpriteManager spriteManager;
    MapView mapView;
    /**
     * Exists from startLoading until enterScene ends; loadScene writes progress into it, so it
     * must be set while a scene loads.
     */
    private LoadingScreen loadingScreen;

    // 抖动
    boolean shaking;
    /**
     * Vertical jitter passed to the map and sprite painters: 4 on every fourth frame while
     * shaking, otherwise 0.
     */
    private byte shakeOffset;

    /**
     * Set by unloadScene when a panel frees map images; loadScene then reloads the kept map and
     * sprites in place instead of rebuilding, and clears the flag.
     */
    boolean reusingMap;
    /**
     * 1-based index into the scene's route points used as the hero's entry point on the next load;
     * -1 or 0 means none.
     */
    static byte pendingEntryIndex;

    // 主角面前的宝箱
    boolean hasChestNearby;
    /**
     * First unopened chest overlapping the widened hero box in the per-frame scan; hasChestNearby
     * mirrors it.
     */
    Chest nearbyChest;

    /**
     * Flipped on each blink step; when true and no fade animation exists, paint fills the screen
     * with a solid colour.
     */
    private boolean fadeBlink;

    // 黑屏字幕
    boolean blackOut;
    /**
     * Milliseconds the black subtitle screen stays up; zeroed after it ends, so the next subtitle
     * needs a new value.
     */
    long subtitleDuration = 1500L;
    /**
     * System.currentTimeMillis() when the subtitle started; paint compares the elapsed time with
     * subtitleDuration.
     */
    long subtitleStart;
    String subtitleText;

    // 黑屏浮字
    boolean showingCaption;
    /**
     * Same timing scheme as the subtitle fields, for the black caption screen.
     */
    long captionDuration = 1500L;
    long captionStart;
    String captionText;

    /**
     * When true, a filled rectangle covering the whole map is drawn over the map layers in map
     * coordinates.
     */
    boolean mapDark;

    // 故事、结束演出
    byte chapterNo;
    /**
     * On the ending story screen, 1 returns to the main menu and 2 returns to the map once
     * scrolling is done; other values keep waiting.
     */
    byte choiceResult;
    /**
     * Picture shown above the scrolling story; the text is clipped to the area below it.
     */
    Image storyImage;
    private String storyText;
    /**
     * Wrapped story lines; set to null when the scroll finishes or the story overlay closes.
     */
    String[] storyLines;
    /**
     * Pixels the story moves up per drawn frame; a key press before the end raises it to 2, and
     * closing resets it to 1.
     */
    private byte storyScroll = 1;
    /**
     * Left margin of the story text; loadStory wraps lines to the screen width minus twice this.
     */
    int storyMargin;
    /**
     * Baseline y of the first story line; line i is drawn BOTTOM-anchored at storyY plus
     * lineHeight times i.
     */
    int storyY;
    /**
     * Set once the last line has scrolled above the clip top; a key press then closes the story or
     * leaves the ending screen.
     */
    private boolean storyDone;

    // --------------镜头--------------
    boolean hasCameraTarget;
    byte cameraMode;        // 0:坐标，1:角色
    /**
     * Actor the camera follows when cameraMode is 1, looked up by focusActorId.
     */
    Bubble cameraTarget;
    /**
     * Map point the camera centres on when cameraMode is 0.
     */
    short focusX;
    short focusY;
    /**
     * Cleared when a script, cutscene or map-view mode hands the camera a target; the smoothing
     * step sets it back once both axes stop moving and then resumes the script or the cutscene,
     * and walking stays blocked until then.
     */
    boolean cameraFree = true;

    /**
     * Created during a load only when BattleHelper.bubbleData exists; items flagged removed are
     * purged at the end of each paint.
     */
    BubbleList bubbles;
    /**
     * Runs the scene's event script from /bin/s<sceneId>e.txt and NPC talk scripts; much of the
     * paint flow waits on its running and paused flags.
     */
    ScriptRunner scriptRunner;
    PopupMenu popup;
    ItemShop storeMenu;
    GiftRewardScreen menuPanel;
    ShopScreen tradeMenu;
    GemInlayScreen gemInlay;
    SilverShop toolbar;
    boolean paused;

    // 脚本播放的特效及其循环次数
    Animation[] effectAnims;
    /**
     * Remaining play count for the effect at the same index; an effect reaching its last frame
     * with 1 or less left is dropped and the script advanced.
     */
    byte[] effectLoops;

    /**
     * Played where a despawned actor stood; when it ends, a 5-element pendingScript places an
     * actor and the script continues.
     */
    Animation disappearAnim;
    /**
     * Effect created for despawn mode 1; paint drops it and advances the script once it stops
     * playing.
     */
    private Effect flyEffect;
    /**
     * Parameters for a step waiting on an animation: 5 elements feed ScriptRunner.placeActor after
     * a disappear animation, while cutscenes use elements 1 and 2 as the camera target and
     * elements 0-3 and 5 for execute.
     */
    short[] pendingScript;

    // 脚本演出
    boolean hasCutscene;
    /**
     * Together with hasCutscene, makes paint run the appear, camera-move and warp sequence.
     */
    boolean cutsceneRunning;
    boolean appearing;
    /**
     * Set when the camera reaches the cutscene target while warpAnim exists; paint then plays
     * warpAnim and runs the pending step at its end.
     */
    private boolean warping;
    Animation appearAnim;
    private Animation warpAnim;

    /**
     * Static movement flags shared with other classes: flying selects the flight sprite, hovering
     * forces airborne on load, and takingOff and landing block walking while their animations
     * play.
     */
    static boolean flying;
    static boolean hovering;
    static boolean takingOff;
    static boolean landing;

    /**
     * Opens the story overlay drawn on top of the map in subState 0; keys then scroll or close it.
     */
    boolean storyOpen;
    /**
     * Y of the story picture or text animation while the overlay is open; the ending screen draws
     * at 0.
     */
    int storyTop;

    // 闪屏
    boolean flashActive;
    /**
     * Flips on each drawn frame while flashActive; on frames where it is true the background and
     * map layers are skipped and the screen is filled with flashColor.
     */
    boolean flashOn;
    int flashColor;
    /**
     * Number of drawn frames the flash lasts before flashActive clears.
     */
    private byte flashDuration = 5;
    private byte flashTimer;

    /**
     * When false, party members other than the kind-1 hero are hidden on load and after battle.
     */
    static boolean showFollowers = true;

    // 演出跳过提示
    private boolean showSkip;
    /**
     * Scrolling text shown while showSkip is set; the confirm key only advances once it reports
     * finished.
     */
    private SkipPrompt skipPrompt;

    boolean confirmed;
    /**
     * Route points of the scene last loaded for an entry; debug mode draws them as numbered
     * crosses.
     */
    static short[][] pathPoints;
    /**
     * Actor id the camera looks up when cameraMode is 1.
     */
    private short focusActorId;
    /**
     * Initial camera command: element 0 is 0 for a map point in elements 1 and 2, or 1 for an
     * actor id in element 1; loadScene consumes it.
     */
    short[] pendingCommand;
    /**
     * True while an arrow key moved the hero this frame; it makes the bottom buttons slide down
     * out of view.
     */
    private static boolean playerMoving;
    /**
     * Index into BattleHelper.sceneIds for the debug 0-key scene cycle.
     */
    private short debugSceneCursor;

    // 紫金葫芦传送
    static boolean noTeleport;
    /**
     * Set by the 0 key before moving into the gourd scene; collectActors turns it into inGourd on
     * arrival.
     */
    static boolean enteringGourd;
    /**
     * True while inside the gourd; leaving for a scene not in returnSceneIds puts the hero back at
     * savedX, savedY.
     */
    static boolean inGourd;
    /**
     * Element 0 is the scene the 0 key teleports to; scenes listed here do not count as leaving
     * the gourd.
     */
    static short[] returnSceneIds = {41};
    /**
     * Scene, facing and position recorded when entering the gourd and used to return there.
     */
    static short savedScene;
    static short savedDirection;
    static short savedX;
    static short savedY;

    // 触屏拖动
    private int dragStartX;
    /**
     * Drag box corners, in map coordinates (screen coordinates for a press while the menu or
     * battle is up); printed on pointer events and drawn in debug mode.
     */
    private int dragStartY;
    private int dragEndX;
    private int dragEndY;

    /**
     * Animated header used by paintStory when there is no story picture.
     */
    Animation textAnim;
    /**
     * While true, frameSkip is kept at 1 and the skip prompt gets a black backdrop.
     */
    static boolean fullscreenFx;

    /**
     * The map-view label outline alternates between two colours: blinkTimer counts drawn frames to
     * 10, then blinkPhase flips, so each colour shows for 11 frames.
     */
    private int blinkPhase;
    private int blinkTimer;

    /**
     * Corner icons loaded on the first HUD frame; shopIcon is cleared when a battle starts, so
     * both are loaded again afterwards.
     */
    private Image shopIcon;
    private Image menuIcon;

    // 冰雪飘落
    private static Animation[] snowFlakes;
    /**
     * Per-flake drift: dx lies between -speedBase and -1 and is added every other frame, dy lies
     * between 1 and speedRange and is subtracted from y each frame.
     */
    private static byte[] snowDx;
    private static byte[] snowDy;

    // 仙气缭绕
    private static Image[] sparkleImages;
    /**
     * Bounds handed to HudRenderer.randomInRange for snow and sparkle speeds.
     */
    private static byte speedBase = 2;
    private static byte speedRange = 1;
    private static byte[] sparkleDx;
    private static byte[] sparkleDy;
    /**
     * Sparkle positions, kept apart from the images because sparkles are plain images with no
     * position of their own.
     */
    private static short[] sparkleX;
    private static short[] sparkleY;

    /**
     * Receives pointer presses while the item shop is in mode 3 or the toolbar is in state 3.
     */
    TouchInput touchInput;

    // 底部触屏按钮
    private Image askButton;
    private Image flyButton;
    private Image mapButton;
    /**
     * Bottom edge y of the three bottom buttons; 0 means not yet set, after which it slides
     * between the screen height and the screen height plus one button height.
     */
    private int bottomBarY;

    // 上下黑边
    static boolean slowMode;
    static boolean fadeIn;
    static boolean fadeOut;
    /**
     * Target thickness for fadeIn and the amount added or removed per drawn frame.
     */
    static short slowLimit;
    static short slowStep;
    /**
     * Current thickness of the top and bottom letterbox bars in pixels.
     */
    private short slowOffset;
    /**
     * Edge image tiled along the bars; the rotated copy is made once for mirrorMode devices.
     */
    private Image slowImage;
    private Image slowImageFlipped;

    // --- 场景入口：加载场景 ---
    public final void startLoading()
    {
        // mode 1 makes paint draw only the loading screen; enterScene reads the same instance for
        // progress and then discards it.
        loadingScreen = new LoadingScreen();
        mode = 1;
        loadingScreen.start();
    }

    // --- 场景入口：进入场景 ---
    public final void enterScene()
    {
        // Low-memory devices drop cached images and text before the new scene is built.
        if (GameConfig.lowMemory)
        {
            MemoryMonitor.check();
            ImageLoader.release(0);
            TextUtil.fileCache = null;
            TextUtil.textCache = null;
        }
        // Clears held keys so input pressed during loading does not move the hero in the new
        // scene.
        Game.instance.keyStates = null;

        // The popup persists across scenes; it is created once here and drives the open transition
        // at the end of loadScene.
        if (popup == null)
            popup = new PopupMenu();

        BattleHelper.init();

        // New game with a pending chapter: only the chapter card is loaded (mode 4) and map
        // loading is skipped. newGameRequested stays set, so the next enterScene call takes the
        // new-game path below.
        if (Main.instance.newGameRequested && BattleHelper.pendingChapter > 0)
        {
            loadingScreen.progress = 20;
            loadChapter(BattleHelper.pendingChapter);
            loadingScreen.progress = 60;
            BattleHelper.pendingChapter = 0;
            loadingScreen.progress = 100;
        }
        else
        {
            try
            {
                // 音乐不同则先停止
                if (Main.music != null && Main.music.fileName != null && BattleHelper.musicName != null
                        && !Main.music.fileName.endsWith(BattleHelper.musicName))
                    Main.instance.stopMusic();

                loadingScreen.progress = 8;

                // New game: the party is rebuilt and, unless forceStart kept a chosen scene, play
                // begins in scene startRoute[0].
                if (Main.instance.newGameRequested)
                {
                    BattleHelper.initParty();

                    if (!forceStart)
                        BattleHelper.sceneId = BattleHelper.startRoute[0];

                    // 脚本指定的跳转
                    if (BattleHelper.pendingJump > 0)
                    {
                        // pendingJump is a 1-based index into ScriptRunner.jumps and data[0] of
                        // that jump is the scene to open. jumped tells collectActors to leave the
                        // hero where the jump put him, and jumpIndex stays set so loadScene aims
                        // the camera and paint fires the jump trigger.
                        BattleHelper.jumpIndex = BattleHelper.pendingJump;
                        if (ScriptRunner.jumps == null)
                            ScriptRunner.loadJumps();
                        BattleHelper.sceneId = ScriptRunner.jumps[BattleHelper.jumpIndex - 1].data[0];
                        ScriptRunner.jumped = true;
                        BattleHelper.pendingJump = 0;
                    }
                    else if (BattleHelper.startRoute != null && BattleHelper.startRoute.length >= 3)
                    {
                        // Elements from index 2 of startRoute form the camera command. Example:
                        // startRoute {5, 1, 0, 120, 80} gives pendingCommand {0, 120, 80}, so
                        // loadScene centres the camera on (120, 80).
                        pendingCommand = null;
                        for (byte i = 2; i < BattleHelper.startRoute.length; i++)
                            pendingCommand = TextUtil.append(pendingCommand, BattleHelper.startRoute[i]);
                    }
                    Main.instance.newGameRequested = false;
                }
                else if (Main.instance.loadRequested)
                {
                    // Restores state from the chosen save slot before the scene config is read.
                    BattleHelper.load(Main.instance.saveSlot);
                    Main.instance.loadRequested = false;
                }

                // 片头（章节卡）之后进入地图，成就页可以打开
                ArrowAssets.prologueDone = true;

                // 读地图配置参数
                loadSceneConfig();

                // loadSceneConfig has just set BattleHelper.musicName, which loadScene uses to
                // start music, so the two calls must keep this order.
                loadingScreen.progress = 20;

                // 加载并准备好地图
                loadScene();

                // forceStart applies to one load only.
                forceStart = false;

                if (GameConfig.lowMemory)
                {
                    Draw.releaseImages();
                    ImageLoader.release(0);
                    TextUtil.fileCache = null;
                    TextUtil.textCache = null;
                }
            }
            catch (Exception ex)
            {
                // A failure anywhere in loading is printed and map mode is still entered.
                ex.printStackTrace();
            }
            mode = 2;
            subState = 0;
        }

        // startLoading must run again before the next enterScene, because loadScene writes
        // progress into this screen.
        loadingScreen = null;

        if (GameConfig.lowMemory)
            MemoryMonitor.check();
    }

    // 加载地图场景及角色
    private void loadScene()
    {
        // Any exception is printed and the remaining steps of the method are skipped.
        try
        {
            // Full load: everything belonging to the previous scene is stopped and released first.
            // The reuse path keeps the map and sprite manager that unloadScene left in place.
            if (!reusingMap)
            {
                // 让地图上的NPC与怪物停下
                for (int i = 0; spriteManager != null && spriteManager.sprites != null && i < spriteManager.sprites.length; i++)
                {
                    // Type 1 sprites are actors; kind 2 (NPCs) and kind 3 (monsters) are stopped
                    // before the manager is dropped.
                    if (spriteManager.sprites[i] != null && spriteManager.sprites[i].type == 1)
                    {
                        if (((BattleUnit) spriteManager.sprites[i]).kind == 2)
                            ((BattleUnit) spriteManager.sprites[i]).stop();
                        else if (((BattleUnit) spriteManager.sprites[i]).kind == 3)
                            ((BattleUnit) spriteManager.sprites[i]).stop();
                    }
                }
                // Clears a flashing effect left on the hero by the previous scene.
                if (BattleHelper.party != null && BattleHelper.party[0] != null)
                    BattleHelper.party[0].flashing = false;

                if (spriteManager != null)
                {
                    // SpriteManager.active is static, so it is cleared as well; otherwise it would
                    // keep the old sprites reachable.
                    spriteManager.sprites = null;
                    spriteManager.releaseBuildings();
                    spriteManager.clearNpcs();
                    spriteManager = null;
                    SpriteManager.active = null;
                }

                fightScene = null;
                dialogBox = null;
                menu = null;

                if (mapView != null)
                {
                    mapView.clear();
                    mapView = null;
                }

                if (GameConfig.lowMemory)
                {
                    ImageLoader.release(0);
                    TextUtil.fileCache = null;
                    TextUtil.textCache = null;
                }

                // forceGc devices get an explicit collection and a 200 ms pause after large
                // releases.
                if (GameConfig.forceGc)
                {
                    try
                    {
                        System.gc();
                        Thread.sleep(200L);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                // 重置视角
                hasCameraTarget = false;
                // Camera state is reset so the old scene's target does not carry over.
                cameraTarget = null;
                cameraX = 0;
                cameraY = 0;
            }

            short sceneIndex;
            // Unknown scene id: the method returns early, leaving progress and reusingMap as they
            // were.
            if ((sceneIndex = BattleHelper.sceneIndex(BattleHelper.sceneId)) < 0)
                return;

            if (!reusingMap)
            {
                // The map file name comes from mapFiles at the scene's index, under /map/.
                String path = new StringBuffer().append("/map/").append(BattleHelper.mapFiles[sceneIndex]).toString();

                if (mapView == null)
                    mapView = new MapView();
                else
                {
                    mapView.clear();
                    if (GameConfig.forceGc)
                    {
                        try
                        {
                            System.gc();
                            Thread.sleep(200L);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                mapView.load(path);
                mapView.loadImages("/map/pics");

                loadingScreen.progress = 40;

                // Map size is read after load; the centring offsets and camera clamping below
                // depend on it.
                mapWidth = mapView.getMapWidth();
                mapHeight = mapView.getMapHeight();

                // 地图小于屏幕时居中显示
                offsetX = 0;
                // Centring example: screen width 240 and map width 200 give offsetX (240 - 200) >>
                // 1 = 20; the subtraction binds before the shift.
                if (mapWidth < Game.instance.screenWidth)
                    offsetX = (short) (Game.instance.screenWidth - mapWidth >> 1);

                offsetY = 0;
                if (mapHeight < Game.instance.screenHeight)
                    offsetY = (short) (Game.instance.screenHeight - mapHeight >> 1);

                // 创建脚本执行器
                scriptRunner = new ScriptRunner();
                // Each scene has its own event script file, read for the current story phase; the
                // trigger keyed by the scene id then fires.
                scriptRunner.load(new StringBuffer().append("/bin/s").append(BattleHelper.sceneId).append("e.txt").toString(), BattleHelper.phase);
                scriptRunner.trigger(BattleHelper.sceneId);

                // The encounter lists are rebuilt by buildRoleActors, which appends the kind-0
                // rows of enemyarea.txt.
                encounterAreas = null;
                encounterEnemyIds = null;
                encounterEnemyProbs = null;
                encounterIndex = -1;

                loadingScreen.progress = 60;

                spriteManager = new SpriteManager();

                // An empty building file name means the scene has no buildings; events and phase
                // are handed to the manager before the file is loaded.
                if (!"".equals(BattleHelper.buildingFiles[sceneIndex]))
                {
                    spriteManager.setEvents(BattleHelper.events);
                    spriteManager.setPhase(BattleHelper.phase);
                    spriteManager.load(new StringBuffer().append("/building/").append(BattleHelper.buildingFiles[sceneIndex]).append(".dat").toString(), "/sprite/", "/sprite/pics");
                }

                loadingScreen.progress = 70;

                // 角色、NPC与敌人
                BattleUnit[] actors = buildRoleActors();
                // The actors from buildRoleActors already include the party unless a script jump
                // skipped placement; addAll then adds BattleHelper.party to the manager.
                for (short i = 0; actors != null && i < actors.length; i++)
                    spriteManager.add(actors[i]);
                spriteManager.addAll(BattleHelper.party);

                // 宝箱
                Chest[] chests = buildChests();
                // Chests are added as sprites; the interaction scan in paint finds them by type
                // 12.
                for (short i = 0; chests != null && i < chests.length; i++)
                    spriteManager.add(chests[i]);
            }
            else
            {
                // Reuse path after unloadScene: map images and sprites are reloaded in place, then
                // caches are dropped.
                mapView.reload();
                spriteManager.rebuild();
                ImageLoader.release(0);
                TextUtil.fileCache = null;
                TextUtil.textCache = null;
            }

            loadingScreen.progress = 90;

            // Initialises every NPC not yet in the party and every monster.
            updateActors();

            // 初始镜头位置
            if (!reusingMap)
            {
                // Camera start order: a pending command wins over a script jump, which wins over
                // following the hero.
                if (pendingCommand != null)
                {
                    byte command;
                    // 移动视角至指定位置
                    if ((command = (byte) pendingCommand[0]) == 0)
                    {
                        // Command 0: centre on the map point in elements 1 and 2.
                        focusX = pendingCommand[1];
                        focusY = pendingCommand[2];
                        cameraMode = 0;
                    }
                    // 移动视角至指定角色
                    else if (command == 1)
                    {
                        // Command 1: follow the actor whose id is element 1.
                        focusActorId = pendingCommand[1];
                        cameraMode = 1;
                    }
                    hasCameraTarget = true;
                    // The command is used once.
                    pendingCommand = null;
                }
                else if (BattleHelper.jumpIndex > 0)
                {
                    // Jump data uses the same scheme shifted by one: data[1] is the command and
                    // data[2], data[3] the point or the actor id.
                    if (ScriptRunner.jumps == null)
                        ScriptRunner.loadJumps();

                    short command;
                    if ((command = ScriptRunner.jumps[BattleHelper.jumpIndex - 1].data[1]) == 0)
                    {
                        focusX = ScriptRunner.jumps[BattleHelper.jumpIndex - 1].data[2];
                        focusY = ScriptRunner.jumps[BattleHelper.jumpIndex - 1].data[3];
                        cameraMode = 0;
                    }
                    else if (command == 1)
                    {
                        focusActorId = ScriptRunner.jumps[BattleHelper.jumpIndex - 1].data[2];
                        cameraMode = 1;
                    }
                    // jumpIndex stays set here; paint fires the jump trigger and clears it on the
                    // first map frame.
                    hasCameraTarget = true;
                }

                if (hasCameraTarget)
                {
                    if (cameraMode == 0)
                    {
                        // Centres the view: focus (300, 200) on a 240x320 screen gives camera
                        // (180, 40) before clamping.
                        cameraX = (short) (focusX - Game.instance.screenWidth / 2);
                        cameraY = (short) (focusY - Game.instance.screenHeight / 2);
                    }
                    else if (cameraMode == 1)
                    {
                        // The camera jumps straight to the actor when it is found in the sprite
                        // lists.
                        cameraTarget = findActor(focusActorId);
                        if (cameraTarget != null)
                        {
                            cameraX = (short) (cameraTarget.x - Game.instance.screenWidth / 2);
                            cameraY = (short) (cameraTarget.y - Game.instance.screenHeight / 2);
                        }
                    }
                }
                // 视角跟随主角
                else if (BattleHelper.party[0] != null)
                {
                    // Without a target the camera centres on the hero.
                    cameraX = (short) (BattleHelper.party[0].x - Game.instance.screenWidth / 2);
                    cameraY = (short) (BattleHelper.party[0].y - Game.instance.screenHeight / 2);
                }

                // 地图边缘约束
                if (cameraX < 0)
                    cameraX = 0;
                else if (cameraX > mapWidth - Game.instance.screenWidth)
                {
                    // Clamp to the map's right edge; a map narrower than the screen makes this
                    // negative, which the next check resets. Example: map 200, screen 240 gives
                    // -40, then 0.
                    cameraX = (short) (mapWidth - Game.instance.screenWidth);
                    if (cameraX < 0)
                        cameraX = 0;
                }

                if (cameraY < 0)
                    cameraY = 0;
                else if (cameraY > mapHeight - Game.instance.screenHeight)
                {
                    // Same clamp for the bottom edge.
                    cameraY = (short) (mapHeight - Game.instance.screenHeight);
                    if (cameraY < 0)
                        cameraY = 0;
                }
            }

            // When there is no bubble data, the existing bubbles list is left as it was.
            if (BattleHelper.bubbleData != null)
                bubbles = new BubbleList();

            // The entry index has been used by collectActors and is reset.
            pendingEntryIndex = -1;

            // 任务标记图标，后两个为换色版本
            ArrowAssets.load();
            // Task marker icons are built once: the base PNG plus two recoloured copies in which
            // one colour is replaced. If the PNG cannot be read, the array keeps three null
            // entries.
            if (ArrowAssets.icons == null)
            {
                ArrowAssets.icons = new Image[3];
                byte[] texture;
                if ((texture = ImageLoader.loadBytes("/av/pics/renwu01.png", 0)) != null)
                {
                    ArrowAssets.icons[0] = Image.createImage(texture, 0, texture.length);
                    byte[] texture1 = ImageRecolor.recolor(texture, new int[] { 16773664 }, 16762912);
                    ArrowAssets.icons[1] = Image.createImage(texture1, 0, texture1.length);
                    byte[] texture2 = ImageRecolor.recolor(texture, new int[] { 16773664 }, 16743968);
                    ArrowAssets.icons[2] = Image.createImage(texture2, 0, texture2.length);
                }
            }

            // Accepts any newly available tasks, then calls acceptTask for every task already
            // held.
            refreshTaskEvents();

            for (short i = 0; BattleHelper.tasks != null && i < BattleHelper.tasks.length; i++)
                acceptTask(BattleHelper.tasks[i].taskId);

            // && binds before ||: music starts when the playing file differs from the scene's
            // music, or when nothing is playing.
            if (Main.music != null && Main.music.fileName != null && BattleHelper.musicName != null
                    && !Main.music.fileName.endsWith(BattleHelper.musicName) || Main.music == null)
                Main.instance.playMusic(BattleHelper.musicName, -1, GameConfig.volume);

            // Action 0 opens the popup transition with a random style.
            handlePopup((byte) 0);

            if (GameConfig.forceGc)
            {
                try
                {
                    System.gc();
                    Thread.sleep(200L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // The next load is a full one unless unloadScene sets the flag again.
            reusingMap = false;

            loadingScreen.progress = 100;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 收集当前场景的角色：队伍、r.txt 中的NPC 及 enemyarea.txt 中的敌人
     * @return 角色实例列表
     */
    private BattleUnit[] buildRoleActors()
    {
        // collectActors places the hero and starts the list with the party, or leaves it empty
        // after a script jump.
        Vector actorList = collectActors(new Vector());

        // r.txt：先找阶段相符且前置事件满足的组，找不到再找不限阶段的组
        String script;
        // The scene's r.txt lists role ids under the key roles; each id has a block role<id>: ...
        // role<id>End holding an amount of groupN blocks.
        short[] ids = TextUtil.parseShortArray(script = TextUtil.readText(new StringBuffer().append("/bin/s").append(BattleHelper.sceneId).append("r.txt").toString()), "roles");

        for (byte i = 0; ids != null && i < ids.length; i++)
        {
            String role;
            // A role id without a block is skipped.
            if ((role = TextUtil.section(script, new StringBuffer().append("role").append(ids[i]).append(":").toString(),
                    new StringBuffer().append("role").append(ids[i]).append("End").toString())) == null)
                continue;

            short id = ids[i];
            int matched = 0;
            int phaseMatched = 0;
            int found = 0;
            short[] pos = null;
            // Default walk data {-1} means not walking; walk[0] of 1 enables wandering and
            // walk[1], when present, sets the speed.
            byte[] walk = {-1};
            byte autoPlay = 0;
            short[] range = null;
            // Number of group blocks, numbered from 1.
            byte groupCount = TextUtil.getByte(role, "amount");
            String group = null;

            // First pass: a group whose phase list contains the current phase and whose preEvent
            // conditions hold. A phase list of just 0 counts as no list and is rejected in this
            // pass.
            for (byte k = 0; k < groupCount; k++)
            {
                phaseMatched = 1;
                if ((group = TextUtil.section(role, new StringBuffer().append("group").append(k + 1).append(":").toString(),
                        new StringBuffer().append("group").append(k + 1).append("End").toString())) != null)
                {
                    short[] phases;
                    if ((phases = ScriptRunner.readShorts(group, "phase")) != null && phases.length == 1 && phases[0] == 0)
                        phases = null;

                    if (phases == null)
                        phaseMatched = 0;
                    else if (!TextUtil.contains(phases, BattleHelper.phase))
                        phaseMatched = 0;
                    else
                    {
                        int[] preEvents;
                        // preEvent rule: a positive id must be among BattleHelper.events and a
                        // negative id must not. Example: 12,-15 passes only when event 12 has
                        // happened and 15 has not. A lone 0 means no conditions.
                        if ((preEvents = TextUtil.getInts(group, "preEvent")) != null && preEvents.length == 1 && preEvents[0] == 0)
                            preEvents = null;
                        if (preEvents != null)
                        {
                            for (int j = 0; j < preEvents.length; j++)
                            {
                                if (preEvents[j] > 0 && !TextUtil.contains(BattleHelper.events, preEvents[j]))
                                {
                                    phaseMatched = 0;
                                    break;
                                }
                                if (preEvents[j] < 0 && TextUtil.contains(BattleHelper.events, -preEvents[j]))
                                {
                                    phaseMatched = 0;
                                    break;
                                }
                            }
                        }
                        // Stops at the first matching group, leaving group pointing at it.
                        if (phaseMatched != 0)
                            break;
                    }
                }
            }

            // Second pass, when no phased group matched: a group without a phase list whose
            // preEvents hold.
            if (phaseMatched == 0)
            {
                for (byte k = 0; k < groupCount; k++)
                {
                    matched = 1;
                    if ((group = TextUtil.section(role, new StringBuffer().append("group").append(k + 1).append(":").toString(),
                            new StringBuffer().append("group").append(k + 1).append("End").toString())) != null)
                    {
                        short[] phases;
                        if ((phases = ScriptRunner.readShorts(group, "phase")) != null && phases.length == 1 && phases[0] == 0)
                            phases = null;

                        // Groups that have a phase list are rejected here, since the first pass
                        // has already judged them.
                        if (phases != null)
                            matched = 0;
                        else
                        {
                            int[] preEvents;
                            if ((preEvents = TextUtil.getInts(group, "preEvent")) != null && preEvents.length == 1 && preEvents[0] == 0)
                                preEvents = null;
                            if (preEvents != null)
                            {
                                for (int j = 0; j < preEvents.length; j++)
                                {
                                    if (preEvents[j] > 0 && !TextUtil.contains(BattleHelper.events, preEvents[j]))
                                    {
                                        matched = 0;
                                        break;
                                    }
                                    if (preEvents[j] < 0 && TextUtil.contains(BattleHelper.events, -preEvents[j]))
                                    {
                                        matched = 0;
                                        break;
                                    }
                                }
                            }
                            if (matched != 0)
                                break;
                        }
                    }
                }
            }
            else
            {
                // The first pass found a group.
                matched = 1;
            }

            // 提取组内参数
            if (matched != 0 && group != null)
            {
                // pos and walk come from the chosen group, while autoPlay and range are read from
                // the role block itself and so are shared by all its groups.
                found = 1;
                pos = TextUtil.parseShortArray(group, "pos");
                byte[] walkData;
                if ((walkData = TextUtil.getBytes(group, "walk")) != null)
                    walk = walkData;
                autoPlay = TextUtil.getByte(role, "autoPlay");
                range = TextUtil.parseShortArray(role, "range");
            }

            // 未入队、未被隐藏才创建
            short index;
            String file;
            // The NPC is created only if it has not joined the party, is not in hiddenRoles and
            // has a role file. despawnActor adds to hiddenRoles, so removed NPCs stay away on
            // later loads.
            if (found != 0 && !TextUtil.contains(BattleHelper.joinedRoles, id) && !TextUtil.contains(BattleHelper.hiddenRoles, id)
                    && (index = BattleHelper.roleIndex(id)) >= 0 && (file = BattleHelper.roleFiles[index]) != null)
            {
                BattleUnit actor;
                // Files ending in .av become animations; other files are loaded as images. Names
                // without a slash are looked up under /role/.
                if (file.toLowerCase().endsWith(".av"))
                {
                    Animation anim = new Animation();
                    if (file != null && file.indexOf("/") < 0)
                        anim.load(new StringBuffer().append("/role/").append(file).toString(), "pics", 0);
                    else
                        anim.load(file, "pics", 0);
                    actor = new BattleUnit(anim);
                }
                else
                {
                    if (file != null && file.indexOf("/") < 0)
                        file = new StringBuffer().append("/role/").append(file).toString();
                    actor = new BattleUnit(ImageLoader.load(file, 0), file);
                }

                // type 1 marks an actor sprite and kind 2 an NPC; the interaction scan,
                // updateActors and findActor test these values.
                actor.id = id;
                actor.type = 1;
                actor.kind = 2;
                actor.name = BattleHelper.roleNames[index];
                // pos holds x, y and facing.
                actor.moveTo(pos[0], pos[1]);
                actor.face(pos[2]);

                if (walk[0] == 1)
                {
                    actor.walks = true;
                    // range is the area a walking NPC keeps to.
                    actor.walkArea = range;
                }
                else
                    actor.walks = false;

                actor.autoPlay = autoPlay == 1;

                // roleActions rows are {roleId, action}; the first row for this id sets the
                // starting action.
                for (int j = 0; BattleHelper.roleActions != null && j < BattleHelper.roleActions.length; j++)
                {
                    if (BattleHelper.roleActions[j] != null && BattleHelper.roleActions[j][0] == id)
                    {
                        actor.anim.setAction(BattleHelper.roleActions[j][1]);
                        break;
                    }
                }

                // Speed defaults to 2 unless walk has a second value.
                actor.speed = 2;
                if (walk.length > 1)
                    actor.speed = walk[1];

                actor.passThrough = false;
                actor.visible = true;

                actorList.addElement(actor);
            }
        }

        // enemyarea.txt：类型、怪物样式、敌人ID、敌人出现几率、活动区、自动走动、phase、preEvent
        String[][] rows = TextUtil.parseTable(TextUtil.readText("/bin/enemyarea.txt"),
                new StringBuffer().append("scene").append(BattleHelper.sceneId).append(":").toString(),
                new StringBuffer().append("scene").append(BattleHelper.sceneId).append("End").toString(), null, "\t");
        // Rows of /bin/enemyarea.txt between scene<id>: and scene<id>End, tab separated. Columns:
        // kind, monster style, enemy ids, probabilities, area, auto walk, phases, preEvents.
        for (byte i = 0; rows != null && i < rows.length; i++)
        {
            byte kind = TextUtil.parseByte(rows[i][0]);
            byte monster = TextUtil.parseByte(rows[i][1]);
            short[] enemyIds = TextUtil.splitInts(rows[i][2], ",");
            short[] enemyProbs;
            // A probability column of just 0 is stored as null.
            if ((enemyProbs = TextUtil.splitInts(rows[i][3], ",")) != null && enemyProbs.length == 1 && enemyProbs[0] == 0)
                enemyProbs = null;
            short[] area = TextUtil.splitInts(rows[i][4], ",");

            // Kind 0 rows are invisible encounter zones and only feed the three encounter lists;
            // any other kind may spawn a visible monster.
            if (kind == 0)
            {
                encounterEnemyIds = TextUtil.append(encounterEnemyIds, enemyIds);
                encounterEnemyProbs = TextUtil.append(encounterEnemyProbs, enemyProbs);
                encounterAreas = TextUtil.append(encounterAreas, area);
            }
            else
            {
                String file = null;
                // Styles 1-4 pick a monster animation; any other style creates nothing.
                if (monster == 1)
                    file = "/av/mae01.av";
                else if (monster == 2)
                    file = "/av/mae02.av";
                else if (monster == 3)
                    file = "/av/mae03.av";
                else if (monster == 4)
                    file = "/av/mae04.av";

                if (file != null)
                {
                    byte autoWalk = TextUtil.parseByte(rows[i][5]);
                    short[] phases;
                    if ((phases = TextUtil.splitInts(rows[i][6], ",")) != null && phases.length == 1 && phases[0] == 0)
                        phases = null;

                    // Same phase and preEvent rules as the NPC groups; a phase list of just 0
                    // means any phase.
                    int allowed = 1;
                    if (phases != null && !TextUtil.contains(phases, BattleHelper.phase))
                        allowed = 0;

                    int[] preEvents;
                    if ((preEvents = TextUtil.parseInts(rows[i][7], ",")) != null && preEvents.length == 1 && preEvents[0] == 0)
                        preEvents = null;
                    if (allowed != 0 && preEvents != null)
                    {
                        for (int j = 0; j < preEvents.length; j++)
                        {
                            if (preEvents[j] > 0 && !TextUtil.contains(BattleHelper.events, preEvents[j]))
                            {
                                allowed = 0;
                                break;
                            }
                            if (preEvents[j] < 0 && TextUtil.contains(BattleHelper.events, -preEvents[j]))
                            {
                                allowed = 0;
                                break;
                            }
                        }
                    }

                    if (allowed != 0)
                    {
                        // The monster id is its row number within the scene block, starting at 1.
                        short id = (short) (i + 1);
                        // 出生在活动区中心
                        short[] center = { (short) (area[0] + area[2] / 2), (short) (area[1] + area[3] / 2) };

                        // The monster starts at the centre of its area {x, y, w, h}; for example
                        // {100, 50, 40, 20} puts it at (120, 60).
                        Animation anim = new Animation();
                        anim.load(file, "/av/pics", 0);
                        BattleUnit enemy = new BattleUnit(anim);

                        enemy.id = id;
                        enemy.type = 1;
                        enemy.kind = 3;
                        enemy.moveTo(center[0], center[1]);
                        // Random facing from 0 to 3.
                        enemy.face(Math.abs(Game.random.nextInt()) % 4);
                        // Monsters move at speed 1, stay in their area and carry the row's enemy
                        // ids and probabilities.
                        enemy.speed = 1;
                        enemy.passThrough = false;
                        enemy.walkArea = area;
                        enemy.walks = autoWalk == 1;
                        enemy.enemyIds = enemyIds;
                        enemy.enemyProbs = enemyProbs;
                        actorList.addElement(enemy);
                    }
                }
            }
        }

        // Returns null rather than an empty array when there is nothing to add.
        BattleUnit[] actors = null;
        if (actorList.size() > 0)
        {
            actors = new BattleUnit[actorList.size()];
            actorList.copyInto(actors);
        }
        return actors;
    }

    /**
     * 放置主角入场位置并把队伍加入列表
     */
    private Vector collectActors(Vector actorList)
    {
        // After a script jump the hero keeps the position the jump gave him; the flag is cleared,
        // and neither sprite setup nor adding the party to the list happens.
        if (ScriptRunner.jumped)
        {
            ScriptRunner.jumped = false;
            return actorList;
        }

        // Reuse keeps the hero where he was; placement happens only on full loads.
        if (!reusingMap)
        {
            SavePoint point;
            // A save point for the hero wins when useSavePoint is set, and the flag is consumed.
            if ((point = BattleHelper.findSavePoint(BattleHelper.party[0].id)) != null && BattleHelper.useSavePoint)
            {
                BattleHelper.party[0].moveTo(point.pointX, point.pointY);
                BattleHelper.party[0].face(point.pointDirection);
                BattleHelper.useSavePoint = false;
            }
            else
            {
                // A pending entry index picks that 1-based route point of this scene as the entry
                // point and records the scene's points in pathPoints.
                if (pendingEntryIndex > 0)
                {
                    BattleHelper.loadRoutes();
                    short index;
                    if (BattleHelper.routeTable != null && (index = BattleHelper.indexOfRoute(BattleHelper.sceneId)) >= 0)
                        BattleHelper.entryPoint = (pathPoints = BattleHelper.routePoints[index])[pendingEntryIndex - 1];
                }

                // entryPoint holds x, y and facing; it survives from an earlier changeScene if
                // nothing replaced it.
                if (BattleHelper.entryPoint != null)
                {
                    // 离开葫芦场景时回到原来的位置
                    if (inGourd && !TextUtil.contains(returnSceneIds, BattleHelper.sceneId))
                    {
                        // Leaving the gourd for a scene not in returnSceneIds puts the hero back
                        // where the 0 key was pressed, ignoring the entry point.
                        BattleHelper.party[0].moveTo(savedX, savedY);
                        BattleHelper.party[0].face(savedDirection);
                        inGourd = false;
                    }
                    else
                    {
                        if (enteringGourd)
                        {
                            // Arrival in the gourd: the entering flag becomes inGourd.
                            inGourd = true;
                            enteringGourd = false;
                        }
                        BattleHelper.party[0].moveTo(BattleHelper.entryPoint[0], BattleHelper.entryPoint[1]);
                        BattleHelper.party[0].face(BattleHelper.entryPoint[2]);
                    }
                }
                else
                {
                    // No entry point: fall back to the route of the start scene. startRoute[1],
                    // when present, is a 1-based point index; otherwise point 0 is used.
                    short index;
                    if ((index = BattleHelper.indexOfRoute(BattleHelper.startRoute[0])) >= 0)
                    {
                        short[][] points;
                        short[] point1 = (points = BattleHelper.routePoints[index])[0];
                        if (BattleHelper.startRoute != null && BattleHelper.startRoute.length >= 2)
                            point1 = points[BattleHelper.startRoute[1] - 1];
                        BattleHelper.party[0].moveTo(point1[0], point1[1]);
                        BattleHelper.party[0].face(point1[2]);
                    }
                }
            }
        }

        // On foot, the ground sprite and followers are set up; flying or hovering goes through
        // takeOff, with hovering forcing airborne first.
        if (!flying && !hovering)
        {
            setupPlayerSprites(BattleHelper.party[0].x, BattleHelper.party[0].y, BattleHelper.party[0].direction);
        }
        else
        {
            if (hovering)
                BattleHelper.party[0].airborne = true;
            BattleHelper.party[0].takeOff(BattleHelper.party[0].x, BattleHelper.party[0].y, BattleHelper.party[0].direction);
        }

        // Every party member is listed; with showFollowers off, those other than the kind-1 hero
        // are hidden.
        for (byte i = 0; i < BattleHelper.party.length; i++)
        {
            actorList.addElement(BattleHelper.party[i]);
            if (!showFollowers && BattleHelper.party[i].kind != 1)
                BattleHelper.party[i].visible = false;
        }
        return actorList;
    }

    // 当前场景满足条件的宝箱
    private static Chest[] buildChests()
    {
        Chest[] chests = null;

        // Chest tables are loaded for this call and released before returning; scenes, phases,
        // preEvents and ids are parallel arrays.
        Chest.loadData();
        if (Chest.scenes == null)
            return null;

        Vector chestList = new Vector();

        for (short i = 0; i < Chest.scenes.length; i++)
        {
            if (Chest.scenes[i] == BattleHelper.sceneId)
            {
                // A phase list that is absent or just 0 means any phase.
                int[] phases = null;
                if (Chest.phases != null)
                    phases = Chest.phases[i];
                if (phases != null && phases.length == 1 && phases[0] == 0)
                    phases = null;

                int allowed = 1;
                if (phases != null && !TextUtil.contains(phases, BattleHelper.phase))
                    allowed = 0;

                int[] requiredEvents = null;
                if (Chest.preEvents != null)
                    requiredEvents = Chest.preEvents[i];
                if (requiredEvents != null && requiredEvents.length == 1 && requiredEvents[0] == 0)
                    requiredEvents = null;

                // Positive preEvent ids must be in BattleHelper.events, negative ids must be
                // absent.
                if (allowed != 0 && requiredEvents != null)
                {
                    for (int j = 0; j < requiredEvents.length; j++)
                    {
                        if (requiredEvents[j] > 0 && !TextUtil.contains(BattleHelper.events, requiredEvents[j]))
                        {
                            allowed = 0;
                            break;
                        }
                        if (requiredEvents[j] < 0 && TextUtil.contains(BattleHelper.events, -requiredEvents[j]))
                        {
                            allowed = 0;
                            break;
                        }
                    }
                }

                if (allowed != 0)
                {
                    // The interaction scan in paint skips chests whose opened field is non-zero.
                    short id = Chest.ids[i];
                    chestList.addElement(new Chest(id));
                }
            }
        }

        if (chestList.size() > 0)
        {
            chests = new Chest[chestList.size()];
            chestList.copyInto(chests);
        }

        // The tables are released once the loop has built each matching Chest.
        Chest.releaseData();

        return chests;
    }

    // 地图属性：背景色、事件列表、背景音乐
    private void loadSceneConfig()
    {
        try
        {
            // Fields are cleared first, so an unknown scene or a failed lookup leaves no music or
            // events from the previous scene.
            bgColor = 0;
            bgmName = null;
            eventNames = null;
            eventPositions = null;
            BattleHelper.musicName = null;

            short mapIndex;
            if ((mapIndex = BattleHelper.sceneIndex(BattleHelper.sceneId)) < 0)
                return;

            bgColor = BattleHelper.bgColors[mapIndex];
            if (BattleHelper.sceneLevels != null)
                sceneLevel = BattleHelper.sceneLevels[mapIndex];

            // sceneConfigIndex is 1-based; 0 means the scene has no config row.
            if (BattleHelper.sceneConfigs != null && BattleHelper.sceneConfigIndex != null
                    && BattleHelper.sceneConfigIndex[mapIndex] > 0)
            {
                int index = BattleHelper.sceneConfigIndex[mapIndex] - 1;
                // Column 1 is a comma list whose first entry is the music name.
                bgmName = TextUtil.split(BattleHelper.sceneConfigs[index][1], ",")[0];

                String[] positions;
                // Column 2 of -1 or 0 means no events; otherwise entries are separated by | and
                // each is name,x,y. Example: gate,120,40|well,30,200 gives names {gate, well} and
                // positions {{120,40},{30,200}}.
                if (!BattleHelper.sceneConfigs[index][2].equals("-1") && !BattleHelper.sceneConfigs[index][2].equals("0")
                        && (positions = TextUtil.split(BattleHelper.sceneConfigs[index][2], "|")) != null)
                {
                    eventNames = new String[positions.length];
                    eventPositions = new short[positions.length][];

                    for (int j = 0; j < positions.length; j++)
                    {
                        String[] parts = TextUtil.split(positions[j], ",");
                        eventNames[j] = parts[0];
                        eventPositions[j] = new short[] {
                                TextUtil.parseId(parts[1]),
                                TextUtil.parseId(parts[2]) };
                    }
                }
            }

            // sceneMusic holds 1-based indexes into musicFiles.
            if (BattleHelper.musicFiles != null && BattleHelper.sceneMusic != null)
                BattleHelper.musicName = BattleHelper.musicFiles[BattleHelper.sceneMusic[mapIndex] - 1];
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // 从面板返回地图，必要时重新加载场景
    public final void resetAndPlay()
    {
        if (GameConfig.lowMemory)
        {
            Draw.releaseImages();
            ImageLoader.release(0);
            TextUtil.fileCache = null;
            TextUtil.textCache = null;
        }
        if (GameConfig.forceGc)
        {
            try
            {
                System.gc();
                Thread.sleep(200L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // With reloadScene the whole scene is loaded again through the loading screen; otherwise
        // the map is still in memory and only music and subState are restored.
        if (GameConfig.reloadScene)
            startLoading();
        else
        {
            if (Main.music != null && Main.music.fileName != null && BattleHelper.musicName != null
                    && !Main.music.fileName.endsWith(BattleHelper.musicName) || Main.music == null)
                Main.instance.playMusic(BattleHelper.musicName, -1, GameConfig.volume);
            subState = 0;
        }

        try
        {
            // Blocks the calling thread for 400 ms after either path.
            Thread.sleep(400L);
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 每帧更新并绘制：加载画面、地图场景、结束演出、章节演出
     */
    public final void paint(Graphics g)
    {
        // The update part runs first for mode 2, then the drawing part for the active mode;
        // drawing has its own catch, so a drawing failure still lets bubble cleanup run.
        try
        {
            if (mode == 2)
            {
                // All map logic below runs only while no panel is open.
                if (subState == 0)
                {
                    // An active popup transition freezes actors, scripts and input.
                    if (popup == null || !popup.isActive())
                    {
                        // Scans, triggers and task checks pause while the script is paused or a
                        // battle fade is under way.
                        if (scriptRunner != null && !scriptRunner.paused && !fading)
                        {
                            // 找出主角面前第一个可交互的NPC或宝箱
                            if ((scriptRunner == null || !scriptRunner.running) && !landing && !takingOff && BattleHelper.party[0] != null)
                            {
                                // The targets are recomputed from scratch each frame; the first
                                // NPC or unopened chest found in sprite order wins.
                                hoverActor = null;
                                nearbyChest = null;
                                short[] heroRect = BattleHelper.party[0].bodyRect();

                                for (short n = 0; heroRect != null && spriteManager.sprites != null && n < spriteManager.sprites.length; n++)
                                {
                                    if (spriteManager.sprites[n] == null || BattleHelper.party[0] == spriteManager.sprites[n])
                                        continue;

                                    // rect is x, y, width, height.
                                    short[] rect = spriteManager.sprites[n].getRect(1);

                                    if (spriteManager.sprites[n].type == 1)
                                    {
                                        // Only kind 2 NPCs can be talked to.
                                        if (((BattleUnit) spriteManager.sprites[n]).kind != 2 || rect == null)
                                            continue;

                                        // 判定区向NPC朝向一侧延伸
                                        if (spriteManager.sprites[n].direction == 1 || spriteManager.sprites[n].direction == 5)
                                            rect[1] -= 12;
                                        else if (spriteManager.sprites[n].direction == 0 || spriteManager.sprites[n].direction == 4)
                                            rect[3] += 12;
                                        else if (spriteManager.sprites[n].direction == 2 || spriteManager.sprites[n].direction == 6)
                                            rect[0] -= 12;
                                        else if (spriteManager.sprites[n].direction == 3 || spriteManager.sprites[n].direction == 7)
                                            rect[2] += 12;

                                        // The NPC's box has been moved or stretched 12 pixels
                                        // toward its facing: 1/5 up, 0/4 down, 2/6 left, 3/7
                                        // right, matching the facings the arrow keys give the hero
                                        // (0 down, 1 up, 2 left, 3 right).
                                        if (!TextUtil.intersects(heroRect[0], heroRect[1], heroRect[2], heroRect[3], rect[0], rect[1], rect[2], rect[3]))
                                            continue;

                                        hoverActor = (BattleUnit) spriteManager.sprites[n];
                                        break;
                                    }
                                    else
                                    {
                                        if (spriteManager.sprites[n].type != 12 || rect == null)
                                            continue;

                                        // 放大宝箱判定区
                                        rect[0] -= BattleHelper.party[0].speed;
                                        // The chest box grows by the hero's speed on every side.
                                        // Example: speed 5 turns {40, 60, 16, 16} into {35, 55,
                                        // 26, 26}.
                                        rect[1] -= BattleHelper.party[0].speed;
                                        rect[2] += 2 * BattleHelper.party[0].speed;
                                        rect[3] += 2 * BattleHelper.party[0].speed;

                                        // Chests already opened are skipped.
                                        if (!TextUtil.intersects(heroRect[0], heroRect[1], heroRect[2], heroRect[3], rect[0], rect[1], rect[2], rect[3])
                                                || ((Chest) spriteManager.sprites[n]).opened != 0)
                                            continue;

                                        nearbyChest = (Chest) spriteManager.sprites[n];
                                        break;
                                    }
                                }

                                // 队伍成员不算
                                boolean isHero = false;
                                // A party member found as the NPC target is discarded.
                                for (byte m = 0; BattleHelper.party != null && m < BattleHelper.party.length; m++)
                                    if (hoverActor == BattleHelper.party[m])
                                        isHero = true;
                                if (isHero)
                                    hoverActor = null;

                                if (hoverActor != null)
                                    hasHover = true;
                                else
                                    hasHover = false;

                                if (nearbyChest != null)
                                    hasChestNearby = true;
                                else
                                    hasChestNearby = false;
                            }

                            // A pending script jump fires once, on the first frame the map runs.
                            if (BattleHelper.jumpIndex > 0)
                            {
                                scriptRunner.trigger(BattleHelper.jumpIndex);
                                BattleHelper.jumpIndex = 0;
                            }

                            // The hero's box is tested against the script's event points, areas
                            // and zones every frame.
                            scriptRunner.checkEvents(BattleHelper.party[0].getRect(1));
                            scriptRunner.checkAreas(BattleHelper.party[0].getRect(1));
                            scriptRunner.checkZones(BattleHelper.party[0].getRect(1));

                            // 定期检查任务进度
                            if (Game.instance.frameCount % 10 == 0)
                            {
                                // Every 10th frame, when markers are enabled: the first completed
                                // task of category 3, 4 or 5 is submitted and the loop stops
                                // there; other completed tasks are marked done and one message is
                                // shown for all of them.
                                if (ArrowAssets.enabled && BattleHelper.tasks != null)
                                {
                                    boolean finished = false;
                                    for (short i = 0; i < BattleHelper.tasks.length; i++)
                                    {
                                        if (BattleHelper.tasks[i].state == 1 && BattleHelper.tasks[i].isDone(false))
                                        {
                                            if (BattleHelper.tasks[i].category == 3 || BattleHelper.tasks[i].category == 4
                                                    || BattleHelper.tasks[i].category == 5)
                                            {
                                                ArrowAssets.submit(BattleHelper.tasks[i].taskId);
                                                break;
                                            }
                                            ArrowAssets.markDone(BattleHelper.tasks[i].taskId);
                                            finished = true;
                                        }
                                    }
                                    if (finished)
                                        Game.instance.showMessage("有任务完成！", (byte) 0, 0);
                                }
                                // Task availability can change as events happen, so newly
                                // available tasks are accepted on the same 10-frame beat.
                                refreshTaskEvents();
                            }
                        }

                        if (spriteManager != null)
                        {
                            // The drawing code below sets frameSkip again every frame and makes
                            // the final choice.
                            if (GameConfig.halfFrameRate)
                                Game.instance.frameSkip = 2;

                            for (short index = 0; spriteManager.sprites != null && index < spriteManager.sprites.length; index++)
                            {
                                // Only one of flash, vanish or bounce advances per frame, in that
                                // priority.
                                if (spriteManager.sprites[index] != null && spriteManager.sprites[index].type == 1)
                                {
                                    if (((BattleUnit) spriteManager.sprites[index]).flashing)
                                        ((BattleUnit) spriteManager.sprites[index]).updateFlash();
                                    else if (((BattleUnit) spriteManager.sprites[index]).vanishing)
                                        ((BattleUnit) spriteManager.sprites[index]).updateVanish();
                                    else if (((BattleUnit) spriteManager.sprites[index]).bouncing)
                                        ((BattleUnit) spriteManager.sprites[index]).updateBounce();

                                    byte kind;
                                    if ((kind = ((BattleUnit) spriteManager.sprites[index]).kind) == 2)
                                    {
                                        // NPCs wander unless BattleHelper reports them as
                                        // following.
                                        if (!BattleHelper.isFollowing(spriteManager.sprites[index]))
                                            ((BattleUnit) spriteManager.sprites[index]).wander();
                                    }
                                    // 非脚本演出中，怪物移动
                                    else if (kind == 3 && scriptRunner != null && !scriptRunner.running)
                                    {
                                        // Monsters move only while no script runs; a removed
                                        // monster's slot is set to null in place, which keeps the
                                        // indexes stable.
                                        if (((BattleUnit) spriteManager.sprites[index]).status == BattleUnit.statusRemoved)
                                            spriteManager.sprites[index] = null;
                                        else
                                            ((BattleUnit) spriteManager.sprites[index]).patrol();
                                    }

                                    // 自动播放的动作
                                    if (Game.instance.frameCount % Game.instance.frameSkip == 0 && spriteManager.sprites[index] != null
                                            && ((BattleUnit) spriteManager.sprites[index]).animMode == 1 && ((BattleUnit) spriteManager.sprites[index]).autoPlay
                                            && Game.instance.frameCount % BattleHelper.animInterval == 0)
                                    {
                                        // Auto-play on the animation beat: actionLoop[0] of 1
                                        // loops forever; otherwise frames advance to the last one
                                        // and actionLoop[1] counts plays. Example: {0, 3} plays
                                        // the action three times, then holds on the last frame.
                                        if (((BattleUnit) spriteManager.sprites[index]).actionLoop[0] == 1)
                                            ((BattleUnit) spriteManager.sprites[index]).nextFrame(true);
                                        else if (((BattleUnit) spriteManager.sprites[index]).anim.getFrame()
                                                < ((BattleUnit) spriteManager.sprites[index]).anim.getFrameCount(((BattleUnit) spriteManager.sprites[index]).anim.getAction()) - 1)
                                            ((BattleUnit) spriteManager.sprites[index]).anim.step(false);
                                        else if (((BattleUnit) spriteManager.sprites[index]).actionLoop[1] > 1)
                                        {
                                            ((BattleUnit) spriteManager.sprites[index]).actionLoop[1]--;
                                            ((BattleUnit) spriteManager.sprites[index]).anim.setFrame(0);
                                        }
                                    }
                                }
                            }

                            // Background actors get only flash and vanish updates.
                            for (short index = 0; spriteManager.backSprites != null && index < spriteManager.backSprites.length; index++)
                            {
                                if (spriteManager.backSprites[index] != null && spriteManager.backSprites[index].type == 1)
                                {
                                    if (((BattleUnit) spriteManager.backSprites[index]).flashing)
                                        ((BattleUnit) spriteManager.backSprites[index]).updateFlash();
                                    else if (((BattleUnit) spriteManager.backSprites[index]).vanishing)
                                        ((BattleUnit) spriteManager.backSprites[index]).updateVanish();
                                }
                            }

                            // Sprite ordering is refreshed only on frames that are drawn.
                            if (Game.instance.frameCount % Game.instance.frameSkip == 0)
                                spriteManager.refresh();
                        }

                        // Input is ignored while a battle fade runs, the fade lock is set or a
                        // popup is active.
                        if (!fading && !fadeLocked && (popup == null || !popup.isActive()))
                        {
                            // 查看地图：方向键卷动地图
                            if (GameConfig.mapViewMode)
                            {
                                // Map view: arrow keys scroll by scrollStep on axes where the map
                                // is at least screen size; a camera pushed past an edge is snapped
                                // back to it on the next frame.
                                if (mapView.getMapWidth() >= Game.instance.screenWidth)
                                {
                                    if (cameraX > 0)
                                    {
                                        if (TextUtil.contains(Game.instance.keyStates, Canvas.LEFT))
                                            cameraX -= GameConfig.scrollStep;
                                    }
                                    else
                                        cameraX = 0;
                                }

                                if (mapView.getMapWidth() >= Game.instance.screenWidth)
                                {
                                    if (cameraX < mapView.getMapWidth() - Game.instance.screenWidth)
                                    {
                                        if (TextUtil.contains(Game.instance.keyStates, Canvas.RIGHT))
                                            cameraX += GameConfig.scrollStep;
                                    }
                                    else
                                        cameraX = (short) (mapView.getMapWidth() - Game.instance.screenWidth);
                                }

                                if (mapView.getMapHeight() >= Game.instance.screenHeight)
                                {
                                    if (cameraY > 0)
                                    {
                                        if (TextUtil.contains(Game.instance.keyStates, Canvas.UP))
                                            cameraY -= GameConfig.scrollStep;
                                    }
                                    else
                                        cameraY = 0;
                                }

                                if (mapView.getMapHeight() >= Game.instance.screenHeight)
                                {
                                    if (cameraY < mapView.getMapHeight() - Game.instance.screenHeight)
                                    {
                                        if (TextUtil.contains(Game.instance.keyStates, Canvas.DOWN))
                                            cameraY += GameConfig.scrollStep;
                                    }
                                    else
                                        cameraY = (short) (mapView.getMapHeight() - Game.instance.screenHeight);
                                }

                                // Keeps the hero's standing or flight animation running while the
                                // map is viewed.
                                updatePlayerMovement();
                            }
                            // 方向键控制主角行走
                            else if (mode == 2 && subState == 0)
                            {
                                boolean canMove = true;
                                // The hero stays put while a script runs, while he is flashing or
                                // vanishing, while the camera has a target or is not free, during
                                // take-off or landing, or while Game.instance.hideHints is set.
                                if ((scriptRunner != null && scriptRunner.running)
                                        || (BattleHelper.party != null && BattleHelper.party.length > 0
                                                && (BattleHelper.party[0].flashing || BattleHelper.party[0].vanishing))
                                        || hasCameraTarget || !cameraFree || takingOff || landing || Game.instance.hideHints)
                                    canMove = false;

                                // Keys are checked left, right, up, down and only the first held
                                // one acts, so the hero moves along one axis per frame.
                                if (TextUtil.contains(Game.instance.keyStates, Canvas.LEFT) && canMove)
                                {
                                    BattleHelper.party[0].face(2);
                                    BattleHelper.party[0].walk();
                                    playerMoving = true;
                                }
                                else if (TextUtil.contains(Game.instance.keyStates, Canvas.RIGHT) && canMove)
                                {
                                    BattleHelper.party[0].face(3);
                                    BattleHelper.party[0].walk();
                                    playerMoving = true;
                                }
                                else if (TextUtil.contains(Game.instance.keyStates, Canvas.UP) && canMove)
                                {
                                    BattleHelper.party[0].face(1);
                                    BattleHelper.party[0].walk();
                                    playerMoving = true;
                                }
                                else if (TextUtil.contains(Game.instance.keyStates, Canvas.DOWN) && canMove)
                                {
                                    BattleHelper.party[0].face(0);
                                    BattleHelper.party[0].walk();
                                    playerMoving = true;
                                }
                                else
                                {
                                    // With no key held the hero returns to his standing or flight
                                    // animation unless he is flashing or vanishing.
                                    playerMoving = false;

                                    boolean standing = true;
                                    if (BattleHelper.party != null && BattleHelper.party.length > 0
                                            && (BattleHelper.party[0].flashing || BattleHelper.party[0].vanishing))
                                        standing = false;
                                    if (standing)
                                        updatePlayerMovement();
                                }
                            }
                        }
                    }

                    // 镜头平滑移向目标
                    if (!GameConfig.mapViewMode)
                    {
                        short tx = 0;
                        short ty = 0;

                        // The camera pans at the hero's speed; the same value is the map-view
                        // scroll step.
                        GameConfig.scrollStep = BattleHelper.party[0].speed;

                        // The target is the camera command's point or actor, else the hero, each
                        // centred on screen.
                        if (hasCameraTarget)
                        {
                            if (cameraMode == 0)
                            {
                                tx = (short) (focusX - Game.instance.screenWidth / 2);
                                ty = (short) (focusY - Game.instance.screenHeight / 2);
                            }
                            else if (cameraMode == 1)
                            {
                                tx = (short) (cameraTarget.x - Game.instance.screenWidth / 2);
                                ty = (short) (cameraTarget.y - Game.instance.screenHeight / 2);
                            }
                        }
                        else
                        {
                            tx = (short) (BattleHelper.party[0].x - Game.instance.screenWidth / 2);
                            ty = (short) (BattleHelper.party[0].y - Game.instance.screenHeight / 2);
                        }

                        // The target is clamped as in loadScene; the assignment inside the
                        // condition moves tx to the right edge and resets it to 0 when the map is
                        // narrower than the screen.
                        if (tx < 0)
                            tx = 0;
                        else if (tx > mapWidth - Game.instance.screenWidth && (tx = (short) (mapWidth - Game.instance.screenWidth)) < 0)
                            tx = 0;

                        if (ty < 0)
                            ty = 0;
                        else if (ty > mapHeight - Game.instance.screenHeight && (ty = (short) (mapHeight - Game.instance.screenHeight)) < 0)
                            ty = 0;

                        // An axis counts as reached only on a frame when it does not move.
                        boolean xReached = false;
                        boolean yReached = false;

                        // Steps toward the target without passing it. Example: cameraX 100, target
                        // 108, step 5 gives 105, then 108 the next frame, then reached on the
                        // frame after.
                        if (cameraX < tx && cameraX < mapWidth - Game.instance.screenWidth)
                        {
                            cameraX += GameConfig.scrollStep;
                            if (cameraX > tx)
                                cameraX = tx;
                        }
                        else if (cameraX > tx && cameraX > 0)
                        {
                            cameraX -= GameConfig.scrollStep;
                            if (cameraX < tx)
                                cameraX = tx;
                        }
                        else
                            xReached = true;

                        if (cameraY < ty && cameraY < mapHeight - Game.instance.screenHeight)
                        {
                            cameraY += GameConfig.scrollStep;
                            if (cameraY > ty)
                                cameraY = ty;
                        }
                        else if (cameraY > ty && cameraY > 0)
                        {
                            cameraY -= GameConfig.scrollStep;
                            if (cameraY < ty)
                                cameraY = ty;
                        }
                        else
                            yReached = true;

                        // 镜头到位后继续脚本
                        if (xReached && yReached && !cameraFree)
                        {
                            // Both axes have settled after a scripted camera move: a cutscene goes
                            // on to its warp animation or runs the pending step; otherwise the
                            // script continues.
                            cameraFree = true;
                            if (hasCutscene)
                            {
                                if (cutsceneRunning)
                                {
                                    if (warpAnim != null)
                                        warping = true;
                                    else if (pendingScript != null)
                                    {
                                        scriptRunner.execute(pendingScript[0], pendingScript[1], pendingScript[2], pendingScript[3], pendingScript[5]);
                                        pendingScript = null;
                                    }
                                }
                            }
                            else
                                scriptRunner.next(0);
                        }
                    }

                    // The view size is the smaller of screen and map, so small maps are not asked
                    // for area beyond their edge.
                    short width = Game.instance.screenWidth <= mapWidth ? Game.instance.screenWidth : mapWidth;
                    short height = Game.instance.screenHeight <= mapHeight ? Game.instance.screenHeight : mapHeight;

                    if (mapView != null)
                        mapView.setView(cameraX, cameraY, width, height);
                    if (spriteManager != null)
                        spriteManager.setView(cameraX, cameraY, width, height);
                    if (bubbles != null)
                        bubbles.setView(cameraX, cameraY, Game.instance.screenWidth, Game.instance.screenHeight);
                }

                // The script updates on every mode-2 frame, including while panels are open.
                if (scriptRunner != null)
                    scriptRunner.update();

                // 进入战斗前的转场
                if (fading)
                {
                    boolean isDone = false;
                    // Keys are cleared on every fade frame so nothing reaches the map.
                    Game.instance.keyStates = null;

                    // The animated fade is used when the map stays in memory and no spawn point is
                    // set; otherwise a 5-frame blink.
                    if (!GameConfig.reloadScene && spawnPoint == null)
                    {
                        if (fadeAnim == null)
                        {
                            fadeAnim = new Animation();
                            fadeAnim.load("/sys/yudi.av", "/sys/pics", 0);
                            fadeAnim.setPosition(BattleHelper.party[0].x, BattleHelper.party[0].y);
                        }
                        else
                        {
                            fadeAnim.step(true);
                            if (fadeAnim.getFrame() == fadeAnim.getFrameCount() - 1)
                                isDone = true;
                        }
                    }
                    else
                    {
                        fadeBlink = !fadeBlink;
                        fadeFrames--;
                        if (fadeFrames <= 0)
                            isDone = true;
                    }

                    if (isDone)
                    {
                        // Fade done: map resources are released when reloadScene is set, music
                        // stops and the battle screen is built.
                        fading = false;
                        fadeBlink = false;
                        fadeAnim = null;
                        shopIcon = null;
                        fightScene = null;

                        unloadScene();
                        Main.instance.stopMusic();

                        if (GameConfig.forceGc)
                        {
                            try
                            {
                                System.gc();
                                Thread.sleep(200L);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // 战斗借用队员的坐标，记下地图上的位置
                        battlePositions = null;
                        // Example: two members at (50, 60) and (50, 59), both facing 0, give {50,
                        // 60, 0, 50, 59, 0}.
                        for (byte i = 0; i < BattleHelper.party.length; i++)
                            battlePositions = TextUtil.append(TextUtil.append(TextUtil.append(battlePositions, BattleHelper.party[i].x),
                                    BattleHelper.party[i].y), BattleHelper.party[i].direction);

                        fightScene = new BattleScreen();
                        fightScene.encounterIds = spawnPoint;
                        fightScene.playerUnits = BattleHelper.battleTeam();
                        if (spawnPoint != null)
                            fightScene.fixedSpawn = true;
                        // subState switches before initialize, so paint and keyPressed route to
                        // the battle from here on.
                        subState = 2;
                        fightScene.initialize();
                        // The input lock set by beginFadeTo ends once the battle has been set up.
                        fadeLocked = false;
                    }
                }

                if (shaking)
                {
                    // Shake jitters by 4 pixels on every fourth frame.
                    if (Game.instance.frameCount % 4 == 0)
                        shakeOffset = 4;
                    else
                        shakeOffset = 0;
                }
                else
                    shakeOffset = 0;
            }

            try
            {
                if (mode == 1)
                {
                    if (loadingScreen != null)
                        loadingScreen.paint(g);
                }
                else if (mode == 2)
                {
                    // Half frame rate halves map drawing, but not during battles, flashes, dialogs
                    // or full-screen effects.
                    if (GameConfig.halfFrameRate && subState != 2 && !flashActive && !dialogOpen && !fullscreenFx)
                        Game.instance.frameSkip = 2;
                    else
                        Game.instance.frameSkip = 1;

                    // On skipped frames nothing inside this block is drawn; the dialog and skip
                    // prompt below still draw.
                    if (Game.instance.frameCount % Game.instance.frameSkip == 0)
                    {
                        g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                        // On a flash-on frame the background and map layers are skipped and the
                        // flash fill later covers the screen.
                        if (!flashOn)
                        {
                            g.setColor(bgColor);
                            g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                        }

                        // Panels replace the map. The map is drawn for subState 0, and for the
                        // menu (subState 1) when Draw.page is 1 and reloadScene is off, so it
                        // shows behind that page.
                        if (subState != 0 && (subState != 1 || menu == null || Draw.page != 1 || GameConfig.reloadScene))
                        {
                            if (subState == 2)
                            {
                                if (fightScene != null)
                                    fightScene.paintBattle(g);
                            }
                            else if (subState == 6)
                            {
                                if (storeMenu != null)
                                    storeMenu.paintScreen(g);
                            }
                            else if (subState == 7)
                            {
                                if (menuPanel != null)
                                    menuPanel.draw(g);
                            }
                            else if (subState == 3)
                            {
                                if (tradeMenu != null)
                                    tradeMenu.paint(g);
                            }
                            else if (subState == 4 && gemInlay != null)
                                gemInlay.paint(g);
                        }
                        else
                        {
                            // 地图小于屏幕时裁剪
                            boolean clipped = false;
                            // Small maps are clipped to their own area at the centring offset so
                            // layers do not draw outside it.
                            if (mapView != null && !flashOn)
                            {
                                short mapDrawWidth = Game.instance.screenWidth;
                                short mapDrawHeight = Game.instance.screenHeight;
                                if (mapView.getMapWidth() < Game.instance.screenWidth)
                                {
                                    mapDrawWidth = mapView.getMapWidth();
                                    clipped = true;
                                }
                                if (mapView.getMapHeight() < Game.instance.screenHeight)
                                {
                                    mapDrawHeight = mapView.getMapHeight();
                                    clipped = true;
                                }
                                if (clipped)
                                    g.setClip(offsetX, offsetY, mapDrawWidth, mapDrawHeight);
                            }

                            // Layer order: map back layer, ground sprites, map front layer, middle
                            // sprites, all at the screen offset; map and sprites got the camera
                            // through setView.
                            g.translate(offsetX, offsetY);
                            if (mapView != null && !flashOn)
                                mapView.paintBack(g, 0, shakeOffset);
                            if (spriteManager != null && !flashOn)
                                spriteManager.paintGround(g, 0, shakeOffset);
                            if (mapView != null && !flashOn)
                                mapView.paintFront(g, 0, shakeOffset);
                            if (spriteManager != null && !flashOn)
                                spriteManager.paintMiddle(g, 0, shakeOffset);

                            // From here the effects are drawn in map coordinates.
                            g.translate(-cameraX, -cameraY);

                            // 说话者头顶的光效，有气泡时不画
                            if (lightEffect != null && !flashOn && dialogBox != null)
                            {
                                // The light over the speaker is skipped when that speaker owns a
                                // bubble.
                                short speakerId = dialogBox.speakerId;
                                boolean inBubble = false;
                                if (bubbles != null)
                                {
                                    for (int i = 0; bubbles.items != null && i < bubbles.items.length; i++)
                                    {
                                        if (((BubbleEntry) bubbles.items[i]).owner.id == speakerId)
                                        {
                                            inBubble = true;
                                            break;
                                        }
                                    }
                                }
                                if (!inBubble)
                                {
                                    lightEffect.paint(g);
                                    if (Game.instance.frameCount % 2 == 0)
                                        lightEffect.step(true);
                                }
                            }

                            // Bubbles are drawn at the offset only, like the map, since they
                            // received the camera through setView.
                            g.translate(cameraX, cameraY);
                            if (bubbles != null && !flashOn)
                                bubbles.paint(g, 0, 0);
                            g.translate(-cameraX, -cameraY);

                            // 消失动画
                            if (disappearAnim != null)
                            {
                                // The disappear animation steps every other frame; at its end a
                                // 5-element pendingScript places an actor and the script advances.
                                disappearAnim.paint(g);
                                if (Game.instance.frameCount % 2 == 0)
                                {
                                    if (disappearAnim.getFrame() < disappearAnim.getFrameCount() - 1)
                                        disappearAnim.step(false);
                                    else
                                    {
                                        disappearAnim = null;
                                        if (pendingScript != null && pendingScript.length == 5)
                                        {
                                            ScriptRunner.placeActor(pendingScript[0], pendingScript[1], pendingScript[2], pendingScript[3], pendingScript[4]);
                                            pendingScript = null;
                                        }
                                        scriptRunner.next(0);
                                    }
                                }
                            }

                            if (flyEffect != null)
                            {
                                // The fly effect is drawn and updated each frame; when it stops
                                // playing, the script advances.
                                flyEffect.draw(g);
                                flyEffect.update();
                                if (!flyEffect.playing)
                                {
                                    flyEffect = null;
                                    scriptRunner.next(0);
                                }
                            }

                            // 脚本演出：出现动画、镜头移动
                            if (hasCutscene && cutsceneRunning)
                            {
                                // Cutscene sequence: the appear animation plays first; its end
                                // points the camera at pendingScript[1], [2] and prepares the warp
                                // animation there. When the camera arrives, the smoothing step
                                // sets warping, the warp plays, and its end executes the pending
                                // step.
                                if (appearing && appearAnim != null)
                                {
                                    appearAnim.paint(g);
                                    if (Game.instance.frameCount % 2 == 0)
                                    {
                                        if (appearAnim.getFrame() < appearAnim.getFrameCount() - 1)
                                            appearAnim.step(false);
                                        else
                                        {
                                            appearing = false;
                                            appearAnim = null;
                                            if (pendingScript != null)
                                            {
                                                focusX = pendingScript[1];
                                                focusY = pendingScript[2];
                                                cameraMode = 0;
                                                cameraFree = false;
                                                hasCameraTarget = true;
                                                warpAnim = new Animation();
                                                warpAnim.load("/sys/appear.av", "/sys/pics", 0);
                                                warpAnim.setPosition(pendingScript[1], pendingScript[2]);
                                                warpAnim.setFrame(0);
                                            }
                                        }
                                    }
                                }
                                else if (warping && warpAnim != null)
                                {
                                    warpAnim.paint(g);
                                    if (Game.instance.frameCount % 2 == 0)
                                    {
                                        if (warpAnim.getFrame() < warpAnim.getFrameCount() - 1)
                                            warpAnim.step(false);
                                        else
                                        {
                                            warping = false;
                                            warpAnim = null;
                                            if (pendingScript != null)
                                            {
                                                scriptRunner.execute(pendingScript[0], pendingScript[1], pendingScript[2], pendingScript[3], pendingScript[5]);
                                                pendingScript = null;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // With no appear or warp animation, the camera simply pans to
                                    // the pending point.
                                    if (pendingScript != null)
                                    {
                                        focusX = pendingScript[1];
                                        focusY = pendingScript[2];
                                    }
                                    cameraMode = 0;
                                    cameraFree = false;
                                    hasCameraTarget = true;
                                }
                            }

                            // mapDark covers the whole map in map coordinates, so only what is
                            // drawn after it (script effects, top sprite layer, HUD) stays
                            // visible.
                            if (mapDark)
                            {
                                g.setColor(0);
                                g.fillRect(0, 0, mapWidth, mapHeight);
                            }

                            // 脚本播放的特效，播完指定次数后继续脚本
                            boolean hasEffect = false;
                            // Script effects step every other frame; each one that finishes its
                            // loops is removed and calls next(2). The arrays are dropped once all
                            // entries are null.
                            for (byte i = 0; effectAnims != null && i < effectAnims.length; i++)
                            {
                                if (effectAnims[i] != null)
                                {
                                    effectAnims[i].paint(g);
                                    if (Game.instance.frameCount % 2 == 0)
                                    {
                                        if (effectAnims[i].getFrame() < effectAnims[i].getFrameCount() - 1)
                                            effectAnims[i].step(false);
                                        else if (effectLoops[i] <= 1)
                                        {
                                            effectAnims[i].hidden = true;
                                            effectAnims[i] = null;
                                            scriptRunner.next(2);
                                        }
                                        else
                                        {
                                            effectLoops[i]--;
                                            effectAnims[i].setFrame(0);
                                        }
                                    }
                                    hasEffect = true;
                                }
                            }
                            if (effectAnims != null && !hasEffect)
                            {
                                effectLoops = null;
                                effectAnims = null;
                            }

                            // Undoes the camera and offset translations; paintTop draws the top
                            // sprite layer in between.
                            g.translate(cameraX, cameraY);
                            if (spriteManager != null && !flashOn)
                                spriteManager.paintTop(g, 0, 0);
                            g.translate(-offsetX, -offsetY);

                            // Restores the full-screen clip changed for small maps.
                            if (clipped)
                                g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);

                            // 查看地图状态
                            if (GameConfig.mapViewMode)
                            {
                                if (scriptRunner != null)
                                {
                                    // In map view the script's own markers are drawn in map
                                    // coordinates.
                                    g.translate(offsetX, offsetY);
                                    g.translate(-cameraX, -cameraY);
                                    scriptRunner.paint(g);
                                    g.translate(cameraX, cameraY);
                                    g.translate(-offsetX, -offsetY);
                                }

                                int outlineColor;
                                if (blinkPhase == 0)
                                    outlineColor = 16356926;
                                else
                                    outlineColor = 0;

                                // blinkTimer counts to 10 and then flips blinkPhase, so each
                                // outline colour lasts 11 drawn frames.
                                if (blinkTimer < 10)
                                    blinkTimer++;
                                else
                                {
                                    blinkTimer = 0;
                                    blinkPhase++;
                                    if (blinkPhase >= 2)
                                        blinkPhase = 0;
                                }

                                TextUtil.drawOutlinedString(g, "查看地图中", Game.instance.screenWidth / 2,
                                        Game.instance.screenHeight / 2 - HudRenderer.fontHeight / 2 - 2, 11867911, outlineColor, Graphics.HCENTER | Graphics.TOP);
                                TextUtil.drawOutlinedString(g, "按“7”键返回", Game.instance.screenWidth / 2,
                                        Game.instance.screenHeight / 2 + HudRenderer.fontHeight / 2 + 2, 11867911, outlineColor, Graphics.HCENTER | Graphics.TOP);
                            }

                            paintDebug(g);

                            // 地图名字
                            short mapIndex;
                            // Scene name in the top-left corner; an empty name draws nothing.
                            if ((mapIndex = BattleHelper.sceneIndex(BattleHelper.sceneId)) >= 0)
                            {
                                String mapName = BattleHelper.sceneNames[mapIndex];
                                if (!"".equals(mapName))
                                    TextUtil.drawOutlinedString(g, mapName, 10, 10, 16773311, 7946013, Graphics.LEFT | Graphics.TOP);
                            }

                            // 面前NPC的名字
                            short roleIndex;
                            // Name of the NPC in front of the hero, drawn below the scene name.
                            if (hasHover && hoverActor != null && (roleIndex = BattleHelper.roleIndex(hoverActor.id)) >= 0)
                            {
                                String targetName = BattleHelper.roleNames[roleIndex];
                                TextUtil.font.stringWidth(targetName);
                                if (!"".equals(targetName))
                                    TextUtil.drawOutlinedString(g, targetName, 10, 40, 16449360, 65793, Graphics.LEFT | Graphics.TOP);
                            }

                            // 商店、菜单图标及底部按钮
                            if (!Game.instance.hideHints && !dialogOpen && (popup == null || !popup.isActive())
                                    && (scriptRunner == null || !scriptRunner.running) && subState != 1)
                            {
                                // Icons are loaded lazily on the first HUD frame.
                                if (shopIcon == null)
                                {
                                    shopIcon = ImageLoader.load("/sys/shop.png", 0);
                                    menuIcon = ImageLoader.load("/sys/menu.png", 0);
                                }
                                if (shopIcon != null)
                                {
                                    // 部分机型左右对调
                                    if (!GameConfig.phoneModel.equals("E2") && !GameConfig.phoneModel.equals("V8") && !GameConfig.phoneModel.equals("S1"))
                                    {
                                        // Default layout puts the shop bottom-right and the menu
                                        // bottom-left; the listed phone models get the two
                                        // swapped.
                                        g.drawImage(shopIcon, Game.instance.screenWidth - shopIcon.getWidth(),
                                                Game.instance.screenHeight - shopIcon.getHeight(), 0);
                                        g.drawImage(menuIcon, 0, Game.instance.screenHeight - menuIcon.getHeight(), 0);
                                    }
                                    else
                                    {
                                        g.drawImage(menuIcon, Game.instance.screenWidth - menuIcon.getWidth(),
                                                Game.instance.screenHeight - menuIcon.getHeight(), 0);
                                        g.drawImage(shopIcon, 0, Game.instance.screenHeight - shopIcon.getHeight(), 0);
                                    }

                                    // 触屏区域
                                    HudRenderer.okKeyRect = new int[] { 0, Game.instance.screenHeight - menuIcon.getHeight(), menuIcon.getWidth(),
                                            menuIcon.getHeight() };
                                    // okKeyRect covers the bottom-left icon area and backKeyRect
                                    // the bottom-right one, both sized from the icons.
                                    HudRenderer.backKeyRect = new int[] { Game.instance.screenWidth - shopIcon.getWidth(), Game.instance.screenHeight - shopIcon.getHeight(),
                                            shopIcon.getWidth(), shopIcon.getHeight() };
                                }

                                if (askButton == null)
                                {
                                    askButton = ImageLoader.load("/sys/wzjy1.png", 0);
                                    flyButton = ImageLoader.load("/sys/wzfx1.png", 0);
                                    mapButton = ImageLoader.load("/sys/wzdt1.png", 0);
                                }

                                // 0 means not yet set; the bar starts fully shown at the screen
                                // bottom.
                                if (bottomBarY == 0)
                                    bottomBarY = Game.instance.screenHeight;

                                // 主角行走时按钮滑出屏幕，停下后滑回
                                if (playerMoving)
                                {
                                    // Slides 2 pixels per drawn frame: down while walking until it
                                    // is a full button height below the screen, back up when
                                    // stopped. Example: screen height 320 and button height 30
                                    // hide it at 350.
                                    if (bottomBarY < Game.instance.screenHeight + askButton.getHeight())
                                        bottomBarY += 2;
                                }
                                else if (bottomBarY > Game.instance.screenHeight)
                                    bottomBarY -= 2;

                                if (bottomBarY < Game.instance.screenHeight + askButton.getHeight())
                                {
                                    // Buttons sit at the quarter points of the gap between the
                                    // corner icons. Example: width 240 and 40-pixel icons give a
                                    // 160 gap and centres at 80, 120 and 160.
                                    int iconGap = Game.instance.screenWidth - menuIcon.getWidth() - shopIcon.getWidth();
                                    int bagWidth = menuIcon.getWidth();

                                    g.drawImage(askButton, bagWidth + iconGap / 4, bottomBarY, Graphics.BOTTOM | Graphics.HCENTER);
                                    g.drawImage(flyButton, bagWidth + iconGap * 2 / 4, bottomBarY, Graphics.BOTTOM | Graphics.HCENTER);
                                    g.drawImage(mapButton, bagWidth + iconGap * 3 / 4, bottomBarY, Graphics.BOTTOM | Graphics.HCENTER);

                                    // Touch areas use the fully shown position even while the bar
                                    // is sliding.
                                    HudRenderer.key0Rect = new int[] { bagWidth + iconGap / 4 - askButton.getWidth() / 2,
                                            Game.instance.screenHeight - askButton.getHeight(), askButton.getWidth(), askButton.getHeight() };
                                    HudRenderer.key9Rect = new int[] { bagWidth + 2 * iconGap / 4 - flyButton.getWidth() / 2,
                                            Game.instance.screenHeight - flyButton.getHeight(), flyButton.getWidth(), flyButton.getHeight() };
                                    HudRenderer.key7Rect = new int[] { bagWidth + 3 * iconGap / 4 - mapButton.getWidth() / 2,
                                            Game.instance.screenHeight - mapButton.getHeight(), mapButton.getWidth(), mapButton.getHeight() };
                                }
                            }
                        }

                        if (subState == 1 && menu != null)
                            menu.paint(g);

                        // The popup transition is drawn over the map and panels.
                        if (popup != null && popup.isActive())
                            popup.paint(g);

                        // 黑屏字幕
                        if (blackOut)
                        {
                            g.setColor(0);
                            g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                            g.setColor(16777215);
                            String[] lines;
                            // Text wraps to the screen width minus 40 and is centred vertically by
                            // its line count.
                            if ((lines = TextUtil.wrap(subtitleText, Game.instance.screenWidth - 40)) != null)
                            {
                                int startY = Game.instance.screenHeight / 2 - lines.length * TextUtil.lineHeight / 2;
                                for (byte i = 0; i < lines.length; i++)
                                    g.drawString(lines[i], Game.instance.screenWidth / 2, startY + i * TextUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);
                            }

                            // When the time is up the subtitle closes and the script continues;
                            // the duration is zeroed, so the next subtitle must set it.
                            if (System.currentTimeMillis() - subtitleStart >= subtitleDuration)
                            {
                                blackOut = false;
                                scriptRunner.next(0);
                                subtitleStart = 0L;
                                subtitleDuration = 0L;
                                subtitleText = null;
                            }
                        }

                        // 进入战斗的转场
                        if (fading)
                        {
                            if (fadeAnim != null)
                            {
                                // The fade animation is drawn in map coordinates at the hero's
                                // position.
                                g.translate(offsetX, offsetY);
                                g.translate(-cameraX, -cameraY);
                                fadeAnim.paint(g);
                                g.translate(cameraX, cameraY);
                                g.translate(-offsetX, -offsetY);
                            }
                            else if (fadeBlink)
                            {
                                g.setColor(16777215);
                                g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                            }
                        }

                        // 黑屏浮字
                        if (showingCaption && captionText != null)
                        {
                            g.setColor(0);
                            g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                            g.setColor(16777215);
                            String[] lines;
                            if ((lines = TextUtil.wrap(captionText, Game.instance.screenWidth - 40)) != null)
                            {
                                int startY = Game.instance.screenHeight / 2 - lines.length * TextUtil.lineHeight / 2;
                                for (byte i = 0; i < lines.length; i++)
                                    g.drawString(lines[i], Game.instance.screenWidth / 2, startY + i * TextUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);
                            }

                            // Same end-of-time rule as the subtitle.
                            if (System.currentTimeMillis() - captionStart >= captionDuration)
                            {
                                showingCaption = false;
                                captionStart = 0L;
                                captionDuration = 0L;
                                captionText = null;
                                scriptRunner.next(0);
                            }
                        }

                        if (storyOpen)
                            paintStory(g);

                        g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);

                        // 全屏闪烁
                        if ((popup == null || !popup.isActive()) && flashActive)
                        {
                            if (flashOn)
                            {
                                g.setColor(flashColor);
                                g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                            }
                            // flashOn flips on every drawn frame, so with flashDuration 5 the
                            // flash lasts five drawn frames, alternating fill and no fill.
                            flashOn = !flashOn;
                            flashTimer++;
                            if (flashTimer >= flashDuration)
                            {
                                flashTimer = 0;
                                flashActive = false;
                            }
                        }

                        // 上下黑边
                        if (subState == 0)
                        {
                            if (slowMode)
                            {
                                if (slowImage == null)
                                    slowImage = ImageLoader.load("/sys/slowly.png", 0);

                                if (slowImage != null)
                                {
                                    // Tiles the edge image across the width; one extra tile covers
                                    // any remainder.
                                    int count = Game.instance.getWidth() / slowImage.getWidth() + 1;
                                    for (int t = 0; t < count; t++)
                                    {
                                        // Top bar edge: the image's bottom sits at slowOffset plus
                                        // half the image height.
                                        g.drawImage(slowImage, t * slowImage.getWidth(), slowOffset + slowImage.getHeight() / 2, Graphics.LEFT | Graphics.BOTTOM);

                                        if (GameConfig.mirrorMode > 0)
                                        {
                                            // Transform 3 is Sprite.TRANS_ROT180, so both branches
                                            // draw the bottom edge rotated by 180 degrees; the
                                            // mirrorMode branch caches the rotated copy.
                                            if (slowImageFlipped == null)
                                                slowImageFlipped = Image.createImage(slowImage, 0, 0, slowImage.getWidth(), slowImage.getHeight(), 3);
                                            if (slowImageFlipped != null)
                                                g.drawImage(slowImageFlipped, t * slowImage.getWidth(),
                                                        Game.instance.screenHeight - slowOffset - slowImage.getHeight() / 2, 0);
                                        }
                                        else
                                            g.drawRegion(slowImage, 0, 0, slowImage.getWidth(), slowImage.getHeight(), Sprite.TRANS_ROT180, t * slowImage.getWidth(),
                                                    Game.instance.screenHeight - slowOffset - slowImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                                    }

                                    // Solid black beyond the edge images. Example: slowOffset 40
                                    // and image height 20 fill 0-30 at the top, and the image
                                    // spans 30-50.
                                    g.setColor(0);
                                    g.fillRect(0, 0, Game.instance.screenWidth, slowOffset - slowImage.getHeight() / 2);
                                    g.fillRect(0, Game.instance.screenHeight - slowOffset + slowImage.getHeight() / 2, Game.instance.screenWidth,
                                            slowOffset - slowImage.getHeight() / 2);
                                }
                                else
                                {
                                    g.setColor(0);
                                    g.fillRect(0, 0, Game.instance.screenWidth, slowOffset);
                                    g.fillRect(0, Game.instance.screenHeight - slowOffset, Game.instance.screenWidth, slowOffset);
                                }

                                // fadeIn grows the bars by slowStep per drawn frame until
                                // slowLimit, then advances the script; fadeOut shrinks them to 0,
                                // turns the letterbox off and advances the script.
                                if (fadeIn)
                                {
                                    if (slowOffset < slowLimit)
                                        slowOffset += slowStep;
                                    else
                                    {
                                        fadeIn = false;
                                        scriptRunner.next(0);
                                    }
                                }
                                else if (fadeOut)
                                {
                                    if (slowOffset > 0)
                                        slowOffset -= slowStep;
                                    else
                                    {
                                        fadeOut = false;
                                        slowMode = false;
                                        scriptRunner.next(0);
                                    }
                                }
                            }
                        }
                    }

                    if (dialogOpen)
                    {
                        // A full-screen mask goes behind the dialog when the script asks for a
                        // frame or background, except in battle mode 1.
                        if ((scriptRunner.showFrame || scriptRunner.showBackground) && (fightScene == null || BattleScreen.battleMode != 1))
                            BattleScreen.drawBlackMasked(g, new int[] { 0, 0, Game.instance.screenWidth, Game.instance.screenHeight }, scriptRunner.dialogParams);
                        if (dialogBox != null && dialogBox.open)
                            dialogBox.paint(g);
                    }

                    if (showSkip)
                    {
                        // fullscreenFx puts a black backdrop behind the skip prompt.
                        if (fullscreenFx)
                            BattleScreen.fillBlackBackground(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);

                        if (skipPrompt != null)
                        {
                            skipPrompt.paint(g);
                            // Once the prompt is finished the confirm hint replaces the skip
                            // label; the skip label sits bottom-right, or bottom-left on the
                            // listed phone models.
                            if (skipPrompt != null && skipPrompt.isFinished())
                                TextUtil.drawOutlinedString(g, "按确定键继续", Game.instance.getWidth() / 2, Game.instance.getHeight() - 2,
                                        16731392, 0, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (!GameConfig.phoneModel.equals("E2") && !GameConfig.phoneModel.equals("E398") && !GameConfig.phoneModel.equals("L7")
                                    && !GameConfig.phoneModel.equals("L6") && !GameConfig.phoneModel.equals("K1") && !GameConfig.phoneModel.equals("V8")
                                    && !GameConfig.phoneModel.equals("V600"))
                            {
                                TextUtil.drawOutlinedString(g, "跳过", Game.instance.getWidth() - 2, Game.instance.getHeight() - 2, 16731392,
                                        16777215, Graphics.RIGHT | Graphics.BOTTOM);
                                // On touch devices the skip label's box becomes the back-key touch
                                // area.
                                if (GameConfig.touchEnabled)
                                    HudRenderer.backKeyRect = new int[] { Game.instance.screenWidth - TextUtil.font.stringWidth("跳过") - 2,
                                            Game.instance.screenHeight - TextUtil.lineHeight, TextUtil.font.stringWidth("跳过") + 2, TextUtil.lineHeight };
                            }
                            else
                                TextUtil.drawOutlinedString(g, "跳过", 2, Game.instance.getHeight() - 2, 16731392, 16777215, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }
                }
                // 结束演出
                else if (mode == 3)
                {
                    // Ending story: the screen is filled with the current colour before the story
                    // is painted.
                    g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                    paintStory(g);
                }
                // 章节演出
                else if (mode == 4)
                {
                    // Chapter card with the popup transition over it.
                    if (chapter != null)
                        chapter.paint(g);
                    if (popup != null)
                        popup.paint(g);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // 移除已标记删除的气泡
            BubbleList list;
            // Removes bubbles flagged removed, walking from the end so earlier indexes stay valid.
            // Each removal shifts later items left and shrinks the array by one: [A, B, C] with B
            // removed becomes [A, C, C], then [A, C]; removing the only item leaves null.
            if (bubbles != null && (list = bubbles).items != null)
            {
                for (int i = list.items.length - 1; i >= 0; i--)
                {
                    if (list.items[i].removed)
                    {
                        Bubble target = list.items[i];
                        if (list.items != null)
                        {
                            boolean found = false;
                            for (int j = 0; list.items != null && j < list.items.length; j++)
                            {
                                Bubble item = list.items[j];
                                if (found)
                                {
                                    if (j < list.items.length - 1)
                                        list.items[j] = list.items[j + 1];
                                }
                                else if (item == target)
                                {
                                    found = true;
                                    if (j < list.items.length - 1)
                                        list.items[j] = list.items[j + 1];
                                }
                            }
                            if (found)
                            {
                                if (list.items.length <= 1)
                                    list.items = null;
                                else
                                {
                                    Bubble[] items = new Bubble[list.items.length - 1];
                                    System.arraycopy(list.items, 0, items, 0, list.items.length - 1);
                                    list.items = items;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // 调试模式下绘制网格、路径点、阻挡区与拖动框
    private void paintDebug(Graphics g)
    {
        try
        {
            if (GameConfig.debug)
            {
                // Switches to map coordinates for the grid, script markers, route points and
                // encounter zones.
                g.translate(-cameraX, -cameraY);
                g.translate(offsetX, offsetY);

                if (mapView != null)
                    mapView.paintGrid(g);
                if (spriteManager != null)
                    spriteManager.paintGrid(g);
                if (scriptRunner != null)
                    scriptRunner.paintDebug(g);

                // 入口路径点
                if (pathPoints != null)
                {
                    g.setColor(65280);
                    for (byte i = 0; i < pathPoints.length; i++)
                    {
                        if (pathPoints[i] != null)
                        {
                            // Each route point is a 20-pixel cross labelled with its 1-based
                            // index, the same numbering entry indexes use.
                            g.drawLine(pathPoints[i][0] - 10, pathPoints[i][1], pathPoints[i][0] + 10, pathPoints[i][1]);
                            g.drawLine(pathPoints[i][0], pathPoints[i][1] - 10, pathPoints[i][0], pathPoints[i][1] + 10);
                            g.drawString(String.valueOf(i + 1), pathPoints[i][0] + 1, pathPoints[i][1] - 1, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }
                }

                if (encounterAreas != null)
                {
                    g.setColor(255);
                    for (int j = 0; j < encounterAreas.length; j++)
                    {
                        if (encounterAreas[j] != null)
                        {
                            short[] area = encounterAreas[j];
                            // Encounter zones are {x, y, width, height}.
                            g.drawRect(area[0], area[1], area[2], area[3]);
                        }
                    }
                }

                g.translate(-offsetX, -offsetY);
                g.translate(cameraX, cameraY);

                // 拖动框及其坐标
                g.setColor(16777215);
                // Normalises the drag so the box comes out right whichever way it was dragged.
                int x1 = dragStartX < dragEndX ? dragStartX : dragEndX;
                int y1 = dragStartY < dragEndY ? dragStartY : dragEndY;
                int x2 = dragEndX > dragStartX ? dragEndX : dragStartX;
                int y2 = dragEndY > dragStartY ? dragEndY : dragStartY;

                g.translate(-cameraX, -cameraY);
                g.translate(offsetX, offsetY);
                g.drawRect(x1, y1, x2 - x1, y2 - y1);
                g.setColor(0);
                // The coordinates are drawn twice, one pixel apart, to give the text a shadow.
                g.drawString(new StringBuffer().append("(").append(x1).append(",").append(y1).append(",")
                        .append(x2 - x1).append(",").append(y2 - y1).append(")").toString(), x1 + 1, y2 + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(16777215);
                g.drawString(new StringBuffer().append("(").append(x1).append(",").append(y1).append(",")
                        .append(x2 - x1).append(",").append(y2 - y1).append(")").toString(), x1, y2, Graphics.TOP | Graphics.LEFT);
                g.translate(-offsetX, -offsetY);
                g.translate(cameraX, cameraY);

                // 场景号与阶段
                g.setColor(255);
                // Scene id at screen centre and story phase at the left, in screen coordinates.
                g.drawString(new StringBuffer().append("场景").append(BattleHelper.sceneId).toString(), Game.instance.screenWidth / 2,
                        Game.instance.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
                g.setColor(16711680);
                g.drawString(new StringBuffer().append("阶段：").append(BattleHelper.phase).toString(), 5,
                        Game.instance.screenHeight / 2, Graphics.LEFT | Graphics.TOP);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Handles one key press: map view, dialogs, number-key shortcuts, panel dispatch by subState
     * and map interaction, then the skip prompt, ending story or chapter card.
     */
    protected final void keyPressed(int keyCode)
    {
        // 脚本禁止输入
        if (ScriptRunner.blockInput)
            return;

        // Keys are dropped during a battle fade or while a popup is active.
        if (!fadeLocked && (popup == null || !popup.isActive()))
        {
            // 查看地图状态：只接受方向键和7键
            if (GameConfig.mapViewMode)
            {
                // In map view only 7 and the arrows are accepted; 7 leaves map view and other keys
                // show a hint. cameraFree stays false, so the camera pans back to the hero, frees
                // itself on arrival and advances the script.
                if (keyCode == Canvas.KEY_NUM7)
                    GameConfig.mapViewMode = false;
                else if (keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT && keyCode != Canvas.UP && keyCode != Canvas.DOWN)
                {
                    String str = "按<1>7键</>取消查看地图状态";
                    if (GameConfig.touchEnabled)
                        str = "点<1>7标志</>取消查看地图状态";
                    Game.instance.showMessage(str, (byte) 0, 0);
                }
            }
            else if (mode == 2)
            {
                if (dialogOpen && dialogBox != null && dialogBox.open)
                {
                    // An open dialog box consumes every key.
                    dialogBox.keyPressed(keyCode);
                    return;
                }

                // 1键
                if (keyCode == Canvas.KEY_NUM1)
                {
                    if (subState == 0)
                    {
                        // In debug mode 1 reloads the current scene from scratch.
                        if (GameConfig.debug)
                        {
                            pendingEntryIndex = -1;
                            dialogOpen = false;
                            ImageLoader.release(0);
                            TextUtil.fileCache = null;
                            TextUtil.textCache = null;
                            startLoading();
                            return;
                        }

                        if (scriptRunner != null && scriptRunner.running)
                            return;

                        // Otherwise 1 opens SceneSwitcher screen 7 unless a script runs.
                        SceneSwitcher.open(7);
                        KeyInputHandler.resetPending = true;
                        return;
                    }
                }
                // 3键
                else if (keyCode == Canvas.KEY_NUM3)
                {
                    if (subState == 0)
                    {
                        if (GameConfig.debug)
                        {
                            // Debug 3 starts a battle with the checkpoint's three values as spawn
                            // data.
                            Checkpoint.load();
                            beginFadeTo(new short[] { Checkpoint.point[0], Checkpoint.point[1], Checkpoint.point[2] });
                            return;
                        }

                        if (scriptRunner != null && scriptRunner.running)
                            return;

                        // Otherwise 3 opens SceneSwitcher screen 5 unless a script runs.
                        SceneSwitcher.open(5);
                        KeyInputHandler.resetPending = true;
                        return;
                    }
                }
                // 0键：紫金葫芦传送
                else if (keyCode == Canvas.KEY_NUM0 && subState == 0)
                {
                    if (GameConfig.debug)
                    {
                        // Debug 0 cycles through every scene id, wrapping to the first, and enters
                        // at route point 1.
                        pendingEntryIndex = -1;
                        if (debugSceneCursor < BattleHelper.sceneIds.length - 1)
                            debugSceneCursor++;
                        else
                            debugSceneCursor = 0;
                        BattleHelper.sceneId = BattleHelper.sceneIds[debugSceneCursor];
                        changeScene(BattleHelper.sceneId, (byte) 1);
                        dialogOpen = false;
                        return;
                    }

                    if (noTeleport)
                    {
                        Game.instance.showToast("暂不能进入", true);
                        return;
                    }

                    // No teleport during scripts, take-off or landing.
                    if (scriptRunner != null && scriptRunner.running || takingOff || landing)
                        return;

                    if (!inGourd)
                    {
                        // Entering: the current scene, facing and position are stored and the hero
                        // goes to returnSceneIds[0]. Leaving: back to savedScene, where
                        // collectActors puts him at the stored spot instead of route point 1.
                        enteringGourd = true;
                        savedScene = BattleHelper.sceneId;
                        savedDirection = BattleHelper.party[0].direction;
                        savedX = BattleHelper.party[0].x;
                        savedY = BattleHelper.party[0].y;
                        BattleHelper.sceneId = returnSceneIds[0];
                    }
                    else
                    {
                        BattleHelper.sceneId = savedScene;
                    }
                    pendingEntryIndex = -1;
                    changeScene(BattleHelper.sceneId, (byte) 1);
                    return;
                }

                // The labelled block lets the chest code leave with break dispatch and still reach
                // the skip-prompt handling below.
                dispatch:
                {
                    // Open panels get the key according to subState.
                    if (subState == 1)
                        KeyInputHandler.handleKey(keyCode);
                    else if (subState == 2)
                        BattleEffect.keyPressed(keyCode);
                    else if (subState == 6)
                    {
                        if (storeMenu != null)
                            storeMenu.onKey(keyCode);
                    }
                    else if (subState == 7)
                    {
                        if (menuPanel != null)
                            menuPanel.handleKey(keyCode);
                    }
                    else if (subState == 3)
                    {
                        if (tradeMenu != null)
                            tradeMenu.onKey(keyCode);
                    }
                    else if (subState == 4)
                    {
                        if (gemInlay != null)
                            gemInlay.handleKey(keyCode);
                    }
                    else
                    {
                        // 故事演出：滚动结束后任意键关闭，否则加速
                        if (storyOpen)
                        {
                            // A finished story closes on any key and lets the script continue; an
                            // unfinished one scrolls faster.
                            if (storyDone)
                            {
                                scriptRunner.next(0);
                                storyImage = null;
                                storyLines = null;
                                storyDone = false;
                                storyOpen = false;
                                storyScroll = 1;
                                return;
                            }
                            storyScroll = 2;
                            return;
                        }

                        // Map interaction needs the map with no panel, no running script and no
                        // take-off or landing.
                        if (Game.instance.scene.mode == 2 && Game.instance.scene.subState == 0
                                && (Game.instance.scene.scriptRunner == null || !Game.instance.scene.scriptRunner.running)
                                && !landing && !takingOff)
                        {
                            // 确定键：交互
                            if (keyCode == Canvas.FIRE)
                            {
                                // Confirm priority: a pending script call, then a nearby chest,
                                // then the NPC in front.
                                if (Game.instance.scene.scriptRunner.hasPending)
                                    Game.instance.scene.scriptRunner.run(Game.instance.scene.scriptRunner.pendingCall);
                                else if (Game.instance.scene.hasChestNearby)
                                {
                                    if (Game.instance.scene.nearbyChest != null)
                                    {
                                        Chest chest = Game.instance.scene.nearbyChest;
                                        boolean canOpen = false;

                                        // lock 0 opens freely; lock 1 needs ItemShop.specialFlag,
                                        // otherwise the store offers item row 24; any other lock
                                        // value only shows the locked message.
                                        if (chest.lock == 0)
                                            canOpen = true;
                                        // 高级宝箱需要万能钥匙
                                        else if (chest.lock == 1)
                                        {
                                            if (!ItemShop.specialFlag)
                                            {
                                                Game.instance.scene.showStore(ItemShop.itemTable[24][0],
                                                        "神秘高级宝箱，可能暗含高级物品和装备，需要“万能钥匙”方可开启，是否现在获得此道具？",
                                                        2, 1000, (byte) 0, (byte) 1);
                                                break dispatch;
                                            }
                                            canOpen = true;
                                        }

                                        if (canOpen)
                                        {
                                            // Item space is checked only when the chest holds
                                            // items.
                                            if (chest.items != null && ItemTable.usedSlots() >= BattleHelper.itemCapacity)
                                            {
                                                Game.instance.showMessage("包裹中道具格子已满，无法开启宝箱，请及时清理", (byte) 0, 0);
                                            }
                                            else
                                            {
                                                // 装备容量检查
                                                if (chest.equipment != null)
                                                {
                                                    int totalSlots = 0;
                                                    // Equipment counts are summed from column 1.
                                                    // Example: equipCap 50, 48 held and a chest with 3
                                                    // pieces: 48 + 3 > 50, so the message reports 2
                                                    // remaining.
                                                    for (int u = 0; chest.equipment != null && u < chest.equipment.length; u++)
                                                        totalSlots += chest.equipment[u][1];

                                                    if (BattleHelper.equipCount() + totalSlots > BattleHelper.equipCap)
                                                    {
                                                        StringBuffer str = new StringBuffer();
                                                        str.append("包裹中装备容量");
                                                        if (BattleHelper.equipCap - BattleHelper.equipCount() > 0)
                                                            str.append("剩").append(BattleHelper.equipCap - BattleHelper.equipCount());
                                                        else
                                                            str.append("已满");
                                                        str.append("，无法开启宝箱，请及时清理");
                                                        Game.instance.showMessage(str.toString(), (byte) 0, 0);
                                                        break dispatch;
                                                    }
                                                }

                                                // Marks the chest opened and records its id once in
                                                // openedChests.
                                                chest.opened = 1;
                                                if (!TextUtil.contains(BattleHelper.openedChests, chest.id))
                                                    BattleHelper.openedChests = TextUtil.append(BattleHelper.openedChests, chest.id);

                                                // 收集奖励文本
                                                Vector gainMsg = new Vector();

                                                if (chest.money > 0)
                                                {
                                                    gainMsg.addElement(new StringBuffer().append("获得<1>银两").append(chest.money).append("</>").toString());
                                                    BattleHelper.addMoney(chest.money);
                                                    // Contents are cleared once granted, so the same
                                                    // Chest object yields nothing again.
                                                    chest.money = 0;
                                                }

                                                if (chest.items != null)
                                                {
                                                    ItemTable.load();
                                                    for (int u = 0; u < chest.items.length; u++)
                                                    {
                                                        short itemIdx;
                                                        // Item ids missing from ItemTable are skipped with
                                                        // no message and no grant.
                                                        if ((itemIdx = ItemTable.indexOf(chest.items[u][0])) >= 0)
                                                        {
                                                            gainMsg.addElement(new StringBuffer().append("获得<1>").append(ItemTable.names[itemIdx])
                                                                    .append("</>").append(chest.items[u][1]).append("个").toString());
                                                            ItemTable.add(chest.items[u][0], chest.items[u][1]);
                                                        }
                                                    }
                                                    chest.items = null;
                                                }

                                                if (chest.equipment != null)
                                                {
                                                    Equipment.loadData();
                                                    for (int u = 0; u < chest.equipment.length; u++)
                                                    {
                                                        short equipIdx;
                                                        if ((equipIdx = Equipment.indexOf(chest.equipment[u][0])) >= 0)
                                                        {
                                                            // Element 2 is an optional suit id; -1 when absent.
                                                            short suit = -1;
                                                            if (chest.equipment[u].length >= 3)
                                                                suit = chest.equipment[u][2];

                                                            Equipment equipObj = new Equipment(chest.equipment[u][0], suit);

                                                            // 按品质显示不同颜色
                                                            if (equipObj.quality == 3)
                                                                gainMsg.addElement(new StringBuffer().append("获得<0xffe657>(").append(Equipment.rankNames[2])
                                                                        .append(")").append(Equipment.names[equipIdx]).append("</>").toString());
                                                            else if (equipObj.quality == 1)
                                                                gainMsg.addElement(new StringBuffer().append("获得<0xffffff>(").append(Equipment.rankNames[0])
                                                                        .append(")").append(Equipment.names[equipIdx]).append("</>").toString());
                                                            else if (equipObj.quality == 2)
                                                                gainMsg.addElement(new StringBuffer().append("获得<0x4dd4f9>(").append(Equipment.rankNames[1])
                                                                        .append(")").append(Equipment.names[equipIdx]).append("</>").toString());

                                                            // Equipment of a quality other than 1-3 is still
                                                            // added, only without a message line.
                                                            BattleHelper.addEquipment(equipObj);
                                                        }
                                                    }
                                                    chest.equipment = null;
                                                }

                                                if (gainMsg.size() <= 0)
                                                    gainMsg.addElement("空箱子");

                                                // The remaining count is Chest.total minus the
                                                // number of opened chest ids.
                                                gainMsg.addElement(new StringBuffer()
                                                        .append("当前还有<1>")
                                                        .append(Chest.total - BattleHelper.openedChests.length)
                                                        .append("</>个宝箱未开启，请注意搜索！").toString());

                                                // Lines are joined with | for showMessage.
                                                StringBuffer buffer = new StringBuffer();
                                                for (int j = 0; j < gainMsg.size(); j++)
                                                {
                                                    buffer.append(gainMsg.elementAt(j));
                                                    if (j != gainMsg.size() - 1)
                                                        buffer.append("|");
                                                }

                                                Game.instance.showMessage(buffer.toString(), (byte) 0, 0);
                                            }
                                        }
                                        else
                                            Game.instance.showMessage("锁住了", (byte) 0, 0);
                                    }
                                }
                                // 与面前的NPC对话
                                else if (Game.instance.scene.hasHover)
                                {
                                    BattleUnit speaker = Game.instance.scene.hoverActor;

                                    boolean inTeam = false;
                                    for (int i = 0; BattleHelper.party != null && i < BattleHelper.party.length; i++)
                                    {
                                        if (speaker == BattleHelper.party[i])
                                            inTeam = true;
                                    }

                                    // Party members and ids of 0 or less do not talk.
                                    if (!inTeam && speaker.id > 0)
                                    {
                                        if (GameConfig.lowMemory)
                                            ImageLoader.release(0);

                                        String text;
                                        if ((text = TextUtil.readText(new StringBuffer().append("/bin/s").append(BattleHelper.sceneId)
                                                .append("c.txt").toString())) != null)
                                        {
                                            String roleText;
                                            // Talk scripts come from /bin/s<sceneId>c.txt, block
                                            // role<id>: ... role<id>End, holding an amount of
                                            // group blocks.
                                            byte groupCount = TextUtil.getByte(roleText = TextUtil.section(text,
                                                    new StringBuffer().append("role").append(speaker.id).append(":").toString(),
                                                    new StringBuffer().append("role").append(speaker.id).append("End").toString()), "amount");

                                            // 先找不限阶段的默认组
                                            String[][] defaultScript = null;
                                            // The default is the first group whose phase list is
                                            // missing or just 0.
                                            for (byte k = 0; k < groupCount; k++)
                                            {
                                                String group;
                                                byte[] phases;
                                                if ((phases = TextUtil.getBytes(group = TextUtil.section(roleText,
                                                        new StringBuffer().append("group").append(k + 1).append(":").toString(),
                                                        new StringBuffer().append("group").append(k + 1).append("End").toString()), "phase")) == null
                                                        || phases != null && phases.length == 1 && phases[0] == 0)
                                                {
                                                    defaultScript = TextUtil.getScript(group, "script:", "scriptEnd", null);
                                                    break;
                                                }
                                            }

                                            // 再找当前阶段的组，找不到则用默认组
                                            boolean hit = false;
                                            String[][] scriptText = null;
                                            // A group listing the current phase wins over the
                                            // default.
                                            for (byte k = 0; k < groupCount; k++)
                                            {
                                                String group;
                                                byte[] phases;
                                                if (TextUtil.contains(phases = TextUtil.getBytes(group = TextUtil.section(roleText,
                                                        new StringBuffer().append("group").append(k + 1).append(":").toString(),
                                                        new StringBuffer().append("group").append(k + 1).append("End").toString()), "phase"), BattleHelper.phase))
                                                {
                                                    scriptText = TextUtil.getScript(group, "script:", "scriptEnd", null);
                                                    hit = true;
                                                    break;
                                                }
                                            }

                                            if (!hit && defaultScript != null)
                                            {
                                                scriptText = defaultScript;
                                                hit = true;
                                            }

                                            if (hit && scriptText != null)
                                            {
                                                // The script runs with the NPC as speaker, which
                                                // faceTrigger uses to turn him toward the hero.
                                                ScriptCall scriptCall = new ScriptCall();
                                                scriptCall.script = scriptText;
                                                scriptCall.speaker = speaker;
                                                Game.instance.scene.scriptRunner.run(scriptCall);
                                            }
                                        }
                                    }
                                }
                            }
                            else if (keyCode == Keys.okKey)
                            {
                                // The ok key opens SceneSwitcher screen 1 when hints are not
                                // hidden and no dialog, popup or script is active.
                                if (!Game.instance.hideHints && !Game.instance.scene.dialogOpen && !Game.instance.scene.popup.isActive()
                                        && (Game.instance.scene.scriptRunner == null || !Game.instance.scene.scriptRunner.running))
                                    SceneSwitcher.open(1);
                            }
                            else if (keyCode == Keys.backKey)
                            {
                                if (!Game.instance.hideHints && !Game.instance.scene.dialogOpen && !Game.instance.scene.popup.isActive()
                                        && (Game.instance.scene.scriptRunner == null || !Game.instance.scene.scriptRunner.running))
                                {
                                    // The back key opens the item shop panel loaded from
                                    // /data/smsmenu.txt under the same conditions.
                                    Game.instance.scene.storeMenu = new ItemShop();
                                    Game.instance.scene.storeMenu.title = "超值服务";
                                    Game.instance.scene.storeMenu.priceType = 1;
                                    Game.instance.scene.storeMenu.loadData("/data/smsmenu.txt");
                                    Game.instance.scene.subState = 6;
                                    Game.instance.scene.confirmed = false;
                                }
                            }
                            // 9键：飞行与降落
                            else if (keyCode == Canvas.KEY_NUM9)
                            {
                                // Scene 1 forbids flight.
                                if (BattleHelper.sceneId == 1)
                                {
                                    Game.instance.showMessage("抱歉，世界地图不可飞行！", (byte) 0, 0);
                                }
                                else if (!BattleHelper.hasGourd && ItemShop.flyTalismanCount <= 0 && !GameConfig.debug)
                                {
                                    // Without a gourd or a flight talisman, and outside debug, the
                                    // store offers item row 17 with a description built from the
                                    // positive stat bonuses.
                                    StringBuffer str = new StringBuffer();
                                    str.append("“神葫飞天”，可自由翱翔（穿越碰撞，同时不遇敌）");
                                    if (ItemShop.statBonuses != null)
                                    {
                                        str.append("，并附赠超值属性（");
                                        for (byte i = 0; i < ItemShop.statBonuses.length; i++)
                                        {
                                            if (ItemShop.statBonuses[i] > 0)
                                                str.append(new StringBuffer().append(BattleUnit.attributeNames[i]).append("+")
                                                        .append(ItemShop.statBonuses[i]).append("，").toString());
                                        }
                                    }
                                    str.append("按9键或点击9标识开启、关闭）");
                                    Game.instance.scene.showStore(ItemShop.itemTable[17][0], str.toString(), 2, 0, (byte) 0, (byte) 1);
                                }
                                else if (flying)
                                {
                                    // Landing is refused where the hero's box collides; otherwise
                                    // action 9 plays and updatePlayerMovement finishes the
                                    // landing.
                                    if (BattleHelper.party[0].collides(BattleHelper.party[0].getRect(1), null))
                                    {
                                        Game.instance.showMessage("抱歉，此处不可降落，请换一个位置！", (byte) 0, 0);
                                    }
                                    else if (!landing)
                                    {
                                        // 播放降落动作
                                        BattleHelper.party[0].anim.setAction(9);
                                        BattleHelper.party[0].anim.setFrame(0);
                                        landing = true;
                                    }
                                }
                                else
                                {
                                    short mapIdx;
                                    // With no flyAllowed table flight is allowed everywhere; with
                                    // a table the scene's entry must be 1.
                                    boolean allowed = BattleHelper.flyAllowed == null
                                            || (mapIdx = BattleHelper.sceneIndex(BattleHelper.sceneId)) >= 0 && BattleHelper.flyAllowed[mapIdx] == 1;
                                    if (!allowed)
                                        Game.instance.showMessage("抱歉，该场景不可使用<1>“紫金葫芦”</>", (byte) 0, 0);
                                    else if (!takingOff)
                                        BattleHelper.party[0].takeOff(BattleHelper.party[0].x, BattleHelper.party[0].y, BattleHelper.party[0].direction);
                                }
                            }
                            // 7键：查看地图
                            else if (keyCode == Canvas.KEY_NUM7)
                            {
                                // Map view takes over the arrows, and cameraFree false blocks
                                // walking until the camera pans back.
                                GameConfig.mapViewMode = true;
                                Game.instance.scene.cameraFree = false;
                            }
                        }
                    }
                }

                if (showSkip)
                {
                    // Confirm skips only after the prompt has finished, while back skips at once;
                    // both advance the script and drop the prompt.
                    if (keyCode == Canvas.FIRE)
                    {
                        if (skipPrompt != null && skipPrompt.isFinished())
                        {
                            if (Game.instance.scene.scriptRunner != null)
                                Game.instance.scene.scriptRunner.next(0);
                            showSkip = false;
                            skipPrompt = null;
                        }
                    }
                    else if (keyCode == Keys.backKey)
                    {
                        if (Game.instance.scene.scriptRunner != null)
                            Game.instance.scene.scriptRunner.next(0);
                        showSkip = false;
                        skipPrompt = null;
                    }
                }
            }
            // 结束演出
            else if (mode == 3)
            {
                if (storyDone)
                {
                    // Ending story done: 1 resets game data and shows the main menu, 2 returns to
                    // the map. Before the end any key doubles the scroll speed.
                    if (choiceResult == 1)
                    {
                        Game.pendingState = 0;
                        storyImage = null;
                        mode = 0;
                        BattleHelper.reset();
                        Main.instance.showMenu();
                    }
                    else if (choiceResult == 2)
                    {
                        Game.pendingState = 5;
                        mode = 2;
                        subState = 0;
                        storyImage = null;
                    }
                }
                else
                    storyScroll = 2;
            }
            // 章节演出
            else if (mode == 4 && chapter != null)
            {
                chapter.keyPressed(keyCode);
            }
            // Draw.messageBox is set to null after every key that got past the locks.
            Draw.messageBox = null;
        }
    }

    // ---------------------- 触点输入 ----------------------

    public final void pointerPressed(int px, int py)
    {
        // && binds before ||: the press is forwarded when touchInput exists with the store in mode
        // 3, or when the toolbar is in state 3.
        if (touchInput != null && storeMenu != null && storeMenu.mode == 3 || toolbar != null && toolbar.state == 3)
            touchInput.press(px, py);

        // Menu and battle presses keep screen coordinates.
        if (subState == 1)
        {
            dragStartX = px;
            dragStartY = py;
        }
        else if (subState == 2)
        {
            dragStartX = px;
            dragStartY = py;
        }
        else
        {
            // 换算为地图坐标
            dragStartX = px + cameraX - offsetX;
            // Map coordinates: a tap at (10, 20) with camera (100, 40) and offset (0, 0) gives
            // (110, 60).
            dragStartY = py + cameraY - offsetY;
        }

        // A press starts a zero-size drag box.
        dragEndX = dragStartX;
        dragEndY = dragStartY;
        System.out.println(new StringBuffer().append("按下(").append(dragStartX).append(",").append(dragStartY).append(")").toString());
    }

    public final void pointerDragged(int px, int py)
    {
        // The drag end is converted to map coordinates in every subState.
        dragEndX = px + cameraX - offsetX;
        dragEndY = py + cameraY - offsetY;

        int x1 = dragStartX < dragEndX ? dragStartX : dragEndX;
        int y1 = dragStartY < dragEndY ? dragStartY : dragEndY;
        int x2 = dragEndX > dragStartX ? dragEndX : dragStartX;
        int y2 = dragEndY > dragStartY ? dragEndY : dragStartY;

        System.out.println(new StringBuffer().append("(").append(x1).append(",").append(y1).append(",").append(x2 - x1)
                .append(",").append(y2 - y1).append(")").toString());
    }

    public final void pointerHover(int px, int py)
    {
        // Hover moves the drag end without printing.
        dragEndX = px + cameraX - offsetX;
        dragEndY = py + cameraY - offsetY;
    }

    // 显示单句对话，后续参数可带对话框参数
    public final void showDialog(String[] lines, int startIndex)
    {
        // lines[startIndex] is the text; a value of 2 at startIndex + 1 turns on choice;
        // startIndex + 2..5 are four dialog parameters. Example: {Hi, 2, 0, 0, 240, 80} gives a
        // choice box with params {0, 0, 240, 80}.
        dialogOpen = true;
        if (dialogBox == null)
            dialogBox = new DialogBox();

        String[] content = new String[1];
        content[0] = lines[startIndex];
        dialogBox.lines = content;

        if (startIndex + 1 <= lines.length - 1 && TextUtil.parseInt(lines[startIndex + 1]) == 2)
            dialogBox.choice = true;

        if (startIndex + 5 <= lines.length - 1)
        {
            scriptRunner.dialogParams = new int[4];
            scriptRunner.dialogParams[0] = TextUtil.parseInt(lines[startIndex + 2]);
            scriptRunner.dialogParams[1] = TextUtil.parseInt(lines[startIndex + 3]);
            scriptRunner.dialogParams[2] = TextUtil.parseInt(lines[startIndex + 4]);
            scriptRunner.dialogParams[3] = TextUtil.parseInt(lines[startIndex + 5]);
        }
        else
        {
            // Without all four parameters the mask parameters are cleared.
            scriptRunner.dialogParams = null;
        }

        // Layout runs after text and flags are set, then the box opens.
        dialogBox.index = 0;
        dialogBox.layout();
        dialogBox.open = true;
    }

    // 显示多句对话
    public final void showDialogList(String[] args, int startIndex)
    {
        if (dialogBox == null)
            dialogBox = new DialogBox();

        Vector options = new Vector();
        String[] result = null;
        // Every argument from startIndex on becomes one line; when there are none, lines is null.
        for (int i = startIndex; i < args.length; i++)
        {
            options.addElement(args[i]);
        }
        if (options.size() > 0)
        {
            result = new String[options.size()];
            options.copyInto(result);
        }

        dialogBox.lines = result;
        dialogBox.index = 0;
        // The speaker turns toward the hero before layout.
        faceTrigger();

        dialogBox.layout();
        dialogBox.open = true;
        dialogOpen = true;
    }

    // 关闭对话框
    public final void closeDialog()
    {
        // Releases the box and clears the NPC target so the next scan starts fresh.
        if (dialogBox != null)
        {
            dialogBox.release();
            dialogBox = null;
        }
        hoverActor = null;
        hasHover = false;
        dialogOpen = false;
    }

    // 对话NPC转向主角
    public final void faceTrigger()
    {
        if (scriptRunner.current != null && scriptRunner.current.speaker != null)
        {
            // The speaker stops and is flagged as talking.
            scriptRunner.current.speaker.stop();
            scriptRunner.current.speaker.talking = true;

            // Only kinds 2 and below turn.
            if (scriptRunner.current.speaker.kind <= 2)
            {
                boolean canFace = false;
                int direction;

                int deltaY = BattleHelper.party[0].y - scriptRunner.current.speaker.y;
                int deltaX = BattleHelper.party[0].x - scriptRunner.current.speaker.x;

                // Faces along the larger axis of the offset to the hero; ties go horizontal.
                // Example: hero (100, 50), NPC (90, 100): dy -50, dx 10, so direction 1.
                if (Math.abs(deltaY) > Math.abs(deltaX))
                {
                    direction = deltaY < 0 ? 1 : 0;
                }
                else
                {
                    direction = deltaX < 0 ? 2 : 3;
                }

                // 站立与行走动作都有该朝向才转身
                if (scriptRunner.current.speaker.anim != null && scriptRunner.current.speaker.anim.getFrameCount(direction) != 0
                        && scriptRunner.current.speaker.anim.getFrameCount(direction + 4) != 0)
                    canFace = true;

                // Turns only if the animation has frames for both this direction and direction +
                // 4. The facing before the first turn is kept in savedDirection while it is below
                // 0, so later turns leave it alone.
                if (canFace)
                {
                    if (scriptRunner.current.speaker.savedDirection < 0)
                        scriptRunner.current.speaker.savedDirection = scriptRunner.current.speaker.direction;
                    scriptRunner.current.speaker.face(direction);
                }
            }
        }
    }

    // 从字符串参数解析战斗出生点并进入战斗
    public final void startBattleAt(String[] args, int startIndex)
    {
        // Every argument from startIndex on is parsed as a short spawn value.
        short[] playerPos = new short[args.length - startIndex];
        for (byte i = 0; i < playerPos.length; i++)
        {
            playerPos[i] = TextUtil.parseId(args[i + startIndex]);
        }
        beginFadeTo(playerPos);
    }

    public final void startBattle()
    {
        // Without spawn data the animated fade is used when reloadScene is off.
        beginFadeTo(null);
    }

    // 开始进入战斗的转场
    private void beginFadeTo(short[] spawnPos)
    {
        // Locks input and starts the fade that paint turns into a battle; fadeFrames 5 sets the
        // blink length.
        fadeLocked = true;
        spawnPoint = spawnPos;
        fadeFrames = 5;
        fading = true;
    }

    // --- 战斗结束，恢复地图状态 ---
    public final void endFight()
    {
        Game.instance.keyStates = null;

        // A battle result of -1 ends flight, pass-through and invincibility.
        if (scriptRunner.battleResult == -1)
        {
            BattleHelper.party[0].airborne = false;
            BattleHelper.party[0].passThrough = false;
            BattleHelper.party[0].invincible = false;
            flying = false;
            hovering = false;
        }

        // 战后回满
        if (scriptRunner.healAfter || scriptRunner.restoreAfter)
        {
            // Script-requested recovery fills stats[3] to maxHp and stats[5] to maxMp for fighting
            // members.
            for (byte i = 0; i < BattleHelper.party.length; i++)
            {
                if (BattleHelper.party[i].fighter)
                {
                    BattleHelper.party[i].stats[3] = BattleHelper.party[i].maxHp();
                    BattleHelper.party[i].stats[5] = BattleHelper.party[i].maxMp();
                }
            }
            scriptRunner.healAfter = false;
            scriptRunner.restoreAfter = false;
        }

        for (byte i = 0; i < BattleHelper.party.length; i++)
        {
            if (BattleHelper.party[i].fighter)
            {
                // Fighters at 0 or less come back with 20 in stats[3]; values above their maximum
                // are capped.
                if (BattleHelper.party[i].stats[3] <= 0)
                    BattleHelper.party[i].stats[3] = 20;
                else if (BattleHelper.party[i].stats[3] > BattleHelper.party[i].maxHp())
                    BattleHelper.party[i].stats[3] = BattleHelper.party[i].maxHp();

                if (BattleHelper.party[i].stats[5] > BattleHelper.party[i].maxMp())
                    BattleHelper.party[i].stats[5] = BattleHelper.party[i].maxMp();

                if (!showFollowers && BattleHelper.party[i].kind != 1)
                    BattleHelper.party[i].visible = false;
            }
        }
        Main.instance.stopMusic();

        // Battle units are released before the party is restored for the map.
        fightScene.releaseUnits();
        fightScene = null;

        // 战斗借用并释放了队员的动画和坐标，回地图前重新载入动画、放回原位
        for (byte i = 0; i < BattleHelper.party.length; i++)
        {
            short roleIdx;
            // Members whose animation the battle released get their role animation back, then
            // their saved position and facing from battlePositions.
            if (BattleHelper.party[i].anim == null && (roleIdx = BattleHelper.roleIndex(BattleHelper.party[i].id)) >= 0)
            {
                BattleHelper.party[i].anim = new Animation();
                BattleHelper.party[i].anim.load(new StringBuffer().append("/role/").append(BattleHelper.roleFiles[roleIdx]).toString(), "pics", 1);
                BattleHelper.party[i].face(BattleHelper.party[i].direction);
            }
            if (battlePositions != null && battlePositions.length > 3 * i + 2)
            {
                BattleHelper.party[i].moveTo(battlePositions[3 * i], battlePositions[3 * i + 1]);
                BattleHelper.party[i].face(battlePositions[3 * i + 2]);
            }
        }

        // resetAndPlay then reloads the scene or resumes music.
        resetAndPlay();
    }

    /**
     * 从地图删除角色。1:闪烁消失，2:播放消失动画，3:直接消失
     *
     * @param npcId 要删除的NPC ID
     * @param mode  删除方式
     */
    public final void despawnActor(short npcId, int mode)
    {
        // The id goes into hiddenRoles first, so buildRoleActors leaves the NPC out on later loads
        // even if it is not on the map now.
        if (!TextUtil.contains(BattleHelper.hiddenRoles, npcId))
            BattleHelper.hiddenRoles = TextUtil.append(BattleHelper.hiddenRoles, npcId);

        BattleUnit npc;
        if ((npc = findActor(npcId)) != null)
        {
            // Mode 2 removes the NPC at once and plays the disappear animation; mode 1 hands it to
            // a fly effect. Both return here, and paint advances the script when the animation
            // ends.
            if (mode == 2)
            {
                spriteManager.remove(npc);
                spriteManager.compact();
                spriteManager.refresh();
                disappearAnim = new Animation();
                disappearAnim.load("/sys/disappear.av", "/sys/pics", 0);
                disappearAnim.setPosition(npc.x, npc.y);
                return;
            }
            if (mode == 1)
            {
                flyEffect = new Effect(npc, false);
                spriteManager.remove(npc);
                spriteManager.compact();
                spriteManager.refresh();
                return;
            }
            // Mode 3 removes the NPC directly; mode 3 and a missing NPC advance the script
            // immediately.
            if (mode != 3)
                return;

            spriteManager.remove(npc);
            spriteManager.compact();
            spriteManager.refresh();
        }

        scriptRunner.next(0);
    }

    // 取消NPC的隐藏标记
    public final void clearFlag(int id)
    {
        // Lets buildRoleActors create the NPC again on the next load.
        BattleHelper.hiddenRoles = TextUtil.remove(BattleHelper.hiddenRoles, id);
        scriptRunner.next(0);
    }

    // 初始化NPC与怪物
    public final void updateActors()
    {
        // NPCs already in the party are not initialised again, while every monster is.
        for (int i = 0; spriteManager != null && spriteManager.sprites != null && i < spriteManager.sprites.length; i++)
        {
            if (spriteManager.sprites[i] != null && spriteManager.sprites[i].type == 1)
            {
                byte kind;
                if ((kind = ((BattleUnit) spriteManager.sprites[i]).kind) == 2)
                {
                    if (!TextUtil.contains(BattleHelper.joinedRoles, ((BattleUnit) spriteManager.sprites[i]).id))
                        ((BattleUnit) spriteManager.sprites[i]).init();
                }
                else if (kind == 3)
                    ((BattleUnit) spriteManager.sprites[i]).init();
            }
        }
    }

    // ---------------------- 面板系统 ----------------------

    public final void openGemInlay()
    {
        // unloadScene frees the map only when reloadScene is set.
        unloadScene();

        if (GameConfig.forceGc)
        {
            try
            {
                System.gc();
                Thread.sleep(200L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        gemInlay = new GemInlayScreen();
        gemInlay.loadImages();
        subState = 4;
    }

    public final void openTradeMenu(String tradeType, int shopId, String title, byte origin)
    {
        unloadScene();

        if (GameConfig.forceGc)
        {
            try
            {
                System.gc();
                Thread.sleep(200L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        tradeMenu = new ShopScreen();
        tradeMenu.shopId = (byte) shopId;

        // Unknown trade strings leave shopType as the new ShopScreen had it.
        if (tradeType.equals("买道具"))
            tradeMenu.shopType = 1;
        else if (tradeType.equals("卖道具"))
            tradeMenu.shopType = 2;
        else if (tradeType.equals("买装备"))
            tradeMenu.shopType = 3;
        else if (tradeType.equals("卖装备"))
            tradeMenu.shopType = 4;

        tradeMenu.origin = origin;
        tradeMenu.open();

        subState = 3;
    }

    // ---------------------- 故事系统 ----------------------

    // 加载结束演出的故事文字与配图
    public final void loadStory()
    {
        String story = TextUtil.readText("/data/story.txt");
        // Reads the block end<chapterNo>Story: ... end<chapterNo>StoryEnd and the picture key
        // end<chapterNo>Back; an empty picture name loads nothing.
        storyText = TextUtil.section(story, new StringBuffer().append("end").append(chapterNo).append("Story:").toString(),
                new StringBuffer().append("end").append(chapterNo).append("StoryEnd").toString());

        String image;
        if ((image = TextUtil.getValue(story, new StringBuffer().append("end").append(chapterNo).append("Back").toString())) != null
                && !image.equals(""))
            storyImage = ImageLoader.load(image, 0);

        storyMargin = 15;
        // Lines wrap at the screen width minus both margins, and the text starts 5 pixels below
        // the screen.
        storyLines = TextUtil.wrapLines(storyText, "\r\n", Game.instance.screenWidth - (storyMargin << 1));
        storyText = null;

        // 文字从屏幕下方开始上滚
        storyY = Game.instance.screenHeight + 5;
    }

    // 绘制滚动的故事文字
    private void paintStory(Graphics g)
    {
        int clipTop = 0;
        int clipHeight = Game.instance.screenHeight;
        int top = 0;

        // On the map overlay the picture starts at storyTop; on the ending screen at 0.
        if (storyOpen)
            top = storyTop;

        if (storyImage != null)
        {
            g.drawImage(storyImage, Game.instance.screenWidth / 2, top, Graphics.HCENTER | Graphics.TOP);
            // Text is clipped to the area below the picture or animation, with 5-pixel gaps.
            clipTop = top + storyImage.getHeight() + 5;
            clipHeight = Game.instance.screenHeight - clipTop - 5;
        }
        else if (textAnim != null)
        {
            textAnim.setPosition(Game.instance.screenWidth / 2, top);
            textAnim.paint(g);
            if (Game.instance.frameCount % 2 == 0)
                textAnim.step(true);
            clipTop = top + 5;
            clipHeight = Game.instance.screenHeight - clipTop - 5;
        }

        g.setClip(0, clipTop, Game.instance.screenWidth, clipHeight);
        for (int i = 0; storyLines != null && i < storyLines.length; i++)
        {
            g.setColor(16777215);
            g.drawString(storyLines[i], storyMargin, storyY + TextUtil.lineHeight * i, Graphics.LEFT | Graphics.BOTTOM);
        }
        g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);

        if (!storyDone)
        {
            // Scrolls until the bottom of the last line is 5 pixels above the clip top. Example:
            // 10 lines of height 16 and clipTop 105 stop once storyY + 160 is 100 or less.
            if (storyY + TextUtil.lineHeight * storyLines.length > clipTop - 5)
            {
                storyY -= storyScroll;
                return;
            }
            // Done: the lines are dropped and the continue hint is drawn from then on.
            storyDone = true;
            storyLines = null;
        }
        else
        {
            TextUtil.drawOutlinedString(g, "按任意键继续", Game.instance.screenWidth / 2, Game.instance.screenHeight - TextUtil.lineHeight,
                    16771409, 2171169, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    // ---------------------- 章节加载 ----------------------

    public final void loadChapter(byte num)
    {
        chapter = new ChapterLoader();
        // On success the popup opens and mode 4 shows the chapter; on failure chapter is dropped
        // and mode is unchanged.
        if (chapter.load("/data/chapter.txt", num))
        {
            handlePopup((byte) 0);
            mode = 4;
            return;
        }
        chapter = null;
    }

    // 显示可跳过的演出文字
    public final void showSkipPrompt(String text, int centerX, int bottomY, int color, short[] bounds)
    {
        skipPrompt = new SkipPrompt();
        skipPrompt.setPosition(centerX, bottomY);

        short[] region;
        // More than two bound values are the box as given; two values give the top-left corner,
        // stretching to the right edge and down to one line above the bottom. Null gives a 5-pixel
        // margin: on 240x320 with line height 16, {5, 5, 230, 299}.
        if (bounds != null)
        {
            if (bounds.length > 2)
                region = bounds;
            else
                region = new short[] { bounds[0], bounds[1],
                        (short) (Game.instance.getWidth() - bounds[0]),
                        (short) (Game.instance.getHeight() - bounds[1] - TextUtil.lineHeight) };
        }
        else
            region = new short[] { 5, 5,
                    (short) (Game.instance.getWidth() - 10),
                    (short) (Game.instance.getHeight() - 5 - TextUtil.lineHeight) };

        skipPrompt.setText(text, color, region[0], region[1], region[2], region[3]);

        // showSkip makes paint draw the prompt and keyPressed handle skipping.
        showSkip = true;
    }

    // 随机样式播放转场：0 打开，1 关闭
    public final void handlePopup(byte action)
    {
        if (popup != null)
        {
            // A random style each time; action 0 opens, 1 closes and other values do nothing.
            // Nothing happens without a popup.
            int style = Math.abs(Game.random.nextInt()) % PopupMenu.styleCount;
            if (action == 0)
            {
                popup.setStyle(style);
                popup.open();
                return;
            }
            if (action == 1)
            {
                popup.setStyle(style);
                popup.close();
            }
        }
    }

    /**
     * 通过id找NPC，先查前景再查背景
     */
    public final BattleUnit findActor(short id)
    {
        BattleUnit result = null;

        // Only kinds 1 and 2 match; each loop runs to its end, so the last match in the front list
        // wins, and the back list is searched only when the front had none.
        for (short i = 0; spriteManager != null && spriteManager.sprites != null && i < spriteManager.sprites.length; i++)
        {
            if (spriteManager.sprites[i] != null && spriteManager.sprites[i].type == 1
                    && (((BattleUnit) spriteManager.sprites[i]).kind == 1 || ((BattleUnit) spriteManager.sprites[i]).kind == 2)
                    && ((BattleUnit) spriteManager.sprites[i]).id == id)
                result = (BattleUnit) spriteManager.sprites[i];
        }

        if (result == null)
        {
            for (short i = 0; spriteManager != null && spriteManager.backSprites != null && i < spriteManager.backSprites.length; i++)
            {
                if (spriteManager.backSprites[i] != null && spriteManager.backSprites[i].type == 1
                        && (((BattleUnit) spriteManager.backSprites[i]).kind == 1 || ((BattleUnit) spriteManager.backSprites[i]).kind == 2)
                        && ((BattleUnit) spriteManager.backSprites[i]).id == id)
                    result = (BattleUnit) spriteManager.backSprites[i];
            }
        }
        return result;
    }

    /**
     * Returns the first party member of kind 1, or null.
     */
    public static BattleUnit findHeroActor()
    {
        for (byte i = 0; BattleHelper.party != null && i < BattleHelper.party.length; i++)
        {
            if (BattleHelper.party[i].kind == 1)
                return BattleHelper.party[i];
        }
        return null;
    }

    /**
     * Returns the first party member with the given role id, or null.
     */
    public static BattleUnit findActorById(short role)
    {
        for (byte i = 0; BattleHelper.party != null && i < BattleHelper.party.length; i++)
        {
            if (BattleHelper.party[i].id == role)
                return BattleHelper.party[i];
        }
        return null;
    }

    // 以主角为中心截取地图画面的像素
    public final int[] captureThumbnail(int maxWidth, int maxHeight, int fillColor)
    {
        int[] pixelData = new int[maxWidth * maxHeight];

        Image thumbnail = Image.createImage(maxWidth, maxHeight);
        Graphics g = thumbnail.getGraphics();
        g.setColor(fillColor);
        g.fillRect(0, 0, maxWidth, maxHeight);

        // The capture is centred horizontally on the hero with his position at the bottom edge, or
        // 100 pixels below the top when airborne; positions are taken relative to the camera.
        // Example: hero x 300, camera 180, width 64 gives shiftX 88.
        short shiftX = (short) (BattleHelper.party[0].x - cameraX - maxWidth / 2);
        short shiftY = (short) (BattleHelper.party[0].y - cameraY - maxHeight);
        if (BattleHelper.party[0].airborne)
            shiftY = (short) (BattleHelper.party[0].y - cameraY - 100);

        // Map layers and the ground and top sprite layers are drawn into the image; bubbles and
        // effects are left out.
        g.translate(-shiftX, -shiftY);

        if (mapView != null)
            mapView.paintBack(g, 0, 0);
        if (spriteManager != null)
            spriteManager.paintGround(g, 0, 0);
        if (mapView != null)
            mapView.paintFront(g, 0, 0);
        if (spriteManager != null)
            spriteManager.paintTop(g, 0, 0);

        g.translate(shiftX, shiftY);

        // 逐像素读取
        for (int i = 0; i < maxHeight; i++)
        {
            for (int j = 0; j < maxWidth; j++)
            {
                // Pixels are read one at a time into the row-major array.
                thumbnail.getRGB(pixelData, i * maxWidth + j, maxWidth, j, i, 1, 1);
            }
        }
        return pixelData;
    }

    // ---------------------- 特效系统 ----------------------

    // 冰雪飘落，第一次调用只做初始化
    public static void paintSnow(Graphics g, int x, int y, int width, int height, int count, int direction, int color)
    {
        // The first call only creates 15 flakes at random spots inside width and height and
        // returns.
        if (snowFlakes == null)
        {
            snowFlakes = new Animation[15];
            snowDx = new byte[15];
            snowDy = new byte[15];

            for (short i = 0; i < snowFlakes.length; i++)
            {
                snowFlakes[i] = new Animation();
                snowFlakes[i].load("/movie/titlest01.av", 0);
                snowFlakes[i].x = (short) (width - 5 - Math.abs(Game.random.nextInt() % width));
                snowFlakes[i].y = (short) (height - 5 - Math.abs(Game.random.nextInt() % height));
                snowFlakes[i].setFrame(Math.abs(Game.random.nextInt() % snowFlakes[i].getFrameCount()));

                snowDx[i] = (byte) HudRenderer.randomInRange(-speedBase, -1);
                snowDy[i] = (byte) HudRenderer.randomInRange(1, speedRange);
            }
            return;
        }

        for (short i = 0; i < snowFlakes.length; i++)
        {
            snowFlakes[i].paint(g);
            if (Game.instance.frameCount % 2 == 0)
                snowFlakes[i].step(true);

            // Flakes move up by dy each frame and left by dx every other frame.
            snowFlakes[i].y -= snowDy[i];
            if (Game.instance.frameCount % 2 == 0)
                snowFlakes[i].x += snowDx[i];

            // 出界后从下边或右边重新进入
            if (snowFlakes[i].x < -5 || snowFlakes[i].x > width - 5 || snowFlakes[i].y < -5)
            {
                // A flake leaving past the left, right or top respawns with new speeds: half the
                // time along the bottom edge, otherwise on the right edge at a random height.
                snowDx[i] = (byte) HudRenderer.randomInRange(-speedBase, -1);
                if (Math.abs(Game.random.nextInt() % 100) < 50)
                {
                    snowFlakes[i].x = (short) (-5 + Math.abs(Game.random.nextInt() % width));
                    snowFlakes[i].y = (short) (height - 5 + Math.abs(Game.random.nextInt() % 20));
                }
                else
                {
                    snowFlakes[i].x = (short) (width - 5);
                    snowFlakes[i].y = (short) (-5 + Math.abs(Game.random.nextInt() % height));
                }
                snowDy[i] = (byte) HudRenderer.randomInRange(1, speedRange);
            }
        }
    }

    // 仙气飘动，direction 0:上飘 1:下飘；第一次调用只做初始化
    public static void paintSparkles(Graphics g, int x, int y, int width, int height, int count, int direction, int color)
    {
        // The first call sizes the arrays by count and places each sparkle at random; later calls
        // draw and move them.
        if (sparkleImages == null)
        {
            sparkleImages = new Image[count];
            sparkleDx = new byte[count];
            sparkleDy = new byte[count];
            sparkleX = new short[count];
            sparkleY = new short[count];

            for (short i = 0; i < sparkleImages.length; i++)
            {
                sparkleImages[i] = ImageLoader.load("/movie/titlest02.png", 0);
                sparkleX[i] = (short) (width - 5 - Math.abs(Game.random.nextInt() % width));
                sparkleY[i] = (short) (height - 5 - Math.abs(Game.random.nextInt() % height));
                sparkleDx[i] = (byte) HudRenderer.randomInRange(-speedBase, -1);
                sparkleDy[i] = (byte) HudRenderer.randomInRange(1, speedRange);
            }
            return;
        }

        for (short i = 0; i < sparkleImages.length; i++)
        {
            g.drawImage(sparkleImages[i], sparkleX[i], sparkleY[i], Graphics.LEFT | Graphics.TOP);

            // direction 0 rises, 1 falls; x drifts left every other frame.
            if (direction == 0)
                sparkleY[i] -= sparkleDy[i];
            else if (direction == 1)
                sparkleY[i] += sparkleDy[i];

            if (Game.instance.frameCount % 2 == 0)
                sparkleX[i] += sparkleDx[i];

            if (direction == 0)
            {
                // Rising sparkles past the left, right or top respawn at the bottom or right edge;
                // falling ones past the left, right or bottom respawn just above the top or on the
                // right edge.
                if (sparkleX[i] < -5 || sparkleX[i] > width - 5 || sparkleY[i] < -5)
                {
                    sparkleDx[i] = (byte) HudRenderer.randomInRange(-speedBase, -1);
                    if (Math.abs(Game.random.nextInt() % 100) < 50)
                    {
                        sparkleX[i] = (short) (-5 + Math.abs(Game.random.nextInt() % width));
                        sparkleY[i] = (short) (height - 5 + Math.abs(Game.random.nextInt() % 20));
                    }
                    else
                    {
                        sparkleX[i] = (short) (width - 5);
                        sparkleY[i] = (short) (-5 + Math.abs(Game.random.nextInt() % height));
                    }
                    sparkleDy[i] = (byte) HudRenderer.randomInRange(1, speedRange);
                }
            }
            else if (direction == 1 && (sparkleX[i] < -5 || sparkleX[i] > width - 5 || sparkleY[i] > height - 5))
            {
                sparkleDx[i] = (byte) HudRenderer.randomInRange(-speedBase, -1);
                if (Math.abs(Game.random.nextInt() % 100) < 50)
                {
                    sparkleX[i] = (short) (-5 + Math.abs(Game.random.nextInt() % width));
                    sparkleY[i] = (short) (-5 - Math.abs(Game.random.nextInt() % 20));
                }
                else
                {
                    sparkleX[i] = (short) (width - 5);
                    sparkleY[i] = (short) (-5 + Math.abs(Game.random.nextInt() % height));
                }
                sparkleDy[i] = (byte) HudRenderer.randomInRange(1, speedRange);
            }
        }
    }

    // 释放特效资源
    public static void releaseEffects()
    {
        // Nulling the arrays makes the next paintSnow or paintSparkles call initialise again.
        sparkleImages = null;
        snowDy = null;
        snowDx = null;
        sparkleDy = null;
        sparkleDx = null;
        sparkleY = null;
        sparkleX = null;
        snowFlakes = null;
    }

    // 打开商店并定位到指定商品
    public final void showStore(int type, String description, int itemId, int price, byte currency, byte pageMode)
    {
        // Reuses an existing store. itemId goes into storeMenu.price and price into
        // storeMenu.giftMoney, and priceType is fixed at 1 before showItemDetail.
        if (storeMenu == null)
            storeMenu = new ItemShop();
        subState = 6;
        storeMenu.itemType = (byte) type;
        storeMenu.payType = currency;
        storeMenu.priceType = 1;
        storeMenu.price = itemId;
        storeMenu.giftMoney = price;
        storeMenu.customNote = description;
        storeMenu.showItemDetail(storeMenu.itemType);
    }

    // 主角起飞、降落、飞行与站立动作
    private static void updatePlayerMovement()
    {
        if (flying)
        {
            // Take-off and landing step the current action every other frame; at the last frame
            // take-off switches to action 0 and landing calls land and faces 0, and either one
            // advances the script.
            if (takingOff)
            {
                if (BattleHelper.party[0].anim.getFrame() >= BattleHelper.party[0].anim.getFrameCount() - 1)
                {
                    BattleHelper.party[0].anim.setAction(0);
                    takingOff = false;
                    Game.instance.scene.scriptRunner.next(0);
                    return;
                }
                if (Game.instance.frameCount % 2 == 0)
                {
                    BattleHelper.party[0].anim.step(false);
                    return;
                }
            }
            else if (landing)
            {
                if (BattleHelper.party[0].anim.getFrame() >= BattleHelper.party[0].anim.getFrameCount() - 1)
                {
                    BattleHelper.party[0].land(BattleHelper.party[0].x, BattleHelper.party[0].y, BattleHelper.party[0].direction);
                    BattleHelper.party[0].face(0);
                    landing = false;
                    Game.instance.scene.scriptRunner.next(0);
                    return;
                }
                if (Game.instance.frameCount % 2 == 0)
                {
                    BattleHelper.party[0].anim.step(false);
                    return;
                }
            }
            else if (Game.instance.frameCount % BattleHelper.animInterval == 0)
            {
                // Flying idle: the action is the facing mod 4 plus 4, advanced on the animation
                // beat.
                BattleHelper.party[0].anim.setAction(BattleHelper.party[0].direction % 4 + 4);
                BattleHelper.party[0].nextFrame(true);
                return;
            }
        }
        else
        {
            // On foot: members whose action is 4 or less take pose 0; others switch to facing plus
            // 4 and advance on the animation beat.
            for (byte k = 0; BattleHelper.party != null && k < BattleHelper.party.length; k++)
            {
                if (BattleHelper.party[k].anim.getAction() <= 4)
                {
                    BattleHelper.party[k].setPose(0);
                }
                else
                {
                    if (BattleHelper.party[k].direction == 0)
                        BattleHelper.party[k].face(4);
                    else if (BattleHelper.party[k].direction == 1)
                        BattleHelper.party[k].face(5);
                    else if (BattleHelper.party[k].direction == 2)
                        BattleHelper.party[k].face(6);
                    else if (BattleHelper.party[k].direction == 3)
                        BattleHelper.party[k].face(7);

                    if (Game.instance.frameCount % BattleHelper.animInterval == 0)
                        BattleHelper.party[k].nextFrame(true);
                }
            }
        }
    }

    public final void acceptTask(int taskId)
    {
        // Ensures the marker data is loaded before accepting.
        ArrowAssets.load();
        ArrowAssets.accept(taskId);
    }

    // 设置主角动画（步行或飞行）并把队友排到主角身后
    public static void setupPlayerSprites(int x, int y, int direction)
    {
        String flyPath = null;

        if (!flying)
        {
            String currentPath = null;
            if (BattleHelper.party[0].anim != null && BattleHelper.party[0].anim.source != null)
                currentPath = BattleHelper.party[0].anim.source.path;

            String actorPath;
            // Scene 1 uses its own hero sprite at speed 3; other scenes use the role file, under
            // /role/ when the name has no slash, at speed 5.
            if (BattleHelper.sceneId == 1)
            {
                actorPath = "/role/jsyf.av";
                BattleHelper.party[0].speed = 3;
            }
            else
            {
                short roleIdx;
                if ((roleIdx = BattleHelper.roleIndex(BattleHelper.party[0].id)) < 0)
                    return;
                String file;
                actorPath = file = BattleHelper.roleFiles[roleIdx];
                if (file != null && file.indexOf("/") < 0)
                    actorPath = new StringBuffer().append("/role/").append(file).toString();
                BattleHelper.party[0].speed = 5;
            }

            // The animation is reloaded only when the path changes, or on every call with
            // reloadScene.
            if (actorPath != null && !actorPath.equals(currentPath) || GameConfig.reloadScene)
            {
                BattleHelper.party[0].anim.load(actorPath, "pics", 1);
                BattleHelper.party[0].refresh();
            }

            BattleHelper.party[0].setPose(0);

            // Followers are made visible again after flight.
            if (showFollowers)
            {
                for (byte m = 0; BattleHelper.party != null && m < BattleHelper.party.length; m++)
                {
                    if (m != 0)
                        BattleHelper.party[m].visible = true;
                }
            }
        }
        else
        {
            // Airborne heroes use the flight animation, and flight speed is 6.
            if (BattleHelper.party[0].airborne)
                flyPath = "/av/rolefly01.av";

            String currentPath = null;
            if (BattleHelper.party[0].anim != null && BattleHelper.party[0].anim.source != null)
                currentPath = BattleHelper.party[0].anim.source.path;

            BattleHelper.party[0].anim.load(flyPath, "/av/pics", 0);

            BattleHelper.party[0].speed = 6;
            if (BattleHelper.sceneId == 1)
                BattleHelper.party[0].speed = 6;

            BattleHelper.party[0].face(BattleHelper.party[0].direction % 4);
            BattleHelper.party[0].setPose(0);

            // refresh runs only when the loaded path differs from the previous one.
            if (!BattleHelper.party[0].anim.source.path.equals(currentPath))
                BattleHelper.party[0].refresh();

            // 飞行时隐藏队友
            for (byte m = 0; m < BattleHelper.party.length; m++)
            {
                if (m != 0)
                    BattleHelper.party[m].visible = false;
            }
        }

        BattleHelper.party[0].moveTo(x, y);
        BattleHelper.party[0].face(direction % 4);
        BattleHelper.party[0].resetBounds();
        BattleHelper.updateFollowers();

        // Followers line up one pixel apart above the hero, facing the same way: a hero at (100,
        // 200) puts member 1 at (100, 199) and member 2 at (100, 198).
        for (byte k = 0; k < BattleHelper.party.length; k++)
        {
            if (k != 0)
            {
                BattleHelper.party[k].moveTo(BattleHelper.party[0].x, BattleHelper.party[0].y - k);
                BattleHelper.party[k].face(BattleHelper.party[0].direction);
                BattleHelper.party[k].follow = true;
            }
        }
    }

    // 打开面板前释放地图资源，返回时重用
    public final void unloadScene()
    {
        // Only with reloadScene: frees map images, buildings and NPCs, returns subState to 0 and
        // sets reusingMap so the next loadScene reloads in place. Without it the map stays loaded.
        if (GameConfig.reloadScene)
        {
            subState = 0;
            mapView.release();
            spriteManager.releaseBuildings();
            spriteManager.clearNpcs();
            reusingMap = true;
        }
    }

    // 切换到指定场景的指定入口
    public final void changeScene(short sceneId, byte routeIndex)
    {
        BattleHelper.sceneId = sceneId;

        // The hero's flight-related flags are cleared before the switch.
        if (BattleHelper.party != null)
        {
            BattleHelper.party[0].passThrough = false;
            BattleHelper.party[0].invincible = false;
            BattleHelper.party[0].airborne = false;
        }

        // routeIndex is 1-based into the new scene's route points; 0 keeps the current entryPoint.
        if (routeIndex > 0)
        {
            BattleHelper.loadRoutes();

            short idx;
            if (BattleHelper.routeTable != null && (idx = BattleHelper.indexOfRoute(sceneId)) >= 0
                    && (pathPoints = BattleHelper.routePoints[idx]) != null)
                BattleHelper.entryPoint = pathPoints[routeIndex - 1];
        }

        // With a popup the close transition is started; without one loading starts at once.
        if (popup != null)
            handlePopup((byte) 1);
        else
            startLoading();

        // Fade and flight state are reset so the new scene starts on foot and unlocked.
        fading = false;
        fadeLocked = false;
        flying = false;
        hovering = false;
    }

    // 刷新可接任务的标记
    private void refreshTaskEvents()
    {
        ArrowAssets.load();

        // Tasks whose condition type (element 0) is 2 and which ArrowAssets reports available are
        // accepted.
        for (short i = 0; ArrowAssets.ids != null && i < ArrowAssets.ids.length; i++)
        {
            if (ArrowAssets.conditions != null && ArrowAssets.conditions[i] != null && ArrowAssets.conditions[i][0] == 2
                    && (ArrowAssets.conditions[i].length >= 3 && (ArrowAssets.conditions[i].length < 3 || ArrowAssets.conditions[i][2] != 0)
                            || !TextUtil.contains(ArrowAssets.accepted, ArrowAssets.ids[i]))
                    && ArrowAssets.isAvailable(ArrowAssets.ids[i]))
                acceptTask(ArrowAssets.ids[i]);
        }
    }

    // 释放场景资源
    public final void clearScene()
    {
        // Resets entry, flight, reuse and route state and drops every panel, map and sprite
        // reference so the next load starts from nothing.
        pendingEntryIndex = -1;
        hovering = false;
        flying = false;
        reusingMap = false;
        pathPoints = null;

        Draw.releaseImages();

        menu = null;
        fightScene = null;
        storeMenu = null;
        menuPanel = null;
        tradeMenu = null;
        gemInlay = null;
        toolbar = null;
        mapView = null;

        // The static active manager's cache is cleared before the reference itself.
        if (SpriteManager.active != null)
            SpriteManager.active.cache = null;
        SpriteManager.active = null;
        spriteManager = null;
    }

    // 版本号格式化，如 102 -> 1.02，120 -> 1.2
    public static String formatVersion(int versionCode)
    {
        String versionString = "";
        // Digits: 123 gives major 1, minor 2, patch 3 and 1.23; 100 gives 1; 5 gives 0.05.
        int major = versionCode / 100;
        int minor = versionCode % 100 / 10;
        int patch = versionCode % 100 % 10;

        versionString += major;

        // The patch digit is appended right after the minor digit; with minor 0 a 0 is put in
        // front of it.
        if (minor > 0)
        {
            versionString += "." + minor;
            if (patch > 0)
            {
                versionString += patch;
            }
        }
        else if (patch > 0)
        {
            versionString += ".0" + patch;
        }
        return versionString;
    }
}
