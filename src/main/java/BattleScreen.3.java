import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
	private LoadingScreen canvas;

	BattleMenu menu;
  
	private static Image cursorImage;

	static byte battleMode;
	
	private Image background;
	private Image overlay;

	private Image barImage;
	private Image barImage2;
	
	private Image[] icons;

	private byte[] faceCodes;
	private short selectedIndex = -1;

	// 所有武将
	BattleUnit[] playerUnits;

	BattleUnit[] enemyUnits;

	BattleUnit activeUnit;

	TextPanel battleRules;

	byte state;
	byte phase;
	static byte cooldown;
	static int bonusLevel;

	private int counter;

	boolean active = false;

	private Animation[] effectSprites;
	private Animation[][] animGrid;

	private long[] seeds;
	private String[][] labels;
	private short[] levels;
	private short[][] expValues;

	private Image frameImage;
	private Image overlayImage;
	
	private Animation cursorAnim;

	private boolean paused;

	public final BattleUnit[] getActiveTeam() {
        BattleUnit[] units = null;
        Vector vector = new Vector();
        for (byte i = 0; this.activeUnit.damageEffects != null && i < this.activeUnit.damageEffects.length; i++) {
            vector.addElement(this.playerUnits[this.activeUnit.damageEffects[i]]);
        }
        if (vector.size() > 0) {
            units = new BattleUnit[vector.size()];
            vector.copyInto(units);
        }
        return units;
    }

	private static int scaleByRank(int value, int rank)
    {
        if (ItemShop.playerRank[2] == 2)
        {
            value *= (rank+200)/100;
        } else if (ItemShop.playerRank[2] == 3)
        {
            value = value * (rank+250)/100;
        } else if (ItemShop.playerRank[2] == 4)
        {
            value *= (rank+300)/100;
        } else if (ItemShop.playerRank[2] == 5)
        {
            value = value * (rank+350)/100;
        }
        return value;
    }

	private static int levelDiffPercent(int a, int b)
    {
        int percent;
        if (a - b < -5)
		{			
			percent = 120;
		} else if (a - b >= -5 && a - b <= 5 || ItemShop.paused)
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
		int result = (level + 9) * level * 6;
		return result;
	}

	public final boolean generateRewards()
	{
		boolean active = false;
		short giftPoints = 30;
		int dropChance = 50; // 掉落概率 
		for (byte i = 0; this.enemyUnits != null && i < this.enemyUnits.length; i++)
		{
			if (this.enemyUnits[i].template.type == 1)
			{
				active = true;
				break;
			}
		}
		if (active)
		{
			dropChance = 100;
		}
		if (ItemShop.dropBonus > 0) // 掉落概率翻倍
		{
			dropChance <<= 1;
		}
		byte active2 = (byte)(Math.abs(Game.random.nextInt() % 100));
		if (active2 <= dropChance)
		{
			this.menu = new BattleMenu();
			this.menu.showing = true;
			// 随机掉落物品

			active = false;
			String text = TextUtil.readText("/data/gift.txt");
			for (byte i = 0; this.enemyUnits != null && i < this.enemyUnits.length; i++)
			{
				if (this.enemyUnits[i].template.type == 1)
				{
					active = true;
				}
				if (this.enemyUnits[i].template.stats[9] > 30 && this.enemyUnits[i].template.stats[9] <= 60 && giftPoints < 60)
				{
					giftPoints = 60;
				}
				else if (this.enemyUnits[i].template.stats[9] > 60)
				{
					giftPoints = 90;
					break;
				}
			}
			byte[] result2 = new byte[]{60,30,10};// ***第一级概率60,第二级30,第三级10
			if (active)
			{
				result2 = new byte[]{30,40,30};
			}
			byte[] boostedRates = new byte[]{30,40,30};
			// 每次掉落四个
			for (byte i = 0; i < 4; i++)
			{
				int dropClass = 0;
				active2 = (byte)(Math.abs(Game.random.nextInt() % 100));
				if (active2 < result2[0])
				{
					dropClass = 0;
				}
				else if (active2 < (result2[0]+result2[1]))
				{
					dropClass = 1;
				}
				else if (active2 < (result2[0]+result2[1]+result2[2]))
				{
					dropClass = 2;
				}

				short[] dropData = null;
				// 根据序列决定需要到哪个LIST里面去找数据
				active2 = (byte)(Math.abs(Game.random.nextInt() % 100));
				if (active2 < boostedRates[0])
				{
					dropData = TextUtil.findShortList(text, giftPoints + "ItemList" + (dropClass + 1));
					if (dropData != null)
					{
						byte index = (byte)(Math.abs(Game.random.nextInt() % dropData.length));
						if (ItemTable.indexOf(dropData[index]) >= 0)
						{
							ItemTable itemData = new ItemTable(dropData[index], 1);
							this.menu.addItem(itemData, (byte)dropClass);
						}
					}
				}
				else if (active2 < (boostedRates[0]+boostedRates[1]))
				{
					dropData = TextUtil.findShortList(text, giftPoints + "MoneyList" + (dropClass + 1));
					if (dropData != null)
					{
						byte index = (byte)(Math.abs(Game.random.nextInt() % dropData.length));
						this.menu.addMoney(dropData[index], (byte)dropClass);
					}
				}
				else if (active2 < (boostedRates[0]+boostedRates[1]+boostedRates[2]))
				{
					dropData = TextUtil.findShortList(text, giftPoints + "EquipList" + (dropClass + 1));
					if (dropData != null)
					{
						byte index = (byte)(Math.abs(Game.random.nextInt() % dropData.length));
						if (Equipment.indexOf(dropData[index]) >= 0)
						{
							Equipment equipData = new Equipment(dropData[index], 0);
							this.menu.addEquipment(equipData, (byte)dropClass);
						}
					}
				}
			}
			this.menu.selection = 0;
			battleMode = 10;
			return true;
		}
		return false;
	}
	private BattleUnit focusUnit;
	private boolean loaded;
	private BattleEffect[] damageEffects;

	private void drawResults(Graphics g)
	{
		this.drawBackground(g, 0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
		if (this.overlayImage == null)
		{
			this.overlayImage = ImageLoader.load("/battle/240menust57.png", 0);
			this.cursorAnim = new Animation();
			this.cursorAnim.load("/sys/levelup01.av", "/sys/pics", 0);
		}
		if (this.overlayImage != null)
		{
			g.drawImage(this.overlayImage, Game.ScreenSize.width / 2, 30, 17);
			if (this.cursorAnim != null)
			{
				this.cursorAnim.draw(g, Game.ScreenSize.width / 2 - this.overlayImage.getWidth() / 2, 30);
				this.cursorAnim.draw(g, Game.ScreenSize.width / 2 + this.overlayImage.getWidth() / 2, 30);
				if (this.cursorAnim.getFrame() == this.cursorAnim.getActionFrameCount(this.cursorAnim.getAction()) - 1)
				{
						this.cursorAnim.playing = false;
				}
				if (Game.ScreenSize.frame % 2 == 0)
				{
					this.cursorAnim.advance(false);
				}
			}
		}
		
		int y = 30 + this.overlayImage.getHeight() + 20;
		
		if (this.battleRules == null)
		{
			this.battleRules = new TextPanel();
			this.battleRules.setPosition(30, y);
			this.battleRules.setSize(Game.ScreenSize.width - 2 * this.battleRules.x, 90);
			this.initBattleRules();
		}
		if (this.battleRules != null)
		{
			this.battleRules.draw(g, 0);
		}
		
		y += 90 + 10;
		for (byte i = 0; i < this.playerUnits.length; i++)
		{
			int y2 = y + i * 35;
			Draw.drawRow(g, 0, y2);
			if (this.playerUnits[i].headImage == null)
			{
				this.playerUnits[i].headImage = ImageLoader.load("/battle/240head0" + this.playerUnits[i].headId + "s.png", 0);
			}
			if (Draw.menuBg == null)
			{
				Draw.menuBg = ImageLoader.load("/sys/176menubg02.png", 0);
			}
			g.drawImage(this.playerUnits[i].headImage, 5, y2 + (Draw.menuBg.getHeight() - this.playerUnits[i].headImage.getHeight()) / 2, 20);
			int x2 = 5 + this.playerUnits[i].headImage.getWidth() + 5;
			int x3 = x2 + TextUtil.font.stringWidth("经验值") + 5;
			if (this.expValues != null && this.expValues[i] != null)
			{
				g.setColor(16777215);
				boolean active = true;
				for (byte index = 0; Draw.expGained != null && index < Draw.expGained.length; index++)
				{
					if (!Draw.expGained[i])
					{
						active = false;
					}
				}
				if (this.expValues[i][1] > this.expValues[i][0] && active)
				{
					if (this.frameImage == null)
					{
						this.frameImage = ImageLoader.load("/sys/pics/menuy04.png", 0);
					}
					boolean active2 = this.areEffectsDone(i);
					if (!active2)
					{
						g.drawImage(this.frameImage, x2, y2 + (Draw.menuBg.getHeight() - this.frameImage.getHeight()) / 2, 0);
						// 增加经验值
						TextUtil.drawOutlined(g, "" + this.expValues[i][0], x3, y2 + (Draw.menuBg.getHeight() - HudRenderer.numberHeight) / 2, 16776960, 16711680, 20);
						if (ArrowAssets.arrow == null)
						{
							ArrowAssets.arrow = ImageLoader.load("/sys/arrow05.png", 0);
						}
						int x4 = x3 + TextUtil.countDigits(this.expValues[i][0]) * HudRenderer.numberWidth + 5;
						if (ArrowAssets.arrow != null)
						{
							HudRenderer.drawRegion(g, ArrowAssets.arrow, ArrowAssets.arrow.getWidth() / 2, ArrowAssets.arrow.getHeight(), 1, x4, y2 + (Draw.menuBg.getHeight() - ArrowAssets.arrow.getHeight()) / 2, 20);
						}
						x4 += ArrowAssets.arrow.getWidth() / 2 + 5;
						TextUtil.drawOutlined(g, "" + this.expValues[i][1], x4, y2 + (Draw.menuBg.getHeight() - HudRenderer.numberHeight) / 2, 16776960, 16711680, 20);
						this.drawEffects(g, x2, y2 + 15, i);
					}
					else
					{
						int height = Draw.menuBg.getHeight();
						BattleScreen act3 = this;
						Graphics f2 = g;
						int y3 = y2;
						int x5 = x2 + 5;
						byte index = i;
						// Show the unit's messages one after another, each for 800 ms
						if (this.labels != null)
						{
							String[] lines;
							if ((lines = act3.labels[index]) != null && act3.levels[index] <= lines.length - 1)
							{
								if (act3.levels[index] == 0 && act3.seeds[index] == 0L)
								{
									act3.seeds[index] = System.currentTimeMillis();
								}
								String line;
								if ((line = lines[act3.levels[index]]) != null)
								{
									f2.drawString(line, x5, y3 + (height - TextUtil.fontHeight) / 2, 20);
								}
								if (System.currentTimeMillis() - act3.seeds[index] > 800L)
								{
									act3.seeds[index] = System.currentTimeMillis();
									act3.levels[index]++;
								}
							}
							else
							{
								act3.labels[index] = null;
								act3.levels[index] = 0;
								act3.seeds[index] = 0L;
							}
						}
					}
				}
				else
				{
					g.drawString("经验值", x2, y2 + (Draw.menuBg.getHeight() - HudRenderer.numberHeight) / 2, 20);
					Draw.drawExpBar(g, TextUtil.font.stringWidth("8"), TextUtil.fontHeight, x3, y2 + (Draw.menuBg.getHeight() - TextUtil.fontHeight) / 2, i, true);
				}
			}
		}
		if (this.isMessagesDone())
		{
			this.active = false;
			this.clearUnitRefs();
			this.battleRules = null;
			if (!this.generateRewards())
			{
				BattleEffect.finish();
			}

			if (Draw.pendingBattle)
			{
				Draw.restartBattle();
			}
		}
	}

	private static short calcStatGainA(byte statIndex, byte level)
	{
		short i;
		if ((i = SkillData.indexOf(statIndex)) < 0 || SkillData.growthTable == null || SkillData.growthTable[i] == null || SkillData.growthTable[i].length < 2) {
            return (short)0;
        }
		return (short)(SkillData.growthTable[i][0] + SkillData.growthTable[i][1] * level);
	}

	private static byte calcMinorGainA(byte statIndex, byte level)
	{
		short i;
		if ((i = SkillData.indexOf(statIndex)) < 0 || SkillData.growthTable == null || SkillData.growthTable[i] == null || SkillData.growthTable[i].length < 4) {
            return (byte)0;
        }
		return (byte)(SkillData.growthTable[i][2] + level / SkillData.growthTable[i][3]);
	}

	private static short calcStatGainB(byte statIndex, byte level)
	{
		short i;
		if ((i = SkillData.indexOf(statIndex)) < 0 || SkillData.growthTable == null || SkillData.growthTable[i] == null || SkillData.growthTable[i].length < 4) {
            return (short)0;
        }
		return (short)(SkillData.growthTable[i][2] + SkillData.growthTable[i][3] * level);
	}

	private static byte calcMinorGainB(byte statIndex, byte level)
	{
		short i;
		if ((i = SkillData.indexOf(statIndex)) < 0 || SkillData.growthTable == null || SkillData.growthTable[i] == null || SkillData.growthTable[i].length < 6) {
            return (byte)0;
        }
		return (byte)(SkillData.growthTable[i][4] + level / SkillData.growthTable[i][5]);
	}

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

	private static int damageReduction(int rawDamage, int defense)
	{
		return rawDamage * 2000 / (defense + 2000);
	}

	private static void rollCritical(BattleUnit unit)
	{
		int critRate;
		if ((critRate = unit.getCritRate() / 10) > 60)
		{
			critRate = 60;
		}
		byte critProcResult = 0;
		if (critRate > 0)
		{
			critProcResult = (byte)(Math.abs(Game.random.nextInt()) % 100);
			unit.critical = false;
			if (critProcResult <= critRate)
			{
				unit.critical = true;
			}
		}
	}

	private int calcSkillDamage(BattleUnit attacker, BattleUnit target, SkillData skill)
	{
		int baseMultiplier = SkillData.calcPower(attacker, (short)skill.skillId, skill.skillLevel, (byte)1);
		return damageReduction(baseMultiplier * ItemShop.saveVersion, target.getSkillDefense());
	}

	private int calcDamageFor(BattleUnit aggr, int damage)
	{
		int damageCalc = 0;
		damageCalc = damageReduction(damage, aggr.getDefense() * ItemShop.saveVersion);
		return damageCalc;
	}

	private int rollCounterAttack(BattleUnit attacker, BattleUnit target, int baseDamage)
	{
		int hitChance;
		if (target.template != null && target.template.stats != null)
		{
			hitChance = attacker.getCounterRate() + ((attacker.stats[0] - target.template.stats[9]) << 1);
		}
		else
		{
			hitChance = attacker.getCounterRate() + ((attacker.stats[0] - target.stats[0]) << 1);
		}
		if (hitChance <= 0) {
            return 0;
        }
		int counterDie = Math.abs(Game.random.nextInt()) % 1000;
		if (counterDie <= hitChance)
		{
			this.paused = true;
			this.loaded = true;
			return baseDamage * (1000 + attacker.getCounterRate() + 100 * BattleScreen.bonusLevel) / 1000;
		}
		this.loaded = false;
		return 0;
	}

	// Adds delta to a non-negative value and keeps the result within 0..max
	public static int addClamped(int value, int max, int delta)
	{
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
					row[i].draw(g, x + i * 40, y);
					if (row[i].getFrame() >= row[i].getFrameCount() - 1)
					{
						row[i].playing = false;
					}
					if (Game.ScreenSize.frame % 3 == 0)
					{
						row[i].advance(false);
					}
				}
			}
		}
	}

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

	private void drawContinuePrompt(Graphics g)
	{
		int width = Game.ScreenSize.width - 30 - 15;
		int textHeight;
		int height = (textHeight = 3 * TextUtil.fontHeight) + 30;
		if (TextUtil.fontHeight + 5 > 15)
		{
			height = textHeight + 15 + TextUtil.fontHeight + 5;
		}
		int top = (Game.ScreenSize.height - height) / 2;
		Draw.drawFrame(g, 30, top, width, height, 2);
		int textTop = top + 15;
		int textWidth = width - 30;
		if (this.battleRules == null)
		{
			this.battleRules = new TextPanel();
			this.battleRules.setPosition(45, textTop);
			this.battleRules.setSize(textWidth, textHeight);
			this.initBattleRules();
		}
		if (this.battleRules != null)
		{
			this.battleRules.draw(g, 2);
		}
		TextUtil.drawOutlined(g, "确定键继续", 45 + textWidth / 2, top + height - 5, 16769628, 15626775, 33);
		if (TouchInput.enabled)
		{
			HudRenderer.touchArea = new int[]{30, top, width, height};
		}
	}
}
