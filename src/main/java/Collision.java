/**
 * A simple class which is to check whether two objects are colliding.
 *
 * The collision detection is axis aligned and uses simple rectangular collisions.
 */
public class Collision {
    // The X coordinate
    public int x;

    // The Y coordinate
    public int y;

    public int z;

    Collision(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Collision() {
    }

    /**
     * Checks whether two objects are overlapping.
     *
     * @param aX      The first collision bound X coordinate.
     * @param aY      The first collision bound Y coordinate.
     * @param aWidth  The first collision bound width.
     * @param aHeight The first collision bound height.
     * @param bX      The second collision bound X coordinate.
     * @param bY      The second collision bound Y coordinate.
     * @param bWidth  The second collision bound width.
     * @param bHeight The second collision bound height.
     * @return Whether the two objects are overlapping.
     */
    public static boolean overlaps(int aX, int aY, int aWidth, int aHeight, int bX, int bY, int bWidth, int bHeight) {
        return aX < bX + bWidth && bX < aX + aWidth && aY < bY + bHeight && bY < aY + aHeight;
    }
}
