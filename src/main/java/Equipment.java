/*
 * Models one equipment item, backed by static tables that loadData parses once from
 * /data/equip.txt and that are looked up by the row position indexOf finds for an equipId. The
 * constructors that take an id roll a quality and scale the row's base bonuses into attrValues,
 * then open empty sockets in attrs. The stat getters, describe, canEquip and the price methods all
 * read those tables through the same row index. save writes equipId first, but load starts at
 * quality, so the caller must read that short before calling load.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

//装备类 类型(武器、帽子、衣服、鞋子、饰品)
public final class Equipment {
	//是否检查装备要求
	boolean requirementsEnabled = true;
	static String[] slotNames = { "武器", "帽子", "衣服", "鞋子", "饰品" };
	public short equipId;
	/**
	 * A socket counts as filled only when its value is above zero; rollAttributes creates rows as
	 * {0,0}, which describe shows as unfilled.
	 */
	short[][] attrs; // 镶嵌的属性 [][0]为属性 [][1]为数值
	/**
	 * Used as index quality - 1 into rankNames and rankColors, so it must be 1 to 3 before
	 * describe runs.
	 */
	public byte quality; //1凡品 2上品 3仙品
	/**
	 * Assigned from nextUid, which truncates the counter to a short, so it wraps after 32767.
	 */
	public int uid; //物品的 UID
	boolean isNew; //新获得, 菜单中查看后清除
	private static String[] descriptions;
	public static String[] names;
	public static byte[] kinds;
	private static short[] ids;
	public static final int[] rankColors = { 0xffffff, 0x4dd4f9, 0xffe657 };
	public static final int[] rankOutlines = { 0x808080, 0x286c80, 0x80732b };
	static final String[] rankNames = { "凡品", "上品", "仙品" };
	/**
	 * Eight slots indexed by attribute id; the getters read 0 HP, 1 MP, 2 attack, 3 defense, 4
	 * speed, 5 hit and 6 dodge.
	 */
	private short[] attrValues; // 诞生时的属性值[固定值]
	/**
	 * Cumulative percentage thresholds for quality 1 and 2; anything above their sum becomes
	 * quality 3.
	 */
	public static byte[] rankChances;
	private static int[] costs;
	private static int[] baseValues;
	private static String[] iconPaths;
	/**
	 * Two bytes per iconPath row, read from that row's second and third fields and looked up by id
	 * - 1.
	 */
	private static byte[][] iconBytes;
	private static short[][][] attrBonuses; // 基础属性加成 [][0]为属性 [][1]为数值
	/**
	 * Each row is {type, threshold}; type 1 is level and type 3 is reputation.
	 */
	private static int[][][] requirements; //等级 声望 要求
	private static short[] roleIds; // 适用类型

	/**
	 * Leaves equipId and quality at 0 and attrs null, so load (and the caller, for equipId) must
	 * fill them before the item is used.
	 */
	public Equipment() {
		this.uid = nextUid();
		this.attrValues = new short[8];
	}

	public Equipment(int equipId) {
		loadData();
		this.equipId = (short) equipId;
		this.uid = nextUid();
		this.attrValues = new short[8];
	}

	/**
	 * A qualityRoll of zero or less rolls 1 to 100 plus 50 per shop point bonus. With thresholds
	 * of 70 and 25, a roll of 80 falls in 71 to 95 and gives quality 2; one point bonus turns any
	 * roll of 46 or more into 96+ and so into quality 3.
	 */
	public Equipment(int equipId, int qualityRoll) {
		loadData();
		this.equipId = (short) equipId;
		this.uid = nextUid();
		this.attrValues = new short[8];
		if (qualityRoll <= 0) {
			int qualityRand = HudRenderer.randomInRange(1, 100);

			if (ItemShop.pointBonus > 0) {
				qualityRand += ItemShop.pointBonus * 50;
			}

			if (qualityRand <= rankChances[0]) {
				this.quality = 1;
			} else if (qualityRand <= rankChances[0] + rankChances[1]) {
				this.quality = 2;
			} else {
				this.quality = 3;
			}
		} else {
			this.quality = (byte) qualityRoll;
		}

		this.rollAttributes();
	}

	public static short nextUid() {
		return (short) uidCounter++;
	}

	/**
	 * Each base bonus is scaled by a quality percent: 100 for quality 1, 120 to 140 for quality 2,
	 * 160 to 200 for quality 3. For example, a value of 10 at 175 percent adds 17 after integer
	 * division. Sockets then number 0 to 1, 1 to 2 or 2 to 3 by quality. An unknown equipId
	 * returns before any sockets are created.
	 */
	private void rollAttributes() {
		short index;
		if ((index = indexOf(this.equipId)) < 0) {
			return ;
		}else {
			if (attrValues != null) {
				short[][] bonuses;
				for (byte i = 0; (bonuses = attrBonuses[index]) != null && i < bonuses.length; ++i) {
					short attr = bonuses[i][0];
					short value = bonuses[i][1];
					int percent;
					if (this.quality == 1) {
						percent = HudRenderer.randomInRange(100, 100);
					} else if (this.quality == 2) {
						percent = HudRenderer.randomInRange(120, 140);
					} else if (this.quality == 3) {
						percent = HudRenderer.randomInRange(160, 200);
					} else {
						percent = 100;
					}
	
					int bonus = value * percent / 100;
					// The attribute id from the table must be below 8, the size of attrValues.
					attrValues[attr] += bonus;
				}
			}
	
			int socketCount;
			if (this.quality == 1) {
				socketCount = HudRenderer.randomInRange(0, 1);
			} else if (this.quality == 2) {
				socketCount = HudRenderer.randomInRange(1, 2);
			} else if (this.quality == 3) {
				socketCount = HudRenderer.randomInRange(2, 3);
			} else {
				socketCount = 0;
			}
	
			// With zero sockets attrs stays null, which the getters, save and getAttrCount treat
			// as having no sockets.
			if (socketCount > 0) {
				this.attrs = new short[socketCount][2];
			}
	
		}
	}

	private static int uidCounter = 1;

	/**
	 * Parses only while names is null, so later calls do nothing. Columns are 0 id, 1 name, 2
	 * kind, 3 bonuses, 5 description, 6 cost, 7 base value, 8 requirements and an optional 9 role
	 * id; column 4 is not read. An exception is printed and swallowed, which can leave the tables
	 * half filled.
	 */
	public static void loadData() {
		try {
			if (names == null) {
				String text = TextUtil.readText("/data/equip.txt");
				String[][] rows = TextUtil.parseTable(text, "equip:", "end", null, "\t");
				String[][] iconRows = TextUtil.parseKeyValues(text, "iconPath:", "end", "=");
				// The tables grow by append onto whatever they already hold, so they are cleared
				// first; clearData does not touch the icon tables, which are reset separately
				// below.
				clearData();
				if (iconRows != null) {
					iconPaths = null;
					iconBytes = null;

					for (int i = 0; i < iconRows.length; ++i) {
						iconPaths = TextUtil.append(iconPaths, iconRows[i][0]);
						byte[] offsets = new byte[] { TextUtil.parseByte(iconRows[i][1]), TextUtil.parseByte(iconRows[i][2]) };
						iconBytes = TextUtil.append(iconBytes, offsets);
					}

				}
				rankChances = TextUtil.parseByteValues(text, "equippro:", "end", "=");
				if (rows != null) {
					// Sized to the row count up front so that a null entry means no bonuses or no
					// limits while keeping row positions aligned with the appended arrays.
					attrBonuses = new short[rows.length][][];
					requirements = new int[rows.length][][];

					for (short row = 0; row < rows.length; ++row) {
						ids = TextUtil.append(ids, TextUtil.parseId(rows[row][0]));
						names = TextUtil.append(names, rows[row][1]);
						kinds = TextUtil.append(kinds, TextUtil.parseByte(rows[row][2]));
						// A field of "-1" or "0" means no base bonuses; otherwise it holds
						// "attr,value" pairs separated by "|".
						if (!rows[row][3].equals("-1") && !rows[row][3].equals("0")) {
							short[][] bonuses = TextUtil.parseShortGrid(rows[row][3], "|", ",");
							attrBonuses[row] = bonuses;
						}

						descriptions = TextUtil.append(descriptions, rows[row][5]);
						costs = TextUtil.append(costs, TextUtil.parseInt(rows[row][6]));
						baseValues = TextUtil.append(baseValues, TextUtil.parseInt(rows[row][7]));
						
						//添加装备限制
						if (!rows[row][8].equals("0")) {
							int[][] limits = TextUtil.parseIntGrid(rows[row][8], "|", ",");
							requirements[row] = limits;
						}
						// 适用类型 (第10列可选)
						if (rows[row].length >= 10) {
							roleIds = TextUtil.append(roleIds, TextUtil.parseId(rows[row][9]));
						} else {
							roleIds = TextUtil.append(roleIds, (short) 0); // 所有角色
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A linear search returning the row position, or -1 when the id is not positive or not found.
	 * The tables are loaded on demand.
	 */
	public static short indexOf(int id) {
		if (ids == null) {
			loadData();
		}

		short result = -1;

		for (short i = 0; id > 0 && ids != null && i < ids.length; ++i) {
			if (ids[i] == id) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Every stat getter follows this pattern: the rolled base value plus the positive socket
	 * values whose attribute id matches. Socket rows with other ids or zero values add nothing.
	 */
	public final int getAttackBonus() {
		int total = this.attrValues[2];

		for (byte i = 0; this.attrs != null && i < this.attrs.length; ++i) {
			if (this.attrs[i][0] == 2 && this.attrs[i][1] > 0) {
				total += this.attrs[i][1];
			}
		}

		return total;
	}

	public final int getDefenseBonus() {
		int total = this.attrValues[3];

		for (byte i = 0; this.attrs != null && i < this.attrs.length; ++i) {
			if (this.attrs[i][0] == 3 && this.attrs[i][1] > 0) {
				total += this.attrs[i][1];
			}
		}

		return total;
	}

	public final int getHpBonus() {
		int total = this.attrValues[0];

		for (byte i = 0; this.attrs != null && i < this.attrs.length; ++i) {
			if (this.attrs[i][0] == 0 && this.attrs[i][1] > 0) {
				total += this.attrs[i][1];
			}
		}

		return total;
	}

	public final int getMpBonus() {
		int total = this.attrValues[1];

		for (byte i = 0; this.attrs != null && i < this.attrs.length; ++i) {
			if (this.attrs[i][0] == 1 && this.attrs[i][1] > 0) {
				total += this.attrs[i][1];
			}
		}

		return total;
	}

	public final int getHitBonus() {
		int total = this.attrValues[5];

		for (byte i = 0; this.attrs != null && i < this.attrs.length; ++i) {
			if (this.attrs[i][0] == 5 && this.attrs[i][1] > 0) {
				total += this.attrs[i][1];
			}
		}

		return total;
	}

	public final int getDodgeBonus() {
		int total = this.attrValues[6];

		for (byte i = 0; this.attrs != null && i < this.attrs.length; ++i) {
			if (this.attrs[i][0] == 6 && this.attrs[i][1] > 0) {
				total += this.attrs[i][1];
			}
		}

		return total;
	}

	public final int getSpeedBonus() {
		int total = this.attrValues[4];

		for (byte i = 0; this.attrs != null && i < this.attrs.length; ++i) {
			if (this.attrs[i][0] == 4 && this.attrs[i][1] > 0) {
				total += this.attrs[i][1];
			}
		}

		return total;
	}

	/**
	 * In a shop of type 3 the rank tag, rank color and sockets are hidden, and the template
	 * bonuses appear instead of the rolled ones. With a panel, each line goes to the panel and the
	 * returned string holds only the title. Without one, every line is appended after a "，"
	 * separator, so the whole description comes back as one string.
	 */
	public final String describe(TextPanel panel, int mode) {
		StringBuffer text = new StringBuffer();
		short index = indexOf(this.equipId);
		if(Game.instance.scene == null || Game.instance.scene.tradeMenu == null || Game.instance.scene.tradeMenu.shopType != 3) {
			text.append("[" + rankNames[this.quality - 1] + "]");
		}
		if (index >= 0) {
			text.append(Equipment.names[index]);
		}

		if(Game.instance.scene == null || Game.instance.scene.tradeMenu == null || Game.instance.scene.tradeMenu.shopType != 3) {
			if (panel != null) {
				panel.addLine(text.toString(), null, rankColors[this.quality - 1]);
			}
		}else {
			if (panel != null) {
				panel.addLine(text.toString(), null, 0);
			}
		}
		
		String line = null;
		byte i;
		if(Game.instance.scene == null || Game.instance.scene.tradeMenu == null || Game.instance.scene.tradeMenu.shopType != 3) {
			for (i = 0; this.attrValues != null && i < this.attrValues.length; ++i) {
				if (this.attrValues[i] != 0) {
					if (this.attrValues[i] > 0) {
						line = BattleUnit.attributeNames[i] + "+" + this.attrValues[i];
					} else {
						line = BattleUnit.attributeNames[i] + "" + this.attrValues[i];
					}
	
					if (panel != null) {
						panel.addLine(" " + line, null, 0);
					} else {
						text.append("，" + line);
					}
				}
			}
	
		}else {
			if (index >= 0) {
				short[][] bonuses = attrBonuses[index];
				for (i = 0; bonuses != null && i < bonuses.length; ++i) {
					short attr = bonuses[i][0];
					short value;
	
					if ((value = bonuses[i][1]) != 0) {
						if (value > 0) {
							line = BattleUnit.attributeNames[attr] + "+" + value;
						} else {
							line = BattleUnit.attributeNames[attr] + "" + value;
						}
	
						if (panel != null) {
							panel.addLine(" " + line, null, 0);
						} else {
							text.append("，" + line);
						}
					}
				}
			}
		}

		// 适用类型
		short roleId = this.getRoleId();
		// The role line is added only when BattleHelper.roleIndex finds the id.
		short roleIndex;
		if ((roleIndex = BattleHelper.roleIndex(roleId)) >= 0) {
			line = "适用于：" + BattleHelper.roleNames[roleIndex];
			if (panel != null) {
				panel.addLine(line, null, 0);
			} else {
				text.append("，" + line);
			}
		}

		if (this.requirementsEnabled && index >= 0 && requirements != null) {
			int[][] limits;
			if ((limits = requirements[index]) != null) {
				for (int r = 0; r < limits.length; ++r) {
					byte type;
					if ((type = (byte) limits[r][0]) == 1) {
						line = "需要等级:" + limits[r][1];
					} else if (type == 3) {
						line = "需要声望" + limits[r][1];
					}
					if (panel != null) {
						panel.addLine(" " + line, null, 0);
					} else {
						text.append("，");
						text.append(line);
					}
				}
			}
		}

		if(Game.instance.scene == null || Game.instance.scene.tradeMenu == null || Game.instance.scene.tradeMenu.shopType != 3) {
			for (i = 0; this.attrs != null && i < this.attrs.length; ++i) {
				line = "未镶嵌";
				if (this.attrs[i] != null && this.attrs[i][1] > 0) {
					line = BattleUnit.attributeNames[this.attrs[i][0]] + "+" + this.attrs[i][1];
					if (panel != null) {
						panel.addLine(" " + line, null, 0xffffff);
					} else {
						text.append("，" + line);
					}
				} else if (panel != null) {
					panel.addLine(" " + line, null, 0);
				} else {
					text.append("，" + line);
				}
			}
	
		}

		return text.toString();
	}

	public final byte getKind() {
		byte kind = 0;
		short index;
		if ((index = indexOf(this.equipId)) >= 0) {
			kind = Equipment.kinds[index];
		}

		return kind;
	}

	// 装备条件: 类型1为等级(BattleUnit.stats[0])，类型3为声望(BattleHelper.reputation)
	public final boolean canEquip(BattleUnit unit) {
		boolean allowed = true;
		if (this.requirementsEnabled) {
			boolean met = false;
			check: {
				short index;
				int[][] limits;
				if ((index = indexOf(this.equipId)) >= 0 && requirements != null && requirements[index] != null
						&& (limits = requirements[index]) != null) {
					for (int i = 0; i < limits.length; ++i) {
						byte type;
						if ((type = (byte) limits[i][0]) == 1) {
							if (unit.stats[0] < limits[i][1]) {
								break check;
							}
						} else if (type == 3) {
							if (BattleHelper.reputation < limits[i][1]) {
								break check;
							}
						}
					}
				}
				met = true;
			}
			allowed = met;
		}
		return allowed;
	}

	public final int getCost() {
		int cost = 0;
		short index;
		if ((index = indexOf(this.equipId)) >= 0) {
			cost = costs[index];
		}

		return cost;
	}

	// 按品质调整的价格: 凡品减半，仙品加半
	public final int getBaseValue() {
		int value = 0;
		short index;
		if ((index = indexOf(this.equipId)) >= 0) {
			value = baseValues[index];
			byte rank;
			if ((rank = this.quality) == 1) {
				value /= 2;
			} else if (rank == 3) {
				value += value / 2;
			}

			if (ItemShop.secondUnlocked) {
				value += value / 2;
			}
		}

		return value;
	}

	/**
	 * id is a 1-based position in the iconPath section, not a row index from indexOf; an id of
	 * zero or less gives null.
	 */
	public static Image getIcon(int id) {
		Image img = null;
		Equipment.loadData();
		if(iconPaths != null && id > 0) {
			img = ImageLoader.load(iconPaths[id - 1], 0);
		}
		return img;
	}

	/**
	 * Falls back to {0,0} when id is not positive or no icons are loaded; unlike getIcon it does
	 * not call loadData itself.
	 */
	public static byte[] getIconBytes(int id) {
	    byte[] result = new byte[] { 0, 0 };
	    
	    if (Equipment.iconBytes != null && id > 0) {
	      result[0] = Equipment.iconBytes[id - 1][0];
	      result[1] = Equipment.iconBytes[id - 1][1];
	    }
	    
	    return result;
	  }

	/**
	 * Only the equip and rank tables are reset; iconPaths and iconBytes are kept.
	 */
	public static void clearData() {
		kinds = null;
		rankChances = null;
		ids = null;
		baseValues = null;
		costs = null;
		descriptions = null;
		names = null;
		attrBonuses = null;
		requirements = null;
		roleIds = null;
	}

	/**
	 * Layout: short id, byte quality, byte count then shorts, byte socket count, then for each
	 * socket a byte length and its shorts, then a boolean. Counts are written as bytes, so they
	 * must stay at or below 127 to read back as positive.
	 */
	public final void save(DataOutputStream out) {
		try {
			out.writeShort(this.equipId);
			out.writeByte(this.quality);
			byte i;
			if (this.attrValues != null) {
				out.writeByte(this.attrValues.length);

				for (i = 0; i < this.attrValues.length; ++i) {
					out.writeShort(this.attrValues[i]);
				}
			} else {
				out.writeByte(0);
			}

			if (this.attrs != null) {
				out.writeByte(this.attrs.length);

				for (i = 0; i < this.attrs.length; ++i) {
					if (this.attrs[i] != null) {
						out.writeByte(this.attrs[i].length);

						for (byte j = 0; j < this.attrs[i].length; ++j) {
							out.writeShort(this.attrs[i][j]);
						}
					} else {
						out.writeByte(0);
					}
				}
			} else {
				out.writeByte(0);
			}

			out.writeBoolean(this.requirementsEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A count of zero skips that section and keeps the existing array, such as the eight zeroed
	 * slots from the constructor. A null socket, saved as length 0, comes back as an empty array.
	 */
	public final void load(DataInputStream in) {
		try {
			byte count = 0;
			byte i;
			byte j;
			this.quality = in.readByte();
			if ((count = in.readByte()) > 0) {
				this.attrValues = new short[count];

				for (i = 0; i < this.attrValues.length; ++i) {
					this.attrValues[i] = in.readShort();
				}
			}

			if ((count = in.readByte()) > 0) {
				this.attrs = new short[count][];

				for (i = 0; i < this.attrs.length; ++i) {
					j = in.readByte();
					this.attrs[i] = new short[j];

					for (j = 0; j < this.attrs[i].length; ++j) {
						this.attrs[i][j] = in.readShort();
					}
				}
			}

			this.requirementsEnabled = in.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Counts every socket, filled or not; countValidAttrs below counts only those holding a
	 * positive value.
	 */
	public final byte getAttrCount() {
		byte count = 0;
		if (this.attrs != null) {
			count = (byte) this.attrs.length;
		}

		return count;
	}

	public final byte countValidAttrs() {
		byte count = 0;

		for (byte i = 0; this.attrs != null && i < this.attrs.length; ++i) {
			if (this.attrs[i] != null && this.attrs[i][1] > 0) {
				++count;
			}
		}

		return count;
	}

	// 适用类型
	public final short getRoleId() {
		short index;
		return (index = indexOf(this.equipId)) >= 0
				&& roleIds != null
						? roleIds[index]
						: 0;
	}

}
