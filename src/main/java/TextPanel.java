import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling text box: text runs (coloured, optionally outlined) and small icons flow from left to
 * right and wrap at the box width; each addLine is a line of its own, endLine ends the current line. layout() places them; paint draws
 * the visible part; handleKey scrolls line by line (1 = up, 6 = down).
 */
public class TextPanel {

    int x;
    int viewHeight;
    private int y;
    private int width;
    private int scroll;
    private int contentHeight;
    /** Added items: {String text or Image icon, Integer colour, Integer outline or frame, Integer frameW, Integer frameH}. */
    private Vector items = new Vector();
    /** Laid-out pieces: {String or Image, Integer x, Integer y, Integer colour, Integer outline/frame, Integer frameW, Integer frameH}. */
    private Vector pieces = new Vector();
    /**
     * Marker stored as item[0] for a line end. It is compared by identity, so no text item can be
     * taken for it.
     */
    private static final Object BREAK = new Object();
    /** Items were added or the size changed since the last layout. */
    private boolean dirty;

    public TextPanel() {
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public void setSize(int w, int h) {
        width = w;
        viewHeight = h;
        dirty = true;
    }

    /** Append text in colour; sep (if not null) marks forced line breaks inside text. */
    public void addLine(String text, String sep, int color) {
        if (text == null) {
            return;
        }
        // With sep, each part after the first starts a new row, so "a|b" with sep "|" gives two
        // lines.
        String[] parts = sep == null ? new String[] { text } : TextUtil.split(text, sep);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                endLine();
            }
            addRuns(parts[i], color);
        }
        // Always ends the line, so the next add starts on a fresh row.
        endLine();
    }

    /** Inline markup: <1>…</> highlight, <0xRRGGBB>…</> colour, <img>path</>, <img1>path-w-h-frame</>; the rest in colour. */
    private void addRuns(String text, int color) {
        int open;
        int close;
        int end;
        // A tag is taken only when '<', a later '>' and a later "</>" are all present. Otherwise
        // the rest stays plain text, brackets included.
        while ((open = text.indexOf('<')) >= 0 && (close = text.indexOf('>', open)) >= 0 && (end = text.indexOf("</>", close)) >= 0) {
            // The text before the tag keeps the line colour. It may be empty, and layout skips
            // empty runs.
            items.addElement(new Object[] { text.substring(0, open), new Integer(color), new Integer(-1), null, null });
            String tag = text.substring(open + 1, close);
            String body = text.substring(close + 1, end);
            if (tag.startsWith("img")) {
                String[] p = TextUtil.split(body, "-");
                Image icon = ImageLoader.load(p[0], 0);
                if (icon != null) {
                    // With fewer than four parts the whole image is one frame (frame 0). For
                    // example "a.png-16-16-2" draws the third 16x16 frame.
                    addIcon(icon, p.length > 3 ? TextUtil.parseInt(p[1]) : icon.getWidth(), p.length > 3 ? TextUtil.parseInt(p[2]) : icon.getHeight(),
                            p.length > 3 ? TextUtil.parseInt(p[3]) : 0);
                }
            } else {
                // Any non-img tag: "0x" gives that hex colour, anything else the highlight colour
                // 0xFFFF00.
                items.addElement(new Object[] { body, new Integer(tag.startsWith("0x") ? Integer.parseInt(tag.substring(2), 16) : 0xFFFF00),
                        new Integer(-1), null, null });
            }
            text = text.substring(end + 3);
        }
        // The tail is always added, even when empty, so the following endLine always adds a break
        // and blank parts still take a row.
        items.addElement(new Object[] { text, new Integer(color), new Integer(-1), null, null });
    }

    public void addLine(String text, int color) {
        addLine(text, null, color);
    }

    public void addStyledLine(String text, int fillColor, int outlineColor) {
        // No break is added, so this run flows on with whatever is added next. An outline below 0
        // draws plain.
        items.addElement(new Object[] { text, new Integer(fillColor), new Integer(outlineColor), null, null });
        dirty = true;
    }

    /** A frame of an icon sheet, inline with the text. */
    public void addIcon(Image sheet, int frameWidth, int frameHeight, int frame) {
        if (sheet != null) {
            items.addElement(new Object[] { sheet, new Integer(0), new Integer(frame), new Integer(frameWidth), new Integer(frameHeight) });
            dirty = true;
        }
    }

    public void addParagraph(String text, String[] marks, int color) {
        addLine(text, null, color);
    }

    public void addParagraphs(String[] lines, String[] marks, int color, byte style) {
        for (int i = 0; lines != null && i < lines.length; i++) {
            addParagraph(lines[i], marks, color);
        }
    }

    /** Ends the current line; a line that addLine has ended stays as it is. */
    public void endLine() {
        // Skips a second break in a row, so endLine right after addLine adds no blank row.
        if (items.isEmpty() || ((Object[]) items.lastElement())[0] != BREAK) {
            items.addElement(new Object[] { BREAK, null, null, null, null });
        }
        dirty = true;
    }

    /** Clear and set the text. */
    public void setText(String text, String sep, int color) {
        items.removeAllElements();
        addLine(text, sep, color);
        open();
    }

    public void layout() {
        dirty = false;
        pieces.removeAllElements();
        int lh = TextUtil.lineHeight;
        int cx = 0;
        int cy = 0;
        boolean empty = true;
        for (int i = 0; i < items.size(); i++) {
            Object[] item = (Object[]) items.elementAt(i);
            if (item[0] == BREAK) {
                cx = 0;
                cy += lh;
                empty = true;
            } else if (item[0] instanceof Image) {
                int fw = ((Integer) item[3]).intValue();
                // An icon that does not fit moves to the next row unless it already starts one. It
                // is never shrunk.
                if (cx > 0 && cx + fw > width) {
                    cx = 0;
                    cy += lh;
                }
                pieces.addElement(new Object[] { item[0], new Integer(cx), new Integer(cy), item[1], item[2], item[3], item[4] });
                // Leaves a 2-pixel gap after each icon.
                cx += fw + 2;
                empty = false;
            } else {
                String rest = (String) item[0];
                while (rest.length() > 0) {
                    int n = 0;
                    int w = 0;
                    // Greedy: takes characters while they fit in what is left of the row.
                    while (n < rest.length() && cx + w + TextUtil.font.charWidth(rest.charAt(n)) <= width) {
                        w += TextUtil.font.charWidth(rest.charAt(n));
                        n++;
                    }
                    // If not even one character fits on an empty row, one is taken anyway, or the
                    // loop would never advance.
                    if (n == 0 && cx == 0) {
                        n = 1;
                        w = TextUtil.font.charWidth(rest.charAt(0));
                    }
                    if (n > 0) {
                        pieces.addElement(new Object[] { rest.substring(0, n), new Integer(cx), new Integer(cy), item[1], item[2], null, null });
                        empty = false;
                    }
                    rest = rest.substring(n);
                    cx += w;
                    // Leftover text goes on the next row. With n == 0 and cx > 0 this only wraps.
                    if (rest.length() > 0) {
                        cx = 0;
                        cy += lh;
                    }
                }
            }
        }
        // An empty last row (after a break) is not counted. For example, two ended lines with
        // lineHeight 16 give 32.
        contentHeight = empty ? cy : cy + lh;
        // Keeps the scroll within the new text, for example after the text got shorter.
        if (scroll > Math.max(0, contentHeight - viewHeight)) {
            scroll = Math.max(0, contentHeight - viewHeight);
        }
    }

    public int getContentHeight() {
        if (dirty) {
            layout();
        }
        return contentHeight;
    }

    /** Back to the first line, laid out anew. */
    public void open() {
        layout();
        scroll = 0;
    }

    /** After a size or text change: laid out anew, the scroll kept within the text. */
    public void resetScroll() {
        getContentHeight();
    }

    public void handleKey(int key) {
        getContentHeight();
        if (key == Canvas.UP) {
            scroll -= TextUtil.lineHeight;
        } else if (key == Canvas.DOWN) {
            scroll += TextUtil.lineHeight;
        }
        // The upper clamp runs first and the lower one second, so text shorter than the view
        // scrolls to 0.
        if (scroll > contentHeight - viewHeight) {
            scroll = contentHeight - viewHeight;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    public boolean isAtEnd() {
        // Also true when all the text fits in the view.
        return scroll >= getContentHeight() - viewHeight;
    }

    public void paint(Graphics g) {
        paint(g, 0, 0);
    }

    /** mode 0: lines start at the left; otherwise each line is centred. */
    public void paint(Graphics g, int mode) {
        paint(g, 0, mode);
    }

    public void paint(Graphics g, int xOffset, int mode) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        getContentHeight();
        // Intersects with the caller's clip, which is put back at the end.
        g.clipRect(x + xOffset, y, width, viewHeight);
        g.setFont(TextUtil.font);
        for (int i = 0; i < pieces.size(); i++) {
            Object[] p = (Object[]) pieces.elementAt(i);
            int px = x + xOffset + ((Integer) p[1]).intValue();
            int py = y + ((Integer) p[2]).intValue() - scroll;
            // Skips pieces lying wholly above or below the view.
            if (py + TextUtil.lineHeight < y || py > y + viewHeight) {
                continue;
            }
            if (mode != 0) {
                // Shifts by half the free width of this row. lineWidth scans all pieces on each
                // call.
                px += (width - lineWidth(((Integer) p[2]).intValue())) / 2;
            }
            if (p[0] instanceof Image) {
                // Icons are centred vertically on their row.
                TextUtil.drawFrame(g, (Image) p[0], ((Integer) p[5]).intValue(), ((Integer) p[6]).intValue(), ((Integer) p[4]).intValue(),
                        px, py + TextUtil.lineHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            } else if (((Integer) p[4]).intValue() >= 0) {
                TextUtil.drawOutlinedString(g, (String) p[0], px, py, ((Integer) p[3]).intValue(), ((Integer) p[4]).intValue(), Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(((Integer) p[3]).intValue());
                g.drawString((String) p[0], px, py, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Width taken by the pieces of the line at row y. */
    private int lineWidth(int rowY) {
        int right = 0;
        for (int i = 0; i < pieces.size(); i++) {
            Object[] p = (Object[]) pieces.elementAt(i);
            if (((Integer) p[2]).intValue() == rowY) {
                // The 2-pixel gap after an icon is not counted in the width.
                int w = p[0] instanceof Image ? ((Integer) p[5]).intValue() : TextUtil.font.stringWidth((String) p[0]);
                right = Math.max(right, ((Integer) p[1]).intValue() + w);
            }
        }
        return right;
    }
}
