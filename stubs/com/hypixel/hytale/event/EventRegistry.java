// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Event handlers by event class, optionally for one key only; dispatch runs them in order. */
public class EventRegistry {
    private record Handler(Class<?> type, Object key, Consumer<Object> consumer) {
    }

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <EV> void register(Class<? super EV> type, Consumer<EV> handler) {
        HANDLERS.add(new Handler(type, null, (Consumer<Object>) handler));
    }

    @SuppressWarnings("unchecked")
    public <K, EV> void register(Class<? super EV> type, K key, Consumer<EV> handler) {
        HANDLERS.add(new Handler(type, key, (Consumer<Object>) handler));
    }

    @SuppressWarnings("unchecked")
    public <EV> void registerGlobal(Class<? super EV> type, Consumer<EV> handler) {
        HANDLERS.add(new Handler(type, null, (Consumer<Object>) handler));
    }

    /** Runs every handler of the event's class whose key is unset or equal to the given key. */
    public static <EV> EV dispatch(EV event, Object key) {
        for (Handler h : HANDLERS) {
            if (h.type.isInstance(event) && (h.key == null || Objects.equals(h.key, key))) {
                h.consumer.accept(event);
            }
        }
        return event;
    }

    public static void clear() {
        HANDLERS.clear();
    }
}
