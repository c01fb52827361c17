/*
 * Walks the page tree of a database file and hands its key/value pairs to an EntryConsumer in
 * batches. dump picks a meta page and finds the main tree's root. It then either walks the whole
 * tree through emitEntries, or indexes top-level keys with indexPages and walks one nested
 * database through emitSubTree. emitEntries recurses from branch pages down to leaf pages and
 * decides for each leaf node whether its value is inline, on overflow pages, in a nested page or
 * in a nested database. All reads go through readPage and readRaw, which share one lazily opened
 * file handle and one PageFormat for parsing.
 */
package norneno;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Reads pages of a database file and emits its key/value entries.
 */
public final class PageDumper {

	/**
	 * One emitted entry: key holds the node's key bytes, and value is null when emitEntries finds
	 * no value form it handles for the node.
	 */
	public static final class KeyValue {
		public byte[] key;
		public byte[] value;

		public KeyValue(byte[] key, byte[] value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Batches can be immutable singleton lists, so receivers must not modify them.
	 */
	public interface EntryConsumer {
		void accept(List<KeyValue> keyValues);
	}

	/**
	 * Opened by readRaw on first use and reused for every later read.
	 */
	public RandomAccessFile file = null;

	public String path;

	/**
	 * Parses raw page bytes; its pageHeaderSize also sets where overflow data starts.
	 */
	public PageFormat format;

	/**
	 * Walks the subtree under page depth-first in node order and returns false as soon as a child
	 * or nested database reports an incomplete walk. Branch pages only recurse; leaf pages emit
	 * one batch per node. A non-branch page without the LEAF flag throws IllegalStateException.
	 */
	public final boolean emitEntries(final PageFormat.Page page,
			final EntryConsumer bodyResults)
			throws IOException {

		if (page.header.flags.contains(PageFormat.PageFlags.BRANCH)) {
			for (int i = 0; i < page.nodes.length; i++) {
				PageFormat.BranchNode node = (PageFormat.BranchNode) page.nodes[i];
				// Narrowed to int because readPage takes an int.
				int childPage = (int) node.childPage;
				final PageFormat.Page p = readPage(childPage);
				final boolean ret = emitEntries(p, bodyResults);
				if (!ret) {
					return false;
				}
			}
			return true;
		}

		if (!page.header.flags.contains(PageFormat.PageFlags.LEAF)) {
			throw new IllegalStateException("leafContent: Page should be leaf");
		}

		for (int i = 0; i < page.nodes.length; i++) {
			final List<KeyValue> ret;
			// Case 1: the value is inline or on overflow pages, and either way exactly one pair is
			// produced.
			if (page.nodes[i] instanceof PageFormat.LeafNode
					&& (((PageFormat.LeafNode) page.nodes[i]).inlineValue != null
					|| ((PageFormat.LeafNode) page.nodes[i]).nodeFlags.contains(PageFormat.NodeFlags.BIGDATA))) {
				if (!(page.nodes[i] instanceof PageFormat.LeafNode))
					throw new IllegalStateException(
							"leafValue: Node should be leaf node");

				PageFormat.LeafNode leafValue = (PageFormat.LeafNode) page.nodes[i];

				byte[] buf;

				if (leafValue.nodeFlags.contains(PageFormat.NodeFlags.BIGDATA)) {
					try {
						// Overflow data starts after the header of the overflow page, so for
						// overflowPage 3 the read begins 3 * 4096 + 12 = 12300 bytes into the file
						// and takes totalSize bytes.
						buf = readRaw(
								leafValue.overflowPage
										* 0x1000 /* pageSize */
										+ format.pageHeaderSize,
								leafValue.totalSize);
					} catch (IOException e) {
						e.printStackTrace();
						throw new IOException(
								"leaveValue: Error reading overflow page "
										+ leafValue.overflowPage, e);
					}
				} else {
					buf = leafValue.inlineValue;
					if (buf == null)
						throw new IllegalStateException("Leaf node value is null: flag = " + leafValue.nodeFlags);
				}

				ret = Collections.singletonList(new KeyValue(page.nodes[i].data, buf));
				bodyResults.accept(ret);
			} else if (isSubPageNode(page.nodes[i])) {
				if (!isSubPageNode(page.nodes[i]))
					throw new IllegalStateException(
							"leafValue: Node should be pointing to sub page");
				final PageFormat.LeafNode leafNode = (PageFormat.LeafNode) page.nodes[i];
				final ArrayList<KeyValue> leafResults = new ArrayList<KeyValue>();
				emitEntries(leafNode.subPage, new ListSink(leafResults));
				// the values are stored as keys of the sub-page
				final byte[][] values = new byte[leafResults.size()][];
				for (int j = 0; j < leafResults.size(); j++)
					values[j] = leafResults.get(j).key;

				final ArrayList<KeyValue> bodyItems = new ArrayList<KeyValue>();
				for (final byte[] val : values) {
					bodyItems.add(new KeyValue(page.nodes[i].data, val));
				}
				// All values of the key reach the consumer as one batch.
				bodyResults.accept(bodyItems);
			} else if (page.nodes[i] instanceof PageFormat.LeafNode
					&& ((PageFormat.LeafNode) page.nodes[i]).nodeFlags
							.contains(PageFormat.NodeFlags.DUPDATA)
					&& ((PageFormat.LeafNode) page.nodes[i]).nodeFlags
							.contains(PageFormat.NodeFlags.SUBDATA)) {
				// Case 3: duplicates live in a separate nested database whose root page is read
				// from the file, and KeyedSink pairs each of its keys with this node's key.
				final PageFormat.DbInfo db = ((PageFormat.LeafNode) page.nodes[i]).subDb;
				final ArrayList<KeyValue> bodyItems = new ArrayList<KeyValue>();
				boolean completed = emitSubTree(db, new KeyedSink(bodyItems,
						page.nodes[i]));
				// The batch is delivered before the completion check, so entries gathered by a
				// partial walk still reach the consumer.
				bodyResults.accept(bodyItems);
				if (!completed) {
					return false;
				}
			} else {
				// Any other node, such as one with SUBDATA but not DUPDATA, yields its key with a
				// null value.
				ret = Collections.singletonList(new KeyValue(page.nodes[i].data, null));
				bodyResults.accept(ret);
			}
		}
		return true;

	}

	/**
	 * Fills pageIndex with the key of every leaf node that has no inline value, mapped to its
	 * nested-database descriptor, walking branch pages the same way emitEntries does.
	 */
	public final void indexPages(final PageFormat.Page page,
			HashMap<String, PageFormat.DbInfo> pageIndex)
			throws IOException {

		if (page.header.flags.contains(PageFormat.PageFlags.BRANCH)) {
			for (int i = 0; i < page.nodes.length; i++) {
				PageFormat.BranchNode node = (PageFormat.BranchNode) page.nodes[i];
				int childPage = (int) node.childPage;
				final PageFormat.Page p = readPage(childPage);
				indexPages(p, pageIndex);
			}
			return;
		}

		if (!page.header.flags.contains(PageFormat.PageFlags.LEAF)) {
			throw new IllegalStateException("leafContent: Page should be leaf");
		}

		for (int i = 0; i < page.nodes.length; i++) {
			if (!(page.nodes[i] instanceof PageFormat.LeafNode
					&& ((PageFormat.LeafNode) page.nodes[i]).inlineValue != null)) {

				// For BIGDATA or DUPDATA-only nodes subDb is null, so the key is stored with a
				// null value, which dump treats like an absent key.
				final PageFormat.DbInfo db = ((PageFormat.LeafNode) page.nodes[i]).subDb;
				// Keys are decoded with the platform default charset, and a later node with the
				// same text key replaces an earlier one.
				String key = new String(page.nodes[i].data);
				pageIndex.put(key, db);
			}
		}

	}

	/**
	 * Prints an error and returns without emitting anything when the meta pages cannot be read or
	 * fail the magic or version check. With a null matchKey every entry of the main tree is
	 * emitted; otherwise only the entries of the nested database stored under that key are
	 * emitted.
	 */
	public final void dump(final String matchKey,
			final EntryConsumer consumer)
			throws IOException {

		PageFormat.Page intendedMeta = readPage(0);

		if (intendedMeta.meta == null) {
			System.out.println("Error: Could not read page 0");
			intendedMeta = null;
		} else {
			// Both meta pages must parse: if page 1 does not, the dump stops even though page 0
			// was valid.
			PageFormat.Page meta1 = readPage(1);

			if (meta1.meta != null) {
				// On equal transaction ids page 1 wins, so ids 7 and 7 pick page 1, while 8 on
				// page 0 and 7 on page 1 keep page 0.
				if (meta1.meta.lastTxnId >= intendedMeta.meta.lastTxnId) {
					intendedMeta = meta1; // pick most recent
				}

				// Magic and version are checked only on the selected page.
				if (intendedMeta.meta.magic != PageFormat.MAGIC) {
					System.out
							.println("Error: Magic number mismatch, expect "
									+ PageFormat.MAGIC + " got "
									+ intendedMeta.meta.magic);
					intendedMeta = null;
				} else if (intendedMeta.meta.version != PageFormat.VERSION_MINOR
						&& intendedMeta.meta.version != PageFormat.VERSION_MAJOR) {
					System.out.println("Error: Version number mismatch, got "
							+ intendedMeta.meta.version);
					intendedMeta = null;
				}
			} else {
				System.out.println("Error: Could not read page 1");
				intendedMeta = null;
			}
		}

		if (intendedMeta == null)
			return;

		long rootPageNum = intendedMeta.meta.mainDb.rootPage;
		// An all-ones root page number marks an empty tree, so nothing is emitted.
		if (rootPageNum == format.maxValue)
			return; // empty db
		if (rootPageNum < 0)
			throw new IllegalStateException("dump: rootPageNum should be >= 0");

		PageFormat.Page rootPage = readPage((int) rootPageNum);

		if (matchKey != null) {
			// full scan to map keys to their nested databases
			HashMap<String, PageFormat.DbInfo> pageIndex = new HashMap<>();
			indexPages(rootPage, pageIndex);
			// Lookup is an exact text match, and an unknown key or one without a nested database
			// emits nothing.
			PageFormat.DbInfo rootChecker = pageIndex.get(matchKey);

			if (rootChecker != null) {
				emitSubTree(rootChecker, consumer);
			}
		} else {
			emitEntries(rootPage, consumer);
		}
	}

	/**
	 * Walks one nested database and returns the result of emitEntries; a database with zero
	 * entries returns true without reading any page.
	 */
	public final boolean emitSubTree(final PageFormat.DbInfo db,
			final EntryConsumer bodyResults)
			throws IOException {

		long subPageNum = db.rootPage;

		boolean ret = true;

		if (db.entryCount != 0) {
			if (subPageNum < 0)
				throw new IllegalStateException(
						"dump: subPageNum should be >= 0");

			final PageFormat.Page subPage = readPage((int) subPageNum);

			ret = emitEntries(subPage, bodyResults);
		}

		return ret;

	}

	/**
	 * Reads page n as a fixed 4096-byte block at offset n * 4096 and parses it. The product is
	 * computed as a long, so n = 600000 gives offset 2457600000 instead of overflowing int.
	 */
	public final PageFormat.Page readPage(final int n) throws IOException {
		try {
			if (n < 0)
				throw new IllegalArgumentException(
						"getPage: n should be >= 0");

			byte[] page = readRaw((long) n * 0x1000 /* pageSize */, 0x1000 /* pageSize */);
			// Parsing starts at byte 0 of the block, where the page header sits.
			return format.new Page(page, new PageFormat.ByteCursor(0));
		} catch (IOException e) {
			// The failure is printed with the path and then rethrown wrapped, so callers still see
			// it.
			System.out.println("Error reading / parsing file " + path);
			e.printStackTrace();
			throw new IOException("getPage: Error reading / parsing file "
					+ path, e);
		}
	}

	/**
	 * The file is not opened here; readRaw opens it on the first read.
	 */
	public PageDumper(String path) {
		this.path = path;
		this.format = new PageFormat();
	}

	/**
	 * Tells whether the node is a leaf node whose duplicate values are held
	 * in a nested page.
	 */
	public static boolean isSubPageNode(final PageFormat.Node node) {
		if (!(node instanceof PageFormat.LeafNode))
			return false;
		PageFormat.LeafNode leafValue = (PageFormat.LeafNode) node;
		return leafValue.nodeFlags.contains(PageFormat.NodeFlags.DUPDATA)
				&& !leafValue.nodeFlags.contains(PageFormat.NodeFlags.SUBDATA);
	}

	/**
	 * Reads len bytes at the absolute offset at, and both must be non-negative. The shared handle
	 * is positioned by seek on every call, so calls never rely on where an earlier read left it.
	 */
	public final byte[] readRaw(final long at, final int len)
			throws IOException {
		if (at < 0)
			throw new IllegalArgumentException(
					"getRawData: offset should be >= 0");
		if (len < 0)
			throw new IllegalArgumentException(
					"getRawData: size should be >= 0");

		// Opened read-only on first use, and later calls reuse the same handle.
		if (file == null) {
			file = new RandomAccessFile(path, "r");
		}
		final byte[] ret = new byte[len];
		file.seek(at);
		file.read(ret);
		return ret;
	}

}
