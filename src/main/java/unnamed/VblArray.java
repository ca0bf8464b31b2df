/*
 * Holds a read-only sequence of ints packed at variable bit widths, where each run of consecutive
 * indices shares one width. The stream constructor reads a size-prefixed header holding the
 * length, block count, run start indices and data size, then reads the packed bytes and derives
 * the bit position of each run. get finds the run that holds an index and reads that many bits
 * through BitReader. locate binary-searches with get, so it expects values that do not decrease as
 * the index grows.
 */
package unnamed;

import java.io.InputStream;

public final class VblArray {

    public int[] blockStarts;
    public byte[] data;
    public int length;
    public int[] rowOffsets;
    public boolean finalized;

    /**
     * Leaves the array unfinalized, so get throws until finalized is set.
     */
    public VblArray() {
        this.blockStarts = new int[34];

        int i;
        for (i = 0; i < this.blockStarts.length; ++i) {
            this.blockStarts[i] = Integer.MIN_VALUE;
        }

        this.length = 0;
        this.data = new byte[65536];
        this.finalized = false;
    }

    public VblArray(InputStream stream) throws BookException {
        byte[] sizeBytes = new byte[4];
        DataUtil.readBlock("VAa", sizeBytes, stream);
        int headerSize = DataUtil.getInt(sizeBytes, 0);
        if (headerSize < 16) {
            throw new BookException(" Malformed VBLArray header size: " + headerSize);
        }

        byte[] header = new byte[headerSize];
        DataUtil.readBlock("VAb", header, stream);
        this.length = DataUtil.getInt(header, 4);
        int blockCount = DataUtil.getInt(header, 12);
        // Keeps the starts and the data-size int inside the header: 16 + 4 * count + 4 must not
        // exceed headerSize, so a 28-byte header allows at most 2 blocks.
        if (blockCount < 1 || blockCount > (header.length - 20) / 4) {
            throw new BookException(" Malformed VBLArray block count: " + blockCount);
        }

        this.blockStarts = new int[blockCount];
        int offset = 16;

        for (int i = 0; i < this.blockStarts.length; ++i) {
            this.blockStarts[i] = DataUtil.getInt(header, offset);
            offset += 4;
        }

        int dataSize = DataUtil.getInt(header, offset);
        if (dataSize < 0) {
            throw new BookException(" Malformed VBLArray data size: " + dataSize);
        }

        this.data = new byte[dataSize];
        DataUtil.readBlock("VAc", this.data, stream);
        this.computeStarts();
        this.finalized = true;
    }

    // Bit offset where each width's run of values begins; entry i holds values stored with i bits.
    private void computeStarts() {
        this.rowOffsets = new int[this.blockStarts.length - 1];

        for (int i = 0; i < this.rowOffsets.length; ++i) {
            this.rowOffsets[i] = 0;
        }

        int previousStart = 0;

        for (int bits = 1; bits < this.rowOffsets.length; ++bits) {
            if (this.blockStarts[bits] > 0) {
                // Run bits - 1 holds blockStarts[bits] - previousStart values of bits - 1 bits
                // each. With starts 0, 10 and 14 at indices 1 to 3, rowOffsets[2] is 10 and
                // rowOffsets[3] is 10 + 2 * 4 = 18. Starts of 0 or less are skipped.
                this.rowOffsets[bits] = this.rowOffsets[bits - 1] + (bits - 1) * (this.blockStarts[bits] - previousStart);
                previousStart = this.blockStarts[bits];
            }
        }

    }

    public final int get(int index) throws BookException {
        if (!this.finalized) {
            throw new BookException(" Cannot retrieve from a VBLArray that is not finalized!");
        } else if (index < 0) {
            // Indices outside 0 to length - 1 return -1 rather than throwing.
            return -1;
        } else if (index >= this.length) {
            return -1;
        } else {
            int bits = Integer.MIN_VALUE;

            int candidate;
            // Each candidate run covers indices from its start up to the next start; slot 0 is
            // never chosen.
            for (candidate = this.blockStarts.length - 2; candidate > 0; --candidate) {
                if (index >= this.blockStarts[candidate] && index < this.blockStarts[candidate + 1]) {
                    bits = candidate;
                    break;
                }
            }

            if (bits == Integer.MIN_VALUE) {
                throw new BookException(" No VBLArray block holds index " + index);
            }

            // With the starts above, index 12 falls in run 2 and is read from bit 10 + 2 * 2 = 14.
            int bitOffset = this.rowOffsets[bits] + (index - this.blockStarts[bits]) * bits;
            // The long arithmetic keeps data.length * 8 from overflowing an int.
            if (bitOffset < 0 || (long) bitOffset + bits > (long) this.data.length * 8L) {
                throw new BookException(" VBLArray bit offset out of range: " + bitOffset);
            }

            return BitReader.readBitsFrom(this.data, bitOffset, bits);
        }
    }

    // Finds the last index whose value is <= the given value; result[0] = index, result[1] = value.
    public final int[] locate(int value, int[] result) throws BookException {
        int low = 0;
        int lowValue = this.get(0);
        if (value == lowValue) {
            result[0] = 0;
            result[1] = lowValue;
            return result;
        } else if (value < lowValue) {
            result[0] = -1;
            result[1] = Integer.MIN_VALUE;
            return result;
        }

        // Once past these checks, get(low) < value < get(high) holds and each step keeps it, so
        // the loop ends with low on the largest value below value unless a probe hits it exactly.
        int high = this.length - 1;
        int highValue;
        if ((highValue = this.get(high)) <= value) {
            result[0] = high;
            result[1] = highValue;
            return result;
        }

        while (high - low > 1) {
            int mid = (low + high) / 2;
            int midValue = this.get(mid);
            if (midValue == value) {
                low = mid;
                lowValue = midValue;
                break;
            }

            if (value > midValue) {
                low = mid;
                lowValue = midValue;
            } else {
                high = mid;
            }
        }

        // For values 0, 5, 9 and 20 and a search value of 10, low moves to 1 and then 2, and the
        // result is index 2 with value 9.
        result[0] = low;
        result[1] = lowValue;
        return result;
    }
}
