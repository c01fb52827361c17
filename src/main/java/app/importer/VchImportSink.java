/*
 * Receives list entries from a VcardImporter that is reading the app's backup, and routes them by
 * list type. Plain contact entries are ignored. Name entries build both a newline-separated text
 * and a draft record, while number entries go through ImportResult.addEntry. Every callback
 * returns false once the loader's background load is cancelled.
 */
package app.importer;

import android.content.Context;

import app.core.Record;
import vcard.VcardImporter;

/**
 * Takes the entries of the app's own backup (.vch) back into the lists they were exported from:
 * bucket = list type (0 black, 1 white, 2 allowed numbers, 3 names). A name entry is keyed by
 * the name and keeps its category.
 */
public final class VchImportSink implements VcardImporter.ContactFilter {
    public final ContactImportLoader loader;
    public final ContactImportLoader.ImportResult result;
    public final Context context;

    public VchImportSink(ContactImportLoader loader, ContactImportLoader.ImportResult result, Context context) {
        this.loader = loader;
        this.result = result;
        this.context = context;
    }

    @Override
    public boolean onContact(int cssType, int subType, String phone, String userDataLabel) {
        return !loader.isLoadInBackgroundCanceled();
    }

    @Override
    public boolean onListEntry(String phone, String userDataLabel, int listType, int roamType, int category) {
        if (listType == 3) {
            // An empty name adds neither text nor a draft.
            if (userDataLabel.length() > 0) {
                ContactImportLoader.ImportResult.ResultBucket bucket = result.buckets[3];
                // A newline goes before every name but the first, so the names a and b give the
                // text a, then a newline, then b.
                if (bucket.text.length() > 0) {
                    bucket.text.append("\n");
                }
                bucket.text.append(userDataLabel);
                Record draft = new Record();
                draft.buffer.put("cn", userDataLabel, true);
                // A negative category means none, so ccat is left unset.
                if (category >= 0) {
                    draft.buffer.put("ccat", String.valueOf(category), true);
                }
                bucket.drafts.add(draft);
            }
        } else if (listType >= 0 && listType < 3) {
            // List types outside 0 to 3 are skipped, but the callback still reports the cancel
            // state.
            ContactImportLoader.ImportResult.addEntry(result, context, phone, userDataLabel, roamType, listType);
        }
        return !loader.isLoadInBackgroundCanceled();
    }
}
