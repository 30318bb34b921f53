import javax.microedition.lcdui.Graphics;

/**
 * The fade-out of a unit leaving the scene: a dead enemy blinks out in place (battle),
 * a map actor flies up and away (GameScene's fly effect).
 */
public final class Effect {
    private static final byte LENGTH = 12;
    private BattleUnit unit;
    private boolean inPlace;
    private byte tick;
    boolean playing = true;

    public Effect(BattleUnit unit, boolean inPlace) {
        this.unit = unit;
        this.inPlace = inPlace;
    }

    public final void draw(Graphics g) {
        if (!playing || unit == null) {
            return;
        }
        // In place, the unit is drawn only on even ticks, so it blinks. Otherwise it rises 8
        // pixels per tick, 96 in all.
        if (!inPlace || tick % 2 == 0) {
            if (unit.anim != null) {
                // the unit itself is already hidden (visible = false) while it fades
                unit.anim.paint(g, unit.x + unit.offsetX, unit.y + unit.offsetY);
            } else {
                unit.draw(g);
            }
        }
    }

    public final void update() {
        if (!playing) {
            return;
        }
        if (!inPlace && unit != null) {
            unit.y -= 8;
        }
        // Stops after LENGTH updates; draw then paints nothing.
        if (++tick >= LENGTH) {
            playing = false;
        }
    }
}
