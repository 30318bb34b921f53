import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Image cache: images are loaded from the classpath and kept by path with a cache group
 * (0 = screen images, released when a screen or scene is left; -1 = kept for the whole run).
 * A missing or unreadable file gives null.
 */
public final class ImageLoader {

    private static Hashtable images = new Hashtable();
    private static Hashtable groups = new Hashtable();

    public static Image load(String path, int group) {
        Image image = (Image) images.get(path);
        if (image != null) {
            return image;
        }
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
        images.put(path, image);
        groups.put(path, new Integer(group));
        return image;
    }

    /** All bytes of a resource, or null. */
    public static byte[] loadBytes(String path, int group) {
        try {
            InputStream in = ImageLoader.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[4096];
            int len = 0;
            int n;
            while ((n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
                if (len == buf.length) {
                    byte[] grown = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, grown, 0, len);
                    buf = grown;
                }
            }
            in.close();
            byte[] out = new byte[len];
            System.arraycopy(buf, 0, out, 0, len);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** Drop the cached images of one group. */
    public static void release(int group) {
        drop(group, true);
    }

    /** Drop every cached image except the permanent group -1. */
    public static void releaseCache() {
        drop(-1, false);
    }

    /** Remove the images whose group equals (same) or differs from (!same) group. */
    private static void drop(int group, boolean same) {
        Vector doomed = new Vector();
        Enumeration keys = groups.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if ((((Integer) groups.get(key)).intValue() == group) == same) {
                doomed.addElement(key);
            }
        }
        for (int i = 0; i < doomed.size(); i++) {
            groups.remove(doomed.elementAt(i));
            images.remove(doomed.elementAt(i));
        }
        System.gc();
    }

    /** Let the garbage collector reclaim what screens have dropped. */
    public static void freeMemory() {
        System.gc();
    }
}
