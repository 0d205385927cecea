import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** New game on the default map: loading, team menu, a terrorist class, freeze time, walking. */
public class RoundTest {

    static float x(Object player) throws Exception {
        return ((Float) Phone.get(player, "posX")).floatValue();
    }

    static float y(Object player) throws Exception {
        return ((Float) Phone.get(player, "posY")).floatValue();
    }

    static int facing(Object player) throws Exception {
        return ((Integer) Phone.get(player, "facing")).intValue();
    }

    static boolean running(String timer) throws Exception {
        return ((Boolean) Phone.call(Phone.get("GameCanvas", timer), "isRunning")).booleanValue();
    }

    @Test
    public void loadsTeamMenuClassThenWalks() throws Exception {
        Phone.start();
        Phone.press("5888");
        // the loading bar grows one step a frame
        Phone.display().keyPressed('5');
        StringBuffer steps = new StringBuffer();
        // No timeout: this ends only when loadStep reaches 5.
        for (int last = -2; last < 5; Thread.sleep(1)) {
            int step = Phone.num("GameCanvas", "loadStep");
            if (step != last) {
                steps.append(step).append(' ');
                last = step;
            }
        }
        Phone.display().keyReleased('5');
        assertEquals("-1 0 1 2 3 4 5 ", steps.toString());

        // the team menu over the status image, "1 Terrorists Forces" highlighted
        Phone.waitFor("GameMIDlet", "appState", 3);
        assertEquals(0, Phone.num("GameCanvas", "phase"));
        assertTrue(Phone.shows(0x202830, 0, 0, 20, 20));
        assertTrue(Phone.shows(0xFFD800, 24, 80, 120, 95));
        assertFalse(running("roundTimer"));

        // Terrorists, then the first class: the first type-0 point, a t skin, a red marker
        Phone.press("55");
        assertEquals(4, Phone.num("GameCanvas", "phase"));
        Object player = Phone.get("GameCanvas", "player");
        // 64, 64 is the first type-0 spawn point in pixels (tile 2, 2).
        assertEquals(64.0F, x(player), 0);
        assertEquals(64.0F, y(player), 0);
        assertEquals(1, ((Integer) Phone.get(player, "team")).intValue());
        Vector images = (Vector) Phone.get("GameMIDlet", "images");
        Image marker = (Image) images.elementAt(((Integer) Phone.get(player, "markerImage")).intValue());
        int[] pixels = new int[56 * 56];
        marker.getRGB(pixels, 0, 56, 0, 0, 56, 56);
        int red = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Every visible pixel of the marker must have zero green and blue, and at least one
            // must be visible.
            if ((pixels[i] >>> 24) > 0) {
                assertEquals(0, pixels[i] & 0xFFFF);
                red++;
            }
        }
        assertTrue(red > 0);
        assertTrue(running("freezeTimer") && running("buyTimer") && running("mapTimer"));

        // freeze time: the red countdown at the bottom, and no walking
        assertTrue(Phone.shows(0xFF0000, 90, 300, 150, 320));
        // During freeze time holding right must not move the player.
        Phone.hold('6', 500);
        assertEquals(64.0F, x(player), 0);
        while (running("freezeTimer")) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertTrue(running("roundTimer"));
        // the HUD: round time, health, the weapon's name
        assertTrue(Phone.shows(0xFFFF00, 90, 300, 150, 320));
        assertTrue(Phone.shows(0xFFFF00, 0, 305, 30, 320));
        assertTrue(Phone.shows(0xFFFF00, 100, 0, 140, 15));

        // walking right: turned right, the legs animate, the camera keeps the player centred
        Object legs = Phone.get(player, "legAnimator");
        Phone.display().keyPressed('6');
        int frames = 0;
        // At least 20 samples 40 ms apart, and up to 100 until x passes 100; each leg frame seen
        // sets one bit.
        for (int i = 0; i < 20 || x(player) <= 100 && i < 100; i++, Thread.sleep(40)) {
            frames |= 1 << ((Integer) Phone.get(legs, "frame")).intValue();
        }
        Phone.display().keyReleased('6');
        Thread.sleep(100);
        assertTrue(x(player) > 100);
        // Facing values the test relies on: right 5, down 3, left 6, up 0.
        assertEquals(5, facing(player));
        assertTrue(Integer.bitCount(frames) > 2);
        // On the 240 by 320 screen the centre is 120, 160; minus 16 each gives 104 and 144.
        assertEquals((int) x(player) - 104, Phone.num("GameCanvas", "cameraX"));
        assertEquals((int) y(player) - 144, Phone.num("GameCanvas", "cameraY"));
        Phone.hold('8', 200);
        assertEquals(3, facing(player));
        Phone.hold('4', 200);
        assertEquals(6, facing(player));
        // up into the top wall: stopped short of it
        Phone.hold('2', 2000);
        assertEquals(0, facing(player));
        assertTrue(y(player) >= 27 && y(player) < 32);

        // the map as drawn: wall and floor tiles, the sign (type 28) and the crate (type 22)
        Phone.call(player, "setPosition", 300.0F, 260.0F);
        assertTrue(Phone.shows(0x46321E, 0, 0, 240, 320));
        assertTrue(Phone.shows(0x6E6E64, 0, 0, 240, 320));
        assertTrue(Phone.shows(0xDCDC3C, 156, 204, 188, 236));
        Phone.call(player, "setPosition", 150.0F, 150.0F);
        Image buffer = (Image) Phone.get("GameCanvas", "backBuffer");
        pixels = new int[40 * 30];
        int crate = 0;
        for (int tries = 0; tries < 50 && crate <= 100; tries++, Thread.sleep(20)) {
            buffer.getRGB(pixels, 0, 40, 112, 90, 40, 30);
            crate = 0;
            for (int i = 0; i < pixels.length; i++) {
                // A pixel counts toward the crate when its red exceeds its green by more than 25;
                // up to 50 tries 20 ms apart until more than 100 count.
                if ((pixels[i] >> 16 & 0xFF) - (pixels[i] >> 8 & 0xFF) > 25) {
                    crate++;
                }
            }
        }
        assertTrue(crate > 100);
        assertEquals("[]", Phone.errors.toString());
    }
}
