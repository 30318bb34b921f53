import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private LoadingScreen canvas;
    byte battleMode;
    BattleMenu gameFramework;
    private Image backgroundImage;
    private Animation[] unitAnims;
    private Image[] iconImages;
    private static Image cursorImage;
    BattleUnit[] enemyUnits;
    byte phase;
    boolean battleOver;
    BattleUnit[] playerUnits;
    BattleUnit activeUnit;
    private boolean panelVisible;
    private BattleEffect[] effects;
    private boolean actionPending;
    private Image panelImage;
    private Animation cursorAnim;
    private String messageText;
    private Image frameImage;
    private long[] timers;
    static byte battleState;
    private Image iconImage;
    private boolean skillCastActive;
    private String[] messageLines;
    static byte battleSpeed = 1;
    private boolean messageShown;
    private Image arrowImage;
    private Image numberImage;
    private byte groupSize;
    private short[][][] frames;
    private short[][][] atkedData;
    private byte[] animCodes;
    private byte[] faceCodes;
    private byte[] loopFlags;
    private byte cursorIndex;
    private short focusIndex = -1;
    private short[][][] attackFrames;
    private short[][][] backSteps;
    private byte[] backTriggers;
    private byte[] backTriggerDone;
    private byte[] backStepFlags;
    private Animation[] effectAnims;
    private byte actionFlag;
    private short selectedIndex = -1;
    private boolean canAct;
    private Animation effectAnim;
    private BattleEffect[] damageNumbers;
    private Image titleImage;
    private short[][] screenSkillSteps;
    private short[][] screenSkillHits;
    private Animation screenSkillAnim;
    private byte animStep;
    private boolean screenSkillActive;
    private static Image statBarImage;

    // Fixed statuses and non-positive values go to the debuff arrays, the last status and positive values to the buff arrays.
    private static void setBuffLevels(BattleUnit unit, int status, int value, int turns) {
        if(status != BattleUnit.STATUS_POISON && status != BattleUnit.STATUS_SLEEP && status != BattleUnit.STATUS_STUN && status != BattleUnit.STATUS_SILENCE) {
            if(status == BattleUnit.LAST_STATUS) {
                unit.buffValues = new short[BattleUnit.LAST_STATUS + 1];
                unit.buffTurns = new short[BattleUnit.LAST_STATUS + 1];
                unit.buffTurns[status] = (short)turns;
                return;
            }
            if(value > 0) {
                unit.buffValues = new short[BattleUnit.LAST_STATUS + 1];
                unit.buffTurns = new short[BattleUnit.LAST_STATUS + 1];
                unit.buffValues[status] = (short)value;
                unit.buffTurns[status] = (short)turns;
                return;
            }
            unit.debuffValues = new short[BattleUnit.LAST_STATUS + 1];
            unit.debuffTurns = new short[BattleUnit.LAST_STATUS + 1];
            unit.debuffValues[status] = (short)value;
            unit.debuffTurns[status] = (short)turns;
            return;
        }
        unit.debuffValues = new short[BattleUnit.LAST_STATUS + 1];
        unit.debuffTurns = new short[BattleUnit.LAST_STATUS + 1];
        unit.debuffTurns[status] = (short)turns;
        unit.debuffValues[status] = (short)value;
    }
    private static void addEnergy(BattleUnit unit, int amount) {
        unit.stats[34] += amount;
        if(unit.stats[34] > unit.maxEnergy()) {
            unit.stats[34] = unit.maxEnergy();
        } else if(unit.stats[34] < 0) {
            unit.stats[34] = 0;
        }
    }
    public final void loadSkill() {
        if(GameConfig.lowMemory) {
            ImageLoader.clearCache();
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

        battleState = 11;
        screenSkillActive = true;
        skillCastActive = true;
    }
    // Plays the full-screen skill and, on each frame listed in the hit table, deals that frame's share of every enemy's max HP.
    private void updateSkillHits(Graphics g) {
        if(screenSkillAnim != null && this.screenSkillSteps != null) {
            short[][] steps = this.screenSkillSteps;
            int centerX = Game.ScreenSize.width / 2;
            int centerY = Game.ScreenSize.height / 2;
            drawSprite(g, screenSkillAnim, steps, animStep, centerX, centerY, centerX, centerY, false);
            if(animStep >= this.screenSkillSteps[this.screenSkillSteps.length - 1][0]) {
                animStep = -1;
                this.screenSkillHits = null;
                this.screenSkillSteps = null;
                screenSkillActive = false;
                actionPending = false;
                skillCastActive = false;
                screenSkillAnim = null;
                if(GameConfig.lowMemory) {
                    ImageLoader.clearCache();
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
                    if(enemyUnits[index].enemyData.stats[0] > 0) {
                        short weight = hits[row][1];
                        int maxHp;
                        int share;
                        int damage;
                        if((damage = (share = (maxHp = enemyUnits[index].enemyData.stats[1]) * weight / totalWeight) + maxHp * weight % totalWeight) != 0) {
                            enemyUnits[index].enemyData.stats[0] = clampValue(enemyUnits[index].enemyData.stats[0], enemyUnits[index].enemyData.stats[1], -damage);
                            enemyUnits[index].hit = true;
                            addHitEffect(enemyUnits[index]);
                            short hitX = enemyUnits[index].x;
                            int hitY = enemyUnits[index].y - enemyUnits[index].height;
                            if(damage != 0) {
                                damageNumbers = BattleEffect.append(damageNumbers, new BattleEffect(-damage, 1, 1, hitX, hitY, false));
                            }
                        }
                    }
                }

                return;
            }
        }
    }
    private static void addHitEffect(BattleUnit unit) {
        Animation effect;
        (effect = new Animation()).load("/battle/btsk01.av", "pics", 0);
        effect.setPosition(unit.x + HudRenderer.randomRange(-4, 4), unit.y - unit.height / 2 + HudRenderer.randomRange(-4, 4));
        unit.hitEffects = HudRenderer.append(unit.hitEffects, effect);
    }
    private static void drawHitEffects(Graphics g, BattleUnit unit) {
        if(unit.hitEffects != null) {
            for(short index = 0; index < unit.hitEffects.length; ++index) {
                if(unit.hitEffects[index] != null) {
                    unit.hitEffects[index].paint(g);
                    if(unit.hitEffects[index].getFrame() >= unit.hitEffects[index].getFrameCount() - 1) {
                        unit.hitEffects[index] = null;
                    } else if(Game.ScreenSize.frameCount % 2 == 0) {
                        unit.hitEffects[index].nextFrame(false);
                    }
                }
            }

        }
    }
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

                int cost = SkillData.getCost(this.activeUnit, (short)this.activeUnit.skill.id, this.activeUnit.skill.level, (byte)1);
                int available = this.activeUnit.stats[5];
                byte[] info;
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
                if(this.activeUnit.item == null || this.activeUnit.targets[0] >= 10) {
                    this.selectDefaultTarget();
                    return;
                }

                int allowed = 1;
                int[] effect;
                if((effect = ItemTable.getEffect(this.activeUnit.item.id))[0] == 4) {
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
        this.activeUnit.targets = new byte[]{10};

        while(this.enemyUnits[this.activeUnit.targets[0] - 10].enemyData.stats[0] <= 0 && this.activeUnit.targets[0] - 10 < this.phase - 1) {
            ++this.activeUnit.targets[0];
        }

        this.activeUnit.action = 0;
        this.loadActionData();
    }
    public final void loadActionData() {
        resetTimers();
        BattleUnit unit = this.activeUnit;
        BattleScreen screen = this;
        if(GameConfig.lowMemory) {
            ImageLoader.clearCache();
        }

        screen.groupSize = 0;
        screen.actionFlag = 0;
        screen.cursorIndex = 0;
        screen.selectedIndex = -1;
        screen.focusIndex = -1;
        screen.frames = null;
        screen.atkedData = null;
        screen.faceCodes = null;
        screen.loopFlags = null;
        screen.animCodes = null;
        screen.effectAnims = null;
        screen.attackFrames = null;
        screen.backSteps = null;
        screen.backTriggerDone = null;
        screen.backStepFlags = null;
        screen.backTriggers = null;
        screen.canAct = false;
        screen.effectAnim = null;
        String actText = TextUtil.readText(new StringBuffer().append("/data/role").append(unit.roleId).append("act.txt").toString());
        if(unit.action == 0 || unit.action == 1 || unit.action == 2 || unit.action == 6) {
            short[][] skillSet = TextUtil.parseTable(actText, "skillSet:", "end", "=");
            short skillId = -1;
            if(unit.action == 1) {
                skillId = (short)unit.skill.id;
            } else if(unit.action == 2) {
                skillId = -2;
            } else if(unit.action == 6) {
                skillId = -3;
            }

            short row;
            if((row = findRowIndex(skillSet, skillId)) >= 0) {
                screen.frames = new short[1][][];
                screen.atkedData = new short[1][][];
                screen.animCodes = new byte[1];
                screen.faceCodes = new byte[1];

                for(byte index = 0; index < screen.frames.length; ++index) {
                    screen.frames[index] = TextUtil.parseTable(actText, new StringBuffer().append("step").append(skillSet[row][index + 1]).append(":").toString(), "end", "=");
                    screen.atkedData[index] = TextUtil.parseTable(actText, new StringBuffer().append("atked").append(skillSet[row][index + 1]).append(":").toString(), "end", "=");
                    screen.animCodes[index] = TextUtil.getByte(actText, new StringBuffer().append("stop").append(skillSet[row][index + 1]).toString());
                }
            }

            if(unit.action == 1) {
                String skillText = null;
                short effectIndex;
                if(unit.action == 1 && (effectIndex = SkillData.indexOf(skillId)) >= 0 && !SkillData.effectFiles[effectIndex].equals("0")) {
                    skillText = TextUtil.readText(new StringBuffer().append("/skill/").append(SkillData.effectFiles[effectIndex]).append(".txt").toString());
                }

                if(skillText != null) {
                    if(screen.effectAnims == null) {
                        String animPath = TextUtil.getValue(skillText, "av");
                        screen.effectAnims = new Animation[1];
                        screen.effectAnims[0] = new Animation();
                        screen.effectAnims[0].load(animPath, "pics", 0);
                    }

                    screen.attackFrames = new short[1][][];
                    screen.backSteps = new short[1][][];
                    screen.backTriggers = new byte[1];
                    screen.backTriggerDone = new byte[1];
                    int totalSteps = 0;

                    for(byte index = 0; index < screen.attackFrames.length; ++index) {
                        screen.attackFrames[index] = TextUtil.parseTable(skillText, "step:", "end", "=");
                        screen.backSteps[index] = TextUtil.parseTable(skillText, "atked:", "end", "=");
                        screen.backTriggers[index] = TextUtil.getByte(skillText, "stop");
                        totalSteps += screen.attackFrames[index].length;
                    }

                    int noRepeat = 0;
                    byte[] info;
                    if((info = SkillData.getInfo(skillId)) != null && info.length >= 2 && info[1] == 0) {
                        noRepeat = 1;
                    }

                    // Repeat the caster's frames until they cover the whole skill effect.
                    if(noRepeat == 0 && screen.frames != null && screen.frames[0] != null && screen.frames[0].length < totalSteps) {
                        screen.groupSize = (byte)screen.frames[0].length;
                        int repeats;
                        short[][] repeated = new short[(repeats = totalSteps / screen.frames[0].length + (totalSteps % screen.frames[0].length != 0 ? 1 : 0)) * screen.frames[0].length][];

                        for(short index = 0; index < repeated.length; ++index) {
                            repeated[index] = screen.frames[0][index % screen.frames[0].length];
                        }

                        screen.frames[0] = repeated;
                    }
                }
            }
        }

        if(unit.action == 0) {
            while(screen.enemyUnits[unit.targets[0] - 10].enemyData.stats[0] <= 0) {
                ++unit.targets[0];
                if(unit.targets[0] - 10 > screen.phase - 1) {
                    unit.targets[0] = 10;
                }
            }
        } else if(unit.action == 1) {
            int cost = SkillData.getCost(unit, (short)unit.skill.id, unit.skill.level, (byte)1);
            if(SkillData.getInfo(unit.skill.id)[2] == 1) {
                unit.stats[5] = clampValue(unit.stats[5], unit.maxMp(), -cost);
            } else {
                addEnergy(unit, -cost);
            }

            if(unit.skill.targetMode == 1) {
                if(SkillData.getInfo(unit.skill.id)[0] == 1) {
                    while(screen.enemyUnits[unit.skill.targets[0] - 10].enemyData.stats[0] <= 0) {
                        ++unit.skill.targets[0];
                        if(unit.skill.targets[0] - 10 > screen.phase - 1) {
                            unit.skill.targets[0] = 10;
                        }
                    }
                } else {
                    while(screen.playerUnits[unit.skill.targets[0]].stats[3] <= 0) {
                        ++unit.skill.targets[0];
                        if(unit.skill.targets[0] > screen.playerUnits.length - 1) {
                            unit.skill.targets[0] = 0;
                        }
                    }
                }
            } else if(SkillData.getInfo(unit.skill.id)[0] == 1) {
                unit.skill.targets = screen.getLivingEnemyIds();
            } else {
                unit.skill.targets = screen.getActiveHeroIds();
            }

            unit.targets = unit.skill.targets;
        } else if(unit.action == 2) {
            if(ItemTable.getTargetType(unit.item.id) == 1 && ItemTable.getTargetCount(unit.item.id) == 1 && ItemTable.getEffect(unit.item.id)[0] != 4) {
                while(screen.playerUnits[unit.targets[0]].stats[3] <= 0) {
                    ++unit.targets[0];
                    if(unit.targets[0] > screen.playerUnits.length - 1) {
                        unit.targets[0] = 0;
                    }
                }
            }

            ItemTable.use(unit.item, 1);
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
                byte[] heroIds = screen.getActiveHeroIds();

                for(byte index = 0; heroIds != null && index < heroIds.length; ++index) {
                    if(screen.playerUnits[heroIds[index]] != unit) {
                        allyIds = TextUtil.append(allyIds, heroIds[index]);
                    }
                }
            }

            if(allyIds != null) {
                byte pick = (byte)(Math.abs(Game.random.nextInt()) % allyIds.length);
                unit.targets = new byte[]{allyIds[pick]};
            } else {
                byte[] enemyIds;
                if((enemyIds = screen.getLivingEnemyIds()) != null) {
                    byte pick = (byte)(Math.abs(Game.random.nextInt()) % enemyIds.length);
                    unit.targets = new byte[]{enemyIds[pick]};
                }
            }
        }

        battleState = 3;
        actionPending = true;
    }
    // Bar types: 1 HP, 2 MP, 3 energy, 4 experience.
    public static void drawStatBar(Graphics g, BattleUnit unit, int x, int y, Image digits, int digitWidth, int digitHeight, int barType, int splitWidth, int barWidth) {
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
            if(Game.ScreenSize.width > 176) {
                g.setClip(x, y, splitWidth, statBarImage.getHeight() / 5);
                TextUtil.drawFrame(g, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() / 5, 0, x, y, 0);
                g.setClip(x + splitWidth, y, barWidth - splitWidth, statBarImage.getHeight() / 5);
                TextUtil.drawFrame(g, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() / 5, 0, x + barWidth, y, 24);
                g.setClip(x, y, filled, statBarImage.getHeight() / 5);
                HudRenderer.drawFrame(g, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() / 5, barType, x, y, 20);
                if(filled > splitWidth) {
                    g.setClip(x + splitWidth, y, filled - splitWidth, statBarImage.getHeight() / 5);
                    HudRenderer.drawFrame(g, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() / 5, barType, x + barWidth, y, 24);
                }
            }

            g.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
            if(GameConfig.debug) {
                g.setColor(16711680);
                g.drawRect(x, y, barWidth, barHeight);
            }
        }

        if(digitWidth * 3 >= Game.ScreenSize.width) {
            digitWidth = Game.ScreenSize.width / 3;
        }

        short centerX = (short)(x + barWidth / 2);

        int textOffset = 1;
        if(Game.ScreenSize.width == 176) {
            textOffset = 10;
        }

        TextUtil.drawNumber(g, current, centerX, y - textOffset, digits, digitWidth, digitHeight, 24);
        TextUtil.drawFrame(g, digits, digitWidth, digitHeight, 11, centerX, y - textOffset, 20);
        TextUtil.drawNumber(g, max, centerX + digitWidth, y - textOffset, digits, digitWidth, digitHeight, 20);
    }
    private static void drawBuffs(Graphics g, BattleUnit unit) {
        if(unit.buffAnims == null) {
            unit.buffAnims = new Animation[BattleUnit.LAST_STATUS + 1];
        }

        if(unit.debuffAnims == null) {
            unit.debuffAnims = new Animation[BattleUnit.LAST_STATUS + 1];
        }

        for(int status = 0; status < unit.buffAnims.length; ++status) {
            if(unit.buffTurns != null && unit.buffValues != null && unit.buffTurns[status] > 0) {
                if(unit.buffAnims[status] == null) {
                    unit.buffAnims[status] = new Animation();
                    unit.buffAnims[status].load(new StringBuffer().append("/battle/buff").append(status).append(".av").toString(), "pics", 0);
                }

                if(unit.buffAnims[status] != null) {
                    unit.buffAnims[status].setPosition(unit.x, unit.y);
                    unit.buffAnims[status].paint(g);
                    if(Game.ScreenSize.frameCount % 2 == 0) {
                        unit.buffAnims[status].nextFrame(true);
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
                    if(Game.ScreenSize.frameCount % 2 == 0) {
                        unit.debuffAnims[status].nextFrame(true);
                    }
                }
            }
        }

    }
}
