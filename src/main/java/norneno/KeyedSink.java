/*
 * Turns each entry of a nested database into a pair whose key is the outer node's key and whose
 * value is the entry's key.
 */
package norneno;

import java.util.ArrayList;
import java.util.List;

import norneno.PageDumper.EntryConsumer;
import norneno.PageDumper.KeyValue;

/**
 * Adds each received key as a value under the key of the given node.
 */
public final class KeyedSink implements EntryConsumer {
	
	public final List<KeyValue> results;
	
	public final PageFormat.Node node;

	public KeyedSink(final ArrayList<KeyValue> bodyResults, final PageFormat.Node node) {
		super();
		this.results = bodyResults;
		this.node = node;
	}

	@Override
	public final void accept(final List<KeyValue> keyValues) {
		for (int i = 0; i < keyValues.size(); ++i) {
			// The incoming value is dropped, and every pair shares the node's key array.
			results.add(new KeyValue(node.data, keyValues.get(i).key));
		}

	}

}
