/*
 * Receives contact numbers from a VcardImporter and adds each accepted number to the import
 * result. Backup list entries are ignored. Every callback returns false once the loader's
 * background load is cancelled.
 */
package app.importer;

import android.content.Context;

import vcard.VcardImporter;

/**
 * Takes the numbers of a contacts file (.vcf) into one list: the black list (bucket 0) or the
 * white list (bucket 1), with the roam option chosen for the import. With exclusive set, fax and
 * pager numbers are left out; with annotate set, the contact's name goes with each number.
 */
public final class VcfImportSink implements VcardImporter.ContactFilter {
    public final ContactImportLoader loader;
    public final boolean exclusive;
    public final boolean annotate;
    public final Context context;
    public final boolean blackList;
    public final ContactImportLoader.ImportResult result;
    public final int roam;

    public VcfImportSink(ContactImportLoader loader, boolean exclusive, boolean annotate, Context context,
                         boolean blackList, ContactImportLoader.ImportResult result, int roam) {
        this.loader = loader;
        this.exclusive = exclusive;
        this.annotate = annotate;
        this.context = context;
        this.blackList = blackList;
        this.result = result;
        this.roam = roam;
    }

    @Override
    public boolean onContact(int cssType, int subType, String phone, String userDataLabel) {
        // cssType 1 is a fax number, 2 a pager
        if (!exclusive || (cssType != 1 && cssType != 2)) {
            // Goes to bucket 0 when blackList is set and to bucket 1 otherwise. With annotate off,
            // the name is passed as an empty string.
            ContactImportLoader.ImportResult.addEntry(result, context, phone, annotate ? userDataLabel : "", roam, blackList ? 0 : 1);
        }
        return !loader.isLoadInBackgroundCanceled();
    }

    @Override
    public boolean onListEntry(String phone, String userDataLabel, int listType, int roamType, int category) {
        // Backup list entries are not taken from a contacts file, so this only reports the cancel
        // state.
        return !loader.isLoadInBackgroundCanceled();
    }
}
