/*
 * loadLevel reads one map resource in order using readString, readNumber and single-byte reads. It
 * builds a Level whose cells array holds four ints per tile, and it appends spawn points and
 * MapObject records to the caller's vectors without clearing them. readString hands off to
 * readLine, which consumes bytes up to a CR LF pair; readNumber consumes exactly four bytes. After
 * the stream is closed, three passes over the objects vector rewrite grid layers 1 and 3, so they
 * see every element in it, cast to MapObject, including any the caller added earlier.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a level file from the jar's /maps folder and fills the caller's vectors with the T and CT
 * spawn points and every placed object; the file is a fixed sequence of CR LF text lines, single
 * bytes and four-byte numbers, so each read must stay in order.
 */
public final class MapLoader {

    // cached java.lang.Runtime class, used to look up map resources
    private static Class cachedClass;

    /**
     * Returns the built Level; any IOException from the stream, including the EOFException from
     * readNumber, passes straight to the caller.
     */
    public static final Level loadLevel(String mapName, Vector tSpawns, Vector ctSpawns, Vector objects) throws IOException {
        Level level = new Level();
        InputStream in = (cachedClass == null ? (cachedClass = loadClass("java.lang.Runtime")) : cachedClass)
                .getResourceAsStream("/maps/" + mapName + ".map");
        // The header values are thrown away but still consumed: one line, one byte, nine bytes,
        // ten four-byte numbers, ten lines and one more line, so that the tileset name is the next
        // line read.
        readString(in);
        in.read();
        for (int i = 1; i <= 9; i++) {
            in.read();
        }
        for (int i = 1; i <= 10; i++) {
            readNumber(in);
        }
        for (int i = 1; i <= 10; i++) {
            readString(in);
        }
        readString(in);
        String tileFile = readString(in);       // tileset filename
        // Only a lowercase suffix is swapped, so "ground.bmp" becomes "ground.png" while
        // "ground.BMP" is loaded as written.
        if (tileFile.endsWith(".bmp")) {
            tileFile = tileFile.substring(0, tileFile.length() - 4) + ".png";
        }
        level.tileImage = GameMIDlet.loadImage("/gfx/tiles/" + tileFile);
        // Tiles are 32 pixels wide, so a 256-pixel-wide tileset gives 8 tiles per row.
        level.tilesPerRow = GameMIDlet.imageWidth(level.tileImage) / 32;
        GameMIDlet.maskImage(level.tileImage, 255, 0, 255);
        int uniqueTileCount = in.read();
        level.maxX = readNumber(in);
        level.maxY = readNumber(in);
        // maxX and maxY are the highest indices, so a maxX of 49 means 50 columns.
        level.mapWidth = level.maxX + 1;
        level.mapHeight = level.maxY + 1;
        level.backgroundPath = readString(in);
        level.backgroundRed = in.read();
        level.backgroundGreen = in.read();
        level.backgroundBlue = in.read();
        // An empty name becomes null, meaning no background image; "sky" becomes
        // "/gfx/backgrounds/sky.jpg", and "sky.jpg" gets only the prefix.
        if (!"".equals(level.backgroundPath)) {
            if (!level.backgroundPath.endsWith(".jpg")) {
                level.backgroundPath += ".jpg";
            }
            level.backgroundPath = "/gfx/backgrounds/" + level.backgroundPath;
        } else {
            level.backgroundPath = null;
        }
        readString(in);
        // The table has uniqueTileCount + 1 entries, so tile indices 0 through uniqueTileCount are
        // valid.
        int[] uniqueTileIds = new int[uniqueTileCount + 1];
        for (int i = 0; i <= uniqueTileCount; i++) {
            uniqueTileIds[i] = in.read();
        }
        // Build tile grid
        // Layer 0: tile index, Layer 3: value looked up from the tile table
        // Layer 1: object type
        level.cells = new int[level.maxX + 1][level.maxY + 1][4];
        // Tile bytes are stored column by column, with x outer and y inner, and this loop order
        // has to match the file.
        for (int x = 0; x <= level.maxX; x++) {
            for (int y = 0; y <= level.maxY; y++) {
                level.cells[x][y][0] = in.read();              // tile index
                // An index past the table is treated as tile 0. With uniqueTileCount 5, a byte of
                // 7 stores 0 in layer 0 and uniqueTileIds[0] in layer 3.
                if (level.cells[x][y][0] > uniqueTileCount) {
                    level.cells[x][y][0] = 0;
                    level.cells[x][y][3] = uniqueTileIds[0];
                } else {
                    level.cells[x][y][3] = uniqueTileIds[level.cells[x][y][0]];
                }
            }
        }
        int objectCount = readNumber(in);
        for (int i = 1; i <= objectCount; i++) {
            MapObject obj = new MapObject();
            // Each record holds a line, a type byte, tileX and tileY numbers, another line, then
            // ten pairs of one number and one line, read into args and params by index.
            readString(in);
            obj.type = in.read();                   // object type id
            obj.tileX = readNumber(in);
            obj.tileY = readNumber(in);
            readString(in);
            obj.args = new int[10];
            obj.params = new String[10];
            for (int j = 0; j <= 9; j++) {
                obj.args[j] = readNumber(in);
                obj.params[j] = readString(in);
            }
            switch (obj.type) {
                case 0:
                    // Spawn points are in pixels: shifting left by 5 multiplies by 32, so tile (3,
                    // 4) becomes (96, 128).
                    tSpawns.addElement(new TilePoint(obj.tileX << 5, obj.tileY << 5));
                    break;
                case 1:
                    ctSpawns.addElement(new TilePoint(obj.tileX << 5, obj.tileY << 5));
                    break;
                case 22:
                    // Unlike the tileset name, this check accepts both cases of the suffix.
                    if (obj.params[0].endsWith(".bmp") || obj.params[0].endsWith(".BMP")) {
                        String base = obj.params[0].substring(0, obj.params[0].length() - 4);
                        obj.params[0] = base + ".png";
                    }
                    // args[2] and args[3] are pixel offsets from the tile corner.
                    obj.pixelX = (obj.tileX << 5) + obj.args[2];
                    obj.pixelY = (obj.tileY << 5) + obj.args[3];
                    obj.image = GameMIDlet.loadImage("/" + obj.params[0]);
                    GameMIDlet.resizeImage(obj.image, obj.args[0], obj.args[1]);
                    // params[2] picks the mask colour: 2 masks magenta, 4 masks black and anything
                    // else leaves the image unmasked. A value that isn't an integer makes parseInt
                    // throw NumberFormatException.
                    switch (Integer.parseInt(obj.params[2])) {
                        case 2:
                            GameMIDlet.maskImage(obj.image, 255, 0, 255);
                            break;
                        case 4:
                            GameMIDlet.maskImage(obj.image, 0, 0, 0);
                            break;
                    }
                    // Half the size is added before rotating and half the new size is subtracted
                    // after, so the centre stays put. If a 32-wide image became 46 wide, pixelX
                    // would move by 16 - 23 = -7.
                    obj.pixelX += GameMIDlet.imageWidth(obj.image) / 2;
                    obj.pixelY += GameMIDlet.imageHeight(obj.image) / 2;
                    GameMIDlet.rotateImage(obj.image, -obj.args[4]);
                    obj.pixelX -= GameMIDlet.imageWidth(obj.image) / 2;
                    obj.pixelY -= GameMIDlet.imageHeight(obj.image) / 2;
                    // params[1] holds alpha as a float, scaled to 0-255 and truncated, so "0.5"
                    // gives 127.
                    GameMIDlet.alphaImage(obj.image, (int)(Float.parseFloat(obj.params[1]) * 255.0f));
                    // A blend is applied when args[9] is 2, or otherwise when the mask is black
                    // and alpha is at least 1.0.
                    switch (obj.args[9]) {
                        case 2:
                            GameMIDlet.maskBlendImage(obj.image);
                            break;
                        default:
                            switch (Integer.parseInt(obj.params[2])) {
                                case 4:
                                    if (Float.parseFloat(obj.params[1]) >= 1.0) {
                                        GameMIDlet.maskBlendImage(obj.image);
                                    }
                                    break;
                            }
                            break;
                    }
                    break;
                case 28:
                    if (obj.params[0].endsWith(".bmp")) {
                        String base = obj.params[0].substring(0, obj.params[0].length() - 4);
                        obj.params[0] = base + ".png";
                    }
                    // Type 28 images are placed at the tile corner with no resize, mask or
                    // rotation.
                    obj.image = GameMIDlet.loadImage("/" + obj.params[0]);
                    obj.pixelX = obj.tileX << 5;
                    obj.pixelY = obj.tileY << 5;
                    break;
            }
            // Every object, including spawns and types with no case here, goes into objects.
            objects.addElement(obj);
        }
        in.close();
        for (int x = 0; x <= level.maxX; x++) {
            for (int y = 0; y <= level.maxY; y++) {
                // Layer 1 is reset to -1, meaning no object, before object types are stamped in.
                level.cells[x][y][1] = -1;
            }
        }
        for (int i = 0; i < objects.size(); i++) {
            objects.elementAt(i);
        }
        // place object types on the grid
        for (int i = 0; i < objects.size(); i++) {
            MapObject obj = (MapObject) objects.elementAt(i);
            // Objects outside the grid are left off it; where several share a cell, the one later
            // in the vector wins.
            if (obj.tileX >= 0 && obj.tileY >= 0 && obj.tileX <= level.maxX && obj.tileY <= level.maxY) {
                level.cells[obj.tileX][obj.tileY][1] = obj.type;
            }
        }
        for (int i = 0; i < objects.size(); i++) {
            MapObject obj = (MapObject) objects.elementAt(i);
            // A type-25 object overrides layer 3 in its cell: args[6] of 0 gives 1, 1 gives 3 and
            // any other value gives 2.
            if (obj.type == 25 && obj.tileX >= 0 && obj.tileY >= 0 && obj.tileX <= level.maxX && obj.tileY <= level.maxY) {
                if (obj.args[6] == 0) {
                    level.cells[obj.tileX][obj.tileY][3] = 1;
                } else if (obj.args[6] == 1) {
                    level.cells[obj.tileX][obj.tileY][3] = 3;
                } else {
                    level.cells[obj.tileX][obj.tileY][3] = 2;
                }
            }
        }
        for (int i = 0; i < objects.size(); i++) {
            MapObject obj = (MapObject) objects.elementAt(i);
            // If any type-11 object exists, every layer-1 value below 3 (-1, 0, 1 or 2) is cleared
            // to -1, which removes spawn types from the grid. Further type-11 objects repeat the
            // same result.
            if (obj.type == 11) {
                for (int x = 0; x <= level.maxX; x++) {
                    for (int y = 0; y <= level.maxY; y++) {
                        if (level.cells[x][y][1] < 3) {
                            level.cells[x][y][1] = -1;
                        }
                    }
                }
            }
        }
        return level;
    }

    /**
     * Each byte is appended as a char. A CR not followed by LF is kept, together with the byte
     * after it, and the line ends only at a CR LF pair, which is not stored.
     */
    private static void readLine(StringBuffer sb, InputStream in, String dummy) throws IOException {
        while (true) {
            int b = in.read();
            if (b != 13) {
                sb.append((char) b);
            } else {
                int b2 = in.read();
                if (b2 != 10) {
                    sb.append((char) b);
                    sb.append((char) b2);
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Any -1 from read makes the OR negative, so a short read throws instead of returning a value.
     */
    private static int readNumber(InputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        int b4 = in.read();
        if ((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        }
        // negative when bytes 2-4 are all 0xFF
        return (b2 == 255 && b3 == 255 && b4 == 255) ? b1 - 256 : b1 + (b2 << 8);
    }

    private static String readString(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        readLine(sb, in, "");
        return sb.toString();
    }

    /**
     * A missing class becomes a NoClassDefFoundError, so callers need no checked-exception
     * handling.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
