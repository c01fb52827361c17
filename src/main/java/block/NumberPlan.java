package block;

import com.obdalio.headuckblocker.ObdaLioApplication;

import java.io.File;
import java.io.IOException;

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
            buffers = TrieBuffer.loadBuffers(ObdaLioApplication.trieDir);
            LOG.d("Trie loaded: " + buffers.length + " buffers");
        } catch (IOException e) {
            LOG.warn("Trie not loaded: {}", e.getMessage());
        }
    }

    /** Removes a trie file that can't be read, so the next export writes it anew. */
    public static void reset() {
        File file = new File(ObdaLioApplication.trieDir);
        if (file.exists() && !file.delete()) {
            LOG.warn("Trie file not removed: {}", file);
        }
    }

    public void close() {
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        buffers = null;
    }
}
