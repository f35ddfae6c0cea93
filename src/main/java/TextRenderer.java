import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* Draws text with a given font and color. The text is clipped
 * against each dirty rectangle of the provided ClipRenderer.
 */
public final class TextRenderer {
    private Font font;
    public int extraSpacing;
    /**
     * Cached at construction; extraSpacing is added on top in getLineHeight.
     */
    public int fontHeight;
    public int color;

    public TextRenderer(Font font) {
        this.color = 0xffffff;
        this.font = font;
        this.extraSpacing = 0;
        this.fontHeight = this.font.getHeight();
    }

    public int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Draws once per dirty rectangle, clipped to it, so text only appears inside invalidated
     * areas. With no dirty rectangles or an anchor other than 0 to 2 nothing is drawn, and the
     * clip is left at the last rectangle.
     */
    public void drawText(ClipRenderer view, String text, int x, int y, int anchor) {
        if(text != null) {
          Graphics g = view.getGraphics();

          if(g != null) {
            // color is 0xRRGGBB; 0x808080 becomes 128, 128, 128.
            g.setColor((this.color >> 16) & 0xff, (this.color >> 8) & 0xff, this.color & 0xff);
            g.setFont(this.font);

            // Clip the text against all the invalidated areas (dirty rectangles).
            for (int i = 0; i < view.dirtyCount; i++) {
              g.setClip(view.dirtyRects[i].x, view.dirtyRects[i].y,
                  view.dirtyRects[i].width, view.dirtyRects[i].height);

              if (anchor == TextRenderer.ANCHOR_LEFT) {
                g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
              } else if (anchor == TextRenderer.ANCHOR_RIGHT) {
                g.drawString(text, x, y, Graphics.RIGHT | Graphics.TOP);
              } else if (anchor == TextRenderer.ANCHOR_CENTER) {
                g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
              } 
            }
          }
        }
    }    
    
    public int getLineHeight() {
        return (this.fontHeight + this.extraSpacing);
    }
    
    // Anchor point positions.
    public static final int ANCHOR_LEFT = 0;
    /**
     * drawText maps ANCHOR_RIGHT to Graphics.RIGHT and ANCHOR_CENTER to
     * Graphics.HCENTER, so callers pass x as the right edge or the centre.
     */
    public static final int ANCHOR_RIGHT = 1;
    public static final int ANCHOR_CENTER = 2;    
}
