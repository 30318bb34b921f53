/*
 * Shows a wrapped caption that types itself out: setText wraps the text and counts its characters,
 * and each paint call draws the first shown characters across the rows, then reveals one more.
 * isFinished therefore turns true once paint has run as many times as there are characters, and at
 * once when there is no text.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 可跳过的旁白：文字逐字打出，打完后等确定键
 */
public final class SkipPrompt
{
    private int centerX;
    private int bottomY;
    private String[] rows;
    private int color;
    private short x;
    private short y;
    private short width;
    private short height;
    private int shown;
    private int total;

    public final void setPosition(int centerX, int bottomY)
    {
        this.centerX = centerX;
        this.bottomY = bottomY;
    }

    public final void setText(String text, int color, short x, short y, short width, short height)
    {
        this.color = color;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Wrapping leaves 8 pixels of the box width unused.
        rows = TextUtil.wrap(text, width - 8);
        total = 0;
        for (int i = 0; rows != null && i < rows.length; i++)
            total += rows[i].length();
        shown = 0;
    }

    public final boolean isFinished()
    {
        return shown >= total;
    }

    public final void paint(Graphics g)
    {
        if (rows == null)
            return;
        g.setClip(x, y, width, height);
        // The block is bottom-aligned at bottomY but never starts above y; for example, bottomY
        // 300, three rows and lineHeight 18 give top 246.
        int top = bottomY - rows.length * TextUtil.lineHeight;
        if (top < y)
            top = y;
        int left = shown;
        g.setColor(color);
        for (int i = 0; i < rows.length && left > 0; i++)
        {
            String row = rows[i].length() <= left ? rows[i] : rows[i].substring(0, left);
            left -= row.length();
            g.drawString(row, centerX, top + i * TextUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
        if (shown < total)
            shown++;
    }
}
