/** 
 * This class represents an axis-aligned rectangle.
 */
public final class Rect {
  public int x;
  public int y;
  public int width;
  public int height;
  
  /** Creates an empty rectangle. */
  public Rect() {}
  
  /**
   * Creates a new rectangle with the initial values. 
   * @param rx The X coordinate.
   * @param ry The Y coordinate.
   * @param rwidth The width.
   * @param rheight the height.
   */
  public Rect(int rx, int ry, int rwidth, int rheight) {
    this.x = rx;
    this.y = ry;
    this.width = rwidth;
    this.height = rheight;
  }
  
  /**
   * Sets this rectangle to the provided values.
   * @param rx The X coordinate.
   * @param ry The Y coordinate.
   * @param rwidth The width.
   * @param rheight the height.
   */
  public void set(int rx, int ry, int rwidth, int rheight) {
    this.x = rx;
    this.y = ry;
    this.width = rwidth;
    this.height = rheight;
  }  
  
  /**
   * Checks whether this rectangle has any overlapping area with
   * the given rectangle.
   * @param r The rectangle to check against.
   * @return True if there is any overlap, False otherwise.
   */
  public boolean intersects(Rect r) {
      // Uses <=, so rectangles that only touch at an edge or corner count as intersecting. For
      // (0,0,10,10) and (10,0,5,5) this returns true while intersection returns false.
      return r.x <= this.x + this.width && this.x <= r.x + r.width &&
             r.y <= this.y + this.height && this.y <= r.y + r.height;
  }
  
  /**
   * Checks whether this rectangle has any overlapping area with
   * the given rectangle.
   * @param rx The X coordinate.
   * @param ry The Y coordinate.
   * @param rwidth The width.
   * @param rheight the height.
   * @return True if there is any overlap, False otherwise.
   */
  public boolean intersects(int rx, int ry, int rwidth, int rheight) {
    return rx <= this.x + this.width && this.x <= rx + rwidth &&
       ry <= this.y + this.height && this.y <= ry + rheight;
  }

  /**
   * Returns the boundaries of the area where this rectangle
   * overlaps with the given rectangle.
   * @param rx The X coordinate.
   * @param ry The Y coordinate.
   * @param rwidth The width.
   * @param rheight the height.
   * @param ret The Rect instance where the results should be
   *        stored before returning. 
   * @return True if there is an overlap, False if the rectangles
   *         don't overlap.
   */
  public boolean intersection(int rx, int ry, int rwidth, int rheight, Rect ret) {
    // ret is written even when there is no overlap; its width or height is then zero or negative.
    ret.x = Math.max(this.x, rx);
    ret.width = (Math.min((this.x + this.width), (rx + rwidth)) - ret.x);
    ret.y = Math.max(this.y, ry);
    ret.height = (Math.min((this.y + this.height), (ry + rheight)) - ret.y);
    
    // Only a strictly positive area counts as an overlap.
    return (ret.height > 0 && ret.width > 0);
  }  
  
}
