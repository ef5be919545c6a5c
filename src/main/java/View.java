/*
 * Renders a first-person view of a 32 by 32 tile dungeon into an int pixel buffer and holds the
 * level state behind it: walls, doors, monsters, items, pads and wall specials. initLevel reads a
 * level into mapOne, and createMap decodes it into per-cell edge, door, monster and item grids.
 * For a frame, floorToView paints floor and ceiling, getMap copies a 7 by 5 window of the grids
 * turned to the hero's facing, getRayCast stores the nearest wall hit per screen column in
 * startEndZ, and doRayCast paints those columns. getObjectMap then overlays doors, monsters, items
 * and specials through getDoorCast, which tests and updates the same per-column depths. init must
 * run before initLevel because clear writes into the buffer it allocates, initTile, convertImage
 * and setColorDepth build the shaded palette every draw reads, and the game-rule methods only edit
 * the shared grids and state arrays these steps read.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class View {
    /**
     * One map cell measures PERSPECTIVE units in view space, and the same value is the focal
     * length: a point at side offset x and depth z lands 128 * x / z columns from the screen
     * centre, as floorToView and getDoorCast compute it.
     */
    static final int PERSPECTIVE = 128;
    /**
     * 1344 is 10.5 cells of 128; adding it before a modulo by PERSPECTIVE keeps negative side
     * offsets positive and moves the texture origin by half a cell, so a strip centred on x = 0
     * from -64 to 63 gives 1280 to 1407, which is 0 to 127 after the modulo and texture columns 0
     * to 63.
     */
    static final int PERSP_OFFSET = 1344;
    /**
     * Textures are BLOCK_SIZE square, BLOCK_SIZE is also half a cell in view units, and
     * BLOCK_SHIFT turns a texture column into its start offset in the column-major gfx arrays
     * (column << 6).
     */
    static final int BLOCK_SIZE = 64, BLOCK_SHIFT = 6;
    /**
     * Fixed-point shift for the projection arithmetic: values are scaled by 2^14 before dividing,
     * so slopes keep a fractional part inside long integers.
     */
    static final long ACCURACY = 14;
    /**
     * The view window is TILES_WIDE columns with the hero in column HALF_WIDE, and rows 0 to
     * MAX_DEPTH with the hero in row MAX_DEPTH; directions run clockwise, so adding 1 turns right
     * and masking with 3 wraps.
     */
    static final int TILES_WIDE = 7, HALF_WIDE = 3, MAX_DEPTH = 4, MAP_WIDTH = 32, MAP_WIDTH_SHIFT = 5, NORTH = 0;
    static final int EAST = 1, SOUTH = 2, WEST = 3;
    /**
     * Door status keeps the slide position in the low nibble and flags above it: 16 (DOOR_OPEN)
     * selects the opening direction and 32 marks a door closing to lock, while DOOR_LOCKED is 9,
     * which differs from both resting values 8 and 16.
     */
    static final byte DOOR_LOCKED = 9, DOOR_CLOSED = 8, DOOR_OPEN = 16, CLOSE_LOCK = 40, MAX_DOORS = 32, MAX_MONSTERS = 16;
    /**
     * A mapMonster cell holds a monster number (index + 1) in the low nibble selected by MON_AND
     * and a pad number (index + 1) in the high nibble, reached with PAD_SHIFT.
     */
    static final byte MON_AND = 15, MAX_PADS = 16, PAD_AND = (byte) 0xF0, PAD_SHIFT = 4, MAX_SPECIAL = 16, MAX_ITEMS = 48, MAX_SECRET = 5;
    /**
     * Pixels of the 57 by 25 pad sheet (57 * 25 = 1425) filled by tempFloorSetup; floorToView
     * reads rows 0 to 13 as the near pad and the first 32 columns of rows 14 to 24 as the far pad.
     */
    public int[] padgfx = new int[1425];
    /**
     * mapBlocks holds edges per cell: bits 4 to 7 the texture of the edge shared with the cell
     * above, bits 0 to 3 the edge shared with the cell to the left, bits 12 to 15 and 8 to 11 the
     * number (index + 1) of a special on those two edges. The show arrays are the window getMap
     * fills, re-oriented so bits 4 to 7 always mean the far edge and bits 0 to 3 the left edge as
     * the hero sees them.
     */
    public int[][] showBlocks = new int[TILES_WIDE][MAX_DEPTH + 2], mapBlocks = new int[MAP_WIDTH][MAP_WIDTH];
    /**
     * mapDoors holds a door number (index + 1) given in row-major scan order by createMap, or 0
     * where there is no door.
     */
    public byte[][] showDoors = new byte[TILES_WIDE][MAX_DEPTH + 2], mapDoors = new byte[MAP_WIDTH][MAP_WIDTH];
    public byte[][] showMonster = new byte[TILES_WIDE][MAX_DEPTH + 2], mapMonster = new byte[MAP_WIDTH][MAP_WIDTH];
    /**
     * mapItem bits: 1 means an item lies here, 2 a slain monster lies here, 4 the square has been
     * seen by lineOfSite.
     */
    public byte[][] showItem = new byte[TILES_WIDE][MAX_DEPTH + 2], mapItem = new byte[MAP_WIDTH][MAP_WIDTH];
    public byte doorCount;
    /**
     * doorDirection is NORTH for a door with open cells above and below, which getObjectMap draws
     * face-on when the hero looks north or south, and WEST otherwise; doorCode pairs a door with
     * the specCode sum that checkSpecial computes for filled crystal specials.
     */
    public byte[] doorDirection = new byte[MAX_DOORS], doorStatus = new byte[MAX_DOORS], doorCode = new byte[MAX_DOORS];
    /**
     * Texture rows to skip for each slide position: position 8 (closed) gives 0 and position 0
     * (fully open) gives 56 of 64, so an opening door rises in steps of 8 rows; getDoorCast scales
     * this by the column height.
     */
    public int[] doorOffset = {56, 48, 40, 32, 24, 16, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * monsterAction is 0 for a dead or empty slot, 1 for wandering and 2 for attacking; monsterRec
     * counts the ticks left before the monster may act again.
     */
    public byte[] monsterDirec = new byte[MAX_MONSTERS], monsterAction = new byte[MAX_MONSTERS], monsterX = new byte[MAX_MONSTERS];
    public byte[] monsterY = new byte[MAX_MONSTERS], monsterHP = new byte[MAX_MONSTERS], monsterRec = new byte[MAX_MONSTERS];
    public byte[] monsterItem = new byte[MAX_MONSTERS];
    /**
     * Level-wide monster settings: monsterSpeed is how many monster slots ai handles per call, and
     * the other three seed hit points, recovery ticks and damage.
     */
    public byte monsterSpeed, monStartHP, monStartRec, monAttack;
    /**
     * specType selects the behaviour in checkSpecial (1 accepts a crystal, 2 to 4 hold one, 6 is a
     * trigger, 7 a secret); specText keeps the inventory reference of a placed crystal, and
     * specDirec 0 puts the special on its cell's far edge, any other value on its left edge.
     */
    public byte[] specType = new byte[MAX_SPECIAL], specText = new byte[MAX_SPECIAL], specX = new byte[MAX_SPECIAL];
    public byte[] specY = new byte[MAX_SPECIAL], specDirec = new byte[MAX_SPECIAL], specUnlock = new byte[MAX_SPECIAL];
    public byte[] specWallX = new byte[MAX_SPECIAL], specWallY = new byte[MAX_SPECIAL], specCode = new byte[MAX_SPECIAL];
    /**
     * Four ints per special type, indexed from (specType - 1) * 4: half width, texture column
     * shift, draw mode for getDoorCast and vertical texture shift.
     */
    public int[] specOffset = {16, -48, 16, 0, 16, -16, 16, 0, 16, 16, 16, 0, 16, 48, 16, 0, 22, -11, 46, 16, 10, -6, 8, 16, 30, 26, 8, 16, 22, -11, 46, 16};
    public byte[] padType = new byte[MAX_PADS], padX = new byte[MAX_PADS], padY = new byte[MAX_PADS];
    public byte[] itemType = new byte[MAX_ITEMS], itemX = new byte[MAX_ITEMS], itemY = new byte[MAX_ITEMS];
    public byte totSecret = 0, secretFound[] = new byte[MAX_SECRET], secretX[] = new byte[MAX_SECRET], secretY[] = new byte[MAX_SECRET];
    public byte[] helmet = {1, -1, 1, 1, 2, 0, 0, 0}, sword = {4, -2, 6, 1, 8, 0, 12, 0}, ring = {3, 3, 0, 4, 0, 0, 0, 4, 0, 0, 0, 4};
    /**
     * Scroll effect timers, set to 127 when a scroll is read in checkSpecial; ai and monAttack
     * test slots 0, 1, 4 and 5 and attackMon tests slot 3.
     */
    public byte aiCount, scrolls[] = new byte[6];
    /**
     * Raw level cells: nonzero bits 0 to 2 mark open floor and give its edge texture, bits 4 and 5
     * a door, bit 6 a monster start and bit 7 a pad. The Col tables map a 64-wide projected span
     * to texture columns, -1 meaning that column is not drawn.
     */
    public byte[] mapOne = new byte[MAP_WIDTH * MAP_WIDTH], rightCol = new byte[64], leftCol = new byte[64];
    public byte[] frontCol = new byte[64], halfWall = new byte[64], halfDoor = new byte[64];
    /**
     * Per screen column: [0] top row, [1] bottom row, [2] texture column, [3] wall texture or
     * graphic slot (0 for nothing), [4] depth in 32-unit steps, used as the shade and as the depth
     * test in getDoorCast.
     */
    public short[][] startEndZ;
    /**
     * Half the on-screen height of a wall at depth z, 8192 / z; depth 128, the far edge of the
     * hero's own cell, gives 64.
     */
    public short[] halfColRowSize;
    public int iMaxHeight = 0;
    /**
     * pixelYData[h][y] is the texture row (0 to 63) for row y of a wall column whose height minus
     * one is h.
     */
    public byte[][] pixelYData;
    public int xLoc, yLoc, xSize, ySize, size;
    public GameManager gameManager;
    public int[] view, floor;
    static final int MAX_COLORS = 256, COLOR_DEPTH = 16;
    /**
     * Palette: color[i][0] is the base RGB of entry i, and columns 1 to 15 hold shades filled by
     * setColorDepth, darker as the column index grows.
     */
    public int[][] color;
    public short colorCount = 0;
    /**
     * Four 64 by 64 textures as palette indices, stored column by column because convertImage
     * transposes each tile.
     */
    public short[][] gfx;
    /**
     * When set, monsters are drawn 64 columns wide through halfWall or halfDoor instead of the
     * 32-column tables.
     */
    public boolean bigMon;

    /**
     * Builds the column tables and loads the floor and pad images; gameManager.gameEffects must
     * already exist because tempFloorSetup reads the images through it.
     */
    View(GameManager gm, int w, int h, int x, int y) {
        gameManager = gm;
        xLoc = x;
        yLoc = y;
        xSize = w;
        ySize = h;
        size = xSize * ySize;
        // set some special depths and offsets
        for (byte z = 0; z < BLOCK_SIZE; z++) {
            // For rightCol, leftCol and frontCol only the middle 32 of the 64 span columns (16 to
            // 47) are drawn: rightCol maps them to texture columns 32 to 63, leftCol to 63 down to
            // 32 (mirrored) and frontCol to 0 to 31; e.g. z = 20 gives 36, 59 and 4.
            rightCol[z] = z >= (BLOCK_SIZE >> 2) && z < (BLOCK_SIZE >> 1) + (BLOCK_SIZE >> 2) ? (byte) ((BLOCK_SIZE >> 2) + z) : (byte) -1;
            leftCol[z] = z >= (BLOCK_SIZE >> 2) && z < (BLOCK_SIZE >> 1) + (BLOCK_SIZE >> 2) ? (byte) (((BLOCK_SIZE - 1) + (BLOCK_SIZE >> 2)) - z) : (byte) -1;
            frontCol[z] = z >= (BLOCK_SIZE >> 2) && z < (BLOCK_SIZE >> 1) + (BLOCK_SIZE >> 2) ? (byte) (z - (BLOCK_SIZE >> 2)) : (byte) -1;
            // halfWall folds 0 to 63 into 0 up to 31 and back down, and halfDoor into 32 up to 63
            // and back, so one half of a texture fills the full width mirrored; e.g. z = 40 gives
            // 23 and 55.
            halfWall[z] = z < (BLOCK_SIZE >> 1) ? (byte) z : (byte) ((BLOCK_SIZE - 1) - z);
            halfDoor[z] = z < (BLOCK_SIZE >> 1) ? (byte) ((BLOCK_SIZE >> 1) + z) : (byte) (((BLOCK_SIZE - 1) + (BLOCK_SIZE >> 1)) - z);
        }
        tempFloorSetup();
        bigMon = false;
    }

    /**
     * Allocates the render buffers; it must run after the constructor has set xSize and ySize and
     * before clear, getRayCast or any draw method.
     */
    void init() {
        // allocate off-screen image
        view = new int[size];
        startEndZ = new short[xSize][5];
        halfColRowSize = new short[641];
        // build halfColRowSize array and find max height for pixelYData array
        for (int z = (PERSPECTIVE << 6) / (xSize >> 1); z < 640; z++) {
            // The loop starts at the depth whose half height equals half the screen width, for
            // xSize 160 depth 102 with half height 80; shallower entries stay 0, and the largest
            // value found becomes iMaxHeight.
            halfColRowSize[z] = (short) (((PERSPECTIVE << 7) / z) >> 1);
            if (halfColRowSize[z] > iMaxHeight) iMaxHeight = halfColRowSize[z];
        }
        // Doubling turns the largest half height into a full column height, so pixelYData can be
        // indexed by bottom - top - 1 of any projected wall.
        iMaxHeight *= 2;
        // build pixelYData array
        pixelYData = new byte[iMaxHeight][iMaxHeight];
        // Each row h scales y in [0, h) to 64 * y / h; e.g. h = 128 and y = 100 give texture row
        // 50.
        for (int z = 0; z < iMaxHeight; z++) {
            for (int y = 0; y < z; y++) {
                pixelYData[z][y] = (byte) ((BLOCK_SIZE * y) / z);
            }
        }
    }

    /**
     * Clears the picture, reads the level resource and resets the AI cursor and all scroll timers;
     * a load failure is only printed, leaving whatever was read so far, and createMap must follow
     * to decode mapOne into the grids.
     */
    void initLevel(byte level) {
        // reset view
        clear();
        // load in game level
        try {
            loadMap(level);
        } catch (Exception e) {
            System.out.println(e);
        }
        aiCount = 0;
        for (int z = 0; z < scrolls.length; z++) scrolls[z] = 0;
    }

    /**
     * Allocates an empty palette and texture store; it must run before convertImage or setColor,
     * which write into these arrays.
     */
    void initTile() {
        color = new int[MAX_COLORS][COLOR_DEPTH];
        gfx = new short[4][BLOCK_SIZE * BLOCK_SIZE];
    }

    /**
     * Reads the resource "/<level>.a" as a fixed sequence of 1400 signed bytes in the order below;
     * readByte throws at end of stream, so a short file aborts the load midway and initLevel
     * reports it.
     */
    private void loadMap(byte level) throws IOException {
        // load in map blocks
        DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/").append(level).append(".a").toString()));
        for (int z = 0; z < MAP_WIDTH * MAP_WIDTH; z++) mapOne[z] = dataStream.readByte();
        for (int z = 0; z < MAX_SPECIAL; z++) specType[z] = dataStream.readByte();
        for (int z = 0; z < MAX_SPECIAL; z++) specText[z] = dataStream.readByte();
        for (int z = 0; z < MAX_SPECIAL; z++) specX[z] = dataStream.readByte();
        for (int z = 0; z < MAX_SPECIAL; z++) specY[z] = dataStream.readByte();
        for (int z = 0; z < MAX_SPECIAL; z++) specDirec[z] = dataStream.readByte();
        for (int z = 0; z < MAX_SPECIAL; z++) specUnlock[z] = dataStream.readByte();
        for (int z = 0; z < MAX_SPECIAL; z++) specWallX[z] = dataStream.readByte();
        for (int z = 0; z < MAX_SPECIAL; z++) specWallY[z] = dataStream.readByte();
        for (int z = 0; z < MAX_SPECIAL; z++) specCode[z] = dataStream.readByte();
        for (int z = 0; z < MAX_DOORS; z++) doorCode[z] = dataStream.readByte();
        // Only the first 32 item slots come from the file; slots 32 to 47 start empty on every
        // load.
        for (int z = 0; z < 32; z++) itemType[z] = dataStream.readByte();
        for (int z = 0; z < 32; z++) itemX[z] = dataStream.readByte();
        for (int z = 0; z < 32; z++) itemY[z] = dataStream.readByte();
        for (int z = 32; z < MAX_ITEMS; z++) {
            itemType[z] = 0;
            itemX[z] = 0;
            itemY[z] = 0;
        }
        for (int z = 0; z < MAX_MONSTERS; z++) monsterItem[z] = dataStream.readByte();
        for (int z = 0; z < MAX_PADS; z++) padType[z] = dataStream.readByte();
        for (int z = 0; z < MAX_PADS; z++) padX[z] = dataStream.readByte();
        for (int z = 0; z < MAX_PADS; z++) padY[z] = dataStream.readByte();
        // Four level-wide monster settings, then the hero's start cell and facing and the end
        // cell, all written straight into gameManager.
        monsterSpeed = dataStream.readByte();
        monStartHP = dataStream.readByte();
        monStartRec = dataStream.readByte();
        monAttack = dataStream.readByte();
        gameManager.xMap = dataStream.readByte();
        gameManager.yMap = dataStream.readByte();
        gameManager.direction = dataStream.readByte();
        gameManager.xEnd = dataStream.readByte();
        gameManager.yEnd = dataStream.readByte();
        for (int z = 0; z < MAX_SECRET; z++) secretX[z] = dataStream.readByte();
        for (int z = 0; z < MAX_SECRET; z++) secretY[z] = dataStream.readByte();
        totSecret = dataStream.readByte();
        // alternate level settings, used on the early even levels
        byte[] dataInfo = new byte[1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + (MAX_SECRET * 2) + 1];
        // Twenty bytes laid out like the block above (four monster values, five position bytes,
        // five secret x, five secret y, secret count) are always read, keeping the stream position
        // right, but they replace the first values only when gameManager.gameLevel is even and
        // below 5.
        for (int z = 0; z < dataInfo.length; z++) dataInfo[z] = dataStream.readByte();
        if (gameManager.gameLevel < 5 && (gameManager.gameLevel & 1) == 0) {
            monsterSpeed = dataInfo[0];
            monStartHP = dataInfo[1];
            monStartRec = dataInfo[2];
            monAttack = dataInfo[3];
            gameManager.xMap = dataInfo[4];
            gameManager.yMap = dataInfo[5];
            gameManager.direction = dataInfo[6];
            gameManager.xEnd = dataInfo[7];
            gameManager.yEnd = dataInfo[8];
            for (int z = 0; z < MAX_SECRET; z++) secretX[z] = dataInfo[9 + z];
            for (int z = 0; z < MAX_SECRET; z++) secretY[z] = dataInfo[14 + z];
            totSecret = dataInfo[19];
        }
        dataStream.close();
    }

    /**
     * Decodes mapOne into mapBlocks, mapDoors, mapMonster and mapItem, numbering doors, monsters
     * and pads in row-major order (y outer, x inner), so their array indices follow that scan.
     * With mapReload true, door states, found secrets and monster positions are kept while
     * geometry, door numbers, pad marks and specials are written again.
     */
    void createMap(boolean mapReload) {
        doorCount = 0;
        byte monster = 0, pad = 1;
        if (!mapReload) {
            for (int z = 0; z < MAX_DOORS; z++) doorStatus[z] = DOOR_CLOSED;
        }
        if (!mapReload) for (int z = 0; z < MAX_SECRET; z++) secretFound[z] = 0;
        for (int y = 0; y < MAP_WIDTH; y++) {     // width and height are same (32x32)
            for (int x = 0; x < MAP_WIDTH; x++) {
                // check for walls above
                mapBlocks[x][y] = 0;
                // An edge exists only where exactly one of the two cells is open, and it takes the
                // open cell's low 3 bits as its texture; e.g. an open type-2 cell under a solid
                // one gets 0x20. On row 0 and column 0 an open cell always gets an edge against
                // the map border.
                if (y == 0 && (mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x7) != 0) {
                    mapBlocks[x][y] = (mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x7) << 4;
                } else if (y > 0 && (mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x7) != 0 && (mapOne[((y - 1) << MAP_WIDTH_SHIFT) + x] & 0x7) == 0) {
                    mapBlocks[x][y] = (mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x7) << 4;
                } else if (y > 0 && (mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x7) == 0 && (mapOne[((y - 1) << MAP_WIDTH_SHIFT) + x] & 0x7) != 0) {
                    mapBlocks[x][y] = (mapOne[((y - 1) << MAP_WIDTH_SHIFT) + x] & 0x7) << 4;
                }
                // check for walls to left
                if (x == 0 && (mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x7) != 0) {
                    mapBlocks[x][y] += mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x7;
                } else if (x > 0 && (mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x7) != 0 && (mapOne[(y << MAP_WIDTH_SHIFT) + (x - 1)] & 0x7) == 0) {
                    mapBlocks[x][y] += mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x7;
                } else if (x > 0 && (mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x7) == 0 && (mapOne[(y << MAP_WIDTH_SHIFT) + (x - 1)] & 0x7) != 0) {
                    mapBlocks[x][y] += mapOne[(y << MAP_WIDTH_SHIFT) + (x - 1)] & 0x7;
                }
                // check for doors
                mapDoors[x][y] = (byte) ((mapOne[(y << MAP_WIDTH_SHIFT) + x] >> 4) & 3);
                // Bits 4 and 5 only flag a door; the value is replaced by a running count, so the
                // first door in the scan gets number 1 and uses slot 0 of the door arrays.
                if (mapDoors[x][y] != 0) {
                    // A door whose cells above and below are both open is marked NORTH, and every
                    // other door WEST.
                    doorDirection[doorCount] = y > 0 && (mapOne[((y - 1) << MAP_WIDTH_SHIFT) + x] & 0x7) != 0 && (mapOne[((y + 1) << MAP_WIDTH_SHIFT) + x] & 0x7) != 0 ? (byte) NORTH : (byte) WEST;
                    mapDoors[x][y] = ++doorCount;
                }
                // check for monsters
                if (!mapReload) {
                    // Monsters are placed only on a fresh build; each starts wandering (action 1)
                    // with monStartHP, and mapMonster gets its index + 1.
                    mapMonster[x][y] = (byte) ((mapOne[(y << MAP_WIDTH_SHIFT) + x] >> 6) & 1);
                    if (mapMonster[x][y] != 0) {
                        monsterX[monster] = (byte) x;
                        monsterY[monster] = (byte) y;
                        monsterHP[monster] = monStartHP;
                        monsterAction[monster] = 1;
                        mapMonster[x][y] = ++monster;
                    }
                }
                // check for pads
                if ((mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0x80) != 0) {
                    // The pad number is added into the high nibble; pad types 0 and 1 use padX as
                    // a door index, and on a fresh build that door starts locked.
                    mapMonster[x][y] += (byte) (pad << PAD_SHIFT);
                    if ((padType[pad - 1] == 0 || padType[pad - 1] == 1) && !mapReload) doorStatus[padX[pad - 1]] = DOOR_LOCKED;
                    pad++;
                }
            }
        }
        // put specials on map
        for (int z = 0; z < MAX_SPECIAL; z++) {
            // A special goes onto the far-edge nibble (bits 12 to 15) when specDirec is 0 and onto
            // the left-edge nibble (bits 8 to 11) otherwise, stored as special index + 1.
            if (specType[z] != 0) {
                if (specDirec[z] == 0) {
                    mapBlocks[specX[z]][specY[z]] += ((z + 1) << 12);
                } else {
                    mapBlocks[specX[z]][specY[z]] += ((z + 1) << 8);
                }
            }
            // specUnlock holds the number (index + 1) of a door the special opens in checkSpecial,
            // so on a fresh build that door starts locked.
            if (specUnlock[z] != 0 && !mapReload) doorStatus[specUnlock[z] - 1] = DOOR_LOCKED;
            // Type 7 also sets texture 1 on the same edge, so getRayCast finds a wall there.
            if (specType[z] == 7) {
                if (specDirec[z] == 0) {
                    mapBlocks[specX[z]][specY[z]] |= 0x10;
                } else {
                    mapBlocks[specX[z]][specY[z]] |= 0x1;
                }
            }
        }
        // lock the doors!
        for (int z = 0; z < MAX_DOORS; z++) {
            // Doors with a nonzero code start locked until checkSpecial finds a matching specCode
            // sum.
            if (doorCode[z] != 0 && !mapReload) doorStatus[z] = DOOR_LOCKED;
        }
        // set item info to map
        for (int z = 0; z < MAX_ITEMS; z++) {
            // Items that were picked up sit at x = 65 and fail the range test, so only items lying
            // on the map flag their square.
            if (itemType[z] != 0 && itemX[z] < MAP_WIDTH && itemY[z] < MAP_WIDTH) mapItem[itemX[z]][itemY[z]] |= 0x1;
        }
    }

    /**
     * Fills the whole buffer with black; view exists only after init.
     */
    void clear() {
        for (int z = 0; z < size; z++) view[z] = 0x000000;
    }

    /**
     * Copies the buffer to the screen at (xLoc, yLoc) without alpha; scan length xSize matches the
     * row layout every writer uses.
     */
    void showView(Graphics g) {
        g.drawRGB(view, 0, xSize, xLoc, yLoc, xSize, ySize, false);
    }

    /**
     * Reads the floor image into a band of 54 rows for a 144-row view, else 26 rows, then the pad
     * sheet into padgfx.
     */
    void tempFloorSetup() {
        if (ySize == 144) {
            floor = new int[xSize * 54];
        } else {
            floor = new int[xSize * 26];
        }
        Image asrc = gameManager.gameEffects.getGfx("/f.png");
        Image aimg = Image.createImage(xSize, floor.length / xSize);
        Graphics ag = aimg.getGraphics();
        ag.setClip(0, 0, xSize, ySize);
        // The source is centred as if 160 pixels wide: for xSize 128 it is drawn 16 pixels to the
        // left, cropping both sides equally.
        ag.drawImage(asrc, -((160 - xSize) >> 1), 0, Graphics.LEFT | Graphics.TOP);
        aimg.getRGB(floor, 0, xSize, 0, 0, xSize, floor.length / xSize);
        // load in the padgfx
        Image bsrc = gameManager.gameEffects.getGfx("/h.png");
        Image bimg = Image.createImage(57, 25);
        Graphics bg = bimg.getGraphics();
        bg.setClip(0, 0, 57, 25);
        bg.drawImage(bsrc, 0, 0, Graphics.LEFT | Graphics.TOP);
        // getRGB returns ARGB values, so an opaque white pixel reads as -1, the value floorToView
        // skips when stamping pads.
        bimg.getRGB(padgfx, 0, 57, 0, 0, 57, 25);
    }

    /**
     * Draws the floor band at the bottom of the view and the same band reversed at the top, blacks
     * out the rows between, then stamps pad images on the floor of the squares one and two cells
     * ahead.
     */
    void floorToView() {
        int sz = floor.length / xSize, pos = (ySize - sz) * xSize, spos = floor.length;
        for (int z = 0; z < floor.length; z++) {
            // spos counts down from the end, so the top copy is the floor turned upside down and
            // mirrored left to right; the copies stay apart only while the band is at most half
            // the view height.
            view[pos++] = floor[z];
            view[z] = floor[--spos];
        }
        for (int z = floor.length; z < (ySize - sz) * xSize; z++) {
            view[z] = 0x000000;
        }
        long rx, ry;
        // z = 192 is the centre of the cell ahead, since the hero's own cell spans depths 0 to
        // 128, and each row adds one cell; row 1 reads window row MAX_DEPTH - 1 and row 2 reads
        // MAX_DEPTH - 2.
        for (long z = PERSPECTIVE + 64, row = 1; row <= 2; row++, z += PERSPECTIVE) {
            for (long x = -PERSPECTIVE * HALF_WIDE, col = 0; col < TILES_WIDE; col++, x += PERSPECTIVE) {
                if ((byte) ((showMonster[(int) col][(int) (MAX_DEPTH - row)] & ~MON_AND) >> PAD_SHIFT) != 0) {     // has a pad in the square
                    // ry is the floor's drop below the horizon at depth z, 64 * 128 / z: 42 rows
                    // at z = 192 and 25 rows at z = 320.
                    ry = (((long) (BLOCK_SIZE << ACCURACY) / z) * PERSPECTIVE) >> ACCURACY;
                    // rx projects the cell centre's side offset the same way, as columns from the
                    // screen centre, before the image offset is added.
                    rx = (((x << ACCURACY) / z) * PERSPECTIVE) >> ACCURACY;
                    if (row == 1) {
                        // The near pad uses the 57 by 14 top part of the sheet, centred on the
                        // projected point and raised by 6 rows.
                        rx += (xSize >> 1) - (57 >> 1);
                        ry += (ySize >> 1) - 6;
                        pos = (int) ry * xSize;
                        int ppos = 0;
                        // drawing...
                        for (long yy = ry; yy < ry + 14; yy++) {
                            for (long xx = rx; xx < rx + 57; xx++) {
                                if (xx >= 0 && xx < xSize && padgfx[ppos] != -1) view[pos + (int) xx] = padgfx[ppos];
                                ppos++;
                            }
                            pos += xSize;
                        }
                    } else {
                        rx += (xSize >> 1) - (32 >> 1);
                        ry += (ySize >> 1) - (11 >> 1);
                        pos = (int) ry * xSize;
                        // 798 is 14 * 57, the first pixel of sheet row 14 where the far pad
                        // starts; after its 32 pixels the other 25 of each 57-pixel row are
                        // skipped.
                        int ppos = 798;
                        // drawing...
                        for (long yy = ry; yy < ry + 11; yy++) {
                            for (long xx = rx; xx < rx + 32; xx++) {
                                if (xx >= 0 && xx < xSize && padgfx[ppos] != -1) view[pos + (int) xx] = padgfx[ppos];
                                ppos++;
                            }
                            ppos += 25;
                            pos += xSize;
                        }
                    }
                }
            }   // columns
        }   // rows
    }

    /**
     * Copies a 7 by 5 window of the map grids around (rx, ry) into the show arrays, oriented to
     * viewDirec so column 0 is the hero's far left and row 4 holds the hero; cells outside the map
     * stay 0.
     */
    public void getMap(int viewDirec, int rx, int ry) {
        for (int z = 0; z <= MAX_DEPTH; z++) {
            for (int col = 0; col < TILES_WIDE; col++) {
                showBlocks[col][z] = 0;
                showDoors[col][z] = 0;
                showMonster[col][z] = 0;
                showItem[col][z] = 0;
            }
        }
        switch (viewDirec) {
            case NORTH:
                // get leftmost col x,y position
                rx -= HALF_WIDE;
                ry -= MAX_DEPTH;
                // Facing north the window starts at x - 3, y - 4 and each row moves one cell
                // south; the stored edge bits already mean far and left edges, so no remapping is
                // done.
                for (int row = 0; row <= MAX_DEPTH; row++) {
                    for (int col = 0; col < TILES_WIDE; col++) {
                        if (rx + col >= 0 && rx + col < MAP_WIDTH && ry >= 0 && ry < MAP_WIDTH) {
                            showBlocks[col][row] = mapBlocks[rx + col][ry];
                            showDoors[col][row] = mapDoors[rx + col][ry];
                            showMonster[col][row] = mapMonster[rx + col][ry];
                            showItem[col][row] = mapItem[rx + col][ry];
                        }
                    }
                    ry++;
                }
                break;
            case EAST:
                // get leftmost col x,y position
                rx += MAX_DEPTH;
                ry -= HALF_WIDE;
                for (int row = 0; row <= MAX_DEPTH; row++) {
                    for (int col = 0; col < TILES_WIDE; col++) {
                        if (ry + col >= 0 && ry + col < MAP_WIDTH && rx >= 0 && rx < MAP_WIDTH) {
                            // Facing east, the view's far edge is the map cell's east side, the
                            // left edge of the cell at rx + 1, moved from bits 0 to 3 up to 4 to
                            // 7; the view's left edge is the cell's own top edge moved down, and
                            // the special nibbles swap the same way.
                            showBlocks[col][row] = (mapBlocks[rx][ry + col] & 0xf0f0) >> 4;
                            showDoors[col][row] = mapDoors[rx][ry + col];
                            showMonster[col][row] = mapMonster[rx][ry + col];
                            showItem[col][row] = mapItem[rx][ry + col];
                        }
                        if (rx + 1 >= 0 && rx + 1 < MAP_WIDTH && ry + col >= 0 && ry + col < MAP_WIDTH) {
                            showBlocks[col][row] += (mapBlocks[rx + 1][ry + col] & 0x0f0f) << 4;
                        }
                    }
                    rx--;
                }
                break;
            case SOUTH:
                // get leftmost col x,y position
                rx += HALF_WIDE;
                ry += MAX_DEPTH;
                for (int row = 0; row <= MAX_DEPTH; row++) {
                    for (int col = 0; col < TILES_WIDE; col++) {
                        if (rx - col >= 0 && rx - col < MAP_WIDTH && ry >= 0 && ry < MAP_WIDTH) {
                            // Facing south, the view's left edge is the cell's east side, read
                            // from the left-edge bits of the cell at rx - col + 1, and its far
                            // edge is the top edge of the cell below, so both come from neighbours
                            // in place without shifting.
                            showBlocks[col][row] = 0;
                            showDoors[col][row] = mapDoors[rx - col][ry];
                            showMonster[col][row] = mapMonster[rx - col][ry];
                            showItem[col][row] = mapItem[rx - col][ry];
                        }
                        if (rx - (col - 1) >= 0 && rx - (col - 1) < MAP_WIDTH && ry >= 0 && ry < MAP_WIDTH) {
                            showBlocks[col][row] += mapBlocks[rx - (col - 1)][ry] & 0xf0f;
                        }
                        if (rx - col >= 0 && rx - col < MAP_WIDTH && ry + 1 >= 0 && ry + 1 < MAP_WIDTH) {
                            showBlocks[col][row] += mapBlocks[rx - col][ry + 1] & 0x0f0f0;
                        }
                    }
                    ry--;
                }
                break;
            case WEST:
                // get leftmost col x,y position
                rx -= MAX_DEPTH;
                ry += HALF_WIDE;
                for (int row = 0; row <= MAX_DEPTH; row++) {
                    for (int col = 0; col < TILES_WIDE; col++) {
                        if (ry - col >= 0 && ry - col < MAP_WIDTH && rx >= 0 && rx < MAP_WIDTH) {
                            // Facing west, the far edge is the cell's own left edge moved up to
                            // bits 4 to 7, and the left edge is the top edge of the cell to its
                            // south (ry - col + 1) moved down to bits 0 to 3.
                            showBlocks[col][row] = (mapBlocks[rx][ry - col] & 0xf0f) << 4;
                            showDoors[col][row] = mapDoors[rx][ry - col];
                            showMonster[col][row] = mapMonster[rx][ry - col];
                            showItem[col][row] = mapItem[rx][ry - col];
                        }
                        if (ry - (col - 1) >= 0 && ry - (col - 1) < MAP_WIDTH && rx >= 0 && rx < MAP_WIDTH) {
                            showBlocks[col][row] += (mapBlocks[rx][ry - (col - 1)] & 0xf0f0) >> 4;
                        }
                    }
                    rx++;
                }
                break;
        }
    }

    /**
     * Fills startEndZ with the nearest wall edge for each screen column by stepping a ray through
     * the show window from the hero's cell. On the left half it compares zCross, the depth where
     * the ray reaches the next side edge, with zEdge, the next far edge, and moves into whichever
     * cell lies past the nearer one; the right half does the same with the left-edge bits of the
     * next cell to the right. A column keeps [3] = 0 if the ray leaves the 3-cell-wide,
     * 4-cell-deep range without a hit. getMap and init must run first.
     */
    public void getRayCast() {
        final int rowScreenY = ySize >> 1;
        final long maxX = PERSPECTIVE * HALF_WIDE;
        final long maxZ = PERSPECTIVE * MAX_DEPTH;
        for (long col = 0; col < xSize; col++) {
            startEndZ[(int) col][3] = 0;
            // slope of the ray through this column (0 = straight ahead)
            long slope = col == (xSize >> 1) ? 0 : (PERSPECTIVE << ACCURACY) / ((xSize >> 1) - col);
            // side distance of the next vertical block edge and depth of the next horizontal one
            long xEdge = BLOCK_SIZE;
            // xEdge starts at 64 because the hero stands at the side centre of a 128-wide cell,
            // and zEdge at 128, the far edge of the hero's own cell. For xSize 160, column 60 has
            // slope (128 << 14) / 20, one unit sideways for every 6.4 of depth.
            long zEdge = PERSPECTIVE;
            // always start from the middle bottom of the view
            int rx = HALF_WIDE;
            int ry = MAX_DEPTH;
            // abs is 0 only for the centre column, which meets far edges only; a hit there always
            // uses texture column 31.
            long abs = slope < 0 ? -slope : slope;
            if (col <= (xSize >> 1)) {
                // left half of the screen (and the centre column)
                while (xEdge <= maxX && zEdge <= maxZ) {
                    if (abs == 0) {
                        int wall = (showBlocks[rx][ry] & 0xf0) >> 4;
                        if (wall != 0) {
                            startEndZ[(int) col][0] = (short) (rowScreenY - halfColRowSize[(int) zEdge]);
                            startEndZ[(int) col][1] = (short) (rowScreenY + halfColRowSize[(int) zEdge]);
                            startEndZ[(int) col][2] = 31;
                            startEndZ[(int) col][3] = (short) wall;
                            // [4] stores depth in 32-unit steps: a wall at depth 128 gets 4, which
                            // doRayCast turns into shade column 3.
                            startEndZ[(int) col][4] = (short) (zEdge >> 5);
                            break;
                        }
                        zEdge += PERSPECTIVE;
                        ry--;
                    } else {
                        // depth at which the ray crosses the next side edge
                        long zCross = (xEdge * abs) >> ACCURACY;
                        // zCross = xEdge * 128 / (distance from the centre column); e.g. column 60
                        // of 160 gives 409 for the first side edge, deeper than zEdge 128, so the
                        // far edge is tested first. At an exact corner the side edge, the far edge
                        // and the side edge of the next cell forward are checked in that order,
                        // then both indices step diagonally.
                        if (zCross == zEdge) {
                            // the ray passes exactly through a corner
                            int wall = showBlocks[rx][ry] & 0xf;
                            if (wall != 0) {
                                startEndZ[(int) col][0] = (short) (rowScreenY - halfColRowSize[(int) zCross]);
                                startEndZ[(int) col][1] = (short) (rowScreenY + halfColRowSize[(int) zCross]);
                                // The texture column comes from where the hit falls inside its
                                // cell along the depth axis: 0 to 127 scaled to 0 to 63, then
                                // folded through halfWall.
                                startEndZ[(int) col][2] = halfWall[(int) (((zCross % PERSPECTIVE) << 6) / PERSPECTIVE)];
                                startEndZ[(int) col][3] = (short) wall;
                                startEndZ[(int) col][4] = (short) (zEdge >> 5);
                                break;
                            }
                            wall = (showBlocks[rx][ry] & 0xf0) >> 4;
                            if (wall != 0) {
                                long hit = (zEdge * abs) >> ACCURACY;
                                startEndZ[(int) col][0] = (short) (rowScreenY - halfColRowSize[(int) zEdge]);
                                startEndZ[(int) col][1] = (short) (rowScreenY + halfColRowSize[(int) zEdge]);
                                startEndZ[(int) col][2] = halfWall[(int) ((((maxZ - hit) % PERSPECTIVE) << 6) / PERSPECTIVE)];
                                startEndZ[(int) col][3] = (short) wall;
                                startEndZ[(int) col][4] = (short) (zEdge >> 5);
                                break;
                            }
                            if (ry > 0) {
                                wall = showBlocks[rx][ry - 1] & 0xf;
                                if (wall != 0) {
                                    long hit = (zEdge * abs) >> ACCURACY;
                                    startEndZ[(int) col][0] = (short) (rowScreenY - halfColRowSize[(int) zEdge]);
                                    startEndZ[(int) col][1] = (short) (rowScreenY + halfColRowSize[(int) zEdge]);
                                    startEndZ[(int) col][2] = halfWall[(int) ((((maxZ - hit) % PERSPECTIVE) << 6) / PERSPECTIVE)];
                                    startEndZ[(int) col][3] = (short) wall;
                                    startEndZ[(int) col][4] = (short) (zEdge >> 5);
                                    break;
                                }
                            }
                            xEdge += PERSPECTIVE;
                            zEdge += PERSPECTIVE;
                            rx--;
                            ry--;
                        } else if (zCross < zEdge) {
                            // the ray hits a side edge first
                            int wall = showBlocks[rx][ry] & 0xf;
                            if (wall != 0) {
                                startEndZ[(int) col][0] = (short) (rowScreenY - halfColRowSize[(int) zCross]);
                                startEndZ[(int) col][1] = (short) (rowScreenY + halfColRowSize[(int) zCross]);
                                startEndZ[(int) col][2] = halfWall[(int) (((zCross % PERSPECTIVE) << 6) / PERSPECTIVE)];
                                startEndZ[(int) col][3] = (short) wall;
                                startEndZ[(int) col][4] = (short) (zCross >> 5);
                                break;
                            }
                            xEdge += PERSPECTIVE;
                            rx--;
                        } else {
                            // the ray hits a front edge first
                            int wall = (showBlocks[rx][ry] & 0xf0) >> 4;
                            if (wall != 0) {
                                // hit = zEdge / slope is the side offset where the ray meets the
                                // far edge; subtracting it from PERSP_OFFSET keeps the modulo
                                // positive before it becomes a texture column.
                                long hit = (zEdge << ACCURACY) / abs;
                                startEndZ[(int) col][0] = (short) (rowScreenY - halfColRowSize[(int) zEdge]);
                                startEndZ[(int) col][1] = (short) (rowScreenY + halfColRowSize[(int) zEdge]);
                                startEndZ[(int) col][2] = halfWall[(int) ((((PERSP_OFFSET - hit) % PERSPECTIVE) << 6) / PERSPECTIVE)];
                                startEndZ[(int) col][3] = (short) wall;
                                startEndZ[(int) col][4] = (short) (zEdge >> 5);
                                break;
                            }
                            zEdge += PERSPECTIVE;
                            ry--;
                        }
                    }
                }
            } else {
                // right half of the screen
                while (xEdge <= maxX && zEdge <= maxZ) {
                    // On the right half the side edge is the left edge of the cell at rx + 1, and
                    // a far-edge hit takes its texture column from BLOCK_SIZE + hit instead of
                    // subtracting hit.
                    long zCross = (xEdge * abs) >> ACCURACY;
                    if (zCross == zEdge) {
                        int wall = showBlocks[rx + 1][ry] & 0xf;
                        if (wall != 0) {
                            startEndZ[(int) col][0] = (short) (rowScreenY - halfColRowSize[(int) zCross]);
                            startEndZ[(int) col][1] = (short) (rowScreenY + halfColRowSize[(int) zCross]);
                            startEndZ[(int) col][2] = halfWall[(int) (((zCross % PERSPECTIVE) << 6) / PERSPECTIVE)];
                            startEndZ[(int) col][3] = (short) wall;
                            startEndZ[(int) col][4] = (short) (zCross >> 5);
                            break;
                        }
                        wall = (showBlocks[rx][ry] & 0xf0) >> 4;
                        if (wall != 0) {
                            long hit = (zEdge << ACCURACY) / abs;
                            startEndZ[(int) col][0] = (short) (rowScreenY - halfColRowSize[(int) zEdge]);
                            startEndZ[(int) col][1] = (short) (rowScreenY + halfColRowSize[(int) zEdge]);
                            startEndZ[(int) col][2] = halfWall[(int) ((((BLOCK_SIZE + hit) % PERSPECTIVE) << 6) / PERSPECTIVE)];
                            startEndZ[(int) col][3] = (short) wall;
                            startEndZ[(int) col][4] = (short) (zCross >> 5);
                            break;
                        }
                        if (ry > 0) {
                            wall = showBlocks[rx + 1][ry - 1] & 0xf;
                            if (wall != 0) {
                                long hit = (zEdge * abs) >> ACCURACY;
                                startEndZ[(int) col][0] = (short) (rowScreenY - halfColRowSize[(int) zEdge]);
                                startEndZ[(int) col][1] = (short) (rowScreenY + halfColRowSize[(int) zEdge]);
                                startEndZ[(int) col][2] = halfWall[(int) ((((maxZ - hit) % PERSPECTIVE) << 6) / PERSPECTIVE)];
                                startEndZ[(int) col][3] = (short) wall;
                                startEndZ[(int) col][4] = (short) (zEdge >> 5);
                                break;
                            }
                        }
                        xEdge += PERSPECTIVE;
                        zEdge += PERSPECTIVE;
                        rx++;
                        ry--;
                    } else if (zCross < zEdge) {
                        int wall = showBlocks[rx + 1][ry] & 0xf;
                        if (wall != 0) {
                            startEndZ[(int) col][0] = (short) (rowScreenY - halfColRowSize[(int) zCross]);
                            startEndZ[(int) col][1] = (short) (rowScreenY + halfColRowSize[(int) zCross]);
                            startEndZ[(int) col][2] = halfWall[(int) (((zCross % PERSPECTIVE) << 6) / PERSPECTIVE)];
                            startEndZ[(int) col][3] = (short) wall;
                            startEndZ[(int) col][4] = (short) (zCross >> 5);
                            break;
                        }
                        xEdge += PERSPECTIVE;
                        rx++;
                    } else {
                        int wall = (showBlocks[rx][ry] & 0xf0) >> 4;
                        if (wall != 0) {
                            long hit = (zEdge << ACCURACY) / abs;
                            startEndZ[(int) col][0] = (short) (rowScreenY - halfColRowSize[(int) zEdge]);
                            startEndZ[(int) col][1] = (short) (rowScreenY + halfColRowSize[(int) zEdge]);
                            startEndZ[(int) col][2] = halfWall[(int) ((((BLOCK_SIZE + hit) % PERSPECTIVE) << 6) / PERSPECTIVE)];
                            startEndZ[(int) col][3] = (short) wall;
                            startEndZ[(int) col][4] = (short) (zEdge >> 5);
                            break;
                        }
                        zEdge += PERSPECTIVE;
                        ry--;
                    }
                }
            }
        }
    }

    /**
     * Draws each column that getRayCast marked, with the wall value in [3] as the texture slot; it
     * must come after getRayCast and before getObjectMap, whose getDoorCast overwrites the same
     * entries for object columns.
     */
    public void doRayCast() {
        // draw some rays from table
        for (int z = 0; z < xSize; z++) {
            if (startEndZ[z][3] != 0) {
                doRayCast(startEndZ[z][3], z);
            }
        }
    }

    /**
     * Overlays doors, monsters, items and specials on the drawn walls, walking window rows 1 to 4
     * from far to near so that nearer objects pass the depth test later and cover farther ones.
     * Row r spans depths (4 - r) * 128 to (5 - r) * 128 and column c sits at side offset (c - 3) *
     * 128, so a cell's centre lies at zPos + 64 and its far edge at zPos + 128.
     */
    public void getObjectMap(int direction) {
        int zPos, xPos;
        zPos = PERSPECTIVE * HALF_WIDE;      // skip row 0
        for (int row = 1; row < MAX_DEPTH + 1; row++, zPos -= PERSPECTIVE) {
            xPos = -PERSPECTIVE * HALF_WIDE;
            for (int col = 0; col < TILES_WIDE; col++, xPos += PERSPECTIVE) {
                // The hero's own square is skipped for doors, monsters and items, but specials
                // there are still drawn below.
                if (row != MAX_DEPTH || col != HALF_WIDE) {
                    byte itemNum = (byte) (showItem[col][row] & 0x1);
                    byte pickNum = (byte) (showItem[col][row] & 0x2);
                    byte monsterNum = (byte) (showMonster[col][row] & MON_AND);
                    byte doorNum = showDoors[col][row];
                    // Remains (mapItem value 2) and items (value 1) are both drawn with slot 0 in
                    // draw mode 24 with a 32/64 vertical shift; the texture shifts 30 and -32
                    // select different parts of that texture.
                    if (pickNum != 0) getDoorCast(xPos - 30, xPos + 30, zPos + BLOCK_SIZE, zPos + BLOCK_SIZE, 32, 0, 30, 24, null);
                    if (itemNum != 0) getDoorCast(xPos - 30, xPos + 30, zPos + BLOCK_SIZE, zPos + BLOCK_SIZE, 32, 0, -(BLOCK_SIZE >> 1), 24, null);
                    if (doorNum != 0) {
                        doorNum--;
                        // A face-on door spans the whole cell width at the cell's centre depth;
                        // any other door is a strip along the view axis on the cell's centre line
                        // from its near edge to its far edge. doorOffset turns the slide position
                        // in the low nibble into the rise.
                        if ((doorDirection[doorNum] == NORTH && (direction == NORTH || direction == SOUTH)) || (doorDirection[doorNum] == WEST && (direction == EAST || direction == WEST))) {
                            // door faces the viewer
                            getDoorCast(xPos - BLOCK_SIZE, xPos + BLOCK_SIZE, zPos + BLOCK_SIZE, zPos + BLOCK_SIZE, doorOffset[doorStatus[doorNum] & 0xf], 1, 0, 0, halfDoor);
                        } else if (xPos < 0) {
                            getDoorCast(xPos, xPos, zPos, zPos + (BLOCK_SIZE << 1), doorOffset[doorStatus[doorNum] & 0xf], 1, 0, 0, halfDoor);
                        } else {
                            getDoorCast(xPos, xPos, zPos, zPos + (BLOCK_SIZE << 1), doorOffset[doorStatus[doorNum] & 0xf], 1, 0, 0, halfDoor);
                        }
                    }
                    if (monsterNum != 0) {
                        monsterNum--;
                        if (monsterAction[monsterNum] != 0) {
                            // The difference between the monster's facing and the view direction
                            // picks slot and columns: 0 uses slot 2's front frame, plus or minus 2
                            // uses slot 2's right half while monsterRec counts down and slot 3's
                            // front frame otherwise, 1 or -3 uses slot 3's right half, and -1 or 3
                            // the same half mirrored through leftCol. xOffset here is the graphic
                            // slot, passed as whichSide.
                            int xOffset = -1;
                            byte[] colDepth = null;
                            // pick the texture columns from the monster's facing relative to the view
                            switch (monsterDirec[monsterNum] - direction) {
                                case 0:
                                    colDepth = bigMon ? halfWall : frontCol;
                                    xOffset = 2;
                                    break;
                                case -2:
                                case 2:
                                    if (monsterRec[monsterNum] != 0) {
                                        colDepth = bigMon ? halfDoor : rightCol;
                                        xOffset = 2;
                                    } else {
                                        colDepth = bigMon ? halfWall : frontCol;
                                        xOffset = 3;
                                    }
                                    break;
                                case 1:
                                case -3:
                                    colDepth = rightCol;
                                    xOffset = 3;
                                    break;
                                default:
                                    colDepth = leftCol;
                                    xOffset = 3;
                                    break;
                            }
                            getDoorCast(xPos - BLOCK_SIZE, xPos + BLOCK_SIZE, zPos + BLOCK_SIZE, zPos + BLOCK_SIZE, 0, xOffset, 0, 0, colDepth);
                        }
                    }
                }       // not the hero's own square
                // specials facing the front
                int special = (showBlocks[col][row] & 0xf000) >> 12;
                // A far-edge special is drawn across the cell's far edge at zPos + 128, sized and
                // placed by the four specOffset values of its type.
                if (special != 0) {
                    // to draw an object, we need its size
                    special = (specType[special - 1] - 1) << 2;
                    // special now holds (specType - 1) * 4, the first of that type's four
                    // specOffset entries; e.g. type 3 reads entries 8 to 11: half width 16,
                    // texture shift 16, mode 16, no vertical shift.
                    getDoorCast(xPos - specOffset[special], xPos + specOffset[special] - 1, zPos + BLOCK_SIZE * 2, zPos + BLOCK_SIZE * 2, specOffset[special + 3], 0, specOffset[special + 1], specOffset[special + 2], null);
                }
                // specials facing the side
                special = (showBlocks[col][row] & 0xf00) >> 8;
                // A left-edge special lies on the plane x = xPos - 64 and spans depths from half
                // its width before to half its width after the cell centre at zPos + 64.
                if (special != 0) {
                    special = (specType[special - 1] - 1) << 2;
                    getDoorCast(xPos - BLOCK_SIZE, xPos - BLOCK_SIZE, zPos + (BLOCK_SIZE - specOffset[special]), zPos + BLOCK_SIZE + specOffset[special] - 1, specOffset[special + 3], 0, specOffset[special + 1], specOffset[special + 2], null);
                }
            }
        }
    }

    /**
     * Projects one flat textured strip into screen columns and draws it at once: with farLeft
     * equal to farRight it faces the viewer at that depth, otherwise it runs along the view axis
     * at side offset leftX. A column is drawn only when empty or when its stored depth is at least
     * the strip's, and its startEndZ entry is then overwritten so later strips compare against it.
     * whichSide picks the gfx slot, xOffset shifts texture columns, yOffset shifts rows in 64ths
     * of the column height, perspective selects the vertical span and colDepth remaps columns.
     */
    public void getDoorCast(int leftX, int rightX, int farLeft, int farRight, int yOffset, int whichSide, int xOffset, int perspective, byte[] colDepth) {
        // to draw an object, we need its size
        if (leftX != 0 || rightX != 0) {
            long slope, zPos;
            final int rowScreenY = ySize >> 1;
            int startPos, endPos;
            if (leftX > rightX) {
                int temp = leftX;
                leftX = rightX;
                rightX = temp;
            }
            if (farLeft > farRight) {
                int temp = farLeft;
                farLeft = farRight;
                farRight = temp;
            }
            // a door can be front facing with left = right,far = near for example
            if (farLeft == 0) farLeft = 1;
            // startPos = 128 * leftX / farLeft and endPos likewise give screen offsets from the
            // centre column, and leftX and rightX are both divisors here; e.g. a face-on door from
            // -64 to 64 at depth 192 covers offsets -42 to 42.
            startPos = (PERSPECTIVE << ACCURACY) / ((farLeft << ACCURACY) / leftX);
            endPos = (PERSPECTIVE << ACCURACY) / ((farRight << ACCURACY) / rightX);
            if (startPos > endPos) {
                int temp = startPos;
                startPos = endPos;
                endPos = temp;
            }
            // row turns offset z into an absolute screen column; offsets that land outside the
            // screen are passed over but still advance row.
            int row = startPos + (xSize >> 1);
            for (int z = startPos; z <= endPos; z++) {
                if (row >= 0 && row < xSize) {
                    if (farLeft == farRight) {
                        // For a face-on strip, zPos is the side offset under this column, farLeft
                        // * z / 128, from which the texture column is taken.
                        slope = z != 0 ? (PERSPECTIVE << ACCURACY) / z : 0;
                        zPos = slope != 0 ? (farLeft << ACCURACY) / slope : 0;
                        // Smaller [4] is nearer, so the strip replaces the column only at the same
                        // or a nearer depth, or where nothing was drawn.
                        if (startEndZ[row][4] >= (farLeft >> 5) || startEndZ[row][3] == 0) {
                            startEndZ[row][0] = (short) (rowScreenY - halfColRowSize[farLeft]);
                            startEndZ[row][1] = (short) (rowScreenY + halfColRowSize[farLeft]);
                            startEndZ[row][2] = (short) ((((PERSP_OFFSET + zPos + xOffset) % PERSPECTIVE) << 6) / PERSPECTIVE);
                            startEndZ[row][3] = (short) whichSide;
                            startEndZ[row][4] = (short) (farLeft >> 5);
                            // A -1 from the colDepth table leaves the column undrawn, although its
                            // startEndZ entry has already been replaced.
                            if (colDepth != null) startEndZ[row][2] = colDepth[startEndZ[row][2]];
                            if (startEndZ[row][2] != -1) {
                                // yy is the number of texture rows skipped from the top, height *
                                // yOffset / 64; e.g. height 128 with yOffset 56 skips 112. In slot
                                // 1 texture columns below 41 are never shifted, so they stay put
                                // while the rest of the door rises.
                                int yy = startEndZ[row][2] >= 41 && whichSide == 1 || whichSide != 1 ? ((startEndZ[row][1] - startEndZ[row][0]) * yOffset) >> 6 : 0;
                                // Modes 8 and 16 draw from a quarter wall height above the horizon
                                // down to the horizon, and mode 24 from a quarter below the
                                // horizon down to the floor line, since doRayCast takes yy + 1 off
                                // the end again; other values draw nothing.
                                switch (perspective) {
                                    case 0:
                                        doRayCast(startEndZ[row][3], row, yy, startEndZ[row][0], startEndZ[row][1]);
                                        break;
                                    case 8:
                                        doRayCast(startEndZ[row][3], row, yy, rowScreenY - halfColRowSize[farLeft] / 2, rowScreenY + yy + 1);
                                        break;
                                    case 16:
                                        doRayCast(startEndZ[row][3], row, yy, rowScreenY - halfColRowSize[farLeft] / 2, rowScreenY + yy + 1);
                                        break;
                                    case 24:
                                        doRayCast(startEndZ[row][3], row, yy, rowScreenY + halfColRowSize[farLeft] / 2, rowScreenY + halfColRowSize[farLeft] + yy + 1);
                                        break;
                                }
                            }
                        }
                    } else {
                        // For a strip along the view axis, zPos is the depth where this column's
                        // ray meets side offset leftX, leftX * 128 / z, and it sets height,
                        // texture column and depth; mode 24 starts an eighth of a wall height
                        // below the horizon here.
                        slope = z != 0 ? (PERSPECTIVE << ACCURACY) / z : 0;
                        zPos = slope != 0 ? (leftX * slope) >> ACCURACY : 0;
                        if (startEndZ[row][4] >= zPos >> 5 || startEndZ[row][3] == 0) {
                            startEndZ[row][0] = (short) (rowScreenY - halfColRowSize[(int) zPos]);
                            startEndZ[row][1] = (short) (rowScreenY + halfColRowSize[(int) zPos]);
                            startEndZ[row][2] = (short) ((((zPos + xOffset) % PERSPECTIVE) << 6) / PERSPECTIVE);
                            startEndZ[row][3] = (short) whichSide;
                            startEndZ[row][4] = (short) (zPos >> 5);
                            if (colDepth != null) startEndZ[row][2] = colDepth[startEndZ[row][2]];
                            int yy = startEndZ[row][2] >= 41 && whichSide == 1 || whichSide != 1 ? ((startEndZ[row][1] - startEndZ[row][0]) * yOffset) >> 6 : 0;
                            switch (perspective) {
                                case 0:
                                    doRayCast(startEndZ[row][3], row, yy, startEndZ[row][0], startEndZ[row][1]);
                                    break;
                                case 8:
                                    doRayCast(startEndZ[row][3], row, yy, rowScreenY - halfColRowSize[(int) zPos] / 2, rowScreenY + yy + 1);
                                    break;
                                case 16:
                                    doRayCast(startEndZ[row][3], row, yy, rowScreenY - halfColRowSize[(int) zPos] / 2, rowScreenY + yy + 1);
                                    break;
                                case 24:
                                    doRayCast(startEndZ[row][3], row, yy, rowScreenY + halfColRowSize[(int) zPos] / 4, rowScreenY + halfColRowSize[(int) zPos] + yy + 1);
                                    break;
                            }
                        }
                    }
                }
                row++;
            }
        }
    }

    /**
     * Advances each moving door one step per call: an opening door counts its low nibble down from
     * 8 to 0, landing on DOOR_OPEN (16), and a closing one counts up to 8, landing on DOOR_CLOSED.
     * The sound plays when a slide starts and again at its midpoint (nibble 4).
     */
    public void doorUpdate() {
        for (int z = 0; z < MAX_DOORS; z++) {
            // 0x2f ignores bit 16, so status 40 is a close-and-lock door that has finished
            // closing, and it becomes DOOR_LOCKED.
            if ((doorStatus[z] & 0x2f) == CLOSE_LOCK) doorStatus[z] = DOOR_LOCKED;
            else if (doorStatus[z] != DOOR_CLOSED && doorStatus[z] != DOOR_OPEN && doorStatus[z] != DOOR_LOCKED) {
                if ((doorStatus[z] & DOOR_OPEN) == DOOR_OPEN) {
                    // opening
                    if ((doorStatus[z] & 0xf) == DOOR_CLOSED || (doorStatus[z] & 0xf) == (BLOCK_SIZE >> 4))
                        gameManager.gameEffects.playDoor();
                    doorStatus[z] = (byte) ((doorStatus[z] & 0xf0) + ((doorStatus[z] & 0xf) - 1));
                } else if ((doorStatus[z] & DOOR_OPEN) == 0) {
                    // closing
                    if ((doorStatus[z] & 0xf) == 0 || (doorStatus[z] & 0xf) == (BLOCK_SIZE >> 4))
                        gameManager.gameEffects.playDoor();
                    doorStatus[z] = (byte) ((doorStatus[z] & 0xf0) + ((doorStatus[z] & 0xf) + 1));
                }
            }
        }
    }

    /**
     * Returns false when (x, y) holds no door or a monster stands in it, otherwise true after
     * either showing the locked text (showText 1) or flipping the open bit.
     */
    public boolean doorOpenClose(int x, int y) {
        // check if trying to open a door
        // a. not a door
        int doorNum = mapDoors[x][y];
        if (doorNum == 0) return false;
        // b. no one is standing in door
        if ((mapMonster[x][y] & MON_AND) != 0) return false;
        // don't forget: array represents door-1 id!
        doorNum--;
        // Flipping only bit 16 reverses a door from wherever it is in its slide, since doorUpdate
        // steers by that bit and the nibble; e.g. open 16 becomes 0 and closes from nibble 0. A
        // door with the 32 flag is closing to lock and is left alone.
        if (doorStatus[doorNum] == DOOR_LOCKED) {
            // c. door is locked
            gameManager.showText = 1;
            gameManager.textTimer = 30;
        } else if (doorStatus[doorNum] != DOOR_LOCKED && (doorStatus[doorNum] & 0x20) != 32) {
            // open/close
            doorStatus[doorNum] ^= DOOR_OPEN;
            gameManager.gameEffects.playDoor();
        }
        return true;
    }

    public int attackMon(int x, int y, int strength, int skill) {
        // attack a monster! return no. of dmg done
        int hit;
        byte monster = (byte) (mapMonster[x][y] & MON_AND);
        if (monster == 0) return -1;
        // don't forget: array represents monster-1 id!
        monster--;
        // Dead monsters (action 0) cannot be hit. invItem[12] is the hand slot and holds item
        // index + 1.
        if (monsterAction[monster] == 0) return -1;
        // no attack while holding a scroll
        if (gameManager.invItem[12] != 0 && itemType[gameManager.invItem[12] - 1] > 64 && itemType[gameManager.invItem[12] - 1] <= 72)
            return -1;
        // Returns -1 when there is no live monster at (x, y) or a scroll is held, else the damage
        // from calcHit after taking it off monsterHP; with scrolls[3] running the hero regains the
        // same amount, capped at maxHP.
        hit = gameManager.calcHit(strength, skill, 0, 10, true, false);
        monsterHP[monster] -= hit;
        if (scrolls[3] != 0) {
            gameManager.HP += hit;
            if (gameManager.HP > gameManager.maxHP) gameManager.HP = gameManager.maxHP;
            gameManager.showHP = true;
        }
        if (monsterHP[monster] <= 0) {
            // monster dead, dump it on square
            monsterAction[monster] = 0;
            // Clearing only the low nibble keeps any pad number on the square, and mapItem value 2
            // makes getObjectMap draw the remains there; a monsterItem of -1 drops nothing.
            monsterHP[monster] = 0;
            mapMonster[x][y] &= (0xff - MON_AND);
            mapItem[x][y] |= (1 << 1);
            // some monsters drop stuff, some don't...!
            byte monItem = monsterItem[monster];
            if (monItem != -1) dropItem(x, y, monItem, false);
        }
        return hit;
    }

    /**
     * Acts on the hero's own square, window cell (3, 4), which getMap must have filled: a far-edge
     * special there is used, else items on (xa, ya) are picked up, else a scroll in the hand is
     * read. Returns 0 when done or when nothing happens, 2 when the inventory has no room, 3 when
     * a trigger opened a door or toggled a wall, and 5 for a secret.
     */
    public int checkSpecial(int xa, int ya) {
        int special = (showBlocks[HALF_WIDE][MAX_DEPTH] & 0xf000) >> 12, inv = 0;
        if (special == 0) {
            if ((showItem[HALF_WIDE][MAX_DEPTH] & (1 << 0)) != 0) {
                // first 8 slots are the hero's inventory list
                for (int z = 0; z < GameManager.STAND_INV; z++) if (gameManager.invItem[z] == 0) inv++;
                // inv starts as the number of free slots and drops once per item found, so it ends
                // negative when items are left behind; e.g. one free slot and two items give 0
                // after the first pickup and -1 after the second, and the square keeps its item
                // flag.
                for (int z = 0; z < MAX_ITEMS; z++) {
                    if (itemX[z] == xa && itemY[z] == ya && itemType[z] != 0) {
                        if (inv > 0) {
                            // 65 marks the item as picked up
                            itemX[z] = 65;
                            // x = 65 lies outside the 32-wide map, so neither this loop nor
                            // createMap matches the item again; the inventory slot stores item
                            // index + 1.
                            for (int y = 0; y < GameManager.STAND_INV; y++) {
                                if (gameManager.invItem[y] == 0) {
                                    gameManager.invItem[y] = (byte) (z + 1);
                                    break;
                                }
                            }
                        }
                        inv--;
                    }
                }
                if (inv >= 0) {
                    showItem[HALF_WIDE][MAX_DEPTH] &= 0xff - (1 << 0);
                    mapItem[xa][ya] &= 0xff - (1 << 0);
                } else return 2;            // no room
            } else if (gameManager.invItem[12] != 0 && itemType[gameManager.invItem[12] - 1] > 64 && itemType[gameManager.invItem[12] - 1] <= 72) {
                // use the scroll held in hand
                byte scroll = itemType[gameManager.invItem[12] - 1];
                // Reading consumes the scroll: its item type is cleared and the hand emptied
                // before the effect applies.
                itemType[gameManager.invItem[12] - 1] = 0;
                gameManager.invItem[12] = 0;
                gameManager.showHand = true;
                gameManager.gameEffects.playScroll();
                switch (scroll) {
                    // Type 65 heals 30 at once, and each type from 66 to 71 starts one timer at
                    // 127.
                    case 65:
                        gameManager.HP += 30;
                        if (gameManager.HP > gameManager.maxHP) gameManager.HP = gameManager.maxHP;
                        gameManager.showHP = true;
                        break;
                    case 66:
                        scrolls[2] = 127;
                        break;
                    case 67:
                        scrolls[1] = 127;
                        break;
                    case 68:
                        scrolls[0] = 127;
                        break;
                    case 69:
                        scrolls[3] = 127;
                        break;
                    case 70:
                        scrolls[4] = 127;
                        break;
                    case 71:
                        scrolls[5] = 127;
                        break;
                }
            }
            return 0;
        }
        special--;
        switch (specType[special]) {
            case 1:
                // place a crystal from the inventory
                for (int z = 0; z < GameManager.STAND_INV; z++) {
                    // Item types 48 to 55 (type >> 3 == 6) count as crystals; the first one found
                    // among the first STAND_INV slots moves into specText and leaves the
                    // inventory.
                    if (gameManager.invItem[z] != 0 && (itemType[gameManager.invItem[z] - 1] >> 3) == 6) {
                        specText[special] = gameManager.invItem[z];
                        gameManager.invItem[z] = 0;
                        inv = 1;
                        break;
                    }
                }
                if (inv != 0) {
                    gameManager.gameEffects.playCrys();
                    // specCode 1 and 2 give filled types 2 and 3; any other code gives 4.
                    if (specCode[special] == 1) specType[special] = 2;
                    else if (specCode[special] == 2) specType[special] = 3;
                    else specType[special] = 4;
                    // unlock door code?
                    int doorFlag = 0;
                    // doorFlag sums specCode over every special on the same specWallX that is not
                    // type 1, this one included; e.g. filled specials with codes 1 and 2 give 3
                    // and unlock the first locked door whose doorCode is 3. Unlocking sets
                    // DOOR_CLOSED then the open bit, status 24, so doorUpdate slides it open.
                    for (int z = 0; z < MAX_SPECIAL; z++) {
                        if (specWallX[z] == specWallX[special] && specType[z] != 1) doorFlag += specCode[z];
                    }
                    if (doorFlag != 0) {
                        for (int y = 0; y < MAX_DOORS; y++) {
                            if (doorCode[y] == doorFlag && doorStatus[y] == DOOR_LOCKED) {
                                doorStatus[y] = DOOR_CLOSED;
                                doorStatus[y] ^= DOOR_OPEN;
                                break;
                            }
                        }
                    }
                }
                break;
            case 3:
            case 4:
            case 2:
                // take the crystal back into the inventory
                for (int z = 0; z < GameManager.STAND_INV; z++) {
                    if (gameManager.invItem[z] == 0) {
                        gameManager.invItem[z] = specText[special];
                        specText[special] = 0;
                        inv = 1;
                        break;
                    }
                }
                if (inv == 0) {
                    // no room in inventory
                    return 2;
                }
                // remove object
                gameManager.gameEffects.playCrys();
                // Taking the crystal back resets the special to type 1, and the sum of the
                // remaining filled specials is checked against door codes the same way.
                specType[special] = 1;
                int doorFlag = 0;
                for (int z = 0; z < MAX_SPECIAL; z++) {
                    if (specWallX[z] == specWallX[special] && specType[z] != 1) doorFlag += specCode[z];
                }
                if (doorFlag != 0) {
                    for (int y = 0; y < MAX_DOORS; y++) {
                        if (doorCode[y] == doorFlag && doorStatus[y] == DOOR_LOCKED) {
                            doorStatus[y] = DOOR_CLOSED;
                            doorStatus[y] ^= DOOR_OPEN;
                            break;
                        }
                    }
                }
                break;
            case 6:
                // trigger - open doors or change walls
                gameManager.gameEffects.playCrys();
                // specUnlock is door index + 1; a locked door there is started opening, otherwise
                // specWallX and specWallY, when both are nonzero, name a cell whose wall is
                // toggled.
                if (specUnlock[special] != 0 && doorStatus[specUnlock[special] - 1] == DOOR_LOCKED) {
                    doorStatus[specUnlock[special] - 1] = DOOR_CLOSED;
                    doorStatus[specUnlock[special] - 1] ^= DOOR_OPEN;
                    return 3;
                } else if (specWallX[special] != 0 && specWallY[special] != 0) {
                    changeWall(specWallX[special], specWallY[special], 0);
                    return 3;
                }
                // nothing changed
                break;
            case 7:
                // this is a secret!
                return 5;
            default:
                break;
        }
        return 0;
    }

    /**
     * Sets, clears or toggles bit 0 of the cell at (xsq, ysq) by remove (1 clears, 2 sets,
     * anything else toggles), then recomputes its four edges in mapBlocks: its own top and left
     * edges, the top edge of the cell below and the left edge of the cell to the right. Returns
     * true and plays the door sound only if the byte changed; the cell must not lie on the map
     * border, because its neighbours are indexed without checks.
     */
    boolean changeWall(int xsq, int ysq, int remove) {
        int temp = ysq;
        ysq <<= MAP_WIDTH_SHIFT;
        byte cell = mapOne[xsq + ysq];
        switch (remove) {
            case 1:
                // remove wall
                mapOne[xsq + ysq] &= 0xfe;
                break;
            case 2:
                // make a wall
                mapOne[xsq + ysq] |= 0x1;
                break;
            default:
                // toggle state
                mapOne[xsq + ysq] ^= 0x1;
                break;
        }
        // mapOne has changed this block. Alter blocks based on it...
        if ((mapOne[xsq + ysq] & 0xf) == 0) {
            // Low nibble 0 means the cell is now solid, so each open neighbour gains an edge with
            // texture bit 1 set.
            if ((mapOne[xsq + ysq - MAP_WIDTH] & 0xf) != 0) mapBlocks[xsq][temp] |= 0x10;
            if ((mapOne[xsq + ysq + MAP_WIDTH] & 0xf) != 0) mapBlocks[xsq][temp + 1] |= 0x10;
            if ((mapOne[xsq - 1 + ysq] & 0xf) != 0) mapBlocks[xsq][temp] |= 0x1;
            if ((mapOne[xsq + 1 + ysq] & 0xf) != 0) mapBlocks[xsq + 1][temp] |= 0x1;
        } else {
            // open square: set edges only where a neighbour is solid
            if ((mapOne[xsq + ysq - MAP_WIDTH] & 0xf) != 0) mapBlocks[xsq][temp] &= 0xff0f;
            else mapBlocks[xsq][temp] |= 0x10;
            // The masks 0xff0f and 0xfff0 clear only the edge nibble and keep the special nibbles
            // of the same cell.
            if ((mapOne[xsq + ysq + MAP_WIDTH] & 0xf) != 0) mapBlocks[xsq][temp + 1] &= 0xff0f;
            else mapBlocks[xsq][temp + 1] |= 0x10;
            if ((mapOne[xsq - 1 + ysq] & 0xf) != 0) mapBlocks[xsq][temp] &= 0xfff0;
            else mapBlocks[xsq][temp] |= 0x1;
            if ((mapOne[xsq + 1 + ysq] & 0xf) != 0) mapBlocks[xsq + 1][temp] &= 0xfff0;
            else mapBlocks[xsq + 1][temp] |= 0x1;
        }
        // cell holds the byte read before the change, so a clear on an already clear bit returns
        // false and plays nothing.
        if (cell != mapOne[xsq + ysq]) gameManager.gameEffects.playDoor();
        return cell != mapOne[xsq + ysq];
    }

    /**
     * Puts item number item at (x, y) and flags the square; with playerDrop the hero's window cell
     * is flagged too, so the item shows before the next getMap.
     */
    public void dropItem(int x, int y, int item, boolean playerDrop) {
        // show item in the hero's square
        if (playerDrop) showItem[HALF_WIDE][MAX_DEPTH] |= (1 << 0);
        // place item on map and point to item for quick lookup
        mapItem[x][y] |= 0x1;
        itemX[item] = (byte) x;
        itemY[item] = (byte) y;
    }

    /**
     * Returns true when (x, y) cannot be entered: negative coordinates, a solid cell (low nibble
     * 0), a live monster, or a door not fully open, so a door still sliding blocks. Coordinates
     * above 31 are not checked, so monWander and monAttack bound them before calling.
     */
    public boolean moveCollision(int x, int y) {
        // off the map?
        if (x < 0 || y < 0) return true;
        if ((mapOne[x + (y << MAP_WIDTH_SHIFT)] & 0xf) != 0) {
            // is a monster there?
            byte mons = (byte) (mapMonster[x][y] & MON_AND);
            if (mons != 0 && monsterAction[mons - 1] != 0) return true;// cannot go here!
            else {
                // check doors
                // don't forget: array represents door-1 id!
                if (mapDoors[x][y] != 0) {
                    return doorStatus[mapDoors[x][y] - 1] != DOOR_OPEN;
                }
            }
        } else return true;     // this is a wall, can't go here!
        return false;
    }

    /**
     * Applies secrets and pads for (movex, movey). With specialTest true it marks a matching
     * unfound secret, returns true at once if an item lies there, and otherwise fires the pad:
     * types 0 and 1 open door padX, 2 and 3 toggle, 5 clears and 6 sets the wall at (padX, padY),
     * and 4 turns the hero left. With specialTest false only types 1 (close and lock door padX)
     * and 3 (toggle wall) act, and only on a square without an item. Every other path returns
     * false.
     */
    public boolean checkMap(int movex, int movey, boolean specialTest) {
        int val;
        byte triggerVal = (byte) ((mapMonster[movex][movey] >> PAD_SHIFT) & MON_AND);
        if (specialTest) {
            // check secrets
            for (int z = 0; z < totSecret; z++) {
                if (secretFound[z] == 0 && secretX[z] == movex && secretY[z] == movey) {
                    secretFound[z] = 1;
                    gameManager.showText = 6;
                    gameManager.textTimer = 10;
                    break;
                }
            }
            // an item lies on the square
            if ((mapItem[movex][movey] & 0x1) != 0) return true;
            if (triggerVal != 0) {
                triggerVal--;
                gameManager.gameEffects.playCrys();
                switch (padType[triggerVal]) {
                    case 0:
                    case 1:
                        int doorNum = padX[triggerVal];
                        // open the door, unlocking it if locked
                        if (doorStatus[doorNum] == DOOR_LOCKED) {
                            // DOOR_OPEN + DOOR_CLOSED is 24, the open bit with nibble 8, so
                            // doorUpdate slides the unlocked door from closed to open.
                            doorStatus[doorNum] = DOOR_OPEN + DOOR_CLOSED;
                            gameManager.showText = 3;
                            gameManager.textTimer = 10;
                        } else if (doorStatus[doorNum] != DOOR_OPEN) {
                            // An unlocked door keeps its slide position and gains the open bit, so
                            // a door that was closing turns round.
                            doorStatus[doorNum] = (byte) ((doorStatus[doorNum] & 0xf) | DOOR_OPEN);
                            gameManager.showText = 3;
                            gameManager.textTimer = 10;
                        }
                        break;
                    case 2:
                    case 3:
                        val = padX[triggerVal];
                        if (changeWall(val, padY[triggerVal], 0)) {
                            gameManager.showText = 3;
                            gameManager.textTimer = 10;
                        }
                        break;
                    case 4:
                        // turn the hero left
                        gameManager.direction--;
                        // Masking with 3 wraps NORTH minus one round to WEST.
                        gameManager.direction &= 0x3;
                        gameManager.showText = 4;
                        gameManager.textTimer = 10;
                        break;
                    case 5:
                        val = padX[triggerVal];
                        if (changeWall(val, padY[triggerVal], 1)) {
                            gameManager.showText = 3;
                            gameManager.textTimer = 10;
                        }
                        break;
                    case 6:
                        val = padX[triggerVal];
                        if (changeWall(val, padY[triggerVal], 2)) {
                            gameManager.showText = 3;
                            gameManager.textTimer = 10;
                        }
                        break;
                }
            }
        } else if ((mapItem[movex][movey] & 0x1) == 0 && triggerVal != 0) {
            // this is a triggered (not special) square
            triggerVal--;
            gameManager.gameEffects.playCrys();
            switch (padType[triggerVal]) {
                case 1:
                    // close and lock the door
                    val = padX[triggerVal];
                    if (doorStatus[val] != DOOR_LOCKED) {
                        // Keeping the nibble and adding 32 drops the open bit, so the door closes
                        // from where it is and doorUpdate locks it when it reaches 8.
                        doorStatus[val] = (byte) ((doorStatus[val] & 0xf) + 32);
                        gameManager.showText = 3;
                        gameManager.textTimer = 10;
                    }
                    break;
                case 3:
                    // toggle wall
                    val = padX[triggerVal];
                    if (changeWall(val, padY[triggerVal], 0)) {
                        gameManager.showText = 3;
                        gameManager.textTimer = 10;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Sets mapItem bit 4 on up to three squares along facing from (hx, hy) and on their four
     * neighbours. The walk stops after a square whose mapOne byte is 0 or whose door is not fully
     * open; on that square a neighbour is marked only if the matching neighbour of the square
     * before it is nonzero, and the neighbour straight ahead is never marked.
     */
    void lineOfSite(int hx, int hy, int facing) {
        // mark the squares seen ahead of the hero, plus their neighbours
        int offsetX = 0, offsetY = 0;
        switch (facing) {
            case NORTH:
                offsetX = 0;
                offsetY = -1;
                break;
            case EAST:
                offsetX = 1;
                offsetY = 0;
                break;
            case SOUTH:
                offsetX = 0;
                offsetY = 1;
                break;
            case WEST:
                offsetX = -1;
                offsetY = 0;
                break;
        }
        boolean blocked = false;
        // w counts squares along the line, so at most HALF_WIDE squares are visited, the hero's
        // own first.
        for (int w = 0; w < HALF_WIDE; w++) {
            // centre
            mapItem[hx][hy] |= (1 << 2);
            // stop if a wall is there...!
            if (mapOne[hx + (hy << MAP_WIDTH_SHIFT)] == 0) blocked = true;
            // if there is a closed door there - stop
            else if (mapDoors[hx][hy] != 0 && doorStatus[mapDoors[hx][hy] - 1] != DOOR_OPEN) blocked = true;
            // left
            if (hx > 0 && (!blocked || (blocked && facing != 3 && mapOne[(hx - 1) + ((hy - offsetY) << MAP_WIDTH_SHIFT) - offsetX] != 0))) {
                // The facing test skips the neighbour that lies straight ahead: facing WEST (3)
                // the left neighbour is the one beyond the blocking square.
                mapItem[hx - 1][hy] |= (1 << 2);
            }
            // right
            if (hx < MAP_WIDTH - 1 && (!blocked || (blocked && facing != 1 && mapOne[(hx + 1) + ((hy - offsetY) << MAP_WIDTH_SHIFT) - offsetX] != 0))) {
                mapItem[hx + 1][hy] |= (1 << 2);
            }
            // above
            if (hy > 0 && (!blocked || (blocked && facing != 0 && mapOne[hx + ((hy - 1 - offsetY) << MAP_WIDTH_SHIFT) - offsetX] != 0))) {
                mapItem[hx][hy - 1] |= (1 << 2);
            }
            // below
            if (hy < MAP_WIDTH - 1 && (!blocked || (blocked && facing != 2 && mapOne[hx + ((hy + 1 - offsetY) << MAP_WIDTH_SHIFT) - offsetX] != 0))) {
                mapItem[hx][hy + 1] |= (1 << 2);
            }
            // check for obstacles...
            if (blocked) break;
            hx += offsetX;
            hy += offsetY;
            // check for boundaries
            if (hx < 0 || hx >= MAP_WIDTH || hy < 0 || hy >= MAP_WIDTH) break;
        }
    }

    /**
     * Handles monsterSpeed monster slots per call starting at aiCount, so all 16 are visited over
     * 16 / monsterSpeed calls; e.g. speed 4 handles 0-3, 4-7, 8-11, 12-15 and wraps. Indices stay
     * in range only when monsterSpeed divides 16. Nothing acts while scrolls[0] is running or
     * scrolls[5] has either low bit set, and the nearest monster that moved picks the footstep
     * level.
     */
    public void ai() {
        // cycle thru 'speed' monsters per call and ACT!
        int dist = 64;
        byte xa, ya;
        byte cx = (byte) gameManager.xMap;
        byte cy = (byte) gameManager.yMap;
        if (scrolls[0] != 0 || (scrolls[5] & 3) != 0) return;
        for (int mon = aiCount; mon < aiCount + monsterSpeed; mon++) {
            // don't do anything if monster reloading
            if (monsterRec[mon] > 0) {
                // A monster with recovery ticks left spends this turn counting down; slots with
                // action 0 fall through both branches below.
                monsterRec[mon]--;
                continue;
            }
            xa = monsterX[mon];
            ya = monsterY[mon];
            if (monsterAction[mon] == 1) {
                // wander around
                monWander(mon, true);
            } else if (monsterAction[mon] == 2) {
                // attack mode
                if (checkInSite(monsterX[mon], monsterY[mon], monsterDirec[mon])) {
                    // still in sight: keep attacking
                    monAttack(mon);
                } else {
                    // lost the hero, return to wandering mode
                    monsterAction[mon] = 1;
                    monWander(mon, false);
                }
            }
            if (xa != monsterX[mon] || ya != monsterY[mon]) {
                // find nearest moved monster
                xa = (byte) (monsterX[mon] - cx);
                ya = (byte) (monsterY[mon] - cy);
                if (xa < 0) xa = (byte) -xa;
                if (ya < 0) ya = (byte) -ya;
                // The larger axis distance is kept, so a monster 2 across and 1 down counts as 2.
                if (ya > xa) xa = ya;
                dist = xa < dist ? xa : dist;
            }
        }
        // aiCount is reset to 0 once it reaches MAX_MONSTERS, so the next call starts again at
        // slot 0.
        aiCount += monsterSpeed;
        if (aiCount >= MAX_MONSTERS) aiCount = 0;
        //dist: 0 loud,  1 med,  2 quiet,  3+ nothing!
        if (dist < 4) gameManager.gameEffects.playFoot(dist);
    }

    /**
     * Moves a wandering monster at most one square; when drawMonster is true and the hero is in
     * sight it switches to attack and attacks instead. Blocked ahead, it turns right and steps
     * there, or if that is blocked too turns around and stays put. Open ahead, a random draw from
     * 0 to 100 below 5 tries a left side step and below 10 a right one, falling back to straight
     * ahead when that side square is blocked.
     */
    public void monWander(int mon, boolean drawMonster) {
        // square straight ahead (starts at the current position)
        byte oldx = monsterX[mon];
        byte oldy = monsterY[mon];
        // square to the side (starts at the current position)
        byte newx = oldx;
        byte newy = oldy;
        // get random number
        int ti = Util.getRandomInt(0, 100), td = monsterDirec[mon];
        // before we move, check to see if the hero is within sight
        boolean heroInSite = false;
        // ai passes false when a monster has just lost the hero, so it does not re-enter attack in
        // the same turn.
        if (drawMonster) heroInSite = checkInSite(oldx, oldy, monsterDirec[mon]);
        if (heroInSite) {
            // we can see the hero!
            monsterAction[mon] = 2;
            monAttack(mon);
            return;
        }
        // Find next position - first try at the facing
        switch (monsterDirec[mon]) {
            case NORTH:
                oldy--;
                break;
            case EAST:
                oldx++;
                break;
            case SOUTH:
                oldy++;
                break;
            case WEST:
                oldx--;
                break;
        }
        // stop if it's a wall or out of bounds
        boolean contact = true;
        // A square off the map counts as blocked, and moveCollision is only called for squares
        // inside it.
        if (oldx >= 0 && oldx < MAP_WIDTH && oldy >= 0 && oldy < MAP_WIDTH) contact = moveCollision(oldx, oldy);
        if (contact) {
            // ok, lets do a 90 degree turn to the right (if possible!)
            monsterDirec[mon]++;
            monsterDirec[mon] &= 0x3;
            newx = monsterX[mon];
            newy = monsterY[mon];
            // Find next position at the new facing
            switch (monsterDirec[mon]) {
                case NORTH:
                    newy--;
                    break;
                case EAST:
                    newx++;
                    break;
                case SOUTH:
                    newy++;
                    break;
                case WEST:
                    newx--;
                    break;
            }
            contact = true;
            if (newx >= 0 && newx < MAP_WIDTH && newy >= 0 && newy < MAP_WIDTH) contact = moveCollision(newx, newy);
            // Both turns blocked: the monster only reverses its facing this turn and keeps its
            // square.
            if (contact) {
                // ok, let's do a 180 degree (reverse direction)
                monsterDirec[mon] += 2;
                monsterDirec[mon] &= 0x3;
            } else {
                // remove monster from old position
                mapMonster[monsterX[mon]][monsterY[mon]] &= (0xff - MON_AND);
                //...and place at new position
                mapMonster[newx][newy] |= (byte) (mon + 1);
                monsterX[mon] = newx;
                monsterY[mon] = newy;
            }
        } else {
            // sometimes try a side step instead
            if (ti < 5) td--;
            else if (ti < 10) td++;
            // Without a side step td is still the facing, so newx and newy become the square ahead
            // already checked open.
            int turn = td & 3;
            switch (turn) {
                case NORTH:
                    newy--;
                    break;
                case EAST:
                    newx++;
                    break;
                case SOUTH:
                    newy++;
                    break;
                case WEST:
                    newx--;
                    break;
            }
            boolean straight = true;
            if (newx >= 0 && newx < MAP_WIDTH && newy >= 0 && newy < MAP_WIDTH) straight = moveCollision(newx, newy);
            if (straight) {
                // side blocked, go straight ahead
                mapMonster[monsterX[mon]][monsterY[mon]] &= (0xff - MON_AND);
                mapMonster[oldx][oldy] |= (byte) (mon + 1);
                monsterX[mon] = oldx;
                monsterY[mon] = oldy;
            } else {
                // place monster at side position
                mapMonster[monsterX[mon]][monsterY[mon]] &= (0xff - MON_AND);
                mapMonster[newx][newy] |= (byte) (mon + 1);
                monsterX[mon] = newx;
                monsterY[mon] = newy;
                monsterDirec[mon] = (byte) turn;
            }
        }
    }

    /**
     * When not orthogonally next to the hero (including diagonal or on his square), a monster
     * sharing his row or column turns toward him, then steps one square along its facing and drops
     * back to wandering if blocked. When next to him it spends the turn turning to face him if
     * needed, and only when already facing deals damage and starts its recovery countdown.
     */
    public void monAttack(int mon) {
        // 1. get the monster's x,y position
        byte xm = monsterX[mon];
        byte ym = monsterY[mon];
        byte xj = (byte) gameManager.xMap;
        byte yj = (byte) gameManager.yMap;
        // xd and yd point from the monster to the hero; adjacency needs one of them 0 and the
        // other plus or minus 1.
        int xd = xj - xm, yd = yj - ym;
        // 2. not next to the hero: move towards him
        if (!(xd == 0 || yd == 0) || !((xd == -1 || xd == 1) || (yd == -1 || yd == 1))) {
            // 3. straight line to the hero!
            if (xd == 0) {
                // set direction
                if (yd < 0) monsterDirec[mon] = NORTH;
                else monsterDirec[mon] = SOUTH;
            } else if (yd == 0) {
                if (xd < 0) monsterDirec[mon] = WEST;
                else monsterDirec[mon] = EAST;
            }
            // 4. move towards!
            switch (monsterDirec[mon]) {
                case NORTH:
                    ym--;
                    break;
                case EAST:
                    xm++;
                    break;
                case SOUTH:
                    ym++;
                    break;
                case WEST:
                    xm--;
                    break;
            }
            boolean blocked = true;
            // is it a wall? Or Monster?
            if (xm >= 0 && xm < MAP_WIDTH && ym >= 0 && ym < MAP_WIDTH) blocked = moveCollision(xm, ym);
            if (blocked) {
                // wander again!
                monsterAction[mon] = 1;
                monWander(mon, false);
            } else {
                // remove monster from old position
                mapMonster[monsterX[mon]][monsterY[mon]] &= (0xff - MON_AND);
                //...and place at new position
                mapMonster[xm][ym] |= (byte) (mon + 1);
                monsterX[mon] = xm;
                monsterY[mon] = ym;
            }
            return;
        } else {
            // 5. next to the hero: turn to face him, else hit him
            if (xd == 1 && monsterDirec[mon] != EAST) monsterDirec[mon] = EAST;
            else if (xd == -1 && monsterDirec[mon] != WEST) monsterDirec[mon] = WEST;
            else if (yd == 1 && monsterDirec[mon] != SOUTH) monsterDirec[mon] = SOUTH;
            else if (yd == -1 && monsterDirec[mon] != NORTH) monsterDirec[mon] = NORTH;
            else {
                // how much dmg do we give the hero?
                int hitVal;
                // scrolls[1] halves the damage and scrolls[4] cancels it.
                hitVal = scrolls[1] != 0 ? monAttack >> 1 : monAttack;
                if (scrolls[4] != 0) hitVal = 0;      // scroll blocks the attack
                // The last argument scales recovery by 16 / monsterSpeed in integer division; e.g.
                // monStartRec 3 at speed 4 gives 12. monsterSpeed must not be 0 here.
                gameManager.manHit(monsterDirec[mon], hitVal, 7, (monStartRec * (16 / monsterSpeed)));
                monsterRec[mon] = monStartRec;
            }
        }
    }

    /**
     * Returns true when the hero is orthogonally adjacent whatever the facing, otherwise only when
     * he is within 3 squares on both axes and strictly in front along the facing; e.g. facing
     * NORTH needs yd below 0. Walls between them are not considered.
     */
    public boolean checkInSite(byte xm, byte ym, byte md) {
        // check to see if the hero is within sight (3 squares)
        byte xc = (byte) gameManager.xMap;
        byte yc = (byte) gameManager.yMap;
        byte xd = (byte) (xc - xm);
        byte yd = (byte) (yc - ym);
        // standing next to him
        if ((xd == 0 || yd == 0) && ((xd == -1 || xd == 1) || (yd == -1 || yd == 1))) return true;
        // else can we see him?
        if (!(xd >= -HALF_WIDE && xd <= HALF_WIDE && yd >= -HALF_WIDE && yd <= HALF_WIDE)) return false;
        // is he ahead of us - are we facing him?
        if ((md == NORTH && yd >= 0) || (md == EAST && xd <= 0)) return false;
        if ((md == SOUTH && yd <= 0) || (md == WEST && xd >= 0)) return false;
        return true;
    }

    /**
     * Maps the 4096 pixels of one texture to palette indices by linear search, appending unseen
     * colours until 256 are in use; new colours after that map to index 1. Index 0 is white from
     * the first call, so pure white pixels get index 0, which the five-argument doRayCast leaves
     * undrawn. Alpha is stripped in place in pix.
     */
    public void setColor(int gfxNum, int[] pix) {
        // if no colors yet, add the first one
        if (colorCount == 0) {
            // set as background color
            color[0][0] = 0x00ffffff;
            colorCount++;
        }
        boolean found = true;
        // found starts true only so the declaration has a value; each pixel resets it before its
        // search.
        for (short pixel = 0; pixel < BLOCK_SIZE * BLOCK_SIZE; pixel++) {
            // strip alpha
            pix[pixel] &= 0x00ffffff;
            found = false;
            for (short a = 0; a < colorCount; a++) {
                if (color[a][0] == pix[pixel]) {
                    // we found a color!
                    gfx[gfxNum][pixel] = a;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // new color
                if (colorCount < MAX_COLORS) {
                    // add color to palette!
                    color[colorCount][0] = pix[pixel];
                    // set gfx pixel to look up color
                    gfx[gfxNum][pixel] = colorCount;
                    colorCount++;
                } else gfx[gfxNum][pixel] = 1;
            }
        }
    }

    /**
     * Copies the 64 by 64 tile at row srcY of src, palettises it into gfx[gfxNum] and leaves its
     * RGB values in pix.
     */
    public void convertImage(int gfxNum, Image src, int[] pix, int srcY) {
        Image img = Image.createImage(BLOCK_SIZE, BLOCK_SIZE);
        Graphics ag = img.getGraphics();
        ag.setClip(0, 0, BLOCK_SIZE, BLOCK_SIZE);
        // TRANS_MIRROR_ROT270 swaps x and y, so each texture column becomes 64 consecutive pixels,
        // the layout that the draw methods' offset = column << 6 expects.
        ag.drawRegion(src, 0, srcY, BLOCK_SIZE, BLOCK_SIZE, Sprite.TRANS_MIRROR_ROT270, 0, 0, Graphics.LEFT | Graphics.TOP);
        img.getRGB(pix, 0, BLOCK_SIZE, 0, 0, BLOCK_SIZE, BLOCK_SIZE);
        setColor(gfxNum, pix);
    }

    /**
     * Fills shade columns 1 to 15 of every palette entry with the base colour scaled by (17 -
     * column) / 16 per channel: column 1 keeps full brightness and column 15 keeps 2/16. It reads
     * column 0, so it must run after the palette is complete.
     */
    public void setColorDepth() {
        // don't overwrite values of level '0'...
        for (short a = 1; a < COLOR_DEPTH; a++) {
            for (short b = 0; b < MAX_COLORS; b++) {
                // using a 16 color shade here...
                color[b][COLOR_DEPTH - a] = (((color[b][0] & 0xFF0000) * (a + 1)) >> 4) & 0x00FF0000;
                // Each channel is masked before the multiply and again after the shift; e.g. red
                // 200 in column 4 (a = 12) becomes 200 * 13 / 16 = 162.
                color[b][COLOR_DEPTH - a] += (((color[b][0] & 0xFF00) * (a + 1)) >> 4) & 0x0000FF00;
                color[b][COLOR_DEPTH - a] += (((color[b][0] & 0xFF) * (a + 1)) >> 4) & 0x000000FF;
            }
        }
    }

    /**
     * Paints screen column z from row [0] to row [1] with texture column [2] of gfx[gfxNum],
     * shaded by depth [4] - 1, so depth 4 uses shade column 3 and depth 0 stays at 0. The top and
     * bottom are clamped to the screen and written back into startEndZ.
     */
    public void doRayCast(int gfxNum, int z) {
        // lookup is the full height minus one, taken before clipping, so the texture keeps the
        // scale of the whole wall; e.g. top -20 and bottom 164 use scale row 183 and fillOffset
        // skips the first 20 texture rows.
        int lookup = (startEndZ[z][1] - startEndZ[z][0]) - 1;
        int offset = startEndZ[z][2] << BLOCK_SHIFT, fillOffset = 0, count, texRow;
        // as we get further away, this number should get higher (less contrast)
        int depth = (startEndZ[z][4] > 0 ? (startEndZ[z][4] - 1) : 0);
        // A column starting above the screen begins drawing at row 0 of the buffer, with
        // fillOffset set to the rows hidden above it.
        if (startEndZ[z][0] < 0) {
            fillOffset = -startEndZ[z][0];
            count = z;
            startEndZ[z][0] = 0;
        } else count = (startEndZ[z][0] * xSize) + z;
        if (startEndZ[z][1] > ySize) startEndZ[z][1] = (short) ySize;
        for (int y = startEndZ[z][0]; y < startEndZ[z][1]; y++) {
            texRow = pixelYData[lookup][fillOffset++];
            // this creates an accurate look up table using pixelYData
            view[count] = color[gfx[gfxNum][offset + texRow]][depth];
            count += xSize;
        }
    }

    /**
     * Paints part of column z for an object: rows from startY up to endY - (start + 1), with
     * texture rows pushed down by start, skipping palette index 0 so the wall behind shows
     * through. lookup uses the height in [0] and [1], so the texture keeps the scale of a full
     * wall at that depth.
     */
    public void doRayCast(int gfxNum, int z, int start, int startY, int endY) {
        int lookup = (startEndZ[z][1] - startEndZ[z][0]) - 1;
        int offset = startEndZ[z][2] << BLOCK_SHIFT, fillOffset = 0, count, colorIndex;
        int depth = (startEndZ[z][4] > 0 ? (startEndZ[z][4] - 1) : 0);
        if (startY < 0) {
            fillOffset = -startY;
            count = z;
            startEndZ[z][0] = 0;
            startY = 0;
        } else count = (startY * xSize) + z;
        // Subtracting start + 1 cancels the yy + 1 that getDoorCast added to the end; when the
        // result would pass ySize the end is clamped to ySize instead.
        if ((endY - (start + 1)) > ySize) endY = ySize;
        else endY = endY - (start + 1);
        // skip the first 'start' texture rows
        fillOffset += start;
        for (int y = startY; y < endY; y++) {
            // fillOffset starts at start plus any rows clipped above the screen, so drawing
            // resumes at the matching texture row.
            colorIndex = gfx[gfxNum][offset + pixelYData[lookup][fillOffset++]] & 0xff;
            // colour 0 is transparent
            if (colorIndex > 0) view[count] = color[colorIndex][depth];
            count += xSize;
        }
    }
}
