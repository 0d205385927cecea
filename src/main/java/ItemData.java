/**
 * The item table, indexed by item id: pistols 1-6, shotguns 10-11, SMGs 20-24, rifles 30-39,
 * the M249 40 and the knife 50. Ids without an item have no name and load nothing.
 */
public final class ItemData {

    /**
     * Only the ids passed to set get a name; every other slot up to 50 stays null, and loadItem
     * reads null as "no item here".
     */
    public static String[] names;
    /**
     * Cost of buying the item; the knife's is 0.
     */
    public static int[] price;
    /** 1 primary, 2 secondary, 3 knife. */
    public static int[] slotType;
    /**
     * Ammo handed out with the item on top of the first clip: in the tests, buying a USP (24)
     * leaves reserveAmmo at 24, and picking up an AK-47 (60) leaves 60.
     */
    public static int[] ammoCount;
    /**
     * Rounds in one clip; a bought USP starts with its 12 in clipAmmo.
     */
    public static int[] clipSize;
    public static int[] maxAmmo;
    /**
     * Equal to clipSize for every gun in the table; the knife has 0.
     */
    public static int[] ammoStep;
    /** Times 35 ms between shots. */
    public static int[] fireDelay;
    /** Times 7 ms. */
    public static int[] reloadTime;
    /** Added to the base speed. */
    public static float[] speedBonus;
    /** In pixels. */
    public static int[] aimLength;
    /**
     * Written only by loadItem: an image index, or -1 when nothing was loaded.
     */
    public static int[] itemImage;

    /**
     * Allocates every table with 51 slots so the highest id, 50 for the knife, fits. It must run
     * before loadItem or set. Calling it again replaces all twelve arrays, itemImage included, so
     * image indexes loaded earlier are lost.
     */
    public static void loadAll() {
        names = new String[51];
        price = new int[51];
        slotType = new int[51];
        ammoCount = new int[51];
        clipSize = new int[51];
        maxAmmo = new int[51];
        ammoStep = new int[51];
        fireDelay = new int[51];
        reloadTime = new int[51];
        speedBonus = new float[51];
        aimLength = new int[51];
        itemImage = new int[51];
        // id, name, price, slot, ammo, clip, max ammo, step, fire delay, reload, speed, aim
        set(1, "USP", 500, 2, 24, 12, 100, 12, 8, 300, 0.0F, 80);
        set(2, "Glock", 400, 2, 40, 20, 120, 20, 7, 300, 0.0F, 80);
        set(3, "Deagle", 650, 2, 21, 7, 35, 7, 12, 320, 0.0F, 90);
        set(4, "P228", 600, 2, 26, 13, 52, 13, 8, 300, 0.0F, 80);
        set(5, "Elite", 1000, 2, 60, 30, 120, 30, 6, 400, 0.0F, 80);
        set(6, "Five-Seven", 750, 2, 40, 20, 100, 20, 7, 300, 0.0F, 80);
        set(10, "M3", 1700, 1, 16, 8, 32, 8, 25, 500, -0.2F, 50);
        set(11, "XM1014", 3000, 1, 14, 7, 32, 7, 15, 500, -0.2F, 50);
        set(20, "MP5", 1500, 1, 60, 30, 120, 30, 3, 350, 0.0F, 90);
        set(21, "TMP", 1250, 1, 60, 30, 120, 30, 3, 300, 0.0F, 90);
        set(22, "P90", 2350, 1, 100, 50, 100, 50, 3, 450, 0.0F, 90);
        set(23, "Mac 10", 1400, 1, 60, 30, 100, 30, 3, 450, 0.0F, 90);
        set(24, "UMP45", 1700, 1, 50, 25, 100, 25, 3, 450, 0.0F, 90);
        set(30, "AK-47", 2500, 1, 60, 30, 90, 30, 4, 350, -0.3F, 120);
        set(31, "SG552", 3500, 1, 60, 30, 90, 30, 4, 400, -0.3F, 130);
        set(32, "M4A1", 3100, 1, 60, 30, 90, 30, 4, 400, -0.3F, 120);
        set(33, "Aug", 3500, 1, 60, 30, 90, 30, 4, 400, -0.3F, 130);
        set(34, "Scout", 2750, 1, 20, 10, 90, 10, 35, 300, 0.0F, 160);
        set(35, "AWP", 4750, 1, 20, 10, 30, 10, 43, 500, -0.5F, 160);
        set(36, "G3SG1", 5000, 1, 40, 20, 90, 20, 7, 550, -0.5F, 160);
        set(37, "SG550", 4200, 1, 60, 30, 90, 30, 7, 550, -0.5F, 160);
        set(38, "Galil", 2000, 1, 70, 35, 90, 35, 4, 350, -0.3F, 120);
        set(39, "Famas", 2250, 1, 50, 25, 90, 25, 4, 400, -0.3F, 120);
        set(40, "M249", 5750, 1, 200, 100, 200, 100, 4, 750, -0.5F, 110);
        set(50, "Knife", 0, 3, -1, -1, 0, 0, 0, 0, 0.2F, 0);
    }

    /**
     * Fills one id's column in every table except itemImage, which loadItem owns. An id above 50
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void set(int id, String name, int cost, int slot, int ammo, int clip, int max, int step,
                            int delay, int reload, float speed, int aim) {
        names[id] = name;
        price[id] = cost;
        slotType[id] = slot;
        ammoCount[id] = ammo;
        clipSize[id] = clip;
        maxAmmo[id] = max;
        ammoStep[id] = step;
        fireDelay[id] = delay;
        reloadTime[id] = reload;
        speedBonus[id] = speed;
        aimLength[id] = aim;
    }

    /**
     * Needs loadAll to have run first. The -1 is written before the name check, so an id without
     * an item ends with -1 instead of 0, the array's default.
     */
    public static void loadItem(int id) {
        itemImage[id] = -1;
        if (names[id] != null) {
            // The path comes from the number alone, e.g. id 30 loads /gfx/weapons/30.png.
            itemImage[id] = GameMIDlet.loadImage("/gfx/weapons/" + id + ".png");
        }
    }
}
