/*
 * Shows the lines array one sentence at a time in a box at the bottom of the screen. Each sentence
 * is wrapped to three rows per page, and FIRE or okKey advances it. When choice is set, the arrow
 * keys toggle yes and no on the last page of the last line. Confirming stores the answer in the
 * scene's script runner, closes the dialog and resumes the script with next(0). layout() must run
 * after lines and index are set, because paint and keyPressed read the rows and box position it
 * computes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 对话框：逐句（逐页）显示，可带“是/否”选择。
 * 句子可写成“名字：内容”，名字显示在框上方。关闭时调用 closeDialog() 和 next(0)。
 */
public final class DialogBox
{
    /**
     * The frame is drawn once into a shared image, sized from the screen width and the boxHeight
     * at the first paint. Every later dialog reuses it.
     */
    static Image frameImage;

    String[] lines;
    int index;
    boolean choice;
    boolean open;
    short speakerId;

    private String name;
    private String[] rows;
    private int page;
    private byte selected;
    private int boxY;
    private int boxHeight;
    private static final int ROWS = 3;

    // 排版当前句
    public final void layout()
    {
        if (lines == null || index >= lines.length)
            return;
        String line = lines[index];
        name = null;
        // A full-width colon within the first eight characters splits off a speaker name that is
        // drawn above the box. Requiring colon > 0 rules out an empty name.
        int colon = line.indexOf('：');
        if (colon > 0 && colon <= 8)
        {
            name = line.substring(0, colon);
            line = line.substring(colon + 1);
        }
        ScriptRunner runner = Game.instance.scene.scriptRunner;
        // When the current script command has no speaker, speakerId keeps its previous value.
        if (runner != null && runner.current != null && runner.current.speaker != null)
            speakerId = runner.current.speaker.id;
        rows = TextUtil.wrap(line, Game.instance.screenWidth - 24);
        page = 0;
        selected = 0;
        // Room is left for ROWS text rows, one more line for the yes/no options or the arrow, and
        // 12 pixels of padding. For example, lineHeight 14 gives 68, and the box sits 4 pixels
        // above the screen bottom.
        boxHeight = TextUtil.lineHeight * (ROWS + 1) + 12;
        boxY = Game.instance.screenHeight - boxHeight - 4;
    }

    private boolean lastPage()
    {
        // With 7 wrapped rows, pages 0, 1 and 2 show rows 0-2, 3-5 and 6. Page 2 is the last
        // because 3 * 3 >= 7.
        return rows == null || (page + 1) * ROWS >= rows.length;
    }

    public final void paint(Graphics g)
    {
        int w = Game.instance.screenWidth;
        if (frameImage == null)
        {
            frameImage = Image.createImage(w - 8, boxHeight);
            Graphics fg = frameImage.getGraphics();
            fg.setColor(0x202020);
            fg.fillRect(0, 0, w - 8, boxHeight);
            fg.setColor(0xFFEB51);
            fg.drawRect(0, 0, w - 9, boxHeight - 1);
            fg.drawRect(2, 2, w - 13, boxHeight - 5);
        }
        g.drawImage(frameImage, 4, boxY, Graphics.LEFT | Graphics.TOP);
        if (name != null)
            TextUtil.drawOutlinedString(g, name, 10, boxY - 2, 0xFFEB51, 0, Graphics.LEFT | Graphics.BOTTOM);
        g.setColor(0xFFFFFF);
        for (int i = 0; rows != null && i < ROWS && page * ROWS + i < rows.length; i++)
            g.drawString(rows[page * ROWS + i], 12, boxY + 6 + i * TextUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
        int bottom = boxY + boxHeight - 6;
        // The options appear only where keyPressed will actually take the answer.
        if (choice && lastPage() && index == lines.length - 1)
        {
            g.setColor(selected == 0 ? 0xFFEB51 : 0x808080);
            g.drawString(selected == 0 ? "【是】" : " 是 ", w / 2 - 30, bottom, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(selected == 1 ? 0xFFEB51 : 0x808080);
            g.drawString(selected == 1 ? "【否】" : " 否 ", w / 2 + 30, bottom, Graphics.HCENTER | Graphics.BOTTOM);
        }
        else if (Game.instance.frameCount % 10 < 6)
        {
            g.setColor(0xFFEB51);
            g.drawString("▼", w - 12, bottom, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public final void keyPressed(int key)
    {
        boolean asking = choice && lastPage() && index == lines.length - 1;
        if (asking && (key == Canvas.UP || key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.DOWN))
        {
            // Any of the four arrows flips the selection between 0 and 1.
            selected = (byte) (1 - selected);
            return;
        }
        if (key != Canvas.FIRE && key != Keys.okKey)
            return;
        if (!lastPage())
        {
            page++;
            return;
        }
        if (lines != null && index < lines.length - 1)
        {
            index++;
            layout();
            return;
        }
        GameScene scene = Game.instance.scene;
        if (scene.scriptRunner != null)
            scene.scriptRunner.answer = choice ? selected : 0;
        scene.closeDialog();
        if (scene.scriptRunner != null)
            scene.scriptRunner.next(0);
    }

    public final void release()
    {
        lines = null;
        rows = null;
        open = false;
        choice = false;
    }
}
