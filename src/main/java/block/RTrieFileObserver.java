/*
 * FileObserver on a folder whose events name the changed child; only the trie file's name triggers
 * NumberPlan.load.
 */
package block;

import android.os.FileObserver;

import com.obdalio.headuckblocker.ObdaLioApplication;

import java.io.File;

/**
 * Watches the trie's folder and reloads the number plan when the trie file is written or moved in.
 */
public final class RTrieFileObserver extends FileObserver {

    private final NumberPlan plan;
    private final String fileName;

    @SuppressWarnings("deprecation")
    public RTrieFileObserver(NumberPlan plan, String path) {
        super(path, CLOSE_WRITE | MOVED_TO);
        this.plan = plan;
        // Only the last path part of trieDir is kept, since event paths are relative to the
        // watched folder.
        this.fileName = new File(ObdaLioApplication.trieDir).getName();
    }

    @Override
    public void onEvent(int event, String path) {
        if (fileName.equals(path)) {
            plan.load();
        }
    }
}
