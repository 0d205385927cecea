import static org.junit.Assert.*;

import org.junit.Test;

/** The start: a black splash, the main menu in the bitmap font, its pages, quitting. */
public class MainMenuTest {

    @Test
    public void splashThenMenuThatMovesOpensAndQuits() throws Exception {
        Phone.start();
        // getRGB gives ARGB, so alpha is masked off and only black RGB counts.
        for (int i = 0; i < Phone.splash.length; i++) {
            assertEquals(0, Phone.splash[i] & 0xFFFFFF);
        }
        // The arrays are changed in place, so this one reference shows each later cursor move.
        int[][] values = (int[][]) Phone.get("GameCanvas", "menuValues");
        // "new game" is highlighted in yellow, "quit" is grey
        assertTrue(Phone.shows(0xFFD800, 15, 217, 100, 234));
        assertFalse(Phone.shows(0xFFD800, 15, 291, 100, 308));
        assertTrue(Phone.shows(0xC0C0C0, 15, 291, 100, 308));

        Phone.press('2');
        assertEquals(3, values[0][0]);
        assertTrue(Phone.shows(0xFFD800, 15, 291, 100, 308));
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
        // Gives the loop thread time to end before its absence is checked.
        Thread.sleep(300);
        assertFalse(((Boolean) Phone.call(Phone.cls("GameMIDlet"), "isRunning")).booleanValue());
        assertNull(Phone.get("GameMIDlet", "canvas"));
        // The loop is over only when no live thread still has a GameLoop frame on its stack.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                assertFalse(e.getClassName().equals("GameLoop"));
            }
        }
        // Phone.errors holds every throwable the emulator logged; empty means no MIDlet thread
        // threw.
        assertEquals("[]", Phone.errors.toString());
    }
}
