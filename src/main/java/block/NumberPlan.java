/*
 * Holds the loaded trie buffers and the observer that reloads them: load reads the trie folder,
 * reset asks another service to rewrite it, and close stops watching and drops the buffers.
 */
package block;

import android.content.Context;
import android.content.Intent;

import com.obdalio.headuckblocker.ObdaLioApplication;

import java.io.IOException;

import base.ServiceStarter;
import logging.Logger;
import logging.LoggerFactory;
import radix.TrieBuffer;

/**
 * The junk-number trie the block service looks numbers up in: buffers[0] holds the plain
 * numbers and buffers[1] the '+' numbers. Reloaded by its file observer when the file is written.
 */
public final class NumberPlan {

    public static final Logger LOG = LoggerFactory.getLogger("NumberPlan");

    /** Null while no trie is loaded. */
    public volatile TrieBuffer[] buffers = null;
    public RTrieFileObserver fileObserver = null;

    /** A failed load keeps the trie loaded before. */
    public void load() {
        try {
            // The field is assigned only after loadBuffers returns, so readers never see a partly
            // loaded array.
            buffers = TrieBuffer.loadBuffers(ObdaLioApplication.trieDir);
            LOG.d("Trie loaded: " + buffers.length + " buffers");
        } catch (IOException e) {
            LOG.warn("Trie not loaded: {}", e.getMessage());
        }
    }

    /** Asks the user database service to write the trie anew; the file observer loads it then. */
    public static void reset() {
        Context context = ObdaLioApplication.getAppContext();
        // The explicit class name sends the request straight to the user database service, whose
        // export writes the trie file.
        Intent intent = new Intent("com.obdalio.headuckblocker.ACTION_EXPORT_TRIE")
                .setClassName(context, "com.obdalio.headuckblocker.service.UserDbService");
        ServiceStarter.startService(context, intent);
    }

    public void close() {
        // The observer is stopped first so that a later file write does not reload buffers after
        // they are cleared.
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        buffers = null;
    }
}
