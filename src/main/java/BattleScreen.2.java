import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen  {
	BattleUnit[] enemyUnits;
	boolean active = false;
	byte phase;

	private BattleUnit currentUnit;
	BattleUnit[] playerUnits;
	BattleUnit activeUnit;
	BattleMenu menu;
	private boolean active2 = false;
	boolean finished;
	static byte battleMode;
	private boolean actionPending;
	TextPanel battleRules;
	private byte actionFlag;
	boolean autoBattle;
	private boolean canAct;
	private boolean busyFlag;

	private LoadingScreen canvas;
	byte state;

	private Image background;
	private Image overlay;
	private Image bannerImage;
	private Image hudImage;
	private Image barImage2;
	private Image iconA;
	private Image iconB;
	private Image overlayImage;
	private Image backgroundImage;
	private Image battleBgBottom;
	private Image[] icons;
	private static Image cursorImage;
	private int battleTimer;
	private byte cursorIndex;
	private byte cursorX;
	private byte cursorY;
	private byte groupSize;
	private short selectedIndex = -1;
	private byte[] loopFlags;
	private short effectRow = -1;
	private short focusIndex = -1;
	private Effect[] effects;
	private BattleEffect[] damageEffects;
	private short[][][] frames;
	private short[][][] atkedData;
	private Animation effectAnim;
	private Animation[] effectAnims;
	private Animation effectSprite;
	private byte[] animCodes;
	private byte[] faceCodes;
	private byte[] backTriggers;
	private byte[] backTriggerDone;
	private byte[] backStepFlags;
	private short[][] attackTable;
	private short[][] hitSteps;
	private short[][][] attackFrames;
	private short[][][] backSteps;

	private Animation cursorAnim;
	private Animation auraAnim;
	private Animation currentAnimation;

	private String[][] labels;
	private short[] levels;
	private boolean dialogOpen;


	private void renderUnit(Graphics graphics, BattleUnit unit) {
		if (BattleScreen.battleMode == 3 && activeUnit == unit
			&& actionPending) {
			if (unit.type == 6) {

				int framesDone = 1;
				if (frames != null) {
					framesDone = 0;
					if (cursorIndex < frames.length) {
						if (frames[cursorIndex] != null) {
							short startX = unit.posX;
							short startY = unit.posY;
							int targetX = 0;
							short targetY = 0;

							if (unit.targets != null) {
								if (unit.targets[0] < 10) {
									targetX = playerUnits[unit.targets[0]].posX;
									targetY = playerUnits[unit.targets[0]].posY;
									if (unit.sprite != null) {
										unit.sprite.hidden = true;
									}
								} else {
									targetX = (enemyUnits[unit.targets[0] - 10].posX + enemyUnits[unit.targets[0] - 10].width / 2);
									targetY = enemyUnits[unit.targets[0] - 10].posY;
								}
							}
							placeSprite(unit, frames[cursorIndex], focusIndex, startX,
								startY, targetX, targetY);
							if (focusIndex >= frames[cursorIndex][frames[cursorIndex].length - 1][0]) {
								if (focusIndex >= frames[cursorIndex].length) {
									cursorIndex++;
									focusIndex = -1;
								}
							}
						} else {
							cursorIndex++;
							focusIndex = -1;
						}
					}

					if (cursorIndex >= frames.length) {
						if (unit.sprite != null) {
							unit.sprite.hidden = false;
						}
						unit.offsetX = 0;
						unit.offsetY = 0;
						resetUnit(unit);
						framesDone = 1;
						focusIndex = -1;
						groupSize = 0;
						atkedData = (short[][][]) null;
						frames = (short[][][]) null;
						loopFlags = (byte[]) null;

					}
				} else {
					resetUnit(unit);

				}

				if (framesDone != 0) {

					cursorIndex = 0;

					unit.stepIndex = 0;
					unit.timer = 0L;
					unit.effectFrame = 0;
					unit.effectCount = 0;
					unit.stage = 0;

					actionPending = false;

					if (GameFlags.releaseAfterAction) {
						ImageLoader.releaseCache();
					}
				}

				if (atkedData != null) {
					int total = 0;

					for (short row = 0; row < atkedData.length; row++) {
						for (short col = 0; (atkedData[row] != null
							&& col < atkedData[row].length); col++) {
							total += atkedData[row][col][1];
						}
					}

					if (cursorIndex < atkedData.length
						&& atkedData[cursorIndex] != null) {
						for (short step = 0; (step < atkedData[cursorIndex].length); step++) {
							if (atkedData[cursorIndex][step][0] == focusIndex) {
								resolveAction(unit, total,
									atkedData[cursorIndex][step][1],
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
					if (cursorIndex < frames.length) {
						if ((animCodes[cursorIndex] > 0)
							&& (focusIndex == animCodes[cursorIndex])
							&& (faceCodes[cursorIndex] == 0)) {
							if (unit.type == 1 && unit.animation != null) {
								playAnimation(unit.animation,
									unit.animation.id, unit);
							}
							faceCodes[cursorIndex] = 1;
						}
						if (frames[cursorIndex] != null) {
							short startX = unit.posX;
							short startY = unit.posY;
							int targetX = 0;
							short targetY = 0;

							byte[] targets = null;
							if (unit.type == 0 || unit.type == 2)
								targets = unit.targets;
							else if (unit.type == 1 && unit.animation != null)
								targets = unit.targets;

							if (targets == null) {
								targets = unit.targets;
							}

							if (targets != null) {
								if (targets[0] < 10) {
									targetX = playerUnits[targets[0]].posX;
									targetY = playerUnits[targets[0]].posY;
								} else {
									targetX = (enemyUnits[targets[0] - 10].posX + enemyUnits[targets[0] - 10].width / 2);
									targetY = enemyUnits[targets[0] - 10].posY;
								}
								if (unit.type == 2) {
									targetX = startX;
									targetY = startY;
								}
							}
							short[][] frame = frames[cursorIndex];
							if (cursorIndex == 1 && groupSize > 0) {
								placeSprite(unit, frame, focusIndex
									% groupSize, startX, startY, targetX,
									targetY);
							} else {
								placeSprite(unit, frame, focusIndex, startX, startY,
									targetX, targetY);
							}
							if (focusIndex >= frames[cursorIndex][frames[cursorIndex].length - 1][0]) {
								if (focusIndex >= frames[cursorIndex].length) {
									cursorIndex++;
									focusIndex = -1;
								}
							}
						} else {
							cursorIndex++;
							focusIndex = -1;
						}
					}
					if (cursorIndex >= frames.length) {
						unit.offsetX = 0;
						unit.offsetY = 0;
						resetUnit(unit);
						framesDone = 1;
						focusIndex = -1;
						groupSize = 0;
						atkedData = (short[][][]) null;
						frames = (short[][][]) null;

						loopFlags = (byte[]) null;

					}
				} else {
					resetUnit(unit);

				}

				int effectsDone = 1;
				if (unit.type == 1 || unit.type == 2) {

					if (effectAnims != null) {
						effectsDone = 0;
					}
					if (effectAnims != null) {

						effectsDone = 0;
						if (actionFlag < attackFrames.length
							&& attackFrames[actionFlag] != null) {
							if ((backTriggers[actionFlag] > 0)
								&& (selectedIndex == backTriggers[actionFlag])
								&& (backTriggerDone[actionFlag] == 0)) {
								if (unit.type == 1 && unit.animation != null) {
									playAnimation(unit.animation,
										unit.animation.id, unit);
								}
								backTriggerDone[actionFlag] = 1;
							}
							if (selectedIndex > attackFrames[actionFlag][attackFrames[actionFlag].length - 1][0]) {
								actionFlag++;
								selectedIndex = -1;
							}
						}
						if (actionFlag >= attackFrames.length) {
							actionFlag = 0;
							selectedIndex = -1;
							backSteps = (short[][][]) null;
							attackFrames = (short[][][]) null;

							backStepFlags = (byte[]) null;

							effectAnims = (Animation[]) null;

							effectsDone = 1;
						}
					}
				}

				if (framesDone != 0 && effectsDone != 0) {
					cursorIndex = 0;

					unit.stepIndex = 0;
					unit.timer = 0L;
					unit.effectFrame = 0;
					unit.effectCount = 0;
					unit.stage = 0;
					actionPending = false;

					if (GameFlags.releaseAfterAction) {
						ImageLoader.releaseCache();
					}
				}
				if (canAct && effectAnim != null) {

					effectAnim.setPosition(unit.posX + unit.offsetX,
						unit.posY - unit.height / 2 + unit.offsetY);
					effectAnim.draw(graphics);
					if (effectAnim.getFrame() >= effectAnim.getFrameCount() - 1) {
						canAct = false;
						effectAnim.setFrame(0);
						effectAnim = null;
					} else if (RubyMoon.instance.frameCount % 2 == 0) {
						effectAnim.setLoop(false);
					}
				}
				if (!canAct && unit.type == 1) {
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

					if (atkedData != null && cursorIndex < atkedData.length
						&& atkedData[cursorIndex] != null) {
						for (short step = 0; (step < atkedData[cursorIndex].length); step++) {
							if (atkedData[cursorIndex][step][0] == focusIndex) {
								if (unit.type == 1) {
									resolveAction(unit, total,
										atkedData[cursorIndex][step][1],
										unit.animation.id, true);
									break;
								}
								resolveAction(unit, total,
									atkedData[cursorIndex][step][1],
									((byte[]) null)[cursorIndex], true);
								break;
							}
						}
					}

					if (backSteps != null && actionFlag < backSteps.length
						&& backSteps[actionFlag] != null) {
						for (short step = 0; (step < backSteps[actionFlag].length); step++) {
							if (backSteps[actionFlag][step][0] == selectedIndex) {
								if (unit.type == 1) {
									resolveAction(unit, total,
										backSteps[actionFlag][step][1],
										unit.animation.id, true);
									break;
								}
								resolveAction(unit, total,
									backSteps[actionFlag][step][1],
									((byte[]) null)[actionFlag], true);
								break;
							}
						}
					}
				} else if (!canAct
					&& (unit.type == 0 || unit.type == 2) && atkedData != null) {
					int total = 0;

					for (short row = 0; row < atkedData.length; row++) {
						for (short col = 0; (atkedData[row] != null
							&& col < atkedData[row].length); col++) {
							total += atkedData[row][col][1];
						}
					}
					if (cursorIndex < atkedData.length
						&& atkedData[cursorIndex] != null) {
						for (short step = 0; (step < atkedData[cursorIndex].length); step++) {
							if (atkedData[cursorIndex][step][0] == focusIndex) {
								resolveAction(unit, total,
									atkedData[cursorIndex][step][1],
									-1, true);
								break;
							}
						}
					}
				}
			}
		} else if ((BattleScreen.battleMode != 4) && BattleScreen.battleMode != 3) {
			unit.offsetX = 0;
			unit.hitPending = false;
			unit.hitState = null;
			resetUnit(unit);
		} else if (unit.hitPending) {
			if (RubyMoon.instance.frameCount % 3 == 0) {
				battleTimer++;
				unit.offsetX = -5;
			} else if (RubyMoon.instance.frameCount % 3 == 1) {
				battleTimer++;
				unit.offsetX = 5;
			} else if (RubyMoon.instance.frameCount % 3 == 2) {
				battleTimer++;
				unit.offsetX = 0;
			}
			if (battleTimer >= 3) {
				unit.offsetX = 0;
				battleTimer = 0;
				unit.hitPending = false;
			}
		} else {
			resetUnit(unit);
		}

		if (unit.hasFx) {
			if (unit.hitFx == null) {
				unit.hitFx = new Animation();
				unit.hitFx.load("/battle/btitem.av", "pics", 0);
			}
			if (unit.hitFx != null) {
				unit.hitFx.setPosition(unit.posX, unit.posY);
				unit.hitFx.draw(graphics);
				if (unit.hitFx.getFrame() >= unit.hitFx.getFrameCount() - 1) {
					unit.hasFx = false;
					unit.hitFx = null;
				} else if (RubyMoon.instance.frameCount % 2 == 0) {
					unit.hitFx.setLoop(false);
				}
			}
		}
		if (GameFlags.showDebug) {
			unit.drawDebug(graphics);
		}
	}

	private static void resetUnit(BattleUnit unit) {
		if (unit.sprite == null)
			return;
		if (unit.stats[3] > 0) {
			if (unit.stats[3] <= unit.getMaxHp() / 4)
				unit.sprite.setAnim(BattleUnit.ANIM_HURT);
			else
				unit.sprite.setAnim(0);
		} else if (BattleScreen.battleMode != 4) {
			unit.sprite.setAnim(BattleUnit.ANIM_DEAD);
			unit.actionType = null;
			unit.target = null;
			unit.actionData = null;
			unit.actionPartner = null;
		}
		if (RubyMoon.instance.frameCount % 2 == 0) {
			unit.sprite.setLoop(true);
		}
		short[] frameData;
		if ((frameData = unit.sprite.getFrameData(2)) != null) {
			unit.width = frameData[2];
			unit.height = frameData[3];
		}
	}

	public final void clearUnitRefs() {
		for (byte idx = 0; this.playerUnits != null
			&& idx < this.playerUnits.length; idx++) {
			BattleUnit unit = this.playerUnits[idx];
			this.playerUnits[idx].target = null;
			unit.actionType = null;
			unit = this.playerUnits[idx];
			this.playerUnits[idx].actionData = null;
			unit.actionPartner = null;
		}
	}
	private static void settleBar(TextPanel panel) {
		if (panel != null) {
			if (panel.getMax() < panel.shown) {
				panel.shown = panel.getMax();
			}
			panel.refresh();
		}
	}

public final byte[] getLivingEnemyIds() {
	int count = 0;
	for (byte idx = 0; idx < this.enemyUnits.length; idx++)
		if (this.enemyUnits[idx].status.values[0] > 0)
			count++;

	byte[] ids = new byte[count];
	int n = 0;
	for (byte idx = 0; idx < this.enemyUnits.length; idx++)
		if (this.enemyUnits[idx].status.values[0] > 0) {
			ids[n] = (byte) (idx + 10);
			n++;
		}
	return ids;
}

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
public final void end() {

	loadBattle();
	this.state = 1;
	this.active2 = true;
	this.canvas = null;

}
public final void openItemMenu() {
	if (this.iconA == null) {

		this.iconA = ImageLoader.loadImage("/battle/240menust35.png", 0);
		ImageLoader.loadImage("/battle/240menust36.png", 0);
		this.iconB = ImageLoader.loadImage("/battle/240menust34.png", 0);
		ImageLoader.loadImage("/sys/240menuar01.png", 0);

	}

	this.menu = new BattleMenu();
	this.menu.setSource(null);
	for (byte idx = 0; this.activeUnit.skills != null
		&& idx < this.activeUnit.skills.length; idx++) {
		this.menu.addUnit(this.activeUnit.skills[idx]);
	}

	if (this.menu.size() > 0) {
		this.menu.cursor = 0;
		if (this.activeUnit.menuIndex >= this.menu.size()) {
			this.activeUnit.menuIndex = (short) (this.menu.size() - 1);
		} else {
			this.menu.cursor = this.activeUnit.menuIndex;
		}
		this.menu.cursor = this.activeUnit.menuIndex;
		if (RubyMoon.instance.config.options.fastMenu) {
			this.menu.cursor = 0;
		}
	}
}
public final void openEquipMenu() {

	if (this.iconB == null) {
		this.iconB = ImageLoader.loadImage("/battle/240menust34.png", 0);
	}

	this.menu = new BattleMenu();
	this.menu.wrap = true;
	this.menu.mode = 1;

	for (int i = 0; GameState.allUnits != null && i < GameState.allUnits.length; i++) {
		short index;
		if (((index = ItemTable
			.indexOf(GameState.allUnits[i].id)) >= 0)
			&& (ItemTable.types[index] == 1)
			&& GameState.allUnits[i].target
				- GameState.allUnits[i].hp > 0) {
			this.menu.addUnit(GameState.allUnits[i]);
		}
	}

	if (this.menu.size() > 0) {
		this.menu.cursor = 0;
		if (this.activeUnit.equipIndex >= this.menu.size()) {
			this.activeUnit.equipIndex = (short) (this.menu.size() - 1);
		} else {
			this.menu.cursor = this.activeUnit.equipIndex;
		}
		this.menu.cursor = this.activeUnit.equipIndex;
	}

}
private void drawHpBar(Graphics graphics, BattleUnit unit) {
	if (this.backgroundImage == null) {
		this.backgroundImage = ImageLoader.loadImage("/battle/240btfr08.png",
			0);
	}

	if (this.backgroundImage != null) {
		int rectWidth = 26;
		int barX = unit.posX - 16;
		int barBottom = (unit.posY - unit.height - this.backgroundImage.getHeight() - 2);
		int barY = barBottom - (this.backgroundImage.getHeight() / 2);
		int barHeight = this.backgroundImage.getHeight();

		graphics.setColor(1317147);
		graphics.fillRect(barX + 3, barY, rectWidth, barHeight);
		graphics.setColor(16702788);
		graphics.drawRect(barX + 3, barY + 1, rectWidth - 1, barHeight - 2 - 1);

		graphics.drawImage(this.backgroundImage, barX, barY, 20);
		graphics.drawRegion(this.backgroundImage, 0, 0,
			this.backgroundImage.getWidth(),
			this.backgroundImage.getHeight(), 2, barX + 32, barY, 24);

		barX += 3;
		barY += 2;
		barHeight -= 4;

		int current = unit.status.values[0];
		int fill = current;
		if ((fill = MathUtil.scaleToAlphabet(current,
			unit.status.values[1], rectWidth)) == 0
			&& current > 0) {
			fill = 2;
		}
		graphics.setColor(11612200);

		graphics.fillRect(barX, barY, fill, barHeight / 2);

		current = unit.status.values[2];
		fill = current;
		if ((fill = MathUtil.scaleToAlphabet(current,
			unit.status.values[3], rectWidth)) == 0
			&& current > 0) {
			fill = 2;
		}
		graphics.setColor(2460353);

		graphics.fillRect(barX, barY + barHeight / 2, fill, barHeight / 2);

	}
}
private void updateHeroAction(Graphics graphics, BattleUnit unit) {
	if (unit == null) {
		return;
	}
	if (unit.sprite == null) {
		return;
	}
	if (!unit.visible) {
		return;
	}
	if (this.currentUnit == unit && BattleScreen.battleMode == 4
		&& unit.status.values[0] > 0
		&& this.actionPending) {
		if ((unit.type == 0) || (unit.type == 6)) {
			if (this.focusIndex == 0) {
				if (unit.type == 6 && (unit.targets != null)
					&& (unit.targets[0] >= 10)) {
					if (unit.sprite != null) {
						unit.sprite.hidden = true;
					}
					unit.offsetX = ((short) (this.enemyUnits[unit.targets[0]
						- 10].posX
						- unit.posX + 35));
					unit.offsetY = ((short) (this.enemyUnits[unit.targets[0]
						- 10].posY
						- unit.posY));
				} else {
					unit.offsetX = ((short) (this.playerUnits[unit.targets[0]].posX
						- unit.posX - 35));
					unit.offsetY = ((short) (this.playerUnits[unit.targets[0]].posY
						- unit.posY));
				}
			} else if (this.focusIndex == 5) {
				if (unit.type == 6 && unit.targets != null
					&& (unit.targets[0] >= 10)) {
					unit.offsetX -= 4;
				} else {
					unit.offsetX += 4;
				}
			} else if (this.focusIndex == 10) {
				resolveAction(unit, 100, 100, -1, false);
			} else if (this.focusIndex == 13) {
				if (unit.type == 6 && (unit.targets != null)
					&& (unit.targets[0] >= 10)) {
					unit.offsetX += 4;
				} else {
					unit.offsetX -= 4;
				}
			} else if (this.focusIndex == 16) {
				unit.offsetX = 0;
				unit.offsetY = 0;


				if (unit.sprite != null) {
					unit.sprite.hidden = false;
				}
				this.focusIndex = -1;
				unit.stepIndex = 0;
				unit.timer = 0L;
				unit.effectFrame = 0;
				unit.effectCount = 0;
				unit.stage = 0;
				this.actionPending = false;

			}

		} else if (unit.type == 1) {
			if ((this.cursorX >= 0)
				&& (this.effectRow == this.cursorX)) {
				if (this.cursorY == 0) {
					if (unit.type == 1) {
						playAnimation(null, unit.skillId, unit);
					}
					this.cursorY = 1;
				}
			}
			unit.sprite.setAnim(1);
			if (RubyMoon.instance.frameCount % 2 == 0) {
				unit.sprite.setLoop(true);
			}

			if ((this.hitSteps != null)
				&& (this.effectRow > this.hitSteps[this.hitSteps.length - 1][0])) {
				this.effectRow = -1;
				this.attackTable = (short[][]) null;
				this.hitSteps = (short[][]) null;
				this.effectSprite = null;
				unit.stepIndex = 0;
				unit.timer = 0L;
				unit.effectFrame = 0;
				unit.effectCount = 0;
				unit.stage = 0;
				this.actionPending = false;
				unit.sprite.setAnim(0);

				if (GameFlags.releaseAfterAction) {
					ImageLoader.releaseCache();
				}
			}

			if (this.canAct && this.effectAnim != null) {
				this.effectAnim.setPosition(unit.posX + unit.offsetX,
					unit.posY - unit.height / 2 + unit.offsetY);
				this.effectAnim.draw(graphics);
				if (this.effectAnim.getFrame() >= this.effectAnim.getFrameCount() - 1) {
					this.canAct = false;
					this.effectAnim.setFrame(0);
					this.effectAnim = null;
				} else if (RubyMoon.instance.frameCount % 2 == 0) {
					this.effectAnim.setLoop(false);
				}
			}

			if (this.attackTable != null) {
				int total = 0;

				for (short row = 0; row < this.attackTable.length; row++) {
					total += this.attackTable[row][1];
				}
				for (short row = 0; row < this.attackTable.length; row++) {
					if (this.attackTable[row][0] == this.effectRow) {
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
		if (unit.hitPending) {
			if (RubyMoon.instance.frameCount % 3 == 0) {
				this.battleTimer++;
				unit.offsetX = -5;
			} else if (RubyMoon.instance.frameCount % 3 == 1) {
				this.battleTimer++;
				unit.offsetX = 5;
			} else if (RubyMoon.instance.frameCount % 3 == 2) {
				this.battleTimer++;
				unit.offsetX = 0;
			}
			if (this.battleTimer >= 3) {
				unit.offsetX = 0;
				this.battleTimer = 0;
				unit.hitPending = false;
			}
		} else if (RubyMoon.instance.frameCount % 2 == 0) {
			unit.sprite.setLoop(true);
		}
	} else {
		unit.offsetX = 0;
		unit.hitPending = false;
		unit.hitState = null;
		if (RubyMoon.instance.frameCount % 2 == 0) {
			unit.sprite.setLoop(true);
		}
	}

	if ((BattleScreen.battleMode == 1)
		|| (BattleScreen.battleMode == 2)) {
		drawHpBar(graphics, unit);
	}
	if (GameFlags.showDebug) {
		unit.drawDebug(graphics);
	}
}

	private static void drawMarker(Graphics graphics, int x, int y) {
	graphics.drawImage(BattleScreen.cursorImage, x, y, 33);


}

}
