/*
 * Wraps a string into lines that fit bounds.width minus padding, and shows visibleLines of them
 * starting at scrollIndex, with a scroll bar in the padding strip when the text overflows. layout
 * must run before paint, which returns early while no renderer is set, and before handleKey, which
 * uses the painter that layout stores. handleKey and scrollDown both move scrollIndex, but only
 * handleKey invalidates the area.
 */
import java.util.Vector;

public final class TextPager {
  private Vector lines;
  private TextRenderer renderer;
  
  /**
   * Number of whole lines that fit in bounds.height, set by layout.
   */
  public int visibleLines;
  public int lineCount;
  public int scrollIndex;
  public Rect bounds;
  public int alignment;
  /**
   * Right margin reserved for the scroll bar; layout and paint round it down to an even number.
   */
  public int padding;
  /**
   * Horizontal shift applied to the scroll bar and added to the invalidated width.
   */
  public int offset;
  public int textColor;
  public int scrollBarColor;
  public ClipRenderer painter;
  
  public TextPager() {
    this.lines = new Vector();
    this.renderer = null;
    this.visibleLines = 0;
    this.lineCount = 0;
    this.scrollIndex = 0;
    this.bounds = new Rect(0, 0, 0, 0);
    this.alignment = TextRenderer.ANCHOR_LEFT;
    this.padding = 5;
    this.scrollBarColor = 0x808080;
    this.textColor = 0;
    this.offset = 0;
  }

  public int layout(String text, TextRenderer renderer, ClipRenderer painter) {
         
    if (this.padding % 2 != 0) {
      this.padding--;
    }
    
    this.scrollIndex = 0;
    this.renderer = renderer;
    // Average width of 16 sample characters, since >> 4 divides by 16.
    int charWidth = (this.renderer.stringWidth("ABCWMabcwm.\'0123") >> 4);
    int lineHeight = this.renderer.getLineHeight();
    int maxWidth = this.bounds.width - this.padding - 1;
    
    // Narrow bounds are widened to two average characters.
    if (maxWidth < 2*charWidth) maxWidth = 2*charWidth;
    // Lines shorter than this many characters are not measured.
    int breakPoint = (3 * (maxWidth / charWidth)) >> 2;
    this.visibleLines = this.bounds.height / lineHeight;

    int index = 0;
    int len = text.length();
    this.lineCount = 0;        
    this.lines.removeAllElements();

    // Example: maxWidth 100 and charWidth 5 estimate 20 characters per line, so breakPoint is 15
    // and widths are measured from the 16th character on.
    while (index < len) {
      int wordStart = index;
      int curWidth = 0;
      int lastBreak = -1;

      // Scans forward until a '|' or until the measured width reaches maxWidth. lastBreak ends on
      // the last whitespace of a run, so a cut there drops that one character and keeps any
      // whitespace before it.
      while (wordStart < len && curWidth < maxWidth) {
        // A '|' forces a line break and is not drawn.
        if (text.charAt(wordStart) == '|') {
          lastBreak = wordStart;
          wordStart++;
          break;
        } else if (isWhitespace(text.charAt(wordStart))) {
          while (wordStart < len && isWhitespace(text.charAt(wordStart))) {
            wordStart++;
          }

          lastBreak = wordStart - 1;
        } else {
          wordStart++;
          
          if (breakPoint < (wordStart - index)) {
            curWidth = this.renderer.stringWidth(text.substring(index, wordStart));
          }
        }
      }

      if (curWidth >= maxWidth) {
        // No break was seen, so back off the character that made the line too wide and cut inside
        // the word.
        if (lastBreak == -1) {
          wordStart--;
        } else {
          wordStart = lastBreak;
        }
      } else if (lastBreak != -1 && text.charAt(lastBreak) == '|') {
        wordStart = lastBreak;
      }

      String line = text.substring(index, wordStart);
      // Non-breaking spaces (0xA0) are not break points but print as ordinary spaces.
      line = line.replace((char)0xA0, ' ');
      
      this.lines.addElement(line);
      this.lineCount++;      
      
      // Skip the break character unless the line was cut inside a word.
      if (curWidth >= maxWidth && lastBreak == -1) {
        index = wordStart;
      } else {
        index = wordStart + 1;
      }
    }
    
    this.painter = painter;
    
    return 0;
  }

  public void clearLines() {
    this.lines.removeAllElements();
  }
  
  public void paint() {
    
    if (this.renderer == null) return;

    int x, y = this.bounds.y;
    int lineHeight = this.renderer.getLineHeight();

    if (this.padding % 2 != 0) {
      this.padding--;
    }

    // ANCHOR_CENTER draws centred, so x is mid-width; ANCHOR_RIGHT draws
    // right-anchored, so x is the right edge inside the padding.
    if (this.alignment == TextRenderer.ANCHOR_LEFT) {
      x = this.bounds.x;
    } else if (this.alignment == TextRenderer.ANCHOR_CENTER) {
      x = this.bounds.x + (this.bounds.width >> 1) - this.padding;
    } else if (this.alignment == TextRenderer.ANCHOR_RIGHT) {
      x = this.bounds.x + this.bounds.width - this.padding - 1;      
    } else {
      x = this.bounds.x;
    }

    for (int i = 0; i < this.visibleLines && (i + this.scrollIndex < this.lines.size()); i++) {
      this.renderer.drawText(this.painter, (String)this.lines.elementAt(this.scrollIndex + i), 
                            x, y, this.alignment);
      y += lineHeight;
    }
    
    // The bar needs padding of at least 3 and more lines than fit; lineCount > visibleLines also
    // keeps the divisor in drawScrollBar positive.
    if (this.padding >= 3 && this.lineCount > this.visibleLines) {
      drawScrollBar(this.bounds.x + this.bounds.width - this.padding, this.bounds.y, 
          this.padding, this.bounds.height, this.lineCount, this.visibleLines, this.scrollIndex);      
   }

  }
  
  /**
   * Moves one line without invalidating anything; returns true when the last page is already
   * shown.
   */
  public boolean scrollDown() {
    if (this.lineCount - this.scrollIndex > this.visibleLines) {
      this.scrollIndex++;
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Returns true for up and down keys even when already at an end, and false for other keys; the
   * invalidated width includes offset so the bar repaints too.
   */
  public boolean handleKey(int key) {
    
    switch (key) {
      case 15: // up
      case 2:  // key 2
        if (this.scrollIndex > 0) {
          this.scrollIndex--;
          this.painter.invalidate(this.bounds.x, this.bounds.y, 
              this.bounds.width + this.offset + 1, this.bounds.height);
        }
        return true;
      case 16: // down
      case 8:  // key 8
        if (this.lineCount - this.scrollIndex > this.visibleLines) {
          this.scrollIndex++;
          this.painter.invalidate(this.bounds.x, this.bounds.y, 
              this.bounds.width + this.offset + 1, this.bounds.height);
        }
        return true;
    }
    
    return false;
  }
  
  public void resetScroll() {
    this.scrollIndex = 0;
  }

  /**
   * Draws a triangle of height w at each end and a track between them with a thumb sized by
   * visible/elements. Example: h 100, w 4, 20 elements, 10 visible gives innerHeight 92 and
   * barHeight 46.
   */
  private void drawScrollBar(int x, int y, int w, int h, int elements, int visible, int start) {
    // Calculate the height of the scroll bar.
    int innerHeight = (h - (w << 1));
    int barHeight = (innerHeight * visible) / elements;
    
    if (barHeight < 3) {
      barHeight = 3;
    }
    
    // Step per line in 22.10 fixed point: (46 << 10) / 10 is 4710, so start 5 puts the thumb 22
    // pixels below the track top.
    int deltaHeight = ((innerHeight - barHeight) << 10) / (elements - visible);
    int barY;
    
    // At the end the thumb is pinned to the bottom, so rounding leaves no gap.
    if ((start + visible) >= elements) {
      barY = y + h - w - barHeight;
    } else {      
      barY = y + w + ((deltaHeight * start) >> 10);
    } 
    
    this.painter.setColor(this.textColor);
    for (int i = 0; i < w; i++) {
      // Widths 1, 1, 3, 3, 5 and so on make triangles that point outward from the top and bottom
      // of the track.
      int diff = 1 + ((i >> 1) << 1);
      this.painter.drawHLine(y + i, x + (w >> 1) - (diff >> 1) + this.offset, diff);
      this.painter.drawHLine(y + h - i - 1, x + (w >> 1) - (diff >> 1) + this.offset, diff);
    }
    
    this.painter.drawRect(x+this.offset, y + w, w+2, innerHeight);
    this.painter.setColor(this.scrollBarColor);        
    this.painter.fillClipped(x + 1 + this.offset, barY, w, barHeight);
  }
 
  /**
   * 0xA0 is not whitespace here, which keeps non-breaking spaces inside words.
   */
  private boolean isWhitespace(char c) {
    return (c == ' ' || c == '\n' || c == '\r' || c == '\t' );
  }  

}
