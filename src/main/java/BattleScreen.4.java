import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private LoadingScreen loadingScreen;
    byte loadPhase;
    BattleMenu itemMenu;
    private Image background;
    private Image mirroredBackground;
    private Animation[] backgroundAnims;
    private Image[] backgroundImages;
    private static Image sharedImage;
    BattleUnit[] enemies;
    private boolean ready = false;
    private byte blinkOffset;
    private BattleUnit actingEnemy;
    byte currentSlot;
    boolean autoBattle;
    BattleUnit[] players;
    BattleUnit actingPlayer;
    private BattleUnit focusedUnit;
    short[] numbers;
    private Effect[] effects;
    boolean battleEnded;
    private BattleRecord[] records;
    private boolean actionPending;
    private Image panelImage;
    private Animation hitAnim;
    private Animation castAnim;
    private String targetLabel;
    private Image descPanelImage;
    private Image menuImage;
    private Image iconImage;
    private int frameCount;
    private String[][] texts;
    private long[] timestamps;
    private Animation levelUpAnim;
    static byte battleMode;
    static byte commandStep;
    private boolean levelCapChecked;
    private boolean revivePrompted;
    private Image turnGaugeImage;
    private boolean shaking;
    private byte shakeOffset;
    private byte[] slotIds = {1, 2, 3, 4, 5, 6};
    static byte selectedCommand = 1;
    static int comboCount;
    private boolean comboFlash;
    private long comboFlashStart;
    private Image comboLabel;
    private Image comboDigits;
    private Image comboDigitsFlash;
    private Image arrowImage;
    private Image commandImage;
    private Image prevCommandImage;
    private Image nextCommandImage;
    private byte[] order;
    private short[][][] effectPaths;
    private byte[] targetIds;
    private Animation[] effectAnims;
    private byte effectIndex;
    private short effectFrame = -1;
    private boolean focusMode;
    private short[][] enemyEffectPath;
    private Animation enemyEffectAnim;
    private short enemyEffectFrame = -1;
    private Image chestTitleImage;
    boolean chestOpened;
    private boolean waiting;

    private void drawBattle(Graphics graphics) {
        try {
            if (loadPhase == 0) {
                if (this.loadingScreen != null) {
                    this.loadingScreen.draw(graphics);
                    return;
                }
                return;
            }
            if (ready) {
                if (GameCanvas.instance.frameCounter % 2 == 0) {
                    if (blinkOffset == 0) {
                        this.blinkOffset = 3;
                    } else {
                        this.blinkOffset = 0;
                    }
                }
                if (shaking) {
                    if (GameCanvas.instance.frameCounter % 4 == 0) {
                        shakeOffset = 4;
                    } else {
                        shakeOffset = 0;
                    }
                } else {
                    shakeOffset = 0;
                }
                graphics.translate(0, shakeOffset);
                if (this.background != null) {
                    graphics.drawImage(this.background, 0, 0, 0);
                    if (Platform.mirrorMode > 0) {
                        if (this.mirroredBackground == null) {
                            this.mirroredBackground = Image.createImage(this.background, 0, 0,
                                    this.background.getWidth(), this.background.getHeight(), 2);
                        }
                        if (this.mirroredBackground != null) {
                            graphics.drawImage(this.mirroredBackground, this.background.getWidth(), 0, 0);
                        }
                    } else {
                        graphics.drawRegion(this.background, 0, 0, this.background.getWidth(),
                                this.background.getHeight(), 2, this.background.getWidth(), 0, 0);
                    }
                } else {
                    graphics.setColor(12902299);
                    graphics.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                }
                if (this.backgroundAnims != null) {
                    for (byte index = 0; index < this.backgroundAnims.length; index++) {
                        if (this.backgroundAnims[index] != null) {
                            this.backgroundAnims[index].draw(graphics);
                            if (GameCanvas.instance.frameCounter % 2 == 0) {
                                this.backgroundAnims[index].nextFrame(true);
                            }
                        }
                    }
                } else if (this.backgroundImages != null) {
                    for (byte index = 0; index < this.backgroundImages.length; index++) {
                        if (this.backgroundImages[index] != null) {
                            graphics.drawImage(this.backgroundImages[index],
                                    GameCanvas.instance.scene.decorPositions[index][0],
                                    GameCanvas.instance.scene.decorPositions[index][1], 20);
                        }
                    }
                }
                BattleUnit[] units = new BattleUnit[players.length + enemies.length];
                System.arraycopy(players, 0, units, 0, players.length);
                System.arraycopy(enemies, 0, units, players.length, enemies.length);
                // Shell sort by depth so nearer units are drawn last; empty slots go to the end
                if (units != null) {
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
                    if (units[index] != null && (!this.focusMode
                            || (this.actingPlayer == null || this.actingPlayer != units[index])
                                    && (this.actingEnemy == null || this.actingEnemy != units[index]))) {
                        if (UnitUtil.isPlayerUnit(units[index])) {
                            drawPlayerBase(graphics, units[index]);
                        } else {
                            drawEnemyBase(graphics, units[index]);
                        }
                        units[index].draw(graphics);
                        if (!UnitUtil.isPlayerUnit(units[index])) {
                            if (units[index].action != null && units[index].active) {
                                if (battleMode == 1 || battleMode == 2) {
                                    drawCommandMarker(graphics, units[index]);
                                }
                                if (battleMode != 4 || this.actingEnemy != units[index]) {
                                    drawStatusIcons(graphics, units[index]);
                                }
                            }
                        } else if (battleMode != 3 || this.actingPlayer != units[index]) {
                            drawStatusIcons(graphics, units[index]);
                        }
                        drawDamage(graphics, units[index]);
                    }
                }
                if (battleMode == 3) {
                    BattleUnit acting = this.actingPlayer;
                    if (acting != null && acting.action != null) {
                        short fromX = acting.x;
                        short fromY = acting.y;
                        byte[] targets = null;
                        if (acting.actionType == 2) {
                            targets = acting.targets;
                        } else if (acting.actionType == 1 && acting.skill != null) {
                            targets = acting.skill.targetIds;
                        }
                        if (targets == null) {
                            targets = acting.targets;
                        }
                        boolean castFlag = false;
                        for (int i = 0; targets != null && i < targets.length; i++) {
                            short toX;
                            short toY;
                            if (targets[i] < 10) {
                                toX = this.players[targets[i]].x;
                                toY = this.players[targets[i]].y;
                            } else {
                                toX = this.enemies[targets[i] - 10].x;
                                toY = this.enemies[targets[i] - 10].y;
                            }
                            if (acting.actionType == 2) {
                                if (acting.item != null && ItemTable.getTargetType(acting.item.id) == 2) {
                                    toX = (short) (GameCanvas.instance.width >> 1);
                                    toY = (short) (GameCanvas.instance.height >> 1);
                                }
                            } else {
                                short skillIndex;
                                if (acting.actionType == 1 && acting.skill != null
                                        && (skillIndex = Skill.indexOf(acting.skill.id)) >= 0
                                        && Skill.castTypes[skillIndex] == 2) {
                                    castFlag = true;
                                }
                            }
                            if (this.effectPaths == null || this.effectIndex > this.effectPaths.length - 1) {
                                break;
                            }
                            short[][] path = this.effectPaths[this.effectIndex];
                            if (this.effectAnims == null || this.effectIndex > this.effectAnims.length - 1) {
                                break;
                            }
                            drawEffectPath(graphics, this.effectAnims[this.effectIndex], path, this.effectFrame, fromX,
                                    fromY, toX, toY, castFlag);
                        }
                    }
                } else if (battleMode == 4) {
                    BattleUnit acting = this.actingEnemy;
                    if (acting != null && acting.action != null) {
                        short fromX = acting.x;
                        short fromY = acting.y;
                        short toX = 0;
                        short toY = 0;
                        byte[] targets = acting.targets;
                        boolean castFlag = false;
                        if (targets != null) {
                            if (targets[0] < 10) {
                                toX = this.players[targets[0]].x;
                                toY = this.players[targets[0]].y;
                            } else {
                                toX = this.enemies[targets[0] - 10].x;
                                toY = this.enemies[targets[0] - 10].y;
                            }
                            if (targets.length > 1) {
                                toX = (short) (GameCanvas.instance.width >> 1);
                                toY = (short) (GameCanvas.instance.height >> 1);
                            }
                            short skillIndex;
                            if (acting.actionType == 1 && (skillIndex = Skill.indexOf(acting.skillId)) >= 0) {
                                if (Skill.targetTypes[skillIndex] == 2) {
                                    toX = (short) (GameCanvas.instance.width >> 1);
                                    toY = (short) (GameCanvas.instance.height >> 1);
                                }
                                if (Skill.castTypes[skillIndex] == 2) {
                                    castFlag = true;
                                }
                            }
                        }
                        drawEffectPath(graphics, this.enemyEffectAnim, this.enemyEffectPath, this.enemyEffectFrame,
                                fromX, fromY, toX, toY, castFlag);
                    }
                }
                if (this.focusMode) {
                    dimScreen(graphics, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                }
                for (byte index = 0; this.focusMode && index < units.length; index++) {
                    if (units[index] != null && (!this.focusMode
                            || (this.actingPlayer == null || this.actingPlayer == units[index])
                                    && (this.actingEnemy == null || this.actingEnemy == units[index]))) {
                        if (UnitUtil.isPlayerUnit(units[index])) {
                            drawPlayerBase(graphics, units[index]);
                        } else {
                            drawEnemyBase(graphics, units[index]);
                        }
                        units[index].draw(graphics);
                        if (!UnitUtil.isPlayerUnit(units[index])) {
                            if (units[index].action != null && units[index].active) {
                                if (battleMode == 1 || battleMode == 2) {
                                    drawCommandMarker(graphics, units[index]);
                                }
                                if (battleMode != 4 || this.actingEnemy != units[index]) {
                                    drawStatusIcons(graphics, units[index]);
                                }
                            }
                        } else if (battleMode != 3 || this.actingPlayer != units[index]) {
                            drawStatusIcons(graphics, units[index]);
                        }
                        drawDamage(graphics, units[index]);
                    }
                }
                if (battleMode != 5 && battleMode != 6) {
                    for (byte index = 0; index < players.length; index++) {
                        int barX = index * GameCanvas.instance.width / 3 + 2;
                        graphics.drawImage(players[index].portrait, barX, GameCanvas.instance.height - 36 - 2, 36);
                        drawStatBar(graphics, players[index], barX, GameCanvas.instance.height - 36, Ui.hpBar,
                                Ui.hpBarBack, Ui.hpBarFront, 1, 69, 75);
                        drawStatBar(graphics, players[index], barX, GameCanvas.instance.height - 24, Ui.mpBar,
                                Ui.mpBarBack, Ui.mpBarFront, 2, 69, 75);
                        if (Ui.expBar == null) {
                            Ui.loadResource(9);
                        }
                        drawStatBar(graphics, players[index], barX, GameCanvas.instance.height - 12, Ui.expBar,
                                Ui.expBarBack, Ui.expBarFront, 3, 69, 75);
                    }
                    int gaugeX = (GameCanvas.instance.width - turnGaugeImage.getWidth()) / 2;
                    int gaugeY = 10;
                    if (GameCanvas.instance.width > 240) {
                        gaugeY = 18;
                    }
                    graphics.drawImage(turnGaugeImage, gaugeX, gaugeY, 20);
                    int iconBottom = gaugeY + 16;
                    short gaugeWidth = (short) turnGaugeImage.getWidth();
                    for (byte slot = 0; slot < players.length + enemies.length; slot++) {
                        if (slot < players.length) {
                            BattleUnit unit;
                            if ((unit = players[slot]) != null && unit.stats != null && unit.stats[3] > 0) {
                                byte bounce = 0;
                                if ((BattleScreen.commandStep == 4 || BattleScreen.commandStep == 2)
                                        && this.actingPlayer != null && this.actingPlayer.targets != null
                                        && TextUtil.contains(this.actingPlayer.targets, slot)) {
                                    bounce = blinkOffset;
                                }
                                if (unit.turnMax != 0) {
                                    graphics.drawImage(unit.turnIcon, gaugeX + unit.turnProgress * gaugeWidth / unit.turnMax,
                                            iconBottom - unit.turnIcon.getHeight() + bounce, 17);
                                }
                            }
                        } else {
                            BattleUnit unit;
                            if ((unit = enemies[slot - players.length]) != null && unit.enemyInfo != null
                                    && unit.enemyInfo.stats != null && unit.enemyInfo.stats[0] > 0) {
                                byte bounce = 0;
                                if (BattleScreen.commandStep == 2 && this.actingPlayer != null
                                        && this.actingPlayer.targets != null
                                        && TextUtil.contains(this.actingPlayer.targets, slot - players.length + 10)) {
                                    bounce = blinkOffset;
                                }
                                if (unit.turnMax != 0) {
                                    graphics.drawImage(unit.turnIcon, gaugeX + unit.turnProgress * gaugeWidth / unit.turnMax,
                                            iconBottom - unit.turnIcon.getHeight() + bounce, 17);
                                }
                            }
                        }
                    }
                }
                if (battleMode == 1) {
                    targetLabel = null;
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
                                if (BattleScreen.commandStep == 0) {
                                    drawCommandPanel(graphics);
                                    this.focusedUnit = this.actingPlayer;
                                    drawCursor(graphics, this.actingPlayer.x,
                                            this.actingPlayer.y - this.actingPlayer.height - this.blinkOffset);
                                    this.commandImage = ImageLoader.load(new StringBuffer().append("/battle/pics/240btms0")
                                            .append(selectedCommand).append(".png").toString(), 0);
                                    this.prevCommandImage = ImageLoader.load(new StringBuffer().append("/battle/pics/240btmss0")
                                            .append(selectedCommand - 1 <= 0 ? 6 : selectedCommand - 1).append(".png").toString(), 0);
                                    this.nextCommandImage = ImageLoader.load(new StringBuffer().append("/battle/pics/240btmss0")
                                            .append(selectedCommand + 1 > 6 ? 1 : selectedCommand + 1).append(".png").toString(), 0);
                                    if (this.commandImage != null && this.prevCommandImage != null) {
                                        int centerY = GameCanvas.instance.height / 2 - 15;
                                        if (GameCanvas.instance.height <= 208) {
                                            centerY = GameCanvas.instance.height / 2 - 5;
                                        }
                                        int prevY = centerY - this.commandImage.getHeight();
                                        int nextY = centerY;
                                        graphics.drawImage(this.prevCommandImage, GameCanvas.instance.width / 2, prevY, 33);
                                        graphics.drawImage(this.nextCommandImage, GameCanvas.instance.width / 2, nextY, 17);
                                        graphics.drawImage(this.commandImage, GameCanvas.instance.width / 2, centerY, 33);
                                        int arrowX = GameCanvas.instance.width / 2;
                                        int upArrowY = prevY - this.prevCommandImage.getHeight();
                                        int downArrowY = nextY + this.nextCommandImage.getHeight();
                                        if (this.arrowImage == null) {
                                            this.arrowImage = ImageLoader.load("/sys/240menuar02.png", 0);
                                        }
                                        TextUtil.drawFrame(graphics, this.arrowImage, this.arrowImage.getWidth(),
                                                this.arrowImage.getHeight() / 2, 0, arrowX, upArrowY - this.blinkOffset, 33);
                                        TextUtil.drawFrame(graphics, this.arrowImage, this.arrowImage.getWidth(),
                                                this.arrowImage.getHeight() / 2, 1, arrowX, downArrowY + this.blinkOffset, 17);
                                    }
                                    buffer.append(this.actingPlayer.name).append("\u884c\u52a8\u4e2d");
                                } else if (BattleScreen.commandStep != 1 && BattleScreen.commandStep != 3) {
                                    if (BattleScreen.commandStep == 2 || BattleScreen.commandStep == 4) {
                                        drawCommandPanel(graphics);
                                        for (byte index = 0; this.actingPlayer.targets != null
                                                && index < this.actingPlayer.targets.length; index++) {
                                            short targetX;
                                            int cursorY;
                                            if (this.actingPlayer.targets[index] >= 10) {
                                                targetX = this.enemies[this.actingPlayer.targets[index] - 10].x;
                                                cursorY = this.enemies[this.actingPlayer.targets[index] - 10].y
                                                        - this.enemies[this.actingPlayer.targets[index] - 10].height
                                                        - this.blinkOffset - 5;
                                            } else {
                                                targetX = this.players[this.actingPlayer.targets[index]].x;
                                                cursorY = this.players[this.actingPlayer.targets[index]].y
                                                        - this.players[this.actingPlayer.targets[index]].height
                                                        - this.blinkOffset - 5;
                                            }
                                            drawCursor(graphics, targetX, cursorY);
                                        }
                                        if (this.actingPlayer.targets.length == 1) {
                                            if (this.actingPlayer.targets[0] >= 10) {
                                                Skill skill;
                                                if ((skill = this.itemMenu.getSelectedSkill()) != null) {
                                                    Skill.preload(skill.id);
                                                }
                                                buffer.append("Lv")
                                                        .append(this.enemies[this.actingPlayer.targets[0] - 10].enemyInfo.stats[9])
                                                        .append(this.enemies[this.actingPlayer.targets[0] - 10].name);
                                                buffer.append("[HP:")
                                                        .append(this.enemies[this.actingPlayer.targets[0] - 10].enemyInfo.stats[0])
                                                        .append("]");
                                            } else {
                                                this.focusedUnit = this.players[this.actingPlayer.targets[0]];
                                            }
                                        } else if (this.actingPlayer.targets[0] >= 10) {
                                            buffer.append("\u654c\u65b9\u5168\u4f53");
                                        } else {
                                            buffer.append("\u6211\u65b9\u5168\u4f53");
                                        }
                                    }
                                } else {
                                    drawCommandPanel(graphics);
                                    this.focusedUnit = this.actingPlayer;
                                    int panelWidth = GameCanvas.instance.width - 30 - 15;
                                    Frames.drawPanel(graphics, 30, 60, panelWidth, 180, 2);
                                    int listWidth = panelWidth - 30;
                                    if (this.descPanelImage == null) {
                                        this.descPanelImage = ImageLoader.load("/sys/240menust14.png", 0);
                                    }
                                    int listHeight = 150 - TextUtil.lineHeight + 2 - this.descPanelImage.getHeight() - 10;
                                    this.itemMenu.setItemSize(listWidth, TextUtil.lineHeight + 2);
                                    this.itemMenu.setBounds(45, 75, listWidth, listHeight);
                                    this.itemMenu.draw(graphics);
                                    graphics.drawImage(this.descPanelImage, GameCanvas.instance.width >> 1,
                                            listHeight + 75 + 5, 17);
                                    if (Ui.confirmIcons == null) {
                                        Ui.confirmIcons = ImageLoader.load("/sys/yn.png", 0);
                                    }
                                    Ui.drawSoftKeys(graphics, (byte) 3, 30, 235, panelWidth + 30);
                                    int descY = 240 - TextUtil.lineHeight - 2;
                                    if (this.itemMenu.getItemCount() > 0) {
                                        String description = "";
                                        if (BattleScreen.commandStep == 1) {
                                            Skill skill;
                                            if ((skill = this.itemMenu.getSelectedSkill()) != null) {
                                                description = skill.getDescription(this.actingPlayer, false);
                                            } else {
                                                description = new StringBuffer().append("\u666e\u901a\u653b\u51fb\uff0c")
                                                        .append(BattleUnit.statNames[2]).append(this.actingPlayer.getAttack())
                                                        .toString();
                                            }
                                        } else {
                                            short itemIndex;
                                            if (BattleScreen.commandStep == 3
                                                    && (itemIndex = ItemTable.indexOf(this.itemMenu.getSelectedItem().id)) >= 0) {
                                                description = ItemTable.descriptions[itemIndex];
                                            }
                                        }
                                        if (GameCanvas.instance.scene.purchases.useCustomHint) {
                                            description = GameCanvas.instance.scene.purchases.customHint;
                                        }
                                        Ui.drawWrappedText(graphics, description, 50, descY - 2, listWidth - 10,
                                                TextUtil.lineHeight + 2, 8, 1, 16777215);
                                    } else {
                                        graphics.setColor(16777215);
                                        graphics.drawString("\u6682\u65e0\u7269\u54c1", GameCanvas.instance.width >> 1,
                                                descY - 2, 17);
                                    }
                                }
                                this.targetLabel = buffer.toString();
                                break;
                            }
                        default:
                            break;
                    }
                } else if (battleMode == 5) {
                    if (!levelCapChecked && !DialogState.showing) {
                        levelCapChecked = true;
                        StringBuffer buffer = new StringBuffer();
                        int atCap = 0;
                        if (!GameCanvas.instance.scene.purchases.levelCapPurchased) {
                            for (byte index = 0; index < players.length; index++) {
                                if (players[index].stats[0] >= GameData.levelCap && !GameData.levelCapDisabled) {
                                    buffer.append(new StringBuffer().append(players[index].name).append(" ").toString());
                                    atCap = 1;
                                }
                            }
                        }
                        if (atCap != 0) {
                            this.autoBattle = false;
                            buffer.append(new StringBuffer().append("\u5df2\u8fbe").append(GameData.levelCap)
                                    .append("\u7ea7\u4e0a\u9650\uff0c\u672a\u5f00\u542f\u201c\u7b49\u7ea7\u4e0a\u9650\u201d\u529f\u80fd\u5c06\u65e0\u6cd5\u83b7\u5f97\u7ecf\u9a8c")
                                    .toString());
                            buffer.append("\uff0c\u5f00\u542f\u6b64\u529f\u80fd\u540e\uff0c\u5c06\u53d6\u6d88\u6b64\u4e0a\u9650\uff0c\u53ef\u65e0\u9650\u5347\u7ea7\uff0c\u662f\u5426\u5f00\u542f\uff1f");
                            GameCanvas.instance.scene.showConfirm(GameData.paidFeatureNames[18][0], buffer.toString(), 2,
                                    500, (byte) 2, (byte) 1);
                        }
                    } else {
                        drawVictory(graphics);
                    }
                } else if (battleMode == 6) {
                    if (!revivePrompted) {
                        revivePrompted = true;
                        if (!GameCanvas.instance.scene.purchases.reviveAllPurchased) {
                            this.autoBattle = false;
                            GameCanvas.instance.scene.showConfirm(GameData.paidFeatureNames[0][0],
                                    "\u662f\u5426\u7acb\u5373\u590d\u6d3b\u5168\u4f53\u6218\u6597\u4eba\u7269\uff1f", 2,
                                    500, (byte) 2, (byte) 1);
                        }
                    } else {
                        drawDefeat(graphics);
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
                    dimScreen(graphics, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                    if (this.chestTitleImage != null) {
                        graphics.drawImage(this.chestTitleImage, GameCanvas.instance.width / 2, 30, 17);
                        if (this.levelUpAnim != null && this.chestTitleImage != null) {
                            this.levelUpAnim.draw(graphics,
                                    GameCanvas.instance.width / 2 + this.chestTitleImage.getWidth() / 2, 30);
                            if (this.levelUpAnim.getFrame() == this.levelUpAnim
                                    .getFrameCount(this.levelUpAnim.getAction()) - 1) {
                                this.levelUpAnim.playing = false;
                            }
                            if (GameCanvas.instance.frameCounter % 2 == 0) {
                                this.levelUpAnim.nextFrame(false);
                            }
                        }
                    }
                    int margin = 25;
                    if (GameCanvas.instance.width == 360 && GameCanvas.instance.height == 360) {
                        margin = 50;
                    } else if (GameCanvas.instance.width == 320 && GameCanvas.instance.height == 240) {
                        margin = 40;
                    }
                    int listTop = 30 + this.chestTitleImage.getHeight() + 10;
                    int listWidth = GameCanvas.instance.width - margin * 2;
                    int barY = GameCanvas.instance.height - 60;
                    if (GameCanvas.instance.width == 320 && GameCanvas.instance.height == 240) {
                        barY = GameCanvas.instance.height - 45;
                    }
                    int listHeight = barY - listTop - 5;
                    this.itemMenu.setItemSize(listWidth, 37);
                    this.itemMenu.setBounds(margin, listTop, listWidth, listHeight);
                    this.itemMenu.draw(graphics);
                    Frames.drawTextBar(graphics, 0, barY);
                    String message = "\u8d85\u5e78\u8fd0\uff0c\u795e\u9a6c\u90fd\u6709\uff01\u4e0a\u4e0b\u9009\u62e9\uff0c\u786e\u5b9a\u952e\u9009\u4e2d1\u4e2a\u795e\u79d8\u5b9d\u7bb1\u5427\uff01";
                    if (this.chestOpened) {
                        message = "\u4e4b\u540e\u6218\u6597\u5956\u52b1\u66f4\u52a0\u4e30\u539a\uff0c\u597d\u8fd0\u5c06\u5c5e\u4e8e\u5927\u4fa0\u60a8\uff01\u786e\u5b9a\u952e\u7ee7\u7eed\u3002";
                    }
                    int textY = barY + (Frames.textBarImage.getHeight() - TextUtil.lineHeight) / 2;
                    int textWidth = GameCanvas.instance.width - 16;
                    if (TextUtil.font.stringWidth(message) > textWidth) {
                        Ui.drawWrappedText(graphics, message, 8, textY, textWidth, TextUtil.lineHeight, 8, 1, 16777215);
                    } else {
                        graphics.setColor(16777215);
                        graphics.drawString(message, 8 + textWidth / 2, textY, 17);
                    }
                } else if (battleMode == 11) {
                    drawBonus(graphics);
                }
                String hint = null;
                int hintY = GameCanvas.instance.height - 92;
                if (battleMode != 3 && battleMode != 4 && battleMode != 11) {
                    if (battleMode == 12) {
                        boolean effectsDone = drawOngoingEffects(graphics);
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
                                if (System.currentTimeMillis() - comboFlashStart > 1000L) {
                                    comboFlash = false;
                                    comboFlashStart = 0L;
                                }
                                digits = comboDigitsFlash;
                            }
                            int digitWidth = digits.getWidth() / 10;
                            int comboX = GameCanvas.instance.width / 2 - 15;
                            TextUtil.drawNumber(graphics, comboCount, comboX, 50, digits, digitWidth, digits.getHeight(), 20);
                            graphics.drawImage(this.comboLabel, comboX + TextUtil.digitCount(comboCount) * digitWidth,
                                    50 + (digits.getHeight() - this.comboLabel.getHeight()) / 2, 20);
                        }
                    }
                    boolean numbersDone = updateDamageNumbers(graphics);
                    boolean effectsDone = updateEffects(graphics);
                    boolean popupsDone = false;
                    if (!actionPending && !waiting && numbersDone && effectsDone && !this.focusMode) {
                        popupsDone = updatePopups(graphics);
                    }
                    if (!actionPending && !waiting && numbersDone && effectsDone && popupsDone) {
                        battleMode = 1;
                        comboCount = 0;
                    }
                }
                if ((battleMode == 3 || battleMode == 4) && this.autoBattle) {
                    if (Platform.hasPointer) {
                        hint = "\u70b9\u51fb\u6b64\u5904\u505c\u6b62\u81ea\u52a8\u6218\u6597";
                        Ui.touchArea = new int[]{0, hintY, GameCanvas.instance.width, TextUtil.lineHeight};
                    } else {
                        hint = "\u6309\u4efb\u610f\u952e\u505c\u6b62\u81ea\u52a8\u6218\u6597";
                    }
                }
                if (hint != null && !hint.equals("")) {
                    Frames.drawTextBar(graphics, 0, hintY);
                    int textY = hintY + (Frames.textBarImage.getHeight() - TextUtil.lineHeight) / 2;
                    int textWidth = GameCanvas.instance.width - 3 - 3;
                    if (TextUtil.font.stringWidth(hint) > textWidth) {
                        Ui.drawWrappedText(graphics, hint, 3, textY, textWidth, TextUtil.lineHeight, 8, 1, 16711680);
                    } else {
                        graphics.setColor(16777215);
                        graphics.drawString(hint, 3 + textWidth / 2, textY, 17);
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
}
