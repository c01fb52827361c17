/*
 * Wraps the process-wide default greenrobot EventBus behind a lazily created singleton, so callers
 * post, post sticky and subscribe through one place. Junk events reach a
 * JunkDbManager.EventListener through a relay object. EventFilter carries a typed list of match
 * criteria and travels on the bus as an event of its own.
 */
package app.block;

import app.core.Record;
import app.data.JunkDbManager;

import android.support.v4.util.Pair;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public final class EventHub {
    /**
     * Created by the first getInstance() call and reused afterwards.
     */
    public static EventHub instance = null;
    public EventBus bus = null;

    public EventHub() { // called by getInstance()
        this.bus = EventBus.getDefault();
    }

    public static EventHub getInstance() {
        if (EventHub.instance == null) {
            EventHub.instance = new EventHub();
        }
        return EventHub.instance;
    }

    public final void register(Object subscriber) {
        this.bus.register(subscriber);
    }

    public final void postSticky(JunkEvent event) {
        // The latest JunkEvent replaces any earlier one under the same class key.
        this.bus.postSticky(event);
    }

    public final void post(EventFilter filter) {
        this.bus.post(filter);
    }

    public final void post(JunkEvent event) {
        this.bus.post(event);
    }


    /** Passes each JunkEvent to the listener (a public relay, which EventBus can call). */
    public final void addListener(JunkDbManager.EventListener listener) {
        this.bus.register(new JunkEventRelay(listener));
    }

    /**
     * Gives EventBus a public onEvent(JunkEvent) method to find, and forwards each call to the
     * wrapped listener.
     */
    public static final class JunkEventRelay {
        private final JunkDbManager.EventListener listener;

        JunkEventRelay(JunkDbManager.EventListener listener) {
            this.listener = listener;
        }

        public void onEvent(JunkEvent event) {
            listener.onEvent(event);
        }
    }

    public final void unregister(Object event) {
        this.bus.unregister(event);
    }

    /**
     * Ordered list of (type, value) criteria plus a kind code, readable by index through get() and
     * size().
     */
    public static final class EventFilter {
        public ArrayList<Pair<Integer, Object>> items;
        public int kind;

        public EventFilter(int kind) {
            this.items = new ArrayList<>();
            this.kind = kind;
        }

        /**
         * The int becomes the type and the value stays null, so matchesPair accepts such an entry
         * only when the int is 4 or 5.
         */
        public final void addInt(int item) {
            this.items.add(new Pair<>(item, null));
        }

        /**
         * Strings are always stored under type 2.
         */
        public final void addString(String item) {
            this.items.add(new Pair<>(2, item));
        }

        public final Pair<Integer, Object> get(int index) {
            return this.items.get(index);
        }

        public final int size() {
            return this.items.size();
        }

        // types 4 and 5 always match; types 1 and 2 compare the stored value
        public static boolean matchesPair(Pair<Integer, Object> pair, String key, String value) {
            int keyType = pair.first;
            if (keyType != 4 && keyType != 5) {
                if (pair.second != null && (pair.first == 1 || pair.first == 2)) {
                    // A Record value is compared through the attribute named key in its buffer,
                    // and a plain String is compared directly. Example: (2, "abc") matches value
                    // "abc" whatever the key.
                    if (pair.second instanceof Record) {
                        String attr = ((Record)pair.second).buffer.getString(key);
                        return attr != null && attr.equals(value);
                    } else {
                        return pair.second instanceof String && ((String)pair.second).equals(value);
                    }
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
    }
}
