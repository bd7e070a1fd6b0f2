/*
 * A ConcurrentHashMap whose put, remove and clear each call the listeners once the change is made,
 * on the thread that made it. Other ways of changing the map do not pass through these overrides.
 */
package fr.sollafen.blackmagic;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A ConcurrentHashMap that tells its listeners of each put, remove and clear, after the change.
 */
public class ObservableConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    public interface OnEventListener<K, V> {
        void onPut(ObservableConcurrentHashMap<K, V> map, K key, V value);

        void onRemove(ObservableConcurrentHashMap<K, V> map, K key, V value);

        void onClear(ObservableConcurrentHashMap<K, V> map);
    }

    private final List<OnEventListener<K, V>> listeners = new CopyOnWriteArrayList<>();

    public void addOnEventListener(OnEventListener<K, V> listener) {
        listeners.add(listener);
    }

    public void remOnEventListener(OnEventListener<K, V> listener) {
        listeners.remove(listener);
    }

    @Override
    public V put(K key, V value) {
        // Listeners get the new value even when it equals the old one; the caller still gets the
        // old value back.
        V old = super.put(key, value);
        for (OnEventListener<K, V> l : listeners) {
            l.onPut(this, key, value);
        }
        return old;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        V old = super.remove(key);
        // Removing a key that is absent tells no one.
        if (old != null) {
            for (OnEventListener<K, V> l : listeners) {
                l.onRemove(this, (K) key, old);
            }
        }
        return old;
    }

    @Override
    public void clear() {
        // Listeners are told even when the map was already empty.
        super.clear();
        for (OnEventListener<K, V> l : listeners) {
            l.onClear(this);
        }
    }
}
