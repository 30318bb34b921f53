import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
   private LoadingScreen canvas;
   byte state;
   BattleMenu menu;
   private Image frameImage;
   private Image backgroundImage;
   private Animation[] effectSprites;
   private Image[] icons;
   private static Image cursorImage;
   BattleUnit[] enemyUnits;
   private BattleUnit currentUnit;
   byte phase;
   boolean autoBattle;
   BattleUnit[] playerUnits;
   BattleUnit activeUnit;
   private BattleUnit focusUnit;
   short[] coords;
   boolean locked;
   private boolean paused;
   private BattleEffect[] damageEffects;
   private boolean actionPending;
   private Image barImage2;
   private Animation auraAnim;
   TextPanel battleRules;
   private Image hudImage;
   private Image iconA;
   private int battleTimer;
   private String[][] labels;
   private short[] animCodes;
   private long[] seeds;
   private Image arrowImage;
   private Animation cursorAnim;
   boolean active = false;
   private short[][] expValues;
   static byte battleMode;
   static byte menuIndex;
   private boolean cursorHidden;
   private boolean fighting;
   private Image overlayImage;
   private boolean hasBoss;
   private String[] animFrames;
   private byte[] fileIndices = {1, 2, 3, 4, 5, 6};
   static byte battleSpeed = 1;
   private boolean loaded;
   private long flashStart;
   private Image cornerImage;
   private Image overlay;
   private Image barImage;
   private short focusIndex = -1;
   private Animation[] effectAnims;
   private short selectedIndex = -1;
   private boolean canAct;
   private short effectRow = -1;
   private Image bannerImage2;
   private byte animStep;
   private boolean dialogOpen;

   private void settleRewards() {
      if (battleMode == 5) {
         if (Game.ScreenSize.playerActor.scriptRunner.skipFlag) {
            return;
         }

         Draw.baseStats = new int[this.playerUnits.length];
         Draw.maxStats = new int[this.playerUnits.length];
         Draw.effectDone = new boolean[this.playerUnits.length];

         for (byte u = 0; Draw.effectDone != null && u < Draw.effectDone.length; u++) {
            Draw.effectDone[u] = true;
         }

         Draw.curStats = new int[this.playerUnits.length];
         Draw.barWidths = new short[this.playerUnits.length];
         if (Draw.statBar == null) {
            Draw.statBar = ImageLoader.load("/sys/arrow03.png", 0);
            Draw.effectPlayers = new Animation[10];

            for (byte u = 0; u < Draw.effectPlayers.length; u++) {
               Draw.effectPlayers[u] = new Animation();
               Draw.effectPlayers[u].load("/sys/levelup01.av", "/sys/pics", 0);
               Draw.effectPlayers[u].visible = false;
            }
         }

         this.expValues = new short[this.playerUnits.length][2];
         int expBonus = (ItemShop.expMultipliers[2] * 100) + Talent.sumMoneyExpBonus() + ArrowAssets.getBonus(13);
         for (byte u = 0; u < this.playerUnits.length; u++) {

            if ((ItemShop.thirdUnlocked || this.playerUnits[u].values[0] < ItemShop.defaultLevel) &&
                     (this.playerUnits[u].values[3] > 0 || ItemShop.featureUnlocked)) {
               int gain = 0;

               for (byte k = 0; this.enemyUnits != null && k < this.enemyUnits.length; k++) {
                  int ratio = levelDiffPercent(this.playerUnits[u].values[0], this.enemyUnits[k].skill.values[9]);
                  gain += this.enemyUnits[k].skill.values[7] * ratio / 100;
               }

               if (gain > 0) {
                  int bonus = gain * expBonus / 100;
                  this.playerUnits[u].values[1] += bonus;
                  Draw.maxStats[u] = bonus;
                  if (Draw.effectPlayers != null && Draw.effectPlayers[u] != null) {
                     Draw.effectPlayers[u].setFrame(0);
                     Draw.effectPlayers[u].visible = true;
                     Draw.effectDone[u] = false;
                  }
                  Draw.dirtyMenu = true;
                  short baseLevel = (short) this.playerUnits[u].values[0];

                  this.expValues[u][0] = baseLevel;
                  // Level up as long as the experience covers the next level
                  while (this.playerUnits[u].values[1] >= this.playerUnits[u].values[2]) {
                     this.playerUnits[u].values[0]++;
                     SkillData.refresh(this.playerUnits[u]);
                     BattleHelper.addGrowth(1, 1, 0);
                     this.playerUnits[u].values[1] -= this.playerUnits[u].values[2];
                     this.playerUnits[u].values[2] = calcExpNeeded(this.playerUnits[u].values[0]);
                  }

                  if (SkillData.message != null && !SkillData.message.equals(""))
                     Game.ScreenSize.showMessage(SkillData.message, true);
                  this.expValues[u][1] = (short) this.playerUnits[u].values[0];
                  byte levelGain;
                  if ((levelGain = (byte) (this.playerUnits[u].values[0] - baseLevel)) > 0) {
                     if (this.labels == null) {
                        this.labels = new String[this.playerUnits.length][];
                        this.animCodes = new short[this.playerUnits.length];
                        this.seeds = new long[this.playerUnits.length];
                     }

                     String levelText = ArrowAssets.describeLevelUp(this.playerUnits[u], levelGain);
                     this.labels[u] = TextUtil.wrap(levelText, "，", 100);
                  }

               }
            }

            for (byte k = 0; k < Talent.artifacts.length; k++) {
               if (Talent.artifacts[k] != null && Talent.artifacts[k].active &&
                        Talent.artifacts[k].level < Talent.MAX_LEVEL && Talent.artifacts[k].id == this.playerUnits[u].unitId) {
                  Talent.artifacts[k].spirit++;
                  if (Talent.artifacts[k].levelUp()) {
                     this.battleRules.show(
                              new StringBuffer().append(Talent.artifacts[k].name).append(" 升到 ").append(Talent.artifacts[k].level)
                                       .append("级").toString(), null, 16711680);
                  }
               }
            }

         }

         BattleHelper.refresh(this.playerUnits);
         int totalAtk = 0;
         short totalPower = 0;

         for (byte u = 0; u < this.playerUnits.length; u++) {
            for (byte k = 0; this.enemyUnits != null && k < this.enemyUnits.length; k++) {
               int ratio = levelDiffPercent(this.playerUnits[u].values[0], this.enemyUnits[k].skill.values[9]);
               totalAtk += this.enemyUnits[k].skill.values[8] * ratio / 100;
               totalPower += ratio;
            }
         }

         int avgAtk = totalAtk / this.playerUnits.length;
         StringBuffer buffer = new StringBuffer();
         if (avgAtk > 0) {
            int bonusPct = Talent.sumMoneyExpBonus() + ArrowAssets.getBonus(15);
            int gold = avgAtk * (bonusPct + 100) / 100;
            if (bonusPct > 100) {
               buffer.append("银两+").append(gold).append("（").append(NumberText.formatVersion(bonusPct + 100)).append("倍）");
            } else {
               buffer.append("银两+").append(gold);
            }

            this.battleRules.show(buffer.toString(), null, 16777215);
            BattleHelper.addMoney(gold);
         }

         ItemTable.reload();
         short avgPower = (short) (totalPower / (this.enemyUnits.length * this.playerUnits.length));
         boolean bagFullShown = false;

         for (byte k = 0; this.enemyUnits != null && k < this.enemyUnits.length; k++) {
            byte m = 0;

            while (this.enemyUnits[k].skill.equipIds != null && m < this.enemyUnits[k].skill.equipIds.length) {
               if (BattleHelper.countDrops() >= BattleHelper.maxDrops) {
                  if (!bagFullShown) {
                     this.battleRules.show("包裹中装备格子不够，请及时清理", null, 16777215);
                  }

                  bagFullShown = true;
                  break;
               }

               boolean equipHit = false;
               if (this.enemyUnits[k].skill.equipChances != null &&
                        m < this.enemyUnits[k].skill.equipChances.length) {
                  short eqChance = this.enemyUnits[k].skill.equipChances[m];
                  int eqBase = scaleByRank(eqChance, avgPower);
                  int eqRate = eqBase + (eqBase * Talent.sumDropItemRate()) / 100;
                  if ((Math.abs(Game.random.nextInt()) % 1000) <= eqRate) {
                     equipHit = true;
                  } else {
                     equipHit = false;
                  }
               }

               short eqIdx;
               if (equipHit && (eqIdx = Equipment.indexOf(this.enemyUnits[k].skill.equipIds[m])) >= 0) {
                  int pct = HudRenderer.randomInRange(1, 1000);
                  if (ItemShop.pointBonus > 0) {
                     pct += 300;
                  }

                  int rank;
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
                  BattleHelper.addEquip(this.enemyUnits[k].skill.equipIds[m], rank);
                  this.battleRules.show(equipText, null, Equipment.rankColors[rank - 1]);
               }

               m++;
            }

            for (byte n = 0; this.enemyUnits[k].skill.itemIds != null && n < this.enemyUnits[k].skill.itemIds.length; n++) {
               short itemIdx;
               if ((itemIdx = ItemTable.indexOf(this.enemyUnits[k].skill.itemIds[n])) >= 0) {
                  boolean allowed = false;
                  if (ItemTable.types[itemIdx] == 4) {
                     for (byte s = 0; BattleHelper.stateList != null && s < BattleHelper.stateList.length; s++) {
                        int[][] pairs;
                        if (BattleHelper.stateList[s].flag == 1 &&
                                 (pairs = ArrowAssets.getStatePairs(BattleHelper.stateList[s].id, 2)) != null)
                           for (byte p = 0; p < pairs.length; p++) {
                              if (pairs[p][0] == this.enemyUnits[k].skill.itemIds[n] &&
                                       ItemTable.getCount(pairs[p][0]) < pairs[p][1])
                                 allowed = true;
                           }
                     }
                  } else {
                     if (ItemTable.types[itemIdx] != 7 ||
                              ItemTable.getCount(this.enemyUnits[k].skill.itemIds[n]) <= 0) {
                        allowed = true;
                     }
                  }

                  if (allowed) {
                     boolean itemHit = false;
                     if (this.enemyUnits[k].skill.itemChances != null &&
                              n < this.enemyUnits[k].skill.itemChances.length) {
                        short itemChance = this.enemyUnits[k].skill.itemChances[n];
                        int itemBase = scaleByRank(itemChance, avgPower);
                        int itemRate = itemBase + (itemBase * Talent.sumDropItemRate()) / 100;
                        if ((Math.abs(Game.random.nextInt()) % 1000) <= itemRate) {
                           itemHit = true;
                        } else {
                           itemHit = false;
                        }
                     }

                     if (itemHit && (ItemTable.getTotal() < BattleHelper.maxItems ||
                              ItemTable.types[itemIdx] == 4 ||
                              ItemTable.types[itemIdx] == 7)) {
                        ItemTable.add(this.enemyUnits[k].skill.itemIds[n], 1);
                        this.battleRules.show(
                                 new StringBuffer().append("获得").append(ItemTable.names[itemIdx]).toString(), null,
                                 16777215);
                     }
                  }
               }
            }
         }

      } else {
         this.battleRules.show("战斗失败", null, 16777215);
         if (!locked && !Game.ScreenSize.playerActor.scriptRunner.skipFlag)
            this.battleRules.show("回程", null, 3618615);
      }

      if (Talent.artifacts != null)
         for (byte u = 0; u < this.playerUnits.length; u++) {
            if (this.playerUnits[u].unitId > 0) {
               short artIdx = Talent.findIndex(this.playerUnits[u].unitId);

               Talent.artifacts[artIdx].spirit += 2;
               if (Talent.artifacts[artIdx].levelUp())
                  this.battleRules.show(new StringBuffer().append(Talent.artifacts[artIdx].name)
                           .append(" 升到 ").append(Talent.artifacts[artIdx].level).append("级").toString(), null, 16711680);
            }
         }
      settleBar(this.battleRules);
   }

   public final void paintBattle(Graphics arrowGraphics) {
      if (this.state == 1) {
         if (battleMode == 1) {
            int ended = 0;
            int aliveHp = 0;
            for (byte u = 0; u < this.playerUnits.length; u++) {
               if (this.playerUnits[u].values[3] <= 0) {
                  this.playerUnits[u].values[3] = 0;
                  short reviveRate;
                  int reviveRoll;
                  if ((reviveRate = Talent.sumReviveRate(this.playerUnits[u].gearId)) > 0 &&
                           (reviveRoll = Math.abs(Game.random.nextInt()) % 100) <= reviveRate) {
                     this.playerUnits[u].values[3] = this.playerUnits[u].getStat3();
                     this.playerUnits[u].values[5] = this.playerUnits[u].getStat4();
                     Game.ScreenSize.showMessage("神器复活人物", true);
                  }
               }
               aliveHp += this.playerUnits[u].values[3];
            }

            if (aliveHp <= 0) {
               if (Game.ScreenSize.playerActor.scriptRunner.hasCamera) {
                  Game.ScreenSize.playerActor.scriptRunner.pendingCommand = -1;
                  Game.ScreenSize.playerActor.resetAnim();
                  Game.ScreenSize.playerActor.scriptRunner.clearFlag(0);
               } else {
                  fighting = false;
                  battleMode = 6;
                  ended = 1;
                  clearUnitRefs();
                  Main.audio.playMusic(BattleHelper.loseMusic, 1, GameConfig.musicLoop);
               }
            }

            int totalEnemyHp = 0;
            for (byte k = 0; k < this.enemyUnits.length; k++) {
               totalEnemyHp += this.enemyUnits[k].skill.values[0];
            }

            if (totalEnemyHp <= 0) {
               cursorHidden = false;
               battleMode = 5;
               ended = 1;
               for (byte u = 0; u < this.playerUnits.length; u++) {
                  if (this.expValues != null && this.expValues[u] != null && this.expValues[u][1] > this.expValues[u][0])
                     active = true;
               }
               Main.audio.playMusic(BattleHelper.winMusic, 1, GameConfig.musicLoop);
            }

            // Player units take the first slots, enemy units the ones after them
            for (byte u = 0; ended == 0
                     && u < this.playerUnits.length + this.enemyUnits.length; u++) {
               if (u < this.playerUnits.length) {
                  this.currentUnit = null;
                  if (this.playerUnits[u].values[3] > 0) {
                     if (this.playerUnits[u].startTime == 0L) {
                        this.playerUnits[u].startTime = System.currentTimeMillis();
                        this.playerUnits[u].duration = computeDelay(this.playerUnits[u].getSpeed());
                     }
                     this.playerUnits[u].elapsed = this.playerUnits[u].baseDelay + (int) (System.currentTimeMillis() - this.playerUnits[u].startTime);
                     if (this.playerUnits[u].elapsed >= this.playerUnits[u].duration) {
                        this.playerUnits[u].elapsed = this.playerUnits[u].duration;
                        resetTimers();
                        if (!this.playerUnits[u].actedFlag) {
                           boolean skipTurn;
                           if (skipTurn = applyEffects(this.playerUnits[u], true)) {
                              this.playerUnits[u].actedFlag = true;
                              break;
                           }
                        } else {
                           this.playerUnits[u].actedFlag = false;
                        }
                        if (this.playerUnits[u].status == null || this.playerUnits[u].status != null && this.playerUnits[u].status[BattleUnit.STATUS_FROZEN] <= 0) {
                           this.activeUnit = this.playerUnits[u];
                           this.focusUnit = this.activeUnit;
                           if (this.activeUnit.status != null && this.activeUnit.status[BattleUnit.STATUS_SEALED] > 0) {
                              this.activeUnit.actionType = 6;
                              this.activeUnit.actionStep = 0;
                              loadActionData();
                           } else if (autoBattle) {
                              chooseAction();
                           } else {
                              battleSpeed = this.activeUnit.bodyType;
                              // Order the command icons starting from the unit's body type
                              if (battleSpeed == 1) {
                                 this.fileIndices = new byte[]{1, 2, 3, 4, 5, 6};
                              } else if (battleSpeed == 6) {
                                 this.fileIndices = new byte[]{6, 1, 2, 3, 4, 5};
                              } else if (battleSpeed == 3) {
                                 this.fileIndices = new byte[]{3, 4, 5, 6, 1, 2};
                              } else if (battleSpeed == 5) {
                                 this.fileIndices = new byte[]{5, 6, 1, 2, 3, 4};
                              } else if (battleSpeed == 2) {
                                 this.fileIndices = new byte[]{2, 3, 4, 5, 6, 1};
                              } else if (battleSpeed == 4) {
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

                              battleSpeed = this.fileIndices[0];
                              battleMode = 2;
                              menuIndex = 0;

                              if (Game.ScreenSize.playerActor.scriptRunner.waiting)
                                 Game.ScreenSize.playerActor.scriptRunner.clearFlag(0);
                           }
                        } else {
                           this.playerUnits[u].startTime = 0L;
                           BattleUnit unit = this.playerUnits[u];
                           unit.elapsed = 0;
                           unit.baseDelay = 0;
                           unit.duration = 0;
                           Game.ScreenSize.showMessage(new StringBuffer().append(this.playerUnits[u].name).append("停止行动").toString(), true);
                        }
                        tickStatus(this.playerUnits[u]);
                        break;
                     }
                  }
               } else {
                  this.activeUnit = null;
                  int en = u - this.playerUnits.length;
                  if (this.enemyUnits[en].skill.values[0] > 0) {
                     if (this.enemyUnits[en].startTime == 0L) {
                        this.enemyUnits[en].startTime = System.currentTimeMillis();
                        this.enemyUnits[en].duration = computeDelay(this.enemyUnits[en].getAttackDelay());
                     }

                     this.enemyUnits[en].elapsed = this.enemyUnits[en].baseDelay + (int) (System.currentTimeMillis() - this.enemyUnits[en].startTime);
                     if (this.enemyUnits[en].elapsed >= this.enemyUnits[en].duration) {
                        this.enemyUnits[en].elapsed = this.enemyUnits[en].duration;
                        resetTimers();
                        boolean skipTurn;
                        if (!this.enemyUnits[en].actedFlag) {
                           if (skipTurn = applyEffects(this.enemyUnits[en], false)) {
                              this.enemyUnits[en].actedFlag = true;
                              break;
                           }
                        } else {
                           this.enemyUnits[en].actedFlag = false;
                        }

                        if (this.enemyUnits[en].status == null || this.enemyUnits[en].status != null && this.enemyUnits[en].status[BattleUnit.STATUS_FROZEN] <= 0) {
                           this.currentUnit = this.enemyUnits[en];
                           if (this.currentUnit.status != null && this.currentUnit.status[BattleUnit.STATUS_SEALED] > 0) {
                              this.currentUnit.actionType = 6;
                           } else {
                              // Pick a random target, falling back to the first living player unit
                              byte target = (byte) (Math
                                    .abs(Game.random.nextInt()) % this.playerUnits.length);
                              if (this.playerUnits[target].values[3] <= 0) {
                                 for (byte t = 0; t < this.playerUnits.length; t++) {
                                    if (this.playerUnits[t].values[3] > 0) {
                                       target = t;
                                       break;
                                    }
                                 }
                              }
                              boolean useSkill = true;
                              if (this.currentUnit.skill.skillChances != null &&
                                        (this.currentUnit.status == null || this.currentUnit.status != null &&
                                                 this.currentUnit.status[BattleUnit.STATUS_CHARMED] <= 0)) {
                                 byte skillSlot = (byte) (Math
                                          .abs(Game.random.nextInt()) % this.currentUnit.skill.skillChances.length);
                                 if ((byte) (Math.abs(Game.random.nextInt()) % 100) <= this.currentUnit.skill.skillChances[skillSlot][1]) {
                                    short skillId = this.currentUnit.skill.skillChances[skillSlot][0];
                                    short skillIdx;
                                    if (this.currentUnit.skill.values[2] >= SkillData.mpCosts[skillSlot][0] &&
                                             (skillIdx = SkillData.indexOf(skillId)) >= 0) {
                                       useSkill = false;
                                       this.currentUnit.actionType = 1;
                                       this.currentUnit.lastSkillId = (byte) this.currentUnit.skill.skillChances[skillSlot][0];
                                       if (SkillData.typeInfo(skillId)[0] == 1)
                                          if (SkillData.targetTypes[skillIdx] == 1) {
                                             this.currentUnit.targets = new byte[1];
                                             this.currentUnit.targets[0] = target;
                                          } else {
                                             this.currentUnit.targets = getActiveHeroIds();
                                          }
                                    }
                                 }
                              }

                              if (useSkill) {
                                 this.currentUnit.actionType = 0;
                                 this.currentUnit.targets = new byte[1];
                                 this.currentUnit.targets[0] = target;
                              }
                           }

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
                           Game.ScreenSize.showMessage(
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

      if (this.actionPending && !this.canAct) {
         this.focusIndex++;
         if (this.effectAnims != null)
            this.selectedIndex++;
         this.effectRow++;
      }

      if (battleMode == 11 && this.dialogOpen)
         this.animStep++;
      paintScene(arrowGraphics);
   }
}
