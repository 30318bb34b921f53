import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private LoadingScreen loadingScreen;
    byte state;
    BattleMenu battleMenu;
    private Image background;
    private Image backgroundImage;
    private Animation[] effectSprites;
    private Image[] icons;
    private static Image cursorImage;
    BattleUnit[] enemyUnits;
    private boolean active2 = false;
    private byte cursorIndex;
    private BattleUnit currentUnit;
    byte phase;
    boolean autoBattle;
    BattleUnit[] playerUnits;
    BattleUnit activeUnit;
    private BattleUnit focusUnit;
    short[] coords;
    private BattleEntry[] entries;
    boolean finished;
    private boolean needRepaint;
    private BattleEffect[] damageEffects;
    private boolean paused;
    private Image hudImage;
    private Animation currentAnimation;
    private Animation auraAnim;
    private String autoText;
    private Image bannerImage;
    BattleRules battleRules;
    private Image bannerImage2;
    private Image barImage;
    private Image barImage2;
    private int turnCounter;
    private String[][] labels;
    private short[] levels;
    private long[] seeds;
    private Animation[][] animGrid;
    private Image frameImage;
    private Animation hitSprite;
    boolean hasSpecial = false;
    private short[][] actionTable;
    static byte battleMode;
    static byte cooldown;
    private boolean hasBoss;
    private boolean dialogOpen;
    private Image cornerImage;
    private boolean busyFlag;
    private byte cursorX;
    private String[] animFrames;
    private byte[] fileIndices = {1, 2, 3, 4, 5, 6};
    static byte battleSpeed = 1;
    static int bonusLevel;
    private boolean loaded;
    private long startTime;
    private Image overlayImage;
    private Image battleBgBottom;
    private Image leftIcon;
    static boolean musicOn = true;
    private Image rightIcon;
    private Image arrowImage;
    private Image headStatsBg;
    private Image barBg;
    private byte cursorY;
    private short[][][] atkedData;
    private short[][][] attackFrames;
    private byte[] backTriggers;
    private byte[] backTriggerDone;
    private byte[] backStepFlags;
    private byte animStep;
    private short selectedIndex = -1;
    private short[][][] frames;
    private short[][][] backSteps;
    private byte[] animCounts;
    private byte[] loopFlags;
    private byte[] animIndices;
    private Animation[] hitEffects;
    private byte groupIndex;
    private short focusIndex = -1;
    private boolean moved;
    private Animation cursorAnim;
    private short[][] attackTable;
    private short[][] animCounters;
    private byte scrollSpeed;
    private byte bobOffset;
    private Animation effectAnim;
    private short effectRow = -1;
    private BattleEffect[] effects;
    private BattleEffect[] effectNumbers;
    private boolean visible;
    private Animation[] effectAnims;
    static int frameCounter;
    static Image blackBackground;
    private Image overlay;
    boolean active3;
    private short[][] hitSteps;
    private short[][] hitSteps2;
    private Animation effectSprite;
    private byte charIndex;
    private boolean shouldClose;
    private static Image barBgImage;

    public final void initialize (
				 ) {
        loadingScreen = new LoadingScreen ( );
        state = 0;
        loadingScreen.start( );
    }

    private boolean loadBattle()
    {
        try {
            if (Config.profileMemory) {
                MemoryMonitor.check();
                ImageLoader.releaseAll();
            }
            if (Config.gcPause) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
            }
            BattleScreen self = this;
            int fileType = 1;
            int effectType = -1;
            BattleScreen self1 = this;
            fileIndices = null;
            self1.fileIndices = new byte[] {
                    1, 2, 3, 4, 5, 6
            };
            self1.animFrames = new String[12];
            self1.animFrames[0] = "240btmss0" + self1.fileIndices[0] + ".png";
            self1.animFrames[1] = "240btmss0" + self1.fileIndices[5] + ".png";
            self1.animFrames[2] = "240btmss0" + self1.fileIndices[1] + ".png";
            self1.animFrames[3] = "240btmss0" + self1.fileIndices[4] + ".png";
            self1.animFrames[4] = "240btmss0" + self1.fileIndices[2] + ".png";
            self1.animFrames[5] = "240btmss0" + self1.fileIndices[3] + ".png";
            self1.animFrames[6] = "240btms0" + self1.fileIndices[3] + ".png";
            self1.animFrames[7] = "240btms0" + self1.fileIndices[0] + ".png";
            self1.animFrames[8] = "240btms0" + self1.fileIndices[5] + ".png";
            self1.animFrames[9] = "240btms0" + self1.fileIndices[1] + ".png";
            self1.animFrames[10] = "menuy02.png";
            self1.animFrames[11] = "240btmf01.png";
            battleSpeed = self1.fileIndices[0];
            HudRenderer.loadDigitImages(2);
            HudRenderer.loadDigitImages(3);
            HudRenderer.loadDigitImages(4);
            if (self.cornerImage == null) {
                self.cornerImage = ImageLoader.load("/battle/240btfr04.png", 0);
            }
            if (self.hudImage == null) {
                self.hudImage = ImageLoader.load("/battle/240btfr03.png", 0);
                ImageLoader.load("/battle/240btfr01.png", 0);
                self.currentAnimation = new Animation();
                self.currentAnimation.load("/battle/btmenufr01.av", "/battle/pics/", 0);
                self.auraAnim = new Animation();
                self.auraAnim.load("/battle/btmenufr01b.av", "/battle/pics/", 0);
            }
            HudRenderer.loadDigitImages(5);
            HudRenderer.loadDigitImages(6);
            HudRenderer.loadDigitImages(7);
            HudRenderer.loadDigitImages(9);
            loadingScreen.progress = 20;
            if (
        				Game.screenSize.scene.bgmName != null &&
                    ! Game.screenSize.scene.bgmName.equals (
                                "")
            ) {
                if (
        					Game.screenSize.scene.bgmName.endsWith (
                                    ".map")
                ) {
                    background = TextUtil.loadMap (
        									Game.screenSize.scene.bgmName );
                } else {
                    background = ImageLoader.load (
                                     "/bmap/background.jpg", 0);
                    if (background == null) {
                        background = ImageLoader.load (
                                         "/bmap/background.png", 0);
                    }
                }
            }
            if ( Game.screenSize.scene.eventNames != null ) {
                if (
                        Game.screenSize.scene.eventNames[0].endsWith (
                            ".av"
                        )
                ) {
                    effectSprites = new Animation [
                                                Game.screenSize.scene.eventNames.length];
                    for (
                        int i = 0;
                        i < Game.screenSize.scene.eventNames.length;
                        i++
                    ) {
                        effectSprites[i] = new Animation ( );
                        effectSprites[i].load (
        								Game.screenSize.scene.eventNames[i], 0 );
                        effectSprites[i].setPosition (
        									Game.screenSize.scene.eventPositions[i][0],
        									Game.screenSize.scene.eventPositions[i][1] );
                        effectSprites[i].visible = true;
                    }
                } else {
                    icons = new Image [
                                              Game.screenSize.scene.eventNames.length];
                    for (
                        int i = 0;
                        i < Game.screenSize.scene.eventNames.length;
                        i++
                    ) {
                        icons[i] = ImageLoader.load (
        								Game.screenSize.scene.eventNames[i], 0 );
                    }
                }
            }
            loadingScreen.progress = 30;
            cursorImage = ImageLoader.load (
        					"/battle/240btsa01.png", 0 );

            String defaultBattleText = TextUtil.readText (
                                           "/data/bpos.txt");
            String str = TextUtil.section (
        						defaultBattleText, "team:", "teamEnd");
            String str2 = TextUtil.section (
        						defaultBattleText, "enemy:", "enemyEnd");
            short[] xPos = new short[playerUnits.length];
            short[] yPos = new short[playerUnits.length];
            if (playerUnits.length
                        == 1
            ) {
                String str4 = TextUtil.section (
        							str, "amount1:",
        							"amount1End" );
                xPos[0] = TextUtil.parseShort (
                              str4, "x");
                yPos[0] = TextUtil.parseShort (
                              str4, "y");
            } else
            if (playerUnits.length == 2) {
                String str5 = TextUtil.section (
                                  str, "amount2:",
                                  "amount2End");
                xPos = TextUtil.parseShortArray (
                           str5, "x"
                       );
                yPos = TextUtil.parseShortArray (
                           str5, "y"
                       );
            } else
            if (playerUnits.length == 3) {
                String str6 = TextUtil.section (
                                  str, "amount3:",
                                  "amount3End");
                xPos = TextUtil.parseShortArray (
                           str6, "x"
                       );
                yPos = TextUtil.parseShortArray (
                           str6, "y");
            }

            if ( coords == null ) {
                byte sceneLevel = 1;
                if (
        					Game.screenSize.height >= 240
                ) {
                    sceneLevel = 3;
                } else
                if (
        						Game.screenSize.height >= 204
                ) {
                    sceneLevel = 2;
                }
                if (
        					Game.screenSize.scene.sceneLevel > 0
                ) {
                    sceneLevel = Game.screenSize.scene.sceneLevel;
                }
                short[] enemyIds = null;
                short[] enemyProbs = null;
                if (
        					Game.screenSize.scene.playerActor != null
                ) {
                    enemyIds = Game.screenSize.scene.playerActor.spawnIds;
                    enemyProbs = Game.screenSize.scene.playerActor.spawnRates;
                } else {
                    byte idx = Game.screenSize.scene.targetIndex;
                    if (
        							Game.screenSize.scene.blockAreas != null &&
        							Game.screenSize.scene.blockAreas[idx] != null
                    ) {
                        enemyIds = Game.screenSize.scene.triggerAreas[idx];
                        enemyProbs = Game.screenSize.scene.zoneAreas[idx];
                    }
                }
                // Roll how many enemies join, up to the scene level
                int rand1 = Math.abs (
        							Game.random.nextInt ( ) ) %
        							100;
                if (
        					rand1 <= 80
                ) {
                    if (
        						rand1 > 40
                    ) {
                        if (
        							sceneLevel > 1
                        ) {
                            phase = (byte) (sceneLevel - 1);
                        } else {
                            phase = sceneLevel;
                        }
                    } else
                    if (
        						rand1 > 10
                    ) {
                        if (
        							sceneLevel > 2
                        ) {
                            phase = (byte) (sceneLevel - 2);
                        } else {
                            phase = sceneLevel;
                        }
                    } else {
                        phase = sceneLevel;
                    }
                } else {
                    phase = sceneLevel;
                }
                if (
        					Config.debugBattle
                ) {
                    phase = BattleHelper.forcedCount;
                }
                if (
        					enemyIds!= null
                ) {
                    if (
        						enemyProbs!= null
                    ) {
                        short[] tempIds = null;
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
                                tempIds = TextUtil.appendShort (
        												tempIds, enemyIds[i] );
                            }
                        }
                        if (
        							tempIds != null
                        ) {
                            // Pad or trim the rolled list with ids taken from the end of the pool
                            int countDiff;
                            if (
                                    ( countDiff =
                                            tempIds.length - phase ) < 0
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
                                        tempIds = TextUtil.appendShort (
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
                                for (
                                    byte i = 0;
                                    i < Math.abs (
        										countDiff );
                                    i++
                                ) {
                                    if (
        										enemyIds.length - 1 - i >= 0 &&
        										enemyIds.length - 1 - i < enemyIds.length
                                    ) {
                                        tempIds = TextUtil.insertShort (
                                                      tempIds,
                                                      enemyIds[
                                                          enemyIds.
        									length - 1 - i] );
                                    }
                                }
                            }
                            coords = tempIds;
                            phase = (byte) coords.length;
                        }
                    }
                    if (
        						coords == null
                    ) {
                        for (
                            byte i = 0;
                            i < phase;
                            i++
                        ) {
                            byte idx = (byte) (
                            Math.abs (

        												Game.random.nextInt ( ) ) % enemyIds.length);
                            coords = TextUtil.appendShort (
        											coords, enemyIds[idx] );
                        }
                    }
                }
            } else {
                phase = (byte) coords.length;
            }
            short[] xPos2 = null;
            short[] yPos2 = null;
            if (
        				phase == 1
            ) {
                String enemySection = TextUtil.section (
        								str2, "amount1:",
        								"amount1End" );
                xPos2 = TextUtil.parseShortArray (
                            enemySection, "x");
                yPos2 = TextUtil.parseShortArray (
                            enemySection, "y");
            } else
            if (
        				phase == 2
            ) {
                String enemySection = TextUtil.section (
        								str2, "amount2:", "amount2End");
                xPos2 = TextUtil.parseShortArray (
                            enemySection, "x");
                yPos2 = TextUtil.parseShortArray (
                            enemySection, "y");
            } else
            if (
        				phase == 3
            ) {
                String enemySection = TextUtil.section (
        								str2, "amount3:",
        								"amount3End" );
                xPos2 = TextUtil.parseShortArray (
                            enemySection, "x");
                yPos2 = TextUtil.parseShortArray (
                            enemySection, "y");
            } else
            if (
        				phase == 4
            ) {
                String enemySection = TextUtil.section (
        								str2, "amount4:",
        								"amount4End" );
                xPos2 = TextUtil.parseShortArray (
                            enemySection, "x");
                yPos2 = TextUtil.parseShortArray (
                            enemySection, "y");
            } else
            if (
        				phase == 5
            ) {
                String enemySection = TextUtil.section (
        								str2, "amount5:", "amount5End" );
                xPos2 = TextUtil.parseShortArray (
                            enemySection, "x");
                yPos2 = TextUtil.parseShortArray (
                            enemySection, "y");
            }
            loadingScreen.progress = 40;
            Checkpoint.reset ( );
            enemyUnits = new BattleUnit [
                                         coords.length];
            loadingScreen.progress = 50;
            byte index = 0;
            try {
                for (
                    ; index < coords.length;
                    index++
                ) {
                    enemyUnits[index] = null;
                    short checkpointIndex;
                    if (
        					(
        								checkpointIndex =
        										Checkpoint.findIndex (
        												coords[index]
        										)
        		)
                                    >= 0
                    ) {
                        String avPath = "/enemy/" +
                                        Checkpoint.names[
                                            checkpointIndex];
                        if (
        						avPath.endsWith (
                                    ".av" )
                        ) {
                            enemyUnits[index] = new BattleUnit ( );
                            enemyUnits[index].type = 1;
                            enemyUnits[index].anim = new Animation ( );
                            enemyUnits[index].anim.load (
        									avPath, "pics", 0 );
                            int rand = Math.abs (
        										Game.random.nextInt ( ) ) %
                                       enemyUnits[index].anim.frameCount ( );
                            enemyUnits[index].setFrame (
        									rand );
                            enemyUnits[index].initStats ( );
                            enemyUnits[index].unitId =
        									coords[index];
                            short[] frameData;
                            if (
        							(
        											frameData =
        													enemyUnits[index].
        															anim.getFrame (
        													0,
        													2) ) != null
                            ) {
                                enemyUnits[index].frameWidth = frameData[
                                        2];
                                enemyUnits[index].frameHeight = frameData[
                                                3];
                            }
                        }
                        ( (BattleUnit) enemyUnits [index]).kind = Checkpoint.kinds[
                                                		   checkpointIndex];
                        enemyUnits[index].checkpoint = new Checkpoint (
        									coords[index], avPath );
                        enemyUnits[index].x = xPos2[index];
                        enemyUnits[index].y = yPos2[index];
                        enemyUnits[index].alive = true;
                        enemyUnits[index].faceImage =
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
            ImageLoader.load (
        				"/battle/240head00.png", 0 );
            for (
                byte i = 0;
                i < playerUnits.length;
                i++
            ) {
                playerUnits[i].headImage = ImageLoader.load (
                                               "/battle/240head0" +
        								playerUnits[i].unitId + "s.png", 0 );
                playerUnits[i].faceImage = ImageLoader.load (
                                               "/face/240head0" +
                                               playerUnits[i].unitId +
                                               "t.png", 0 );
                playerUnits[i].type = 1;
                playerUnits[i].anim = new Animation ( );
                String avPath = playerUnits[i].animPath;
                playerUnits[i].anim.load (
        							avPath, "pics", 0 );
                playerUnits[i].anim.setFrame (0);
                playerUnits[i].x = xPos[i];
                playerUnits[i].y = yPos[i];
                BattleUnit unit = playerUnits[i];
                playerUnits[i].facing = 0;
                unit.flip = 0;
                playerUnits[i].alive = true;
                Vector vector = new Vector (
                );
                playerUnits[i].activeSkills = null;
                for (
                    byte k = 0; playerUnits[i].equippedSkills != null &&
                    k < playerUnits[i].equippedSkills.length; k++
                ) {
                    short skillIndex;
                    if (
                            (
        										skillIndex =
        												SkillData.find (
        														playerUnits[i].equippedSkills[k].id
        												)
        				)
                                            >= 0 &&
                            SkillData.types[skillIndex] == 1
        						&&
                            playerUnits[i].equippedSkills[k].level > 0
                    ) {
                        vector.addElement (
                            playerUnits[i].equippedSkills[k] );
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
                if (
        					playerUnits[i].role == 1
                ) {
                    playerUnits[i].actionTargets = new byte[] {
                                                                                        10};
                } else
                if (
        					playerUnits[i].role == 2
                ) {
                    if (
        						playerUnits[i].partner != null
                    ) {
                        if (
        							SkillData.
        							targetsOf (
        									playerUnits[i].partner.
        									id
        							)[0] == 1
                        ) {
                            playerUnits[i].partner.targets =
        									new byte[] {10};
                        } else
                        if (
        							SkillData.
        							targetsOf (
        									playerUnits[i].partner.
        									id
        							)[0] == 2
        							&&
        							playerUnits[i].partner.
        							mode == 1
                        ) {
                            for (
                                int k = 0;
                                k < playerUnits[i].partner.targets.length;
                                k++
                            ) {
                                if (
                                                playerUnits.length <
                                                playerUnits[i].partner.targets[
                                               k]
        							) {
                                    playerUnits[i].partner.targets =
        									new byte[] {0};
                                }
                            }
                        }
                    }
                } else {
                    playerUnits[i].actionTargets = new byte[] {
                            0};
                }
            }
            activeUnit = playerUnits[0];
            focusUnit = activeUnit;
            loadingScreen.progress = 90;
            autoBattle = false;
            Checkpoint.clearAll ( );
            battleMode = 1;
            Main.musicPlayer.playMusic (
        				BattleHelper.battleMusic, -1, Config.loopMusic );
            loadingScreen.progress = 100;
            if (
                    Config.profileMemory
            ) {
                MemoryMonitor.check ( );
                ImageLoader.releaseAll ( );
            }
            return true;
        } catch (
            Exception e ) {
            return false;
        }
    }

    public final void releaseUnits (
				   ) {
        active2 = false;
        for (
            byte i = 0; playerUnits!= null && i < playerUnits.length; i++
        ) {
            playerUnits[i].anim = null;
            playerUnits[i].pose = 0;
            playerUnits[i].actionTargets = null;
            playerUnits[i].direction = 1;
            playerUnits[i].hitFlag = 0;
            playerUnits[i].stunned = 0;
            playerUnits[i].activeSkills = null;
            BattleUnit unit = playerUnits[i];
            playerUnits[i].facing = 0;
            unit.flip = 0;
            playerUnits[i].ready = 0;
            playerUnits[i].startTime = 0L;
            BattleUnit unit2 = playerUnits[i];
            BattleUnit unit3 = playerUnits[i];
            playerUnits[i].actionCount = 0;
            unit3.turnCount = 0;
            unit2.lastTurn = 0;
            playerUnits[i].dead = false;
            playerUnits[i].deathEffect = null;
            playerUnits[i].guarded = false;
            playerUnits[i].statusList = null;
            playerUnits[i].charged = false;
            BattleUnit unit4 = playerUnits[i];
            playerUnits[i].faceImage = null;
            unit4.headImage = null;
            BattleUnit unit5 = playerUnits[i];
            playerUnits[i].buffValues = null;
            unit5.buffTurns = null;
            BattleUnit unit6 = playerUnits[i];
            playerUnits[i].debuffTurns = null;
            unit6.debuffValues = null;
            playerUnits[i].coords = null;
        }
        playerUnits = null;
        enemyUnits = null;
        Game.screenSize.scene.tradeMenu = null;
        if (
        		Config.profileMemory
        ) {
            HudRenderer.releaseDigitImages ( );
            ImageLoader.releaseAll ( );
        }
        if (
        		Config.gcPause
        ) {
            try {
                System.gc ( );
                Thread.sleep (
                    200L);
            } catch (
                InterruptedException localInterruptedException)
								{
            }
        }
    }

    private boolean applyEffects (
            BattleUnit unit, boolean instant) {
        if (
           instant
        ) {
            int hpRegen =
            Talent.sumHpRegen (
            unit ) * unit.maxHp ( ) / 100;
            int mpRegen =
            Talent.sumMpRegen (
            unit ) * unit.maxMp ( ) / 100;
            if (
        hpRegen > 0
            ) {
                unit.stats[3] =
                clipBar (
                unit.stats[3],
                unit.maxHp ( ), hpRegen
                );
                damageEffects =
                BattleEffect.append (
                damageEffects,new BattleEffect (
                hpRegen, 1, 1, unit.x,
                unit.y - unit.frameHeight, instant)
                );
            }
            if (
        mpRegen > 0
            ) {
                unit.stats[5] =
                clipBar (
                unit.stats[5],
                unit.maxMp ( ), mpRegen
                );
                damageEffects =
                BattleEffect.append (
                	damageEffects,
                	new BattleEffect (
                				mpRegen, 1, 3,
                				unit.x,
                				unit.y - unit.frameHeight, instant
                	)
                );
            }
        }
        boolean flag = false;
        for (
            byte id = 0; id < BattleUnit.STATUS_LAST + 1;
            id++
        ) {
            if (
        			id == BattleUnit.STATUS_STUN
        			||
        			id == BattleUnit.STATUS_LAST
        			||
        			id == BattleUnit.STATUS_SEAL
            ) {
                continue;
            }

            if (
        			id == 0
        			||
        			id == 1
        			||
        			id == BattleUnit.STATUS_POISON
            ) {
                int buffDelta = 0;
                if (
        				unit.buffTurns == null ||
                    unit.buffValues == null ||
                    unit.buffTurns[id] <= 0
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
                        if (
        						id == 0
        						||
        						id == BattleUnit.STATUS_POISON
                        ) {
                            unit.stats[3] =
                            clipBar (
                            unit.stats[3],
                            unit.maxHp ( ), buffDelta
                            );
                        } else
                        if (
        							id == 1
                        ) {
                            effectIndex = 3;
                            unit.stats[5] =
                            clipBar (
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
                            unit.checkpoint.values[0] =
                            clipBar (
                            unit.checkpoint.values[0],
                            unit.checkpoint.values[1], buffDelta
                            );
                        } else
                        if (
        							id == 1
                        ) {
                            effectIndex = 3;
                            unit.checkpoint.values[2] =
                            clipBar (
                            unit.checkpoint.values[2],
                            unit.checkpoint.values[3], buffDelta
                            );
                        }
                    }
                    short effectX = unit.x;
                    int effectY = unit.y - unit.frameHeight;
                    if (
        					id == 1
                    ) {
                        effectY += 5;
                    }
                    battleMode = 12;
                    effectNumbers =
                    BattleEffect.append (
                    effectNumbers,new BattleEffect (
                    buffDelta, 1, effectIndex, effectX,
                    effectY, instant)
                    );
                    bonusLevel = 0;
                    flag = true;
                }
            }
            if (
        			unit.buffTurns != null
        			&&
                unit.buffValues != null
            ) {
                unit.buffTurns[id]--;
                if (
        				unit.buffTurns[id] <= 0
                ) {
                    unit.buffTurns[id] = 0;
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
        return flag;
    }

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

    private void drawMessage (
    Graphics g) {
        if (
        Game.screenSize.height < 240
        ) {
            return;
        }
        if (
        		Game.screenSize.scene.inMenu &&
                Game.screenSize.scene.dialogBox != null &&
                ! Game.screenSize.scene.dialogBox.visible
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
        		Game.screenSize.scene.scriptRunner.running &&
        		battleMode != 1
        ) {
            text =
            Game.screenSize.scene.scriptRunner.currentText;
        }
        if (
        text == null && autoBattle
        ) {
            if (
            		Config.tapToStop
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
        int barHeight = Game.screenSize.height - 92;
        Draw.drawMenuPanel (
        g, 0, barHeight);
        int textY = barHeight + (
        Draw.menuBg.getHeight ( ) - TextUtil.lineHeight
        		)
                / 2;
        int margin = 10;
        int barWidth = Game.screenSize.width - margin -
                       margin;
        if (
        TextUtil.font.stringWidth (
        text) > barWidth
        ) {
            HudRenderer.drawScrollingText (
            g,
            text, margin, textY, barWidth, TextUtil.lineHeight,
            8, 1, 16777215);
        } else {
            g.setColor (
            16777215);
            g.drawString (
            text, margin + barWidth / 2, textY, 17);
        }
        if (
        		Config.tapToStop
        ) {
            HudRenderer.key9Rect =
            new int [] {
                        margin, barHeight, barWidth
                , Draw.menuBg.getHeight ( )}
            ;
        }
    }
}
