/*
 * Reads and rewrites a digit-keyed radix trie stored as a packed nibble array, where keys and
 * values are runs of decimal digits held four bits each. loadBuffers reads a headered file into up
 * to five instances. search decodes one node at a word address, either matching a key against it
 * or listing all of its edges, and find chains search calls from a root match down to the edge
 * that ends the key. collectAll and traverse walk every node depth first, rebuild each key in a
 * shared GrowableBytes, and write the nibble each ByteProvider call returns back into that key's
 * slot in place. decodeNibbles and readNibbles share the output scratch buffer and lookupCount, so
 * decodeNibbles must start each value before readNibbles continues it.
 */
package radix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import logging.Logger;
import logging.LoggerFactory;

public final class TrieBuffer implements Storable {

    /**
     * Result of decoding one node: prefix holds its label digits as ASCII, found is set when a
     * looked-up key ends exactly at this node, and children holds one edge per present digit when
     * listing or the single edge taken when looking up.
     */
    public static final class Match {

        public byte[] prefix;
        public boolean found;
        public Edge[] children;
    }

    /**
     * One digit leaving a node. address is where the child node starts when hasChildren is set;
     * for pointer and value edges, slot is the stored nibble and pointer, index and offset locate
     * that nibble so writeByte can replace it; value holds the digits stored inline after the
     * symbol.
     */
    public static final class Edge {

        public char symbol;
        public byte value[];
        public boolean hasChildren, isPointer, matched;
        public int slot, address, index, offset;
        public BitPointer pointer;
    }

    /**
     * Called with the key rebuilt so far and that key's current slot nibble; any result other than
     * -1 has its low four bits written back into the slot.
     */
    public interface ByteProvider {

        public int provide(GrowableBytes word, int slot);
    }
    public static final Logger log = LoggerFactory.getLogger("RadixBufReader");
    public static final byte[] emptyBytes = new byte[0];

    /**
     * Addressed in 4-bit nibbles, high nibble of each byte first, and grouped into 12-bit words of
     * three nibbles, so word w starts at nibble 3*w.
     */
    public byte[] buffer = null;
    /**
     * Scratch space shared by decodeNibbles and readNibbles; both return copies of its used part,
     * so earlier results stay valid after the next decode.
     */
    public GrowableBytes output = new GrowableBytes();
    /**
     * Number of readNibbles calls since the last decodeNibbles; from the tenth on, readNibbles
     * returns an empty array, which ends the callers' continuation loops.
     */
    public int lookupCount;

    /**
     * Byte array with a used length that callers may lower directly to drop appended bytes, as
     * traverse does to backtrack.
     */
    public static final class GrowableBytes {

        public byte bytes[] = new byte[50];
        public int length, capacity;

        public GrowableBytes() {
            length = 0;
            capacity = 50;
        }

        // extends length by n.
        public final void extend(int n) {
            // Grows only when the new length would reach capacity, to the new length plus 50;
            // bytes past the old length keep whatever they held, so callers overwrite them.
            if (length + n >= capacity) {
                byte[] tmp;
                capacity = n + 50 + length;
                tmp = new byte[capacity];
                System.arraycopy(bytes, 0, tmp, 0, bytes.length);
                bytes = tmp;
            }
            length += n;
        }

        // copy of the used part.
        public final byte[] toByteArray() {
            byte[] out;
            out = new byte[length];
            System.arraycopy(bytes, 0, out, 0, length);
            return out;
        }

        @Override
        public final String toString() {
            // Decodes with the platform default charset; the bytes stored through this class are
            // ASCII digits.
            return new String(toByteArray());
        }
    }

    /**
     * Locates the per-symbol entries of one node so a slot nibble found while decoding can be read
     * again or replaced later. Unpacked entries are 12-bit words starting offset words after
     * baseOffset; packed entries are 20 bits each, laid out as readPacked expects, running span
     * words from baseOffset and continuing at word tailStart.
     */
    public final class BitPointer {

        public boolean packed, forward;
        public int baseOffset, span, tailStart, offset;

        public BitPointer(boolean packed, boolean forward, int baseOffset, int span, int tailStart, int offset) {
            this.packed = packed;
            this.forward = forward;
            this.baseOffset = baseOffset;
            this.span = span;
            this.tailStart = tailStart;
            this.offset = offset;
        }

        /**
         * Replaces nibble bitOffset (0 is the top, slot nibble) of entry index with the low four
         * bits of byt, using the same position readValue reads; positions at or past span*3
         * nibbles land relative to word tailStart.
         */
        public final void writeByte(int index, int bitOffset, byte byt) {
            // in-place write, no growing.
            if (packed) {
                long split = span * 3;
                // Example: forward, offset 2, index 1, bitOffset 0 gives pos = 2*5 + 3*3 = 19;
                // with span 10 the split is 30, so nibble 19 is counted from baseOffset.
                long pos = (long) ((index + (forward ? 1 : 2)) * 5 + (offset + (forward ? 1 : -1)) * 3) + bitOffset;
                if (pos < split) {
                    writeNibble(baseOffset, pos, byt);
                } else {
                    writeNibble(tailStart, pos - split, byt);
                }
            } else {
                writeNibble(baseOffset + offset + index, bitOffset, byt);
            }
        }

        /**
         * For packed entries, forward puts entry 0 eight nibbles past word offset (a 5-nibble
         * continuation address plus a 3-nibble mask, as in simple nodes) and otherwise seven (a
         * 2-nibble count plus the 5-nibble address).
         */
        public final long readValue(int index) {
            if (packed) {
                return readPacked(baseOffset, span, tailStart, offset + (forward ? 1 : -1), index + (forward ? 1 : 2), 20);
            } else {
                return readBits(0, baseOffset + offset + index, 12);
            }
        }
    }

    /**
     * Continues a value begun by decodeNibbles: appends every nibble of a shift-bit word, top
     * first, as the character '0' plus the nibble, and returns the whole accumulated value when a
     * 15 ends it. Otherwise it returns null to ask for the next word, or an empty array from the
     * tenth call since the decode.
     */
    public final byte[] readNibbles(int shift, long pos) {
        int i;
        int n;

        n = 0;
        lookupCount++;

        while (n < shift) {
            // Example: shift 12, pos 0x12F: n=0 yields 1, n=4 yields 2, n=8 hits 15 and returns
            // what output held followed by "12".
            i = (int) (pos >> shift - n - 4) & 15;
            if (i == 15) {
                return output.toByteArray();
            }
            output.extend(1);
            output.bytes[output.length - 1] = (byte) (i + 48);
            n += 4;
        }

        if (lookupCount >= 10) {
            return emptyBytes;
        }
        return null;
    }

    /**
     * Decodes the node starting at word ofs. With search null it lists every edge; otherwise
     * search is the key remaining at this node, and the result is null when the key is absent, has
     * found set when the key ends here, or holds the single edge for the next digit with value or
     * slot filled when the key ends on that edge.
     */
    public final Match search(int ofs, String search) {
        long[] n = new long[3];
        int[] kind = new int[3];

        int p, dent, len, lensl, skip, pos, chl;
        long children, vals, next, all;
        boolean simple, initleaf, leafvalue, pkd;
        String pf;

        Match m = new Match();

        // header words follow each other while their kind is 3
        p = 0;
        // Example: kinds 3, 3, 1 read three words and stop; a first kind of 0, 1 or 2 reads one
        // word. p ends as the number of words read.
        do {
            // The top two bits of each 12-bit word give its kind and the low ten bits a mask with
            // bit d set for digit d.
            kind[p] = (int) ((n[p] = readBits(0, ofs + p, 12)) >> 10);
        } while (++p < 3 && kind[p - 1] == 3);

        // A first kind below 3 means no prefix, and the kind becomes the entry layout dent; kind 3
        // means a prefix follows the header.
        if (kind[0] != 3) {
            dent = kind[0];
            initleaf = true;
        } else {
            dent = -1;
            initleaf = false;
        }

        children = n[0] & 1023;

        // An empty mask with kind 1 or 2 marks a simple node whose child mask lives in the packed
        // area; kind 2 makes lensl one word longer.
        if (kind[0] == 1 && children == 0) {
            pkd = simple = true;
            leafvalue = false;
        } else if (kind[0] == 2 && children == 0) {
            pkd = simple = true;
            leafvalue = true;
        } else {
            pkd = simple = false;
            leafvalue = false;
        }

        // Reachable only with a first kind of 3; the later words can choose the layout, mark the
        // node packed or say it has no prefix.
        if (p > 1) {
            if (p == 2) {
                if (kind[1] == 1) {
                    dent = (int) (n[1] >> 8 & 3);
                    if (dent == 3) {
                        pkd = true;
                    }
                } else if (kind[1] == 0 || kind[1] == 2) {
                    if (kind[1] == 2) {
                        pkd = true;
                    }
                    initleaf = true;
                }
            }
            if (p == 3 && kind[2] == 2) {
                pkd = true;
            }
            // With no layout chosen, the first mask gives the value digits and the second word's
            // mask the child digits.
            if (dent == -1) {
                next = n[1] & 1023;
                vals = children;
            } else {
                next = 0;
                vals = 0;
            }
        } else {
            next = 0;
            vals = 0;
        }

        if (!initleaf) {
            int last = ofs + p - 1;
            // The prefix starts in the last header word, after its kind nibble; decodeNibbles
            // returns null while it continues into later words.
            byte[] prefix = decodeNibbles(readBits(0, last, 12), 12);
            pos = last + 1;
            // the prefix continues in the following words
            while (prefix == null) {
                prefix = readNibbles(12, readBits(0, pos, 12));
                pos++;
            }
            // p now counts every word consumed, so entries and the packed header begin at ofs + p.
            p = pos - ofs;
            m.prefix = prefix;
            if (search != null) {
                if (search.length() == 0 && prefix.length == 0) {
                    m.found = true;
                    return m;
                } else if (search.length() == 0) {
                    return null;
                }
                // The remaining key must start with the prefix; a key equal to it ends here, and a
                // longer one continues with the digit after the prefix.
                if (!search.startsWith(new String(prefix))) {
                    return null;
                } else if (search.length() == prefix.length) {
                    m.found = true;
                    return m;
                }
                m.found = false;
            }
        } else {
            m.prefix = emptyBytes;
            if (search != null) {
                if (search.length() == 0) {
                    m.found = true;
                    return m;
                }
                m.found = false;
            }
            pos = ofs + p;
        }

        if (!simple) {
            // Layouts 0 and 2 turn the mask into value digits with no children; layouts 1 and 3
            // keep it as child digits.
            if (dent != -1) {
                if (dent != 1 && dent != 3) {
                    vals = children;
                    children = next;
                }
            } else {
                children = next;
            }
            // len is the number of digits present as either child or value, one entry each; for
            // example all = 0b1000000101 gives len 3.
            all = children | vals;
            int bt = 1;
            len = 0;
            for (int sym = 0; sym < 10; ++sym) {
                if ((bt & all) != 0) {
                    len++;
                }
                bt <<= 1;
            }
        } else {
            children = next;
            len = 0;
        }

        if (pkd) {
            if (!simple) {
                // Packed nodes start with an 8-bit count and a 20-bit continuation word address;
                // lensl, the words before the split, is the header words plus one per symbol plus
                // that count, less one for a prefix-free node with no values.
                lensl = p + len + (int) readBits(0, pos, 8);
                if (initleaf && vals == 0) {
                    lensl--;
                }
                skip = (int) readBits(8, pos, 20);
            } else {
                // A simple node holds just the 20-bit continuation address, followed by a 12-bit
                // child mask read through readPacked in place of header masks.
                skip = (int) readBits(0, pos, 20);
                int ens;
                lensl = ens = leafvalue ? p + 3 : p + 2;

                children = readPacked(ofs, ens, skip, p, 1, 12) & 1023;
                len = 0;
                int bt = 1;
                for (int sym = 0; sym < 10; ++sym) {
                    if ((bt & children) != 0) {
                        len++;
                    }
                    bt <<= 1;
                }
            }
        } else {
            // Unpacked nodes are never split, so lensl and skip go unused.
            lensl = -1;
            skip = 0;
        }

        if (search == null) {
            m.children = new Edge[len];
        } else {
            m.children = new Edge[1];
        }

        all = children | vals;

        if (search != null) {
            // charAt stays in range because a key no longer than the prefix has already returned;
            // c is the next digit and pf whatever follows it.
            char c = search.charAt(m.prefix.length);
            pf = search.length() > m.prefix.length + 1 ? search.substring(m.prefix.length + 1) : "";
            long bit = 1 << c - 48;

            Edge e = new Edge();
            m.children[0] = e;
            e.symbol = c;

            if ((bit & children) != 0) {
                e.hasChildren = true;
            } else {
                if ((bit & vals) == 0) {
                    return null;
                }
                e.isPointer = true;
            }

            // position of the symbol among the present symbols
            chl = 0;
            while (bit > 0) {
                bit >>= 1;
                if ((all & bit) != 0) {
                    chl++;
                }
            }
        } else {
            chl = -1;
            pf = null;
        }

        // Layout 0 stores only a slot nibble per digit, three per word, with no values or
        // addresses, so its edges are filled by initChild.
        if (dent == 0) {
            BitPointer mg = new BitPointer(false, false, ofs, 0, 0, p);
            int k = 0;
            if (search != null) {
                if (pf.length() != 0) {
                    // An empty value matches only a key that ends here, hence the early null.
                    return null; // an empty value matches only a key that ends here
                }
                initChild(m, 0, mg, chl);
                return m;
            }
            for (int sym = 0; sym <= 9; sym++) {
                long bit = 1 << sym;
                if ((bit & all) != 0) {
                    Edge e = new Edge();
                    m.children[k] = e;
                    e.symbol = (char) (sym + 48);
                    if ((bit & children) != 0) {
                        e.hasChildren = true;
                    } else if ((bit & vals) != 0) {
                        e.isPointer = true;
                    }
                    initChild(m, k, mg, k);
                    k++;
                }
            }
            return m;
        }

        // Entries are 20 bits when packed, otherwise 12; a child entry holds a 2-bit type above
        // its address, and a value entry holds a slot nibble above its inline digits.
        int bits = pkd ? 20 : 12;
        BitPointer mg = new BitPointer(pkd, simple, ofs, lensl, skip, p);

        if (search != null) {
            long word = mg.readValue(chl);
            Edge e = m.children[0];
            if (e.hasChildren) {
                int shift = bits - 2;
                int type = (int) (word >> shift);
                // Unpacked addresses are relative to the node start and made absolute; packed ones
                // are used as stored.
                int address = e.address = (int) ((1 << shift) - 1L & word);
                if (!pkd) {
                    e.address = address + ofs;
                }
                // Type 0 is a plain child with no slot; other types carry a slot, located by the
                // scan below.
                if (type == 0) {
                    return m;
                }
                m.children[0].isPointer = true;
            } else {
                e.slot = (int) (word >> bits - 4);
                e.pointer = mg;
                e.index = chl;
                e.offset = 0;
                // A last nibble of 14 means the value continues in tail words, so only then is the
                // scan needed.
                if ((word & 15) != 14) {
                    e.value = decodeNibbles(word, bits);
                    if (pf.length() == 0) {
                        if (m.children[0].value.length == 0) {
                            return m;
                        }
                    } else if (pf.equals(new String(m.children[0].value))) {
                        return m;
                    }
                    return null;
                }
            }
        }

        // tail walks the words after the len entries: first the value continuations in digit
        // order, then the slot nibbles of type-2 children packed perWord to a word, so every
        // earlier continuation must be passed before those slots can be located.
        int tail = len;
        int sym = 0;
        int pointers = 0;
        int bt = 1;
        int ens = -1;
        for (int k = 0; k < len; k++) {
            // Skips digits absent from all so that sym and bt name the digit of entry k.
            while (sym < 10 && (bt & all) == 0) {
                bt <<= 1;
                sym++;
            }
            long word = mg.readValue(k);
            if (search == null) {
                m.children[k] = new Edge();
                m.children[k].symbol = (char) (sym + 48);
            }
            long bit = bt;
            if ((bit & children) != 0) {
                if (search == null) {
                    Edge e = m.children[k];
                    e.hasChildren = true;
                    int address = e.address = (int) ((1 << bits - 2) - 1L & word);
                    if (!pkd) {
                        e.address = address + ofs;
                    }
                }
                // Each type-2 child gets the next free slot nibble; pointers numbers them in
                // order, and the final word is fixed once tail is known.
                if ((int) (word >> bits - 2) == 2) {
                    if (search == null) {
                        Edge e = m.children[k];
                        e.isPointer = true;
                        int perWord = bits / 4;
                        e.pointer = mg;
                        e.index = pointers / perWord;
                        e.offset = pointers % perWord;
                    } else if (k == chl) {
                        ens = pointers;
                    }
                    pointers++;
                }
            } else if ((bit & vals) != 0) {
                if (search == null) {
                    Edge e = m.children[k];
                    e.isPointer = true;
                    e.slot = (int) (word >> bits - 4);
                    e.pointer = mg;
                    e.index = k;
                    e.offset = 0;
                    if ((word & 15) != 14) {
                        e.value = decodeNibbles(word, bits);
                    }
                }
                if ((word & 15) == 14) {
                    byte[] bs = decodeNibbles(word, bits);
                    // the value continues in the tail words
                    while (bs == null) {
                        // Each continuation word is read at full entry width, since readNibbles
                        // consumes every nibble.
                        bs = readNibbles(bits, mg.readValue(tail));
                        tail++;
                    }
                    if (search != null) {
                        if (k == chl) {
                            m.children[0].value = bs;
                            if (pf.length() == 0) {
                                if (m.children[0].value.length == 0) {
                                    return m;
                                }
                            } else if (pf.equals(new String(m.children[0].value))) {
                                return m;
                            }
                            return null;
                        }
                    } else {
                        m.children[k].value = bs;
                    }
                }
            }
            bt <<= 1;
            sym++;
        }

        // Example: 12-bit entries, tail 6, ens 4: word 6 + 4/3 = 7, nibble 4 % 3 = 1, shifted
        // right by 12 - 4 - 4 = 4.
        if (ens >= 0) {
            int perWord = bits / 4;
            int index = tail + ens / perWord;
            int nibble = ens % perWord;
            long slot = mg.readValue(index) >> bits - 4 - nibble * 4 & 15;
            Edge e = m.children[0];
            e.slot = (int) slot;
            e.pointer = mg;
            e.index = index;
            e.offset = nibble;
            return m;
        }

        if (search == null) {
            for (int i = 0; i < len; ++i) {
                Edge e = m.children[i];
                if (e.isPointer && e.hasChildren) {
                    // index held the word within the slot area; adding tail turns it into the
                    // entry index that readValue and writeByte expect.
                    long word = mg.readValue(e.index += tail);
                    long slot = word >> bits - 4 - m.children[i].offset * 4 & 15;
                    m.children[i].slot = (int) slot;
                }
            }
        }

        if (search == null) {
            return m;
        }

        // A lookup gets here only when the child's type is 1 or 3.
        return null;
    }

    @Override
    public final int length() {
        // Size in bytes, two nibbles each.
        return buffer.length;
    }

    /**
     * Reads bits/4 nibbles starting at nibble baseOffset*5 + offset*3 of a region running
     * splitStart words from word dataStart and continuing at word topStart, so one entry may
     * straddle the split. Example: splitStart 4 gives top 12, and nibble 13 is read as nibble 1
     * from topStart.
     */
    public final long readPacked(int dataStart, int splitStart, int topStart, int offset, int baseOffset, int bits) {
        long top, splitOfs, pos, bits2;
        int i;

        top = splitStart * 3;
        splitOfs = baseOffset * 5 + offset * 3;
        bits2 = 0;
        for (i = 0; i < bits / 4; i++) {
            bits2 <<= 4;
            pos = i + splitOfs;
            if (pos < top) {
                bits2 |= (int) readBits(pos * 4, dataStart, 4);
            } else {
                bits2 |= (int) readBits((pos - top) * 4, topStart, 4);
            }
        }
        return bits2;
    }

    /**
     * Returns bits/4 nibbles starting offsetb bits (truncated to whole nibbles) into word offset.
     * Example: offset 1, offsetb 0, bits 12 starts at nibble 3, the low half of byte 1, then both
     * halves of byte 2.
     */
    public final long readBits(long offsetb, int offset, int bits) {
        int i;
        long pos, pos2, r;

        pos = offsetb / 4 + offset * 3;
        i = 0;

        pos2 = pos % 2;
        pos /= 2;

        for (r = 0; i < bits / 4; ++i, pos2 = 1 - pos2) {
            r <<= 4;
            if (pos2 == 1) {
                r |= buffer[(int) pos++] & 15;
            } else {
                // The mask after the shift leaves just the high nibble even though the byte is
                // sign-extended.
                r |= buffer[(int) pos] >> 4 & 15;
            }
        }
        return r;
    }

    /**
     * Replaces the nibble offsetb nibbles into word offset with the low four bits of data, keeping
     * the other half of the byte; unlike readBits, offsetb here counts nibbles.
     */
    public final void writeNibble(int offset, long offsetb, byte data) {
        int pos, pos2;
        long nibble = offset * 3 + offsetb;
        pos = (int) (nibble / 2);
        pos2 = (int) (nibble % 2);
        if (pos2 == 1) {
            buffer[pos] = (byte) (buffer[pos] & 240 | data & 15);
        } else {
            buffer[pos] = (byte) (buffer[pos] & 15 | data << 4);
        }
    }

    /**
     * Follows key down from the node root's first edge points at, one search per node, trimming
     * the key past each prefix and digit. Returns the edge holding the key's slot, or null when
     * the key is absent or ends at a node reached through a non-pointer edge.
     */
    public final Edge find(String key, Match root) {
        Match m;
        m = search(root.children[0].address, key);
        if (m == null) {
            return null;
        }
        if (m.found) {
            // The slot of a key ending at a node lives on the edge into it, which only pointer
            // edges have.
            return root.children[0].isPointer ? root.children[0] : null;
        }
        if (!m.children[0].hasChildren) {
            return m.children[0];
        }
        return find(key.substring(m.prefix.length + 1), m);
    }

    /**
     * Layout-0 slot: nibble chl%3 of entry chl/3, with an empty value. Example: chl 4 reads entry
     * 1 shifted right by 4, its middle nibble.
     */
    public static void initChild(Match match, int childIndex, BitPointer mg, int chl) {
        Edge m;
        long mp;
        int p, bt2;
        p = chl / 3;
        bt2 = chl % 3;
        mp = mg.readValue(p) >> 8 - bt2 * 4 & 15;
        m = match.children[childIndex];
        m.slot = (int) mp;
        m.pointer = mg;
        m.index = p;
        m.offset = bt2;
        m.value = emptyBytes;
    }

    /**
     * Decodes the node behind node's slot-th edge, appends its prefix to byt, which holds the key
     * so far, and calls provider for that edge when it is a pointer; then calls provider for each
     * leaf child with its digit and value appended, recursing into children with subtrees.
     */
    public final void traverse(Match node, int slot, GrowableBytes byt, ByteProvider provider) {
        Match m;
        int startlen, prevlen;
        int s;

        m = search(node.children[slot].address, null);
        if (m == null) {
            // The subtree is skipped after the message when its node cannot be decoded.
            System.out.print("Rtrie traverse returns null.");
        } else {
            startlen = byt.length;
            s = m.prefix.length;
            byt.extend(s);
            System.arraycopy(m.prefix, 0, byt.bytes, startlen, s);
            if (node.children[slot].isPointer) {
                // The provider may replace the slot; writeByte keeps only the low four bits of the
                // result.
                s = provider.provide(byt, node.children[slot].slot);
                if (s != -1) {
                    node.children[slot].pointer.writeByte(node.children[slot].index, node.children[slot].offset, (byte) s);
                }
            }
            prevlen = byt.length;
            for (int i = 0; i < m.children.length; ++i) {
                if (prevlen > byt.length || prevlen < 0) {
                    throw new RuntimeException("Invalid length, must be smaller or equal to current length");
                }
                // Cutting back to prevlen drops the previous child's digits, so byt acts as a
                // stack shared with every recursive call.
                byt.length = prevlen;
                if (!m.children[i].hasChildren) {
                    byt.extend(1);
                    byt.bytes[prevlen] = (byte) (m.children[i].symbol);
                    s = byt.length;
                    byt.extend(m.children[i].value.length);
                    System.arraycopy(m.children[i].value, 0, byt.bytes, s, m.children[i].value.length);
                    s = provider.provide(byt, m.children[i].slot);
                    if (s != -1) {
                        m.children[i].pointer.writeByte(m.children[i].index, m.children[i].offset, (byte) s);
                    }
                } else {
                    byt.extend(1);
                    byt.bytes[prevlen] = (byte) (m.children[i].symbol);
                    traverse(m, i, byt, provider);
                }

            }
            if (startlen > byt.length || startlen < 0) {
                throw new RuntimeException("Invalid length, must be smaller or equal to current length");
            }
            // Restores byt so the caller's next sibling starts from its own key.
            byt.length = startlen;
            return;
        }
    }

    @Override
    public final void writeTo(FileOutputStream fos) throws IOException {
        // Writes the raw nibble data only, without the header loadBuffers reads.
        fos.write(buffer, 0, buffer.length);
    }

    /**
     * Walks the whole trie from word 0 with an empty key through a synthetic root edge that is not
     * a pointer, so the root itself gets no provider call.
     */
    public final void collectAll(ByteProvider provider) {
        if (buffer == null) {
            return;
        }
        Match m = new Match();
        Edge root = new Edge();
        root.isPointer = false;
        root.slot = 0;
        root.address = 0;
        root.pointer = null;
        m.children = new Edge[]{root};
        traverse(m, 0, new GrowableBytes(), provider);
    }

    /**
     * File layout: the magic "TRIE", then big-endian 4-byte version (must be 1), buffer count (at
     * most 5) and one size per buffer (at most 196608 bytes), then the buffers back to back. The
     * stream is closed whether or not reading throws.
     */
    public static TrieBuffer[] loadBuffers(String resource) throws IOException {
        File f = new File(resource);
        byte b[] = new byte[4];
        FileInputStream in = null;
        int[] multi;
        int slice;
        TrieBuffer buffers[];
        try {
            in = new FileInputStream(f);
            in.read(b);
            if (b[0] != 'T' || b[1] != 'R' || b[2] != 'I' || b[3] != 'E') {
                throw new IOException("Magic mismatch for MultiTrie buffer " + resource);
            }
            slice = 0;
            for (int i = 0; i < 4; i++) {
                slice <<= 8;
                slice += in.read();
            }
            if (slice != 1) {
                throw new IOException("Version mismatch for MultiTrie buffer " + resource);
            }
            slice = 0;
            for (int i = 0; i < 4; i++) {
                slice <<= 8;
                slice += in.read();
            }
            if (slice > 5) {
                throw new IOException("Number of buffer exceeds 5 : " + resource);
            }
            multi = new int[slice];
            for (int i = 0; i < slice; i++) {
                int j = 0;
                for (int k = 0; k < 4; k++) {
                    j <<= 8;
                    j += in.read();
                }
                multi[i] = j;
                if (multi[i] > (96 * 1024) * 2) {
                    throw new IOException("Specified trie size too large : " + resource);
                }
            }
            buffers = new TrieBuffer[multi.length];
            slice = 0;
            while (slice < multi.length) {
                buffers[slice] = new TrieBuffer();
                slice++;
                // The new array is stored in the buffer field and filled in the same step; one
                // read returning fewer bytes than the array counts as end of file.
                if (in.read(buffers[slice - 1].buffer = new byte[multi[slice - 1]]) != buffers[slice - 1].buffer.length) {
                    throw new IOException("Unexpected end of file while reading trie buffer.");
                }
            }
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ex) {
                }
            }
        }
        return buffers;
    }

    /**
     * Starts a new value: resets output and lookupCount, skips the top nibble of a bit-wide word
     * (kind or slot) and decodes the rest as digits. A 15 ends the value and returns it; a 14 or a
     * nibble from 10 to 13 returns null, which callers take as continuing in later words via
     * readNibbles. Example: bit 12, 0x312 gives "12"; 0x31E gives null.
     */
    public final byte[] decodeNibbles(long offset, int bit) {
        int i;
        int n;
        boolean terminated = false;

        output.length = 0;
        lookupCount = 0;
        n = 4;
        while (n < bit) {
            i = (int) (offset >> bit - n - 4) & 15;
            if (i == 15 || terminated) {
                return terminated ? null : output.toByteArray();
            } else if (i == 14) {
                terminated = true;
            } else if (i > 9) {
                return null;
            } else {
                output.extend(1);
                output.bytes[output.length - 1] = (byte) (i + 48);
            }
            n += 4;
        }
        return terminated ? null : output.toByteArray();
    }
}
