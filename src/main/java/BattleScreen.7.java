import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    private LoadingScreen canvas;
    private Image background;
    private Animation[] effectSprites;
    BattleUnit[] enemyUnits;
    BattleUnit[] playerUnits;
    private Image backgroundImage;
    static byte cooldown;
    private boolean active3;
    private Image bannerImage;
    private Image barImage2;
    private boolean canAct;
    private Animation effectAnim;
    private BattleEffect[] effects2;
    private boolean busyFlag;
    private Animation[] hitEffects;
    static int frameCounter;
    static Image blackBackground;
    private Image overlayImage;

    private void applySkill(SkillData skill, int skillId, BattleUnit unit) {
        short index;

        if ((index = SkillData.indexOf(skillId)) >= 0 && SkillData.levels[index] > 0) {
            byte roll = (byte) (Math.abs(Game.random.nextInt()) % 100);
            byte level = 1;

            if (skill != null) {
                level = skill.level;
            }

            byte rank = SkillData.levels[index];
            byte lvl = level;
            byte rk = rank;
            short row;
            short chance;

            // Trigger chance in percent: base + per-level bonus, 100 when no table row applies
            if ((row = SkillData.rowOf(rank)) >= 0) {
                if (SkillData.bonusTable[row] == null || SkillData.bonusTable[row].length == 1) {
                    chance = 100;
                } else {
                    int value;

                    if ((value = SkillData.bonusTable[row][0] + SkillData.bonusTable[row][1] * lvl) < 0) {
                        value = 100;
                    }

                    chance = (short) value;
                    short chanceCopy = chance;
                }
            } else {
                chance = 0;
            }

            if (roll <= chance) {
                canAct = true;

                if (effectAnim == null) {
                    effectAnim = new Animation();
                    effectAnim.load("/battle/btskst.av", "/battle/pics/", 0);
                }

                if (skill != null) {
                    SkillData.applyToUnit(unit, (short) skill.id, skill.level, (byte) 1);
                    // Target indices below 10 are player units, the rest are enemy units offset by 10
                    for (byte t = 0; skill.targets != null && t < skill.targets.length; t++) {
                        if (skill.targets[t] < 10) {
                            int dmg = calcSkillDamage(unit, playerUnits[skill.targets[t]], skill);
                            applyEffect(unit, playerUnits[skill.targets[t]], SkillData.levels[index], skill.level, dmg, true);
                        } else {
                            int dmg = calcSkillDamage(unit, enemyUnits[skill.targets[t] - 10], skill);
                            applyEffect(unit, enemyUnits[skill.targets[t] - 10], SkillData.levels[index], skill.level, dmg, true);
                            busyFlag = true;
                            active3 = true;
                        }
                    }
                    return;
                }
                int base = SkillData.applyToUnit(unit, (byte) skillId, level, (byte) 2);
                for (byte t = 0; unit.targets != null && t < unit.targets.length; t++) {
                    playerUnits[unit.targets[t]].prepare();
                    int dmg = calcDamageFor(playerUnits[unit.targets[t]], base);
                    applyEffect(unit, playerUnits[unit.targets[t]], SkillData.levels[index], level, dmg, false);
                }
            }
        }
    }

    private boolean updateEffects2(Graphics graphics) {
        for (byte idx = 0; hitEffects != null && idx < hitEffects.length; idx++) {
            if (hitEffects[idx] != null) {
                hitEffects[idx].draw(graphics);
                if (hitEffects[idx].getFrame() >= hitEffects[idx].getFrameCount() - 1) {
                    hitEffects[idx] = null;
                } else if (Game.screen.frame % 2 == 0) {
                    hitEffects[idx].setLoop(false);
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

    private void applyEffect(BattleUnit actor, BattleUnit target, byte effectId, byte level, int amount, boolean playerSide) {
        short effectIndex;

        if ((effectIndex = SkillData.rowOf(effectId)) < 0) {
            return;
        }
        byte effectType;
        if ((effectType = SkillData.types[effectIndex]) == 13 || effectType == 12 || effectType == 20) {
            if (playerSide && target.shield.shieldKind == 1) {
                return;
            }
        }
        Animation anim = new Animation();
        if (!SkillData.gfNames[effectIndex].equals("0")) {
            String[] baseFiles = {"btskex01.gf"};
            String[] extraFiles = {new StringBuffer().append(SkillData.gfNames[effectIndex]).append(".gf").toString()};
            int delta = 0;
            String[] extraCopy = extraFiles;
            String[] baseCopy = baseFiles;
            String picDir = "/battle/pics/";
            String sheetPath = "/battle/btex.av";
            Animation animCopy = anim;
            anim.load(sheetPath, picDir, baseCopy, extraCopy, null, null, 0);
        } else {
            anim.load("/battle/btex.av", "/battle/pics/", 0);
        }
        anim.setPosition(target.posX + HudRenderer.randomInRange(-4, 4), target.posY - target.heightOffset + HudRenderer.randomInRange(-4, 4));
        hitEffects = HudRenderer.appendItem(hitEffects, anim);
        int delta = 0;
        int channel = 1;
        if (effectType == 1 || effectType == 11 || effectType == 7) {
            if (effectType == 1) {
                delta = calcStatGainA(effectId, level);
            } else if (effectType == 7) {
                delta = amount * calcStatGainA(effectId, level) / 100;
            }
            if (playerSide) {
                if (effectType == 11) {
                    delta = calcStatGainA(effectId, level) * target.shield.shieldValues[0] / 100;
                } else if (effectType == 7) {
                    byte minor = calcMinorGainB(effectId, level);
                    if (actor.stats[3] > 0) {
                        setBuffLevels(actor, 4, -(actor.attack() * calcStatGainB(effectId, level) / 100), minor);
                    }
                }
                if (target.shield.shieldValues[0] > 0) {
                    target.shield.shieldValues[0] = clampValue(target.shield.shieldValues[0], target.shield.shieldValues[1], -delta);
                }
            } else {
                if (effectType == 11) {
                    delta = calcStatGainA(effectId, level) * target.stats[3] / 100;
                } else if (effectType == 7) {
                    byte minor = calcMinorGainB(effectId, level);
                    if (actor.shield.shieldValues[0] > 0) {
                        setBuffLevels(actor, 4, -(actor.magic() * calcStatGainB(effectId, level) / 100), minor);
                    }
                }
                if (target.stats[3] > 0) {
                    target.stats[3] = clampValue(target.stats[3], target.maxHp(), -delta);
                }
            }
            short tgtX = target.posX;
            int tgtY = target.posY - target.heightOffset;
            if (delta != 0) {
                effects2 = BattleEffect.append(effects2, new BattleEffect(-delta, 1, 1, tgtX, tgtY, !playerSide));
                return;
            }
            return;
        }
        if (effectType == 3 || effectType == 4) {
            short amt = calcStatGainA(effectId, level);
            if (playerSide) {
                if (effectType == 3) {
                    actor.stats[3] = clampValue(actor.stats[3], actor.maxHp(), amt);
                } else if (effectType == 4) {
                    actor.stats[5] = clampValue(actor.stats[5], actor.maxMp(), amt);
                    channel = 3;
                }
                int srcX = actor.posX + actor.spriteOffsetX;
                int srcY = actor.posY + actor.spriteOffsetY - actor.heightOffset;
                if (amt != 0) {
                    effects2 = BattleEffect.append(effects2, new BattleEffect(amt, 1, channel, srcX, srcY, playerSide));
                }
                if (effectType == 3) {
                    if (target.shield.shieldValues[0] > 0) {
                        target.shield.shieldValues[0] = clampValue(target.shield.shieldValues[0], target.shield.shieldValues[1], -amt);
                    }
                } else if (effectType == 4 && target.shield.shieldValues[2] > 0) {
                    target.shield.shieldValues[2] = clampValue(target.shield.shieldValues[2], target.shield.shieldValues[3], -amt);
                }
                short tgtX = target.posX;
                int tgtY = target.posY - target.heightOffset;
                if (amt != 0 && channel != 0) {
                    effects2 = BattleEffect.append(effects2, new BattleEffect(-amt, 1, channel, tgtX, tgtY, !playerSide));
                    return;
                }
                return;
            }
            if (effectType == 3) {
                actor.shield.shieldValues[0] = clampValue(actor.shield.shieldValues[0], actor.shield.shieldValues[1], amt);
            } else if (effectType == 4) {
                actor.shield.shieldValues[2] = clampValue(actor.shield.shieldValues[2], actor.shield.shieldValues[3], amt);
                channel = 3;
            }
            int srcX = actor.posX + actor.spriteOffsetX;
            int srcY = actor.posY + actor.spriteOffsetY - actor.heightOffset;
            if (amt != 0) {
                effects2 = BattleEffect.append(effects2, new BattleEffect(amt, 1, channel, srcX, srcY, playerSide));
            }
            if (effectType == 3) {
                if (target.stats[3] > 0) {
                    target.stats[3] = clampValue(target.stats[3], target.maxHp(), -amt);
                }
            } else if (effectType == 4 && target.stats[5] > 0) {
                target.stats[5] = clampValue(target.stats[5], target.maxMp(), -amt);
            }
            short tgtX = target.posX;
            int tgtY = target.posY - target.heightOffset;
            if (amt != 0 && channel != 0) {
                effects2 = BattleEffect.append(effects2, new BattleEffect(-amt, 1, channel, tgtX, tgtY, !playerSide));
                return;
            }
            return;
        }
        if (effectType == 6) {
            short amt = calcStatGainA(effectId, level);
            if (playerSide) {
                actor.stats[3] = clampValue(actor.stats[3], actor.maxHp(), amt);
                actor.stats[5] = clampValue(actor.stats[5], actor.maxMp(), amt);
                int srcX = actor.posX + actor.spriteOffsetX;
                int srcY = actor.posY + actor.spriteOffsetY - actor.heightOffset;
                if (amt != 0) {
                    effects2 = BattleEffect.append(effects2, new BattleEffect(amt, 1, 1, srcX, srcY, playerSide));
                    effects2 = BattleEffect.append(effects2, new BattleEffect(amt, 1, 3, srcX, srcY + 5, playerSide));
                }
                if (target.shield.shieldValues[0] > 0) {
                    target.shield.shieldValues[0] = clampValue(target.shield.shieldValues[0], target.shield.shieldValues[1], -amt);
                    target.shield.shieldValues[2] = clampValue(target.shield.shieldValues[2], target.shield.shieldValues[3], -amt);
                }
                short tgtX = target.posX;
                int tgtY = target.posY - target.heightOffset;
                if (amt != 0) {
                    effects2 = BattleEffect.append(effects2, new BattleEffect(-amt, 1, 1, tgtX, tgtY, !playerSide));
                    effects2 = BattleEffect.append(effects2, new BattleEffect(-amt, 1, 3, tgtX, tgtY + 5, !playerSide));
                    return;
                }
                return;
            }
            actor.shield.shieldValues[0] = clampValue(actor.shield.shieldValues[0], actor.shield.shieldValues[1], amt);
            actor.shield.shieldValues[2] = clampValue(actor.shield.shieldValues[2], actor.shield.shieldValues[3], amt);
            int srcX = actor.posX + actor.spriteOffsetX;
            int srcY = actor.posY + actor.spriteOffsetY - actor.heightOffset;
            if (amt != 0) {
                effects2 = BattleEffect.append(effects2, new BattleEffect(amt, 1, 1, srcX, srcY, playerSide));
                effects2 = BattleEffect.append(effects2, new BattleEffect(amt, 1, 3, srcX, srcY + 5, playerSide));
            }
            if (target.stats[3] > 0) {
                target.stats[3] = clampValue(target.stats[3], target.maxHp(), -amt);
                target.stats[5] = clampValue(target.stats[5], target.maxMp(), -amt);
            }
            short tgtX = target.posX;
            int tgtY = target.posY - target.heightOffset;
            if (amt != 0) {
                effects2 = BattleEffect.append(effects2, new BattleEffect(-amt, 1, 1, tgtX, tgtY, !playerSide));
                effects2 = BattleEffect.append(effects2, new BattleEffect(-amt, 1, 3, tgtX, tgtY + 5, !playerSide));
                return;
            }
            return;
        }
        if (effectType == 10) {
            int randomValue = HudRenderer.randomInRange(calcStatGainA(effectId, level), calcStatGainB(effectId, level));
            if (playerSide) {
                if (target.shield.shieldValues[0] > 0) {
                    int hpLoss;
                    int mpLoss = (hpLoss = randomValue * actor.stats[3] / 100) * getStatBase(effectId);
                    actor.stats[3] = clampValue(actor.stats[3], actor.maxHp(), -hpLoss);
                    target.shield.shieldValues[0] = clampValue(target.shield.shieldValues[0], target.shield.shieldValues[1], -mpLoss);
                    int srcX = actor.posX + actor.spriteOffsetX;
                    int srcY = actor.posY + actor.spriteOffsetY - actor.heightOffset;
                    if (hpLoss != 0) {
                        effects2 = BattleEffect.append(effects2, new BattleEffect(-hpLoss, 1, 1, srcX, srcY, !playerSide));
                    }
                    short tgtX = target.posX;
                    int tgtY = target.posY - target.heightOffset;
                    if (mpLoss != 0) {
                        effects2 = BattleEffect.append(effects2, new BattleEffect(-mpLoss, 1, 1, tgtX, tgtY, !playerSide));
                        return;
                    }
                    return;
                }
                return;
            }
            if (target.stats[3] > 0) {
                int hpLoss;
                int mpLoss = (hpLoss = randomValue * actor.shield.shieldValues[1] / 100) * getStatBase(effectId);
                actor.shield.shieldValues[0] = clampValue(actor.shield.shieldValues[0], actor.shield.shieldValues[1], -hpLoss);
                target.stats[3] = clampValue(target.stats[3], target.maxHp(), -mpLoss);
                int srcX = actor.posX + actor.spriteOffsetX;
                int srcY = actor.posY + actor.spriteOffsetY - actor.heightOffset;
                if (hpLoss != 0) {
                    effects2 = BattleEffect.append(effects2, new BattleEffect(-hpLoss, 1, 1, srcX, srcY, !playerSide));
                }
                short tgtX = target.posX;
                int tgtY = target.posY - target.heightOffset;
                if (mpLoss != 0) {
                    effects2 = BattleEffect.append(effects2, new BattleEffect(-mpLoss, 1, 1, tgtX, tgtY, !playerSide));
                    return;
                }
                return;
            }
            return;
        }
        if (effectType == 12) {
            byte minorA = calcMinorGainA(effectId, level);
            if (playerSide) {
                if (target.shield.shieldValues[0] > 0) {
                    setBuffLevels(target, BattleUnit.STATUS_POISON, 0, minorA);
                }
            } else if (target.stats[3] > 0 && !Game.screen.screen.flashState.skipFlash) {
                setBuffLevels(target, BattleUnit.STATUS_POISON, 0, minorA);
            }
            if (!Game.screen.screen.flashState.skipFlash || !playerSide) {
                target.buffFlags = 0L;
                target.comboCount = 0;
                target.actionCount = 0;
                target.chargeCount = 0;
                target.lastAttack = 0;
                if (target.statusCounts != null) {
                    target.statusCounts[BattleUnit.STATUS_POISON]--;
                }
            }
            return;
        }
        if (effectType == 13) {
            if (playerSide) {
                if (target.shield.shieldValues[0] > 0) {
                    delta = target.shield.shieldValues[0];
                    target.shield.shieldValues[0] = 0;
                }
            } else if (target.stats[3] > 0) {
                delta = target.stats[3];
                target.stats[3] = 0;
            }
            short tgtX = target.posX;
            int tgtY = target.posY - target.heightOffset;
            if (delta != 0) {
                effects2 = BattleEffect.append(effects2, new BattleEffect(-delta, 1, 1, tgtX, tgtY, !playerSide));
                return;
            }
            return;
        }
        if (effectType == 14) {
            if (playerSide && target.shield.shieldValues[0] > 0 && !target.actionDone) {
                BattleUnit targetUnit = target;
                byte copy = effectId;
                short row;
                short scale;

                if ((row = SkillData.rowOf(effectId)) >= 0 && SkillData.scaleTable != null && SkillData.scaleTable[row] != null && SkillData.scaleTable[row].length >= 2) {
                    short base = SkillData.scaleTable[row][0];
                    short div = SkillData.scaleTable[row][1];
                    scale = (short) (base + targetUnit.shield.shieldValues[8] / div);
                } else {
                    scale = 0;
                }
                short amount2 = scale;
                BattleHelper.addRage(scale);
                target.actionDone = true;
                frameCounter++;
                return;
            }
            return;
        }
        if (effectType == 15) {
            byte minorA = calcMinorGainA(effectId, level);
            short amt = calcStatGainA(effectId, level);
            if (playerSide) {
                if (target.shield.shieldValues[0] > 0) {
                    setBuffLevels(target, BattleUnit.STATUS_BURN, -amt, minorA);
                    return;
                }
                return;
            } else if (target.stats[3] > 0 && !Game.screen.screen.flashState.skipFlash) {
                setBuffLevels(target, BattleUnit.STATUS_BURN, -amt, minorA);
            }
            return;
        }
        if (effectType == 19) {
            byte minorA = calcMinorGainA(effectId, level);
            if (playerSide) {
                if (BattleHelper.isCharged(target)) {
                    setBuffLevels(target, 4, calcStatGainA(effectId, level) * target.attack() / 100, minorA);
                    return;
                } else if (target.shield.shieldValues[0] > 0) {
                    setBuffLevels(target, 4, calcStatGainA(effectId, level) * target.magic() / 100, minorA);
                    return;
                }
                return;
            } else if (target.stats[3] > 0 && !Game.screen.screen.flashState.skipFlash) {
                setBuffLevels(target, 4, calcStatGainA(effectId, level) * target.attack() / 100, minorA);
            }
            return;
        }
        if (effectType == 20) {
            byte minorA = calcMinorGainA(effectId, level);
            if (playerSide) {
                if (target.shield.shieldValues[0] > 0) {
                    setBuffLevels(target, BattleUnit.STATUS_FREEZE, 0, minorA);
                    return;
                }
                return;
            } else if (target.stats[3] > 0 && !Game.screen.screen.flashState.skipFlash) {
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
                if (target.shield.shieldValues[0] > 0) {
                    setBuffLevels(target, BattleUnit.STATUS_STUN, 0, minorA);
                    return;
                }
                return;
            } else if (target.stats[3] > 0 && !Game.screen.screen.flashState.skipFlash) {
                setBuffLevels(target, BattleUnit.STATUS_STUN, 0, minorA);
            }
            return;
        }
        if (effectType == 23) {
            byte minorA = calcMinorGainA(effectId, level);
            short amt = calcStatGainA(effectId, level);
            if (playerSide) {
                if (target.shield.shieldValues[0] > 0) {
                    setBuffLevels(target, 0, -amt, minorA);
                    return;
                }
                return;
            } else if (target.stats[3] > 0 && !Game.screen.screen.flashState.skipFlash) {
                setBuffLevels(target, 0, -amt, minorA);
                return;
            }
        }
    }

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
                    graphics.drawImage(blackBackground, px, py, 20);
                }
            }
        }
    }

    // Covers the outer rect with the black tile, leaving the inner rect uncovered
    public static void drawBlackMasked(Graphics graphics, int[] outer, int[] inner) {
        if (outer == null) {
            return;
        }
        if (inner == null) {
            fillBlackBackground(graphics, outer[0], outer[1], outer[2], outer[3]);
            return;
        }
        if (GameConfig.debugOutlines) {
            graphics.setColor(16711680);
            graphics.drawRect(inner[0], inner[1], inner[2], inner[3]);
        }
        if (inner[0] < outer[0] || inner[0] + inner[2] > outer[0] + outer[2] || inner[1] < outer[1] || inner[1] + inner[3] > outer[1] + outer[3]) {
            return;
        }
        if (blackBackground == null) {
            blackBackground = ImageLoader.load("/battle/blackbg01.png", 0);
        }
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
                    graphics.drawImage(blackBackground, dx, dy, 20);
                }
            }
            graphics.setClip(0, 0, Game.screen.width, Game.screen.height);
            graphics.setClip(topRect[0], topRect[1], topRect[2], topRect[3]);
            int cols2 = topRect[2] / blackBackground.getWidth() + (topRect[2] % blackBackground.getWidth() != 0 ? 1 : 0);
            int rows2 = topRect[3] / blackBackground.getHeight() + (topRect[3] % blackBackground.getHeight() != 0 ? 1 : 0);
            for (byte c = 0; c < cols2; c++) {
                for (byte r = 0; r < rows2; r++) {
                    int cx = topRect[0] + blackBackground.getWidth() * c;
                    int cy = topRect[1] + blackBackground.getHeight() * r;
                    graphics.drawImage(blackBackground, cx, cy, 20);
                }
            }
            graphics.setClip(0, 0, Game.screen.width, Game.screen.height);
            graphics.setClip(rightRect[0], rightRect[1], rightRect[2], rightRect[3]);
            int cols3 = rightRect[2] / blackBackground.getWidth() + (rightRect[2] % blackBackground.getWidth() != 0 ? 1 : 0);
            int rows3 = rightRect[3] / blackBackground.getHeight() + (rightRect[3] % blackBackground.getHeight() != 0 ? 1 : 0);
            for (byte c = 0; c < cols3; c++) {
                for (byte r = 0; r < rows3; r++) {
                    int ex = rightRect[0] + blackBackground.getWidth() * c;
                    int ey = rightRect[1] + blackBackground.getHeight() * r;
                    graphics.drawImage(blackBackground, ex, ey, 20);
                }
            }
            graphics.setClip(0, 0, Game.screen.width, Game.screen.height);
            graphics.setClip(bottomRect[0], bottomRect[1], bottomRect[2], bottomRect[3]);
            int cols4 = bottomRect[2] / blackBackground.getWidth() + (bottomRect[2] % blackBackground.getWidth() != 0 ? 1 : 0);
            int rows4 = bottomRect[3] / blackBackground.getHeight() + (bottomRect[3] % blackBackground.getHeight() != 0 ? 1 : 0);
            for (byte c = 0; c < cols4; c++) {
                for (byte r = 0; r < rows4; r++) {
                    int fx = bottomRect[0] + blackBackground.getWidth() * c;
                    int fy = bottomRect[1] + blackBackground.getHeight() * r;
                    graphics.drawImage(blackBackground, fx, fy, 20);
                }
            }
            graphics.setClip(0, 0, Game.screen.width, Game.screen.height);
        }
    }

}
