import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Player of the .av animations: a file holds actions, an action holds frames, a frame holds image
 * pieces placed relative to the draw position. The format:
 *
 *   action              starts the next action
 *   frame pic dx dy ... one frame; each (pic dx dy) triple is a piece drawn at (x+dx, y+dy)
 *   rect x y w h        body rectangle of the frame above (getFrameData(2))
 *
 * Blank lines and lines starting with '#' are ignored. Pictures are PNG files named in the pics
 * directory given to load (relative to the .av file's directory unless it starts with "/").
 */
public class Animation {

    /** The parsed contents of one .av file. */
    static final class AvFile {
        String path;
        String[] pics;
        Image[] images;
        /** actions[a][f] = {pic, dx, dy, pic, dx, dy ...} */
        short[][][] actions;
        /** rects[a][f] = {x, y, w, h} or null */
        short[][][] rects;
    }

    AvFile source;
    short x;
    short y;
    boolean hidden;
    boolean playing;
    private int action;
    private int frame;

    public Animation() {
    }

    public void load(String path, int group) {
        load(path, "pics", group);
    }

    public void load(String path, String picsDir, int group) {
        load(path, picsDir, null, null, null, null, group);
    }

    /** load with the pictures named in from replaced by those at the same index in to (from2/to2: the callers pass none). */
    public void load(String path, String picsDir, String[] from, String[] to, String[] from2, String[] to2, int group) {
        AvFile file = new AvFile();
        file.path = path;
        file.pics = new String[0];
        file.actions = new short[0][][];
        file.rects = new short[0][][];
        String text = TextUtil.readText(path);
        if (text != null) {
            String[] rows = TextUtil.split(text, "\n");
            for (int i = 0; i < rows.length; i++) {
                String[] words = words(rows[i]);
                if (words.length == 0 || words[0].startsWith("#")) {
                    continue;
                }
                // && binds tighter than ||, so a new action starts at every "action" line. It also
                // starts at a "frame" line that comes before any action, which then becomes action
                // 0.
                if (words[0].equals("action") || words[0].equals("frame") && file.actions.length == 0) {
                    short[][][] actions = new short[file.actions.length + 1][][];
                    System.arraycopy(file.actions, 0, actions, 0, file.actions.length);
                    actions[actions.length - 1] = new short[0][];
                    file.actions = actions;
                    short[][][] rects = new short[actions.length][][];
                    System.arraycopy(file.rects, 0, rects, 0, file.rects.length);
                    rects[rects.length - 1] = new short[0][];
                    file.rects = rects;
                }
                int a = file.actions.length - 1;
                if (words[0].equals("frame")) {
                    // A trailing incomplete triple is dropped: "frame a 1 2 b 3" has five words
                    // after the keyword and gives one piece.
                    short[] pieces = new short[(words.length - 1) / 3 * 3];
                    for (int p = 0; p < pieces.length; p += 3) {
                        // Each distinct picture name is stored once in file.pics, and the piece
                        // keeps its index there.
                        pieces[p] = (short) picIndex(file, rename(words[1 + p], from, to));
                        pieces[p + 1] = TextUtil.parseId(words[2 + p]);
                        pieces[p + 2] = TextUtil.parseId(words[3 + p]);
                    }
                    file.actions[a] = grow(file.actions[a], pieces);
                    // rects stays parallel to actions, one entry per frame. The entry stays null
                    // until a rect line follows the frame.
                    file.rects[a] = grow(file.rects[a], null);
                } else if (words[0].equals("rect") && a >= 0 && file.rects[a].length > 0 && words.length >= 5) {
                    file.rects[a][file.rects[a].length - 1] = new short[] { TextUtil.parseId(words[1]), TextUtil.parseId(words[2]),
                            TextUtil.parseId(words[3]), TextUtil.parseId(words[4]) };
                }
            }
        }
        String dir = picsDir;
        if (!dir.startsWith("/")) {
            // A relative pics directory hangs off the .av file's directory: "/role/a.av" with
            // "pics" gives "/role/pics/". A path without '/' gives just "pics/".
            dir = path.substring(0, path.lastIndexOf('/') + 1) + dir;
        }
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        // images is indexed like pics. A picture that fails to load leaves null, which paint
        // skips.
        file.images = new Image[file.pics.length];
        for (int i = 0; i < file.pics.length; i++) {
            file.images[i] = ImageLoader.load(dir + file.pics[i], group);
        }
        source = file;
        action = 0;
        frame = 0;
        playing = true;
    }

    private static String[] words(String row) {
        // Splitting on single spaces leaves empty parts for runs of spaces; they are dropped here.
        String[] parts = TextUtil.split(row.trim(), " ");
        String[] out = new String[0];
        for (int i = 0; i < parts.length; i++) {
            String w = parts[i].trim();
            if (w.length() > 0) {
                out = TextUtil.append(out, w);
            }
        }
        return out;
    }

    private static String rename(String pic, String[] from, String[] to) {
        // from and to are paired by index up to the shorter of the two, and the first match wins.
        for (int i = 0; from != null && to != null && i < from.length && i < to.length; i++) {
            if (from[i].equals(pic)) {
                return to[i];
            }
        }
        return pic;
    }

    private static int picIndex(AvFile file, String pic) {
        for (int i = 0; i < file.pics.length; i++) {
            if (file.pics[i].equals(pic)) {
                return i;
            }
        }
        file.pics = TextUtil.append(file.pics, pic);
        return file.pics.length - 1;
    }

    private static short[][] grow(short[][] a, short[] item) {
        short[][] out = new short[a.length + 1][];
        System.arraycopy(a, 0, out, 0, a.length);
        out[a.length] = item;
        return out;
    }

    /** Frames of the current action, the last action standing in for a missing one. */
    private short[][] frames(int a) {
        if (source == null || source.actions.length == 0) {
            return null;
        }
        // An action number past the last action falls back to the last action.
        return source.actions[a < source.actions.length ? a : source.actions.length - 1];
    }

    public int actionCount() {
        return source == null ? 0 : source.actions.length;
    }

    public void setAction(int a) {
        action = a;
        frame = 0;
        playing = true;
    }

    public int getAction() {
        return action;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int f) {
        frame = f;
    }

    public int getFrameCount() {
        return getFrameCount(action);
    }

    public int getFrameCount(int a) {
        short[][] f = frames(a);
        return f == null ? 0 : f.length;
    }

    /** getFrameData(2): body rectangle {x, y, w, h} of the current frame, or null. */
    public short[] getFrameData(int kind) {
        if (source == null || source.rects.length == 0 || frame >= getFrameCount()) {
            return null;
        }
        // Same fallback as frames(). The entry is null for a frame that had no rect line.
        short[][] r = source.rects[action < source.rects.length ? action : source.rects.length - 1];
        return r[frame];
    }

    /** One frame on; at the end wrap to frame 0 when loop, else stay on the last frame and stop playing. */
    public void step(boolean loop) {
        int count = getFrameCount();
        // With no frames count is 0: loop sets frame 0, otherwise playing stops.
        if (frame < count - 1) {
            frame++;
        } else if (loop) {
            frame = 0;
        } else {
            playing = false;
        }
    }

    public void setPlaying(boolean on) {
        playing = on;
    }

    public void setPosition(int px, int py) {
        x = (short) px;
        y = (short) py;
    }

    public void paint(Graphics g) {
        paint(g, x, y, false);
    }

    public void paint(Graphics g, boolean mirror) {
        paint(g, x, y, mirror);
    }

    public void paint(Graphics g, int px, int py) {
        paint(g, px, py, false);
    }

    private void paint(Graphics g, int px, int py, boolean mirror) {
        short[][] f = frames(action);
        if (hidden || f == null || frame < 0 || frame >= f.length) {
            return;
        }
        short[] pieces = f[frame];
        for (int p = 0; p + 2 < pieces.length; p += 3) {
            Image image = source.images[pieces[p]];
            if (image == null) {
                continue;
            }
            if (mirror) {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR,
                        px - pieces[p + 1] - image.getWidth(), py + pieces[p + 2], Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(image, px + pieces[p + 1], py + pieces[p + 2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Outline of the body rectangle of the current frame. */
    public void drawDebug(Graphics g) {
        short[] r = getFrameData(2);
        if (r != null) {
            g.setColor(0xFF0000);
            // The rectangle is offset from the stored position, not from a position passed to
            // paint.
            g.drawRect(x + r[0], y + r[1], r[2], r[3]);
        }
    }
}
