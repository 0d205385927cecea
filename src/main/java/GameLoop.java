/**
 * Runs the game loop until GameMIDlet.isRunning() turns false. Unless the game is paused, each
 * pass calls the handler for GameMIDlet.appState (1 menu, 2 loading, 3 game; other states do
 * nothing). It then repaints the full screen and finishes painting before timing the frame.
 */
final class GameLoop
implements Runnable
{
    /**
     * Runs one frame per iteration, then sleeps for whatever remains of the frameDelay period;
     * a slow frame gets no sleep.
     */
    public final void run()
    {
        while (GameMIDlet.isRunning()) {
            final long startTime = System.currentTimeMillis();
            System.gc();
            if (!GameMIDlet.isPaused()) {
                switch (GameMIDlet.appState) {
                    case 1: {
                        GameCanvas.renderMenu();
                        break;
                    }
                    case 2: {
                        GameCanvas.updateLoading();
                        break;
                    }
                    case 3: {
                        GameCanvas.updateGame();
                        break;
                    }
                }
            }
            // Checked again after the update so that a frame which stopped the game skips the
            // repaint and sleep.
            if (!GameMIDlet.isRunning()) break;
            GameMIDlet.canvas.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // serviceRepaints waits for the paint to finish, so paint time is counted in elapsed.
            GameMIDlet.canvas.serviceRepaints();
            final int elapsed = (int)(System.currentTimeMillis() - startTime);
            // With a frameDelay of 50 and a 30 ms frame, the thread sleeps 20 ms.
            if (GameCanvas.frameDelay - elapsed > 0) {
                try {
                    Thread.sleep(GameCanvas.frameDelay - elapsed);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
