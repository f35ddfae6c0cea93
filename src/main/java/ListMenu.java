/**
 * ListMenu implements a simple menu system for J2ME. They can be
 * used to display a selection to the user using a Graphics 
 * instance. Each menu item can optionally contain an image, which
 * should be provided as a TileSheet to the ListMenu.addItem
 * method. ListMenus can be scrolled if the number of items exceeds
 * the number of rows that fit into the bounds.
 */
public final class ListMenu {
  /**
   * Parallel arrays indexed by item position: the label, the id that handleKey returns on
   * selection, and an optional icon.
   */
  private String [] labels; 
  private int [] itemIds;
  private TileSheet [] icons;
  private ClipRenderer painter;
  private TextRenderer renderer;
  /**
   * Index of the highlighted item, from 0 to count - 1.
   */
  private int selected;
  /**
   * Index of the first item drawn; paint shows items from topIndex up to topIndex + pageSize.
   */
  private int topIndex;  
  /**
   * Height of one row in pixels: the text line height plus 1, raised by addItem to an icon's
   * height plus 1.
   */
  private int rowHeight;
  /**
   * Height of each scroll arrow, half the text line height.
   */
  private int arrowHeight;
  /**
   * Rows per page for scrolling; updateScrollFlags sets it to visibleRows.
   */
  private int pageSize;
  private int visibleRows;
  private boolean showUpArrow;
  private boolean showDownArrow;
    
  /**
   * Number of items added so far; init briefly sets it to the capacity to size the rows.
   */
  public int count;
  /**
   * Shared with the caller; addItem may widen it in place.
   */
  public Rect bounds;
  /**
   * One of the TextRenderer anchors; bounds.x is taken as the left edge, the centre or the right
   * edge to match.
   */
  public int alignment;
  public int highlightColor;
  /**
   * When set, moving up from the first item jumps to the last, and moving down from the last jumps
   * to the first.
   */
  public boolean wrap;
  
  /**
   * Returns 1 without changes when maxItems is not positive or renderer is null, and 0 otherwise.
   * Visible rows are sized for maxItems, leaving room for one arrow and then two when needed.
   * Example: line height 12 gives rowHeight 13 and arrowHeight 6; with height 100 and 10 items,
   * 100 / 13 = 7, (100 - 6) / 13 = 7, and (100 - 12) / 13 = 6 rows.
   */
  public int init(int maxItems, TextRenderer renderer, 
                  Rect bounds, ClipRenderer painter) {
    
    if (maxItems <= 0 || renderer == null)
      return 1;

    this.itemIds = new int[maxItems]; 
    this.labels = new String[maxItems];
    this.icons = new TileSheet[maxItems];
    this.bounds = bounds;
    this.renderer = renderer;
    this.rowHeight = this.renderer.getLineHeight() + 1;
    this.arrowHeight = (this.renderer.getLineHeight() >> 1);
    this.count = maxItems;
    this.visibleRows = this.bounds.height / this.rowHeight;
    
    if (this.count > this.visibleRows) {
      this.visibleRows = (this.bounds.height - this.arrowHeight) / this.rowHeight;
      
      if (this.count > this.visibleRows) {
        this.visibleRows = (this.bounds.height - (this.arrowHeight * 2)) / this.rowHeight;
      }
    }

    this.count = 0;
    this.selected = 0;
    this.topIndex = 0;
    this.alignment = TextRenderer.ANCHOR_LEFT;
    this.painter = painter;

    // Marks the whole menu area for repainting; painter must not be null here.
    this.painter.invalidate(bounds.x, bounds.y, bounds.width, bounds.height);
    return 0;
  }
    
  /**
   * Returns 1 when the menu is full. An icon widens the row by its width plus 3 and may raise
   * rowHeight, after which visibleRows is recomputed for the current count. Example: a label 40
   * wide with an icon 16 wide needs 59 pixels, so bounds of width 50 grow to 59.
   */
  public int addItem(String label, int id, TileSheet img) {
    int requiredWidth;
    
    if (this.count < this.itemIds.length) {
      this.itemIds[this.count] = id;
      this.labels[this.count] = label;
      this.icons[this.count] = img;
      this.count++;
      
      requiredWidth = this.renderer.stringWidth(label);
      if (img != null) {
        // Calculate the required width.
        requiredWidth += (img.getImageWidth() + 3);
        this.rowHeight = Math.max(this.rowHeight, img.getImageHeight() + 1);
        // Pre-calculate the number of visible rows.
        this.visibleRows = this.bounds.height / this.rowHeight;
        
        // Check whether we should use scrolling arrows.
        if (this.count > this.visibleRows) {
          // Leave room for an up-arrow.
          this.visibleRows = (this.bounds.height - this.arrowHeight) / this.rowHeight;
          
          if (this.count > this.visibleRows) {
            // Also leave room for a down-arrow.
            this.visibleRows = (this.bounds.height - (this.arrowHeight * 2)) / this.rowHeight;
          }
        }
      }

      if (requiredWidth > this.bounds.width) {
        this.bounds.width = requiredWidth;
      }
      
      this.updateScrollFlags();
      return 0;
    }
    
    return 1;
  }
  
  /**
   * Arrows appear only when items outnumber the visible rows: the up arrow when the first item has
   * scrolled off, the down arrow when items remain past the page.
   */
  private void updateScrollFlags() {
    this.showUpArrow = false;
    this.showDownArrow = false;
    this.pageSize = this.visibleRows;
  
    if (this.count > this.visibleRows) {
      if (this.topIndex != 0) {
        this.showUpArrow = true;
      }
        
      if (this.topIndex + this.pageSize < this.count) {
        this.showDownArrow = true;
      }
    }
  }
  
  /**
   * Returns -2 for keys it ignores, -1 after an up or down move even at an end without wrap, and
   * the selected item's id on key 13 or 5.
   */
  public int handleKey(int key) {
    int oldSelected = this.selected;
    int result = -2;

    switch(key) {
      case 15: // up
      case 2:  // key 2
        // Move selection upwards.
        if (this.selected > 0) {
          this.selected--;
          
          // Scroll up just enough to keep the selection on the first visible row.
          if (this.topIndex > this.selected) {
            this.topIndex = this.selected;
          }
        } else if (this.wrap) {
          this.selected = this.count-1;
          // Show the last full page. Example: 10 items and pageSize 6 give topIndex 4; fewer items
          // than a page clamp it to 0.
          this.topIndex = this.count - this.pageSize;
          if (this.topIndex < 0) {
            this.topIndex = 0;
          }
        }
        
        this.updateScrollFlags();
        result = -1;
        break;
      case 16: // down
      case 8:  // key 8
        // Move selection downwards.
        if ((this.selected < this.count - 1)) {
          this.selected++;
          
          // Scroll down so the selection sits on the last visible row. Example: pageSize 6,
          // topIndex 0 and a selection that becomes 6 give topIndex 1.
          if (this.topIndex + this.pageSize <= this.selected) {
            this.topIndex = this.selected - this.pageSize + 1;
          }
          
          // When there are arrows we need to skip this.topIndex == 1
          if (this.topIndex == 1 && this.pageSize < this.visibleRows) this.topIndex++;
        } else if (this.wrap) {
          this.topIndex = 0;
          this.selected = 0;
        }
        
        this.updateScrollFlags();
        result = -1;
        break;
      case 13: // fire / left soft key
      case 5:  // key 5
        // Return the itemId associated with the selected item.
        result = this.itemIds[this.selected];
        break;
    }

    // redraw the whole menu container if the selection has changed.
    if (oldSelected != this.selected) {
      this.invalidateFrame(); 
    }
    
    return result;
  }
  
  /**
   * Draws the arrows, the highlight and the visible rows through the painter. rxOffset turns
   * bounds.x from the anchor point into the left edge for placing the arrows and the highlight.
   */
  public void paint() {
 
    int y = this.bounds.y;
    int iconXPos = 0;
    int rxOffset =0;
    int iconOffset = 0;
    
    if (this.alignment == TextRenderer.ANCHOR_CENTER) {
      rxOffset = -(this.bounds.width >> 1);
    } else if (this.alignment == TextRenderer.ANCHOR_RIGHT) {
      rxOffset = -this.bounds.width;
    } 
    
    // Determine icon position only once.
    for (int i = 0; i < this.count; i++) {
      // The first item with an icon sets the icon column and the text shift, and every icon row
      // uses that first icon's width.
      if (icons[i] == null) continue;
      
      switch (this.alignment) {
        case TextRenderer.ANCHOR_LEFT:
          iconXPos = this.bounds.x;
          iconOffset = icons[i].getImageWidth()+2;
          break;
        case TextRenderer.ANCHOR_RIGHT:
          iconXPos = this.bounds.x - icons[i].getImageWidth();
          iconOffset = -1*(icons[i].getImageWidth()+2);
          break;
        case TextRenderer.ANCHOR_CENTER:
          iconXPos = this.bounds.x + rxOffset - (icons[i].getImageWidth()>>1);
          iconOffset = (icons[i].getImageWidth()>>1)+2;
          break;
      }
      break;
    }
        
    // Do some simple spacing to be aligned with the menu's bounding box.
    int availHeight = this.bounds.height;
    
    if (this.showUpArrow || this.showDownArrow) {
      availHeight -= this.arrowHeight*2;
    }

    // Leftover height is spread evenly between rows. Example: height 100 with arrows leaves 88,
    // and 6 rows of 13 take 78, so spacing is 10 / 6 = 1. visibleRows must be above 0 here.
    int spacing = ((availHeight - (this.visibleRows * this.rowHeight)) / this.visibleRows);

    // Draw the scroll arrows.
    if (this.showUpArrow) {
      int center = this.bounds.x + (this.bounds.width >> 1);
      int yPos = y;
      // Rows widen by 2 pixels each, 1, 3, 5 and so on, going down, so the arrow points up from
      // the top of the bounds.
      for (int i = 0; i < this.arrowHeight; i++) {
        painter.drawHLine(yPos + i, rxOffset+center - i, 1 + (i << 1));
      }
    }
    
    if (this.showDownArrow) {
      int center = this.bounds.x + (this.bounds.width >> 1);
      // Starts below the last visible row and steps upwards while widening, so the point of the
      // arrow is at the bottom.
      int yPos = y + (this.arrowHeight<<1) + ((this.visibleRows - 1) * (this.rowHeight+spacing)) + this.rowHeight;
      for (int i = 0; i < this.arrowHeight; i++) {
        painter.drawHLine(yPos, rxOffset+center - i, 1 + (i << 1));
        yPos--;
      }
    }
    
    if (this.showUpArrow || this.showDownArrow) {
      // Move the items below the up-arrow.
      y += (this.arrowHeight + 1);
    }
      
    // Draw selection rectangle
    painter.setColor(this.highlightColor);
    // The highlight reaches 2 pixels left of the text and 1 pixel above the row; the margins in
    // invalidateFrame cover this.
    painter.fillClipped(this.bounds.x + rxOffset + iconOffset - 2,
        y + ((this.rowHeight+spacing) * (this.selected - this.topIndex)) - 1, 
        this.bounds.width - iconOffset+3, this.rowHeight);

    for (int i = this.topIndex; i < this.topIndex + this.pageSize && i < this.count; i++) {
      if (icons[i] == null) {
        this.renderer.drawText(this.painter,this.labels[i], this.bounds.x, y, this.alignment);
        y += (this.rowHeight+spacing);
        continue;
      }
 
      int yOffset = 0;      
      this.painter.drawSprite(icons[i], iconXPos , y);

      if (icons[i].getImageHeight() > this.renderer.getLineHeight()) {
        yOffset = (icons[i].getImageHeight() - this.renderer.getLineHeight())>>1;
      }
          
      this.renderer
          .drawText(this.painter,this.labels[i], 
                    this.bounds.x + iconOffset+1, y+yOffset, this.alignment);
 
      y += (this.rowHeight+spacing);
    }
  }
  
  public void reset() {
    this.selected = 0;
    this.topIndex = 0;
    this.updateScrollFlags();
    this.invalidateFrame();
  }
  
  /**
   * Repaints the bounds grown by 2 pixels on the left, 1 above, 1 on the right and 1 below,
   * shifted by the anchor so the area matches where paint draws.
   */
  private void invalidateFrame() {
    switch (this.alignment) {
      case TextRenderer.ANCHOR_LEFT:
        this.painter.invalidate(this.bounds.x - 2, this.bounds.y - 1, this.bounds.width+3, this.bounds.height + 2);
        break;
      case TextRenderer.ANCHOR_RIGHT:
        this.painter.invalidate(this.bounds.x - 2 - this.bounds.width, this.bounds.y - 1, this.bounds.width + 3, this.bounds.height + 2);
        break;
      case TextRenderer.ANCHOR_CENTER:
        this.painter.invalidate(this.bounds.x - 2 - (this.bounds.width>>1), this.bounds.y - 1, this.bounds.width + 3, this.bounds.height + 2);
        break;
    }    
  } 
  
  /**
   * Ignores indexes at or past count; topIndex and the arrow flags are left unchanged.
   */
  public void setSelected(int index) {
    if (index < this.count) {
      this.selected = index;
      this.invalidateFrame();
    }
  }

  public int getSelectedId() {
    return this.itemIds[this.selected];
  }
  
  public int getTopIndex() {
    return this.topIndex;
  }
  
  /**
   * Stores the index as given; the arrow flags update at the next reset or key move.
   */
  public void setTopIndex(int index) {
    this.topIndex = index;
  }
}
