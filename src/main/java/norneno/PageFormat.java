/*
 * Decodes the fixed byte layout of database pages into objects: a header with flag bits, then
 * either a meta record or an array of branch or leaf nodes found through an offset table after the
 * header. Every record reads its numbers through readFields, which decodes little-endian unsigned
 * fields at a shared ByteCursor and advances it, so each constructor must consume fields in exact
 * on-disk order. The record classes are inner classes that take pageHeaderSize and the field
 * readers from their enclosing PageFormat. A leaf node may in turn parse a nested Page or a DbInfo
 * from its value bytes.
 */
package norneno;

import java.util.EnumSet;

import app.text.MiscHelpers;

/**
 * Parser for the on-disk page layout of the database file.
 */
public final class PageFormat {

	/**
	 * Mutable read position into a byte array; constructors advance it as they consume fields, so
	 * each independent read gets its own cursor.
	 */
	public static final class ByteCursor {
		public int position;

		public ByteCursor(int position) {
			this.position = position;
		}
	}

	/**
	 * A flag counts as set when every bit of its mask is present in the header's flag field.
	 */
	public enum PageFlags {
		BRANCH(1), LEAF(2), OVERFLOW(4), META(8), DIRTY(16), LEAF2(32), SUBP(64), LOOSE(
				1 << 14), KEEP(1 << 15);

		public int bitMask;

		PageFlags(int bitMask) {
			this.bitMask = bitMask;
		}
	}

	public enum DbFlags {
		REVERSEKEY(0x02), DUPSORT(0x04), INTEGERKEY(0x08), DUPFIXED(0x10), INTEGERDUP(
				0x20), REVERSEDUP(0x40), CREATE(0x40000);

		public int bitMask;

		DbFlags(int bitMask) {
			this.bitMask = bitMask;
		}
	}

	/**
	 * BIGDATA puts the value on overflow pages, SUBDATA makes it a nested-database descriptor, and
	 * DUPDATA without SUBDATA makes it a nested page.
	 */
	public enum NodeFlags {
		BIGDATA(0x01), SUBDATA(0x02), DUPDATA(0x04);

		public int bitMask;

		NodeFlags(int bitMask) {
			this.bitMask = bitMask;
		}
	}

	/**
	 * Common shape of parsed nodes, where size is the length of the key held in data.
	 */
	public abstract class Node {
		public int size;
		// Key bytes of the node
		public byte[] data;
	}

	/**
	 * Node of a branch page: a key plus the number of the child page it leads to.
	 */
	public final class BranchNode extends Node {

		public long childPage;

		public BranchNode(final byte[] src, final ByteCursor pos) {

			// All four fields are read with alignment, and the key bytes follow right at the
			// cursor.
			long[] widths = readFields(src, pos, ONE_BYTE_WIDTHS, null);

			// child page number is split into a low and a high part
			long lowerNodeBits = (int) widths[0];
			long upperNodeBits = (int) widths[1];

			// The low part is taken whole and the high part shifted by 16 bits, so low 5 and high
			// 2 give 5 + 131072 = 131077.
			childPage = lowerNodeBits + (upperNodeBits << 16);

			// The third field is skipped, and the fourth gives the key length.
			size = (int) widths[3];

			data = new byte[size];
			System.arraycopy(src, pos.position, data, 0, size);
			pos.position += size;
		}
	}

	/**
	 * Node of a leaf page: the key, the node flags, and exactly one value form chosen by those
	 * flags.
	 */
	public final class LeafNode extends Node {

		public long overflowPage = 0L;
		public byte[] inlineValue = null;
		// nested page (DUPDATA)
		public Page subPage;
		// nested database (SUBDATA)
		public DbInfo subDb;
		public EnumSet<NodeFlags> nodeFlags;
		/**
		 * Read from the first two fields but used together as a single length through totalSize.
		 */
		public int keySize, valueSize;
		public int totalSize;
		
		public LeafNode(final byte[] src, final ByteCursor pos) {

			long[] widths = readFields(src, pos, ONE_BYTE_WIDTHS, null);

			keySize = (int) widths[0];
			valueSize = (int) widths[1];
			int flag = (int) widths[2];

			nodeFlags = EnumSet.noneOf(NodeFlags.class);
			for (NodeFlags f : NodeFlags.values()) {
				if ((flag & f.bitMask) == f.bitMask) {
					nodeFlags.add(f);
				}
			}

			size = (int) widths[3];

			data = new byte[size];
			System.arraycopy(src, pos.position, data, 0, size);
			pos.position += size;

			// The two fields form one length, low part first: keySize 10 and valueSize 1 give 10 +
			// 65536 = 65546 bytes.
			totalSize = keySize + (valueSize << 16);

			// If both bigData and subData flags are present, subData flag is
			// ignored
			if (nodeFlags.contains(NodeFlags.BIGDATA)) {
				// Only the overflow page number follows the key, read without alignment so it
				// starts directly after the key bytes.
				overflowPage = readFieldsAligned(src, pos, TWO_WIDTH,
						THREE_WIDTH, false)[0];
			} else {
				// This local array holds the value and shadows the key field, which keeps the key.
				byte[] data = new byte[totalSize];
				System.arraycopy(src, pos.position, data, 0, totalSize);
				pos.position += totalSize;

				// SUBDATA is tested first, so SUBDATA with DUPDATA still yields a DbInfo; a nested
				// Page is built only for DUPDATA without SUBDATA, and no DUPDATA means an inline
				// value.
				if (nodeFlags.contains(NodeFlags.SUBDATA)) {
					this.subDb = new DbInfo(data, new ByteCursor(0));
				} else if (nodeFlags.contains(NodeFlags.SUBDATA)
						|| !nodeFlags.contains(NodeFlags.DUPDATA)) {
					this.inlineValue = data;
				} else {
					// The value bytes are parsed as a full page starting at their own offset 0.
					this.subPage = new Page(data, new ByteCursor(0));
				}
			}
		}
	}

	/**
	 * Descriptor of one database tree, of whose fields only entryCount and rootPage are kept.
	 */
	public final class DbInfo {

		public long entryCount;
		public long rootPage; // root tree page

		public DbInfo(final byte[] src, final ByteCursor pos) {
			// Consumes the whole record from the shared cursor, which MetaPage relies on to find
			// the next DbInfo right after this one.
			long[] widths = readFields(src, pos, DB_INFO_BYTE_WIDTHS,
					new int[] { 2, 1, 1, 3, 3, 3, 3, 3 });

			long dbpad = widths[0];
			int dbFlagsBits = (int) widths[1];
			EnumSet<DbFlags> dbFlags = EnumSet.noneOf(DbFlags.class);
			for (DbFlags f : DbFlags.values()) {
				if ((dbFlagsBits & f.bitMask) == f.bitMask) {
					dbFlags.add(f);
				}
			}
			long depth = widths[2];
			long branchPages = widths[3];
			long leafPages = widths[4];
			long overflowPages = widths[5];
			this.entryCount = widths[6];
			this.rootPage = widths[7];
		}
	}

	/**
	 * Meta record that follows the page header of a meta page.
	 */
	public final class MetaPage {

		public long magic;
		public long version;
		public DbInfo mainDb;
		public long lastTxnId; // last processed transacton id

		public MetaPage(final byte[] src) {
			ByteCursor pos = new ByteCursor(0);
			// A fresh cursor is placed just past the header instead of continuing from the cursor
			// PageHeader used.
			pos.position += pageHeaderSize;

			long widths[] = readFields(src, pos, META_PAGE_BYTE_WIDTHS,
					new int[] { 2, 2, 3, 3 });

			this.magic = widths[0];

			this.version = widths[1];

			long lowerBound = widths[2];
			long minKey = widths[3];

			// free-page database, parsed and skipped
			new DbInfo(src, pos);
			// The main tree descriptor is the second of the two DbInfo records.
			this.mainDb = new DbInfo(src, pos);

			widths = readFields(src, pos, TWO_BYTE_WIDTHS, new int[] { 3, 3 });

			long lastPageNum = widths[0];

			// The second of the two trailing fields, which dump compares between the two meta
			// pages.
			this.lastTxnId = widths[1];
		}
	}

	/**
	 * Node positions read as consecutive fields, each an offset from the start of the page buffer.
	 */
	public final class PageOffsets {

		public int[] offsets;

		public PageOffsets(final byte[] src, final int offsetsCount,
				final ByteCursor pos) {
			offsets = new int[offsetsCount];
			for (int i = 0; i < offsetsCount; i++) {
				long widths[] = readFields(src, pos, SINGLE_WIDTH, null);
				offsets[i] = (int) widths[0];
			}
		}
	}

	/**
	 * Decodes page number, padding and flag bits, then either one field for OVERFLOW pages or a
	 * lower and upper bound for others; only lowerBound is kept, and Page uses it to count nodes.
	 */
	public final class PageHeader {

		public EnumSet<PageFlags> flags;
		public int lowerBound;

		public PageHeader(final byte[] src, final ByteCursor pos) {
			long[] widths = readFields(src, pos, PAGE_HEADER_BYTE_WIDTHS,
					new int[] { 3, 4, 1 });
			long pageno = widths[0];
			long pad = widths[1];
			int flagsBits = (int) widths[2];

			flags = EnumSet.noneOf(PageFlags.class);
			for (PageFlags f : PageFlags.values()) {
				if ((flagsBits & f.bitMask) == f.bitMask) {
					flags.add(f);
				}
			}

			// Overflow pages carry no bounds here, so lowerBound stays 0 for them.
			if (flags.contains(PageFlags.OVERFLOW)) {
				long pages = readFields(src, pos, TWO_WIDTH, null)[0];
			} else {
				long[] lu = readFields(src, pos, new int[] { 1, 1 }, null);
				lowerBound = (int) lu[0];
				long upperBound = lu[1];
			}
		}
	}

	/**
	 * One parsed page, where nodes stays null for meta and overflow pages.
	 */
	public final class Page {

		public PageHeader header;

		// either meta or nodes are added, not both
		public MetaPage meta = null;

		// nodes can be leaf or branch nodes
		public Node nodes[] = null;

		/**
		 * src must hold the whole page, because node offsets are counted from its start.
		 */
		public Page(final byte[] src, final ByteCursor pos) {
			this.header = new PageHeader(src, pos);

			// LEAF2 pages are not parsed as leaf pages
			final boolean leafPage = header.flags.contains(PageFlags.LEAF)
					&& !header.flags.contains(PageFlags.LEAF2);

			// META is tested first, so a page that also carries LEAF or BRANCH is parsed only as
			// meta.
			if (header.flags.contains(PageFlags.META)) {
				this.meta = new MetaPage(src);
			} else if (!leafPage && header.flags.contains(PageFlags.OVERFLOW)) {
				return;
				
			} else if (leafPage || header.flags.contains(PageFlags.BRANCH)) {
				// Each node has one offset entry between the header and lowerBound: lowerBound 20
				// with a 12-byte header gives (20 - 12) / 2 = 4 nodes.
				int numNodes = (header.lowerBound - pageHeaderSize) / 2;

				// node offsets follow the page header
				PageOffsets offsets = new PageOffsets(src, numNodes,
						new ByteCursor(0 + pageHeaderSize));

				if (leafPage) {
					// The array type follows the page type, and emitEntries later casts the nodes
					// of branch pages to BranchNode.
					this.nodes = new LeafNode[numNodes];
				} else {
					this.nodes = new BranchNode[numNodes];
				}
				for (int i = 0; i < offsets.offsets.length; i++) {
					final int baseOffset = 0;
					if (leafPage) {
						this.nodes[i] = new LeafNode(src, new ByteCursor(
								baseOffset + offsets.offsets[i]));
					} else {
						this.nodes[i] = new BranchNode(src, new ByteCursor(
								baseOffset + offsets.offsets[i]));
					}
				}
			} else {
				// Reached by pages with none of META, OVERFLOW, LEAF and BRANCH, and by LEAF2
				// pages that are neither branch nor overflow pages.
				throw new IllegalStateException("Unsupported page type: "
						+ header.flags);
			}
		}
	}

	public final static long MAGIC = 3203383518L; // 0xBEEFC0DE
	public final static long VERSION_MAJOR = 99;

	public final static long VERSION_MINOR = 1;

	/**
	 * dump compares the main tree's root page against this value.
	 */
	public final long maxValue;

	/**
	 * Bytes taken by the page header: node offsets, meta records and overflow data all start this
	 * far into a page.
	 */
	public int pageHeaderSize;

	public PageFormat() {
		// value of an all-ones field, marks an empty root page
		this.maxValue = readFields(
				new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff,
						(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
						(byte) 0xff }, new ByteCursor(0), TWO_WIDTH,
				THREE_WIDTH)[0];

		this.pageHeaderSize = 12;

	}

	/**
	 * Width codes per field, sized by MiscHelpers.fieldByteSize; their order must match the
	 * on-disk field order.
	 */
	final static int[] DB_INFO_BYTE_WIDTHS = { 2, 1, 1, 2, 2, 2, 2, 2 };

	final static int[] META_PAGE_BYTE_WIDTHS = { 2, 2, 2, 2 };
	final static int[] TWO_BYTE_WIDTHS = { 2, 2 };

	final static int[] PAGE_HEADER_BYTE_WIDTHS = { 2, 4, 1 };

	public static final int[] ONE_BYTE_WIDTHS = { 1, 1, 1, 1 };
	public static final int[] SINGLE_WIDTH = { 1 };
	public static final int[] TWO_WIDTH = { 2 };
	public static final int[] THREE_WIDTH = { 3 };

	/**
	 * Reads one little-endian unsigned field per width code. Width code 4
	 * yields 0. If paddingNeeded is set, the cursor is aligned before each
	 * field.
	 */
	public final long[] readFieldsAligned(final byte[] src, final ByteCursor pos,
			final int[] fixedSizes, final int[] variableSizes,
			boolean paddingNeeded) {

		// One result per width code, in the same order.
		long[] result = new long[fixedSizes.length];

		for (int i = 0; i < result.length; i++) {
			if (paddingNeeded) {
				// The alignment is the field's bit width capped at 32, in bytes, and the mask step
				// needs it to be a power of two: with alignment 4 and cursor 6, 6 & 3 = 2, so 2
				// bytes are skipped to reach 8.
				final int alignment = Math.min(32,
						MiscHelpers.fieldBitWidth(fixedSizes[i])) / 8;
				final int alignmentMask = alignment - 1;

				int addresedCursorBits = pos.position & alignmentMask;
				int cursorPadding = addresedCursorBits == 0 ? 0
						: (alignment - addresedCursorBits);
				pos.position += cursorPadding;
			}

			// Width code 4 still consumes its bytes without decoding them.
			if (fixedSizes[i] == 4) {
				result[i] = 0;
			} else {

				final byte[] buffer = src;

				long idex = 0;

				int len = MiscHelpers.fieldByteSize(fixedSizes[i]);
				// Bytes are read from the highest address down, multiplying by 256 between steps,
				// so bytes 0x34 0x12 give 0x12 * 256 + 0x34 = 0x1234.
				while (--len >= 0) {
					int chunk = buffer[pos.position + len];
					// Java bytes are signed, so negative values are shifted back into 0 to 255.
					if (chunk < 0)
						chunk += 256;
					idex += chunk;

					if (len > 0) {
						idex *= 256;
					}
				}

				result[i] = idex;
			}
			// The cursor moves past the field's full size, so the next field starts right after it
			// plus any alignment.
			pos.position += MiscHelpers.fieldByteSize(fixedSizes[i]);
		}

		return result;

	}

	/**
	 * Reads with alignment before every field, the layout all records use except the overflow page
	 * number and maxValue.
	 */
	public final long[] readFields(final byte[] src, final ByteCursor pos,
			final int[] fixedSizes, final int[] variableSizes) {
		return readFieldsAligned(src, pos, fixedSizes, variableSizes, true);
	}
}
