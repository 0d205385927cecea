/**
 * Draws one 32x32 walk frame from an eight-frame sheet laid out four per row. The frame advances
 * every 156 ms while walking and falls back to frame 0 otherwise.
 */
public final class TileAnimator {

    public boolean walking = false;
    private int frame = 0;
    private long lastFrameTime;
    private long now;

    public final void draw(int region, GameState player, int screenX, int screenY) {
        this.now = System.currentTimeMillis();
        if (this.walking && this.now - this.lastFrameTime >= 156) {
            this.frame++;
            this.lastFrameTime = this.now;
        }
        if (this.frame > 7 || !this.walking) {
            this.frame = 0;
        }
        // Frame 5, for example, is read from (32, 32).
        GameMIDlet.drawRegion(region, (this.frame % 4) << 5, (this.frame / 4) << 5,
                32, 32, player.facing, screenX, screenY);
        // The caller must set walking before each draw, or the animation restarts at frame 0.
        this.walking = false;
    }
}
