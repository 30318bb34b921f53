/*
 * Keeps the player's talents: a static template cache parsed from /data/artifacts.txt and a static
 * array of Talent instances, each holding an id, level, spirit points and the active and enabled
 * flags. rebuild() makes one fresh instance per template row, and loadAll() restores instances in
 * the field order saveAll() writes; both clear the template cache afterwards, so findIndex reloads
 * the file the next time it runs. Each instance's effect rows are {type, base, growth}, and
 * applyEffects sets the matching bonus field to base + level * growth, optionally writing one text
 * line per effect. levelUp spends spirit points to raise the level and recompute the bonuses. The
 * static sum methods add one bonus field over the enabled instances, most of them only for
 * instances whose type list contains the given value.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 仙印数据类。
 * 每个仙印拥有多条效果行，可消耗灵力点升级。
 * 静态字段缓存从资源文件加载的模板数据。
 */
public final class Talent {
    /**
     * Parallel template arrays indexed by file row, filled by loadArtifacts and cleared by reset.
     */
    private static short[] artifactIds;
    private static String[] artifactNames;
    private static String[] artifactImages;
    private static String[] artifactDescs;
    /**
     * Per row, a grid whose rows are {type, base, growth}; the entry stays null when column 4 is
     * "-1" or "0".
     */
    private static short[][][] artifactEffects;
    /**
     * Per row, the list of values that getActiveIds, the sum methods and hasActive test for
     * membership.
     */
    private static short[][] artifactTypes;
    /** 已加载的仙印实例 */
    static Talent[] artifacts;
    
    /**
     * Looked up in the template ids by findIndex; ids of 0 or less are never found.
     */
    short id;
    String name;
    String description;
    /**
     * levelUp stops at this level, and drawDetail shows the top-level text at or above it.
     */
    static byte MAX_LEVEL = 10;
    byte level;
    /** 当前灵力点 */
    short spirit;
    
    /** 
     * active：为真时可被列出；
     * enabled：为真时其加成计入汇总。
     */
    boolean active;
    boolean enabled;
    
    /**
     * Points at this id's template row, set by refresh; null means no bonuses and a detail view
     * without level lines.
     */
    private short[][] effects;
    private short[] types;
    
    /** 各项属性加成 (基础值 + 等级 * 成长值) */
    short luck;
    short hp;
    short mp;
    short attack;
    short defense;
    short speed;
    short hit;
    short dodge;
    
    /**
     * Set by applyEffects and read only through the static sum methods.
     */
    private short hpRegen;
    private short mpRegen;
    private short reviveRate;
    private short moneyExpBonus;
    private short dropItemRate;
    /** 使用恢复或复活药的额外效果 (百分比) */
    private short healPower;
    /** 技能消耗减免 (百分比) */
    private short skillCostReduce;
    /** 是否可识破怪物的等级等信息 */
    private boolean canSeeMonsterLevel;
    
    /**
     * Used by loadAll: it makes sure the template cache is parsed (a no-op while names are cached)
     * and draws a uid; loadAll then fills the fields and calls refresh.
     */
    public Talent() {
        loadArtifacts();
        level = 0;
        Equipment.nextUid();
    }
    
    /**
     * Used by rebuild while the cache is loaded, so refresh finds this id's template.
     */
    private Talent(int id) {
        level = 0;
        this.id = (short)id;
        Equipment.nextUid();
        refresh();
    }
    
    /**
     * 根据仙印ID重新加载效果数据
     */
    private void refresh() {
        short index;
        // Template data is copied only when the cache is loaded and the id is found; otherwise
        // name and the other fields keep their values, such as a name read from a save.
        if (artifactEffects != null && (index = findIndex(id)) >= 0) {
            name = artifactNames[index];
            description = artifactDescs[index];
            effects = artifactEffects[index];
            types = artifactTypes[index];
        }
        // Runs even without a template, recomputing bonuses from whatever effects and level are
        // set.
        applyEffects(null);
    }
    
    /**
     * 灵力点足够时提升一级并重算效果
     */
    public final boolean levelUp() {
        // Example: level 2 costs 30; with 45 spirit the level becomes 3, spirit 15 and true is
        // returned, while with 25 spirit nothing changes and false is returned.
        boolean success = false;
        if (level < MAX_LEVEL) {
            short cost = nextLevelCost();
            if (spirit >= cost) {
                success = true;
                level++;
                spirit -= cost;
                applyEffects(null);
            }
        }
        return success;
    }
    
    /**
     * 计算下一级所需灵力点
     */
    private short nextLevelCost() {
        // Grows linearly: level 0 costs 10 to level up, level 9 costs 100.
        return (short)(10 * (level + 1));
    }
    
    /**
     * 从资源文件加载仙印数据
     */
    private static void loadArtifacts() {
        try {
            String text;
            String[][] rows;
            // Parses only when names are not cached; reset first nulls the id, name, image and
            // description arrays so each append builds them anew from the first row.
            if (artifactNames == null && (rows = TextUtil.parseTable(text = TextUtil.readText("/data/artifacts.txt"), "artifacts:", "end", null, "\t")) != null) {
                reset();
                artifactEffects = new short[rows.length][][];
                artifactTypes = new short[rows.length][];
                
                for (byte row = 0; row < rows.length; row++) {
                    artifactIds = TextUtil.append(artifactIds, TextUtil.parseId(rows[row][0]));
                    artifactNames = TextUtil.append(artifactNames, rows[row][1]);
                    artifactImages = TextUtil.append(artifactImages, rows[row][2]);
                    artifactDescs = TextUtil.append(artifactDescs, rows[row][3]);
                    
                    // "-1" or "0" marks a talent with no effect rows.
                    if (!rows[row][4].equals("-1") && !rows[row][4].equals("0")) {
                        artifactEffects[row] = TextUtil.parseShortGrid(rows[row][4], "|", ",");
                    }
                    artifactTypes[row] = TextUtil.splitInts(rows[row][5], ",");
                }
            }
        }
        catch (Exception e) {
            // Errors are printed and swallowed, so the arrays may hold only the rows parsed before
            // the failure.
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the name, then level and spirit lines or the top-level line when there are effect
     * rows, then one line per effect through applyEffects (which also recomputes the bonus
     * fields), then the description.
     */
    public final void drawDetail(TextPanel panel) {
        panel.addLine(name, null, 0);
        if (effects != null) {
            if (level >= MAX_LEVEL) {
                panel.addLine(new StringBuffer().append("已达顶级：").append(level).append("级").toString(), null, 0);
            } else {
                panel.addLine(new StringBuffer().append("等级：").append(level).toString(), null, 0);
                panel.addLine(new StringBuffer().append("当前灵力点：").append(spirit).toString(), null, 0);
                panel.addLine(new StringBuffer().append("升级需灵力点：").append(nextLevelCost()).toString(), null, 0);
            }
            applyEffects(panel);
        }
        panel.addLine(description, null, 0);
    }
    
    /**
     * 保存所有仙印数据到存档流
     */
    public static void saveAll(DataOutputStream stream) {
        // Writes a count byte, then per instance its id, name, level, spirit, active and enabled;
        // loadAll reads them back in this order.
        try {
            byte count = (byte)((artifacts != null) ? artifacts.length : 0);
            stream.writeByte(count);
            if (count > 0) {
                for (byte index = 0; index < count; index++) {
                    if (artifacts[index] != null) {
                        stream.writeShort(artifacts[index].id);
                        stream.writeUTF(artifacts[index].name);
                        stream.writeByte(artifacts[index].level);
                        stream.writeShort(artifacts[index].spirit);
                        stream.writeBoolean(artifacts[index].active);
                        stream.writeBoolean(artifacts[index].enabled);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 从存档流加载所有仙印数据
     */
    public static void loadAll(DataInputStream stream) {
        try {
            byte count;
            // Cleared first, so a count of 0 or a read error partway leaves no or partial
            // instances.
            artifacts = null;
            if ((count = stream.readByte()) > 0) {
                artifacts = new Talent[count];
                for (byte index = 0; index < count; index++) {
                    artifacts[index] = new Talent();
                    artifacts[index].id = stream.readShort();
                    artifacts[index].name = stream.readUTF();
                    artifacts[index].level = stream.readByte();
                    artifacts[index].spirit = stream.readShort();
                    artifacts[index].active = stream.readBoolean();
                    artifacts[index].enabled = stream.readBoolean();
                    // Pulls the template for the restored id and recomputes bonuses at the
                    // restored level.
                    artifacts[index].refresh();
                }
                // The templates loaded by the public constructor are dropped once every instance
                // has taken its data.
                reset();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 获取指定类型下所有 active 的仙印ID
     */
    public static byte[] getActiveIds(int type) {
        // Returns null when no active instance lists the type.
        byte[] ids = null;
        byte count = (byte)((artifacts != null) ? artifacts.length : 0);
        for (byte index = 0; index < count; index++) {
            if (artifacts[index] != null && artifacts[index].active && TextUtil.contains(artifacts[index].types, type)) {
                ids = TextUtil.append(ids, artifacts[index].id);
            }
        }
        return ids;
    }
    
    /**
     * 以指定ID开头，追加该类型下其他 active 且未生效的仙印ID
     */
    public static byte[] getIdsExcept(short type, byte exceptId) {
        byte count = (byte)((artifacts != null) ? artifacts.length : 0);
        // The given id always comes first; others follow if active, of the type, not that id and
        // not enabled. Example: id 3 with 5 disabled and 7 enabled gives [3, 5].
        byte[] ids = TextUtil.append((byte[])null, exceptId);
        for (byte index = 0; index < count; index++) {
            if (artifacts[index] != null && artifacts[index].active && TextUtil.contains(artifacts[index].types, type) && artifacts[index].id != exceptId && !artifacts[index].enabled) {
                ids = TextUtil.append(ids, artifacts[index].id);
            }
        }
        return ids;
    }
    
    /**
     * 汇总复活率加成
     */
    public static short sumReviveRate(int type) {
        short sum = 0;
        if (artifacts != null) {
            byte count = (byte)artifacts.length;
            byte index = 0;
            while (index < count) {
                if (artifacts[index] != null && artifacts[index].enabled && TextUtil.contains(artifacts[index].types, type)) {
                    sum += artifacts[index].reviveRate;
                }
                index++;
            }
        }
        return sum;
    }
    
    /**
     * 汇总战斗单位的HP回复加成
     */
    public static short sumHpRegen(BattleUnit unit) {
        // Unlike the type-filtered sums, this one matches the instance id against the unit's
        // roleId.
        short sum = 0;
        byte index = 0;
        while (artifacts != null && index < artifacts.length) {
            if (artifacts[index].enabled && artifacts[index].id == unit.roleId) {
                sum += artifacts[index].hpRegen;
            }
            index++;
        }
        return sum;
    }
    
    /**
     * 汇总战斗单位的MP回复加成
     */
    public static short sumMpRegen(BattleUnit unit) {
        short sum = 0;
        byte index = 0;
        while (artifacts != null && index < artifacts.length) {
            if (artifacts[index].enabled && artifacts[index].id == unit.roleId) {
                sum += artifacts[index].mpRegen;
            }
            index++;
        }
        return sum;
    }
    
    /**
     * 汇总技能消耗减免
     */
    public static short sumSkillCostReduce(int type) {
        short sum = 0;
        if (artifacts != null) {
            byte count = (byte)artifacts.length;
            byte index = 0;
            while (index < count) {
                if (artifacts[index] != null && artifacts[index].enabled && TextUtil.contains(artifacts[index].types, type)) {
                    sum += artifacts[index].skillCostReduce;
                }
                index++;
            }
        }
        return sum;
    }
    
    /**
     * 汇总钱币经验加成
     */
    public static short sumMoneyExpBonus() {
        // No type filter: every enabled instance counts.
        short sum = 0;
        if (artifacts != null) {
            byte count = (byte)artifacts.length;
            byte index = 0;
            while (index < count) {
                if (artifacts[index] != null && artifacts[index].enabled) {
                    sum += artifacts[index].moneyExpBonus;
                }
                index++;
            }
        }
        return sum;
    }
    
    /**
     * 汇总掉落物品概率加成
     */
    public static short sumDropItemRate() {
        short sum = 0;
        if (artifacts != null) {
            byte count = (byte)artifacts.length;
            byte index = 0;
            while (index < count) {
                if (artifacts[index] != null && artifacts[index].enabled) {
                    sum += artifacts[index].dropItemRate;
                }
                index++;
            }
        }
        return sum;
    }
    
    /**
     * 汇总恢复或复活药效果加成
     */
    public static short sumHealPower(int itemId) {
        short sum = 0;
        if (artifacts != null) {
            byte count = (byte)artifacts.length;
            byte index = 0;
            while (index < count) {
                if (artifacts[index] != null && artifacts[index].enabled && TextUtil.contains(artifacts[index].types, itemId)) {
                    sum += artifacts[index].healPower;
                }
                index++;
            }
        }
        return sum;
    }
    
    /**
     * 根据仙印ID查找索引
     */
    public static short findIndex(int id) {
        // Loads templates on demand; an id of 0 or less returns -1 without scanning, otherwise the
        // first matching row index is returned.
        if (artifactIds == null) {
            loadArtifacts();
        }
        short result = -1;
        byte index = 0;
        while (id > 0 && artifactIds != null && index < artifactIds.length) {
            if (artifactIds[index] == id) {
                result = index;
                break;
            }
            index++;
        }
        return result;
    }
    
    /**
     * 清理缓存的模板数据
     */
    public static void reset() {
        // Drops only the template cache; the instance array is untouched.
        artifactIds = null;
        artifactDescs = null;
        artifactImages = null;
        artifactNames = null;
        artifactEffects = null;
        artifactTypes = null;
    }
    
    /**
     * 重新构建仙印实例数组
     */
    public static void rebuild() {
        // Replaces any existing instances with fresh ones, each starting at level 0 with 0 spirit
        // and both flags false.
        loadArtifacts();
        if (artifactIds != null) {
            artifacts = new Talent[artifactIds.length];
            byte index = 0;
            while (index < artifacts.length) {
                artifacts[index] = new Talent(artifactIds[index]);
                index++;
            }
            reset();
        }
    }
    
    /**
     * 检查指定仙印在该类型下是否生效
     */
    public static boolean hasActive(int type, byte id) {
        // True if any entry with this id is enabled and lists the type; the active flag is not
        // checked.
        boolean found = false;
        if (artifacts != null) {
            byte count = (byte)artifacts.length;
            byte index = 0;
            while (index < count) {
                if (artifacts[index] != null && artifacts[index].id == id && artifacts[index].enabled && TextUtil.contains(artifacts[index].types, type)) {
                    found = true;
                }
                index++;
            }
        }
        return found;
    }
    
    /**
     * 应用所有效果属性值，panel非空时同时绘制详情文本
     */
    private void applyEffects(TextPanel panel) {
        // A repeated type in a later row overwrites the earlier value; types 7, 8, 10, 11 and any
        // above 19 are ignored, and fields with no row keep their old value. Example: base 50,
        // growth 5, level 3 gives 65.
        byte effectType;
        for (int i = 0; effects != null && i < effects.length; i++) {
            // 根据效果类型设置对应属性
            if ((effectType = (byte)effects[i][0]) == 0) {
                hp = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("+ ").append(BattleUnit.attributeNames[0]).append(hp).toString(), null, 16711680);
                }
            } else if (effectType == 1) {
                mp = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("+ ").append(BattleUnit.attributeNames[1]).append(mp).toString(), null, 16711680);
                }
            } else if (effectType == 2) {
                attack = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("+ ").append(BattleUnit.attributeNames[2]).append(attack).toString(), null, 16711680);
                }
            } else if (effectType == 3) {
                defense = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("+ ").append(BattleUnit.attributeNames[3]).append(defense).toString(), null, 16711680);
                }
            } else if (effectType == 4) {
                speed = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("+ ").append(BattleUnit.attributeNames[4]).append(speed).toString(), null, 16711680);
                }
            } else if (effectType == 5) {
                hit = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("+ ").append(BattleUnit.attributeNames[5]).append(hit).toString(), null, 16711680);
                }
            } else if (effectType == 6) {
                dodge = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("+ ").append(BattleUnit.attributeNames[6]).append(dodge).toString(), null, 16711680);
                }
            } else if (effectType == 9) {
                luck = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("+ ").append(BattleUnit.attributeNames[9]).append(luck).toString(), null, 16711680);
                }
            } else if (effectType == 12) {
                hpRegen = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("每回合回复").append(BattleUnit.attributeNames[0]).append(hpRegen).append(" %").toString(), null, 16711680);
                }
            } else if (effectType == 13) {
                mpRegen = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("每回合回复").append(BattleUnit.attributeNames[1]).append(mpRegen).append(" %").toString(), null, 16711680);
                }
            } else if (effectType == 14) {
                reviveRate = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("+ ").append(reviveRate).append("% 复活率").toString(), null, 16711680);
                }
            } else if (effectType == 15) {
                moneyExpBonus = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("+ 掉钱和经验 ").append(moneyExpBonus).append("%").toString(), null, 16711680);
                }
            } else if (effectType == 16) {
                dropItemRate = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("+ ").append(dropItemRate).append("% 掉装备、道具的几率").toString(), null, 16711680);
                }
            } else if (effectType == 17) {
                healPower = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("使用恢复或复活药效果 + ").append(healPower).append(" %").toString(), null, 16711680);
                }
            } else if (effectType == 18) {
                skillCostReduce = (short)(effects[i][1] + level * effects[i][2]);
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("减少使用技能消耗的").append(BattleUnit.attributeNames[1]).append(skillCostReduce).append(" %").toString(), null, 16711680);
                }
            } else if (effectType == 19) {
                // Only ever set to true here, never back to false.
                canSeeMonsterLevel = true;
                if (panel != null) {
                    panel.addLine(new StringBuffer().append("可识破怪物的等级和").append(BattleUnit.attributeNames[0]).toString(), null, 16711680);
                }
            }
        }
    }
}
