/*
 * Holds one player's position, facing, money, health and three weapon slots, each with a weapon
 * id, clip and reserve ammo, and updates them from input calls. The constructor places the player
 * at (100,100) with weapon 50 in slot 2 and reads the base speed from the /player.test resource.
 * setTeamClass loads the head and shadow images, and loadLegs creates legAnimator, which draw and
 * move both use. updateReload refreshes currentSpeed, which move reads and which stays 0 until the
 * first call, and refills an empty clip after a delay.
 */
import java.io.IOException;
import java.io.InputStream;

public final class GameState {
    /**
     * Images are int handles from GameMIDlet.loadImage; -1 means not loaded, and draw does nothing
     * until headImage is set.
     */
    private int headImage = -1;
    private int legsImage = -1;
    public float posX;
    public float posY;
    public int team;
    private int frameX;
    private int frameY;
    public int facing = 0;
    private float speed = 0.0F;
    private float currentSpeed = 0.0F;
    public TileAnimator legAnimator = null;
    private int shadowImage = -1;
    private boolean killed = false;
    public boolean loaded = false;
    public int money = 16000;
    public int health = 100;
    public int extra = 0;
    public final int[] reserveAmmo = new int[3];
    public final int[] clipAmmo = new int[3];
    public final int[] weapons = new int[3];
    public final String[] slotNames = new String[3];
    public int slot = 2;
    private long shotReadyAt;
    private long currentTime;
    private long reloadEndTime;
    private long tickTime;
    private int mode = 2;
    public int markerImage = -1;
    private boolean reloading = false;
    private int frameIndex;
    private boolean fireTimerSet = false;
    private static Class runtimeClass;

    public GameState() {
        setPosition(100.0F, 100.0F);
        weapons[slot] = 50;
        reserveAmmo[slot] = -1;
        clipAmmo[slot] = -1;
        setFrame(mode == 1 ? 1 : 0);
        currentTime = System.currentTimeMillis();
        shotReadyAt = currentTime;
        reloadEndTime += 10000L;
        tickTime = System.currentTimeMillis();
        reloadEndTime = tickTime;
        // The base movement speed is read from a resource file
        InputStream stream = (runtimeClass == null ? (runtimeClass = loadClass("java.lang.Runtime")) : runtimeClass).getResourceAsStream("/player.test");
        StringBuffer buffer = new StringBuffer();

        int read;
        try {
            while ((read = stream.read()) != -1) {
                // Each byte is appended as one char, so the file must hold plain ASCII text such
                // as "1.5" for Float.parseFloat to accept it.
                buffer.append((char) read);
            }
        } catch (IOException e) {
        }

        try {
            stream.close();
        } catch (IOException e) {
        }

        this.speed = Float.parseFloat(buffer.toString());
        markerImage = GameMIDlet.loadImage("/gfx/player/marker.png");
        GameMIDlet.maskImage(markerImage, 0, 0, 0);
        GameMIDlet.alphaImage(markerImage, 156);
        GameMIDlet.resizeImage(markerImage, 56, 56);
    }

    public final void loadLegs() {
        this.legsImage = GameMIDlet.loadImage("/gfx/player/legs.png");
        GameMIDlet.maskImage(this.legsImage, 255, 0, 255);
        this.legAnimator = new TileAnimator();
    }

    public final void updateReload() {
        // Speed is recomputed for the held weapon each call; a base of 2.0 with a bonus of -0.5
        // gives 1.5.
        this.currentSpeed = this.speed + ItemData.speedBonus[this.weapons[this.slot]];
        // Only slots 0 and 1 reload; slot 2 keeps its -1 ammo from the constructor.
        if (this.slot < 2 && this.clipAmmo[this.slot] <= 0) {
            this.tickTime = System.currentTimeMillis();
            if (!this.reloading) {
                // The end time is fixed once per reload at reloadTime times 7 ms, e.g. 300 gives
                // 2100 ms.
                this.reloadEndTime = this.tickTime + ItemData.reloadTime[this.weapons[this.slot]] * 7;
                this.reloading = true;
            }

            int clipSize = ItemData.clipSize[this.weapons[this.slot]];
            if (this.tickTime > this.reloadEndTime) {
                if (this.reserveAmmo[this.slot] >= clipSize) {
                    this.clipAmmo[this.slot] = clipSize;
                    this.reserveAmmo[this.slot] -= clipSize;
                    this.reloading = false;
                    return;
                }

                // With less than a full clip in reserve, the clip takes all of it: clip 0 and
                // reserve 5 become clip 5 and reserve 0.
                this.clipAmmo[this.slot] += this.reserveAmmo[this.slot];
                this.reserveAmmo[this.slot] -= this.clipAmmo[this.slot];
                this.reloading = false;
            }
        }

    }

    /**
     * Team 1 and team 2 build different head paths from skin and strip different channels from the
     * marker image; loaded is set after the images are prepared.
     */
    public final void setTeamClass(int team, int skin) {
        this.team = team;
        this.shadowImage = GameMIDlet.loadImage("/gfx/shadow.png");
        switch (team) {
            case 1:
                this.headImage = GameMIDlet.loadImage((new StringBuffer()).append("/gfx/player/t").append(skin).append(".png").toString());
                GameMIDlet.removeChannelsImage(this.markerImage, 1, 0, 0);
                break;
            case 2:
                this.headImage = GameMIDlet.loadImage((new StringBuffer()).append("").append(skin).append(".png").toString());
                GameMIDlet.removeChannelsImage(this.markerImage, 0, 0, 1);
        }

        GameMIDlet.maskImage(this.headImage, 255, 0, 255);
        this.loaded = true;
    }

    public final void setPosition(float x, float y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * World position becomes screen position by subtracting the camera; shadow, legs, head and
     * item are drawn in that order, so later ones cover earlier ones.
     */
    public final void draw() {
        if (this.headImage != -1 && !this.killed) {
            float screenX = this.posX - GameCanvas.cameraX;
            float screenY = this.posY - GameCanvas.cameraY;
            GameMIDlet.drawImage(this.shadowImage, (int) screenX, (int) screenY);
            this.legAnimator.draw(this.legsImage, this, (int) screenX, (int) screenY);
            GameMIDlet.drawRegion(this.headImage, this.frameX, this.frameY, 32, 32, this.facing, (int) screenX, (int) screenY);
            float itemX = screenX;
            float itemY = screenY;
            // The item sits 16 px out in the direction move ties to each facing; facing 0, set
            // when moving toward smaller y, puts it 16 px above.
            switch (this.facing) {
                case 0:
                    itemY = screenY - 16.0F;
                    break;
                case 3:
                    itemY = screenY + 16.0F;
                    break;
                case 5:
                    itemX = screenX + 16.0F;
                    break;
                case 6:
                    itemX = screenX - 16.0F;
            }

            GameMIDlet.drawImage(ItemData.itemImage[this.weapons[this.slot]], (int) itemX, (int) itemY, this.facing);
        }
    }

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError carrying the same message.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Steps by currentSpeed and marks the legs as walking; any other code changes nothing, and
     * walking is not cleared here.
     */
    public final void move(int direction) {
        // Keypad directions: 2 up, 4 left, 6 right, 8 down
        switch (direction) {
            case 2:
                this.facing = 0;
                this.posY -= this.currentSpeed;
                this.legAnimator.walking = true;
                break;
            case 4:
                this.facing = 6;
                this.posX -= this.currentSpeed;
                this.legAnimator.walking = true;
                break;
            case 6:
                this.facing = 5;
                this.posX += this.currentSpeed;
                this.legAnimator.walking = true;
                break;
            case 8:
                this.facing = 3;
                this.posY += this.currentSpeed;
                this.legAnimator.walking = true;
        }
    }

    /**
     * Frames sit two per row in 32-pixel cells: frame 5 maps to x 32, y 64.
     */
    private void setFrame(int frame) {
        this.frameX = frame % 2 << 5;
        this.frameY = frame / 2 << 5;
        this.frameIndex = frame;
    }

    /**
     * Clamps at slot 2 and steps back once if the new slot holds weapon 0; from slot 0 with slot 1
     * empty it returns to slot 0. The head frame then follows the slot.
     */
    public final void nextSlot() {
        if (!this.killed) {
            ++this.slot;
            if (this.slot > 2) {
                this.slot = 2;
            }

            if (this.weapons[this.slot] == 0) {
                --this.slot;
            }

            switch (this.slot) {
                case 0:
                    this.setFrame(this.mode == 1 ? 5 : 4);
                    break;
                case 1:
                    this.setFrame(3);
                    break;
                case 2:
                    this.setFrame(this.mode == 1 ? 1 : 0);
            }

        }
    }

    /**
     * Mirror of nextSlot: clamps at 0 and steps forward once if that slot is empty; from slot 1
     * with slot 0 empty it returns to slot 1.
     */
    public final void previousSlot() {
        if (!this.killed) {
            --this.slot;
            if (this.slot < 0) {
                this.slot = 0;
            }

            if (this.weapons[this.slot] == 0) {
                ++this.slot;
            }

            switch (this.slot) {
                case 0:
                    this.setFrame(this.mode == 1 ? 5 : 4);
                    break;
                case 1:
                    this.setFrame(3);
                    break;
                case 2:
                    this.setFrame(this.mode == 1 ? 1 : 0);
            }

        }
    }

    /**
     * Does nothing if money is short; otherwise the item's slotType (1 to 3) picks slot 0 to 2,
     * any weapon there is replaced with full ammo, and 16000 money with a price of 2700 leaves
     * 13300.
     */
    public final void buy(int item) {
        if (!this.killed) {
            int price = ItemData.price[item];
            if (this.money >= price) {
                this.slot = ItemData.slotType[item] - 1;
                this.weapons[this.slot] = item;
                this.reserveAmmo[this.slot] = ItemData.ammoCount[item];
                this.clipAmmo[this.slot] = ItemData.clipSize[item];
                this.money -= price;
                switch (this.slot) {
                    case 0:
                        this.setFrame(this.mode == 1 ? 5 : 4);
                        break;
                    case 1:
                        this.setFrame(3);
                        break;
                    case 2:
                        this.setFrame(this.mode == 1 ? 1 : 0);
                }

            }
        }
    }

    /**
     * Fires only while the freeze timer shows zero or less and only for slotType 1 or 2 with ammo
     * in the clip. The first call arms a delay of fireDelay times 35 ms, e.g. 4 gives 140 ms, and
     * a shot happens on the first later call after it passes, so fire must be called repeatedly.
     */
    public final void fire() {
        if (!this.killed && GameCanvas.freezeTimer.getSeconds() <= 0) {
            int type = ItemData.slotType[this.weapons[this.slot]];
            if (type < 3 && type > 0 && this.clipAmmo[this.slot] > 0) {
                this.currentTime = System.currentTimeMillis();
                if (!this.fireTimerSet) {
                    int delay = ItemData.fireDelay[this.weapons[this.slot]] * 35;
                    this.shotReadyAt = this.currentTime + delay;
                    this.fireTimerSet = true;
                }

                if (this.currentTime > this.shotReadyAt) {
                    this.clipAmmo[this.slot]--;
                    GameCanvas.drawAimLine(this);
                    this.fireTimerSet = false;
                }
            }
        }
    }

    /**
     * Killed blocks draw, slot changes, buying and firing; the doubled base speed reaches
     * currentSpeed on the next updateReload.
     */
    public final void kill() {
        this.killed = true;
        this.speed *= 2.0F;
    }

    public final boolean isKilled() {
        return this.killed;
    }
}
