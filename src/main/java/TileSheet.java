/*
 * Holds one image loaded from a resource path together with its size, and splits it into a grid of
 * tiles once setTileSize is given the tile dimensions.
 */
import javax.microedition.lcdui.Image;

public final class TileSheet {
  public Image image;
  public int imageWidth, imageHeight;
  public int columns, rows;
  public int tileWidth, tileHeight;

  public TileSheet() {
    this.image = null;
    this.tileWidth = 0;
    this.tileHeight = 0;
  }  
  
  public int getImageWidth() {
    return this.imageWidth;
  }
  
  public int getImageHeight() {
    return this.imageHeight;
  }
  
  public int getColumns() {
    return this.columns;
  }
  
  public int getRows() {
    return this.rows;
  }
  
  public int getTileWidth() {
    return this.tileWidth;
  }
  
  public int getTileHeight() {
    return this.tileHeight;
  }

  public void releaseImage() {
    if (this.image != null) {
      this.image = null;
    }
  }
   
  /**
   * Returns 0 if an image is already present or one loads with a positive size, and 3 when
   * creation throws or the size is zero.
   */
  public int load(String filename) {
    int retCode = 3;

    if (this.image != null) return 0;

    try {
      this.image = Image.createImage(filename);

      if (this.image != null && this.image.getWidth() > 0 && this.image.getHeight() > 0) {
        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();

        retCode = 0;
      }
    }
    catch (Exception e) {
    }

    return retCode;
  }

  /**
   * Example: a 64x32 image with 16x16 tiles gives 4 columns and 2 rows; a width of 70 also gives 4
   * columns but prints the warning. A zero tile size sets the count to the full image size in
   * pixels.
   */
  public void setTileSize(int tileWidth, int tileHeight) {
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;

    if (tileWidth > 0) {
      this.columns = this.imageWidth / tileWidth;
    } else {
      this.columns = this.imageWidth;
    }

    if (tileHeight > 0) {
      this.rows = this.imageHeight / tileHeight;
    } else {
      this.rows = this.imageHeight;
    }

    if (tileWidth * this.columns != this.imageWidth ||
        tileHeight * this.rows != this.imageHeight) {
        System.out.println("Warning - Tile dimensions don't match image dimensions.");
        
    }
  }
}
