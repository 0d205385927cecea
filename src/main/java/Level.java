/**
 * Tile map of 32-pixel cells where cells[x][y][0] is the tile drawn, [3] a solidity code and [1] a
 * value checked against 71. drawTiles covers an 11 by 13 cell window starting one cell left of and
 * above the camera cell, taking each tile's source from tileImage with tilesPerRow tiles per sheet
 * row: tile 7 with 4 per row comes from (96,32). Negative tiles are skipped. hitsWall tests a 25
 * by 25 box at (x,y) against 4 by 4 cells starting one cell up and left. A cell counts when its
 * [3] value is 1 to 3 or its [1] value is 71, and the first overlap returns true.
 */
public final class Level {

    public int tileImage = -1;
    public int mapWidth = 0;
    public int mapHeight = 0;
    public int maxX;
    public int maxY;
    public String backgroundPath;
    public int backgroundRed;
    public int backgroundGreen;
    public int backgroundBlue;
    public int[][][] cells = null;
    public int tilesPerRow = 0;
    public int originX;
    public int originY;
    public int originZ;
    public String mapPath;

    public final void drawTiles() {

        int startX = GameCanvas.cameraX / 32 - 1;
        int startY = GameCanvas.cameraY / 32 - 1;
        int endX = startX + 10;
        int endY = startY + 12;

        for (int x = startX; x <= endX; ++x) {
            for (int y = startY; y <= endY; ++y) {
                if (x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight) {
                    int tile;
                    // Bounds-checked tile lookup, -1 outside the map
                    if ((tile = x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight ? this.cells[x][y][0] : -1) >= 0) {
                        int srcX = tile % this.tilesPerRow << 5;
                        int srcY = tile / this.tilesPerRow << 5;
                        GameMIDlet.drawRegion(this.tileImage, srcX, srcY, 32, 32, 0, (x << 5) - GameCanvas.cameraX, (y << 5) - GameCanvas.cameraY);
                    }
                }
            }
        }

    }

    public final boolean hitsWall(int x, int y, int width, int height) {
        boolean hit = false;
        int startCol = x / 32 - 1;
        int startRow = y / 32 - 1;
        int endCol = startCol + 3;
        int endRow = startRow + 3;

        for (int col = startCol; col <= endCol; ++col) {
            int row = startRow;

            int solid;
            // Skips tiles that are outside the map, not solid or not overlapping
            while (row <= endRow && (col < 0 || row < 0 || col >= this.mapWidth || row >= this.mapHeight || !((solid = this.cells[col][row][3]) > 0 && solid < 4) && this.cells[col][row][1] != 71 || !(hit = Collision.overlaps(x, y, 25, 25, col << 5, row << 5, 32, 32)))) {
                ++row;
            }

            if (hit) {
                break;
            }
        }

        return hit;
    }
}
