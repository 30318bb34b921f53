/*
 * Runs a time-gauge battle: it loads the arena, the heroes and a rolled set of enemies, then each
 * frame paintBattle advances unit gauges, starts at most one turn and calls paintScene, which
 * draws everything and plays the acting unit's frame-keyed step tables. The static battleMode
 * picks the phase for every draw and update method: 1 runs the gauges, 2 takes a hero's command, 3
 * and 4 play a hero or enemy action, 5 and 6 follow the enemy or hero side being wiped out, 10
 * shows reward chests, 11 a full-screen skill and 12 status ticks. Hits are resolved by
 * resolveAction at frames listed in "atked" tables, each taking its weight's share of the total,
 * and show as floating numbers whose lists must empty before the phase goes back to 1. Target ids
 * below 10 index playerUnits, and ids of 10 and up index enemyUnits at id minus 10. Callers set
 * playerUnits, and optionally encounterIds, then call initialize and load; releaseUnits drops the
 * battle state afterwards.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleScreen {
    /**
     * Created by initialize and updated with progress values through loadBattle; load sets it back
     * to null, so paintScene paints it only while state is still 0.
     */
    private LoadingScreen loadingScreen;
    /**
     * 0 while loading and 1 once load has run; paintBattle only processes turns at 1, and
     * paintScene shows only the loading screen at 0.
     */
    byte state;
    /**
     * Shared list used by the skill menu, the item menu and the reward chest screen; each of
     * openSkillMenu, openItemMenu and generateRewards replaces it with a new instance.
     */
    BattleMenu menu;
    private Image background;
    /**
     * Horizontally mirrored copy of the background, built once on first use when
     * GameConfig.mirrorMode is positive and drawn to the right of the original.
     */
    private Image mirroredBackground;
    /**
     * Scene decoration animations, filled when the scene's first event name ends in ".av";
     * otherwise icons is filled instead, so at most one of the two is in use.
     */
    private Animation[] effectSprites;
    private Image[] icons;
    /**
     * Static, so the cursor image is shared by every instance; loadBattle reloads it each time a
     * battle is loaded.
     */
    private static Image cursorImage;
    /**
     * Enemy slots in encounter order; a target id of 10 + i refers to entry i.
     */
    BattleUnit[] enemyUnits;
    /**
     * Set by load and cleared by releaseUnits; paintScene draws the battle only while it is true.
     */
    private boolean battleReady = false;
    /**
     * Flips between 0 and 3 on even frames; added to cursor, arrow and gauge icon positions so
     * they bob.
     */
    private byte blinkOffset;
    /**
     * The enemy whose turn is playing in battleMode 4; paintBattle sets it to null while it scans
     * hero slots.
     */
    private BattleUnit currentUnit;
    /**
     * Number of enemies in the fight, kept equal to encounterIds.length once loading finishes and
     * used to wrap enemy target ids.
     */
    byte enemyCount;
    /**
     * When true a hero whose gauge fills runs chooseAction with its stored command instead of
     * opening command input.
     */
    boolean autoBattle;
    // 所有武将
    BattleUnit[] playerUnits;
    /**
     * Hero whose turn is being chosen or played; loadActionData and chooseAction read and write
     * its targets and action.
     */
    BattleUnit activeUnit;
    /**
     * Unit the message bar and command view centre on; follows the active hero or a single ally
     * target.
     */
    private BattleUnit focusUnit;
    /**
     * Enemy ids for this fight; a caller may set them before loading, otherwise loadBattle rolls
     * them from the scene's enemy pool.
     */
    short[] encounterIds;
    /**
     * Per-enemy death effects, lazily sized to enemyUnits.length by updatePopups; a slot is
     * cleared when its effect stops playing.
     */
    private Effect[] effects;
    /**
     * When true, the defeat text in fillResults omits its second line.
     */
    boolean fixedSpawn;
    /**
     * Set by rollCritical on a successful roll and cleared on a failed one; resolveAction reads it
     * straight after calling rollCritical.
     */
    private boolean criticalHit;
    /**
     * Floating numbers for talent regeneration added by applyEffects.
     */
    private BattleEffect[] damageEffects;
    /**
     * True from the start of an action until its animation finishes; paintBattle only advances the
     * frame counters while it is set.
     */
    private boolean actionPending;
    private Image hudImage;
    /**
     * The command wheel frame animation, drawn in command step 0 by drawCommandPanel.
     */
    private Animation currentAnimation;
    /**
     * Marker animation drawn on targeted enemies by drawCommandMarker during command step 2.
     */
    private Animation auraAnim;
    /**
     * Text for the bottom message bar; rebuilt from a buffer on every command-input frame and
     * cleared whenever battleMode is 1.
     */
    private String autoText;
    private Image descPanelImage;
    /**
     * Result panel shared by drawResults and drawContinuePrompt; fillResults writes lines into it
     * once after it is created, and drawResults sets it back to null when finished.
     */
    TextPanel resultText;
    private Image bannerImage2;
    private Image barImage;
    private Image barImage2;
    /**
     * Frame counter shared by all units for the three-frame hit shake; whichever unit reaches 3
     * resets it to 0.
     */
    private int shakeTicks;
    /**
     * Per-hero level-up message lines shown one at a time in drawResults; a row is set to null
     * when all its lines have been shown.
     */
    private String[][] labels;
    /**
     * Index of the line currently shown for each hero in labels.
     */
    private short[] lineIndex;
    /**
     * Time in milliseconds when each hero's current label line started showing; 0 means not
     * started.
     */
    private long[] lineStart;
    /**
     * Four level-up sparkle animations per hero, built on first use by drawEffects or
     * areEffectsDone.
     */
    private Animation[][] animGrid;
    private Image frameImage;
    private Animation levelUpAnim;
    /**
     * Set when a hero's recorded level after the fight is higher than before; drawResults clears
     * it when the messages are done.
     */
    boolean leveledUp = false;
    /**
     * For each hero, [0] is the level before experience was added and [1] the level after; filled
     * by fillResults.
     */
    private short[][] levelChanges;
    /**
     * Static phase shared with every draw and update method; see the phase numbers in the class
     * overview.
     */
    static byte battleMode;
    /**
     * Sub-step of command input in battleMode 2: 0 shows the command wheel, 1 and 3 a skill or
     * item list, 2 and 4 target selection.
     */
    static byte commandStep;
    /**
     * Guard so the level-cap store prompt in battleMode 5 is offered at most once per victory;
     * paintBattle clears it when it enters that mode.
     */
    private boolean levelCapChecked;
    /**
     * Guard so the revive store prompt in battleMode 6 is offered at most once; paintBattle clears
     * it when the heroes are wiped out.
     */
    private boolean revivePrompted;
    private Image turnGaugeImage;
    /**
     * While true, paintScene shifts the whole frame down by shakeOffset on every fourth frame.
     */
    private boolean shaking;
    /**
     * Vertical shift applied with translate at the start of paintScene and removed at the end; 4
     * on frames divisible by 4 while shaking, else 0.
     */
    private byte shakeOffset;
    /**
     * Twelve command icon file names derived from the order in fileIndices; rebuilt whenever a
     * hero's command input opens.
     */
    private String[] animFrames;
    /**
     * Rotation of the six command icon numbers so the hero's last command comes first.
     */
    private byte[] fileIndices = {1, 2, 3, 4, 5, 6};
    /**
     * Number, 1 to 6, of the command icon shown in the centre of the wheel; neighbouring icons
     * wrap around from 6 to 1.
     */
    static byte selectedCommand = 1;
    /**
     * Combo count drawn during actions; each combo adds 100 per mille to critical damage, and it
     * goes back to 0 when an action phase or a status tick ends.
     */
    static int comboCount;
    /**
     * Set by a critical hit; for one second after comboFlashStart the combo count is drawn with
     * the flash digit image.
     */
    private boolean comboFlash;
    private long comboFlashStart;
    private Image comboLabel;
    private Image comboDigits;
    private Image comboDigitsFlash;
    static boolean musicOn = true;
    private Image arrowImage;
    private Image commandImage;
    private Image prevCommandImage;
    private Image nextCommandImage;
    /**
     * Row count of the caster's own step table before it is repeated to cover a skill; 0 when no
     * repeat was made.
     */
    private byte groupSize;
    /**
     * Caster step tables per segment; each row is read by placeSprite as key frame, action,
     * animation frame, x percent, x offset, y percent, y offset.
     */
    private short[][][] frames;
    /**
     * Hit tables per segment; each row is a key frame and the weight of the hit dealt on that
     * frame.
     */
    private short[][][] atkedData;
    /**
     * Per segment, the frame at which a skill's extra effect may trigger; stopDone marks that it
     * already fired so it fires at most once.
     */
    private byte[] stopSteps;
    private byte[] stopDone;
    private byte[] loopFlags;
    /**
     * Segment of frames being played and the frame within it; actionFrame starts at -1 because
     * paintBattle increments it before the first draw.
     */
    private byte actionSegment;
    private short actionFrame = -1;
    /**
     * Skill effect step tables per segment, played by effectAnims in parallel with the caster's
     * own frames.
     */
    private short[][][] attackFrames;
    /**
     * Hit tables of the skill effect; their weights are added to the caster's to form the total
     * each hit is shared from.
     */
    private short[][][] backSteps;
    /**
     * Frame on which the effect timeline may trigger the skill's extra effect; backTriggerDone
     * keeps it to one trigger per segment.
     */
    private byte[] backTriggers;
    private byte[] backTriggerDone;
    private byte[] backStepFlags;
    /**
     * Effect animation for the current skill, created by loadActionData only for skills with a
     * script file.
     */
    private Animation[] effectAnims;
    /**
     * Segment and frame of the skill effect timeline, advanced separately from actionSegment and
     * actionFrame.
     */
    private byte effectSegment;
    private short effectFrame = -1;
    /**
     * True while the triggered-effect flash animation plays; the frame counters stop, and the
     * screen is covered in black except the acting units.
     */
    private boolean flashPlaying;
    /**
     * The flash animation shown while flashPlaying is set; dropped after its last frame.
     */
    private Animation effectAnim;
    /**
     * Step table of the acting enemy's skill script, drawn with effectSprite against enemyFrame.
     */
    private short[][] hitSteps;
    /**
     * Hit table of the acting enemy's skill script; rows are key frame and weight.
     */
    private short[][] attackTable;
    /**
     * Frame of an enemy skill on which its extra effect may trigger; enemyStopDone marks that it
     * fired.
     */
    private byte enemyStopStep;
    private byte enemyStopDone;
    private Animation effectSprite;
    /**
     * Frame counter of the acting enemy, advanced by paintBattle while an action is pending.
     */
    private short enemyFrame = -1;
    /**
     * Floating damage and heal numbers of the current action; the action phase waits for this list
     * to become null.
     */
    private BattleEffect[] hitNumbers;
    /**
     * Floating numbers from status ticks shown in battleMode 12.
     */
    private BattleEffect[] effectNumbers;
    /**
     * Set when a triggered effect hits an enemy; when hitNumbers empties, updateEffects clears it
     * together with shaking.
     */
    private boolean shakeOnHit;
    /**
     * Extra effect animations added by applyEffect; updateHitEffects plays them and sets the array
     * back to null once all are finished.
     */
    private Animation[] hitEffects;
    /**
     * Count of rage gains from type 14 effects; each unit gives at most one because the effect
     * sets its actionDone.
     */
    static int rageGainCount;
    /**
     * Black tile image, loaded on first use and tiled to fill areas.
     */
    static Image blackBackground;
    private Image chestTitleImage;
    /**
     * Chooses which of the two fixed messages the reward chest screen shows.
     */
    boolean chestOpened;
    /**
     * Step and hit tables of the full-screen skill loaded by loadSkill; animStep is the frame
     * counter they are keyed on.
     */
    private short[][] screenSkillSteps;
    private short[][] screenSkillHits;
    private Animation screenSkillAnim;
    private byte animStep;
    /**
     * True from loadSkill until the full-screen skill's last step; the action phase does not end
     * while it is set.
     */
    private boolean screenSkillActive;
    /**
     * Bar image holding five frames stacked vertically: frame 0 is the empty bar, frames 1 to 4
     * are fills for the bar types.
     */
    private static Image statBarImage;
    private Image iconA;
    private Image iconB;
    private Image hpBarFrame;
    private Image overlayImage;

    public final void initialize (
				 ) {
        // A new loading screen replaces any previous one; state 0 makes paintScene show only this
        // screen until load finishes.
        loadingScreen = new LoadingScreen ( );
        state = 0;
        loadingScreen.start( );
    }

    /**
     * Builds the whole battle from the current scene: background, decorations, positions, rolled
     * enemies and hero animations, updating loading progress on the way. Any exception is printed
     * and false is returned, but load still marks the battle ready either way.
     */
    private boolean loadBattle()
    {
        try {
            // In low-memory mode the cached images are released before the large battle assets are
            // loaded.
            if (GameConfig.lowMemory) {
                MemoryMonitor.check();
                ImageLoader.releaseCache();
            }
            // Gives the garbage collector a chance to run before loading; an interrupted sleep is
            // ignored.
            if (GameConfig.forceGc) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
            }
            fileIndices = null;
            // Resets the command icon rotation to the default order 1 to 6, so the first wheel of
            // each battle starts at command 1.
            fileIndices = new byte[] {
                    1, 2, 3, 4, 5, 6
            };
            // Slots 0 to 5 take the small icon names in rotation order 0, 5, 1, 4, 2, 3, slots 6
            // to 9 large icon names, and the last two fixed frame images; paintBattle rebuilds the
            // same layout.
            animFrames = new String[12];
            animFrames[0] = "240btmss0" + fileIndices[0] + ".png";
            animFrames[1] = "240btmss0" + fileIndices[5] + ".png";
            animFrames[2] = "240btmss0" + fileIndices[1] + ".png";
            animFrames[3] = "240btmss0" + fileIndices[4] + ".png";
            animFrames[4] = "240btmss0" + fileIndices[2] + ".png";
            animFrames[5] = "240btmss0" + fileIndices[3] + ".png";
            animFrames[6] = "240btms0" + fileIndices[3] + ".png";
            animFrames[7] = "240btms0" + fileIndices[0] + ".png";
            animFrames[8] = "240btms0" + fileIndices[5] + ".png";
            animFrames[9] = "240btms0" + fileIndices[1] + ".png";
            animFrames[10] = "menuy02.png";
            animFrames[11] = "240btmf01.png";
            // With the default rotation this is 1, the first command.
            selectedCommand = fileIndices[0];
            HudRenderer.loadDigitImages(2);
            HudRenderer.loadDigitImages(3);
            HudRenderer.loadDigitImages(4);
            // Guarded so the gauge image is loaded only once per screen instance.
            if (turnGaugeImage == null) {
                turnGaugeImage = ImageLoader.load("/battle/240btfr04.png", 0);
            }
            // The HUD images and both menu animations are loaded together, only when hudImage has
            // not been loaded yet.
            if (hudImage == null) {
                hudImage = ImageLoader.load("/battle/240btfr03.png", 0);
                // The return value is discarded, so the call only matters for what ImageLoader
                // does with the loaded image.
                ImageLoader.load("/battle/240btfr01.png", 0);
                currentAnimation = new Animation();
                currentAnimation.load("/battle/btmenufr01.av", "/battle/pics/", 0);
                auraAnim = new Animation();
                auraAnim.load("/battle/btmenufr01b.av", "/battle/pics/", 0);
            }
            HudRenderer.loadDigitImages(5);
            HudRenderer.loadDigitImages(6);
            HudRenderer.loadDigitImages(7);
            HudRenderer.loadDigitImages(9);
            loadingScreen.progress = 20;
            // A non-empty scene name ending in ".map" builds the background through
            // TextUtil.loadMap; any other name only selects the fixed background file, trying the
            // jpg and then the png.
            if (
        				Game.instance.scene.bgmName != null &&
                    ! Game.instance.scene.bgmName.equals (
                                "")
            ) {
                if (
        					Game.instance.scene.bgmName.endsWith (
                                    ".map")
                ) {
                    background = TextUtil.loadMap (
        									Game.instance.scene.bgmName );
                } else {
                    background = ImageLoader.load (
                                     "/bmap/background.jpg", 0);
                    if (background == null) {
                        background = ImageLoader.load (
                                         "/bmap/background.png", 0);
                    }
                }
            }
            // The first event name decides the type of all of them: ".av" names become animations
            // positioned from eventPositions, others become still images; eventPositions must have
            // one row per name.
            if ( Game.instance.scene.eventNames != null ) {
                if (
                        Game.instance.scene.eventNames[0].endsWith (
                            ".av"
                        )
                ) {
                    effectSprites = new Animation [
                                                Game.instance.scene.eventNames.length];
                    for (
                        int i = 0;
                        i < Game.instance.scene.eventNames.length;
                        i++
                    ) {
                        effectSprites[i] = new Animation ( );
                        effectSprites[i].load (
        								Game.instance.scene.eventNames[i], 0 );
                        effectSprites[i].setPosition (
        									Game.instance.scene.eventPositions[i][0],
        									Game.instance.scene.eventPositions[i][1] );
                        // Animations are made visible here; paintScene steps them every other
                        // frame.
                        effectSprites[i].hidden = false;
                    }
                } else {
                    icons = new Image [
                                              Game.instance.scene.eventNames.length];
                    for (
                        int i = 0;
                        i < Game.instance.scene.eventNames.length;
                        i++
                    ) {
                        icons[i] = ImageLoader.load (
        								Game.instance.scene.eventNames[i], 0 );
                    }
                }
            }
            loadingScreen.progress = 30;
            cursorImage = ImageLoader.load (
        					"/battle/240btsa01.png", 0 );

            // The layout file holds a team section and an enemy section, each with per-count
            // subsections named amountN holding x and y lists.
            String defaultBattleText = TextUtil.readText (
                                           "/data/bpos.txt");
            String teamText = TextUtil.section (
        						defaultBattleText, "team:", "teamEnd");
            String enemyText = TextUtil.section (
        						defaultBattleText, "enemy:", "enemyEnd");
            // Arrays sized to the party; with one hero single values are read, with two or three
            // whole lists replace them, and for larger parties the positions stay 0.
            short[] xPos = new short[playerUnits.length];
            short[] yPos = new short[playerUnits.length];
            if (playerUnits.length
                        == 1
            ) {
                String teamSection = TextUtil.section (
        							teamText, "amount1:",
        							"amount1End" );
                xPos[0] = TextUtil.getShort (
                              teamSection, "x");
                yPos[0] = TextUtil.getShort (
                              teamSection, "y");
            } else
            if (playerUnits.length == 2) {
                String teamSection = TextUtil.section (
                                  teamText, "amount2:",
                                  "amount2End");
                xPos = TextUtil.parseShortArray (
                           teamSection, "x"
                       );
                yPos = TextUtil.parseShortArray (
                           teamSection, "y"
                       );
            } else
            if (playerUnits.length == 3) {
                String teamSection = TextUtil.section (
                                  teamText, "amount3:",
                                  "amount3End");
                xPos = TextUtil.parseShortArray (
                           teamSection, "x"
                       );
                yPos = TextUtil.parseShortArray (
                           teamSection, "y");
            }

            if ( encounterIds == null ) {
                // Default maximum enemy count from screen height: 3 at 240 pixels or more, 2 at
                // 204 or more, else 1; a positive scene level overrides it.
                byte sceneLevel = 1;
                if (
        					Game.instance.screenHeight >= 240
                ) {
                    sceneLevel = 3;
                } else
                if (
        						Game.instance.screenHeight >= 204
                ) {
                    sceneLevel = 2;
                }
                if (
        					Game.instance.scene.sceneLevel > 0
                ) {
                    sceneLevel = Game.instance.scene.sceneLevel;
                }
                // The enemy pool comes from the scene's focus unit when there is one, otherwise
                // from the current encounter area if it exists; with no pool no ids are rolled.
                short[] enemyIds = null;
                short[] enemyProbs = null;
                if (
        					Game.instance.scene.focusUnit != null
                ) {
                    enemyIds = Game.instance.scene.focusUnit.enemyIds;
                    enemyProbs = Game.instance.scene.focusUnit.enemyProbs;
                } else {
                    byte idx = Game.instance.scene.encounterIndex;
                    if (
        							Game.instance.scene.encounterAreas != null &&
        							Game.instance.scene.encounterAreas[idx] != null
                    ) {
                        enemyIds = Game.instance.scene.encounterEnemyIds[idx];
                        enemyProbs = Game.instance.scene.encounterEnemyProbs[idx];
                    }
                }
                // Roll how many enemies join, up to the scene level
                int rand1 = Math.abs (
        							Game.random.nextInt ( ) ) %
        							100;
                // Percent roll 0 to 99. With level 3: 0 to 10 gives 3 enemies, 11 to 40 gives 1,
                // 41 to 80 gives 2 and 81 to 99 gives 3. With level 2 only 41 to 80 gives 1, the
                // rest 2; with level 1 it is always 1.
                if (
        					rand1 <= 80
                ) {
                    if (
        						rand1 > 40
                    ) {
                        if (
        							sceneLevel > 1
                        ) {
                            enemyCount = (byte) (sceneLevel - 1);
                        } else {
                            enemyCount = sceneLevel;
                        }
                    } else
                    if (
        						rand1 > 10
                    ) {
                        if (
        							sceneLevel > 2
                        ) {
                            enemyCount = (byte) (sceneLevel - 2);
                        } else {
                            enemyCount = sceneLevel;
                        }
                    } else {
                        enemyCount = sceneLevel;
                    }
                } else {
                    enemyCount = sceneLevel;
                }
                if (
        					GameConfig.debug
                ) {
                    // Debug builds force the count from BattleHelper instead of the roll.
                    enemyCount = BattleHelper.forcedCount;
                }
                if (
        					enemyIds!= null
                ) {
                    if (
        						enemyProbs!= null
                    ) {
                        short[] tempIds = null;
                        // One roll is shared by the whole pool: every id whose probability is at
                        // least the roll joins. With probabilities {100, 50, 20} and roll 40, the
                        // first two ids join.
                        int rand2 = Math.abs (
        										Game.random.nextInt ( ) ) %
        										100;
                        for (
                            byte i = 0;
                            i < enemyProbs.length;
                            i++
                        ) {
                            if (
        								rand2 <= enemyProbs[i]
                            ) {
                                tempIds = TextUtil.append (
        												tempIds, enemyIds[i] );
                            }
                        }
                        if (
        							tempIds != null
                        ) {
                            // Pad or trim the rolled list with ids taken from the end of the pool
                            int countDiff;
                            // Too few ids: the shortfall is filled from the end of the pool
                            // backwards, skipping when the pool runs out. Pool of 2 ids, 1 rolled,
                            // target 4: ids[1] and ids[0] are added and the third pad is skipped,
                            // leaving 3.
                            if (
                                    ( countDiff =
                                            tempIds.length - enemyCount ) < 0
                            ) {
                                for (
                                    byte i = 0;
                                    i < Math.abs (
                                        countDiff
                                    );
                                    i++
                                ) {
                                    if (
        										enemyIds.length - 1 - i >= 0 &&
        										enemyIds.length - 1 - i < enemyIds.length
                                    ) {
                                        tempIds = TextUtil.append (
                                                      tempIds,
                                                      enemyIds[
                                                          enemyIds.length - 1 - i]
        											);
                                    }
                                }
                            } else
                            if (
        								countDiff > 0
                            ) {
                                // Too many ids: only the first enemyCount rolled ids are kept.
                                short[] kept = new short[enemyCount];
                                System.arraycopy(tempIds, 0, kept, 0, enemyCount);
                                tempIds = kept;
                            }
                            encounterIds = tempIds;
                            // The count follows the list actually built, which can differ from the
                            // rolled count after padding.
                            enemyCount = (byte) encounterIds.length;
                        }
                    }
                    // Used when there are no probabilities or no id passed the roll: picks
                    // enemyCount ids uniformly from the pool, repeats allowed.
                    if (
        						encounterIds == null
                    ) {
                        for (
                            byte i = 0;
                            i < enemyCount;
                            i++
                        ) {
                            byte idx = (byte) (
                            Math.abs (

        												Game.random.nextInt ( ) ) % enemyIds.length);
                            encounterIds = TextUtil.append (
        											encounterIds, enemyIds[idx] );
                        }
                    }
                }
            } else {
                // Preset ids bypass all rolling; their count becomes the enemy count.
                enemyCount = (byte) encounterIds.length;
            }
            // Positions come from the amountN subsection for 1 to 5 enemies; other counts leave
            // both arrays null.
            short[] enemyXPos = null;
            short[] enemyYPos = null;
            if (
        				enemyCount == 1
            ) {
                String enemySection = TextUtil.section (
        								enemyText, "amount1:",
        								"amount1End" );
                enemyXPos = TextUtil.parseShortArray (
                            enemySection, "x");
                enemyYPos = TextUtil.parseShortArray (
                            enemySection, "y");
            } else
            if (
        				enemyCount == 2
            ) {
                String enemySection = TextUtil.section (
        								enemyText, "amount2:", "amount2End");
                enemyXPos = TextUtil.parseShortArray (
                            enemySection, "x");
                enemyYPos = TextUtil.parseShortArray (
                            enemySection, "y");
            } else
            if (
        				enemyCount == 3
            ) {
                String enemySection = TextUtil.section (
        								enemyText, "amount3:",
        								"amount3End" );
                enemyXPos = TextUtil.parseShortArray (
                            enemySection, "x");
                enemyYPos = TextUtil.parseShortArray (
                            enemySection, "y");
            } else
            if (
        				enemyCount == 4
            ) {
                String enemySection = TextUtil.section (
        								enemyText, "amount4:",
        								"amount4End" );
                enemyXPos = TextUtil.parseShortArray (
                            enemySection, "x");
                enemyYPos = TextUtil.parseShortArray (
                            enemySection, "y");
            } else
            if (
        				enemyCount == 5
            ) {
                String enemySection = TextUtil.section (
        								enemyText, "amount5:", "amount5End" );
                enemyXPos = TextUtil.parseShortArray (
                            enemySection, "x");
                enemyYPos = TextUtil.parseShortArray (
                            enemySection, "y");
            }
            loadingScreen.progress = 40;
            // The monster table must be loaded before findIndex and the names, kinds and faces
            // arrays are read below.
            Checkpoint.loadTable ( );
            enemyUnits = new BattleUnit [
                                         encounterIds.length];
            loadingScreen.progress = 50;
            byte index = 0;
            // The inner handler prints an exception and stops filling the remaining enemy slots,
            // while loading continues after it.
            try {
                for (
                    ; index < encounterIds.length;
                    index++
                ) {
                    enemyUnits[index] = null;
                    short checkpointIndex;
                    // Ids not found in the monster table leave their slot null.
                    if (
        					(
        								checkpointIndex =
        										Checkpoint.findIndex (
        												encounterIds[index]
        										)
        		)
                                    >= 0
                    ) {
                        String avPath = "/enemy/" +
                                        Checkpoint.names[
                                            checkpointIndex];
                        // Only ".av" entries create the unit and its animation here; the fields
                        // set after this block assume the unit already exists.
                        if (
        						avPath.endsWith (
                                    ".av" )
                        ) {
                            enemyUnits[index] = new BattleUnit ( );
                            enemyUnits[index].type = 1;
                            enemyUnits[index].anim = new Animation ( );
                            enemyUnits[index].anim.load (
        									avPath, "pics", 0 );
                            // Each enemy starts at a random frame of its animation.
                            int rand = Math.abs (
        										Game.random.nextInt ( ) ) %
                                       enemyUnits[index].anim.getFrameCount ( );
                            enemyUnits[index].setFrame (
        									rand );
                            enemyUnits[index].initStats ( );
                            enemyUnits[index].unitId =
        									encounterIds[index];
                            short[] frameData;
                            // Frame data entries 2 and 3 give the unit's width and height, used
                            // for bars, cursors and hit numbers above its head.
                            if (
        							(
        											frameData =
        													enemyUnits[index].
        															anim.getFrameData (
        													2) ) != null
                            ) {
                                enemyUnits[index].width = frameData[
                                        2];
                                enemyUnits[index].height = frameData[
                                                3];
                            }
                        }
                        enemyUnits[index].kind = Checkpoint.kinds[
                                                		   checkpointIndex];
                        // The monster record carries the combat values read throughout the class:
                        // 0 current HP, 1 max HP, 2 current MP, 3 max MP, 9 level.
                        enemyUnits[index].monsterRecord = new Checkpoint (
        									encounterIds[index], avPath );
                        enemyUnits[index].name = enemyUnits[index].monsterRecord.name;
                        // Requires a position list at least as long as the enemy list.
                        enemyUnits[index].x = enemyXPos[index];
                        enemyUnits[index].y = enemyYPos[index];
                        enemyUnits[index].visible = true;
                        enemyUnits[index].turnIcon =
        						ImageLoader.load (
                                        "/face/" +
        							Checkpoint.faces[checkpointIndex] +
        							".png", 0 );
                    }
                }
            } catch (
                Exception e ) {
                e.printStackTrace ( );
            }
            loadingScreen.progress = 70;
            // The return value is discarded, so only ImageLoader's handling of the loaded image
            // matters.
            ImageLoader.load (
        				"/battle/240head00.png", 0 );
            for (
                byte i = 0;
                i < playerUnits.length;
                i++
            ) {
                // Head and turn icon paths are built from the hero's unitId.
                playerUnits[i].headImage = ImageLoader.load (
                                               "/battle/240head0" +
        								playerUnits[i].unitId + "s.png", 0 );
                playerUnits[i].turnIcon = ImageLoader.load (
                                               "/face/240head0" +
                                               playerUnits[i].unitId +
                                               "t.png", 0 );
                playerUnits[i].type = 1;
                // Hero animations are loaded from the path each hero carries and start at frame 0
                // facing the default way.
                playerUnits[i].anim = new Animation ( );
                String avPath = playerUnits[i].animPath;
                playerUnits[i].anim.load (
        							avPath, "pics", 0 );
                playerUnits[i].anim.setFrame (0);
                playerUnits[i].x = xPos[i];
                playerUnits[i].y = yPos[i];
                playerUnits[i].facing = 0;
                playerUnits[i].flip = 0;
                playerUnits[i].visible = true;
                Vector vector = new Vector (
                );
                playerUnits[i].activeSkills = null;
                // Collects skills whose table type is 1 and whose level is above 0; activeSkills
                // stays null when none qualify.
                for (
                    byte k = 0; playerUnits[i].skills != null &&
                    k < playerUnits[i].skills.length; k++
                ) {
                    short skillIndex;
                    if (
                            (
        										skillIndex =
        												SkillData.indexOf (
        														playerUnits[i].skills[k].id
        												)
        				)
                                            >= 0 &&
                            SkillData.types[skillIndex] == 1
        						&&
                            playerUnits[i].skills[k].level > 0
                    ) {
                        vector.addElement (
                            playerUnits[i].skills[k] );
                    }
                }
                if (
        					vector.size ( ) > 0
                ) {
                    playerUnits[i].activeSkills =
        							new SkillData [
                                                            vector.size ( )];
                    for (
                        byte k = 0; k < playerUnits[i].activeSkills.length; k++
                    ) {
                        playerUnits[i].activeSkills[
                        	k] = (
        																	SkillData)
        														vector.elementAt (
        																k
        														);
                    }
                }
                // Command 1 aims at target id 10, the first enemy slot.
                if (
        					playerUnits[i].command == 1
                ) {
                    playerUnits[i].targetIds = new byte[] {
                                                                                        10};
                } else
                if (
        					playerUnits[i].command == 2
                ) {
                    // Command 2 with a damage skill (info[0] 1) aims at the first enemy; a
                    // single-target support skill (info[0] 2, targetMode 1) has its stored target
                    // reset to hero 0 when an id is larger than the party size.
                    if (
        						playerUnits[i].skill != null
                    ) {
                        if (
        							SkillData.
        							getInfo (
        									playerUnits[i].skill.
        									id
        							)[0] == 1
                        ) {
                            playerUnits[i].skill.targetIds =
        									new byte[] {10};
                        } else
                        if (
        							SkillData.
        							getInfo (
        									playerUnits[i].skill.
        									id
        							)[0] == 2
        							&&
        							playerUnits[i].skill.
        							targetMode == 1
                        ) {
                            for (
                                int k = 0;
                                k < playerUnits[i].skill.targetIds.length;
                                k++
                            ) {
                                if (
                                                playerUnits.length <
                                                playerUnits[i].skill.targetIds[
                                               k]
        							) {
                                    playerUnits[i].skill.targetIds =
        									new byte[] {0};
                                }
                            }
                        }
                    }
                } else {
                    // Any other command aims at hero 0.
                    playerUnits[i].targetIds = new byte[] {
                            0};
                }
            }
            // The first hero starts as the active and focused unit.
            activeUnit = playerUnits[0];
            focusUnit = activeUnit;
            loadingScreen.progress = 90;
            autoBattle = false;
            Checkpoint.clearAll ( );
            // Phase 1 starts the turn gauges on the next paintBattle.
            battleMode = 1;
            Main.instance.playMusic (
        				BattleHelper.battleMusic, -1, GameConfig.volume );
            loadingScreen.progress = 100;
            if (
                    GameConfig.lowMemory
            ) {
                // Releases images cached during loading once everything is in place.
                MemoryMonitor.check ( );
                ImageLoader.releaseCache ( );
            }
            return true;
        } catch (
            Exception e ) {
            e.printStackTrace ( );
            return false;
        }
    }

    /**
     * Clears the battle-only state of every hero and drops both unit arrays, so a later battle
     * starts from a fresh load; the hero objects themselves are kept by whoever else holds them.
     */
    public final void releaseUnits (
				   ) {
        battleReady = false;
        for (
            byte i = 0; playerUnits!= null && i < playerUnits.length; i++
        ) {
            // Per-hero animations, timers, targets, statuses and images are reset so nothing from
            // this fight carries into the field or the next battle.
            playerUnits[i].anim = null;
            playerUnits[i].pose = 0;
            playerUnits[i].targetIds = null;
            playerUnits[i].direction = 1;
            playerUnits[i].hitFlag = 0;
            playerUnits[i].stunned = 0;
            playerUnits[i].activeSkills = null;
            playerUnits[i].facing = 0;
            playerUnits[i].flip = 0;
            playerUnits[i].ready = 0;
            playerUnits[i].startTime = 0L;
            playerUnits[i].elapsed = 0;
            playerUnits[i].baseDelay = 0;
            playerUnits[i].duration = 0;
            playerUnits[i].dead = false;
            playerUnits[i].deathEffect = null;
            playerUnits[i].guarded = false;
            playerUnits[i].statusList = null;
            playerUnits[i].charged = false;
            playerUnits[i].turnIcon = null;
            playerUnits[i].headImage = null;
            playerUnits[i].buffValues = null;
            playerUnits[i].statuses = null;
            playerUnits[i].debuffTurns = null;
            playerUnits[i].debuffValues = null;
            playerUnits[i].coords = null;
        }
        playerUnits = null;
        enemyUnits = null;
        // The scene's trade menu is dropped along with the battle units.
        Game.instance.scene.tradeMenu = null;
        if (
        		GameConfig.lowMemory
        ) {
            // Low-memory mode also frees digit images and the image cache.
            HudRenderer.releaseDigitImages ( );
            ImageLoader.releaseCache ( );
        }
        if (
        		GameConfig.forceGc
        ) {
            try {
                System.gc ( );
                Thread.sleep (
                    200L);
            } catch (
                InterruptedException e)
								{
            }
        }
    }

    /**
     * Runs the start-of-turn status pass for one unit; instant is true for heroes and false for
     * enemies, choosing between stats (3 HP, 5 MP) and monsterRecord values (0 HP, 1 max, 2 MP, 3
     * max). Returns true when a value changed, which makes paintBattle delay the unit's action by
     * one pass.
     */
    private boolean applyEffects (
            BattleUnit unit, boolean instant) {
        if (
           instant
        ) {
            // Talent regeneration is a percent of max: sumHpRegen 5 with 400 max HP restores 20
            // HP. It applies to heroes only.
            int hpRegen =
            Talent.sumHpRegen (
            unit ) * unit.maxHp ( ) / 100;
            int mpRegen =
            Talent.sumMpRegen (
            unit ) * unit.maxMp ( ) / 100;
            if (
        hpRegen > 0
            ) {
                // Regeneration is capped at max by clampValue and shown as a kind 1 number above
                // the head; MP uses kind 3.
                unit.stats[3] =
                clampValue (
                unit.stats[3],
                unit.maxHp ( ), hpRegen
                );
                damageEffects =
                BattleEffect.append (
                damageEffects,new BattleEffect (
                hpRegen, 1, 1, unit.x,
                unit.y - unit.height, instant)
                );
            }
            if (
        mpRegen > 0
            ) {
                unit.stats[5] =
                clampValue (
                unit.stats[5],
                unit.maxMp ( ), mpRegen
                );
                damageEffects =
                BattleEffect.append (
                	damageEffects,
                	new BattleEffect (
                				mpRegen, 1, 3,
                				unit.x,
                				unit.y - unit.height, instant
                	)
                );
            }
        }
        boolean changed = false;
        // Walks every status id; stun, seal and the last id are skipped because tickStatus and
        // setBuffLevels handle them separately.
        for (
            byte id = 0; id < BattleUnit.LAST_STATUS + 1;
            id++
        ) {
            if (
        			id == BattleUnit.STATUS_STUN
        			||
        			id == BattleUnit.LAST_STATUS
        			||
        			id == BattleUnit.STATUS_SEAL
            ) {
                continue;
            }

            // Ids 0, 1 and poison carry per-turn amounts: the buff value plus the debuff value,
            // each counted only while its turns are positive. A poison debuff of -30 with no buff
            // gives -30.
            if (
        			id == 0
        			||
        			id == 1
        			||
        			id == BattleUnit.STATUS_POISON
            ) {
                int buffDelta = 0;
                if (
        				unit.statuses == null ||
                    unit.buffValues == null ||
                    unit.statuses[id] <= 0
                ) {
                } else {
                    buffDelta += unit.buffValues[id];
                }
                if (
        				unit.debuffTurns == null
        				||
                    unit.debuffValues == null
        				||
                    unit.debuffTurns[id] <= 0
                ) {
                } else {
                    buffDelta += unit.debuffValues[id];
                }
                if (
        				buffDelta != 0
                ) {
                    int effectIndex = 1;
                    if (
        					instant
                    ) {
                        // Ids 0 and poison change HP, id 1 changes MP, with effectIndex 3
                        // selecting the MP number style.
                        if (
        						id == 0
        						||
        						id == BattleUnit.STATUS_POISON
                        ) {
                            unit.stats[3] =
                            clampValue (
                            unit.stats[3],
                            unit.maxHp ( ), buffDelta
                            );
                        } else
                        if (
        							id == 1
                        ) {
                            effectIndex = 3;
                            unit.stats[5] =
                            clampValue (
                            unit.stats[5],
                            unit.maxMp ( ), buffDelta
                            );
                        }
                    } else {
                        if (
              					id == 0
            						||
            						id == BattleUnit.STATUS_POISON
                        ) {
                            unit.monsterRecord.values[0] =
                            clampValue (
                            unit.monsterRecord.values[0],
                            unit.monsterRecord.values[1], buffDelta
                            );
                        } else
                        if (
        							id == 1
                        ) {
                            effectIndex = 3;
                            unit.monsterRecord.values[2] =
                            clampValue (
                            unit.monsterRecord.values[2],
                            unit.monsterRecord.values[3], buffDelta
                            );
                        }
                    }
                    short effectX = unit.x;
                    int effectY = unit.y - unit.height;
                    if (
        					id == 1
                    ) {
                        // MP numbers are drawn 5 pixels lower.
                        effectY += 5;
                    }
                    // Switching to battleMode 12 makes paintScene play effectNumbers before
                    // returning to phase 1.
                    battleMode = 12;
                    effectNumbers =
                    BattleEffect.append (
                    effectNumbers,new BattleEffect (
                    buffDelta, 1, effectIndex, effectX,
                    effectY, instant)
                    );
                    comboCount = 0;
                    changed = true;
                }
            }
            // Every processed id loses one buff turn and one debuff turn; at 0 or below the turns
            // and the value are both cleared.
            if (
        			unit.statuses != null
        			&&
                unit.buffValues != null
            ) {
                unit.statuses[id]--;
                if (
        				unit.statuses[id] <= 0
                ) {
                    unit.statuses[id] = 0;
                    unit.buffValues[id] = 0;
                }
            }
            if (
        			unit.debuffTurns != null
        			&&
                unit.debuffValues != null
            ) {
                unit.debuffTurns[id]--;
                if (
        				unit.debuffTurns[id] <= 0
                ) {
                    unit.debuffTurns[id] = 0;
                    unit.debuffValues[id] = 0;
                }
            }
        }
        return changed;
    }

    /**
     * Counts down stun and seal debuff turns once per turn start, holding them at 0 when already
     * spent.
     */
    private static void tickStatus (
    BattleUnit unit) {
        if (
        unit.debuffTurns != null
        ) {
            if (
            unit.debuffTurns[BattleUnit.STATUS_STUN] > 0
            ) {
                unit.debuffTurns[BattleUnit.STATUS_STUN]--;
            } else {
                unit.debuffTurns[BattleUnit.STATUS_STUN] = 0;
            }
            if (
            unit.debuffTurns[BattleUnit.STATUS_SEAL] > 0
            ) {
                unit.debuffTurns[BattleUnit.STATUS_SEAL]--;
            } else {
                unit.debuffTurns[BattleUnit.STATUS_SEAL] = 0;
            }
        }
    }

    /**
     * Draws the bottom message bar on screens at least 240 tall. Text comes from autoText, from
     * the script hint while a script runs outside phase 1, or from a fixed auto-battle prompt in a
     * touch or key variant.
     */
    private void drawMessage (
    Graphics g) {
        if (
        Game.instance.screenHeight < 240
        ) {
            return;
        }
        // Nothing is drawn while the scene marks a dialog open but its box is not yet open.
        if (
        		Game.instance.scene.dialogOpen &&
                Game.instance.scene.dialogBox != null &&
                ! Game.instance.scene.dialogBox.open
        ) {
            return;
        }
        if (
        activeUnit == null || focusUnit == null
        ) {
            return;
        }
        String text = autoText;
        if (
        		Game.instance.scene.scriptRunner.running &&
        		battleMode != 1
        ) {
            text =
            Game.instance.scene.scriptRunner.hintText;
        }
        if (
        text == null && autoBattle
        ) {
            if (
            		GameConfig.touchEnabled
            ) {
                text = "\u70b9\u51fb\u6b64\u5904\u505c\u6b62\u81ea\u52a8\u6218\u6597";
            } else {
                text = "\u6309\u4efb\u610f\u952e\u505c\u6b62\u81ea\u52a8\u6218\u6597";
            }
        }
        if (
        text == null || text.equals ("")
        ) {
            return;
        }
        // The bar sits 92 pixels above the bottom and the text is centred vertically in it.
        int barHeight = Game.instance.screenHeight - 92;
        Draw.drawBottomBar (
        g, 0, barHeight);
        int textY = barHeight + (
        Draw.bottomBarImage.getHeight ( ) - TextUtil.lineHeight
        		)
                / 2;
        int margin = 10;
        int barWidth = Game.instance.screenWidth - margin -
                       margin;
        // Text wider than the screen minus two 10-pixel margins scrolls; shorter text is centred
        // in white.
        if (
        TextUtil.font.stringWidth (
        text) > barWidth
        ) {
            HudRenderer.drawScrollingTextSimple (
            g,
            text, margin, textY, barWidth, TextUtil.lineHeight,
            8, 1, 16777215);
        } else {
            g.setColor (
            16777215);
            g.drawString (
            text, margin + barWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
        }
        if (
        		GameConfig.touchEnabled
        ) {
            // On touch screens the bar area becomes the key9 hit rectangle.
            HudRenderer.key9Rect =
            new int [] {
                        margin, barHeight, barWidth
                , Draw.bottomBarImage.getHeight ( )}
            ;
        }
    }

	/**
	 * Updates and poses one hero each frame. While this hero's action plays in phase 3 it steps
	 * the caster and effect timelines, fires extra effects and resolves hits on their frames;
	 * otherwise it shakes a hit hero or shows its idle, hurt or dead pose.
	 */
	private void drawPlayerBase(Graphics graphics, BattleUnit unit) {
		if (BattleScreen.battleMode == 3 && activeUnit == unit
			&& actionPending) {
			// Action 6 plays a single caster timeline against one target.
			if (unit.action == 6) {

				// framesDone starts at 1 so a hero with no frame table finishes its action at
				// once.
				int framesDone = 1;
				if (frames != null) {
					framesDone = 0;
					if (actionSegment < frames.length) {
						if (frames[actionSegment] != null) {
							short startX = unit.x;
							short startY = unit.y;
							int targetX = 0;
							short targetY = 0;

							// Targets below 10 are heroes, and the acting hero's own animation is
							// hidden while it moves to one; enemy targets are aimed at the middle
							// of the sprite's width.
							if (unit.targetIds != null) {
								if (unit.targetIds[0] < 10) {
									targetX = playerUnits[unit.targetIds[0]].x;
									targetY = playerUnits[unit.targetIds[0]].y;
									if (unit.anim != null) {
										unit.anim.hidden = true;
									}
								} else {
									targetX = (enemyUnits[unit.targetIds[0] - 10].x + enemyUnits[unit.targetIds[0] - 10].width / 2);
									targetY = enemyUnits[unit.targetIds[0] - 10].y;
								}
							}
							placeSprite(unit, frames[actionSegment], actionFrame, startX,
								startY, targetX, targetY);
							// A segment ends once actionFrame has passed both the last row's key
							// and the row count: rows keyed 0 to 11 in 12 rows end at frame 12.
							if (actionFrame >= frames[actionSegment][frames[actionSegment].length - 1][0]) {
								if (actionFrame >= frames[actionSegment].length) {
									actionSegment++;
									actionFrame = -1;
								}
							}
						} else {
							actionSegment++;
							actionFrame = -1;
						}
					}

					// After the last segment the hero is shown again, moved back to its spot and
					// the tables are freed.
					if (actionSegment >= frames.length) {
						if (unit.anim != null) {
							unit.anim.hidden = false;
						}
						unit.offsetX = 0;
						unit.offsetY = 0;
						resetUnit(unit);
						framesDone = 1;
						actionFrame = -1;
						groupSize = 0;
						atkedData = null;
						frames = null;
						loopFlags = null;

					}
				} else {
					resetUnit(unit);

				}

				// Clearing the timers puts the hero's gauge back to empty; actionPending false
				// lets paintScene return to phase 1 once the numbers finish.
				if (framesDone != 0) {

					actionSegment = 0;

					unit.ready = 0;
					unit.startTime = 0L;
					unit.elapsed = 0;
					unit.baseDelay = 0;
					unit.duration = 0;

					actionPending = false;

					if (GameConfig.lowMemory) {
						ImageLoader.releaseCache();
					}
				}

				// Each hit row deals weight divided by total of the action: weights 1, 1 and 2
				// give shares of 25, 25 and 50 percent.
				if (atkedData != null) {
					int total = 0;

					for (short row = 0; row < atkedData.length; row++) {
						for (short col = 0; (atkedData[row] != null
							&& col < atkedData[row].length); col++) {
							total += atkedData[row][col][1];
						}
					}

					if (actionSegment < atkedData.length
						&& atkedData[actionSegment] != null) {
						for (short step = 0; (step < atkedData[actionSegment].length); step++) {
							if (atkedData[actionSegment][step][0] == actionFrame) {
								resolveAction(unit, total,
									atkedData[actionSegment][step][1],
									-1, true);
								break;
							}
						}
					}
				}
			} else {

				int framesDone = 1;

				if (frames != null) {
					framesDone = 0;
					if (actionSegment < frames.length) {
						// On the stop frame of a segment a skill gets one chance to trigger its
						// extra effect; stopDone keeps it from firing again.
						if ((stopSteps[actionSegment] > 0)
							&& (actionFrame == stopSteps[actionSegment])
							&& (stopDone[actionSegment] == 0)) {
							if (unit.action == 1 && unit.skill != null) {
								tryTriggerEffect(unit.skill,
									unit.skill.id, unit);
							}
							stopDone[actionSegment] = 1;
						}
						if (frames[actionSegment] != null) {
							short startX = unit.x;
							short startY = unit.y;
							int targetX = 0;
							short targetY = 0;

							byte[] targets = null;
							if (unit.action == 0 || unit.action == 2)
								targets = unit.targetIds;
							else if (unit.action == 1 && unit.skill != null)
								targets = unit.targetIds;

							if (targets == null) {
								targets = unit.targetIds;
							}

							if (targets != null) {
								if (targets[0] < 10) {
									targetX = playerUnits[targets[0]].x;
									targetY = playerUnits[targets[0]].y;
								} else {
									targetX = (enemyUnits[targets[0] - 10].x + enemyUnits[targets[0] - 10].width / 2);
									targetY = enemyUnits[targets[0] - 10].y;
								}
								// Items keep the hero in place by making its own spot the target.
								if (unit.action == 2) {
									targetX = startX;
									targetY = startY;
								}
							}
							short[][] frame = frames[actionSegment];
							// In segment 1, when groupSize is set, the key wraps modulo the group
							// size so the repeated caster frames loop.
							if (actionSegment == 1 && groupSize > 0) {
								placeSprite(unit, frame, actionFrame
									% groupSize, startX, startY, targetX,
									targetY);
							} else {
								placeSprite(unit, frame, actionFrame, startX, startY,
									targetX, targetY);
							}
							// Same end rule as above: both the last key and the row count must be
							// passed.
							if (actionFrame >= frames[actionSegment][frames[actionSegment].length - 1][0]) {
								if (actionFrame >= frames[actionSegment].length) {
									actionSegment++;
									actionFrame = -1;
								}
							}
						} else {
							actionSegment++;
							actionFrame = -1;
						}
					}
					if (actionSegment >= frames.length) {
						unit.offsetX = 0;
						unit.offsetY = 0;
						resetUnit(unit);
						framesDone = 1;
						actionFrame = -1;
						groupSize = 0;
						atkedData = null;
						frames = null;

						loopFlags = null;

					}
				} else {
					resetUnit(unit);

				}

				int effectsDone = 1;
				// Skills and items also need the effect timeline finished; it only exists when
				// loadActionData found a skill script.
				if (unit.action == 1 || unit.action == 2) {

					if (effectAnims != null) {
						effectsDone = 0;
					}
					if (effectAnims != null) {

						effectsDone = 0;
						if (effectSegment < attackFrames.length
							&& attackFrames[effectSegment] != null) {
							// The effect timeline's own stop frame gives the skill another single
							// chance at its extra effect.
							if ((backTriggers[effectSegment] > 0)
								&& (effectFrame == backTriggers[effectSegment])
								&& (backTriggerDone[effectSegment] == 0)) {
								if (unit.action == 1 && unit.skill != null) {
									tryTriggerEffect(unit.skill,
										unit.skill.id, unit);
								}
								backTriggerDone[effectSegment] = 1;
							}
							// Effect segments end once the frame passes the last key.
							if (effectFrame > attackFrames[effectSegment][attackFrames[effectSegment].length - 1][0]) {
								effectSegment++;
								effectFrame = -1;
							}
						}
						// When the effect timeline is done its tables and animation are freed.
						if (effectSegment >= attackFrames.length) {
							effectSegment = 0;
							effectFrame = -1;
							backSteps = null;
							attackFrames = null;

							backStepFlags = null;

							effectAnims = null;

							effectsDone = 1;
						}
					}
				}

				// The turn ends only when both the caster and the effect timelines are finished.
				if (framesDone != 0 && effectsDone != 0) {
					actionSegment = 0;

					unit.ready = 0;
					unit.startTime = 0L;
					unit.elapsed = 0;
					unit.baseDelay = 0;
					unit.duration = 0;
					actionPending = false;

					if (GameConfig.lowMemory) {
						ImageLoader.releaseCache();
					}
				}
				// The flash follows the hero's drawn position half its height above the feet,
				// stepping every other frame and ending after its last frame.
				if (flashPlaying && effectAnim != null) {

					effectAnim.setPosition(unit.x + unit.offsetX,
						unit.y - unit.height / 2 + unit.offsetY);
					effectAnim.paint(graphics);
					if (effectAnim.getFrame() >= effectAnim.getFrameCount() - 1) {
						flashPlaying = false;
						effectAnim.setFrame(0);
						effectAnim = null;
					} else if (Game.instance.frameCount % 2 == 0) {
						effectAnim.step(false);
					}
				}
				// Skill hits draw their weights from both the caster and effect tables, so the
				// shares add up across both: caster {1} and effect {1, 2} give a total of 4.
				if (!flashPlaying && unit.action == 1) {
					int total = 0;

					for (short row = 0; atkedData != null && row < atkedData.length; row++) {
						for (short col = 0; (atkedData[row] != null
							&& col < atkedData[row].length); col++) {
							total += atkedData[row][col][1];
						}
					}

					for (short row = 0; backSteps != null && row < backSteps.length; row++) {
						for (short col = 0; (backSteps[row] != null
							&& col < backSteps[row].length); col++) {
							total += backSteps[row][col][1];
						}
					}

					// Caster hit frames use actionFrame and effect hit frames use effectFrame,
					// each resolving at most one row per frame.
					if (atkedData != null && actionSegment < atkedData.length
						&& atkedData[actionSegment] != null) {
						for (short step = 0; (step < atkedData[actionSegment].length); step++) {
							if (atkedData[actionSegment][step][0] == actionFrame) {
								if (unit.action == 1) {
									resolveAction(unit, total,
										atkedData[actionSegment][step][1],
										unit.skill.id, true);
									break;
								}
								resolveAction(unit, total,
									atkedData[actionSegment][step][1],
									((byte[]) null)[actionSegment], true);
								break;
							}
						}
					}

					if (backSteps != null && effectSegment < backSteps.length
						&& backSteps[effectSegment] != null) {
						for (short step = 0; (step < backSteps[effectSegment].length); step++) {
							if (backSteps[effectSegment][step][0] == effectFrame) {
								if (unit.action == 1) {
									resolveAction(unit, total,
										backSteps[effectSegment][step][1],
										unit.skill.id, true);
									break;
								}
								resolveAction(unit, total,
									backSteps[effectSegment][step][1],
									((byte[]) null)[effectSegment], true);
								break;
							}
						}
					}
				} else if (!flashPlaying
					&& (unit.action == 0 || unit.action == 2) && atkedData != null) {
					int total = 0;

					for (short row = 0; row < atkedData.length; row++) {
						for (short col = 0; (atkedData[row] != null
							&& col < atkedData[row].length); col++) {
							total += atkedData[row][col][1];
						}
					}
					if (actionSegment < atkedData.length
						&& atkedData[actionSegment] != null) {
						for (short step = 0; (step < atkedData[actionSegment].length); step++) {
							if (atkedData[actionSegment][step][0] == actionFrame) {
								resolveAction(unit, total,
									atkedData[actionSegment][step][1],
									-1, true);
								break;
							}
						}
					}
				}
			}
		} else if ((BattleScreen.battleMode != 4) && BattleScreen.battleMode != 3) {
			unit.offsetX = 0;
			unit.defeated = false;
			unit.hitState = null;
			resetUnit(unit);
		} else if (unit.defeated) {
			if (Game.instance.frameCount % 3 == 0) {
				shakeTicks++;
				unit.offsetX = -5;
			} else if (Game.instance.frameCount % 3 == 1) {
				shakeTicks++;
				unit.offsetX = 5;
			} else if (Game.instance.frameCount % 3 == 2) {
				shakeTicks++;
				unit.offsetX = 0;
			}
			if (shakeTicks >= 3) {
				unit.offsetX = 0;
				shakeTicks = 0;
				unit.defeated = false;
			}
		} else {
			resetUnit(unit);
		}

		// The item flash is loaded on first use, follows the hero and is freed after its last
		// frame.
		if (unit.hasFx) {
			if (unit.hitFx == null) {
				unit.hitFx = new Animation();
				unit.hitFx.load("/battle/btitem.av", "pics", 0);
			}
			if (unit.hitFx != null) {
				unit.hitFx.setPosition(unit.x, unit.y);
				unit.hitFx.paint(graphics);
				if (unit.hitFx.getFrame() >= unit.hitFx.getFrameCount() - 1) {
					unit.hasFx = false;
					unit.hitFx = null;
				} else if (Game.instance.frameCount % 2 == 0) {
					unit.hitFx.step(false);
				}
			}
		}
		if (GameConfig.debugRects) {
			unit.drawDebug(graphics);
		}
	}

	/**
	 * Picks the idle, hurt or dead pose: hurt at or below a quarter of max HP, so 100 of 400 shows
	 * hurt. The dead pose and clearing of action references are skipped in phase 4.
	 */
	private static void resetUnit(BattleUnit unit) {
		if (unit.anim == null)
			return;
		if (unit.stats[3] > 0) {
			if (unit.stats[3] <= unit.maxHp() / 4)
				unit.anim.setAction(BattleUnit.ANIM_HURT);
			else
				unit.anim.setAction(0);
		} else if (BattleScreen.battleMode != 4) {
			unit.anim.setAction(BattleUnit.ANIM_DEAD);
			unit.actionType = null;
			unit.target = null;
			unit.actionData = null;
			unit.actionPartner = null;
		}
		if (Game.instance.frameCount % 2 == 0) {
			// Poses advance every other frame, and width and height follow the current frame data.
			unit.anim.step(true);
		}
		short[] frameData;
		if ((frameData = unit.anim.getFrameData(2)) != null) {
			unit.width = frameData[2];
			unit.height = frameData[3];
		}
	}

	/**
	 * Drops the per-hero action references when a fight ends.
	 */
	public final void clearUnitRefs() {
		for (byte idx = 0; this.playerUnits != null
			&& idx < this.playerUnits.length; idx++) {
			this.playerUnits[idx].target = null;
			this.playerUnits[idx].actionType = null;
			this.playerUnits[idx].actionData = null;
			this.playerUnits[idx].actionPartner = null;
		}
	}

	/**
	 * Shrinks the panel's view height to its content when the content is shorter, then lays it
	 * out.
	 */
	private static void settleBar(TextPanel panel) {
		if (panel != null) {
			if (panel.getContentHeight() < panel.viewHeight) {
				panel.viewHeight = panel.getContentHeight();
			}
			panel.layout();
		}
	}

/**
 * Two passes: one counts enemies with HP above 0, one fills their ids as index + 10. HP {0, 5, 3}
 * gives {11, 12}; with no living enemy the array is empty.
 */
public final byte[] getLivingEnemyIds() {
	int count = 0;
	for (byte idx = 0; idx < this.enemyUnits.length; idx++)
		if (this.enemyUnits[idx].monsterRecord.values[0] > 0)
			count++;

	byte[] ids = new byte[count];
	int n = 0;
	for (byte idx = 0; idx < this.enemyUnits.length; idx++)
		if (this.enemyUnits[idx].monsterRecord.values[0] > 0) {
			ids[n] = (byte) (idx + 10);
			n++;
		}
	return ids;
}

/**
 * Same two-pass build for heroes with HP above 0, using plain indexes as ids.
 */
private byte[] getActiveHeroIds() {
	int count = 0;
	for (byte idx = 0; idx < this.playerUnits.length; idx++)
		if (this.playerUnits[idx].stats[3] > 0) {
			count++;
		}

	byte[] ids = new byte[count];
	int n = 0;
	for (byte idx = 0; idx < this.playerUnits.length; idx++)
		if (this.playerUnits[idx].stats[3] > 0) {
			ids[n] = idx;
			n++;
		}
	return ids;
}

/**
 * Loads synchronously; state, readiness and the dropped loading screen are set whatever loadBattle
 * returned.
 */
public final void load() {

	loadBattle();
	this.state = 1;
	this.battleReady = true;
	this.loadingScreen = null;

}

/**
 * Builds the skill menu from the active hero's usable skills and restores its remembered
 * selection. A stored index past the end is clamped: 3 skills with a stored 5 select 2.
 */
public final void openSkillMenu() {
	// Menu images are loaded only the first time; two loads keep no reference.
	if (this.iconA == null) {

		this.iconA = ImageLoader.load("/battle/240menust35.png", 0);
		ImageLoader.load("/battle/240menust36.png", 0);
		this.iconB = ImageLoader.load("/battle/240menust34.png", 0);
		ImageLoader.load("/sys/240menuar01.png", 0);

	}

	this.menu = new BattleMenu();
	this.menu.setSource(null);
	for (byte idx = 0; this.activeUnit.activeSkills != null
		&& idx < this.activeUnit.activeSkills.length; idx++) {
		this.menu.add(this.activeUnit.activeSkills[idx]);
	}

	if (this.menu.size() > 0) {
		this.menu.selectedIndex = 0;
		if (this.activeUnit.skillMenuIndex >= this.menu.size()) {
			this.activeUnit.skillMenuIndex = (short) (this.menu.size() - 1);
		} else {
			this.menu.selectedIndex = this.activeUnit.skillMenuIndex;
		}
		this.menu.selectedIndex = this.activeUnit.skillMenuIndex;
		// The script's fast menu option always starts from the first entry.
		if (Game.instance.scene.scriptRunner.fastMenu) {
			this.menu.selectedIndex = 0;
		}
	}
}

/**
 * Builds the item menu from bag items of table type 1 with copies left after those already
 * reserved by usedCount, then restores the hero's remembered index the same way as the skill menu.
 */
public final void openItemMenu() {

	if (this.iconB == null) {
		this.iconB = ImageLoader.load("/battle/240menust34.png", 0);
	}

	this.menu = new BattleMenu();
	this.menu.wrapAround = true;
	this.menu.style = 1;

	for (int i = 0; BattleHelper.items != null && i < BattleHelper.items.length; i++) {
		short index;
		if (((index = ItemTable
			.indexOf(BattleHelper.items[i].id)) >= 0)
			&& (ItemTable.types[index] == 1)
			&& BattleHelper.items[i].count
				- BattleHelper.items[i].usedCount > 0) {
			this.menu.add(BattleHelper.items[i]);
		}
	}

	if (this.menu.size() > 0) {
		this.menu.selectedIndex = 0;
		if (this.activeUnit.itemMenuIndex >= this.menu.size()) {
			this.activeUnit.itemMenuIndex = (short) (this.menu.size() - 1);
		} else {
			this.menu.selectedIndex = this.activeUnit.itemMenuIndex;
		}
		this.menu.selectedIndex = this.activeUnit.itemMenuIndex;
	}

}

/**
 * Draws an enemy's HP and MP bar above its head: the frame image on the left and its mirror on the
 * right, with a 26-pixel inner area split into an HP half and an MP half.
 */
private void drawHpBar(Graphics graphics, BattleUnit unit) {
	if (this.hpBarFrame == null) {
		this.hpBarFrame = ImageLoader.load("/battle/240btfr08.png",
			0);
	}

	if (this.hpBarFrame != null) {
		int rectWidth = 26;
		int barX = unit.x - 16;
		int barBottom = (unit.y - unit.height - this.hpBarFrame.getHeight() - 2);
		int barY = barBottom - (this.hpBarFrame.getHeight() / 2);
		int barHeight = this.hpBarFrame.getHeight();

		graphics.setColor(1317147);
		graphics.fillRect(barX + 3, barY, rectWidth, barHeight);
		graphics.setColor(16702788);
		graphics.drawRect(barX + 3, barY + 1, rectWidth - 1, barHeight - 2 - 1);

		graphics.drawImage(this.hpBarFrame, barX, barY, Graphics.TOP | Graphics.LEFT);
		graphics.drawRegion(this.hpBarFrame, 0, 0,
			this.hpBarFrame.getWidth(),
			this.hpBarFrame.getHeight(), Sprite.TRANS_MIRROR, barX + 32, barY, Graphics.TOP | Graphics.RIGHT);

		barX += 3;
		barY += 2;
		barHeight -= 4;

		int current = unit.monsterRecord.values[0];
		int fill = current;
		// A value above 0 never shows an empty bar: 1 HP of 1000 scales to 0 and is drawn 2 pixels
		// wide.
		if ((fill = HudRenderer.scaleToBarWidth(current,
			unit.monsterRecord.values[1], rectWidth)) == 0
			&& current > 0) {
			fill = 2;
		}
		graphics.setColor(11612200);

		graphics.fillRect(barX, barY, fill, barHeight / 2);

		current = unit.monsterRecord.values[2];
		fill = current;
		if ((fill = HudRenderer.scaleToBarWidth(current,
			unit.monsterRecord.values[3], rectWidth)) == 0
			&& current > 0) {
			fill = 2;
		}
		graphics.setColor(2460353);

		graphics.fillRect(barX, barY + barHeight / 2, fill, barHeight / 2);

	}
}

/**
 * Updates and poses one enemy each frame; in phase 4 it plays the acting enemy's fixed melee
 * script or its skill tables, otherwise the hit shake or idle animation.
 */
private void drawEnemyBase(Graphics graphics, BattleUnit unit) {
	if (unit == null) {
		return;
	}
	if (unit.anim == null) {
		return;
	}
	if (!unit.visible) {
		return;
	}
	if (this.currentUnit == unit && BattleScreen.battleMode == 4
		&& unit.monsterRecord.values[0] > 0
		&& this.actionPending) {
		if ((unit.action == 0) || (unit.action == 6)) {
			// The melee script runs on fixed frames: 0 jumps 35 pixels beside the target, 5 steps
			// in 4 pixels, 10 deals one full-weight hit, 13 steps back and 16 returns home and
			// ends the turn.
			if (this.actionFrame == 0) {
				// An action 6 aimed at another enemy mirrors the side and hides the attacker's own
				// animation.
				if (unit.action == 6 && (unit.targetIds != null)
					&& (unit.targetIds[0] >= 10)) {
					if (unit.anim != null) {
						unit.anim.hidden = true;
					}
					unit.offsetX = ((short) (this.enemyUnits[unit.targetIds[0]
						- 10].x
						- unit.x + 35));
					unit.offsetY = ((short) (this.enemyUnits[unit.targetIds[0]
						- 10].y
						- unit.y));
				} else {
					unit.offsetX = ((short) (this.playerUnits[unit.targetIds[0]].x
						- unit.x - 35));
					unit.offsetY = ((short) (this.playerUnits[unit.targetIds[0]].y
						- unit.y));
				}
			} else if (this.actionFrame == 5) {
				if (unit.action == 6 && unit.targetIds != null
					&& (unit.targetIds[0] >= 10)) {
					unit.offsetX -= 4;
				} else {
					unit.offsetX += 4;
				}
			} else if (this.actionFrame == 10) {
				resolveAction(unit, 100, 100, -1, false);
			} else if (this.actionFrame == 13) {
				if (unit.action == 6 && (unit.targetIds != null)
					&& (unit.targetIds[0] >= 10)) {
					unit.offsetX += 4;
				} else {
					unit.offsetX -= 4;
				}
			} else if (this.actionFrame == 16) {
				unit.offsetX = 0;
				unit.offsetY = 0;


				if (unit.anim != null) {
					unit.anim.hidden = false;
				}
				this.actionFrame = -1;
				unit.ready = 0;
				unit.startTime = 0L;
				unit.elapsed = 0;
				unit.baseDelay = 0;
				unit.duration = 0;
				this.actionPending = false;

			}

		} else if (unit.action == 1) {
			// On the skill's stop frame the extra effect gets a single chance.
			if ((this.enemyStopStep >= 0)
				&& (this.enemyFrame == this.enemyStopStep)) {
				if (this.enemyStopDone == 0) {
					if (unit.action == 1) {
						tryTriggerEffect(null, unit.skillId, unit);
					}
					this.enemyStopDone = 1;
				}
			}
			unit.anim.setAction(1);
			if (Game.instance.frameCount % 2 == 0) {
				unit.anim.step(true);
			}

			// The skill ends once enemyFrame passes the last step key; its tables are freed and
			// the gauge restarts.
			if ((this.hitSteps != null)
				&& (this.enemyFrame > this.hitSteps[this.hitSteps.length - 1][0])) {
				this.enemyFrame = -1;
				this.attackTable = null;
				this.hitSteps = null;
				this.effectSprite = null;
				unit.ready = 0;
				unit.startTime = 0L;
				unit.elapsed = 0;
				unit.baseDelay = 0;
				unit.duration = 0;
				this.actionPending = false;
				unit.anim.setAction(0);

				if (GameConfig.lowMemory) {
					ImageLoader.releaseCache();
				}
			}

			if (this.flashPlaying && this.effectAnim != null) {
				this.effectAnim.setPosition(unit.x + unit.offsetX,
					unit.y - unit.height / 2 + unit.offsetY);
				this.effectAnim.paint(graphics);
				if (this.effectAnim.getFrame() >= this.effectAnim.getFrameCount() - 1) {
					this.flashPlaying = false;
					this.effectAnim.setFrame(0);
					this.effectAnim = null;
				} else if (Game.instance.frameCount % 2 == 0) {
					this.effectAnim.step(false);
				}
			}

			// Each hit row deals its weight's share of the table total.
			if (this.attackTable != null) {
				int total = 0;

				for (short row = 0; row < this.attackTable.length; row++) {
					total += this.attackTable[row][1];
				}
				for (short row = 0; row < this.attackTable.length; row++) {
					if (this.attackTable[row][0] == this.enemyFrame) {
						resolveAction(unit, total,
							this.attackTable[row][1], unit.skillId,
							false);
						break;
					}
				}
			}
		}
	} else if ((BattleScreen.battleMode == 3)
		|| (BattleScreen.battleMode == 11) || (BattleScreen.battleMode == 4)) {
		// A hit enemy shakes over three frames like a hero, using the shared counter.
		if (unit.defeated) {
			if (Game.instance.frameCount % 3 == 0) {
				this.shakeTicks++;
				unit.offsetX = -5;
			} else if (Game.instance.frameCount % 3 == 1) {
				this.shakeTicks++;
				unit.offsetX = 5;
			} else if (Game.instance.frameCount % 3 == 2) {
				this.shakeTicks++;
				unit.offsetX = 0;
			}
			if (this.shakeTicks >= 3) {
				unit.offsetX = 0;
				this.shakeTicks = 0;
				unit.defeated = false;
			}
		} else if (Game.instance.frameCount % 2 == 0) {
			unit.anim.step(true);
		}
	} else {
		unit.offsetX = 0;
		unit.defeated = false;
		unit.hitState = null;
		if (Game.instance.frameCount % 2 == 0) {
			unit.anim.step(true);
		}
	}

	// HP bars are shown only while gauges run or commands are chosen.
	if ((BattleScreen.battleMode == 1)
		|| (BattleScreen.battleMode == 2)) {
		drawHpBar(graphics, unit);
	}
	if (GameConfig.debugRects) {
		unit.drawDebug(graphics);
	}
}

	/**
	 * Anchored at bottom centre so the point sits at the given spot.
	 */
	private static void drawCursor(Graphics graphics, int x, int y) {
	graphics.drawImage(BattleScreen.cursorImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);


}


	/**
	 * Returns the heroes listed in the active hero's target ids, or null when there are none; the
	 * ids are used as hero indexes.
	 */
	public final BattleUnit[] getActiveTeam() {
        BattleUnit[] units = null;
        Vector vector = new Vector();
        for (byte i = 0; this.activeUnit.targetIds != null && i < this.activeUnit.targetIds.length; i++) {
            vector.addElement(this.playerUnits[this.activeUnit.targetIds[i]]);
        }
        if (vector.size() > 0) {
            units = new BattleUnit[vector.size()];
            vector.copyInto(units);
        }
        return units;
    }

	/**
	 * Multipliers 2 to 5 scale by (rank + 200 to 350) percent; other values return value
	 * unchanged. Value 50, rank 100, multiplier 2 gives 150.
	 */
	private static int scaleByRank(int value, int rank)
    {
        if (ItemShop.dropMultipliers[2] == 2)
        {
            value = value * (rank+200)/100;
        } else if (ItemShop.dropMultipliers[2] == 3)
        {
            value = value * (rank+250)/100;
        } else if (ItemShop.dropMultipliers[2] == 4)
        {
            value = value * (rank+300)/100;
        } else if (ItemShop.dropMultipliers[2] == 5)
        {
            value = value * (rank+350)/100;
        }
        return value;
    }

	/**
	 * Percent by level difference a - b: under -5 gives 120, -5 to 5 or the unlocked feature gives
	 * 100, 6 to 10 gives 50, above 10 gives 10. Levels 20 and 12 differ by 8, giving 50.
	 */
	private static int levelDiffPercent(int a, int b)
    {
        int percent;
        if (a - b < -5)
		{			
			percent = 120;
		} else if (a - b >= -5 && a - b <= 5 || ItemShop.extraFeatureUnlocked)
		{
			percent = 100;// 同级
		} else if (a - b > 3 && a - b <= 5)
		{
			percent = 80;
		} else if (a - b > 5 && a - b <= 10)
		{
			percent = 50;// 如果攻击方等级太高，累计攻击力/2
		}  else
        {
			percent = 10;
        }
        return percent;
    }

	// 获取武将达到当前等级所需要的经验值
	public static int calcExpNeeded(int level)
	{
		// Level 1 needs 60, level 2 needs 132 and level 10 needs 1140.
		int result = (level + 9) * level * 6;
		return result;
	}

	/**
	 * Decides whether the fight grants reward chests and fills the menu with four random drops.
	 * The chance is 50, 100 with a boss, doubled with the point bonus; on success it switches to
	 * battleMode 10 and returns true.
	 */
	public final boolean generateRewards()
	{
		boolean hasBoss = false;
		short giftPoints = 30;
		int dropChance = 50; // 掉落概率 
		for (byte i = 0; this.enemyUnits != null && i < this.enemyUnits.length; i++)
		{
			if (this.enemyUnits[i].monsterRecord.type == 1)
			{
				hasBoss = true;
				break;
			}
		}
		if (hasBoss)
		{
			dropChance = 100;
		}
		if (ItemShop.pointBonus > 0) // 掉落概率翻倍
		{
			dropChance <<= 1;
		}
		// The remainder is taken before abs, so the roll is 0 to 99.
		byte roll = (byte)(Math.abs(Game.random.nextInt() % 100));
		if (roll <= dropChance)
		{
			this.menu = new BattleMenu();
			this.menu.active = true;
			// 随机掉落物品

			hasBoss = false;
			// The gift file holds lists keyed by point tier, kind and class, such as
			// "60EquipList2".
			String text = TextUtil.readText("/data/gift.txt");
			for (byte i = 0; this.enemyUnits != null && i < this.enemyUnits.length; i++)
			{
				if (this.enemyUnits[i].monsterRecord.type == 1)
				{
					hasBoss = true;
				}
				// The tier rises with enemy levels: above 30 gives 60, above 60 gives 90 and stops
				// the scan. Levels 25 and 45 give 60.
				if (this.enemyUnits[i].monsterRecord.values[9] > 30 && this.enemyUnits[i].monsterRecord.values[9] <= 60 && giftPoints < 60)
				{
					giftPoints = 60;
				}
				else if (this.enemyUnits[i].monsterRecord.values[9] > 60)
				{
					giftPoints = 90;
					break;
				}
			}
			// Class weights favour class 0; a boss evens them out. The three weights add to 100,
			// so every roll picks a class.
			byte[] classRates = new byte[]{60,30,10};// ***第一级概率60,第二级30,第三级10
			if (hasBoss)
			{
				classRates = new byte[]{30,40,30};
			}
			byte[] kindRates = new byte[]{30,40,30};
			// 每次掉落四个
			for (byte i = 0; i < 4; i++)
			{
				// Each of the four drops rolls a class and then a kind: item 30, money 40,
				// equipment 30.
				int dropClass = 0;
				roll = (byte)(Math.abs(Game.random.nextInt() % 100));
				if (roll < classRates[0])
				{
					dropClass = 0;
				}
				else if (roll < (classRates[0]+classRates[1]))
				{
					dropClass = 1;
				}
				else if (roll < (classRates[0]+classRates[1]+classRates[2]))
				{
					dropClass = 2;
				}

				short[] dropData = null;
				// 根据序列决定需要到哪个LIST里面去找数据
				roll = (byte)(Math.abs(Game.random.nextInt() % 100));
				// An item is added only if the rolled id exists in the item table; missing lists
				// add nothing for that drop.
				if (roll < kindRates[0])
				{
					dropData = TextUtil.parseShortArray(text, giftPoints + "ItemList" + (dropClass + 1));
					if (dropData != null)
					{
						byte index = (byte)(Math.abs(Game.random.nextInt() % dropData.length));
						if (ItemTable.indexOf(dropData[index]) >= 0)
						{
							ItemTable itemData = new ItemTable(dropData[index], 1);
							this.menu.add(itemData, (byte)dropClass);
						}
					}
				}
				else if (roll < (kindRates[0]+kindRates[1]))
				{
					dropData = TextUtil.parseShortArray(text, giftPoints + "MoneyList" + (dropClass + 1));
					if (dropData != null)
					{
						byte index = (byte)(Math.abs(Game.random.nextInt() % dropData.length));
						this.menu.addMoney(dropData[index], (byte)dropClass);
					}
				}
				else if (roll < (kindRates[0]+kindRates[1]+kindRates[2]))
				{
					dropData = TextUtil.parseShortArray(text, giftPoints + "EquipList" + (dropClass + 1));
					if (dropData != null)
					{
						byte index = (byte)(Math.abs(Game.random.nextInt() % dropData.length));
						if (Equipment.indexOf(dropData[index]) >= 0)
						{
							Equipment equipData = new Equipment(dropData[index], 0);
							this.menu.add(equipData, (byte)dropClass);
						}
					}
				}
			}
			// Chest selection starts at the first entry.
			this.menu.selectedIndex = 0;
			battleMode = 10;
			return true;
		}
		return false;
	}

	/**
	 * Draws the victory results: title with sparkles on both sides, the result text panel, then
	 * one row per hero with experience, level change and level-up messages. When every message is
	 * shown it grants chests or finishes the battle.
	 */
	private void drawResults(Graphics g)
	{
		this.fillBlackBackground(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
		if (this.overlayImage == null)
		{
			this.overlayImage = ImageLoader.load("/battle/240menust57.png", 0);
			this.levelUpAnim = new Animation();
			this.levelUpAnim.load("/sys/levelup01.av", "/sys/pics", 0);
		}
		if (this.overlayImage != null)
		{
			g.drawImage(this.overlayImage, Game.instance.screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
			if (this.levelUpAnim != null)
			{
				this.levelUpAnim.paint(g, Game.instance.screenWidth / 2 - this.overlayImage.getWidth() / 2, 30);
				this.levelUpAnim.paint(g, Game.instance.screenWidth / 2 + this.overlayImage.getWidth() / 2, 30);
				if (this.levelUpAnim.getFrame() == this.levelUpAnim.getFrameCount(this.levelUpAnim.getAction()) - 1)
				{
						this.levelUpAnim.playing = false;
				}
				if (Game.instance.frameCount % 2 == 0)
				{
					this.levelUpAnim.step(false);
				}
			}
		}
		
		int y = 30 + this.overlayImage.getHeight() + 20;
		
		// fillResults runs only when the panel is created, so results are applied once per
		// display.
		if (this.resultText == null)
		{
			this.resultText = new TextPanel();
			this.resultText.setPosition(30, y);
			this.resultText.setSize(Game.instance.screenWidth - 2 * this.resultText.x, 90);
			this.fillResults();
		}
		if (this.resultText != null)
		{
			this.resultText.paint(g, 0);
		}
		
		y += 90 + 10;
		// Hero rows are 35 pixels apart under the panel.
		for (byte i = 0; i < this.playerUnits.length; i++)
		{
			int y2 = y + i * 35;
			Draw.drawBottomBar(g, 0, y2);
			if (this.playerUnits[i].headImage == null)
			{
				this.playerUnits[i].headImage = ImageLoader.load("/battle/240head0" + this.playerUnits[i].unitId + "s.png", 0);
			}
			if (Draw.bottomBarImage == null)
			{
				Draw.bottomBarImage = ImageLoader.load("/sys/176menubg02.png", 0);
			}
			g.drawImage(this.playerUnits[i].headImage, 5, y2 + (Draw.bottomBarImage.getHeight() - this.playerUnits[i].headImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			int x2 = 5 + this.playerUnits[i].headImage.getWidth() + 5;
			int x3 = x2 + TextUtil.font.stringWidth("经验值") + 5;
			if (this.levelChanges != null && this.levelChanges[i] != null)
			{
				g.setColor(16777215);
				boolean barsDone = true;
				for (byte index = 0; Draw.effectDone != null && index < Draw.effectDone.length; index++)
				{
					if (!Draw.effectDone[index])
					{
						barsDone = false;
					}
				}
				// A level gain is shown only after every experience bar has finished animating.
				if (this.levelChanges[i][1] > this.levelChanges[i][0] && barsDone)
				{
					if (this.frameImage == null)
					{
						this.frameImage = ImageLoader.load("/sys/pics/menuy04.png", 0);
					}
					// First the old and new levels with an arrow and the sparkle row; once every
					// sparkle ends, the level-up lines follow.
					boolean effectsDone = this.areEffectsDone(i);
					if (!effectsDone)
					{
						g.drawImage(this.frameImage, x2, y2 + (Draw.bottomBarImage.getHeight() - this.frameImage.getHeight()) / 2, 0);
						// 增加经验值
						TextUtil.drawOutlinedString(g, "" + this.levelChanges[i][0], x3, y2 + (Draw.bottomBarImage.getHeight() - HudRenderer.fontHeight) / 2, 16776960, 16711680, Graphics.TOP | Graphics.LEFT);
						if (ArrowAssets.arrow == null)
						{
							ArrowAssets.arrow = ImageLoader.load("/sys/arrow05.png", 0);
						}
						int x4 = x3 + TextUtil.digitCount(this.levelChanges[i][0]) * HudRenderer.numberWidth + 5;
						if (ArrowAssets.arrow != null)
						{
							HudRenderer.drawFrame(g, ArrowAssets.arrow, ArrowAssets.arrow.getWidth() / 2, ArrowAssets.arrow.getHeight(), 1, x4, y2 + (Draw.bottomBarImage.getHeight() - ArrowAssets.arrow.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						}
						x4 += ArrowAssets.arrow.getWidth() / 2 + 5;
						TextUtil.drawOutlinedString(g, "" + this.levelChanges[i][1], x4, y2 + (Draw.bottomBarImage.getHeight() - HudRenderer.fontHeight) / 2, 16776960, 16711680, Graphics.TOP | Graphics.LEFT);
						this.drawEffects(g, x2, y2 + 15, i);
					}
					else
					{
						int height = Draw.bottomBarImage.getHeight();
						int x5 = x2 + 5;
						// Show the unit's messages one after another, each for 800 ms
						if (this.labels != null)
						{
							String[] lines;
							// A finished or missing line list clears the row, which is what
							// isMessagesDone waits for.
							if ((lines = this.labels[i]) != null && this.lineIndex[i] <= lines.length - 1)
							{
								if (this.lineIndex[i] == 0 && this.lineStart[i] == 0L)
								{
									this.lineStart[i] = System.currentTimeMillis();
								}
								String line;
								if ((line = lines[this.lineIndex[i]]) != null)
								{
									g.drawString(line, x5, y2 + (height - TextUtil.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
								}
								if (System.currentTimeMillis() - this.lineStart[i] > 800L)
								{
									this.lineStart[i] = System.currentTimeMillis();
									this.lineIndex[i]++;
								}
							}
							else
							{
								this.labels[i] = null;
								this.lineIndex[i] = 0;
								this.lineStart[i] = 0L;
							}
						}
					}
				}
				else
				{
					// Heroes without a level gain show the experience label and bar.
					g.drawString("经验值", x2, y2 + (Draw.bottomBarImage.getHeight() - HudRenderer.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
					Draw.drawAttrBar(g, TextUtil.font.stringWidth("8"), TextUtil.fontHeight, x3, y2 + (Draw.bottomBarImage.getHeight() - TextUtil.fontHeight) / 2, i, true);
				}
			}
		}
		// isMessagesDone holds only once labels exists and every row has been cleared.
		if (this.isMessagesDone())
		{
			this.leveledUp = false;
			this.clearUnitRefs();
			this.resultText = null;
			// With no chests the battle finishes at once.
			if (!this.generateRewards())
			{
				BattleEffect.finish();
			}

			if (Draw.statAnimating)
			{
				Draw.resetBattleBars();
			}
		}
	}

	/**
	 * Base gain: row[0] + row[1] * level, or 0 when the row is missing or shorter than 2. Row {10,
	 * 5} at level 3 gives 25.
	 */
	private static short calcStatGainA(byte statIndex, byte level)
	{
		short i;
		if ((i = SkillData.indexOf(statIndex)) < 0 || SkillData.growthTable == null || SkillData.growthTable[i] == null || SkillData.growthTable[i].length < 2) {
            return (short)0;
        }
		return (short)(SkillData.growthTable[i][0] + SkillData.growthTable[i][1] * level);
	}

	/**
	 * Minor gain: row[2] + level / row[3] with integer division. Row {.., .., 2, 3} at level 7
	 * gives 4.
	 */
	private static byte calcMinorGainA(byte statIndex, byte level)
	{
		short i;
		if ((i = SkillData.indexOf(statIndex)) < 0 || SkillData.growthTable == null || SkillData.growthTable[i] == null || SkillData.growthTable[i].length < 4) {
            return (byte)0;
        }
		return (byte)(SkillData.growthTable[i][2] + level / SkillData.growthTable[i][3]);
	}

	/**
	 * Second gain: row[2] + row[3] * level, or 0 with fewer than 4 entries.
	 */
	private static short calcStatGainB(byte statIndex, byte level)
	{
		short i;
		if ((i = SkillData.indexOf(statIndex)) < 0 || SkillData.growthTable == null || SkillData.growthTable[i] == null || SkillData.growthTable[i].length < 4) {
            return (short)0;
        }
		return (short)(SkillData.growthTable[i][2] + SkillData.growthTable[i][3] * level);
	}

	/**
	 * Second minor gain: row[4] + level / row[5], or 0 with fewer than 6 entries.
	 */
	private static byte calcMinorGainB(byte statIndex, byte level)
	{
		short i;
		if ((i = SkillData.indexOf(statIndex)) < 0 || SkillData.growthTable == null || SkillData.growthTable[i] == null || SkillData.growthTable[i].length < 6) {
            return (byte)0;
        }
		return (byte)(SkillData.growthTable[i][4] + level / SkillData.growthTable[i][5]);
	}

	/**
	 * Returns row[4] when the row has at least 5 entries, else 0.
	 */
	private static short getStatBase(byte statIndex)
	{
		short i;
		if ((i = SkillData.indexOf(statIndex)) < 0 || SkillData.growthTable == null) {
            return (short)0;
        }
		if (SkillData.growthTable[i] == null)
		{
			return (short)0	;
		}
		if (SkillData.growthTable[i].length >= 5)
		{
			return (short)SkillData.growthTable[i][4];
		}
		return (short)0;
	}

	/**
	 * Defense reduces damage by 2000 / (defense + 2000): raw 300 against defense 1000 gives 200,
	 * and defense 0 leaves it whole.
	 */
	private static int damageReduction(int rawDamage, int defense)
	{
		return rawDamage * 2000 / (defense + 2000);
	}

	/**
	 * Dodge percent is a tenth of the dodge value capped at 60; a roll of 0 to 99 at or below it
	 * sets missed. With rate 0 the flag is left as it was.
	 */
	private static void rollDodge(BattleUnit unit)
	{
		int dodgeRate;
		if ((dodgeRate = unit.getDodge() / 10) > 60)
		{
			dodgeRate = 60;
		}
		byte dodgeRoll = 0;
		if (dodgeRate > 0)
		{
			dodgeRoll = (byte)(Math.abs(Game.random.nextInt()) % 100);
			unit.missed = false;
			if (dodgeRoll <= dodgeRate)
			{
				unit.missed = true;
			}
		}
	}

	/**
	 * Skill damage is the caster's skill attack power times ItemShop.saveVersion, reduced by the
	 * target's magic defense.
	 */
	private int calcSkillDamage(BattleUnit attacker, BattleUnit target, SkillData skill)
	{
		int baseMultiplier = SkillData.attackPower(attacker, skill.id, skill.level, (byte)1);
		return damageReduction(baseMultiplier * ItemShop.saveVersion, target.getMagicDefense());
	}

	/**
	 * Defense is multiplied by ItemShop.saveVersion before the reduction.
	 */
	private int calcDamageFor(BattleUnit defender, int damage)
	{
		int damageCalc = 0;
		damageCalc = damageReduction(damage, defender.getDefense() * ItemShop.saveVersion);
		return damageCalc;
	}

	/**
	 * Crit chance in per mille is crit rate plus twice the level gap, using record value 9 as an
	 * enemy's level. Crit 50 at levels 20 against 15 gives 60. A crit deals base * (1000 + crit +
	 * 100 * combo) / 1000: base 100, crit 50, combo 2 gives 125.
	 */
	private int rollCritical(BattleUnit attacker, BattleUnit target, int baseDamage)
	{
		int hitChance;
		if (target.monsterRecord != null && target.monsterRecord.values != null)
		{
			hitChance = attacker.getCritRate() + ((attacker.stats[0] - target.monsterRecord.values[9]) << 1);
		}
		else
		{
			hitChance = attacker.getCritRate() + ((attacker.stats[0] - target.stats[0]) << 1);
		}
		// A chance of 0 or less returns 0 without changing criticalHit; callers also require a
		// positive result, so this counts as no crit.
		if (hitChance <= 0) {
            return 0;
        }
		int critRoll = Math.abs(Game.random.nextInt()) % 1000;
		if (critRoll <= hitChance)
		{
			this.comboFlash = true;
			this.criticalHit = true;
			return baseDamage * (1000 + attacker.getCritRate() + 100 * BattleScreen.comboCount) / 1000;
		}
		this.criticalHit = false;
		return 0;
	}

	// Adds delta to a non-negative value and keeps the result within 0..max
	public static int clampValue(int value, int max, int delta)
	{
		// A negative starting value is returned unchanged. Value 90, max 100, delta 30 gives 100;
		// delta -120 gives 0.
		if (value >= 0)
		{
			if ((value += delta) < 0)
			{
				value = 0;
			}
			if (value > max)
			{
				value = max;
			}
		}
		return value;
	}

	/**
	 * True only when labels exists and every row in it is null.
	 */
	private boolean isMessagesDone()
	{
		if (this.labels != null)
		{
			for (byte index = 0; index < this.labels.length; index++)
			{
				if (this.labels[index] != null)
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws one hero's row of four sparkles 40 pixels apart, building the whole grid on first use;
	 * each waits until the one before is at least 3 frames ahead.
	 */
	private void drawEffects(Graphics g, int x, int y, int unitIndex)
	{
		if (this.animGrid == null)
		{
			this.animGrid = new Animation[this.playerUnits.length][4];
			for (byte i = 0; i < this.animGrid.length; i++)
			{
				for (byte j = 0; j < this.animGrid[i].length; j++)
				{
					this.animGrid[i][j] = new Animation();
					this.animGrid[i][j].load("/sys/levelup01.av", "/sys/pics", 0);
				}
			}
		}
		if (this.animGrid != null)
		{
			Animation[] row = this.animGrid[unitIndex];
			for (byte i = 0; row != null && i < row.length; i++)
			{
				// Each effect starts only once the previous one has run a few frames
				boolean visible = true;
				if (i - 1 >= 0 && row[i].getFrame() == 0 && row[i - 1].getFrame() - row[i].getFrame() < 3)
				{
					visible = false;
				}
				if (visible)
				{
					row[i].paint(g, x + i * 40, y);
					if (row[i].getFrame() >= row[i].getFrameCount() - 1)
					{
						row[i].playing = false;
					}
					// Sparkles step every third frame, slower than most animations here.
					if (Game.instance.frameCount % 3 == 0)
					{
						row[i].step(false);
					}
				}
			}
		}
	}

	/**
	 * True when every sparkle of the hero's row has reached its last frame; builds the grid like
	 * drawEffects if needed.
	 */
	private boolean areEffectsDone(int unitIndex)
	{
		if (this.animGrid == null)
		{
			this.animGrid = new Animation[this.playerUnits.length][4];
			for (byte i = 0; i < this.animGrid.length; i++)
			{
				for (byte j = 0; j < this.animGrid[i].length; j++)
				{
					this.animGrid[i][j] = new Animation();
					this.animGrid[i][j].load("/sys/levelup01.av", "/sys/pics", 0);
				}
			}
		}
		if (this.animGrid != null)
		{
			Animation[] row = this.animGrid[unitIndex];
			for (byte i = 0; row != null && i < row.length; i++)
			{
				if (row[i].getFrame() < row[i].getFrameCount() - 1)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Draws the centred defeat panel with the result lines and a continue prompt; on touch screens
	 * the panel becomes the OK key area.
	 */
	private void drawContinuePrompt(Graphics g)
	{
		int width = Game.instance.screenWidth - 30 - 15;
		int textHeight;
		int height = (textHeight = 3 * TextUtil.fontHeight) + 30;
		// Taller fonts make the panel grow to fit the prompt line under the text.
		if (TextUtil.fontHeight + 5 > 15)
		{
			height = textHeight + 15 + TextUtil.fontHeight + 5;
		}
		int top = (Game.instance.screenHeight - height) / 2;
		Draw.drawPanelBgStyled(g, 30, top, width, height, 2);
		int textTop = top + 15;
		int textWidth = width - 30;
		if (this.resultText == null)
		{
			this.resultText = new TextPanel();
			this.resultText.setPosition(45, textTop);
			this.resultText.setSize(textWidth, textHeight);
			this.fillResults();
		}
		if (this.resultText != null)
		{
			this.resultText.paint(g, 2);
		}
		TextUtil.drawOutlinedString(g, "确定键继续", 45 + textWidth / 2, top + height - 5, 16769628, 15626775, Graphics.BOTTOM | Graphics.HCENTER);
		if (GameConfig.touchEnabled)
		{
			HudRenderer.okKeyRect = new int[]{30, top, width, height};
		}
	}


    /**
     * Draws one frame in layers: background, decorations, units sorted by depth, action effects,
     * the flash overlay, the HUD and gauge, then the phase's own screen and the bottom hint.
     * Exceptions are printed and the frame ends.
     */
    private void paintScene(Graphics graphics) {
        try {
            if (state == 0) {
                if (this.loadingScreen != null) {
                    this.loadingScreen.paint(graphics);
                    return;
                }
                return;
            }
            if (battleReady) {
                // The blink offset toggles on even frames.
                if (Game.instance.frameCount % 2 == 0) {
                    if (blinkOffset == 0) {
                        this.blinkOffset = 3;
                    } else {
                        this.blinkOffset = 0;
                    }
                }
                if (shaking) {
                    if (Game.instance.frameCount % 4 == 0) {
                        shakeOffset = 4;
                    } else {
                        shakeOffset = 0;
                    }
                } else {
                    shakeOffset = 0;
                }
                // The shake is applied as a translation here and removed at the end of the frame.
                graphics.translate(0, shakeOffset);
                if (this.background != null) {
                    graphics.drawImage(this.background, 0, 0, 0);
                    // The background is drawn twice side by side, the right copy mirrored; with
                    // mirrorMode on, the mirrored copy is built once and reused.
                    if (GameConfig.mirrorMode > 0) {
                        if (this.mirroredBackground == null) {
                            this.mirroredBackground = Image.createImage(this.background, 0, 0,
                                    this.background.getWidth(), this.background.getHeight(), 2);
                        }
                        if (this.mirroredBackground != null) {
                            graphics.drawImage(this.mirroredBackground, this.background.getWidth(), 0, 0);
                        }
                    } else {
                        graphics.drawRegion(this.background, 0, 0, this.background.getWidth(),
                                this.background.getHeight(), Sprite.TRANS_MIRROR, this.background.getWidth(), 0, 0);
                    }
                } else {
                    // Without a background the screen is filled with a plain colour.
                    graphics.setColor(12902299);
                    graphics.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                }
                if (this.effectSprites != null) {
                    for (byte index = 0; index < this.effectSprites.length; index++) {
                        if (this.effectSprites[index] != null) {
                            this.effectSprites[index].paint(graphics);
                            if (Game.instance.frameCount % 2 == 0) {
                                this.effectSprites[index].step(true);
                            }
                        }
                    }
                } else if (this.icons != null) {
                    for (byte index = 0; index < this.icons.length; index++) {
                        if (this.icons[index] != null) {
                            graphics.drawImage(this.icons[index],
                                    Game.instance.scene.eventPositions[index][0],
                                    Game.instance.scene.eventPositions[index][1], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                // Players and enemies are merged so they can be drawn in one depth order.
                BattleUnit[] units = new BattleUnit[playerUnits.length + enemyUnits.length];
                System.arraycopy(playerUnits, 0, units, 0, playerUnits.length);
                System.arraycopy(enemyUnits, 0, units, playerUnits.length, enemyUnits.length);
                // Shell sort by depth so nearer units are drawn last; empty slots go to the end
                if (units != null) {
                    // Shell sort on y + depthOffset so lower units are drawn later over higher
                    // ones; null slots count as 32767 and move to the end.
                    int length;
                    for (int gap = (length = units.length) / 2; gap != 0; gap /= 2) {
                        for (int current = gap; current < length; current++) {
                            BattleUnit unit = null;
                            int depth;
                            if (units[current] == null) {
                                depth = 32767;
                            } else {
                                depth = (unit = units[current]).y + unit.depthOffset;
                            }
                            int other = current - gap;
                            int otherDepth;
                            if (units[other] == null) {
                                otherDepth = 32767;
                            } else {
                                otherDepth = units[other].y + units[other].depthOffset;
                            }
                            while (depth < otherDepth && other >= 0 && other < length) {
                                units[other + gap] = units[other];
                                if ((other -= gap) < 0 || other >= length) {
                                    break;
                                }
                                if (units[other] == null) {
                                    otherDepth = 32767;
                                    continue;
                                }
                                otherDepth = units[other].y + units[other].depthOffset;
                            }
                            units[other + gap] = unit;
                        }
                    }
                }
                for (byte index = 0; index < units.length; index++) {
                    // During a flash the acting units are skipped here and drawn again after the
                    // black overlay, so they stand out.
                    if (units[index] != null && (!this.flashPlaying
                            || (this.activeUnit == null || this.activeUnit != units[index])
                                    && (this.currentUnit == null || this.currentUnit != units[index]))) {
                        // Units without a monster record are heroes.
                        if (units[index].monsterRecord == null) {
                            drawPlayerBase(graphics, units[index]);
                        } else {
                            drawEnemyBase(graphics, units[index]);
                        }
                        units[index].draw(graphics);
                        if (units[index].monsterRecord != null) {
                            if (units[index].anim != null && units[index].visible) {
                                if (battleMode == 1 || battleMode == 2) {
                                    drawCommandMarker(graphics, units[index]);
                                }
                                // The acting enemy's status icons are hidden in phase 4, and the
                                // acting hero's in phase 3.
                                if (battleMode != 4 || this.currentUnit != units[index]) {
                                    drawStatusIcons(graphics, units[index]);
                                }
                            }
                        } else if (battleMode != 3 || this.activeUnit != units[index]) {
                            drawStatusIcons(graphics, units[index]);
                        }
                        drawHitEffects(graphics, units[index]);
                    }
                }
                // In phase 3 the skill or item effect is drawn once per target, moving from the
                // caster towards each target.
                if (battleMode == 3) {
                    BattleUnit acting = this.activeUnit;
                    if (acting != null && acting.anim != null) {
                        short fromX = acting.x;
                        short fromY = acting.y;
                        byte[] targets = null;
                        if (acting.action == 2) {
                            targets = acting.targetIds;
                        } else if (acting.action == 1 && acting.skill != null) {
                            targets = acting.skill.targetIds;
                        }
                        if (targets == null) {
                            targets = acting.targetIds;
                        }
                        boolean castFlag = false;
                        for (int i = 0; targets != null && i < targets.length; i++) {
                            short toX;
                            short toY;
                            if (targets[i] < 10) {
                                toX = this.playerUnits[targets[i]].x;
                                toY = this.playerUnits[targets[i]].y;
                            } else {
                                toX = this.enemyUnits[targets[i] - 10].x;
                                toY = this.enemyUnits[targets[i] - 10].y;
                            }
                            if (acting.action == 2) {
                                // Items of target type 2 aim the effect at the screen centre.
                                if (acting.item != null && ItemTable.getTargetType(acting.item.id) == 2) {
                                    toX = (short) (Game.instance.screenWidth >> 1);
                                    toY = (short) (Game.instance.screenHeight >> 1);
                                }
                            } else {
                                short skillIndex;
                                // Skills with cast type 2 are drawn in the alternate paint mode.
                                if (acting.action == 1 && acting.skill != null
                                        && (skillIndex = SkillData.indexOf(acting.skill.id)) >= 0
                                        && SkillData.castTypes[skillIndex] == 2) {
                                    castFlag = true;
                                }
                            }
                            // Stops as soon as the effect tables or animations run out for the
                            // current segment.
                            if (this.attackFrames == null || this.effectSegment > this.attackFrames.length - 1) {
                                break;
                            }
                            short[][] path = this.attackFrames[this.effectSegment];
                            if (this.effectAnims == null || this.effectSegment > this.effectAnims.length - 1) {
                                break;
                            }
                            drawSprite(graphics, this.effectAnims[this.effectSegment], path, this.effectFrame, fromX,
                                    fromY, toX, toY, castFlag);
                        }
                    }
                } else if (battleMode == 4) {
                    BattleUnit acting = this.currentUnit;
                    if (acting != null && acting.anim != null) {
                        short fromX = acting.x;
                        short fromY = acting.y;
                        short toX = 0;
                        short toY = 0;
                        byte[] targets = acting.targetIds;
                        boolean castFlag = false;
                        if (targets != null) {
                            if (targets[0] < 10) {
                                toX = this.playerUnits[targets[0]].x;
                                toY = this.playerUnits[targets[0]].y;
                            } else {
                                toX = this.enemyUnits[targets[0] - 10].x;
                                toY = this.enemyUnits[targets[0] - 10].y;
                            }
                            if (targets.length > 1) {
                                toX = (short) (Game.instance.screenWidth >> 1);
                                toY = (short) (Game.instance.screenHeight >> 1);
                            }
                            short skillIndex;
                            if (acting.action == 1 && (skillIndex = SkillData.indexOf(acting.skillId)) >= 0) {
                                if (SkillData.targetTypes[skillIndex] == 2) {
                                    toX = (short) (Game.instance.screenWidth >> 1);
                                    toY = (short) (Game.instance.screenHeight >> 1);
                                }
                                if (SkillData.castTypes[skillIndex] == 2) {
                                    castFlag = true;
                                }
                            }
                        }
                        drawSprite(graphics, this.effectSprite, this.hitSteps, this.enemyFrame,
                                fromX, fromY, toX, toY, castFlag);
                    }
                }
                // The flash covers everything drawn so far with the black tile.
                if (this.flashPlaying) {
                    fillBlackBackground(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                }
                for (byte index = 0; this.flashPlaying && index < units.length; index++) {
                    if (units[index] != null && (!this.flashPlaying
                            || (this.activeUnit == null || this.activeUnit == units[index])
                                    && (this.currentUnit == null || this.currentUnit == units[index]))) {
                        if (units[index].monsterRecord == null) {
                            drawPlayerBase(graphics, units[index]);
                        } else {
                            drawEnemyBase(graphics, units[index]);
                        }
                        units[index].draw(graphics);
                        if (units[index].monsterRecord != null) {
                            if (units[index].anim != null && units[index].visible) {
                                if (battleMode == 1 || battleMode == 2) {
                                    drawCommandMarker(graphics, units[index]);
                                }
                                if (battleMode != 4 || this.currentUnit != units[index]) {
                                    drawStatusIcons(graphics, units[index]);
                                }
                            }
                        } else if (battleMode != 3 || this.activeUnit != units[index]) {
                            drawStatusIcons(graphics, units[index]);
                        }
                        drawHitEffects(graphics, units[index]);
                    }
                }
                // HUD rows per hero, each a third of the width: head, then HP, MP and energy bars
                // 12 pixels apart.
                if (battleMode != 5 && battleMode != 6) {
                    for (byte index = 0; index < playerUnits.length; index++) {
                        int barX = index * Game.instance.screenWidth / 3 + 2;
                        graphics.drawImage(playerUnits[index].headImage, barX, Game.instance.screenHeight - 36 - 2, Graphics.BOTTOM | Graphics.LEFT);
                        drawStatBar(graphics, playerUnits[index], barX, Game.instance.screenHeight - 36, HudRenderer.battleDigitImage6,
                                HudRenderer.digitWidth6, HudRenderer.digitHeight6, 1, 69, 75);
                        drawStatBar(graphics, playerUnits[index], barX, Game.instance.screenHeight - 24, HudRenderer.battleDigitImage7,
                                HudRenderer.digitWidth7, HudRenderer.digitHeight7, 2, 69, 75);
                        if (HudRenderer.sysDigitImage9 == null) {
                            HudRenderer.loadDigitImages(9);
                        }
                        drawStatBar(graphics, playerUnits[index], barX, Game.instance.screenHeight - 12, HudRenderer.sysDigitImage9,
                                HudRenderer.digitWidth9, HudRenderer.digitHeight9, 3, 69, 75);
                    }
                    // The turn gauge sits centred near the top, lower on screens wider than 240.
                    int gaugeX = (Game.instance.screenWidth - turnGaugeImage.getWidth()) / 2;
                    int gaugeY = 10;
                    if (Game.instance.screenWidth > 240) {
                        gaugeY = 18;
                    }
                    graphics.drawImage(turnGaugeImage, gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
                    int iconBottom = gaugeY + 16;
                    short gaugeWidth = (short) turnGaugeImage.getWidth();
                    // Each living unit's icon moves along the gauge by elapsed / duration: 1500 of
                    // 3000 on a 200-pixel gauge puts it at 100.
                    for (byte slot = 0; slot < playerUnits.length + enemyUnits.length; slot++) {
                        if (slot < playerUnits.length) {
                            BattleUnit unit;
                            if ((unit = playerUnits[slot]) != null && unit.stats != null && unit.stats[3] > 0) {
                                byte bounce = 0;
                                // Heroes bounce in target steps 2 and 4, enemies only in step 2,
                                // while they are among the active hero's targets.
                                if ((BattleScreen.commandStep == 4 || BattleScreen.commandStep == 2)
                                        && this.activeUnit != null && this.activeUnit.targetIds != null
                                        && TextUtil.contains(this.activeUnit.targetIds, slot)) {
                                    bounce = blinkOffset;
                                }
                                if (unit.duration != 0) {
                                    graphics.drawImage(unit.turnIcon, gaugeX + unit.elapsed * gaugeWidth / unit.duration,
                                            iconBottom - unit.turnIcon.getHeight() + bounce, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                        } else {
                            BattleUnit unit;
                            if ((unit = enemyUnits[slot - playerUnits.length]) != null && unit.monsterRecord != null
                                    && unit.monsterRecord.values != null && unit.monsterRecord.values[0] > 0) {
                                byte bounce = 0;
                                if (BattleScreen.commandStep == 2 && this.activeUnit != null
                                        && this.activeUnit.targetIds != null
                                        && TextUtil.contains(this.activeUnit.targetIds, slot - playerUnits.length + 10)) {
                                    bounce = blinkOffset;
                                }
                                if (unit.duration != 0) {
                                    graphics.drawImage(unit.turnIcon, gaugeX + unit.elapsed * gaugeWidth / unit.duration,
                                            iconBottom - unit.turnIcon.getHeight() + bounce, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                        }
                    }
                }
                if (battleMode == 1) {
                    // autoText is cleared while the gauges run, so the bar shows no stale command
                    // text.
                    autoText = null;
                    drawCommandPanel(graphics);
                } else if (battleMode == 2) {
                    switch (BattleScreen.commandStep) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            {
                                StringBuffer buffer = new StringBuffer();
                                // Step 0 shows the wheel: previous, current and next icons with
                                // numbers wrapping 1 to 6, so with command 1 the previous is 6 and
                                // the next is 2.
                                if (BattleScreen.commandStep == 0) {
                                    drawCommandPanel(graphics);
                                    this.focusUnit = this.activeUnit;
                                    drawCursor(graphics, this.activeUnit.x,
                                            this.activeUnit.y - this.activeUnit.height - this.blinkOffset);
                                    this.commandImage = ImageLoader.load(new StringBuffer().append("/battle/pics/240btms0")
                                            .append(selectedCommand).append(".png").toString(), 0);
                                    this.prevCommandImage = ImageLoader.load(new StringBuffer().append("/battle/pics/240btmss0")
                                            .append(selectedCommand - 1 <= 0 ? 6 : selectedCommand - 1).append(".png").toString(), 0);
                                    this.nextCommandImage = ImageLoader.load(new StringBuffer().append("/battle/pics/240btmss0")
                                            .append(selectedCommand + 1 > 6 ? 1 : selectedCommand + 1).append(".png").toString(), 0);
                                    if (this.commandImage != null && this.prevCommandImage != null) {
                                        int centerY = Game.instance.screenHeight / 2 - 15;
                                        // Short screens move the wheel centre lower.
                                        if (Game.instance.screenHeight <= 208) {
                                            centerY = Game.instance.screenHeight / 2 - 5;
                                        }
                                        int prevY = centerY - this.commandImage.getHeight();
                                        int nextY = centerY;
                                        graphics.drawImage(this.prevCommandImage, Game.instance.screenWidth / 2, prevY, Graphics.BOTTOM | Graphics.HCENTER);
                                        graphics.drawImage(this.nextCommandImage, Game.instance.screenWidth / 2, nextY, Graphics.TOP | Graphics.HCENTER);
                                        graphics.drawImage(this.commandImage, Game.instance.screenWidth / 2, centerY, Graphics.BOTTOM | Graphics.HCENTER);
                                        int arrowX = Game.instance.screenWidth / 2;
                                        int upArrowY = prevY - this.prevCommandImage.getHeight();
                                        int downArrowY = nextY + this.nextCommandImage.getHeight();
                                        if (this.arrowImage == null) {
                                            this.arrowImage = ImageLoader.load("/sys/240menuar02.png", 0);
                                        }
                                        TextUtil.drawFrame(graphics, this.arrowImage, this.arrowImage.getWidth(),
                                                this.arrowImage.getHeight() / 2, 0, arrowX, upArrowY - this.blinkOffset, Graphics.BOTTOM | Graphics.HCENTER);
                                        TextUtil.drawFrame(graphics, this.arrowImage, this.arrowImage.getWidth(),
                                                this.arrowImage.getHeight() / 2, 1, arrowX, downArrowY + this.blinkOffset, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    buffer.append(this.activeUnit.name).append("\u884c\u52a8\u4e2d");
                                } else if (BattleScreen.commandStep != 1 && BattleScreen.commandStep != 3) {
                                    // Target steps draw a cursor over every target and describe
                                    // them: a single enemy shows its level, name and HP.
                                    if (BattleScreen.commandStep == 2 || BattleScreen.commandStep == 4) {
                                        drawCommandPanel(graphics);
                                        for (byte index = 0; this.activeUnit.targetIds != null
                                                && index < this.activeUnit.targetIds.length; index++) {
                                            short targetX;
                                            int cursorY;
                                            if (this.activeUnit.targetIds[index] >= 10) {
                                                targetX = this.enemyUnits[this.activeUnit.targetIds[index] - 10].x;
                                                cursorY = this.enemyUnits[this.activeUnit.targetIds[index] - 10].y
                                                        - this.enemyUnits[this.activeUnit.targetIds[index] - 10].height
                                                        - this.blinkOffset - 5;
                                            } else {
                                                targetX = this.playerUnits[this.activeUnit.targetIds[index]].x;
                                                cursorY = this.playerUnits[this.activeUnit.targetIds[index]].y
                                                        - this.playerUnits[this.activeUnit.targetIds[index]].height
                                                        - this.blinkOffset - 5;
                                            }
                                            drawCursor(graphics, targetX, cursorY);
                                        }
                                        if (this.activeUnit.targetIds.length == 1) {
                                            if (this.activeUnit.targetIds[0] >= 10) {
                                                SkillData skill;
                                                // Preloads the selected skill while aiming at an
                                                // enemy.
                                                if ((skill = this.menu.getSelectedSkill()) != null) {
                                                    SkillData.preload(skill.id);
                                                }
                                                buffer.append("Lv")
                                                        .append(this.enemyUnits[this.activeUnit.targetIds[0] - 10].monsterRecord.values[9])
                                                        .append(this.enemyUnits[this.activeUnit.targetIds[0] - 10].name);
                                                buffer.append("[HP:")
                                                        .append(this.enemyUnits[this.activeUnit.targetIds[0] - 10].monsterRecord.values[0])
                                                        .append("]");
                                            } else {
                                                this.focusUnit = this.playerUnits[this.activeUnit.targetIds[0]];
                                            }
                                        } else if (this.activeUnit.targetIds[0] >= 10) {
                                            buffer.append("\u654c\u65b9\u5168\u4f53");
                                        } else {
                                            buffer.append("\u6211\u65b9\u5168\u4f53");
                                        }
                                    }
                                } else {
                                    // Steps 1 and 3 draw the list panel with a description area
                                    // and soft keys.
                                    drawCommandPanel(graphics);
                                    this.focusUnit = this.activeUnit;
                                    int panelWidth = Game.instance.screenWidth - 30 - 15;
                                    Draw.drawPanelBgStyled(graphics, 30, 60, panelWidth, 180, 2);
                                    int listWidth = panelWidth - 30;
                                    if (this.descPanelImage == null) {
                                        this.descPanelImage = ImageLoader.load("/sys/240menust14.png", 0);
                                    }
                                    // The list takes what is left of the panel after the
                                    // description image, a text line and margins.
                                    int listHeight = 150 - TextUtil.lineHeight + 2 - this.descPanelImage.getHeight() - 10;
                                    this.menu.setItemSize(listWidth, TextUtil.lineHeight + 2);
                                    this.menu.setBounds(45, 75, listWidth, listHeight);
                                    this.menu.paint(graphics);
                                    graphics.drawImage(this.descPanelImage, Game.instance.screenWidth >> 1,
                                            listHeight + 75 + 5, Graphics.TOP | Graphics.HCENTER);
                                    if (HudRenderer.softKeyImage == null) {
                                        HudRenderer.softKeyImage = ImageLoader.load("/sys/yn.png", 0);
                                    }
                                    HudRenderer.drawSoftKeyIcons(graphics, (byte) 3, 30, 235, panelWidth + 30);
                                    int descY = 240 - TextUtil.lineHeight - 2;
                                    if (this.menu.size() > 0) {
                                        String description = "";
                                        // Step 1 describes the selected skill, or the default
                                        // attack with the hero's attack power when no skill is
                                        // selected.
                                        if (BattleScreen.commandStep == 1) {
                                            SkillData skill;
                                            if ((skill = this.menu.getSelectedSkill()) != null) {
                                                description = skill.getDescription(this.activeUnit, false);
                                            } else {
                                                description = new StringBuffer().append("\u666e\u901a\u653b\u51fb\uff0c")
                                                        .append(BattleUnit.attributeNames[2]).append(this.activeUnit.getAttackPower())
                                                        .toString();
                                            }
                                        } else {
                                            short itemIndex;
                                            if (BattleScreen.commandStep == 3
                                                    && (itemIndex = ItemTable.indexOf(this.menu.selectedItem().id)) >= 0) {
                                                description = ItemTable.descriptions[itemIndex];
                                            }
                                        }
                                        // A shown script hint replaces the description.
                                        if (Game.instance.scene.scriptRunner.hintShown) {
                                            description = Game.instance.scene.scriptRunner.hintText;
                                        }
                                        HudRenderer.drawScrollingTextSimple(graphics, description, 50, descY - 2, listWidth - 10,
                                                TextUtil.lineHeight + 2, 8, 1, 16777215);
                                    } else {
                                        graphics.setColor(16777215);
                                        graphics.drawString("\u6682\u65e0\u7269\u54c1", Game.instance.screenWidth >> 1,
                                                descY - 2, Graphics.TOP | Graphics.HCENTER);
                                    }
                                }
                                this.autoText = buffer.toString();
                                break;
                            }
                        default:
                            break;
                    }
                } else if (battleMode == 5) {
                    // Phase 5 first checks once whether a hero at the default level cap cannot
                    // gain experience, offering the cap upgrade in the store and stopping auto
                    // battle; after that it draws the results.
                    if (!levelCapChecked && !Game.instance.scene.dialogOpen) {
                        levelCapChecked = true;
                        StringBuffer buffer = new StringBuffer();
                        int atCap = 0;
                        if (!Game.instance.scene.scriptRunner.levelCapPurchased) {
                            for (byte index = 0; index < playerUnits.length; index++) {
                                if (playerUnits[index].stats[0] >= ItemShop.defaultLevel && !ItemShop.thirdUnlocked) {
                                    buffer.append(new StringBuffer().append(playerUnits[index].name).append(" ").toString());
                                    atCap = 1;
                                }
                            }
                        }
                        if (atCap != 0) {
                            this.autoBattle = false;
                            buffer.append(new StringBuffer().append("\u5df2\u8fbe").append(ItemShop.defaultLevel)
                                    .append("\u7ea7\u4e0a\u9650\uff0c\u672a\u5f00\u542f\u201c\u7b49\u7ea7\u4e0a\u9650\u201d\u529f\u80fd\u5c06\u65e0\u6cd5\u83b7\u5f97\u7ecf\u9a8c")
                                    .toString());
                            buffer.append("\uff0c\u5f00\u542f\u6b64\u529f\u80fd\u540e\uff0c\u5c06\u53d6\u6d88\u6b64\u4e0a\u9650\uff0c\u53ef\u65e0\u9650\u5347\u7ea7\uff0c\u662f\u5426\u5f00\u542f\uff1f");
                            Game.instance.scene.showStore(ItemShop.itemTable[18][0], buffer.toString(), 2,
                                    500, (byte) 2, (byte) 1);
                        }
                    } else {
                        drawResults(graphics);
                    }
                } else if (battleMode == 6) {
                    // Phase 6 offers the revive purchase once, unless already bought, then shows
                    // the continue prompt.
                    if (!revivePrompted) {
                        revivePrompted = true;
                        if (!Game.instance.scene.scriptRunner.reviveAllPurchased) {
                            this.autoBattle = false;
                            Game.instance.scene.showStore(ItemShop.itemTable[0][0],
                                    "\u662f\u5426\u7acb\u5373\u590d\u6d3b\u5168\u4f53\u6218\u6597\u4eba\u7269\uff1f", 2,
                                    500, (byte) 2, (byte) 1);
                        }
                    } else {
                        drawContinuePrompt(graphics);
                    }
                } else if (battleMode == 10) {
                    if (this.chestTitleImage == null) {
                        this.chestTitleImage = ImageLoader.load("/battle/240menust57.png", 0);
                        if (this.levelUpAnim == null) {
                            this.levelUpAnim = new Animation();
                            this.levelUpAnim.load("/sys/levelup01.av", "/sys/pics", 0);
                        } else {
                            this.levelUpAnim.playing = true;
                            this.levelUpAnim.setAction(0);
                        }
                    }
                    fillBlackBackground(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                    if (this.chestTitleImage != null) {
                        graphics.drawImage(this.chestTitleImage, Game.instance.screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
                        if (this.levelUpAnim != null && this.chestTitleImage != null) {
                            this.levelUpAnim.paint(graphics,
                                    Game.instance.screenWidth / 2 + this.chestTitleImage.getWidth() / 2, 30);
                            if (this.levelUpAnim.getFrame() == this.levelUpAnim
                                    .getFrameCount(this.levelUpAnim.getAction()) - 1) {
                                this.levelUpAnim.playing = false;
                            }
                            if (Game.instance.frameCount % 2 == 0) {
                                this.levelUpAnim.step(false);
                            }
                        }
                    }
                    int margin = 25;
                    // Margins are widened for two specific screen sizes.
                    if (Game.instance.screenWidth == 360 && Game.instance.screenHeight == 360) {
                        margin = 50;
                    } else if (Game.instance.screenWidth == 320 && Game.instance.screenHeight == 240) {
                        margin = 40;
                    }
                    int listTop = 30 + this.chestTitleImage.getHeight() + 10;
                    int listWidth = Game.instance.screenWidth - margin * 2;
                    int barY = Game.instance.screenHeight - 60;
                    if (Game.instance.screenWidth == 320 && Game.instance.screenHeight == 240) {
                        barY = Game.instance.screenHeight - 45;
                    }
                    int listHeight = barY - listTop - 5;
                    this.menu.setItemSize(listWidth, 37);
                    this.menu.setBounds(margin, listTop, listWidth, listHeight);
                    this.menu.paint(graphics);
                    Draw.drawBottomBar(graphics, 0, barY);
                    String message = "\u8d85\u5e78\u8fd0\uff0c\u795e\u9a6c\u90fd\u6709\uff01\u4e0a\u4e0b\u9009\u62e9\uff0c\u786e\u5b9a\u952e\u9009\u4e2d1\u4e2a\u795e\u79d8\u5b9d\u7bb1\u5427\uff01";
                    if (this.chestOpened) {
                        message = "\u4e4b\u540e\u6218\u6597\u5956\u52b1\u66f4\u52a0\u4e30\u539a\uff0c\u597d\u8fd0\u5c06\u5c5e\u4e8e\u5927\u4fa0\u60a8\uff01\u786e\u5b9a\u952e\u7ee7\u7eed\u3002";
                    }
                    int textY = barY + (Draw.bottomBarImage.getHeight() - TextUtil.lineHeight) / 2;
                    int textWidth = Game.instance.screenWidth - 16;
                    if (TextUtil.font.stringWidth(message) > textWidth) {
                        HudRenderer.drawScrollingTextSimple(graphics, message, 8, textY, textWidth, TextUtil.lineHeight, 8, 1, 16777215);
                    } else {
                        graphics.setColor(16777215);
                        graphics.drawString(message, 8 + textWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (battleMode == 11) {
                    updateSkillHits(graphics);
                }
                // The hint bar sits 92 pixels above the bottom.
                String hint = null;
                int hintY = Game.instance.screenHeight - 92;
                if (battleMode != 3 && battleMode != 4 && battleMode != 11) {
                    // In phase 12 the status numbers play first, then dead enemies' popups, then
                    // the gauges resume.
                    if (battleMode == 12) {
                        boolean effectsDone = updateSecondaryEffects(graphics);
                        boolean popupsDone = false;
                        if (effectsDone) {
                            popupsDone = updatePopups(graphics);
                        }
                        if (effectsDone && popupsDone) {
                            battleMode = 1;
                        }
                        hint = "\u6301\u7eed\u6548\u679c\u4e2d";
                    }
                } else {
                    // During actions the combo count is drawn with its label beside the digits.
                    if (comboCount > 0) {
                        if (this.comboLabel == null) {
                            this.comboLabel = ImageLoader.load("/battle/240menust54.png", 0);
                            this.comboDigits = ImageLoader.load("/battle/240menust55.png", 0);
                            comboDigitsFlash = ImageLoader.load("/battle/240menust56.png", 0);
                        }
                        if (this.comboLabel != null) {
                            Image digits = this.comboDigits;
                            if (comboFlash) {
                                if (comboFlashStart == 0L) {
                                    comboFlashStart = System.currentTimeMillis();
                                }
                                // The flash digits show for one second after comboFlashStart.
                                if (System.currentTimeMillis() - comboFlashStart > 1000L) {
                                    comboFlash = false;
                                    comboFlashStart = 0L;
                                }
                                digits = comboDigitsFlash;
                            }
                            int digitWidth = digits.getWidth() / 10;
                            int comboX = Game.instance.screenWidth / 2 - 15;
                            TextUtil.drawNumber(graphics, comboCount, comboX, 50, digits, digitWidth, digits.getHeight(), Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(this.comboLabel, comboX + TextUtil.digitCount(comboCount) * digitWidth,
                                    50 + (digits.getHeight() - this.comboLabel.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    boolean hitsDone = updateHitEffects(graphics);
                    boolean effectsDone = updateEffects(graphics);
                    boolean popupsDone = false;
                    // Death popups wait until the action, full-screen skill, effects and flash are
                    // all finished.
                    if (!actionPending && !screenSkillActive && hitsDone && effectsDone && !this.flashPlaying) {
                        popupsDone = updatePopups(graphics);
                    }
                    // Only then does the phase return to 1 and the combo reset.
                    if (!actionPending && !screenSkillActive && hitsDone && effectsDone && popupsDone) {
                        battleMode = 1;
                        comboCount = 0;
                    }
                }
                // Auto battle shows a stop prompt; on touch screens the hint row is the key9 hit
                // area.
                if ((battleMode == 3 || battleMode == 4) && this.autoBattle) {
                    if (GameConfig.touchEnabled) {
                        hint = "\u70b9\u51fb\u6b64\u5904\u505c\u6b62\u81ea\u52a8\u6218\u6597";
                        HudRenderer.key9Rect = new int[]{0, hintY, Game.instance.screenWidth, TextUtil.lineHeight};
                    } else {
                        hint = "\u6309\u4efb\u610f\u952e\u505c\u6b62\u81ea\u52a8\u6218\u6597";
                    }
                }
                if (hint != null && !hint.equals("")) {
                    Draw.drawBottomBar(graphics, 0, hintY);
                    int textY = hintY + (Draw.bottomBarImage.getHeight() - TextUtil.lineHeight) / 2;
                    int textWidth = Game.instance.screenWidth - 3 - 3;
                    if (TextUtil.font.stringWidth(hint) > textWidth) {
                        HudRenderer.drawScrollingTextSimple(graphics, hint, 3, textY, textWidth, TextUtil.lineHeight, 8, 1, 16711680);
                    } else {
                        graphics.setColor(16777215);
                        graphics.drawString(hint, 3 + textWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                graphics.translate(0, -shakeOffset);
                return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


	// Delay shrinks as the value grows; never drops below 1.
	private static int computeDelay(final int speed)
	{
		// Speed is clamped to at least 1, then delay = 4000 - 4000 * speed / 1000 - speedBonus:
		// speed 250 with no bonus gives 3000 ms, and speed 1000 or more gives 1.
		int delay = speed;
		if (delay <= 0)
			delay = 1;

		delay = (4000 - 4000 * delay / 1000) - BattleHelper.speedBonus;
		if (delay <= 0)
			delay = 1;

		return delay;
	}

	/**
	 * Returns the index of the first row whose first entry equals key, or -1 when the table is
	 * null or has no match.
	 */
	public static short findRowIndex(short[][] array, int key) {
		short i = -1;
		for (short j = 0; array != null && j < array.length; j++) {
			if (array[j][0] == key) {
				i = j;
				break;
			}
		}
		return i;
	}

	/**
	 * Prepares an enemy's turn: resets every counter and effect, loads the skill script for action
	 * 1, then settles targets and costs. It is called after the enemy's action and targets were
	 * chosen in paintBattle.
	 */
	private void applyActionState(BattleUnit unit)
	{
		if (GameConfig.lowMemory) {
			MemoryMonitor.check();
		}

		enemyFrame = -1;
		actionFrame = -1;
		effectSprite = null;
		hitSteps = null;
		attackTable = null;
		enemyStopDone = 0;
		enemyStopStep = 0;
		flashPlaying = false;
		effectAnim = null;
		// A skill with a script loads its effect animation, step and hit tables and stop frame;
		// without a script these stay null.
		if (unit.action == 1) {
			String skillText = null;
			short skill_index;
			if ((skill_index = SkillData.indexOf(unit.skillId)) >= 0) {
				if (!SkillData.scripts[skill_index].equals("0")) {
					skillText = TextUtil.readText(new StringBuffer().append("/skill/").append(SkillData.scripts[skill_index]).append(".txt").toString());
				}
			}
			if (skillText != null) {
				if (effectSprite == null) {
					final String animName = TextUtil.getValue(skillText, "av");
					effectSprite = new Animation();
					effectSprite.load(animName, "pics", 0);
				}
				hitSteps = TextUtil.parseTable(skillText, "step:", "end", "=");
				attackTable = TextUtil.parseTable(skillText, "atked:", "end", "=");
				enemyStopStep = TextUtil.getByte(skillText, "stop");
			}
		}
		if (unit.action == 0 ) {
			// skip fallen targets, wrapping around
			while (playerUnits[unit.targetIds[0]].stats[3] <= 0) {
				// Steps the target id past fallen heroes, wrapping to 0; it needs at least one
				// living hero.
				unit.targetIds[0]++;
				if (unit.targetIds[0] > playerUnits.length - 1) {
					unit.targetIds[0] = 0;
				}
			}
			// The targeted hero gains 5 energy.
			addEnergy(playerUnits[unit.targetIds[0]], 5);
		} else if (unit.action == 1) {
			short skill_index;
			if ((skill_index = SkillData.indexOf(unit.skillId)) >= 0) {
				byte level;
				// Skill level is the enemy level divided by 10, capped at 6.
				if ((level = (byte)(unit.monsterRecord.values[9] / 10)) > 6) {
					level = 6;
				}
				final int mpCost = SkillData.getCost(unit, unit.skillId, level, (byte)2);
				unit.monsterRecord.values[2] = clampValue(unit.monsterRecord.values[2], unit.monsterRecord.values[3], -mpCost);
				// Single-target skills keep one hero target; others hit every living hero, each
				// gaining 5 energy.
				if (SkillData.targetTypes[skill_index] == 1) {
					if (SkillData.getInfo(unit.skillId)[0] == 1) {
						while (playerUnits[unit.targetIds[0]].stats[3] <= 0) {
							unit.targetIds[0]++;
							if (unit.targetIds[0] > playerUnits.length - 1) {
								unit.targetIds[0] = 0;
							}
						}
					}
					addEnergy(playerUnits[unit.targetIds[0]], 5);
				}
				else {
					unit.targetIds = getActiveHeroIds();
					for (int n = 0; n < unit.targetIds.length; ++n) {
						addEnergy(playerUnits[unit.targetIds[n]], 5);
					}
				}
			}
		}
		else if (unit.action == 6) {
			// half the time pick another enemy, otherwise a hero
			final byte roll = (byte)(Math.abs(Game.random.nextInt()) % 100);
			// With a roll of 50 or less it picks another living enemy; otherwise, or when none is
			// left, a random living hero.
			byte[] candidates = null;
			if (roll <= 50) {
				final byte[] livingEnemyIds = getLivingEnemyIds();
				for (byte k = 0; livingEnemyIds != null && k < livingEnemyIds.length; ++k) {
					if (enemyUnits[livingEnemyIds[k] - 10] != unit) {
						candidates = TextUtil.append(candidates, livingEnemyIds[k]);
					}
				}
			}
			if (candidates != null) {
				final byte pick = (byte)(Math.abs(Game.random.nextInt()) % candidates.length);
				unit.targetIds = new byte[] { candidates[pick] };
			}
			else {
				final byte[] heroIds;
				if ((heroIds = getActiveHeroIds()) != null) {
					final byte pick = (byte)(Math.abs(Game.random.nextInt()) % heroIds.length);
					unit.targetIds = new byte[] { heroIds[pick] };
				}
			}
		}
	}

	/**
	 * Draws and advances the hit numbers, then removes finished ones from the back so indexes stay
	 * valid. Returns true once the list is null, also ending a hit-triggered shake.
	 */
	private boolean updateEffects(final Graphics graphics) {
		for (short i = 0; hitNumbers != null && i < hitNumbers.length; i++) {
			if (hitNumbers[i] != null) {
				hitNumbers[i].draw(graphics);
				hitNumbers[i].update();
			}
		}
		if (hitNumbers != null) {
			for (int j = hitNumbers.length - 1; j >= 0; j--) {
				if (hitNumbers[j] != null && !hitNumbers[j].active) {
					hitNumbers = BattleEffect.remove(hitNumbers, j);
				}
			}
		}
		if (hitNumbers == null) {
			if (shakeOnHit) {
				shaking = (shakeOnHit = false);
			}
			return true;
		}
		return false;
	}

	/**
	 * Same cycle for the status tick numbers; true once that list is null.
	 */
	private boolean updateSecondaryEffects(final Graphics graphics) {
		for (short i = 0; effectNumbers != null && i < effectNumbers.length; i++) {
			if (effectNumbers[i] != null) {
				effectNumbers[i].draw(graphics);
				effectNumbers[i].update();
			}
		}
		if (effectNumbers != null) {
			for (int j = effectNumbers.length - 1; j >= 0; j--) {
				if (effectNumbers[j] != null && !effectNumbers[j].active) {
					effectNumbers = BattleEffect.remove(effectNumbers, j);
				}
			}
		}
		if (effectNumbers == null) {
			return true;
		}
		return false;
	}

	/**
	 * Plays death effects of enemies at 0 HP, then frees their animations and resources and
	 * reports the kill through adjustStat. Returns true when no death effect is still playing.
	 */
	private boolean updatePopups(final Graphics graphics) {
		for (byte b = 0; enemyUnits != null && b < enemyUnits.length; ++b) {
			if (enemyUnits[b].monsterRecord.values[0] <= 0) {
				// Under the script's immortal flag enemies are kept at 1 HP.
				if (Game.instance.scene.scriptRunner.enemiesImmortal) {
					enemyUnits[b].monsterRecord.values[0] = 1;
				}
				else {
					enemyUnits[b].visible = false;
					if (effects == null) {
						effects = new Effect[enemyUnits.length];
					}
					if (effects != null) {
						if (effects[b] == null && enemyUnits[b].anim != null) {
							effects[b] = new Effect(enemyUnits[b], true);
						}
						if (effects[b] != null) {
							effects[b].draw(graphics);
							effects[b].update();
							if (!effects[b].playing) {
								effects[b] = null;
								enemyUnits[b].spriteData = null;
								enemyUnits[b].anim = null;
								enemyUnits[b].visible = false;
								ArrowAssets.release(enemyUnits[b].resource);
								BattleHelper.adjustStat(8, enemyUnits[b].monsterRecord.values[9], 0);
							}
						}
					}
				}
			}
		}
		if (effects == null) {
			return true;
		}
		if (effects != null) {
			for (byte b2 = 0; b2 < effects.length; ++b2) {
				if (effects[b2] != null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Poses a unit from the row matching key: its action and frame are set, and its offset is a
	 * percent of the distance to the target plus a fixed amount. From x 50 to 150 at 80 percent
	 * and -20 gives 60. No matching row leaves the unit as it is.
	 */
	public static void placeSprite(final BattleUnit battleUnit, final short[][] array, final int key, final int left, final int top, final int right, final int bottom) {
		if (battleUnit == null) {
			return;
		}
		for (short row = 0; array != null && row < array.length; ++row) {
			if (array[row][0] == key) {
				final short action = array[row][1];
				final short frame = array[row][2];
				final short xPercent = array[row][3];
				final short xOffset = array[row][4];
				final short yPercent = array[row][5];
				final short yOffset = array[row][6];
				if (battleUnit.anim != null) {
					battleUnit.anim.setAction(action);
					battleUnit.anim.setFrame(frame);
					battleUnit.offsetX = (short)((right - left) * xPercent / 100 + xOffset);
					battleUnit.offsetY = (short)((bottom - top) * yPercent / 100 + yOffset);
					break;
				}
				break;
			}
		}
	}

	/**
	 * Like placeSprite but positions the animation absolutely between the two points and paints
	 * it.
	 */
	public static void drawSprite(final Graphics graphics, final Animation animation, final short[][] array, final int key, final int left, final int top, final int right, final int bottom, final boolean altDraw) {
		if (animation == null) {
			return;
		}
		for (short row = 0; array != null && row < array.length; ++row) {
			if (array[row][0] == key) {
				final short action = array[row][1];
				final short frame = array[row][2];
				final short xPercent = array[row][3];
				final short xOffset = array[row][4];
				final short yPercent = array[row][5];
				final short yOffset = array[row][6];
				animation.setAction(action);
				animation.setFrame(frame);
				animation.x = (short)(left + (right - left) * xPercent / 100 + xOffset);
				animation.y = (short)(top + (bottom - top) * yPercent / 100 + yOffset);
				if (altDraw) {
					animation.paint(graphics, true);
					break;
				}
				animation.paint(graphics);
				break;
			}
		}
	}


	// Target ids of 10 and above index enemyUnits (id - 10), lower ones index playerUnits.
	private void resolveAction(BattleUnit attacker, int totalWeight, int hitWeight, int skillId, boolean byPlayer) {
		// Action 0 is a plain attack on the first target.
		if (attacker.action == 0) {
			// 일반 공격
			short posX = 0;
			int posY = 0;
			int kind = 1;
			int amount = 0;
			if (byPlayer) {
				// A hero attacks with magic power times ItemShop.saveVersion against magic
				// defense, plus 0 to 9; a result of 0 or less becomes level / 2 + 1 before its
				// weight share is taken.
				int jitter = Math.abs(Game.random.nextInt()) % 10;
				amount = damageReduction(attacker.getMagicPower() * ItemShop.saveVersion, 
						enemyUnits[attacker.targetIds[0]-10].getMagicDefense()) + jitter;
				if(amount <=0) amount = attacker.stats[0] / 2 + 1;
				
				amount = (amount * hitWeight) / totalWeight;
				int counter = rollCritical(attacker, enemyUnits[attacker.targetIds[0]-10], amount);
				if(criticalHit && counter >0){
					amount = counter;
					kind = 2;
				}
				
				// A guarded target gets the sign flipped, so clampValue adds the amount to its HP,
				// and one guard turn is used; otherwise it shakes and gets a hit effect.
				if (enemyUnits[attacker.targetIds[0]-10].statuses != null
						&& enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD] > 0) {
					amount = -amount;
					enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD]--;

				} else {
					enemyUnits[attacker.targetIds[0]-10].defeated = true;
					addHitEffect(enemyUnits[attacker.targetIds[0]-10]);
				}
				enemyUnits[attacker.targetIds[0]-10].monsterRecord.values[0] = clampValue(enemyUnits[attacker.targetIds[0]-10].monsterRecord.values[0],
						enemyUnits[attacker.targetIds[0]-10].monsterRecord.values[1], -amount);
				posX = enemyUnits[attacker.targetIds[0]-10].x;
				posY = enemyUnits[attacker.targetIds[0]-10].y- enemyUnits[attacker.targetIds[0]-10].height;
			} else {
				// Enemy attacks can be dodged, but a guard cancels a dodge.
				rollDodge(playerUnits[attacker.targetIds[0]]);
				
				if (playerUnits[attacker.targetIds[0]].statuses != null
						&& playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD] > 0) {
					playerUnits[attacker.targetIds[0]].missed = false;
				}
				
				boolean missed = playerUnits[attacker.targetIds[0]].missed;
				if (!missed) {
					int jitter = Math.abs(Game.random.nextInt()) % 5;
					amount = damageReduction(attacker.getAttackPower(),
							playerUnits[attacker.targetIds[0]].getDefense() * ItemShop.saveVersion) + jitter;

					// A zero result becomes the enemy level / 3 + 1; criticalDamage may replace
					// the amount and mark it critical.
					if(amount <=0) amount = attacker.monsterRecord.values[9] / 3 + 1;

					amount = (amount * hitWeight) / totalWeight;
					
					int barrier;
					if((barrier = Checkpoint.criticalDamage(attacker, amount))>0){
						amount = barrier;
						kind = 2;
					}
					
					if (playerUnits[attacker.targetIds[0]].statuses != null
							&& playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD] > 0) {
						amount = -amount;
						playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD]--;

					} else {
						playerUnits[attacker.targetIds[0]].defeated = true;
						addHitEffect(playerUnits[attacker.targetIds[0]]);
					}
					playerUnits[attacker.targetIds[0]].stats[3] = clampValue(playerUnits[attacker.targetIds[0]].stats[3],
							playerUnits[attacker.targetIds[0]].maxHp(), -amount);
				} else {
					kind = 0;
				}
				
				posX = playerUnits[attacker.targetIds[0]].x;
				posY = playerUnits[attacker.targetIds[0]].y- playerUnits[attacker.targetIds[0]].height;
			}
			// The number shown is the negated amount; a miss shows 0 in kind 0.
			if (amount != 0 && kind!=0) {
				hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-amount, 1, kind,  posX, posY, !byPlayer));
			}else if (kind==0){
				hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(0, 1, kind,  posX, posY, !byPlayer));
			}

		} else if (attacker.action == 1) {
			if (byPlayer) {
				// Hero skills: damage skills hit every skill target, support skills heal HP, heal
				// MP or apply a buff.
				SkillData skill = attacker.skill;

				if (attacker == null || skill == null || totalWeight == 0
						|| hitWeight == 0)
					return;
				int idx = SkillData.indexOf(skill.id);
				if (idx < 0)
					return;

				// Once one target takes a critical hit, kind stays 2 for the following targets.
				int kind = 1;
				if (SkillData.getInfo(skill.id)[0] == 1) {
					for (byte i = 0; skill.targetIds != null && i < skill.targetIds.length; ++i) {
						
						int amount = calcSkillDamage(attacker,enemyUnits[skill.targetIds[i]-10], skill);
						
						amount = (amount * hitWeight) / totalWeight;
						int counter = rollCritical(attacker, enemyUnits[skill.targetIds[i]-10], amount);
						if(criticalHit && counter >0){
							amount = counter;
							kind = 2;
						}
						
						if (enemyUnits[skill.targetIds[i]-10].statuses != null
								&& enemyUnits[skill.targetIds[i]-10].statuses[BattleUnit.STATUS_GUARD] > 0) {
							amount = -amount;
							enemyUnits[skill.targetIds[i]-10].statuses[BattleUnit.STATUS_GUARD]--;

						} else {
							enemyUnits[skill.targetIds[i]-10].defeated = true;
							addHitEffect(enemyUnits[skill.targetIds[i]-10]);
						}
						enemyUnits[skill.targetIds[i]-10].monsterRecord.values[0] = clampValue(enemyUnits[skill.targetIds[i]-10].monsterRecord.values[0],
								enemyUnits[skill.targetIds[i]-10].monsterRecord.values[1], -amount);
						
						short posX = enemyUnits[skill.targetIds[i]-10].x;
						int posY = enemyUnits[skill.targetIds[i]-10].y- enemyUnits[skill.targetIds[i]-10].height;
						
						if (amount!=0 && kind!=0) {
							hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-amount, 1, kind,  posX, posY, false));
						}
					}
					return;
				} else if (SkillData.getInfo(skill.id)[0] == 2) {

					// Support power is the skill's support value times ItemShop.saveVersion,
					// shared by weight; statusTurns gives the buff duration.
					int power = SkillData.supportValue(attacker, skill.id,
							skill.level) * ItemShop.saveVersion;

					int amount = (power * hitWeight) / totalWeight;
					byte element = SkillData.statusTurns(skill.id,
							skill.level);

					for (byte i = 0; skill.targetIds != null
							&& i < skill.targetIds.length; ++i) {
						// Fallen heroes are skipped.
						if (playerUnits[skill.targetIds[i]].stats[3] <= 0)
							continue;
						if (SkillData.getInfo(skill.id)[1] == 0) {
							// 체력 회복
							playerUnits[skill.targetIds[i]].stats[3] = clampValue(
									playerUnits[skill.targetIds[i]].stats[3],
									playerUnits[skill.targetIds[i]].maxHp(), amount);
							
							short posX = playerUnits[skill.targetIds[i]].x;
							int posY = playerUnits[skill.targetIds[i]].y- playerUnits[skill.targetIds[i]].height;
							if (amount!=0 && kind!=0) {
								hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(amount, 1, kind,  posX, posY, true));
							}
						} else if (SkillData.getInfo(skill.id)[1] == 1) {
							kind=3;
							// 마나 회복
							playerUnits[skill.targetIds[i]].stats[5] = clampValue(
									playerUnits[skill.targetIds[i]].stats[5],
									playerUnits[skill.targetIds[i]].maxMp(), amount);
							
							short posX = playerUnits[skill.targetIds[i]].x;
							int posY = playerUnits[skill.targetIds[i]].y- playerUnits[skill.targetIds[i]].height;
							if (amount!=0) {
								hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(amount, 1, 3,  posX, posY, true));
							}
						} else {
							// 버프
							setBuffLevels(playerUnits[skill.targetIds[i]],
									SkillData.getInfo(skill.id)[1], power, element);
						}
					}
				}
			} else {
				// Enemy skills use the enemy level / 10, capped at 6, as skill level.
				if (attacker == null || totalWeight == 0 || hitWeight == 0)
					return;
				if (SkillData.indexOf(skillId) < 0)
					return;

				byte skillLevel = (byte) (attacker.monsterRecord.values[9] / 10);
				if (skillLevel > 6)
					skillLevel = 6;

				if (SkillData.getInfo(skillId)[0] == 1) {
					int amount = 0;
					int kind = 1;
					int power = SkillData.attackPower(attacker, (byte) skillId, skillLevel, (byte) 2);
					for (byte i = 0; attacker.targetIds != null && i < attacker.targetIds.length; ++i) {
						rollDodge(playerUnits[attacker.targetIds[i]]);

						if (playerUnits[attacker.targetIds[i]].statuses != null
								&& playerUnits[attacker.targetIds[i]].statuses[BattleUnit.STATUS_GUARD] > 0) {
							playerUnits[attacker.targetIds[i]].missed = false;
						}

						// Each target hero may dodge; hits are reduced by its defense and shared
						// by weight.
						if (!playerUnits[attacker.targetIds[i]].missed) {
							amount = calcDamageFor(playerUnits[attacker.targetIds[i]], power) * hitWeight / totalWeight;

							int barrier;
							if ((barrier = Checkpoint.criticalDamage(attacker, amount)) > 0) {
								amount = barrier;
								kind = 2;
							}

							if (playerUnits[attacker.targetIds[i]].statuses != null
									&& playerUnits[attacker.targetIds[i]].statuses[BattleUnit.STATUS_GUARD] > 0) {
								amount = -amount;
								playerUnits[attacker.targetIds[i]].statuses[BattleUnit.STATUS_GUARD]--;

							} else {
								playerUnits[attacker.targetIds[i]].defeated = true;
								addHitEffect(playerUnits[attacker.targetIds[i]]);
							}
							playerUnits[attacker.targetIds[i]].stats[3] = clampValue(playerUnits[attacker.targetIds[i]].stats[3],
									playerUnits[attacker.targetIds[i]].maxHp(), -amount);
						} else {
							kind = 0;
						}

						short posX = playerUnits[attacker.targetIds[i]].x;
						int posY = playerUnits[attacker.targetIds[i]].y- playerUnits[attacker.targetIds[i]].height;
						if (amount != 0 && kind != 0) {
							hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-amount, 1, kind,  posX, posY, true));
						} else if (kind == 0) {
							hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(0, 1, kind,  posX, posY, true));
						}
					}
				}
			}
		} else if (attacker.action == 2) {
			// Items of item type 1 apply effect params to each target: 1 and 10 heal HP, 2 and 11
			// MP, 3 and 12 both, 4 revives; 10 to 12 use percents of max.
			if (byPlayer && ItemTable.getItemType(attacker.item.id)==1) {
				int[] params = ItemTable.effectOf(attacker.item.id);
				for (byte i = 0; attacker.targetIds != null&&i < attacker.targetIds.length; ++i) {
					short posX = playerUnits[attacker.targetIds[i]].x;
					int posY = playerUnits[attacker.targetIds[i]].y- playerUnits[attacker.targetIds[i]].height;
					
					if (params[0] != 1 && params[0] != 10) {
						
						if(params[0] != 2 && params[0] != 11){
						
							if(params[0] != 3 && params[0] != 12){
							
								// 부활
								if(params[0] == 4 && playerUnits[attacker.targetIds[i]].stats[3] <= 0){
									// Revive restores a percent of max HP, raised by heal power
									// and shared by weight, only on fallen heroes.
									int a = playerUnits[attacker.targetIds[i]].maxHp()* params[1] / 100;
									a = a + ((a*Talent.sumHealPower(playerUnits[attacker.targetIds[i]].roleId)/100));

									a = a*hitWeight / totalWeight;
									
									playerUnits[attacker.targetIds[i]].stats[3] += a;
									if (playerUnits[attacker.targetIds[i]].stats[3] > playerUnits[attacker.targetIds[i]].maxHp())
										playerUnits[attacker.targetIds[i]].stats[3] = playerUnits[attacker.targetIds[i]].maxHp();

									
									if(a>0) hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(a, 1, 1,  posX, posY, true));
								}
								
							}else if (playerUnits[attacker.targetIds[i]].stats[3] > 0) {
								int a = params[1];
								
								int b = params[2];
								
								if (params[0] == 12){
									// The percent variant uses params[1] as percent for both HP
									// and MP; MP numbers are drawn 30 pixels lower.
									a = playerUnits[attacker.targetIds[i]].maxHp()* params[1] / 100;
									b = playerUnits[attacker.targetIds[i]].maxMp()* params[1] / 100;
								}
								
								short healPower = Talent.sumHealPower(playerUnits[attacker.targetIds[i]].roleId);
								a = a + ((a*healPower/100));
								b = b + ((b*healPower/100));

								a = a*hitWeight / totalWeight;
								playerUnits[attacker.targetIds[i]].stats[3] = clampValue(
										playerUnits[attacker.targetIds[i]].stats[3],
										playerUnits[attacker.targetIds[i]].maxHp(), a);
								if(a>0) hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(a, 1, 1,  posX, posY, true));

								b = b*hitWeight / totalWeight;
								playerUnits[attacker.targetIds[i]].stats[5] = clampValue(
										playerUnits[attacker.targetIds[i]].stats[5],
										playerUnits[attacker.targetIds[i]].maxMp(), b);
								if(b>0) hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(b, 1, 3,  posX, posY+30, true));
								
							}
						
					
						}else if (playerUnits[attacker.targetIds[i]].stats[3] > 0) {
							// 광역 마나회복
							int a = params[1];
							if (params[0] == 11){
								a = playerUnits[attacker.targetIds[i]].maxMp()* params[1] / 100 + params[2];
							}
							
							a = a + ((a*Talent.sumHealPower(playerUnits[attacker.targetIds[i]].roleId)/100));

							a = a*hitWeight / totalWeight;
							
							playerUnits[attacker.targetIds[i]].stats[5] = clampValue(
									playerUnits[attacker.targetIds[i]].stats[5],
									playerUnits[attacker.targetIds[i]].maxMp(), a);
							
							if(a>0) hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(a, 1, 3,  posX, posY, true));


						}
					} else if (playerUnits[attacker.targetIds[i]].stats[3] > 0) {
						// 광역 HP회복
						int a = params[1];
						if (params[0] == 10){// 생명력 % + 추가
							// Params {10, 20, 50} with 500 max HP give 150, heal power 10 raises
							// it to 165, and a single full-weight hit restores 165.
							a = playerUnits[attacker.targetIds[i]].maxHp()* params[1] / 100 + params[2];
						}
						
						a = a + ((a*Talent.sumHealPower(playerUnits[attacker.targetIds[i]].roleId)/100));
						
						a = a*hitWeight / totalWeight;
						playerUnits[attacker.targetIds[i]].stats[3] = clampValue(
								playerUnits[attacker.targetIds[i]].stats[3],
								playerUnits[attacker.targetIds[i]].maxHp(), a);
						if(a>0)hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(a, 1, 1,  posX, posY, true));

					}
					// Marks each target so its next full gauge skips the status pass once in
					// paintBattle.
					playerUnits[attacker.targetIds[i]].actedFlag = true;
				}
				return;
			}
		} else if (attacker.action == 6) {
			// Action 6 hits its single target, hero or enemy, with the same rules as plain attacks
			// of that side.
			short posX = 0;
			int posY = 0;
			int kind = 1;
			int amount = 0;
			if (byPlayer) {

				int jitter = Math.abs(Game.random.nextInt()) % 10;
				int power = attacker.getMagicPower() * ItemShop.saveVersion;

				if(attacker.targetIds !=null){
					if(attacker.targetIds[0]<10){
						// A hero's action 6 uses physical defense against heroes and magic defense
						// against enemies.
						amount = damageReduction(power,playerUnits[attacker.targetIds[0]].getDefense());

						amount = amount + jitter;
						if(amount <=0) amount = attacker.stats[0] / 2 + 1;
						
						amount = (amount * hitWeight) / totalWeight;
						
						int counter = rollCritical(attacker, playerUnits[attacker.targetIds[0]], amount);
						if(criticalHit && counter >0){
							amount = counter;
							kind = 2;
						}
						
						if (playerUnits[attacker.targetIds[0]].statuses != null
								&& playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD] > 0) {
							amount = -amount;
							playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD]--;

						} else {
							playerUnits[attacker.targetIds[0]].defeated = true;
							addHitEffect(playerUnits[attacker.targetIds[0]]);
						}
						playerUnits[attacker.targetIds[0]].stats[3] = clampValue(playerUnits[attacker.targetIds[0]].stats[3],
								playerUnits[attacker.targetIds[0]].maxHp(), -amount);
						posX = playerUnits[attacker.targetIds[0]].x;
						posY = playerUnits[attacker.targetIds[0]].y- playerUnits[attacker.targetIds[0]].height;
					}else{
						amount = damageReduction(power,enemyUnits[attacker.targetIds[0]-10].getMagicDefense());

						amount = amount + jitter;
						if(amount <=0) amount = attacker.stats[0] / 2 + 1;
						
						
						amount = (amount * hitWeight) / totalWeight;
						int counter = rollCritical(attacker, enemyUnits[attacker.targetIds[0]-10], amount);
						if(criticalHit && counter >0){
							amount = counter;
							kind = 2;
						}
						
						if (enemyUnits[attacker.targetIds[0]-10].statuses != null
								&& enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD] > 0) {
							amount = -amount;
							enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD]--;

						} else {
							enemyUnits[attacker.targetIds[0]-10].defeated = true;
							addHitEffect(enemyUnits[attacker.targetIds[0]-10]);
						}
						enemyUnits[attacker.targetIds[0]-10].monsterRecord.values[0] = clampValue(enemyUnits[attacker.targetIds[0]-10].monsterRecord.values[0],
								enemyUnits[attacker.targetIds[0]-10].monsterRecord.values[1], -amount);
						
						posX = enemyUnits[attacker.targetIds[0]-10].x;
						posY = enemyUnits[attacker.targetIds[0]-10].y- enemyUnits[attacker.targetIds[0]-10].height;
						
					}
				}
				
				
			} else {

				if(attacker.targetIds !=null){
					if(attacker.targetIds[0]<10){
	
						rollDodge(playerUnits[attacker.targetIds[0]]);
						
						if (playerUnits[attacker.targetIds[0]].statuses != null
								&& playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD] > 0) {
							playerUnits[attacker.targetIds[0]].missed = false;
						}
						
						boolean missed = playerUnits[attacker.targetIds[0]].missed;
						if (!missed) {
							int jitter = Math.abs(Game.random.nextInt()) % 5;
							amount = damageReduction(attacker.getAttackPower(), playerUnits[attacker.targetIds[0]].getDefense() * ItemShop.saveVersion) + jitter;
							
							if (amount <= 0) amount = attacker.monsterRecord.values[9] / 3 + 1;

							amount = (amount * hitWeight) / totalWeight;
							
							int barrier;
							if((barrier = Checkpoint.criticalDamage(attacker, amount))>0){
								amount = barrier;
								kind = 2;
							}
							
							if (playerUnits[attacker.targetIds[0]].statuses != null
									&& playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD] > 0) {
								amount = -amount;
								playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD]--;
	
							} else {
								playerUnits[attacker.targetIds[0]].defeated = true;
								addHitEffect(playerUnits[attacker.targetIds[0]]);
							}
							playerUnits[attacker.targetIds[0]].stats[3] = clampValue(playerUnits[attacker.targetIds[0]].stats[3],
									playerUnits[attacker.targetIds[0]].maxHp(), -amount);
						} else {
							kind = 0;
						}
						
						posX = playerUnits[attacker.targetIds[0]].x;
						posY = playerUnits[attacker.targetIds[0]].y- playerUnits[attacker.targetIds[0]].height;
						
						
						
					}else{
						int jitter = Math.abs(Game.random.nextInt()) % 5;
						amount = damageReduction(attacker.getAttackPower(), enemyUnits[attacker.targetIds[0]-10].getMagicDefense()) + jitter;
						if(amount <=0) amount = attacker.monsterRecord.values[9] / 3 + 1;

						amount = (amount * hitWeight) / totalWeight;
						
						int barrier;
						if((barrier = Checkpoint.criticalDamage(attacker, amount))>0){
							amount = barrier;
							kind = 2;
						}
						
						if (enemyUnits[attacker.targetIds[0]-10].statuses != null
								&& enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD] > 0) {
							amount = -amount;
							enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD]--;

						} else {
							enemyUnits[attacker.targetIds[0]-10].defeated = true;
							addHitEffect(enemyUnits[attacker.targetIds[0]-10]);
						}
						enemyUnits[attacker.targetIds[0]-10].monsterRecord.values[0] = clampValue(enemyUnits[attacker.targetIds[0]-10].monsterRecord.values[0],
								enemyUnits[attacker.targetIds[0]-10].monsterRecord.values[1], -amount);
						
						posX = enemyUnits[attacker.targetIds[0]-10].x;
						posY = enemyUnits[attacker.targetIds[0]-10].y- enemyUnits[attacker.targetIds[0]-10].height;
					}
				}
				
			}
			if (amount!=0 && kind!=0) {
				hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-amount, 1, kind,  posX, posY, !byPlayer));
			}else if (kind==0){
				hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(0, 1, kind,  posX, posY, !byPlayer));
			}
		}
	}

	/**
	 * Sets every living unit's animation frame back to its base frame and clears its timer.
	 */
	private void resetTimers() {
		for (byte i = 0; i < playerUnits.length + enemyUnits.length; i++) {
			if (i < playerUnits.length) {
				if (playerUnits[i].stats[3] > 0) {
					playerUnits[i].currentFrame = playerUnits[i].baseFrame;
					playerUnits[i].animTimer = 0L;
				}
			} else {
				if (enemyUnits[i - playerUnits.length].monsterRecord.values[0] > 0){
					enemyUnits[i - playerUnits.length].currentFrame = enemyUnits[i
							- playerUnits.length].baseFrame;
					enemyUnits[i - playerUnits.length].animTimer = 0L;
				}
			}
		}
	}


    /**
     * Rolls for a skill's extra effect. The percent chance is base + per-level bonus, 100 when the
     * row has a single entry or the sum is negative, and 0 without a row. Base 20 and bonus 5 at
     * level 3 give 35, so rolls 0 to 35 trigger.
     */
    private void tryTriggerEffect(SkillData skill, int skillId, BattleUnit unit) {
        short index;

        if ((index = SkillData.indexOf(skillId)) >= 0 && SkillData.effectIds[index] > 0) {
            byte roll = (byte) (Math.abs(Game.random.nextInt()) % 100);
            byte level = 1;

            if (skill != null) {
                level = skill.level;
            }

            byte rank = SkillData.effectIds[index];
            short row;
            short chance;

            // Trigger chance in percent: base + per-level bonus, 100 when no table row applies
            if ((row = SkillData.rowOf(rank)) >= 0) {
                if (SkillData.chances[row] == null || SkillData.chances[row].length == 1) {
                    chance = 100;
                } else {
                    int value;

                    if ((value = SkillData.chances[row][0] + SkillData.chances[row][1] * level) < 0) {
                        value = 100;
                    }

                    chance = (short) value;
                }
            } else {
                chance = 0;
            }

            if (roll <= chance) {
                // A trigger starts the flash animation, which pauses the frame counters until it
                // ends.
                flashPlaying = true;

                if (effectAnim == null) {
                    effectAnim = new Animation();
                    effectAnim.load("/battle/btskst.av", "/battle/pics/", 0);
                }

                if (skill != null) {
                    // The result of this call is discarded.
                    SkillData.attackPower(unit, skill.id, skill.level, (byte) 1);
                    // Target indices below 10 are player units, the rest are enemy units offset by 10
                    for (byte t = 0; skill.targetIds != null && t < skill.targetIds.length; t++) {
                        // Hero skills apply the effect to each skill target with that target's
                        // skill damage; enemy targets also start the shake.
                        if (skill.targetIds[t] < 10) {
                            int dmg = calcSkillDamage(unit, playerUnits[skill.targetIds[t]], skill);
                            applyEffect(unit, playerUnits[skill.targetIds[t]], SkillData.effectIds[index], skill.level, dmg, true);
                        } else {
                            int dmg = calcSkillDamage(unit, enemyUnits[skill.targetIds[t] - 10], skill);
                            applyEffect(unit, enemyUnits[skill.targetIds[t] - 10], SkillData.effectIds[index], skill.level, dmg, true);
                            shakeOnHit = true;
                            shaking = true;
                        }
                    }
                    return;
                }
                // Enemy skills apply the effect to each target hero using defense-reduced skill
                // power.
                int base = SkillData.attackPower(unit, (byte) skillId, level, (byte) 2);
                for (byte t = 0; unit.targetIds != null && t < unit.targetIds.length; t++) {
                    playerUnits[unit.targetIds[t]].prepare();
                    int dmg = calcDamageFor(playerUnits[unit.targetIds[t]], base);
                    applyEffect(unit, playerUnits[unit.targetIds[t]], SkillData.effectIds[index], level, dmg, false);
                }
            }
        }
    }

    /**
     * Plays the extra effect animations, clearing each after its last frame; returns true and
     * drops the array once none remain.
     */
    private boolean updateHitEffects(Graphics graphics) {
        for (byte idx = 0; hitEffects != null && idx < hitEffects.length; idx++) {
            if (hitEffects[idx] != null) {
                hitEffects[idx].paint(graphics);
                if (hitEffects[idx].getFrame() >= hitEffects[idx].getFrameCount() - 1) {
                    hitEffects[idx] = null;
                } else if (Game.instance.frameCount % 2 == 0) {
                    hitEffects[idx].step(false);
                }
            }
        }
        int allDone = 1;
        for (byte idx = 0; hitEffects != null && idx < hitEffects.length; idx++) {
            if (hitEffects[idx] != null) {
                allDone = 0;
                break;
            }
        }
        if (allDone != 0) {
            hitEffects = null;
            return true;
        }
        return false;
    }

    /**
     * Applies an extra effect by type from SkillData; playerSide true means a hero acts on an
     * enemy. Types 12, 13 and 20 do not affect a boss hit by a hero. Every applied effect also
     * adds its animation.
     */
    private void applyEffect(BattleUnit actor, BattleUnit target, byte effectId, byte level, int amount, boolean playerSide) {
        short effectIndex;

        if ((effectIndex = SkillData.rowOf(effectId)) < 0) {
            return;
        }
        byte effectType;
        if ((effectType = SkillData.effectTypes[effectIndex]) == 13 || effectType == 12 || effectType == 20) {
            if (playerSide && target.monsterRecord.type == 1) {
                return;
            }
        }
        Animation anim = new Animation();
        // A custom graphics name adds its ".gf" file to the base effect sheet.
        if (!SkillData.gfNames[effectIndex].equals("0")) {
            String[] baseFiles = {"btskex01.gf"};
            String[] extraFiles = {new StringBuffer().append(SkillData.gfNames[effectIndex]).append(".gf").toString()};
            String picDir = "/battle/pics/";
            String sheetPath = "/battle/btex.av";
            anim.load(sheetPath, picDir, baseFiles, extraFiles, null, null, 0);
        } else {
            anim.load("/battle/btex.av", "/battle/pics/", 0);
        }
        anim.setPosition(target.x + HudRenderer.randomInRange(-4, 4), target.y - target.height + HudRenderer.randomInRange(-4, 4));
        hitEffects = HudRenderer.appendAnimation(hitEffects, anim);
        int delta = 0;
        int channel = 1;
        // Damage types: 1 is a fixed amount, 7 a percent of the hit's damage plus an attack debuff
        // on the actor, 11 a percent of the target's current HP: 20 percent of 500 gives 100.
        if (effectType == 1 || effectType == 11 || effectType == 7) {
            if (effectType == 1) {
                delta = calcStatGainA(effectId, level);
            } else if (effectType == 7) {
                delta = amount * calcStatGainA(effectId, level) / 100;
            }
            if (playerSide) {
                if (effectType == 11) {
                    delta = calcStatGainA(effectId, level) * target.monsterRecord.values[0] / 100;
                } else if (effectType == 7) {
                    byte minor = calcMinorGainB(effectId, level);
                    if (actor.stats[3] > 0) {
                        setBuffLevels(actor, 4, -(actor.getAttackPower() * calcStatGainB(effectId, level) / 100), minor);
                    }
                }
                if (target.monsterRecord.values[0] > 0) {
                    target.monsterRecord.values[0] = clampValue(target.monsterRecord.values[0], target.monsterRecord.values[1], -delta);
                }
            } else {
                if (effectType == 11) {
                    delta = calcStatGainA(effectId, level) * target.stats[3] / 100;
                } else if (effectType == 7) {
                    byte minor = calcMinorGainB(effectId, level);
                    if (actor.monsterRecord.values[0] > 0) {
                        setBuffLevels(actor, 4, -(actor.getMagicPower() * calcStatGainB(effectId, level) / 100), minor);
                    }
                }
                if (target.stats[3] > 0) {
                    target.stats[3] = clampValue(target.stats[3], target.maxHp(), -delta);
                }
            }
            short tgtX = target.x;
            int tgtY = target.y - target.height;
            if (delta != 0) {
                hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-delta, 1, 1, tgtX, tgtY, !playerSide));
                return;
            }
            return;
        }
        // Drain types take HP (3) or MP (4) from the target and give the same amount to the actor.
        if (effectType == 3 || effectType == 4) {
            short amt = calcStatGainA(effectId, level);
            if (playerSide) {
                if (effectType == 3) {
                    actor.stats[3] = clampValue(actor.stats[3], actor.maxHp(), amt);
                } else if (effectType == 4) {
                    actor.stats[5] = clampValue(actor.stats[5], actor.maxMp(), amt);
                    channel = 3;
                }
                int srcX = actor.x + actor.offsetX;
                int srcY = actor.y + actor.offsetY - actor.height;
                if (amt != 0) {
                    hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(amt, 1, channel, srcX, srcY, playerSide));
                }
                if (effectType == 3) {
                    if (target.monsterRecord.values[0] > 0) {
                        target.monsterRecord.values[0] = clampValue(target.monsterRecord.values[0], target.monsterRecord.values[1], -amt);
                    }
                } else if (effectType == 4 && target.monsterRecord.values[2] > 0) {
                    target.monsterRecord.values[2] = clampValue(target.monsterRecord.values[2], target.monsterRecord.values[3], -amt);
                }
                short tgtX = target.x;
                int tgtY = target.y - target.height;
                if (amt != 0 && channel != 0) {
                    hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-amt, 1, channel, tgtX, tgtY, !playerSide));
                    return;
                }
                return;
            }
            if (effectType == 3) {
                actor.monsterRecord.values[0] = clampValue(actor.monsterRecord.values[0], actor.monsterRecord.values[1], amt);
            } else if (effectType == 4) {
                actor.monsterRecord.values[2] = clampValue(actor.monsterRecord.values[2], actor.monsterRecord.values[3], amt);
                channel = 3;
            }
            int srcX = actor.x + actor.offsetX;
            int srcY = actor.y + actor.offsetY - actor.height;
            if (amt != 0) {
                hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(amt, 1, channel, srcX, srcY, playerSide));
            }
            if (effectType == 3) {
                if (target.stats[3] > 0) {
                    target.stats[3] = clampValue(target.stats[3], target.maxHp(), -amt);
                }
            } else if (effectType == 4 && target.stats[5] > 0) {
                target.stats[5] = clampValue(target.stats[5], target.maxMp(), -amt);
            }
            short tgtX = target.x;
            int tgtY = target.y - target.height;
            if (amt != 0 && channel != 0) {
                hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-amt, 1, channel, tgtX, tgtY, !playerSide));
                return;
            }
            return;
        }
        // Type 6 drains HP and MP together.
        if (effectType == 6) {
            short amt = calcStatGainA(effectId, level);
            if (playerSide) {
                actor.stats[3] = clampValue(actor.stats[3], actor.maxHp(), amt);
                actor.stats[5] = clampValue(actor.stats[5], actor.maxMp(), amt);
                int srcX = actor.x + actor.offsetX;
                int srcY = actor.y + actor.offsetY - actor.height;
                if (amt != 0) {
                    hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(amt, 1, 1, srcX, srcY, playerSide));
                    hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(amt, 1, 3, srcX, srcY + 5, playerSide));
                }
                if (target.monsterRecord.values[0] > 0) {
                    target.monsterRecord.values[0] = clampValue(target.monsterRecord.values[0], target.monsterRecord.values[1], -amt);
                    target.monsterRecord.values[2] = clampValue(target.monsterRecord.values[2], target.monsterRecord.values[3], -amt);
                }
                short tgtX = target.x;
                int tgtY = target.y - target.height;
                if (amt != 0) {
                    hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-amt, 1, 1, tgtX, tgtY, !playerSide));
                    hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-amt, 1, 3, tgtX, tgtY + 5, !playerSide));
                    return;
                }
                return;
            }
            actor.monsterRecord.values[0] = clampValue(actor.monsterRecord.values[0], actor.monsterRecord.values[1], amt);
            actor.monsterRecord.values[2] = clampValue(actor.monsterRecord.values[2], actor.monsterRecord.values[3], amt);
            int srcX = actor.x + actor.offsetX;
            int srcY = actor.y + actor.offsetY - actor.height;
            if (amt != 0) {
                hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(amt, 1, 1, srcX, srcY, playerSide));
                hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(amt, 1, 3, srcX, srcY + 5, playerSide));
            }
            if (target.stats[3] > 0) {
                target.stats[3] = clampValue(target.stats[3], target.maxHp(), -amt);
                target.stats[5] = clampValue(target.stats[5], target.maxMp(), -amt);
            }
            short tgtX = target.x;
            int tgtY = target.y - target.height;
            if (amt != 0) {
                hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-amt, 1, 1, tgtX, tgtY, !playerSide));
                hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-amt, 1, 3, tgtX, tgtY + 5, !playerSide));
                return;
            }
            return;
        }
        // Type 10 costs the actor a random percent of its HP and deals that loss times the base. A
        // roll of 15 on 200 HP costs 30 and deals 90 with base 3.
        if (effectType == 10) {
            int randomValue = HudRenderer.randomInRange(calcStatGainA(effectId, level), calcStatGainB(effectId, level));
            if (playerSide) {
                if (target.monsterRecord.values[0] > 0) {
                    int selfLoss;
                    int targetLoss = (selfLoss = randomValue * actor.stats[3] / 100) * getStatBase(effectId);
                    actor.stats[3] = clampValue(actor.stats[3], actor.maxHp(), -selfLoss);
                    target.monsterRecord.values[0] = clampValue(target.monsterRecord.values[0], target.monsterRecord.values[1], -targetLoss);
                    int srcX = actor.x + actor.offsetX;
                    int srcY = actor.y + actor.offsetY - actor.height;
                    if (selfLoss != 0) {
                        hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-selfLoss, 1, 1, srcX, srcY, !playerSide));
                    }
                    short tgtX = target.x;
                    int tgtY = target.y - target.height;
                    if (targetLoss != 0) {
                        hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-targetLoss, 1, 1, tgtX, tgtY, !playerSide));
                        return;
                    }
                    return;
                }
                return;
            }
            if (target.stats[3] > 0) {
                int selfLoss;
                int targetLoss = (selfLoss = randomValue * actor.monsterRecord.values[1] / 100) * getStatBase(effectId);
                actor.monsterRecord.values[0] = clampValue(actor.monsterRecord.values[0], actor.monsterRecord.values[1], -selfLoss);
                target.stats[3] = clampValue(target.stats[3], target.maxHp(), -targetLoss);
                int srcX = actor.x + actor.offsetX;
                int srcY = actor.y + actor.offsetY - actor.height;
                if (selfLoss != 0) {
                    hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-selfLoss, 1, 1, srcX, srcY, !playerSide));
                }
                short tgtX = target.x;
                int tgtY = target.y - target.height;
                if (targetLoss != 0) {
                    hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-targetLoss, 1, 1, tgtX, tgtY, !playerSide));
                    return;
                }
                return;
            }
            return;
        }
        // Type 12 poisons the target and empties its turn gauge, unless the script's skip flag
        // protects heroes.
        if (effectType == 12) {
            byte minorA = calcMinorGainA(effectId, level);
            if (playerSide) {
                if (target.monsterRecord.values[0] > 0) {
                    setBuffLevels(target, BattleUnit.STATUS_POISON, 0, minorA);
                }
            } else if (target.stats[3] > 0 && !Game.instance.scene.scriptRunner.skipFlash) {
                setBuffLevels(target, BattleUnit.STATUS_POISON, 0, minorA);
            }
            if (!Game.instance.scene.scriptRunner.skipFlash || !playerSide) {
                target.startTime = 0L;
                target.elapsed = 0;
                target.baseDelay = 0;
                target.duration = 0;
                target.ready = 0;
                if (target.debuffTurns != null) {
                    target.debuffTurns[BattleUnit.STATUS_POISON]--;
                }
            }
            return;
        }
        // Type 13 sets the target's HP straight to 0 and shows the amount lost.
        if (effectType == 13) {
            if (playerSide) {
                if (target.monsterRecord.values[0] > 0) {
                    delta = target.monsterRecord.values[0];
                    target.monsterRecord.values[0] = 0;
                }
            } else if (target.stats[3] > 0) {
                delta = target.stats[3];
                target.stats[3] = 0;
            }
            short tgtX = target.x;
            int tgtY = target.y - target.height;
            if (delta != 0) {
                hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-delta, 1, 1, tgtX, tgtY, !playerSide));
                return;
            }
            return;
        }
        // Type 14 grants rage from an enemy, once per enemy, scaled by its record value 8.
        if (effectType == 14) {
            if (playerSide && target.monsterRecord.values[0] > 0 && !target.actionDone) {
                short row;
                short scale;

                if ((row = SkillData.rowOf(effectId)) >= 0 && SkillData.rageChanges != null && SkillData.rageChanges[row] != null && SkillData.rageChanges[row].length >= 2) {
                    short base = SkillData.rageChanges[row][0];
                    short div = SkillData.rageChanges[row][1];
                    scale = (short) (base + target.monsterRecord.values[8] / div);
                } else {
                    scale = 0;
                }
                BattleHelper.addRage(scale);
                target.actionDone = true;
                rageGainCount++;
                return;
            }
            return;
        }
        // Types 15, 20, 21, 22 and 23 apply burn, freeze, sleep, stun or a slot 0 debuff for a
        // level-based number of turns.
        if (effectType == 15) {
            byte minorA = calcMinorGainA(effectId, level);
            short amt = calcStatGainA(effectId, level);
            if (playerSide) {
                if (target.monsterRecord.values[0] > 0) {
                    setBuffLevels(target, BattleUnit.STATUS_BURN, -amt, minorA);
                    return;
                }
                return;
            } else if (target.stats[3] > 0 && !Game.instance.scene.scriptRunner.skipFlash) {
                setBuffLevels(target, BattleUnit.STATUS_BURN, -amt, minorA);
            }
            return;
        }
        // Type 19 buffs slot 4 by a percent of attack or magic power.
        if (effectType == 19) {
            byte minorA = calcMinorGainA(effectId, level);
            if (playerSide) {
                if (BattleHelper.isCharged(target)) {
                    setBuffLevels(target, 4, calcStatGainA(effectId, level) * target.getAttackPower() / 100, minorA);
                    return;
                } else if (target.monsterRecord.values[0] > 0) {
                    setBuffLevels(target, 4, calcStatGainA(effectId, level) * target.getMagicPower() / 100, minorA);
                    return;
                }
                return;
            } else if (target.stats[3] > 0 && !Game.instance.scene.scriptRunner.skipFlash) {
                setBuffLevels(target, 4, calcStatGainA(effectId, level) * target.getAttackPower() / 100, minorA);
            }
            return;
        }
        if (effectType == 20) {
            byte minorA = calcMinorGainA(effectId, level);
            if (playerSide) {
                if (target.monsterRecord.values[0] > 0) {
                    setBuffLevels(target, BattleUnit.STATUS_FREEZE, 0, minorA);
                    return;
                }
                return;
            } else if (target.stats[3] > 0 && !Game.instance.scene.scriptRunner.skipFlash) {
                setBuffLevels(target, BattleUnit.STATUS_FREEZE, 0, minorA);
            }
            return;
        }
        if (effectType == 21) {
            byte minorA = calcMinorGainA(effectId, level);
            setBuffLevels(target, BattleUnit.STATUS_SLEEP, 0, minorA);
            return;
        }
        if (effectType == 22) {
            byte minorA = calcMinorGainA(effectId, level);
            if (playerSide) {
                if (target.monsterRecord.values[0] > 0) {
                    setBuffLevels(target, BattleUnit.STATUS_STUN, 0, minorA);
                    return;
                }
                return;
            } else if (target.stats[3] > 0 && !Game.instance.scene.scriptRunner.skipFlash) {
                setBuffLevels(target, BattleUnit.STATUS_STUN, 0, minorA);
            }
            return;
        }
        if (effectType == 23) {
            byte minorA = calcMinorGainA(effectId, level);
            short amt = calcStatGainA(effectId, level);
            if (playerSide) {
                if (target.monsterRecord.values[0] > 0) {
                    setBuffLevels(target, 0, -amt, minorA);
                    return;
                }
                return;
            } else if (target.stats[3] > 0 && !Game.instance.scene.scriptRunner.skipFlash) {
                setBuffLevels(target, 0, -amt, minorA);
                return;
            }
        }
    }

    /**
     * Tiles the black image over the area, rounding up: width 240 with a 64-pixel tile needs 4
     * columns.
     */
    public static void fillBlackBackground(Graphics graphics, int x, int y, int width, int height) {
        if (blackBackground == null) {
            blackBackground = ImageLoader.load("/battle/blackbg01.png", 0);
        }
        if (blackBackground != null) {
            int cols = width / blackBackground.getWidth() + (width % blackBackground.getWidth() != 0 ? 1 : 0);
            int rows = height / blackBackground.getHeight() + (height % blackBackground.getHeight() != 0 ? 1 : 0);
            for (byte c = 0; c < cols; c++) {
                for (byte r = 0; r < rows; r++) {
                    int px = x + blackBackground.getWidth() * c;
                    int py = y + blackBackground.getHeight() * r;
                    graphics.drawImage(blackBackground, px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // Covers the outer rect with the black tile, leaving the inner rect uncovered
    public static void drawBlackMasked(Graphics graphics, int[] outer, int[] inner) {
        // A null inner rectangle fills all of outer; an inner rectangle sticking out of outer
        // draws nothing.
        if (outer == null) {
            return;
        }
        if (inner == null) {
            fillBlackBackground(graphics, outer[0], outer[1], outer[2], outer[3]);
            return;
        }
        if (GameConfig.debugRects) {
            graphics.setColor(16711680);
            graphics.drawRect(inner[0], inner[1], inner[2], inner[3]);
        }
        if (inner[0] < outer[0] || inner[0] + inner[2] > outer[0] + outer[2] || inner[1] < outer[1] || inner[1] + inner[3] > outer[1] + outer[3]) {
            return;
        }
        if (blackBackground == null) {
            blackBackground = ImageLoader.load("/battle/blackbg01.png", 0);
        }
        // Four strips surround the inner rectangle: left at full height, top and bottom from
        // inner's left edge to outer's right edge, right beside inner. Each is clipped, and the
        // clip is reset to the full screen after it.
        if (blackBackground != null) {
            int[] leftRect = {outer[0], outer[1], inner[0] - outer[0], outer[3]};
            int[] topRect = {inner[0], outer[1], outer[0] + outer[2] - inner[0], inner[1] - outer[1]};
            int[] rightRect = {inner[0] + inner[2], inner[1], outer[0] + outer[2] - inner[0] - inner[2], inner[3]};
            int[] bottomRect = {inner[0], inner[1] + inner[3], outer[0] + outer[2] - inner[0], outer[1] + outer[3] - inner[1] - inner[3]};
            graphics.setClip(leftRect[0], leftRect[1], leftRect[2], leftRect[3]);
            int cols1 = leftRect[2] / blackBackground.getWidth() + (leftRect[2] % blackBackground.getWidth() != 0 ? 1 : 0);
            int rows1 = leftRect[3] / blackBackground.getHeight() + (leftRect[3] % blackBackground.getHeight() != 0 ? 1 : 0);
            for (byte c = 0; c < cols1; c++) {
                for (byte r = 0; r < rows1; r++) {
                    int dx = leftRect[0] + blackBackground.getWidth() * c;
                    int dy = leftRect[1] + blackBackground.getHeight() * r;
                    graphics.drawImage(blackBackground, dx, dy, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            graphics.setClip(topRect[0], topRect[1], topRect[2], topRect[3]);
            int cols2 = topRect[2] / blackBackground.getWidth() + (topRect[2] % blackBackground.getWidth() != 0 ? 1 : 0);
            int rows2 = topRect[3] / blackBackground.getHeight() + (topRect[3] % blackBackground.getHeight() != 0 ? 1 : 0);
            for (byte c = 0; c < cols2; c++) {
                for (byte r = 0; r < rows2; r++) {
                    int cx = topRect[0] + blackBackground.getWidth() * c;
                    int cy = topRect[1] + blackBackground.getHeight() * r;
                    graphics.drawImage(blackBackground, cx, cy, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            graphics.setClip(rightRect[0], rightRect[1], rightRect[2], rightRect[3]);
            int cols3 = rightRect[2] / blackBackground.getWidth() + (rightRect[2] % blackBackground.getWidth() != 0 ? 1 : 0);
            int rows3 = rightRect[3] / blackBackground.getHeight() + (rightRect[3] % blackBackground.getHeight() != 0 ? 1 : 0);
            for (byte c = 0; c < cols3; c++) {
                for (byte r = 0; r < rows3; r++) {
                    int ex = rightRect[0] + blackBackground.getWidth() * c;
                    int ey = rightRect[1] + blackBackground.getHeight() * r;
                    graphics.drawImage(blackBackground, ex, ey, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            graphics.setClip(bottomRect[0], bottomRect[1], bottomRect[2], bottomRect[3]);
            int cols4 = bottomRect[2] / blackBackground.getWidth() + (bottomRect[2] % blackBackground.getWidth() != 0 ? 1 : 0);
            int rows4 = bottomRect[3] / blackBackground.getHeight() + (bottomRect[3] % blackBackground.getHeight() != 0 ? 1 : 0);
            for (byte c = 0; c < cols4; c++) {
                for (byte r = 0; r < rows4; r++) {
                    int fx = bottomRect[0] + blackBackground.getWidth() * c;
                    int fy = bottomRect[1] + blackBackground.getHeight() * r;
                    graphics.drawImage(blackBackground, fx, fy, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
        }
    }


    // Fixed statuses and non-positive values go to the debuff arrays, the last status and positive values to the buff arrays.
    private static void setBuffLevels(BattleUnit unit, int status, int value, int turns) {
        // Poison, sleep, stun and silence always go to the debuff arrays; arrays are created on
        // first use.
        if(status != BattleUnit.STATUS_POISON && status != BattleUnit.STATUS_SLEEP && status != BattleUnit.STATUS_STUN && status != BattleUnit.STATUS_SILENCE) {
            // The last status stores only its turns.
            if(status == BattleUnit.LAST_STATUS) {
                if(unit.buffValues == null) unit.buffValues = new short[BattleUnit.LAST_STATUS + 1];
                if(unit.statuses == null) unit.statuses = new short[BattleUnit.LAST_STATUS + 1];
                unit.statuses[status] = (short)turns;
                return;
            }
            if(value > 0) {
                if(unit.buffValues == null) unit.buffValues = new short[BattleUnit.LAST_STATUS + 1];
                if(unit.statuses == null) unit.statuses = new short[BattleUnit.LAST_STATUS + 1];
                unit.buffValues[status] = (short)value;
                unit.statuses[status] = (short)turns;
                return;
            }
            if(unit.debuffValues == null) unit.debuffValues = new short[BattleUnit.LAST_STATUS + 1];
            if(unit.debuffTurns == null) unit.debuffTurns = new short[BattleUnit.LAST_STATUS + 1];
            unit.debuffValues[status] = (short)value;
            unit.debuffTurns[status] = (short)turns;
            return;
        }
        if(unit.debuffValues == null) unit.debuffValues = new short[BattleUnit.LAST_STATUS + 1];
        if(unit.debuffTurns == null) unit.debuffTurns = new short[BattleUnit.LAST_STATUS + 1];
        unit.debuffTurns[status] = (short)turns;
        unit.debuffValues[status] = (short)value;
    }

    /**
     * Energy lives in stats[34] and is kept between 0 and the unit's max energy.
     */
    private static void addEnergy(BattleUnit unit, int amount) {
        unit.stats[34] += amount;
        if(unit.stats[34] > unit.maxEnergy()) {
            unit.stats[34] = unit.maxEnergy();
        } else if(unit.stats[34] < 0) {
            unit.stats[34] = 0;
        }
    }

    /**
     * Loads the full-screen skill from its fixed script and enters battleMode 11 with shaking on.
     */
    public final void loadSkill() {
        if(GameConfig.lowMemory) {
            ImageLoader.releaseCache();
        }
        screenSkillHits = null;
        screenSkillSteps = null;
        screenSkillAnim = null;
        animStep = -1;
        String skillText;
        if((skillText = TextUtil.readText("/skill/skjn07.txt")) != null) {
            if(screenSkillAnim == null) {
                String animPath = TextUtil.getValue(skillText, "av");
                screenSkillAnim = new Animation();
                screenSkillAnim.load(animPath, "pics", 0);
            }

            screenSkillSteps = TextUtil.parseTable(skillText, "step:", "end", "=");
            screenSkillHits = TextUtil.parseTable(skillText, "atked:", "end", "=");
        }

        battleMode = 11;
        screenSkillActive = true;
        shaking = true;
    }

    // Plays the full-screen skill and, on each frame listed in the hit table, deals that frame's share of every enemy's max HP.
    private void updateSkillHits(Graphics g) {
        // Draws the skill centred; after the last step it frees the tables and ends the action.
        if(screenSkillAnim != null && this.screenSkillSteps != null) {
            short[][] steps = this.screenSkillSteps;
            int centerX = Game.instance.screenWidth / 2;
            int centerY = Game.instance.screenHeight / 2;
            drawSprite(g, screenSkillAnim, steps, animStep, centerX, centerY, centerX, centerY, false);
            if(animStep >= this.screenSkillSteps[this.screenSkillSteps.length - 1][0]) {
                animStep = -1;
                this.screenSkillHits = null;
                this.screenSkillSteps = null;
                screenSkillActive = false;
                actionPending = false;
                shaking = false;
                screenSkillAnim = null;
                if(GameConfig.lowMemory) {
                    ImageLoader.releaseCache();
                }
            }
        }

        int totalWeight = 0;
        for(byte row = 0; this.screenSkillHits != null && row < this.screenSkillHits.length; ++row) {
            totalWeight += this.screenSkillHits[row][1];
        }

        for(byte row = 0; this.screenSkillHits != null && row < this.screenSkillHits.length; ++row) {
            short[][] hits;
            if((hits = this.screenSkillHits)[row][0] == animStep) {
                for(byte index = 0; enemyUnits != null && index < enemyUnits.length; ++index) {
                    if(enemyUnits[index].monsterRecord.values[0] > 0) {
                        short weight = hits[row][1];
                        int maxHp;
                        int share;
                        int damage;
                        // Each enemy loses its weight's share of max HP plus the remainder: max
                        // 1000, weight 1 of 3 gives 334.
                        if((damage = (share = (maxHp = enemyUnits[index].monsterRecord.values[1]) * weight / totalWeight) + maxHp * weight % totalWeight) != 0) {
                            enemyUnits[index].monsterRecord.values[0] = clampValue(enemyUnits[index].monsterRecord.values[0], enemyUnits[index].monsterRecord.values[1], -damage);
                            enemyUnits[index].defeated = true;
                            addHitEffect(enemyUnits[index]);
                            short hitX = enemyUnits[index].x;
                            int hitY = enemyUnits[index].y - enemyUnits[index].height;
                            if(damage != 0) {
                                hitNumbers = BattleEffect.append(hitNumbers, new BattleEffect(-damage, 1, 1, hitX, hitY, false));
                            }
                        }
                    }
                }

                // Only the first row matching the step applies.
                return;
            }
        }
    }

    /**
     * Adds a hit spark near the middle of the unit, jittered by up to 4 pixels.
     */
    private static void addHitEffect(BattleUnit unit) {
        Animation effect;
        (effect = new Animation()).load("/battle/btsk01.av", "pics", 0);
        effect.setPosition(unit.x + HudRenderer.randomInRange(-4, 4), unit.y - unit.height / 2 + HudRenderer.randomInRange(-4, 4));
        unit.hitEffects = HudRenderer.appendAnimation(unit.hitEffects, effect);
    }

    /**
     * Finished sparks are set to null in place; the array is not compacted.
     */
    private static void drawHitEffects(Graphics g, BattleUnit unit) {
        if(unit.hitEffects != null) {
            for(short index = 0; index < unit.hitEffects.length; ++index) {
                if(unit.hitEffects[index] != null) {
                    unit.hitEffects[index].paint(g);
                    if(unit.hitEffects[index].getFrame() >= unit.hitEffects[index].getFrameCount() - 1) {
                        unit.hitEffects[index] = null;
                    } else if(Game.instance.frameCount % 2 == 0) {
                        unit.hitEffects[index].step(false);
                    }
                }
            }

        }
    }

    /**
     * Auto-battle choice from the hero's stored command; anything not allowed falls back to
     * attacking the first living enemy.
     */
    public final void chooseAction() {
        if(this.activeUnit.command == 1) {
            this.activeUnit.action = 0;
            this.loadActionData();
        } else {
            if(this.activeUnit.command == 2) {
                if(this.activeUnit.skill == null) {
                    this.selectDefaultTarget();
                    return;
                }

                int cost = SkillData.getCost(this.activeUnit, this.activeUnit.skill.id, this.activeUnit.skill.level, (byte)1);
                int available = this.activeUnit.stats[5];
                byte[] info;
                // Skills of info[2] type 2 cost energy instead of MP; silence blocks every skill.
                if((info = SkillData.getInfo(this.activeUnit.skill.id))[2] == 2) {
                    available = this.activeUnit.stats[34];
                }

                if(available < cost || this.activeUnit.debuffTurns != null && this.activeUnit.debuffTurns[BattleUnit.STATUS_SILENCE] > 0) {
                    this.selectDefaultTarget();
                    return;
                }

                this.activeUnit.action = 1;
                this.loadActionData();
            } else if(this.activeUnit.command == 5) {
                if(this.activeUnit.item == null || this.activeUnit.targetIds[0] >= 10) {
                    this.selectDefaultTarget();
                    return;
                }

                int allowed = 1;
                int[] effect;
                // Revive items need a fallen first target; other items, except type 5, need it
                // alive.
                if((effect = ItemTable.effectOf(this.activeUnit.item.id))[0] == 4) {
                    if(this.getActiveTeam()[0].stats[3] > 0) {
                        allowed = 0;
                    }
                } else if(effect[0] != 5 && this.getActiveTeam()[0].stats[3] < 0) {
                    allowed = 0;
                }

                if(this.activeUnit.item.count - this.activeUnit.item.usedCount <= 0 || allowed == 0) {
                    this.selectDefaultTarget();
                    return;
                }

                // The copy is reserved here and released when loadActionData consumes it.
                ++this.activeUnit.item.usedCount;
                this.activeUnit.action = 2;
                this.loadActionData();
            } else {
                this.selectDefaultTarget();
            }
        }
    }

    // Enemy target ids start at 10; picks the first living enemy.
    private void selectDefaultTarget() {
        // Stops at the last enemy slot even when that one is dead.
        this.activeUnit.targetIds = new byte[]{10};

        while(this.enemyUnits[this.activeUnit.targetIds[0] - 10].monsterRecord.values[0] <= 0 && this.activeUnit.targetIds[0] - 10 < this.enemyCount - 1) {
            ++this.activeUnit.targetIds[0];
        }

        this.activeUnit.action = 0;
        this.loadActionData();
    }

    /**
     * Loads the active hero's action: reads its role action file, picks the step set for the skill
     * or for attack (-1), item (-2) or action 6 (-3), fixes targets, pays costs and enters phase
     * 3.
     */
    public final void loadActionData() {
        resetTimers();
        BattleUnit unit = this.activeUnit;
        if(GameConfig.lowMemory) {
            ImageLoader.releaseCache();
        }

        groupSize = 0;
        effectSegment = 0;
        actionSegment = 0;
        effectFrame = -1;
        actionFrame = -1;
        frames = null;
        atkedData = null;
        stopDone = null;
        loopFlags = null;
        stopSteps = null;
        effectAnims = null;
        attackFrames = null;
        backSteps = null;
        backTriggerDone = null;
        backStepFlags = null;
        backTriggers = null;
        flashPlaying = false;
        effectAnim = null;
        String actText = TextUtil.readText(new StringBuffer().append("/data/role").append(unit.roleId).append("act.txt").toString());
        if(unit.action == 0 || unit.action == 1 || unit.action == 2 || unit.action == 6) {
            // skillSet rows map an id to a step set number that names the step, atked and stop
            // entries.
            short[][] skillSet = TextUtil.parseTable(actText, "skillSet:", "end", "=");
            short skillId = -1;
            if(unit.action == 1) {
                skillId = unit.skill.id;
            } else if(unit.action == 2) {
                skillId = -2;
            } else if(unit.action == 6) {
                skillId = -3;
            }

            short row;
            if((row = findRowIndex(skillSet, skillId)) >= 0) {
                frames = new short[1][][];
                atkedData = new short[1][][];
                stopSteps = new byte[1];
                stopDone = new byte[1];

                for(byte index = 0; index < frames.length; ++index) {
                    frames[index] = TextUtil.parseTable(actText, new StringBuffer().append("step").append(skillSet[row][index + 1]).append(":").toString(), "end", "=");
                    atkedData[index] = TextUtil.parseTable(actText, new StringBuffer().append("atked").append(skillSet[row][index + 1]).append(":").toString(), "end", "=");
                    stopSteps[index] = TextUtil.getByte(actText, new StringBuffer().append("stop").append(skillSet[row][index + 1]).toString());
                }
            }

            if(unit.action == 1) {
                String skillText = null;
                short effectIndex;
                if(unit.action == 1 && (effectIndex = SkillData.indexOf(skillId)) >= 0 && !SkillData.scripts[effectIndex].equals("0")) {
                    skillText = TextUtil.readText(new StringBuffer().append("/skill/").append(SkillData.scripts[effectIndex]).append(".txt").toString());
                }

                if(skillText != null) {
                    if(effectAnims == null) {
                        String animPath = TextUtil.getValue(skillText, "av");
                        effectAnims = new Animation[1];
                        effectAnims[0] = new Animation();
                        effectAnims[0].load(animPath, "pics", 0);
                    }

                    attackFrames = new short[1][][];
                    backSteps = new short[1][][];
                    backTriggers = new byte[1];
                    backTriggerDone = new byte[1];
                    int totalSteps = 0;

                    for(byte index = 0; index < attackFrames.length; ++index) {
                        attackFrames[index] = TextUtil.parseTable(skillText, "step:", "end", "=");
                        backSteps[index] = TextUtil.parseTable(skillText, "atked:", "end", "=");
                        backTriggers[index] = TextUtil.getByte(skillText, "stop");
                        totalSteps += attackFrames[index].length;
                    }

                    int noRepeat = 0;
                    byte[] info;
                    if((info = SkillData.getInfo(skillId)) != null && info.length >= 2 && info[1] == 0) {
                        noRepeat = 1;
                    }

                    // Repeat the caster's frames until they cover the whole skill effect.
                    if(noRepeat == 0 && frames != null && frames[0] != null && frames[0].length < totalSteps) {
                        groupSize = (byte)frames[0].length;
                        int repeats;
                        short[][] repeated = new short[(repeats = totalSteps / frames[0].length + (totalSteps % frames[0].length != 0 ? 1 : 0)) * frames[0].length][];

                        for(short index = 0; index < repeated.length; ++index) {
                            repeated[index] = frames[0][index % frames[0].length];
                        }

                        frames[0] = repeated;
                    }
                }
            }
        }

        // Dead enemy targets are stepped forward, wrapping to id 10.
        if(unit.action == 0) {
            while(enemyUnits[unit.targetIds[0] - 10].monsterRecord.values[0] <= 0) {
                ++unit.targetIds[0];
                if(unit.targetIds[0] - 10 > enemyCount - 1) {
                    unit.targetIds[0] = 10;
                }
            }
        } else if(unit.action == 1) {
            int cost = SkillData.getCost(unit, unit.skill.id, unit.skill.level, (byte)1);
            // info[2] of 1 pays in MP, otherwise in energy.
            if(SkillData.getInfo(unit.skill.id)[2] == 1) {
                unit.stats[5] = clampValue(unit.stats[5], unit.maxMp(), -cost);
            } else {
                addEnergy(unit, -cost);
            }

            // Area skills retarget every living enemy or hero.
            if(unit.skill.targetMode == 1) {
                if(SkillData.getInfo(unit.skill.id)[0] == 1) {
                    while(enemyUnits[unit.skill.targetIds[0] - 10].monsterRecord.values[0] <= 0) {
                        ++unit.skill.targetIds[0];
                        if(unit.skill.targetIds[0] - 10 > enemyCount - 1) {
                            unit.skill.targetIds[0] = 10;
                        }
                    }
                } else {
                    while(playerUnits[unit.skill.targetIds[0]].stats[3] <= 0) {
                        ++unit.skill.targetIds[0];
                        if(unit.skill.targetIds[0] > playerUnits.length - 1) {
                            unit.skill.targetIds[0] = 0;
                        }
                    }
                }
            } else if(SkillData.getInfo(unit.skill.id)[0] == 1) {
                unit.skill.targetIds = getLivingEnemyIds();
            } else {
                unit.skill.targetIds = getActiveHeroIds();
            }

            unit.targetIds = unit.skill.targetIds;
        } else if(unit.action == 2) {
            // Single-ally items skip fallen heroes, except revive items.
            if(ItemTable.getTargetType(unit.item.id) == 1 && ItemTable.getTargetCount(unit.item.id) == 1 && ItemTable.effectOf(unit.item.id)[0] != 4) {
                while(playerUnits[unit.targetIds[0]].stats[3] <= 0) {
                    ++unit.targetIds[0];
                    if(unit.targetIds[0] > playerUnits.length - 1) {
                        unit.targetIds[0] = 0;
                    }
                }
            }

            // Consumes one copy and releases the reservation made by chooseAction.
            ItemTable.consume(unit.item, 1);
            if(unit.item != null) {
                --unit.item.usedCount;
                if(unit.item.usedCount < 0) {
                    unit.item.usedCount = 0;
                }
            }
        } else if(unit.action == 6) {
            // Confused: about half the time hits another living ally, otherwise a random enemy.
            byte roll = (byte)(Math.abs(Game.random.nextInt()) % 100);
            byte[] allyIds = null;
            if(roll <= 50) {
                byte[] heroIds = getActiveHeroIds();

                for(byte index = 0; heroIds != null && index < heroIds.length; ++index) {
                    if(playerUnits[heroIds[index]] != unit) {
                        allyIds = TextUtil.append(allyIds, heroIds[index]);
                    }
                }
            }

            if(allyIds != null) {
                byte pick = (byte)(Math.abs(Game.random.nextInt()) % allyIds.length);
                unit.targetIds = new byte[]{allyIds[pick]};
            } else {
                byte[] enemyIds;
                if((enemyIds = getLivingEnemyIds()) != null) {
                    byte pick = (byte)(Math.abs(Game.random.nextInt()) % enemyIds.length);
                    unit.targetIds = new byte[]{enemyIds[pick]};
                }
            }
        }

        // Phase 3 with actionPending starts playback from the next frame.
        battleMode = 3;
        actionPending = true;
    }

    // Bar types: 1 HP, 2 MP, 3 energy, 4 experience.
    public static void drawStatBar(Graphics g, BattleUnit unit, int x, int y, Image digits, int digitWidth, int digitHeight, int barType, int splitWidth, int barWidth) {
        // Fill width is current * barWidth / max with at least 1 for a nonzero value: 50 of 200 on
        // a 75-pixel bar fills 18.
        if(statBarImage == null) {
            statBarImage = ImageLoader.load("/sys/240menust04.png", 0);
            ImageLoader.load("/sys/240menust02.png", 0);
        }

        short barHeight = 15;
        if(statBarImage != null) {
            barHeight = (short)(statBarImage.getHeight() / 5);
        }

        int current = 0;
        int max = 0;
        if(barType == 1) {
            current = unit.stats[3];
            max = unit.maxHp();
        } else if(barType == 2) {
            current = unit.stats[5];
            max = unit.maxMp();
        } else if(barType == 4) {
            current = unit.stats[1];
            max = unit.stats[2];
        } else if(barType == 3) {
            current = unit.stats[34];
            max = unit.maxEnergy();
        }

        short filled;
        if((filled = (short)(current * barWidth / max)) == 0 && current > 0) {
            filled = 1;
        }

        if(statBarImage != null) {
            // The bar is drawn as a left part up to splitWidth and a right-aligned part, so any
            // width reuses both ends of the image.
            if(Game.instance.screenWidth > 176) {
                g.setClip(x, y, splitWidth, statBarImage.getHeight() / 5);
                TextUtil.drawFrame(g, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() / 5, 0, x, y, 0);
                g.setClip(x + splitWidth, y, barWidth - splitWidth, statBarImage.getHeight() / 5);
                TextUtil.drawFrame(g, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() / 5, 0, x + barWidth, y, Graphics.TOP | Graphics.RIGHT);
                g.setClip(x, y, filled, statBarImage.getHeight() / 5);
                HudRenderer.drawFrame(g, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() / 5, barType, x, y, Graphics.TOP | Graphics.LEFT);
                if(filled > splitWidth) {
                    g.setClip(x + splitWidth, y, filled - splitWidth, statBarImage.getHeight() / 5);
                    HudRenderer.drawFrame(g, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() / 5, barType, x + barWidth, y, Graphics.TOP | Graphics.RIGHT);
                }
            }

            g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            if(GameConfig.debug) {
                g.setColor(16711680);
                g.drawRect(x, y, barWidth, barHeight);
            }
        }

        if(digitWidth * 3 >= Game.instance.screenWidth) {
            digitWidth = Game.instance.screenWidth / 3;
        }

        short centerX = (short)(x + barWidth / 2);

        int textOffset = 1;
        if(Game.instance.screenWidth == 176) {
            textOffset = 10;
        }

        // Shows current, a separator frame 11 and max around the bar's centre.
        TextUtil.drawNumber(g, current, centerX, y - textOffset, digits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
        TextUtil.drawFrame(g, digits, digitWidth, digitHeight, 11, centerX, y - textOffset, Graphics.TOP | Graphics.LEFT);
        TextUtil.drawNumber(g, max, centerX + digitWidth, y - textOffset, digits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws looping animations for every active buff at the feet and every active debuff 10 pixels
     * above the head.
     */
    private static void drawStatusIcons(Graphics g, BattleUnit unit) {
        if(unit.buffAnims == null) {
            unit.buffAnims = new Animation[BattleUnit.LAST_STATUS + 1];
        }

        if(unit.debuffAnims == null) {
            unit.debuffAnims = new Animation[BattleUnit.LAST_STATUS + 1];
        }

        for(int status = 0; status < unit.buffAnims.length; ++status) {
            if(unit.statuses != null && unit.buffValues != null && unit.statuses[status] > 0) {
                if(unit.buffAnims[status] == null) {
                    unit.buffAnims[status] = new Animation();
                    unit.buffAnims[status].load(new StringBuffer().append("/battle/buff").append(status).append(".av").toString(), "pics", 0);
                }

                if(unit.buffAnims[status] != null) {
                    unit.buffAnims[status].setPosition(unit.x, unit.y);
                    unit.buffAnims[status].paint(g);
                    if(Game.instance.frameCount % 2 == 0) {
                        unit.buffAnims[status].step(true);
                    }
                }
            }
        }

        for(int status = 0; status < unit.debuffAnims.length; ++status) {
            if(unit.debuffTurns != null && unit.debuffValues != null && unit.debuffTurns[status] > 0) {
                if(unit.debuffAnims[status] == null) {
                    unit.debuffAnims[status] = new Animation();
                    unit.debuffAnims[status].load(new StringBuffer().append("/battle/dbuff").append(status).append(".av").toString(), "pics", 0);
                }

                if(unit.debuffAnims[status] != null) {
                    unit.debuffAnims[status].setPosition(unit.x, unit.y - unit.height - 10);
                    unit.debuffAnims[status].paint(g);
                    if(Game.instance.frameCount % 2 == 0) {
                        unit.debuffAnims[status].step(true);
                    }
                }
            }
        }

    }


   /**
    * Fills the results once. After a victory heroes gain experience and levels, gold and drops are
    * rolled; after a defeat fixed lines are added. Artifacts gain spirit in both cases.
    */
   private void fillResults() {
      if (battleMode == 5) {
         if (Game.instance.scene.scriptRunner.skipFlag) {
            return;
         }

         Draw.baseValues = new int[this.playerUnits.length];
         Draw.targetGains = new int[this.playerUnits.length];
         Draw.effectDone = new boolean[this.playerUnits.length];

         for (byte u = 0; Draw.effectDone != null && u < Draw.effectDone.length; u++) {
            Draw.effectDone[u] = true;
         }

         Draw.currentGains = new int[this.playerUnits.length];
         Draw.riseOffsets = new short[this.playerUnits.length];
         if (Draw.riseIcon == null) {
            Draw.riseIcon = ImageLoader.load("/sys/arrow03.png", 0);
            Draw.gainEffects = new Animation[10];

            for (byte u = 0; u < Draw.gainEffects.length; u++) {
               Draw.gainEffects[u] = new Animation();
               Draw.gainEffects[u].load("/sys/levelup01.av", "/sys/pics", 0);
               Draw.gainEffects[u].hidden = true;
            }
         }

         this.levelChanges = new short[this.playerUnits.length][2];
         // The bonus percent adds the shop multiplier times 100 to talent and artifact bonuses:
         // multiplier 1 and 20 gives 120, turning 50 experience into 60.
         int expBonus = (ItemShop.expMultipliers[2] * 100) + Talent.sumMoneyExpBonus() + ArrowAssets.getBonus(13);
         for (byte u = 0; u < this.playerUnits.length; u++) {

            // Heroes gain only below the level cap or with it unlocked, and only alive unless a
            // feature allows it.
            if ((ItemShop.thirdUnlocked || this.playerUnits[u].stats[0] < ItemShop.defaultLevel) &&
                     (this.playerUnits[u].stats[3] > 0 || ItemShop.featureUnlocked)) {
               int gain = 0;

               for (byte k = 0; this.enemyUnits != null && k < this.enemyUnits.length; k++) {
                  int ratio = levelDiffPercent(this.playerUnits[u].stats[0], this.enemyUnits[k].monsterRecord.values[9]);
                  gain += this.enemyUnits[k].monsterRecord.values[7] * ratio / 100;
               }

               if (gain > 0) {
                  int bonus = gain * expBonus / 100;
                  this.playerUnits[u].stats[1] += bonus;
                  Draw.targetGains[u] = bonus;
                  if (Draw.gainEffects != null && Draw.gainEffects[u] != null) {
                     Draw.gainEffects[u].setFrame(0);
                     Draw.gainEffects[u].hidden = false;
                     Draw.effectDone[u] = false;
                  }
                  Draw.statAnimating = true;
                  short baseLevel = (short) this.playerUnits[u].stats[0];

                  this.levelChanges[u][0] = baseLevel;
                  // Level up as long as the experience covers the next level
                  SkillData.pendingMessage = null; // only skills learned by this level-up are announced
                  // Levels are added while experience covers the need: 150 with 60 needed at level
                  // 1 reaches level 2 with 90 left against 132.
                  while (this.playerUnits[u].stats[1] >= this.playerUnits[u].stats[2]) {
                     this.playerUnits[u].stats[0]++;
                     SkillData.refresh(this.playerUnits[u]);
                     BattleHelper.adjustStat(1, 1, 0);
                     this.playerUnits[u].stats[1] -= this.playerUnits[u].stats[2];
                     this.playerUnits[u].stats[2] = calcExpNeeded(this.playerUnits[u].stats[0]);
                  }

                  if (SkillData.pendingMessage != null && !SkillData.pendingMessage.equals(""))
                     Game.instance.showToast(SkillData.pendingMessage, true);
                  this.levelChanges[u][1] = (short) this.playerUnits[u].stats[0];
                  byte levelGain;
                  if ((levelGain = (byte) (this.playerUnits[u].stats[0] - baseLevel)) > 0) {
                     if (this.labels == null) {
                        this.labels = new String[this.playerUnits.length][];
                        this.lineIndex = new short[this.playerUnits.length];
                        this.lineStart = new long[this.playerUnits.length];
                     }

                     String levelText = ArrowAssets.describeLevelUp(this.playerUnits[u], levelGain);
                     this.labels[u] = TextUtil.wrapLines(levelText, "，", 100);
                  }

               }
            }

            // Active artifacts belonging to a hero gain 1 spirit and report a level-up.
            for (byte k = 0; k < Talent.artifacts.length; k++) {
               if (Talent.artifacts[k] != null && Talent.artifacts[k].active &&
                        Talent.artifacts[k].level < Talent.MAX_LEVEL && Talent.artifacts[k].id == this.playerUnits[u].unitId) {
                  Talent.artifacts[k].spirit++;
                  if (Talent.artifacts[k].levelUp()) {
                     this.resultText.addLine(
                              new StringBuffer().append(Talent.artifacts[k].name).append(" 升到 ").append(Talent.artifacts[k].level)
                                       .append("级").toString(), null, 16711680);
                  }
               }
            }

         }

         BattleHelper.refreshStats(this.playerUnits);
         int totalAtk = 0;
         short totalPower = 0;

         for (byte u = 0; u < this.playerUnits.length; u++) {
            for (byte k = 0; this.enemyUnits != null && k < this.enemyUnits.length; k++) {
               int ratio = levelDiffPercent(this.playerUnits[u].stats[0], this.enemyUnits[k].monsterRecord.values[9]);
               totalAtk += this.enemyUnits[k].monsterRecord.values[8] * ratio / 100;
               totalPower += ratio;
            }
         }

         // Gold is each enemy's record value 8 scaled by level percent, summed over heroes and
         // divided by the hero count: 2 heroes and value 100 at 100 percent give 100.
         int avgAtk = totalAtk / this.playerUnits.length;
         StringBuffer buffer = new StringBuffer();
         if (avgAtk > 0) {
            int bonusPct = Talent.sumMoneyExpBonus() + ArrowAssets.getBonus(15);
            int gold = avgAtk * (bonusPct + 100) / 100;
            if (bonusPct > 100) {
               buffer.append("银两+").append(gold).append("（").append(GameScene.formatVersion(bonusPct + 100)).append("倍）");
            } else {
               buffer.append("银两+").append(gold);
            }

            this.resultText.addLine(buffer.toString(), null, 16777215);
            BattleHelper.addMoney(gold);
         }

         ItemTable.load();
         // The average level percent serves as rank for drop rates.
         short avgPower = (short) (totalPower / (this.enemyUnits.length * this.playerUnits.length));
         boolean bagFullShown = false;

         for (byte k = 0; this.enemyUnits != null && k < this.enemyUnits.length; k++) {
            byte m = 0;

            // Equipment drops stop when the bag is full, with one message per fight; chances are
            // per mille.
            while (this.enemyUnits[k].monsterRecord.equipIds != null && m < this.enemyUnits[k].monsterRecord.equipIds.length) {
               if (BattleHelper.equipCount() >= BattleHelper.equipCap) {
                  if (!bagFullShown) {
                     this.resultText.addLine("包裹中装备格子不够，请及时清理", null, 16777215);
                  }

                  bagFullShown = true;
                  break;
               }

               boolean equipHit = false;
               if (this.enemyUnits[k].monsterRecord.equipChances != null &&
                        m < this.enemyUnits[k].monsterRecord.equipChances.length) {
                  short eqChance = this.enemyUnits[k].monsterRecord.equipChances[m];
                  int eqBase = scaleByRank(eqChance, avgPower);
                  int eqRate = eqBase + (eqBase * Talent.sumDropItemRate()) / 100;
                  if ((Math.abs(Game.random.nextInt()) % 1000) <= eqRate) {
                     equipHit = true;
                  } else {
                     equipHit = false;
                  }
               }

               short eqIdx;
               if (equipHit && (eqIdx = Equipment.indexOf(this.enemyUnits[k].monsterRecord.equipIds[m])) >= 0) {
                  int pct = HudRenderer.randomInRange(1, 1000);
                  if (ItemShop.pointBonus > 0) {
                     pct += 300;
                  }

                  int rank;
                  // Rank from a 1 to 1000 roll, plus 300 with the point bonus: with chances {60,
                  // 30, 10}, 700 gives rank 2, 950 rank 3, and rolls past 1000 rank 2.
                  if (pct <= Equipment.rankChances[0] * 10) {
                     rank = 1;
                  } else {
                     if (pct <= (Equipment.rankChances[0] + Equipment.rankChances[1]) * 10 ||
                              pct > (Equipment.rankChances[0] + Equipment.rankChances[1] +
                                       Equipment.rankChances[2]) * 10) {
                        rank = 2;
                     } else {
                        rank = 3;
                     }
                  }

                  String equipText = new StringBuffer().append(Equipment.names[eqIdx]).append("(")
                           .append(Equipment.rankNames[rank - 1]).append(")").toString();
                  BattleHelper.addEquip(this.enemyUnits[k].monsterRecord.equipIds[m], rank);
                  this.resultText.addLine(equipText, null, Equipment.rankColors[rank - 1]);
               }

               m++;
            }

            for (byte n = 0; this.enemyUnits[k].monsterRecord.itemIds != null && n < this.enemyUnits[k].monsterRecord.itemIds.length; n++) {
               short itemIdx;
               if ((itemIdx = ItemTable.indexOf(this.enemyUnits[k].monsterRecord.itemIds[n])) >= 0) {
                  boolean allowed = false;
                  // Type 4 items drop only toward active task goals; type 7 only when none are
                  // held.
                  if (ItemTable.types[itemIdx] == 4) {
                     for (byte s = 0; BattleHelper.tasks != null && s < BattleHelper.tasks.length; s++) {
                        int[][] pairs;
                        if (BattleHelper.tasks[s].state == 1 &&
                                 (pairs = ArrowAssets.getGoalPairs(BattleHelper.tasks[s].taskId, 2)) != null)
                           for (byte p = 0; p < pairs.length; p++) {
                              if (pairs[p][0] == this.enemyUnits[k].monsterRecord.itemIds[n] &&
                                       ItemTable.getCount(pairs[p][0]) < pairs[p][1])
                                 allowed = true;
                           }
                     }
                  } else {
                     if (ItemTable.types[itemIdx] != 7 ||
                              ItemTable.getCount(this.enemyUnits[k].monsterRecord.itemIds[n]) <= 0) {
                        allowed = true;
                     }
                  }

                  if (allowed) {
                     boolean itemHit = false;
                     if (this.enemyUnits[k].monsterRecord.itemChances != null &&
                              n < this.enemyUnits[k].monsterRecord.itemChances.length) {
                        short itemChance = this.enemyUnits[k].monsterRecord.itemChances[n];
                        int itemBase = scaleByRank(itemChance, avgPower);
                        int itemRate = itemBase + (itemBase * Talent.sumDropItemRate()) / 100;
                        if ((Math.abs(Game.random.nextInt()) % 1000) <= itemRate) {
                           itemHit = true;
                        } else {
                           itemHit = false;
                        }
                     }

                     // Drops need a free slot, except types 4 and 7.
                     if (itemHit && (ItemTable.usedSlots() < BattleHelper.itemCapacity ||
                              ItemTable.types[itemIdx] == 4 ||
                              ItemTable.types[itemIdx] == 7)) {
                        ItemTable.add(this.enemyUnits[k].monsterRecord.itemIds[n], 1);
                        this.resultText.addLine(
                                 new StringBuffer().append("获得").append(ItemTable.names[itemIdx]).toString(), null,
                                 16777215);
                     }
                  }
               }
            }
         }

      } else {
         this.resultText.addLine("战斗失败", null, 16777215);
         if (!fixedSpawn && !Game.instance.scene.scriptRunner.skipFlag)
            this.resultText.addLine("回程", null, 3618615);
      }

      // Each hero with a unitId above 0 gives its artifact 2 spirit.
      if (Talent.artifacts != null)
         for (byte u = 0; u < this.playerUnits.length; u++) {
            if (this.playerUnits[u].unitId > 0) {
               short artIdx = Talent.findIndex(this.playerUnits[u].unitId);

               Talent.artifacts[artIdx].spirit += 2;
               if (Talent.artifacts[artIdx].levelUp())
                  this.resultText.addLine(new StringBuffer().append(Talent.artifacts[artIdx].name)
                           .append(" 升到 ").append(Talent.artifacts[artIdx].level).append("级").toString(), null, 16711680);
            }
         }
      settleBar(this.resultText);
   }

   /**
    * Per-frame battle step: in phase 1 it handles revives and wipes and starts at most one turn,
    * then advances the action counters and paints the scene.
    */
   public final void paintBattle(Graphics graphics) {
      if (this.state == 1) {
         if (battleMode == 1) {
            int ended = 0;
            int aliveHp = 0;
            for (byte u = 0; u < this.playerUnits.length; u++) {
               if (this.playerUnits[u].stats[3] <= 0) {
                  this.playerUnits[u].stats[3] = 0;
                  short reviveRate;
                  int reviveRoll;
                  // A fallen hero gets a single talent revive roll, restoring full HP and MP.
                  if (!this.playerUnits[u].dead && (reviveRate = Talent.sumReviveRate(this.playerUnits[u].roleId)) > 0 &&
                           (reviveRoll = Math.abs(Game.random.nextInt()) % 100) <= reviveRate) {
                     this.playerUnits[u].stats[3] = this.playerUnits[u].maxHp();
                     this.playerUnits[u].stats[5] = this.playerUnits[u].maxMp();
                     Game.instance.showToast("神器复活人物", true);
                  }
               }
               this.playerUnits[u].dead = this.playerUnits[u].stats[3] <= 0; // one revive roll for each fall
               aliveHp += this.playerUnits[u].stats[3];
            }

            // A hero wipe ends scripted fights through the script, otherwise enters phase 6.
            if (aliveHp <= 0) {
               if (Game.instance.scene.scriptRunner.hasCamera) {
                  Game.instance.scene.scriptRunner.battleResult = -1;
                  Game.instance.scene.endFight();
                  Game.instance.scene.scriptRunner.next(0);
               } else {
                  revivePrompted = false;
                  battleMode = 6;
                  ended = 1;
                  clearUnitRefs();
                  Main.instance.playMusic(BattleHelper.loseMusic, 1, GameConfig.volume);
               }
            }

            int totalEnemyHp = 0;
            for (byte k = 0; k < this.enemyUnits.length; k++) {
               totalEnemyHp += this.enemyUnits[k].monsterRecord.values[0];
            }

            // An enemy wipe enters phase 5 and plays the victory music.
            if (totalEnemyHp <= 0) {
               levelCapChecked = false;
               battleMode = 5;
               ended = 1;
               for (byte u = 0; u < this.playerUnits.length; u++) {
                  if (this.levelChanges != null && this.levelChanges[u] != null && this.levelChanges[u][1] > this.levelChanges[u][0])
                     leveledUp = true;
               }
               Main.instance.playMusic(BattleHelper.winMusic, 1, GameConfig.volume);
            }

            // Player units take the first slots, enemy units the ones after them
            for (byte u = 0; ended == 0
                     && u < this.playerUnits.length + this.enemyUnits.length; u++) {
               // Heroes occupy the first slots, enemies the rest.
               if (u < this.playerUnits.length) {
                  this.currentUnit = null;
                  if (this.playerUnits[u].stats[3] > 0) {
                     if (this.playerUnits[u].startTime == 0L) {
                        this.playerUnits[u].startTime = System.currentTimeMillis();
                        this.playerUnits[u].duration = computeDelay(this.playerUnits[u].getSpeed());
                     }
                     // Elapsed time adds baseDelay to the time since the gauge started.
                     this.playerUnits[u].elapsed = this.playerUnits[u].baseDelay + (int) (System.currentTimeMillis() - this.playerUnits[u].startTime);
                     if (this.playerUnits[u].elapsed >= this.playerUnits[u].duration) {
                        this.playerUnits[u].elapsed = this.playerUnits[u].duration;
                        resetTimers();
                        if (!this.playerUnits[u].actedFlag) {
                           if (applyEffects(this.playerUnits[u], true)) {
                              this.playerUnits[u].actedFlag = true;
                              break;
                           }
                        } else {
                           this.playerUnits[u].actedFlag = false;
                        }
                        // Frozen heroes lose the turn with a message.
                        if (this.playerUnits[u].debuffTurns == null || this.playerUnits[u].debuffTurns != null && this.playerUnits[u].debuffTurns[BattleUnit.STATUS_FREEZE] <= 0) {
                           this.activeUnit = this.playerUnits[u];
                           this.focusUnit = this.activeUnit;
                           if (this.activeUnit.debuffTurns != null && this.activeUnit.debuffTurns[BattleUnit.STATUS_SEAL] > 0) {
                              this.activeUnit.action = 6;
                              this.activeUnit.actionStep = 0;
                              loadActionData();
                           } else if (autoBattle) {
                              chooseAction();
                           } else {
                              selectedCommand = this.activeUnit.lastCommand;
                              // Order the command icons starting from the unit's body type
                              if (selectedCommand == 1) {
                                 // The rotation puts the last command first: command 3 gives {3,
                                 // 4, 5, 6, 1, 2}; other values keep the previous order.
                                 this.fileIndices = new byte[]{1, 2, 3, 4, 5, 6};
                              } else if (selectedCommand == 6) {
                                 this.fileIndices = new byte[]{6, 1, 2, 3, 4, 5};
                              } else if (selectedCommand == 3) {
                                 this.fileIndices = new byte[]{3, 4, 5, 6, 1, 2};
                              } else if (selectedCommand == 5) {
                                 this.fileIndices = new byte[]{5, 6, 1, 2, 3, 4};
                              } else if (selectedCommand == 2) {
                                 this.fileIndices = new byte[]{2, 3, 4, 5, 6, 1};
                              } else if (selectedCommand == 4) {
                                 this.fileIndices = new byte[]{4, 5, 6, 1, 2, 3};
                              }

                              this.animFrames = new String[12];
                              this.animFrames[0] = new StringBuffer().append("240btmss0").append(this.fileIndices[0]).append(".png").toString();
                              this.animFrames[1] = new StringBuffer().append("240btmss0").append(this.fileIndices[5]).append(".png").toString();
                              this.animFrames[2] = new StringBuffer().append("240btmss0").append(this.fileIndices[1]).append(".png").toString();
                              this.animFrames[3] = new StringBuffer().append("240btmss0").append(this.fileIndices[4]).append(".png").toString();
                              this.animFrames[4] = new StringBuffer().append("240btmss0").append(this.fileIndices[2]).append(".png").toString();
                              this.animFrames[5] = new StringBuffer().append("240btmss0").append(this.fileIndices[3]).append(".png").toString();
                              this.animFrames[6] = new StringBuffer().append("240btms0").append(this.fileIndices[3]).append(".png").toString();
                              this.animFrames[7] = new StringBuffer().append("240btms0").append(this.fileIndices[0]).append(".png").toString();
                              this.animFrames[8] = new StringBuffer().append("240btms0").append(this.fileIndices[5]).append(".png").toString();
                              this.animFrames[9] = new StringBuffer().append("240btms0").append(this.fileIndices[1]).append(".png").toString();
                              this.animFrames[10] = "menuy02.png";
                              this.animFrames[11] = "240btmf01.png";

                              selectedCommand = this.fileIndices[0];
                              battleMode = 2;
                              commandStep = 0;

                              if (Game.instance.scene.scriptRunner.waiting)
                                 Game.instance.scene.scriptRunner.next(0);
                           }
                        } else {
                           this.playerUnits[u].startTime = 0L;
                           BattleUnit unit = this.playerUnits[u];
                           unit.elapsed = 0;
                           unit.baseDelay = 0;
                           unit.duration = 0;
                           Game.instance.showToast(new StringBuffer().append(this.playerUnits[u].name).append("停止行动").toString(), true);
                        }
                        // Stun and seal count down as the turn starts.
                        tickStatus(this.playerUnits[u]);
                        break;
                     }
                  }
               } else {
                  this.activeUnit = null;
                  int en = u - this.playerUnits.length;
                  if (this.enemyUnits[en].monsterRecord.values[0] > 0) {
                     if (this.enemyUnits[en].startTime == 0L) {
                        this.enemyUnits[en].startTime = System.currentTimeMillis();
                        this.enemyUnits[en].duration = computeDelay(this.enemyUnits[en].getSpeed());
                     }

                     this.enemyUnits[en].elapsed = this.enemyUnits[en].baseDelay + (int) (System.currentTimeMillis() - this.enemyUnits[en].startTime);
                     if (this.enemyUnits[en].elapsed >= this.enemyUnits[en].duration) {
                        this.enemyUnits[en].elapsed = this.enemyUnits[en].duration;
                        resetTimers();
                        if (!this.enemyUnits[en].actedFlag) {
                           if (applyEffects(this.enemyUnits[en], false)) {
                              this.enemyUnits[en].actedFlag = true;
                              break;
                           }
                        } else {
                           this.enemyUnits[en].actedFlag = false;
                        }

                        if (this.enemyUnits[en].debuffTurns == null || this.enemyUnits[en].debuffTurns != null && this.enemyUnits[en].debuffTurns[BattleUnit.STATUS_FREEZE] <= 0) {
                           this.currentUnit = this.enemyUnits[en];
                           if (this.currentUnit.debuffTurns != null && this.currentUnit.debuffTurns[BattleUnit.STATUS_SEAL] > 0) {
                              this.currentUnit.action = 6;
                           } else {
                              // Pick a random target, falling back to the first living player unit
                              byte target = (byte) (Math
                                    .abs(Game.random.nextInt()) % this.playerUnits.length);
                              // A fallen random target falls back to the first living hero.
                              if (this.playerUnits[target].stats[3] <= 0) {
                                 for (byte t = 0; t < this.playerUnits.length; t++) {
                                    if (this.playerUnits[t].stats[3] > 0) {
                                       target = t;
                                       break;
                                    }
                                 }
                              }
                              boolean useSkill = true;
                              // Charm blocks skills; a skill row is [id, percent] and needs enough
                              // MP.
                              if (this.currentUnit.monsterRecord.skillChances != null &&
                                        (this.currentUnit.debuffTurns == null || this.currentUnit.debuffTurns != null &&
                                                 this.currentUnit.debuffTurns[BattleUnit.STATUS_CHARMED] <= 0)) {
                                 byte skillSlot = (byte) (Math
                                          .abs(Game.random.nextInt()) % this.currentUnit.monsterRecord.skillChances.length);
                                 if ((byte) (Math.abs(Game.random.nextInt()) % 100) <= this.currentUnit.monsterRecord.skillChances[skillSlot][1]) {
                                    short skillId = this.currentUnit.monsterRecord.skillChances[skillSlot][0];
                                    short skillIdx;
                                    if ((skillIdx = SkillData.indexOf(skillId)) >= 0 &&
                                             this.currentUnit.monsterRecord.values[2] >= SkillData.mpCosts[skillIdx][0]) {
                                       useSkill = false;
                                       this.currentUnit.action = 1;
                                       this.currentUnit.skillId = (byte) this.currentUnit.monsterRecord.skillChances[skillSlot][0];
                                       if (SkillData.getInfo(skillId)[0] == 1)
                                          if (SkillData.targetTypes[skillIdx] == 1) {
                                             this.currentUnit.targetIds = new byte[1];
                                             this.currentUnit.targetIds[0] = target;
                                          } else {
                                             this.currentUnit.targetIds = getActiveHeroIds();
                                          }
                                    }
                                 }
                              }

                              if (useSkill) {
                                 this.currentUnit.action = 0;
                                 this.currentUnit.targetIds = new byte[1];
                                 this.currentUnit.targetIds[0] = target;
                              }
                           }

                           // Enemy turns enter phase 4 after applyActionState.
                           resetTimers();
                           this.currentUnit = this.enemyUnits[en];
                           applyActionState(this.enemyUnits[en]);
                           battleMode = 4;
                           this.actionPending = true;
                        } else {
                           this.enemyUnits[en].startTime = 0L;
                           BattleUnit unit = this.enemyUnits[en];
                           this.enemyUnits[en].elapsed = 0;
                           unit.baseDelay = 0;
                           unit.duration = 0;
                           Game.instance.showToast(
                                 new StringBuffer().append(this.enemyUnits[en].name).append("停止行动").toString(),
                                 true);
                        }
                        tickStatus(this.enemyUnits[en]);

                        break;
                     }
                  }
               }
            }
         }
      }

      // Counters advance only while an action plays and no flash runs.
      if (this.actionPending && !this.flashPlaying) {
         this.actionFrame++;
         if (this.effectAnims != null)
            this.effectFrame++;
         this.enemyFrame++;
      }

      if (battleMode == 11 && this.screenSkillActive)
         this.animStep++;
      paintScene(graphics);
   }

    /** The command panel: the wheel frame around the acting hero's command icons, then the bottom text bar. */
    private void drawCommandPanel(Graphics g) {
        // The wheel frame steps every frame, only in command step 0.
        if (battleMode == 2 && commandStep == 0 && this.currentAnimation != null) {
            this.currentAnimation.setPosition(Game.instance.screenWidth / 2, Game.instance.screenHeight / 2 - 15);
            this.currentAnimation.paint(g);
            this.currentAnimation.step(true);
        }
        drawMessage(g);
    }

    /** Marks an enemy that the acting hero's command is aimed at. */
    private void drawCommandMarker(Graphics g, BattleUnit unit) {
        // Only in target step 2; enemy i matches id i + 10.
        if (battleMode != 2 || commandStep != 2 || this.auraAnim == null || this.activeUnit == null
                || this.activeUnit.targetIds == null) {
            return;
        }
        for (byte i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] == unit && TextUtil.contains(this.activeUnit.targetIds, i + 10)) {
                this.auraAnim.setPosition(unit.x, unit.y);
                this.auraAnim.paint(g);
                this.auraAnim.step(true);
            }
        }
    }
}
