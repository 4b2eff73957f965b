// Stand-in for Fabric API's event: listeners registered in order, called through the invoker.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final Class<T> type;
    private final Function<T[], T> combiner;
    private final List<T> listeners = new ArrayList<>();
    private volatile T invoker;

    Event(Class<T> type, Function<T[], T> combiner) {
        this.type = type;
        this.combiner = combiner;
        rebuild();
    }

    /**
     * Accepts a null listener, which fails only once the invoker calls it; Fabric API throws at
     * registration.
     */
    public synchronized void register(T listener) {
        listeners.add(listener);
        rebuild();
    }

    public T invoker() {
        return invoker;
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        T[] array = (T[]) Array.newInstance(type, listeners.size());
        invoker = combiner.apply(listeners.toArray(array));
    }
}
