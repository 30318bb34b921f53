/*
 * Loads a tile map from a text file through TextUtil into three byte grids (back, front, block)
 * indexed [row][column], and loads its tile images through ImageLoader in cache group 0. load must
 * run before loadImages, because the image names come from the file. setView sets the window that
 * paintBack and paintFront clip against, and blocked answers collision queries in map pixels.
 * release drops only the images, clear drops the grids as well, and reload restores whichever was
 * dropped from the remembered path and directory.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图块地图与碰撞。地图文件（文本）：
 * tile=16                图块边长
 * size=列,行
 * pics=a.png,b.png       图块图片（在图片目录中），图块值 n 表示第 n 张，0 为空
 * back: ... backEnd      底层图块，每行一排，逗号分隔
 * front: ... frontEnd    上层图块（画在地面物体之上，可省略）
 * block: ... blockEnd    碰撞，1 为不可通行（可省略）
 */
public final class MapView
{
    private String path;
    private String picsDir;
    private short tileSize = 16;
    private short columns;
    private short rows;
    private String[] picNames;
    private Image[] pics;
    private byte[][] back;
    private byte[][] front;
    private byte[][] block;
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;

    public final void load(String path)
    {
        this.path = path;
        String text = TextUtil.readText(path);
        if (text == null)
            return;
        // size is read before the layers because readLayer sizes each grid from rows and columns.
        short[] size = TextUtil.parseShortArray(text, "size");
        String tile = TextUtil.getValue(text, "tile");
        // Without a tile key the edge stays at 16.
        if (tile != null)
            tileSize = (short) TextUtil.parseInt(tile);
        columns = size[0];
        rows = size[1];
        picNames = TextUtil.split(TextUtil.getValue(text, "pics"), ",");
        back = readLayer(text, "back");
        front = readLayer(text, "front");
        block = readLayer(text, "block");
    }

    private byte[][] readLayer(String text, String name)
    {
        // A missing section gives a null layer; paintLayer then draws nothing and blocked treats
        // the whole map as passable.
        String[][] lines = TextUtil.parseTable(text, name + ":", name + "End", null, ",");
        if (lines == null)
            return null;
        // The grid is always full size: short lines or missing rows leave 0 (empty, passable), and
        // extra cells are ignored.
        byte[][] cells = new byte[rows][columns];
        for (int r = 0; r < lines.length && r < rows; r++)
            for (int c = 0; c < lines[r].length && c < columns; c++)
                cells[r][c] = TextUtil.parseByte(lines[r][c]);
        return cells;
    }

    public final void loadImages(String dir)
    {
        picsDir = dir;
        // pics[i] holds the image for tile value i + 1.
        pics = new Image[picNames == null ? 0 : picNames.length];
        for (int i = 0; i < pics.length; i++)
            pics[i] = ImageLoader.load(dir + "/" + picNames[i].trim(), 0);
    }

    public final short getMapWidth()
    {
        // For example, 20 columns at 16 pixels give a width of 320.
        return (short) (columns * tileSize);
    }

    public final short getMapHeight()
    {
        return (short) (rows * tileSize);
    }

    public final void setView(short x, short y, short w, short h)
    {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    public final void paintBack(Graphics g, int dx, int dy)
    {
        paintLayer(g, back, dx, dy);
    }

    public final void paintFront(Graphics g, int dx, int dy)
    {
        paintLayer(g, front, dx, dy);
    }

    private void paintLayer(Graphics g, byte[][] layer, int dx, int dy)
    {
        if (layer == null || pics == null)
            return;
        // The visible tile range is clamped to the map; with viewX 40, width 176 and tile 16, c0 =
        // 2 and c1 = min(columns - 1, 216 / 16 = 13).
        int c0 = Math.max(0, viewX / tileSize);
        int r0 = Math.max(0, viewY / tileSize);
        int c1 = Math.min(columns - 1, (viewX + viewWidth) / tileSize);
        int r1 = Math.min(rows - 1, (viewY + viewHeight) / tileSize);
        for (int r = r0; r <= r1; r++)
        {
            for (int c = c0; c <= c1; c++)
            {
                int n = layer[r][c];
                // Value 0 is empty; values above pics.length, negative byte values and images that
                // failed to load are skipped. Tiles are placed at map position minus view origin
                // plus the screen offset dx, dy.
                if (n > 0 && n <= pics.length && pics[n - 1] != null)
                    g.drawImage(pics[n - 1], c * tileSize - viewX + dx, r * tileSize - viewY + dy, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    // 矩形（地图坐标）是否碰到不可通行的图块或出了地图
    public final boolean blocked(int x, int y, int w, int h)
    {
        // Leaving the map counts as blocked, and this check also keeps the grid indices below in
        // range.
        if (x < 0 || y < 0 || x + w > getMapWidth() || y + h > getMapHeight())
            return true;
        if (block == null)
            return false;
        // Using y + h - 1 keeps a rectangle that ends exactly on a tile edge out of the next tile;
        // y = 0 with h = 16 checks only row 0.
        for (int r = y / tileSize; r <= (y + h - 1) / tileSize; r++)
            for (int c = x / tileSize; c <= (x + w - 1) / tileSize; c++)
                if (block[r][c] != 0)
                    return true;
        return false;
    }

    // 调试：网格与不可通行图块（地图坐标）
    public final void paintGrid(Graphics g)
    {
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                // Blocked cells are drawn red and the others grey, in map coordinates with no view
                // offset.
                g.setColor(block != null && block[r][c] != 0 ? 0xFF0000 : 0x404040);
                g.drawRect(c * tileSize, r * tileSize, tileSize, tileSize);
            }
        }
    }

    public final void clear()
    {
        release();
        back = null;
        front = null;
        block = null;
        picNames = null;
    }

    // 打开面板时释放图片
    public final void release()
    {
        pics = null;
    }

    public final void reload()
    {
        // back is null after clear, so the file at the remembered path is parsed again.
        if (back == null)
            load(path);
        if (pics == null && picsDir != null)
            loadImages(picsDir);
    }
}
