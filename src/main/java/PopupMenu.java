/*
 * Screen transition drawn as black bars: open() starts fully covered and paint() shrinks the bars
 * one step per frame, while close() grows them from nothing. When closing passes STEPS the whole
 * screen is filled and the scene's loading starts. Steps advance inside paint, so the speed
 * follows the frame rate and nothing moves unless paint is called.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 场景转场：打开时黑幕退开露出画面，关闭时黑幕合拢，合拢后开始加载下一场景
 */
public final class PopupMenu
{
    // 0:上下合拢 1:左右合拢 2:四边合拢
    static int styleCount = 3;

    private int style;
    private int step;
    private boolean opening;
    private boolean closing;
    private static final int STEPS = 8;

    public final void setStyle(int style)
    {
        this.style = style;
    }

    public final void open()
    {
        opening = true;
        closing = false;
        step = STEPS;
    }

    public final void close()
    {
        closing = true;
        opening = false;
        step = 0;
    }

    public final boolean isActive()
    {
        return opening || closing;
    }

    public final void paint(Graphics g)
    {
        if (!isActive())
            return;
        int w = Game.instance.screenWidth;
        int h = Game.instance.screenHeight;
        // Each bar covers step/STEPS of half the screen: with w = 240 and step 4, cw = 60 on each
        // side. Style 0 draws top and bottom bars, 1 left and right, 2 all four.
        int cw = w * step / STEPS / 2;
        int ch = h * step / STEPS / 2;
        g.setColor(0);
        if (style != 1)
        {
            g.fillRect(0, 0, w, ch);
            g.fillRect(0, h - ch, w, ch);
        }
        if (style != 0)
        {
            g.fillRect(0, 0, cw, h);
            g.fillRect(w - cw, 0, cw, h);
        }
        if (opening)
        {
            // Opening ends once step reaches 0, which clears the last bars.
            if (--step <= 0)
                opening = false;
        }
        else if (++step > STEPS)
        {
            g.fillRect(0, 0, w, h);
            closing = false;
            Game.instance.scene.startLoading();
        }
    }
}
