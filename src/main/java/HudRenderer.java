/*
 * Shared static drawing and layout helpers for the game's screens. They cover an image-based
 * scroll bar, a per-slot scrolling text box, soft key icons with their touch areas, digit sprite
 * sheets and small array and number utilities. Images are loaded lazily into static fields the
 * first time a helper needs them, so a failed load leaves the field null and is retried on the
 * next call. The scrolling text keeps per-slot state across frames in parallel arrays, which
 * resetScrollState clears. The touch rectangles written by drawSoftKeyIcons are later read by
 * hitTestKey and drawKeyHints, so icons must be drawn before touches are hit-tested.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared drawing helpers: scroll bars, scrolling text, soft key icons and digit images.
 */
public final class HudRenderer extends TextUtil {

    /**
     * Track image made of three stacked frames of equal height: the top cap at index 0, a tileable
     * middle at 1 and the bottom cap at 2.
     */
    static Image menuBarTrack;
    static Image menuBarThumb;
    static short defaultSpacing = 10;
    /**
     * Horizontal marquee offset for each text slot, stored at index slot - 1; it is 0 or negative
     * and moves left 2 pixels per scrolling step.
     */
    private static short[] singleLineOffsets;
    /**
     * Vertical offset for each multi-line text slot, indexed like singleLineOffsets and also only
     * ever reduced from 0 in steps of 2.
     */
    private static short[] multiLineOffsets;
    /**
     * Frames waited so far before a slot starts or restarts scrolling; the array is grown by both
     * the single-line and the multi-line paths.
     */
    private static short[] scrollPauseCounters;
    /**
     * Pause length for each slot, set to 8 when the slot is first created, so a slot waits through
     * 8 counted calls before it moves.
     */
    private static short[] scrollPauseLimits;
    static Image softKeyImage;
    static byte digitCount = 14;
    static byte lineGap = 2;
    /**
     * Touch area as {x, y, width, height}; it stays null until drawSoftKeyIcons runs with touch
     * input enabled.
     */
    static int[] okKeyRect;
    static int[] backKeyRect;
    static int[] key0Rect;
    static int[] key7Rect;
    static int[] key9Rect;
    static int[] keyStarRect;
    static int[] keyHashRect;
    static Image battleDigitImage1;
    static Image battleDigitImage2;
    static Image battleDigitImage3;
    static Image menuDigitImage;
    static Image sysDigitImage5;
    static Image battleDigitImage6;
    static Image battleDigitImage7;
    static Image battleDigitImage8;
    static Image sysDigitImage9;
    static byte digitWidth1;
    static byte digitWidth2;
    static byte digitWidth3;
    static byte digitWidth5;
    static byte digitWidth6;
    static byte digitWidth7;
    static byte digitWidth8;
    static byte digitWidth9;
    static byte digitHeight1;
    static byte digitHeight2;
    static byte digitHeight3;
    static byte digitHeight5;
    static byte digitHeight6;
    static byte digitHeight7;
    static byte digitHeight8;
    static byte digitHeight9;
    static byte digitWidth4;
    static byte digitHeight4;
    static byte arrowGap = 10;
    /**
     * Width of the scroll bar track image, or 0 when loading it returned null.
     */
    static int scrollBarWidth;
    static int softKeyHeight;
    /**
     * Maps a sprite sheet Image to its array of glyph images cut by getDigitImages, so each sheet
     * is sliced only once.
     */
    private static Hashtable digitImageCache = new Hashtable();


    // Draws the frame whose column starts at srcX; srcY and anchor are not used
    private static void drawMenuPiece(Graphics g, Image image, int srcX, int srcY, int frameWidth, int frameHeight, int x, int y, int anchor) {
        try {
            // Number of frame columns per row, used to turn a column position into a frame index.
            int columns = image.getWidth() / frameWidth;
            // Since 0 / frameHeight is 0, the frame index reduces to srcX / frameWidth; for a 40
            // pixel wide image split into 20 pixel halves, srcX 20 selects frame 1. The BOTTOM |
            // LEFT anchor means y is the bottom edge of the drawn frame.
            TextUtil.drawFrame(g, image, frameWidth, frameHeight, 0 / frameHeight * columns + srcX / frameWidth, x, y, Graphics.BOTTOM | Graphics.LEFT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void drawScrollBar(Graphics g, int x, int y, int height, int trackColor, int thumbColor, int progress, int scrollPos, int style) {
        // Only the image based style is used
        int shapeType = 3;
        // A progress outside 1..100 draws nothing at all; in the image style progress is not used
        // beyond this check.
        if (progress <= 0 || progress > 100) {
            return;
        }
        if (shapeType == 1) {
            g.setColor(trackColor);
            g.fillRect(x, y, 5, height);
            g.setColor(thumbColor);
            g.drawLine(x + 1, y + 2, x + 3, y + 2);
            g.drawLine(x + 2, y + 1, x + 2, y + 1);
            g.drawLine(x + 1, y + height - 3, x + 3, y + height - 3);
            g.drawLine(x + 2, y + height - 2, x + 2, y + height - 2);
            short trackLength = (short) (height - 8);
            short thumbLength = (short) (trackLength * progress / 100);
            if (thumbLength == 0) {
                thumbLength = 1;
            }
            short freeLength = (short) (trackLength - thumbLength);
            g.fillRect(x + 1, y + 4 + (short) (freeLength * scrollPos / 100), 3, thumbLength);
        } else if (shapeType == 3) {
            // The first call only loads the two images and draws nothing, so the bar appears from
            // the second frame on; if loading fails the track stays null and loading is retried on
            // each call.
            if (menuBarTrack == null) {
                menuBarTrack = ImageLoader.load("/sys/240menuar06.png", -1);
                menuBarThumb = ImageLoader.load("/sys/240menuar07.png", -1);
                scrollBarWidth = menuBarTrack == null ? 0 : menuBarTrack.getWidth();
            } else {
                byte pieceW = (byte) menuBarTrack.getWidth();
                // Track frames are a third of the image height each, matching its three stacked
                // pieces.
                byte pieceH = (byte) (menuBarTrack.getHeight() / 3);
                // Clips to the area between the two caps so that the last tiled middle piece
                // cannot spill over the bottom cap.
                g.setClip(x, y + pieceH, pieceW, height - pieceH * 2);
                for (int k = pieceH; k < height; k += pieceH) {
                    TextUtil.drawFrame(g, menuBarTrack, pieceW, pieceH, 1, x, y + k, Graphics.TOP | Graphics.LEFT);
                }
                // The clip is reset to the full screen, not to the clip the caller had before.
                g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                TextUtil.drawFrame(g, menuBarTrack, pieceW, pieceH, 0, x, y, Graphics.TOP | Graphics.LEFT);
                TextUtil.drawFrame(g, menuBarTrack, pieceW, pieceH, 2, x, y + height - pieceH, Graphics.TOP | Graphics.LEFT);
                // Places the thumb proportionally in the free height; for height 100, a 10 pixel
                // thumb and scrollPos 50 this gives (100 - 10) * 50 / 100 = 45, and a thumb taller
                // than the bar would give a negative value clamped to 0.
                int thumbY = (height - menuBarThumb.getHeight()) * scrollPos / 100;
                if (thumbY < 0) {
                    thumbY = 0;
                }
                // The thumb is anchored by its horizontal centre at x, while the track pieces are
                // anchored by their left edge at the same x.
                g.drawImage(menuBarThumb, x, y + thumbY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // Always uses scroll slot 1 and plain drawing
    public static void drawScrollingTextSimple(Graphics g, String str, int x, int y, int maxWidth, int height, int slot, int mode, int color) {
        drawScrollingText(g, str, x, y, maxWidth, height, 1, 0, color, 0);
    }

    /**
     * Slots are numbered from 1, since state is read at slot - 1; slot 0 would index -1. A box
     * taller than one line wraps the text and scrolls it upward, while a one-line box scrolls the
     * text leftward. Each call draws one frame and advances that slot's animation by one step, so
     * the method must be called every frame with the same slot for the motion to continue.
     */
    public static void drawScrollingText(Graphics g, String text, int x, int y, int maxWidth, int height, int slot, int mode, int color, int highlightColor) {
        // The caller's clip is saved here and restored at the end, because the text is clipped to
        // its own box in between.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (GameConfig.debugRects) {
            g.setColor(0xFF0000);
            g.drawRect(x, y, maxWidth, height);
        }
        g.setClip(x, y, maxWidth, height);
        byte lineHeight = (byte) TextUtil.fontHeight;
        short rows = (short) (height / lineHeight); // 计算行数
        if (rows > 1) {
            // Grows the per-slot arrays until they reach index slot - 1; for slot 3 with two
            // entries, diff is 1 and one entry is added, while slot equal to the length adds
            // nothing, since that index already exists.
            if (multiLineOffsets == null || slot >= multiLineOffsets.length) {
                int diff = slot;
                if (multiLineOffsets != null) {
                    diff -= multiLineOffsets.length;
                }
                for (int k = 0; k < diff; k++) {
                    multiLineOffsets = TextUtil.append(multiLineOffsets, 0);
                    scrollPauseCounters = TextUtil.append(scrollPauseCounters, 0);
                    scrollPauseLimits = TextUtil.append(scrollPauseLimits, 8);
                }
            }
            // Outlined text is inset 2 pixels on each side so that the outline stays inside the
            // box.
            if (mode == 1) {
                x += 2;
                maxWidth -= 4;
            }
            String[] lines = TextUtil.wrap(text, maxWidth); // 拆分到行的字符串数组
            short yOffset = 0; // 当前文本行的累积垂直偏移
            for (int i = 0; i < lines.length; i++) {
                // Only lines at least partly inside the box, widened by one line above and below,
                // are drawn; yOffset equals i * lineHeight, so the test matches the drawing
                // position.
                if (yOffset + multiLineOffsets[slot - 1] > -lineHeight && yOffset + multiLineOffsets[slot - 1] < height + lineHeight) {
                    if (mode == 0) {
                        g.setColor(color);
                        g.drawString(lines[i], x, y + multiLineOffsets[slot - 1] + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                    } else if (mode == 1) {
                        TextUtil.drawOutlinedString(g, lines[i], x, y + multiLineOffsets[slot - 1] + i * lineHeight, color, highlightColor, Graphics.TOP | Graphics.LEFT);
                    }
                }
                yOffset += lineHeight;
            }
            // Scroll cycle: while the text overflows, the slot waits for its pause, then moves up
            // 2 pixels per call until the last line reaches the bottom edge, then waits again and
            // jumps back to 0. With height 40, lineHeight 16 and 4 lines (64 pixels), after 8
            // waiting calls it takes 12 moves to reach -24, where 64 - 24 = 40, and the counter
            // resets.
            if (multiLineOffsets[slot - 1] + lineHeight * lines.length > height) {
                if (scrollPauseCounters[slot - 1] < scrollPauseLimits[slot - 1]) {
                    scrollPauseCounters[slot - 1]++;
                } else {
                    multiLineOffsets[slot - 1] -= 2;
                    if (multiLineOffsets[slot - 1] + lineHeight * lines.length <= height) {
                        // Resetting the counter here starts the pause at the end position before
                        // the jump back to the top.
                        scrollPauseCounters[slot - 1] = 0;
                    }
                }
            } else if (scrollPauseCounters[slot - 1] < scrollPauseLimits[slot - 1]) {
                scrollPauseCounters[slot - 1]++;
            } else if (multiLineOffsets[slot - 1] < 0) {
                multiLineOffsets[slot - 1] = 0;
                scrollPauseCounters[slot - 1] = 0;
            }
        } else {
            // Same lazy growth as the multi-line branch, but for the horizontal offsets.
            if (singleLineOffsets == null || slot >= singleLineOffsets.length) {
                int diff = slot;
                if (singleLineOffsets != null) {
                    diff -= singleLineOffsets.length;
                }
                for (int k = 0; k < diff; k++) {
                    singleLineOffsets = TextUtil.append(singleLineOffsets, 0);
                    scrollPauseCounters = TextUtil.append(scrollPauseCounters, 0);
                    scrollPauseLimits = TextUtil.append(scrollPauseLimits, 8);
                }
            }
            if (mode == 1) {
                x += 2;
                maxWidth -= 4;
            }
            if (mode == 0) {
                g.setColor(color);
                g.drawString(text, x + singleLineOffsets[slot - 1], y, Graphics.TOP | Graphics.LEFT);
            } else {
                TextUtil.drawOutlinedString(g, text, x + singleLineOffsets[slot - 1], y, color, highlightColor, Graphics.TOP | Graphics.LEFT);
            }
            // Same pause, scroll and jump cycle as above, measured on the string width against
            // maxWidth: for a 130 pixel string in a 100 pixel box, 15 moves of 2 pixels bring the
            // offset to -30.
            if (singleLineOffsets[slot - 1] + TextUtil.font.stringWidth(text) > maxWidth) {
                if (scrollPauseCounters[slot - 1] < scrollPauseLimits[slot - 1]) {
                    scrollPauseCounters[slot - 1]++;
                } else {
                    singleLineOffsets[slot - 1] -= 2;
                    if (singleLineOffsets[slot - 1] + TextUtil.font.stringWidth(text) <= maxWidth) {
                        scrollPauseCounters[slot - 1] = 0;
                    }
                }
            } else if (scrollPauseCounters[slot - 1] < scrollPauseLimits[slot - 1]) {
                scrollPauseCounters[slot - 1]++;
            } else if (singleLineOffsets[slot - 1] < 0) {
                singleLineOffsets[slot - 1] = 0;
                scrollPauseCounters[slot - 1] = 0;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Dropping all four arrays makes every slot start again at offset 0 with a fresh pause; they
     * are rebuilt on the next drawScrollingText call.
     */
    public static void resetScrollState() {
        singleLineOffsets = null;
        multiLineOffsets = null;
        scrollPauseCounters = null;
        scrollPauseLimits = null;
    }

    /**
     * softKeys is a bit set: 1 draws the left half of the icon image, 2 draws the right half and 3
     * draws both. topY is the bottom edge of the icons because of the BOTTOM anchor, and rightX is
     * the right edge of the right-hand icon.
     */
    public static void drawSoftKeyIcons(Graphics g, byte softKeys, int leftX, int topY, int rightX) {
        if (softKeyImage == null) {
            // Loaded on first use; if loading returns null, nothing is drawn and the load is tried
            // again on the next call.
            softKeyImage = ImageLoader.load("/sys/yn.png", 0);
            softKeyHeight = softKeyImage == null ? 0 : softKeyImage.getHeight();
        }
        if (softKeyImage != null) {
            if (softKeys == 1 || softKeys == 3) {
                // For this fixed list of phone models the two icons swap sides, so the first half
                // is drawn at the right edge instead of at leftX.
                if (GameConfig.phoneModel.equals("E2") || GameConfig.phoneModel.equals("E398") || GameConfig.phoneModel.equals("L7") || GameConfig.phoneModel.equals("L6") || GameConfig.phoneModel.equals("K1") || GameConfig.phoneModel.equals("V8") || GameConfig.phoneModel.equals("V600")) {
                    drawMenuPiece(g, softKeyImage, 0, 0, softKeyImage.getWidth() / 2, softKeyImage.getHeight(), rightX - softKeyImage.getWidth() / 2, topY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    drawMenuPiece(g, softKeyImage, 0, 0, softKeyImage.getWidth() / 2, softKeyImage.getHeight(), leftX, topY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (softKeys == 2 || softKeys == 3) {
                if (GameConfig.phoneModel.equals("E2") || GameConfig.phoneModel.equals("E398") || GameConfig.phoneModel.equals("L7") || GameConfig.phoneModel.equals("L6") || GameConfig.phoneModel.equals("K1") || GameConfig.phoneModel.equals("V8") || GameConfig.phoneModel.equals("V600")) {
                    drawMenuPiece(g, softKeyImage, softKeyImage.getWidth() / 2, 0, softKeyImage.getWidth() / 2, softKeyImage.getHeight(), leftX, topY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    drawMenuPiece(g, softKeyImage, softKeyImage.getWidth() / 2, 0, softKeyImage.getWidth() / 2, softKeyImage.getHeight(), rightX - softKeyImage.getWidth() / 2, topY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            // Touch areas for the OK and back keys
            if (GameConfig.touchEnabled && softKeyImage != null) {
                // The rectangles are rebuilt on every call. The OK area always lies at leftX and
                // the back area at the right edge, one icon wide and one icon high, with its top
                // computed as topY minus the image height.
                okKeyRect = new int[]{leftX, topY - softKeyImage.getHeight(), softKeyImage.getWidth() / 2, softKeyImage.getHeight()};
                backKeyRect = new int[]{rightX - softKeyImage.getWidth() / 2, topY - softKeyImage.getHeight(), softKeyImage.getWidth() / 2, softKeyImage.getHeight()};
            }
        }
    }

    // Returns the key code of the touch area containing the point, or 0
    public static short hitTestKey(int x, int y) {
        // Areas are tested in this order and the first match wins, so overlapping areas resolve to
        // the earlier key; null areas are skipped.
        if (okKeyRect != null && TextUtil.intersects(okKeyRect[0], okKeyRect[1], okKeyRect[2], okKeyRect[3], x, y, 0, 0)) return Keys.okKey;
        if (backKeyRect != null && TextUtil.intersects(backKeyRect[0], backKeyRect[1], backKeyRect[2], backKeyRect[3], x, y, 0, 0)) return Keys.backKey;
        // The digit and symbol keys return their character code, while OK and back return the
        // codes held in Keys.
        if (key0Rect != null && TextUtil.intersects(key0Rect[0], key0Rect[1], key0Rect[2], key0Rect[3], x, y, 0, 0)) return '0';
        if (key7Rect != null && TextUtil.intersects(key7Rect[0], key7Rect[1], key7Rect[2], key7Rect[3], x, y, 0, 0)) return '7';
        if (key9Rect != null && TextUtil.intersects(key9Rect[0], key9Rect[1], key9Rect[2], key9Rect[3], x, y, 0, 0)) return '9';
        if (keyStarRect != null && TextUtil.intersects(keyStarRect[0], keyStarRect[1], keyStarRect[2], keyStarRect[3], x, y, 0, 0)) return '*';
        if (keyHashRect != null && TextUtil.intersects(keyHashRect[0], keyHashRect[1], keyHashRect[2], keyHashRect[3], x, y, 0, 0)) return '#';
        // 0 means that the point lies in no touch area.
        return 0;
    }

    /**
     * Debug overlay that outlines each defined touch area in blue and labels its top-left corner
     * with the key name; undefined areas are skipped.
     */
    public static void drawKeyHints(Graphics g) {
        g.setColor(0x00FF);
        if (okKeyRect != null) {
            g.drawRect(okKeyRect[0], okKeyRect[1], okKeyRect[2], okKeyRect[3]);
            g.drawString("确定键", okKeyRect[0], okKeyRect[1], Graphics.TOP | Graphics.LEFT);
        }
        if (backKeyRect != null) {
            g.drawRect(backKeyRect[0], backKeyRect[1], backKeyRect[2], backKeyRect[3]);
            g.drawString("返回键", backKeyRect[0], backKeyRect[1], Graphics.TOP | Graphics.LEFT);
        }
        if (key0Rect != null) {
            g.drawRect(key0Rect[0], key0Rect[1], key0Rect[2], key0Rect[3]);
            g.drawString("0键", key0Rect[0], key0Rect[1], Graphics.TOP | Graphics.LEFT);
        }
        if (key7Rect != null) {
            g.drawRect(key7Rect[0], key7Rect[1], key7Rect[2], key7Rect[3]);
            g.drawString("7键", key7Rect[0], key7Rect[1], Graphics.TOP | Graphics.LEFT);
        }
        if (key9Rect != null) {
            g.drawRect(key9Rect[0], key9Rect[1], key9Rect[2], key9Rect[3]);
            g.drawString("9键", key9Rect[0], key9Rect[1], Graphics.TOP | Graphics.LEFT);
        }
        if (keyStarRect != null) {
            g.drawRect(keyStarRect[0], keyStarRect[1], keyStarRect[2], keyStarRect[3]);
            g.drawString("*键", keyStarRect[0], keyStarRect[1], Graphics.TOP | Graphics.LEFT);
        }
        if (keyHashRect != null) {
            g.drawRect(keyHashRect[0], keyHashRect[1], keyHashRect[2], keyHashRect[3]);
            g.drawString("#键", keyHashRect[0], keyHashRect[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int randomInRange(int min, int max) {
        // Both ends are included: for min 3 and max 5, the remainder of division by 3 lies in
        // -2..2, its absolute value in 0..2, giving 3..5. max must not be below min, or the
        // divisor becomes 0 or negative.
        return min + Math.abs(Game.random.nextInt() % (max - min + 1));
    }

    /**
     * Each typeId from 1 to 9 loads one sheet only once; the sheet holds 14 glyphs side by side,
     * so the glyph width is the image width divided by 14 and its height is the full image height.
     * Types 6, 7, 8 and 9 read the same files as 1, 2, 3 and 5 but keep them in separate fields.
     */
    public static void loadDigitImages(int typeId) {
        if (typeId == 1 && battleDigitImage1 == null) {
            battleDigitImage1 = ImageLoader.load("/battle/240btnum01.png", 0);
            if (battleDigitImage1 != null) {
                digitWidth1 = (byte) (battleDigitImage1.getWidth() / 14);
                digitHeight1 = (byte) battleDigitImage1.getHeight();
            }
        }
        if (typeId == 2 && battleDigitImage2 == null) {
            battleDigitImage2 = ImageLoader.load("/battle/240btnum02.png", 0);
            if (battleDigitImage2 != null) {
                digitWidth2 = (byte) (battleDigitImage2.getWidth() / 14);
                digitHeight2 = (byte) battleDigitImage2.getHeight();
            }
        }
        if (typeId == 3 && battleDigitImage3 == null) {
            battleDigitImage3 = ImageLoader.load("/battle/240btnum03.png", 0);
            if (battleDigitImage3 != null) {
                digitWidth3 = (byte) (battleDigitImage3.getWidth() / 14);
                digitHeight3 = (byte) battleDigitImage3.getHeight();
            }
        }
        if (typeId == 4 && menuDigitImage == null) {
            menuDigitImage = ImageLoader.load("/sys/240menunum01.png", 0);
            if (menuDigitImage != null) {
                digitWidth4 = (byte) (menuDigitImage.getWidth() / 14);
                digitHeight4 = (byte) menuDigitImage.getHeight();
            }
        }
        if (typeId == 5 && sysDigitImage5 == null) {
            sysDigitImage5 = ImageLoader.load("/sys/240btnum04.png", 0);
            if (sysDigitImage5 != null) {
                digitWidth5 = (byte) (sysDigitImage5.getWidth() / 14);
                digitHeight5 = (byte) sysDigitImage5.getHeight();
            }
        }
        if (typeId == 6 && battleDigitImage6 == null) {
            battleDigitImage6 = ImageLoader.load("/battle/240btnum01.png", 0);
            if (battleDigitImage6 != null) {
                digitWidth6 = (byte) (battleDigitImage6.getWidth() / 14);
                digitHeight6 = (byte) battleDigitImage6.getHeight();
            }
        }
        if (typeId == 7 && battleDigitImage7 == null) {
            battleDigitImage7 = ImageLoader.load("/battle/240btnum02.png", 0);
            if (battleDigitImage7 != null) {
                digitWidth7 = (byte) (battleDigitImage7.getWidth() / 14);
                digitHeight7 = (byte) battleDigitImage7.getHeight();
            }
        }
        if (typeId == 8 && battleDigitImage8 == null) {
            battleDigitImage8 = ImageLoader.load("/battle/240btnum03.png", 0);
            if (battleDigitImage8 != null) {
                digitWidth8 = (byte) (battleDigitImage8.getWidth() / 14);
                digitHeight8 = (byte) battleDigitImage8.getHeight();
            }
        }
        if (typeId == 9 && sysDigitImage9 == null) {
            sysDigitImage9 = ImageLoader.load("/sys/240btnum04.png", 0);
            if (sysDigitImage9 != null) {
                digitWidth9 = (byte) (sysDigitImage9.getWidth() / 14);
                digitHeight9 = (byte) sysDigitImage9.getHeight();
            }
        }
    }

    /**
     * Only the images are dropped, so the next loadDigitImages call reloads them; the stored
     * widths and heights keep their values.
     */
    public static void releaseDigitImages() {
        sysDigitImage9 = null;
        battleDigitImage8 = null;
        battleDigitImage7 = null;
        battleDigitImage6 = null;
        sysDigitImage5 = null;
        menuDigitImage = null;
        battleDigitImage3 = null;
        battleDigitImage2 = null;
        battleDigitImage1 = null;
    }


    /**
     * Produces hours:minutes:seconds with no zero padding; 3725000 ms becomes 3725 seconds and
     * then "1:2:5". Fractions of a second are dropped by the integer division.
     */
    public static String formatDuration(long milliseconds) {
        String text = "";
        milliseconds /= 1000L;
        text += (short)(milliseconds / 3600L) + ":";
        text += (byte)(milliseconds % 3600L / 60L) + ":";
        text += (byte)(milliseconds % 3600L % 60L);
        return text;
    }

    /**
     * Returns a new array one element longer, with newItem last, and treats null as empty, so the
     * caller must keep the returned array.
     */
    public static Animation[] appendAnimation(Animation[] array, Animation newItem) {
        if (array == null) {
            Animation[] newArray = new Animation[1];
            newArray[0] = newItem;
            return newArray;
        }
        Animation[] resizedArray = new Animation[array.length + 1];
        System.arraycopy(array, 0, resizedArray, 0, array.length);
        resizedArray[resizedArray.length - 1] = newItem;
        return resizedArray;
    }

    // Scales currentValue / maxValue to the range 0..26; the third argument is not used
    public static int scaleToBarWidth(int currentValue, int maxValue, int maxRequirement) {
        // Values at or above the maximum are capped at the full width of 26.
        if(currentValue >= maxValue) {
            return 26;
        }
         int scaled = currentValue * 26;
         // Integer division rounds down: 30 of 120 gives 780 / 120 = 6.
         return scaled / maxValue;
    }

    public static Image[] getDigitImages(int value, Image spriteSheet, int charWidth, int charHeight) {
        Image[] baseDigits;
        // Each sheet is sliced once into glyphs of charWidth by charHeight taken from its top row;
        // glyph i starts at x = i * charWidth, and later calls for the same Image reuse the cached
        // array.
        if (!digitImageCache.containsKey(spriteSheet)) {
            int numGlyphs = spriteSheet.getWidth() / charWidth;
            baseDigits = new Image[numGlyphs];
            for (int i = 0; i < baseDigits.length; i++) {
                baseDigits[i] = Image.createImage(spriteSheet, i * charWidth, 0, charWidth, charHeight, 0);
            }
            digitImageCache.put(spriteSheet, baseDigits);
        } else {
            baseDigits = (Image[]) digitImageCache.get(spriteSheet);
        }
        String valueStr = String.valueOf(value);
        Image[] resultImages = new Image[valueStr.length()];
        for (int i = 0; i < valueStr.length(); i++) {
            char c = valueStr.charAt(i);
            // '-' minus '0' is -3, which is how the minus sign is recognised below.
            byte digit = (byte)(c - '0');
            if (digit >= 0 && digit <= 9) {
                resultImages[i] = baseDigits[digit];
            } else if (digit == -3) { // minus sign
                resultImages[i] = baseDigits[10];
            }
        }
        // Each character of the decimal form maps to one glyph, so -25 yields glyphs 10, 2 and 5
        // in that order.
        return resultImages;
    }

    
    public static short[] toDigitIndices(int value) {
        String valueStr = String.valueOf(value);
        short[] indices = new short[valueStr.length()];
        for (int i = 0; i < valueStr.length(); i++) {
            char c = valueStr.charAt(i);
            byte digit = (byte)(c - '0');
            if (digit >= 0 && digit <= 9) {
                indices[i] = (short) (digit + 1); // Map 0 to index 1, 9 to index 10
            } else if (digit == -3) { // minus sign
                 indices[i] = 11;
            }
        }
        // Unlike getDigitImages, indices start at 1, so -25 yields {11, 3, 6}.
        return indices;
    }


    /**
     * Copies into an array one element longer, like appendAnimation; a null array is treated as
     * empty and the caller must keep the returned array.
     */
    public static Bubble[] appendBubble(Bubble[] targetArray, Bubble itemToAppend) {
        if (targetArray == null) {
            Bubble[] newArray = new Bubble[1];
            newArray[0] = itemToAppend;
            return newArray;
        }
        Bubble[] extendedArray = new Bubble[targetArray.length + 1];
        System.arraycopy(targetArray, 0, extendedArray, 0, targetArray.length);
        extendedArray[extendedArray.length - 1] = itemToAppend;
        return extendedArray;
    }

    public static void drawTiledStrip(Graphics g, int originX, int originY, int clipWidth, Image sourceImage, int orientation, int clipHeight) {
        if (sourceImage == null) return;
        // Taking the start modulo two tiles keeps the normal and mirrored tiles in the same order
        // as originX changes; in Java the remainder keeps the sign of originX, so -45 with 20
        // pixel tiles gives -5.
        int xOrigin = originX % (sourceImage.getWidth() * 2); // Starting offset within two tiles
        // This is the box width plus two spare tiles, rounded up: with 20 pixel tiles and a width
        // of 50, 90 / 20 is 4 with a remainder, so 5 tiles are drawn.
        int totalTiles = (clipWidth + sourceImage.getWidth() * 2) / sourceImage.getWidth(); // Tiles needed to cover the width
        if ((clipWidth + sourceImage.getWidth() * 2) % sourceImage.getWidth() != 0) {
            totalTiles++;
        }
        for (short currentTileIndex = 0; currentTileIndex < totalTiles; currentTileIndex++) {
            int tileDrawX = xOrigin + sourceImage.getWidth() * currentTileIndex;
            // Even tiles are drawn as they are and odd tiles mirrored horizontally, so
            // neighbouring tile edges match.
            if (currentTileIndex % 2 == 0) {
                g.drawImage(sourceImage, tileDrawX, originY, Graphics.TOP | Graphics.LEFT);
            } else {
                 g.drawRegion(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), Sprite.TRANS_MIRROR, tileDrawX, originY, Graphics.TOP | Graphics.LEFT); // mirrored
            }
        }
    }

    /**
     * The outline is four copies shifted 1 pixel up, down, left and right, with the fill drawn
     * last so it stays on top. Every character is drawn with TOP | LEFT whatever anchor is passed.
     */
    public static final void drawOutlinedChar(Graphics graphics, char c, int x, int y, int fillColor, int outlineColor, int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawChar(c, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawChar(c, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(fillColor);
        graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
