/*
 * Holds one vCard line's group, name, value and parameters and renders it through a LineWriter for
 * version codes 0 and 1. write validates the group and name, then chooses between a
 * backslash-escaped value and quoted-printable. When quoted-printable is used, it normalizes the
 * ENCODING and CHARSET parameters before emitting the parameters and the value. equals and
 * hashCode treat the parameters as an unordered set.
 */
package vcard;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import util.CharEscaper;
import util.LineWriter;
import util.StringUtil;
import util.VcardFormatException;

/**
 * Class holds one VCard property. VCardProperties use a 
 * string name, one string property value for rendering, and a
 * list of VCardParameters.
 */
public final class VcardProperty {
    /** 
     * property group name in new VCard versions that group properties
     * in a property set 
     */
    public String group;
    /** 
     * property name 
     */
    public String name;
    /** 
     * property value 
     */
    public String value;
    /** 
     * list of property parameters associated with property
     */
    public List<VcardParameter> parameters;

    /**
     * Group escaper
     */
    public final CharEscaper groupEscaper = new CharEscaper(".;:\n\r");
    
    /**
     * Name escaper
     */
    public final CharEscaper nameEscaper = groupEscaper;

    /**
     * Property value escaper
     */
    public final CharEscaper valueEscaper = new CharEscaper("\r\n");
    
    /**
     * Writes the property
     * @param lw is the character writer to render to
     * @throws IOException 
     */
    public final void write(LineWriter lw) throws IOException {
        // Any other LineWriter version makes write a no-op, with no output and no error.
        if (lw.version != 0 && lw.version != 1) {
            return;
        }
        // These checks run before anything is appended: group and name are tested against the
        // characters . ; : CR LF and may not start with a space or tab, while a null group is
        // simply omitted.
        if (this.group != null) {
            if (this.groupEscaper.hasInvalid(this.group)) {
                throw new VcardFormatException("Parameter group name with invalid characters");
            }
            if (this.group.length() != 0 && (this.group.charAt(0) == ' ' || this.group.charAt(0) == '\t')) {
                throw new VcardFormatException("Parameter group name begins with white space");
            }
        } 
        if (this.nameEscaper.hasInvalid(this.name)) {
            throw new VcardFormatException("Property name with invalid characters");
        }
        if (this.name.length() != 0 && (this.name.charAt(0) == ' ' || this.name.charAt(0) == '\t')) {
            throw new VcardFormatException("Property name begins with white space");
        }
        boolean useQuotedPrintables = false;
        String escapedValue;
        if (this.value == null) {
            escapedValue = "";
        } else {
            // Under version 0, a value that valueEscaper flags (CR, LF) switches to
            // quoted-printable and is written raw; otherwise, line breaks matched by
            // NEWLINE_PATTERN become a literal backslash-n, so a two-line value becomes
            // Line1\nLine2 on one line.
            if (lw.version == 0 && this.valueEscaper.hasInvalid(this.value)) {
                useQuotedPrintables = true;
                escapedValue = this.value;
            } else {
                escapedValue = 
                    StringUtil.NEWLINE_PATTERN.matcher(this.value).replaceAll("\\\\n");
            }
        }
        // Charset default while using quoted printable encoding
        Charset outputCharset = null;
        
        if (!useQuotedPrintables && this.parameters != null) {
            // Test if quoted-printable encoding has been used by the first encoding parameter
            for(VcardParameter p: this.parameters) {
                if (p.kind == VcardParameter.ENCODING_KIND) {
                    String ptype = p.value;
                    if ("QUOTED-PRINTABLE".equalsIgnoreCase(ptype)) {
                        useQuotedPrintables = true;
                    }
                    break;
                }
            }
        }
        if (useQuotedPrintables) {
            // Select character encoding
            String charset = null;
            if (this.parameters != null) {
                for(VcardParameter p: this.parameters) {
                    if (p.kind == VcardParameter.CHARSET_KIND) {
                        charset = p.value;
                        break;
                    }
                }
            }
            // The first CHARSET parameter names the charset; with none, charset is null and
            // Charset.forName throws, as it does for an unknown name, so both cases fall back to
            // UTF-8.
            try {
                outputCharset = Charset.forName(charset);
            } catch(Throwable t) {
                outputCharset = Charset.forName("UTF-8");
            }
        }
        
        if (this.group != null) lw.writer.append(this.group).append('.');
        lw.writer.append(this.name);
        // From here, write changes the property itself: the first ENCODING parameter is
        // overwritten, or a new one is added, and a null list is replaced, so a list passed to the
        // constructor may grow, and a later write sees these parameters.
        if (useQuotedPrintables) {
            // force encoding name
            boolean alreadyPresent = false;
            if (this.parameters != null) {
                for(VcardParameter p: this.parameters) {
                    if (p.kind == VcardParameter.ENCODING_KIND) {
                        String ptype = p.value;
                        if (!"QUOTED-PRINTABLE".equalsIgnoreCase(ptype)) {
                            p.value = "QUOTED-PRINTABLE";
                        }
                        alreadyPresent = true;
                        break;
                    }
                }
                if (!alreadyPresent) {
                    this.parameters.add(new VcardParameter("QUOTED-PRINTABLE", VcardParameter.ENCODING_KIND));
                }
            } else {
                VcardParameter correctEncoding = new VcardParameter("QUOTED-PRINTABLE", VcardParameter.ENCODING_KIND);
                List<VcardParameter> plist = new ArrayList<VcardParameter>();
                plist.add(correctEncoding);
                this.parameters = plist;
            }
            // Check charset of the first charset parameter
            alreadyPresent = false;
            // The first CHARSET parameter is rewritten only when it parses to a different charset,
            // so a value like utf8 stays as written; without one, a CHARSET parameter is appended.
            for(VcardParameter p: this.parameters) {
                if (p.kind == VcardParameter.CHARSET_KIND) {
                    // Parse
                    Charset c;
                    try {
                        c = Charset.forName(p.value);
                    } catch(Throwable t) {
                        c = Charset.forName("UTF-8");
                    }
                    if (!outputCharset.equals(c)) {
                        p.value = outputCharset.name();
                    }
                    alreadyPresent = true;
                    break;
                }
            }
            if (!alreadyPresent) {
                this.parameters.add(new VcardParameter(outputCharset.name(), VcardParameter.CHARSET_KIND));
            }
        }
        if (this.parameters != null && this.parameters.size() > 0) {
            for(Iterator i = this.parameters.iterator(); i.hasNext(); ) {
                VcardParameter p = (VcardParameter)i.next();
                // Do not emit broken parameters
                if (p.value == null) {
                    continue;
                }
                switch (lw.version) {
                // escapeValue(0) doubles backslashes, escapes semicolons and throws when its
                // escaper flags the value; TYPE values go out bare and uppercased, as in ;HOME,
                // and other kinds go out as NAME=value.
                case 0: {
                    String escaped = p.escapeValue(lw.version);
                    if (p.kind == VcardParameter.DEFAULT_KIND) {
                        lw.writer.append(";").append(escaped.toUpperCase());
                        continue;
                    }
                    lw.writer.append(";").append(String.format("%s=%s", p.getParameterName(lw.version), escaped));
                    continue;
                }
                // Version 1 writes every parameter as NAME=value, TYPE included; in either
                // version, a kind without a name makes getParameterName throw after the group and
                // name are already appended.
                case 1: {
                    String escaped = p.escapeValue(lw.version);
                    lw.writer.append(";").append(String.format("%s=%s", p.getParameterName(lw.version), escaped));
                    continue;
                }
                }
            }
        }
        lw.writer.append(":");
        lw.writer.writeEncoded(escapedValue.toCharArray(), 0, escapedValue.length(), useQuotedPrintables, outputCharset);
        lw.writer.append(lw.writer.newline);
    }

    /**
     * Comparison
     */    
    public final boolean equals(Object o) {
        if (!(o instanceof VcardProperty)) {
            return false;
        }
        // A null name on either side makes properties unequal, even one compared with itself;
        // names are compared case-sensitively, unlike the lookup in VcardEntity.getProperty.
        if (this.name == null || ((VcardProperty)o).name == null) {
            return false;
        }
        if (!this.name.equals(((VcardProperty)o).name)) {
            return false;
        }
        if (this.value == null ? ((VcardProperty)o).value != null : !this.value.equals(((VcardProperty)o).value)) {
            return false;
        }
        if (this.group == null ? ((VcardProperty)o).group != null : !this.group.equals(((VcardProperty)o).group)) {
            return false;
        }
        if (!parametersEqual(this.parameters, ((VcardProperty)o).parameters)) {
            return false;
        }
        return true;
    }

    //
    // Utility compare helpers
    //
    
    /**
     * Compare lists
     */
    public static final boolean parametersEqual(List<VcardParameter> a, List<VcardParameter> b) {
        // Lists are compared as sets using VcardParameter.equals and hashCode, so order and
        // repeats are ignored and null equals empty, e.g. [HOME, WORK] equals [WORK, HOME, HOME].
        if (a == b) return true;
        Set ac = new HashSet();
        if (a != null) {
            ac.addAll(a);
        }
        Set bc = new HashSet();
        if (b != null) {
            bc.addAll(b);
        }
        return ac.equals(bc);
    }

    /**
     * Hash
     */
    public final int hashCode() {
        // An empty set hashes to 0, like a null list, which keeps hashes equal wherever
        // parametersEqual treats the lists as equal.
        Set ac = new HashSet();
        if (this.parameters != null) {
            ac.addAll(this.parameters);
        }
        
        return  31 * (31 * (31 * (31 + 
                         (this.group == null ? 0 : this.group.hashCode())) + 
                         (this.name == null ? 0 : this.name.hashCode())) +
                    (this.parameters == null ? 0 : ac.hashCode())) +
                    (this.value == null ? 0 : this.value.hashCode());
    }

    // 
    // Construction
    //
    
	/**
     * Default constructor, makes blank properties array
     */
    public VcardProperty() {
        group = null;
        name = null;
        value = null;
        this.parameters = new ArrayList<VcardParameter>();
    }

    /**
     * Construct with different params
     */
	public VcardProperty(String group, String name, String value, List<VcardParameter> parameters) {
        // The list is stored as given and may be null; write replaces a null list but adds to a
        // non-null one.
        this.group = group;
        this.name = name;
        this.value = value;
        this.parameters = parameters;
    }

}
