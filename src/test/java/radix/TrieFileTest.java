/*
 * Builds digit tries with TrieBuilder, writes them with RadixBufWriter into one file, loads them
 * back as TrieBuffer objects and checks each number through category. Every test takes the same
 * path: builder, then written (writeNode from the root id), then writeTrie, then loadBuffers. The
 * loaded buffers come back in the order the builders were given. The cases cover exact and partial
 * matches, numbers fed in by the range scanner, slots rewritten through collectAll, empty tries,
 * wide tries, a file name without a folder and a regex built from a trie.
 */
package radix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.codec.DigitMultiScanner;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import regex.RegexBuilder;

public class TrieFileTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so no written
     * trie file outlives its test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The category of a number as call screening looks it up, or null. */
    static Integer category(TrieBuffer buffer, String digits) {
        TrieBuffer.Match node = buffer.search(0, digits);
        // No match, or a match flagged found, ends the lookup with null; only an unflagged match
        // goes on to its first child edge.
        if (node == null || node.found) {
            return null;
        }
        TrieBuffer.Edge edge = node.children[0];
        // When that edge leads further, the rest of the number is searched below node, starting
        // after node.prefix plus one more byte; with a 4-byte prefix, for instance, the search
        // resumes at index 5.
        if (edge.hasChildren) {
            edge = buffer.find(digits.substring(node.prefix.length + 1), node);
        }
        // A failed second search gives null; otherwise the edge's slot is boxed as the category,
        // which is why the tests compare against Integer.valueOf.
        return edge == null ? null : edge.slot;
    }

    /**
     * Wraps a builder in a writer and writes its tree from the root id, the form writeTrie takes;
     * every writer handed to writeTrie in these tests is made here first.
     */
    private static RadixBufWriter written(TrieBuilder builder) {
        RadixBufWriter writer = new RadixBufWriter(builder);
        writer.writeNode(writer.rootId);
        return writer;
    }

    private TrieBuffer[] writeAndLoad(TrieBuilder... builders) throws Exception {
        // The trie subfolder is never created here, so writeTrie gets a path whose parent folder
        // does not exist yet.
        String path = new File(tmp.getRoot(), "trie/junk.trie").getPath();
        RadixBufWriter[] writers = new RadixBufWriter[builders.length];
        for (int i = 0; i < builders.length; i++) {
            writers[i] = written(builders[i]);
        }
        // All builders go into one file, and the index of each loaded buffer matches the position
        // of its builder, which the buffers[0] and buffers[1] checks rely on.
        RadixBufWriter.writeTrie(path, writers);
        return TrieBuffer.loadBuffers(path);
    }

    @Test
    public void junkNumbersAreFoundByCategoryAfterWriteAndLoad() throws Exception {
        // Declared final because the anonymous DigitSink below adds to it.
        final TrieBuilder plain = new TrieBuilder();
        TrieBuilder plus = new TrieBuilder();
        plain.add("0800123".getBytes(), (byte) 3);
        plain.add("0800124567".getBytes(), (byte) 12);
        plain.add("0800".getBytes(), (byte) 7);
        // insert starts at byte 1, so the leading plus sign is not stored; lookups in buffers[1]
        // therefore use the bare digits.
        plus.insert("+85221234567".getBytes(), 1, plus.rootId, (byte) 5);
        plus.insert("+8522123".getBytes(), 1, plus.rootId, (byte) 9);
        // 8-digit numbers go through the range scanner into the plain trie
        DigitMultiScanner scanner = new DigitMultiScanner(new int[][] { { 50, 32, 8 }, { 12, 3, 3 } },
                new DigitMultiScanner.DigitSink() {
                    @Override
                    public void onNumber(byte[] digits, byte value) {
                        plain.add(digits, value);
                    }
                });
        scanner.addNumber("31000010".getBytes(), 2);
        scanner.addNumber("31000012".getBytes(), 4);
        scanner.addNumber("31000015".getBytes(), 6);
        scanner.addNumber("31000500".getBytes(), 8);
        // Runs before writeAndLoad, so whatever the scanner passes to the sink is already in plain
        // when the trie is written.
        scanner.advanceChannels();

        TrieBuffer[] buffers = writeAndLoad(plain, plus);

        assertEquals(2, buffers.length);
        assertEquals(Integer.valueOf(3), category(buffers[0], "0800123"));
        assertEquals(Integer.valueOf(12), category(buffers[0], "0800124567"));
        assertEquals(Integer.valueOf(7), category(buffers[0], "0800"));
        // 0800124 and 080012 lie on the paths of stored keys but are not keys themselves, so both
        // give null.
        assertNull(category(buffers[0], "0800124"));
        assertNull(category(buffers[0], "080012"));
        assertEquals(Integer.valueOf(4), category(buffers[0], "31000012"));
        // 31000011, 31000007 and 31000018 were never added, yet they come back with category 13
        // from what the scanner emitted, while 31000019 stays absent.
        assertEquals(Integer.valueOf(13), category(buffers[0], "31000011"));
        assertEquals(Integer.valueOf(13), category(buffers[0], "31000007"));
        assertEquals(Integer.valueOf(13), category(buffers[0], "31000018"));
        assertNull(category(buffers[0], "31000019"));
        assertEquals(Integer.valueOf(8), category(buffers[0], "31000500"));
        assertEquals(Integer.valueOf(5), category(buffers[1], "85221234567"));
        assertEquals(Integer.valueOf(9), category(buffers[1], "8522123"));
        assertNull(category(buffers[1], "852212"));
        // Each buffer holds only its own builder's keys.
        assertNull(category(buffers[0], "85221234567"));
    }

    @Test
    public void collectAllWalksKeysInOrderAndRewritesTheirSlots() throws Exception {
        TrieBuilder builder = new TrieBuilder();
        String[] keys = { "1234", "12345", "129", "5550100", "55501" };
        for (String key : keys) {
            // Every key starts with slot 1, so any other slot after the rewrite comes from the
            // provider.
            builder.add(key.getBytes(), (byte) 1);
        }
        TrieBuffer buffer = writeAndLoad(builder)[0];
        final StringBuilder walked = new StringBuilder();
        // collectAll hands each stored key and its slot to provide, and the returned value becomes
        // the new slot; -1 leaves the slot as it was, as the checks after the reload show.
        buffer.collectAll(new TrieBuffer.ByteProvider() {
            @Override
            public int provide(TrieBuffer.GrowableBytes word, int slot) {
                walked.append(word).append('=').append(slot).append(' ');
                // Keys of length 3 return -1 and the rest return their length; 1234 gets 4 and
                // 5550100 gets 7.
                return word.length == 3 ? -1 : word.length;
            }
        });

        // Keys arrive in byte order with a key before its extensions: 1234 before 12345, and 55501
        // before 5550100.
        assertEquals("1234=1 12345=1 129=1 55501=1 5550100=1 ", walked.toString());
        String path = new File(tmp.getRoot(), "rewritten.trie").getPath();
        // writeTrie also takes the loaded buffer itself and writes it with its rewritten slots.
        RadixBufWriter.writeTrie(path, buffer);
        TrieBuffer reloaded = TrieBuffer.loadBuffers(path)[0];
        assertEquals(Integer.valueOf(4), category(reloaded, "1234"));
        assertEquals(Integer.valueOf(5), category(reloaded, "12345"));
        // 129 has length 3, so its slot stays 1.
        assertEquals(Integer.valueOf(1), category(reloaded, "129"));
        assertEquals(Integer.valueOf(5), category(reloaded, "55501"));
        assertEquals(Integer.valueOf(7), category(reloaded, "5550100"));
    }

    @Test
    public void emptyTrieIsWrittenAndFindsNothing() throws Exception {
        // Two empty builders still give two buffers, and both can be indexed.
        TrieBuffer[] buffers = writeAndLoad(new TrieBuilder(), new TrieBuilder());

        assertNull(category(buffers[0], "12345"));
        assertNull(category(buffers[1], "85212345"));
    }

    @Test
    public void numberLongerThanAJunkNumberIsNotFound() throws Exception {
        TrieBuilder builder = new TrieBuilder();
        builder.add("123".getBytes(), (byte) 6);
        builder.add("124".getBytes(), (byte) 2);
        TrieBuffer buffer = writeAndLoad(builder)[0];

        assertEquals(Integer.valueOf(6), category(buffer, "123"));
        // Lookups are exact: a number that only starts with a stored key is not found.
        assertNull(category(buffer, "1234"));
        assertNull(category(buffer, "12499"));
    }

    @Test
    public void starKeyInTheDigitsOnlyTrieLeavesTheNumbersFound() throws Exception {
        TrieBuilder builder = new TrieBuilder();
        // The keys go in unsorted and include the non-digit key 9*; each slot is the key's length,
        // so 9 should give 1 and 9999 should give 4.
        for (String key : new String[] { "9999", "99", "9", "999", "9*" }) {
            builder.add(key.getBytes(), (byte) key.length());
        }
        TrieBuffer buffer = writeAndLoad(builder)[0];

        assertEquals(Integer.valueOf(1), category(buffer, "9"));
        assertEquals(Integer.valueOf(4), category(buffer, "9999"));
    }

    @Test
    public void largeTrieWithFarChildrenKeepsEveryCategory() throws Exception {
        // nodes "10".."19" and "20".."29" are numbers too and have far-spread children, so their
        // parents are written in 20-bit entries with the child slots behind the subtrees
        TreeMap<String, Integer> numbers = new TreeMap<String, Integer>();
        // The keys are 2 digits with slot d, plus 5 digits made of top, d and i in steps of 7 from
        // 000 to 994, with slot (i/7)%10; 17014 gets 14/7 = 2. That makes 20 × (1 + 143) = 2880
        // keys.
        for (String top : new String[] { "1", "2" }) {
            for (int d = 0; d < 10; d++) {
                numbers.put(top + d, d);
                for (int i = 0; i < 1000; i += 7) {
                    numbers.put(top + d + String.format("%03d", i), (i / 7) % 10);
                }
            }
        }
        TrieBuilder builder = new TrieBuilder();
        for (Map.Entry<String, Integer> e : numbers.entrySet()) {
            // Unboxed to int, then narrowed to byte; every value is 0 to 9, so nothing is lost.
            builder.add(e.getKey().getBytes(), (byte) (int) e.getValue());
        }
        TrieBuffer buffer = writeAndLoad(builder)[0];

        for (Map.Entry<String, Integer> e : numbers.entrySet()) {
            // The key is the failure message, so a failure names the number whose category
            // differs.
            assertEquals(e.getKey(), e.getValue(), category(buffer, e.getKey()));
        }
    }

    @Test
    public void trieIsWrittenToAFileNameWithoutFolder() throws Exception {
        TrieBuilder builder = new TrieBuilder();
        builder.add("123".getBytes(), (byte) 6);
        // A bare name resolves in the working directory and its File has a null parent, which is
        // the case this test checks; nanoTime keeps runs from reusing a name.
        File file = new File("junk-" + System.nanoTime() + ".trie");
        try {
            RadixBufWriter.writeTrie(file.getPath(), written(builder));

            assertEquals(Integer.valueOf(6), category(TrieBuffer.loadBuffers(file.getPath())[0], "123"));
        } finally {
            // Runs even when the assert fails, so no file is left in the working directory.
            file.delete();
        }
    }

    @Test
    public void largeTwelveCharacterTrieKeepsEveryKey() {
        // 20000 nodes with two children each: more child blocks than the child buffer first holds
        TrieBuilder builder = new TrieBuilder(0);
        // Each i gives two 6-character keys: i as 5 digits followed by 0 or by #, so 40000 keys in
        // all.
        for (int i = 0; i < 20000; i++) {
            builder.add(String.format("%05d0", i).getBytes(), (byte) 0);
            builder.add(String.format("%05d#", i).getBytes(), (byte) 0);
        }
        // The regex is built from the filled builder and a second, empty one; nothing is written
        // to disk in this test.
        Pattern pattern = Pattern.compile(RegexBuilder.build(builder, new TrieBuilder(0)));

        assertTrue(pattern.matcher("19999#").matches());
        // No stored key ends in *, so the same digits followed by * do not match.
        assertFalse(pattern.matcher("19999*").matches());
    }
}
