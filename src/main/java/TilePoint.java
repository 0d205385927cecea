// TilePoint — represents a 2D point (tile position or world coordinate)
public final class TilePoint {
    /**
     * Pixel coordinates when built by the map loader.
     */
    public int x;
    public int y;

    public TilePoint(int px, int py) {
        this.x = px;
        this.y = py;
    }
}
