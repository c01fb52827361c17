package radix;

import app.text.MiscHelpers;

/* 
 * Trie over digit strings ("0".."9", and '*' and '#' unless digitsOnly).
 *
 * Node := 8 bytes in nodes:
 *   0    flags: bit 7 = end, bit 6 = leaf, low nibble = nibble
 *   1-3  string index into strings (a single digit points into the leading "0123456789")
 *   4-6  child block index into children (0 = no children)
 *   7    string length
 *
 * A child block holds one 3 byte node id per encodable character.
 */

public final class Trie {
  
  public Buffer nodes;      // 8 bytes per node

  public int nodeCount = 0;    // number of nodes
  
  public Buffer children;
  public int nextChild = 1; // next free child block, 0 is reserved for "no children"

  public Buffer strings;

  public boolean digitsOnly;   // true: digits only, false: also '*' and '#'
  
  public int base;
  
  /** encode one byte to index in child search table */
  public final int charIndex(byte p) { 
    int index = -1;
    // '*' maps to 10 and '#' to 11 only in the twelve-character layout; any other byte gives -1.
    if(p >= '0' && p <= '9') index = p-'0';
    else if(!digitsOnly) {
      if(p == '*') index = 10;
      else if(p == '#') index = 11;
    }
    return index;
  }
  
  /* returns the child of node reached by path */
  public final int getChild(int node, byte path) {
    final int nodePtr = node*8;
    final int childIdx = nodes.getEntry(nodePtr+4, (byte)3);
    // A node without a child block throws here, so callers must not ask a childless node.
    if(childIdx == 0) { 
      System.out.format("getChildren called for Terminal node: %d\n", node);
      throw new RuntimeException("get children is 0");
    }
    if(childIdx < 0) {
      System.out.format("Illegal childIdx: %d  nodePtr: %d\n", childIdx, nodePtr);
      return 0;
    }
    // Block 0 is never handed out, because nextChild starts at 1, which is why 0 can mean "no
    // children".
    final int childPtr = childIdx * childEntrySize;
    final int cIndex = charIndex(path);
    if(cIndex == -1) return 0; // a byte the layout cannot encode has no child
    final int childPos = childPtr + cIndex*3;
    final int byteChilidx = children.getEntry(childPos,(byte)3);
    // A child id equal to its parent is reported as no child.
    if(byteChilidx == node && byteChilidx != 0) {
      System.out.format("getChildren return the same node as parent: %d\n", node);
      return 0;
    } else {
      return byteChilidx;
    }
  }
  
  public int childEntrySize;
  
  public final int getChildAt(int node, int childIndex) {
    final int nodePtr = node*8;
    final int childStart = nodes.getEntry(nodePtr+4, (byte)3);
    if(childStart == 0) { 
      System.out.println("getChildrenIdx called for Terminal node");
      return 0;
    }
    final int childPtr = childStart * childEntrySize;
    return children.getEntry(childPtr + childIndex*3, (byte)3);
  }
  
  public final int getSize(int node)     {  return nodes.getEntry(node*8+ 7, (byte)1);  }
  
  public final byte getNibble(int node)  {  return ((byte)(nodes.data[node*8+ 0] & 0x0F));  }  // lowest 4 bits of the flag byte
  
  /**
   * The byte is sign-extended to int, so this tests bit 7.
   */
  public final boolean isEnd(int node)   {  return (nodes.data[node*8+ 0] & 0xFFFFFF80) != (byte)0; } // high bit of the flag byte marks a terminal node
  public final boolean isLeaf(int node)  {  return (nodes.data[node*8+ 0] & 0x40) != 0; } // leaf flag
  
  /**
   * Both parts point into the same string bytes and nothing is copied. splitSize must be below the
   * length for the returned byte to belong to the string.
   */
  public final byte splitNode(int node1, int node2, int middleSplit, int splitSize) {
    final int node1Ptr = node1*8;

    final int stringPtr = nodes.getEntry(node1Ptr+1, (byte)3);
    final int size = nodes.getEntry(node1Ptr+7, (byte)1);

    // node2 gets the first part
    final int node2Ptr = node2*8;
    nodes.setEntry(node2Ptr+1, stringPtr, (byte)3); 
     nodes.setEntry(node2Ptr+7, splitSize, (byte)1);
    
    // middleSplit gets the rest
    final int middlePtr = middleSplit*8;
    nodes.setEntry(middlePtr+1, (stringPtr+splitSize), (byte)3); 
     nodes.setEntry(middlePtr+7, (size-splitSize), (byte)1);
    
     // This is the first character of the rest. Example: "12345" split at 2 gives "12" and "345"
     // and returns '3'.
     return strings.data[stringPtr+splitSize];
  }
  
  public final void setString(byte str[], int node, int strStart) {
    int idx = -1;
    int l = str.length - strStart;
    // A single digit reuses the "0".."9" prefix of strings, so its index equals its value and no
    // bytes are appended.
    if( l == 1) {
      int index = str[strStart]-'0';
      if(index >= 0 && index <= 9) idx = index; // single digit points into "0".."9"
    }
    if(idx == -1) { // pointer
      idx = strings.size;
      strings.reserve(l);
      if(l > 0) System.arraycopy(str, strStart, strings.data, idx, l);
    }
    nodes.setEntry(node*8+1, idx, (byte)3);
    // The length is one byte; setEntry throws for 256 or more.
    nodes.setEntry(node*8+7, l, (byte)1);
  }
  
  /**
   * Sets the end flag (high bit of the flag byte).
   * @param node
   * @param isEnd
   */
  public final void setEnd(int node, boolean isEnd) {
    final byte old = nodes.data[node*8+0];
    nodes.data[node*8+0] = isEnd ?  (byte) (0xFFFFFF80 | old): (byte) (0xFFFFFF7F & old) ; // boolean isEnd
  }
  public final void setLeaf(int node, boolean isLeaf) {
    final byte old = nodes.data[node*8+0];
    nodes.data[node*8+0] = isLeaf ?  (byte) (0x40 | old) : (byte) (0xFFFFFFBF & old) ; // boolean isLeaf
  }
  public final void setNibble(int node, byte nibble) {
    final byte old = nodes.data[node*8+0];
    // The nibble must be 0..15, or it would overwrite the flag bits.
    nodes.data[node*8+0] = (byte) (nibble | (byte)((byte)0xF0 & old));
  }
  
  /**
   * Returns a node id, not a byte offset; the byte offset is id * 8.
   */
  public final int newNode() {
    int nodePtr = nodeCount;
    nodes.reserve(8);
    nodeCount += 1;
    return nodePtr;
  }
  
  /**
   * Sets the child of node for path, allocating a child block on first use.
   */
  public final void setChild(int node, int value, byte path) {
    final int byteChildIdx = node*8+4;
    final int childStart = nodes.getEntry(byteChildIdx, (byte)3);
    int nodePtr = childStart;
    // The child block is allocated on first use.
    if(nodePtr == 0) {
      nodePtr = nextChild;
      children.reserve(childEntrySize);
      nextChild += 1;
      nodes.setEntry(byteChildIdx, nodePtr, (byte)3);
    }
    
    final int cIndex = charIndex(path);
    if(cIndex != -1) {
      final int idx = cIndex*3 + nodePtr*childEntrySize;
      if(children.getEntry(idx, (byte)3) != 0) System.out.println("setChildren is overwriting existing pointer");
      children.setEntry(idx, value, (byte)3);     
    } else {
      System.out.println("Invalid char to encode: " + (char)path);
    }
  }
  
  /**
   * The block moves without copying; from is left with no children.
   */
  public final void moveChildren(int to, int from) {
    final int byteFrom = from*8+4;
    final int childStartFrom = nodes.getEntry(byteFrom, (byte)3);
    nodes.setEntry(byteFrom, 0, (byte)3);
    final int byteTo = to*8+4;
    final int nodePtrTo = nodes.getEntry(byteTo, (byte)3);
    if(nodePtrTo != 0) System.out.println("moveChildren overwrites existing children");
    nodes.setEntry(byteTo, childStartFrom, (byte)3);
  }
  
  public Trie() { this(true); }
  
  public Trie(boolean digitsOnly) {
    nodes = new Buffer(500000, "nodeBuf");
  
    children = new Buffer(180000*3, "childBuf");
    
    strings = new Buffer(120000, "strBuf");
    base = 10;
    // These first ten bytes let single digits index the string buffer directly.
    strings.reserve(10);
    System.arraycopy(new byte[] {'0','1','2','3','4','5','6','7','8','9'}, 0, strings.data, 0, 10);
    
    if(digitsOnly) {
      base = 10;
    } else {
      base = 12; // room for '*' and '#'
    }
    this.digitsOnly = digitsOnly;
    childEntrySize = base * 3;
    children.reserve(childEntrySize); // block 0, so that size covers the block nextChild hands out
  }
  
  // encoding see above
  public final class Buffer {
    public byte data[];
    public int size;  // number of total bytes needed for data
    public int capacity;  // current reservation for data
    public final String name; // used in overflow messages
    public Buffer(int sizeT, String _name) {
      data = new byte[sizeT];
      size = 0;
      capacity = sizeT;
      name = _name;
    }
    
    public final int getEntry(int ptr, byte byteSize) {
      if(ptr < 0) {
        throw new RuntimeException( String.format("Illegal idx in getEntry: %d", ptr));
      }
      long value = 0;
      for(int i = ptr; i < ptr+byteSize; i += 1) {
        // Big-endian: the first byte is the most significant.
        value = value * 256 + (data[i]&0xff);
      }
      if(value >= Integer.MAX_VALUE) throw new RuntimeException("Integer Overflow in getEntry");
      else if(value < 0) throw new RuntimeException("Negative Integer in getEntry");
      return (int)value;
    }
    
    public final void setEntry(int ptr, int value, byte byteSize) {
      // A value must fit in byteSize bytes, for example below 16777216 for 3 bytes.
      if( value >= 1 << byteSize * 8) {
        String str = String.format("Buffer %s Overflow entry value = %d\n", name, value);
        throw new RuntimeException(MiscHelpers.concatStrings("setEntry Overflow: ", str));
      }
      for(int i = ptr+byteSize-1; i >= ptr; i -= 1) {
        data[i] = (byte) (value & 0xff);
        value = value >>> 8;
      }
    }
    
    public final void reserve(int increase) {
      if(size+increase >= capacity) {
        // The new capacity is size + increase + 75000; growth happens even on an exact fit,
        // because the comparison is >=.
        capacity += size-capacity+increase+75000;
        byte expansion[] = new byte[capacity]; 
        System.arraycopy(data, 0, expansion, 0, data.length);
        data = expansion;
      }
      size += increase;
    }
  }
  
} // end class
