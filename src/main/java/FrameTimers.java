/**
 * Shared timing values kept in static fields.
 */
public final class FrameTimers {
    public static long lastTime;
    public static long currentTime;
    public static long elapsed;
}
