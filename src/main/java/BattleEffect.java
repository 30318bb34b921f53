/*
 * Keeps floating battle numbers in plain arrays that callers grow with append and shrink with
 * remove. Each number counts ticks in update, rises two pixels per tick in draw and turns inactive
 * after LIFE times style ticks. The static keyPressed routes battle keys by
 * BattleScreen.battleMode. In mode 2 it hands them to commandKey, which moves commandStep through
 * command choice (0), the skill or item list (1, 3) and target choice (2, 4). Modes 5, 6 and 10
 * close the results, leave the battle or open a chest, and then call finish. Targets are byte ids:
 * a hero is its party index and an enemy is 10 plus its enemy index.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A floating battle number (damage, heal, MP, miss, critical) that rises and fades.
 * The class also holds the battle's key handler (GameScene hands it the keys while a battle runs) and finish(),
 * which leaves the battle for the map.
 */
public final class BattleEffect {
    /**
     * Ticks per unit of style: style 1 lasts 16 updates and style 2 lasts 32.
     */
    private static final byte LIFE = 16;
    private int value;
    private int style;
    private int kind;
    private int x;
    private int y;
    private byte tick;
    /**
     * update clears this when the lifetime runs out; after that draw paints nothing and the caller
     * can drop the effect with remove.
     */
    boolean active = true;

    /** kind: 0 miss, 1 HP, 2 critical, 3 MP; playerSide is the callers' (the number is drawn the same on either side) */
    public BattleEffect(int value, int style, int kind, int x, int y, boolean playerSide) {
        this.value = value;
        this.style = style;
        this.kind = kind;
        this.x = x;
        this.y = y;
    }

    /**
     * Returns a new array one longer with effect at the end, and a null list counts as empty.
     * Callers must keep the returned array because the old one is not changed.
     */
    public static BattleEffect[] append(BattleEffect[] list, BattleEffect effect) {
        if (list == null) {
            return new BattleEffect[]{effect};
        }
        BattleEffect[] grown = new BattleEffect[list.length + 1];
        System.arraycopy(list, 0, grown, 0, list.length);
        grown[list.length] = effect;
        return grown;
    }

    /**
     * A null list or an index out of range returns the list unchanged. Removing the only entry
     * returns null rather than an empty array, which matches append treating null as empty.
     */
    public static BattleEffect[] remove(BattleEffect[] list, int index) {
        if (list == null || index < 0 || index >= list.length) {
            return list;
        }
        if (list.length == 1) {
            return null;
        }
        BattleEffect[] shrunk = new BattleEffect[list.length - 1];
        // The entries before index keep their places and the ones after shift down by one. For
        // example, with length 4 and index 1, entry 0 is copied, then entries 2..3 go to 1..2.
        System.arraycopy(list, 0, shrunk, 0, index);
        System.arraycopy(list, index + 1, shrunk, index, list.length - index - 1);
        return shrunk;
    }

    public final void update() {
        // Pre-increment makes the first update count as tick 1, so with style 1 the sixteenth
        // update ends the effect. A style of 0 or below ends it on the first update.
        if (++tick >= LIFE * style) {
            active = false;
        }
    }

    public final void draw(Graphics g) {
        if (!active) {
            return;
        }
        String text;
        int color;
        if (kind == 0) {
            text = "miss";
            color = 0xFFFFFF;
        } else {
            // Positive values get an explicit plus sign, while zero and negative values print as
            // they are, for example "+120" or "-35".
            text = value > 0 ? "+" + value : String.valueOf(value);
            // MP numbers are blue whatever their sign. Positive HP is green, a negative critical
            // is yellow and other negative HP is red.
            if (kind == 3) {
                color = 0x3399FF;
            } else if (value > 0) {
                color = 0x33FF33;
            } else {
                color = kind == 2 ? 0xFFFF00 : 0xFF3333;
            }
        }
        if (kind == 2) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        }
        // The text climbs two pixels per tick, so at tick 16 it sits 32 pixels above y.
        int top = y - tick * 2;
        // A black copy one pixel down and right is drawn first as a shadow under the coloured
        // text.
        g.setColor(0);
        g.drawString(text, x + 1, top + 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(color);
        g.drawString(text, x, top, Graphics.BOTTOM | Graphics.HCENTER);
        // Only criticals switch to the large bold font, so only they need TextUtil.font restored.
        // Other kinds leave the font as it was.
        if (kind == 2) {
            g.setFont(TextUtil.font);
        }
    }

    /** Leaves the battle: back to the map (GameScene.endFight releases the battle and restarts the map). */
    public static void finish() {
        GameScene scene = Game.instance.scene;
        // Without a scene or a running battle this returns and does nothing.
        if (scene == null || scene.fightScene == null) {
            return;
        }
        scene.endFight();
    }

    /** The battle's key handler: key is a game action (1 up, 6 down, 2 left, 5 right, 8 fire) or a soft key. */
    public static void keyPressed(int key) {
        GameScene scene = Game.instance.scene;
        BattleScreen battle = scene == null ? null : scene.fightScene;
        // A battle in state 0 takes no keys at all.
        if (battle == null || battle.state == 0) {
            return;
        }
        // Confirm accepts both the FIRE game action and the configured OK soft key. Back only
        // matches the configured back key.
        boolean fire = key == Canvas.FIRE || key == Keys.okKey;
        boolean back = key == Keys.backKey;
        // While auto battle runs in modes 1 to 4, any key only switches it off and is not handled
        // any further.
        if (battle.autoBattle && BattleScreen.battleMode >= 1 && BattleScreen.battleMode <= 4) {
            // 按任意键停止自动战斗
            battle.autoBattle = false;
            return;
        }
        switch (BattleScreen.battleMode) {
            case 2:
                commandKey(battle, key, fire, back);
                break;
            case 5:
                // The unit references and result text are cleared before generateRewards. finish
                // runs only when generateRewards returns false.
                if (fire && battle.resultText != null) {
                    // the results screen: 确定 closes it once the rewards are settled
                    battle.leveledUp = false;
                    battle.clearUnitRefs();
                    battle.resultText = null;
                    if (!battle.generateRewards()) {
                        finish();
                    }
                }
                break;
            case 6:
                if (fire) {
                    finish();
                }
                break;
            case 10:
                // The first confirm opens the selected chest and sets chestOpened. The next
                // confirm leaves the battle.
                if (battle.chestOpened) {
                    if (fire) {
                        battle.chestOpened = false;
                        finish();
                    }
                } else if (key == Canvas.UP || key == Canvas.DOWN) {
                    battle.menu.handleKey(key, true);
                } else if (fire && battle.menu.size() > 0) {
                    battle.chestOpened = true;
                    openChest(battle.menu);
                }
                break;
            default:
                break;
        }
    }

    private static void commandKey(BattleScreen battle, int key, boolean fire, boolean back) {
        BattleUnit unit = battle.activeUnit;
        if (unit == null) {
            return;
        }
        switch (BattleScreen.commandStep) {
            case 0:
                if (key == Canvas.UP || key == Canvas.LEFT) {
                    // Commands run from 1 to 6 and wrap: up from 1 goes to 6, and down from 6 goes
                    // to 1. Commands 3 and 6 have no confirm branch here.
                    BattleScreen.selectedCommand = (byte) (BattleScreen.selectedCommand <= 1 ? 6 : BattleScreen.selectedCommand - 1);
                } else if (key == Canvas.DOWN || key == Canvas.RIGHT) {
                    BattleScreen.selectedCommand = (byte) (BattleScreen.selectedCommand >= 6 ? 1 : BattleScreen.selectedCommand + 1);
                } else if (fire) {
                    if (BattleScreen.selectedCommand == 1) {
                        // 普通攻击: pick an enemy (the target label reads the list, which holds no skill here)
                        if (battle.menu == null) {
                            battle.menu = new BattleMenu();
                        }
                        // The first living enemy is preselected. When none is alive, firstLiving
                        // still returns id 10.
                        unit.targetIds = new byte[]{firstLiving(battle, true)};
                        unit.command = 1;    // a skill or item picked before and backed out of is dropped
                        unit.action = 0;
                        BattleScreen.commandStep = 2;
                    } else if (BattleScreen.selectedCommand == 2) {
                        battle.openSkillMenu();
                        BattleScreen.commandStep = 1;
                    } else if (BattleScreen.selectedCommand == 5) {
                        battle.openItemMenu();
                        BattleScreen.commandStep = 3;
                    } else if (BattleScreen.selectedCommand == 4) {
                        // 自动战斗: repeat the remembered command until a key is pressed
                        battle.autoBattle = true;
                        battle.chooseAction();
                    }
                }
                break;
            case 1:
            case 3:
                if (back) {
                    BattleScreen.commandStep = 0;
                } else if (battle.menu.size() > 0) {
                    if (key == Canvas.UP || key == Canvas.DOWN) {
                        battle.menu.handleKey(key, true);
                    } else if (fire) {
                        if (BattleScreen.commandStep == 1) {
                            pickSkill(battle, unit);
                        } else {
                            pickItem(battle, unit);
                        }
                    }
                }
                break;
            case 2:
            case 4:
                if (back) {
                    // Back returns to the list the command came from: the skill list (1) for
                    // command 2, the item list (3) for command 5, and command choice (0)
                    // otherwise.
                    BattleScreen.commandStep = (byte) (unit.command == 2 ? 1 : unit.command == 5 ? 3 : 0);
                } else if (unit.targetIds != null && unit.targetIds.length == 1 && key >= 1 && key <= 6 && key != 3 && key != 4) {
                    boolean enemy = unit.targetIds[0] >= 10;
                    int count = enemy ? battle.enemyCount : battle.playerUnits.length;
                    int index = enemy ? unit.targetIds[0] - 10 : unit.targetIds[0];
                    // A revive item (effect kind 4) aimed at heroes flips the search so that the
                    // cycle looks for fallen heroes instead of living ones.
                    boolean dead = !enemy && unit.command == 5 && unit.item != null && ItemTable.effectOf(unit.item.id)[0] == 4;
                    // Stepping by count-1 modulo count moves one back. For example, with 3 units,
                    // index 0 plus 2 gives 2.
                    int step = key == Canvas.UP || key == Canvas.LEFT ? count - 1 : 1;
                    // There are at most count tries. If no unit matches, count steps bring the
                    // index back to where it started, so the target stays.
                    for (int n = 0; n < count; n++) {
                        index = (index + step) % count;
                        if (living(battle, enemy, index) != dead) {
                            break;
                        }
                    }
                    unit.targetIds[0] = (byte) (enemy ? index + 10 : index);
                } else if (fire) {
                    // In enemy target choice, any command other than skill or item is turned into
                    // a plain attack.
                    if (BattleScreen.commandStep == 2 && unit.command != 2 && unit.command != 5) {
                        unit.command = 1;
                        unit.action = 0;
                    }
                    if (unit.command == 2 && unit.skill != null) {
                        unit.skill.targetIds = unit.targetIds;
                    } else if (unit.command == 5 && unit.item != null) {
                        unit.item.usedCount++;
                    }
                    // The chosen command is remembered as lastCommand before loadActionData runs
                    // the action.
                    unit.lastCommand = BattleScreen.selectedCommand;
                    battle.loadActionData();
                }
                break;
            default:
                break;
        }
    }

    private static void pickSkill(BattleScreen battle, BattleUnit unit) {
        SkillData skill = battle.menu.getSelectedSkill();
        if (skill == null) {
            return;
        }
        // The skill costs rage (stats[34]) when info[2] is 2, and MP (stats[5]) otherwise. A
        // shortfall shows a toast and stays on the list.
        int cost = SkillData.getCost(unit, skill.id, skill.level, 1);
        byte[] info = SkillData.getInfo(skill.id);
        int available = info[2] == 2 ? unit.stats[34] : unit.stats[5];
        if (available < cost) {
            Game.instance.showToast(info[2] == 2 ? "怒气不足" : "法力不足", true);
            return;
        }
        // Silence is checked after the cost, so a silenced unit without enough MP sees the cost
        // message instead.
        if (unit.debuffTurns != null && unit.debuffTurns[BattleUnit.STATUS_SILENCE] > 0) {
            Game.instance.showToast("无法使用技能", true);
            return;
        }
        unit.skillMenuIndex = battle.menu.selectedIndex;
        unit.skill = skill;
        unit.command = 2;
        unit.action = 1;
        boolean enemy = info[0] == 1;
        // Target mode 1 picks one unit. Any other mode takes all living enemies or all heroes.
        // Enemy skills then go to step 2 and hero skills to step 4.
        if (skill.targetMode == 1) {
            unit.targetIds = new byte[]{firstLiving(battle, enemy)};
        } else {
            unit.targetIds = enemy ? battle.getLivingEnemyIds() : allHeroes(battle);
        }
        BattleScreen.commandStep = (byte) (enemy ? 2 : 4);
    }

    private static void pickItem(BattleScreen battle, BattleUnit unit) {
        ItemTable item = battle.menu.selectedItem();
        if (item == null) {
            return;
        }
        unit.itemMenuIndex = battle.menu.selectedIndex;
        unit.item = item;
        unit.command = 5;
        unit.action = 2;
        // Items aimed at all heroes (target type 2 or more than one target) take every hero.
        // Otherwise the item picks the first hero that fits: a fallen one for revive items, a
        // living one for the rest. If none fits, it falls back to hero 0.
        if (ItemTable.getTargetType(item.id) == 2 || ItemTable.getTargetCount(item.id) > 1) {
            unit.targetIds = allHeroes(battle);
        } else {
            boolean revive = ItemTable.effectOf(item.id)[0] == 4;
            byte target = 0;
            for (byte i = 0; i < battle.playerUnits.length; i++) {
                if (living(battle, false, i) != revive) {
                    target = i;
                    break;
                }
            }
            unit.targetIds = new byte[]{target};
        }
        BattleScreen.commandStep = 4;
    }

    /** Opens the chosen mystery chest: its silver, item or equipment goes to the party. */
    private static void openChest(BattleMenu menu) {
        // An entry holds equipment, an ItemTable item, or neither; in the last case its id is the
        // amount of silver given.
        BattleMenu.Entry e = menu.entries[menu.selectedIndex];
        if (e.equipment != null) {
            BattleHelper.addEquipment(e.equipment);
        } else if (e.item instanceof ItemTable) {
            ItemTable.add(((ItemTable) e.item).id, ((ItemTable) e.item).count);
        } else {
            BattleHelper.addMoney(e.id);
        }
    }

    private static boolean living(BattleScreen battle, boolean enemy, int index) {
        if (enemy) {
            BattleUnit u = battle.enemyUnits[index];
            // An enemy counts as alive by monsterRecord.values[0] and a hero by stats[3]; a null
            // slot is never alive.
            return u != null && u.monsterRecord != null && u.monsterRecord.values[0] > 0;
        }
        BattleUnit u = battle.playerUnits[index];
        return u != null && u.stats[3] > 0;
    }

    private static byte firstLiving(BattleScreen battle, boolean enemy) {
        int count = enemy ? battle.enemyCount : battle.playerUnits.length;
        for (int i = 0; i < count; i++) {
            if (living(battle, enemy, i)) {
                return (byte) (enemy ? i + 10 : i);
            }
        }
        // When nobody is alive, this returns the first slot's id anyway.
        return (byte) (enemy ? 10 : 0);
    }

    private static byte[] allHeroes(BattleScreen battle) {
        // The list holds every party index, fallen heroes included.
        byte[] ids = new byte[battle.playerUnits.length];
        for (byte i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        return ids;
    }
}
