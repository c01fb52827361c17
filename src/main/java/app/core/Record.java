/*
 * Holds one record as a flat byte buffer of UTF-8 names and values, each ended by a 0x00 byte and
 * laid out as name, value, name, value. put, putBytes and fromJson append fields; reads scan the
 * bytes with findBytes until a HashMap view exists. toString builds and keeps that view, while
 * contentHash builds one only for the hash, and copyWithout rewrites the bytes from the view
 * before copying them minus one field.
 */
package app.core;

import app.codec.ByteCodec;
import logging.LoggerFactory;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONTokener;

public final class Record {

    static {
        LoggerFactory.getLogger("Record");
    }

    public RecordBuffer buffer;

    /**
     * Filled by RecordBuffer.toString and jsonQuote; each toString call replaces it.
     */
    public StringBuilder json = null;

    /**
     * val is appended as is, with no check, and is read as pairs split at its 0x00 bytes.
     */
    public Record(byte[] val) {
        buffer = new RecordBuffer();
        buffer.append(val);
    }

    public Record() {
        buffer = new RecordBuffer();
    }

    @Override
    public final String toString() {
        return buffer.toString();
    }

    /**
     * Adds to whatever the buffer already holds; a JSONException is rethrown as StoreException
     * carrying only its message.
     */
    public final void fromJson(String json) {
        try {
            fromJson(new JSONTokener(json));
        } catch (JSONException e) {
            throw new StoreException(e.getMessage());
        }
    }

    /**
     * Accepts only a flat object: keys and values go through nextValue and toString, so numbers,
     * booleans and nested objects are stored as their text. ',' and ';' both separate pairs and
     * one may precede '}'. Example: {a:1; "b":"x",} puts a=1 then b=x. End of input reads as '\0'.
     */
    private void fromJson(JSONTokener r) throws JSONException {

        char c;
        if ((c = r.nextClean()) == '{') {
            for (;;) {
                c = r.nextClean();
                if (c == '\0') {
                    throw r.syntaxError("'}' expected at the end of JSON record");
                } else if (c == '}')
                    break;
                else {
                    r.back();
                    String name = r.nextValue().toString();
                    c = r.nextClean();
                    if (c == ':') {
                        String val = r.nextValue().toString();
                        // true makes put throw on a dirty buffer, leaving the pairs parsed so far
                        // appended.
                        buffer.put(name, val, true);
                        c = r.nextClean();
                        if (c == ',' || c == ';') {
                            c = r.nextClean();
                            if (c == '}') {
                                break;
                            } else {
                                r.back();
                            }
                        } else {
                            if (c == '}')
                                break;
                            else
                                throw r.syntaxError("',' or '}' expected in JSON record");
                        }
                    } else {
                        throw r.syntaxError("':' expected after JSON key in record");
                    }
                }

            }
        }
        else {
            throw r.syntaxError("'{' expected at the beginning of JSON record");
        }
    }

    /**
     * cachedHash 0 means "not yet computed", and every append resets it. Content whose hash really
     * is 0 is recomputed on every call.
     */
    public final long contentHash() {
        int h = buffer.cachedHash;
        if (h == 0) {
            // An existing map is hashed directly; puts add to the bytes and not to the map.
            if (buffer.map != null)
                h = buffer.map.hashCode();
            else {
                // The bytes are hashed as the map they give, so equal fields hash alike whether or
                // not the map is built, and the unused end of the array is left out.
                HashMap<String, String> fields = buffer.map = new HashMap<>();
                // buildMap fills buffer.map, so the field holds the new map only for this call and
                // is set back to null, keeping later reads on the byte scan.
                buffer.buildMap();
                buffer.map = null;
                h = fields.hashCode();
            }
            buffer.cachedHash = h;
        }

        return h;
    }

    /**
     * Копия буфера записи без поля indexName
     * (весь буфер, если indexName == null или поле не найдено).
     */
    public final byte[] copyWithout(byte[] indexName) {
        // With a map the bytes are rewritten from it: size goes to 0 so puts write from the start,
        // null names or values are left out, order follows HashMap iteration, and dirty is
        // cleared. put gets false so a dirty buffer can still be rebuilt.
        if (buffer.map != null) {
            buffer.size = 0;
            
            for (Iterator i = buffer.map.entrySet().iterator(); i.hasNext();) {
                Map.Entry en = (Map.Entry) i.next();
                String k = (String) en.getKey();
                if (k != null) {
                    String v = (String) en.getValue();
                    if (v != null)
                        buffer.put(k, v, false);
                }
            }

            buffer.dirty = false;
        }

        // last is the previous 0x00, inName tells whether the current run is a name, and pointer
        // is where that name starts. A name matches on equal length and equal bytes compared from
        // the end; only the first match is removed.
        if (indexName != null) {
            int pointer = -1;
            int last = -1;
            boolean inName = true, found = false;
            for (int i = 0; i < buffer.size; i++) {
                if (buffer.data[i] == 0x00) {
                    if (inName) {
                        found = indexName.length == i - last - 1;

                        if (found) {
                            int n = indexName.length - 1, m = i - 1;
                            for (; n >= 0; n--) {
                                if (indexName[n] == buffer.data[m--])
                                    ;
                                else {
                                    found = false;
                                    break;
                                }
                            }
                        }
                        pointer = last + 1;
                    } else {
                        // Example: a\0 1\0 id\0 7\0 b\0 2\0 (size 13) without id gives pointer 4,
                        // i 8 and 8 bytes: a\0 1\0, then b\0 2 from index 9. The tail copy stops
                        // one byte short, and that last 0x00 comes from the zero-filled array;
                        // with no pair after the match the copy is skipped.
                        if (found) {
                            byte[] b = new byte[buffer.size - (i - pointer + 1)];
                            if (pointer > 0)
                                System.arraycopy(buffer.data, 0, b, 0, pointer);
                            if (buffer.size - i > 2)
                                System.arraycopy(buffer.data, i + 1, b,
                                        pointer, buffer.size - i - 2);
                            return b;
                        }
                    }
                    inName = !inName;
                    last = i;
                }
            }
        }
        // Reached with no name given or no match: a copy of the used bytes, without spare
        // capacity.
        byte[] b = new byte[buffer.size];
        System.arraycopy(buffer.data, 0, b, 0, buffer.size);
        return b;
    }

    /**
     * data holds capacity bytes, of which the first size are fields. Once map is set, getBytes and
     * getBytesByKey read it instead of the bytes; dirty blocks checked puts, putBytes and
     * buildMap.
     */
    public final class RecordBuffer {

        public HashMap<String, String> map = null;

        public byte[] data = new byte[100];

        public int size = 0, capacity = 100;

        public boolean dirty = false;

        public int cachedHash = 0;


        public final void appendNul() {
            if (size < capacity) {
                data[size] = 0;
            } else {
                capacity += 100;
                byte b[] = new byte[capacity];
                System.arraycopy(data, 0, b, 0, data.length);
                data = b;
                data[size] = 0;
            }

            size++;
        }

        /**
         * The test is strict, so an exact fit still grows: size 95, capacity 100 and 5 bytes give
         * bound 100, and capacity becomes 200. Only append resets cachedHash, and put and putBytes
         * always call it before appendNul.
         */
        public final void append(byte[] s) {
            int bound = size + s.length;
            if (bound < capacity) {
                System.arraycopy(s, 0, data, size, s.length);
            } else {
                byte b[] = new byte[capacity = size + 100 + s.length];
                System.arraycopy(data, 0, b, 0, data.length);
                data = b;
                System.arraycopy(s, 0, data, size, s.length);
            }
            size += s.length;
            cachedHash = 0;
        }

        @Override
        public final String toString() {
            // The map built here is kept, so later getBytes calls read it while later puts reach
            // only the bytes. Keys print unquoted and values through jsonQuote, in HashMap order:
            // a=1 prints as {a:"1"}.
            if (map == null) {
                map = new HashMap<>();
                buildMap();
            }

            json = new StringBuilder();
            json.append("{");
            boolean first = true;
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry en = (Map.Entry) i.next();
                String key = (String) en.getKey();
                if (key != null) {
                    String val = (String) en.getValue();
                    if (val != null) {
                        if (first) {
                            first = false;
                        } else {
                            json.append(",");
                        }

                        json.append(key);
                        json.append(":");

                        jsonQuote(val);
                    }
                }
            }
            json.append("}");
            return json.toString();
        }

        /** Дописывает строку в json в кавычках, экранируя спецсимволы. */
        void jsonQuote(String s) {
            final int len = s.length();

            json.append('"');
            char c;
            int start = -1;
            for (int i = 0; i < len; i++) {
                c = s.charAt(i);
                switch (c) {
                case '\\':
                case '"':
                case '/':
                    // The pending run is flushed and a backslash written; start becomes i so this
                    // char goes out with the next run, turning a/b into a\/b.
                    if (start >= 0)
                        json.append(s.substring(start, i));
                    json.append('\\');
                    start = i;
                    break;
                default:
                    if (c >= ' ') {
                        if (start == -1)
                            start = i;
                    } else {
                        if (start >= 0)
                            json.append(s.substring(start, i));

                        switch (c) {
                        case '\r':
                            json.append("\\r");
                            break;
                        case '\n':
                            json.append("\\n");
                            break;
                        case '\t':
                            json.append("\\t");
                            break;
                        case '\f':
                            json.append("\\f");
                            break;
                        case '\b':
                            json.append("\\b");
                            break;
                        default:
                            String t = "000" + Integer.toHexString(c);
                            json.append("\\u");
                            json.append(t.substring(t.length() - 4));
                            break;
                        }
                        start = -1;
                        continue;
                    }
                }
            }

            if (start >= 0) {
                json.append(s.substring(start, len));
            }

            json.append('"');
        }

        /**
         * A trailing name without a terminated value is ignored. With duplicate names the last
         * value wins. Bytes are decoded as UTF-8, as put encodes them.
         */
        public final void buildMap() {
            // Fills whatever map is assigned and never clears it, so callers assign an empty one
            // first; bool tells whether the next 0x00 ends a name or a value.
            int i = size;
            if (dirty)
                throw new StoreException("bufToHash called while record buffer is invalid");
            int last = -1;
            boolean bool = true;
            String _key = "", _val = "";
            for (int j = 0; j < i; j++) {
                if (data[j] == 0x00) {
                    if (bool) {
                        _key = new String(data, last + 1, j - last - 1, StandardCharsets.UTF_8);
                    } else {
                        _val = new String(data, last + 1, j - last - 1, StandardCharsets.UTF_8);
                        map.put(_key, _val);
                    }
                    last = j;
                    bool = !bool;
                }
            }
        }

        /**
         * Without a map the name is encoded and the bytes scanned; with one the value is looked up
         * and re-encoded. Both give null for a missing field.
         */
        public final byte[] getBytes(String name) {
            if (map == null) {
                return findBytes(ByteCodec.toUtf8Bytes(name));
            } else {
                String val = map.get(name);
                if (val == null)
                    return null;
                return ByteCodec.toUtf8Bytes(val);
            }
        }

        public final byte[] getBytesByKey(byte[] indexName) {
            if (map == null) {
                return findBytes(indexName);
            } else {
                String val = map.get(new String(indexName, StandardCharsets.UTF_8));
                if (val == null)
                    return null;
                return ByteCodec.toUtf8Bytes(val);
            }
        }

        /**
         * last is the previous 0x00; a name matches on equal length and equal bytes compared from
         * the end, and the value after the first match is copied out. Example: a\0 1\0 with name a
         * returns the one byte at index 2.
         */
        public final byte[] findBytes(byte[] indexName) {
            
            int pointer = 0, last = -1, j, i = size;
            boolean inName = true, found = false;
            for (j = 0; j < i; j++) {
                if (data[j] == 0x00) {
                    if (inName) {
                        found = indexName.length == j - last - 1;
                        int n;
                        if (found) {
                            for (n = indexName.length - 1, pointer = j - 1; n >= 0; --n, pointer
                                    -= 1) {
                                if (indexName[n] == data[pointer]) ;
                                else {
                                    found = false;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (found) {
                            int n = j - last - 1;
                            byte[] r = new byte[n];
                            System.arraycopy(data, last + 1, r, 0, n);
                            return r;
                        }
                    }
                    inName = !inName;
                    last = j;
                }
            }
            return null;
        }

        public final String getString(String name) {
            byte[] b = getBytes(name);
            if (b == null)
                return null;
            return new String(b, StandardCharsets.UTF_8);
        }

        /**
         * Appends without removing an existing field of the same name. findBytes then returns the
         * first value, while buildMap keeps the last. copyWithout passes false to rewrite the buffer
         * while it is dirty.
         */
        public final void put(String k, String v, boolean checkDirty) {
            if (checkDirty && dirty) {
                throw new StoreException("Attempt to put to dirty record");
            }
            append(ByteCodec.toUtf8Bytes(k));
            appendNul();
            append(ByteCodec.toUtf8Bytes(v));
            appendNul();
        }

        /**
         * Bytes go in as given, so a 0x00 inside key or val splits it into extra names and values.
         */
        public final void putBytes(byte[] key, byte[] val) {
            if (dirty)
                throw new StoreException("Attempt to put to dirty record");

            append(key);
            appendNul();
            append(val);
            appendNul();
        }

    } // RecordBuffer

}
