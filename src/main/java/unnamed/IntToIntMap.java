/*
 * Maps int keys to int values in a fixed array of buckets, each a singly linked chain of Entry
 * nodes; the constructor sets the bucket count once and it never grows. put, remove and get each
 * reduce the key to a non-negative remainder modulo capacity and then walk that bucket's chain,
 * all three synchronized on the map. put appends without looking for an existing key, so get and
 * remove act on the entry stored first for a key, and size counts every stored entry.
 */
package unnamed;

public final class IntToIntMap {

    // Subtracted from successive powers of two to pick the bucket count.
    private static byte[] capacities = new byte[]{-1, 1, 1, 1, 3, 1, 3, 1, 5, 3, 3, 9, 3, 1, 3, 19, 15, 1, 5, 1, 3, 9, 3, 15, 3, 39, 5, 39, 57, 3, 35, 19};
    /**
     * Starts at 2, the power of two paired with step 1 in the constructor's loop.
     */
    private int capacity = 2;
    private int defaultValue;
    private Entry[] buckets;
    private int size;

    public IntToIntMap(int minCapacity, int defaultValue) {
        int step;
        // Doubles capacity until that power of two minus capacities[step] reaches minCapacity. For
        // minCapacity 10, the values 2-1, 4-1 and 8-1 fall short and 16-3 = 13 is enough, so the
        // map gets 13 buckets. A minCapacity of 1 or less stops at once and gives 1 bucket.
        for (step = 1; this.capacity - capacities[step] < minCapacity; ++step) {
            this.capacity *= 2;
        }

        this.capacity -= capacities[step];
        this.buckets = new Entry[this.capacity];
        this.defaultValue = defaultValue;
        this.size = 0;
    }

    public final synchronized void put(int key, int value) {
        int bucket;
        // Java's % keeps the sign of the key, so a negative remainder is shifted up: key -5 with
        // 13 buckets gives -5, then 8.
        if ((bucket = key % this.capacity) < 0) {
            bucket += this.capacity;
        }

        Entry entry;
        if ((entry = this.buckets[bucket]) == null) {
            entry = new Entry();
            entry.key = key;
            entry.value = value;
            this.buckets[bucket] = entry;
        } else {
            while (true) {
                // Stops at the tail and links the new entry there, leaving any earlier entry with
                // the same key in front of it.
                if (entry.next == null) {
                    Entry added = new Entry();
                    added.key = key;
                    added.value = value;
                    entry.next = added;
                    break;
                }

                entry = entry.next;
            }
        }

        ++this.size;
    }

    public final synchronized void remove(int key) {
        int bucket;
        if ((bucket = key % this.capacity) < 0) {
            bucket += this.capacity;
        }

        Entry entry;
        if ((entry = this.buckets[bucket]) != null) {
            Entry previous = null;

            do {
                // Unlinks only the first entry with this key; if none matches, the chain and size
                // stay unchanged.
                if (entry.key == key) {
                    if (previous == null) {
                        this.buckets[bucket] = entry.next;
                    } else {
                        previous.next = entry.next;
                    }

                    --this.size;
                    return;
                }

                previous = entry;
            } while ((entry = entry.next) != null);
        }

    }

    public final synchronized int get(int key) {
        int bucket;
        if ((bucket = key % this.capacity) < 0) {
            bucket += this.capacity;
        }

        Entry entry;
        if ((entry = this.buckets[bucket]) == null) {
            return this.defaultValue;
        } else {
            do {
                if (key == entry.key) {
                    return entry.value;
                }
            } while ((entry = entry.next) != null);

            return this.defaultValue;
        }
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer(128);
        buffer.append("\n");
        buffer.append("   IntToIntMap      ");
        buffer.append("\n");
        buffer.append("   -----------     ");
        buffer.append("\n");
        buffer.append("  Key    Value    ");
        buffer.append("\n");
        buffer.append(" -----   -----    ");
        buffer.append("\n");

        for (int i = 0; i < this.capacity; ++i) {
            Entry entry;
            if ((entry = this.buckets[i]) != null) {
                do {
                    buffer.append("  " + BinaryUtil.formatInt(entry.key, 3) + "     " + BinaryUtil.formatInt(entry.value, 3));
                    buffer.append("\n");
                } while ((entry = entry.next) != null);
            }
        }

        return buffer.toString();
    }

    private static final class Entry {
        public int key;
        public int value;
        public Entry next;
    }
}
