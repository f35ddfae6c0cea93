/* One load group of a ResourceLoader: the indices of its images
 * and sounds, and how far their loading got.
 */
public final class LoadGroup {
    public int [] imageIds;
    public int imageIndex;
    public int imageCount;
    public int [] soundIndices;
    public int soundIndex;
    public int soundCount;
    private ResourceLoader loader;

    public LoadGroup(ResourceLoader loader, int [] imageIds, int [] soundIndices) {
        this.loader = loader;
        this.imageIds = imageIds;
        this.imageCount = imageIds.length;
        this.soundIndices = soundIndices;
        this.soundCount = soundIndices.length;
    }

    /**
     * Lets go of the images and the sounds loaded so far and rewinds the group, so that a later
     * load of it loads them again.
     */
    public void release() {
        for (int i = 0; i < this.imageCount; i++) {
            this.loader.images[this.imageIds[i]].releaseImage();
        }

        // Only sounds already tried hold an index of the canvas; the others still read 0.
        for (int i = 0; i < this.soundIndex; i++) {
            this.loader.game.releaseSound(this.loader.soundIds[this.soundIndices[i]]);
        }

        this.imageIndex = 0;
        this.soundIndex = 0;
    }
}
