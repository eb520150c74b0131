/*
 * Loads one level record from the level resource and keeps its placed objects, layer ranges,
 * per-object hide bits and collision extras. It answers two questions for the game: which objects
 * to queue for drawing in a layer, and whether a square box overlaps solid map cells. load fills
 * every array, takes references on the resource sections the frames use, and builds the packed
 * collision mask. collidesRect walks the cells under the box and hands each overlapping solid cell
 * to cornerCollides or slopeCollides through the static playerRect, tileRect, hitRect and
 * collisionMode scratch. That scratch is shared by all instances, so collision queries must not
 * interleave.
 */
import java.io.DataInputStream;
import java.util.Vector;

public class Level {
    /**
     * One entry per resource section 0..54, set when the background or any object frame names that
     * section in its high byte.
     */
    public boolean[] sectionLoaded;
    /**
     * Two bytes per extra: its type (1 packed mask, 2 rectangle), then a disabled byte; a nonzero
     * disabled byte makes buildMask skip that extra.
     */
    public byte[] extraData;
    /**
     * One bit per object, bit index&7 of byte index>>3; a set bit hides the object in drawLayer.
     */
    public byte[] flagBits;
    /**
     * Holds a byte[] packed mask for each type-1 extra and a short[4] of left, top, right, bottom
     * for each type-2 extra.
     */
    public Vector extras;
    public short mapHeight;
    public short mapWidth;
    public GameEngine renderer;
    /**
     * Two bits per cell, four cells per byte, with the lowest cell index in the top bits; null
     * until built and again after clearMask.
     */
    public byte[] collisionMask;
    public int cellWidth;
    public int cellHeight;
    /**
     * Three shorts per object: x, y and frame.
     */
    public short[] objects;
    public byte[] layerHidden;
    /**
     * -1 means no tiled background.
     */
    public short backgroundFrame;
    /**
     * Cumulative object offsets: layer i spans [layerStart[i], layerStart[i+1]), and layerStart[0]
     * stays 0.
     */
    public int[] layerStart;
    public int objectCount;
    public short tileWidth;
    public short tileHeight;
    /**
     * Holds the value of the cell last read by isSolidAt; a value of 3 selects the diagonal tests.
     */
    public static byte collisionMode;
    /**
     * Set to 0 to use cornerCollides and 1 to use slopeCollides in collidesRect; with any other
     * value collidesRect reports no hit.
     */
    public static int collisionSetting;
    /**
     * Scratch rectangles stored as left, top, right, bottom: the tested box, the current cell, and
     * hitRect as filled by intersectBounds.
     */
    public static int[] playerRect;
    public static int[] tileRect;
    public static int[] hitRect;

    /**
     * Called by collidesRect right after isSolidAt(x, y), so collisionMode still holds that cell's
     * value. For a value-3 cell the solid neighbour pair picks one of four diagonal tests, each
     * applied only when the box centre lies on the matching side of the cell. If none of them
     * decides, the generic tests below run for every mode.
     */
    public final boolean slopeCollides(int x, int y) {
        int centerX = (Level.playerRect[0] + Level.playerRect[2]) / 2;
        int centerY = (Level.playerRect[1] + Level.playerRect[3]) / 2;
        if (collisionMode == 3) {
            if (this.isSolidAt(x - 1, y) && this.isSolidAt(x, y - 1)) {
                if (centerX >= Level.tileRect[0] && centerY >= Level.tileRect[1]) {
                    return Level.playerRect[0] + centerY < Level.tileRect[0] + Level.tileRect[3];
                }
            } else if (this.isSolidAt(x + 1, y) && this.isSolidAt(x, y - 1)) {
                if (centerX < Level.tileRect[2] && centerY >= Level.tileRect[1]) {
                    return -centerX + Level.playerRect[1] < -Level.tileRect[0] + Level.tileRect[1];
                }
            } else if (this.isSolidAt(x + 1, y) && this.isSolidAt(x, y + 1)) {
                if (centerX < Level.tileRect[2] && centerY < Level.tileRect[3]) {
                    return centerX + Level.playerRect[3] > Level.tileRect[0] + Level.tileRect[3];
                }
            } else if (this.isSolidAt(x - 1, y) && this.isSolidAt(x, y + 1) && centerX >= Level.tileRect[0] && centerY < Level.tileRect[3]) {
                return -Level.playerRect[0] + centerY > -Level.tileRect[0] + Level.tileRect[1];
            }
        }
        // Hit when hitRect is at least as tall as half the box width minus hitRect's own width. A
        // 16-wide box (half is 8) with a 3-wide, 6-tall hitRect gives 6 >= 5, which is a hit.
        if (Level.hitRect[3] - Level.hitRect[1] >= (Level.playerRect[2] - Level.playerRect[0]) / 2 - (Level.hitRect[2] - Level.hitRect[0])) {
            return true;
        }
        // Otherwise there is a hit only if the box centre lies within hitRect's column span or its
        // row span.
        if (centerX >= Level.hitRect[0]) {
            if (centerX < Level.hitRect[2]) return true;
        }
        if (centerY >= Level.hitRect[1]) {
            if (centerY < Level.hitRect[3]) return true;
        }
        return false;
    }

    /**
     * Copies the first type-1 mask extra whose flag is 0, then sets every flagged-0 type-2
     * rectangle to value 1. Disabling an extra with setExtraDisabled takes effect because that clears the
     * mask and forces this rebuild.
     */
    private final void buildMask() {
        if (this.extras == null) {
            return;
        }
        // One byte per four cells; a 20x10 map gives 50 bytes.
        int size = this.mapWidth * this.mapHeight >> 2;
        // A fresh array starts all 0, so every cell not covered by a mask or rectangle is free.
        this.collisionMask = new byte[size];
        int index = 0;
        while (index < this.extras.size()) {
            if (this.getExtraDisabled(index) == 0 && this.extraData[index * 2] == 1) {
                System.arraycopy((byte[])this.extras.elementAt(index), 0, this.collisionMask, 0, size);
                break;
            }
            ++index;
        }
        int rectIndex = 0;
        while (rectIndex < this.extras.size()) {
            if (this.getExtraDisabled(rectIndex) == 0 && this.extraData[rectIndex * 2] == 2) {
                short[] rect = (short[])this.extras.elementAt(rectIndex);
                this.fillMask(rect[0], rect[1], rect[2], rect[3], (byte)1);
            }
            ++rectIndex;
        }
    }

    /**
     * Releases each section that load marked, mirroring the addRef pass at the end of load; call
     * it once per load.
     */
    public final void releaseLoadedSections() {
        int section = 0;
        do {
            if (this.sectionLoaded[section]) {
                MainCanvas.releaseResource(section);
            }
            ++section;
        } while (section < 55);
    }

    // the mask packs four 2-bit cells into each byte
    private final byte maskValue(int x, int y) {
        // Cells off the map are free.
        if (this.collisionMask == null || x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight) return 0;
        // For index 5 this reads byte 1. The shift (5&3)<<1 = 2 moves that cell's two bits to the
        // top, &255 drops sign bits, and >>6 leaves 0..3. For byte 0x27 the result is 2.
        int index = x + y * this.mapWidth;
        return (byte)((this.collisionMask[index >> 2] << ((index & 3) << 1) & 255) >> 6);
    }

    public Level() {
        new Vector();
    }

    /**
     * The change takes effect on the next collidesRect, which rebuilds the mask cleared here;
     * until then isSolidAt sees every cell as free.
     */
    public final void setExtraDisabled(int index, byte value) {
        this.extraData[index * 2 + 1] = value;
        this.clearMask();
    }

    public final byte getExtraDisabled(int index) {
        return this.extraData[index * 2 + 1];
    }

    /**
     * Only 1 sets the bit and only 0 clears it; any other value leaves it alone. Index 11 uses
     * byte 1, bit 3.
     */
    public final void setFlag(int index, byte value) {
        if (value == 1) {
            this.flagBits[index >> 3] = (byte)(this.flagBits[index >> 3] | 1 << (index & 7));
        }
        if (value != 0) return;
        this.flagBits[index >> 3] = (byte)(this.flagBits[index >> 3] & (255 ^ 1 << (index & 7)));
    }

    public final byte getFlag(int index) {
        if ((this.flagBits[index >> 3] >> (index & 7) & 1) == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Layer codes 0, 3 and 4 map to layers 0, 1 and 2; any other code, or a hidden layer, draws
     * nothing. Only layer 0 gets the tiled background, which is queued before its objects.
     */
    public final void drawLayer(Surface surface, byte layer) {
        int layerIndex = 3;
        if (layer == 0) {
            layerIndex = 0;
        } else if (layer == 3) {
            layerIndex = 1;
        } else if (layer == 4) {
            layerIndex = 2;
        }
        if (layerIndex == 3 || this.getLayerHidden(layerIndex) != 0) return;
        int clipLeft = surface.getClipX();
        int clipTop = surface.getClipY();
        int clipRight = clipLeft + surface.getClipWidth();
        int clipBottom = clipTop + surface.getClipHeight();
        if (layerIndex == 0 && this.backgroundFrame != -1) {
            // tile the background frame over the clip area
            int startX = MainCanvas.wrapMod(clipLeft, this.tileWidth) * this.tileWidth;
            // startX and startY are multiples of the tile size obtained through wrapMod, so the
            // tiles stay on one grid while the clip moves.
            int endX = clipRight;
            int startY = MainCanvas.wrapMod(clipTop, this.tileHeight) * this.tileHeight;
            int endY = clipBottom;
            int tileX = startX;
            while (tileX < endX) {
                int tileY = startY;
                while (tileY < endY) {
                    this.renderer.queueDrawRequest(surface, this.backgroundFrame, tileX, tileY, tileY);
                    tileY += this.tileHeight;
                }
                tileX += this.tileWidth;
            }
        }
        int first = this.layerStart[layerIndex];
        int last = this.layerStart[layerIndex + 1];
        int index = first;
        while (index < last) {
            // Objects whose flag bit is set are skipped.
            if (this.getFlag(index) == 0) {
                int offset = index * 3;
                this.renderer.queueDrawRequest(surface, this.objects[offset + 2], this.objects[offset], this.objects[offset + 1], this.objects[offset + 1]);
            }
            ++index;
        }
    }

    /**
     * Any overlap counts as a hit for cells whose value is not 3. For value 3, the solid
     * neighbours choose which corner of hitRect is compared with the cell's diagonal. With left
     * and up solid, the top-left corner is tested: in a 16x16 cell at the origin, a corner at (4,
     * 6) gives 10 < 16 and hits, while (10, 9) gives 19 and misses. With no such neighbour pair
     * there is no hit.
     */
    public final boolean cornerCollides(int x, int y) {
        // collisionMode must still hold this cell's value, because the neighbour lookups below
        // overwrite it.
        if (collisionMode != 3) {
            return true;
        }
        if (this.isSolidAt(x - 1, y) && this.isSolidAt(x, y - 1)) {
            if (hitRect[1] < tileRect[3] - hitRect[0] + tileRect[0]) return true;
            return false;
        }
        if (this.isSolidAt(x + 1, y) && this.isSolidAt(x, y - 1)) {
            if (hitRect[1] - tileRect[1] < hitRect[2] - tileRect[0]) return true;
            return false;
        }
        if (this.isSolidAt(x + 1, y) && this.isSolidAt(x, y + 1)) {
            if (hitRect[3] > tileRect[3] - hitRect[2] + tileRect[0]) return true;
            return false;
        }
        if (this.isSolidAt(x - 1, y) && this.isSolidAt(x, y + 1)) {
            if (hitRect[3] - tileRect[1] > hitRect[0] - tileRect[0]) return true;
            return false;
        }
        return false;
    }

    /**
     * Reads, in order: the background frame, three layer object counts, each object's x, y and
     * frame, the map width and height, the cell width and height, and the extras. A read failure
     * is swallowed, leaving whatever was read so far, and the steps after the catch still run.
     */
    public final void load(int index) {
        this.renderer = GameEngine.instance;
        this.sectionLoaded = new boolean[55];
        try {
            DataInputStream stream = MainCanvas.openResource("/Levels.bin", index);
            this.backgroundFrame = stream.readShort();
            int section = this.backgroundFrame >> 8;
            boolean inRange = section >= 0 && section < 55;
            if (inRange) {
                this.sectionLoaded[section] = true;
            }
            this.layerStart = new int[4];
            this.layerHidden = new byte[3];
            int layer = 0;
            do {
                // Each count is added to the previous start, so objectCount ends as the total over
                // all three layers.
                this.layerStart[layer + 1] = this.objectCount = this.layerStart[layer] + stream.readShort();
                this.layerHidden[1 * layer] = 0;
                ++layer;
            } while (layer < 3);
            this.objects = new short[this.objectCount * 3];
            // One bit per object, rounded up: 9 objects need 2 bytes.
            this.flagBits = new byte[this.objectCount + 7 >> 3];
            int objectIndex = 0;
            while (objectIndex < this.objectCount) {
                int offset = objectIndex * 3;
                this.objects[offset] = stream.readShort();
                this.objects[offset + 1] = stream.readShort();
                this.objects[offset + 2] = stream.readShort();
                int objectSection = this.objects[offset + 2] >> 8;
                boolean objectInRange = objectSection >= 0 && objectSection < 55;
                if (objectInRange) {
                    this.sectionLoaded[objectSection] = true;
                }
                ++objectIndex;
            }
            this.mapWidth = stream.readShort();
            this.mapHeight = stream.readShort();
            this.cellWidth = stream.readInt();
            this.cellHeight = stream.readInt();
            // This is a signed byte, so a count above 127 reads as negative and no extras are
            // loaded.
            byte extraCount = stream.readByte();
            if (extraCount > 0 && this.mapWidth > 0 && this.mapHeight > 0) {
                this.extraData = new byte[extraCount * 2];
                this.extras = new Vector(extraCount);
                int extraIndex = 0;
                while (extraIndex < extraCount) {
                    byte type;
                    int offset = extraIndex * 2;
                    this.extraData[offset] = type = stream.readByte();
                    this.extraData[offset + 1] = 0;
                    if (type == 1 && this.mapWidth > 0 && this.mapHeight > 0) {
                        byte[] mask = new byte[this.mapWidth * this.mapHeight >> 2];
                        stream.readFully(mask);
                        this.extras.addElement(mask);
                    }
                    if (type == 2) {
                        short[] rect = new short[4];
                        rect[0] = stream.readShort();
                        rect[1] = stream.readShort();
                        // The resource stores width and height; they are turned here into
                        // exclusive right and bottom edges.
                        rect[2] = (short)(stream.readShort() + rect[0]);
                        rect[3] = (short)(stream.readShort() + rect[1]);
                        this.extras.addElement(rect);
                    }
                    ++extraIndex;
                }
            }
            stream.close();
        }
        catch (Exception exception) {
        }
        // Runs even after a read failure and takes a reference on each marked section;
        // releaseLoadedSections undoes this.
        int section = 0;
        do {
            if (this.sectionLoaded[section]) {
                MainCanvas.addRef(section);
            }
            ++section;
        } while (section < 55);
        if (this.backgroundFrame != -1) {
            this.tileWidth = MainCanvas.frameWidth(this.backgroundFrame);
            this.tileHeight = MainCanvas.frameHeight(this.backgroundFrame);
        }
        // The cell size is copied into GameEngine's static tile size.
        GameEngine.tileWidth = this.cellWidth;
        GameEngine.tileHeight = this.cellHeight;
        this.buildMask();
    }

    /**
     * Tests the square of half-size radius around (x, y) against every solid cell it spans,
     * clamped to the map. Each overlapping cell goes to the test chosen by collisionSetting, and
     * the first hit returns true.
     */
    public final boolean collidesRect(int x, int y, int radius) {
        collisionMode = 0;
        if (this.extras == null) return false;
        // A mask cleared by setExtraDisabled is rebuilt here before use.
        if (this.collisionMask == null) {
            this.buildMask();
        }
        Level.playerRect[0] = x - radius;
        Level.playerRect[2] = x + radius;
        Level.playerRect[1] = y - radius;
        Level.playerRect[3] = y + radius;
        // Box edges are turned into cell indexes through wrapMod, and clamping keeps those indexes
        // on the map.
        int firstColumn = Math.max(MainCanvas.wrapMod(Level.playerRect[0], this.cellWidth), 0);
        int lastColumn = Math.min(MainCanvas.wrapMod(Level.playerRect[2], this.cellWidth), this.mapWidth - 1);
        int firstRow = Math.max(MainCanvas.wrapMod(Level.playerRect[1], this.cellHeight), 0);
        int lastRow = Math.min(MainCanvas.wrapMod(Level.playerRect[3], this.cellHeight), this.mapHeight - 1);
        int column = firstColumn;
        while (column <= lastColumn) {
            int row = firstRow;
            while (row <= lastRow) {
                if (this.isSolidAt(column, row)) {
                    Level.tileRect[0] = column * this.cellWidth;
                    Level.tileRect[2] = Level.tileRect[0] + this.cellWidth;
                    Level.tileRect[1] = row * this.cellHeight;
                    Level.tileRect[3] = Level.tileRect[1] + this.cellHeight;
                    if (MainCanvas.intersectBounds(Level.playerRect, Level.tileRect, hitRect)) {
                        if (collisionSetting == 0 && this.cornerCollides(column, row)) {
                            return true;
                        }
                        if (1 == collisionSetting && this.slopeCollides(column, row)) {
                            return true;
                        }
                    }
                }
                ++row;
            }
            ++column;
        }
        return false;
    }

    /**
     * Any nonzero cell value counts as solid; the value is also left in collisionMode for the
     * tests that follow.
     */
    public final boolean isSolidAt(int x, int y) {
        collisionMode = this.maskValue(x, y);
        if (collisionMode == 0) return false;
        return true;
    }

    public final void setLayerHidden(int index, byte value) {
        this.layerHidden[1 * index] = value;
    }

    public final byte getLayerHidden(int index) {
        return this.layerHidden[1 * index];
    }

    /**
     * Writes value into every cell of the half-open area [left, right) x [top, bottom). There is
     * no bounds check, so the area must lie within the map, collisionMask must exist, and value
     * must be 0..3. The shift 6 - 2*(index&3) matches the layout maskValue reads.
     */
    public final void fillMask(int left, int top, int right, int bottom, byte value) {
        int x = left;
        while (x < right) {
            int y = top;
            while (y < bottom) {
                int shift = 6 - ((x + y * this.mapWidth & 3) << 1);
                this.collisionMask[x + y * this.mapWidth >> 2] = (byte)(this.collisionMask[x + y * this.mapWidth >> 2] & (255 ^ 3 << shift));
                this.collisionMask[x + y * this.mapWidth >> 2] = (byte)(this.collisionMask[x + y * this.mapWidth >> 2] | value << shift);
                ++y;
            }
            ++x;
        }
    }

    public final void clearMask() {
        this.collisionMask = null;
    }

    /**
     * The bounds come from the object's frame placed at its stored x and y.
     */
    public final void getObjectBounds(int index, int[] bounds) {
        int offset = index * 3;
        MainCanvas.computeFrameBounds(this.objects[offset + 2], this.objects[offset], this.objects[offset + 1], bounds);
    }

    static {
        // Five slots each, of which only 0..3 are used here.
        Level.playerRect = new int[5];
        Level.tileRect = new int[5];
        hitRect = new int[5];
    }
}
