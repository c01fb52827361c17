package vcard;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import util.CharEscaper;
import util.VcardFormatException;

/**
 * Struct to represent VCard property parameter
 */
public final class VcardParameter {
    /**
     * Default kind code
     */
    public static final int DEFAULT_KIND = 0;
    
    static {
        // Mask of the value separator characters, built but not kept
        BitSet b = new BitSet(128);
        // A '-' after a character would mark an inclusive range, swapped if reversed. None of
        // ",:;" is '-', so each character is set singly.
        for(int i = 0; i < 3; ++i) {
            char first = ",:;".charAt(i);
            char second = i < (3 - 2) ? ",:;".charAt(i + 1) : 0;
            if (second == '-') {
                i += 2;
                char last = ",:;".charAt(i);
                if (first > last) {
                    char x = first;
                    first = last;
                    last = x;
                }
                b.set(first, last + 1);
            } else {
                b.set(first);
            }
        }
    }
    
    /**
     * Value of parameter
     */
    public String value;
    
    /**
     * Kind of parameter
     */
    public int   kind;
    
    /**
     * Some escapers
     */
    public final Map<Integer,CharEscaper> escapers = Collections.unmodifiableMap(
            new HashMap<Integer,CharEscaper>() {{
               // Keyed by the mode passed to escapeValue, which VcardProperty passes as the writer
               // version (0 or 1).
               put(0, new CharEscaper(",:\n\r"));
               put(1, new CharEscaper("\"\r\n"));  
        }});

    {
        // Mask of the parameter separator characters and escapers for quoted values, built but not kept
        BitSet b = new BitSet(128);
        // Same range handling as the static block; none of these five characters is '-'.
        for(int i = 0; i < 5; ++i) {
            char first = ";:=\n\r".charAt(i);
            char second = i < (5 - 2) ? ";:=\n\r".charAt(i + 1) : 0;
            if (second == '-') {
                i += 2;
                char last = ";:=\n\r".charAt(i);
                if (first > last) {
                    char x = first;
                    first = last;
                    last = x;
                }
                b.set(first, last + 1);
            } else {
                b.set(first);
            }
        }
        Collections.unmodifiableMap(
            new HashMap<Integer,CharEscaper>() {{
               // The escapers field is declared above this block, so it is already initialised and
               // get(0) finds its entry.
               put(0, escapers.get(0));
               put(1, new CharEscaper("")); 
        }});
    }
    
    /**
     * @return The value escaped as need
     */
    public final String escapeValue(int mode) throws VcardFormatException {
        // Callers must pass mode 0 or 1, since no escaper exists for other modes.
        CharEscaper e = escapers.get(mode);
        if (e.hasInvalid(this.value)) {
            throw new VcardFormatException("Value contains invalid characters: " + this.value);
        }
        switch (mode) {
        case 0:
            // Backslashes are doubled first so that those added before ';' are not doubled again.
            // For example "a;b\c" becomes "a\;b\\c".
            return this.value.replace("\\", "\\\\").replace(";", "\\;");
        case 1:
            return this.value;
        }
        return "";
    }

    /**
     * Parameter instantiation without value.
     */
    public VcardParameter() {
        this.value = null;
        // 4 matches none of the named kinds, so getParameterName throws for such a parameter.
        this.kind = 4;
    }
    
    /**
     * Parameter instantiation. 
     * @param value is the value being passed in without quoting
     * @param kind is the kind of parameter, one of the kinds defined at
     * constants
     */
    public VcardParameter(String value, int kind) {
        this.kind = kind;
        this.value = value;
    }
    
    /**
     * Parameter instantiation. 
     * @param value is the parameter value
     * @param name is the parameter name. If parameter name is omitted, the
     * value is parsed for VCard3 parameter types
     */
    public VcardParameter(String value, String name) {
        this.value = value;
        // For a bare parameter, value must be non-null and is classified case-insensitively. For
        // example "BASE64" gives ENCODING_KIND and "HOME" gives DEFAULT_KIND.
        if (name == null) {
            if (inlinedWords.contains(value.toLowerCase())) {
                this.kind = INLINE_KIND;
            } else if (encodingWords.contains(value.toLowerCase())) {
                this.kind = ENCODING_KIND;
            } else {
                this.kind = DEFAULT_KIND;
            }
            return;
        }
        if ("TYPE".equalsIgnoreCase(name)) {
            this.kind = DEFAULT_KIND;
            return;
        }
        if ("VALUE".equalsIgnoreCase(name)) {
            this.kind = INLINE_KIND;
            return;
        }
        if ("ENCODING".equalsIgnoreCase(name)) {
            this.kind = ENCODING_KIND;
            return;
        }
        if ("CHARSET".equalsIgnoreCase(name)) {
            this.kind = CHARSET_KIND;
            return;
        }
        this.kind = UNKNOWN_KIND;
    }
    
    /**
     * Array of inlining params known in VCard 3.0
     */
    private static final java.util.List inlinedWords = java.util.Arrays.asList(new String [] { 
        "url", "content-id", "cid", "inline" });
    
    /**
     * Array of encoding params known in VCard 3.0
     */
    private static final java.util.List encodingWords = java.util.Arrays.asList(new String[] {
        "quoted-printable", "base64", "8bit", "7bit"
    });

    public static final int UNKNOWN_KIND = 5;
    /**
     * TYPE_KIND shares code 0 with DEFAULT_KIND.
     */
    public static final int TYPE_KIND    = 0;
    public static final int ENCODING_KIND = 1;
    public static final int CHARSET_KIND  = 2;
    public static final int INLINE_KIND   = 3;

    /**
     * return parameter name from code
     */
    public final String getParameterName(int version) throws VcardFormatException {
        // TYPE has a name only for versions other than 0; version 0 falls through to the
        // exception, as do UNKNOWN_KIND and 4. The writer emits version 0 type parameters bare and
        // never asks for their name.
        switch(this.kind) {
        case TYPE_KIND:
            if (version != 0) {
                return "TYPE";
            }
            break;
        case ENCODING_KIND: return "ENCODING";
        case CHARSET_KIND: return "CHARSET";
        case INLINE_KIND: return "VALUE";
        }
        throw new VcardFormatException("Parameter name code invalid / unhandled");
    }

    /**
     * Comparison
     */    
    public final boolean equals(Object o) {
        if (!(o instanceof VcardParameter)) {
            return false;
        }
        // Equality uses kind and value, matching hashCode.
        return this.kind == ((VcardParameter)o).kind && 
               (this.value == null ? null == ((VcardParameter)o).value :
                this.value.equals(((VcardParameter)o).value));
    }

    /**
     * Hash
     */
    public final int hashCode() {
        // For kind 0 with a null value this gives 31 * 31 = 961.
        return 31 * (31 + this.kind) + (this.value != null ? this.value.hashCode() : 0);
    }

}
