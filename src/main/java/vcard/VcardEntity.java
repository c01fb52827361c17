package vcard;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A VCard entity holding a list of properties.
 */
public final class VcardEntity {
    /** 
     * supported version strings 
     */
    public static String[] SUPPORTED_VERSIONS = { "2.1", "3.0", "4.0" };

    /** 
     * list of properties. 
     */
    public ArrayList<VcardProperty> properties = new ArrayList<VcardProperty>();

    /**
     * Returns first matching property by name
     */
    public final VcardProperty getProperty(String name) {
        // This is a linear, case-insensitive scan where the first match wins; properties with a
        // null name never match. Every element must be a VcardProperty or the cast fails.
        for(Iterator i = this.properties.iterator(); i.hasNext();) {
            VcardProperty p = (VcardProperty)i.next();
            if (p.name != null && p.name.equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Appends property to properties list
     */
    public final void addProperty(VcardProperty p) {
        // Duplicates are kept in insertion order, which decides what getProperty returns.
        this.properties.add(p);
    }
}
