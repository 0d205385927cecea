import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The team and class menus, one game each: CT Forces, auto assign and auto select, spectate. */
public class TeamMenuTest {

    /**
     * Returns the 56x56 pixels of the player's marker, found by its markerImage index in the image
     * list.
     */
    static int[] marker(Object player) throws Exception {
        Vector images = (Vector) Phone.get("GameMIDlet", "images");
        Image marker = (Image) images.elementAt(((Integer) Phone.get(player, "markerImage")).intValue());
        int[] pixels = new int[56 * 56];
        marker.getRGB(pixels, 0, 56, 0, 0, 56, 56);
        return pixels;
    }

    /**
     * Waits for both states to settle so the next newGame starts from the menu.
     */
    static void quit() throws Exception {
        Phone.press("#225");
        Phone.waitFor("GameMIDlet", "appState", 1);
        Phone.waitFor("GameCanvas", "state", 0);
    }

    @Test
    public void eachTeamChoiceLeadsIntoTheMap() throws Exception {
        Phone.start();
        Phone.newGame();
        // CT Forces, then the fourth class: the first type-1 point, a CT skin, a blue marker
        Phone.press("85");
        assertEquals(2, Phone.num("GameCanvas", "phase"));
        Phone.press("8885");
        assertEquals(4, Phone.num("GameCanvas", "phase"));
        Object player = Phone.get("GameCanvas", "player");
        assertEquals(544.0F, ((Float) Phone.get(player, "posX")).floatValue(), 0);
        assertEquals(384.0F, ((Float) Phone.get(player, "posY")).floatValue(), 0);
        assertEquals(2, ((Integer) Phone.get(player, "team")).intValue());
        assertTrue(((Integer) Phone.get(player, "headImage")).intValue() >= 0);
        int[] pixels = marker(player);
        // Masking 0xFFFF00 keeps only red and green, so every pixel must be pure blue or black,
        // whatever its alpha.
        for (int i = 0; i < pixels.length; i++) {
            assertEquals(0, pixels[i] & 0xFFFF00);
        }
        quit();

        // auto assign opens the terrorists' page; auto select gives one of their skins
        Phone.newGame();
        assertEquals(0, Phone.num("GameCanvas", "phase"));
        Phone.press("885");
        assertEquals(1, Phone.num("GameCanvas", "phase"));
        Phone.press("88885");
        assertEquals(4, Phone.num("GameCanvas", "phase"));
        player = Phone.get("GameCanvas", "player");
        assertEquals(1, ((Integer) Phone.get(player, "team")).intValue());
        // Auto select puts the terrorist on a point with x 64, not the CT point at 544.
        assertEquals(64.0F, ((Float) Phone.get(player, "posX")).floatValue(), 0);
        assertTrue(((Integer) Phone.get(player, "headImage")).intValue() >= 0);
        quit();

        // spectate: straight into the map on one of the first three type-0 points, not drawn,
        // no HUD, twice the speed, through walls
        Phone.newGame();
        Phone.press("8885");
        assertEquals(4, Phone.num("GameCanvas", "phase"));
        player = Phone.get("GameCanvas", "player");
        assertTrue(((Boolean) Phone.call(player, "isKilled")).booleanValue());
        assertEquals(64.0F, ((Float) Phone.get(player, "posX")).floatValue(), 0);
        float y = ((Float) Phone.get(player, "posY")).floatValue();
        // The three type-0 points share x 64 and differ only in y.
        assertTrue(y == 64.0F || y == 192.0F || y == 320.0F);
        assertEquals(4.0F, ((Float) Phone.get(player, "speed")).floatValue(), 0);
        Phone.call(player, "setPosition", 220.0F, 200.0F);
        // A lambda can only capture an effectively final local, and player is reassigned above.
        Object spectator = player;
        // From x 220 to past 300 the spectator has to cross map walls.
        Phone.holdUntil('6', () -> ((Float) Phone.get(spectator, "posX")).floatValue() > 300);
        assertTrue(((Float) Phone.get(player, "posX")).floatValue() > 300);
        // The top 15 rows and the bottom 20 rows of the 240x320 buffer hold the HUD's yellow.
        assertFalse(Phone.shows(0xFFFF00, 0, 0, 240, 15));
        assertFalse(Phone.shows(0xFFFF00, 0, 300, 240, 320));
        // Light greys from 0xB0B0B0 to 0xFFFFFF must not be drawn in the box around the buffer's
        // centre.
        for (int c = 0xB0; c < 0x100; c++) {
            assertFalse(Phone.drawn(c << 16 | c << 8 | c, 92, 132, 148, 188));
        }
        assertEquals("[]", Phone.errors.toString());
    }
}
