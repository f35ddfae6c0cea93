/*
 * Tests TextPager on the game thread: wrap lays text out in an unpadded pager two font lines high
 * and copies its private lines vector. The tests check breaks at the bar and the last fitting
 * space but not a no-break space, cuts inside an overlong word, scrolling, and painting a pager
 * lower than one line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class TextPagerTest extends Harness {
    /**
     * Keeps the pager from the last wrap call so the scrolling check works on that same layout.
     */
    static TextPager pager;

    /** The lines of a text laid out in a pager of the given width, two lines high. */
    static List<String> wrap(String text, int width) {
        return onGame(() -> {
            pager = new TextPager();
            pager.padding = 0;
            pager.bounds.set(0, 0, width, Yoda.font.getLineHeight() * 2);
            pager.layout(text, Yoda.font, GameMidlet.view);
            return new ArrayList<>((Vector<String>) field(pager, "lines"));
        });
    }

    @Test
    void linesBreakAtTheBarAndTheLastSpaceButNotAtANonBreakingSpace() {
        assertEquals(List.of("one", "two"), wrap("one|two", 170));
        int width = Yoda.font.stringWidth("aaa bbb ccc");
        // A line must be narrower than the width, so the whole text at exactly its own width
        // breaks at its last space.
        assertEquals(List.of("aaa bbb", "ccc"), wrap("aaa bbb ccc", width));
        assertEquals(List.of("aaa", "bbb ccc"), wrap("aaa bbb\u00A0ccc", width));
    }

    @Test
    void aWordLongerThanTheLineIsCutWhereTheLineIsFull() {
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        int width = Yoda.font.stringWidth("abcdefghijkl");
        List<String> lines = wrap(word, width);
        assertTrue(lines.size() > 2);
        assertEquals(word, String.join("", lines));
        for (String line : lines) {
            assertTrue(Yoda.font.stringWidth(line) < width, line);
        }
        // Two of the lines show at a time; scrolling stops at the last page.
        onGame(() -> {
            // With n lines, the first n - 2 calls each move down a line and return false; the next
            // finds the last page, returns true and leaves scrollIndex at n - 2.
            for (int i = 2; i < pager.lineCount; i++) {
                assertFalse(pager.scrollDown());
            }
            assertTrue(pager.scrollDown());
            assertEquals(pager.lineCount - 2, pager.scrollIndex);
            return null;
        });
    }

    /**
     * Passes if painting raises nothing, with graphics set only around the paint.
     */
    @Test
    void aPagerLowerThanALinePaintsItsScrollBar() {
        onGame(() -> {
            TextPager pager = new TextPager();
            pager.bounds.set(0, 0, 170, Yoda.font.getLineHeight() - 1);
            pager.layout("one", Yoda.font, GameMidlet.view);
            GameMidlet.view.setGraphics(Image.createImage(176, 220).getGraphics());
            pager.paint();
            GameMidlet.view.setGraphics(null);
            return null;
        });
    }
}
