// Stand-in for Architectury's dev.architectury.event.Event, written from DLC Manager's callers.
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    void register(T listener);

    void unregister(T listener);

    boolean isRegistered(T listener);

    void clearListeners();
}
