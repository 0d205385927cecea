/*
 * Checks the game's rules directly, calling classes loaded by the MIDlet's own class loader inside
 * the running emulator. It covers map loading and wall tests, buying, reloading, firing, slot
 * stepping, pickups, sorting, config tokens, the bitmap font, and the image operations that work
 * on GameMIDlet's images Vector. The emulator starts once for the whole class. Each test makes its
 * own GameState or image, but all tests share the GameCanvas statics, such as freezeTimer, and the
 * images Vector, which only grows.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules the jobs rest on, run on the MIDlet's own classes inside the emulator. */
public class RulesTest {

    /**
     * Runs once for the class. It calls initState(3) on GameCanvas and installs a zero-second
     * freeze timer so the rule tests can fire at once.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.call(Phone.cls("GameCanvas"), "initState", 3);
        freeze(0);
    }

    /**
     * Replaces the static freezeTimer with a new CountdownTimer, built through its int
     * constructor. The firing test uses 5 to block shots and 0 to allow them again.
     */
    static void freeze(int seconds) throws Exception {
        Phone.set("GameCanvas", "freezeTimer",
                Phone.cls("CountdownTimer").getConstructor(int.class).newInstance(seconds));
    }

    /**
     * A fresh GameState from its no-argument constructor, so no player state carries between
     * tests.
     */
    static Object player() throws Exception {
        return Phone.cls("GameState").newInstance();
    }

    /**
     * One element of an int array field, e.g. weapons[1] for the secondary slot.
     */
    static int at(Object player, String array, int slot) throws Exception {
        return ((int[]) Phone.get(player, array))[slot];
    }

    static int num(Object player, String field) throws Exception {
        return ((Number) Phone.get(player, field)).intValue();
    }

    /**
     * Writes an instance field by reflection, private ones included; the value is passed boxed.
     */
    static void set(Object o, String field, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Static MapLoader.loadLevel, which fills the three Vectors it is given in this order: T
     * spawns, CT spawns, then objects.
     */
    static Object load(String map, Vector tSpawns, Vector ctSpawns, Vector objects) throws Exception {
        return Phone.call(Phone.cls("MapLoader"), "loadLevel", map, tSpawns, ctSpawns, objects);
    }

    /**
     * The first index runs along the width (18 for yard), the second down 14 rows. In the last
     * index, 0 is the tile, 1 the object mark and 3 the tile mode, going by the asserts below.
     */
    static int[][][] cells(Object level) throws Exception {
        return (int[][][]) Phone.get(level, "cells");
    }

    /**
     * hitsWall for a 25 by 25 box at the given pixel.
     */
    static boolean wall(Object level, int x, int y) throws Exception {
        return ((Boolean) Phone.call(level, "hitsWall", x, y, 25, 25)).booleanValue();
    }

    /**
     * Spawn points as "x,y " pairs in Vector order, so one string compare checks both the order
     * and the coordinates.
     */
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
        Vector tSpawns = new Vector(), ctSpawns = new Vector(), objects = new Vector();
        Object yard = load("yard", tSpawns, ctSpawns, objects);
        int[][][] cells = cells(yard);
        assertEquals(18, cells.length);
        assertEquals(14, cells[0].length);
        assertEquals(18, ((Integer) Phone.get(yard, "mapWidth")).intValue());
        assertEquals(60, ((Integer) Phone.get(yard, "backgroundRed")).intValue());
        assertNull(Phone.get(yard, "backgroundPath"));
        // tile modes from the table; an index beyond it falls back to tile 0
        assertEquals(1, cells[0][0][3]);
        assertEquals(1, cells[5][7][3]);
        assertEquals(0, cells[3][3][3]);
        // The tile index here lies past the table, so the cell falls back to tile 0 with mode 0.
        assertEquals(0, cells[5][10][0]);
        assertEquals(0, cells[5][10][3]);
        // type 0 (T) and 1 (CT) spawn points in pixels
        assertEquals("64,64 96,64 64,128 ", points(tSpawns));
        assertEquals("480,352 ", points(ctSpawns));
        // type 11 clears the object marks below 3, a 71 and a 22 stay
        assertEquals(-1, cells[2][2][1]);
        assertEquals(71, cells[6][3][1]);
        assertEquals(22, cells[10][2][1]);
        // a negative number: the image offset of -8, -4
        int[] args = (int[]) Phone.get(objects.elementAt(6), "args");
        // A negative number in the map file becomes the image offset -8, -4.
        assertEquals(-8, args[2]);
        assertEquals(-4, args[3]);

        // A new objects Vector, so the arena's objects are counted from 0 again.
        Object arena = load("arena", new Vector(), new Vector(), objects = new Vector());
        cells = cells(arena);
        // without a type 11 the marks stay; a type 25 with args[6] 1 makes its tile mode 3
        assertEquals(0, cells[2][2][1]);
        // The type 25 object here has args[6] set to 1, so its tile takes mode 3.
        assertEquals(3, cells[5][12][3]);
        assertEquals(22, ((Integer) Phone.get(objects.elementAt(5), "type")).intValue());
        // The crate got an image index, so its image loaded.
        assertTrue(((Integer) Phone.get(objects.elementAt(5), "image")).intValue() >= 0);
    }

    @Test
    public void hitsWallOnSolidTilesAnd71() throws Exception {
        Object yard = load("yard", new Vector(), new Vector(), new Vector());
        // 100,101 is open floor; at 100,10 the box reaches the wall row at the top.
        assertFalse(wall(yard, 100, 101));
        assertTrue(wall(yard, 100, 10));
        // the last column and row are walls too
        assertTrue(wall(yard, 17 * 32 - 20, 100));
        assertTrue(wall(yard, 100, 13 * 32 - 20));
        // a floor tile holding a type 71
        assertTrue(wall(yard, 6 * 32 - 10, 3 * 32));
        assertFalse(wall(yard, 6 * 32 - 30, 3 * 32));
        Object arena = load("arena", new Vector(), new Vector(), new Vector());
        // Column 5, row 12 is the mode-3 tile checked in the loader test; column 7 on the same row
        // is not.
        assertTrue(wall(arena, 5 * 32, 12 * 32 - 10));
        assertFalse(wall(arena, 7 * 32, 12 * 32 - 10));
    }

    @Test
    public void buyPaysAndFillsTheSlotOrRefuses() throws Exception {
        Object p = player();
        set(p, "money", 600);
        // The USP costs 500, so 600 becomes 100. Its slotType 2 puts it in slot index 1 with a
        // 12-round clip and 24 in reserve.
        Phone.call(p, "buy", 1);
        assertEquals(1, num(p, "slot"));
        assertEquals(1, at(p, "weapons", 1));
        assertEquals(12, at(p, "clipAmmo", 1));
        assertEquals(24, at(p, "reserveAmmo", 1));
        assertEquals(100, num(p, "money"));
        // too little money
        Phone.call(p, "buy", 2);
        assertEquals(1, at(p, "weapons", 1));
        assertEquals(100, num(p, "money"));
        // a spectator buys nothing
        set(p, "money", 16000);
        // Once killed, the player can't buy the AK-47 (2500) even with 16000 to spend.
        Phone.call(p, "kill");
        Phone.call(p, "buy", 30);
        assertEquals(0, at(p, "weapons", 0));
        assertEquals(16000, num(p, "money"));
    }

    @Test
    public void updateReloadSetsSpeedAndReloadsAfterItsTime() throws Exception {
        Object p = player();
        Phone.call(p, "updateReload");
        // Holding only the knife gives a speed of 2.2, which is 2.0 plus the knife's 0.2 bonus.
        // With the USP (bonus 0.0) it drops to 2.0.
        assertEquals(2.2F, ((Float) Phone.get(p, "currentSpeed")).floatValue(), 0.001F);
        Phone.call(p, "buy", 1);
        int[] clip = (int[]) Phone.get(p, "clipAmmo");
        int[] reserve = (int[]) Phone.get(p, "reserveAmmo");
        clip[1] = 0;
        // An empty clip starts a reload, but nothing moves until reloadEndTime has passed.
        Phone.call(p, "updateReload");
        assertEquals(0, clip[1]);
        assertEquals(2.0F, ((Float) Phone.get(p, "currentSpeed")).floatValue(), 0.001F);
        set(p, "reloadEndTime", 0L);
        Phone.call(p, "updateReload");
        assertEquals(12, clip[1]);
        assertEquals(12, reserve[1]);
        // less in reserve than a clip: all of it
        clip[1] = 0;
        // With only 5 in reserve against a 12-round clip, all 5 move and the reserve ends at 0.
        reserve[1] = 5;
        Phone.call(p, "updateReload");
        set(p, "reloadEndTime", 0L);
        Phone.call(p, "updateReload");
        assertEquals(5, clip[1]);
        assertEquals(0, reserve[1]);
    }

    @Test
    public void firesAfterTheDelayWithAGunAndAmmoOnly() throws Exception {
        Object p = player();
        // the knife
        Phone.call(p, "fire");
        // A new player holds only the knife, and firing it sets no fire timer.
        assertFalse(((Boolean) Phone.get(p, "fireTimerSet")).booleanValue());
        Phone.call(p, "buy", 1);
        int[] clip = (int[]) Phone.get(p, "clipAmmo");
        // The first call only arms the delay, so the clip stays at 12. Setting shotReadyAt to 0
        // lets the next call shoot, leaving 11.
        Phone.call(p, "fire");
        assertEquals(12, clip[1]);
        set(p, "shotReadyAt", 0L);
        Phone.call(p, "fire");
        assertEquals(11, clip[1]);
        // freeze time left, or an empty clip: no shot
        Phone.call(p, "fire");
        set(p, "shotReadyAt", 0L);
        // Five seconds of freeze left blocks the shot even though shotReadyAt is 0.
        freeze(5);
        Phone.call(p, "fire");
        assertEquals(11, clip[1]);
        // Back to 0 because freezeTimer is a shared static that other tests fire under.
        freeze(0);
        clip[1] = 0;
        Phone.call(p, "fire");
        // An empty clip stays at 0 instead of going negative.
        assertEquals(0, clip[1]);
    }

    @Test
    public void slotsStepOnlyToHeldItems() throws Exception {
        Object p = player();
        // With only the knife in slot 2, both steps stay on 2.
        Phone.call(p, "nextSlot");
        assertEquals(2, num(p, "slot"));
        Phone.call(p, "previousSlot");
        assertEquals(2, num(p, "slot"));
        Phone.call(p, "buy", 30);
        Phone.call(p, "nextSlot");
        // With the AK-47 in slot 0, nextSlot wraps from 2 to 0 and frameIndex becomes 4.
        // previousSlot from 0 stays on 0.
        assertEquals(0, num(p, "slot"));
        assertEquals(4, num(p, "frameIndex"));
        Phone.call(p, "previousSlot");
        assertEquals(0, num(p, "slot"));
        Phone.call(p, "buy", 1);
        // Buying the USP leaves the player on slot 1, and previousSlot then steps to 0; two
        // nextSlot calls reach the knife at 2, where frameIndex is 0.
        Phone.call(p, "previousSlot");
        assertEquals(0, num(p, "slot"));
        Phone.call(p, "nextSlot");
        Phone.call(p, "nextSlot");
        assertEquals(2, num(p, "slot"));
        assertEquals(0, num(p, "frameIndex"));
    }

    @Test
    public void collectNearbyPicksUpIntoEmptySlotsOnly() throws Exception {
        Object p = player();
        // The AK-47 and USP lie within 20 pixels of 100,100 in both directions, while the Glock at
        // 300,300 is far off. The two near guns fill empty slots with their ammoCount in reserve
        // (60 and 24), and the far one stays as the only pickup left.
        Phone.call(p, "setPosition", 100.0F, 100.0F);
        Object ground = Phone.cls("PickupList").newInstance();
        Phone.call(ground, "add", 30, 105, 110);
        Phone.call(ground, "add", 1, 120, 120);
        Phone.call(ground, "add", 2, 300, 300);
        Phone.call(ground, "collectNearby", p);
        assertEquals(30, at(p, "weapons", 0));
        assertEquals(60, at(p, "reserveAmmo", 0));
        assertEquals(1, at(p, "weapons", 1));
        assertEquals(24, at(p, "reserveAmmo", 1));
        assertEquals("USP", ((String[]) Phone.get(p, "slotNames"))[1]);
        assertEquals(1, num(p, "slot"));
        assertEquals(1, num(ground, "count"));
        // a full slot leaves the gun on the ground
        Phone.call(ground, "add", 4, 100, 100);
        Phone.call(ground, "collectNearby", p);
        assertEquals(1, at(p, "weapons", 1));
        assertEquals(2, num(ground, "count"));
    }

    @Test
    public void quickSortIgnoresCase() throws Exception {
        String[] names = {"yard", "b", "Arena", "c"};
        // The last argument is the index of the last element, 3 for four names. Case is ignored,
        // so "Arena" sorts before "b".
        Phone.call(Phone.cls("GameMIDlet"), "quickSort", names, 0, 3);
        assertEquals("Arena b c yard", names[0] + " " + names[1] + " " + names[2] + " " + names[3]);
    }

    @Test
    public void configTokensEndAtLineBreaks() throws Exception {
        // Both CR and LF end a token, and the CRLF pair yields no empty token between "35" and
        // "1".
        java.io.InputStream config = new java.io.ByteArrayInputStream("35\r\n1\n".getBytes());
        assertEquals("35", Phone.call(Phone.cls("GameMIDlet"), "readToken", config));
        assertEquals("1", Phone.call(Phone.cls("GameMIDlet"), "readToken", config));
    }

    @Test
    public void fontRowThatDoesNotFitGoesToTheNextPage() throws Exception {
        // two 16x20 pages, red and blue, rows 15 high: the second 16-pixel glyph has no room
        // below the first and is cut from the blue page
        Object font = Phone.cls("BitmapFont").getConstructor(String.class).newInstance("/rows.fnt");
        // One page in size. Anchor 20 is TOP | LEFT (16 + 4) in MIDP, so the glyph's top left
        // corner lands at 0,0 and pixel 8,10 lies inside it.
        Image image = Image.createImage(16, 20);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0);
        Phone.call(font, "draw", g, "B", 0, 0, 20);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 8, 10, 1, 1);
        assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
    }

    /**
     * Appends an RGB image with alpha to GameMIDlet's shared images and returns its index, the id
     * the image operations take.
     */
    static int image(int w, int h, int... argb) throws Exception {
        Vector images = (Vector) Phone.get("GameMIDlet", "images");
        images.addElement(Image.createRGBImage(argb, w, h, true));
        return images.size() - 1;
    }

    static int[] pixels(int id) throws Exception {
        Image image = (Image) ((Vector) Phone.get("GameMIDlet", "images")).elementAt(id);
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    /**
     * Lower-case hex with no leading zeros, so a clear pixel prints as "0".
     */
    static String hex(int[] argb) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < argb.length; i++) {
            text.append(Integer.toHexString(argb[i])).append(' ');
        }
        return text.toString().trim();
    }

    static int[] fill(int n, int argb) {
        int[] pixels = new int[n];
        java.util.Arrays.fill(pixels, argb);
        return pixels;
    }

    /**
     * Calls a static GameMIDlet method by name. Phone.call matches on name and argument count
     * only, so it uses the first declared method with that count.
     */
    static Object gfx(String op, Object... args) throws Exception {
        return Phone.call(Phone.cls("GameMIDlet"), op, args);
    }

    @Test
    public void colorImageTakesTheHueAndKeepsLightAndAlpha() throws Exception {
        int id = image(4, 1, 0xFF808080, 0x40FFFFFF, 0xFF0000FF, 0x00000000);
        // Red hue on each pixel: grey 0x80 turns into 0x7F red, white at alpha 0x40 keeps that
        // alpha, and the clear pixel stays 0.
        gfx("colorImage", id, 255, 0, 0);
        assertEquals("ff7f0000 40ff0000 ffff0000 0", hex(pixels(id)));
        // drawn over blue: the half-transparent pixel shows red over it
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(100);
        try {
            javax.microedition.lcdui.Graphics g = (javax.microedition.lcdui.Graphics) Phone.get("GameCanvas", "backGraphics");
            g.setColor(0x0000FF);
            g.fillRect(0, 0, 4, 1);
            gfx("drawImage", id, 0, 0);
            int[] drawn = new int[4];
            ((Image) Phone.get("GameCanvas", "backBuffer")).getRGB(drawn, 0, 4, 0, 0, 4, 1);
            // Opaque pixels cover the blue. The quarter-alpha one mixes some red into mostly blue,
            // and the clear one leaves blue.
            assertEquals(0x7F0000, drawn[0] & 0xFFFFFF);
            assertTrue((drawn[1] >> 16 & 0xFF) > 0x30 && (drawn[1] & 0xFF) > 0x90);
            assertEquals(0xFF0000, drawn[2] & 0xFFFFFF);
            assertEquals(0x0000FF, drawn[3] & 0xFFFFFF);
        } finally {
            MIDletBridge.getMIDletAccess().startApp();
        }
    }

    @Test
    public void hsbAndRgbConvertBothWays() throws Exception {
        String[] expected = {"120 100 100", "240 100 100", "329 100 100", "300 0 50"};
        int[][] rgb = {{0, 255, 0}, {0, 0, 255}, {255, 0, 128}, {128, 128, 128}};
        for (int i = 0; i < rgb.length; i++) {
            for (int ints = 0; ints < 2; ints++) {
                // The flag passed last changes only the grey case: its hue reads 300 in one form
                // and 0 in the other, while the saturation 0 and brightness 50 match.
                Object hsb = gfx("RGBtoHSB", rgb[i][0], rgb[i][1], rgb[i][2], ints == 0);
                String text = Phone.get(hsb, "x") + " " + Phone.get(hsb, "y") + " " + Phone.get(hsb, "z");
                assertEquals(i == 3 && ints == 1 ? "0 0 50" : expected[i], text);
            }
        }
        // Collision's private three-int constructor builds the HSB triple that HSBtoRGB takes, the
        // same x, y, z shape RGBtoHSB returns.
        java.lang.reflect.Constructor make = Phone.cls("Collision").getDeclaredConstructor(int.class, int.class, int.class);
        make.setAccessible(true);
        assertEquals(0x00FF00, gfx("HSBtoRGB", make.newInstance(120, 100, 100)));
        assertEquals(0x0000FF, gfx("HSBtoRGB", make.newInstance(240, 100, 100)));
        assertEquals(0xFF007F, gfx("HSBtoRGB", make.newInstance(330, 100, 100)));
        assertEquals(0x7F7F7F, gfx("HSBtoRGB", make.newInstance(200, 0, 50)));
        // Brightness 0 gives black whatever the hue and saturation.
        assertEquals(0, gfx("HSBtoRGB", make.newInstance(200, 100, 0)));
    }

    @Test
    public void resizeRotateAndTheirBounds() throws Exception {
        int a = 0xFF000001, b = 0xFF000002, c = 0xFF000003, d = 0xFF000004;
        int id = image(2, 2, a, b, c, d);
        // Doubling 2x2 to 4x4 turns each pixel into a 2x2 block: index 5 (row 1, column 1) is
        // still a, 2 is b, 15 is d. Shrinking to 2x1 keeps the top row a, b.
        gfx("resizeImage", id, 4, 4);
        int[] big = pixels(id);
        assertEquals(a, big[0]);
        assertEquals(a, big[5]);
        assertEquals(b, big[2]);
        assertEquals(d, big[15]);
        gfx("resizeImage", id, 2, 1);
        assertEquals(hex(new int[] {a, b}), hex(pixels(id)));

        id = image(10, 20, fill(200, a));
        // A 90-degree turn swaps 10x20 into 20x10.
        gfx("rotateImage", id, 90);
        assertEquals(20, gfx("imageWidth", id));
        assertEquals(10, gfx("imageHeight", id));
        id = image(48, 24, fill(48 * 24, a));
        // At 30 degrees, 48 cos 30 + 24 sin 30 = 41.6 + 12 = 53.6 gives width 53, and 48 sin 30 +
        // 24 cos 30 = 24 + 20.8 = 44.8 gives height 44. The corner is clear and the centre (26,
        // 22) is opaque.
        gfx("rotateImage", id, -30);
        assertEquals(53, gfx("imageWidth", id));
        assertEquals(44, gfx("imageHeight", id));
        int[] turned = pixels(id);
        assertEquals(0, turned[0]);
        assertEquals(a, turned[22 * 53 + 26]);
        // no turn: the same pixels, but for the last row, which stays clear
        id = image(4, 4, fill(16, b));
        gfx("rotateImage", id, 0);
        int[] same = pixels(id);
        // Index 11 is row 2, column 3, which keeps b; index 12 starts row 3, which is clear.
        assertEquals(b, same[11]);
        assertEquals(0, same[12]);
    }

    @Test
    public void maskAlphaChannelsAndMaskBlend() throws Exception {
        int[] argb = fill(20, 0xFF00FF00);
        argb[0] = 0xFFFF00FF;
        argb[19] = 0x80FF00FF;
        int id = image(20, 1, argb);
        // Magenta pixels are cleared whatever their alpha, the 0x80 one included, while green is
        // untouched.
        gfx("maskImage", id, 255, 0, 255);
        int[] masked = pixels(id);
        assertEquals(0, masked[0]);
        assertEquals(0, masked[19]);
        assertEquals(0xFF00FF00, masked[10]);

        argb = fill(20, 0xFF112233);
        argb[0] = 0x40112233;
        id = image(20, 1, argb);
        // The opaque pixel drops to alpha 0x80, but the 0x40 pixel keeps 0x40.
        gfx("alphaImage", id, 0x80);
        assertEquals(0x40112233, pixels(id)[0]);
        assertEquals(0x80112233, pixels(id)[19]);

        id = image(20, 1, fill(20, 0xFF123456));
        // A 1 keeps that channel and a 0 clears it: 1,0,0 leaves red 0x12, and 0,0,1 leaves blue
        // 0x56; alpha stays 0xFF.
        gfx("removeChannelsImage", id, 1, 0, 0);
        assertEquals(0xFF120000, pixels(id)[0]);
        assertEquals(0xFF120000, pixels(id)[19]);
        id = image(20, 1, fill(20, 0xFF123456));
        gfx("removeChannelsImage", id, 0, 0, 1);
        assertEquals(0xFF000056, pixels(id)[7]);

        argb = fill(20, 0x7E123456);
        argb[3] = 0x7F123456;
        id = image(20, 1, argb);
        // A pixel with alpha 0x7E is cleared to 0, and one with 0x7F is kept as it was.
        gfx("maskBlendImage", id);
        assertEquals(0, pixels(id)[0]);
        assertEquals(0x7F123456, pixels(id)[3]);
    }

    @Test
    public void blendAddsByAlphaOrMultiplies() throws Exception {
        int[] src = {0x80C80000, 0xFFFFFFFF};
        int[] dst = {0x00000010, 0x00F0F0F0};
        // Mode 3 adds the source scaled by its alpha: 0xC8 red at alpha 0x80 adds about 200 * 128
        // / 255 = 100 (0x64) to the red, and the 0x10 blue stays. White at full alpha saturates at
        // 0xFF. The numbers after the arrays are the destination and source sizes, then the offset
        // 0, 0.
        gfx("blend", 3, src, dst, 2, 1, 2, 1, 0, 0);
        assertEquals(0x640010, dst[0]);
        assertEquals(0xFFFFFF, dst[1]);
        src = new int[] {0xFF808080, 0xFF000000};
        dst = new int[] {0xFF4080FF, 0xFF123456, 0xFF654321};
        // Mode 4 multiplies each channel by the source's over 255: 0x40, 0x80 and 0xFF times 0x80
        // give 0x20, 0x40 and 0x80, and black gives 0. The alpha in the result is 0.
        gfx("blend", 4, src, dst, 3, 1, 2, 1, 0, 0);
        assertEquals(0x204080, dst[0]);
        assertEquals(0, dst[1]);
        // outside the source the destination stays
        assertEquals(0xFF654321, dst[2]);
    }
}
