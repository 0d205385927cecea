/**
 * Holds three public static long frame-timing counters shared as global state.
 */
public final class FrameTimers {
    public static long fps;
    public static long frameCount;
    public static long countStart;
}
