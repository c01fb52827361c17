/*
 * Builds in-memory vCard entities for contacts, one per addContact call, and keeps them in the
 * contacts list next to a VCardWriter created over the given stream. Each entity gets FN and N
 * from the label, TEL from the phone when one is given, and app-specific properties for roam, list
 * type and category, which VcardImporter.importContact decodes when multiUseSave is set.
 */
package vcard;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import logging.Logger;
import logging.LoggerFactory;
import util.ElementFormatter;
import util.StringUtil;

public final class VcardExporter {
    public static final Logger LOG = LoggerFactory.getLogger("ExportVcf");

    public VCardWriter           writer   = null;
    public ArrayList<VcardEntity> contacts;

    /**
     * Add contact to the export list
     */
    public final void addContact(String phone, String userDataLabel, int listType, int keyType, String currentCategory) {
        VcardEntity vc = new VcardEntity();

        // A null label becomes empty, so FN and N are always added; N carries the label as the
        // first of five components, the other four empty, joined with semicolons.
        String label = userDataLabel != null ? userDataLabel : "";
        vc.addProperty(new VcardProperty(null, "FN", label, null));
        List<String> nparts = Arrays.asList(label, "", "", "", "");
        String name = StringUtil.join(nparts, ";", new ElementFormatter());
        vc.addProperty(new VcardProperty(null, "N", name, null));
        if (phone != null) {
            vc.addProperty(new VcardProperty(null, "TEL", phone, null));
        }

        String roamValue = null;
        // keyType 1 maps to NONROAM and 2 to ROAM; any other value writes no roam property, which
        // the importer reads as roam type 0 for list types 0 and 1.
        switch (keyType) {
        case 1: 
            roamValue = "NONROAM"; 
            break;
        case 2: 
            roamValue = "ROAM";
            break;
        }
   
        if (roamValue != null) {
            vc.addProperty(new VcardProperty(null, "X-EXAMPLEAPP-ROAM", roamValue, null));
        }

        String listValue = null;
        // Values outside 0 to 5 write no list type. On import with multiUseSave the names are
        // mapped back, except TEMPJUNK, and contacts with any other value are skipped.
        switch (listType) {
        case 0:
            listValue = "BLACKLIST";
            break;
        case 1:
            listValue = "WHITELIST";
            break;
        case 2:
            listValue = "ALLOWNO";
            break;
        case 3:
            listValue = "ALLOWNAME";
            break;
        case 4:
            listValue = "TEMPJUNK";
            break;
        case 5:
            listValue = "ORGLIST";
            break;
        }
        if (listValue != null) {
            vc.addProperty(new VcardProperty(null, "X-EXAMPLEAPP-LISTTYPE", listValue, null));
        }
        // An empty category is not written, and the importer treats that the same as a missing
        // one, leaving category -1.
        if (currentCategory != null && currentCategory.length() > 0) {
            vc.addProperty(new VcardProperty(null, "X-EXAMPLEAPP-CCAT", currentCategory, null));
        }

        // The entity is only stored in contacts; this method does not pass it to the writer.
        this.contacts.add(vc);
    }
    
    /**
     * To export the contacts
     * @param os The output stream
     */
    public VcardExporter(FileOutputStream os) {
        this.writer = new VCardWriter(os);
        this.contacts = new ArrayList<VcardEntity>();
    }
}
