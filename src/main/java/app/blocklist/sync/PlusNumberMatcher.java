/*
 * Does the same job as the plain matcher for numbers that start with a plus sign. Each provide
 * call advances the caller's record cursor to the next record whose number is + followed only by
 * digits and whose digits match the trie buffer from offset 1, then returns that record's
 * classification as a byte. Unlike the plain matcher, a digit-only record that does not match is
 * skipped rather than reported, and no code is passed through.
 */
package app.blocklist.sync;

import app.core.AbstractStorage;
import app.core.Record;
import app.lmdb.LmdbTable;

import com.obdalio.headuckblocker.service.UserDbService;

import java.util.HashSet;

import radix.TrieBuffer;

public final class PlusNumberMatcher implements TrieBuffer.ByteProvider{
    public final AbstractStorage.RecordCursor lookup;
    public final UserDbService service;
    public final AbstractStorage trie;
    public final byte[] key;
    public final HashSet seenA;
    public final HashSet seenB;

    public PlusNumberMatcher(UserDbService service, AbstractStorage.RecordCursor lookup, byte[] key, LmdbTable trie, HashSet seenA, HashSet seenB){
        this.service = service;
        this.lookup = lookup;
        this.key = key;
        this.trie = trie;
        this.seenA = seenA;
        this.seenB = seenB;
    }

    @Override
    public final int provide( TrieBuffer.GrowableBytes buffer, int code ){
        Record record = null;
        while( lookup.hasNext() ){
            record = lookup.nextRecord();
            byte[] number = record.buffer.getBytesByKey( this.key );
            if( number == null || number[0] != 43 ){
                // only entries starting with + are handled here; entries without a number are
                // skipped, as rebuildTrie skips them
                continue;

            }
            boolean flag = true;
            // if it is +, we must perform number only check
            for( int i = number.length - 1; i >= 1; i-- ){
                if( number[i] <= 57 && number[i] >= 48 ){
                    continue;
                }
                flag = false;
                break;
            }

            // Matching starts at offset 1, so the + itself is never compared with the buffer.
            if( flag && UserDbService.matchesBytesFrom( number, 1, buffer) ){
                return ( byte ) UserDbService.classifyEntry( record, this.trie, this.seenA, this.seenB );
            }
        }
        // Thrown when the cursor is exhausted without a matching record.
        throw new IllegalStateException("Rtrie and database matching error");
    }
}
