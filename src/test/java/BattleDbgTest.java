import org.junit.Test;
public class BattleDbgTest extends BattleTest {
    @Test public void dbg() throws Exception {
        fight("2");
        heroTurn();
        hero.stats[5] = hero.maxMp();
        key(6); key(8); key(8); key(8);
        System.err.println("mode " + BattleScreen.battleMode + " skill " + hero.skill.id + " targets " + hero.targetIds[0] + " frames " + field(battle,"frames") + " atk " + field(battle,"attackFrames") + " effAnims " + field(battle,"effectAnims"));
        short[][][] af = (short[][][]) field(battle,"attackFrames"); System.err.println("af " + af.length + " " + (af[0]==null?null:af[0].length) + " bt " + ((byte[])field(battle,"backTriggers"))[0] + " grp " + field(battle,"groupSize") + " fr0 " + ((short[][][])field(battle,"frames"))[0].length);
        for (int i = 0; i < 80 && BattleScreen.battleMode == 3; i++) {
            frames(1);
            System.err.print(" " + battle.enemyUnits[0].shield.values[0] + "/" + field(battle,"focusIndex") + "/" + field(battle,"selectedIndex") + "/" + field(battle,"canAct") + "/" + field(battle,"actionFlag") + "/" + (field(battle,"effectAnims")!=null));
        }
        System.err.println();
    }
}
