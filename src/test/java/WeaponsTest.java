import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** In a round: the buy menu, money, switching, firing and reloading, dropping and picking up. */
public class WeaponsTest {
    Object player;

    /**
     * Reads through Number so both Integer and Float fields work; a Float is truncated.
     */
    int num(String field) throws Exception {
        return ((Number) Phone.get(player, field)).intValue();
    }

    int at(String array, int slot) throws Exception {
        return ((int[]) Phone.get(player, array))[slot];
    }

    boolean shop() throws Exception {
        return ((Boolean) Phone.get("GameCanvas", "shopOpen")).booleanValue();
    }

    /** Drops the gun in hand and says where it landed, relative to the player. */
    String drop() throws Exception {
        int x = (int) ((Float) Phone.get(player, "posX")).floatValue();
        int y = (int) ((Float) Phone.get(player, "posY")).floatValue();
        Phone.press('*');
        Vector entries = (Vector) Phone.get(Phone.get("GameCanvas", "pickups"), "entries");
        int[] entry = (int[]) entries.lastElement();
        // Entry 0 is the weapon id and entries 1 and 2 its position; "1 32,0" means weapon 1, 32
        // units to the right.
        return entry[0] + " " + (entry[1] - x) + "," + (entry[2] - y);
    }

    /** Moves the shop cursor down from one entry to another on a page of entries 0 to last. */
    static void move(int from, int to, int last) throws Exception {
        // Wraps from last to 0, so 7 to 1 with last 8 takes three presses; to must lie in 0..last
        // or the loop never ends.
        for (int i = from; i != to; i = i == last ? 0 : i + 1) {
            Phone.press('8');
        }
    }

    @Test
    public void buySwitchFireDropAndPickUp() throws Exception {
        Phone.start();
        // a long buy time, set on the settings page's game column
        Phone.press("5868");
        Phone.setting(7, "99");
        Phone.press("425");
        Phone.newGame();
        Phone.press("55");
        player = Phone.get("GameCanvas", "player");
        // Start money is 16000.
        assertEquals(16000, num("money"));
        assertTrue(Phone.shows(0xFFFF00, 0, 300, 30, 320));

        // a USP in freeze time: full clip, its reserve, the price off; the shop closes
        Phone.press("055");
        assertFalse(shop());
        assertEquals(1, at("weapons", 1));
        assertEquals(12, at("clipAmmo", 1));
        assertEquals(24, at("reserveAmmo", 1));
        // The USP costs 500.
        assertEquals(15500, num("money"));
        assertTrue(Phone.shows(0xFFFF00, 180, 296, 240, 320));
        // nothing fires in freeze time
        Phone.hold('5', 600);
        assertEquals(12, at("clipAmmo", 1));
        // every page: Back leads to the main page, Close closes the shop (the cursor keeps its
        // place when the page changes)
        int[] last = {8, 7, 3, 5, 8, 2, 9};
        for (int page = 1; page < 7; page++) {
            // Pages 1 to 5 are main entries 0 to 4; page 6 is entry 7.
            int cursor = page < 6 ? page - 1 : 7;
            for (int close = 0; close < 2; close++) {
                Phone.press('0');
                assertTrue(shop());
                move(0, cursor, 8);
                Phone.press('5');
                assertEquals(page, Phone.num("GameCanvas", "shopPage"));
                // A kept cursor beyond the new page's last entry starts at 0.
                move(cursor > last[page] ? 0 : cursor, last[page] - 1 + close, last[page]);
                Phone.press('5');
                if (close == 0) {
                    assertEquals(0, Phone.num("GameCanvas", "shopPage"));
                    // Back leaves the cursor at last - 1 on the main page; entry 8 there closes
                    // the shop.
                    move(last[page] - 1, 8, 8);
                    Phone.press('5');
                }
                assertFalse(shop());
            }
        }

        // the terrorists' second rifle is the AK-47
        Phone.press("0888522");
        Phone.press('5');
        assertEquals(30, at("weapons", 0));
        assertEquals(0, num("slot"));
        // The AK-47 costs 2500 (15500 - 13000).
        assertEquals(13000, num("money"));
        // primary ammo: 50 for a step, up to the maximum
        Phone.press("08888855");
        assertEquals(90, at("reserveAmmo", 0));
        assertEquals(12950, num("money"));
        Phone.press("5");
        // At the maximum of 90 a further step neither adds ammo nor charges.
        assertEquals(90, at("reserveAmmo", 0));
        assertEquals(12950, num("money"));
        Phone.press("85");
        assertEquals(36, at("reserveAmmo", 1));
        // Secondary ammo: 24 to 36, another 50.
        assertEquals(12900, num("money"));
        Phone.press("885");
        assertFalse(shop());

        // switching: 3 to the USP, 3 to the knife, 1 back; the head frame follows
        Phone.press('3');
        assertEquals(1, num("slot"));
        assertEquals(3, num("frameIndex"));
        Phone.press('3');
        assertEquals(2, num("slot"));
        assertEquals(0, num("frameIndex"));
        assertFalse(Phone.shows(0xFFFF00, 180, 296, 240, 320));
        Phone.press('1');
        assertEquals(1, num("slot"));

        // firing, after freeze time: a round a shot, each with its aim line; then the reload
        Phone.waitFor("GameCanvas", "phase", 4);
        // Firing is blocked until the freeze timer stops.
        while (((Boolean) Phone.call(Phone.get("GameCanvas", "freezeTimer"), "isRunning")).booleanValue()) {
            Thread.sleep(50);
        }
        // (closing the shop with 5 may already have fired the pistol: the rifle it is)
        Phone.press('1');
        Phone.hold('6', 100);
        Phone.display().keyPressed('5');
        assertTrue(Phone.shows(0xFFFF00, 137, 158, 190, 162));
        int clip = at("clipAmmo", 0);
        Thread.sleep(1200);
        // A range, since the number of rounds in 1.2 s depends on timing.
        assertTrue(clip - at("clipAmmo", 0) >= 3 && clip - at("clipAmmo", 0) <= 9);
        while (at("clipAmmo", 0) > 0) {
            Thread.sleep(50);
        }
        Phone.display().keyReleased('5');
        // The reserve is untouched until the reload completes.
        assertEquals(90, at("reserveAmmo", 0));
        Thread.sleep(2800);
        assertEquals(30, at("clipAmmo", 0));
        // The reload moves a full clip of 30 from the reserve of 90.
        assertEquals(60, at("reserveAmmo", 0));
        // the knife never fires
        Phone.press("33");
        Phone.hold('5', 400);
        assertFalse(Phone.drawn(0xFFFF00, 137, 158, 190, 162));

        // dropping in all four directions; walking onto the gun picks it up with ammo
        Phone.call(player, "setPosition", 120.0F, 200.0F);
        Phone.press('1');
        assertEquals("1 32,0", drop());
        assertEquals(0, num("slot"));
        assertEquals(0, at("weapons", 1));
        Phone.holdUntil('6', () -> at("weapons", 1) == 1);
        assertEquals(1, at("weapons", 1));
        assertEquals(1, num("slot"));
        // Picking the gun up brings back its reserve of 24.
        assertEquals(24, at("reserveAmmo", 1));
        // The direction held last decides where the next drop lands, 32 units away.
        Phone.hold('8', 60);
        assertEquals("1 0,32", drop());
        Phone.holdUntil('8', () -> at("weapons", 1) == 1);
        assertEquals(1, at("weapons", 1));
        Phone.hold('4', 60);
        assertEquals("1 -32,0", drop());
        Phone.holdUntil('4', () -> at("weapons", 1) == 1);
        assertEquals(1, at("weapons", 1));
        Phone.hold('2', 60);
        assertEquals("1 0,-32", drop());
        // with the slot full again (a new pistol), the dropped gun stays on the ground
        Phone.call(Phone.get("GameCanvas", "buyTimer"), "setRunning", Boolean.TRUE);
        Phone.press("0585");
        assertEquals(2, at("weapons", 1));
        Phone.hold('2', 500);
        assertEquals(2, at("weapons", 1));
        // The dropped USP is still the only pickup entry.
        assertEquals(1, ((Vector) Phone.get(Phone.get("GameCanvas", "pickups"), "entries")).size());

        // after buy time the shop does not open
        Phone.call(Phone.get("GameCanvas", "buyTimer"), "setRunning", Boolean.FALSE);
        Phone.press('0');
        assertFalse(shop());
        assertEquals("[]", Phone.errors.toString());
    }
}
