// Stand-in for Architectury's dev.architectury.event.EventFactory, written from DLC Manager's callers.
package dev.architectury.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event whose invoker is made by the function from the live list of listeners. */
    public static <T> Event<T> of(Function<List<T>, T> invokerFactory) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = invokerFactory.apply(listeners);
        return new Event<>() {
            @Override
            public T invoker() {
                return invoker;
            }

            @Override
            public void register(T listener) {
                listeners.add(listener);
            }

            @Override
            public void unregister(T listener) {
                listeners.remove(listener);
            }

            @Override
            public boolean isRegistered(T listener) {
                return listeners.contains(listener);
            }

            @Override
            public void clearListeners() {
                listeners.clear();
            }
        };
    }
}
