/*
 * Turns one parsed VcardEntity into callbacks on a ContactFilter and returns false as soon as a
 * callback asks to stop. The label comes from FN, with backslash escapes resolved when
 * escapingMode is 0. In normal mode, each TEL with a usable normalized number goes to onContact
 * with types taken from its parameters. With multiUseSave, the exporter's list, roam and category
 * properties are decoded and the numbers go to onListEntry instead. A true result means every
 * number was delivered or the contact was skipped.
 */
package vcard;

import java.util.Iterator;
import logging.Logger;
import logging.LoggerFactory;
import phone.ImportPatterns;
import util.StringUtil;

/**
 * Imports contacts from parsed VCF entities
 */
public final class VcardImporter {
    /**
     * Interface to implement filter for loaded contacts
     */
    public static interface ContactFilter {
        /**
         * @return false to cancel the loading
         */
        boolean onContact(int cssType, int subType, String phone, String userDataLabel);
        
        /**
         * @return false to cancel the loading
         */
        boolean onListEntry(String phone, String userDataLabel, int listType, int roamType, int category);
    }
    
    public static final Logger LOG  = LoggerFactory.getLogger("ImportVcf");
    
    /**
     * Process a loaded contact
     * @return false when the loading was cancelled
     */
    public static boolean importContact(VcardEntity contact, int escapingMode, ContactFilter contactFilter, boolean multiUseSave) {
        VcardProperty fp = contact.getProperty("FN");
        String userDataLabel = "";
        if (fp != null) {
            userDataLabel = fp.value != null ? fp.value : "";
            if (escapingMode == 0) {
                // Line breaks replacement
                String s = userDataLabel;
                String newseq = StringUtil.NEWLINE;
                // out stays null until the first backslash, so a label without escapes is kept as
                // the same string; once created, it is seeded with the text before that backslash.
                // Example: A\nB copies A at i = 2, appends StringUtil.NEWLINE for the n, then B;
                // any other escaped character, such as \;, is kept without its backslash.
                StringBuilder out = null;
                boolean replaceNext = false;
                for (int i = 0; i < s.length(); i++) {
                    char inch = s.charAt(i);
                    if (replaceNext) {
                        if (out == null) {
                            out = new StringBuilder(s.length());
                            out.append(s.substring(0, i-1));
                        }
                        replaceNext = false;
                        if (inch == 'n' || inch == 'N') {
                            out.append(newseq);
                        } else {
                            out.append(inch);
                        }
                        continue;
                    }
                    if (inch == '\\') {
                        replaceNext = true;
                    } else if (out != null) {
                        out.append(inch);
                    }
                }
                if (out != null) {
                    userDataLabel = out.toString();
                }
                userDataLabel = userDataLabel.trim();
            }
        }


        // Current list info
        int currentListType = -1;
        int currentRoamType = -1;
        int currentCategory = -1;
        // List, roam and category info are read only for multiUseSave; otherwise they stay -1 and
        // onContact is used instead.
        if (multiUseSave) {
            fp = contact.getProperty("X-EXAMPLEAPP-LISTTYPE");
            if (fp != null) {
                String value = fp.value;
                // Names are matched ignoring case, and the numbers are the inverse of the
                // exporter's switch.
                if ("BLACKLIST".equalsIgnoreCase(value)) {
                    currentListType = 0; 
                } else if ("WHITELIST".equalsIgnoreCase(value)) {
                    currentListType = 1; 
                } else if ("ALLOWNO".equalsIgnoreCase(value)) {
                    currentListType = 2; 
                } else if ("ALLOWNAME".equalsIgnoreCase(value)) {
                    currentListType = 3; 
                } else if ("ORGLIST".equalsIgnoreCase(value)) {
                    currentListType = 5;
                }
            }
            if (currentListType == -1) {
                return true; // Unknown list type, the contact is skipped
            }
            // Roam is decoded only for list types 0 and 1, with case-sensitive matching: ROAM
            // gives 2, NONROAM gives 1, and an absent property or any other value gives 0; other
            // list types keep roam -1.
            if (currentListType == 0 || currentListType == 1) {
                fp = contact.getProperty("X-EXAMPLEAPP-ROAM");
                if (fp != null) {
                    String value = fp.value;
                    if ("ROAM".equals(value)) {
                        currentRoamType = 2; 
                    } else if ("NONROAM".equals(value)) {
                        currentRoamType = 1; 
                    } else {
                        currentRoamType = 0;
                    }
                } else {
                    currentRoamType = 0;
                }
            }
            // The current category
            if (currentListType == 3) {
                fp = contact.getProperty("X-EXAMPLEAPP-CCAT");
                if (fp != null) {
                    String value = fp.value;
                    if (value != null && value.length() > 0) {
                        try {
                            currentCategory = Integer.parseInt(value);
                        } catch(NumberFormatException nfe) {
                            // An unparsable category is treated as none
                        }
                    }
                }
            }
        }
        
        // Import the contact phone numbers from the entity
        boolean result = true;
        
        // List type 3 contacts ignore TEL and make one onListEntry call with a null phone.
        if (currentListType != 3) {
            entities_loop: for(Iterator it = contact.properties.iterator(); it.hasNext(); ) {
                VcardProperty p = (VcardProperty) it.next();
                if (p.name == null || !p.name.equalsIgnoreCase("TEL")) {
                    continue;
                }
                // Type flags are only derived in normal mode; onListEntry never receives them.
                int cssType = 0;
                int subtype = 0;
                if (!multiUseSave) {
                    // Each DEFAULT_KIND parameter is tested in turn, and later ones overwrite
                    // earlier results: fax and pager match as substrings, while cell, home and
                    // work must be the whole lowercased value. Example: CELL then WORK gives
                    // cssType 3 and subtype 2, while CELL then FAX ends with cssType 1.
                    for(VcardParameter vp: p.parameters) {
                        if (vp.value != null && vp.kind == VcardParameter.DEFAULT_KIND) {
                            String value = vp.value.toLowerCase();
                            
                            if (value.contains("fax")) {
                                cssType = 1;
                            } else if (value.contains("pager")) {
                                cssType = 2;
                            } else if (value.equals("cell")) {
                                cssType = 3;
                            } else if (value.equals("home")) {
                                subtype = 1;
                            } else if (value.equals("work")) {
                                subtype = 2;
                            }
                        }
                    }
                }
                // A number that normalizes to null or empty is skipped without calling the filter
                // and without ending the loop.
                String phone = ImportPatterns.normalizeNumber(p.value);
                if (phone == null || phone.length() == 0) {
                    continue entities_loop;
                }
                if (!multiUseSave) {
                    // A false answer ends the scan at once, so later TEL properties are not
                    // delivered and the method returns false.
                    if (!contactFilter.onContact(cssType, subtype, phone, userDataLabel)) {
                        result = false;
                        break entities_loop;
                    }
                } else {
                    if (!contactFilter.onListEntry(phone, userDataLabel, currentListType, currentRoamType, currentCategory)) {
                        result = false;
                        break entities_loop;
                    }
                }
            }
        } else {
            // List type 3 is delivered once per contact, with roam -1 and the parsed category,
            // whatever TEL properties exist.
            if (!contactFilter.onListEntry(null, userDataLabel, currentListType, currentRoamType, currentCategory)) {
                result = false;
            }
        }
        if (result == false) {
            System.out.println("Loading cancel requested");
        }
        return result;
    }
}
