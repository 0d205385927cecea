/*
 * Drives one whole session through the emulator with Phone. It picks the yard map from the main
 * menu's map row and enters each game setting through its text box. It then starts a game and
 * checks those settings took effect, works the in-game menu, quits to the main menu and starts a
 * second game on the arena. Every step reads GameCanvas statics by reflection and depends on the
 * screen and cursor positions the earlier key presses left behind, so the steps only work in this
 * order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Map choice and game settings, the in-game menu, Quit, and a second game on another map. */
public class MenuFlowTest {

    /**
     * Expects the cursor to already be on the map row. '5' opens a List, and the asserts fix its
     * title and its two entries, arena and yard. The index is chosen and SELECT_COMMAND is sent
     * just as the device would send it. The sleep gives the MIDlet time to put its canvas back
     * before assertSame checks it.
     */
    static void chooseMap(int index) throws Exception {
        Phone.press('5');
        List maps = (List) Phone.display().getCurrent();
        assertEquals("Select map", maps.getTitle());
        assertEquals(2, maps.size());
        assertEquals("arena", maps.getString(0));
        assertEquals("yard", maps.getString(1));
        maps.setSelectedIndex(index, true);
        Phone.display().commandAction(List.SELECT_COMMAND, maps);
        Thread.sleep(100);
        assertSame(Phone.get("GameMIDlet", "canvas"), Phone.display().getCurrent());
    }

    /**
     * Returns the GameCanvas static with that name, here a timer object that is then queried by
     * method name.
     */
    static Object timer(String name) throws Exception {
        return Phone.get("GameCanvas", name);
    }

    /**
     * Calls getSeconds on the named timer by reflection and unboxes the result.
     */
    static int seconds(String timer) throws Exception {
        return ((Integer) Phone.call(timer(timer), "getSeconds")).intValue();
    }

    /**
     * Reads mapWidth from the loaded level. It is 18 for yard and 20 for arena, which is how the
     * test tells the maps apart.
     */
    static int mapWidth() throws Exception {
        return ((Integer) Phone.get(Phone.get("GameCanvas", "levelMap"), "mapWidth")).intValue();
    }

    @Test
    public void settingsInGameMenuAndASecondGame() throws Exception {
        Phone.start();
        // the map row: "yard" is chosen and shown
        Phone.press("588");
        chooseMap(1);
        assertEquals("yard", Phone.get("GameCanvas", "mapName"));
        assertTrue(Phone.shows(0xFFD800, 90, 115, 150, 131));

        // the game column: each row's box stores its number
        Phone.press("268");
        // a box left empty keeps the setting and goes back
        Phone.setting(2, "");
        // Still 3 after the empty entry, so the value from before any edit survives.
        assertEquals(3, Phone.num("GameCanvas", "roundTime"));
        // The empty box also hands the display back to the canvas.
        assertSame(Phone.get("GameMIDlet", "canvas"), Phone.display().getCurrent());
        // In row order 2 to 8, values[row - 2] gives roundTime, winLimit, roundLimit, timePerMap,
        // freezeTime, buyTime and startMoney, as the asserts below confirm.
        String[] values = {"2", "5", "7", "9", "1", "5", "800"};
        // Phone.setting walks down row - 1 steps and back up the same number, so each call starts
        // and ends on the column's tab.
        for (int row = 2; row <= 8; row++) {
            Phone.setting(row, values[row - 2]);
        }
        assertEquals(2, Phone.num("GameCanvas", "roundTime"));
        assertEquals(5, Phone.num("GameCanvas", "winLimit"));
        assertEquals(7, Phone.num("GameCanvas", "roundLimit"));
        assertEquals(9, Phone.num("GameCanvas", "timePerMap"));
        assertEquals(1, Phone.num("GameCanvas", "freezeTime"));
        assertEquals(5, Phone.num("GameCanvas", "buyTime"));
        assertEquals(800, Phone.num("GameCanvas", "startMoney"));
        assertFalse(Phone.shows(0xFFD800, 165, 250, 215, 265));
        // Seven rows down reach the area checked above, which only then shows the highlight; the
        // seven ups return the cursor to the tab.
        Phone.press("8888888");
        assertTrue(Phone.shows(0xFFD800, 165, 250, 215, 265));
        Phone.press("2222222");

        // the next game uses them, on the chosen map
        Phone.press("4885");
        // appState 3 is the team menu and loadStep 5 is the last loading step, the same pair
        // Phone.newGame waits for.
        Phone.waitFor("GameMIDlet", "appState", 3);
        Phone.waitFor("GameCanvas", "loadStep", 5);
        assertEquals(18, mapWidth());
        // A roundTime of 2 shows as 121 seconds while the round timer is still stopped in the team
        // menu.
        assertEquals(121, seconds("roundTimer"));
        Phone.press("55");
        Object player = Phone.get("GameCanvas", "player");
        // 800 is the startMoney typed into row 8.
        assertEquals(800, ((Integer) Phone.get(player, "money")).intValue());
        // freezeTime 1 and buyTime 5 are checked with a margin because both timers are already
        // running when they are read.
        assertTrue(seconds("freezeTimer") <= 2);
        assertTrue(seconds("buyTimer") <= 6 && seconds("buyTimer") > 3);
        // an entity with args[9] 3 is not drawn
        Phone.call(player, "setPosition", 300.0F, 320.0F);
        assertFalse(Phone.shows(0xC88C28, 188, 144, 220, 176));
        // Back on the first spawn point, so the posX checks below can compare against 64.
        Phone.call(player, "setPosition", 64.0F, 64.0F);
        Phone.press("055");
        // Slot 1 holds id 1, the USP.
        assertEquals(1, ((int[]) Phone.get(player, "weapons"))[1]);
        // Waits for the freeze to end so walking can work later; the round timer runs from then
        // on.
        while (((Boolean) Phone.call(timer("freezeTimer"), "isRunning")).booleanValue()) {
            Thread.sleep(50);
        }
        assertTrue(seconds("roundTimer") <= 121);

        // the in-game menu: # opens it, 2 and 8 wrap; while open nothing moves or fires
        Phone.press('#');
        assertTrue(((Boolean) Phone.get("GameCanvas", "menuOpen")).booleanValue());
        Phone.press('2');
        // From 0, '2' wraps to 7, so the menu has entries 0 to 7; '8' wraps back to 0.
        assertEquals(7, Phone.num("GameCanvas", "escCursor"));
        Phone.press('8');
        assertEquals(0, Phone.num("GameCanvas", "escCursor"));
        Phone.hold('6', 300);
        Phone.hold('5', 600);
        // Holding right for 300 ms with the menu open leaves posX at 64.
        assertEquals(64.0F, ((Float) Phone.get(player, "posX")).floatValue(), 0);
        // Holding fire for 600 ms leaves the USP clip at its full 12.
        assertEquals(12, ((int[]) Phone.get(player, "clipAmmo"))[1]);
        // '2' wraps the cursor to entry 7 and '5' picks it, closing the menu. The cursor stays on
        // 7, so the "#25" below lands on entry 6.
        Phone.press("25");
        assertFalse(((Boolean) Phone.get("GameCanvas", "menuOpen")).booleanValue());
        Phone.hold('6', 300);
        assertTrue(((Float) Phone.get(player, "posX")).floatValue() > 64.0F);
        // Quit (the cursor is still on Close): the main menu
        Phone.press("#25");
        // appState 1 and state 0 mark the main menu.
        Phone.waitFor("GameMIDlet", "appState", 1);
        Phone.waitFor("GameCanvas", "state", 0);

        // a second game, on the arena now
        Phone.press("588");
        chooseMap(0);
        Phone.press("85");
        Phone.waitFor("GameMIDlet", "appState", 3);
        Phone.waitFor("GameCanvas", "loadStep", 5);
        // Phase 0 with the menu closed: nothing from the quit carries into the new game.
        assertEquals(0, Phone.num("GameCanvas", "phase"));
        assertFalse(((Boolean) Phone.get("GameCanvas", "menuOpen")).booleanValue());
        assertEquals(20, mapWidth());
        Phone.press("55");
        // Choosing team and class moves the phase from 0 to 4, as in RoundTest.
        assertEquals(4, Phone.num("GameCanvas", "phase"));
        // Read again instead of reusing the first game's reference.
        player = Phone.get("GameCanvas", "player");
        assertEquals(64.0F, ((Float) Phone.get(player, "posX")).floatValue(), 0);
        // The start money set earlier still applies in the second game.
        assertEquals(800, ((Integer) Phone.get(player, "money")).intValue());
        assertEquals("[]", Phone.errors.toString());
    }
}
