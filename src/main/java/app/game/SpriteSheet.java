package app.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
    public short[] pixelBuffer = null;
    public int bufferSize;
    public int[] slotOffsets;
    public int cacheUsed;
    public byte[] cellSizes;
    public int cellCount;
    public short[] cellData;
    public int[] cellRowStart;
    public byte[] cellIndexData;
    public byte indexShift;
    public int indexMask;
    public byte frameIndex = 0;
    public byte frameCount;
    public int rowsPerFrame;
    public int scaleShift;
    public int repeatCount;
    public byte[] rawPixels = null;
    public short[] itemStart;
    public byte[] itemData;
    public short[] glyphStart;
    public byte[] glyphData;
    public int[] sequenceLengths;
    public short sequenceCount;
    public boolean finished;
    public int lastIndex;
    public boolean paused = false;
    private static int[] crcTable;
    
    private static int indexOf(final int[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == n) {
                return i;
            }
        }
        return -1;
    }
    
    public SpriteSheet(final byte[] array, final int[] array2, final boolean b, final int bufferSize) {
        int n = 0;
        // largest cell area seen, used as the minimum pixel buffer size
        int n4 = 0;
        ++n;
        final short short1 = readShort(array, n);
        n += 2;
        this.cellSizes = new byte[short1 << 1];
        for (int i = 0; i < short1; ++i) {
            this.cellSizes[i << 1] = array[n++];
            this.cellSizes[(i << 1) + 1] = array[n++];
            final int n6 = (this.cellSizes[i << 1] & 0xFF) * (this.cellSizes[(i << 1) + 1] & 0xFF);
            n4 = (n6 > n4) ? n6 : n4;
        }
        this.cellCount = short1;
        final byte b2 = array[n++];
        this.rowsPerFrame = (array[n++] & 0xFF);
        this.scaleShift = (array[n++] & 0xFF);
        this.repeatCount = ((this.scaleShift == 0) ? 1 : (2 << this.scaleShift - 1));
        if (array2 != null) {
            this.frameCount = (byte)array2.length;
        }
        else {
            this.frameCount = b2;
        }
        this.cellData = new short[this.frameCount * this.rowsPerFrame * this.repeatCount];
        final int n7 = n;
        if (array2 != null) {
            for (int j = 0; j < b2; ++j) {
                final int indexOf;
                if ((indexOf = indexOf(array2, j)) != -1) {
                    for (int k = 0; k < this.rowsPerFrame; ++k) {
                        final short short2 = readShort(array, n);
                        n += 2;
                        for (int l = 0; l < this.repeatCount; ++l) {
                            this.cellData[this.repeatCount * this.rowsPerFrame * indexOf + this.repeatCount * k + l] = short2;
                        }
                    }
                }
                else {
                    n += this.rowsPerFrame << 1;
                }
            }
        }
        else {
            int slot = 0;
            for (int n8 = 0; n8 < b2; ++n8) {
                for (int n9 = 0; n9 < this.rowsPerFrame; ++n9) {
                    final short short4 = readShort(array, n);
                    n += 2;
                    for (int n11 = 0; n11 < this.repeatCount; ++n11) {
                        this.cellData[this.repeatCount * this.rowsPerFrame * slot + this.repeatCount * n9 + n11] = short4;
                    }
                }
                ++slot;
            }
        }
        if (b) {
            this.rawPixels = new byte[b2 * (this.rowsPerFrame << 1)];
            System.arraycopy(array, n7, this.rawPixels, 0, b2 * (this.rowsPerFrame << 1));
        }
        this.slotOffsets = new int[short1 * this.frameCount];
        this.clearCache();
        final int n13 = readInt(array, n);
        n += 4;
        this.cellRowStart = new int[short1 + 1];
        for (int n14 = 0; n14 < short1; ++n14) {
            this.cellRowStart[n14] = readInt(array, n);
            n += 4;
        }
        this.cellRowStart[short1] = n13;
        this.cellIndexData = new byte[n13];
        for (int n15 = 0; n15 < n13; ++n15) {
            this.cellIndexData[n15] = array[n++];
        }
        this.indexShift = (byte)(8 - this.scaleShift);
        this.indexMask = (255 >>> this.scaleShift);
        final short short3 = readShort(array, n);
        n += 2;
        this.itemStart = new short[short3 + 1];
        this.itemStart[0] = 0;
        int n16;
        for (n16 = 0; n16 < short3; ++n16) {
            this.itemStart[n16 + 1] = (short)(readShort(array, n) * 3);
            n += 2;
        }
        this.itemData = new byte[this.itemStart[n16]];
        System.arraycopy(array, n, this.itemData, 0, this.itemData.length);
        n += this.itemData.length;
        this.sequenceCount = readShort(array, n);
        n += 2;
        this.glyphStart = new short[this.sequenceCount + 1];
        this.glyphStart[0] = 0;
        int n17;
        for (n17 = 0; n17 < this.sequenceCount; ++n17) {
            this.glyphStart[n17 + 1] = (short)(readShort(array, n) * 3);
            n += 2;
        }
        this.glyphData = new byte[this.glyphStart[n17]];
        System.arraycopy(array, n, this.glyphData, 0, this.glyphData.length);
        this.sequenceLengths = new int[this.glyphStart.length - 1];
        for (int n18 = 0; n18 < this.sequenceLengths.length; ++n18) {
            this.sequenceLengths[n18] = 0;
            final int n19 = (this.glyphStart[n18 + 1] - this.glyphStart[n18]) / 3;
            for (int n20 = 0; n20 < n19; ++n20) {
                this.sequenceLengths[n18] += this.glyphData[this.glyphStart[n18] + n20 * 3 + 1] & 0xFF;
            }
        }
        this.bufferSize = ((n4 > bufferSize) ? n4 : bufferSize);
        this.pixelBuffer = new short[this.bufferSize];
    }
    
    private void clearCache() {
        for (int i = 0, length = this.slotOffsets.length; i < length; ++i) {
            this.slotOffsets[i] = -1;
        }
        this.cacheUsed = 0;
    }
    
    private void drawCell(final Graphics graphics, final int n, final int n2, final int n3, final byte b) {
        final int n4 = this.cellSizes[n << 1] & 0xFF;
        final int n5 = this.cellSizes[(n << 1) + 1] & 0xFF;
        final int n6 = n;
        int n8;
        if ((n8 = this.slotOffsets[this.cellCount * this.frameIndex + n]) == -1) {
            int n9;
            if (this.cacheUsed == 0) {
                n9 = this.cacheUsed;
            }
            else {
                n9 = ((this.cacheUsed - 1) / n4 + 1) * n4;
            }
            if (this.bufferSize - (n9 + n4 * n5) < 0) {
                this.clearCache();
                n9 = 0;
            }
            this.slotOffsets[this.cellCount * this.frameIndex + n] = n9;
            n8 = n9;
            // each index byte holds a run length (high bits) and a row index (low bits)
            for (int i = this.cellRowStart[n6]; i < this.cellRowStart[n6 + 1]; ++i) {
                final int rowIndex = this.indexMask & this.cellIndexData[i];
                final int runLength = ((this.cellIndexData[i] & 0xFF) >>> this.indexShift) + 1;
                System.arraycopy(this.cellData, this.frameIndex * this.repeatCount * this.rowsPerFrame + rowIndex * this.repeatCount, this.pixelBuffer, n9, runLength);
                n9 += runLength;
            }
            this.cacheUsed = n9;
        }
        int n18 = 0;
        if (b == 1) {
            n18 = 8192;
        }
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawPixels(this.pixelBuffer, true, n8, n4, n2, n3, n4, n5, n18, 4444);
    }
    
    // CRC-32 with the reflected polynomial 0xEDB88320
    public static long crc32(final byte[] array, int n, int i) {
        if (SpriteSheet.crcTable == null) {
            SpriteSheet.crcTable = new int[256];
            for (int j = 0; j < 256; ++j) {
                int k = j;
                int n2 = 8;
                while (--n2 >= 0) {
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
        int crc = -1;
        while (--i >= 0) {
            crc = SpriteSheet.crcTable[(crc ^ array[n++]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc & 0xFFFFFFFFL;
    }
    
    private static short readShort(final byte[] array, final int n) {
        return (short)((array[n] & 0xFF) << 8 | (array[n + 1] & 0xFF));
    }
    
    private static int readInt(final byte[] array, final int n) {
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }
    
    private int getCellWidth(final int n) {
        return this.cellSizes[n << 1] & 0xFF;
    }
    
    public final void draw(final Graphics graphics, final int n, final int n2, final int n3, final byte b) {
        if (!this.paused) {
            this.drawCell(graphics, n, n2, n3, b);
        }
    }
    
    private void drawItems(final Graphics graphics, final int n, final int n2, final int n3, final byte b) {
        for (int i = this.itemStart[n]; i < this.itemStart[n + 1]; i += 3) {
            final int n4 = this.itemData[i] & 0xFF;
            if (b == 1) {
                this.draw(graphics, n4, n2 - this.itemData[i + 1] - this.getCellWidth(n4), n3 + this.itemData[i + 2], b);
            }
            else {
                this.draw(graphics, n4, n2 + this.itemData[i + 1], n3 + this.itemData[i + 2], b);
            }
        }
    }
    
    public final int drawAt(final Graphics graphics, final int n, final long n2, final int n3, final int n4, final byte b, final boolean b2) {
        final int n5 = this.findIndex(n, n2, b2);
        final byte n6 = (byte)(this.glyphData[n5 + 2] ^ b);
        this.drawItems(graphics, this.glyphData[n5] & 0xFF, n3, n4, n6);
        if (this.finished) {
            return -1;
        }
        return this.lastIndex;
    }
    
    public final void drawAtTime(final Graphics graphics, final int n, final long n2, final int n3, final int n4, final boolean b) {
        this.drawAt(graphics, n, n2, n3, n4, (byte)0, b);
    }
    
    private int findIndex(final int n, final long n2, final boolean b) {
        this.finished = false;
        long n5 = n2 / 10L;
        if (b) {
            n5 = n5 % this.sequenceLengths[n];
        }
        else if (n5 >= this.sequenceLengths[n]) {
            this.finished = true;
            n5 = this.sequenceLengths[n];
        }
        int n7 = 0;
        int n6 = 0;
        while (n7 < n5) {
            if ((n7 += (this.glyphData[this.glyphStart[n] + n6 * 3 + 1] & 0xFF)) < n5) {
                ++n6;
            }
        }
        this.lastIndex = n6;
        return this.glyphStart[n] + n6 * 3;
    }
}
