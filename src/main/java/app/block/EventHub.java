package app.block;

import app.core.Record;

import java.util.ArrayList;

/**
 * The singleton is created on first getInstance() and wraps a single bus.
 */
public final class EventHub {
    public static EventHub instance = null;
    public w1.c_2 bus = null;

    public EventHub() { // called by getInstance()
        this.bus = w1.c_2.b();
    }

    public static EventHub getInstance() {
        if (EventHub.instance == null) {
            EventHub.instance = new EventHub();
        }
        return EventHub.instance;
    }

    public final void post(Object event) {
        this.bus.i(event, false, 0);
    }

    public final void postSticky(JunkEvent event) {
        w1.c_2 eventBus = this.bus;
        // The latest JunkEvent replaces any earlier one under the same class key. This is written
        // under the map's lock before e() is called.
        synchronized (eventBus.c_4) {
            eventBus.c_4.put(JunkEvent.class, event);
        }
        eventBus.e(event);
    }

    public final void register(EventFilter filter) {
        this.bus.e(filter);
    }

    public final void registerSticky(JunkEvent event) {
        this.bus.e(event);
    }


    public final void unregister(Object event) {
        this.bus.l(event);
    }

    public static final class EventFilter {
        public ArrayList<p.g_2<Integer, Object>> items;
        public int kind;

        public EventFilter(int kind) {
            this.items = new ArrayList<>();
            this.kind = kind;
        }

        public final void addInt(int item) {
            // The item becomes the pair's type with a null value. Types 4 and 5 then always match,
            // while types 1 and 2 never do.
            this.items.add(new p.g_2<>(item, null));
        }

        public final void addString(String item) {
            // Strings are stored as type 2 and compared with equals() in matchesPair.
            this.items.add(new p.g_2<>(2, item));
        }

        public final p.g_2<Integer, Object> get(int index) {
            return this.items.get(index);
        }

        public final int size() {
            return this.items.size();
        }

        // types 4 and 5 always match; types 1 and 2 compare the stored value
        public static boolean matchesPair(p.g_2<Integer, Object> pair, String key, String value) {
            int keyType = pair.a;
            if (keyType != 4 && keyType != 5) {
                if (pair.b != null && (pair.a == 1 || pair.a == 2)) {
                    if (pair.b instanceof Record) {
                        // A Record matches when its attribute under key equals value. A missing
                        // attribute does not match.
                        String attr = ((Record)pair.b).buffer.getString(key);
                        return attr != null && attr.equals(value);
                    } else {
                        return pair.b instanceof String && ((String)pair.b).equals(value);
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
