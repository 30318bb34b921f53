/*
 * Shows a chapter intro screen. load() cuts the chapter<n> section out of a text file and keeps
 * its title and every non-empty row without '='. paint() centres these on black. After 20 painted
 * frames a blinking prompt appears and keyPressed() starts accepting input, which either answers
 * the pending popup or starts loading the scene.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 章节演出：/data/chapter.txt 中 chapter<n>: ... chapter<n>End，title= 标题，其余各行为文字。
 * 按键后转场关闭，开始加载场景
 */
public final class ChapterLoader
{
    private String title;
    private String[] lines;
    private int timer;

    public final boolean load(String path, byte chapter)
    {
        String text = TextUtil.section(TextUtil.readText(path), "chapter" + chapter + ":", "chapter" + chapter + "End");
        if (text == null)
            return false;
        title = TextUtil.getValue(text, "title");
        String[] rows = TextUtil.split(text, "\n");
        for (int i = 0; rows != null && i < rows.length; i++)
        {
            String row = rows[i].trim();
            // Rows that contain '=' are settings such as title=, so they are kept out of the
            // displayed text.
            if (row.length() > 0 && row.indexOf('=') < 0)
                lines = TextUtil.append(lines, row);
        }
        timer = 0;
        return true;
    }

    public final void paint(Graphics g)
    {
        int w = Game.instance.screenWidth;
        int h = Game.instance.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int rowCount = lines == null ? 0 : lines.length;
        // The block height counts the text rows plus two lines for the title and a gap. For
        // example, 3 rows with lineHeight 12 on a 320-pixel-high screen give y = (320 - 60) / 2 =
        // 130.
        int y = (h - (rowCount + 2) * TextUtil.lineHeight) / 2;
        if (title != null)
            TextUtil.drawOutlinedString(g, title, w / 2, y, 0xFFEB51, 0x7B3F00, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < rowCount; i++)
            g.drawString(lines[i], w / 2, y + (i + 2) * TextUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);
        // The timer only advances while painting, so the prompt and key input both wait for 20
        // drawn frames.
        if (timer < 20)
            timer++;
        else if (Game.instance.frameCount % 10 < 6)
            TextUtil.drawOutlinedString(g, "按任意键继续", w / 2, h - 4, 16771409, 2171169, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final void keyPressed(int key)
    {
        GameScene scene = Game.instance.scene;
        // Keys are ignored until the prompt is due, and while an open popup is still active.
        if (timer < 20 || scene.popup != null && scene.popup.isActive())
            return;
        if (scene.popup != null)
            scene.handlePopup((byte) 1);
        else
            scene.startLoading();
    }
}
