/*
 * Builds the sample book's files from a text source and serves tests that need its source or its
 * array format. main reads the records, replaces repeated symbol pairs by rules, gives every
 * symbol a Huffman length and canonical code, and writes the grammar file. It then writes each
 * volume as an offset array plus byte-aligned coded records. Last comes the header: counts, the
 * grammar's CRC-32, a volume table, the index text, the chapter name table and the chapter-start
 * array.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.zip.CRC32;

/**
 * Test helper that makes the sample book from src/test/resources/rio.txt (lines "= name" start a
 * chapter, every other line is one section), in the formats that Grammar, BookHeader,
 * VolumeSetDescriptor, VblIndex, StringMap, VblArray and ChunkReader read. Records are coded with
 * Re-Pair rules and a canonical code as CodeTable builds it. Rebuild the shipped book with
 * {@code mvn -q test-compile && java -cp target/test-classes unnamed.BookWriter src/main/resources/TalraRio}.
 */
public final class BookWriter {

    /**
     * Byte values are the first 256 symbols, rule k is symbol 256 + k, and symbolCount is the
     * end-of-record symbol. Volumes start at records 0, 3 and 6, and the last one runs to the
     * final record.
     */
    static final String ROOT = "rio";
    static final String ENCODING = "UTF-8";
    static final String BREAK_CHARS = " -";
    static final int TERMINALS = 256;
    static final int[] VOLUME_STARTS = {0, 3, 6};

    /** The source: chapter names and, per record, its chapter index and text. */
    static final class Source {
        final List<String> chapters = new ArrayList<>();
        final List<Integer> chapterOf = new ArrayList<>();
        final List<String> records = new ArrayList<>();
        int bodyRecords;
    }

    /**
     * The first non-empty line must be a chapter line, or chapters.get(-1) throws; blank lines are
     * skipped. The header writes help counts as records minus body records, which holds only while
     * "#" chapters come after the body ones.
     */
    static Source readSource() throws IOException {
        Source s = new Source();
        InputStream in = BookWriter.class.getResourceAsStream("/" + ROOT + ".txt");
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            if (line.startsWith("= ")) {
                s.chapters.add(line.substring(2));
            } else if (line.length() > 0) {
                String chapter = s.chapters.get(s.chapters.size() - 1);
                if (!chapter.startsWith("#")) s.bodyRecords++;
                s.chapterOf.add(s.chapters.size() - 1);
                s.records.add(line);
            }
        }
        return s;
    }

    public static void main(String[] args) throws IOException {
        Source s = readSource();
        List<int[]> seqs = new ArrayList<>();
        for (String t : s.records) {
            byte[] b = t.getBytes(StandardCharsets.UTF_8);
            int[] q = new int[b.length];
            // Masking keeps UTF-8 bytes as 0..255 rather than negative ints.
            for (int i = 0; i < b.length; i++) q[i] = b[i] & 0xff;
            seqs.add(q);
        }
        // rePair rewrites seqs in place, so from here on each sequence holds rule symbols too.
        List<int[]> rules = rePair(seqs);
        int symbolCount = TERMINALS + rules.size();
        int[] freq = new int[symbolCount + 1];
        // Every count starts at 1, so symbols that never occur still get a code.
        for (int i = 0; i <= symbolCount; i++) freq[i] = 1;
        for (int[] q : seqs) for (int x : q) freq[x]++;
        // The end symbol occurs once per record.
        freq[symbolCount] += seqs.size();
        int[] lengths = huffmanLengths(freq);
        int[] codes = canonicalCodes(lengths);
        String dir = args[0] + "/";
        byte[] grammar = grammar(rules, lengths, symbolCount);
        write(dir + ROOT + ".10g", grammar);

        // maxBytes counts UTF-8 bytes and maxChars UTF-16 chars; "é" adds 2 to the first and 1 to
        // the second.
        int maxBytes = 0, maxChars = 0;
        for (String t : s.records) {
            maxBytes = Math.max(maxBytes, t.getBytes(StandardCharsets.UTF_8).length);
            maxChars = Math.max(maxChars, t.length());
        }
        ByteArrayOutputStream volumeSet = new ByteArrayOutputStream();
        DataOutputStream vs = new DataOutputStream(volumeSet);
        int total = 0;
        for (int v = 0; v < VOLUME_STARTS.length; v++) {
            int first = VOLUME_STARTS[v];
            int end = v + 1 < VOLUME_STARTS.length ? VOLUME_STARTS[v + 1] : seqs.size();
            BitSink data = new BitSink();
            int[] offsets = new int[end - first];
            for (int r = first; r < end; r++) {
                // Offsets are byte positions, valid because flush pads every record to a byte
                // boundary.
                offsets[r - first] = data.bytes.size();
                for (int x : seqs.get(r)) data.bits(codes[x], lengths[x]);
                data.bits(codes[symbolCount], lengths[symbolCount]);
                data.flush();
            }
            ByteArrayOutputStream vol = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(vol);
            // A volume file holds its number, the offset array, the data length, the data and one
            // zero byte.
            out.writeInt(v);
            out.write(vblArray(offsets));
            out.writeInt(data.bytes.size());
            out.write(data.bytes.toByteArray());
            out.write(0);
            String name = ROOT + "." + (v + 1);
            write(dir + name, vol.toByteArray());
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            // The entry size counts its own int, the name length int, the name and the three ints
            // that follow.
            vs.writeInt(4 + 4 + n.length + 12);
            vs.writeInt(n.length);
            vs.write(n);
            vs.writeInt(first);
            vs.writeInt(end - first);
            vs.writeInt(vol.size());
            total += vol.size();
        }

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        byte[] name = "The River Book".getBytes(StandardCharsets.UTF_8);
        out.writeInt(name.length);
        out.write(name);
        out.write(ENCODING.length());
        out.writeBytes(ENCODING);
        CRC32 crc = new CRC32();
        crc.update(grammar);
        // The CRC is taken over the complete grammar file, head included.
        out.writeInt((int) crc.getValue());
        out.writeInt(s.bodyRecords);
        out.writeInt(s.records.size() - s.bodyRecords);
        out.writeInt(maxBytes);
        out.writeInt(maxChars);
        out.writeInt(0);
        out.writeInt(VOLUME_STARTS.length);
        out.writeInt(total);
        out.write(volumeSet.toByteArray());
        // VblIndex: text and encoding lengths, descriptor (chapter string, section, record), texts
        byte[] breaks = BREAK_CHARS.getBytes(StandardCharsets.UTF_8);
        out.writeInt(breaks.length);
        out.writeInt(ENCODING.length());
        out.write(new byte[] {3, 1, 0, 1, 2});
        out.write(breaks);
        out.writeBytes(ENCODING);
        out.write(new byte[] {1, 0});
        // Same layout as the table in BookTest: length byte and encoding, entry count, then a
        // length byte and bytes per name.
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(map);
        m.write(ENCODING.length());
        m.writeBytes(ENCODING);
        m.writeInt(s.chapters.size());
        for (String c : s.chapters) {
            byte[] b = c.getBytes(StandardCharsets.UTF_8);
            m.write(b.length);
            m.write(b);
        }
        out.writeInt(map.size());
        out.write(map.toByteArray());
        // Entry c is the first record whose chapter is c or later, and the extra last entry is the
        // record count; chapters of 3 and 2 records give {0, 3, 5}.
        int[] chapterStarts = new int[s.chapters.size() + 1];
        for (int c = 0, r = 0; c <= s.chapters.size(); c++) {
            while (r < s.records.size() && s.chapterOf.get(r) < c) r++;
            chapterStarts[c] = r;
        }
        out.write(vblArray(chapterStarts));
        write(dir + ROOT + ".10h", header.toByteArray());
    }

    /** Replaces the most frequent pair (two or more, ties to the lowest) until none repeats. */
    static List<int[]> rePair(List<int[]> seqs) {
        List<int[]> rules = new ArrayList<>();
        while (true) {
            Map<Long, Integer> counts = new HashMap<>();
            for (int[] q : seqs) {
                for (int i = 0; i + 1 < q.length; i++) {
                    // Symbols are non-negative, so comparing keys orders pairs by first symbol,
                    // then second.
                    long key = ((long) q[i] << 32) | q[i + 1];
                    counts.merge(key, 1, Integer::sum);
                    // In a run of equal symbols, overlapping pairs are counted as the replacement
                    // can use them: "aaa" counts (a,a) once, "aaaa" twice.
                    if (i + 2 < q.length && q[i] == q[i + 1] && q[i + 1] == q[i + 2]) i++;
                }
            }
            long best = -1;
            // Starting at 1 means a pair must occur at least twice to win, and ties only break
            // among such pairs.
            int bestCount = 1;
            for (Map.Entry<Long, Integer> e : counts.entrySet()) {
                if (e.getValue() > bestCount || (e.getValue() == bestCount && bestCount > 1 && e.getKey() < best)) {
                    best = e.getKey();
                    bestCount = e.getValue();
                }
            }
            if (best < 0) return rules;
            int a = (int) (best >> 32), b = (int) best, symbol = TERMINALS + rules.size();
            rules.add(new int[] {a, b});
            for (int k = 0; k < seqs.size(); k++) {
                int[] q = seqs.get(k);
                int[] r = new int[q.length];
                int n = 0;
                for (int i = 0; i < q.length; i++) {
                    // Replaces left to right without overlap, so "aaa" with rule (a,a) becomes
                    // rule symbol then 'a'.
                    if (i + 1 < q.length && q[i] == a && q[i + 1] == b) {
                        r[n++] = symbol;
                        i++;
                    } else {
                        r[n++] = q[i];
                    }
                }
                seqs.set(k, java.util.Arrays.copyOf(r, n));
            }
        }
    }

    /**
     * Leaves are 0..n-1 and merged nodes are numbered from n. Equal weights break by lower index,
     * so the result is deterministic. A length is the number of parent steps to the root; freq
     * {1,1,2} gives {2,2,1}.
     */
    static int[] huffmanLengths(int[] freq) {
        int n = freq.length;
        int[] parent = new int[2 * n];
        long[] weight = new long[2 * n];
        PriorityQueue<Integer> queue = new PriorityQueue<>((x, y) ->
            weight[x] != weight[y] ? Long.compare(weight[x], weight[y]) : Integer.compare(x, y));
        for (int i = 0; i < n; i++) {
            weight[i] = freq[i];
            queue.add(i);
        }
        int next = n;
        while (queue.size() > 1) {
            int x = queue.poll(), y = queue.poll();
            weight[next] = weight[x] + weight[y];
            parent[x] = next;
            parent[y] = next;
            queue.add(next++);
        }
        int root = next - 1;
        int[] lengths = new int[n];
        for (int i = 0; i < n; i++) {
            for (int p = i; p != root; p = parent[p]) lengths[i]++;
        }
        return lengths;
    }

    /** Codes as CodeTable and BitDecoder read them: longest codes lowest, symbols descending. */
    static int[] canonicalCodes(int[] lengths) {
        int max = 0, min = 32;
        for (int l : lengths) {
            max = Math.max(max, l);
            min = Math.min(min, l);
        }
        int[] count = new int[max + 1];
        for (int l : lengths) count[l]++;
        int[] next = new int[max + 1];
        int keys = 0;
        // Working from the longest length down, keys counts codes in units of the longest length,
        // and next[l] shifts that down to length l. Longer codes therefore take the lowest values.
        for (int l = max; l >= min; l--) {
            next[l] = keys >> (max - l);
            keys += count[l] << (max - l);
        }
        int[] codes = new int[lengths.length];
        // For lengths {2,2,1}, symbol 2 gets 1, symbol 1 gets 00 and symbol 0 gets 01.
        for (int i = lengths.length - 1; i >= 0; i--) codes[i] = next[lengths[i]]++;
        return codes;
    }

    static byte[] grammar(List<int[]> rules, int[] lengths, int symbolCount) throws IOException {
        int max = 0;
        for (int l : lengths) max = Math.max(max, l);
        int lengthBits = DataUtil.bitLength(max);
        BitSink d = new BitSink();
        // The bit stream holds the symbol count, the bits per length, every code length, a 32-bit
        // zero, then all first halves of the rules followed by all second halves.
        d.bits(symbolCount + 1, 32);
        d.bits(lengthBits, 32);
        for (int l : lengths) d.bits(l, lengthBits);
        d.bits(0, 32);
        for (int part = 0; part < 2; part++) {
            int width = DataUtil.bitLength(TERMINALS);
            for (int i = TERMINALS; i < symbolCount; i++) {
                d.bits(rules.get(i - TERMINALS)[part], width);
                // The width restarts for each half and grows by one after the rule whose symbol is
                // 2^width - 1.
                if (i == (1 << width) - 1) width++;
            }
        }
        // Taken before flush, so padding bits are not counted.
        int rawBits = d.count;
        d.flush();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // Twelve ints make 48 bytes; the first value counts the 44 header bytes after it plus the
        // data, and the second, 40, matches the header bytes after it.
        int[] head = {d.bytes.size() + 44, 40, rules.size(), TERMINALS, symbolCount + 1, TERMINALS,
            rules.size(), 0, rawBits, max, 1, 0};
        for (int h : head) out.writeInt(h);
        out.write(d.bytes.toByteArray());
        return file.toByteArray();
    }

    /** A VblArray: values in ascending bit widths, a header of block starts, the packed bits. */
    static byte[] vblArray(int[] values) throws IOException {
        int[] widths = new int[values.length];
        // Widths never shrink and are at least 1: {0, 1, 2, 5, 9} get 1, 1, 2, 3, 4 bits.
        int w = 1;
        for (int i = 0; i < values.length; i++) {
            w = Math.max(w, DataUtil.bitLength(values[i]));
            widths[i] = w;
        }
        // Start entries cover widths 0 through the final width plus one.
        int blockCount = w + 2;
        BitSink data = new BitSink();
        for (int i = 0; i < values.length; i++) data.bits(values[i], widths[i]);
        data.flush();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        int headerSize = 16 + 4 * blockCount + 4;
        out.writeInt(headerSize);
        out.writeInt(headerSize);
        out.writeInt(values.length);
        out.writeInt(0);
        out.writeInt(blockCount);
        // Each entry is the first index whose width reaches this width, or the count if none does;
        // {1, 2, 3} gives {0, 0, 1, 3} and a header size of 36.
        for (int width = 0; width < blockCount; width++) {
            int start = 0;
            while (start < values.length && widths[start] < width) start++;
            out.writeInt(start);
        }
        out.writeInt(data.bytes.size());
        out.write(data.bytes.toByteArray());
        return b.toByteArray();
    }

    /** Bits written most significant first. */
    static final class BitSink {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * current holds pending bits and used says how many (0 to 7). count totals every bit
         * written, padding excluded.
         */
        int current, used, count;

        void bits(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                // Takes bit i of value from the top down, so bits above n are ignored.
                current = (current << 1) | ((value >>> i) & 1);
                count++;
                if (++used == 8) flush();
            }
        }

        void flush() {
            // Pads the pending bits with low zeros; 101 becomes 10100000.
            if (used > 0) bytes.write(current << (8 - used));
            current = 0;
            used = 0;
        }
    }

    private static void write(String path, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(path)) {
            f.write(data);
        }
    }
}
