/*
 * Keeps the map's objects in three arrays, painted in turn as the ground, middle and top layers,
 * and answers collision queries against the middle and ground ones. load reads building rows and
 * filters them by the current phase and by the event list given to setEvents, so setPhase and
 * setEvents must come first. Characters join the middle layer through add and addAll; remove
 * leaves holes that compact squeezes out, and refresh orders the middle layer by y for drawing.
 * releaseBuildings, clearNpcs and rebuild take objects off the map and put them back, and the last
 * constructed instance is reachable through active.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图对象：建筑、装饰、角色、宝箱。分三层绘制：地面层 backSprites，中间层 sprites（按 y 排序），顶层。
 * 建筑文件 /building/<name>.dat（TAB 分隔，每行一个）：
 * 层(0地面 1中间 2顶层)  图片  x  y  阻挡区x,y,w,h(相对脚下点，0 为无)  phase(0 不限)  preEvent(0 无)
 */
public final class SpriteManager
{
    static SpriteManager active;

    /**
     * Images are keyed by file path, so buildings that share a picture load it once;
     * releaseBuildings empties it.
     */
    Hashtable cache = new Hashtable();
    Bubble[] sprites;
    Bubble[] backSprites;

    private Bubble[] topSprites;
    private Bubble[] savedNpcs;
    private int[] events;
    private int phase;
    private String datPath;
    private String spriteDir;
    private String picsDir;
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;

    public SpriteManager()
    {
        active = this;
    }

    public final void setEvents(int[] events)
    {
        this.events = events;
    }

    public final void setPhase(int phase)
    {
        this.phase = phase;
    }

    public final void load(String datPath, String spriteDir, String picsDir)
    {
        this.datPath = datPath;
        this.spriteDir = spriteDir;
        this.picsDir = picsDir;
        String[][] rows = TextUtil.parseTable(TextUtil.readText(datPath), "building:", "end", null, "\t");
        for (int i = 0; rows != null && i < rows.length; i++)
        {
            short[] phases = ScriptRunner.readShorts("p=" + rows[i][5], "p");
            // A row is skipped only when its phase list is non-null, is not the single value 0,
            // and lacks the current phase.
            if (phases != null && !(phases.length == 1 && phases[0] == 0) && !TextUtil.contains(phases, phase))
                continue;
            int[] pre = TextUtil.parseInts(rows[i][6], ",");
            // eventsMet reads BattleHelper.events, so this manager's list is swapped in for the
            // check and the previous list is restored right after; a lone 0 is passed as null.
            int[] saved = BattleHelper.events;
            BattleHelper.events = events;
            boolean met = ScriptRunner.eventsMet(pre.length == 1 && pre[0] == 0 ? null : pre);
            BattleHelper.events = saved;
            if (!met)
                continue;
            String file = picsDir + "/" + rows[i][1];
            Image image = (Image) cache.get(file);
            // Only a non-null image is cached, so a failed load is tried again for the next row
            // that uses that file.
            if (image == null && (image = ImageLoader.load(file, 0)) != null)
                cache.put(file, image);
            BattleUnit building = new BattleUnit(image, file);
            building.type = 2;
            building.moveTo(TextUtil.parseInt(rows[i][2]), TextUtil.parseInt(rows[i][3]));
            // A walk area of "0" means no blocking box, and the building is then passable.
            building.walkArea = "0".equals(rows[i][4]) ? null : TextUtil.splitInts(rows[i][4], ",");
            building.passThrough = building.walkArea == null;
            // Layer 0 goes to the ground array, 2 to the top array, and any other value to the
            // middle array.
            byte layer = TextUtil.parseByte(rows[i][0]);
            if (layer == 0)
                backSprites = HudRenderer.appendBubble(backSprites, building);
            else if (layer == 2)
                topSprites = HudRenderer.appendBubble(topSprites, building);
            else
                sprites = HudRenderer.appendBubble(sprites, building);
        }
    }

    public final void add(Bubble sprite)
    {
        sprites = HudRenderer.appendBubble(sprites, sprite);
    }

    public final void addAll(BattleUnit[] units)
    {
        // Units already in the middle layer, compared by identity, are not added twice.
        for (int i = 0; units != null && i < units.length; i++)
            if (!contains(units[i]))
                add(units[i]);
    }

    private boolean contains(Bubble sprite)
    {
        for (int i = 0; sprites != null && i < sprites.length; i++)
            if (sprites[i] == sprite)
                return true;
        return false;
    }

    public final void remove(Bubble sprite)
    {
        // Only the middle and ground arrays are searched; matching slots become null and stay so
        // until compact runs.
        for (int i = 0; sprites != null && i < sprites.length; i++)
            if (sprites[i] == sprite)
                sprites[i] = null;
        for (int i = 0; backSprites != null && i < backSprites.length; i++)
            if (backSprites[i] == sprite)
                backSprites[i] = null;
    }

    // 去掉空位与已移除的对象
    public final void compact()
    {
        sprites = compact(sprites);
        backSprites = compact(backSprites);
    }

    private static Bubble[] compact(Bubble[] list)
    {
        // Survivors keep their order; with none left the result is null rather than an empty
        // array.
        Bubble[] result = null;
        for (int i = 0; list != null && i < list.length; i++)
            if (list[i] != null && !list[i].removed)
                result = HudRenderer.appendBubble(result, list[i]);
        return result;
    }

    // 中间层按脚下 y 排序
    public final void refresh()
    {
        // Insertion sort by y, stable for equal y because the comparison is strict. A null slot
        // counts as larger, so non-null objects move ahead of nulls; for example, [null, A]
        // becomes [A, null].
        for (int i = 1; sprites != null && i < sprites.length; i++)
        {
            Bubble b = sprites[i];
            int j = i - 1;
            while (j >= 0 && b != null && (sprites[j] == null || sprites[j].y > b.y))
            {
                sprites[j + 1] = sprites[j];
                j--;
            }
            sprites[j + 1] = b;
        }
    }

    // 打开面板前：释放建筑，收起NPC与怪物
    public final void releaseBuildings()
    {
        // The ground and top arrays are only filled by load, so they are dropped whole, while the
        // middle layer loses just its type 2 entries.
        backSprites = null;
        topSprites = null;
        for (int i = 0; sprites != null && i < sprites.length; i++)
            if (sprites[i] != null && sprites[i].type == 2)
                sprites[i] = null;
        cache.clear();
    }

    public final void clearNpcs()
    {
        for (int i = 0; sprites != null && i < sprites.length; i++)
        {
            // Type 1 units of kind 2 or above that are not following the party are parked in
            // savedNpcs until rebuild.
            if (sprites[i] != null && sprites[i].type == 1 && ((BattleUnit) sprites[i]).kind >= 2
                    && !BattleHelper.isFollowing(sprites[i]))
            {
                savedNpcs = HudRenderer.appendBubble(savedNpcs, sprites[i]);
                sprites[i] = null;
            }
        }
        compact();
    }

    // 回到地图：重新放回建筑与NPC
    public final void rebuild()
    {
        // load appends, so the building arrays should have been cleared by releaseBuildings first,
        // or each building would appear twice.
        if (datPath != null)
            load(datPath, spriteDir, picsDir);
        for (int i = 0; savedNpcs != null && i < savedNpcs.length; i++)
            add(savedNpcs[i]);
        savedNpcs = null;
        refresh();
    }

    // 矩形是否碰到不可穿过的对象（self 除外）
    public final boolean blocked(short[] rect, Bubble self)
    {
        Bubble[][] layers = { sprites, backSprites };
        for (int l = 0; l < 2; l++)
        {
            for (int i = 0; layers[l] != null && i < layers[l].length; i++)
            {
                Bubble b = layers[l][i];
                // Followers and the first party member never block, and neither does the moving
                // object itself.
                if (b == null || b == self || BattleHelper.isFollowing(b) || b == BattleHelper.party[0])
                    continue;
                short[] r;
                if (b.type == 2)
                {
                    short[] area = ((BattleUnit) b).walkArea;
                    if (area == null)
                        continue;
                    // A building's box is its walk area offset from its foot point: at (100,200)
                    // with area 0,-10,32,10 it covers (100,190,32,10).
                    r = new short[] { (short) (b.x + area[0]), (short) (b.y + area[1]), area[2], area[3] };
                }
                else if (b.type == 1 && (((BattleUnit) b).passThrough || !((BattleUnit) b).visible || ((BattleUnit) b).kind == 3))
                    continue;
                else
                    r = b.getRect(1);
                if (r != null && TextUtil.intersects(rect[0], rect[1], rect[2], rect[3], r[0], r[1], r[2], r[3]))
                    return true;
            }
        }
        return false;
    }

    public final void setView(short x, short y, short w, short h)
    {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    public final void paintGround(Graphics g, int dx, int dy)
    {
        paint(g, backSprites, dx, dy);
    }

    public final void paintMiddle(Graphics g, int dx, int dy)
    {
        paint(g, sprites, dx, dy);
    }

    public final void paintTop(Graphics g, int dx, int dy)
    {
        paint(g, topSprites, dx, dy);
    }

    private void paint(Graphics g, Bubble[] list, int dx, int dy)
    {
        for (int i = 0; list != null && i < list.length; i++)
        {
            // Objects are drawn only within a margin around the view: 120 pixels to each side, 40
            // above and 200 below. For example, viewY 0 and viewHeight 160 admit y from -39 to
            // 359.
            if (list[i] != null && !list[i].removed && list[i].x > viewX - 120 && list[i].x < viewX + viewWidth + 120
                    && list[i].y > viewY - 40 && list[i].y < viewY + viewHeight + 200)
                list[i].paint(g, viewX - dx, viewY - dy);
        }
    }

    // 调试：各对象的脚下矩形（地图坐标）
    public final void paintGrid(Graphics g)
    {
        g.setColor(0x00FFFF);
        for (int i = 0; sprites != null && i < sprites.length; i++)
        {
            short[] r;
            if (sprites[i] != null && (r = sprites[i].getRect(1)) != null)
                g.drawRect(r[0], r[1], r[2], r[3]);
        }
    }
}
