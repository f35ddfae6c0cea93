/*
 * Checks the dirty-rectangle list of ClipRenderer and its frame drawing, each step run on the
 * game's thread through onGame. The helper empties the shared list, invalidates rectangles through
 * GameMidlet.view and reads the list back, so each assertion sees only its own rectangles.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class ClipRendererTest extends Harness {
    /** Invalidates the rectangles on an empty dirty list and returns the list as x, y, w, h. */
    static List<List<Integer>> dirty(int[]... rects) {
        return onGame(() -> {
            // Clearing the count first drops what the running game queued, which would otherwise
            // merge with these rectangles.
            ClipRenderer.dirtyCount = 0;
            for (int[] r : rects) {
                GameMidlet.view.invalidate(r[0], r[1], r[2], r[3]);
            }
            List<List<Integer>> list = new ArrayList<>();
            for (int i = 0; i < ClipRenderer.dirtyCount; i++) {
                Rect d = ClipRenderer.dirtyRects[i];
                list.add(List.of(d.x, d.y, d.width, d.height));
            }
            return list;
        });
    }

    @Test
    void overlappingOrTouchingRectanglesMergeAndOthersStayApartInsideTheGameArea() {
        assertEquals(List.of(List.of(0, 0, 15, 15)), dirty(new int[] {0, 0, 10, 10}, new int[] {5, 5, 10, 10}));
        assertEquals(List.of(List.of(0, 0, 15, 10)), dirty(new int[] {0, 0, 10, 10}, new int[] {10, 0, 5, 5}));
        // The merged box is merged again with what it now overlaps.
        assertEquals(List.of(List.of(0, 0, 60, 10)),
            dirty(new int[] {0, 0, 10, 10}, new int[] {50, 0, 10, 10}, new int[] {5, 0, 50, 5}));
        // The second rectangle is clipped to x 0..5 and y 200..208, so the game area is expected
        // to end at y 208; the one at y 300 lies wholly outside and is dropped.
        assertEquals(List.of(List.of(100, 100, 5, 5), List.of(0, 200, 5, 8)),
            dirty(new int[] {100, 100, 5, 5}, new int[] {-5, 200, 10, 20}));
        assertEquals(List.of(), dirty(new int[] {0, 300, 10, 10}));
    }

    @Test
    void aFullDirtyListCollapsesIntoTheWholeScreen() {
        int[][] rects = new int[33][];
        for (int i = 0; i < 33; i++) {
            // Steps of 5 with width 2 leave 3-pixel gaps, so none of the 33 merge and the list
            // overflows.
            rects[i] = new int[] {i * 5, 0, 2, 2};
        }
        assertEquals(List.of(List.of(0, 0, 176, 220)), dirty(rects));
    }

    @Test
    void aFrameIsCutFromItsCellOfTheSheetsGrid() {
        int[] drawn = onGame(() -> {
            // Three columns and two rows of 2x2 cells, each of its own colour.
            Image image = Image.createImage(6, 4);
            Graphics g = image.getGraphics();
            for (int i = 0; i < 6; i++) {
                // Cell i sits at column i % 3 and row i / 3, so cell 5, column 2 of row 1, gets
                // 0x600000.
                g.setColor(0x100000 * (i + 1));
                g.fillRect(i % 3 * 2, i / 3 * 2, 2, 2);
            }
            TileSheet sheet = new TileSheet();
            sheet.image = image;
            sheet.imageWidth = 6;
            sheet.imageHeight = 4;
            sheet.setTileSize(2, 2);
            Image target = Image.createImage(4, 4);
            ClipRenderer.dirtyCount = 0;
            // The whole 4x4 target is made dirty so that the frame drawn at 1,1 falls inside a
            // dirty rectangle.
            GameMidlet.view.invalidate(0, 0, 4, 4);
            GameMidlet.view.setGraphics(target.getGraphics());
            GameMidlet.view.drawSpriteFrame(sheet, 1, 1, 2, 1);
            GameMidlet.view.setGraphics(null);
            int[] rgb = new int[16];
            target.getRGB(rgb, 0, 4, 0, 0, 4, 4);
            return rgb;
        });
        for (int i = 0; i < 16; i++) {
            // A new mutable image starts white, so only the 2x2 block at columns and rows 1..2
            // should change; the mask drops the alpha byte.
            boolean inFrame = i % 4 >= 1 && i % 4 <= 2 && i / 4 >= 1 && i / 4 <= 2;
            assertEquals(inFrame ? 0x600000 : 0xffffff, drawn[i] & 0xffffff, "pixel " + i);
        }
    }
}
