// MapObject — a single object placed in the level
public final class MapObject {
    /**
     * Only types 22 and 28 get an image and pixel position here.
     */
    public int type = 0;                        // object type id (0, 1, 11, 22, 25, 28 are handled by the loader)
    /**
     * Zero when no image was loaded.
     */
    public int image = 0;                       // image handle from GameMIDlet.loadImage
    public int tileX;
    public int tileY;
    /**
     * Both arrays always hold exactly ten entries after loading.
     */
    public int[] args;                          // 10 numeric parameters (size, offset, rotation, blend mode...)
    public String[] params;                     // 10 string parameters (filename, alpha-float, masktype...)
    public int pixelX;
    public int pixelY;
}
