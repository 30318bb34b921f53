/*
 * Gathers the static helpers the other classes share. readText loads and caches a resource as a
 * string, section and findLine cut out a tagged block, and the parse and get methods turn its
 * lines into key values, rows or number arrays by way of lines, split and parseInt. The append,
 * contains, indexOf and remove helpers grow and search plain arrays by building new ones. The
 * drawing helpers wrap text and draw outlined strings, sheet frames and numbers with the one font
 * set up in the static block. The font metrics and readText's cache are the state kept between
 * calls.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text and data toolbox: reads UTF-8 text resources, parses the tagged blocks of the data files,
 * grows small arrays, wraps and draws text, digit-sheet numbers and sprite-sheet frames.
 *
 * Data file conventions (all files under /data, /bin, /skill ...):
 * a block starts at a line holding only its start tag ("help:") and ends at the next line holding
 * only its end tag ("end"); rows are lines, columns are separated by the given separator ("\t");
 * key lines are "key=value", list values are separated by ",", grids by "|" then ",".
 */
public class TextUtil {

    static Font font;
    static int fontHeight;
    static short lineHeight;
    static int charWidth;
    static int numberWidth;
    static Hashtable fileCache;
    static Hashtable textCache;

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        // Two pixels of spacing are added to the font height; this is the line pitch that
        // TextPanel and SkipPrompt step by.
        lineHeight = (short) (fontHeight + 2);
        // charWidth and numberWidth are fixed glyph widths, measured once from the shared font.
        charWidth = font.charWidth('\u4e2d');
        numberWidth = font.charWidth('0');
    }

    // ---- resources ----

    public static String readText(String path) {
        // The cache is created lazily and keyed by path. Only successful reads are stored, so a
        // missing file or a failed UTF-8 decode returns null and is tried again on the next call.
        if (fileCache == null) {
            fileCache = new Hashtable();
        }
        String text = (String) fileCache.get(path);
        if (text != null) {
            return text;
        }
        byte[] buf = ImageLoader.loadBytes(path, 0);
        if (buf == null) {
            return null;
        }
        try {
            text = new String(buf, "UTF-8");
        } catch (Exception e) {
            return null;
        }
        fileCache.put(path, text);
        return text;
    }

    // ---- blocks and keys ----

    /** Index of the first line at or after from whose trimmed content equals tag, or -1. */
    private static int findLine(String text, String tag, int from) {
        int pos = from;
        // Walks one line at a time from a line start. Trimming removes a trailing '\r', so CRLF
        // files match too, and the offset of the matching line's first character is returned.
        while (pos >= 0 && pos < text.length()) {
            int eol = text.indexOf('\n', pos);
            int end = eol < 0 ? text.length() : eol;
            if (text.substring(pos, end).trim().equals(tag)) {
                return pos;
            }
            pos = eol < 0 ? -1 : eol + 1;
        }
        return -1;
    }

    /** The text between the line holding start and the next line holding end; null if either is missing. */
    public static String section(String text, String start, String end) {
        // Null text gives null, and so does every parse method built on section.
        if (text == null) {
            return null;
        }
        int s = findLine(text, start, 0);
        if (s < 0) {
            return null;
        }
        // A start tag on the last line, with no newline after it, yields an empty body rather than
        // null.
        int eol = text.indexOf('\n', s);
        if (eol < 0) {
            return "";
        }
        // Example: "a:\nx\ny\nend" finds the start at 0 and the end line at 7, and cuts "x\ny\n",
        // whose final newline is dropped below to give "x\ny".
        int e = findLine(text, end, eol + 1);
        if (e < 0) {
            return null;
        }
        String body = text.substring(eol + 1, e);
        if (body.endsWith("\n")) {
            body = body.substring(0, body.length() - (body.endsWith("\r\n") ? 2 : 1));
        }
        return body;
    }

    /** Non-empty lines of a text, without line ends. */
    private static String[] lines(String text) {
        String[] raw = split(text, "\n");
        Vector v = new Vector();
        for (int i = 0; i < raw.length; i++) {
            String line = raw[i];
            // One trailing '\r' is removed and blank or whitespace-only lines are dropped, so row
            // indexes count only lines with content.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.trim().length() > 0) {
                v.addElement(line);
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Value of the first "key=value" line of text, or null. */
    public static String getValue(String text, String key) {
        if (text == null) {
            return null;
        }
        String[] rows = lines(text);
        for (int i = 0; i < rows.length; i++) {
            int eq = rows[i].indexOf('=');
            // eq > 0 ignores lines that start with '='; keys and values are trimmed, and the first
            // matching line wins.
            if (eq > 0 && rows[i].substring(0, eq).trim().equals(key)) {
                return rows[i].substring(eq + 1).trim();
            }
        }
        return null;
    }

    public static byte getByte(String text, String key) {
        String v = getValue(text, key);
        // A missing key reads as 0; a value that is not a number throws NumberFormatException from
        // parseInt.
        return v == null ? 0 : parseByte(v);
    }

    public static short getShort(String text, String key) {
        String v = getValue(text, key);
        return v == null ? 0 : parseId(v);
    }

    public static byte[] getBytes(String text, String key) {
        // Values are narrowed by casting, so 300 becomes 44.
        return toBytes(parseShortArray(text, key));
    }

    public static int[] getInts(String text, String key) {
        // getInts and parseShortArray return null for a missing key, unlike getByte and getShort,
        // which give 0.
        String v = getValue(text, key);
        return v == null ? null : parseInts(v, ",");
    }

    public static short[] parseShortArray(String text, String key) {
        String v = getValue(text, key);
        return v == null ? null : splitInts(v, ",");
    }

    /** Rows of the block start..end, each split at sep; lines starting with comment (if not null) are left out. */
    public static String[][] parseTable(String text, String start, String end, String comment, String sep) {
        String body = section(text, start, end);
        // A missing block gives null, while a block with no non-blank rows gives an empty array.
        if (body == null) {
            return null;
        }
        String[] rows = lines(body);
        Vector v = new Vector();
        for (int i = 0; i < rows.length; i++) {
            // The comment prefix is tested on the trimmed line, so indented comments are skipped
            // too; cells keep their own whitespace.
            if (comment == null || !rows[i].trim().startsWith(comment)) {
                v.addElement(split(rows[i], sep));
            }
        }
        String[][] out = new String[v.size()][];
        v.copyInto(out);
        return out;
    }

    /** Values of a block of "key=value" lines (the text after sep; a line without sep is all value). */
    public static String[] parseSection(String text, String start, String end, String sep) {
        String body = section(text, start, end);
        if (body == null) {
            return null;
        }
        String[] rows = lines(body);
        for (int i = 0; i < rows.length; i++) {
            int at = rows[i].indexOf(sep);
            // Only the text after the first sep is kept, trimmed; a line lacking sep is kept
            // whole, so the result has one entry per non-blank line.
            rows[i] = (at < 0 ? rows[i] : rows[i].substring(at + sep.length())).trim();
        }
        return rows;
    }

    /** Block of "key=v1,v2" lines: the values of each line as shorts. */
    public static short[][] parseTable(String text, String start, String end, String sep) {
        return toShortRows(parseSection(text, start, end, sep), ",");
    }

    public static int[][] parseIntPairs(String text, String start, String end, String sep) {
        return toIntRows(parseSection(text, start, end, sep), ",");
    }

    /** Block of "key=v1,v2" lines: the values of each line as strings. */
    public static String[][] parseKeyValues(String text, String start, String end, String sep) {
        String[] values = parseSection(text, start, end, sep);
        if (values == null) {
            return null;
        }
        String[][] out = new String[values.length][];
        for (int i = 0; i < values.length; i++) {
            out[i] = split(values[i], ",");
        }
        return out;
    }

    /** Values of a block of "key=value" lines as shorts. */
    public static short[] parseShorts(String text, String start, String end, String sep) {
        return toShorts(parseSection(text, start, end, sep));
    }

    /** Values of a block of "key=value" lines as bytes. */
    public static byte[] parseByteValues(String text, String start, String end, String sep) {
        return toBytes(parseShorts(text, start, end, sep));
    }

    /** Script block: one command per line, arguments separated by TAB. */
    public static String[][] getScript(String text, String start, String end, String comment) {
        return parseTable(text, start, end, comment, "\t");
    }

    // ---- numbers and splitting ----

    public static short parseId(String s) {
        // The cast keeps the low 16 bits, so 40000 comes back as -25536.
        return (short) parseInt(s);
    }

    public static byte parseByte(String s) {
        return (byte) parseInt(s);
    }

    /** Integer value of s; an empty cell counts 0. */
    public static int parseInt(String s) {
        s = s.trim();
        if (s.length() == 0) {
            return 0;
        }
        // Surrounding spaces are trimmed first; anything else that is not a plain decimal integer
        // makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(s);
    }

    /** Pieces of s between separators; empty pieces are kept. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return null;
        }
        Vector v = new Vector();
        int pos = 0;
        int at;
        // Example: "a,,b," with sep "," gives {"a", "", "b", ""}; a string with no sep gives a
        // one-element array holding itself.
        while ((at = s.indexOf(sep, pos)) >= 0) {
            v.addElement(s.substring(pos, at));
            pos = at + sep.length();
        }
        v.addElement(s.substring(pos));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    public static short[] splitInts(String s, String sep) {
        // The whole string is trimmed before splitting, and parseInt trims each piece, so "1, 2"
        // reads as {1, 2}.
        return s == null ? null : toShorts(split(s.trim(), sep));
    }

    public static int[] parseInts(String s, String sep) {
        return s == null ? null : toInts(split(s.trim(), sep));
    }

    /** "a,b|c,d" split at rowSep then colSep. */
    public static int[][] parseIntGrid(String s, String rowSep, String colSep) {
        return s == null ? null : toIntRows(split(s.trim(), rowSep), colSep);
    }

    public static short[][] parseShortGrid(String s, String rowSep, String colSep) {
        return s == null ? null : toShortRows(split(s.trim(), rowSep), colSep);
    }

    private static short[] toShorts(String[] parts) {
        if (parts == null) {
            return null;
        }
        short[] out = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = parseId(parts[i]);
        }
        return out;
    }

    static byte[] toBytes(short[] values) {
        if (values == null) {
            return null;
        }
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static int[] toInts(String[] parts) {
        // Unlike toShorts this does not check for null; its one caller, parseInts, only passes a
        // split of a non-null string.
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = parseInt(parts[i]);
        }
        return out;
    }

    /** Each row split at sep into shorts. */
    private static short[][] toShortRows(String[] rows, String sep) {
        if (rows == null) {
            return null;
        }
        short[][] out = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = splitInts(rows[i], sep);
        }
        return out;
    }

    private static int[][] toIntRows(String[] rows, String sep) {
        if (rows == null) {
            return null;
        }
        int[][] out = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = parseInts(rows[i], sep);
        }
        return out;
    }

    // ---- arrays ----

    public static byte[] append(byte[] a, int value) {
        // Each append builds a new array one element longer and treats null as empty, so callers
        // must keep the returned array. Adding n elements one by one copies O(n squared) elements
        // in all.
        byte[] out = new byte[a == null ? 1 : a.length + 1];
        if (a != null) {
            System.arraycopy(a, 0, out, 0, a.length);
        }
        // The value is narrowed to a byte, so 200 is stored as -56.
        out[out.length - 1] = (byte) value;
        return out;
    }

    public static short[] append(short[] a, int value) {
        short[] out = new short[a == null ? 1 : a.length + 1];
        if (a != null) {
            System.arraycopy(a, 0, out, 0, a.length);
        }
        out[out.length - 1] = (short) value;
        return out;
    }

    public static int[] append(int[] a, int value) {
        int[] out = new int[a == null ? 1 : a.length + 1];
        if (a != null) {
            System.arraycopy(a, 0, out, 0, a.length);
        }
        out[out.length - 1] = value;
        return out;
    }

    public static String[] append(String[] a, String value) {
        String[] out = new String[a == null ? 1 : a.length + 1];
        if (a != null) {
            System.arraycopy(a, 0, out, 0, a.length);
        }
        out[out.length - 1] = value;
        return out;
    }

    public static byte[][] append(byte[][] a, byte[] value) {
        byte[][] out = new byte[a == null ? 1 : a.length + 1][];
        if (a != null) {
            System.arraycopy(a, 0, out, 0, a.length);
        }
        out[out.length - 1] = value;
        return out;
    }

    public static short[][] append(short[][] a, short[] value) {
        short[][] out = new short[a == null ? 1 : a.length + 1][];
        if (a != null) {
            System.arraycopy(a, 0, out, 0, a.length);
        }
        out[out.length - 1] = value;
        return out;
    }

    public static int[][] append(int[][] a, int[] value) {
        int[][] out = new int[a == null ? 1 : a.length + 1][];
        if (a != null) {
            System.arraycopy(a, 0, out, 0, a.length);
        }
        out[out.length - 1] = value;
        return out;
    }

    public static short[][][] append(short[][][] a, short[][] value) {
        short[][][] out = new short[a == null ? 1 : a.length + 1][][];
        if (a != null) {
            System.arraycopy(a, 0, out, 0, a.length);
        }
        out[out.length - 1] = value;
        return out;
    }

    public static boolean contains(byte[] a, int value) {
        // A null array is treated as empty, here and in both indexOf methods.
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(short[] a, int value) {
        return indexOf(a, value) >= 0;
    }

    /** Index of the first element equal to value, or -1. */
    public static short indexOf(short[] a, int value) {
        for (short i = 0; a != null && i < a.length; i++) {
            if (a[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(int[] a, int value) {
        return indexOf(a, value) >= 0;
    }

    public static short indexOf(int[] a, int value) {
        for (short i = 0; a != null && i < a.length; i++) {
            if (a[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Copy of a without the first element equal to value. */
    public static byte[] remove(byte[] a, int value) {
        if (a == null) {
            return null;
        }
        // Only the first match is removed; when nothing matches, the same array is returned, not a
        // copy.
        for (int i = 0; i < a.length; i++) {
            if (a[i] == value) {
                byte[] out = new byte[a.length - 1];
                System.arraycopy(a, 0, out, 0, i);
                System.arraycopy(a, i + 1, out, i, a.length - i - 1);
                return out;
            }
        }
        return a;
    }

    public static short[] remove(short[] a, int value) {
        if (a == null) {
            return null;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] == value) {
                short[] out = new short[a.length - 1];
                System.arraycopy(a, 0, out, 0, i);
                System.arraycopy(a, i + 1, out, i, a.length - i - 1);
                return out;
            }
        }
        return a;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive, so rectangles that only touch count as overlapping: (0,0,10,10) and
        // (10,0,5,5) meet because 10 <= 0 + 10.
        return x2 + w2 >= x1 && x2 <= x1 + w1 && y2 + h2 >= y1 && y2 <= y1 + h1;
    }

    // ---- text layout and drawing ----

    /** Lines no wider than width pixels; '\n' forces a break. */
    public static String[] wrap(String text, int width) {
        if (text == null) {
            return null;
        }
        Vector v = new Vector();
        int start = 0;
        int lineWidth = 0;
        // Example: with width 20 and glyphs 12 wide, "abc" breaks before b and before c, giving
        // {"a", "b", "c"}.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                v.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
            } else if (c != '\r') {
                int w = font.charWidth(c);
                // The test i > start lets every line hold at least one character, so a glyph wider
                // than width gets a line to itself rather than an empty line before it.
                if (lineWidth + w > width && i > start) {
                    v.addElement(text.substring(start, i));
                    start = i;
                    lineWidth = 0;
                }
                lineWidth += w;
            }
        }
        // A trailing '\n' adds no empty last line, and empty text gives an empty array.
        if (start < text.length()) {
            v.addElement(text.substring(start));
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        // The '\r' characters left inside the substrings are stripped only after splitting, since
        // their positions served to cut the lines.
        for (int i = 0; i < out.length; i++) {
            int cr;
            while ((cr = out[i].indexOf('\r')) >= 0) {
                out[i] = out[i].substring(0, cr) + out[i].substring(cr + 1);
            }
        }
        return out;
    }

    /** Split at sep, then wrap each part to width. */
    public static String[] wrapLines(String text, String sep, int width) {
        if (text == null) {
            return null;
        }
        String[] parts = split(text, sep);
        String[] out = new String[0];
        for (int i = 0; i < parts.length; i++) {
            String[] wrapped = wrap(parts[i], width);
            // wrap returns no lines for an empty part, so an empty string is added to keep the
            // blank line; for example, "a||b" with sep "|" gives a, an empty line, then b.
            if (wrapped.length == 0) {
                out = append(out, "");
            }
            for (int j = 0; j < wrapped.length; j++) {
                out = append(out, wrapped[j]);
            }
        }
        return out;
    }

    /** Frame index of a sprite sheet of frameWidth x frameHeight cells, drawn at (x, y) with anchor. */
    public static void drawFrame(Graphics g, Image image, int frameWidth, int frameHeight, int index, int x, int y, int anchor) {
        // A null image or non-positive frame sizes draw nothing; a sheet narrower than one frame
        // gives zero columns and also draws nothing.
        if (image == null || frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        int columns = image.getWidth() / frameWidth;
        if (columns <= 0) {
            return;
        }
        // Frames are numbered row by row: a sheet 64 wide with 16-pixel frames has 4 columns, so
        // index 5 is cut from (16, 16).
        int sx = index % columns * frameWidth;
        int sy = index / columns * frameHeight;
        // An index beyond the sheet draws nothing rather than passing drawRegion a region outside
        // the image.
        if (sx + frameWidth > image.getWidth() || sy + frameHeight > image.getHeight()) {
            return;
        }
        g.drawRegion(image, sx, sy, frameWidth, frameHeight, Sprite.TRANS_NONE, x, y, anchor);
    }

    public static int digitCount(int value) {
        // The minus sign counts as a digit, so -123 gives 4.
        int n = value < 0 ? 2 : 1;
        value = Math.abs(value);
        while (value >= 10) {
            value /= 10;
            n++;
        }
        return n;
    }

    /** value in a 14-glyph digit sheet (0-9, then '-' at 10). */
    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int digitWidth, int digitHeight, int anchor) {
        // Without spacing or padding, drawNumber with 42 draws frames 4 and 2 side by side.
        drawNumberSpaced(g, value, x, y, digits, digitWidth, digitHeight, 0, 0, anchor);
    }

    /** drawNumber with gap extra pixels between digits and at least minDigits digits (leading zeros). */
    public static void drawNumberSpaced(Graphics g, int value, int x, int y, Image digits, int digitWidth, int digitHeight, int gap, int minDigits, int anchor) {
        String s = String.valueOf(Math.abs(value));
        while (s.length() < minDigits) {
            s = "0" + s;
        }
        if (value < 0) {
            s = "-" + s;
        }
        // Example: value -7 with minDigits 2, digitWidth 8 and gap 1 becomes "-07", 3 * 9 - 1 = 26
        // pixels wide, and HCENTER moves x left by 13.
        int width = s.length() * (digitWidth + gap) - gap;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        // Vertical anchoring likewise shifts y, after which every glyph is drawn from its top-left
        // corner.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= digitHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= digitHeight;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            drawFrame(g, digits, digitWidth, digitHeight, c == '-' ? 10 : c - '0', x + i * (digitWidth + gap), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** text with a one-pixel outline in outlineColor around fillColor. */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        if (text == null) {
            return;
        }
        g.setFont(font);
        // Four copies shifted one pixel left, right, up and down form the outline, and the fill is
        // drawn on top; the graphics colour stays at fillColor afterwards.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /** Battle background drawn from a tile map (/bmap/<name>, tiles in /bmap/pics) into an image of the map's size. */
    public static Image loadMap(String name) {
        MapView map = new MapView();
        // A name starting with '/' is used as a full path; any other is looked up under /bmap/.
        map.load(name.startsWith("/") ? name : "/bmap/" + name);
        map.loadImages("/bmap/pics");
        // An empty map yields null, as Image.createImage rejects a zero size.
        if (map.getMapWidth() <= 0 || map.getMapHeight() <= 0) {
            return null;
        }
        Image image = Image.createImage(map.getMapWidth(), map.getMapHeight());
        Graphics g = image.getGraphics();
        // The view covers the whole map from the origin, so the back and then front layers are
        // painted into the image at full size.
        map.setView((short) 0, (short) 0, map.getMapWidth(), map.getMapHeight());
        map.paintBack(g, 0, 0);
        map.paintFront(g, 0, 0);
        return image;
    }
}
