/*
 * Tests for the TextUtil parsers that the data files are read with, text wrapping in TextPanel,
 * the BattleMenu cursor, .av animation stepping, and accepting and handing in quests through
 * ArrowAssets. Two tests put their own text into TextUtil.fileCache under a file path so that
 * loaders read it in place of the real file; the quest test removes its entry and clears the
 * loaded quest state at the end. The device is set up once for the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text/table parsers every data file rests on, the list cursor, .av playing and quests. */
public class UtilTextTest {

    @BeforeClass
    public static void device() {
        MidpTestSupport.init();
    }

    /**
     * DATA mixes CRLF and LF line ends, a blank line, a comment line, "end" inside a cell, a
     * trailing empty cell, and a key=value block.
     */
    static final String DATA = "head=1\r\n"
            + "equip:\r\n"
            + "1\tsword\t\t5,6|7,8\r\n"
            + "\r\n"
            + "# a comment\r\n"
            + "2\tlegend blade end\t3\t\r\n"
            + "end\r\n"
            + "step1:\n"
            + "x=1,2,3\n"
            + "xx=9\n"
            + "y=-4\n"
            + "end\n";

    @Test
    public void tableRowsColumnsAndEmptyCells() {
        // Arguments are block start, block end, comment prefix and column separator; the blank
        // line and the "#" line give no rows.
        String[][] rows = TextUtil.parseTable(DATA, "equip:", "end", "#", "\t");
        assertEquals(2, rows.length);
        assertArrayEquals(new String[] { "1", "sword", "", "5,6|7,8" }, rows[0]);
        // "end" inside a cell does not close the block; a trailing empty cell is kept
        assertArrayEquals(new String[] { "2", "legend blade end", "3", "" }, rows[1]);
        // An empty cell parses to id 0.
        assertEquals(0, TextUtil.parseId(rows[1][3]));
        // A block start that is not in the text gives null, and so does a block with no end line.
        assertNull(TextUtil.parseTable(DATA, "missing:", "end", null, "\t"));
        assertNull(TextUtil.section("a:\nno end here\n", "a:", "end"));
    }

    @Test
    public void keyValueBlocksAndKeys() {
        // The four-argument form turns each key=value line into a row of shorts from its
        // comma-separated value, in file order: x, xx, y.
        short[][] step = TextUtil.parseTable(DATA, "step1:", "end", "=");
        assertEquals(3, step.length);
        assertArrayEquals(new short[] { 1, 2, 3 }, step[0]);
        assertArrayEquals(new short[] { -4 }, step[2]);
        String block = TextUtil.section(DATA, "step1:", "end");
        // "x" must not match "xx"
        assertArrayEquals(new short[] { 1, 2, 3 }, TextUtil.parseShortArray(block, "x"));
        assertEquals(9, TextUtil.getByte(block, "xx"));
        assertNull(TextUtil.getValue(block, "z"));
        // getValue also works on the whole text, outside any block.
        assertEquals("1", TextUtil.getValue(DATA, "head"));
        // Each key's value is split on commas into one row.
        String[][] icons = TextUtil.parseKeyValues("iconPath:\n1=/sys/a.png,16,16\nend\n", "iconPath:", "end", "=");
        assertArrayEquals(new String[] { "/sys/a.png", "16", "16" }, icons[0]);
        // "|" separates rows and "," separates columns: "5,6|7,8" gives {5,6} and {7,8}.
        int[][] grid = TextUtil.parseIntGrid("5,6|7,8", "|", ",");
        assertArrayEquals(new int[] { 7, 8 }, grid[1]);
    }

    @Test
    public void wrapBreaksAtSeparatorsAndWidth() {
        // A width of 1000 is wide enough that only the line separators break the text.
        String[] lines = TextUtil.wrapLines(TextUtil.section("s:\r\nab\r\ncd\r\nsEnd\r\n", "s:", "sEnd"), "\r\n", 1000);
        assertArrayEquals(new String[] { "ab", "cd" }, lines);
        // a file saved with plain \n still breaks
        assertArrayEquals(new String[] { "ab", "cd" }, TextUtil.wrapLines("ab\ncd", "\r\n", 1000));
        // The width is two and a half 'a' widths; each line is checked against three 'a' widths,
        // leaving room for letters of other widths.
        String[] narrow = TextUtil.wrap("abcdef", TextUtil.font.charWidth('a') * 2 + TextUtil.font.charWidth('a') / 2);
        assertTrue(narrow.length >= 3);
        for (int i = 0; i < narrow.length; i++) {
            assertTrue(TextUtil.font.stringWidth(narrow[i]) <= TextUtil.font.charWidth('a') * 3);
        }
    }

    @Test
    public void panelWrapsAndScrollsToTheEnd() {
        TextPanel panel = new TextPanel();
        panel.setPosition(0, 0);
        // The panel is four 'a' widths wide and two lines tall.
        panel.setSize(TextUtil.font.charWidth('a') * 4, TextUtil.lineHeight * 2);
        panel.addLine("aaaaaaaaaa", null, 0);
        panel.endLine();
        // Ten a's wrap as 4 + 4 + 2 into three lines, and "b|c" splits at "|" into two, giving 5
        // lines of content.
        panel.addLine("b|c", "|", 0);
        // no layout() call: the height is laid out on demand, as Draw reads it right after adding
        assertEquals(TextUtil.lineHeight * 5, panel.getContentHeight());
        assertFalse(panel.isAtEnd());
        // Ten presses of key 6 are enough to scroll five lines of content through a view two lines
        // high; a single key 1 moves back off the end.
        for (int i = 0; i < 10; i++) {
            panel.handleKey(6);
        }
        assertTrue(panel.isAtEnd());
        panel.handleKey(1);
        assertFalse(panel.isAtEnd());
    }

    @Test
    public void listCursorWrapsAndScrolls() {
        BattleMenu menu = new BattleMenu();
        for (int i = 0; i < 5; i++) {
            // Five rows in a 20-pixel area with 10-pixel items leaves two rows visible at a time.
            menu.addEntry("row" + i, null, 0, 0, 0, i, 0, 0);
        }
        menu.setBounds(0, 0, 100, 20);
        menu.setItemSize(100, 10);
        assertTrue(menu.handleKey(1, false)); // true: left at the edge (GemInlayScreen leaves the socket list then)
        assertEquals(0, menu.selectedIndex);
        // With wrapping on, moving up from row 0 goes to row 4, and the scroll becomes 5 − 2 = 3
        // so the last row shows.
        assertFalse(menu.handleKey(1, true));
        assertEquals(4, menu.selectedIndex);
        assertEquals(3, menu.scrollOffset);
        menu.handleKey(6, true);
        assertEquals(0, menu.selectedIndex);
        assertEquals(0, menu.scrollOffset);
        // Two steps down go 0 → 2; row 2 is just below the two-row view, so the scroll becomes 1.
        menu.handleKey(6, false);
        menu.handleKey(6, false);
        assertEquals(1, menu.scrollOffset);
        assertEquals("row2", menu.getText());
    }

    @Test
    public void animationStepsAndStopsAtTheEnd() {
        TextUtil.readText("/data/item.txt");
        // Action 0 holds one frame; "action" starts action 1 with three frames: one with a rect,
        // one bare frame with no data, and one with two pictures.
        TextUtil.fileCache.put("/test/a.av", "frame p.png 0 0\naction\n# hold\nframe p.png 1 2\nrect -1 -2 3 4\nframe\nframe p.png 0 0 q.png 5 5\n");
        Animation a = new Animation();
        a.load("/test/a.av", "pics", 0);
        assertEquals(2, a.actionCount());
        assertEquals(1, a.getFrameCount(0));
        // Action 7 is past the last action, yet the three-frame action is in use afterwards.
        a.setAction(7);
        assertEquals(3, a.getFrameCount());
        assertArrayEquals(new short[] { -1, -2, 3, 4 }, a.getFrameData(2));
        // Stepping reaches the bare frame, which has no data; stepping again without looping stops
        // at the last frame with playing false, and a looping step goes back to frame 0.
        a.step(false);
        assertNull(a.getFrameData(2));
        a.step(false);
        a.step(false);
        assertEquals(2, a.getFrame());
        assertFalse(a.playing);
        a.step(true);
        assertEquals(0, a.getFrame());
    }

    @Test
    public void questAcceptDoneSubmit() {
        TextUtil.readText("/data/item.txt");
        TextUtil.fileCache.put("/data/task.txt", "task:\n"
                + "1\t1\tLetter\tBring it|back\t2,0,0\t2,8,1\t1,200|2,1,3\n"
                + "3\t3\tFirst\tx\t2,5,0\t1,5,0\t15,5\n"
                + "end\n");
        // The static quest state is cleared so that load reads the cached table.
        ArrowAssets.ids = null;
        ArrowAssets.accepted = null;
        BattleHelper.tasks = null;
        ArrowAssets.load();
        ItemTable.load();
        // Task 1 is offered, while task 3 is not offered at phase 0; it is accepted below at phase
        // 5.
        assertTrue(ArrowAssets.isAvailable(1));
        BattleHelper.phase = 0;
        assertFalse(ArrowAssets.isAvailable(3));
        ArrowAssets.accept(1);
        // Accepting the same task twice still leaves one entry.
        ArrowAssets.accept(1);
        assertEquals(1, BattleHelper.tasks.length);
        ArrowAssets quest = BattleHelper.tasks[0];
        assertFalse(quest.isDone(false));
        assertFalse(ArrowAssets.isAvailable(1));
        // One of item 8 in the bag is enough to finish task 1.
        ItemTable.add(8, 1);
        assertTrue(quest.isDone(false));
        int potions = ItemTable.getCount(1);
        // Handing in the task takes item 8, adds 3 of item 1 and sets state 3.
        ArrowAssets.submit(1);
        assertEquals(3, quest.state);
        assertEquals(0, ItemTable.getCount(8));
        assertEquals(potions + 3, ItemTable.getCount(1));
        BattleHelper.phase = 5;
        ArrowAssets.accept(3);
        ArrowAssets.submit(3);
        // Once task 3 is handed in, bonus id 15 gives 5, and any other id gives 0.
        assertEquals(5, ArrowAssets.getBonus(15));
        assertEquals(0, ArrowAssets.getBonus(13));
        // the next test class in this JVM reads the real quest table
        TextUtil.fileCache.remove("/data/task.txt");
        ArrowAssets.ids = null;
        BattleHelper.tasks = null;
    }
}
