/*
 * Tests that a new party's first hero takes its stats, animation and skills from the data tables,
 * and that SkillData applies level, learning, cost and power rules to it. Each test builds the
 * hero anew through hero(), which calls BattleHelper.initParty, so a stat changed in one test does
 * not reach the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Units: heroes from /data/hero.txt and skills from /skill/skill.txt (enemies from /data/enemy.txt: BattleTest). */
public class UnitsTest {

    @BeforeClass
    public static void midp() throws Exception {
        MidpTestSupport.init();
    }

    /** The new game's first hero (role 1, level 1), as BattleHelper.initParty builds it. */
    private static BattleUnit hero() {
        // initParty replaces the party, which resets any hero a previous test changed.
        BattleHelper.initParty();
        return BattleHelper.party[0];
    }

    @Test
    public void newHeroGetsTableStatsAndFirstSkill() {
        BattleUnit hero = hero();
        assertEquals(150, hero.stats[3]);
        assertEquals(40, hero.stats[5]);
        assertEquals(1, hero.unitId);
        assertEquals("/battle/hero01.av", hero.animPath);
        assertEquals(3, hero.skills.length);
        assertEquals(1, hero.skills[0].level);
        assertEquals(0, hero.skills[1].level);
    }

    @Test
    public void levelUpRaisesStatsAndLearnsSkillAtItsLevel() {
        BattleUnit hero = hero();
        // At level 2 the second skill is not learned yet and refresh leaves pendingMessage empty.
        hero.stats[0] = 2;
        SkillData.refresh(hero);
        assertEquals(0, hero.skills[1].level);
        assertEquals("", SkillData.pendingMessage);
        // Reaching level 3 makes refresh learn the second skill and put its name into
        // pendingMessage.
        hero.stats[0] = 3;
        SkillData.refresh(hero);
        assertEquals(1, hero.skills[1].level);
        assertTrue(SkillData.pendingMessage.indexOf("回春术") >= 0);
        // Two levels above 1: max HP 150 + 2 × 20 = 190 and attack 24 + 2 × 4 = 32.
        assertEquals(150 + 2 * 20, hero.maxHp());
        assertEquals(24 + 2 * 4, hero.getAttackPower());
    }

    @Test
    public void refreshClampsHpAndMpToTheirMaxima() {
        BattleUnit hero = hero();
        hero.stats[3] = 999;
        hero.stats[5] = 999;
        hero.refresh();
        assertEquals(hero.maxHp(), hero.stats[3]);
        assertEquals(hero.maxMp(), hero.stats[5]);
    }

    @Test
    public void equipmentAddsItsAttributes() {
        BattleUnit hero = hero();
        int attack = hero.getAttackPower();
        int crit = hero.getCritRate();
        int hp = hero.maxHp();
        // Equipment 101 at quality 1 adds 30 attack and 5 crit and leaves max HP alone; clearing
        // the slot takes the bonus away again.
        hero.equipment[0] = new Equipment(101, 1);
        assertEquals(attack + 30, hero.getAttackPower());
        assertEquals(crit + 5, hero.getCritRate());
        assertEquals(hp, hero.maxHp());
        hero.equipment[0] = null;
        assertEquals(attack, hero.getAttackPower());
    }

    @Test
    public void skillLearningNeedsTheLevelAndStopsAtTheMaximum() {
        BattleUnit hero = hero();
        SkillData sword = hero.skills[0];
        assertEquals(5, sword.requiredLevel());
        // At level 1 learning a skill that needs level 5 fails and sets learnFailMessage.
        assertFalse(SkillData.learn(hero, 0));
        assertEquals("需要等级 5", SkillData.learnFailMessage);
        assertFalse(sword.canUpgrade(hero));
        hero.stats[0] = 99;
        // Four learns take the skill from level 1 to 5, its maximum, after which a further learn
        // fails.
        for (int i = 1; i < 5; i++) {
            assertTrue(SkillData.learn(hero, 0));
        }
        assertEquals(5, sword.level);
        assertTrue(sword.isMaxLevel());
        assertFalse(SkillData.learn(hero, 0));
        // Cost at skill level 5 works out to 8 + 4 × 2 = 16.
        assertEquals(8 + 4 * 2, SkillData.getCost(hero, 1, sword.level, 2));
    }

    @Test
    public void skillPowerAndEffectRowsComeFromTheTable() {
        BattleUnit hero = hero();
        int base = hero.getAttackPower() + hero.getMagicPower();
        // Level 1 gives 150% and level 2 gives 170% of attack plus magic power, with integer
        // division cutting off any fraction.
        assertEquals(base * 150 / 100, SkillData.attackPower(hero, 1, 1, 1));
        assertEquals(base * 170 / 100, SkillData.attackPower(hero, 1, 2, 1));
        short row = SkillData.indexOf(12);
        // rowOf maps an effect id back to the same row that indexOf found.
        assertEquals(row, SkillData.rowOf(SkillData.effectIds[row]));
        assertEquals(23, SkillData.effectTypes[row]);   // 23: poison, A HP a turn
        // An id missing from the table gives −1 from indexOf, yet getInfo still returns an object
        // for it.
        assertEquals(-1, SkillData.indexOf(77));
        assertNotNull(SkillData.getInfo(77));
    }
}
