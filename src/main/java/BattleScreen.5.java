import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
	byte state;
	byte phase;
	boolean finished;
	boolean autoBattle;
	private int battleTimer;
	BattleUnit activeUnit;
	BattleUnit [] playerUnits;
	BattleUnit[] enemyUnits;
	private LoadingScreen loadingScreen;
	private Image backgroundImage;
	private Image background;
	private Image overlayImage;
	private static Image barBgImage;
	private Image barImage2;
	private Animation effectAnim;
	private Animation effectSprite;
	private short effectRow = -1;
	private short focusIndex = -1;
	private byte cursorX;
	private byte cursorY;
	private short[][] attackTable;
	private short[][] hitSteps;
	private static Image cursorImage;
	private boolean active3;
	private boolean canAct;
	private boolean busyFlag;
	private BattleEffect[] effects2;
	private BattleEffect[] effectNumbers;
	private Effect[] effects;

	// Delay shrinks as the value grows; never drops below 1.
	private static int computeDelay(final int i)
	{
		int delay = i;
		if (delay <= 0)
			delay = 1;

		delay = (4000 - 4000 * delay / 1000) - BattleHelper.speedBonus;
		if (delay <= 0)
			delay = 1;

		return delay;
	}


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

	private void applyActionState(BattleUnit unit)
	{
		if (GameConfig.monitorEnabled) {
			GameMonitor.tick();
		}

		effectRow = -1;
		focusIndex = -1;
		effectSprite = null;
		hitSteps = null;
		attackTable = null;
		cursorY = 0;
		cursorX = 0;
		canAct = false;
		effectAnim = null;
		if (unit.actionType == 1) {
			String str = null;
			short skill_index;
			if ((skill_index = SkillData.indexOf(unit.skillId)) >= 0) {
				if (!SkillData.scripts[skill_index].equals("0")) {
					str = TextUtil.loadText(new StringBuffer().append("/skill/").append(SkillData.scripts[skill_index]).append(".txt").toString());
				}
			}
			if (str != null) {
				if (effectSprite == null) {
					final String animName = TextUtil.getValue(str, "av");
					effectSprite = new Animation();
					effectSprite.load(animName, "pics", 0);
				}
				hitSteps = TextUtil.parseTable(str, "step:", "end", "=");
				attackTable = TextUtil.parseTable(str, "atked:", "end", "=");
				cursorX = TextUtil.getByte(str, "stop");
			}
		}
		if (unit.actionType == 0 ) {
			// skip fallen targets, wrapping around
			while (playerUnits[unit.targets[0]].stats[3] <= 0) {
				final BattleUnit battleUnit = unit;
				battleUnit.targets[0]++;
				if (unit.targets[0] > playerUnits.length - 1) {
					unit.targets[0] = 0;
				}
			}
			addEnergy(playerUnits[unit.targets[0]], 5);
		} else if (unit.actionType == 1) {
			short skill_index;
			if ((skill_index = SkillData.indexOf(unit.skillId)) >= 0) {
				byte level;
				if ((level = (byte)(unit.attributes.values[9] / 10)) > 6) {
					level = 6;
				}
				final int damage = SkillData.calculate(unit, unit.skillId, level, (byte)2);
				unit.attributes.values[2] = clampValue(unit.attributes.values[2], unit.attributes.values[3], -damage);
				if (SkillData.targetTypes[skill_index] == 1) {
					if (SkillData.getTargetFlags(unit.skillId)[0] == 1) {
						while (playerUnits[unit.targets[0]].stats[3] <= 0) {
							final BattleUnit battleUnit2 = unit;
							battleUnit2.targets[0]++;
							if (unit.targets[0] > playerUnits.length - 1) {
								unit.targets[0] = 0;
							}
						}
					}
					addEnergy(playerUnits[unit.targets[0]], 5);
				}
				else {
					unit.targets = getActiveHeroIds();
					for (int n = 0; n < unit.targets.length; ++n) {
						addEnergy(playerUnits[unit.targets[n]], 5);
					}
				}
			}
		}
		else if (unit.actionType == 6) {
			// half the time pick another enemy, otherwise a hero
			final byte roll = (byte)(Math.abs(Game.random.nextInt()) % 100);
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
				unit.targets = new byte[] { candidates[pick] };
			}
			else {
				final byte[] heroIds;
				if ((heroIds = getActiveHeroIds()) != null) {
					final byte pick = (byte)(Math.abs(Game.random.nextInt()) % heroIds.length);
					unit.targets = new byte[] { heroIds[pick] };
				}
			}
		}
	}
	private boolean updateEffects(final Graphics graphics) {
		for (short i = 0; effects2 != null && i < effects2.length; i++) {
			if (effects2[i] != null) {
				effects2[i].draw(graphics);
				effects2[i].update();
			}
		}
		if (effects2 != null) {
			for (int j = effects2.length - 1; j >= 0; j--) {
				if (effects2[j] != null && !effects2[j].active) {
					effects2 = BattleEffect.remove(effects2, j);
				}
			}
		}
		if (effects2 == null) {
			if (busyFlag) {
				active3 = (busyFlag = false);
			}
			return true;
		}
		return false;
	}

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

	private boolean updateDeadActors(final Graphics graphics) {
		for (byte b = 0; enemyUnits != null && b < enemyUnits.length; ++b) {
			if (enemyUnits[b].attributes.values[0] <= 0) {
				if (Game.current.world.settings.enemiesImmortal) {
					enemyUnits[b].attributes.values[0] = 1;
				}
				else {
					enemyUnits[b].visible = false;
					if (effects == null) {
						effects = new Effect[enemyUnits.length];
					}
					if (effects != null) {
						if (effects[b] == null && enemyUnits[b].sprite != null) {
							effects[b] = new Effect(enemyUnits[b], true);
						}
						if (effects[b] != null) {
							effects[b].draw(graphics);
							effects[b].update();
							if (!effects[b].playing) {
								effects[b] = null;
								enemyUnits[b].spriteData = null;
								enemyUnits[b].sprite = null;
								enemyUnits[b].visible = false;
								ArrowAssets.release(enemyUnits[b].resource);
								BattleHelper.record(8, enemyUnits[b].attributes.values[9], 0);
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
				if (battleUnit.sprite != null) {
					battleUnit.sprite.setAction(action);
					battleUnit.sprite.setFrame(frame);
					battleUnit.offsetX = (short)((right - left) * xPercent / 100 + xOffset);
					battleUnit.offsetY = (short)((bottom - top) * yPercent / 100 + yOffset);
					break;
				}
				break;
			}
		}
	}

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
					animation.draw(graphics, true);
					break;
				}
				animation.draw(graphics);
				break;
			}
		}
	}

}
