/*
 * Keeps a growable array of rows and a cursor over them, and draws the slice of rows that fits its
 * box. Rows are added through addEntry, add or addMoney, each of which builds an Entry and appends
 * it with addRow; the selected* getters read whatever payload the cursor row holds. handleKey
 * moves selectedIndex and adjusts scrollOffset so the cursor row stays in view, and paint reads
 * both. The visible row count depends on the box height, so setBounds should be called before
 * scrolling or painting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling list with a cursor, used by every menu: rows of text with an optional icon frame and a
 * payload (equipment, item, skill ...). handleKey moves the cursor (1 = up, 6 = down), paint draws
 * the visible rows, the highlight and a scroll bar.
 */
public class BattleMenu {

    /** One row. */
    static final class Entry {
        String text;
        Image icon;
        int iconWidth;
        int iconHeight;
        int frame;
        int id;
        int state;
        int color;
        Equipment equipment;
        Object item;
    }

    /** 装备镶嵌孔图标：空孔、已镶嵌（菜单中绘制，Draw.releaseImages 释放） */
    static Image emptySocketIcon;
    static Image filledSocketIcon;

    /**
     * Starts as an empty array rather than null, so size, handleKey and paint work before any row
     * is added.
     */
    Entry[] entries = new Entry[0];
    short selectedIndex;
    int scrollOffset;
    int style;
    int category;
    boolean active = true;
    boolean wrapAround;
    /**
     * Makes paint highlight the cursor row even when active is false.
     */
    boolean selected;
    boolean showFrame;
    boolean showTitle;
    boolean hintsVisible;
    private int boundsX;
    private int boundsY;
    private int boundsWidth;
    private int boundsHeight;
    private int itemWidth;
    /**
     * Row height in pixels, taken from the text line height when the menu is created; zero or less
     * makes every row count as visible.
     */
    private int itemHeight = TextUtil.lineHeight + 2;

    public BattleMenu() {
    }

    private void addRow(Entry e) {
        // Grows by exactly one slot per row and copies the old rows each time, so rows keep the
        // order in which they were added.
        Entry[] grown = new Entry[entries.length + 1];
        System.arraycopy(entries, 0, grown, 0, entries.length);
        grown[entries.length] = e;
        entries = grown;
    }

    /** A text row: icon frame (iconWidth x iconHeight cells) of icon, id, state, colour. */
    public void addEntry(String text, Image icon, int iconWidth, int iconHeight, int frame, int id, int state, int color) {
        Entry e = new Entry();
        e.text = text;
        e.icon = icon;
        e.iconWidth = iconWidth;
        e.iconHeight = iconHeight;
        e.frame = frame;
        e.id = id;
        e.state = state;
        e.color = color;
        addRow(e);
    }

    /** A row for an equipment, item or skill; its text is the payload's name (null: the unequip row 卸下). */
    public void add(Object payload) {
        add(payload, 0);
    }

    public void add(Object payload, int state) {
        Entry e = new Entry();
        e.item = payload;
        e.state = state;
        e.color = 0xFFFFFF;
        // A null payload gets the fixed unequip label; any other payload starts with empty text,
        // which stays if its name lookup below fails.
        e.text = payload == null ? "\u5378\u4e0b" : "";
        if (payload instanceof Equipment) {
            e.equipment = (Equipment) payload;
            short index = Equipment.indexOf(e.equipment.equipId);
            // Unknown equipment keeps empty text and id 0, while an unknown item below still keeps
            // its own id.
            if (index >= 0) {
                e.text = Equipment.names[index];
                e.id = e.equipment.equipId;
            }
        } else if (payload instanceof ItemTable) {
            ItemTable item = (ItemTable) payload;
            short index = ItemTable.indexOf(item.id);
            e.id = item.id;
            if (index >= 0) {
                e.text = ItemTable.names[index];
            }
        } else if (payload instanceof SkillData) {
            e.text = ((SkillData) payload).name;
            e.id = ((SkillData) payload).id;
        }
        addRow(e);
    }

    /** A money row of the reward list. */
    public void addMoney(short amount, byte state) {
        Entry e = new Entry();
        e.text = amount + "银两";
        e.id = amount;
        e.state = state;
        e.color = 0xFFFFFF;
        addRow(e);
    }

    /** The rows carry their own payloads; the list keeps no source. */
    public void setSource(Object src) {
    }

    public void clear() {
        entries = new Entry[0];
        // Cursor and scroll go back to the top so that neither points past the emptied array.
        selectedIndex = 0;
        scrollOffset = 0;
    }

    public int size() {
        return entries.length;
    }

    private Entry current() {
        // Null for an empty list or an out-of-range cursor, which makes each getter below return
        // its empty answer (null or 0).
        return selectedIndex >= 0 && selectedIndex < entries.length ? entries[selectedIndex] : null;
    }

    public String getText() {
        Entry e = current();
        return e == null ? null : e.text;
    }

    /** The mark of the selected row (the 6th addEntry argument; a socket row: 1 = inlaid). */
    public int selectedId() {
        Entry e = current();
        return e == null ? 0 : e.id;
    }

    public ItemTable selectedItem() {
        Entry e = current();
        return e != null && e.item instanceof ItemTable ? (ItemTable) e.item : null;
    }

    public Equipment selectedEquip() {
        Entry e = current();
        // Only rows made by add with an Equipment payload have this field set; every other row
        // gives null.
        return e == null ? null : e.equipment;
    }

    public SkillData getSelectedSkill() {
        Entry e = current();
        return e != null && e.item instanceof SkillData ? (SkillData) e.item : null;
    }

    public void setBounds(int x, int y, int width, int height) {
        boundsX = x;
        boundsY = y;
        boundsWidth = width;
        boundsHeight = height;
    }

    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    private int visibleRows() {
        // For example, a 50-pixel-high box with 14-pixel rows shows 3 rows; a box shorter than one
        // row still counts as 1.
        return itemHeight <= 0 ? entries.length : Math.max(1, boundsHeight / itemHeight);
    }

    /** Move the cursor for key 1 (up) or 6 (down); wrap goes round the ends. True if it could not move (left at an edge). */
    public boolean handleKey(int key, boolean wrap) {
        int n = entries.length;
        if (n == 0) {
            return false;
        }
        // Keys other than up and down leave the cursor where it is, so they also return true.
        int old = selectedIndex;
        if (key == Canvas.UP) {
            if (selectedIndex > 0) {
                selectedIndex--;
            } else if (wrap || wrapAround) {
                selectedIndex = (short) (n - 1);
            }
        } else if (key == Canvas.DOWN) {
            if (selectedIndex < n - 1) {
                selectedIndex++;
            } else if (wrap || wrapAround) {
                selectedIndex = 0;
            }
        }
        // Scrolls by the least amount that brings the cursor back into view: with 3 visible rows
        // at offset 0, moving to row 3 sets the offset to 3 - 3 + 1 = 1.
        int rows = visibleRows();
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (selectedIndex >= scrollOffset + rows) {
            scrollOffset = selectedIndex - rows + 1;
        }
        return selectedIndex == old;
    }

    /** The text painted for a row: an item in the bag shows its count beside its name. */
    private static String rowText(Entry e) {
        // An item row with count 5 is painted as its name followed by " ×5"; a count of 0 or less
        // shows only the name.
        return e.item instanceof ItemTable && ((ItemTable) e.item).count > 0 ? e.text + " ×" + ((ItemTable) e.item).count : e.text;
    }

    public void paint(Graphics g) {
        // The caller's clip is saved here and restored after the rows, so the scroll bar and any
        // later drawing are not cut to the menu box.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // An item width of 0 makes each row as wide as the whole box.
        int width = itemWidth > 0 ? itemWidth : boundsWidth;
        g.clipRect(boundsX, boundsY, boundsWidth, boundsHeight);
        g.setFont(TextUtil.font);
        int rows = visibleRows();
        for (int i = scrollOffset; i < entries.length && i < scrollOffset + rows; i++) {
            Entry e = entries[i];
            int ry = boundsY + (i - scrollOffset) * itemHeight;
            // The highlight shows only while the menu is active or marked selected, so an inactive
            // menu hides its cursor.
            boolean current = i == selectedIndex && (active || selected);
            if (showFrame) {
                g.setColor(current ? 0xF8E8B0 : 0xD8C8A0);
                g.fillRect(boundsX + 1, ry + 1, width - 2, itemHeight - 2);
                g.setColor(current ? 0xFF8000 : 0x604020);
                g.drawRect(boundsX + 1, ry + 1, width - 3, itemHeight - 3);
            } else if (current) {
                g.setColor(0x805020);
                g.fillRect(boundsX, ry, width, itemHeight);
            }
            int tx = boundsX + 2;
            String text = rowText(e);
            // Framed rows without an icon centre their text in the row width; other rows start 2
            // pixels in and shift right past any icon.
            if (showFrame && e.icon == null && text != null) {
                tx = boundsX + (width - TextUtil.font.stringWidth(text)) / 2;
            }
            if (e.icon != null && e.iconWidth > 0) {
                TextUtil.drawFrame(g, e.icon, e.iconWidth, e.iconHeight, e.frame, tx, ry + itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                tx += e.iconWidth + 2;
            }
            if (text != null) {
                g.setColor(e.color);
                g.drawString(text, tx, ry + (itemHeight - TextUtil.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
        // The bar appears only when rows overflow, and it gets percentages: 10 rows with 4 visible
        // give a thumb of 40, and cursor row 9 gives a position of 100 * 9 / 9 = 100.
        if (entries.length > rows) {
            HudRenderer.drawScrollBar(g, boundsX + boundsWidth - 4, boundsY, boundsHeight, 0x404040, 0xFFFFFF,
                    100 * rows / entries.length, 100 * selectedIndex / Math.max(1, entries.length - 1), 0);
        }
    }
}
