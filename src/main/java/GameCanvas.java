/*
 * Drives a three-stage game on a fixed 240x320 off-screen image: a settings menu, a stepwise
 * loader and the in-game loop. Each stage is a static method that reads keys, updates state and
 * draws one frame. GameMIDlet.appState picks the stage, and the code here advances it: Start on
 * the menu sets 2, the loader sets 3 after its last step, and Quit in the escape menu returns to
 * 1, each switch paired with initState and cleanupState. Key events only record codes in static
 * fields, which isKeyTapped consumes once and isKeyHeld polls. paint scales the finished image to
 * the device screen, and commandAction takes results from the map list and the numeric input
 * boxes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Main game rendering and input handling canvas.
 * Handles menu systems, loading screens, and in-game gameplay.
 */
public final class GameCanvas
        extends Canvas
        implements CommandListener {

    // ─── Rendering ─────────────────────────────────────────────────────────────

    /** Off-screen buffer image for double-buffered rendering. */
    public static Image backBuffer;

    /** Graphics context for the back buffer. */
    public static Graphics backGraphics;

    /** Actual device screen width. */
    public static int screenWidth;

    /** Actual device screen height. */
    public static int screenHeight;

    /** Milliseconds per frame of the game loop. */
    public static int frameDelay = 20;

    // ─── Input ─────────────────────────────────────────────────────────────────

    /** Pressed key code, cleared once it has been read as a tap. */
    private static int heldKey;

    /** Most recently pressed key code. */
    private static int lastKey;

    /** Bitmask of keys currently down, one bit per key code (modulo 32). */
    private static int keyMask;

    // ─── Scaling ───────────────────────────────────────────────────────────────

    /** Pixel buffer of the actual device screen. */
    private static int[] screenPixels = null;

    /** Pixel buffer of the back buffer, used as the scaling source. */
    private static int[] sourcePixels = null;

    // ─── Camera ────────────────────────────────────────────────────────────────

    public static int cameraX = 0;
    /**
     * The pair is the camera's top-left corner in world pixels, recomputed each game frame from
     * the player position. Every world-space draw here subtracts it, and drawAimLine uses it to
     * find the player's screen centre.
     */
    public static int cameraY = 0;

    // ─── Menu state ────────────────────────────────────────────────────────────

    /** Current menu state index. */
    private static int state = 0;

    /** Active menu page index. */
    private static int menuPage = 0;

    /** Current selected option per [page][slot]. */
    private static int[][] menuValues = null;

    /** Maximum option index per [page][slot]. */
    private static int[][] menuMaxValues = null;

    /** Map selection list (shown when OK pressed on map field). */
    private static List mapList = null;

    /** Command released on menu cleanup. */
    private static Command backCommand = null;

    /** Which column of the page is focused. */
    private static int menuColumn = 0;

    /** Game settings configured in the menu. */
    private static int roundTime    = 3;   // minutes
    /**
     * Win limit, round limit and time per map start at 0. The settings page edits all seven values
     * through numeric input boxes, and commandAction writes the parsed number back into the
     * matching field.
     */
    private static int winLimit     = 0;
    private static int roundLimit   = 0;
    /**
     * In minutes: load step 3 builds the map timer from timePerMap * 60 + 1, so the default 0
     * gives a timer of 1 and 2 minutes gives 121.
     */
    private static int timePerMap   = 0;
    /**
     * The freeze timer is built from freezeTime + 1. While it runs, movement, firing and slot
     * changes are all blocked, and the round timer waits for it to stop.
     */
    private static int freezeTime   = 3;   // seconds
    /**
     * The buy timer is built from buyTime + 1, and the shop can only be opened while that timer is
     * running.
     */
    private static int buyTime      = 15;  // seconds
    /**
     * Copied into player.money at load step 3, after GameState is constructed. Its input box takes
     * up to five digits, so the largest value that can be typed is 99999.
     */
    private static int startMoney   = 16000;

    /** Input box for numeric settings (null when inactive). */
    private static TextBox inputBox = null;

    /** OK command for text input boxes. */
    private static Command okCommand = null;

    /** Loading screen step counter (starts at -2). */
    private static int loadStep = -2;

    /** Selected map name. */
    private static String mapName = null;

    // ─── Assets ────────────────────────────────────────────────────────────────

    /** Bitmap font shared across the entire game. */
    public static BitmapFont font = null;

    // ─── Gameplay state ────────────────────────────────────────────────────────

    private static CountdownTimer mapTimer;
    /**
     * All four timers are created stopped at load step 3, started by the team and class choices in
     * updateGame, and ticked once each at the end of every game frame.
     */
    private static CountdownTimer buyTimer;
    private static CountdownTimer roundTimer;
    /**
     * Public, unlike the other three timers. updateGame reads it every frame to block movement,
     * firing and slot changes, and to choose which countdown the HUD shows.
     */
    public static CountdownTimer freezeTimer;

    /**
     * Built by MapLoader at load step 0. Each game frame uses it for the background colour, for
     * tile drawing and for the wall test that undoes a blocked move.
     */
    private static Level levelMap;
    /**
     * Handle returned by GameMIDlet.loadImage at load step 2 and drawn at the top-left behind the
     * team and class pages; it stays -1 until that step runs.
     */
    private static int   statusImageId = -1;

    /**
     * Current gameplay phase:
     *   0 = team selection
     *   1 = terrorist class selection
     *   2 = CT class selection
     *   4 = playing
     */
    private static int phase = 0;

    /**
     * Created fresh at load step 3 of each game. updateGame reads it on every frame, including the
     * team and class pages, where it is used to place the camera.
     */
    private static GameState player = null;

    /** Cursor inside phase menus. */
    private static int menuCursor = 0;

    /** Maximum cursor index per phase. */
    private static int[] maxCursor = new int[4];

    /** Spawn points of team 1. */
    private static Vector tSpawns;

    /** Spawn points of team 2. */
    private static Vector ctSpawns;

    /** Map objects loaded with the level. */
    private static Vector entities = null;

    /** Buy shop open flag. */
    private static boolean shopOpen = false;

    /** Cursor inside the shop menu. */
    private static int shopCursor;

    /** Escape menu open flag. */
    private static boolean menuOpen = false;

    /** Key code that opens the in-game menu. */
    public static int menuKey = -1;

    /** Cursor inside the escape menu. */
    private static int escCursor = 0;

    /**
     * Buy menu pages:
     *   0 = main, 1 = pistols, 2 = shotguns, 3 = SMGs,
     *   4 = rifles, 5 = machine guns, 6 = equipment
     */
    private static int shopPage = 0;

    /**
     * Created at load step 3. The weapon drop adds to it, and each game frame lets the player
     * collect nearby items and draws them after the tiles.
     */
    public static PickupList pickups = null;

    // ─── Helpers ───────────────────────────────────────────────────────────────

    private static Class runtimeClass;

    // ─────────────────────────────────────────────────────────────────────────────
    // Constructor
    // ─────────────────────────────────────────────────────────────────────────────

    public GameCanvas() {
        // Full-screen mode is set first so that getWidth and getHeight below report the whole
        // display, which sizes the scaling buffer.
        setFullScreenMode(true);
        screenWidth    = getWidth();
        screenHeight   = getHeight();
        // All drawing targets this fixed 240x320 image; paint stretches or shrinks it to whatever
        // size the device screen has.
        backBuffer     = Image.createImage(240, 320);
        backGraphics   = backBuffer.getGraphics();
        // One int per device pixel, filled by paint whenever the screen size differs from 240x320.
        screenPixels   = new int[screenWidth * screenHeight];
        sourcePixels   = new int[76800];   // 240 * 320
        // The shared bitmap font is used by every text draw in this class except the FPS counter
        // and the shop balance.
        font           = new BitmapFont("/gfx/fonts/font.fnt");
        // Builds the menu arrays and okCommand and sets state to -2, so the first renderMenu call
        // finds its data ready.
        initState(1);

        // Load the map list from /maps/maps.list
        InputStream is = (runtimeClass == null
                ? (runtimeClass = classForName("java.lang.Runtime"))
                : runtimeClass)
                .getResourceAsStream("/maps/maps.list");

        // The list file is read one byte at a time, with each byte cast straight to a char, so
        // names are taken as single-byte text. Because the resource path starts with '/',
        // getResourceAsStream resolves it from the root of the application's resources, whichever
        // class it is called on.
        StringBuffer sb = new StringBuffer();
        try {
            int b;
            while ((b = is.read()) != -1) {
                sb.append((char) b);
            }
            // close is reached only after a full read. An IOException skips it and keeps whatever
            // text was read so far.
            is.close();
        } catch (IOException ignored) {}

        String[] entries;
        // The comma-separated names are split and then sorted in place over the whole array,
        // indices 0 to length - 1, so the list shows them in sorted order.
        GameMIDlet.quickSort(entries = GameMIDlet.split(sb.toString(), ','), 0, entries.length - 1);
        // Choosing an entry of the implicit list delivers List.SELECT_COMMAND to commandAction.
        mapList = new List("Select map", List.IMPLICIT, entries, null);
        // The first name after sorting is preselected, so Start can be pressed without ever
        // opening the list.
        mapName = mapList.getString(0);
        // Picks from the list come back through commandAction, which reads them only while
        // appState is 1.
        mapList.setCommandListener(this);
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Rendering
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Scales and draws the back buffer to fill the actual device screen.
     * Uses either nearest-neighbour or area-averaging scaling depending on
     * {@link GameMIDlet#smoothResize}.
     */
    public final void paint(Graphics g) {
        // Before the constructor has run, or after releaseImages, there is nothing to show, and
        // paint returns without drawing.
        if (backBuffer == null) return;

        int bbW = 240;
        int bbH = 320;

        // A 240x320 screen gets the buffer drawn directly, skipping the getRGB copy and both
        // scaling loops.
        if (screenWidth == bbW && screenHeight == bbH) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Both branches first copy the buffer into sourcePixels with a scanline length of 240, so
        // the pixel at (x, y) sits at y * 240 + x.
        if (!GameMIDlet.smoothResize) {
            // Nearest-neighbour scaling
            backBuffer.getRGB(sourcePixels, 0, bbW, 0, 0, bbW, bbH);
            for (int y = 0; y < screenHeight; y++) {
                // Integer division picks the source row for each screen row. On a 480-row screen,
                // row 479 maps to 479 * 320 / 480 = 319, the last source row, so indices stay in
                // range.
                int srcRow = y * bbH / screenHeight;
                for (int x = 0; x < screenWidth; x++) {
                    // Columns use the same mapping. On a 176-wide screen, x = 175 reads source
                    // column 175 * 240 / 176 = 238.
                    screenPixels[screenWidth * y + x] =
                            sourcePixels[srcRow * bbW + x * bbW / screenWidth];
                }
            }
        } else {
            // Area-averaging scaling using 10-bit fixed-point weights
            backBuffer.getRGB(sourcePixels, 0, bbW, 0, 0, bbW, bbH);

            // stepX is how many source columns one screen pixel covers, in 1/1024 units. For a
            // 176-wide screen it is 245760 / 176 = 1396, about 1.36 columns, and the division
            // drops the remainder.
            int stepX = (bbW << 10) / screenWidth;  // ~245760 / screenWidth
            // Rows work the same way. On a 220-row screen, stepY is 327680 / 220 = 1489, so each
            // screen row spans about 1.45 source rows.
            int stepY = (bbH << 10) / screenHeight; // ~327680 / screenHeight

            for (int dy = 0; dy < screenHeight; dy++) {
                int dstBase = dy * screenWidth;
                // syStart is the top of this screen row's span in 1/1024 units. For dy = 1 with
                // stepY 1489 it is 1489, which falls inside source row 1.
                int syStart = dy * stepY;
                // The end is rounded up to a whole row and clamped to 320 so that no row past the
                // buffer is read. For dy = 0 with stepY 1489, (0 + 1489 + 1023) >> 10 = 2, so rows
                // 0 and 1 are visited.
                int syEnd   = Math.min((syStart + stepY + 1023) >> 10, bbH);

                for (int dx = 0; dx < screenWidth; dx++) {
                    int sxStart = dx * stepX;
                    // With stepX 1396 and dx = 1, sxStart is 1396 and the end is (1396 + 1396 +
                    // 1023) >> 10 = 3, so source columns 1 and 2 feed this pixel.
                    int sxEnd   = Math.min((sxStart + stepX + 1023) >> 10, bbW);

                    // These hold the sums of each channel times its weight, and the sum of the
                    // weights, for one screen pixel; they are reset for every pixel.
                    int totalA = 0, totalR = 0, totalG = 0, totalB = 0, totalWeight = 0;

                    // The loop starts at the source row that contains syStart. That row, and the
                    // last one, can be only partly covered, and the check below weights them by the
                    // part inside the span.
                    for (int sy = syStart >> 10; sy < syEnd; sy++) {
                        int rowOffset = sy * bbW;
                        int wy;
                        // A row that starts before the span gets a fractional weight of its end
                        // minus syStart, in 1/1024 units, and a row that ends after the span gets
                        // the span's end minus its start. Every other row counts fully as 1024.
                        if ((sy << 10) < syStart)       wy = ((sy + 1) << 10) - syStart;
                        else if (((sy + 1) << 10) > syStart + stepY) wy = syStart + stepY - (sy << 10);
                        else                            wy = 1024;

                        for (int sx = sxStart >> 10; sx < sxEnd; sx++) {
                            int pixel = sourcePixels[rowOffset + sx];
                            int wx;
                            // This is the column counterpart of the row weighting. With sxStart =
                            // 1396, column 1 ends at 2048, so it gets weight 2048 - 1396 = 652.
                            if ((sx << 10) < sxStart)   wx = ((sx + 1) << 10) - sxStart;
                            else if (((sx + 1) << 10) > sxStart + stepX) wx = sxStart + stepX - (sx << 10);
                            else                        wx = 1024;

                            // The row and column weights multiply into 1/1024 units. With wy =
                            // 1024, column 1 gives 652 and column 2 gives 2792 - 2048 = 744, which
                            // add up to stepX 1396. The floor of 1 stops a tiny sliver from
                            // dropping out and keeps totalWeight above zero for the divisions
                            // below.
                            int weight = Math.max(1, (wy * wx) >> 10);
                            // The unsigned shift keeps alpha in 0..255 even when the pixel's top
                            // bit is set, as it is for any opaque pixel.
                            totalA += (pixel >>> 24)      * weight;
                            totalR += ((pixel >> 16) & 0xFF) * weight;
                            totalG += ((pixel >> 8)  & 0xFF) * weight;
                            totalB += (pixel & 0xFF)      * weight;
                            totalWeight += weight;
                        }
                    }

                    // Each channel becomes its weighted mean, which stays within 0..255. The
                    // shifted parts therefore do not overlap, and adding them packs the ARGB
                    // value.
                    screenPixels[dstBase + dx] =
                            ((totalA / totalWeight) << 24)
                            + ((totalR / totalWeight) << 16)
                            + ((totalG / totalWeight) << 8)
                            + (totalB / totalWeight);
                }
            }
        }

        // processAlpha is false, so the averaged alpha is ignored and every screen pixel is drawn
        // opaque.
        g.drawRGB(screenPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, false);
    }

    /** Releases the back buffer image. */
    public static void releaseImages() {
        // With backBuffer null, paint stops drawing; System.gc below asks the VM to reclaim the
        // image memory now.
        backBuffer  = null;
        backGraphics = null;
        System.gc();
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Input
    // ─────────────────────────────────────────────────────────────────────────────

    public final void keyPressed(int keyCode) {
        // heldKey holds one pending tap and lastKey the latest press. A second press before the
        // first is read replaces both.
        heldKey = keyCode;
        lastKey = keyCode;
        // Java uses only the low five bits of a shift count on an int, so each key code sets bit
        // keyCode mod 32. For example, '5' (53) sets bit 21 and '*' (42) sets bit 10.
        keyMask |= (1 << keyCode);
    }

    public final void keyReleased(int keyCode) {
        // The pending tap is cleared only when its own key is released. A key pressed and released
        // between two reads therefore never reports a tap.
        if (heldKey == keyCode) heldKey = 0;
        if (lastKey == keyCode) lastKey = 0;
        int bit = 1 << keyCode;
        // The same mod-32 bit is cleared, so releasing any code that shares the bit also ends the
        // hold.
        if ((keyMask & bit) != 0) {
            keyMask &= ~bit;
        }
    }

    /**
     * Returns true once when the given key is first pressed.
     * Consuming the key so it doesn't register again.
     *
     * @param code key code
     * @return true if this is the first read after press
     */
    private static boolean isKeyTapped(int code) {
        // Only a read for the pending code consumes it. Reads for other codes leave it in place,
        // so several checks in one frame can test different keys. Once consumed, the same key
        // returns false until it is pressed again.
        int last = heldKey;
        heldKey = (heldKey == code) ? 0 : heldKey;
        return last == code;
    }

    /**
     * Returns true if the given key is currently held down.
     *
     * @param code    key code
     * @param trigger not used
     * @return true if key is held
     */
    private static boolean isKeyHeld(int code, boolean trigger) {
        // Returns true from keyPressed to keyReleased for the code's bit, so movement and firing
        // repeat on every frame the key stays down.
        return (keyMask & (1 << code)) != 0;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Menu rendering & navigation
    // ─────────────────────────────────────────────────────────────────────────────

    public static void renderMenu() {
        // Called once per frame while appState is 1. The input switch below updates the menu
        // state, and the drawing switch then renders the result into the back buffer.
        if (GameMIDlet.appState != 1) return;

        // ── Input handling ──────────────────────────────────────────────────────
        switch (state) {
            // State -2 lasts a single call. Moving to -1 here means this call's drawing section
            // clears the buffer to black.
            case -2:
                state = -1;
                break;

            case -1:
                // The 3-second pause blocks the calling thread, but only once per application run,
                // because splashShown is then set. Returning to the menu after a game skips it.
                if (!GameMIDlet.splashShown) {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    GameMIDlet.splashShown = true;
                }
                // The main menu is drawn on this same call right after the pause, because state is
                // already 0 when the drawing switch runs.
                state = 0;
                break;

            // '2' and '8' move the selected row of the focused column up and down. The value is
            // the row index, and each page's maximum comes from menuMaxValues.
            case 0: {
                // Navigate options (up/down/fire)
                if (isKeyTapped('2')) menuValues[menuPage][menuColumn]--;
                if (isKeyTapped('8')) menuValues[menuPage][menuColumn]++;

                // Wrap around
                if (menuValues[menuPage][menuColumn] < 0)
                    menuValues[menuPage][menuColumn] = menuMaxValues[menuPage][menuColumn];
                // Values wrap. On the main page, whose maximum is 3, pressing '2' at 0 gives 3 and
                // pressing '8' at 3 gives 0.
                if (menuValues[menuPage][menuColumn] > menuMaxValues[menuPage][menuColumn])
                    menuValues[menuPage][menuColumn] = 0;

                // Column navigation (left/right between 2 columns on page 1)
                if (menuPage == 1 && menuValues[1][menuColumn] == 1) {
                    // Columns switch only on page 1, and only while the focused column's value is
                    // 1, the row drawn as the highlighted server or game tab. They wrap between 0
                    // and 1.
                    if (isKeyTapped('4')) menuColumn--;
                    else if (isKeyTapped('6')) menuColumn++;

                    if (menuColumn < 0) menuColumn = 1;
                    if (menuColumn > 1) menuColumn = 0;
                }

                // Fire on the main page opens page 1 + the selected entry: new game opens 1, find
                // servers 2, options 3 and quit 4.
                if (isKeyTapped('5')) {
                    if (state == 0 && menuPage == 0) {
                        // Main menu → navigate to sub-page
                        menuPage = 1 + menuValues[0][menuColumn];
                        // Leaves the state switch, so the newly opened page does not react to this
                        // same press.
                        break;
                    } else if (menuValues[menuPage][menuColumn] == 0 && menuPage > 0) {
                        // Back on any sub-page
                        menuPage = 0;
                        // Value 0 is the close mark on every sub-page. Pages 2 and 3 have a
                        // maximum of 0, so their value stays 0 and fire always brings them back
                        // here. The column resets so page 1 reopens on the server tab.
                        menuColumn = 0;
                    }

                    // menuPage is read after the back step above, so a back press lands in case 0
                    // and does nothing more.
                    switch (menuPage) {
                        // ── Main menu ───────────────────────────────────────────────
                        case 0: break;

                        // ── Server / Game settings ──────────────────────────────────
                        case 1: {
                            // The rows of page 1, column 0 are 0 close, 1 server tab, 2 map name
                            // and 3 start; rows 0 and 1 need no action here.
                            switch (menuValues[1][0]) {
                                case 2: // select map
                                    // Shows the map list in place of the canvas. The chosen name
                                    // comes back through commandAction, which then restores the
                                    // canvas.
                                    Display.getDisplay(GameMIDlet.instance).setCurrent(mapList);
                                    break;

                                case 3: // start game
                                    // appState becomes 2 before cleanupState(1) nulls the menu
                                    // arrays. The appState == 1 checks below and after the input
                                    // block then skip any further use of those arrays this frame.
                                    GameMIDlet.appState = 2;
                                    // Resets the loading step, the gameplay phase, the cursors and
                                    // the overlay flags, and loads the item data, before the
                                    // loader's first call.
                                    initState(2);
                                    cleanupState(1);
                                    break;

                                default:
                                    break;
                            }

                            // This is skipped once Start has switched appState, because
                            // cleanupState(1) has already nulled okCommand and the arrays.
                            if (GameMIDlet.appState == 1) {
                              // Column 1 rows 2 to 8 each open a numeric box for one setting. The
                              // third TextBox argument is the maximum length: 1 digit for round
                              // time and freeze time, 2 for time per map and buy time, and 5 for
                              // win limit, round limit and start money.
                              switch (menuValues[1][1]) {
                                case 2:
                                  // The canvas is the box's listener, so its OK command reaches
                                  // commandAction, which parses the text and puts the canvas back
                                  // on screen.
                                  inputBox = new TextBox("", "", 0x01, TextField.NUMERIC);
                                  inputBox.setCommandListener(GameMIDlet.canvas);
                                  Display.getDisplay(GameMIDlet.instance).setCurrent(inputBox);
                                  inputBox.addCommand(okCommand);
                                  break;

                                case 3:
                                  inputBox = new TextBox("", "", 0x05, TextField.NUMERIC);
                                  inputBox.setCommandListener(GameMIDlet.canvas);
                                  Display.getDisplay(GameMIDlet.instance).setCurrent(inputBox);
                                  inputBox.addCommand(okCommand);
                                  break;

                                case 4:
                                  inputBox = new TextBox("", "", 0x05, TextField.NUMERIC);
                                  inputBox.setCommandListener(GameMIDlet.canvas);
                                  Display.getDisplay(GameMIDlet.instance).setCurrent(inputBox);
                                  inputBox.addCommand(okCommand);
                                  break;

                                case 5:
                                  inputBox = new TextBox("", "", 0x02, TextField.NUMERIC);
                                  inputBox.setCommandListener(GameMIDlet.canvas);
                                  Display.getDisplay(GameMIDlet.instance).setCurrent(inputBox);
                                  inputBox.addCommand(okCommand);
                                  break;

                                case 6:
                                  inputBox = new TextBox("", "", 0x01, TextField.NUMERIC);
                                  inputBox.setCommandListener(GameMIDlet.canvas);
                                  Display.getDisplay(GameMIDlet.instance).setCurrent(inputBox);
                                  inputBox.addCommand(okCommand);
                                  break;

                                case 7:
                                  inputBox = new TextBox("", "", 0x02, TextField.NUMERIC);
                                  inputBox.setCommandListener(GameMIDlet.canvas);
                                  Display.getDisplay(GameMIDlet.instance).setCurrent(inputBox);
                                  inputBox.addCommand(okCommand);
                                  break;

                                case 8:
                                  inputBox = new TextBox("", "", 0x05, TextField.NUMERIC);
                                  inputBox.setCommandListener(GameMIDlet.canvas);
                                  Display.getDisplay(GameMIDlet.instance).setCurrent(inputBox);
                                  inputBox.addCommand(okCommand);
                                  break;

                                default:
                                  break;
                              }
                            }
                            break;
                        }

                        // ── Quit confirmation ───────────────────────────────────────
                        case 4: {
                            // Page 4 uses only column 0, whose rows are 0 close, 1 yes and 2 no,
                            // with the maximum of 2 set in initState.
                            switch (menuValues[menuPage][menuColumn]) {
                                case 1: // yes → quit
                                    // destroyApp(true) is called straight from the menu; appState
                                    // is left unchanged here.
                                    GameMIDlet.instance.destroyApp(true);
                                    break;

                                case 2: // no → back
                                    // Returns to the main page. The quit entry stays selected
                                    // there, because menuValues[0][0] is not reset.
                                    menuPage = 0;
                                    break;

                                default: break;
                            }
                            break;
                        }

                        default: break;
                    }
                }
                break;
            }

            default: break;
        }

        // ── Rendering ───────────────────────────────────────────────────────────
        if (GameMIDlet.appState != 1 || !GameMIDlet.isRunning()) return;

        // Reached only while the app is still in the menu and running; a Start press this frame
        // has already returned above.
        switch (state) {

            // The splash state draws only a black screen.
            case -1:
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 240, 320);
                break;

            // ── Main menu ───────────────────────────────────────────────────────
            case 0: {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 240, 320);

                // Each main entry turns to the highlight colour when menuValues[0][0] equals its
                // index. The entries are drawn even under an open sub-page, whose frame then
                // covers them.
                backGraphics.setColor(menuValues[0][0] != 0 ? 0x00C0C0C0 : 0x00FFD800);
                font.draw(backGraphics, "new game", 0x0F, 0x00D9, 20);

                backGraphics.setColor(menuValues[0][0] != 1 ? 0x00C0C0C0 : 0x00FFD800);
                font.draw(backGraphics, "find servers", 0x0F, 0x00F2, 20);

                backGraphics.setColor(menuValues[0][0] != 2 ? 0x00C0C0C0 : 0x00FFD800);
                font.draw(backGraphics, "options", 0x0F, 0x010A, 20);

                backGraphics.setColor(menuValues[0][0] != 3 ? 0x00C0C0C0 : 0x00FFD800);
                font.draw(backGraphics, "quit", 0x0F, 0x0123, 20);

                // Any sub-page gets the rounded frame and the close mark. Pages 2 and 3 have no
                // case below, so they show only these.
                if (menuPage > 0) {
                    // Menu frame
                    backGraphics.setColor(0xFF4C5844);
                    backGraphics.fillRoundRect(20, 18, 200, 284, 8, 7);

                    // Close mark, highlighted when "back" is selected
                    backGraphics.setColor(menuValues[menuPage][menuColumn] == 0 ? 0xFFFFD800 : 0xFFD8DED3);
                    backGraphics.fillRect(0xB9, 0x21, 5, 4);
                    backGraphics.fillRect(0xC6, 0x21, 6, 4);
                    backGraphics.fillRect(0xBC, 0x24, 5, 4);
                    backGraphics.fillRect(0xC3, 0x24, 5, 4);
                    backGraphics.fillRect(0xBF, 0x27, 6, 5);
                    backGraphics.fillRect(0xBC, 0x2B, 5, 4);
                    backGraphics.fillRect(0xC3, 0x2B, 5, 4);
                    backGraphics.fillRect(0xC6, 0x2E, 6, 4);
                    backGraphics.fillRect(0xB9, 0x2E, 5, 4);

                    switch (menuPage) {

                        // ── Server / Game settings ──────────────────────────────
                        case 1: {
                            // Two tab outlines are drawn, server on the left and game on the
                            // right. The focused tab gets the highlight colour only when row 1 of
                            // its column is selected.
                            backGraphics.setColor(0xFFFFFFFF);
                            backGraphics.drawRect(25, 53, 68, 23);
                            backGraphics.drawRect(95, 53, 68, 23);

                            backGraphics.setColor(0xFF000000);
                            backGraphics.fillRect(25, 51, 190, 2);
                            font.draw(backGraphics, "server", 0x3B, 0x3D, 3);
                            font.draw(backGraphics, "game",  0x81, 0x3D, 3);

                            // Column 0 draws the map box, the start button and their labels.
                            // Column 1 draws its rows further down, after this switch.
                            switch (menuColumn) {
                                case 0: {
                                    backGraphics.setColor(0xFFC0C0C0);
                                    backGraphics.fillRect(0x90, 0x108, 0x3A, 22);

                                    backGraphics.setColor(0xFF000000);
                                    backGraphics.drawRect(29, 0x69, 0xB3, 0x24);
                                    backGraphics.drawRect(0x8F, 0x107, 0x3B, 23);

                                    font.draw(backGraphics, "map", 0x1F, 0x53, 20);
                                    font.draw(backGraphics, "start", 0xAD, 0x110, 3);

                                    if (menuValues[1][0] == 1) {
                                        backGraphics.setColor(0x00FFD800);
                                        backGraphics.drawRect(25, 53, 68, 23);
                                    }
                                    break;
                                }

                                case 1: {
                                    if (menuValues[1][1] == 1) {
                                        backGraphics.setColor(0x00FFD800);
                                        backGraphics.drawRect(0x5F, 0x35, 68, 23);
                                    }
                                    break;
                                }
                            }

                            // Start button highlight
                            if (menuValues[1][0] == 3 && menuColumn == 0) {
                                // The start button is outlined in the highlight colour when row 3
                                // of column 0 is selected.
                                backGraphics.setColor(0x00FFD800);
                                backGraphics.drawRect(0x8F, 0x107, 60, 23);
                            }

                            backGraphics.setColor(0);

                            // The current map name appears only on the server tab and is
                            // highlighted while row 2, the map row, is selected.
                            if (mapName != null && menuColumn == 0) {
                                if (menuValues[1][0] == 2)
                                    backGraphics.setColor(0x00FFD800);

                                if (menuColumn == 0)
                                    font.draw(backGraphics, mapName, 0x77, 0x7B, 3);
                            }
                            break;
                        }

                        // ── Quit confirmation ───────────────────────────────────
                        case 4: {
                            backGraphics.setColor(0xFFFFFF00);
                            font.draw(backGraphics, "are you sure ?", 0x78, 0xA0, 3);

                            backGraphics.setColor(0xFF000000);
                            backGraphics.fillRect(0x2A, 0xB1, 0x9D, 3);

                            backGraphics.setColor(0xFFC0C0C0);
                            backGraphics.fillRect(0x21, 0x109, 0x33, 22);
                            backGraphics.fillRect(0x9C, 0x109, 0x33, 22);

                            // The yes and no buttons are outlined in the highlight colour when
                            // menuValues[4][0] is 1 or 2 respectively.
                            backGraphics.setColor(menuValues[4][0] == 1 ? 0xFFFFD800 : 0xFF000000);
                            backGraphics.drawRect(0x21, 0x109, 0x33, 22);
                            backGraphics.setColor(menuValues[4][0] == 2 ? 0xFFFFD800 : 0xFF000000);
                            backGraphics.drawRect(0x9C, 0x109, 0x33, 22);

                            backGraphics.setColor(0xFF000000);
                            font.draw(backGraphics, "yes", 0x3C, 0x110, 3);
                            font.draw(backGraphics, "no",  0xB7, 0x110, 3);
                            break;
                        }

                        default: break;
                    }

                    // Column 2: game settings values
                    if (menuColumn == 1) {
                        // The seven setting labels run down in the same order as rows 2 to 8, 25
                        // pixels apart, beside the value boxes drawn below them.
                        backGraphics.setColor(0);
                        font.draw(backGraphics, "Time pre round", 0x1A, 0x5D, 20);
                        font.draw(backGraphics, "Win limit",      0x1A, 0x76, 20);
                        font.draw(backGraphics, "Round limit",    0x1A, 0x8F, 20);
                        font.draw(backGraphics, "Time per map",   0x1A, 0xA8, 20);
                        font.draw(backGraphics, "Freeze time",    0x1A, 0xC1, 20);
                        font.draw(backGraphics, "Buy time",       0x1A, 0xDA, 20);
                        font.draw(backGraphics, "Start money",    0x1A, 0xF3, 20);

                        // Value boxes
                        backGraphics.drawRect(0xA5, 100, 50, 18);
                        backGraphics.drawRect(0xA5, 125, 50, 18);
                        backGraphics.drawRect(0xA5, 150, 50, 18);
                        backGraphics.drawRect(0xA5, 175, 50, 18);
                        backGraphics.drawRect(0xA5, 200, 50, 18);
                        backGraphics.drawRect(0xA5, 225, 50, 18);
                        backGraphics.drawRect(0xA5, 250, 50, 18);

                        // Values
                        backGraphics.setColor(0);
                        // Each value is highlighted while its row is selected in column 1, from
                        // row 2 for round time through row 8 for start money.
                        if (menuValues[1][1] == 2) backGraphics.setColor(0x00FFD800);
                        font.draw(backGraphics, "" + roundTime, 0xBE, 0x6B, 3);

                        backGraphics.setColor(0);
                        if (menuValues[1][1] == 3) backGraphics.setColor(0x00FFD800);
                        font.draw(backGraphics, "" + winLimit, 0xBE, 0x84, 3);

                        backGraphics.setColor(0);
                        if (menuValues[1][1] == 4) backGraphics.setColor(0x00FFD800);
                        font.draw(backGraphics, "" + roundLimit, 0xBE, 0x9D, 3);

                        backGraphics.setColor(0);
                        if (menuValues[1][1] == 5) backGraphics.setColor(0x00FFD800);
                        font.draw(backGraphics, "" + timePerMap, 0xBE, 0xB6, 3);

                        backGraphics.setColor(0);
                        if (menuValues[1][1] == 6) backGraphics.setColor(0x00FFD800);
                        font.draw(backGraphics, "" + freezeTime, 0xBE, 0xCF, 3);

                        backGraphics.setColor(0);
                        if (menuValues[1][1] == 7) backGraphics.setColor(0x00FFD800);
                        font.draw(backGraphics, "" + buyTime, 0xBE, 0xE8, 3);

                        backGraphics.setColor(0);
                        if (menuValues[1][1] == 8) backGraphics.setColor(0x00FFD800);
                        font.draw(backGraphics, "" + startMoney, 0xBE, 0x101, 3);
                    }
                }
                break;
            }

            default: break;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Loading screen
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Runs one step of the loading sequence.
     * Steps -2 through 4 cover: map load, image load, player setup, timers, GC.
     */
    public static void updateLoading() {

        // After step 4, transition to the game.
        if (loadStep == 4) {
            // Runs at the start of the call after step 4. appState becomes 3 and initState(3)
            // loads the item data, so the next frame goes to updateGame. This call still runs to
            // the end and draws the screen as step 5.
            GameMIDlet.appState = 3;
            initState(3);
            cleanupState(2);
        }

        // The step advances before the switch. The first call goes from -2 to -1, which has no
        // case, so real work starts with step 0 on the second call.
        loadStep++;

        // An exception in any step is caught and ignored, and the screen below is still drawn; the
        // next call moves on to the next step.
        try {
            switch (loadStep) {

                // Step 0 makes new spawn and object vectors and hands them to MapLoader.loadLevel
                // with the selected map name. Later code reads spawn points from tSpawns and
                // ctSpawns and map objects from entities.
                case 0:
                    System.gc();
                    tSpawns    = new Vector();
                    ctSpawns   = new Vector();
                    entities = new Vector();
                    levelMap  = MapLoader.loadLevel(mapName, tSpawns, ctSpawns, entities);
                    break;

                case 2:
                    // Step 2 loads the image shown behind the team and class pages.
                    statusImageId = GameMIDlet.loadImage("/gfx/st.png");
                    break;

                case 3: {
                    // Step 3 builds a new player object for each game, so nothing in that object
                    // carries over from the last game.
                    player = new GameState();
                    player.loadLegs();

                    // These are the highest cursor indices of the selection pages: four team
                    // choices (0 to 3) and five class choices (0 to 4) for each side. maxCursor[3]
                    // stays 0 and is not read during play.
                    maxCursor[0] = 3;
                    maxCursor[1] = 4;
                    maxCursor[2] = 4;

                    // Each timer gets its setting plus one, with minutes turned into seconds for
                    // the round and map timers; the default roundTime of 3 gives 3 * 60 + 1 = 181.
                    // All four start stopped until the player picks a team.
                    roundTimer   = new CountdownTimer(roundTime * 60 + 1);
                    roundTimer.setRunning(false);
                    mapTimer     = new CountdownTimer(timePerMap * 60 + 1);
                    mapTimer.setRunning(false);
                    buyTimer     = new CountdownTimer(buyTime + 1);
                    buyTimer.setRunning(false);
                    freezeTimer  = new CountdownTimer(freezeTime + 1);
                    freezeTimer.setRunning(false);

                    // Starting money overwrites the default that GameState sets.
                    player.money = startMoney;
                    // A new pickup list is made for each game.
                    pickups = new PickupList();
                    break;
                }

                // Step 4 only asks for garbage collection before play begins.
                case 4:
                    System.gc();
                    break;
            }
        } catch (Exception ignored) {}

        // Loading progress bar
        backGraphics.setColor(0);
        // The loading screen is redrawn from scratch on each call.
        backGraphics.fillRect(0, 0, 240, 320);
        backGraphics.setColor(0x00FFFFFF);
        font.draw(backGraphics, "Loading...", 0x78, 0xA0, 3);

        // The bar grows 32 pixels per step inside an outline 162 wide. Step -1 gives -32, which
        // MIDP fillRect draws as nothing. Steps 0 to 5 give widths of 0, 32, 64, 96, 128 and 160.
        int barWidth = 32 * loadStep;
        backGraphics.setColor(0x4A0000);
        backGraphics.fillRect(0x27, 0xCC, barWidth, 30);
        backGraphics.setColor(0x00FFFFFF);
        backGraphics.drawRect(0x27, 0xCC, 0xA2, 30);
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Main gameplay loop
    // ─────────────────────────────────────────────────────────────────────────────

    public static void updateGame() {
        // Set by whichever team or class choice places the player this frame.
        TilePoint spawn = null;

        // Phases 0 to 2 are the team and class pages. This branch only moves the page cursor and
        // applies the choice; the page itself is drawn near the end of the method, over the map.
        if (phase != 4) {
            // ── Menu navigation during initial phases ─────────────────────────
            if (isKeyTapped('2')) menuCursor--;
            if (isKeyTapped('8')) menuCursor++;

            // The page cursor is clamped to 0..maxCursor[phase] rather than wrapped as in the
            // menus.
            if (menuCursor < 0)           menuCursor = 0;
            if (menuCursor > maxCursor[phase]) menuCursor = maxCursor[phase];

            // Every choice below either sets phase 4 or moves to a class page, and the cursor
            // resets after the switch.
            if (isKeyTapped('5')) {
                switch (phase) {

                    case 0: // team selection
                        switch (menuCursor) {
                            // Team row 0 opens the terrorist class page and row 1 opens the CT
                            // class page.
                            case 0:
                                phase = 1;
                                break;

                            case 1:
                                phase = 2;
                                break;

                            case 2:
                                // Auto-assign always moves on to the terrorist class page.
                                phase = 1;
                                break;

                            case 3:
                                // Spectate spawns the player, goes straight to play, and uses a
                                // random index 0 to 2. The map therefore needs at least three
                                // points in tSpawns.
                                player.kill();
                                phase = 4;

                                // team is 0, so only the tSpawns case below is taken.
                                int team = 0;
                                // The unsigned shift clears the sign bit, so % 3 yields only 0, 1
                                // or 2.
                                int idx  = (new Random().nextInt() >>> 1) % 3;

                                switch (team) {
                                    case 0: spawn = (TilePoint) tSpawns.elementAt(idx);  break;
                                    case 1: spawn = (TilePoint) ctSpawns.elementAt(idx); break;
                                }

                                player.setPosition(spawn.x, spawn.y);
                                // Only the map timer starts here, so the freeze and buy timers
                                // stay stopped. Movement is free at once, and the shop cannot be
                                // opened.
                                mapTimer.setRunning(true);
                                break;
                        }
                        break;

                    case 1: // terrorist class selection
                        switch (menuCursor) {
                            case 0:
                                phase = 4;
                                // Choosing from the terrorist class page calls setTeamClass(1, n)
                                // and places the player on the first tSpawns point. The freeze,
                                // map and buy timers all start together.
                                player.setTeamClass(1, 1);
                                spawn = (TilePoint) tSpawns.elementAt(0);
                                player.setPosition(spawn.x, spawn.y);
                                freezeTimer.setRunning(true);
                                mapTimer.setRunning(true);
                                buyTimer.setRunning(true);
                                break;

                            case 1:
                                phase = 4;
                                player.setTeamClass(1, 2);
                                spawn = (TilePoint) tSpawns.elementAt(0);
                                player.setPosition(spawn.x, spawn.y);
                                freezeTimer.setRunning(true);
                                mapTimer.setRunning(true);
                                buyTimer.setRunning(true);
                                break;

                            case 2:
                                phase = 4;
                                player.setTeamClass(1, 3);
                                spawn = (TilePoint) tSpawns.elementAt(0);
                                player.setPosition(spawn.x, spawn.y);
                                freezeTimer.setRunning(true);
                                mapTimer.setRunning(true);
                                buyTimer.setRunning(true);
                                break;

                            case 3:
                                phase = 4;
                                player.setTeamClass(1, 4);
                                spawn = (TilePoint) tSpawns.elementAt(0);
                                player.setPosition(spawn.x, spawn.y);
                                freezeTimer.setRunning(true);
                                mapTimer.setRunning(true);
                                buyTimer.setRunning(true);
                                break;

                            case 4:
                                phase = 4;
                                Random random = new Random();
                                // Picks a random class from 1 to 3 with the same sign-clearing
                                // shift; class 4 is never picked this way.
                                player.setTeamClass(1, 1 + (random.nextInt() >>> 1) % 3);
                                spawn = (TilePoint) tSpawns.elementAt(0);
                                player.setPosition(spawn.x, spawn.y);
                                freezeTimer.setRunning(true);
                                mapTimer.setRunning(true);
                                buyTimer.setRunning(true);
                                break;

                            default: break;
                        }
                        break;

                    case 2: // CT class selection
                        switch (menuCursor) {
                            case 0:
                                phase = 4;
                                // Choosing from the CT page calls setTeamClass(2, n) and spawns on
                                // the first ctSpawns point.
                                player.setTeamClass(2, 1);
                                spawn = (TilePoint) ctSpawns.elementAt(0);
                                player.setPosition(spawn.x, spawn.y);
                                freezeTimer.setRunning(true);
                                mapTimer.setRunning(true);
                                buyTimer.setRunning(true);
                                break;

                            case 1:
                                phase = 4;
                                player.setTeamClass(2, 2);
                                spawn = (TilePoint) ctSpawns.elementAt(0);
                                player.setPosition(spawn.x, spawn.y);
                                freezeTimer.setRunning(true);
                                mapTimer.setRunning(true);
                                buyTimer.setRunning(true);
                                break;

                            case 2:
                                phase = 4;
                                player.setTeamClass(2, 3);
                                spawn = (TilePoint) ctSpawns.elementAt(0);
                                player.setPosition(spawn.x, spawn.y);
                                freezeTimer.setRunning(true);
                                mapTimer.setRunning(true);
                                buyTimer.setRunning(true);
                                break;

                            case 3:
                                phase = 4;
                                player.setTeamClass(2, 4);
                                spawn = (TilePoint) ctSpawns.elementAt(0);
                                player.setPosition(spawn.x, spawn.y);
                                freezeTimer.setRunning(true);
                                mapTimer.setRunning(true);
                                buyTimer.setRunning(true);
                                break;

                            case 4:
                                Random r = new Random();
                                phase = 4;
                                player.setTeamClass(2, 1 + (r.nextInt() >>> 1) % 3);
                                spawn = (TilePoint) ctSpawns.elementAt(0);
                                player.setPosition(spawn.x, spawn.y);
                                freezeTimer.setRunning(true);
                                buyTimer.setRunning(true);
                                mapTimer.setRunning(true);
                                buyTimer.setRunning(true);
                                break;

                            default: break;
                        }
                        break;
                }
                // The cursor resets after any fire press on these pages, so the next page opens on
                // its first row.
                menuCursor = 0;
            }
        } else {
            // ── In-game (phase 4) ─────────────────────────────────────────────
            if (isKeyTapped(menuKey)) {
                // The escape menu block further down reads its keys in this same call, so its
                // navigation starts on the next key press.
                menuOpen = true; // open the in-game menu
            }

            // Reload progress and pickup collection run on every play frame, even while the shop
            // or the escape menu is open.
            player.updateReload();
            pickups.collectNearby(player);

            // The position before this frame's move, restored if the move ends in a wall.
            float savedX = player.posX;
            float savedY = player.posY;

            // Weapon drop on '*' in the facing direction
            if (isKeyTapped('*')) {
                // The dropped weapon goes into the pickup list under its item index, so
                // collectNearby can pick it up again later.
                GameState p = player;
                // Only slots 0 and 1 hold droppable weapons, and only when non-empty. The drop
                // lands 32 pixels away in the facing direction: 0 up, 5 right, 3 down, 6 left.
                if (p.slot < 2 && p.weapons[p.slot] > 0) {
                    switch (p.facing) {
                        case 0: pickups.add(p.weapons[p.slot], (int) p.posX,      (int) p.posY - 32); break;
                        case 5: pickups.add(p.weapons[p.slot], (int) p.posX + 32, (int) p.posY);    break;
                        case 3: pickups.add(p.weapons[p.slot], (int) p.posX,      (int) p.posY + 32); break;
                        case 6: pickups.add(p.weapons[p.slot], (int) p.posX - 32, (int) p.posY);    break;
                    }

                    // The slot is emptied. The player then switches to the other gun slot if it
                    // holds a weapon, and otherwise to slot 2.
                    p.weapons[p.slot] = 0;
                    switch (p.slot) {
                        case 0:
                            if (p.weapons[1] > 0) p.slot = 1;
                            else                  p.slot = 2;
                            break;
                        case 1:
                            if (p.weapons[0] > 0) p.slot = 0;
                            else                  p.slot = 2;
                            break;
                    }
                }
            }

            // Movement (blocked if shop/menu open or freeze active)
            if (isKeyHeld('2', true) && !shopOpen && !freezeTimer.isRunning() && !menuOpen) {
                // Only one direction moves per frame: the else-if chain checks '2', '4', '6' and
                // '8' in that order. Each direction is blocked by the shop, the escape menu or a
                // running freeze timer.
                player.move(2);
            } else if (isKeyHeld('4', true) && !shopOpen && !freezeTimer.isRunning() && !menuOpen) {
                player.move(4);
            } else if (isKeyHeld('6', true) && !shopOpen && !freezeTimer.isRunning() && !menuOpen) {
                player.move(6);
            } else if (isKeyHeld('8', true) && !shopOpen && !freezeTimer.isRunning() && !menuOpen) {
                player.move(8);
            }

            // Wall collision — revert movement if a wall is hit
            if (levelMap.hitsWall((int) player.posX + 4, (int) player.posY + 5, 25, 25)
                    && !player.isKilled()) {
                // The wall test uses a 25x25 box placed 4 pixels right and 5 pixels down from the
                // new position. On a hit the whole move is undone and the leg animation stops. A
                // killed player skips the test.
                player.setPosition(savedX, savedY);
                player.legAnimator.walking = false;
            }
        }

        // Camera follows player
        cameraX = (int) player.posX - 120 + 16;
        // Keeps the point 16 pixels into the player at the buffer centre (120, 160); for example,
        // posX 300 gives cameraX 300 - 120 + 16 = 196. This also runs on the team and class pages.
        cameraY = (int) player.posY - 160 + 16;

        // ── Action keys ───────────────────────────────────────────────────────
        if (isKeyTapped('1') && !shopOpen && !freezeTimer.isRunning() && !menuOpen) player.previousSlot();
        // '1' and '3' change the weapon slot, with the same blocks as movement.
        if (isKeyTapped('3') && !shopOpen && !freezeTimer.isRunning() && !menuOpen) player.nextSlot();

        // Open buy menu
        if (isKeyTapped('0') && buyTimer.isRunning() && !menuOpen && !shopOpen) {
            // The shop opens only while the buy timer runs and the escape menu is closed, and it
            // always opens at the top row of the main page.
            shopOpen = true;
            shopCursor = 0;
            shopPage = 0;
        }

        // ── Buy menu ────────────────────────────────────────────────────────────
        if (shopOpen && !menuOpen) {

            // Shop keys are read only while the escape menu is closed. '2' and '8' move the row,
            // and the cursor wraps below.
            if (isKeyTapped('2')) shopCursor--;
            if (isKeyTapped('8')) shopCursor++;

            int maxIdx = 0;
            // maxIdx is the page's last row, which is always its Close entry, so the cursor wraps
            // between the top item and Close.
            switch (shopPage) {
                case 0: maxIdx = 8;  break;
                case 1: maxIdx = 7;  break;
                case 2: maxIdx = 3;  break;
                case 3: maxIdx = 5;  break;
                case 4: maxIdx = 8; break;
                case 5: maxIdx = 2;  break;
                case 6: maxIdx = 9; break;
            }

            if (shopCursor < 0)        shopCursor = maxIdx;
            if (shopCursor > maxIdx)   shopCursor = 0;

            // Fire on a category row switches shopPage, fire on a weapon row buys and closes the
            // shop, and Back returns to page 0.
            if (isKeyTapped('5')) {
                switch (shopPage) {

                    case 0: { // main shop page
                        switch (shopCursor) {
                            case 0: shopPage = 1; break; // pistols
                            case 1: shopPage = 2; break; // shotguns
                            case 2: shopPage = 3; break; // SMGs
                            case 3: shopPage = 4; break; // rifles
                            case 4: shopPage = 5; break; // LMGs
                            case 5: // primary ammo
                                // Ammo costs 50 and is sold only for a filled slot whose reserve
                                // is below the weapon's maximum. The reserve rises by the weapon's
                                // step but never past the maximum: with step 30 and maximum 100, a
                                // reserve of 90 becomes 100.
                                if (player.money >= 50 && player.weapons[0] > 0
                                        && player.reserveAmmo[0] < ItemData.maxAmmo[player.weapons[0]]) {
                                    player.money -= 50;
                                    player.reserveAmmo[0] = Math.min(
                                            player.reserveAmmo[0] + ItemData.ammoStep[player.weapons[0]],
                                            ItemData.maxAmmo[player.weapons[0]]);
                                }
                                break;
                            case 6: // secondary ammo
                                if (player.money >= 50 && player.weapons[1] > 0
                                        && player.reserveAmmo[1] < ItemData.maxAmmo[player.weapons[1]]) {
                                    player.money -= 50;
                                    player.reserveAmmo[1] = Math.min(
                                            player.reserveAmmo[1] + ItemData.ammoStep[player.weapons[1]],
                                            ItemData.maxAmmo[player.weapons[1]]);
                                }
                                break;
                            case 7: shopPage = 6; break; // equipment
                            case 8: shopOpen = false; break; // close
                        }
                        break;
                    }

                    case 1: { // pistols
                        switch (shopCursor) {
                            // Each weapon row passes a fixed item index to buy and then closes the
                            // shop. Rows 0 to 5 here are indices 1 to 6, in the order they are
                            // drawn.
                            case 0: player.buy(1); shopOpen = false; break;
                            case 1: player.buy(2); shopOpen = false; break;
                            case 2: player.buy(3); shopOpen = false; break;
                            case 3: player.buy(4); shopOpen = false; break;
                            case 4: player.buy(5); shopOpen = false; break;
                            case 5: player.buy(6); shopOpen = false; break;
                            case 6: shopPage = 0; break; // back
                            case 7: shopOpen = false; break; // close
                        }
                        break;
                    }

                    case 2: { // shotguns
                        switch (shopCursor) {
                            case 0: player.buy(10); shopOpen = false; break;
                            case 1: player.buy(11); shopOpen = false; break;
                            case 2: shopPage = 0; break; // back
                            case 3: shopOpen = false; break; // close
                        }
                        break;
                    }

                    case 3: { // SMGs
                        switch (shopCursor) {
                            case 0:
                                // The first SMG row depends on the team: 21 for team 2 and 23
                                // otherwise, matching the label drawn for that row.
                                player.buy(player.team == 2 ? 21 : 23);
                                shopOpen = false;
                                break;
                            case 1: player.buy(20); shopOpen = false; break;
                            case 2: player.buy(22); shopOpen = false; break;
                            case 3: player.buy(24); shopOpen = false; break;
                            case 4: shopPage = 0; break; // back
                            case 5: shopOpen = false; break; // close
                        }
                        break;
                    }

                    case 4: { // rifles
                        switch (shopCursor) {
                            // Rows 0 to 2 also depend on the team, using the first index for team
                            // 2 and the second otherwise, the same way the labels are chosen.
                            case 0: player.buy(player.team == 2 ? 39 : 38); shopOpen = false; break;
                            case 1: player.buy(player.team == 2 ? 32 : 30); shopOpen = false; break;
                            case 2: player.buy(player.team == 2 ? 33 : 31); shopOpen = false; break;
                            case 3: player.buy(34); shopOpen = false; break;
                            case 4: player.buy(35); shopOpen = false; break;
                            case 5: player.buy(36); shopOpen = false; break;
                            case 6: player.buy(37); shopOpen = false; break;
                            case 7: shopPage = 0; break; // back
                            case 8: shopOpen = false; break; // close
                        }
                        break;
                    }

                    case 5: { // LMGs
                        switch (shopCursor) {
                            case 0: player.buy(40); shopOpen = false; break;
                            case 1: shopPage = 0; break; // back
                            case 2: shopOpen = false; break; // close
                        }
                        break;
                    }

                    case 6: { // equipment
                        switch (shopCursor) {
                            case 8: shopPage = 0; break; // back
                            case 9: shopOpen = false; break; // close
                        }
                        break;
                    }
                }
            }
        }

        // ── Escape / in-game menu ────────────────────────────────────────────────────
        if (menuOpen) {
            // The escape menu cursor wraps over rows 0 to 7; only quit (6) and close (7) act on
            // fire.
            if (isKeyTapped('2')) escCursor--;
            if (isKeyTapped('8')) escCursor++;

            if (escCursor < 0) escCursor = 7;
            if (escCursor > 7) escCursor = 0;

            if (isKeyTapped('5')) {
                // After quitting, renderMenu starts again at state -2, but the 3-second pause is
                // skipped because splashShown is already set.
                switch (escCursor) {
                    case 6: // quit
                        // appState is switched before cleanup so the check right below skips in-game
                        // drawing on this frame. initState(1) rebuilds the menu arrays.
                        GameMIDlet.appState = 1;
                        cleanupState(3);
                        initState(1);
                        break;
                    case 7: // close
                        menuOpen = false;
                        break;
                    default: break;
                }
            }
        }

        // ── Rendering (in-game) ──────────────────────────────────────────────────────
        if (GameMIDlet.appState != 3) return;

        // The map's own background colour fills the buffer before anything else is drawn.
        backGraphics.setColor(levelMap.backgroundRed, levelMap.backgroundGreen, levelMap.backgroundBlue);
        backGraphics.fillRect(0, 0, 240, 320);

        // The draw order sets the layering: tiles, then pickups, then the player, then the visible
        // map objects on top.
        levelMap.drawTiles();
        pickups.drawAll();
        player.draw();

        // Draw map objects of type 28 and 22 that are in view
        for (int i = 0; i < entities.size(); i++) {
            MapObject obj = (MapObject) entities.elementAt(i);

            // Only objects of type 28 or 22 are drawn here.
            boolean visible = obj.type == 28 || obj.type == 22;
            // Tests the object's image box for overlap with the 240x320 view. An object at pixelX
            // 400 with a 32-wide image passes the horizontal test for any cameraX from 161 to 431.
            boolean inView = visible
                    && obj.pixelX < cameraX + 240
                    && obj.pixelX + GameMIDlet.imageWidth(obj.image) > cameraX
                    && obj.pixelY < cameraY + 320
                    && obj.pixelY + GameMIDlet.imageHeight(obj.image) > cameraY;

            if (visible && inView) {
                // Objects whose args[9] is 3 or 4 pass the view test but are not drawn.
                int blendMode = obj.args[9];
                if (blendMode != 3 && blendMode != 4) {
                    GameMIDlet.drawImage(obj.image,
                            obj.pixelX - cameraX,
                            obj.pixelY - cameraY);
                }
            }
        }

        // Fire, after the map is drawn so that the aim line shows
        if (!shopOpen && !freezeTimer.isRunning() && !menuOpen && isKeyHeld('5', true)) {
            // Fire is tested as held rather than tapped, so fire is called on every frame while
            // '5' stays down and nothing blocks it.
            player.fire();
        }

        // Draw player sprite
        if (!player.isKilled()) {
            // The marker image is drawn 12 pixels up and left of the player's position, after the
            // aim line and the map objects.
            GameMIDlet.drawImage(player.markerImage,
                    (int) player.posX - cameraX - 12,
                    (int) player.posY - cameraY - 12);
        }

        // HUD
        if (phase == 4 && !player.isKilled()) {
            // The HUD draws in yellow and puts the previous colour back at the end.
            int savedColor = backGraphics.getColor();
            backGraphics.setColor(0x00FFFF00); // yellow text

            if (!player.isKilled()) {
                // Health is drawn at the bottom-left corner of the buffer.
                font.draw(backGraphics, "" + player.health, 0, 320, 0x24);
                font.draw(backGraphics, "" + 0,            50, 320, 0x24);

                // Clip ammo, reserve ammo and money are shown only for the two gun slots, 0 and 1.
                if (player.slot < 2) {
                    font.draw(backGraphics,
                            "" + player.clipAmmo[player.slot] + " | "
                            + player.reserveAmmo[player.slot],
                            240, 320, 0x28);
                    font.draw(backGraphics, "$ " + player.money, 240, 308, 0x28);
                }

                int textColor = backGraphics.getColor();
                backGraphics.setColor(0x00FFFF00);
                // The weapon name is looked up by the item index in the current slot and drawn at
                // the top centre.
                font.draw(backGraphics, ItemData.names[player.weapons[player.slot]], 120, 0, 0x11);
                backGraphics.setColor(textColor);
            }

            // The freeze countdown shows first. Once the freeze timer stops and the round timer
            // runs, the round countdown replaces it.
            if (freezeTimer.isRunning()) {
                freezeTimer.draw(120, 320, 0x21);
            } else if (!freezeTimer.isRunning() && roundTimer.isRunning()) {
                roundTimer.draw(120, 320, 0x21);
            }

            backGraphics.setColor(savedColor);
        }

        // Buy/shop overlay
        if (shopOpen) {
            // The shop overlay draws the balance at the top and then the rows of the current page.
            // Rows are listed bottom to top, 15 pixels apart, with Close always lowest at y 281.
            backGraphics.setColor(0x00FFFFFF);
            // The balance uses the system font.
            backGraphics.drawString("$ " + player.money, 208, 32, Graphics.TOP | Graphics.RIGHT);

            // Each row turns yellow when shopCursor equals its index, matching the indices handled
            // in the fire switch above.
            switch (shopPage) {

                // ── Main shop page ────────────────────────────────────────────────
                case 0: {
                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 8) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Close", 15, 281, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 7) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Equipment", 15, 266, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 6) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Secondary Ammo    50 $", 15, 251, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 5) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Primary Ammo    50 $", 15, 236, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 4) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Machine Gun", 15, 221, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 3) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Rifle", 15, 206, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 2) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Sub Machine Gun", 15, 191, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 1) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Shotgun", 15, 176, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 0) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Handgun", 15, 161, 20);
                    break;
                }

                // ── Pistols ───────────────────────────────────────────────────────
                case 1: {
                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 7) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Close", 15, 281, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 6) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Back", 15, 266, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 5) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Five-Seven    750 $", 15, 251, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 4) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Elite    1000 $", 15, 236, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 3) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "P228    600 $", 15, 221, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 2) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Deagle    650 $", 15, 206, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 1) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Glock    400 $", 15, 191, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 0) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "USP    500 $", 15, 176, 20);
                    break;
                }

                // ── Shotguns ──────────────────────────────────────────────────────
                case 2: {
                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 3) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Close", 15, 281, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 2) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Back", 15, 266, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 1) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "XM1014    3000 $", 15, 251, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 0) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "M3    1700 $", 15, 236, 20);
                    break;
                }

                // ── SMGs ──────────────────────────────────────────────────────────
                case 3: {
                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 5) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Close", 15, 281, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 4) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Back", 15, 266, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 3) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "UMP45    1700 $", 15, 251, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 2) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "P90    2350 $", 15, 236, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 1) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "MP5    1500 $", 15, 221, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 0) backGraphics.setColor(0x00FFFF00);
                    // The top SMG row shows the team 2 label or the other team's label, using the
                    // same test as the purchase.
                    font.draw(backGraphics,
                            player.team == 2 ? "TMP    1250 $" : "Mac 10    1400 $",
                            15, 206, 20);
                    break;
                }

                // ── Rifles & snipers ──────────────────────────────────────────────
                case 4: {
                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 8) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Close", 15, 281, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 7) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Back", 15, 266, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 6) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "SG550    4200 $", 15, 251, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 5) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "G3SG1    5000 $", 15, 236, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 4) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "AWP    4750 $", 15, 221, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 3) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Scout    2750 $", 15, 206, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 2) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics,
                            player.team == 2 ? "Aug    3500 $" : "SG552    3500 $",
                            15, 191, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 1) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics,
                            player.team == 2 ? "M4A1    3100 $" : "AK-47    2500 $",
                            15, 176, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 0) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics,
                            player.team == 2 ? "Famas    2250 $" : "Galil    2000 $",
                            15, 161, 20);
                    break;
                }

                // ── LMGs ──────────────────────────────────────────────────────────
                case 5: {
                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 2) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Close", 15, 281, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 1) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Back", 15, 266, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 0) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "M249    5750 $", 15, 251, 20);
                    break;
                }

                // ── Equipment ─────────────────────────────────────────────────────
                case 6: {
                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 9) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Close", 15, 281, 20);

                    backGraphics.setColor(0x00FFFFFF);
                    if (shopCursor == 8) backGraphics.setColor(0x00FFFF00);
                    font.draw(backGraphics, "Back", 15, 266, 20);
                    break;
                }

                default: break;
            }
        }

        // Escape menu overlay
        if (menuOpen) {
            // The escape menu lists eight rows bottom to top, 25 pixels apart, and highlights the
            // one at escCursor.
            backGraphics.setColor(0xFFFFFFFF);
            if (escCursor == 7) backGraphics.setColor(0xFFFFD800);
            font.draw(backGraphics, "Close", 15, 281, 20);

            backGraphics.setColor(0xFFFFFFFF);
            if (escCursor == 6) backGraphics.setColor(0xFFFFD800);
            font.draw(backGraphics, "Quit", 15, 256, 20);

            backGraphics.setColor(0xFFFFFFFF);
            if (escCursor == 5) backGraphics.setColor(0xFFFFD800);
            font.draw(backGraphics, "Bots", 15, 231, 20);

            backGraphics.setColor(0xFFFFFFFF);
            if (escCursor == 4) backGraphics.setColor(0xFFFFD800);
            font.draw(backGraphics, "Players & Bans", 15, 206, 20);

            backGraphics.setColor(0xFFFFFFFF);
            if (escCursor == 3) backGraphics.setColor(0xFFFFD800);
            font.draw(backGraphics, "Server settings", 15, 181, 20);

            backGraphics.setColor(0xFFFFFFFF);
            if (escCursor == 2) backGraphics.setColor(0xFFFFD800);
            font.draw(backGraphics, "Options", 15, 156, 20);

            backGraphics.setColor(0xFFFFFFFF);
            if (escCursor == 1) backGraphics.setColor(0xFFFFD800);
            font.draw(backGraphics, "Change team", 15, 131, 20);

            backGraphics.setColor(0xFFFFFFFF);
            if (escCursor == 0) backGraphics.setColor(0xFFFFD800);
            font.draw(backGraphics, "Show briefing", 15, 106, 20);
        }

        // FPS counter
        backGraphics.setColor(0, 255, 255); // cyan
        // Counts frames and, once at least 1000 ms have passed, publishes the count as the fps
        // value and restarts; 47 frames in that second show as 47.
        FrameTimers.frameCount++;
        if (System.currentTimeMillis() - FrameTimers.countStart >= 1000L) {
            FrameTimers.fps = FrameTimers.frameCount;
            FrameTimers.frameCount = 0;
            FrameTimers.countStart = System.currentTimeMillis();
        }
        // Drawn in the system font at the top-left corner.
        backGraphics.drawString("Fps: " + Long.toString(FrameTimers.fps), 0, 0, Graphics.LEFT | Graphics.TOP);

        backGraphics.setColor(255, 255, 255); // white
        // The team and class pages are drawn last, over the map and the HUD, while phase is 0, 1
        // or 2.
        switch (phase) {

            case 0: // team selection
                GameMIDlet.drawImage(statusImageId, 0, 0);

                // Each row is highlighted when menuCursor equals its index. The digit in each
                // label is only text, since selection uses '2', '8' and '5'.
                backGraphics.setColor(menuCursor == 0 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "1 Terrorists Forces", 24, 80, 20);

                backGraphics.setColor(menuCursor == 1 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "2 CT Forces", 24, 101, 20);

                backGraphics.setColor(menuCursor == 2 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "5 Auto asign", 24, 166, 20);

                backGraphics.setColor(menuCursor == 3 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "6 spectate", 24, 187, 20);
                break;

            case 1: // terrorist class selection
                GameMIDlet.drawImage(statusImageId, 0, 0);

                backGraphics.setColor(menuCursor == 0 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "1 phoenix connexion", 24, 80, 20);

                backGraphics.setColor(menuCursor == 1 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "2 elite crew", 24, 101, 20);

                backGraphics.setColor(menuCursor == 2 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "3 arctic avengers", 24, 122, 20);

                backGraphics.setColor(menuCursor == 3 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "4 guerilla warfare", 24, 143, 20);

                backGraphics.setColor(menuCursor == 4 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "5 auto select", 24, 166, 20);
                break;

            case 2: // CT class selection
                GameMIDlet.drawImage(statusImageId, 0, 0);

                backGraphics.setColor(menuCursor == 0 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "1 seal 1 6", 24, 80, 20);

                backGraphics.setColor(menuCursor == 1 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "2 gsg-9", 24, 101, 20);

                backGraphics.setColor(menuCursor == 2 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "3 sas", 24, 122, 20);

                backGraphics.setColor(menuCursor == 3 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "4 gign", 24, 143, 20);

                backGraphics.setColor(menuCursor == 4 ? 0x00FFD800 : 0x00FFFFFF);
                font.draw(backGraphics, "5 auto select", 24, 166, 20);
                break;

            default: break;
        }

        // All four timers tick once per game frame, after the frame has been drawn.
        mapTimer.tick();
        buyTimer.tick();
        roundTimer.tick();
        freezeTimer.tick();

        // Start round timer once freeze time is over and the player is alive
        if (!freezeTimer.isRunning() && !player.isKilled() && phase == 4) {
            // The round timer starts on the first play frame where the freeze is over and the
            // player is alive; setRunning(true) is then repeated every frame.
            roundTimer.setRunning(true);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Commands
    // ─────────────────────────────────────────────────────────────────────────────

    public final void commandAction(Command cmd, Displayable d) {
        // Commands are handled only in the menu state; in any other state they are ignored.
        switch (GameMIDlet.appState) {

            case 1:
                // The map list sends SELECT_COMMAND when an entry is chosen, which stores the name
                // and restores the canvas. A null command only restores the canvas.
                if (d == mapList) {
                    if (cmd == List.SELECT_COMMAND) {
                        int selected = mapList.getSelectedIndex();
                        mapName = mapList.getString(selected);
                        Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.canvas);
                    } else if (cmd == null) {
                        Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.canvas);
                    }
                }

                // Only OK from the current input box is handled, and the parsed number goes to
                // exactly one setting.
                if (d == inputBox && cmd == okCommand) {
                    String text = inputBox.getString();
                    // The number goes to the setting whose row is still selected, using the same 2
                    // to 8 mapping as the input boxes and value rows. A box left empty keeps the
                    // setting as it was.
                    try {
                        switch (menuValues[1][1]) {
                            case 2: roundTime  = Integer.parseInt(text); break;
                            case 3: winLimit   = Integer.parseInt(text); break;
                            case 4: roundLimit = Integer.parseInt(text); break;
                            case 5: timePerMap = Integer.parseInt(text); break;
                            case 6: freezeTime = Integer.parseInt(text); break;
                            case 7: buyTime    = Integer.parseInt(text); break;
                            case 8: startMoney = Integer.parseInt(text); break;
                        }
                    } catch (NumberFormatException ignored) {}

                    // The canvas returns whether or not parsing succeeded. The box is dropped, so
                    // the next fire on a row builds a new one.
                    Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.canvas);
                    inputBox = null;
                }
                break;

            default: break;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // State management
    // ─────────────────────────────────────────────────────────────────────────────

    private static void initState(int id) {
        switch (id) {

            case 1: // menu state
                // State -2 makes renderMenu begin with the black splash frame.
                state = -2;
                menuPage = 0;
                // Five pages by two columns, all 0 at start. Only the maxima set below are
                // non-zero: 3 for the main page, 3 and 8 for the two columns of page 1, and 2 for
                // page 4 column 0. Pages 2 and 3 and page 4 column 1 keep a maximum of 0.
                menuValues = new int[5][2];
                menuValues[0][0] = 0;
                menuMaxValues = new int[5][2];
                menuMaxValues[0][0] = 3;
                menuMaxValues[4][0] = 2;
                menuMaxValues[1][0] = 3;
                menuMaxValues[1][1] = 8;
                // A new OK command is made each time the menu starts, since cleanupState(1) sets
                // it to null when a game begins.
                okCommand = new Command("OK", Command.OK, 1);
                break;

            case 2: // loading state
                // Loading reuses the game-state setup, so item data is ready before updateLoading
                // runs. Each game starts from the first loading step and the team menu.
                loadStep = -2;
                phase = menuCursor = escCursor = 0;
                menuOpen = shopOpen = false;
                initState(3);
                break;

            case 3: // game state — load all weapon data
                // Game-state setup loads the item tables and then each item by index, one for
                // every entry in ItemData.names.
                ItemData.loadAll();
                int count = ItemData.names.length;
                for (int i = 0; i < count; i++) {
                    ItemData.loadItem(i);
                }
                break;
        }
    }

    private static void cleanupState(int id) {
        switch (id) {

            case 1: // menu state cleanup
                // Drops the menu arrays and commands when a game starts. renderMenu reads the
                // arrays only in appState 1, and initState(1) makes new ones on the return.
                menuMaxValues = null;
                menuValues = null;
                // The map list is kept for the next game.
                backCommand = null;
                inputBox = null;
                okCommand = null;
                break;

            case 2: // loading state cleanup
                break;

            case 3: // game state cleanup
                // Releases images through GameMIDlet; the next game's load step 2 loads the status
                // image again.
                GameMIDlet.freeAllImages();
                break;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Weapon rendering helpers
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Draws a yellow aim line from the player's centre in their aiming direction,
     * as long as the current weapon's aim length.
     */
    public static void drawAimLine(GameState p) {
        // The aim line runs straight from the player's screen centre along the facing direction: 0
        // up, 3 down, 5 right and 6 left, the same codes the weapon drop uses.
        int dir = p.facing;
        // The line starts 16 pixels into the player on both axes, the same centre point the camera
        // uses, on screen.
        int ox   = (int) p.posX - cameraX + 16;
        int oy   = (int) p.posY - cameraY + 16;
        int endX = 0, endY = 0;
        // Its length comes from the current weapon's entry in ItemData.aimLength. With length 100
        // and facing 5, a centre at (136, 176) ends at (236, 176).
        int len  = ItemData.aimLength[p.weapons[p.slot]];

        switch (dir) {
            case 0: endX = ox;      endY = oy - len; break;
            case 3: endX = ox;      endY = oy + len; break;
            case 5: endY = oy;      endX = ox + len; break;
            case 6: endY = oy;      endX = ox - len; break;
        }

        backGraphics.getColor();
        backGraphics.setColor(0x00FFFF00); // yellow
        backGraphics.drawLine(ox, oy, endX, endY);
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Internals
    // ─────────────────────────────────────────────────────────────────────────────

    private static Class classForName(String name) {
        // Turns the checked ClassNotFoundException from Class.forName into NoClassDefFoundError,
        // so the constructor can call it inline. The constructor caches the result in runtimeClass
        // and uses it only to open the map list resource.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
