import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the MIDlet's own classes inside the emulator. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static Object load(String map, Vector spawns, Vector points, Vector objects) throws Exception {
        return Phone.call(Phone.cls("MapLoader"), "loadLevel", map, spawns, points, objects);
    }

    static int[][][] cells(Object level) throws Exception {
        return (int[][][]) Phone.get(level, "cells");
    }

    static boolean wall(Object level, int x, int y) throws Exception {
        return ((Boolean) Phone.call(level, "hitsWall", x, y, 25, 25)).booleanValue();
    }

    static String points(Vector points) throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < points.size(); i++) {
            text.append(Phone.get(points.elementAt(i), "x")).append(',')
                    .append(Phone.get(points.elementAt(i), "y")).append(' ');
        }
        return text.toString();
    }

    @Test
    public void mapLoaderReadsTilesObjectsAndSpawns() throws Exception {
        Vector spawns = new Vector(), points = new Vector(), objects = new Vector();
        Object yard = load("yard", spawns, points, objects);
        int[][][] cells = cells(yard);
        assertEquals(18, cells.length);
        assertEquals(14, cells[0].length);
        assertEquals(18, ((Integer) Phone.get(yard, "mapWidth")).intValue());
        assertEquals(60, ((Integer) Phone.get(yard, "flagA")).intValue());
        assertNull(Phone.get(yard, "backgroundPath"));
        // tile modes from the table; an index beyond it falls back to tile 0
        assertEquals(1, cells[0][0][3]);
        assertEquals(1, cells[5][7][3]);
        assertEquals(0, cells[3][3][3]);
        assertEquals(0, cells[5][10][0]);
        assertEquals(0, cells[5][10][3]);
        // type 0 and 1 points in pixels
        assertEquals("64,64 96,64 64,128 ", points(spawns));
        assertEquals("480,352 ", points(points));
        // type 11 clears the object marks below 3, a 71 and a 22 stay
        assertEquals(-1, cells[2][2][1]);
        assertEquals(71, cells[6][3][1]);
        assertEquals(22, cells[10][2][1]);
        // a negative number: the image offset of -8, -4
        int[] args = (int[]) Phone.get(objects.elementAt(6), "args");
        assertEquals(-8, args[2]);
        assertEquals(-4, args[3]);

        Object arena = load("arena", new Vector(), new Vector(), objects = new Vector());
        cells = cells(arena);
        // without a type 11 the marks stay; a type 25 with args[6] 1 makes its tile mode 3
        assertEquals(0, cells[2][2][1]);
        assertEquals(3, cells[5][12][3]);
        assertEquals(22, ((Integer) Phone.get(objects.elementAt(5), "type")).intValue());
        assertTrue(((Integer) Phone.get(objects.elementAt(5), "image")).intValue() >= 0);
    }

    @Test
    public void hitsWallOnSolidTilesAnd71() throws Exception {
        Object yard = load("yard", new Vector(), new Vector(), new Vector());
        assertFalse(wall(yard, 100, 101));
        assertTrue(wall(yard, 100, 10));
        // the last column and row are walls too
        assertTrue(wall(yard, 17 * 32 - 20, 100));
        assertTrue(wall(yard, 100, 13 * 32 - 20));
        // a floor tile holding a type 71
        assertTrue(wall(yard, 6 * 32 - 10, 3 * 32));
        assertFalse(wall(yard, 6 * 32 - 30, 3 * 32));
        Object arena = load("arena", new Vector(), new Vector(), new Vector());
        assertTrue(wall(arena, 5 * 32, 12 * 32 - 10));
        assertFalse(wall(arena, 7 * 32, 12 * 32 - 10));
    }
}
