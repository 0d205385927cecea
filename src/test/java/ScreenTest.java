import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The 240x320 buffer scaled to the 176x220 phone screen, plainly or smoothly; pause and resume. */
public class ScreenTest {

    /**
     * Draws the canvas into a 176x220 image and returns its pixels row by row, so screen pixel (x,
     * y) is at index 176 * y + x.
     */
    static int[] paint() throws Exception {
        Image screen = Image.createImage(176, 220);
        Phone.call(Phone.get("GameMIDlet", "canvas"), "paint", screen.getGraphics());
        int[] pixels = new int[176 * 220];
        screen.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    @Test
    public void scalesTheBufferAndPausesTheLoop() throws Exception {
        Phone.start();
        assertEquals(176, Phone.num("GameCanvas", "screenWidth"));
        assertEquals(220, Phone.num("GameCanvas", "screenHeight"));

        // paused: the loop draws nothing and reads no key
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.display().keyPressed('8');
        Thread.sleep(200);
        // This is the live array, so the same reference shows the change after resume.
        int[][] values = (int[][]) Phone.get("GameCanvas", "menuValues");
        assertEquals(0, values[0][0]);

        // left half red, right half blue, last row white
        Graphics g = ((Image) Phone.get("GameCanvas", "backBuffer")).getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 120, 320);
        g.setColor(0x0000FF);
        g.fillRect(120, 0, 120, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 319, 240, 1);
        int[] plain = paint();
        // getRGB returns ARGB, so the mask drops alpha before comparing colours.
        assertEquals(0xFF0000, plain[0] & 0xFFFFFF);
        assertEquals(0x0000FF, plain[175] & 0xFFFFFF);
        // Source column 120, where red meets blue, lands at 120 * 176 / 240 = 88, so column 87 is
        // red and column 88 is blue.
        assertEquals(0xFF0000, plain[176 * 100 + 87] & 0xFFFFFF);
        assertEquals(0x0000FF, plain[176 * 100 + 88] & 0xFFFFFF);
        // Plain scaling samples screen row 219 from about source row 318 (219 * 320 / 220), so the
        // white row 319 never shows.
        assertEquals(0x0000FF, plain[176 * 219 + 175] & 0xFFFFFF);

        Phone.set("GameMIDlet", "smoothResize", Boolean.TRUE);
        int[] smooth = paint();
        assertEquals(0xFF0000, smooth[0] & 0xFFFFFF);
        assertEquals(0x0000FF, smooth[175] & 0xFFFFFF);
        // the column across the edge mixes both colours, the last row takes some white
        int edge = smooth[176 * 100 + 88];
        // Bits 16 to 23 are red and bits 0 to 7 are blue; both must be nonzero.
        assertTrue((edge >> 16 & 0xFF) > 0 && (edge & 0xFF) > 0);
        // Red and blue carry no green, so green here can only come from the white row.
        assertTrue((smooth[176 * 219] >> 8 & 0xFF) > 0);

        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(200);
        assertEquals(1, values[0][0]);
        Phone.display().keyReleased('8');
        assertEquals("[]", Phone.errors.toString());
    }
}
