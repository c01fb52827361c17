/*
 * Builds a small data.mdb by hand in LMDB's 32-bit page layout and checks that PageDumper reads
 * named databases, overflow values, inline duplicate sub-pages, duplicate sub-databases and pages
 * at offsets past 2 GiB. The file has two meta pages, a main database page naming two
 * sub-databases, their leaf pages, a two-page overflow value and a sub-database page, all built
 * with the helpers here. Entries are gathered through ListSink and compared as "key=value " text.
 */
package norneno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reads a data.mdb in LMDB's 32-bit layout, built here byte by byte. */
public class PageDumperTest {

    private static final int PAGE = 4096;
    /**
     * Page flags as LMDB uses them: leaf, overflow, meta and sub-page.
     */
    private static final int LEAF = 0x02, OVERFLOW = 0x04, META = 0x08, SUBP = 0x40;
    /**
     * Node flags as LMDB uses them: value on overflow pages, value is a sub-database record, value
     * holds duplicates.
     */
    private static final int BIGDATA = 0x01, SUBDATA = 0x02, DUPDATA = 0x04;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 5000 bytes plus the 12-byte page header do not fit one 4096-byte page, so this value needs
     * two overflow pages.
     */
    private final byte[] big = new byte[5000];
    private String path;

    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A leaf node: data sizes, flags, key size, key, data (or the overflow page number). */
    private static byte[] node(int flags, String key, int size, byte[] data) {
        // Header of 8 bytes plus key plus data, rounded up to even: key "black" with a 28-byte
        // record gives 41, stored as 42.
        byte[] n = new byte[(8 + key.length() + data.length + 1) & ~1];
        // The data size is split into low and high 16-bit halves; for an overflow node it is the
        // real value length while the data is only the 4-byte page number.
        le(n).putShort((short) size).putShort((short) (size >>> 16)).putShort((short) flags)
                .putShort((short) key.length()).put(key.getBytes()).put(data);
        return n;
    }

    private static byte[] node(int flags, String key, byte[] data) {
        return node(flags, key, data.length, data);
    }

    /** A page: number, flags, lower, upper, node offsets, nodes. */
    private static byte[] page(int pgno, int flags, byte[]... nodes) {
        // 12-byte page header plus one 2-byte offset per node, then the nodes themselves.
        int size = 12 + 2 * nodes.length;
        for (byte[] n : nodes) {
            size += n.length;
        }
        byte[] p = new byte[size];
        ByteBuffer b = le(p).putInt(pgno).putShort((short) 0).putShort((short) flags)
                .putShort((short) (12 + 2 * nodes.length)).putShort((short) (12 + 2 * nodes.length));
        // Nodes are placed in order right after the offset array, and each offset points at its
        // own node's start.
        int at = 12 + 2 * nodes.length;
        for (byte[] n : nodes) {
            b.putShort((short) at);
            System.arraycopy(n, 0, p, at, n.length);
            at += n.length;
        }
        return p;
    }

    /** An MDB_db record. */
    private static byte[] db(int flags, int entries, int root) {
        // 28 bytes: pad, flags, depth 1, one leaf page, then the entry count and the root page.
        byte[] d = new byte[28];
        le(d).putInt(0).putShort((short) flags).putShort((short) 1).putInt(0).putInt(1).putInt(0)
                .putInt(entries).putInt(root);
        return d;
    }

    private static byte[] pgno(int n) {
        byte[] b = new byte[4];
        le(b).putInt(n);
        return b;
    }

    private static void put(byte[] file, int pgno, byte[] page) {
        // Page n starts at n times 4096 in the file.
        System.arraycopy(page, 0, file, pgno * PAGE, page.length);
    }

    private static void meta(byte[] file, int pgno, int txnid, int mainRoot) {
        ByteBuffer b = le(file);
        b.position(pgno * PAGE);
        // Page header with the META flag; the trailing int fills the two 16-bit fields after the
        // flags.
        b.putInt(pgno).putShort((short) 0).putShort((short) META).putInt(0);
        // Magic, version 1, address 0, map size of eight pages, an empty free database, the main
        // database with two entries, last page 7, then the transaction id.
        b.putInt(0xBEEFC0DE).putInt(1).putInt(0).putInt(8 * PAGE).put(db(0, 0, -1))
                .put(db(0, 2, mainRoot)).putInt(7).putInt(txnid);
    }

    @Before
    public void writeFile() throws Exception {
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 7);
        }
        byte[] file = new byte[8 * PAGE];
        // Page 0 has the higher transaction id, 5 against 4, so a reader that picks the newer meta
        // gets the main root at page 2; page 1's root is -1.
        meta(file, 0, 5, 2);
        meta(file, 1, 4, -1); // older, empty
        put(file, 2, page(2, LEAF,
                node(SUBDATA, "black", db(0, 3, 3)),
                node(SUBDATA, "idx", db(0x04, 5, 4))));
        put(file, 3, page(3, LEAF,
                node(0, "111", "a".getBytes()),
                node(BIGDATA, "222", big.length, pgno(5)),
                node(0, "333", "c".getBytes())));
        put(file, 4, page(4, LEAF,
                node(DUPDATA, "k1", page(0, LEAF | SUBP, node(0, "v1", new byte[0]), node(0, "v2", new byte[0]))),
                node(0, "k2", "v3".getBytes()),
                node(DUPDATA | SUBDATA, "k3", db(0x04, 2, 7))));
        // Overflow header: page number 5, OVERFLOW flag at offset 6, and a count of 2 pages at
        // offset 8, with the value bytes from offset 12.
        le(file).putInt(5 * PAGE, 5).putShort(5 * PAGE + 6, (short) OVERFLOW).putInt(5 * PAGE + 8, 2);
        System.arraycopy(big, 0, file, 5 * PAGE + 12, big.length);
        put(file, 7, page(7, LEAF, node(0, "w1", new byte[0]), node(0, "w2", new byte[0])));
        File f = tmp.newFile("data.mdb");
        FileOutputStream out = new FileOutputStream(f);
        out.write(file);
        out.close();
        path = f.getPath();
    }

    private List<PageDumper.KeyValue> dump(String db) throws Exception {
        ArrayList<PageDumper.KeyValue> entries = new ArrayList<PageDumper.KeyValue>();
        new PageDumper(path).dump(db, new ListSink(entries));
        return entries;
    }

    private static String text(List<PageDumper.KeyValue> entries) {
        StringBuilder sb = new StringBuilder();
        for (PageDumper.KeyValue kv : entries) {
            sb.append(new String(kv.key)).append('=').append(kv.value == null ? null : new String(kv.value)).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void namedDatabasesAreDumpedWithOverflowAndDuplicateValues() throws Exception {
        List<PageDumper.KeyValue> black = dump("black");

        assertEquals(3, black.size());
        assertEquals("111=a ", text(black.subList(0, 1)));
        assertArrayEquals(big, black.get(1).value);
        assertEquals("333=c ", text(black.subList(2, 3)));
        // Duplicates come out once per value with the key repeated, inline ones and sub-database
        // ones alike.
        assertEquals("k1=v1 k1=v2 k2=v3 k3=w1 k3=w2 ", text(dump("idx")));
        // A null name dumps the main database, whose keys are the named databases, with null
        // values.
        assertEquals("black=null idx=null ", text(dump(null)));
        // A name not in the main database gives no entries and no exception.
        assertEquals("", text(dump("none")));
    }

    @Test
    public void pagesPastTwoGigabytesAreRead() throws Exception {
        RandomAccessFile f = new RandomAccessFile(path, "rw");
        // Page 524288 starts at 524288 times 4096, exactly 2^31 bytes, one past Integer.MAX_VALUE,
        // so an int offset would wrap negative.
        f.seek(524288L * PAGE);
        f.write(page(524288, LEAF, node(0, "far", "z".getBytes())));
        f.close();
        PageDumper dumper = new PageDumper(path);
        ArrayList<PageDumper.KeyValue> entries = new ArrayList<PageDumper.KeyValue>();
        // No database points at this page, so it is read and emitted directly.
        dumper.emitEntries(dumper.readPage(524288), new ListSink(entries));
        assertEquals("far=z ", text(entries));
    }
}
