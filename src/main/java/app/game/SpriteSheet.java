/*
 * Parses a packed big-endian sprite sheet and draws animated sprites from it with Nokia
 * DirectGraphics. The constructor reads, in order, cell sizes, per-frame color tables, run-coded
 * cell index bytes, items (cells placed at offsets) and sequences (timed lists of items). drawAt
 * chooses a sequence step from the time through findIndex, drawItems places that item's cells, and
 * drawCell decodes a cell for the current frameIndex into the shared pixelBuffer. drawCell records
 * where each decoded cell sits so that later draws skip decoding. Callers set the public
 * frameIndex before drawing to pick a color table.
 */
package app.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
    /**
     * Decoded ARGB4444 pixels of cached cells, stored back to back.
     */
    public short[] pixelBuffer = null;
    public int bufferSize;
    /**
     * Start of each cached cell in pixelBuffer, indexed by frameIndex*cellCount+cell; -1 means not
     * yet decoded.
     */
    public int[] slotOffsets;
    /**
     * First free position in pixelBuffer.
     */
    public int cacheUsed;
    /**
     * A width byte and a height byte for each cell.
     */
    public byte[] cellSizes;
    public int cellCount;
    /**
     * Color tables: row r of frame f fills repeatCount equal entries starting at
     * (f*rowsPerFrame+r)*repeatCount.
     */
    public short[] cellData;
    /**
     * Start of each cell's bytes in cellIndexData; a final entry holds the total, so cell c spans
     * [c] to [c+1].
     */
    public int[] cellRowStart;
    public byte[] cellIndexData;
    public byte indexShift;
    public int indexMask;
    public byte frameIndex = 0;
    public byte frameCount;
    public int rowsPerFrame;
    public int scaleShift;
    /**
     * Equals 2 to the power scaleShift, the longest run one index byte can encode.
     */
    public int repeatCount;
    public byte[] rawPixels = null;
    /**
     * itemStart and sequenceStart hold byte offsets in steps of 3, with a leading zero, so entry i
     * spans [i] to [i+1].
     */
    public short[] itemStart;
    public byte[] itemData;
    public short[] sequenceStart;
    public byte[] sequenceData;
    /**
     * Total duration of each sequence in ticks, where one tick is 10 time units.
     */
    public int[] sequenceLengths;
    public short sequenceCount;
    /**
     * finished and lastIndex are set by findIndex for the latest draw.
     */
    public boolean finished;
    public int lastIndex;
    /**
     * When set, draw skips all cell drawing.
     */
    public boolean paused = false;
    private static int[] crcTable;
    
    private static int indexOf(final int[] array, final int value) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * frames, when given, lists which stored color tables to keep and in what slot order;
     * otherwise every table is kept in file order. bufferSize is only a minimum.
     */
    public SpriteSheet(final byte[] data, final int[] frames, final boolean keepRaw, final int bufferSize) {
        int offset = 0;
        // largest cell area seen, used as the minimum pixel buffer size
        int largestCell = 0;
        // Skips the first header byte.
        ++offset;
        final short cells = readShort(data, offset);
        offset += 2;
        this.cellSizes = new byte[cells << 1];
        for (int i = 0; i < cells; ++i) {
            this.cellSizes[i << 1] = data[offset++];
            this.cellSizes[(i << 1) + 1] = data[offset++];
            final int area = (this.cellSizes[i << 1] & 0xFF) * (this.cellSizes[(i << 1) + 1] & 0xFF);
            largestCell = (area > largestCell) ? area : largestCell;
        }
        this.cellCount = cells;
        final byte paletteCount = data[offset++];
        this.rowsPerFrame = (data[offset++] & 0xFF);
        this.scaleShift = (data[offset++] & 0xFF);
        // Example: scaleShift 2 gives repeatCount 4.
        this.repeatCount = ((this.scaleShift == 0) ? 1 : (2 << this.scaleShift - 1));
        if (frames != null) {
            this.frameCount = (byte)frames.length;
        }
        else {
            this.frameCount = paletteCount;
        }
        this.cellData = new short[this.frameCount * this.rowsPerFrame * this.repeatCount];
        final int paletteStart = offset;
        if (frames != null) {
            for (int palette = 0; palette < paletteCount; ++palette) {
                final int slot;
                // indexOf returns the first match, so a table listed twice in frames fills only
                // its first slot, and the later slot stays zero.
                if ((slot = indexOf(frames, palette)) != -1) {
                    for (int row = 0; row < this.rowsPerFrame; ++row) {
                        final short color = readShort(data, offset);
                        offset += 2;
                        for (int copy = 0; copy < this.repeatCount; ++copy) {
                            this.cellData[this.repeatCount * this.rowsPerFrame * slot + this.repeatCount * row + copy] = color;
                        }
                    }
                }
                else {
                    // Skips an unwanted table's 2-byte entries.
                    offset += this.rowsPerFrame << 1;
                }
            }
        }
        else {
            int slot = 0;
            for (int palette = 0; palette < paletteCount; ++palette) {
                for (int row = 0; row < this.rowsPerFrame; ++row) {
                    final short color = readShort(data, offset);
                    offset += 2;
                    for (int copy = 0; copy < this.repeatCount; ++copy) {
                        this.cellData[this.repeatCount * this.rowsPerFrame * slot + this.repeatCount * row + copy] = color;
                    }
                }
                ++slot;
            }
        }
        // rawPixels keeps every stored table, including those that frames leaves out.
        if (keepRaw) {
            this.rawPixels = new byte[paletteCount * (this.rowsPerFrame << 1)];
            System.arraycopy(data, paletteStart, this.rawPixels, 0, paletteCount * (this.rowsPerFrame << 1));
        }
        // Sized for frameCount frames, so frameIndex must stay below frameCount.
        this.slotOffsets = new int[cells * this.frameCount];
        this.clearCache();
        final int indexBytes = readInt(data, offset);
        offset += 4;
        this.cellRowStart = new int[cells + 1];
        for (int cell = 0; cell < cells; ++cell) {
            this.cellRowStart[cell] = readInt(data, offset);
            offset += 4;
        }
        this.cellRowStart[cells] = indexBytes;
        this.cellIndexData = new byte[indexBytes];
        for (int i = 0; i < indexBytes; ++i) {
            this.cellIndexData[i] = data[offset++];
        }
        this.indexShift = (byte)(8 - this.scaleShift);
        // Example: scaleShift 2 gives indexShift 6 and mask 63, which split each byte into 2 run
        // bits and 6 row bits.
        this.indexMask = (255 >>> this.scaleShift);
        final short itemCount = readShort(data, offset);
        offset += 2;
        this.itemStart = new short[itemCount + 1];
        this.itemStart[0] = 0;
        int item;
        for (item = 0; item < itemCount; ++item) {
            // The file stores each item's end position counted in 3-byte entries, not a length;
            // the short cast keeps offsets within 32767.
            this.itemStart[item + 1] = (short)(readShort(data, offset) * 3);
            offset += 2;
        }
        // Each item entry is a cell byte followed by signed x and y offsets.
        this.itemData = new byte[this.itemStart[item]];
        System.arraycopy(data, offset, this.itemData, 0, this.itemData.length);
        offset += this.itemData.length;
        this.sequenceCount = readShort(data, offset);
        offset += 2;
        this.sequenceStart = new short[this.sequenceCount + 1];
        this.sequenceStart[0] = 0;
        int sequence;
        for (sequence = 0; sequence < this.sequenceCount; ++sequence) {
            this.sequenceStart[sequence + 1] = (short)(readShort(data, offset) * 3);
            offset += 2;
        }
        // Each sequence entry is an item byte, an unsigned duration in ticks and a flip byte.
        this.sequenceData = new byte[this.sequenceStart[sequence]];
        System.arraycopy(data, offset, this.sequenceData, 0, this.sequenceData.length);
        this.sequenceLengths = new int[this.sequenceStart.length - 1];
        for (int index = 0; index < this.sequenceLengths.length; ++index) {
            this.sequenceLengths[index] = 0;
            final int steps = (this.sequenceStart[index + 1] - this.sequenceStart[index]) / 3;
            for (int step = 0; step < steps; ++step) {
                this.sequenceLengths[index] += this.sequenceData[this.sequenceStart[index] + step * 3 + 1] & 0xFF;
            }
        }
        // The buffer grows to the largest cell area, so any single cell fits after the cache is
        // cleared.
        this.bufferSize = ((largestCell > bufferSize) ? largestCell : bufferSize);
        this.pixelBuffer = new short[this.bufferSize];
    }
    
    private void clearCache() {
        for (int i = 0, length = this.slotOffsets.length; i < length; ++i) {
            this.slotOffsets[i] = -1;
        }
        this.cacheUsed = 0;
    }
    
    private void drawCell(final Graphics graphics, final int cell, final int x, final int y, final byte flip) {
        final int width = this.cellSizes[cell << 1] & 0xFF;
        final int height = this.cellSizes[(cell << 1) + 1] & 0xFF;
        int offset;
        // Decodes a cell on its first use with the current frameIndex, then draws from the cached
        // block.
        if ((offset = this.slotOffsets[this.cellCount * this.frameIndex + cell]) == -1) {
            int position;
            if (this.cacheUsed == 0) {
                position = this.cacheUsed;
            }
            else {
                // Rounds the start up to a multiple of the cell width: with cacheUsed 50 and width
                // 16, position is (49/16+1)*16 = 64.
                position = ((this.cacheUsed - 1) / width + 1) * width;
            }
            // When the cell does not fit, every cached cell is dropped and decoding restarts at 0.
            if (this.bufferSize - (position + width * height) < 0) {
                this.clearCache();
                position = 0;
            }
            this.slotOffsets[this.cellCount * this.frameIndex + cell] = position;
            offset = position;
            // each index byte holds a run length (high bits) and a row index (low bits)
            for (int i = this.cellRowStart[cell]; i < this.cellRowStart[cell + 1]; ++i) {
                final int rowIndex = this.indexMask & this.cellIndexData[i];
                // Example with scaleShift 2: byte 0xC5 gives row 5 and run 4. A run never exceeds
                // repeatCount, so each copy stays within one color's repeated entries. drawPixels
                // reads width*height entries from offset.
                final int runLength = ((this.cellIndexData[i] & 0xFF) >>> this.indexShift) + 1;
                System.arraycopy(this.cellData, this.frameIndex * this.repeatCount * this.rowsPerFrame + rowIndex * this.repeatCount, this.pixelBuffer, position, runLength);
                position += runLength;
            }
            this.cacheUsed = position;
        }
        // Flip value 1 mirrors the cell, and any other value draws it unchanged; transparency is
        // on, so the alpha nibble applies.
        int manipulation = 0;
        if (flip == 1) {
            manipulation = DirectGraphics.FLIP_HORIZONTAL;
        }
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawPixels(this.pixelBuffer, true, offset, width, x, y, width, height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
    
    // CRC-32 with the reflected polynomial 0xEDB88320
    public static long crc32(final byte[] data, int offset, int length) {
        // The table is built on the first call and shared by all later calls.
        if (SpriteSheet.crcTable == null) {
            SpriteSheet.crcTable = new int[256];
            for (int j = 0; j < 256; ++j) {
                int k = j;
                int bit = 8;
                while (--bit >= 0) {
                    if ((k & 0x1) != 0x0) {
                        k = 0xEDB88320 ^ k >>> 1;
                    }
                    else {
                        k >>>= 1;
                    }
                }
                SpriteSheet.crcTable[j] = k;
            }
        }
        // Starts from all ones and inverts at the end; the mask returns the result as an unsigned
        // 32-bit value in a long.
        int crc = -1;
        while (--length >= 0) {
            crc = SpriteSheet.crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc & 0xFFFFFFFFL;
    }
    
    private static short readShort(final byte[] data, final int offset) {
        // Big-endian signed 16-bit read.
        return (short)((data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF));
    }
    
    private static int readInt(final byte[] data, final int offset) {
        // Big-endian 32-bit read.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }
    
    private int getCellWidth(final int cell) {
        return this.cellSizes[cell << 1] & 0xFF;
    }
    
    public final void draw(final Graphics graphics, final int cell, final int x, final int y, final byte flip) {
        if (!this.paused) {
            this.drawCell(graphics, cell, x, y, flip);
        }
    }
    
    private void drawItems(final Graphics graphics, final int item, final int x, final int y, final byte flip) {
        for (int i = this.itemStart[item]; i < this.itemStart[item + 1]; i += 3) {
            final int cell = this.itemData[i] & 0xFF;
            if (flip == 1) {
                // When flipped, offsets mirror around x: with dx 4, width 10 and x 100, the cell
                // spans 86..95 instead of 104..113.
                this.draw(graphics, cell, x - this.itemData[i + 1] - this.getCellWidth(cell), y + this.itemData[i + 2], flip);
            }
            else {
                this.draw(graphics, cell, x + this.itemData[i + 1], y + this.itemData[i + 2], flip);
            }
        }
    }
    
    public final int drawAt(final Graphics graphics, final int sequence, final long time, final int x, final int y, final byte flip, final boolean loop) {
        final int index = this.findIndex(sequence, time, loop);
        // The step's flip byte is XORed with the caller's, so flipping a flipped step draws it
        // unflipped.
        final byte itemFlip = (byte)(this.sequenceData[index + 2] ^ flip);
        this.drawItems(graphics, this.sequenceData[index] & 0xFF, x, y, itemFlip);
        // Returns -1 once a non-looping sequence has reached its end, otherwise the step number
        // within the sequence.
        if (this.finished) {
            return -1;
        }
        return this.lastIndex;
    }
    
    public final void drawAtTime(final Graphics graphics, final int sequence, final long time, final int x, final int y, final boolean loop) {
        this.drawAt(graphics, sequence, time, x, y, (byte)0, loop);
    }
    
    private int findIndex(final int sequence, final long time, final boolean loop) {
        this.finished = false;
        // A looping sequence wraps by its length, which must be nonzero. A non-looping one clamps
        // at its end and sets finished.
        long tick = time / 10L;
        if (loop) {
            tick = tick % this.sequenceLengths[sequence];
        }
        else if (tick >= this.sequenceLengths[sequence]) {
            this.finished = true;
            tick = this.sequenceLengths[sequence];
        }
        int elapsed = 0;
        int step = 0;
        // Moves past a step only while the running total stays below tick. Example: durations
        // 3,5,2 and time 65 give tick 6 and totals 3 then 8, so step 1. Tick 0 or below gives step
        // 0, and tick 10 lands on the last step.
        while (elapsed < tick) {
            if ((elapsed += (this.sequenceData[this.sequenceStart[sequence] + step * 3 + 1] & 0xFF)) < tick) {
                ++step;
            }
        }
        this.lastIndex = step;
        return this.sequenceStart[sequence] + step * 3;
    }
}
