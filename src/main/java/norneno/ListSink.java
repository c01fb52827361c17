/*
 * Appends every batch of entries it receives to a caller-owned list, keeping arrival order.
 */
package norneno;

import java.util.ArrayList;
import java.util.List;

import norneno.PageDumper.EntryConsumer;
import norneno.PageDumper.KeyValue;

/**
 * Collects all received entries into a list.
 */
public final class ListSink implements EntryConsumer {
	
	public final List<KeyValue> results;

	public ListSink(final ArrayList<KeyValue> results) {
		this.results = results;
	}

	@Override
	public final void accept(final List<KeyValue> keyValues) {
		// Copies the entries out, so immutable singleton batches can be stored.
		results.addAll(keyValues);
	}
	
}
