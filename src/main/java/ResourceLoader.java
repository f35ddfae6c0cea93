/* Loads images and sounds in groups, one resource per step,
 * and reports the loading progress of a group.
 */
public abstract class ResourceLoader {
    /**
     * Resource path per image id and file name per sound id; groupTexts is indexed by group, then
     * by text id.
     */
    private String [] imagePaths;
    private String [] soundNames;
    private String [][] groupTexts;

    /**
     * Overwritten by the constructor, which also makes it the group getText reads.
     */
    private int defaultGroup = 1;
    private int currentGroup = 0;

    /**
     * Groups to load, indexed by group id; the constructor does not set it, so it must be filled
     * before loadNext, getProgress or unloadGroup.
     */
    public LoadGroup [] loadGroups;
    public TileSheet [] images;
    public int [] soundIds;
    /**
     * When false, a failing image is retried on every step and its group never reaches 100; by
     * default failing sounds are skipped.
     */
    public boolean advanceOnImageError;
    public boolean advanceOnSoundError;
    public GameCanvas game;

    public ResourceLoader(GameCanvas game, String [] images, String [] sounds, String [][] texts, int defaultGroup) {
        this.advanceOnImageError = false;
        this.advanceOnSoundError = true;
        this.game = game;
        this.defaultGroup = defaultGroup;
        this.currentGroup = defaultGroup;
        this.imagePaths = images;
        this.soundNames = sounds;
        this.groupTexts = texts;
        this.soundIds = new int [sounds.length];

        // Every slot holds an empty TileSheet, so getImage and loadImage can test the image field
        // without null checks.
        this.images = new TileSheet[imagePaths.length];
        
        for (int i = 0; i < imagePaths.length; i++) {
            this.images[i] = new TileSheet();
        }        
    }

    public void unloadGroup(int group) {
        this.loadGroups[group].release();
        System.gc();
    }

    /**
     * Returns null until the image has loaded.
     */
    public TileSheet getImage(int imageId) {        
        if (this.images[imageId].image != null) {
            return this.images[imageId];
        }

        return null;
    }

    /**
     * Reads from the group set in the constructor.
     */
    public String getText(int textId) {
        return this.groupTexts[this.currentGroup][textId];
    }

    public int getSoundId(int sound) {
        return this.soundIds[sound];
    }

    /**
     * Returns 0 when the image is already loaded, otherwise the code from TileSheet.load.
     */
    private int loadImage(int imageId) {
        if (this.images[imageId].image == null) {
            return this.images[imageId].load(this.imagePaths[imageId]);
        }

        return 0;
    }
    
    /**
     * Returns 3 when GameCanvas.loadSound reports -1, and 0 otherwise; the id it returns is kept
     * for getSoundId.
     */
    private int loadSound(int sound) {
        this.soundIds[sound] = this.game.loadSound(this.soundNames[sound]);
        
        if (this.soundIds[sound] != -1) {
          return 0;
        }

        return 3;
    }

    /**
     * Loads one resource per call: the group's images in order, then its sounds. Returns 0 or the
     * failure code, and 0 when the group has nothing left.
     */
    public int loadNext(int groupId) {
        int retCode = 0;

        if (this.loadGroups[groupId].imageIndex < this.loadGroups[groupId].imageCount) {
            retCode = this.loadImage(this.loadGroups[groupId].imageIds[this.loadGroups[groupId].imageIndex]);
                     
            if (this.advanceOnImageError || retCode == 0) {
                this.loadGroups[groupId].imageIndex++;
            }
        }
        else if (this.loadGroups[groupId].soundIndex < this.loadGroups[groupId].soundCount) {
          retCode = this.loadSound(this.loadGroups[groupId].soundIndices[this.loadGroups[groupId].soundIndex]);      
          
          if (this.advanceOnSoundError || retCode == 0) {
            this.loadGroups[groupId].soundIndex++;
          }     
        }

        return retCode;
    }

    /**
     * Percentage of the group's images and sounds that are done. Example: 3 images and 2 sounds,
     * with 2 images and 1 sound done, give 300 / 5 = 60. An empty group reports 100.
     */
    public int getProgress(int groupId) {
        if (this.loadGroups[groupId].imageCount + this.loadGroups[groupId].soundCount > 0) {
            return ((100 * (this.loadGroups[groupId].imageIndex + this.loadGroups[groupId].soundIndex)) / 
                        (this.loadGroups[groupId].imageCount + this.loadGroups[groupId].soundCount));
        } 
        
        return 100;
    }
}
