/*
 * Draws only inside dirty regions. invalidate clips each rectangle to the game area and merges it
 * into a static list of at most 32 dirty rectangles. Each drawing call first runs collectClips,
 * which intersects its bounds with every dirty rectangle, and then draws once per resulting piece.
 * A Graphics must be set through setGraphics before anything is drawn, and passing null empties
 * the dirty list. Colors are packed as 0xRRGGBB.
 */
import javax.microedition.lcdui.Graphics;

public final class ClipRenderer {
    static final int MAX_DIRTY_RECTS = 32;

    /**
     * Static and public, so the dirty list is shared by every instance. Entries are preallocated
     * slots whose fields get overwritten, and only the first dirtyCount entries are live.
     */
    public static Rect[] dirtyRects = new Rect[MAX_DIRTY_RECTS];
    public static int dirtyCount = 0;
    /**
     * Scratch output of collectClips: the pieces of the current draw call that fall inside dirty
     * rectangles, valid until the next collectClips call.
     */
    private static Rect[] clipRects = new Rect[MAX_DIRTY_RECTS];
    private static int clipCount = 0;

    private int screenWidth;
    private int screenHeight;
    private Rect gameRect;
    private Rect screenRect;
    private Rect scratchRect;
    private GameCanvas game;

    private int color;
    private int bgColor;
    private Graphics graphics;

    public ClipRenderer(GameCanvas game) {
        this.game = game;
        this.screenWidth = game.getScreenWidth();
        // screenHeight holds the game-area height, not the full screen height, and it bounds
        // gameRect, where invalidation is clipped. screenRect uses the full screen height.
        this.screenHeight = game.getGameHeight();
        this.color = 0;
        this.bgColor = 0xFFFFFF;
        this.gameRect = new Rect(0, 0, screenWidth, screenHeight);
        this.screenRect = new Rect(0, 0, screenWidth, game.getScreenHeight());
        this.scratchRect = new Rect();

        // Fills the static arrays with reusable Rect objects, so adding dirty areas and collecting
        // clips never allocates.
        for (int i = 0; i < MAX_DIRTY_RECTS; i++) {
            dirtyRects[i] = new Rect();
            clipRects[i] = new Rect();
        }
    }

    public int getWidth() {
        return this.screenWidth;
    }

    public int getHeight() {
        return this.screenHeight;
    }

    /**
     * Shifts the image by the offset so that sheet pixel (offsetX, offsetY) lands at (x, y).
     * The clip is reset after each piece so later drawing is not restricted.
     */
    public void drawClipped(TileSheet sheet, int x, int y, int srcWidth, int srcHeight, int offsetX, int offsetY) {
        if (collectClips(x, y, srcWidth, srcHeight)) {
            for (int i = clipCount - 1; i >= 0; i--) {
                // Caps the clip at the sheet pixels left after the offset. For example, a 64-wide
                // sheet with offsetX 48 allows at most 16 columns, even if the dirty piece is
                // wider.
                int w = Math.min(sheet.getImageWidth() - offsetX, clipRects[i].width);
                int h = Math.min(sheet.getImageHeight() - offsetY, clipRects[i].height);
                if (w > 0 && h > 0) {
                    this.graphics.setClip(clipRects[i].x, clipRects[i].y, w, h);
                    this.graphics.drawImage(sheet.image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                    this.graphics.setClip(0, 0, this.screenWidth, this.game.getScreenHeight());
                }
            }
        }
    }

    public void drawSpriteCentered(TileSheet sheet) {
        drawClipped(sheet, (getWidth() - sheet.getImageWidth()) >> 1, (getHeight() - sheet.getImageHeight()) >> 1, sheet.getImageWidth(), sheet.getImageHeight(), 0, 0);
    }

    public void drawSprite(TileSheet sheet, int x, int y) {
        drawClipped(sheet, x, y, sheet.getImageWidth(), sheet.getImageHeight(), 0, 0);
    }

    public void drawSpriteFrame(TileSheet sheet, int drawX, int drawY, int frameX, int frameY) {
        // Frame size is the tile size, so frame (2,1) starts at source pixel (2*tileWidth,
        // tileHeight).
        drawClipped(sheet, drawX, drawY, sheet.getTileWidth(), sheet.getTileHeight(), frameX * sheet.getTileWidth(), frameY * sheet.getTileHeight());
    }

    /**
     * Fills only the parts of the rectangle that lie in dirty areas, using the current Graphics
     * color.
     */
    public void fillClipped(int x, int y, int width, int height) {
        if (collectClips(x, y, width, height)) {
            // Resets the clip to the full screen before filling, because a clip left by earlier
            // drawing would cut the pieces, which already lie inside dirty areas.
            this.graphics.setClip(0, 0, this.screenWidth, this.game.getScreenHeight());
            for (int i = clipCount - 1; i >= 0; i--) {
                this.graphics.fillRect(clipRects[i].x, clipRects[i].y, clipRects[i].width, clipRects[i].height);
            }
        }
    }

    public static int packRgb(int r, int g, int b) {
        // Masks each component to 0..255 before shifting, so packRgb(255, 128, 0) gives 0xFF8000.
        return (b & 255) | ((r & 255) << 16) | ((g & 255) << 8);
    }

    public static int getRed(int color) {
        return (color >> 16) & 255;
    }

    public static int getGreen(int color) {
        return (color >> 8) & 255;
    }

    public static int getBlue(int color) {
        return color & 255;
    }

    public void setColor(int newColor) {
        this.color = newColor;
        this.graphics.setColor(this.color);
    }

    public void setRgb(int r, int g, int b) {
        this.color = packRgb(r, g, b);
        this.graphics.setColor(this.color);
    }

    public void setBgColor(int newColor) {
        this.bgColor = newColor;
    }

    /**
     * drawLine covers both endpoints, so the line spans height + 1 pixels, from y to y + height.
     */
    public void drawVLine(int x, int y, int height) {
        if (collectClips(x, y, 1, height)) {
            this.graphics.setClip(0, 0, this.screenWidth, this.game.getScreenHeight());
            for (int i = clipCount - 1; i >= 0; i--) {
                this.graphics.drawLine(clipRects[i].x, clipRects[i].y, clipRects[i].x, clipRects[i].y + clipRects[i].height);
            }
        }
    }

    /**
     * The y argument comes before x here.
     */
    public void drawHLine(int y, int x, int width) {
        if (collectClips(x, y, width, 1)) {
            this.graphics.setClip(0, 0, this.screenWidth, this.game.getScreenHeight());
            for (int i = clipCount - 1; i >= 0; i--) {
                this.graphics.drawLine(clipRects[i].x, clipRects[i].y, clipRects[i].x + clipRects[i].width, clipRects[i].y);
            }
        }
    }

    /**
     * Passes height - 1 and width - 1 because the line methods include both endpoints. With x = 0
     * and width = 10, the right edge sits at x = 9 and the top line covers pixels 0..9.
     */
    public void drawRect(int x, int y, int width, int height) {
        drawVLine(x, y, height - 1);
        drawVLine((x + width) - 1, y, height - 1);
        drawHLine(y, x, width - 1);
        drawHLine((y + height) - 1, x, width - 1);
    }

    /**
     * Any alpha bits in argb are ignored. The highlight is 1.5 times each component, capped at
     * 255, and the shadow is half of it. With r = 200, the highlight is min(255, 300) = 255 and
     * the shadow is 100.
     */
    public void drawBevel(int x, int y, int width, int height, int argb, boolean raised) {
        int r = getRed(argb);
        int g = getGreen(argb);
        int b = getBlue(argb);
        int hr = Math.min(255, r + (r >> 1));
        int hg = Math.min(255, g + (g >> 1));
        int hb = Math.min(255, b + (b >> 1));
        int dr = r >> 1;
        int dg = g >> 1;
        int db = b >> 1;
        int oldColor = this.color;
        setRgb(r, g, b);
        // The interior is inset by one pixel on each side, leaving room for the one-pixel border.
        fillClipped(x + 1, y + 1, width - 2, height - 2);
        // When raised, the top and left edges get the shadow color and the bottom and right edges
        // get the highlight. A sunken bevel swaps them.
        if (raised) {
            setRgb(dr, dg, db);
            drawHLine(y, x, width - 1);
            drawVLine(x, y, height - 1);
            setRgb(hr, hg, hb);
            drawHLine((y + height) - 1, x, width - 1);
            drawVLine((x + width) - 1, y, height - 1);
        } else {
            setRgb(hr, hg, hb);
            drawHLine(y, x, width - 1);
            drawVLine(x, y, height - 1);
            setRgb(dr, dg, db);
            drawHLine((y + height) - 1, x, width - 1);
            drawVLine((x + width) - 1, y, height - 1);
        }
        this.color = oldColor;
    }

    public void setGraphics(Graphics graphics) {
        if (graphics == null) {
            // A null Graphics clears the dirty list, so the next frame starts with nothing to
            // redraw until invalidate is called again.
            dirtyCount = 0;
        }
        this.graphics = graphics;
    }

    public Graphics getGraphics() {
        return this.graphics;
    }

    private void removeDirty(int index) {
        // Copies fields down instead of moving Rect objects, so each slot keeps its own
        // preallocated instance.
        for (int i = index; i < dirtyCount - 1; i++) {
            dirtyRects[i].x = dirtyRects[i + 1].x;
            dirtyRects[i].y = dirtyRects[i + 1].y;
            dirtyRects[i].width = dirtyRects[i + 1].width;
            dirtyRects[i].height = dirtyRects[i + 1].height;
        }
        dirtyCount--;
    }

    private void addDirty(Rect rect) {
        if (dirtyCount < MAX_DIRTY_RECTS) {
            dirtyRects[dirtyCount].x = rect.x;
            dirtyRects[dirtyCount].y = rect.y;
            dirtyRects[dirtyCount].width = rect.width;
            dirtyRects[dirtyCount].height = rect.height;
            dirtyCount++;
        } else {
            // Out of slots: collapse everything into a single full-screen dirty rect
            dirtyRects[0].x = screenRect.x;
            dirtyRects[0].y = screenRect.y;
            dirtyRects[0].width = screenRect.width;
            dirtyRects[0].height = screenRect.height;
            dirtyCount = 1;
        }
    }

    public void invalidate(int x, int y, int width, int height) {
        // Requests outside the game area are dropped. The part inside is written to scratchRect.
        if (gameRect.intersection(x, y, width, height, scratchRect)) {
            for (int i = 0; i < dirtyCount; i++) {
                if (dirtyRects[i].intersects(scratchRect)) {
                    // Takes the bounding box of the two rectangles. For example, dirty (0,0,10,10)
                    // and new (5,5,10,10) give (0,0,15,15).
                    int mergeX = Math.min(dirtyRects[i].x, scratchRect.x);
                    int mergeY = Math.min(dirtyRects[i].y, scratchRect.y);
                    int mergeW = Math.max(dirtyRects[i].x + dirtyRects[i].width, scratchRect.x + scratchRect.width) - mergeX;
                    int mergeH = Math.max(dirtyRects[i].y + dirtyRects[i].height, scratchRect.y + scratchRect.height) - mergeY;
                    // The merged box replaces the old entry and is invalidated again, because it
                    // may now overlap other entries. Each pass removes one entry, so the recursion
                    // ends. The merge values are held in locals because the recursive call
                    // overwrites scratchRect.
                    removeDirty(i);
                    invalidate(mergeX, mergeY, mergeW, mergeH);
                    return;
                }
            }
            addDirty(scratchRect);
        }
    }

    public boolean collectClips(int x, int y, int width, int height) {
        clipCount = 0;
        // Builds the pieces in reverse order of the dirty list. Callers walk clipRects backwards,
        // so drawing follows dirty-list order.
        for (int i = dirtyCount - 1; i >= 0; i--) {
            if (dirtyRects[i].intersects(x, y, width, height) && dirtyRects[i].intersection(x, y, width, height, scratchRect)) {
                clipRects[clipCount].x = scratchRect.x;
                clipRects[clipCount].y = scratchRect.y;
                clipRects[clipCount].width = scratchRect.width;
                clipRects[clipCount].height = scratchRect.height;
                clipCount++;
            }
        }
        return clipCount > 0;
    }
}
