/*
 * Keeps item drops as int[3] entries {type, x, y} in a Vector, with count kept equal to its size
 * by add and collectNearby. collectNearby moves overlapped items into the player's empty weapon
 * slots, and drawAll draws the rest relative to the camera.
 */
import java.util.Vector;

public final class PickupList {
    private int[] scratchEntry = new int[3];
    private Vector entries;
    private int count = 0;

    public PickupList() {
        this.entries = new Vector();
    }

    public final void add(int type, int x, int y) {
        // A new array is made for each add, because the Vector stores the reference and reusing
        // one array would make every entry alias the last one.
        this.scratchEntry = new int[3];
        this.scratchEntry[0] = type;
        this.scratchEntry[1] = x;
        this.scratchEntry[2] = y;
        this.entries.addElement(this.scratchEntry);
        this.count++;
    }

    public final void collectNearby(GameState player) {
        for (int idx = 0; idx < this.count; idx++) {
            int pickupFlag = -1;
            int[] entry = (int[]) this.entries.elementAt(idx);
            int itemImgW = GameMIDlet.imageWidth(ItemData.itemImage[entry[0]]);
            int itemImgH = GameMIDlet.imageHeight(ItemData.itemImage[entry[0]]);
            // The player's hit box is 25x25, offset (4, 5) from posX/posY, and is tested against
            // the item image's bounds.
            if (Collision.overlaps((int)player.posX + 4, (int)player.posY + 5, 25, 25,
                    entry[1], entry[2], itemImgW, itemImgH)) {
                pickupFlag = 1;
            }
            if (pickupFlag == 1) {
                int itemId = entry[0];
                int targetSlot = ItemData.slotType[itemId];
                // Only slot types 1 and 2 are picked up, and only into an empty slot, so an item
                // whose slot is already filled stays on the ground.
                if (targetSlot < 3 && player.weapons[targetSlot - 1] == 0) {
                    player.slot = targetSlot - 1;
                    player.weapons[targetSlot - 1] = itemId;
                    player.reserveAmmo[targetSlot - 1] = ItemData.ammoCount[itemId];
                    player.slotNames[targetSlot - 1] = ItemData.names[itemId];
                    this.entries.removeElementAt(idx);
                    this.count--;
                    // Stepping back keeps the entry that shifted into idx from being skipped.
                    idx--;
                }
            }
        }
    }

    public final void drawAll() {
        for (int idx = 0; idx < this.count; idx++) {
            int[] entry = (int[]) this.entries.elementAt(idx);
            // Entries of type 0 are kept but not drawn.
            if (entry[0] > 0) {
                GameMIDlet.drawImage(ItemData.itemImage[entry[0]],
                        entry[1] - GameCanvas.cameraX,
                        entry[2] - GameCanvas.cameraY);
            }
        }
    }
}
