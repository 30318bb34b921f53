import org.junit.Test;
public class BattleDbgTest extends BattleTest {
    @Test public void dbg() throws Exception {
        fight("1");
        heroTurn();
        key(8); key(8);
        int last=-1;
        for (int i = 0; i < 60; i++) {
            frames(1);
            if (BattleScreen.battleMode != last) { last = BattleScreen.battleMode; System.err.println(i + " mode " + last + " hero st=" + hero.startTime + " el=" + hero.elapsed + " bd=" + hero.baseDelay + " du=" + hero.duration + " pend=" + field(battle,"actionPending") + " e0 el " + battle.enemyUnits[0].elapsed + "/" + battle.enemyUnits[0].duration); }
        }
    }
}
