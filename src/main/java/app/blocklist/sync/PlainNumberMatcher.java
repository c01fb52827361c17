/*
 * Supplies a byte per trie key while a radix trie is rebuilt, walking a record cursor in step with
 * the trie for numbers that have no leading plus sign. Each provide call moves the shared cursor
 * past records with no number, a leading +, or any non-digit byte. The first digit-only record
 * must equal the bytes in the buffer from offset 0, or an IllegalStateException names the
 * mismatched number. The cursor is owned by the caller and advanced across calls, so calls must
 * come in the same order as the trie keys.
 */
package app.blocklist.sync;

import app.core.AbstractStorage;
import app.core.Record;
import app.lmdb.LmdbTable;
import app.text.StringUtils;

import com.obdalio.headuckblocker.service.UserDbService;

import java.util.HashSet;

import radix.TrieBuffer;

public final class PlainNumberMatcher implements TrieBuffer.ByteProvider{
    public final AbstractStorage.RecordCursor lookup;
    public final UserDbService service;
    public final AbstractStorage trie;
    public final byte[] key;
    public final HashSet seenA;
    public final HashSet seenB;

    public PlainNumberMatcher( UserDbService service, AbstractStorage.RecordCursor lookup, byte[] key, LmdbTable trie, HashSet seenA, HashSet seenB){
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
        // Codes 13 and 14 are returned unchanged and no record is consumed for them.
        if( code == 13 || code == 14 ){
            return code;
        }
        while( lookup.hasNext() ){
            record = lookup.nextRecord();
            byte[] number = record.buffer.getBytesByKey( this.key );
            if( number == null || number[0] == 43 ){
                // entries without a number, as rebuildTrie skips them, and entries starting with +
                // are not handled here
                continue;

            }
            // an entry not starting with +, ie without country code, must match the plain number w/o region.


            boolean flag = true;

            // the entry must consist of digits only
            int i = number.length;
            // Scans from the last byte down to index 0, and any byte outside ASCII 48..57
            // ('0'..'9') clears flag, so "0471" is checked while "047-1" is skipped.
            for( i--; i >= 0; i-- ){
                if( number[i] <= 57 && number[i] >= 48 ){
                    continue;
                }
                flag = false;
                break;
            }

            if( flag ){
                // A digit-only record that does not match here means the cursor and the trie have
                // drifted apart, so it is treated as fatal instead of being skipped.
                if( !UserDbService.matchesBytesFrom( number, 0, buffer) ){
                    StringBuilder stringbuilder = StringUtils.newBuilder("Rtrie and database Mismatch at key ");
                    throw new IllegalStateException( stringbuilder.append( new String( number ) ).toString() );
                }
                // The classification is narrowed to a byte, so only its low eight bits reach the
                // trie.
                return ( byte ) UserDbService.classifyEntry( record, this.trie, this.seenA, this.seenB );
            }
        }

        // Reached when the cursor runs out before any digit-only record is found.
        throw new IllegalStateException("Rtrie and database matching error");
    }

}
