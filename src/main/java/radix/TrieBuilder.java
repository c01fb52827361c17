/*
 * Builds an in-memory radix trie over byte keys, each key carrying a nibble, by walking and
 * splitting labelled nodes held in a Trie. add starts insert at the root, and insert recurses down
 * child links keyed by the next byte, attaching a leaf for an unmatched tail, splitting a label
 * where the key diverges or ends inside it, or marking a node as a key end. insertions and nodes
 * count keys added and nodes created beyond the root.
 */
package radix;

public final class TrieBuilder {
    public Trie tree;
    public int rootId;
    public long insertions, nodes;

    public TrieBuilder() {
        tree = new Trie();
        rootId = tree.newNode();
        tree.setLeaf(rootId, true);
        insertions = 0;
        nodes = 0;
    }
    
    public TrieBuilder(int dummy) {
        tree = new Trie(false);
        rootId = tree.newNode();
        tree.setLeaf(rootId, true);
        insertions = 0;
        nodes = 0;
    }

    /**
     * Inserts word from position ofs into the subtree at node; nibble is stored on whichever node
     * ends the key.
     */
    public final void insert(byte[] word, int ofs, int node, byte nibble) {

        boolean done = false;
        int i, nofs;

        // each node record is 8 bytes: label offset at +1 (3 bytes), label length at +7 (1 byte)
        i = node * 8;
        int lofs = tree.nodes.getEntry(i + 1, (byte) 3);
        int len = tree.nodes.getEntry(i + 7, (byte) 1);

        // length of the common prefix of the remaining word and the node label
        for (i = 0; i < word.length - ofs; i++) {
            if (i >= len || word[ofs + i] != tree.strings.data[lofs + i]) {
                break;
            }
        }

        // Descends or attaches when nothing matched or the whole label matched with word left
        // over; the root always takes this path.
        if (node == rootId || i == 0 || (i < word.length - ofs && i >= tree.getSize(node))) {
            if (!tree.isLeaf(node)) {
                int newofs = ofs + i;
                int child = tree.getChild(node, word[newofs]);
                if (child > 0) {
                    insert(word, newofs, child, nibble);
                    done = true;
                }
            }
            if (done) {
                return;
            }
            // attaching brand-new (leaf) node
            int leaf = tree.newNode();
            nodes++;
            nofs = ofs + i;
            tree.setString(word, leaf, nofs);
            tree.setEnd(leaf, true);
            tree.setNibble(leaf, nibble);
            tree.setLeaf(leaf, true);
            // The new leaf is keyed by the first byte of its label, the same byte getChild looks
            // up.
            tree.setChild(node, leaf, word[nofs]);
            tree.setLeaf(node, false);
            return;
        }

        // A key ending exactly at the label's end only marks the node; a repeated key is reported
        // and its nibble replaced.
        if (i == word.length - ofs && i == tree.getSize(node)) {
            if (tree.isEnd(node)) {
                System.out.format("Duplicate key: %s%n", new Object[]{new String(word)});
            } else {
                tree.setEnd(node, true);
            }
            tree.setNibble(node, nibble);
            return;
        }

        // the matching prefix ends inside this node's label: split the node.
        if (i > 0 && i < tree.getSize(node)) {
            // The new node, that gets the remains of the label.
            int child = tree.newNode(), tmpid;
            nodes++;
            // child takes the label from i on and is keyed under node by the returned byte; it
            // inherits node's end flag, nibble, children and leaf flag, leaving node a bare
            // branch.
            byte b = tree.splitNode(node, node, child, i);
            tree.setEnd(child, tree.isEnd(node));
            tree.setNibble(child, tree.getNibble(node));
            tree.moveChildren(child, node);
            tree.setLeaf(child, tree.isLeaf(node));
            tree.setEnd(node, false);
            tree.setChild(node, child, b);
            tree.setLeaf(node, false);

            // If word goes on past the split, its rest becomes a second leaf; otherwise node
            // itself ends the key.
            if (i < word.length - ofs) {
                tmpid = tree.newNode();
                nodes++;
                nofs = i + ofs;
                tree.setString(word, tmpid, nofs);
                tree.setEnd(tmpid, true);
                tree.setNibble(tmpid, nibble);
                tree.setLeaf(tmpid, true);
                tree.setChild(node, tmpid, word[nofs]);
                return;
            }
            tree.setNibble(node, nibble);
            tree.setEnd(node, true);
            return;
        } else {
            // Otherwise node's children, end flag, nibble and leaf flag move to a new node that,
            // after splitNode at i, hangs under node by the returned byte, and node ends the key
            // with the new nibble.
            int tmpid;
            tmpid = tree.newNode();
            nodes++;

            tree.moveChildren(tmpid, node);
            tree.setEnd(tmpid, tree.isEnd(node));
            tree.setNibble(tmpid, tree.getNibble(node));
            tree.setLeaf(tmpid, tree.isLeaf(node));

            byte b = tree.splitNode(node, node, tmpid, i);
            tree.setEnd(node, true);
            tree.setNibble(node, nibble);
            tree.setChild(node, tmpid, b);
        }
        tree.setLeaf(node, false);
    }

    public final void add(byte[] key, byte value) {
        insert(key, 0, rootId, value);
        insertions++;
    }
}
