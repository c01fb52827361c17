/*
 * Serializes a Trie into a packed buffer of 12-bit entries, with some 20-bit and 8-bit fields, so
 * it can be stored as one archive of a file. writeNode walks the trie depth-first: it reserves a
 * node's header and child entries at the current position, recurses into non-leaf children behind
 * them, then fills in the reserved block. encodeLongs and packNibbles turn node strings into
 * nibble groups, and writeEntries, writeSpanned and putBits place those groups at nibble addresses
 * in buf. position is shared state that only grows as blocks are reserved, so writeNode must run
 * before length or writeTo. writeTrie writes a small header followed by the bytes of each
 * Storable.
 */
package radix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import logging.LoggerFactory;

// writes a Trie data structure into a buffer of 12 bit entries.
public final class RadixBufWriter implements Storable {
  static {
    LoggerFactory.getLogger("RadixBufWriter");
  }
  
  // INPUT
  public Trie trie;
  public int rootId;
  
  // OUTPUT
  public byte buf[];  // this is a buffer for the bytes to write 
  /**
   * Entry index n starts at nibble n*3, which is byte n*3/2 of buf.
   */
  public int position; // current position in entries (12 bits each)

  public RadixBufWriter(TrieBuilder builder) {
    position = 0;
    trie = builder.tree;
    rootId = builder.rootId;
    // putBits indexes this array directly, so the output is limited to 196608 bytes, which is
    // 131072 entries.
    buf = new byte[196608];
  }
  
  
  
/**
 * Writes the node depth-first: its own block is reserved at myStart before any child is written,
 * so every non-leaf child lands behind its parent.
 */
public final void writeNode(int nodePtr) {
  final int size = trie.getSize(nodePtr);
  final int myStart = position;
  
  // The loop below only probes '0' to '9', so ten slots are enough, and children are stored in
  // ascending digit order.
  int children[] = new int[10]; // at most one child per digit
  int inbetweenCount = 0;
  long nonLeafMask = 0;
  long leafMask = 0;
  int childCount = 0;
  int oneNodeCount = 0;
  int termCount = 0;
  int sum12 = 0;
  int sum20 = 0; 
  
  for(byte path = '0'; path <= '9'; path += 1) {
    final int childPtr = trie.isLeaf(nodePtr) ? 0 : trie.getChild(nodePtr, path); // an empty root has no child block
    if(childPtr != 0 ) {
      // The mask bit is the digit value, so children at '3' and '7' give a mask of 136.
      final long bit = 1L << (path-'0');
      children[childCount] = childPtr;
      childCount += 1;

      if(trie.isLeaf(childPtr)) {
        inbetweenCount += 1;
        leafMask |= bit;
        int childSize = trie.getSize(childPtr);
        // A leaf whose string has length 1 needs only its nibble and no string entries.
        if(childSize == 1) oneNodeCount += 1;
        childSize -= 1;
        // Extra entries for the rest of the leaf string: a size-4 leaf gives groupCount(3,12)=1.
        sum12 += groupCount(childSize, 12);
        sum20 += groupCount(childSize, 20);
      } else {
        nonLeafMask |= bit;
        if(trie.isEnd(childPtr)) termCount += 1;
      } // is leaf
    } // childptr != 0
  } // for path
  
  // entries needed for my own string
  int inplaceEntries;
  // The first digit is implied by the parent's mask, so only size-1 digits are stored; size 4
  // needs groupCount(3,12)+1 = 2 entries.
  if(size > 1) inplaceEntries = groupCount(size - 1, 12) + 1; else inplaceEntries = 0;
  
  // one more header entry if leaves and non-leaves are mixed
  final int headerEntries = (childCount - inbetweenCount > 0 && inbetweenCount > 0 ? inplaceEntries + 1 : inplaceEntries) + 1;
  // The header and child entries are reserved before any recursion, so children written later land
  // after this block.
  position += headerEntries;
  
  int childEntries;
  if(childCount == oneNodeCount) {
    // Four single-digit leaves need (16+11)/12 = 2 entries. With no children at all this branch is
    // also taken and yields 0.
    childEntries = (childCount * 4 + 11) / 12; // only nibbles, three per entry
  } else {
    // One entry per child, plus extra entries for long leaf strings, plus terminal nibbles packed
    // three per entry.
    childEntries = (termCount * 4 + 11) / 12 + (childCount + sum12);
  }
  position += childEntries;
  
  int childType[] = new int[childCount];
  int spannedSize = childEntries + headerEntries;
  long entries[] = new long[childEntries];
  int childFlags[] = new int[childCount];
  int childNibbles[] = new int[childCount];
  final int backStep = -1;
  int lastChildStart = -1;
  for(int i = 0; i < childCount; i++) {
    final int child = children[i];
    if(!trie.isLeaf(child)) {
      childType[i] = 1;
      // Records where the child is about to be written; the recursive call below advances position
      // past the child's whole subtree.
      lastChildStart = position;
      entries[i] = lastChildStart;
      if(trie.isEnd(child)) {
        childFlags[i] = 2;
        childNibbles[i] = trie.getNibble(child);
      } else {
        childFlags[i] = 0;
        childNibbles[i] = -1;
      }
      writeNode(child);
    } else {
      childType[i] = 2;
      childNibbles[i] = trie.getNibble(child);
    }
  }
  
  // children too far away: the rest of this node is written behind them
  boolean compact;
  boolean spanned;
  int spannedStart;
  // Child entries keep 2 flag bits in 12 bits, leaving 10 bits for an offset (0 to 1023), so a
  // child starting 1024 or more entries away needs the 20-bit spanned layout.
  if(lastChildStart - myStart >= 1024L) {
    spannedStart = position;
    int extra;
    if(size <= 1 && inbetweenCount == 0) {
      // Only a node without its own string and without leaf children can be compact, and only with
      // two or three children.
      compact = childCount == 2 || childCount == 3;
      extra = 1;
    } else {
      compact = false;
      extra = 0;
    }
    // the terminal nibbles are packed in 20-bit entries too
    final int spannedEntries = ((childCount + sum20 + 1 + (termCount * 4 + 19) / 20) * 20 + (compact ? 0 : 8) + 11) / 12 + extra;
    // Only the part that does not fit in the entries already reserved in the original block goes
    // behind the children.
    position = spannedEntries - (compact ? sum12 + childCount : childEntries) + spannedStart;
    spanned = true;
  } else {
    spannedStart = -1;
    spanned = false;
    compact = false;
  }
  
  // Sized one larger than headerEntries, because the spanned branch with size <= 1 sets header[1]
  // while the header itself has a single entry.
  long header[] = new long[headerEntries + 1];
  long headerFlags[] = new long[headerEntries + 1];
  long childMode;
  if(childCount != 0) {
    if(inbetweenCount == 0) {
      if(spanned && size <= 1) {
        header[0] = 0L;
        header[1] = nonLeafMask;
        headerFlags[1] = 2L;
        // A mode of -1 means the header needs a second flagged entry instead of carrying the mode
        // in the first entry's flags.
        if(!compact) childMode = -1L;
        else if(childCount != 2) childMode = 2L;
        else childMode = 1L;
      } else {
        header[0] = nonLeafMask;
        if(spanned) childMode = 3L; else childMode = 1L;
      }
    } else {
      header[0] = leafMask;
      // When leaves and non-leaves are mixed, the leaf mask comes first and the non-leaf mask goes
      // in the extra header entry.
      if(childCount != inbetweenCount) {
        header[1] = nonLeafMask;
        childMode = -1L;
      } else if(childCount == oneNodeCount) {
        childMode = 0L;
      } else {
        childMode = 2L;
      }
    }
  } else {
    header[0] = 0L;
    childMode = 0L;
  }
  
  int headerCount;
  if(size <= 1) {
    if(childMode != -1L) {
      headerFlags[0] = childMode;
      headerCount = 1;
    } else {
      headerFlags[0] = 3L;
      if(spanned) headerFlags[1] = 2L; else headerFlags[1] = 0L;
      headerCount = 2;
    }
  } else {
    headerFlags[0] = 3L;
    if(childMode != -1L) {
      headerFlags[1] = 1L;
      // Bits 8-9 hold the mode under flags 10-11, so the first nibble of this entry is control
      // data; encodeLongs fills the two lower nibbles and any further entries with the string
      // digits.
      header[1] = childMode << 8;
      encodeLongs(header, 1, nodePtr, 12);
      // For size 4 this is 1+2 = 3, which matches headerEntries.
      headerCount = groupCount(size - 1, 12) + 2;
    } else {
      headerFlags[1] = 3L;
      if(spanned) headerFlags[2] = 2L; else headerFlags[2] = 0L;
      encodeLongs(header, 2, nodePtr, 12);
      headerCount = groupCount(size - 1, 12) + 3;
    }
  }
  for(int i = 0; i < headerCount; i++) {
    // Bits 10-11 of each 12-bit entry hold its flags; the masks use only bits 0-9.
    header[i] |= headerFlags[i] << 10;
  }
  writeEntries(myStart, header, headerCount, 12);
  
  if(spanned) {
    if(!compact) {
      // An 8-bit count of child entries beyond one per child, placed right after the header.
      writeEntries(myStart + headerCount, new long[] {childEntries - childCount}, 1, 8);
    } else {
      spannedSize -= (termCount * 4 + 11) / 12;
    }
    long start[] = {spannedStart};
    if(!compact) {
      writeSpanned(myStart, spannedSize, spannedStart, headerCount - 1, 1, start, 1, 20);
    } else {
      writeEntries(myStart + headerCount, start, 1, 20);
    }
    if(compact) {
      // The second header entry, including its flags, is rewritten through the spanned path so it
      // can continue into the spanned area.
      writeSpanned(myStart, spannedSize, spannedStart, headerCount, 1, new long[] {header[1] | headerFlags[1] << 10}, 1, 12);
    }
  }
  
  if(childCount == oneNodeCount) {
    long bits = 0L;
    long pack = 0L;
    int entryCount = 0;
    for(int i = 0; i < childCount; i++) {
      pack = pack << 4 | childNibbles[i];
      bits += 4L;
      if(bits == 12L) {
        entries[entryCount] = pack;
        entryCount++;
        bits = 0L;
        pack = 0L;
      }
    }
    if(bits > 0L) {
      // Left-aligns a partial group, so nibbles a,b,c,d become the entries abc and d00.
      entries[entryCount] = pack << (int)(12L - bits);
      entryCount++;
    }
    writeEntries(myStart + headerCount, entries, entryCount, 12);
  } else {
    int entryBits;
    if(spanned) entryBits = 20; else entryBits = 12;
    int entryCount = childCount;
    for(int i = 0; i < childCount; i++) {
      if(childType[i] == 1) {
        // A non-spanned offset is relative to myStart and stays below 1024 because of the check
        // above; a spanned entry keeps the absolute start in 20 bits.
        if(!spanned) entries[i] -= (long)myStart; // relative to this node
        // Shift binds looser than minus, so the flags go into the top two bits of the entry.
        entries[i] |= (long)(childFlags[i] << entryBits - 2);
      } else {
        long leafEntries[] = new long[7];
        // The leaf's nibble takes the top four bits, and encodeLongs appends the rest of its
        // string from nibble 1 onward.
        leafEntries[0] = childNibbles[i] << entryBits - 4;
        encodeLongs(leafEntries, 0, children[i], entryBits);
        entries[i] = leafEntries[0];
        final int more = groupCount(trie.getSize(children[i]) - 1, entryBits);
        int j = 0;
        while(j < more) {
          j++;
          // Continuation entries of long leaf strings are appended after the one-per-child
          // entries, not inline.
          entries[entryCount] = leafEntries[j];
          entryCount++;
        }
      }
    }
    // nibbles of terminal non-leaf children
    long bits = 0L;
    long pack = 0L;
    for(int i = 0; i < childCount; i++) {
      if(childType[i] == 1) {
        final int nibble = childNibbles[i];
        if(nibble >= 0) {
          pack = pack << 4 | nibble;
          bits += 4L;
          if(bits == entryBits) {
            entries[entryCount] = pack;
            entryCount++;
            bits = 0L;
            pack = 0L;
          }
        }
      }
    }
    if(bits > 0L) {
      entries[entryCount] = pack << (int)(entryBits - bits);
      entryCount++;
    }
    if(!spanned) {
      writeEntries(myStart + headerCount, entries, entryCount, 12);
    } else {
      writeSpanned(myStart, spannedSize, spannedStart, headerCount + (compact ? 1 : backStep), compact ? 1 : 2, entries, entryCount, 20);
    }
  }
} // end writeNode


// packs digits of the string buffer as nibbles into pack
public final long packNibbles(long pack, int nibbleStartOffset, int strPtr, int strStart, int strWidth, int nodeSpanWidth) {
  // Shift of the first written nibble; each later digit moves one nibble lower. Digits become
  // values by subtracting '0'.
  int shiftNibbles = nodeSpanWidth - (nibbleStartOffset + 1)*4;
  for(int ptr = strStart; ptr < strStart+strWidth; ptr += 1) {
    final long toBeOred = (long)(trie.strings.data[ptr + strPtr] - '0' << shiftNibbles);
    pack = pack | toBeOred;
    shiftNibbles -= 4;
  }
  return pack;
}

public final void encodeLongs(long ret[], int offset, int nodePtr, int entryBits) {
  final int size1 = trie.getSize(nodePtr) - 1;

  // Includes one leading nibble that the caller already set in the entry.
  final int bitsNeeded = (1 + size1) * 4;
  int strStart = trie.nodes.getEntry(nodePtr*8 + 1, (byte)3);
  if(bitsNeeded <= entryBits) {       
    // String index 0 is skipped because the parent's mask already encodes that digit.
    ret[offset] = packNibbles(ret[offset], 1/*firstNibble*/, strStart, 1, size1,  entryBits);
    if (bitsNeeded != entryBits) {
      // fill up with 0xF
      ret[offset] = ret[offset] | 0xF << (entryBits-bitsNeeded-4);
    }
  } else {
    // not full info
    final int nibblesAvailable = entryBits / 4;
    int ptr = nibblesAvailable-1-1;
    ret[offset] = packNibbles(ret[offset], 1, strStart, 1, ptr, entryBits);
    // The low nibble 0xE marks that the string continues in the following entries.
    ret[offset] = ret[offset] | 0xE; // symbol for not full string
    
    while( ptr < size1) {
      offset += 1;
      final int remainder = size1-ptr;
      ret[offset] = packNibbles(0L, 0, strStart, 1+ptr, remainder >= nibblesAvailable ? nibblesAvailable : remainder, entryBits);
      ptr += nibblesAvailable;
    }
    // In 12 bits with size1 = 3, the entries become [lead d1 E] and [d2 d3 F]. When the digits
    // fill the last entry exactly, the 0xF goes at the top of the next entry.
    if(ptr == size1) ret[offset+1] |= 0xF << 4*(nibblesAvailable-1);
    else ret[offset] |= (long)(0xF << 4*(ptr-size1-1));
  }
}

// simple copy entries without rebuild - no checks
public final void writeEntries(int offsetWrite, long nibbles[], int nibbleCount, int entryBits) {
  // Converts the entry index to a nibble address; each value takes entryBits/4 consecutive
  // nibbles.
  long nibblePointer = offsetWrite*3;  
  int entryBites = (entryBits / 4);
  for(int i = 0; i < nibbleCount; i++) {
    putBits(nibblePointer, nibbles[i], entryBits);
    nibblePointer += entryBites;
  }
}

public final void writeSpanned(int writeStart, int spannedStart, int childStart, int entryPos, int byteCount, long nibbles[], int nibbleCount, int entryBits) {
  long writeStartNibble = writeStart*3;
  long spannedStartNibble = spannedStart*3;  
  long childStartNibble = childStart*3;

  final int maxEntryBites = entryBits / 4;
  // The write starts byteCount*5 nibbles past entry entryPos of the block that begins at
  // writeStart.
  long nibblePointer = byteCount*5L + (entryPos*3L + writeStartNibble);
  // The second parameter is a length in entries, so writeEnd is the nibble just past the node's
  // own block.
  long writeEnd = writeStartNibble + spannedStartNibble;
  int entry = 0;
  while(nibblePointer+maxEntryBites <= writeEnd && entry < nibbleCount) {  // switch to split writes if a full entry would overflow.
    putBits(nibblePointer, nibbles[entry], entryBits);
    entry += 1;
    nibblePointer += maxEntryBites;
  }
  if(nibblePointer < writeEnd && entry < nibbleCount) { // split case
    int byteCountCopy = (int)(writeEnd - nibblePointer);
    // With 20-bit entries and 2 nibbles left, the top 8 bits end the block and the low 12 bits
    // open the spanned area, which then advances 3 nibbles.
    final int rest = entryBits - byteCountCopy*4;
    putBits(nibblePointer, (nibbles[entry] >> rest ) , byteCountCopy*4);  // write start of entry to end of area
    putBits(childStartNibble, nibbles[entry] & ((1L << rest) - 1L), rest); // write the rest into the child area
    entry += 1;
    childStartNibble = childStartNibble + rest / 4; 
  } else if(nibblePointer >= writeEnd  && entry < nibbleCount) {
    // Keeps the same nibble offset in the spanned area when writing already starts past the block
    // end.
    childStartNibble += nibblePointer - writeEnd;
  } 
  while(entry < nibbleCount) {
    putBits(childStartNibble, nibbles[entry], entryBits);
    entry += 1;
    childStartNibble += maxEntryBites;
  }
}
   
// writes the lowest nibbleShort bits of setValue into the buffer starting at nibble position childStartNibble
public final void putBits(long childStartNibble, long setValue, int nibbleShort) {
  int childStartByte = (int)(childStartNibble / 2);
  int offsetStartBite = (int)(childStartNibble % 2);
  // An odd start nibble ORs the top four bits into the low half of its byte, so that half must
  // still be zero. For example, 0xABC written at nibble 3 ORs A into byte 1 and sets byte 2 to
  // 0xBC.
  if(offsetStartBite == 1) {
    nibbleShort = nibbleShort-4;
    buf[childStartByte] = (byte)(buf[childStartByte] | ((int)((setValue >> (nibbleShort)) & 0xF)));
    childStartByte += 1;
  }
  while(nibbleShort >= 8) {
    nibbleShort = nibbleShort-8; 
    // Whole bytes are assigned rather than ORed, which overwrites anything already in them.
    buf[childStartByte] = (byte)((setValue >> nibbleShort) & 0xFF);
    childStartByte += 1;
  }
  if(nibbleShort > 0) {
    // The last four bits are ORed into the high half of the final byte.
    buf[childStartByte] = (byte)(buf[childStartByte] | (byte)((setValue & 0xF) << 4));
  }
}


public static byte[] intToBytes(int src) {
  byte[] dest = new byte[4];
  // Big-endian: the most significant byte comes first.
  dest[0] = (byte) (src >>> 24);
  dest[1] = (byte) (src >>> 16);
  dest[2] = (byte) (src >>> 8);
  dest[3] = (byte) (src >>> 0);
  return dest; 
}

// number of further entries of width count bits needed for size nibbles
public final static int groupCount(int size, int count) {
  int d =  size*4 + 4;
  // Worked values for count 12: sizes 0 to 2 give 0, size 3 gives 1, size 5 gives 2.
  if(d < count) d += 4; else if(d > count) d += 8; 
  return  ((count-1 + d) / count) - 1;
}

public static void writeTrie(String filename, Storable... archs) throws IOException {
  File file = new File(filename);
  if(!file.exists()) {
    // Creates missing parent directories before the file itself.
    file.getAbsoluteFile().getParentFile().mkdirs();
    file.createNewFile();
  }
  
  FileOutputStream out = null;
  try {
    out = new FileOutputStream(file);
    
    int version = 1;
    
    /* i)Magic Number (4 bytes) */
    byte[] magicNo = new byte[] {(byte)0x54, (byte)0x52, (byte)0x49, (byte)0x45};
    out.write(magicNo); // 4 bytes
    
    /* ii)File Version (4 bytes) */
    out.write(intToBytes(version)); // 4 bytes
    
    /* iii) Number of archives (4 bytes) */
    out.write(intToBytes(archs.length)); // 4 bytes

    /* iv) length for each archive (4*n bytes) */
    for(Storable s : archs) {
      // The header is 12+4n bytes for n archives, and each length comes from the same Storable
      // that writes the data later.
      out.write(intToBytes(s.length()));
    }
    
    /* v) data for each archive (length as from part iv) */
    for(Storable s : archs) {
      s.writeTo(out);
    }
  } finally {
    // Closing in finally releases the stream even when a write throws.
    if(out != null) out.close();
  }
}

@Override
public final void writeTo(FileOutputStream fos) throws IOException {
  fos.write(buf,0,length());
}

@Override
public final int length() {
  // Rounds the bits up to whole bytes: position 3 gives 36 bits, which is 5 bytes.
  return ((position * 12 + 7) / 8);
}


} // end class
