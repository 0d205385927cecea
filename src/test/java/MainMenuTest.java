import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start: a black splash, the main menu in the bitmap font, its pages, quitting. */
public class MainMenuTest {

    static boolean shows(int color, int x0, int y0, int x1, int y1) throws Exception {
        for (int tries = 0; tries < 20 && !drawn(color, x0, y0, x1, y1); tries++) {
            Thread.sleep(50);
        }
        return drawn(color, x0, y0, x1, y1);
    }

    static boolean drawn(int color, int x0, int y0, int x1, int y1) throws Exception {
        Image buffer = (Image) Phone.get("GameCanvas", "backBuffer");
        int[] pixels = new int[(x1 - x0) * (y1 - y0)];
        buffer.getRGB(pixels, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void splashThenMenuThatMovesOpensAndQuits() throws Exception {
        Phone.start();
        Thread.sleep(100);
        int[][] values = (int[][]) Phone.get("GameCanvas", "menuValues");
        // "new game" is highlighted in yellow, "quit" is grey
        assertTrue(shows(0xFFD800, 15, 217, 100, 234));
        assertFalse(shows(0xFFD800, 15, 291, 100, 308));
        assertTrue(shows(0xC0C0C0, 15, 291, 100, 308));

        Phone.press('2');
        assertEquals(3, values[0][0]);
        assertTrue(shows(0xFFD800, 15, 291, 100, 308));
        Phone.press("88");
        assertEquals(1, values[0][0]);

        // "options" opens page 3; its close mark (value 0) closes it
        Phone.press("85");
        assertEquals(3, Phone.num("GameCanvas", "menuPage"));
        Phone.press('5');
        assertEquals(0, Phone.num("GameCanvas", "menuPage"));

        // quit page: "no" goes back, "yes" ends the MIDlet and its loop
        Phone.press("858");
        assertEquals(4, Phone.num("GameCanvas", "menuPage"));
        assertEquals(1, values[4][0]);
        Phone.press("85");
        assertEquals(0, Phone.num("GameCanvas", "menuPage"));
        assertTrue(Phone.display().getCurrent() != null);
        Phone.press("5");
        assertEquals(4, Phone.num("GameCanvas", "menuPage"));
        Phone.press("25");
        Thread.sleep(300);
        assertFalse(((Boolean) Phone.call(Phone.cls("GameMIDlet"), "isRunning")).booleanValue());
        assertNull(Phone.get("GameMIDlet", "canvas"));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                assertFalse(e.getClassName().equals("GameLoop"));
            }
        }
        assertEquals("[]", Phone.errors.toString());
    }
}
