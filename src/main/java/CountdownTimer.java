/**
 * Counts whole seconds up (no-argument constructor) or down from a start value, stepping at most
 * once per tick call, only while running, and only once 1000 ms have passed since the last step. A
 * countdown stops itself on the tick that finds it at zero, so it does not go below zero.
 * lastUpdate starts at 0, so the first running tick steps at once. draw writes zero-padded MM:SS
 * into GameCanvas's back buffer with GameCanvas.font, in red below 30 seconds.
 */
public final class CountdownTimer {

    private byte direction = 0;
    private int seconds = 0;
    private boolean running = false;
    private long now;
    private long lastUpdate;

    public CountdownTimer() {
        this.direction = 1;
    }

    public CountdownTimer(int seconds) {
        this.seconds = seconds;
        this.direction = -1;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final int getSeconds() {
        return this.seconds;
    }

    public final void tick() {
        this.now = System.currentTimeMillis();
        if (this.running && this.now - this.lastUpdate >= 1000L) {
            if (this.seconds == 0 && this.direction == -1) {
                this.running = false;
            }

            if (this.running) {
                switch (this.direction) {
                    case -1:
                        --this.seconds;
                        break;
                    case 1:
                        ++this.seconds;
                }
            }

            this.lastUpdate = this.now;
        }

    }

    public final void draw(int x, int y, int anchor) {
        GameCanvas.backGraphics.setColor(16776960);

        // Red while less than 30 seconds are shown
        if ((this.seconds % 60) < 30) {
            if ((this.seconds / 60) == 0) {
                GameCanvas.backGraphics.setColor(16711680);
            }
        }

        String minutes = (this.seconds / 60) > 9 ? "" + (this.seconds / 60) : "0" + (this.seconds / 60);
        String secondsText = (this.seconds % 60) > 9 ? "" + (this.seconds % 60) : "0" + (this.seconds % 60);

        GameCanvas.font.draw(GameCanvas.backGraphics, minutes + ":" + secondsText, x, y, anchor);
    }
}
